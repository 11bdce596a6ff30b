import java.util.Vector;

// who a contact is: its id on a service of the given protocol, with the incoming messages
// from it that are not read yet
public final class Subscription
{
    public ProtocolChunk contactId;
    public byte protocol;
    /**
     * Entries made by ListEntry.duplicate share this Vector.
     */
    public Vector messages = new Vector();

    public Subscription(ProtocolChunk contactId, byte protocol)
    {
        this.contactId = contactId;
        this.protocol = protocol;
    }

    public final boolean matches(Subscription other)
    {
        // Equal ids under different protocols do not match.
        return protocol == other.protocol && contactId.equalsChunk(other.contactId);
    }

    public final void addMessage(MessageItem message)
    {
        messages.addElement(message);
    }
}
