/*
 * Collects the details for an account in a form built one of two ways. Given an existing Account,
 * it shows only ID and password fields and takes the protocol and label from that account. With no
 * argument, it also shows a service choice and a label field. The getters read whichever source
 * applies. validate turns an empty label or username into an error Alert and returns null when
 * both are filled. Choosing another service rewrites the label with a name that no other service
 * uses.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class AccountForm extends ProgressForm implements ItemStateListener {
  public final byte getProtocol() {
    if (account != null) {
      return account.protocol;
    }

    // Without an account, the protocol code is the selected position in the choice group filled by
    // Account.fillChoices.
    return (byte)serviceChoice.getSelectedIndex();
  }

  public final String getLabel() {
    if (account != null) {
      return account.name;
    }

    return labelField.getString();
  }

  public final String getUsername() {
    return usernameField.getString();
  }

  public final String getPassword() {
    return passwordField.getString();
  }

  /**
   * In this form serviceChoice and labelField stay null. getProtocol and getLabel check account
   * first, and updateLabel checks serviceChoice, so neither touches them.
   */
  public AccountForm(Account account) {
    super("A new " + Account.getProtocolName(account.protocol) + " account");

    this.account = account;

    usernameField = new TextField("ID", "", 32, TextField.NON_PREDICTIVE);
    passwordField = new TextField("Password", "", 32, TextField.PASSWORD | TextField.NON_PREDICTIVE

    );

    append(usernameField);
    append(passwordField);
  }

  public AccountForm() {
    super("Add account");

    serviceChoice = new ChoiceGroup("Service Type", Choice.EXCLUSIVE);
    Account.fillChoices(serviceChoice);

    // Registered so that a change of service reaches itemStateChanged and refreshes the proposed
    // label.
    setItemStateListener(this);

    append(serviceChoice);

    labelField = new TextField("Service Label", "", 15, TextField.NON_PREDICTIVE);
    usernameField = new TextField("Username", "", 32, TextField.NON_PREDICTIVE);
    passwordField = new TextField("Password", "", 32, TextField.PASSWORD | TextField.NON_PREDICTIVE);

    // labelField must exist before this call because updateLabel writes into it.
    updateLabel();
    append(labelField);

    append(usernameField);
    append(passwordField);
  }

  /**
   * The label is checked before the username, so only the first missing value is reported.
   */
  public final Alert validate() {
    final String appTitle = "Agile Messenger";
    if (getLabel().length() == 0) {
      return new Alert(appTitle, "Please, enter the service label", null, AlertType.ERROR);
    }

    if (getUsername().length() == 0) {
      return new Alert(appTitle, "Please, enter your user ID for the service", null, AlertType.ERROR);
    }

    return null;
  }

  public final void itemStateChanged(Item item) {
    if (item == serviceChoice) {
      updateLabel();
    }
  }

  // Proposes a label that is not yet used by another service, numbering it if needed
  private void updateLabel() {
    if (serviceChoice != null) {
      byte protocol = (byte)serviceChoice.getSelectedIndex();
      String baseName = Account.getProtocolName(protocol);
      String label = baseName;
      int i = 1;

      // Tries the bare protocol name, then appends 1, 2 and so on. For example, if X and X1 are
      // taken, the label becomes X2.
      while (Main.instance.findServiceByName(label) != null) {
        label = baseName + i;
        i++;
      }

      labelField.setString(label);
    }
  }

  public TextField labelField;
  public TextField usernameField;
  public TextField passwordField;
  public ChoiceGroup serviceChoice;
  public Account account;
}
