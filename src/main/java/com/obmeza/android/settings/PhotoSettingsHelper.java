/*
 * Maps positions in a photo-resolution list to their default and to pixel dimensions.
 */
package com.obmeza.android.settings;

public class PhotoSettingsHelper
{

    public static final String[] PHOTO_RESOLUTION_LIST = { "1600x1200", "800x600", "640x480", "200x150" };

    public static boolean getDefaultSavePhotos()
    {
        return false;
    }

    public static int getDefaultMaxResPosition()
    {
        return 1;
    }

    public static int[] getDimensionsForPosition(int position)
    {
        int[] dimensions = new int[2];
        // Returns a new {width, height} array each call; any position other than 0, 1 or 2,
        // negatives included, gives 200 by 150.
        if (position == 0)
        {
            dimensions[0] = 1600;
            dimensions[1] = 1200;
        }
        else if (1 == position)
        {
            dimensions[0] = 800;
            dimensions[1] = 600;
        }
        else if (2 == position)
        {
            dimensions[0] = 640;
            dimensions[1] = 480;
        }
        else
        {
            dimensions[0] = 200;
            dimensions[1] = 150;
        }
        return dimensions;
    }

}
