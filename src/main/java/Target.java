// a contact kept in a group of the user's choice instead of its own one (a soft move),
// stored with the group data ("fgroups")
public final class Target
{
    public ProtocolChunk contactId;
    // the service index of the contact
    public int serviceIndex;
    // the group it goes to
    public String groupName;

    public Target(ProtocolChunk contact, int index, String name)
    {
        this.contactId = contact;
        this.serviceIndex = index;
        this.groupName = name;
    }

    public Target(ListEntry contact)
    {
        // The entry must have a soft group. The id chunk is assigned by reference, not copied.
        this(contact.subscription.contactId, contact.serviceIndex, contact.softGroup.name);
    }
}
