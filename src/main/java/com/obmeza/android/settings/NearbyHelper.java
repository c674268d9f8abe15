/*
 * Labels and defaults for choosing whether a nearby stream follows the check-in or the physical
 * location.
 */
package com.obmeza.android.settings;

public class NearbyHelper
{

    public static final String[] NEARBY_LOCATION_TYPE_LIST = new String[2];

    static
    {
        NEARBY_LOCATION_TYPE_LIST[0] = "Checked in location";
        NEARBY_LOCATION_TYPE_LIST[1] = "Physical location";
    }

    public static int getDefaultPosition()
    {
        return 1;
    }

    public static boolean baseOnCheckin(int mNearbyPosition)
    {
        // Only position 0 means check-in; any other value, even out of range, gives false.
        if (mNearbyPosition == 0)
            return true;
        else
            return false;
    }
}
