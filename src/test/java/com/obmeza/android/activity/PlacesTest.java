package com.obmeza.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.obmeza.android.R;
import com.obmeza.android.TalnoRioTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

	static void enableNetworkLocation(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	/** The device's network location reports a fix in San Francisco. */
	static void reportLocation(Context context) {
		ShadowLocationManager shadow = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(37.7825);
		fix.setLongitude(-122.4080);
		fix.setAccuracy(30);
		fix.setTime(System.currentTimeMillis());
		shadow.simulateLocation(fix);
	}

	/** Waits for the place list to fill and returns the row count. */
	static ListView places(PickAPlaceListActivity pick) throws Exception {
		ListView rows = pick.getListView();
		TalnoRioTestSupport.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 1600);
		return rows;
	}

	@Test
	public void pickAPlaceAndOpenItsVenue() throws Exception {
		TalnoRioTestSupport s = new TalnoRioTestSupport();
		ConversationListActivity home = Robolectric.buildActivity(ConversationListActivity.class, s.goHome(true)).setup().get();
		shadowOf(home).clickMenuItem(R.id.menu_item_places);
		Intent next = shadowOf(home).getNextStartedActivity();
		enableNetworkLocation(home);
		PickAPlaceListActivity pick = Robolectric.buildActivity(PickAPlaceListActivity.class, next).setup().get();
		reportLocation(pick);

		ListView rows = places(pick);
		shadowOf(rows).performItemClick(0);
		Intent venue = shadowOf(pick).getNextStartedActivity();
		assertEquals(VenueTabActivity.class.getName(), venue.getComponent().getClassName());

		VenueTabActivity tab = Robolectric.buildActivity(VenueTabActivity.class, venue).setup().get();
		assertEquals("Blue Bottle Coffee", ((TextView) tab.findViewById(R.id.placeName)).getText().toString());
		MapView map = (MapView) tab.findViewById(R.id.mapView);
		assertEquals(1, map.getOverlays().size());
		assertEquals(37782200, map.getController().getCenter().getLatitudeE6());
	}
}
