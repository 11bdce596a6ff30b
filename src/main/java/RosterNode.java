import java.util.Enumeration;
import java.util.Vector;

public final class RosterNode
{
    public ProtocolChunk data;
    public byte kind;
    public int id;
    // group name; taken from the data when not set
    public String name;
    // the group item shown for this node
    public GroupItem group;
    
    // the next node in the ring
    public RosterNode next;
    
    public RosterNode(ProtocolChunk data, byte kind, int id)
    {
        this.data = data;
        this.kind = kind;
        this.id = id;
        this.next = this;
    }
    
    public final RosterNode copy()
    {
        RosterNode result = new RosterNode(data, kind, id);
        result.next = result;
        result.group = group;
        return result;
    }
    
    public final void init()
    {
        if(name == null)
        {
            name = data.toString();
        }
        if(group == null)
        {
            group = new GroupItem(name);
        }
    }
    
    public final String describe()
    {
        return kind + ":" + id + ":" + (data == null ? "merge" : data.toString()) +
                " (" + name + ")";
    }
    
    // compare names ignoring case
    public final boolean nameEquals(String other)
    {
        return name.toLowerCase().equals(other.toLowerCase());
    }
    
    public final void setName(String name)
    {
        this.name = name;
        init();
        if(this.name != null)
        {
            group.setName(this.name);
        }
    }
    
    // find the node in this ring with the same id and equal data
    public final RosterNode findSame(RosterNode other)
    {
        RosterNode node = this;
        do
        {
            if(node.id == other.id && (node.data == null ? other.data == null :
                    node.data.equalsChunk(other.data)))
            {
                return node;
            }
        }
        while((node = node.next) != this);
        return null;
    }
    
    public final RosterNode findById(int id)
    {
        RosterNode node = this;
        do
        {
            if(node.id == id)
            {
                return node;
            }
        }
        while((node = node.next) != this);
        return null;
    }
    
    // rebuild the group from the given contacts: a contact is added if any entry
    // in its ring belongs to this group
    public final void removeAll(Vector contacts)
    {
        group.members.clear();
        for(Enumeration e = contacts.elements(); e.hasMoreElements();)
        {
            ListEntry contact = (ListEntry) e.nextElement();
            ListEntry start = contact;
            do
            {
                if(contact.getFilter() != null &&
                        contact.getFilter().group == group)
                {
                    int pos = group.members.addItem(start);
                    group.members.sortFrom(pos);
                    break;
                }
            }
            while((contact = contact.next) != start);
        }
    }
    
    // return another entry of the ring that is already in the group, or add this one
    public final ListEntry pickOther(ListEntry entry)
    {
        for(ListEntry other = entry.next; other != entry; other = other.next)
        {
            if(group.members.indexOf(other) != -1)
            {
                return other;
            }
        }
        int pos = group.members.addItem(entry);
        group.members.sortFrom(pos);
        return entry;
    }
    
    // return the conversation if it is in the group
    public final Conversation check(Conversation conversation)
    {
        if(group.members.indexOf(conversation) != -1)
        {
            return conversation;
        }
        return null;
    }
    
    public final void removeMember(Conversation conversation)
    {
        int pos = group.members.addItem(conversation);
        group.members.sortFrom(pos);
    }
    
    public final void addMember(Conversation conversation)
    {
        group.members.removeItem(conversation);
    }
    
    // take this entry out of the group; if another entry of its ring belongs to this
    // group, that one is returned instead (and replaces it if this entry was shown)
    public final ListEntry pickNext(ListEntry entry)
    {
        int index = -2;
        for(ListEntry other = entry.next; other != entry; other = other.next)
        {
            if(other.getFilter() == null)
            {
                continue;
            }

            if(other.getFilter().group == group)
            {
                // look up the position of entry only once
                if(index == -2)
                {
                    index = group.members.indexOf(entry);
                }
                // entry is in the group: replace it with other
                if(index != -1)
                {
                    group.members.removeItem(entry);
                    int pos = group.members.addItem(other);
                    group.members.sortFrom(pos);
                    return other;
                }
                else
                {
                    if((index = group.members.indexOf(other)) != -1)
                    {
                        return other;
                    }
                }
            }
        }
        group.members.removeItem(entry);
        return entry;
    }
    
    public final void flush()
    {
        group.members.sortItems();
    }
    
    // insert a node after this one; it shares this node's group
    public final void insertAfter(RosterNode n)
    {
        n.group = group;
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
            return null;
        }
        // find previous item
        for(RosterNode node = rest; node != this; node = node.next)
        {
            // and remove this one from the chain
            if(node.next == this)
            {
                node.next = rest;
                next = this;
                return rest;
            }
        }
        return null;
    }
}
