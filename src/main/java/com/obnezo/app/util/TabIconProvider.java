package com.obnezo.app.util;

/**
 * Interface that tabFragments should implement if they want to show a custom icon in the tab panel.
 */
public interface TabIconProvider {

    int getPageIconResId(int position);

}
