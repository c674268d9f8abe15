/*
 * Reads a user's relationships by category (all, friends, favourites, recommended, fans, contacts)
 * and changes friends and favourites in bulk through lists of ids.
 */
package com.talnorio.api.resources.interfaces;

import java.util.List;

public interface IFriendsService {

    List<IPerson> getAllRelationships();

    IPerson getFriend(String userId);

    List<IPerson> getFriends();

    List<IPerson> getFavoritFriends();

    List<IPerson> getReccomendedFriends();

    List<IPerson> getFans();

    /**
     * getContacts and getFbContacts page with offset then limit; the other list reads here take no
     * paging arguments.
     */
    List<IPerson> getContacts(String userId, int offset, int limit);

    List<IPerson>  getFbContacts(String selfId, int offset, int limit, boolean includeFriends);

    void addNewFriends(List<String> friendId);

    List<IConversation> addFriendToConversations(String conversationId, List<String> person);

    void deleteFriends(List<String> friendId);

    void addNewFavoriteFriends(List<String> friendId);

    void deleteFavoriteFriends(List<String> friendId);

    /**
     * Takes limit first, then the contacts, and returns a list of Strings rather than people.
     */
    List<String> inviteFriends(int limit, List<String> contacts);

    List<IConversation> getConversations(String userId);
}
