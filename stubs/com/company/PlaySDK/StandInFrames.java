// Part of the stand-ins for the camera SDK (NetSDK, PlaySDK) and libvlc: the one picture stream format they share.
package com.company.PlaySDK;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The stand-in devices send, and the stand-in players read and record, a stream of blank
 * pictures: each frame is FRAME_SIZE bytes, little-endian: the magic "SFRM", width, height, the
 * OSD time (year, month, day, hour, minute, second as six ints), a millisecond time stamp (long)
 * and the frame type (int).
 */
public final class StandInFrames {

    public static final int FRAME_SIZE = 48;
    public static final int FRAME_TYPE_VIDEO = 1;
    private static final byte[] MAGIC = {'S', 'F', 'R', 'M'};

    /** One frame as read back. */
    public static final class Frame {
        public int width;
        public int height;
        public int[] osdTime = new int[6];
        public long stamp;
        public int type;
    }

    private StandInFrames() {
    }

    public static byte[] encode(int width, int height, long timeMillis, long stamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        ByteBuffer buffer = ByteBuffer.allocate(FRAME_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(MAGIC);
        buffer.putInt(width).putInt(height);
        buffer.putInt(calendar.get(Calendar.YEAR)).putInt(calendar.get(Calendar.MONTH) + 1)
                .putInt(calendar.get(Calendar.DAY_OF_MONTH)).putInt(calendar.get(Calendar.HOUR_OF_DAY))
                .putInt(calendar.get(Calendar.MINUTE)).putInt(calendar.get(Calendar.SECOND));
        buffer.putLong(stamp);
        buffer.putInt(FRAME_TYPE_VIDEO);
        return buffer.array();
    }

    /**
     * A JPEG picture of a frame: a plain grey image of its size.
     */
    public static byte[] jpeg(int width, int height) {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(Math.max(width, 1), Math.max(height, 1), java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D graphics = image.createGraphics();
        graphics.setColor(java.awt.Color.GRAY);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "jpg", out);
        } catch (java.io.IOException e) {
            return new byte[0];
        }
        return out.toByteArray();
    }

    /**
     * Appends the bytes to the pending ones and reads every whole frame, skipping bytes that
     * don't start one; the bytes of an unfinished frame stay in pending.
     */
    public static List<Frame> read(ByteArrayOutputStream pending, byte[] data, int length) {
        pending.write(data, 0, Math.max(0, Math.min(length, data.length)));
        byte[] bytes = pending.toByteArray();
        List<Frame> frames = new ArrayList<>();
        int offset = 0;
        while (bytes.length - offset >= FRAME_SIZE) {
            if (bytes[offset] != MAGIC[0] || bytes[offset + 1] != MAGIC[1] || bytes[offset + 2] != MAGIC[2] || bytes[offset + 3] != MAGIC[3]) {
                offset++;
                continue;
            }
            ByteBuffer buffer = ByteBuffer.wrap(bytes, offset + 4, FRAME_SIZE - 4).order(ByteOrder.LITTLE_ENDIAN);
            Frame frame = new Frame();
            frame.width = buffer.getInt();
            frame.height = buffer.getInt();
            for (int i = 0; i < 6; i++) {
                frame.osdTime[i] = buffer.getInt();
            }
            frame.stamp = buffer.getLong();
            frame.type = buffer.getInt();
            frames.add(frame);
            offset += FRAME_SIZE;
        }
        pending.reset();
        pending.write(bytes, offset, bytes.length - offset);
        return frames;
    }
}
