package com.fendavel.irisco.utils;

/**
 * The Interface OnSystemRefresh.
 * 
 * <p>This is the interface that the system uses to announce other
 * objects of events.
 */
public interface OnSystemRefresh {
    
     /**
      * This method is used to announce that the system has changed.
      * The actual change is sent as a string representation.
      *
      * @param system the new system state
      */
     void onSystemRefresh(String system);
}
