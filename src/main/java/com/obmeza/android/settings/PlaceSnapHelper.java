/*
 * Builds the place-snap radius choices: position 0 is off, positions 1 to 19 are radii in meters.
 */
package com.obmeza.android.settings;

public class PlaceSnapHelper
{
    public static String[] PLACE_SNAP_LIST = new String[20];
    public static int[] PLACE_SNAP_RADII = new int[20];

    static
    {
        int iterator = 0;
        for (; iterator <= 18; iterator++)
        {
            // The loop fills slots 1 to 19: i of 0 gives slot 1 at 200 meters, i of 18 gives slot
            // 19 at 2000.
            int radius = 200 + iterator * 100;
            PLACE_SNAP_RADII[iterator+1] = radius;
            PLACE_SNAP_LIST[iterator+1] = String.format("%d meters", radius);
        }
        PLACE_SNAP_LIST[0] = "Off";
        PLACE_SNAP_RADII[0] = 0;
    }

    public static int getDefaultPosition()
    {
        return 1;
    }

    public static int getSnapRadius(int prefValue)
    {
        return PLACE_SNAP_RADII[prefValue];
    }

}
