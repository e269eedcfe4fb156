/*
 * Callback receiving the raw bytes of each incoming message.
 */
package shu.gear.calwatchdigital;

public interface MessageListener
{
    public void onMessage(final byte[] data);
}
