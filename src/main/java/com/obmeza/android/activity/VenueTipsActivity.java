/*
 * Reads the venue handed over under VenueTabActivity's extra keys, as a serialized Place and its
 * id, into fields. It also logs a "View Venue Tips" event to Flurry inside a session that onStart
 * opens and onStop closes.
 */
package com.obmeza.android.activity;

import android.os.Bundle;

import com.obmeza.android.R;
import com.flurry.android.FlurryAgent;
import com.talnorio.api.resources.Place;

public class VenueTipsActivity extends AbstractWebActivity {
    protected Place place;
    protected String placeId;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.venue_tips);

        app = getTalnoRioApplication();
        place = (Place)getIntent().getSerializableExtra(VenueTabActivity.PLACE_EXTRA);
        placeId = getIntent().getStringExtra(VenueTabActivity.PLACE_ID_EXTRA);

        setUpViews();

    }

    public void onStart() {
        super.onStart();
        // Each onStart opens a Flurry session, paired with onEndSession in onStop.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.onEvent("View Venue Tips");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    protected void setUpViews() {

    }


    public void reload() {}

    public int getMenuResourceId() {
        return -1;
    }

}
