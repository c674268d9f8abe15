/*
 * Shows a searchable list of countries read from a bundled XML resource and returns the one the
 * user taps to the calling activity. onCreate parses the list, hands it to the inner adapter and
 * wires the filter field, whose text changes go to the adapter's filter. The filter rebuilds the
 * adapter's list of matches, and the rows, the row count and the click lookup all read that list.
 * A tap puts the country's name and code into the result intent under the two public keys and
 * closes the screen.
 */
package com.obmeza.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.obmeza.android.TalnoRioListActivity;
import com.obmeza.android.R;
import com.obmeza.android.country.Country;
import com.obmeza.android.country.CountryParser;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.InputSource;

public class CountrySelectorActivity extends TalnoRioListActivity {
  
  /**
   * Extra keys under which the chosen country's name and code are returned to the caller; the
   * caller must read the result with these same strings.
   */
  public final static String SELECTED_COUNTRY_NAME = "country_name";
  public final static String SELECTED_COUNTRY_CODE = "country_code";
  
  private List<Country> mCountryList;
  private CountryAdapter mCountryAdapter;
  
  /**
   * Forwards each edit of the filter field to the adapter's filter, so every keystroke starts a
   * new filter pass over the full list.
   */
  private TextWatcher filterTextWatcher = new TextWatcher() {

      public void afterTextChanged(Editable s) {
      }

      public void beforeTextChanged(CharSequence s, int start, int count,
          int after) {
      }

      public void onTextChanged(CharSequence s, int start, int before,
          int count) {
        mCountryAdapter.getFilter().filter(s);
      }
    };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState, R.layout.country_selector_list);
    mAllowedWhenNotLoggedIn = true;
    
    CountryParser parser = new CountryParser(getApplicationContext());

    InputSource src = new InputSource(getResources()
        .openRawResource(R.raw.countries));
    // The raw XML is read with an explicit UTF-8 encoding so that country names with non-ASCII
    // letters parse the same whatever the parser's default is.
    src.setEncoding("UTF-8");
    parser.parse(src);
    this.mCountryList = parser.getCountriesList();
    final EditText filterText = (EditText) findViewById(R.id.country_selector_filter);
    // The adapter keeps the full list for filtering and starts with every country as a match, so
    // the whole list shows before any text is typed.
    this.mCountryAdapter = new CountryAdapter(this, android.R.layout.simple_dropdown_item_1line, this.mCountryList);
    setListAdapter(this.mCountryAdapter);
    this.mCountryAdapter.notifyDataSetChanged();
    filterText.addTextChangedListener(this.filterTextWatcher);
  }
  
  private class CountryAdapter extends ArrayAdapter<Country> implements
      Filterable {
    /**
     * Full, unfiltered country list; each filter pass searches this rather than the current
     * matches, so deleting characters widens the results again.
     */
    private List<Country> mCountyList;
    /**
     * Countries currently shown; getCount, getItem, getView and getClickedItem all index into this
     * list, not the base ArrayAdapter's list.
     */
    private List<Country> mMatchesCountries;
    /**
     * Created on first request and then reused, so every text change goes through the same Filter
     * instance.
     */
    private Filter mFilter;

    public CountryAdapter(Context context, int textViewResourceId,
        List<Country> objects) {
      super(context, textViewResourceId, objects);
      this.mCountyList = objects;
      this.mMatchesCountries = new ArrayList<Country>();
      this.mMatchesCountries.addAll(mCountryList);
    }

    /**
     * Maps a tapped position to the filtered matches rather than the full list, and gives null for
     * a negative position.
     */
    private Country getClickedItem(int position) {
      return (position >= 0 && position <= this.mMatchesCountries.size()) ? this.mMatchesCountries
          .get(position) : null;
    }

    @Override
    public int getCount() {
      return this.mMatchesCountries.size();
    }

    @Override
    public Country getItem(int position) {
      return this.mMatchesCountries.get(position);
    }

    @Override
    public Filter getFilter() {
      if (this.mFilter != null) {
        return this.mFilter;
      }
      Filter filter = new Filter() {

        @Override
        public String convertResultToString(Object resultValue) {
          return ((Country) resultValue).getName();
        }

        @Override
        protected void publishResults(CharSequence constraint,
            FilterResults results) {
          // With matches, replaces the shown list and redraws. With none, including a null
          // constraint, which leaves the count at 0, the list is emptied and the adapter
          // invalidated, so no rows show.
          if (results != null && results.count > 0) {
            CountryAdapter.this.mMatchesCountries.clear();
            CountryAdapter.this.mMatchesCountries
                .addAll((List<Country>) results.values);
            CountryAdapter.this.notifyDataSetChanged();
          } else {
            CountryAdapter.this.mMatchesCountries.clear();
            CountryAdapter.this.notifyDataSetInvalidated();
          }

        }

        // Case-insensitive prefix match on the country name: typing "ge" keeps names starting with
        // "Ge", such as Germany, while "rman" matches nothing. An empty constraint matches every
        // country and restores the full list.
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
          FilterResults filterResults = new FilterResults();
          if (constraint != null) {
            List<Country> matchesCountries = new ArrayList<Country>();
            for (Country country : mCountyList) {
              if (country.getName().toLowerCase()
                  .startsWith(constraint.toString().toLowerCase())) {
                matchesCountries.add(country);
              }
            }
            filterResults.values = matchesCountries;
            filterResults.count = matchesCountries.size();
          }
          return filterResults;
        }
      };
      this.mFilter = filter;
      return filter;
    }

    /**
     * Inflates a fresh row on every call and fills the name and code from the matches; a position
     * beyond the matches leaves the row's text views as inflated.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      LayoutInflater itemInflater = LayoutInflater.from(getContext());
      View item = itemInflater.inflate(R.layout.country_selector_item, parent,
          false);
      TextView countryNameText = (TextView) item
          .findViewById(R.id.country_selector_country_name);
      TextView countryCodeText = (TextView) item
          .findViewById(R.id.country_selector_country_code);
      if (this.mMatchesCountries != null && this.mMatchesCountries.size() > position) {
        countryNameText.setText(mMatchesCountries.get(position).getName());
        countryCodeText.setText(mMatchesCountries.get(position).getCode());
      }

      return item;
    }
  }

  /**
   * Looks the tap up in the filtered matches, returns the country's name and code with RESULT_OK
   * and closes; if no country is found, the screen stays open.
   */
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
    Country c = this.mCountryAdapter.getClickedItem(position);

    if (c != null) {
      Intent i = new Intent();
      i.putExtra(SELECTED_COUNTRY_NAME, c.getName());
      i.putExtra(SELECTED_COUNTRY_CODE, c.getCode());
      setResult(RESULT_OK, i);
      finish();
    }
  }

  @Override
  public void loadList() {
    // Nothing to do here
  }

  @Override
  public void reloadList() {
    // Nothing to do here
  }

  @Override
  public int getMenuResourceId() {
    return 0; // No menu here
  }

}
