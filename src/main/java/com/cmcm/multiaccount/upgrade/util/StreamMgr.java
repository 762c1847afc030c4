package com.cmcm.multiaccount.upgrade.util;

import java.io.IOException;
import java.io.InputStream;

/***
 * Description: 可扩容的共享字节缓冲区
 */
public class StreamMgr {
    private static final int CAPACITY = 512;
    private static final int DEFAULT_CAPACITY = 1024 * 4;
    private static StreamMgr instance = null;
    /**
     * One buffer shared by every caller of the singleton; read may replace it, so callers must
     * fetch it again through getStream after each read.
     */
    private byte[] stream = null;

    private StreamMgr() {
        stream = new byte[DEFAULT_CAPACITY];
    }

    public static synchronized StreamMgr getInstance() {
        if (instance == null) {
            instance = new StreamMgr();
        }
        return instance;
    }

    public byte[] getStream() {
        return stream;
    }

    /**
     * 生产新的字节流数据
     */
    public byte[] allocationByte(byte[] src) {
        // Grows by a fixed 512 bytes and copies the old contents to the front.
        byte[] aft = new byte[src.length + CAPACITY];
        System.arraycopy(src, 0, aft, 0, src.length);
        return aft;
    }

    public byte[] allocationByte(byte[] src, int length) {
        byte[] aft = new byte[src.length + length];
        System.arraycopy(src, 0, aft, 0, src.length);
        return aft;
    }

    public int read(InputStream inputStream) throws IOException {
        // available() is only an estimate; when it gives zero or less, a blocking read fills up to the buffer size.
        int lenght = inputStream.available();
        if (lenght <= 0) {
            lenght = stream.length;
        }
        if (stream.length < lenght) {
            // Rounds up to a multiple of 512, e.g. 1000 bytes gives 2 * 512 = 1024 and 1024 bytes
            // gives exactly 1024; old contents are not kept.
            int allocation = (lenght / CAPACITY) + 1;
            if (lenght % CAPACITY == 0) {
                allocation -= 1;
            }
            stream = new byte[allocation * CAPACITY];
        }
        // A single read call may fill less than the requested length; the count actually read, or -1 at end of stream, is returned.
        return inputStream.read(stream, 0, lenght);
    }
}
