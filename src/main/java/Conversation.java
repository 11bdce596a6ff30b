import java.util.Hashtable;
import java.util.Vector;

/**
 * A conversation item holding its participants, its messages and the queue of messages still to be sent.
 */
public final class Conversation extends TextItem {
    public ProtocolChunk conversationId;
    public Vector messages;
    public Vector participants; // Vector<ListEntry>

    // message keys seen in this conversation; the stored values are unused
    public Hashtable incomingKeys; // keys of incoming messages. See Conversation.containsMessage
    public Hashtable outgoingKeys; // keys of outgoing messages. See Conversation.containsMessage

    public Vector queue; // messages to be sent
    public int serviceIndex;
    public int unreadCount;

    public Conversation(ProtocolChunk conversationId, int serviceIndex) {
        super("CONV", null);
        this.conversationId = conversationId;
        this.serviceIndex = serviceIndex;

        messages = new Vector();
        queue = new Vector();

        participants = new Vector();
        incomingKeys = new Hashtable();
        outgoingKeys = new Hashtable();
    }

    public final ListEntry findParticipant(ListEntry contact) {
        for (int i = 0; i < participants.size(); ++i) {
            ListEntry participant = (ListEntry) participants.elementAt(i);
            if (contact.subscription.protocol != participant.subscription.protocol) continue;
            if (!participant.subscription.contactId.equalsChunk(contact.subscription.contactId)) continue;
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
    public final boolean belongsTo(ProtocolChunk conversationId, int serviceIndex) {
        if (serviceIndex != this.serviceIndex) return false;
        if (this.conversationId == null) return false;

        return this.conversationId.equalsChunk(conversationId);
    }

    public final void resetLayout() {
        Account svc = Main.instance.getService(serviceIndex);
        icon = Main.instance.getPresenceIcon(svc.protocol, getPrimaryType());
        String pre = (unreadCount > 0 ? "\bg2\b" : "");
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
        return contact.subscription.contactId.equalsChunk(participant.subscription.contactId);
    }

    public final void addMessage(MessageItem msg) {
        if (msg.incoming) {
            incomingKeys.put(msg.messageId, "");
            ++unreadCount;
        } else
            outgoingKeys.put(msg.messageId, "");

        messages.addElement(msg);
        resetLayout();
    }

    public final synchronized void sendMessage(String text) {
        MessageItem msg = new MessageItem(text);
        ListEntry participant;
        Account svc = null;

        // set the message's status depending on the service's protocol status
        if ((svc = Main.instance.getService(serviceIndex)) != null)
            msg.protocol = svc.protocol;

        msg.markSent();

        Main.instance.addMessage(msg, this);

        if (conversationId == null) {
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
        req = new ContactEntry(4, serviceIndex, (ListEntry) null, msg.body);
        req.recipient = conversationId;
        req.displayName = msg.messageId;
        Main.instance.queueRequest(req);
    }

    public final boolean hasNoId() {
        if (conversationId == null)
            return true;

        return false;
    }

    public final void setConversationId(ProtocolChunk conversationId) {
        this.conversationId = conversationId;
        // every message that waited for the conversation id goes now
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
     * Called when an incoming message is read; hands it to the service and decrements the unread count.
     *
     * @param   msg The message that is read
     * @return  true when no unread messages are left
     */
    public final boolean markRead(MessageItem msg) {
        Account svc = Main.instance.getService(serviceIndex);
        if (svc != null)
            svc.addReadMessage(msg);

        // refresh the layout once the last unread message is read
        --unreadCount;
        if (unreadCount == 0) {
            resetLayout();
            return true;
        }

        return false;
    }

    /**
     * Clears the conversation id and sends the next queued message.
     */
    public final void detach() {
        conversationId = null;
        sendNextQueued();
    }

    /**
     * Returns false while the service is online with state 2 or while messages are unread, true otherwise.
     */
    public final boolean isHidden() {
        Account svc = Main.instance.getService(serviceIndex);
        if (svc == null)
            return true;

        if (Main.instance.online &&
                svc.state == 2)
            return false;

        if (unreadCount != 0) // still have unread msgs
            return false;

        return true;
    }

    /**
     * Returns true when the given message is part of this conversation
     *
     * @param   msg  The message that is checked, either an incoming (incoming = true) or an outgoing (incoming = false) one
     */
    public final boolean containsMessage(MessageItem msg) {
        if (msg.incoming)
            return incomingKeys.containsKey(msg.messageId);

        return outgoingKeys.containsKey(msg.messageId);
    }
}
