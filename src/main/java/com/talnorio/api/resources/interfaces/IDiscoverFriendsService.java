/*
 * Declares one lookup that matches people by emails, phones, pois, usernames, external ids and
 * contact ids. It also takes a country code and a friendsOnly flag, and returns brief person
 * views.
 */
package com.talnorio.api.resources.interfaces;

import java.util.List;

public interface IDiscoverFriendsService {
    List<IBriefPerson> discoverFriends  (List<String> emails,
                                        List<String> phones,
                                        List<String> pois,
                                        List<String> usernames,
                                        List<String> externalIds,
                                        List<String> contactIds,
                                        String countryCode,
                                        boolean friendsOnly);
}
