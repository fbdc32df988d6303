// Stand-in for the camera SDK's player (com.company.PlaySDK, native code that cannot load on a JVM): its callbacks.
package com.company.PlaySDK;

public interface IPlaySDKCallBack {

    /** A decoded picture's size and type (0 for none). */
    class FRAME_INFO {
        public int nWidth;
        public int nHeight;
        public int nType;
    }

    interface fDisplayCBFun {
        void invoke(int nPort, byte[] pBuf, int nSize, int nWidth, int nHeight, int nStamp, int nType, long pUserData);
    }

    interface fVisibleDecCBFun {
        void invoke(int nPort, byte[] pBuf, int nSize, FRAME_INFO pFrameInfo, long pUserData);
    }

    interface fDecCBFun {
        void invoke(int nPort, byte[] pBuf, int nSize, FRAME_INFO pFrameInfo, long pUserData);
    }

    interface fFileEndCBFun {
        void invoke(int nPort, long pUserData);
    }

    interface fRecordErrorCallBack {
        void invoke(int nErrorType, long pUserData);
    }

    /** Captured microphone audio. */
    interface pCallFunction {
        void invoke(byte[] pDataBuffer, int nBufferLen, long pUserData);
    }
}
