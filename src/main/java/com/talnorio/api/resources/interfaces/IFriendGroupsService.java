/*
 * Manages named friend groups: creating, renaming and deleting them, adding or removing people,
 * and fetching one group or a page of them.
 */
package com.talnorio.api.resources.interfaces;

import java.util.List;

public interface IFriendGroupsService {
    IGroup createGroup(String groupName, String defaultGroup);

    void deleetGroup(String groupId);

    /**
     * Identifies the group by its old name, while getGroup and deleetGroup take a group id.
     */
    IGroup setGroupName(String oldGroupName, String newGroupName);

    IGroup addPersons(String groupNames, List<String> people);

    IGroup removePersons(String groupNames, List<String> people);

    IGroup getGroup(String groupId);

    /**
     * Takes limit before offset, the reverse of most paged calls in these interfaces.
     */
    List<IGroup> getGroups(int limit, int offset);
}
