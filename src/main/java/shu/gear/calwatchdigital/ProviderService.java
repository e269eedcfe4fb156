/*
 * Accepts every watch connection request and wires each successful socket to the one EventsLoader
 * created in onCreate, publishing the socket as ServiceConnection.Instance; onDestroy stops the
 * loader.
 */
package shu.gear.calwatchdigital;

import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import gear.common.util.Logger;

/**
 * The service that the watch connects to. It holds one EventsLoader for its lifetime and makes it
 * the listener of each accepted connection.
 */
public class ProviderService extends SAAgent
{
    private EventsLoader loader;

    public ProviderService()
    {
        // The socket class named here is the type each connection is created as, which is why the
        // cast below holds.
        super("ProviderService", ServiceConnection.class);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Logger.debug("ProviderService.onCreate()");
        loader = new EventsLoader(this);
    }

    @Override
    protected void onServiceConnectionRequested(SAPeerAgent peerAgent)
    {
        acceptServiceConnectionRequest(peerAgent);
    }

    @Override
    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result)
    {
        Logger.debug("ProviderService.onServiceConnectionResponse(" + result + ")");
        if (result == CONNECTION_SUCCESS)
        {
            ServiceConnection connection = (ServiceConnection) socket;
            // A later successful connection replaces Instance, and every socket shares the same
            // loader.
            connection.listener = loader;
            ServiceConnection.Instance = connection;
        }
    }

    @Override
    public void onDestroy()
    {
        loader.stop();
        super.onDestroy();
    }
}
