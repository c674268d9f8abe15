package com.obmeza.android.activity;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obmeza.android.R;
import com.obmeza.android.TalnoRioTestSupport;
import com.talnorio.api.resources.interfaces.IPerson;
import com.talnorio.api.resources.interfaces.IPlace;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Nothing in the app starts the search screens (no starter, no intent filter): each is built as it is declared. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Test
	public void searchPeopleAndPlaces() throws Exception {
		TalnoRioTestSupport s = new TalnoRioTestSupport();
		String me = s.account("Tess");
		s.client(s.newAccount("Annabel"), "Annabel").createConversation(Collections.singletonList(me), null, null, "hi", null, null, null, 0, null);
		PlacesTest.enableNetworkLocation(s.app);
		PlacesTest.reportLocation(s.app);
		s.goHome(true);
		TalnoRioTestSupport.waitFor(() -> s.app.getBestLocation() != null && s.app.getModel().getContacts().getContactCount() > 0);

		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		((EditText) search.findViewById(R.id.searchField)).setText("Bottle");
		search.findViewById(R.id.searchButton).performClick();
		ListView places = (ListView) search.findViewById(R.id.placesList);
		TalnoRioTestSupport.waitFor(() -> places.getAdapter() != null);
		assertEquals("Blue Bottle Coffee", ((IPlace) places.getAdapter().getItem(0)).getName());

		((EditText) search.findViewById(R.id.searchField)).setText("Annab");
		search.findViewById(R.id.searchButton).performClick();
		ListAdapter people = ((ListView) search.findViewById(R.id.peopleList)).getAdapter();
		assertEquals("Annabel", ((IPerson) people.getItem(0)).getDisplayName());
	}

	@Test
	public void searchPlacesByName() throws Exception {
		TalnoRioTestSupport s = new TalnoRioTestSupport();
		s.account("Tess");
		PlacesTest.enableNetworkLocation(s.app);
		PlacesTest.reportLocation(s.app);
		s.goHome(true);
		TalnoRioTestSupport.waitFor(() -> s.app.getBestLocation() != null);

		SearchPlacesListActivity search = Robolectric.buildActivity(SearchPlacesListActivity.class).setup().get();
		ListView rows = search.getListView();
		TalnoRioTestSupport.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
		((EditText) search.findViewById(R.id.search_text)).setText("pizza");
		search.findViewById(R.id.search_button).performClick();
		TalnoRioTestSupport.waitFor(() -> rows.getAdapter().getCount() == 1);
		assertEquals("Golden Gate Pizza", ((IPlace) rows.getAdapter().getItem(0)).getName());
	}
}
