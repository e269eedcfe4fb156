/*
 * Wraps one accessory socket: incoming bytes go to the listener set by ProviderService, and
 * sendMessages writes strings back on the fixed channel.
 */
package shu.gear.calwatchdigital;

import com.samsung.android.sdk.accessory.SASocket;

import gear.common.util.Logger;

import java.io.IOException;
import java.util.List;

/**
 * The watch connection. Instance is the live one: set when a watch connects, null again once the
 * connection is lost. Received bytes go to the listener.
 */
public class ServiceConnection extends SASocket
{
    /**
     * The app's channel, on which every message is sent.
     */
    public static final int CHANNEL_ID = 104;

    public static ServiceConnection Instance;

    /**
     * Null until ProviderService sets it after a successful connection; bytes arriving before that
     * are dropped.
     */
    MessageListener listener;

    public ServiceConnection()
    {
        super(ServiceConnection.class.getName());
    }

    @Override
    public void onReceive(int channelId, byte[] data)
    {
        // The channel id is not checked, so data from any channel reaches the listener.
        if (listener != null)
            listener.onMessage(data);
    }

    @Override
    protected void onServiceConnectionLost(int reason)
    {
        Logger.debug("ServiceConnection.onServiceConnectionLost(" + reason + ")");
        // Compared with this so that a late loss of a replaced connection leaves the newer
        // Instance in place.
        if (Instance == this)
            Instance = null;
    }

    /**
     * Sends each string's bytes on CHANNEL_ID in list order. A failed send is logged and ends the
     * batch, so the watch never gets a later message without the earlier ones.
     */
    public void sendMessages(List<String> messages)
    {
        try
        {
            for (String message : messages)
                send(CHANNEL_ID, message.getBytes());
        } catch (IOException e)
        {
            Logger.error("gearCalDigital", e);
        }
    }
}
