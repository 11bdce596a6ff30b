import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Another IM user on the gateway stand-in, acting as its own client would: it registers an instance
 * under a master account, then sends the instance requests and keeps the events of the replies.
 */
final class Peer {
    final Gateway gateway;
    final String login;
    final byte[] key;
    long state;
    final List<Gateway.Chunk> events = new ArrayList<>();

    Peer(Gateway gateway, String master, String password, int service, String login) throws Exception {
        this.gateway = gateway;
        this.login = login;
        // The master login is upper-cased before hashing, the password is not. Registration
        // returns the key that every later request carries.
        Gateway.Chunk reply = gateway.handle(new Gateway.Chunk(101,
                new Gateway.Chunk(28, sha1("registrar" + master.toUpperCase() + password)),
                Gateway.Chunk.str(29, login), Gateway.Chunk.num(30, service, 1), Gateway.Chunk.str(10, "pw"),
                Gateway.Chunk.str(38, Gateway.SERVICES[service])));
        key = reply.need(31).need(1).bytes();
    }

    /** An ICQ user of that master account (password "secret"), with that presence. */
    static Peer online(Gateway gateway, String master, String login, int presence) throws Exception {
        Peer peer = new Peer(gateway, master, "secret", 0, login);
        peer.presence(presence);
        return peer;
    }

    static byte[] sha1(String s) throws Exception {
        return MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends an instance request (key and state id first) and keeps the events of its 250 reply. */
    Gateway.Chunk request(int type, Gateway.Chunk... more) throws Exception {
        List<Gateway.Chunk> kids = new ArrayList<>(List.of(new Gateway.Chunk(1, key)));
        // Types 203 to 209 go without the state id; all other types carry it.
        if (type < 203 || type > 209) {
            kids.add(Gateway.Chunk.num(4, state, 8));
        }
        kids.addAll(List.of(more));
        Gateway.Chunk reply = gateway.handle(new Gateway.Chunk(type, kids));
        if (reply.type == 250) {
            // The reply's state replaces ours and is read as a signed big-endian number.
            state = new java.math.BigInteger(reply.need(4).bytes()).longValue();
            // The reply's first two children are not events and are skipped.
            events.addAll(reply.kids.subList(2, reply.kids.size()));
        }
        return reply;
    }

    void presence(int presence) throws Exception {
        request(201, Gateway.Chunk.num(9, presence, 1));
    }

    void poll(Gateway.Chunk... more) throws Exception {
        request(200, more);
    }

    void addContact(String contact) throws Exception {
        request(206, Gateway.Chunk.str(10, contact));
        poll();
    }

    void allow(String contact) throws Exception {
        poll(new Gateway.Chunk(25, Gateway.Chunk.str(10, contact)));
    }

    /** Opens a conversation with the contact and sends it the text. */
    void say(String contact, String text) throws Exception {
        request(213, Gateway.Chunk.str(10, contact));
        // The conversation comes from the newest event of type 36, which the request above must
        // have delivered.
        String conversation = last(36).need(35).text();
        request(202, Gateway.Chunk.str(35, conversation), Gateway.Chunk.str(22, text),
                Gateway.Chunk.str(40, login + System.nanoTime()));
    }

    /** Polls, then tells the presence the last contact event showed for that contact. */
    int seen(String contact) {
        try {
            poll();
            // Searched from the newest, so the latest presence wins. -1 means no event named the
            // contact.
            for (int i = events.size() - 1; i >= 0; i--) {
                Gateway.Chunk e = events.get(i);
                if (e.type == 17 && e.need(10).text().equals(contact)) {
                    return e.need(9).u8();
                }
            }
            return -1;
        } catch (Exception e) {
            // Exceptions are wrapped so seen() can be used in an await condition, which retries on
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /** Whether an event of that type has come with that text in its child of that type. */
    boolean got(int type, int child, String text) {
        return events.stream().anyMatch(e -> e.type == type && e.get(child) != null
                && new String(e.get(child).data, StandardCharsets.UTF_8).equals(text));
    }

    /** The last event of that type received so far, or null. */
    Gateway.Chunk last(int type) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).type == type) {
                return events.get(i);
            }
        }
        return null;
    }
}
