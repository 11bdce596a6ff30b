import java.util.Hashtable;
import java.util.Vector;

/**
 * A conversation item holding its participants, its messages and the queue of messages still to be sent.
 */
public final class Conversation extends TextItem {
    public ProtocolChunk owner;
    public Vector messages;
    public Vector participants; // Vector<ListEntry>

    // message keys seen in this conversation; the stored values are unused
    public Hashtable outgoingKeys; // keys of pending (outgoing) messages. See Conversation.containsMessage
    public Hashtable incomingKeys; // keys of incoming messages. See Conversation.containsMessage

    public Vector queue; // messages to be sent
    public int serviceIndex;
    public int pendingCount;

    public Conversation(ProtocolChunk owner, int serviceIndex) {
        super("CONV", null);
        this.owner = owner;
        this.serviceIndex = serviceIndex;

        messages = new Vector();
        queue = new Vector();

        participants = new Vector();
        outgoingKeys = new Hashtable();
        incomingKeys = new Hashtable();
    }

    public final ListEntry findParticipant(ListEntry contact) {
        for (int i = 0; i < participants.size(); ++i) {
            ListEntry participant = (ListEntry) participants.elementAt(i);
            if (contact.account.group != participant.account.group) continue;
            if (!participant.account.owner.equalsChunk(contact.account.owner)) continue;
            return participant;
        }
        return null;
    }

    public final void addParticipant(ListEntry participant) {
        participants.addElement(participant);
        resetLayout();
    }

    /**
     * Does this conversation belong to the given identity in the given service?
     */
    public final boolean belongsTo(ProtocolChunk owner, int serviceIndex) {
        if (serviceIndex != this.serviceIndex) return false;
        if (this.owner == null) return false;

        return this.owner.equalsChunk(owner);
    }

    public final void resetLayout() {
        Account svc = Main.instance.getService(serviceIndex);
        icon = Main.instance.getPaletteRegion(svc.protocol, getPrimaryType());
        String pre = (pendingCount > 0 ? "\bg2\b" : "");
        setText(pre + participantNames());
    }

    public final String participantNames() {
        String names = "";
        String sep = "";
        for (int i = 0; i < participants.size(); ++i) {
            ListEntry participant = (ListEntry) participants.elementAt(i);
            names += sep + participant.displayName;
            sep = ",";
        }
        return names;
    }

    public final boolean isDirectWith(ListEntry contact) {
        if (serviceIndex != contact.serviceIndex) return false;
        if (participants.size() != 1) return false;
        ListEntry participant = (ListEntry) participants.elementAt(0);
        return contact.account.owner.equalsChunk(participant.account.owner);
    }

    public final void addMessage(MessageItem msg) {
        if (msg.pending) {
            outgoingKeys.put(msg.messageId, "");
            ++pendingCount;
        } else
            incomingKeys.put(msg.messageId, "");

        messages.addElement(msg);
        resetLayout();
    }

    public final synchronized void sendMessage(String text) {
        MessageItem msg = new MessageItem(text);
        ListEntry participant;
        Account svc = null;

        // set the message's status depending on the service's protocol status
        if ((svc = Main.instance.getService(serviceIndex)) != null)
            msg.state = svc.protocol;

        msg.markSent();

        Main.instance.addMessage(msg, this);

        if (owner == null) {
            if (participants.isEmpty())
                throw new RuntimeException("sendMessage: new Conv: No participants");
            participant = (ListEntry) participants.elementAt(0);
            ContactEntry req;
            req = new ContactEntry(18, serviceIndex, participant, null);
            Main.instance.queueRequest(req);
            queue.addElement(msg);
        } else {
            if (queue.isEmpty()) {
                queue.addElement(msg);
                sendNextQueued();
            } else queue.addElement(msg);
        }

        resetLayout();
    }

    private synchronized void sendNextQueued() {
        if (queue.isEmpty()) return;

        MessageItem msg = (MessageItem) queue.elementAt(0);
        queue.removeElementAt(0);
        ContactEntry req;
        req = new ContactEntry(4, serviceIndex, (ListEntry) null, msg.text2);
        req.recipient = owner;
        req.displayName = msg.messageId;
        Main.instance.queueRequest(req);
    }

    public final boolean hasNoOwner() {
        if (owner == null)
            return true;

        return false;
    }

    public final void setOwner(ProtocolChunk owner) {
        this.owner = owner;
        // every message that waited for the owner goes now
        while (!queue.isEmpty())
            sendNextQueued();
    }

    public final ListEntry getSingleParticipant() {
        if (participants.size() != 1)
            return null;

        return (ListEntry) participants.elementAt(0);
    }

    private byte getPrimaryType() {
        if (participants.isEmpty())
            return 0;

        ListEntry participant = (ListEntry) participants.elementAt(0);
        return participant.computePriority();
    }

    /**
     * Called when a pending message is done; hands it to the service and decrements the pending count.
     *
     * @param   msg The message that is done
     * @return  true when no pending messages are left
     */
    public final boolean onMessageDone(MessageItem msg) {
        Account svc = Main.instance.getService(serviceIndex);
        if (svc != null)
            svc.addReadMessage(msg);

        // refresh the layout once the last pending message is done
        --pendingCount;
        if (pendingCount == 0) {
            resetLayout();
            return true;
        }

        return false;
    }

    /**
     * Clears the owner and sends the next queued message.
     */
    public final void detach() {
        owner = null;
        sendNextQueued();
    }

    /**
     * Returns false while the service is online with state 2 or while messages are pending, true otherwise.
     */
    public final boolean isDisabled() {
        Account svc = Main.instance.getService(serviceIndex);
        if (svc == null)
            return true;

        if (Main.instance.online &&
                svc.state == 2)
            return false;

        if (pendingCount != 0) // still have pending msgs
            return false;

        return true;
    }

    /**
     * Returns true when the given message is part of this conversation
     *
     * @param   msg  The message that is checked, either an incoming (pending = false) or an outgoing (pending = true) one
     */
    public final boolean containsMessage(MessageItem msg) {
        if (msg.pending) // outgoing
            return outgoingKeys.containsKey(msg.messageId);

        return incomingKeys.containsKey(msg.messageId);
    }
}
