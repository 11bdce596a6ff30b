/*
 * The jobs run in name order and share bob and the running MIDlet. job16SendMessage brings both
 * peers online as mutual contacts and then sends, copies, pastes, fails to reach carol, who has no
 * peer of her own, and lets a message time out. job17 receives a message and checks that its read
 * is acknowledged. job21 checks message delivery over the CIR line and then polling with back-off
 * once that line is gone. The helpers reach the chat history and conversations through reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// jobs 16, 17 and 21: alice chats with bob, both on ICQ with each other as contacts
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest extends MidletCase {
    static Peer bob;

    static ItemList history() {
        return (ItemList) get(screen(ChatCanvas.class), "history");
    }

    static MessageItem lastMessage() {
        return (MessageItem) history().items.lastElement();
    }

    @Test
    public void job16SendMessage() throws Exception {
        // Alice also gets carol as a contact, but no peer is ever made for carol, which the failed
        // send later relies on.
        bob = Peer.online(gateway, "bob", "bob1", 1);
        Peer alice = Peer.online(gateway, "alice", "alice1", 1);
        alice.addContact("bob1");
        alice.addContact("carol");
        bob.addContact("alice1");
        bob.allow("alice1");
        alice.allow("bob1");
        login("alice", "secret");
        contactList();
        await("the roster", () -> rows().contains("carol"));

        select("bob1");
        menu("User", "Send Message");
        TextBox compose = screen(TextBox.class);
        // setString runs on the event thread, like every change the tests make to a screen.
        onUi(() -> compose.setString("hi "));
        command("Smileys");
        IconGridCanvas grid = screen(IconGridCanvas.class);
        // RIGHT then FIRE picks the grid's second icon, which comes back through insertText at the
        // caret after "hi ".
        key(Canvas.RIGHT);
        key(Canvas.FIRE);
        screen(TextBox.class);
        assertEquals("hi :-D", compose.getString());
        command("Send");
        screen(ChatCanvas.class);
        MessageItem sent = lastMessage();
        assertEquals("hi :-D", sent.body);
        // plain drops the markup between backspace marks, and the emoticon becomes the markup
        // "\bs!\b". What remains is the time as HH:MM, the sender or status part, a colon and "hi
        // ".
        assertTrue(plain(sent.text).matches("\\d\\d:\\d\\d .*: hi "));
        assertTrue(sent.text.endsWith("hi \bs!\b"));
        // bob polls inside the wait so his receipt can lead to delivery. The checked exception is
        // wrapped because a BooleanSupplier cannot throw one, and await retries after a
        // RuntimeException.
        await("delivered", () -> {
            try {
                bob.poll();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return sent.status == 1;
        });
        assertTrue(plain(sent.text).contains("delivered"));
        assertTrue(bob.got(23, 22, "hi :-D"));

        // LEFT goes to the contact list, where the chat shows under Active Chats at the top, and
        // RIGHT comes back to the chat.
        key(Canvas.LEFT);
        contactList();
        assertTrue(rows().startsWith("Active Chats\n  bob1\n"));
        key(Canvas.RIGHT);
        ChatCanvas tab = screen(ChatCanvas.class);
        // Each tap uses the other screen's recorded tab bounds to switch screens by touch.
        tapTab(tab, (HitRect) get(Main.instance.contactList, "tabBounds"));
        ContactListCanvas list = contactList();
        tapTab(list, (HitRect) get(tab, "tabBounds"));
        screen(ChatCanvas.class);

        // Copy fills copiedText before Send Message builds a new compose box, so that box offers
        // Paste.
        command("Copy");
        command("Send Message");
        TextBox pasted = screen(TextBox.class);
        command("Paste");
        assertEquals("hi :-D", pasted.getString());
        command("Back");
        screen(ChatCanvas.class);
        // Clear empties the history but leaves the chat open, which Close then ends.
        command("Clear");
        assertTrue(history().isEmpty());
        command("Close");
        contactList();

        select("carol");
        menu("User", "Send Message");
        onUi(() -> screen(TextBox.class).setString("anyone?"));
        command("Send");
        MessageItem lost = lastMessage();
        await("failed", () -> lost.status == 2);
        assertTrue(plain(lost.text).contains("failed"));
        command("Close");
        // Asking for a ListEntry skips the Active Chats row and picks bob1 under General.
        select("bob1", ListEntry.class);
        menu("User", "Send Message");
        onUi(() -> screen(TextBox.class).setString("still there?"));
        MessageItem unanswered, again;
        synchronized (gateway) { // no answer yet: both messages wait for the conversation to open
            command("Send");
            unanswered = lastMessage();
            command("Send Message");
            onUi(() -> screen(TextBox.class).setString("and again"));
            command("Send");
            again = lastMessage();
        }
        assertEquals("and again", again.body);
        // Both messages are accepted first and wait for the conversation to open.
        await("accepted", () -> unanswered.status == 0 && again.status == 0);
        // The wait is raised to 45 seconds for the time-out status, 6.
        await("timed out", 45, () -> unanswered.status == 6);
        assertTrue(plain(unanswered.text).contains("timed out"));
        command("Close");
        select("carol", Conversation.class);
        menu("User", "Remove");
        // Removing carol's conversation leaves only bob1 under Active Chats, while General still
        // lists both contacts.
        assertEquals("Active Chats\n  bob1\nGeneral\n  bob1\n  carol\n", rows());
    }

    @Test(timeout = 10000)
    public void job16SmileyWiderThanTheLineGetsALineOfItsOwn() {
        // The emoticon markup is laid out at a width of 12, and the time limit fails the test if
        // getHeight does not return.
        assertTrue(new TextItem("hi \bs!\b", null).getHeight(true, 12) > 0);
    }

    @Test
    public void job17ReceiveMessage() throws Exception {
        // A message from bob sets a ticker on the contact list that carries the sender and the
        // text.
        bob.say("alice1", "hello :-)");
        ContactListCanvas list = contactList();
        await("the ticker", () -> list.getTicker() != null);
        assertEquals("New message from bob1: hello :-)", list.getTicker().getString());
        Conversation chat = (Conversation) select("bob1", Conversation.class);
        // The "\bg2\b" markup marks the conversation as unread until the message is read.
        assertEquals("\bg2\bbob1", chat.text);
        assertTrue(rows().contains("General\n  bob1\n"));
        menu("User", "Read Message");
        MessageItem got = lastMessage();
        assertEquals("hello :-)", got.body);
        assertTrue(plain(got.text).matches("\\d\\d:\\d\\d bob1: hello "));
        // 51 is the status of a read incoming message. The ticker is gone and the unread mark
        // cleared once it is read.
        assertEquals(51, got.status);
        assertNull(screen(ChatCanvas.class).getTicker());
        assertEquals("bob1", chat.text);
        Object instance = ((java.util.Map<?, ?>) get(gateway, "instances")).values().stream()
                .filter(in -> get(in, "login").equals("alice1")).findFirst().get();
        // The read acknowledgement reaches the gateway only with a later poll, so a presence
        // change is made to give that poll something to carry.
        bob.presence(2); // something new: the next poll carries the acknowledgement
        await("the read acknowledged", () -> ((java.util.Set<?>) get(instance, "readIds")).contains(got.messageId));
    }

    @Test
    public void job21PollingBacksOffAndCirMakesItPollAtOnce() throws Exception {
        command("Close");
        Account icq = Main.instance.getService(0);
        // cirState 2 is the state in which a message must arrive within three seconds, without
        // waiting for a poll.
        assertEquals(2, icq.cirState);
        long start = System.currentTimeMillis();
        bob.say("alice1", "ping");
        await("the message", () -> lastIncoming() != null && lastIncoming().body.equals("ping"));
        assertTrue(System.currentTimeMillis() - start < 3000);

        // without the CIR line the client polls, less often while nothing changes
        ((java.net.ServerSocket) get(gateway, "cirServer")).close();
        // Closing the gateway's CIR server and aging the keep-alive makes the client give up the
        // line and poll, with cirState 4.
        cirPingUnanswered();
        await("polling", () -> icq.cirState == 4);
        // The polling interval grows while nothing changes, reaching at least 20 within 60
        // seconds.
        await("backing off", 60, () -> (Integer) get(icq, "currentInterval") >= 20);
    }

    /** Taps the middle of a tab, once it is painted, on the canvas shown. */
    static void tapTab(Canvas on, HitRect tab) {
        // maxX stays 0 until the tab has been painted once.
        await("the tabs painted", () -> tab.maxX > 0);
        int x = (tab.minX + tab.maxX) / 2, y = (tab.minY + tab.maxY) / 2;
        // pointerPressed and pointerReleased are called through reflection, at the same point, so
        // the press and the release land on the same tab.
        onUi(() -> call(on, on.getClass(), "pointerPressed", x, y));
        onUi(() -> call(on, on.getClass(), "pointerReleased", x, y));
    }

    static MessageItem lastIncoming() {
        // Each conversation is searched from newest to oldest. The first incoming message found in
        // the first conversation that has one is returned.
        for (Object c : (java.util.Vector<?>) get(Main.instance, "conversations")) {
            java.util.Vector<?> messages = ((Conversation) c).messages;
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (((MessageItem) messages.get(i)).incoming) {
                    return (MessageItem) messages.get(i);
                }
            }
        }
        return null;
    }
}
