package com.obmeza.android.settings;

public class GeofenceHelper
{
    public static final String[] GEOFENCE_LIST = { "50 meters", "100 meters", "200 meters", "500 meters", "1000 meters" };
    public static final float[] GEOFENCE_VALUES = { 50f, 100f, 200f, 500f, 1000f };

    public static int getDefaultPosition()
    {
        return 2;
    }

    /**
     * Positions follow the order of GEOFENCE_LIST; a position outside it gives the default.
     */
    public static float getValueForPosition(int position)
    {
        if (position < 0 || position >= GEOFENCE_VALUES.length)
        {
            position = getDefaultPosition();
        }
        return GEOFENCE_VALUES[position];
    }

}
