package com.samsung.android.sdk.accessory;

import java.util.ArrayList;
import java.util.List;

/**
 * The watch's side of the link, for runs and tests; not part of the SDK. connect asks a running
 * agent for a connection, send delivers bytes to the phone's socket on the watch's channel, and
 * received holds what the phone sent there, in order.
 */
public class Watch
{
    public final List<String> received = new ArrayList<String>();

    final int channelId;

    SASocket socket;

    public Watch(int channelId)
    {
        this.channelId = channelId;
    }

    public void connect(SAAgent agent)
    {
        agent.onServiceConnectionRequested(new SAPeerAgent(this));
    }

    public void send(String message)
    {
        socket.onReceive(channelId, message.getBytes());
    }
}
