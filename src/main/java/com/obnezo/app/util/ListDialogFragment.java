package com.obnezo.app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obnezo.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * ListDialogFragment shows a dialog with a list of items.
 * Used to select one of the items in the list.
 */
public final class ListDialogFragment extends DialogFragment {

    private static final String TAG = "app_ListDialogFragment";

    class ViewHolder {
        TextView label;
    }

    private List<ListDialogItem> items;
    private ListAdapter adapter;
    private ListView listView;
    private String title;
    private String tag;

    /**
     * Factory method for ListDialogFragment.
     *
     * @param title The title of the dialog.
     * @param tag   The tag used in the dialog to identify it. Useful for fragments
     *              with more than one dialog.
     * @param items The list of listDialogItem to show in the dialog.
     * @return      A new instance of ListDialogFragment.
     */
    public static ListDialogFragment newInstance(String title, String tag, ArrayList<ListDialogItem> items) {

        ListDialogFragment f = new ListDialogFragment();

        // Supply arguments as an argument.
        Bundle args = new Bundle();
        // Arguments go in a Bundle so they survive re-creation of the fragment. Items must be
        // Parcelable, which ListDialogItem is.
        args.putParcelableArrayList("items", items);
        args.putString("title", title);
        args.putString("tag", tag);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Get arguments from fragment.
        Bundle b = getArguments();
        // Precondition: the fragment was built with newInstance, or getArguments() returns null
        // here.
        items = b.getParcelableArrayList("items");
        title = b.getString("title");
        tag = b.getString("tag");
        // The adapter is built here but attached only in onActivityCreated, after onCreateView has
        // set listView.
        adapter = new ListAdapter(
                getActivity(),
                R.layout.list_dialog_item,
                items
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.list_dialog, container, false);
        TextView tv = (TextView)v.findViewById(R.id.title);
        tv.setText(title);
        listView = (ListView) v.findViewById(R.id.listview);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                handleItemClicked(position);
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // listView is assigned in onCreateView, which runs before this callback.
        listView.setAdapter(adapter);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must be called before content is set, so it is applied to the newly
        // created dialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    // Build the dialog with the list of items.
    private class ListAdapter extends ArrayAdapter<ListDialogItem> {

        public ListAdapter(Context context, int textViewResourceId, List<ListDialogItem> items) {
            super(context, textViewResourceId, items);
        }

        /**
         * There is only one row layout, so any recycled convertView can be reused for any
         * position.
         */
        @Override
        public int getViewTypeCount() {

            return 1;
        }

        @Override
        public int getItemViewType(int i) {

            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;

            // Inflates only when there is no recycled row to reuse.
            if (row == null) {
                // Get the row layout.
                LayoutInflater inflater = getActivity().getLayoutInflater();
                row = inflater.inflate(R.layout.list_dialog_item, parent, false);
            }

            ListDialogItem item = getItem(position);
            if (item != null) {
                fillView(row, item);
            }
            return row;
        }
    }

    // Fill the row in the list view with the ListDialogItem fields.
    private void fillView(View row, ListDialogItem item) {

        // The holder is cached in the row tag, so findViewById runs once per inflated row.
        ViewHolder v = (ViewHolder) row.getTag();
        if (v == null) {
            v = new ViewHolder();
            v.label = (TextView) row.findViewById(R.id.label);
            row.setTag(v);
        }
        v.label.setText(item.label);
    }

    // If the target fragment or the parent activity is a ListDialogListener, notify it that an item was clicked.
    private void handleItemClicked(int position) {

        // The target fragment takes priority over the activity. If neither implements
        // ListDialogListener, the click is ignored and the dialog stays open.
        ListDialogItem item = adapter.getItem(position);
        if (item != null) {
            Fragment f = getTargetFragment();
            if (f != null && (f instanceof ListDialogListener)) {
                ((ListDialogListener) f).onListDialogClicked(title, tag, item);
                dismiss();
            } else {
                Activity a = getActivity();
                if (a != null && (a instanceof ListDialogListener)) {
                    ((ListDialogListener) a).onListDialogClicked(title, tag, item);
                    dismiss();
                }
            }
        }
    }
}
