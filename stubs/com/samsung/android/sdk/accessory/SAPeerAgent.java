package com.samsung.android.sdk.accessory;

/**
 * Stand-in for the Samsung Accessory SDK's remote peer: here, the Watch asking to connect.
 */
public class SAPeerAgent
{
    final Watch watch;

    SAPeerAgent(Watch watch)
    {
        this.watch = watch;
    }
}
