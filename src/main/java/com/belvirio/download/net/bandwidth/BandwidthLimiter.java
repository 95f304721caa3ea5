/*
 * Paces reads by comparing the bytes counted in the current window with the time that many bytes
 * should take at the max rate, and sleeps off any lead. Both setters restart the window, so a new
 * rate or switch is measured from that moment.
 */
package com.belvirio.download.net.bandwidth;

/**
 * Holds a download near its max rate, in KB per second, while the limit is on. A rate of 0 or less
 * sets no limit.
 */
public class BandwidthLimiter {

    private boolean mLimitMaxRate = false;

    private int mMaxRate = 0;

    /** Start of the current measuring window and the bytes read since then. */
    private long mWindowStart = System.currentTimeMillis();

    private long mWindowBytes = 0;

    public synchronized void setLimitMaxRate(boolean pLimitMaxRate) {
        mLimitMaxRate = pLimitMaxRate;
        restartWindow();
    }

    public synchronized void setMaxRate(int pMaxRate) {
        mMaxRate = pMaxRate;
        restartWindow();
    }

    /**
     * Counts bytes just read and, while the limit is on, sleeps until they are due at the max rate.
     * An interrupt ends the sleep and stays set for the caller to see.
     */
    public void limitNextBytes(int pBytes) {
        long sleepTime;
        synchronized (this) {
            if (!mLimitMaxRate || mMaxRate <= 0) {
                return;
            }
            mWindowBytes += pBytes;
            // Milliseconds the window's bytes should take. Example: 51200 bytes at 100 KB/s is
            // 51200*1000/102400 = 500 ms; if 200 ms have passed, sleepTime is 300.
            long dueTime = mWindowBytes * 1000 / (mMaxRate * 1024L);
            sleepTime = dueTime - (System.currentTimeMillis() - mWindowStart);
        }

        // The sleep happens outside the lock, so setters and other readers are not blocked while
        // this thread waits.
        if (sleepTime > 0) {
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void restartWindow() {
        mWindowStart = System.currentTimeMillis();
        mWindowBytes = 0;
    }
}
