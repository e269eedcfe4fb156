package com.samsung.android.sdk.accessory;

import java.io.IOException;

/**
 * Stand-in for the Samsung Accessory SDK's socket: one connection to a Watch. send hands the bytes
 * to the watch; the watch's bytes arrive in onReceive.
 */
public abstract class SASocket
{
    Watch watch;

    protected SASocket(String name)
    {
    }

    public abstract void onReceive(int channelId, byte[] data);

    protected abstract void onServiceConnectionLost(int reason);

    public void send(int channelId, byte[] data) throws IOException
    {
        if (watch == null || channelId != watch.channelId)
            throw new IOException("No watch on channel " + channelId);
        watch.received.add(new String(data));
    }
}
