/*
 * Reads an XML document of country elements and appends one Country to an internal list for each
 * element. Code and iso are copied as they stand, and the name is looked up in the app's string
 * resources. Call parse, then getCountriesList. Repeated parse calls append to the same list.
 * Parse and I/O errors are printed, and the list keeps whatever was added before the error.
 */
package com.obmeza.android.country;

import android.content.Context;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Builds Country objects from <country> elements. The name attribute holds the entry name of a
 * string resource.
 */
public class CountryParser {

	private Context mContext;
	private List<Country> mCountriesList;

	public CountryParser(Context context) {
		mContext = context;
		mCountriesList = new ArrayList<Country>();
	}

	public List<Country> getCountriesList() {
		return mCountriesList;
	}

	/**
	 * Returns null when the attribute is absent.
	 */
	private String getNodeValue(NamedNodeMap map, String name) {
		String result = null;
		Node node = map.getNamedItem(name);
		if (node != null) {
			result = node.getNodeValue();
		}
		return result;
	}

	public void parse(InputSource inputSource) {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		try {

			builder = factory.newDocumentBuilder();
			builder.isValidating();
			// external entities resolve to nothing
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});

			Document doc = builder.parse(inputSource);
			doc.getDocumentElement().normalize();

			// Matches country elements at any depth in the document, not only direct children of
			// the root.
			NodeList countriesNode = doc.getElementsByTagName("country");
			int numberOfCountries = countriesNode.getLength();
			for (int s = 0; s < numberOfCountries; s++) {
				Node countryNode = countriesNode.item(s);
				NamedNodeMap attr = countryNode.getAttributes();

				String nameResource = getNodeValue(attr, "name");
				// getIdentifier returns 0 when no string has that name, and getString(0) then
				// throws Resources.NotFoundException, which none of the catch clauses here handle.
				int resourceId = mContext.getResources().getIdentifier(
						nameResource, "string", mContext.getPackageName());
				String countryName = mContext.getString(resourceId);

				// Either value is null when its attribute is missing.
				String code = getNodeValue(attr, "code");
				String iso = getNodeValue(attr, "iso");
				Country country = new Country(countryName, code, iso);
				mCountriesList.add(country);
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
