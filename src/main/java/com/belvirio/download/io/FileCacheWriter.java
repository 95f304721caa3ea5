/*
 * Subclasses supply onWrite as the sink. Callers call write any number of times and then flush
 * once to hand on the rest; reset drops unsent bytes before the writer is reused.
 */
package com.belvirio.download.io;

/**
 * Gathers written bytes in a cache and hands them on through onWrite, always from the start of the
 * cache: a full cache on write, what is left on flush. Bytes reach onWrite once, in order.
 */
public abstract class FileCacheWriter {

    private final byte[] mCache;

    /** Bytes in the cache that onWrite has not had yet. */
    private int mSize = 0;

    public FileCacheWriter(byte[] pCache) {
        mCache = pCache;
    }

    /**
     * Returns false to stop the write, for example on a cancel or a failed file write.
     */
    public abstract boolean onWrite(boolean pFlush, byte[] pBuffer, int pOffset, int pSize);

    public void write(byte[] pBuffer, int pOffset, int pLength) {
        while (pLength > 0) {
            // Copies only what fits. Example: a 4-byte cache holding 3 bytes gets a write of 6: 1
            // byte fills it and goes out, the next 4 fill it again and go out, and 1 byte stays
            // cached.
            int count = Math.min(pLength, mCache.length - mSize);
            System.arraycopy(pBuffer, pOffset, mCache, mSize, count);
            mSize += count;
            pOffset += count;
            pLength -= count;

            if (mSize == mCache.length) {
                // Cleared before onWrite, so the block counts as handed on even when onWrite
                // returns false.
                mSize = 0;
                if (!onWrite(false, mCache, 0, mCache.length)) {
                    // After a false, the rest of this call's input is not cached.
                    return;
                }
            }
        }
    }

    public void flush() {
        if (mSize > 0) {
            int size = mSize;
            mSize = 0;
            // The result is ignored here because nothing remains to stop.
            onWrite(true, mCache, 0, size);
        }
    }

    public void reset() {
        mSize = 0;
    }
}
