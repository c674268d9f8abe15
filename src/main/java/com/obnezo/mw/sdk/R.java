package com.obnezo.mw.sdk;

/**
 * Static copy of the resource ids used by this library.
 */
public final class R {
    public static final class color {
        public static final int mw_link_color=0x7f05004a;
    }
}
