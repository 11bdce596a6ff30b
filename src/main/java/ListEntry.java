// a contact on one service, as a row of the contact list. The entries of one contact, on
// several services and in several groups, form a ring through next
public final class ListEntry extends TextItem
{
    public Subscription subscription;
    public int serviceIndex;
    public String displayName;
    // 0 offline, 1 available, 2 away, 3 N/A, 4 invisible
    public byte presence;
    public ListEntry next;
    // the group at the gateway, and the group the user moved it to
    public RosterNode nativeGroup;
    public RosterNode softGroup;
    public boolean softcopy;

    public ListEntry(Subscription subscription, int serviceIndex)
    {
        super(null, null);
        this.subscription = subscription;
        this.serviceIndex = serviceIndex;
        // A new entry is a ring of one, pointing to itself.
        next = this;
    }

    // the group the entry shows in
    public final RosterNode getGroup()
    {
        return softGroup != null ? softGroup : nativeGroup;
    }

    public final byte computePriority()
    {
        return presence;
    }

    public final void insertAfter(ListEntry entry)
    {
        // The entry given should be a ring of one, since its own next is overwritten.
        entry.next = next;
        next = entry;
    }

    // take this entry out of the ring and return the rest of it
    public final ListEntry unlink()
    {
        ListEntry rest = next;
        if(rest == this)
        {
            return null;
        }
        ListEntry entry = rest;
        // Walks the whole ring to find the entry before this one.
        while(entry.next != this)
        {
            entry = entry.next;
        }
        entry.next = rest;
        // Afterwards this entry is a ring of one again.
        next = this;
        return rest;
    }

    // the entry of this ring on the given service
    public final ListEntry findByService(int index)
    {
        ListEntry entry = this;
        do
        {
            if(entry.serviceIndex == index)
            {
                return entry;
            }
        }
        while((entry = entry.next) != this);
        return null;
    }

    public final ListEntry findSameService(ListEntry other)
    {
        return findByService(other.serviceIndex);
    }

    // the entry of this ring on the service of the other entry that is in the given group at the gateway
    public final ListEntry findMatching(ListEntry other, RosterNode group)
    {
        ListEntry entry = this;
        do
        {
            if(entry.serviceIndex == other.serviceIndex && entry.nativeGroup == group)
            {
                return entry;
            }
        }
        while((entry = entry.next) != this);
        return null;
    }

    // the same contact, for another group
    public final ListEntry duplicate()
    {
        // The copy shares the subscription, and so its messages, but it is a ring of its own and
        // has no group.
        ListEntry copy = new ListEntry(subscription, serviceIndex);
        copy.displayName = displayName;
        copy.presence = presence;
        copy.refresh();
        return copy;
    }

    // take the news of an update of this contact
    public final void merge(ListEntry update)
    {
        if(update.displayName != null)
        {
            displayName = update.displayName;
        }
        // Presence is always taken from the update, but the name only when the update has one.
        presence = update.presence;
        refresh();
    }

    public final void refresh()
    {
        icon = Main.instance.getPresenceIcon(subscription.protocol, presence);
        // The prefix is added only while the subscription holds messages; it goes once
        // dropReadMessages empties them.
        setText((subscription.messages.isEmpty() ? "" : "\bg2\b") + computeTitle());
    }

    public final void refreshAll()
    {
        ListEntry entry = this;
        do
        {
            entry.refresh();
        }
        while((entry = entry.next) != this);
    }

    // drop the messages that were read; true if there were any
    public final boolean dropReadMessages()
    {
        boolean changed = false;
        // Walks backwards, so that a removal does not shift the messages still to be seen.
        for(int i = subscription.messages.size() - 1; i >= 0; i--)
        {
            // Only unread ones, with status 50, are kept.
            if(((MessageItem) subscription.messages.elementAt(i)).status != 50)
            {
                subscription.messages.removeElementAt(i);
                changed = true;
            }
        }
        if(changed)
        {
            refreshAll();
        }
        return changed;
    }

    public final void ensureName()
    {
        if(displayName == null)
        {
            displayName = getContactId();
        }
        refresh();
    }

    // the contact's id on its service
    public final String getContactId()
    {
        return subscription.contactId.toString();
    }

    public final String computeTitle()
    {
        return displayName != null ? displayName : getContactId();
    }

    public final String describe()
    {
        // With no name set this gives, for example, "0:bob1 (null)".
        return serviceIndex + ":" + getContactId() + " (" + displayName + ")";
    }

    // with "Hide offline contacts" an offline contact is not shown
    public final boolean isHidden()
    {
        return Main.instance.hideOfflineContacts && presence == 0;
    }
}
