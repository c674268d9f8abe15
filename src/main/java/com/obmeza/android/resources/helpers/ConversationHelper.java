/*
 * Builds a comma-separated list of a conversation's member display names, leaving out the current
 * user, and shows "Only me" when no other member exists.
 */
package com.obmeza.android.resources.helpers;

import com.talnorio.api.resources.interfaces.IBriefPerson;
import com.talnorio.api.resources.interfaces.IConversation;
import com.talnorio.api.resources.interfaces.IPerson;

import java.util.List;

public class ConversationHelper {

    public static String getMembersAsText(IConversation aConversation, IPerson aMe) {

        // Starts as "Only me", so a null member list or a null user returns that text unchanged.
        StringBuffer result = new StringBuffer("Only me");

        List<IBriefPerson> members = aConversation.getMembers();
        boolean userFound = false;
        boolean participantFound = false;

        if ((members != null) && (aMe != null)) {

            // Cleared once members can be compared, so an empty member list yields an empty
            // string.
            result.setLength(0);

            for (IBriefPerson member : members) {
                if (member.getId().equals(aMe.getId())) {
                    userFound = true;
                    continue;
                }

                // Set even for a member with no display name, so such a member blocks the "Only
                // me" fallback and can leave the result empty.
                participantFound = true;

                if (member.getDisplayName() != null) {
                    result.append(member.getDisplayName().trim() + ", ");
                }
            }

            if (result.length() > 0) {
                // Drops the trailing ", ", e.g. "Ann, Bob, " becomes "Ann, Bob".
                result.setLength(result.length() - 2);
            }
        }

        if ((result.length() == 0) && userFound && !participantFound) {
            result.append("Only me");
        }

        return result.toString();
    }

}
