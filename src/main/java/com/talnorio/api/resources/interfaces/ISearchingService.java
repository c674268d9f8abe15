/*
 * Offers three searches, each paged with offset then limit: messages within a conversation or
 * fork, places near coordinates, and people, optionally restricted to friends.
 */
package com.talnorio.api.resources.interfaces;

import java.util.List;

public interface ISearchingService {

    List<IMessage> searchMessage(String conversationId, String forkId, String query, String retrieve, String forkFrom, int offset, int limit);

    /**
     * Takes latitude and longitude as Strings, while IPlace holds them as doubles.
     */
    List<IPlace> searchPlace(String query, String latitude, String longitude, int offset, int limit);

    List<IPerson>serachPeople(String query, boolean friendsOnly, int offset, int limit);
}
