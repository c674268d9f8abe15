package com.talnorio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnorio.api.resources.interfaces.IResourceObject;
import com.talnorio.api.resources.interfaces.IPerson;
import com.talnorio.cache.addressbook.Contact;
import com.talnorio.cache.addressbook.ContactList;
import com.talnorio.cache.addressbook.Phone;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.TalnoRioServer;

@RunWith(RobolectricTestRunner.class)
public class PeopleAndFriendsTest {

    private static List<String> ids(List<? extends IResourceObject> people) {
        List<String> ids = new ArrayList<>();
        for (IResourceObject p : people) ids.add(p.getId());
        return ids;
    }

    @Test
    public void addressBookFindsFriendsWhoCanBeBlockedAndOthersInvited() {
        TalnoRioServer server = TalnoRioServer.start();
        String email = "friends" + System.nanoTime() + "@example.com";
        server.addAccount(null, email, "Fred Friends", "secret");
        String ben = server.idOf("+14155550102");
        TalnoRio talnoRio = new TalnoRio(RuntimeEnvironment.getApplication());
        talnoRio.loginWithEmail(email, "secret");

        ContactList book = new ContactList();
        book.addContact(new Contact("1", "Ben", new ArrayList<>(Collections.singletonList(new Phone("+14155550102", "mobile"))),
                new ArrayList<String>(), "h1"));
        talnoRio.importContacts(book.toJson(), "US", null, null);
        List<IPerson> contacts = talnoRio.getContacts("all,profile,addressbook,external_ids,online_presence,relationship", 75, 0);
        assertEquals(Collections.singletonList(ben), ids(contacts));
        assertEquals("Ben Sample", talnoRio.getPerson(ben, "all").getDisplayName());

        talnoRio.blockPerson(ben);
        assertEquals(Collections.singletonList(ben), ids(talnoRio.getMyBlockedPeople()));
        assertTrue(talnoRio.getContacts("all", 75, 0).get(0).isIsBlocked());
        talnoRio.unblockPerson(ben);
        assertFalse(talnoRio.getContacts("all", 75, 0).get(0).isIsBlocked());

        List<String> failed = talnoRio.inviteFriends(0, Arrays.asList("+436601234567", "not a phone"));
        assertEquals(Collections.singletonList("not a phone"), failed);
        assertTrue(server.invites().contains("+436601234567"));
    }
}
