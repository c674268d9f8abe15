/*
 * Runs place searches against the API's "/search/places" endpoint through the injected
 * IHTTPService. searchPlace sends a GET with the filter, coordinates and paging values that were
 * supplied. Its JSON reply is turned into IPlace objects by Place.listFromJSON. The base URL comes
 * from Config.API_BASE.
 */
package com.talnorio.api.services;

import com.talnorio.api.IHTTPService;
import com.talnorio.api.Parameter;
import com.talnorio.api.config.Config;
import com.talnorio.api.resources.Place;
import com.talnorio.api.resources.interfaces.IMessage;
import com.talnorio.api.resources.interfaces.IPerson;
import com.talnorio.api.resources.interfaces.IPlace;
import com.talnorio.api.resources.interfaces.ISearchingService;

import java.util.ArrayList;
import java.util.List;

public class SearchingService implements ISearchingService {

    static final String TAG = "TalnoRio.SearchingService";

    /**
     * Read once, when the service is constructed.
     */
    private final String iSearchURL = Config.API_BASE;

    private IHTTPService iHttpService;

    public SearchingService(IHTTPService aHttpService) {
        iHttpService = aHttpService;
    }

    /**
     * Returns http service
     *
     * @return http service
     */
    public IHTTPService getHttpService() {
        return iHttpService;
    }

    /*
     * (non-Javadoc)
	 * @see com.talnorio.api.resources.interfaces.ISearchingService#serachPeople(java.lang.String, boolean, int, int)
	 */
    @Override
    public List<IPerson> serachPeople(String aSearchKeyWord,
                                      boolean aIsFuzzySearch, int aLimit, int aOffset) {

        return null;
    }

    /*
     * (non-Javadoc)
	 * @see com.talnorio.api.resources.interfaces.ISearchingService#searchPlace(java.lang.String, java.lang.String, java.lang.String, int, int)
	 */
    @Override
    public List<IPlace> searchPlace(String aFilter, String aLatitude,
                                    String aLongitude, int aLimit, int aOffset) {

        // Latitude and longitude arrive as strings and are sent exactly as given. Either one may
        // be left out on its own.
        String url = iSearchURL + "/search/places";
        List<Parameter> params = new ArrayList<Parameter>();

        if (aFilter != null)
            params.add(new Parameter("filter", aFilter));
        if (aLatitude != null)
            params.add(new Parameter("latitude", aLatitude));
        if (aLongitude != null)
            params.add(new Parameter("longitude", aLongitude));
        // -1 leaves limit or offset out entirely, so no default is sent. For example,
        // searchPlace("cafe", null, null, -1, -1) sends only filter=cafe.
        if (aLimit != -1)
            params.add(new Parameter("limit", aLimit));
        if (aOffset != -1)
            params.add(new Parameter("offset", aOffset));

        String response = iHttpService.get(url, params);

        // The list is built by Place.listFromJSON from the raw reply text.
        List<IPlace> places = Place.listFromJSON(response);

        return places;
    }

    /*
     * (non-Javadoc)
	 * @see com.talnorio.api.resources.interfaces.ISearchingService#searchMessage(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, int, int)
	 */
    @Override
    public List<IMessage> searchMessage(String aConversationId, String aUsedId,
                                        String aSender, String aRecepient, String aText, int aLimit,
                                        int aOffset) {

        return null;
    }

}
