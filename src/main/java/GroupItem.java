// a group row of the contact list; its members show below it while it is expanded
public final class GroupItem extends TextItem
{
    public String name;
    public ItemList members;
    // expanded; kept in the group data ("fgroups") when not
    public boolean savedExpanded = true;
    // a group with a higher priority comes first
    public int priority;

    public GroupItem(String name)
    {
        super(name, null);
        this.name = name;
        members = new ItemList(name);
        // The members list is what shows below the row.
        children = members;
    }

    public final void setName(String name)
    {
        this.name = name;
        setText(name);
    }

    // with "Hide empty groups" a group none of whose members shows is not shown
    public final boolean isHidden()
    {
        if(!Main.instance.hideEmptyGroups)
        {
            return false;
        }
        // A group with no members counts as empty, so it is hidden too.
        for(ItemIterator it = members.iterator(); it.hasMore();)
        {
            if(!it.next().isHidden())
            {
                return false;
            }
        }
        return true;
    }

    public final synchronized int compareTo(TextItem other)
    {
        if(other instanceof GroupItem && ((GroupItem) other).priority != priority)
        {
            // A larger priority sorts first: this 1 against other 5 gives 4, so this goes after.
            return ((GroupItem) other).priority - priority;
        }
        return super.compareTo(other);
    }

    public final boolean collapse()
    {
        return toggled(super.collapse());
    }

    public final boolean expand()
    {
        return toggled(super.expand());
    }

    public final boolean handleTap(int tapX, int tapY)
    {
        return toggled(super.handleTap(tapX, tapY));
    }

    private boolean toggled(boolean changed)
    {
        // State is saved and reported only when the call really changed it; a tap that does not
        // toggle saves nothing.
        if(changed)
        {
            savedExpanded = expanded;
            Main.instance.updateCollapsed(this);
        }
        return changed;
    }
}
