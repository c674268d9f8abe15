package com.talnorio.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnorio.api.TalnoRio;
import com.talnorio.api.resources.BriefConversation;
import com.talnorio.api.resources.Message;
import com.talnorio.api.resources.Person;
import com.talnorio.api.resources.interfaces.IAttachment;
import com.talnorio.api.resources.interfaces.IConversation;
import com.talnorio.api.resources.interfaces.IMessage;
import com.talnorio.api.resources.interfaces.IPerson;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.TalnoRioServer;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    private TalnoRioServer server;
    private TalnoRio talnoRio;
    private Model model;
    private String ann;

    @Before
    public void setUp() {
        server = TalnoRioServer.start();
        String email = "cache" + System.nanoTime() + "@example.com";
        server.addAccount(null, email, "Cai Cache", "secret");
        ann = server.idOf("+14155550101");
        talnoRio = new TalnoRio(RuntimeEnvironment.getApplication());
        talnoRio.loginWithEmail(email, "secret");
        model = new Model(RuntimeEnvironment.getApplication(), talnoRio);
    }

    @Test
    public void contactsFromTheServerAreFoundByIdPhoneAndPartOfTheName() throws Exception {
        talnoRio.createConversation(Collections.singletonList(ann), null, null, "hi", null, null, null, 0, null);
        model.getContacts().insert(talnoRio.getContacts("all,profile", 75, 0), true);

        assertEquals("Ann Example", model.getContacts().getById(ann).getDisplayName());
        assertEquals(ann, model.getContacts().getByPhone("+14155550101").getId());
        List<IPerson> suggested = model.getContacts().getSuggestedContacts("Exam");
        assertEquals(1, suggested.size());
        assertEquals(ann, suggested.get(0).getId());
    }

    @Test
    public void cachedConversationAndMessagesKeepSenderConversationAndAttachment() throws Exception {
        IConversation conv = talnoRio.createConversation(Collections.singletonList(ann), null, null, "hi", null, null, null, 0, null);
        File photo = File.createTempFile("photo", ".png");
        Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
        IMessage sent = talnoRio.sendGroupTextMessage(conv.getId(), "look", null, photo.getPath(), "image/png", null, 0);

        model.getConversations().insert(talnoRio.getConversations(true));
        model.getMessages().insert(talnoRio.getConversationById(conv.getId(), null));

        List<IMessage> cached = model.getMessages().getMessages(conv.getId(), 0, 10);
        assertEquals(Arrays.asList("look", "hi"), Arrays.asList(cached.get(0).getBody(), cached.get(1).getBody()));
        assertEquals(sent.getSender().getId(), cached.get(0).getSender().getId());
        assertEquals(conv.getId(), cached.get(0).getConversation().getId());
        assertFalse(cached.get(0).isIsSystemMessage());

        IConversation stored = model.getConversations().getConversation(conv.getId());
        assertEquals(sent.getId(), stored.getLastMessage().getId());
        assertEquals(sent.getSender().getId(), stored.getLastMessage().getSender().getId());

        model.getContacts().saveMe((Person) talnoRio.getMeFull());
        assertEquals(ann, model.getConversationCacheManager().getPtoPConversationPartner(conv.getId()).getId());

        IAttachment attachment = model.getConversations().inflateConversation(stored).getLastMessage().getAttachment();
        assertEquals("image/png", attachment.getType());
        assertEquals(sent.getAttachment().getUrl(), attachment.getUrl());
    }

    @Test
    public void pollOfTheActiveConversationCachesItsMessagesAndTheirMagicWords() throws Exception {
        IConversation conv = talnoRio.createConversation(Collections.singletonList(ann), null, null, "hi there", null, null, null, 0, null);
        IMessage pizza = talnoRio.sendGroupTextMessage(conv.getId(), "pizza tonight?", null, null, null, null, 0);
        model.getConversationCacheManager().setActiveConversationId(conv.getId());
        assertTrue(model.getConversationCacheManager().conversationPoll());

        List<IMessage> cached = model.getMessages().getMessages(conv.getId(), 0, 10);
        assertEquals(2, cached.size());
        assertEquals("restaurant", model.getMessages().getMagicWordTemplate(pizza.getId()));
        assertTrue(model.getMessages().isMessageProcessed(cached.get(1).getId()));
    }

    @Test
    public void deletingTheNewestMessageMakesTheConversationsOwnEarlierMessageItsLast() throws Exception {
        IConversation conv = talnoRio.createConversation(Collections.singletonList(ann), null, null, "hi", null, null, null, 0, null);
        IMessage later = talnoRio.sendGroupTextMessage(conv.getId(), "later", null, null, null, null, 0);
        model.getConversations().insert(talnoRio.getConversations(true));
        List<IMessage> messages = talnoRio.getConversationById(conv.getId(), null);
        IMessage hi = messages.get(0).getBody().equals("hi") ? messages.get(0) : messages.get(1);

        // a message of another conversation sent at the same millisecond as "hi"
        Message elsewhere = new Message();
        elsewhere.setId("elsewhere");
        elsewhere.setBody("elsewhere");
        elsewhere.setSender(hi.getSender());
        elsewhere.setCreatedOn(hi.getCreatedOn());
        BriefConversation other = new BriefConversation();
        other.setId("other");
        elsewhere.setConversation(other);
        model.getMessages().insert(elsewhere);
        model.getMessages().insert(messages);

        model.getMessages().delete(later.getId());
        assertEquals(hi.getId(), model.getConversations().getConversation(conv.getId()).getLastMessage().getId());
    }
}
