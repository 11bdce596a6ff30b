import java.util.Hashtable;
import java.util.Vector;

/**
 * A conversation item holding its participants, its messages and the queue of messages still to be sent.
 */
public final class Conversation extends TextItem {
    public Identity owner;
    public Vector messages;
    public Vector participants; // Vector<Contact>

    // message keys seen in this conversation; the stored values are unused
    public Hashtable outgoingKeys; // keys of pending (outgoing) messages. See Conversation.containsMessage
    public Hashtable incomingKeys; // keys of incoming messages. See Conversation.containsMessage

    public Vector queue; // messages to be sent
    public int serviceIndex;
    public int pendingCount;

    public Conversation(Identity owner, int serviceIndex) {
        super("CONV", null);
        this.owner = owner;
        this.serviceIndex = serviceIndex;

        messages = new Vector();
        queue = new Vector();

        participants = new Vector();
        outgoingKeys = new Hashtable();
        incomingKeys = new Hashtable();
    }

    public final Contact findParticipant(Contact p) {
        for (int i = 0; i < participants.size(); ++i) {
            Contact p2 = (Contact) participants.elementAt(i);
            if (p.account.group != p2.account.group) continue;
            if (!p2.account.address.matches(p.account.address)) continue;
            return p2;
        }
        return null;
    }

    public final void addParticipant(Contact p) {
        participants.addElement(p);
        resetLayout();
    }

    /**
     * Does this conversation belong to the given identity in the given service?
     */
    public final boolean belongsTo(Identity owner, int serviceIndex) {
        if (serviceIndex != this.serviceIndex) return false;
        if (this.owner == null) return false;

        return this.owner.matches(owner);
    }

    public final void resetLayout() {
        Service svc = Main.instance.getService(serviceIndex);
        icon = Main.instance.setMessageStatus(svc.protocol, getPrimaryType());
        String pre = (pendingCount > 0 ? "\bg2\b" : "");
        setText(pre + participantNames());
    }

    public final String participantNames() {
        String s = "";
        String sep = "";
        for (int i = 0; i < participants.size(); ++i) {
            Contact p = (Contact) participants.elementAt(i);
            s += sep + p.displayName;
            sep = ",";
        }
        return s;
    }

    public final boolean isDirectWith(Contact p) {
        if (serviceIndex != p.id) return false;
        if (participants.size() != 1) return false;
        Contact p2 = (Contact) participants.elementAt(0);
        return p.account.address.matches(p2.account.address);
    }

    public final void addMessage(Message msg) {
        if (msg.pending) {
            outgoingKeys.put(msg.messageKey, "");
            ++pendingCount;
        } else
            incomingKeys.put(msg.messageKey, "");

        messages.addElement(msg);
        resetLayout();
    }

    public final synchronized void sendMessage(String text) {
        Message msg = new Message(text);
        Contact p;
        Service svc = null;

        // set the message's status depending on the service's protocol status
        if ((svc = Main.instance.getService(serviceIndex)) != null)
            msg.state = svc.protocol;

        msg.markSent();

        Main.instance.addMessage(msg, this);

        if (owner == null) {
            if (participants.isEmpty())
                throw new RuntimeException("sendMessage: new Conv: No participants");
            p = (Contact) participants.elementAt(0);
            Request req;
            req = new Request(18, serviceIndex, p, null);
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

        Message msg = (Message) queue.elementAt(0);
        queue.removeElementAt(0);
        Request req;
        req = new Request(4, serviceIndex, (Contact) null, msg.text2);
        req.extra = owner;
        req.displayName = msg.messageKey;
        Main.instance.queueRequest(req);
    }

    public final boolean hasNoOwner() {
        if (owner == null)
            return true;

        return false;
    }

    public final void setOwner(Identity owner) {
        this.owner = owner;
        sendNextQueued();
    }

    public final Contact getSingleParticipant() {
        if (participants.size() != 1)
            return null;

        return (Contact) participants.elementAt(0);
    }

    private byte getPrimaryType() {
        if (participants.isEmpty())
            return 0;

        Contact p = (Contact) participants.elementAt(0);
        return p.computePriority();
    }

    /**
     * Called when a pending message is done; hands it to the service and decrements the pending count.
     *
     * @param   msg The message that is done
     * @return  true when no pending messages are left
     */
    public final boolean onMessageDone(Message msg) {
        Service svc = Main.instance.getService(serviceIndex);
        if (svc != null)
            svc.addPresence(msg);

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
        Service svc = Main.instance.getService(serviceIndex);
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
    public final boolean containsMessage(Message msg) {
        if (msg.pending) // outgoing
            return outgoingKeys.containsKey(msg.messageKey);

        return incomingKeys.containsKey(msg.messageKey);
    }
}
