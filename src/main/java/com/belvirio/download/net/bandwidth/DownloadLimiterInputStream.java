/*
 * Wraps a download's input stream so that every read is paced by a BandwidthLimiter. The pause
 * comes after the bytes arrive, so a read returns its data late rather than returning less data.
 */
package com.belvirio.download.net.bandwidth;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads through the stream and lets the limiter hold back each read to its rate.
 */
public class DownloadLimiterInputStream extends FilterInputStream {

    private final BandwidthLimiter mBandwidthLimiter;

    public DownloadLimiterInputStream(InputStream pInputStream, BandwidthLimiter pBandwidthLimiter) {
        super(pInputStream);
        mBandwidthLimiter = pBandwidthLimiter;
    }

    @Override
    public int read() throws IOException {
        int value = super.read();
        // End of stream counts no bytes.
        if (value != -1) {
            mBandwidthLimiter.limitNextBytes(1);
        }
        return value;
    }

    @Override
    public int read(byte[] pBuffer, int pOffset, int pLength) throws IOException {
        int count = super.read(pBuffer, pOffset, pLength);
        // A count of 0 or -1 adds nothing. FilterInputStream.read(byte[]) calls this method, so it
        // is paced as well.
        if (count > 0) {
            mBandwidthLimiter.limitNextBytes(count);
        }
        return count;
    }
}
