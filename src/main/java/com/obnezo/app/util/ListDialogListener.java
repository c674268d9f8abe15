package com.obnezo.app.util;

/**
 * Interface for classes that will be notified on list dialog actions.
 */
public interface ListDialogListener {

    /**
     * The title and tag echo the dialog's arguments, so one listener can serve several dialogs.
     */
    void onListDialogClicked(String title, String tag, ListDialogItem item);
}
