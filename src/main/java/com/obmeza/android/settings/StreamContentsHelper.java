/*
 * Gives the default for each of three stream-content settings, all true.
 */
package com.obmeza.android.settings;

public class StreamContentsHelper
{

    public static boolean getDefaultCheckin()
    {
        return true;
    }

    public static boolean getDefaultNote()
    {
        return true;
    }

    public static boolean getDefaultPhoto()
    {
        return true;
    }
}
