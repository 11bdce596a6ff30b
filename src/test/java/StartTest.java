/*
 * Checks that the screen the MidletCase helper finds as Welcome is a Form whose first item holds
 * the versioned greeting, and that Connect and Exit commands are present.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

// job 1: MicroEmulator runs Main and it opens its Welcome form
public class StartTest extends MidletCase {
    @Test
    public void opensTheWelcomeFormWithConnectAndExit() {
        Form welcome = (Form) screen("Welcome");
        // A first item that is not a StringItem fails with ClassCastException rather than an
        // assertion error.
        assertEquals("Welcome to Pocket Chat for J2ME version 1.0.0", ((StringItem) welcome.get(0)).getText());
        assertTrue(hasCommand("Connect"));
        assertTrue(hasCommand("Exit"));
    }
}
