package com.samsung.android.sdk.accessory;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the Samsung Accessory SDK's agent, which can't be had here: a Service that a
 * Watch connects to. Accepting a request makes the socket, as the framework would, and answers
 * onServiceConnectionResponse.
 */
public abstract class SAAgent extends Service
{
    public static final int CONNECTION_SUCCESS = 0;

    private final Class<? extends SASocket> socketClass;

    protected SAAgent(String name, Class<? extends SASocket> socketClass)
    {
        this.socketClass = socketClass;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    protected abstract void onServiceConnectionRequested(SAPeerAgent peerAgent);

    protected abstract void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result);

    protected void acceptServiceConnectionRequest(SAPeerAgent peerAgent)
    {
        SASocket socket;
        try
        {
            socket = socketClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
        socket.watch = peerAgent.watch;
        peerAgent.watch.socket = socket;
        onServiceConnectionResponse(peerAgent, socket, CONNECTION_SUCCESS);
    }
}
