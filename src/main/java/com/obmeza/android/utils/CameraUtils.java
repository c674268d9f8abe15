/*
 * Reads a camera's supported picture and preview sizes through methods looked up by reflection
 * once, when the class loads, and copies them into a comparable Size type. If the lookup or the
 * call fails, a fixed two-entry default list is returned instead. getBestSize then picks the
 * widest size that fits within the given bounds.
 */
package com.obmeza.android.utils;

import android.hardware.Camera;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class CameraUtils {

    private static final String LOG_TAG = CameraUtils.class.toString();

    private static Method mGetSupportedPictureSizes;
    private static Method mGetSupportedPreviewSizes;

    static {
        initMethods();
    }

    private static void initMethods() {
        try {
            mGetSupportedPictureSizes = Camera.Parameters.class.getMethod("getSupportedPictureSizes");
        } catch (NoSuchMethodException nsme) {
        }

        try {
            mGetSupportedPreviewSizes = Camera.Parameters.class.getMethod("getSupportedPreviewSizes");
        } catch (NoSuchMethodException nsme) {
        }
    }

    private static List<Size> getSizes(Method method, Camera.Parameters params) {
        ArrayList<Size> sizes = new ArrayList<Size>();

        try {
            // A method that was not found is null here, so invoke throws NullPointerException and
            // the defaults below are used.
            List<Camera.Size> l = (List<Camera.Size>) method.invoke(params);

            sizes.ensureCapacity(l.size());

            for (Camera.Size s : l) {
                sizes.add(new Size(s));
            }
        } catch (Exception e) {
            // Add some default values if method does not exist.
            sizes.add(new Size(213, 350));
            sizes.add(new Size(640, 480));
        }

        return sizes;
    }

    public static List<Size> getSupportedPictureSizes(Camera.Parameters params) {
        return getSizes(mGetSupportedPictureSizes, params);
    }

    public static List<Size> getSupportedPreviewSizes(Camera.Parameters params) {
        return getSizes(mGetSupportedPreviewSizes, params);
    }

    public static Size getBestSize(List<Size> sizes, int width, int height) {

        if (sizes == null || sizes.isEmpty()) {
            return new Size(width, height);
        }

        // Sorts the caller's list in place, widest first, because compareTo looks only at width.
        Collections.sort(sizes, Collections.reverseOrder());

        // With sizes 640x480, 320x240 and 176x144 and bounds 400x300, this returns 320x240, the
        // first size that fits both limits.
        for (Size size : sizes) {
            if (size.width <= width && size.height <= height) {
                return size;
            }
        }

        // No size fits, so the narrowest one is returned even though it exceeds a bound.
        return sizes.get(sizes.size() - 1);
    }

    public static class Size implements Comparable<Size> {

        public int width;
        public int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public Size(Camera.Size s) {
            width = s.width;
            height = s.height;
        }

        @Override
        public int compareTo(Size size) throws ClassCastException {
            // Sizes of equal width compare as equal whatever their heights.
            return width - size.width;
        }
    }
}
