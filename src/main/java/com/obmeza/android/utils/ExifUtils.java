/*
 * Reaches android.media.ExifInterface only through reflection, resolving its path constructor and
 * three methods once when the class loads. The code therefore still runs where that class is
 * absent. setOrientation and getOrientation each build an instance for a file path and swallow
 * every failure, and getOrientation reports a failure as -1.
 */
package com.obmeza.android.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ExifUtils {

    private static Constructor<?> mConstructor;
    private static Method mSaveAttributes;
    private static Method mSetAttribute;
    private static Method mGetAttributeInt;

    static {
        init();
    }

    private static void init() {

        try {
            Class<?> klass = Class.forName("android.media.ExifInterface");
            mConstructor = klass.getConstructor(String.class);
            mSaveAttributes = klass.getMethod("saveAttributes");
            mSetAttribute = klass.getMethod("setAttribute", String.class, String.class);
            mGetAttributeInt = klass.getMethod("getAttributeInt", String.class, int.class);
        } catch (ClassNotFoundException cnfe) {
            // ExifInterface not available.
        } catch (NoSuchMethodException nsme) {
            // Clearing the constructor disables both public methods, because each one checks it
            // first, even if some methods were already found.
            mConstructor = null;
        }
    }

    private static Object construct(String path) {
        Object instance = null;
        try {
            if (mConstructor != null) {
                // Any failure leaves null here, including an I/O error from the constructor that
                // arrives wrapped in InvocationTargetException. Invoking a method on a null
                // instance then throws, and the caller catches it.
                instance = mConstructor.newInstance(path);
            }
        } catch (IllegalArgumentException e) {
            // Do nothing
        } catch (InstantiationException e) {
            // Do nothing
        } catch (IllegalAccessException e) {
            // Do nothing
        } catch (InvocationTargetException e) {
            // Do nothing
        }

        return instance;
    }

    public static void setOrientation(String path, int degrees) {
        // mSaveAttributes needs no check of its own, because init assigns it before mSetAttribute,
        // so a non-null mSetAttribute implies it is set.
        if (mConstructor != null && mSetAttribute != null) {
            try {
                Object ei = construct(path);
                // The degrees are mapped to an EXIF orientation code, written as a decimal string
                // to the "Orientation" tag.
                // saveAttributes must follow, or the change is not written.
                mSetAttribute.invoke(ei, "Orientation", Integer.toString(degreesToExif(degrees)));
                mSaveAttributes.invoke(ei);
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

    private static int degreesToExif(int degrees) {
        // Normalizes the angle into 0..359 so that negative angles work. For example, -90 becomes
        // 270 and maps to 8, and 450 becomes 90 and maps to 6. Angles that are not a multiple of
        // 90 map to 1.
        switch (((degrees % 360) + 360) % 360) {
            case 90:
                return 6;
            case 180:
                return 3;
            case 270:
                return 8;
            default:
                return 1;
        }
    }

    public static int getOrientation(String path) {
        if (mConstructor != null && mGetAttributeInt != null) {
            try {
                Object ei = construct(path);
                // The -1 passed here is returned when the file has no orientation entry.
                return (Integer)mGetAttributeInt.invoke(ei, "Orientation", -1);
            } catch (Exception e) {
                // Do nothing
            }
        }
        return -1;
    }
}
