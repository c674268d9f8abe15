package com.obnezo.sdk.data;

/**
 * A place from the server's place search. displayLocation is the address to show; reference is the
 * key to ask the server for the place's details.
 */
public final class Place {

    // fields //////////////////////////////////////////////////////////////////////////////////////
    public String id;
    public String name;
    public String displayLocation;
    public double latitude;
    public double longitude;
    public String reference;

    // constructor /////////////////////////////////////////////////////////////////////////////////
    public Place(String id, String name, String address, double lat, double lng, String reference) {
        this.id = id;
        this.name = name;
        this.displayLocation = address;
        this.latitude = lat;
        this.longitude = lng;
        this.reference = reference;
    }

    // overrides ///////////////////////////////////////////////////////////////////////////////////
    @Override
    public String toString() {
        return "Place[id=" + id + ", name=" + name + ", displayLocation=" + displayLocation + ", latitude=" + latitude +
                ", longitude=" + longitude + ", reference=" + reference + "]";
    }
}
