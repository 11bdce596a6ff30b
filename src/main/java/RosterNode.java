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
    public final boolean nameEquals(String cmp)
    {
        return name.toLowerCase().equals(cmp.toLowerCase());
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
    public final RosterNode findSame(RosterNode cmp)
    {
        RosterNode i = this;
        do
        {
            if(i.id == cmp.id && (i.data == null ? cmp.data == null :
                    i.data.equalsChunk(cmp.data)))
            {
                return i;
            }
        }
        while((i = i.next) != this);
        return null;
    }
    
    public final RosterNode findById(int id)
    {
        RosterNode i = this;
        do
        {
            if(i.id == id)
            {
                return i;
            }
        }
        while((i = i.next) != this);
        return null;
    }
    
    // rebuild the group from the given contacts: a contact is added if any entry
    // in its ring belongs to this group
    public final void removeAll(Vector losers)
    {
        group.members.clear();
        for(Enumeration e = losers.elements(); e.hasMoreElements();)
        {
            ListEntry contact = (ListEntry) e.nextElement();
            ListEntry start = contact;
            do
            {
                if(contact.getFilter() != null &&
                        contact.getFilter().group == group)
                {
                    int removeIndex = group.members.addItem(start);
                    group.members.sortFrom(removeIndex);
                    break;
                }
            }
            while((contact = contact.next) != start);
        }
    }
    
    // return another entry of the ring that is already in the group, or add this one
    public final ListEntry pickOther(ListEntry i)
    {
        for(ListEntry j = i.next; j != i; j = j.next)
        {
            if(group.members.indexOf(j) != -1)
            {
                return j;
            }
        }
        int removeIndex = group.members.addItem(i);
        group.members.sortFrom(removeIndex);
        return i;
    }
    
    // return the conversation if it is in the group
    public final Conversation check(Conversation con)
    {
        if(group.members.indexOf(con) != -1)
        {
            return con;
        }
        return null;
    }
    
    public final void removeMember(Conversation con)
    {
        int removeIndex = group.members.addItem(con);
        group.members.sortFrom(removeIndex);
    }
    
    public final void addMember(Conversation i)
    {
        group.members.removeItem(i);
    }
    
    // take this entry out of the group; if another entry of its ring belongs to this
    // group, that one is returned instead (and replaces it if this entry was shown)
    public final ListEntry pickNext(ListEntry i)
    {
        int d = -2;
        for(ListEntry j = i.next; j != i; j = j.next)
        {
            if(j.getFilter() == null)
            {
                continue;
            }

            if(j.getFilter().group == group)
            {
                // look up the position of i only once
                if(d == -2)
                {
                    d = group.members.indexOf(i);
                }
                // i is in the group: replace it with j
                if(d != -1)
                {
                    group.members.removeItem(i);
                    int removeIndex = group.members.addItem(j);
                    group.members.sortFrom(removeIndex);
                    return j;
                }
                else
                {
                    if((d = group.members.indexOf(j)) != -1)
                    {
                        return j;
                    }
                }
            }
        }
        group.members.removeItem(i);
        return i;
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
        RosterNode removed = next;
        // this node is alone in the ring
        if(removed == this)
        {
            return null;
        }
        // find previous item
        for(RosterNode i = removed; i != this; i = i.next)
        {
            // and remove this one from the chain
            if(i.next == this)
            {
                i.next = removed;
                next = this;
                return removed;
            }
        }
        return null;
    }
}
