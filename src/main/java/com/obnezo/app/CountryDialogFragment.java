/*
 * Shows a searchable country list in a dialog and passes the tapped country to the hosting
 * SignupActivity. The countries arrive through the fragment arguments and stay in srcList, which
 * the Filter reads without changing. The Filter copies each country whose name starts with the
 * typed text, ignoring case, into the adapter's backing list. Each edit in the filter field reruns
 * it, and onActivityCreated runs it once with an empty string so the list starts full.
 */
package com.obnezo.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class CountryDialogFragment extends DialogFragment {
  private static final String TAG = "app_CountryDialogFragment";

  /**
   * Full list of countries from the arguments; performFiltering reads it on every run and never
   * changes it.
   */
  private List<CountryItem> srcList;
  /**
   * Backing list of the adapter; publishResults refills it through clear and add, so it holds only
   * the current matches.
   */
  private List<CountryItem> adapterList;
  private CountryAdapter adapter;
  private ListView listView;
  private TextWatcher filterTextWatcher;

  /**
   * The list goes into the arguments bundle under "countries", and onCreate reads it back from the
   * same key, so it is still there when the fragment is recreated.
   */
  public static CountryDialogFragment newInstance(ArrayList<CountryItem> countryItems) {
    CountryDialogFragment fragment = new CountryDialogFragment();
    Bundle args = new Bundle();
    args.putParcelableArrayList("countries", countryItems);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    Bundle args = getArguments();
    srcList = args.getParcelableArrayList("countries");
    adapterList = new ArrayList<CountryItem>();
    adapter = new CountryAdapter(getActivity(), R.layout.country_item, adapterList);

    filterTextWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every text change; Filter does the matching off the UI thread and posts the
        // result back through publishResults.
        adapter.getFilter().filter(s);
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    };
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.country_dialog, container, false);
    listView = (ListView) root.findViewById(R.id.listview);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        handleCountryClicked(position);
      }
    });

    EditText et = (EditText) root.findViewById(R.id.filter);
    et.addTextChangedListener(filterTextWatcher);
    return root;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    listView.setAdapter(adapter);
    // An empty prefix matches every country, so this fills the list the first time it is shown.
    adapter.getFilter().filter("");
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    // requestFeature only works before the dialog gets its content, and DialogFragment attaches
    // the view later, in onActivityCreated, so calling it here is in time.
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    return dialog;
  }

  private void handleCountryClicked(int position) {
    // The position points into the filtered list, so the item is taken from the adapter and not
    // from srcList.
    CountryItem item = adapter.getItem(position);
    Activity activity = getActivity();
    // If the host is not a SignupActivity, the tap does nothing and the dialog stays open.
    if (item != null && (activity instanceof SignupActivity)) {
      ((SignupActivity) activity).setCountryItem(item);
      dismiss();
    }
  }

  private void fillView(View row, CountryItem c) {
    // A recycled row keeps its ViewHolder in the tag, so findViewById runs only the first time a
    // row is filled.
    ViewHolder holder = (ViewHolder) row.getTag();
    if (holder == null) {
      holder = new ViewHolder();
      holder.name = (TextView) row.findViewById(R.id.name);
      holder.code = (TextView) row.findViewById(R.id.code);
      row.setTag(holder);
    }

    getResources();
    holder.name.setText(c.name);
    holder.code.setText(c.code);
  }

  class ViewHolder {
    TextView name;
    TextView code;
  }

  private class CountryAdapter extends ArrayAdapter<CountryItem> implements Filterable {
    private Filter filter;

    public CountryAdapter(Context context, int textViewResourceId, List<CountryItem> items) {
      super(context, textViewResourceId, items);
    }

    /**
     * There is only one row layout, so every row has view type 0 and any recycled view can be
     * reused for any position.
     */
    public int getViewTypeCount() {
      return 1;
    }

    public int getItemViewType(int position) {
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View row = convertView;
      if (row == null) {
        // convertView is null only when there is no row to reuse, and a new one is then inflated
        // from country_item.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        row = inflater.inflate(R.layout.country_item, parent, false);
      }

      CountryItem c = getItem(position);
      if (c != null) {
        fillView(row, c);
      }
      return row;
    }

    @Override
    public Filter getFilter() {
      if (filter == null) filter = new Filter() {
        @Override
        public String convertResultToString(Object resultValue) {
          CountryItem c = (CountryItem) resultValue;
          return c.name;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
          // Runs on the UI thread. The list is cleared even when results are missing or empty,
          // which leaves it empty.
          adapter.clear();
          if (results != null && results.count > 0) {
            @SuppressWarnings("unchecked")
            List<CountryItem> buf = (List<CountryItem>) results.values;
            for (CountryItem c : buf) {
              adapter.add(c);
            }

          }
          notifyDataSetChanged();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
          FilterResults results = new FilterResults();
          // A null constraint leaves the results empty with count 0, so publishResults shows an
          // empty list.
          if (constraint != null) {
            List<CountryItem> buf = new ArrayList<CountryItem>();
            String prefix = constraint.toString().toLowerCase();
            // An empty prefix keeps every country. For example, typing "ge" keeps "Germany" and
            // "Georgia" but not "Niger", because only the start of the lowercased name is
            // compared.
            boolean ignoreMatch = (prefix.length() == 0);

            for (CountryItem c : srcList) {
              if (ignoreMatch || c.name.toLowerCase().startsWith(prefix)) {
                buf.add(c);
              }
            }
            results.values = buf;
            results.count = buf.size();
          }
          return results;
        }
      };

      return filter;
    }

  }
}
