/*
 * Lets the user write a message and hands the finished text to a conversation. Send passes the
 * text to the conversation and closes the box. Smileys opens an icon grid, and the emoticon picked
 * there comes back through insertText. Paste puts Main.instance.copiedText at the caret.
 * setConversation must be called before Smileys or Send is picked, because both read the
 * conversation.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

// where a message is written; Smileys opens a grid of emoticons to insert, Paste the text of
// the message last copied in a chat
public final class ComposeScreen extends TextBox implements CommandListener
{
    private Conversation conversation;
    private Command sendCommand = new Command("Send", Command.OK, 1);
    private Command smileysCommand = new Command("Smileys", Command.SCREEN, 2);
    private Command backCommand = new Command("Back", Command.BACK, 3);
    private Command pasteCommand = new Command("Paste", Command.SCREEN, 2);

    public ComposeScreen()
    {
        super("Send Message", "", 1000, TextField.ANY);
        addCommand(sendCommand);
        addCommand(smileysCommand);
        addCommand(backCommand);
        // Whether Paste is offered is decided only here, at construction, so text copied while
        // this box is open does not add the command.
        if(Main.instance.copiedText != null)
        {
            addCommand(pasteCommand);
        }
        setCommandListener(this);
    }

    public final void setConversation(Conversation c)
    {
        conversation = c;
    }

    // the emoticon picked in the grid goes in at the caret
    public final void insertText(String text)
    {
        // The text goes in at the caret, and back() then leaves the icon grid so the user returns
        // to this box.
        insert(text, getCaretPosition());
        Main.instance.screenManager.back();
    }

    public final void commandAction(Command c, Displayable d)
    {
        // Every command counts as user activity, including Back.
        Main.instance.onActivity();
        if(c == smileysCommand)
        {
            IconGridCanvas grid = new IconGridCanvas(Main.instance.getService(conversation.serviceIndex).protocol, this);
            // The grid gets this box's Back command and listener, so Back on the grid matches none
            // of the cases below and reaches the final back(), which closes the grid.
            grid.addCommand(backCommand);
            grid.setCommandListener(this);
            Main.instance.screenManager.show(grid);
            return;
        }
        if(c == pasteCommand)
        {
            insert(Main.instance.copiedText, getCaretPosition());
            // Returning keeps the box open after a paste, so the user can go on editing.
            return;
        }
        if(c == sendCommand)
        {
            conversation.sendMessage(getString());
        }
        // Send, Back on this box and Back on the grid all end here. After Send the box closes once
        // the text has been handed over.
        Main.instance.screenManager.back();
    }
}
