/*
 * Filters contact items by name or number for an ArrayAdapter. performFiltering collects matches
 * from the source list on Filter's worker thread. publishResults replaces the adapter's contents
 * on the main thread and reports the match count to the listener.
 */
package com.obnezo.app;

import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

public class ContactsItemFilter extends Filter {
  private ArrayAdapter adapter;
  private List<ContactsItem> srcList;
  private ContactsFilterListener listener;

  public ContactsItemFilter(ArrayAdapter adapter, List<ContactsItem> srcList,
                            ContactsFilterListener listener) {
    this.adapter = adapter;
    this.srcList = srcList;
    this.listener = listener;
  }

  @Override
  protected void publishResults(CharSequence constraint, FilterResults results) {
    // The adapter is emptied first, so a result with no matches leaves an empty list.
    adapter.clear();

    if (results != null && results.count > 0) {
      @SuppressWarnings("unchecked")
      List<ContactsItem> buf = (List<ContactsItem>) results.values;

      for (ContactsItem c : buf) {
        adapter.add(c);
      }
    }

    if (listener != null) {
      int i = (results == null) ? 0 : results.count;
      // A null constraint is reported as an empty string.
      listener.onFilterResult(constraint == null ? "" : constraint.toString(), i);
    }

    adapter.notifyDataSetChanged();
  }

  @Override
  protected FilterResults performFiltering(CharSequence constraint) {
    FilterResults fr = new FilterResults();

    // A null constraint yields zero results, which empties the adapter.
    if (constraint != null) {
      List<ContactsItem> buf = new ArrayList<ContactsItem>();
      // Names are matched lower-cased and numbers with all whitespace removed, so "0151 234"
      // searches numbers for "0151234".
      String nameSearch = constraint.toString().toLowerCase();
      String nrSearch = nameSearch.replaceAll("\\s", "");

      for (ContactsItem c : srcList) {
        if (c.contact.containsName(nameSearch) || c.contact.containsNumber(nrSearch)) {
          buf.add(c);
        }
      }

      fr.values = buf;
      fr.count = buf.size();
    }

    return fr;
  }
}
