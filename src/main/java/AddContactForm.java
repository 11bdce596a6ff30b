/*
 * Builds a form for adding a contact: a username field, a single-choice list of the online
 * services and a single-choice list of the selected service's groups. The services Vector holds
 * the service indices in the same order as the service choices, and the groups Vector holds the
 * group nodes in the same order as the group choices. The form listens to its own items, so each
 * change of service rebuilds the group list. getSelectedService and getSelectedGroup turn the
 * chosen positions back into a service index and a group node.
 */
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class AddContactForm extends ProgressForm
implements ItemStateListener
{

  public TextField usernameField = new TextField(
                          "Username", "", 20, TextField.NON_PREDICTIVE);
  public ChoiceGroup serviceChoice, groupChoice;
  public Vector groups, services;

  public AddContactForm(ListEntry contact)
  {
    super("Add Contact");

    // A given entry prefills the username with its contact id; null leaves the field empty.
    if(contact != null) usernameField.setString(contact.getContactId());

    // services choice
    serviceChoice = new ChoiceGroup("Service", Choice.EXCLUSIVE);
    services = Main.instance.onlineServiceIndices();
    for(int j=0; j < services.size(); j++)
    {
      Account service = Main.instance.getService(
         ((Integer)services.elementAt(j)).intValue());

      serviceChoice.append(service.name, null);
    }
    // With exactly one online service it is selected here, before refreshGroups runs, so the group
    // list built below already has a service to list.
    if(serviceChoice.size() == 1)
    {
      serviceChoice.setSelectedIndex(0, true);
    }

    // groups choice
    groupChoice = new ChoiceGroup("Group", Choice.EXCLUSIVE);
    // Has to come after serviceChoice is filled, because it reads the current service selection.
    refreshGroups();

    // append
    append(usernameField);
    append(serviceChoice);
    append(groupChoice);
    setItemStateListener(this);
  }

  public final void itemStateChanged(Item item)
  {
    if(item == serviceChoice) refreshGroups();
  }

  private void refreshGroups()
  {
    // Cleared first so that no group of the previously selected service remains; with no service
    // selected, the list stays empty.
    groupChoice.deleteAll();
    int selected = serviceChoice.getSelectedIndex();
    if(selected >= 0)
    {
      // Maps the choice position to a stored index: for example, position 1 with services holding
      // 0 and 3 gives service 3.
      int serviceIndex = getSelectedService();

      // groups of the selected service
      groups = Main.instance.listGroupsOfService(serviceIndex);

      RosterNode group;

      // list the group names
      for(int j=0; j < groups.size(); j++)
      {
        group = (RosterNode)groups.elementAt(j);
        groupChoice.append(group.name, null);
      }
    }
  }

  public final RosterNode getSelectedGroup()
  {
    // Only valid once a service has been selected and a group chosen, since a group position of -1
    // fails the lookup.
    return (RosterNode)groups.elementAt(groupChoice.getSelectedIndex());
  }

  public final int getSelectedService()
  {
    return ((Integer)services.elementAt(
     serviceChoice.getSelectedIndex())).intValue();
  }
}
