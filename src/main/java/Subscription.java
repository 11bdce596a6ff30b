import java.util.Vector;

// who a contact is: its id on a service of the given protocol, with the incoming messages
// from it that are not read yet
public final class Subscription
{
    public ProtocolChunk owner;
    public byte group;
    public Vector messages = new Vector();

    public Subscription(ProtocolChunk contactId, byte protocol)
    {
        owner = contactId;
        group = protocol;
    }

    public final boolean matches(Subscription other)
    {
        return group == other.group && owner.equalsChunk(other.owner);
    }

    public final void addMessage(MessageItem message)
    {
        messages.addElement(message);
    }
}
