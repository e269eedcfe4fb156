/*
 * Builds the labels that identify the device and the customer, from Build fields and a product id.
 */
package gear.common.util;

import android.os.Build;

/**
 * Names the device and the customer in report mails.
 */
public class Identity
{
    /**
     * Example: "samsung", or "samsung SM-G991B" with the model.
     */
    public static String getDeviceName(boolean withModel)
    {
        return withModel ? Build.MANUFACTURER + " " + Build.MODEL : Build.MANUFACTURER;
    }

    /**
     * Eight hex digits from the device and the product id, so the same pair always gives the same
     * id. Example: "1a2b3c4d", or "1A2B3C4D" in upper case.
     */
    public static String getCustomerId(String productId, boolean upperCase)
    {
        // %08x prints all 32 bits of the int, so a negative hash still gives eight digits: -1
        // gives "ffffffff".
        String id = String.format("%08x", (Build.FINGERPRINT + "/" + productId).hashCode());
        return upperCase ? id.toUpperCase() : id;
    }
}
