import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Runs the MIDlet in headless MicroEmulator, in this JVM (each test class gets its own JVM), with the
 * gateway stand-in in process on free loopback ports and the JVM's HTTP proxy pointed at it, and works
 * its screens as a user does: commands, text fields, choices, keys.
 */
public abstract class MidletCase {
    static Gateway gateway;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // Two master accounts with the same password; the tests log in as alice and drive bob
        // through Peer.
        gateway = new Gateway("127.0.0.1");
        gateway.addUser("alice", "secret");
        gateway.addUser("bob", "secret");
        // Port 0 for both lets the gateway take free ports, so httpPort() is read only after
        // start.
        gateway.start(0, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(gateway.httpPort()));
        // RMS in files under a home of its own, so that it outlives a restart
        System.setProperty("user.home", java.nio.file.Files.createTempDirectory("midlet").toString());
        start();
    }

    static void start() {
        // The old instance is kept so the wait below needs a new Main, not the old one still
        // showing Welcome.
        Main before = Main.instance;
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "Main",
                "--propertiesjad", "target/pocketchat.jad"});
        await("the Welcome form", () -> Main.instance != before && title().equals("Welcome"));
    }

    /** Waits for the MIDlet to end, then starts it again. */
    static void restart() {
        // The MIDlet has ended once MicroEmulator holds no context for it.
        await("the MIDlet to end", () -> org.microemu.MIDletBridge.getMIDletContext(Main.instance) == null);
        // Here the JVM outlives the MIDlet, so the old dispatcher's thread is stopped by its flag,
        // or it keeps running beside the new instance's.
        Object dispatcher = get(Main.instance, "dispatcher");
        if (dispatcher != null) { // on a phone its thread ends with the VM
            set(dispatcher, "stopped", true);
        }
        start();
    }

    @AfterClass
    public static void stopGateway() {
        gateway.stop();
    }

    static Displayable current() {
        // Null before the first start, so title() and await can run before any MIDlet exists.
        return Main.instance == null ? null : Display.getDisplay(Main.instance).getCurrent();
    }

    static String title() {
        Displayable d = current();
        // An empty title for no screen or an untitled one, so title().equals(...) never throws.
        return d == null || d.getTitle() == null ? "" : d.getTitle();
    }

    static void await(String what, BooleanSupplier condition) {
        await(what, 30, condition);
    }

    static void await(String what, int seconds, BooleanSupplier condition) {
        // 1000L makes the product a long before it is added to the clock.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            try {
                // A condition that throws counts as not met yet and is tried again 100 ms later. A
                // class cast on a screen that is being replaced is one such case.
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (RuntimeException notYet) {
                // the screen is changing
            }
            pause(100);
        }
        // The message shows what is on screen, to tell a wrong screen from a slow one.
        fail("timed out waiting for " + what + "; on screen: " + describe(current()));
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits for the screen with that title and returns it. */
    static Displayable screen(String title) {
        await("the screen " + title, () -> title().equals(title));
        return current();
    }

    static <T> T screen(Class<T> type) {
        await("a " + type.getName(), () -> type.isInstance(current()));
        return type.cast(current());
    }

    /** The text of the current form's items, one per line. */
    static String text() {
        return describe(current());
    }

    /**
     * A screen that is not a form gives its class and title. A form gives one line per item:
     * label, space, then text or choices, e.g. "Font size [ ] Small [ ] Medium [x] Large".
     */
    static String describe(Displayable d) {
        if (!(d instanceof Form)) {
            return d == null ? "nothing" : d.getClass().getName() + " " + d.getTitle();
        }
        Form f = (Form) d;
        StringBuilder b = new StringBuilder(f.getTitle()).append(':');
        for (int i = 0; i < f.size(); i++) {
            Item item = f.get(i);
            b.append('\n').append(item.getLabel() == null ? "" : item.getLabel() + " ");
            if (item instanceof javax.microedition.lcdui.StringItem) {
                b.append(((javax.microedition.lcdui.StringItem) item).getText());
            } else if (item instanceof TextField) {
                b.append(((TextField) item).getString());
            } else if (item instanceof ChoiceGroup) {
                ChoiceGroup c = (ChoiceGroup) item;
                for (int j = 0; j < c.size(); j++) {
                    b.append(c.isSelected(j) ? "[x] " : "[ ] ").append(c.getString(j)).append(' ');
                }
            }
        }
        return b.toString();
    }

    /** Runs on the MIDlet's event thread and waits for it. */
    static void onUi(Runnable r) {
        // Arrays let the lambda hand its error and its end back to this thread.
        Throwable[] error = new Throwable[1];
        boolean[] done = new boolean[1];
        Display.getDisplay(Main.instance).callSerially(() -> {
            try {
                // Throwable is caught so that done is set even when the runnable fails, and the
                // waiting thread is released.
                r.run();
            } catch (Throwable t) {
                error[0] = t;
            }
            synchronized (done) {
                done[0] = true;
                done.notifyAll();
            }
        });
        synchronized (done) {
            // The loop ends only once the runnable has run; each 30 s wait just checks the flag
            // again.
            while (!done[0]) {
                try {
                    done.wait(30000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        if (error[0] != null) {
            // The event thread's failure is rethrown here, so it fails the test that asked for it.
            throw new AssertionError("on the event thread", error[0]);
        }
    }

    static Vector<?> commands(Displayable d) {
        // The command list is read by reflection from Displayable's declared methods.
        return (Vector<?>) call(d, Displayable.class, "getCommands");
    }

    static boolean hasCommand(String label) {
        for (Object c : commands(current())) {
            if (((Command) c).getLabel().equals(label)) {
                return true;
            }
        }
        return false;
    }

    /** Picks the command with that label on the current screen. */
    static void command(String label) {
        Displayable d = current();
        for (Object c : commands(d)) {
            if (((Command) c).getLabel().equals(label)) {
                // The screen's own listener gets the command on the event thread, as a soft key
                // press would deliver it.
                CommandListener l = (CommandListener) call(d, Displayable.class, "getCommandListener");
                // The first command with that label is picked.
                onUi(() -> l.commandAction((Command) c, d));
                return;
            }
        }
        fail("no command " + label + " on " + describe(d));
    }

    /** Dismisses the alert on screen and waits for the screen under it. */
    static void dismiss() {
        Displayable alert = current();
        command(Alert.DISMISS_COMMAND.getLabel());
        // The check is by identity, so a new alert with the same title still counts as a change.
        await("the alert to go", () -> current() != alert);
    }

    static Item item(String label) {
        return item(label, Item.class);
    }

    static Item item(String label, Class<?> type) {
        Form f = (Form) current();
        for (int i = 0; i < f.size(); i++) {
            // The label is compared from the argument's side, so items without a label are skipped
            // and never throw. The first match in form order wins.
            if (label.equals(f.get(i).getLabel()) && type.isInstance(f.get(i))) {
                return f.get(i);
            }
        }
        throw new AssertionError("no item " + label + " on " + describe(f));
    }

    static void type(String label, String text) {
        TextField t = (TextField) item(label);
        // setString from the application does not notify the form's ItemStateListener under MIDP,
        // so changed() does it as a user's edit would.
        onUi(() -> t.setString(text));
        changed(t);
    }

    /** Sets the choice of that label (the item with the given text) as a user would, and tells the form. */
    static void choose(String label, String option, boolean selected) {
        ChoiceGroup c = (ChoiceGroup) item(label, ChoiceGroup.class);
        for (int j = 0; j < c.size(); j++) {
            if (c.getString(j).equals(option)) {
                int index = j;
                onUi(() -> c.setSelectedIndex(index, selected));
                changed(c);
                return;
            }
        }
        fail("no " + option + " in " + label + " on " + text());
    }

    private static void changed(Item item) {
        // The listener is read from Form's own field. When it is null, no one is told.
        ItemStateListener l = (ItemStateListener) get(current(), Form.class, "itemStateListener");
        if (l != null) {
            onUi(() -> l.itemStateChanged(item));
        }
    }

    /** Presses the key for a game action (Canvas.UP, ...) or a key code (42 for '*') on the current canvas. */
    static void key(int gameActionOrCode) {
        Canvas c = (Canvas) current();
        // Values below 32 are taken as game actions and mapped to this device's key code; e.g.
        // Canvas.DOWN becomes the device's down key. Larger values, such as 42 for '*', pass
        // through as key codes.
        int code = gameActionOrCode < 32 ? c.getKeyCode(gameActionOrCode) : gameActionOrCode;
        // call looks only at methods declared in that class, so the canvas class itself must
        // declare keyPressed.
        onUi(() -> call(c, c.getClass(), "keyPressed", code));
    }

    /**
     * Only fields declared in that exact class are found, not inherited ones; hence Form.class or
     * Displayable.class is passed for fields of the lcdui classes.
     */
    static Object get(Object o, Class<?> in, String field) {
        try {
            Field f = in.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object o, String field, Object value) {
        try {
            // Looks only at o's own class, so the field must be declared there.
            Field f = o.getClass().getDeclaredField(field);
            f.setAccessible(true);
            f.set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(Object o, String field) {
        return get(o, o.getClass(), field);
    }

    static Object call(Object o, Class<?> in, String method, Object... args) {
        // The first declared method with that name and argument count is called. Overloads of
        // equal arity are not told apart.
        for (Method m : in.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                } catch (ReflectiveOperationException e) {
                    // The invoked method's own exception is reported, not the reflection wrapper
                    // around it.
                    throw new AssertionError(e.getCause() == null ? e : e.getCause());
                }
            }
        }
        throw new AssertionError("no method " + method);
    }

    /** Connects from the Welcome form, logging in when the Master Login form asks. */
    static void login(String user, String password) {
        screen("Welcome");
        command("Connect");
        // After Connect the next screen is either the login form or whatever a kept login led to.
        // Only the first needs typing.
        await("the login or its result", () -> !title().equals("Welcome") && current() != null);
        if (title().equals("Master Login")) {
            type("Login", user);
            type("Password", password);
            command("Login");
        }
    }

    static ContactListCanvas contactList() {
        return screen(ContactListCanvas.class);
    }

    /** Opens the contact list's menu with '*' and picks the items of the path with the keys. */
    static void menu(String... path) {
        ContactListCanvas list = contactList();
        // 42 is the '*' key, which opens the menu.
        key(42);
        for (String label : path) {
            MenuPanel m = (MenuPanel) get(list, "currentMenu");
            // Follows open submenus along their focused cells down to the menu that now takes the
            // keys.
            for (ListCell focused = focused(m); focused.subMenu != null && focused.subMenu.active; focused = focused(m)) {
                m = focused.subMenu;
            }
            Vector<?> items = (Vector<?>) get(m, "items");
            int index = -1;
            // There is no break, so if two items read the same, the last one is chosen.
            for (int i = 0; i < items.size(); i++) {
                if (get(items.get(i), "text").equals(label)) {
                    index = i;
                }
            }
            assertTrue("no " + label + " in the menu", index != -1);
            // DOWN is pressed until the focus reaches the item, with no limit on the presses.
            while ((Integer) get(m, "focusIndex") != index) {
                key(Canvas.DOWN);
            }
            key(Canvas.FIRE);
        }
    }

    private static ListCell focused(MenuPanel m) {
        return (ListCell) ((Vector<?>) get(m, "items")).get((Integer) get(m, "focusIndex"));
    }

    static ItemList list() {
        return (ItemList) get(contactList(), "contactList");
    }

    /** The rows the contact list shows, without their markup, each after its depth in spaces. */
    static String rows() {
        StringBuilder b = new StringBuilder();
        for (ItemIterator it = list().iterator(); it.hasMore();) {
            TextItem item = it.next();
            if (!item.isHidden()) {
                // Two spaces per level, e.g. a contact inside a group reads "  bob1".
                b.append("  ".repeat(it.depth())).append(plain(item.text)).append('\n');
            }
        }
        return b.toString();
    }

    static String plain(String text) {
        // Drops each run enclosed by two backspace characters, with the backspaces, e.g.
        // "\bx\bbob1" becomes "bob1".
        return text.replaceAll("\b[^\b]*\b", "");
    }

    /** Moves the selection down the contact list to the row that reads so. */
    static TextItem select(String row) {
        return select(row, TextItem.class);
    }

    static TextItem select(String row, Class<?> type) {
        // At most 50 rows down; after that the test fails and shows the rows.
        for (int i = 0; i < 50; i++) {
            TextItem selected = list().selectedItem;
            if (type.isInstance(selected) && plain(selected.text).equals(row)) {
                return selected;
            }
            key(Canvas.DOWN);
        }
        throw new AssertionError("no row " + row + " in\n" + rows());
    }

    /**
     * The CIR line's keep-alive: its last PING went unanswered five minutes ago. The client finds the line
     * dead, cannot open it again while the gateway is away, says so and falls back to polling.
     */
    static void cirPingUnanswered() {
        for (Object channel : ((java.util.Hashtable<?, ?>) get(get(Main.instance, "dispatcher"), "channels")).values()) {
            ((SocketHandler) channel).lastReceived = System.currentTimeMillis() - 400000;
            ((SocketHandler) channel).lastSent = System.currentTimeMillis() - 300000;
        }
        await("the CIR alert", () -> text().contains("CIR channel unreachable"));
        command("Dismiss");
    }

    /** The groups of that IM user at the gateway stand-in, each with its members. */
    static String atGateway(String login) {
        // Read by reflection from the gateway's instances. The result is null when no instance has
        // that login.
        for (Object in : ((java.util.Map<?, ?>) get(gateway, "instances")).values()) {
            if (get(in, "login").equals(login)) {
                StringBuilder b = new StringBuilder();
                for (Object g : (java.util.List<?>) get(in, "groups")) {
                    // Each group as its name then its members, e.g. "General[bob1, carol] Work[]".
                    b.append(get(g, "name")).append(get(g, "members")).append(' ');
                }
                return b.toString().trim();
            }
        }
        return null;
    }

    static void assertShows(String expected) {
        assertTrue("expected " + expected + " in " + text(), text().contains(expected));
    }
}
