/*
 * Two tests run in name order on one midlet session. The first builds a roster with peers and
 * changes each kind of preference in the Preferences form. It checks the effects on the contact
 * list, on the gateway and on a counting device proxy, then restarts and reads the values back.
 * The second fakes idle time against the auto-away minutes the first saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

// jobs 19 and 20: the Preferences form, saved and applied, and going away when idle
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PreferencesTest extends MidletCase {
    /**
     * Static because JUnit makes a new object per test; the idle test asks this peer what presence
     * it saw.
     */
    static Peer bob;
    static int vibrations;

    /**
     * Finds by reflection the gateway instance whose login is alice1 and reads one of its fields;
     * findFirst().get() throws if there is none.
     */
    static Object aliceAtGateway(String field) {
        return get(((java.util.Map<?, ?>) get(gateway, "instances")).values().stream()
                .filter(in -> get(in, "login").equals("alice1")).findFirst().get(), field);
    }

    @Test
    public void job19PreferencesAreSavedReadBackAndApplied() throws Exception {
        Device device = DeviceFactory.getDevice(); // the phone's vibrator, counted
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Device.class}, (p, m, args) -> {
                    if (m.getName().equals("vibrate")) {
                        vibrations++;
                    }
                    // Every call is still passed to the real device, so only the counting is
                    // added.
                    return m.invoke(device, args);
                }));
        bob = Peer.online(gateway, "bob", "bob1", 1);
        Peer alice = Peer.online(gateway, "alice", "alice1", 1);
        alice.addContact("bob1");
        alice.addContact("carol");
        bob.addContact("alice1");
        // The rows below expect this to leave a group named Empty with no contacts.
        alice.request(203, Gateway.Chunk.str(14, "Empty"));
        alice.poll();
        bob.allow("alice1");
        login("alice", "secret");
        contactList();
        await("the roster", () -> rows().contains("carol"));
        assertEquals("Empty\nGeneral\n  bob1\n  carol\n", rows());
        bob.say("alice1", "no vibration yet");
        await("the first message", () -> contactList().getTicker() != null);
        // Leaves time for a vibration to happen, since Vibrate starts unchecked.
        pause(500);
        assertEquals(0, vibrations);

        menu("Preferences");
        screen("Preferences");
        assertShows("[ ] Quiet mode [ ] Hide empty groups [ ] Hide offline contacts [x] Show groups [ ] Vibrate "
                + "[ ] Flash [x] Cycle sound [ ] Show time [ ] Fullscreen (* for menu)");
        choose("Font face", "Hide offline contacts", true);
        choose("Font face", "Show groups", false);
        choose("Font face", "Vibrate", true);
        choose("Font face", "Show time", true);
        choose("Font size", "Large", true);
        choose("Charset", "CP1251", true);
        assertShows("Charset CP1251");
        Gauge zone = (Gauge) item("Time zone");
        onUi(() -> zone.setValue(zone.getValue() + 2));
        // Setting a gauge from code fires no listener, so the handler is called by hand.
        call(current(), PreferencesForm.class, "itemStateChanged", zone);
        assertShows("Current Time " + Main.formatTime(java.util.Calendar.getInstance(), 1, 2));
        type("Max. polling interval", "120");
        type("Auto away (minutes)", "1");
        type("Auto N/A (minutes)", "2");
        command("OK");

        contactList();
        // Show groups off and offline contacts hidden leave a flat list of bob1, plus any Active
        // Chats entry for bob1; carol never comes online.
        assertEquals("bob1\n", rows().replace("Active Chats\n  bob1\n", ""));
        assertEquals(Font.SIZE_LARGE, list().selectedItem == null ? ((TextItem) list().items.get(0)).font.getSize()
                : list().selectedItem.font.getSize());
        await("the time shown", () -> !get(get(contactList(), "statusBar"), "clock").equals(""));
        await("the charset sent", () -> "CP1251".equals(aliceAtGateway("charset")));
        assertEquals(120, get(Main.instance.getService(0), "maxUpdateInterval"));
        int before = vibrations;
        bob.say("alice1", "buzz");
        await("a vibration", () -> vibrations == before + 1);

        menu("Preferences");
        screen("Preferences");
        choose("Font face", "Quiet mode", true);
        choose("Font face", "Show groups", true);
        choose("Font face", "Hide empty groups", true);
        choose("Font face", "Fullscreen (* for menu)", true);
        command("OK");
        // Hide empty groups drops Empty, and carol stays hidden as offline.
        assertEquals("Active Chats\n  bob1\nGeneral\n  bob1\n", rows());
        assertTrue((Boolean) get(contactList(), Displayable.class, "fullScreenMode"));
        bob.say("alice1", "quiet");
        await("the next message", () -> contactList().getTicker().getString().contains("quiet"));
        // Quiet mode overrides Vibrate: the message reaches the ticker but the count stays.
        assertEquals(before + 1, vibrations);

        menu("Exit");
        restart();
        command("Connect");
        screen("Go Online");
        choose("Select Services", "ICQ", true);
        command("Connect");
        contactList();
        menu("Preferences");
        screen("Preferences");
        assertShows("[x] Quiet mode [x] Hide empty groups [x] Hide offline contacts [x] Show groups [x] Vibrate "
                + "[ ] Flash [x] Cycle sound [x] Show time [x] Fullscreen (* for menu)");
        assertShows("Charset CP1251");
        assertShows("Font size [ ] Small [ ] Medium [x] Large");
        assertShows("Max. polling interval 120\nAuto away (minutes) 1\nAuto N/A (minutes) 2");
        // The value was raised by 2 before saving, so 25 means the gauge started at 23.
        assertEquals(25, ((Gauge) item("Time zone")).getValue());
        command("Prev");
    }

    @Test
    public void job20IdleGoesAwayThenNotAvailableAndBackOnAKey() {
        contactList();
        Account icq = Main.instance.getService(0);
        await("available", () -> icq.presence == 1);
        set(Main.instance, "lastActivity", System.currentTimeMillis() - 61000); // a minute without a key
        await("away", () -> icq.presence == 2);
        // The peer polls and reads presence 2 from its last contact event about alice1.
        assertEquals(2, bob.seen("alice1"));
        set(Main.instance, "lastActivity", System.currentTimeMillis() - 121000);
        await("N/A", () -> icq.presence == 3);
        key(javax.microedition.lcdui.Canvas.DOWN);
        await("available again", () -> icq.presence == 1);
        assertEquals(1, bob.seen("alice1"));
    }
}
