/*
 * Listens for media mounted and unmounted broadcasts and passes the volume's path and the matching
 * MountState to a single listener. The constructor registers the receiver on the given context, so
 * creating one starts delivery at once.
 */
package com.belvirio.download.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

/**
 * Registers itself when created and tells its listener when a storage volume is mounted or
 * unmounted, with the volume's path.
 */
public class MountReceiver extends BroadcastReceiver {

    private static final String TAG = MountReceiver.class.getSimpleName();

    public enum MountState {
        Mount, Unmount
    }

    public interface OnMountStateChangeListener {
        void onMountStateChange(String pPath, MountState pState);
    }

    private final OnMountStateChangeListener mListener;

    public MountReceiver(Context pContext, OnMountStateChangeListener pListener) {
        mListener = pListener;

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media broadcasts carry the volume as a file URI, and a filter with no data scheme would
        // not match intents that have data.
        filter.addDataScheme("file");
        pContext.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context pContext, Intent pIntent) {
        Uri data = pIntent.getData();
        Log.d(TAG, "onReceive, action : " + pIntent.getAction() + ", data : " + data);
        if (data == null) {
            return;
        }

        // Only the two filtered actions arrive here, so anything that is not mounted is treated as
        // unmount.
        MountState state = Intent.ACTION_MEDIA_MOUNTED.equals(pIntent.getAction()) ? MountState.Mount : MountState.Unmount;
        mListener.onMountStateChange(data.getPath(), state);
    }
}
