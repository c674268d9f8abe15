package com.obmeza.android.country;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obmeza.android.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;

/**
 * The country list of CountrySelectorActivity: R.raw.countries read through CountryParser the way the
 * screen reads it, each name resolved from its string resource.
 */
@RunWith(RobolectricTestRunner.class)
public class CountrySelectorTest {

	@Test
	public void parsesRawCountriesWithNamesCodesAndIso() {
		Context context = RuntimeEnvironment.getApplication();
		CountryParser parser = new CountryParser(context);
		InputSource src = new InputSource(context.getResources().openRawResource(R.raw.countries));
		src.setEncoding("UTF-8");
		parser.parse(src);

		List<Country> countries = parser.getCountriesList();
		assertTrue(countries.size() >= 30);
		Country uk = null;
		for (Country c : countries) {
			if ("GB".equals(c.getIso())) {
				uk = c;
			}
		}
		assertEquals("United Kingdom", uk.getName());
		assertEquals("+44", uk.getCode());
	}
}
