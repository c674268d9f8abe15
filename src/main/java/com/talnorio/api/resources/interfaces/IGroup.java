package com.talnorio.api.resources.interfaces;

import java.util.List;

/**
 * A named friend group whose member count is stored apart from its member list, so the two are set
 * independently.
 */
public interface IGroup  extends IResourceObject {

    String getName();

    void setName(String name);

    List<IPerson> getMembers();

    void setMembers(List<IPerson> members);

    int getMemberCount();

    void setMemberCount(int memberCount);
}
