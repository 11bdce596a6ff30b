// a contact kept in a group of the user's choice instead of its own one (a soft move),
// stored with the group data ("fgroups")
public final class Target
{
    public ProtocolChunk account;
    // the service index of the contact
    public int index;
    // the group it goes to
    public String name;

    public Target(ProtocolChunk contact, int index, String name)
    {
        this.account = contact;
        this.index = index;
        this.name = name;
    }

    public Target(ListEntry contact)
    {
        this(contact.account.owner, contact.serviceIndex, contact.softGroup.name);
    }
}
