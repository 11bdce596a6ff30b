import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.StringItem;

public final class SubscriptionForm extends ProgressForm
{
    // the contact who wants to add us to their list
    public ListEntry contact;
    // allow or deny the request
    public ChoiceGroup allowGroup;
    // add the contact to our own list too
    public ChoiceGroup addGroup;

    /**
     * c must be non-null. addGroup stays null when addAllowed is false, so readers must check it.
     */
    public SubscriptionForm(ListEntry c, boolean addAllowed)
    {
        super("Subscription");
        contact = c;
        StringItem prompt = new StringItem("", contact.computeTitle() +
            " wants to add you to his/her contact list");
        allowGroup = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);
        // Index 0 means allow, 1 means deny.
        allowGroup.append("Allow to add", null);
        allowGroup.append("Deny to add", null);
        append(prompt);
        append(allowGroup);
        if(addAllowed)
        {
            addGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
            addGroup.append("Add to your contacts", null);
            // The add option starts checked.
            addGroup.setSelectedIndex(0, true);
            append(addGroup);
        }
    }
}
