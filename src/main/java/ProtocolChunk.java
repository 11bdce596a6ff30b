/*
 * Reads, builds and writes a tree of binary protocol chunks, each a 16-bit type and a 16-bit
 * payload length followed by the payload. When the type's top bit is set, the payload is itself a
 * run of nested chunks. read() fills a chunk and its children from a stream. The handle and
 * collect methods then check a response's type, find child chunks by type code, decode them and
 * pass the results to Account, Main.instance and RequestTracker. The set methods build request
 * trees in the opposite direction, and write() serialises them depth-first in the order their
 * children were added.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public final class ProtocolChunk {
    /**
     * Type code as sent on the wire; after read() it no longer carries the group flag bit.
     */
    public short type;
    /**
     * Payload byte count, or -1 until it is set or computed; for a group it counts each child's
     * 4-byte header plus its payload.
     */
    private short length;
    /**
     * Raw payload for a leaf; read() clears it once a group's children have been parsed from it.
     */
    public byte[] data;
    /**
     * Cursor over data, created lazily by openReader and shared by successive reads until it is
     * reset to null.
     */
    private DataInputStream reader;
    /**
     * Child chunks of type ProtocolChunk in insertion order; null until the first addChild.
     */
    private Vector children;

    public ProtocolChunk() {
        // Starting at -1 tells getLength to derive the size from the children or data instead of
        // trusting a stored value.
        length = -1;
    }

    /**
     * A group's total is cached in length, so every child must be added before the first call.
     * Example: children with 3- and 5-byte payloads give (4+3)+(4+5)=16.
     */
    public final short getLength() {
        if (length != -1) {
            return length;
        }
        // A null or empty child list counts as a leaf, so the size comes from data, and a missing
        // data array counts as zero bytes.
        if (hasChildren()) {
            length = 0;
            Enumeration childs = children.elements();
            while (childs.hasMoreElements()) {
                ProtocolChunk child = (ProtocolChunk) childs.nextElement();
                // Four bytes per child cover its own type and length shorts, which write() emits
                // before the child's payload.
                length += (short) (4 + child.getLength());
            }
            return length;
        } else {
            return (short) (data == null ? 0 : data.length);
        }
    }

    /**
     * Blocks until the whole payload has arrived, then, for a group, recursively parses the nested
     * chunks out of the buffered payload. The stream must be positioned at a chunk header.
     */
    public final void read(DataInputStream reader) throws IOException, ProtocolException {
        type = reader.readShort();
        length = reader.readShort();
        data = new byte[length];
        int receivedlen = 0;
        // time of the last progress, reset whenever data arrives
        long now = System.currentTimeMillis();
        // Only available() bytes are taken per pass, capped at what is still missing, so a slow
        // stream never reads past this chunk's payload.
        while (receivedlen < length) {
            int available = reader.available();
            int block = (available <= (length - receivedlen)) ?
                    available : (length - receivedlen);
            // No bytes are ready: sleep 100 ms and retry. The 20-second limit counts from the last
            // successful read, so a trickling stream never times out.
            if (block <= 0) {
                // 100ms sleep
                try {
                    Thread.sleep(100);
                }
                catch (InterruptedException e) {
                    throw new IOException("read interrupted");
                }
                // 20 secs timeout
                if (now < System.currentTimeMillis() - 20000) {
                    throw new IOException("read timed out");
                }
            } else {
                // The count actually read is added, since read may return fewer bytes than block.
                receivedlen += reader.read(data, receivedlen, block);
                now = System.currentTimeMillis();
            }
        }
        // A negative short means the top bit was set. Clearing it leaves the plain type; for
        // example 0x80FA becomes 250, the NotifyState response.
        if (type < 0) { // chunk is group and contains a list of further chunks
            type &= 0x7FFF;
            // Children are parsed from this chunk's own payload through a fresh in-memory reader,
            // so each nested read also takes its bytes from memory.
            openReader();
            while (this.reader.available() > 0) {
                ProtocolChunk child = new ProtocolChunk();
                child.read(this.reader);
                addChild(child);
            }
            // The reader and raw payload are dropped because the parsed children now hold the
            // content. The length read from the wire is kept as this group's payload size.
            this.reader = null;
            this.data = null;
        }
    }

    /**
     * Decodes on demand a payload that arrived unflagged, such as type 34 data that write() never
     * marks as a group. Like read(), it replaces data with children.
     */
    private void parseChildren() throws IOException, ProtocolException {
        openReader();
        while (reader.available() > 0) {
            ProtocolChunk child = new ProtocolChunk();
            child.read(this.reader);
            addChild(child);
        }
        this.reader = null;
        this.data = null;
    }

    public final void addChild(ProtocolChunk child) {
        if (children == null) {
            children = new Vector();
        }
        // Order matters: write() and findChild both walk children in insertion order.
        children.addElement(child);
    }

    private boolean hasChildren() {
        if (children == null) {
            return false;
        }
        if (children.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Returns the first direct child with the given type, without descending into grandchildren;
     * null when nothing matches or the chunk is a leaf.
     */
    private ProtocolChunk findChild(short type) {
        if (hasChildren()) {
            Enumeration childs = children.elements();
            while (childs.hasMoreElements()) {
                ProtocolChunk child = (ProtocolChunk) childs.nextElement();
                if (child.type == type) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * An existing reader is reused, so a second call continues where the previous read stopped
     * rather than starting again at byte 0.
     */
    private void openReader() {
        if (reader == null) {
            ByteArrayInputStream bin = new ByteArrayInputStream(data);
            reader = new DataInputStream(bin);
        }
    }

    /**
     * Needs a type 2 result child. Only when its code is 0 are the type 22 text children appended
     * to messages and the type 31 instance records passed to replaceService. The result code is
     * returned in every case.
     */
    public final int collectResult(Vector messages) throws IOException, ProtocolException {
        ProtocolChunk child = findChild((short) 2);
        if (child == null) {
            throw new ProtocolException("result chunk expected");
        }
        short result = child.readResultCode();
        if (result == 0) {
            Enumeration childs = children.elements();
            while (childs.hasMoreElements()) {
                child = (ProtocolChunk) childs.nextElement();
                // The loop also meets the result chunk itself; types without a case, such as 2,
                // are skipped.
                switch (child.type) {
                case 22:
                    messages.addElement(child.readUtf8());
                    break;
                case 31:
                    Account instance = child.readInstance();
                    Main.instance.replaceService(instance);
                }
            }
        }
        return result;
    }

    /**
     * Accepts only a type 251 response. On result 0, the type 5 request id chunk is registered
     * with both the account and the tracker, and its first eight bytes are decoded as a long for
     * the log line. Returns true only in that case.
     */
    public final boolean handlePendingStart(Account service, RequestTracker tracker) throws ProtocolException {
        if (type != 251) {
            throw new ProtocolException("RequestPending expected");
        }
        ProtocolChunk child = findChild((short) 2);
        if (child == null) {
            throw new ProtocolException("result chunk expected");
        }
        short result = child.readResultCode();
        if (result == 0) {
            ProtocolChunk id = findChild((short) 5);
            if (id == null) {
                throw new ProtocolException("pending-request-id chunk expected");
            }
            service.addPendingRequest(id);
            tracker.add(id);
            long requestId = id.readStateId();
            System.out.print("New pending request " + requestId + " started");
            return true;
        } else {
            System.err.println("Pending request failed to start.");
        }
        return false;
    }

    /**
     * Validates a type 250 response, stores its type 4 state id as the account clock, then
     * dispatches every child by type to the matching handler. Returns true exactly when the result
     * code is 0; nothing is dispatched otherwise.
     */
    public final boolean handleNotifyState(Account service) throws ProtocolException {
        if (type != 250) {
            throw new ProtocolException("NotifyState expected");
        }
        ProtocolChunk child = findChild((short) 2);
        if (child == null) {
            throw new ProtocolException("result chunk expected");
        }
        short result = child.readResultCode();
        if (result == 0) {
            ProtocolChunk since = findChild((short) 4);
            if (since == null) {
                throw new ProtocolException("state-id chunk expected");
            }
            // The clock is set before any child is handled, so handlers that run afterwards see
            // the new state id.
            service.setClock(since);
            Enumeration childs = children.elements();
            while (childs.hasMoreElements()) {
                child = (ProtocolChunk) childs.nextElement();
                switch (child.type) {
                case 6:
                    child.handlePendingResult(service);
                    break;
                case 7:
                    byte state = child.readServiceState();
                    service.setState(state);
                    break;
                case 8:
                    child.handleInformation(service);
                    break;
                case 9:
                    byte presence = child.readPresence();
                    service.setPresence(presence);
                    // A repaint is requested only when the presence change marked the account as
                    // dirty.
                    if (service.dirty) {
                        Main.instance.repaintCanvas();
                    }
                    break;
                case 15:
                    child.handleGroupUpdate(service);
                    break;
                case 16:
                    child.handleGroupRemove(service);
                    break;
                case 17:
                    child.handleContactAdded(service);
                    break;
                case 18:
                    child.handleContactLeftGroup(service);
                    break;
                case 23:
                    child.handleMessage(service);
                    break;
                case 24:
                    child.handleSubscriptionRequest(service);
                    break;
                case 36:
                    child.handleParticipant(service);
                    break;
                case 42:
                    child.handleMessageAck();
                    break;
                }
            }
        }
        return result == 0;
    }

    /**
     * Accepts a type 253 response. A reply for another data name returns false before the result
     * is examined. Result 2 returns true with nothing applied. Result 0 parses the type 34 payload
     * and applies its entries.
     */
    public final boolean handleGetData(String dataName) throws ProtocolException {
        if (type != 253) {
            throw new ProtocolException("GetData response expected");
        }
        ProtocolChunk child = findChild((short) 33);
        if (child == null) {
            throw new ProtocolException("data-name chunk expected");
        }
        String name = child.readUtf8();
        if (!name.equals(dataName)) {
            return false;
        }
        child = findChild((short) 2);
        if (child == null) {
            throw new ProtocolException("result chunk expected");
        }
        short result = child.readResultCode();
        if (result == 2) {
            return true;
        }
        if (result == 0) {
            child = findChild((short) 34);
            if (child == null) {
                throw new ProtocolException("data chunk expected");
            }
            // A malformed stored payload is treated as a failed fetch instead of propagating an
            // exception.
            try {
                child.parseChildren();
            }
            catch (Exception e) {
                return false;
            }
            // Parsing an empty payload leaves no children, which counts as success with nothing to
            // apply.
            if (child.children == null) {
                return true;
            }
            Enumeration childs = child.children.elements();
            while (childs.hasMoreElements()) {
                child = (ProtocolChunk) childs.nextElement();
                switch (child.type) {
                case 14:
                    String id = child.readUtf8();
                    // Collapsed group ids are stored lower-cased, under the Main.instance lock so
                    // other code that holds that lock sees the vector consistently.
                    synchronized (Main.instance) {
                        Main.instance.collapsedGroups.addElement(id.toLowerCase());
                    }
                    break;
                case 1000:
                    Target forcedGroup = child.readGroupInfo();
                    // readGroupInfo yields null when the group's account key matches no known
                    // service; such entries are dropped.
                    if (forcedGroup != null) {
                        Main.instance.addForcedGroup(forcedGroup);
                    }
                    break;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Checks a type 252 reply for the given data name; true only when the name matches and the
     * result code is 0.
     */
    public final boolean handleSetData(String dataName) throws ProtocolException {
        if (type != 252) {
            throw new ProtocolException("GetData response expected");
        }
        ProtocolChunk child = findChild((short) 33);
        if (child == null) {
            throw new ProtocolException("data-name chunk expected");
        }
        String name = child.readUtf8();
        if (!name.equals(dataName)) {
            return false;
        }
        child = findChild((short) 2);
        if (child == null) {
            throw new ProtocolException("result chunk expected");
        }
        short result = child.readResultCode();
        if (result == 0) {
            return true;
        }
        return false;
    }

    /**
     * Decodes the payload as a big-endian signed 16-bit code; bytes 0x00 0x02 give 2. Any payload
     * length other than 2 is rejected.
     */
    private short readResultCode() throws ProtocolException {
        if (length != 2) {
            throw new ProtocolException("result length invalid");
        }
        return (short) ((data[0] << 8) | (data[1] & 0xFF));
    }

    /**
     * Builds a contact from the mandatory type 10 id, applies the optional nickname and presence,
     * then refreshes the entry before handing it to Main.
     */
    private void handleContactAdded(Account service) throws ProtocolException {
        ProtocolChunk id = findChild((short) 10);
        if (id == null) {
            throw new ProtocolException("contact-id missing");
        }
        Subscription user = new Subscription(id, service.protocol);
        ListEntry member = new ListEntry(user, service.index);
        // may contain optional nickname chunk
        ProtocolChunk nickname = findChild((short) 13);
        if (nickname != null) {
            member.displayName = nickname.readUtf8();
        }
        // may contain optional presence chunk
        ProtocolChunk presence = findChild((short) 9);
        if (presence != null) {
            member.presence = presence.readPresence();
        }
        member.refresh();
        Main.instance.addContact(member);
    }

    private void handleInformation(Account service) throws ProtocolException {
        // The whole payload of this chunk is the information text.
        String name = readUtf8();
        Main.instance.showServiceInfo(service, name);
    }

    /**
     * A participant needs a type 35 conversation id, a type 10 contact id and a type 13 nickname;
     * a missing one raises ProtocolException.
     */
    private void handleParticipant(Account service) throws ProtocolException {
        ProtocolChunk id = findChild((short) 35);
        if (id == null) {
            throw new ProtocolException("conversation-id missing");
        }
        ProtocolChunk conversation = id;
        id = findChild((short) 10);
        if (id == null) {
            throw new ProtocolException("contact-id missing");
        }
        Subscription user = new Subscription(id, service.protocol);
        ListEntry member = new ListEntry(user, service.index);
        // mandatory nickname chunk
        ProtocolChunk nickname = findChild((short) 13);
        if (nickname == null) {
            throw new ProtocolException("nickname missing");
        }
        member.displayName = nickname.readUtf8();
        Main.instance.addParticipant(conversation, member);
    }

    /**
     * Only the type 11 group id is required. An absent type 14 name leaves group.name null, and an
     * absent type 10 contact passes a null member, so the update can apply to the group alone.
     */
    private void handleGroupUpdate(Account service) throws ProtocolException {
        ProtocolChunk chunk = findChild((short) 11);
        if (chunk == null) {
            throw new ProtocolException("group-id missing");
        }
        String name = null;
        ProtocolChunk child = findChild((short) 14);
        if (child != null) {
            name = child.readUtf8();
        }
        RosterNode group = new RosterNode(chunk, service.protocol, service.index);
        group.name = name;
        ListEntry member = null;
        ProtocolChunk id = findChild((short) 10);
        if (id != null) {
            Subscription user = new Subscription(id, service.protocol);
            member = new ListEntry(user, service.index);
        }
        Main.instance.addContactToGroup(group, member);
    }

    /**
     * Both the contact id and the group id must be present; the contact is checked first.
     */
    private void handleContactLeftGroup(Account service) throws ProtocolException {
        ProtocolChunk id = findChild((short) 10);
        if (id == null) {
            throw new ProtocolException("contact-id missing");
        }
        Subscription user = new Subscription(id, service.protocol);
        ListEntry member = new ListEntry(user, service.index);
        ProtocolChunk chunk = findChild((short) 11);
        if (chunk == null) {
            throw new ProtocolException("group-id missing");
        }
        RosterNode group = new RosterNode(chunk, service.protocol, service.index);
        Main.instance.removeContactFromGroup(member, group);
    }

    /**
     * The group is identified by its type 11 chunk alone, which is passed to the RosterNode
     * constructor as is.
     */
    private void handleGroupRemove(Account service) throws ProtocolException {
        ProtocolChunk chunk = findChild((short) 11);
        if (chunk == null) {
            throw new ProtocolException("group-id missing");
        }
        String name = chunk.readUtf8();
        RosterNode group = new RosterNode(chunk, service.protocol, service.index);
        Main.instance.dissolveGroup(group);
    }

    private void handlePendingResult(Account service) throws ProtocolException {
        // A pending-result payload shorter than 3 bytes is rejected before any child lookup.
        if (length < 3) {
            throw new ProtocolException("pending-request-result length invalid");
        }
        ProtocolChunk child = findChild((short) 2);
        if (child == null) {
            throw new ProtocolException("result missing");
        }
        short result = child.readResultCode();
        ProtocolChunk id = findChild((short) 5);
        if (id == null) {
            throw new ProtocolException("pending-request-id missing");
        }
        Main.instance.onPendingResult(service, id, result);
    }

    private String readText() throws ProtocolException {
        return readUtf8();
    }

    /**
     * Service state is one byte; values above 3 are rejected.
     */
    private byte readServiceState() throws ProtocolException {
        if (length != 1) {
            throw new ProtocolException("service-state length invalid");
        }
        if (data[0] > 3) {
            throw new ProtocolException("service-state data invalid");
        }
        return data[0];
    }

    /**
     * Presence is one byte; values above 4 are rejected.
     */
    private byte readPresence() throws ProtocolException {
        if (length != 1) {
            throw new ProtocolException("presence length invalid");
        }
        if (data[0] > 4) {
            throw new ProtocolException("presence data invalid");
        }
        return data[0];
    }

    /**
     * Instance service is one byte; values above 3 are rejected.
     */
    private byte readInstanceService() throws ProtocolException {
        if (length != 1) {
            throw new ProtocolException("instance-service length invalid");
        }
        if (data[0] > 3) {
            throw new ProtocolException("instance-service data invalid");
        }
        return data[0];
    }

    /**
     * Byte 0 maps to true, meaning incoming; byte 1 maps to false; anything above 1 is rejected.
     */
    private boolean readMessageType() throws ProtocolException {
        if (length != 1) {
            throw new ProtocolException("message-type length invalid");
        }
        if (data[0] > 1) {
            throw new ProtocolException("message-type data invalid");
        }
        if (data[0] == 0) {
            return true;
        }
        return false;
    }

    /**
     * Message status is one byte; values above 2 are rejected.
     */
    private byte readMessageStatus() throws ProtocolException {
        if (length != 1) {
            throw new ProtocolException("message-status length invalid");
        }
        if (data[0] > 2) {
            throw new ProtocolException("message-status invalid");
        }
        return data[0];
    }

    /**
     * Reads four bytes as big-endian whole seconds and scales them to the milliseconds Date
     * expects; bytes 00 00 01 00 give 256 s, so 256000 ms.
     */
    private Date readTimestamp() throws ProtocolException {
        if (length != 4) {
            throw new ProtocolException("message-timestamp length invalid");
        }
        long stamp = ((data[0] << 24) & 0xFF000000
                | (data[1] << 16) & 0x00FF0000
                | (data[2] << 8) & 0x0000FF00
                | (data[3]) & 0x000000FF);
        return new Date(stamp * 1000);
    }

    /**
     * Assembles a message from its conversation id, text, sender, direction, optional id and
     * timestamp. Every mandatory chunk is checked before Main receives anything.
     */
    private void handleMessage(Account service) throws ProtocolException {
        ProtocolChunk chunk = findChild((short) 35);
        if (chunk == null) {
            throw new ProtocolException("conversation-id missing");
        }
        ProtocolChunk conversation = chunk;
        chunk = findChild((short) 22);
        if (chunk == null) {
            throw new ProtocolException("message-data missing");
        }
        MessageItem message = new MessageItem(chunk.readUtf8());
        ListEntry member = null;
        // mandatory contact chunk, may be empty
        chunk = findChild((short) 10);
        if (chunk == null) {
            throw new ProtocolException("contact-id missing");
        }
        // The contact chunk must exist but may be empty; an empty one leaves member null for a
        // message with no sending contact.
        if (chunk.getLength() != 0) {
            Subscription user = new Subscription(chunk, service.protocol);
            member = new ListEntry(user, service.index);
        }
        // mandatory message type chunk
        chunk = findChild((short) 21);
        if (chunk == null) {
            throw new ProtocolException("message-type missing");
        }
        message.incoming = chunk.readMessageType();
        // Incoming messages start at status 50 and outgoing ones at 0.
        message.status = message.incoming ? (byte) 50 : (byte) 0;
        // optional message-id chunk
        chunk = findChild((short) 40);
        if (chunk != null) {
            message.messageId = chunk.readLabel();
        }
        // mandatory time chunk
        chunk = findChild((short) 20);
        if (chunk == null) {
            throw new ProtocolException("message-timestamp missing");
        }
        message.timestamp = chunk.readTimestamp();
        message.protocol = service.protocol;
        // resetLayout runs after every field is filled, so the layout is computed from the final
        // values.
        message.resetLayout();
        Main.instance.deliverMessage(conversation, service.index, member, message);
    }

    /**
     * Looks up the acknowledged message by its type 40 id and applies the one-byte status from the
     * type 41 chunk.
     */
    private void handleMessageAck() throws ProtocolException {
        ProtocolChunk chunk = findChild((short) 40);
        if (chunk == null) {
            throw new ProtocolException("message-id missing");
        }
        String id = chunk.readLabel();
        chunk = findChild((short) 41);
        byte status = chunk.readMessageStatus();
        Main.instance.setMessageStatus(id, status);
    }

    private void handleSubscriptionRequest(Account service) throws ProtocolException {
        ProtocolChunk id = findChild((short) 10);
        if (id == null) {
            throw new ProtocolException("contact-id missing");
        }
        Subscription user = new Subscription(id, service.protocol);
        ListEntry member = new ListEntry(user, service.index);
        Main.instance.showSubscriptionRequest(member);
    }

    /**
     * Builds an Account from a type 31 instance record. The raw type 1 selector bytes become the
     * account key, alongside the type 29 name, type 3 host and type 30 service byte.
     */
    private Account readInstance() throws ProtocolException {
        ProtocolChunk selector = findChild((short) 1);
        if (selector == null) {
            throw new ProtocolException("instance-selector missing");
        }
        ProtocolChunk child = findChild((short) 29);
        if (child == null) {
            throw new ProtocolException("instance-name missing");
        }
        String name = child.readUtf8();
        ProtocolChunk address = findChild((short) 3);
        if (address == null) {
            throw new ProtocolException("host-address missing");
        }
        String host = address.readText();
        // may also have socket-uri
        String socketUri = null;
        address = findChild((short) 39);
        if (address != null) {
            socketUri = address.readText();
        }
        child = findChild((short) 30);
        if (child == null) {
            throw new ProtocolException("instance-service missing");
        }
        Account account = new Account(child.readInstanceService(), name, selector.data, host);
        account.socketUrl = socketUri == null ? socketUri : ("socket://" + socketUri);
        return account;
    }

    /**
     * Reads the first eight payload bytes as a big-endian long. Closing and clearing the reader
     * means the next call starts again at byte 0. A payload shorter than eight bytes surfaces as
     * ProtocolException.
     */
    public final long readStateId() throws ProtocolException {
        try {
            openReader();
            long key = reader.readLong();
            reader.close();
            reader = null;
            return key;
        }
        catch (IOException e) {
            throw new ProtocolException("state-id not long");
        }
    }

    private String readLabel() throws ProtocolException {
        return readUtf8();
    }

    /**
     * Decodes an entry written by setGroupInfo. The selector's key bytes are matched to a service
     * index, and null is returned when no service has that key.
     */
    private Target readGroupInfo() throws ProtocolException {
        ProtocolChunk selector = findChild((short) 1);
        ProtocolChunk contact = findChild((short) 10);
        ProtocolChunk chunk = findChild((short) 14);
        if (chunk == null) {
            throw new ProtocolException("group-name missing");
        }
        int index = Main.instance.findServiceByKey(selector.data);
        if (index != -1) {
            return new Target(contact, index, chunk.readUtf8());
        }
        return null;
    }

    /**
     * Accepts a type 151 reply. On result 0 the returned instance record is decoded and added as a
     * new service. The result code is returned either way.
     */
    public final short handleCreateAccount() throws ProtocolException {
        if (type != 151) {
            throw new ProtocolException("CreateAccount response expected");
        }
        ProtocolChunk child = findChild((short) 2);
        if (child == null) {
            throw new ProtocolException("result chunk expected");
        }
        short result = child.readResultCode();
        if (result == 0) {
            child = findChild((short) 31);
            if (child == null) {
                throw new ProtocolException("instance-info expected");
            }
            Account service = child.readInstance();
            Main.instance.addService(service);
        }
        return result;
    }

    /**
     * Accepts a type 152 reply and returns only its result code.
     */
    public final short handleRemoveAccount() throws ProtocolException {
        if (type != 152) {
            throw new ProtocolException("RemoveAccount response expected");
        }
        ProtocolChunk child = findChild((short) 2);
        if (child == null) {
            throw new ProtocolException("result chunk expected");
        }
        return child.readResultCode();
    }

    /**
     * A type 100 login holds the hashed credentials first and the client version second. Since
     * write() keeps insertion order, the order of these addChild calls is the wire order.
     */
    public final void setLoginRequest(String user, String pass, String version) {
        this.type = 100;
        // field 1
        ProtocolChunk chunk = new ProtocolChunk();
        chunk.setRegistrationChunk(user, pass);
        addChild(chunk);
        // field 2
        chunk = new ProtocolChunk();
        chunk.setClientVersion(version);
        addChild(chunk);
    }

    public final void setCreateAccountRequest(byte protocol, String username, String password, String label) {
        this.type = 101;
        // field 1
        ProtocolChunk chunk = new ProtocolChunk();
        // Creating an account is authorised with the stored login and password rather than the new
        // account's credentials.
        chunk.setRegistrationChunk(Main.instance.login, Main.instance.password);
        addChild(chunk);
        // field 2
        chunk = new ProtocolChunk();
        chunk.setInstanceName(username);
        addChild(chunk);
        // field 3
        chunk = new ProtocolChunk();
        chunk.setInstanceServiceByte(protocol);
        addChild(chunk);
        // field 4
        chunk = new ProtocolChunk();
        // The password argument travels in a type 10 chunk built by setContactId.
        chunk.setContactId(password);
        addChild(chunk);
        // field 5
        chunk = new ProtocolChunk();
        chunk.setLabel(label);
        addChild(chunk);
    }

    public final void setRemoveAccountRequest(Account deleted) {
        this.type = 102;
        // field 1
        ProtocolChunk chunk = new ProtocolChunk();
        chunk.setRegistrationChunk(Main.instance.login, Main.instance.password);
        addChild(chunk);
        // field 2
        chunk = new ProtocolChunk();
        chunk.setInstanceKey(deleted.key);
        addChild(chunk);
    }

    /**
     * Sends the account key and clock, then every pending request. It drains the read-message ids
     * into type 40 chunks and adds a one-off poll and charset chunk when their flags are set.
     * Allow and deny entries, when given, go last.
     */
    public final void setStateUpdate(Account service, ListEntry allow, ListEntry deny) {
        this.type = 200;
        // field 1
        ProtocolChunk chunk = new ProtocolChunk();
        chunk.setInstanceKey(service.key);
        addChild(chunk);
        // field 2
        chunk = service.getClock();
        // The clock is optional here; there is no clock child until the account has one.
        if (chunk != null) {
            addChild(chunk);
        }
        // optional fields
        synchronized (service) {
            Enumeration ids = service.pendingRequests.elements();
            while (ids.hasMoreElements()) {
                addChild((ProtocolChunk) ids.nextElement());
            }
            ids = service.readMessageIds.elements();
            while (ids.hasMoreElements()) {
                chunk = new ProtocolChunk();
                chunk.setMessageId((String) ids.nextElement());
                addChild(chunk);
            }
            service.readMessageIds.removeAllElements();
            service.lastReadAckTime = System.currentTimeMillis();
            // An empty type 43 chunk is sent only while autoPoll is set and the state is 2.
            // Clearing the flag keeps it to a single update.
            if (service.autoPoll && service.state == 2) {
                chunk = new ProtocolChunk();
                chunk.type = 43;
                addChild(chunk);
                service.autoPoll = false;
            }
            if (service.sendCharset) {
                chunk = new ProtocolChunk();
                chunk.setCharset(Main.instance.charset);
                // The flag is cleared as soon as the chunk is built, so the charset goes out only
                // once.
                service.sendCharset = false;
                addChild(chunk);
            }
        }
        // optional fields addon
        if (allow != null) {
            chunk = new ProtocolChunk();
            chunk.setAllow(allow);
            addChild(chunk);
        }
        if (deny != null) {
            chunk = new ProtocolChunk();
            chunk.setDeny(deny);
            addChild(chunk);
        }
    }

    /**
     * Unlike setStateUpdate, the clock is added without a null check, so the account must already
     * have one.
     */
    public final void setPresenceUpdate(Account service, byte presence) {
        this.type = 201;
        // field 1
        ProtocolChunk chunk = new ProtocolChunk();
        chunk.setInstanceKey(service.key);
        addChild(chunk);
        // field 2
        addChild(service.getClock());
        // field 3
        chunk = new ProtocolChunk();
        chunk.setPresence(presence);
        addChild(chunk);
        // optional fields
        synchronized (service) {
            Enumeration ids = service.readMessageIds.elements();
            while (ids.hasMoreElements()) {
                chunk = new ProtocolChunk();
                chunk.setMessageId((String) ids.nextElement());
                addChild(chunk);
            }
            service.readMessageIds.removeAllElements();
            service.lastReadAckTime = System.currentTimeMillis();
        }
    }

    /**
     * The contact's own id chunk is attached by reference, not copied.
     */
    public final void setOpenConversationRequest(Account service, ListEntry contact) {
        this.type = 213;
        // field 1
        ProtocolChunk chunk = new ProtocolChunk();
        chunk.setInstanceKey(service.key);
        addChild(chunk);
        // field 2
        addChild(service.getClock());
        // field 3
        addChild(contact.subscription.contactId);
    }

    /**
     * The recipient chunk is passed in whole, and the caller's message id is sent so a later type
     * 42 acknowledgement can refer to it.
     */
    public final void setMessageSend(Account service, ProtocolChunk recipient, String text, String messageId) {
        this.type = 202;
        // field 1
        ProtocolChunk chunk = new ProtocolChunk();
        chunk.setInstanceKey(service.key);
        addChild(chunk);
        // field 2
        addChild(service.getClock());
        // field 3
        addChild(recipient);
        // field 4
        chunk = new ProtocolChunk();
        chunk.setMessageText(text);
        addChild(chunk);
        // field 5
        chunk = new ProtocolChunk();
        chunk.setMessageId(messageId);
        addChild(chunk);
    }

    /**
     * The 20-byte length matches a SHA-1 digest of the word registrar, the upper-cased user name
     * and the password. Upper-casing the user name makes this hash independent of how the user
     * types their name.
     */
    private void setRegistrationChunk(String user, String pass) {
        type = 28;
        length = 20;
        Sha1Digest digest = new Sha1Digest();
        digest.update("registrar".getBytes());
        digest.update(user.toUpperCase().getBytes()); // force upper
        digest.update(pass.getBytes());
        data = digest.digest();
    }

    /**
     * Stores the given array itself and fixes the length at 20, so the key is expected to be 20
     * bytes.
     */
    private void setInstanceKey(byte[] key) {
        type = 1;
        length = 20;
        data = key;
    }

    /**
     * Same hash as setRegistrationChunk except that the user name keeps its case, and the chunk
     * type is 1 instead of 28.
     */
    private void setRegistrar(String user, String pass) {
        type = 1;
        length = 20;
        Sha1Digest digest = new Sha1Digest();
        digest.update("registrar".getBytes());
        digest.update(user.getBytes());
        digest.update(pass.getBytes());
        data = digest.digest();
    }

    /**
     * One raw byte, matching what readPresence accepts.
     */
    private void setPresence(byte code) {
        type = 9;
        length = 1;
        data = new byte[1];
        data[0] = code;
    }

    private void setMessageText(String text) {
        type = 22;
        encodeUtf8(text);
    }

    private void setNickname(String nickname) {
        type = 13;
        encodeUtf8(nickname);
    }

    public final void setDisplayName(String name) {
        type = 14;
        encodeUtf8(name);
    }

    private void setMessageId(String id) {
        type = 40;
        encodeUtf8(id);
    }

    private void setCharset(String charset) {
        type = 44;
        encodeUtf8(charset);
    }

    public final void setRenameContactRequest(Account service, ListEntry contact, String name) {
        this.type = 207;
        // field 1
        ProtocolChunk chunk = new ProtocolChunk();
        chunk.setInstanceKey(service.key);
        addChild(chunk);
        // field 2
        addChild(contact.subscription.contactId);
        // field 3
        chunk = new ProtocolChunk();
        chunk.setNickname(name);
        addChild(chunk);
    }

    public final void setRenameGroupRequest(Account service, RosterNode group, String name) {
        this.type = 204;
        // field 1
        ProtocolChunk chunk = new ProtocolChunk();
        chunk.setInstanceKey(service.key);
        addChild(chunk);
        // field 2
        addChild(group.groupId);
        // field 3
        chunk = new ProtocolChunk();
        chunk.setDisplayName(name);
        addChild(chunk);
    }

    public final void setRemoveGroupRequest(Account service, RosterNode group) {
        this.type = 205;
        // field 1
        ProtocolChunk chunk = new ProtocolChunk();
        chunk.setInstanceKey(service.key);
        addChild(chunk);
        // field 2
        addChild(group.groupId);
    }

    public final void setAddGroupRequest(Account service, String name) {
        this.type = 203;
        // field 1
        ProtocolChunk chunk = new ProtocolChunk();
        chunk.setInstanceKey(service.key);
        addChild(chunk);
        // field 2
        chunk = new ProtocolChunk();
        chunk.setDisplayName(name);
        addChild(chunk);
    }
    
    public final void setRemoveContactRequest(Account service, ListEntry contact, RosterNode group) {
        this.type = 208;
        // field 1
        ProtocolChunk chunk = new ProtocolChunk();
        chunk.setInstanceKey(service.key);
        addChild(chunk);
        // field 2
        addChild(contact.subscription.contactId);
        // field 3
        addChild(group.groupId);
    }

    public final void setMoveContactRequest(Account service, ListEntry contact, RosterNode from, RosterNode to) {
        this.type = 209;
        // field 1
        ProtocolChunk chunk = new ProtocolChunk();
        chunk.setInstanceKey(service.key);
        addChild(chunk);
        // field 2
        addChild(contact.subscription.contactId);
        // field 3
        addChild(from.groupId);
        // field 4
        chunk = new ProtocolChunk();
        chunk.setToGroupId(to);
        addChild(chunk);
    }

    public final void setAddContactRequest(Account service, String userid, RosterNode group) {
        ProtocolChunk child = new ProtocolChunk();
        child.setContactId(userid);
        setAddContactRequest(service, child, group);
    }

    public final void setAddContactRequest(Account service, ProtocolChunk contactId, RosterNode group) {
        this.type = 206;
        // field 1
        ProtocolChunk chunk = new ProtocolChunk();
        chunk.setInstanceKey(service.key);
        addChild(chunk);
        // field 2
        addChild(contactId);
        // field 3, optional
        if (group != null) {
            addChild(group.groupId);
        }
    }

    /**
     * Copies the group id bytes into a new type 12 chunk so the roster node's own chunk keeps its
     * type; its length is copied too.
     */
    private void setToGroupId(RosterNode node) {
        this.type = 12;
        this.length = node.groupId.length;
        data = new byte[length];
        for (int i = 0; i < data.length; i++) {
            data[i] = node.groupId.data[i];
        }
    }

    private void setContactId(String id) {
        type = 10;
        encodeUtf8(id);
    }

    private void setLabel(String label) {
        type = 38;
        encodeUtf8(label);
    }

    private void setInstanceName(String name) {
        type = 29;
        encodeUtf8(name);
    }

    private void setClientVersion(String secret) {
        type = 45;
        encodeUtf8(secret);
    }

    /**
     * One raw byte, matching what readInstanceService accepts.
     */
    private void setInstanceServiceByte(byte protocol) {
        type = 30;
        length = 1;
        data = new byte[1];
        data[0] = protocol;
    }

    /**
     * Type 25 is a group whose only child is the contact's id chunk.
     */
    private void setAllow(ListEntry contact) {
        this.type = 25;
        addChild(contact.subscription.contactId);
    }

    /**
     * Type 26 is a group whose only child is the contact's id chunk.
     */
    private void setDeny(ListEntry contact) {
        this.type = 26;
        addChild(contact.subscription.contactId);
    }

    /**
     * Produces the type 1000 record that readGroupInfo decodes: the contact id, the owning
     * account's key as selector, and the group name as type 14.
     */
    public final void setGroupInfo(Target forcedGroup) {
        this.type = 1000;
        addChild(forcedGroup.contactId);
        Account account = Main.instance.getService(forcedGroup.serviceIndex);
        ProtocolChunk selector = new ProtocolChunk();
        selector.setInstanceKey(account.key);
        addChild(selector);
        ProtocolChunk child = new ProtocolChunk();
        child.setDisplayName(forcedGroup.groupName);
        addChild(child);
    }

    /**
     * Stores a value on the server under dataName, authenticated with a type 1 registrar hash.
     */
    public final void setSetDataRequest(String user, String pass, String dataName, ProtocolChunk value) {
        this.type = 211;
        // field 1
        ProtocolChunk chunk = new ProtocolChunk();
        chunk.setRegistrar(user, pass);
        addChild(chunk);
        // field 2
        chunk = new ProtocolChunk();
        chunk.type = 33;
        chunk.encodeUtf8(dataName);
        addChild(chunk);
        // field 3 
        value.type = 34;
        addChild(value);                
    }
    
    public final void setGetDataRequest(String user, String pass, String dataName) {
        this.type = 212;
        // field 1
        ProtocolChunk chunk = new ProtocolChunk();
        chunk.setRegistrar(user, pass);
        addChild(chunk);
        // field 2
        chunk = new ProtocolChunk();
        chunk.type = 33;
        chunk.encodeUtf8(dataName);
        addChild(chunk);
    }

    /**
     * Sets a four-byte type 4 state id of all zero bytes.
     */
    public final void setInitialStateId() {
        type = 4;
        length = 4;
        data = new byte[4];
        data[0] = 0;
        data[1] = 0;
        data[2] = 0;
        data[3] = 0;
    }

    /**
     * Writes the header and then, depth-first, either the raw data or each child in insertion
     * order. For example, a type 200 group goes out as 0x80C8 followed by the summed child length.
     */
    public final void write(DataOutputStream writer) throws IOException {
        // chunks of type 34 are never flagged as groups
        if (hasChildren() && type != 34) {
            writer.writeShort(type | 0x8000);
        } else {
            writer.writeShort(type);
        }
        writer.writeShort(getLength());
        // A zero-length chunk, such as the type 43 poll, is written as a bare 4-byte header.
        if (getLength() == 0) {
            return;
        }
        if (!hasChildren()) {
            writer.write(data);
        } else {
            Enumeration childs = children.elements();
            while (childs.hasMoreElements()) {
                ProtocolChunk child = (ProtocolChunk) childs.nextElement();
                child.write(writer);
            }
        }
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 sequences into chars; 0xC3 0xA9 gives
     * ((0x03<<6)|0x29)=0xE9. Four-byte and malformed sequences fall back to readRawString.
     */
    private String readUtf8() throws ProtocolException {
        try {
            StringBuffer txt = new StringBuffer();
            int ix = 0;
            while (ix < data.length) {
                if ((data[ix] & 0x80) == 0) { // normal ascii
                    txt.append((char) data[ix]);
                } else if ((data[ix] & 0xE0) == 0xC0) { // two-byte sequence
                    byte b0 = data[ix++];
                    if (ix == data.length) {
                        throw new ProtocolException("UTF error");
                    }
                    byte b1 = data[ix];
                    if ((b1 & 0xC0) != 0x80) {
                        throw new ProtocolException("UTF error");
                    }
                    txt.append((char) (((b0 & 0x1F) << 6) |
                            ((b1 & 0x3F) << 0)));
                } else if ((data[ix] & 0xF0) == 0xE0) { // three-byte sequence
                    byte b0 = data[ix++];
                    if (ix == data.length) {
                        throw new ProtocolException("UTF error");
                    }
                    byte b1 = data[ix++];
                    if ((b1 & 0xC0) != 0x80) {
                        throw new ProtocolException("UTF error");
                    }
                    // A three-byte sequence cut short by the end of the array is not checked
                    // before this read; it raises ArrayIndexOutOfBoundsException, which the catch
                    // below also routes to the raw fallback.
                    byte b2 = data[ix];
                    if ((b2 & 0xC0) != 0x80) {
                        throw new ProtocolException("UTF error");
                    }
                    txt.append((char) (((b0 & 0x0F) << 12) |
                            ((b1 & 0x3F) << 6) |
                            ((b2 & 0x3F) << 0)));
                } else {
                    throw new ProtocolException("UTF error");
                }
                // Each branch leaves ix on the last byte it consumed, so this single increment
                // moves to the next sequence.
                ix++;
            }
            return txt.toString();
        }
        catch (ProtocolException e) {
            return readRawString();
        }
        catch (ArrayIndexOutOfBoundsException ex) {
            return readRawString();
        }
    }

    /**
     * Decodes the bytes with the platform default charset.
     */
    private String readRawString() throws ProtocolException {
        return new String(data);
    }

    /**
     * Writes one byte for chars 1 to 0x7F, three bytes above 0x7FF, and two bytes otherwise. The
     * NUL char therefore becomes C0 80, and each half of a surrogate pair becomes its own
     * three-byte sequence. Example: é (0xE9) gives C3 A9.
     */
    private void encodeUtf8(String str) {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (ch >= 0x0001 && ch <= 0x007F) {
                bout.write((byte) ch);
            } else if (ch != 0x0000 && ch > 0x07FF) {
                bout.write((byte) (0xE0 | ((ch >> 12) & 0x0F)));
                bout.write((byte) (0x80 | ((ch >> 6) & 0x3F)));
                bout.write((byte) (0x80 | (ch & 0x3F)));
            } else {
                bout.write((byte) (0xC0 | ((ch >> 6) & 0x1F)));
                bout.write((byte) (0x80 | (ch & 0x3F)));
            }
        }
        data = bout.toByteArray();
        // The length is set from the encoded byte count, not the char count.
        length = (short) data.length;
    }

    /**
     * Chunks match when they share type, stored length and every payload byte; the loop runs over
     * this chunk's data.
     */
    public final boolean equalsChunk(ProtocolChunk ref) {
        if (ref == this) {
            return true;
        }
        if (ref.type != type) {
            return false;
        }
        if (ref.length != length) {
            return false;
        }
        for (int i = 0; i < data.length; i++) {
            if (ref.data[i] != data[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Renders the payload as text through readUtf8, which returns a raw-charset decoding when the
     * bytes are not valid UTF-8.
     */
    public final String toString() {
        try {
            return readUtf8();
        }
        catch (ProtocolException e) {
            return "???";
        }
    }
}
