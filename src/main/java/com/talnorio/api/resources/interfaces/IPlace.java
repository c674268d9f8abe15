/*
 * A geographic place: latitude and longitude as doubles plus a name and a display string, each
 * with a setter.
 */
package com.talnorio.api.resources.interfaces;

public interface IPlace extends IResourceObject {
    double getLatitude();

    double getLongitude();

    String getName();

    String getDisplayLocation();

    void setLatitude(double latitude);

    void setLongitude(double longitude);

    void setName(String name);

    void setDisplayLocation(String displayLocation);

}
