/*
 * Tests run in name order and build on each other: the peers and roster one test leaves behind are
 * where the next starts. atGateway compares the gateway's view of alice1's groups in the form
 * Group[members]. Each test drives the contact list menus and forms, then waits on the rows shown
 * and checks what reached the gateway. This covers local groups the gateway never sees and what
 * survives a restart. Two helpers find a menu cell by its label and tap a rectangle by pointer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// jobs 6, 10 to 15 and 18: alice's contact list, with bob (and others) as contacts
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RosterTest extends MidletCase {
    /**
     * Static so later tests, each on a new JUnit object, reuse the peers registered in the first.
     */
    static Peer bob, alice;

    @Test
    public void job06ContactListShowsGroupsPresenceStatusBarAndMenu() throws Exception {
        bob = Peer.online(gateway, "bob", "bob1", 2);
        alice = Peer.online(gateway, "alice", "alice1", 1);
        alice.addContact("bob1");
        bob.allow("alice1");
        login("alice", "secret");
        contactList();
        await("the roster", () -> rows().contains("bob1"));
        assertEquals("General\n  bob1\n", rows());
        ListEntry b = (ListEntry) select("bob1");
        // bob1 came online with presence 2, so its row carries the icon Main returns for 0 and 2.
        assertSame(Main.instance.getPresenceIcon((byte) 0, (byte) 2), b.icon);

        // the Menu with '*' and the keys; the bar and the menu by pointer
        menu("About");
        screen("About");
        command("Prev");
        contactList();
        MenuPanel root = (MenuPanel) get(contactList(), "rootMenu");
        // Where the About cell sits when the menu was opened by key, to tell a later placement
        // apart.
        int keyMenuX = ((HitRect) get(cell(root, "About"), "bounds")).minX;
        // A tap at x 150 on the status bar opens the root menu, which is then expected to be
        // painted at a different x.
        tap((HitRect) get(get(contactList(), "statusBar"), "bounds"), 150);
        assertTrue(root.active);
        await("the menu painted at the tap", () -> ((HitRect) get(cell(root, "About"), "bounds")).minX != keyMenuX);
        tap((HitRect) get(cell(root, "About"), "bounds"), -1);
        screen("About");
        command("Prev");

        // a tap on an account's icon opens that account's status menu, wholly on the screen
        HitRect icon = (HitRect) ((java.util.Vector<?>) get(get(contactList(), "statusBar"), "icons")).get(0);
        tap(icon, -1);
        MenuPanel menu = (MenuPanel) get(contactList(), "currentMenu");
        // The open menu must be the submenu of the status-menu cell named after the tapped
        // account.
        assertSame(cell((MenuPanel) get(contactList(), "statusMenu"), ((Account) icon.tag).name).subMenu, menu);
        HitRect painted = (HitRect) get(menu, "clipper");
        // A nonzero maxX is taken as the sign that the menu has been painted.
        await("the status menu painted", () -> painted.maxX != 0);
        assertTrue(painted.minX + ".." + painted.maxX, painted.minX >= 0 && painted.maxX < contactList().getWidth());
        command("Back");
        ListEntry icq = (ListEntry) select("bob1");
        assertEquals("General\n  bob1\n", rows());
    }

    /**
     * Scans the menu's items by reflection for one whose text equals the label; the first match
     * wins, and no match fails the test.
     */
    static ListCell cell(MenuPanel m, String label) {
        for (Object c : (java.util.Vector<?>) get(m, "items")) {
            if (get(c, "text").equals(label)) {
                return (ListCell) c;
            }
        }
        throw new AssertionError("no " + label);
    }

    /** Taps the rectangle (at x, or its middle when x is -1) of the contact list. */
    static void tap(HitRect r, int x) {
        ContactListCanvas c = contactList();
        // For bounds 10 to 50 with x -1, tx is 30; y is always the vertical middle.
        int tx = x == -1 ? (r.minX + r.maxX) / 2 : x, ty = (r.minY + r.maxY) / 2;
        // Press and release each run on the UI thread, in that order.
        onUi(() -> c.pointerPressed(tx, ty));
        onUi(() -> c.pointerReleased(tx, ty));
    }

    @Test
    public void job10AddContact() {
        menu("Add", "Add Contact");
        screen("Add Contact");
        // OK on the form before any username is typed is expected to fail.
        command("OK");
        await("the failure", () -> text().contains("The request failed"));
        command("Back");
        contactList();
        menu("Add", "Add Contact");
        screen("Add Contact");
        assertShows("Service [x] ICQ");
        type("Username", "carol");
        choose("Group", "General", true);
        command("OK");
        assertShows("Please wait...");
        contactList();
        await("carol", () -> rows().contains("carol"));
        assertEquals("General\n  bob1\n  carol\n", rows());
    }

    @Test
    public void job11CreateGroupAtTheGatewayOrLocally() throws Exception {
        menu("Add", "Create Group");
        screen("Add Group");
        type("Name", "Work");
        command("OK");
        contactList();
        await("Work", () -> rows().contains("Work"));
        assertEquals("General[bob1, carol] Work[]", atGateway("alice1"));
        menu("Add", "Create Group");
        screen("Add Group");
        type("Name", "Local");
        // Unchecking the service makes the group local: serviceIndex -1 and no change at the
        // gateway.
        choose("Service", "ICQ", false);
        command("OK");
        contactList();
        await("Local", () -> rows().contains("Local"));
        assertEquals(-1, Main.instance.findGroupByName("Local").serviceIndex);
        assertEquals("General[bob1, carol] Work[]", atGateway("alice1"));
        assertEquals("General\n  bob1\n  carol\nLocal\nWork\n", rows());
    }

    @Test
    public void job12RenameContact() {
        select("bob1");
        menu("User", "Rename Contact");
        screen("Rename Contact");
        type("Username", "Bobby");
        command("OK");
        contactList();
        await("Bobby", () -> rows().contains("Bobby"));
        assertEquals("General\n  Bobby\n  carol\nLocal\nWork\n", rows());
    }

    @Test
    public void job13MoveContactNativeOrSoft() {
        select("carol");
        menu("User", "Move Contact");
        screen("Move Contact");
        choose("To", "Work", true);
        command("OK");
        contactList();
        await("carol in Work", () -> rows().contains("Work\n  carol"));
        assertEquals("General[bob1] Work[carol]", atGateway("alice1"));
        select("carol");
        menu("User", "Move Contact");
        screen("Move Contact");
        // Moving into the local group leaves the gateway at Work[carol] and sets the dirty flag.
        choose("To", "Local", true);
        command("OK");
        contactList();
        await("carol in Local", () -> rows().contains("Local\n  carol"));
        assertEquals("General[bob1] Work[carol]", atGateway("alice1"));
        assertTrue(Main.instance.dirty);
    }

    @Test
    public void job14RemoveContact() {
        select("Bobby");
        menu("User", "Remove Contact");
        screen("Remove Contact");
        assertShows("From General");
        command("OK");
        contactList();
        await("Bobby gone", () -> !rows().contains("Bobby"));
        assertEquals("General[] Work[carol]", atGateway("alice1"));

        // in a flat list no group is given: the contact leaves the groups it is in
        menu("Add", "Add Contact");
        screen("Add Contact");
        type("Username", "erin");
        choose("Group", "General", true);
        command("OK");
        contactList();
        await("erin", () -> "General[erin] Work[carol]".equals(atGateway("alice1")));
        showGroups(false);
        select("erin");
        menu("User", "Remove Contact");
        screen("Remove Contact");
        command("OK");
        contactList();
        await("erin gone", () -> "General[] Work[carol]".equals(atGateway("alice1")));
        showGroups(true);
        assertFalse(rows().contains("erin"));
    }

    /**
     * Toggles Show groups in Preferences and returns to the contact list; used to remove a contact
     * from a flat list.
     */
    static void showGroups(boolean on) {
        menu("Preferences");
        screen("Preferences");
        choose("Font face", "Show groups", on);
        command("OK");
        contactList();
    }

    @Test
    public void job15GroupMenu() {
        select("Local");
        menu("Group", "Collapse");
        // Collapse hides carol under Local; Expand shows it again.
        assertEquals("General\nLocal\nWork\n", rows());
        menu("Group", "Expand");
        assertEquals("General\nLocal\n  carol\nWork\n", rows());
        select("Work");
        menu("Group", "Rename Group");
        screen("Rename Group");
        type("Name", "Office");
        command("OK");
        contactList();
        await("Office", () -> rows().contains("Office"));
        assertEquals("General[] Office[carol]", atGateway("alice1"));
        select("General");
        menu("Group", "Remove Group");
        // Removing a group is awaited straight away, with no confirmation screen.
        await("General gone", () -> !rows().contains("General"));
        assertEquals("Office[carol]", atGateway("alice1"));
        select("Office");
        // Office is collapsed before exit, to see whether that survives the restart.
        menu("Group", "Collapse");
        menu("Exit");
        restart();
        login("alice", "secret");
        screen("Go Online");
        choose("Select Services", "ICQ", true);
        command("Connect");
        contactList();
        await("the groups", () -> rows().contains("Office"));
        // After the restart the local group and its contact come back, and Office comes back
        // collapsed.
        assertEquals("Local\n  carol\nOffice\n", rows());
        select("Office");
        menu("Group", "Expand");
        select("Local");
        menu("Group", "Remove Group");
        // With Local removed, carol shows again under Office, where the gateway kept it.
        assertEquals("Office\n  carol\n", rows());
        select("carol");
        menu("User", "Move Contact");
        screen("Move Contact");
        // The removed local group is no longer offered as a target.
        assertFalse(text().contains("Local"));
        command("Back");
    }

    @Test
    public void job18SomeoneAddsYou() throws Exception {
        // dave1 is registered under the same master account as bob1.
        Peer dave = Peer.online(gateway, "bob", "dave1", 1);
        dave.addContact("alice1");
        screen("Subscription");
        assertShows("dave1 wants to add you to his/her contact list");
        assertShows("[x] Allow to add");
        assertShows("[x] Add to your contacts");
        command("OK");
        contactList();
        await("dave1 in the list", () -> rows().contains("dave1"));
        // Allowing lets dave1 see alice1 with presence 1.
        assertEquals(1, dave.seen("alice1"));
        Peer erin = new Peer(gateway, "bob", "secret", 0, "erin1");
        erin.addContact("alice1");
        screen("Subscription");
        choose("", "Deny to add", true);
        command("OK");
        contactList();
        // seen returns -1 when no contact event has come, so 0 means an event arrived showing
        // presence 0 after the denial.
        await("erin denied", () -> erin.seen("alice1") == 0);
        assertFalse(rows().contains("erin1"));
    }
}
