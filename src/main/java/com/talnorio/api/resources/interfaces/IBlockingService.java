/*
 * Blocks a list of users at once but unblocks one id per call; getBlockedUsers pages by offset
 * then limit.
 */
package com.talnorio.api.resources.interfaces;

import java.util.List;

public interface IBlockingService {

    void blockUsers(List<String> userIds);

    void unblockUsers(String userId);

    List<IBriefPerson> getBlockedUsers(int offset, int limit);
}
