/*
 * The jobs run in name order and share one MIDlet and one gateway, so each job starts where the
 * one before it left off. job04 creates bob and the first account at index 0. job08 adds an
 * account at index 2, job09 deletes it, and job22 exits and restarts the MIDlet. The helpers read
 * accounts by index and, through reflection, the gateway's map of registered instances.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import javax.microedition.lcdui.Alert;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// jobs 3, 4, 7, 8, 9 and 22, in the order a new user meets them
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountsTest extends MidletCase {
    /**
     * bob is static so that it outlives a single test method. It is created in job04 and used
     * again in job07 and job22.
     */
    static Peer bob;

    static Account account(int index) {
        return Main.instance.getService(index);
    }

    static Map<?, ?> instances() {
        // The size of this map is how the jobs count the accounts registered at the gateway.
        return (Map<?, ?>) get(gateway, "instances");
    }

    @Test
    public void job03HelpAndAbout() {
        // Help and About are both reached from Master Login, and each returns there through Prev.
        command("Connect");
        screen("Master Login");
        command("Help");
        screen("Info");
        assertShows("SMS");
        command("Prev");
        screen("Master Login");
        command("About");
        screen("About");
        assertShows("Pocket Chat J2ME v1.0.0");
        assertShows("Copyright \u00a9 2007 IM Vendor");
        command("Prev");
        screen("Master Login");
    }

    @Test
    public void job04GoOnlineRegistersTheSelectedServices() throws Exception {
        bob = new Peer(gateway, "bob", "secret", 0, "bob1");
        type("Login", "alice");
        type("Password", "secret");
        command("Login");
        screen("Go Online");
        // Only the first service is chosen, and it is not registered yet, so Connect leads to the
        // registration alert and form.
        choose("Select Services", "ICQ", true);
        command("Connect");
        screen("Pocket Chat Alert");
        assertShows("The ICQ has to be registered. Please register your account.");
        screen("A new ICQ account");
        type("ID", "alice1");
        type("Password", "pw");
        command("Register");
        contactList();
        // The label says state 2 with presence 1 means online and available.
        await("ICQ online as available", () -> account(0).state == 2 && account(0).presence == 1);
        // seen reports the presence bob sees for alice1: 1 here, 2 after Away in job07, and 0
        // after logging off in job22.
        bob.addContact("alice1");
        assertEquals(1, bob.seen("alice1"));
        // Bob's request shows a Subscription screen on alice's side, and OK accepts it.
        screen("Subscription");
        command("OK");
        await("the roster", () -> rows().contains("General"));
    }

    @Test
    public void job07OnlineStatusForAllAndForOne() throws Exception {
        menu("Online Status", "All", "Away");
        await("away", () -> account(0).presence == 2);
        assertEquals(2, bob.seen("alice1"));
        menu("Online Status", "ICQ", "N/A");
        await("N/A", () -> account(0).presence == 3);
        // Key 42, '*', opens the menu. The test then reads the Online Status sub menu, which is
        // the first root item, and checks that its second row now carries the icon for presence 3
        // on protocol 0. The second '*' closes the menu again.
        key(42);
        MenuPanel status = ((ListCell) ((java.util.Vector<?>) get(get(contactList(), "rootMenu"), "items")).get(0)).subMenu;
        assertSame(Main.instance.getPresenceIcon((byte) 0, (byte) 3), status.getItem(1).icon);
        key(42);
        menu("Online Status", "ICQ", "Available");
        await("available", () -> account(0).presence == 1);
    }

    @Test
    public void job08AddAccountWantsALabelAndAUsername() {
        // The count is taken first so the test can prove that a form failing validation registers
        // nothing.
        int registered = instances().size();
        menu("Add", "Add account");
        screen("Add account");
        choose("Service Type", "MSN", true);
        assertShows("Service Label MSN");
        // An empty label is rejected first. The username is checked only once a label is given, as
        // the second alert shows.
        type("Service Label", "");
        command("Register");
        await("the label alert", () -> current() instanceof Alert);
        assertEquals("Please, enter the service label", ((Alert) current()).getString());
        dismiss();
        type("Service Label", "MSN");
        command("Register");
        await("the username alert", () -> current() instanceof Alert);
        assertEquals("Please, enter your user ID for the service", ((Alert) current()).getString());
        dismiss();
        assertEquals(registered, instances().size());
        type("Username", "alice2");
        command("Register");
        contactList();
        // The new account takes index 2.
        await("the MSN account", () -> !account(2).isRemoved() && account(2).name.equals("MSN"));
        assertEquals(registered + 1, instances().size());
    }

    @Test
    public void job09DeleteAccountRemovesItsContactsAndGroups() {
        menu("Online Status", "MSN", "Available");
        await("MSN online", () -> account(2).state == 2);
        menu("Add", "Create Group");
        screen("Add Group");
        type("Name", "Work");
        // The group is moved from the first service to the new one, so deleting that account must
        // remove the group.
        choose("Service", "ICQ", false);
        choose("Service", "MSN", true);
        command("OK");
        await("the MSN group", () -> rows().contains("Work"));
        menu("Add", "Add Contact");
        screen("Add Contact");
        type("Username", "carol");
        choose("Service", "MSN", true);
        choose("Group", "Work", true);
        command("OK");
        contactList();
        await("carol", () -> rows().contains("Work\n  carol"));
        int registered = instances().size();
        // The path ends in a confirming sub menu, so Delete alone does not remove anything.
        menu("Online Status", "MSN", "Delete", "Delete it");
        await("the account gone at the gateway", () -> instances().size() == registered - 1);
        await("its group gone", () -> !rows().contains("Work"));
        assertFalse(rows().contains("carol"));
        // The deleted account keeps its index but is paused, while the first account's General
        // group stays.
        assertTrue(account(2).paused);
        assertTrue(rows().contains("General"));
    }

    @Test
    public void job22ExitLogsOffAndKeepsTheChoice() throws Exception {
        menu("Exit");
        // A presence of 0 seen by bob shows that Exit logged alice1 off at the gateway.
        await("alice1 logged off", () -> bob.seen("alice1") == 0);
        restart();
        login("alice", "secret");
        screen("Go Online");
        // The service choice is kept in the record store under the temporary home, so it survives
        // the restart.
        assertShows("[x] ICQ");
        // Exit from Go Online and Exit from Welcome each end the MIDlet, and restart waits for
        // that before starting again.
        command("Exit");
        restart();
        command("Exit");
        restart();
        // from the connecting screen, while the gateway does not answer
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) {
            // The proxy points at a socket that is listening but never answers, so Connect stays
            // on the connecting canvas while Exit is tried.
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            command("Connect");
            screen(ConnectCanvas.class);
            command("Exit");
            restart();
        } finally {
            // The finally block points the proxy back at the gateway even when Exit fails.
            System.setProperty("http.proxyPort", String.valueOf(gateway.httpPort()));
        }
    }
}
