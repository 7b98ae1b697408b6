package com.meldelix.sdk.patch.digest;

/**
 * A rolling Adler-32 over a window of blockSize bytes, kept in a circular buffer. The constructor
 * has the subclass fill the first window in initBuffer; bump then rolls the window one byte on.
 * The window in file order is getBuffer() from getIndex() for getLength() bytes, then from 0 up
 * to getIndex().
 */
public abstract class Adler32Helper {

    private static final int MOD = 65521;

    private final byte[] mBuffer;
    private int mIndex = 0;
    private int mA = 1;
    private int mB = 0;

    public Adler32Helper(int blockSize) {
        mBuffer = new byte[blockSize];
        if (!initBuffer(mBuffer)) {
            throw new IllegalStateException("Adler-32 window could not be filled");
        }
        for (byte b : mBuffer) {
            mA = (mA + (b & 0xff)) % MOD;
            mB = (mB + mA) % MOD;
        }
    }

    /** Fills buffer with the first blockSize bytes; false when they cannot be read. */
    public abstract boolean initBuffer(byte[] buffer);

    /** The window's Adler-32 value, as java.util.zip.Adler32 gives it. */
    public int getValue() {
        return (mB << 16) | mA;
    }

    /** Drops the oldest byte, appends nextByte (0 to 255) and returns the new value. */
    public int bump(int nextByte) {
        int n = mBuffer.length;
        int old = mBuffer[mIndex] & 0xff;
        mBuffer[mIndex] = (byte) nextByte;
        mIndex = (mIndex + 1) % n;
        mA = Math.floorMod(mA - old + (nextByte & 0xff), MOD);
        mB = (int) Math.floorMod(mB - (long) n * old + mA - 1, (long) MOD);
        return getValue();
    }

    public byte[] getBuffer() {
        return mBuffer;
    }

    /** The position of the window's oldest byte. */
    public int getIndex() {
        return mIndex;
    }

    /** The number of bytes from getIndex() to the buffer's end. */
    public int getLength() {
        return mBuffer.length - mIndex;
    }
}
