/*
 * Two tests run in name order on the midlet. The first uses peers and direct gateway calls to
 * prepare an alice1 instance that is already registered, online and grouped, then logs in and
 * expects that state to be picked up. The second stops the gateway and expects the midlet to fall
 * offline and retry with a growing delay. It then expects the midlet to come back once the gateway
 * listens again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// jobs 5 and 23: a login with instances already registered and online, then the gateway going away
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReconnectTest extends MidletCase {
    @Test
    public void job05ReconnectLoadsGroupDataPollsAndShowsTheRoster() throws Exception {
        Peer bob = Peer.online(gateway, "bob", "bob1", 1);
        Peer alice = Peer.online(gateway, "alice", "alice1", 1); // registered and left online elsewhere
        alice.addContact("bob1");
        alice.addContact("carol");
        // Id of the group the new contact landed in, read from the last event of type 15.
        String general = alice.last(15).need(11).text();
        alice.request(203, Gateway.Chunk.str(14, "Friends"));
        alice.poll();
        String friends = alice.last(15).need(11).text();
        // Sends bob1 from the first group to the second; the row checks below show bob1 under
        // Friends only.
        alice.request(209, Gateway.Chunk.str(10, "bob1"), Gateway.Chunk.str(11, general), Gateway.Chunk.str(12, friends));
        alice.poll();
        gateway.handle(new Gateway.Chunk(211, new Gateway.Chunk(1, Peer.sha1("registraralicesecret")),
                Gateway.Chunk.str(33, "fgroups"), new Gateway.Chunk(34, Gateway.Chunk.str(14, "friends").toBytes())));

        login("alice", "secret");
        contactList();
        await("the roster", () -> rows().contains("carol"));
        assertEquals("Friends\nGeneral\n  carol\n", rows());
        // Friends starts collapsed, and RIGHT expands it.
        assertFalse(((GroupItem) select("Friends")).expanded);
        key(javax.microedition.lcdui.Canvas.RIGHT);
        assertEquals("Friends\n  bob1\nGeneral\n  carol\n", rows());
        assertEquals(1, Main.instance.getService(0).presence);
    }

    @Test
    public void job23LostConnectionGoesOfflineRetriesAndComesBack() throws Exception {
        // The ports are kept so the restarted gateway listens where the midlet already connects.
        int port = gateway.httpPort(), cir = gateway.cirPort();
        gateway.stop();
        menu("Online Status", "All", "Away");
        screen("Pocket Chat Alert");
        assertShows("Unable to connect, please try again later");
        assertEquals("Offline", Main.instance.status);
        assertFalse(Main.instance.online);
        cirPingUnanswered();
        int delay = (Integer) get(Main.instance, "retryDelay");
        // A failed retry is expected to lengthen the delay.
        await("a retry", () -> (Integer) get(Main.instance, "retryDelay") > delay);
        gateway.start(port, cir);
        await("back online", 90, () -> Main.instance.online && Main.instance.status == null);
        await("the CIR line again", () -> Main.instance.getService(0).cirState == 2);
    }
}
