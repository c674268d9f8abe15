package com.talnorio.api;

import static org.junit.Assert.assertEquals;

import com.talnorio.api.resources.interfaces.IPlace;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.TalnoRioServer;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

    @Test
    public void searchFindsPlacesByNameNearestFirst() {
        TalnoRioServer.start();
        TalnoRio talnoRio = new TalnoRio(RuntimeEnvironment.getApplication());
        talnoRio.login("+14155550101", "secret1");

        List<IPlace> pizza = talnoRio.searchPlace("pizza", "37.78", "-122.41", 5, 0);
        assertEquals(1, pizza.size());
        assertEquals("Golden Gate Pizza", pizza.get(0).getName());

        List<IPlace> near = talnoRio.searchPlace(null, "48.2", "16.37", 1, 0);
        assertEquals("Cafe Central", near.get(0).getName());
    }
}
