import java.util.Enumeration;
import java.util.Vector;

/**
 * A node in a circular singly linked ring whose next is never null. Nodes linked by insertAfter
 * share one GroupItem, and a null groupId marks a merged node.
 */
public final class RosterNode
{
    public ProtocolChunk groupId;
    public byte protocol;
    public int serviceIndex;
    // group name; taken from the group id when not set
    public String name;
    // the group item shown for this node
    public GroupItem item;
    
    // the next node in the ring
    public RosterNode next;
    
    public RosterNode(ProtocolChunk groupId, byte protocol, int serviceIndex)
    {
        this.groupId = groupId;
        this.protocol = protocol;
        this.serviceIndex = serviceIndex;
        this.next = this;
    }
    
    /**
     * The copy is alone in its own ring but shares this node's GroupItem. The name is not copied,
     * so init() takes it from the group id.
     */
    public final RosterNode copy()
    {
        RosterNode result = new RosterNode(groupId, protocol, serviceIndex);
        result.next = result;
        result.item = item;
        return result;
    }
    
    /**
     * groupId must be set when name is null. An item created here is kept by later calls.
     */
    public final void init()
    {
        if(name == null)
        {
            name = groupId.toString();
        }
        if(item == null)
        {
            item = new GroupItem(name);
        }
    }
    
    public final String describe()
    {
        return protocol + ":" + serviceIndex + ":" + (groupId == null ? "merge" : groupId.toString()) +
                " (" + name + ")";
    }
    
    // compare names ignoring case
    public final boolean nameEquals(String other)
    {
        // Both names must be non-null.
        return name.toLowerCase().equals(other.toLowerCase());
    }
    
    /**
     * A null name is replaced by the group id text through init(), so the item always gets a name.
     */
    public final void setName(String name)
    {
        this.name = name;
        init();
        if(this.name != null)
        {
            item.setName(this.name);
        }
    }
    
    // find the node in this ring on the same service with an equal group id
    public final RosterNode findSame(RosterNode other)
    {
        RosterNode node = this;
        // The start node is checked too. The ring must lead back to this node, or the loop never
        // ends.
        do
        {
            // Null group ids only match each other.
            if(node.serviceIndex == other.serviceIndex && (node.groupId == null ? other.groupId == null :
                    node.groupId.equalsChunk(other.groupId)))
            {
                return node;
            }
        }
        while((node = node.next) != this);
        return null;
    }
    
    public final RosterNode findByService(int index)
    {
        RosterNode node = this;
        do
        {
            if(node.serviceIndex == index)
            {
                return node;
            }
        }
        while((node = node.next) != this);
        return null;
    }
    
    // rebuild the group from the given contacts: a contact is added if any entry
    // in its ring belongs to this group
    public final void rebuild(Vector contacts)
    {
        // Clears first, so rebuilding from an empty vector leaves the group empty.
        item.members.clear();
        for(Enumeration e = contacts.elements(); e.hasMoreElements();)
        {
            ListEntry contact = (ListEntry) e.nextElement();
            ListEntry start = contact;
            do
            {
                if(contact.getGroup() != null &&
                        contact.getGroup().item == item)
                {
                    // The ring's starting entry is added, not the matching one, and the break
                    // stops at the first match, so each contact appears once.
                    int pos = item.members.addItem(start);
                    item.members.sortFrom(pos);
                    break;
                }
            }
            while((contact = contact.next) != start);
        }
    }
    
    // return another entry of the ring that is already in the group, or add this one
    public final ListEntry addMember(ListEntry entry)
    {
        // Starts after entry, so entry itself is never found; a ring of one goes straight to
        // adding.
        for(ListEntry other = entry.next; other != entry; other = other.next)
        {
            if(item.members.indexOf(other) != -1)
            {
                return other;
            }
        }
        int pos = item.members.addItem(entry);
        item.members.sortFrom(pos);
        return entry;
    }
    
    // return the conversation if it is in the group
    public final Conversation findConversation(Conversation conversation)
    {
        if(item.members.indexOf(conversation) != -1)
        {
            return conversation;
        }
        return null;
    }
    
    public final void addConversation(Conversation conversation)
    {
        int pos = item.members.addItem(conversation);
        item.members.sortFrom(pos);
    }
    
    public final void removeConversation(Conversation conversation)
    {
        item.members.removeItem(conversation);
    }
    
    // take this entry out of the group; if another entry of its ring belongs to this
    // group, that one is returned instead (and replaces it if this entry was shown)
    public final ListEntry removeMember(ListEntry entry)
    {
        // -2 means not yet looked up; -1 means entry is not in the group.
        int index = -2;
        for(ListEntry other = entry.next; other != entry; other = other.next)
        {
            if(other.getGroup() == null)
            {
                continue;
            }

            if(other.getGroup().item == item)
            {
                // look up the position of entry only once
                if(index == -2)
                {
                    index = item.members.indexOf(entry);
                }
                // entry is in the group: replace it with other
                if(index != -1)
                {
                    item.members.removeItem(entry);
                    int pos = item.members.addItem(other);
                    item.members.sortFrom(pos);
                    return other;
                }
                else
                {
                    // entry is not shown but other already is, so nothing changes.
                    if((index = item.members.indexOf(other)) != -1)
                    {
                        return other;
                    }
                }
            }
        }
        // No other entry of the ring is shown in this group.
        item.members.removeItem(entry);
        return entry;
    }
    
    public final void sortMembers()
    {
        item.members.sortItems();
    }
    
    // insert a node after this one; it shares this node's group
    public final void insertAfter(RosterNode n)
    {
        // n's own link is overwritten, so n must be a single node; otherwise its old ring is cut.
        n.item = item;
        n.next = next;
        next = n;
    }
    
    // take this node out of the ring and return the rest of it
    public final RosterNode unlink()
    {
        RosterNode rest = next;
        // this node is alone in the ring
        if(rest == this)
        {
            // A lone node stays linked to itself.
            return null;
        }
        // find previous item
        for(RosterNode node = rest; node != this; node = node.next)
        {
            // and remove this one from the chain
            if(node.next == this)
            {
                node.next = rest;
                // The removed node becomes a ring of one again.
                next = this;
                return rest;
            }
        }
        return null;
    }
}
