/*
 * Runs a multi-service instant messaging client as a MIDlet. It builds the welcome, login,
 * connecting and form screens, turns menu commands into numbered ContactEntry requests for a
 * RequestDispatcher, and advances connectionState from callbacks such as onRegistrarCompleted,
 * onStateChanged, onAccountCreated and deliverMessage. The roster lives in Vectors of ring-linked
 * ListEntry and RosterNode objects: entries for the same subscription or the same group name on
 * different services are chained through their next fields, and only one entry of each ring sits
 * in contacts or groups. Contacts can also be moved locally without a server call; forcedGroups
 * remembers those moves and reapplies them when group data arrives. Login, settings and chosen
 * services persist in three record stores, and the static instance lets other classes call back
 * in.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Every Command from every screen comes back to commandAction, because each screen built here
 * registers this object as its listener; PlayerListener lets the new-message sound be restarted at
 * the end of each play.
 */
public class Main extends MIDlet implements CommandListener, PlayerListener {
    private Display display;
    private Form welcomeForm;
    private Form loginForm;
    private Form infoForm;
    /**
     * The animated screen shown while connecting or exiting. It is nulled once its animation is
     * stopped, so a non-null value marks a canvas that may still be animating.
     */
    private ConnectCanvas connectingCanvas;
    private PreferencesForm settingsForm;

    private Form goOnlineForm;

    /**
     * These form references exist so commandAction can tell, by identity, which dialog fired OK.
     * They are nulled when the dialog closes so a stale screen can no longer match.
     */
    private AccountForm registerScreen;
    private ProgressForm renameContactForm;
    private ProgressForm renameGroupForm;
    private ProgressForm addGroupForm;
    private AddContactForm addContactForm;
    private ProgressForm moveContactForm;
    private ProgressForm removeContactForm;

    /**
     * Stays null until showContactList runs; most roster methods test it and skip screen updates
     * while it is null, so the in-memory model can be filled before the list exists.
     */
    public ContactListCanvas contactList;
    public Image statusImage;
    public Image smileysImage;
    public AnchoredImage backgroundRegion;

    public EmoticonTable emoticons;

    /**
     * Every Conversation known to the client, searched linearly by id and service index or by
     * direct participant.
     */
    private Vector conversations;
    /**
     * Accounts the user ticked that still need registering; proceedToConnect takes them one at a
     * time from the front.
     */
    private Vector pendingRegistrations;
    /**
     * Accounts ticked to go online; proceedToConnect sends each a presence request and then sets
     * this back to null.
     */
    private Vector activeServices;

    /**
     * The account shown on the register screen. A failed creation puts it back at the front of
     * pendingRegistrations, and replaceService keeps this reference pointing at the account that
     * takes its slot.
     */
    private Account registeringService;

    /**
     * Keyed by "0" to "6" for single status icons and by "p" plus two digits for the grid of
     * 14-pixel presence tiles built in the constructor.
     */
    private Hashtable iconRegions;
    private ChoiceGroup serviceChoices;

    private Command exitCommand;
    private Command connectCommand;
    private Command okCommand;
    private Command helpCommand;
    private Command loginCommand;
    private Command cancelCommand;
    private Command backCommand;
    private Command dismissCommand;
    private Command skipCommand;
    private Command previousCommand;
    private Command registerCommand;
    private Command reconnectCommand;
    private Command aboutCommand;
    /**
     * Created together with contactList, so a null value also means the roster screen has not been
     * shown yet; the chat navigation methods do nothing while it is null.
     */
    private ChatTabs chatTabs;

    public String login;
    public String password = "";
    public String version = "";


    private RecordStore recordStore = null;

    public WindowStack screenManager;
    /**
     * Indexed by service index, which requests and entries carry as serviceIndex. initServices
     * fills slots 0 to 3, one per protocol, and loops that walk this Vector while other threads
     * may change it synchronize on it.
     */
    public Vector services;

    private RequestDispatcher dispatcher;
    // 1-connecting, 2-querying services, 3-online, 5-registered, 7-exiting, 8-registering accounts, 9-logging off
    private int connectionState = 0;

    /**
     * Holds one entry per ring of equivalent contacts; the other members of a ring are reached
     * through next.
     */
    public Vector contacts;
    /**
     * Holds one node per ring of same-named groups; findGroupByName therefore returns the node
     * that is in this Vector.
     */
    public Vector groups;
    /**
     * Lower-case names of groups the user collapsed, kept in step by updateCollapsed.
     */
    public Vector collapsedGroups;
    /**
     * Target records for contacts soft-moved into a group other than their native one;
     * updateForcedGroup keeps at most one record per service index and contact id.
     */
    public Vector forcedGroups;
    /**
     * Messages whose delivery status may still change. An entry is removed as soon as its status
     * becomes 1 or 2.
     */
    private Hashtable messagesById;

    /**
     * Set when collapsed or forced group data changes. requestExit then queues a type 15 request
     * instead of logging off, and onSaveComplete clears the flag and resumes the exit.
     */
    public boolean dirty = false;
    /**
     * False after a connection failure while online; resumeConnection sets it back and restores
     * the status menu.
     */
    public boolean online = true;
    /**
     * Created lazily by handleMessage on the first message with priority 10, and dropped again by
     * deleteGroup.
     */
    public RosterNode activeChatsGroup;
    /**
     * Set by the show methods of the rename, move and remove dialogs and read when their OK
     * arrives. There is one shared pair, so opening another such dialog replaces the target of the
     * first.
     */
    private ListEntry targetContact;
    private RosterNode targetGroup;
    /**
     * Runs parallel to the entries of the last ChoiceGroup built: account indexes as Integer for
     * the add-group form, group names for the move-contact form.
     */
    private Vector choiceValues;
    public Font font = null;
    public boolean fullScreen = false;
    public boolean hideOfflineContacts = false;
    public boolean hideEmptyGroups = false;
    public boolean flatList = false;
    public boolean pushEnabled = true;
    public int minUpdateInterval = 5;
    public int maxUpdateInterval = 300;
    /**
     * Idle thresholds read by checkIdle, which multiplies them by 60 * 1000, so they are minutes;
     * zero turns the matching step off.
     */
    public int autoAwayMinutes = 60;
    public int autoNaMinutes = 120;
    /**
     * One-shot latches so checkIdle sends each idle level once; onActivity clears both after
     * restoring presence.
     */
    private boolean awayWarnedShort;
    private boolean awayWarnedLong;
    private long lastActivity = System.currentTimeMillis();
    public String caption;
    public String subCaption;
    public String status;
    /**
     * Fires every 500 ms while some message is awaiting a status change; updateMessageTimers
     * cancels it and nulls both fields when none remain.
     */
    private Timer statusTimer;
    private TimerAction statusTimerTask;
    /**
     * Incoming messages still flagged new, listed in the screen ticker by updateTicker; null when
     * empty.
     */
    private Vector incomingMessages;
    private Player player;
    public VolumeControl volumeControl;
    /**
     * Read by playerUpdate: while false, the sound restarts each time it reaches its end.
     */
    private boolean stopSound;
    public boolean vibrateEnabled = false;
    public boolean silentMode = false;
    public boolean cycleSound = true;
    public boolean flashBacklight = false;
    public boolean showClock = false;
    /**
     * Passed straight to VolumeControl.setLevel, whose range is 0 to 100.
     */
    public int volumeLevel = 50;
    public String charset = "ISO-8859-1";
    /**
     * Whole hours added to every time shown through formatTimeWithOffset.
     */
    public int timeOffset = 0;
    private int baseRetryDelay = 3000;
    /**
     * The delay before a scheduled retry when online. It doubles after each such alert, so 3000,
     * 6000, 12000 ms, and resumeConnection puts it back to baseRetryDelay.
     */
    private int retryDelay = baseRetryDelay;
    private TextField loginField;
    private TextField passwordField;

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, since that field runs from 1 for Sunday to 7 for
     * Saturday.
     */
    public static final String[] dayNames = new String[7];
    /**
     * Set by markExitReady; once set, a user exit request exits at once instead of waiting for
     * logoff.
     */
    public static boolean exitRequested = false;
    public static boolean debugMode = false;
    // set while a silent alert is up: the request dispatcher holds its queue
    public static boolean holdRequests = false;
    // the last copied message text, and a mark reset when a message goes out
    public String copiedText;
    public String activeServiceNames;
    public static Main instance = null;
    static
    {
        String configuration;
        if ((configuration = System.getProperty("microedition.configuration")) != null) configuration.indexOf("CLDC-1.0");

        // Two-letter day names used by formatTime in mode 1.
        dayNames[0] = "Su"; 
        dayNames[1] = "Mo"; 
        dayNames[2] = "Tu";
        dayNames[3] = "We"; 
        dayNames[4] = "Th"; 
        dayNames[5] = "Fr";
        dayNames[6] = "Sa";
    }

    /**
     * Sets instance first so other classes can reach this object during start-up, then loads the
     * artwork, prepares the notification sound and shows the welcome form.
     */
    public Main()
    {
        instance = this;
        version = getAppProperty("Version");

        display = Display.getDisplay(this);
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        iconRegions = new Hashtable();

        try
        {
            // A single try covers all images, so if a later resource fails the earlier ones stay
            // loaded while smileysImage, backgroundRegion or emoticons can stay null.
            statusImage = Image.createImage("/statuses.png");
            new Vector();
            iconRegions.put("0", new AnchoredImage(statusImage, 14, 56, 4, 7));
            iconRegions.put("1", new AnchoredImage(statusImage, 14, 63, 4, 7));
            iconRegions.put("2", new AnchoredImage(statusImage, 0, 56, 14, 14));
            iconRegions.put("3", new AnchoredImage(statusImage, 57, 56, 13, 10));
            iconRegions.put("4", new AnchoredImage(statusImage, 57, 65, 13, 10));
            iconRegions.put("5", new AnchoredImage(statusImage, 41, 56, 9, 9));
            iconRegions.put("6", new AnchoredImage(statusImage, 49, 56, 9, 9));
            int i = 0;

            while (i <= 3)
            {
                // Builds twenty tiles, keys p00 to p34, passing j * 14 and i * 14 with a 14 by 14
                // size; for example p21 gets 14 and 28.
                for (int j = 0; j <= 4; iconRegions.put("p" + i + j, new AnchoredImage(statusImage, j * 14, i * 14, 14, 14)), j++);
                i++;
            }

            smileysImage = Image.createImage("/smileys.png");
            Image image;
            backgroundRegion = new AnchoredImage(image = Image.createImage("/background.png"), 0, 0, image.getWidth(), image.getHeight());
            emoticons = new EmoticonTable();
        }
        catch (IOException e)
        {
            System.err.println("statuses.png err: " + e);
        }

        InputStream stream;

        // Without the MIDI resource, or when the player cannot be set up, player stays null and
        // handleMessage plays the platform INFO sound instead.
        if ((stream = getClass().getResourceAsStream("/NewMessage.mid")) != null)
        {
            try
            {
                player = Manager.createPlayer(stream, "audio/midi");
                player.addPlayerListener(this);
                // Realizing and prefetching here lets handleMessage call start only when the
                // player is PREFETCHED. The loop count is one because repeats are made by
                // playerUpdate, so activity can stop them between plays.
                player.realize();
                player.prefetch();
                player.setLoopCount(1);
                volumeControl = (VolumeControl)player.getControl("VolumeControl");
            }
            catch (MediaException e)
            {
            }
            catch (IOException e)
            {
            }
        }

        // initWelcome must run first because it creates welcomeForm, which becomes the bottom
        // screen of the WindowStack.
        initWelcome();
        screenManager = new WindowStack(display, welcomeForm);
        screenManager.reset();
    }
    /**
     * Nothing to do on start: the constructor already built and showed the welcome screen.
     */
    public void startApp() throws MIDletStateChangeException
    {
    }

    public void pauseApp() {}

    /**
     * On a conditional destroy, the request is refused with MIDletStateChangeException unless
     * requestExit could exit at once; the platform then leaves the MIDlet running while logoff
     * continues.
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
        if (!unconditional && !requestExit(false))
            throw new MIDletStateChangeException("Exiting");
        else
            return;
    }

    public final void exit()
    {
        // destroyApp(true) returns without work, so this path only updates the status text and
        // tells the platform the MIDlet is finished.
        setStatusText("Exiting...");
        try
        {
            destroyApp(true);
        }
        catch (MIDletStateChangeException e) { }
        notifyDestroyed();
    }

    /**
     * Returns true only when the MIDlet exited inside this call. Otherwise it shows a connecting
     * canvas in state 7 and starts an asynchronous step: a save request when data is dirty, or
     * logoff requests for each active service. When neither applies it exits at once.
     * onSaveComplete calls back in with dirty cleared, which then reaches logoffAll; a second user
     * exit after markExitReady skips all of this.
     */
    public final boolean requestExit(boolean byUser)
    {
        if (byUser && exitRequested)
        {
            exit();
            return true;
        }

        connectionState = 7;
        // A fresh canvas without an exit command; markExitReady adds one later.
        connectingCanvas = new ConnectCanvas();
        connectingCanvas.setCommandListener(this);
        loginForm = null;
        setStatusText(null);
        connectingCanvas.startAnimation();
        screenManager.setRoot(connectingCanvas);
        // A timer action of type 7 is scheduled five seconds after the exit request starts.
        new Timer().schedule(new TimerAction((byte)7, null), 5000L);

        if (dirty)
        {
            setStatusText("saving data");
            queueRequest(new ContactEntry(15));
        }
        else if (!logoffAll())
        {
            exit();
            return true;
        }

        return false;
    }

    /**
     * Rebuilds the welcome form and every command and clears the contact, group and conversation
     * collections. showWelcome calls it again, so returning to the welcome screen discards the
     * whole roster and resets the service slots.
     */
    private void initWelcome()
    {
        StringItem welcomeText;

        welcomeText = new StringItem("", "Welcome to " + getAppProperty("MIDlet-Name") + " for J2ME version " + version);
        (welcomeForm = new Form("Welcome")).append(welcomeText);
        helpCommand = new Command("Help", Command.HELP, 3);
        connectCommand = new Command("Connect", Command.SCREEN, 1);
        loginCommand = new Command("Login", Command.SCREEN, 1);
        exitCommand = new Command("Exit", Command.EXIT, 1);
        okCommand = new Command("OK", Command.OK, 1);
        backCommand = new Command("Back", Command.BACK, 1);
        dismissCommand = new Command("Dismiss", Command.OK, 1);
        skipCommand = new Command("Skip", Command.SCREEN, 1);
        reconnectCommand = new Command("Reconnect", Command.OK, 1);
        previousCommand = new Command("Prev", Command.BACK, 1);
        aboutCommand = new Command("About", Command.SCREEN, 3);
        welcomeForm.addCommand(connectCommand);
        welcomeForm.addCommand(exitCommand);
        welcomeForm.setCommandListener(this);

        contacts = new Vector();
        groups = new Vector();
        collapsedGroups = new Vector();
        forcedGroups = new Vector();
        conversations = new Vector();
        messagesById = new Hashtable();
        // Both idle latches start cleared so a new session can warn again.
        awayWarnedLong = awayWarnedShort = false;
        initServices();
    }
    /**
     * With an alert, the alert is shown over the new root; without one, the stack is just reset.
     * The connecting animation is stopped in both cases.
     */
    public final void showWelcome(Alert alert)
    {
        initWelcome();
        screenManager.setRoot(welcomeForm);
        if (alert == null)
        {
            screenManager.reset();
        }
        else
        {
            screenManager.showAlert(alert);
        }

        if (connectingCanvas != null)
        {
            connectingCanvas.stopAnimation();
            connectingCanvas = null;
        }
    }

    /**
     * Dispatches on the identity of the Command and, where one command serves several screens, on
     * the Displayable that fired it. onActivity runs first, so any command resets the idle clock
     * and stops a looping sound.
     */
    public void commandAction(Command command, Displayable displayable)
    {
        instance.onActivity();
        if (command == exitCommand)
        {
            requestExit(true);
            return;
        }

        // Connect on the go-online form commits the ticked services; anywhere else it starts the
        // master login.
        if (command == connectCommand)
        {
            if (displayable == goOnlineForm)
            {
                updateServiceSelection();
                return;
            }
            showMasterLogin(false);
            return;
        }

        if (command == helpCommand)
        {
            showInfo();
        }
        else if (command == loginCommand)
        {
            login = loginField.getString();
            password = passwordField.getString();
            saveAccount();
            connect();
        }
        else if (command == cancelCommand && displayable == loginForm)
        {
            connect();
        }
        else if (command == okCommand && displayable == loginForm)
        {
            showMasterLogin(true);
        }
        else if (command == okCommand && displayable == settingsForm)
        {
            boolean oldFlatList = flatList;
            boolean oldHideOffline = hideOfflineContacts;
            boolean oldHideEmptyGroups = hideEmptyGroups;
            boolean oldFullScreen = fullScreen;
            int oldTimeOffset = timeOffset;
            String oldCharset = charset;
            settingsForm.save();
            saveSettings();

            if (volumeControl != null)
                volumeControl.setLevel(volumeLevel);

            if (contactList != null)
            {
                if (chatTabs != null)
                    chatTabs.applyFont(font);

                if (oldFlatList != flatList)
                    contactList.setListMode(flatList);

                if (oldHideOffline != hideOfflineContacts)
                    contactList.refreshList();

                if (oldHideEmptyGroups != hideEmptyGroups)
                    contactList.refreshList();

                if (oldFullScreen != fullScreen && chatTabs != null)
                    chatTabs.setFullScreen(fullScreen);

                if (oldTimeOffset != timeOffset && chatTabs != null)
                    chatTabs.shutdown();

                // Each account runs refreshLimits; a changed charset also sets sendCharset on
                // every account.
                synchronized (services)
                {
                    for (int k = 0; k < services.size(); k++)
                    {
                        Account account = (Account)services.elementAt(k);
                        if (!oldCharset.equals(charset))
                            account.sendCharset = true;

                        account.refreshLimits();
                    }
                }
            }

            screenManager.back();
            settingsForm = null;
        }

        else if (command == okCommand && displayable == renameContactForm)
        {
            TextField nameField;
            RequestTracker batch;

            nameField = (TextField)renameContactForm.get(0);
            batch = new RequestTracker(renameContactForm);

            displayable.removeCommand(okCommand);
            displayable.removeCommand(backCommand);
            renameContactForm.showProgress(batch);

            RosterNode group;
            ListEntry contact;
            ContactEntry request;
            Vector onlineIndices;

            group = targetGroup;
            contact = targetContact;
            onlineIndices = onlineServiceIndices();

            do
                if (group == null || contact.getGroup().nameEquals(group.name))
                {
                    Integer serviceIndex;
                    if ((serviceIndex = indexOfServiceIndex(onlineIndices, contact.serviceIndex)) == null)
                    {
                        System.out.println("Instance offline for renaming " + contact.describe());
                    }
                    else
                    {
                        System.out.println("Doing a native rename call for " + contact.describe());
                        request = new ContactEntry(5, contact.serviceIndex, targetContact, nameField.getString());
                        onlineIndices.removeElement(serviceIndex);
                        request.tracker = batch;
                        queueRequest(request);
                    }
                }
            while ((contact = contact.next) != targetContact);

            // When no request was queued, for example because every service is offline, the dialog
            // is released at once; releaseDialog closes it only if the batch recorded no failures.
            if (!batch.hasPending())
            {
                releaseDialog(batch);
            }
        }
        else if (command == okCommand && displayable == renameGroupForm)
        {
            TextField nameField;
            RequestTracker batch;
            RosterNode group;
            ContactEntry request;
            Vector nodes;

            nameField = (TextField)renameGroupForm.get(0);
            batch = new RequestTracker(renameGroupForm);

            displayable.removeCommand(okCommand);
            displayable.removeCommand(backCommand);
            renameGroupForm.showProgress(batch);

            Vector onlineIndices;
            Integer serviceIndex;

            onlineIndices = onlineServiceIndices();
            group = targetGroup;
            nodes = new Vector();

            do
                nodes.addElement(group);
            while ((group = group.next) != targetGroup);

            for (int i = 0; i < nodes.size(); i++)
                if ((group = (RosterNode)nodes.elementAt(i)).serviceIndex == -1)
                {
                    System.out.println("Pure merge group - soft renaming " + group.describe());
                    renameGroup(group, nameField.getString());
                }
                else
                {
                    if ((serviceIndex = indexOfServiceIndex(onlineIndices, group.serviceIndex)) == null)
                    {
                        System.out.println("Instance offline for renaming group " + group.describe());
                    }
                    else
                    {
                        System.out.println("Doing a native rename group call for " + group.describe());
                        onlineIndices.removeElement(serviceIndex);
                        (request = new ContactEntry(6, group.serviceIndex, group, nameField.getString())).tracker = batch;
                        queueRequest(request);

                    }
                }

            if (!batch.hasPending())
            {
                releaseDialog(batch);
            }
        }
        else if (command == okCommand && displayable == moveContactForm)
        {
            ChoiceGroup groupChoice;
            RequestTracker batch;
            RosterNode source;
            RosterNode target;
            ListEntry contact;
            ContactEntry request;
            Vector onlineIndices;

            groupChoice = (ChoiceGroup)moveContactForm.get(2);
            batch = new RequestTracker(moveContactForm);

            displayable.removeCommand(okCommand);
            displayable.removeCommand(backCommand);
            moveContactForm.showProgress(batch);

            source = targetGroup;
            target = findGroupByName(groupChoice.getString(groupChoice.getSelectedIndex()));
            contact = targetContact;
            onlineIndices = onlineServiceIndices();

            do
                if (source == null || contact.getGroup() != null && contact.getGroup().nameEquals(source.name))
                {
                    Integer serviceIndex = indexOfServiceIndex(onlineIndices, contact.serviceIndex);
                    RosterNode targetNode = null;
                    if (serviceIndex != null && (targetNode = target.findByService(contact.serviceIndex)) != null && contact.nativeGroup != targetNode)
                    {
                        System.out.println("Doing a native call for moving " + contact.describe() + " from " + contact.nativeGroup.describe() + " to " + targetNode.describe());
                        onlineIndices.removeElement(serviceIndex);
                        request = new ContactEntry(7, contact.serviceIndex, targetContact, contact.nativeGroup, targetNode);
                        onlineIndices.removeElement(serviceIndex);
                        request.tracker = batch;
                        queueRequest(request);
                    }
                    if (serviceIndex == null || targetNode == null || contact.nativeGroup == targetNode)
                    {
                        // No node for this service in the destination ring, so the soft move falls
                        // back to the node that heads the destination ring; for example a contact
                        // on service 1 moved to a group that only exists on service 0 lands in
                        // that service-0 node.
                        if (targetNode == null)
                        {
                            targetNode = target;
                        }
                        System.out.println("Doing a soft move for " + contact.describe() + " from " + (source != null ? source.describe() : "") + " to " + targetNode.describe());
                        moveContact(contact, targetNode);
                        updateForcedGroup(contact);
                    }
                }
            while ((contact = contact.next) != targetContact);

            if (!batch.hasPending())
            {
                releaseDialog(batch);
            }
        }
        else if (command == okCommand && displayable == addGroupForm)
        {
            TextField nameField;
            String name;
            ChoiceGroup serviceChoice;
            RequestTracker batch;
            boolean selected[];
            int selectedCount;

            nameField = (TextField)addGroupForm.get(0);
            name = nameField.getString();
            serviceChoice = (ChoiceGroup)addGroupForm.get(1);
            batch = new RequestTracker(addGroupForm);

            displayable.removeCommand(okCommand);
            displayable.removeCommand(backCommand);
            addGroupForm.showProgress(batch);

            selected = new boolean[serviceChoice.size()];
            if ((selectedCount = serviceChoice.getSelectedFlags(selected)) != 0)
            {
                for (int i = 0; i < selected.length; i++)
                    if (selected[i])
                    {
                        Integer serviceId = (Integer)choiceValues.elementAt(i);
                        Account account;
                        if ((account = (Account)services.elementAt(serviceId.intValue())) != null)
                        {
                            System.out.println("Doing a native call for add group " + name + " through " + account.name);
                            ContactEntry request;
                            (request = new ContactEntry(10, account.index, (RosterNode)null, name)).tracker = batch;
                            queueRequest(request);
                        }
                    }
            }
            else
            {
                System.out.println("Creating a pure merge group " + name);
                RosterNode group = new RosterNode(null, (byte)-1, -1);
                group.setName(name);
                RosterNode existing;
                if ((existing = findGroupByName(name)) != null)
                {
                    existing.insertAfter(group);
                    if (contactList != null)
                    {
                        contactList.updateGroup(existing);
                    }
                }
                else
                {
                    groups.addElement(group);
                    if (contactList != null)
                    {
                        contactList.addGroup(group);
                    }
                }
            }
            if (!batch.hasPending())
            {
                releaseDialog(batch);
            }
        }
        else if (command == okCommand && displayable == addContactForm)
        {
            String username;
            int serviceIndex;
            RosterNode group;
            RequestTracker batch;
            Account account;
            ContactEntry request;

            username = addContactForm.usernameField.getString();
            serviceIndex = addContactForm.getSelectedService();
            group = addContactForm.getSelectedGroup();
            batch = new RequestTracker(addContactForm);

            displayable.removeCommand(okCommand);
            displayable.removeCommand(backCommand);
            addContactForm.showProgress(batch);

            if ((account = getService(serviceIndex)) != null)
            {
                System.out.println("Doing a native call for add contact " + username + " to " + group.describe() + " through " + account.name);
                (request = new ContactEntry(11, account.index, group, username)).tracker = batch;
                queueRequest(request);
            }
            if (!batch.hasPending())
            {
                releaseDialog(batch);
            }
        }
        else if (command == okCommand && (displayable instanceof SubscriptionForm))
        {
            SubscriptionForm form;
            ListEntry contact;
            RequestTracker batch;
            int choice;
            Account account;
            form = (SubscriptionForm)displayable;
            contact = form.contact;
            batch = new RequestTracker(form);

            displayable.removeCommand(okCommand);
            displayable.removeCommand(backCommand);
            form.showProgress(batch);

            choice = form.allowGroup.getSelectedIndex();

            if ((account = getService(contact.serviceIndex)) != null)
            {
                if (choice == 0)
                {
                    System.out.println("Doing a native call for allow-add contact " + contact.describe() + " through " + account.name);
                    ContactEntry request;
                    (request = new ContactEntry(12, account.index, contact, null)).tracker = batch;
                    queueRequest(request);
                    if (form.addGroup != null && form.addGroup.isSelected(0))
                    {
                        ContactEntry groupRequest;
                        (groupRequest = new ContactEntry(20, account.index, contact, "")).tracker = batch;
                        queueRequest(groupRequest);
                    }
                }
                else if (choice == 1)
                {
                    System.out.println("Doing a native call for deny-add contact " + contact.describe() + " through " + account.name);
                    ContactEntry request;

                    (request = new ContactEntry(13, account.index, contact, null)).tracker = batch;
                    queueRequest(request);
                }
            }
            if (!batch.hasPending())
            {
                releaseDialog(batch);
            }
        }
        else if (command == okCommand && displayable == removeContactForm)
        {
            ListEntry first;
            ListEntry entry;
            RosterNode fromGroup;
            RequestTracker batch;
            Vector toRemove;

            first = targetContact;
            fromGroup = targetGroup;
            batch = new RequestTracker(removeContactForm);

            displayable.removeCommand(okCommand);
            displayable.removeCommand(backCommand);
            removeContactForm.showProgress(batch);

            entry = first;
            toRemove = new Vector();
            do
            {
                // A softcopy entry in this ring is treated as a broken invariant and stops the
                // removal with a RuntimeException.
                if (entry.softcopy)
                    throw new RuntimeException("Unexpected softcopy");

                RosterNode entryGroup;

                if ((entryGroup = entry.getGroup()) != null)
                {

                    if (fromGroup == null || entryGroup.item == fromGroup.item)
                        toRemove.addElement(entry);
                }
                entry = entry.next;
            }
            while (entry != first);

            for (int i = 0; i < toRemove.size(); i++)
            {
                ListEntry contact;
                if ((contact = (ListEntry)toRemove.elementAt(i)).softGroup != null)
                {
                    System.out.println("Doing soft remove of " + contact.describe() + " from " + contact.softGroup.describe());
                    clearSoftMove(contact, contact.softGroup);
                }
                Account account;
                if ((account = getService(contact.serviceIndex)).state == 2)
                {
                    System.out.println("Doing a native call for remove contact " + contact.describe() + " from " + contact.getGroup().describe() + " through " + account.name);
                    ContactEntry request;
                    (request = new ContactEntry(9, account.index, contact, contact.getGroup(), null)).tracker = batch;
                    queueRequest(request);
                }
            }

            if (!batch.hasPending())
            {
                releaseDialog(batch);
            }
        }
        else if (command == skipCommand)
        {
            screenManager.remove(displayable);
            proceedToConnect();
        }
        else if (command == registerCommand)
        {
            Alert alert;
            RequestTracker batch;
            ContactEntry request;

            if ((alert = registerScreen.validate()) != null)
            {
                screenManager.showAlertOver(registerScreen, alert);
                return;
            }
            batch = new RequestTracker(registerScreen);

            (request = new ContactEntry(16, -1, registerScreen.getProtocol())).note = registerScreen.getLabel();
            request.name = registerScreen.getUsername();
            request.displayName = registerScreen.getPassword();
            request.tracker = batch;
            registerScreen.showProgress(batch);

            queueRequest(request);
        }

        else if (command == previousCommand)
        {
            screenManager.back();
            infoForm = null;
            settingsForm = null;
        }

        else if (command == backCommand)
        {
            screenManager.remove(displayable);
            renameContactForm = null;
            renameGroupForm = null;
            moveContactForm = null;
            addGroupForm = null;
            addContactForm = null;
            settingsForm = null;
            registerScreen = null;
        }

        else if (command == dismissCommand)
        {
            screenManager.remove(displayable);
        }

        else if (command == reconnectCommand)
        {
            screenManager.remove(displayable);
            reconnect();
        }

        else if (command == aboutCommand)
        {
            showAbout();
        }
    }

    /**
     * Stored credentials and settings are loaded first. The form is shown only when no login was
     * saved or a fresh entry is forced; otherwise it connects at once with the saved values.
     * welcomeForm is dropped once the login form has replaced it as root.
     */
    public final void showMasterLogin(boolean force)
    {
        loadAccount();
        loadSettings();
        if (volumeControl != null)
        {
            volumeControl.setLevel(volumeLevel);
        }
        if (login == null || force)
        {
            (loginForm = new Form("Master Login")).append(loginField = new TextField("Login", login, 40, TextField.NON_PREDICTIVE));
            loginField.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
            loginForm.append(passwordField = new TextField("Password", password, 40, TextField.PASSWORD | TextField.NON_PREDICTIVE));
            passwordField.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
            StringItem hint;
            (hint = new StringItem("", "If you don\'t have a master account you can register at http://im-vendor.example/j2me/")).setLayout(Item.LAYOUT_NEWLINE_BEFORE);
            loginForm.append(hint);
            loginForm.addCommand(loginCommand);
            loginForm.addCommand(helpCommand);
            loginForm.addCommand(aboutCommand);
            loginForm.addCommand(exitCommand);
            loginForm.setCommandListener(this);
            screenManager.setRoot(loginForm);
            welcomeForm = null;
        }
        else
        {
            connect();
        }
    }

    /**
     * Enters state 1 and queues the type 1 request that starts the session; the later callbacks
     * move the state on from there.
     */
    public final void connect()
    {
        connectingCanvas = new ConnectCanvas();
        connectingCanvas.addCommand(exitCommand);
        connectingCanvas.setCommandListener(this);
        loginForm = null;
        setStatusText("connecting");
        connectingCanvas.startAnimation();
        screenManager.setRoot(connectingCanvas);

        ContactEntry request;

        request = new ContactEntry(1);

        connectionState = 1;
        queueRequest(request);
    }

    /**
     * Like connect, but it stops any running animation and resets the service slots first; unlike
     * showWelcome it leaves contacts, groups and conversations in place.
     */
    public final void reconnect()
    {
        if (connectingCanvas != null)
        {
            connectingCanvas.stopAnimation();
        }
        connectingCanvas = new ConnectCanvas();
        connectingCanvas.addCommand(exitCommand);
        connectingCanvas.setCommandListener(this);
        setStatusText("connecting");
        connectingCanvas.startAnimation();
        screenManager.setRoot(connectingCanvas);
        initServices();

        ContactEntry request;

        request = new ContactEntry(1);

        connectionState = 1;
        queueRequest(request);
    }

    /**
     * Fills slots 0 to 3 with one Account per protocol named by Account.getProtocolName;
     * replaceService later puts real accounts into the slot of the same protocol when its occupant
     * isRemoved.
     */
    private void initServices()
    {
        services = new Vector();

        for (byte protocol = 0; protocol <= 3; protocol++)
        {
            services.addElement(new Account(protocol, Account.getProtocolName(protocol), null, null));
        }
    }

    public final void showInfo()
    {
        (infoForm = new Form("Info")).append(new StringItem(null, "By sending this SMS message you subscribe to bla bla bla"));
        infoForm.addCommand(previousCommand);
        infoForm.addCommand(exitCommand);
        infoForm.setCommandListener(this);
        screenManager.show(infoForm);
    }

    public final void showError(Exception exception)
    {
        showErrorWithRetry(exception, false);
    }

    /**
     * A RuntimeException shows only its message, any other exception its toString, which adds the
     * class name. While online (state 3) the alert goes on top and the stack is reset, and with
     * retry set a type 2 action is scheduled at retryDelay, which then doubles; otherwise a type 5
     * action is scheduled after 3000 ms.
     */
    public final void showErrorWithRetry(Exception exception, boolean retry)
    {
        AlertForm alert = null;

        if (exception instanceof RuntimeException)
        {
            alert = new AlertForm(exception.getMessage(), AlertType.ERROR);
        }
        else
        {
            alert = new AlertForm(exception.toString(), AlertType.ERROR);
        }

        alert.addCommand(dismissCommand);
        alert.silent = true;


        if (connectionState == 3)
        {
            if (retry)
            {
                alert.setSchedule(retryDelay, new TimerAction((byte)2, alert));
                retryDelay *= 2;
            }

            screenManager.enqueue(alert);
            screenManager.reset();
        }
        else
        {
            alert.setSchedule(3000, new TimerAction((byte)5, alert));
            screenManager.enqueue(alert);
        }
    }
    /**
     * During exit or logoff (states 7 and 9) a failure just exits. On the first failure while
     * online it switches to offline mode: the status menu and every contact and conversation are
     * rebuilt, and each account refreshes its limits with minUpdateInterval set to 30 for the
     * duration, resets its back-off and is marked to resend its charset.
     */
    public final void handleConnectFailure()
    {
        if (connectionState == 7 || connectionState == 9)
        {
            exit();
            return;
        }

        AlertForm alert;
        (alert = new AlertForm("Unable to connect, please try again later", AlertType.ERROR)).silent = true;

        if (online && connectionState == 3)
        {
            online = false;
            setStatusText("Offline");
            if (contactList != null)
            {
                contactList.rebuildStatusMenu();
                rebuildAll();
                contactList.repaint();
            }

            int savedInterval;
            savedInterval = minUpdateInterval;
            minUpdateInterval = 30;

            synchronized (services)
            {
                Account account;
                for (int j = 0; j < services.size(); j++)
                {
                    (account = (Account)services.elementAt(j)).refreshLimits();
                    account.resetBackoff();
                    account.sendCharset = true;
                }
            }
            minUpdateInterval = savedInterval;
        }

        // Online, the alert retries through a type 2 action at the doubling retryDelay and
        // reorders the stack; before going online it only gets a type 5 action after 3000 ms.
        if (connectionState == 3)
        {
            alert.setSchedule(retryDelay, new TimerAction((byte)2, alert));
            retryDelay *= 2;
            alert.addCommand(dismissCommand);
            screenManager.enqueue(alert);
            screenManager.reset();
        }
        else
        {
            alert.setSchedule(3000, new TimerAction((byte)5, alert));
            screenManager.enqueue(alert);
        }

    }
    /**
     * Acts only when offline: restores online mode, restarts the retry delay at its base and sets
     * cirState back to 0 on accounts where it was 4.
     */
    public final void resumeConnection()
    {
        if (!online)
        {
            setStatusText(null);
            online = true;
            retryDelay = baseRetryDelay;

            synchronized (services)
            {
                for (int i = 0; i < services.size(); i++)
                {
                    Account account;

                    if ((account = (Account)services.elementAt(i)).cirState == 4)
                    {
                        account.cirState = 0;
                    }
                }
            }
            if (contactList != null)
            {
                contactList.rebuildStatusMenu();
                rebuildAll();
                contactList.repaint();
            }
        }
    }
    /**
     * Driven by callbacks. State 5 moves to 2 and queues the type 2 query of service states. State
     * 2 keeps each account's nonzero presence as its requested presence; the first such account
     * moves to state 3 and starts polling, and with none the go-online form appears instead of the
     * contact list. In state 9, once no account has a nonzero state, requestExit(false) runs, and
     * since logoffAll then finds nothing it exits.
     */
    public final void onStateChanged()
    {
        System.out.println("State Notified " + connectionState);
        if (connectionState == 5)
        {
            connectionState = 2;
            System.out.println("Querying initial state of services");
            queueRequest(new ContactEntry(2));
        }
        else if (connectionState == 2)
        {
            boolean noneOnline = true;
            for (java.util.Enumeration enumeration = services.elements(); enumeration.hasMoreElements();)
            {
                Account account;
                if ((account = (Account)enumeration.nextElement()).presence != 0)
                {
                    account.requestedPresence = account.presence;

                    if (noneOnline)
                    {
                        noneOnline = false;
                        connectionState = 3;
                        RequestDispatcher.startPolling();
                    }
                }
            }

            if (noneOnline)
            {
                showGoOnline();
                return;
            }

            showContactList();

        }
        else
        {
            Vector indices;
            if (connectionState == 9)
            {
                if ((indices = activeServiceIndices()).isEmpty())
                {
                    requestExit(false);
                    return;
                }
            }
        }
    }
    /**
     * Clearing dirty before calling requestExit is what lets the exit path move on from saving to
     * logoff.
     */
    public final void onSaveComplete()
    {
        dirty = false;
        if (connectionState == 7)
        {
            requestExit(false);
        }
    }
    /**
     * Moves to state 5. With no usable service the group load is skipped and onStateChanged
     * continues at once; otherwise a non-empty server message is queued as an alert and group data
     * is requested with type 14.
     */
    public final void onRegistrarCompleted(String message)
    {
        System.out.println("Registrar Server communication completed");
        connectionState = 5;
        if (noActiveServices())
        {
            onStateChanged();
            return;
        }

    if (message != null && !message.equals(""))
        {
            AlertForm alert;
            (alert = new AlertForm("Pocket Chat", message)).silent = true;
            alert.addCommand(dismissCommand);
            screenManager.enqueue(alert);
        }

    System.out.println("Loading group data");
    queueRequest(new ContactEntry(14));
    }

    /**
     * Goes back to the welcome screen with a modal error alert, which also clears the roster
     * through initWelcome.
     */
    public final void onRegistrarFailed(String message)
    {
        System.out.println("Registrar Server communication failed");
        Alert alert;
        (alert = new Alert("Pocket Chat", message, null, AlertType.ERROR)).setTimeout(Alert.FOREVER);
        showWelcome(alert);
    }

    /**
     * Queues the error alert and forces the login form, so the user can correct the stored
     * credentials.
     */
    public final void onUnknownUser()
    {
        System.out.println("Unknown user");
        AlertForm alert;
        alert = new AlertForm("Invalid username or password", AlertType.ERROR);
        alert.addCommand(dismissCommand);
        screenManager.enqueue(alert);
        showMasterLogin(true);
    }
    /**
     * Only in state 8 does this continue the registration sequence. Success adds the account to
     * activeServices; failure reinserts it at the front of pendingRegistrations, so the next
     * proceedToConnect offers the same account again after the error alert. Outside state 8 only
     * an exception is reported.
     */
    public final void onAccountCreated(boolean created, Exception exception)
    {
        if (connectionState == 8)
        {

            if (created)
            {
                activeServices.addElement(registeringService);
                proceedToConnect();
                return;
            }

            pendingRegistrations.insertElementAt(registeringService, 0);
            String reason;
            reason = exception instanceof RuntimeException ? exception.getMessage() : exception.toString();
            AlertForm alert;
            alert = new AlertForm("Account creation failed " + reason, AlertType.ERROR);
            alert.addCommand(dismissCommand);
            alert.setSchedule(3000, new TimerAction((byte)2, alert));
            screenManager.enqueue(alert);
            proceedToConnect();
        }
        else if (exception != null)
        {
            showError(exception);
        }

    }
    /**
     * The list and chat tabs are built on the first call only; later calls just clear the status
     * text and stop any connecting animation.
     */
    public final void showContactList()
    {
        System.out.println("Tot mem " + Runtime.getRuntime().totalMemory());
        System.out.println("Free mem " + Runtime.getRuntime().freeMemory());
        setStatusText(null);

        if (connectingCanvas != null)
        {
            connectingCanvas.stopAnimation();
            connectingCanvas = null;
        }

        if (contactList == null)
        {
            contactList = new ContactListCanvas(services, contacts, groups);
            chatTabs = new ChatTabs(contactList);
            chatTabs.setFullScreen(fullScreen);
            screenManager.setRoot(contactList);
        }
    }

    /**
     * Compares only the entries held in contacts, one per ring, by subscription; callers use
     * findSameService on the result to reach the entry for a given service.
     */
    public final ListEntry findContact(Subscription subscription)
    {
        for (java.util.Enumeration enumeration = contacts.elements(); enumeration.hasMoreElements();)
        {
            ListEntry contact;

            if ((contact = (ListEntry)enumeration.nextElement()).subscription.matches(subscription))
            {
                return contact;
            }
        }

        return null;
    }
    /**
     * Each ring is asked through findSame for a node matching the given group; the first hit wins.
     */
    public final RosterNode findEquivalentGroup(RosterNode group)
    {
        for (java.util.Enumeration enumeration = groups.elements(); enumeration.hasMoreElements();)
        {
            RosterNode ring;
            ring = (RosterNode)enumeration.nextElement();
            RosterNode same;

            if ((same = ring.findSame(group)) != null)
                return same;
        }

        return null;
    }

    /**
     * Matches names through nameEquals against one node per ring, so the node returned is the one
     * stored in groups.
     */
    public final RosterNode findGroupByName(String name)
    {
        for (int i = 0; i < groups.size(); i++)
        {
            RosterNode group;
            if ((group = (RosterNode)groups.elementAt(i)).nameEquals(name))
            {
                return group;
            }
        }
        return null;
    }

    /**
     * Visits every node of every ring and keeps those whose serviceIndex equals the argument.
     */
    public final Vector listGroupsOfService(int serviceIndex)
    {
        Vector result = new Vector();
        RosterNode node;
        for (java.util.Enumeration enumeration = groups.elements(); enumeration.hasMoreElements();)
        {
            RosterNode first = node = (RosterNode)enumeration.nextElement();
            do
            {
                if (node.serviceIndex == serviceIndex)
                {
                    result.addElement(node);
                }
            } while ((node = node.next) != first);
        }

        return result;
    }

    /**
     * Three cases. If an entry with the same subscription and service exists, the new data is
     * merged into it and every other ring member is updated: softcopies merge from it, the rest
     * refresh. If only the subscription matches, the entry joins that ring. Otherwise it becomes a
     * new ring in contacts.
     */
    public final void addContact(ListEntry contact)
    {
        ListEntry ring;
        if ((ring = findContact(contact.subscription)) != null)
        {
            ListEntry existing;
            if ((existing = ring.findSameService(contact)) != null)
            {
                existing.merge(contact);

                for (ListEntry other = existing.next; other != existing; other = other.next)
                {
                    if (other.softcopy)
                    {
                        other.merge(existing);
                    }
                    else
                    {
                        other.refresh();
                    }
                    if (contactList != null)
                    {
                        contactList.updateContact(other);
                    }
                }

                if (contactList != null)
                {
                    contactList.updateContact(existing);
                }

                Conversation conversation;
                if ((conversation = conversationContaining(existing)) != null)
                {
                    conversation.resetLayout();
                }
                System.out.println("Updating contact: " + existing.describe());
                return;
            }

            contact.ensureName();
            ring.insertAfter(contact);
            ring.refresh();
            System.out.println("Adding to equiv-list: " + contact.describe());
            for (ListEntry other = contact.next; other != contact; other = other.next)
            {
                other.refresh();
                if (contactList != null)
                {
                    contactList.updateContact(other);
                }
            }

            return;
        }

        contact.ensureName();
        contacts.addElement(contact);
        System.out.println("Adding contact " + contact.describe());

        if (contactList != null)
        {
            contactList.addContact(contact);
        }

    }

    /**
     * Finds the entry for this contact in the matching group, removes the membership and unlinks
     * the entry. If no other ring member has the same service, the entry is put back into the ring
     * with no native group, so the contact stays known. If the removed entry headed the ring and
     * another entry covers its service, the head in contacts is replaced by the rest of the ring.
     */
    public final void removeContactFromGroup(ListEntry contact, RosterNode group)
    {
        if (group == null)
        {
            return;
        }
        if ((group = findEquivalentGroup(group)) == null)
        {
            return;
        }

        ListEntry ring;
        ListEntry entry = ((ring = findContact(contact.subscription)) == null) ? null : ring.findMatching(contact, group);

        if (entry != null)
        {
            ListEntry shown = group.removeMember(entry);
            ListEntry rest = entry.unlink();
            ListEntry same = null;

            if (rest != null && (same = rest.findSameService(contact)) == null)
            {
                rest.insertAfter(entry);
            }

            entry.nativeGroup = null;
            if (entry == ring && rest != null && same != null)
            {
                contacts.removeElement(ring);
                contacts.addElement(rest);
            }

            System.out.println("Removing contact: " + entry.describe() + " from group: " + group.describe());
            shown.refresh();

            if (contactList != null)
            {
                contactList.updateGroup(group);
                contactList.updateContact(shown);
            }
        }
    }

    /**
     * removeMember and addMember return the entry shown for each group, and both are refreshed.
     * softGroup is cleared when the destination is the native group, so moving a contact back home
     * ends the soft move, and updateForcedGroup records the outcome.
     */
    public final void moveContact(ListEntry contact, RosterNode dest)
    {
        RosterNode src;

        src = contact.getGroup();

        ListEntry sourceShown;
        sourceShown = src.removeMember(contact);
        ListEntry destShown;
        destShown = dest.addMember(contact);

        if (contact.nativeGroup == dest)
        {
             contact.softGroup = null;
        }

       else
        {
            contact.softGroup = dest;
        }

        updateForcedGroup(contact);

        destShown.refresh();
       sourceShown.refresh();

        if (contactList != null)
        {
           contactList.updateGroup(src);
          contactList.updateGroup(dest);
             contactList.updateContact(destShown);
           contactList.updateContact(sourceShown);
        }
    }

    /**
     * Does nothing unless the contact's soft group shares its item with the given group; then the
     * contact goes back to its native group and the forced-group record is dropped.
     */
    public final void clearSoftMove(ListEntry contact, RosterNode group)
    {
        if (contact.softGroup == null || contact.softGroup.item != group.item)
        {
            return;
        }
        ListEntry sourceShown = group.removeMember(contact);
        ListEntry destShown = contact.nativeGroup.addMember(contact);
       contact.softGroup = null;
        updateForcedGroup(contact);
        destShown.refresh();
        sourceShown.refresh();
        if (contactList != null)
        {
             contactList.updateGroup(group);
            contactList.updateGroup(contact.nativeGroup);
             contactList.updateContact(destShown);
              contactList.updateContact(sourceShown);
        }
    }

    /**
     * Handles group data from a service. An unknown group is initialized and becomes a new ring or
     * joins the same-named ring; a known group under another name is renamed. For a contact, the
     * first group becomes its native group; a further group makes a duplicate entry in the ring
     * with that group as native, so one contact can sit in several groups. A stored forced group
     * is then reapplied.
     */
    public final void addContactToGroup(RosterNode group, ListEntry contact)
    {
        RosterNode node;
        if ((node = findEquivalentGroup(group)) == null)
        {
            group.init();
            RosterNode named;
            if ((named = findGroupByName(group.name)) == null)
            {
                groups.addElement(group);
                System.out.println("Adding new group name: " + group.describe());

                if (contactList != null)
                {
                    contactList.addGroup(group);
                }
            }
            else
            {
                System.out.println("Chaining " + group.describe() + " to " + named.describe());
                named.insertAfter(group);
            }
            node = group;
        }
        else if (group.name != null && !node.nameEquals(group.name))
        {
            renameGroup(node, group.name);
        }

        if (contact != null)
        {
            ListEntry entry;
            if ((entry = findContact(contact.subscription)) != null)
            {
                entry = entry.findSameService(contact);
            }
            if (entry != null)
            {
                if (entry.nativeGroup == null)
                {
                    System.out.println("Setting the native group for " + entry.describe() + " to " + node.describe());
                    entry.nativeGroup = node;
                }
                else
                {
                    ListEntry inGroup;
                    // The contact already has an entry for this node, so there is nothing to add.
                    if ((inGroup = entry.findMatching(entry, node)) != null)
                    {
                        System.out.println("Contact " + entry.describe() + " already in native group " + entry.nativeGroup.describe());
                        return;
                    }
                    ListEntry copy = entry.duplicate();
                    entry.insertAfter(copy);
                    copy.nativeGroup = node;
                    entry = copy;
                    System.out.println("Duplicating contact " + entry.describe() + " and setting the native group to " + node.describe());
                }

                RosterNode shownGroup;
                if ((shownGroup = entry.getGroup()) == node)
                {
                    System.out.println("Adding contact " + entry.describe() + " to group " + node.describe());
                    ListEntry shown = node.addMember(entry);
                    shown.refresh();
                    if (contactList != null)
                    {
                        contactList.updateContact(shown);
                        shownGroup = findGroupByName(node.name);
                        contactList.updateGroup(shownGroup);
                    }
                }
                else
                {
                    if (contactList != null)
                    {
                        contactList.updateContact(entry);
                    }
                }

                RosterNode forced;
                if ((forced = findForcedGroup(entry)) != null)
                {
                    System.out.println("onUpdateGroup: soft move by stored group data to " + forced.describe());
                    moveContact(entry, forced);
                }
            }
            else
            {
                System.err.println("Contact not found " + contact.describe());
            }
        }
    }

    /**
     * If another ring already has the new name, the node moves into it. If not and the node was
     * alone, it is renamed in place; otherwise it splits into a ring of its own. When the renamed
     * node headed its old ring, the rest of that ring takes its place in groups. For example,
     * renaming the service-1 node of ring A to B, where no B exists, clears its item, rebuilds
     * both and adds it to groups.
     */
    public final void renameGroup(RosterNode group, String newName)
    {
        RosterNode head;
        RosterNode named;
        head = findGroupByName(group.name);

        if (head == null)
        {
            return;
        }

        named = findGroupByName(newName);

        RosterNode rest;

        rest = group.unlink();

        RosterNode oldCopy = null;

        if (named != null)
        {
            oldCopy = group.copy();
            named.insertAfter(group);
            group.setName(newName);
            named.rebuild(contacts);
            if (head == group)
            {
                groups.removeElement(group);
                if (rest != null)
                {
                    groups.addElement(rest);
                    rest.rebuild(contacts);
                }
            }
            else
            {
                if (rest != null)
                {
                    rest.rebuild(contacts);
                }
            }
        }
        else
        {
            if (rest == null)
            {
                group.setName(newName);
            }
            else
            {
                oldCopy = group.copy();
                group.item = null;
                group.setName(newName);
                rest.rebuild(contacts);
                group.rebuild(contacts);
                if (group == head)
                {
                    groups.addElement(rest);
                }
                else
                {
                    groups.addElement(group);
                }
            }
        }
        // The screen update follows the same cases: a plain rename updates one group, a merge
        // removes the old entry, a split updates the rest, and a new name adds the group.
        if (contactList != null)
        {
            if (rest == null && named == null)
            {
                contactList.updateGroup(group);
                return;
            }
            if (rest == null)
            {
                contactList.removeGroup(oldCopy != null? oldCopy: group);
            }
            else
            {
                contactList.updateGroup(rest);
            }

            if (named == null)
            {
                contactList.addGroup(group);
            }
        }
    }

    /**
     * Entries whose native group is this node are unlinked, and the head in contacts is replaced
     * by the rest of the ring when needed. The node then leaves its ring: as the last node it is
     * removed entirely, otherwise the remaining ring is rebuilt and the group stays listed.
     */
    public final void dissolveGroup(RosterNode group)
    {
        RosterNode node;

        if ((node = findEquivalentGroup(group)) != null)
        {
            System.out.println("Removing group: " + node.describe());
            ItemIterator iterator = node.item.members.iterator();
            Vector entries = new Vector();
            while (iterator != null && iterator.hasMore())
            {
                ListEntry entry;
                ListEntry first = entry = (ListEntry)iterator.next();

                do
                    if (entry.nativeGroup == node)
                    {
                        entries.addElement(entry);
                    }
                while ((entry = entry.next) != first);

                for (int i = 0; i < entries.size(); i++)
                {
                    ListEntry member = (ListEntry)entries.elementAt(i);
                    ListEntry ring = findContact(member.subscription);
                    ListEntry rest = member.unlink();
                    if (member == ring)
                    {
                        contacts.removeElement(member);
                        if (rest != null)
                        {
                            contacts.addElement(rest);
                        }
                    }
                }

            }

            RosterNode rest;
            if ((rest = node.unlink()) == null)
            {
                groups.removeElement(node);
                if (contactList != null)
                {
                    contactList.removeGroup(node);
                }
            }
            else
            {
                RosterNode head;
                (head = findGroupByName(node.name)).rebuild(contacts);
                if (contactList != null)
                {
                    contactList.updateGroup(head);
                }
                System.out.println("The group stays");
            }

        }
    }

    /**
     * Registers a message for status tracking and starts the 500 ms status timer if none is
     * running.
     */
    public final void addMessage(MessageItem message, Conversation conversation)
    {
        messagesById.put(message.messageId, message);
        handleMessage(conversation, null, message);

        if (statusTimer == null)
        {
            statusTimer = new Timer();
            statusTimerTask = new TimerAction((byte)6, null);
            statusTimer.scheduleAtFixedRate(statusTimerTask, 500L, 500L);
        }
    }

    /**
     * Unknown ids are logged and ignored. Status 0 restarts the timer if needed, and statuses 1
     * and 2 end tracking by removing the id.
     */
    public final void setMessageStatus(String messageId, byte newStatus)
    {
        MessageItem message;
        if ((message = (MessageItem)messagesById.get(messageId)) == null)
        {
            System.out.println("Message id " + messageId + " not found");
            return;
        }

        System.out.println("Message id " + messageId + " changing status to " + newStatus);
        if (newStatus == 0 && statusTimer == null)
        {
            statusTimer = new Timer();
            statusTimerTask = new TimerAction((byte)6, null);
            statusTimer.scheduleAtFixedRate(statusTimerTask, 500L, 500L);
        }

        message.status = newStatus;
        message.resetLayout();

        if (newStatus == 1 || newStatus == 2)
            messagesById.remove(messageId);

        if (chatTabs != null)
            chatTabs.repaintActive();

    }

    /**
     * If no conversation exists yet, a message without a sender cannot be placed and is marked
     * with status 2; with a sender, addParticipant creates or adopts a conversation first.
     */
    public final void deliverMessage(ProtocolChunk conversationId, int serviceIndex, ListEntry sender, MessageItem message)
    {
        Conversation conversation;
        if ((conversation = findConversation(conversationId, serviceIndex)) == null)
        {
            if (sender == null)
            {
                setMessageStatus(message.messageId, (byte)2);
                return;
            }
            else
            {
                addParticipant(conversationId, sender);
            }

            conversation = findConversation(conversationId, serviceIndex);
        }
        handleMessage(conversation, sender, message);
    }

    /**
     * Drops incoming messages already in the conversation, creates the active chats group if
     * needed, records the message on the sender's subscription and refreshes every ring member. An
     * incoming message with status 50 triggers vibration, sound and backlight as configured,
     * unless silent mode is on. For outgoing messages not in status 3, a known id updates the
     * stored message instead of adding a second one.
     */
    public final void handleMessage(Conversation conversation, ListEntry sender, MessageItem message)
    {
        if (message.incoming)
        {
            if (conversation.containsMessage(message))
            {
                return;
            }
            ListEntry participant = conversation.findParticipant(sender);
            message.sender = participant;
            updateTicker(message);
            System.out.println("Receiving incoming message from " + participant.displayName);
        }
        else
        {
            System.out.println("Receiving outgoing message for " + conversation.participantNames());
        }

        if (activeChatsGroup == null)
        {
            activeChatsGroup = new RosterNode(null, (byte)-2, -1);
            activeChatsGroup.setName("Active Chats");
            activeChatsGroup.item.priority = 10;
            activeChatsGroup.init();

            if (contactList != null)
            {
                contactList.addGroup(activeChatsGroup);
            }
        }

        ListEntry from = null;
        if (sender == null)
        {
            from = conversation.getSingleParticipant();
        }
        else
        {
            ListEntry ring;
            if ((ring = findContact(sender.subscription)) != null)
            {
                if ((from = ring.findSameService(sender)) != null)
                {
                    from.subscription.addMessage(message);

                    ListEntry entry;
                    entry = from;
                    do
                    {
                        entry.refresh();
                        if (contactList != null)
                        {
                            contactList.updateContact(entry);
                        }
                        entry = entry.next;
                    } while (from != entry);
                }
            }
        }

        boolean isNew = true;
        byte oldStatus = -1;

        if (message.incoming)
        {
            message.sender = from;
            if (message.status == 50)
            {
                if (!silentMode)
                {
                    if (vibrateEnabled)
                        display.vibrate(1000);

                    if (player == null)
                    {
                        AlertType.INFO.playSound(display);
                    }
                    else
                    {
                        try
                        {
                            // With cycleSound off, stopSound is set before playing, so
                            // playerUpdate does not restart the sound at its end.
                            stopSound = !cycleSound;
                            if (player.getState() == Player.PREFETCHED)
                            {
                                player.start();
                            }
                        }
                        catch (MediaException e)
                        {
                        }
                        catch (IllegalStateException e)
                        {
                        }
                    }
                }
                if (flashBacklight)
                {
                    display.flashBacklight(3000);
                }
            }
        }
        else
        if (message.status != 3)
        {
            // A repeat of a tracked outgoing message copies its status and time into the stored
            // one; oldStatus lets the chat view redraw the change, and final statuses 1 and 2 end
            // tracking.
            MessageItem known;
            if ((known = (MessageItem)messagesById.get(message.messageId)) == null)
            {
                messagesById.put(message.messageId, message);
            }
            else
            {
                oldStatus = known.status;
                known.status = message.status;
                known.timestamp = message.timestamp;
                known.resetLayout();
                isNew = false;
                message = known;
                if (known.status == 1 || known.status == 2)
                {
                    messagesById.remove(known.messageId);
                }
            }
        }

        if (isNew)
        {
            conversation.addMessage(message);
        }

        if (chatTabs != null)
        {
            if (isNew)
            {
                chatTabs.addMessage(conversation, message);
            }
            else
            {
                chatTabs.updateMessage(conversation, message, oldStatus);
            }
        }

        // A conversation joins the active chats group only once; the group is then redrawn.
        if (activeChatsGroup.findConversation(conversation) == null)
        {
            activeChatsGroup.addConversation(conversation);
        }
        if (contactList != null)
        {
            contactList.updateGroup(activeChatsGroup);
        }

    }
    /**
     * A conversation created locally with no id, as ensureConversation does, directly with this
     * contact takes the server's id. Otherwise the contact joins the conversation for that id; a
     * contact unknown to the roster is added first.
     */
    public final void addParticipant(ProtocolChunk conversationId, ListEntry contact)
    {
        System.out.println("Add participant " + contact.describe() + " to conversation " + new String(conversationId.data));


        Conversation unowned;
        if ((unowned = findConversationWithoutId(contact)) == null)
        {
            Conversation conversation;
            if ((conversation = getOrCreateConversation(conversationId, contact.serviceIndex)).findParticipant(contact) != null)
            {
                return;
            }
            ListEntry ring = findContact(contact.subscription);
            ListEntry entry = null;
            if (ring != null)
                entry = ring.findSameService(contact);
            if (entry == null)
            {
                addContact(contact);
                entry = contact;
            }

            conversation.addParticipant(entry);
            return;
        }

        unowned.setConversationId(conversationId);
    }

    /**
     * belongsTo decides the match on both the conversation id and the service index.
     */
    public final Conversation findConversation(ProtocolChunk conversationId, int serviceIndex)
    {
        for (int j = 0; j < conversations.size(); j++)
        {
            Conversation conversation;

            if ((conversation = (Conversation)conversations.elementAt(j)).belongsTo(conversationId, serviceIndex))
            {
                return conversation;
            }
        }

        return null;
    }

    public final Conversation getOrCreateConversation(ProtocolChunk conversationId, int serviceIndex)
    {
        Conversation conversation;

        if ((conversation = findConversation(conversationId, serviceIndex)) == null)
        {
            conversation = new Conversation(conversationId, serviceIndex);
            conversations.addElement(conversation);
        }

        return conversation;
    }

    public final Conversation conversationContaining(ListEntry contact)
    {
        for (int i = 0; i < conversations.size(); i++)
        {
            Conversation conversation;

            if ((conversation = (Conversation)conversations.elementAt(i)).isDirectWith(contact))
            {
                return conversation;
            }
        }

        return null;
    }


    public final Conversation findConversationWithoutId(ListEntry contact)
    {
        for (int i = 0; i < conversations.size(); i++)
        {

            Conversation conversation;
            if ((conversation = (Conversation)conversations.elementAt(i)).hasNoId() && conversation.isDirectWith(contact))
            {
                return conversation;
            }
        }

        return null;
    }

    /**
     * Reuses the direct conversation with this contact or starts one with no id, which
     * addParticipant can later fill in.
     */
    public final Conversation ensureConversation(ListEntry contact)
    {
        Conversation conversation;

        if ((conversation = conversationContaining(contact)) == null)
        {
            conversation = new Conversation(null, contact.serviceIndex);
            conversation.addParticipant(contact);
            conversations.addElement(conversation);
        }
        return conversation;
    }

    /**
     * Stored service choices are loaded first, so accounts with a requested presence start ticked.
     * Each account remembers its position in the ChoiceGroup so updateServiceSelection can read
     * its tick.
     */
    public final void showGoOnline()
    {
        goOnlineForm = new Form("Go Online");
        goOnlineForm.addCommand(connectCommand);
        goOnlineForm.addCommand(exitCommand);
        goOnlineForm.setCommandListener(this);
        serviceChoices = new ChoiceGroup("Select Services", ChoiceGroup.MULTIPLE);
        loadServices();
        java.util.Enumeration enumeration = services.elements();

        while (enumeration.hasMoreElements())
        {
            Account account = (Account)enumeration.nextElement();
            int index;

            index = serviceChoices.append(account.name, null);
            if (account.requestedPresence != 0)
            {
                serviceChoices.setSelectedIndex(index, true);
            }
            account.choiceIndex = index;
        }

        goOnlineForm.append(serviceChoices);
        screenManager.show(goOnlineForm);
    }

    /**
     * For an existing account needing registration: Skip is offered so the user can move on to the
     * next pending service.
     */
    public final void showRegister(Account account)
    {
        registerScreen = new AccountForm(account);
        registerCommand = new Command("Register", Command.SCREEN, 1);
        registerScreen.addCommand(registerCommand);
        registerScreen.addCommand(backCommand);
        registerScreen.addCommand(skipCommand);
        registerScreen.setCommandListener(this);
        screenManager.enqueue(registerScreen);
    }

    /**
     * A new registration with no account given, and no Skip.
     */
    public final void showRegisterNew()
    {
        registerScreen = new AccountForm();
        registerCommand = new Command("Register", Command.SCREEN, 1);
        registerScreen.addCommand(registerCommand);
        registerScreen.addCommand(backCommand);
        registerScreen.setCommandListener(this);
        screenManager.enqueue(registerScreen);
    }

    /**
     * Disables the account locally before the type 17 request is queued. contactList must already
     * exist here.
     */
    public final void deleteService(int serviceIndex)
    {
        disableService(getService(serviceIndex));
        contactList.rebuildStatusMenu();
        queueRequest(new ContactEntry(17, serviceIndex));
    }

    /**
     * Queues a presence-0 request of type 3 for each account with nonzero state and enters state 9
     * on the first. The service choices are saved either way, and the return value tells
     * requestExit whether it must wait for logoff.
     */
    public final boolean logoffAll()
    {
        java.util.Enumeration enumeration = activeServiceIndices().elements();

        boolean loggingOff = false;

        while (enumeration.hasMoreElements())
        {
            if (!loggingOff)
            {
                setStatusText("logging off");
                connectionState = 9;
                loggingOff = true;
            }

            ContactEntry request;
            Account account = getService(((Integer)enumeration.nextElement()).intValue());
            request = new ContactEntry(3, account.index, 0);
            queueRequest(request);
        }

        saveServices();

        return loggingOff;
    }

    /**
     * Ticked accounts that isRemoved are queued for registration and switch to state 8; the other
     * ticked ones go to activeServices. Unticked accounts get requested presence 0, so
     * saveServices will leave them out.
     */
    public final void updateServiceSelection()
    {
        boolean selected[] = new boolean[serviceChoices.size()];
        serviceChoices.getSelectedFlags(selected);

        if (activeServices == null)
        {
            activeServices = new Vector();
        }
        else
        {
            activeServices.removeAllElements();
        }

        pendingRegistrations = null;

        for (int i = 0; i < services.size(); i++)
        {
            Account account;
            if (selected[(account = (Account)services.elementAt(i)).choiceIndex])
            {

                if (account.isRemoved())
                {
                    if (pendingRegistrations == null)
                    {
                        pendingRegistrations = new Vector();
                    }
                    pendingRegistrations.addElement(account);
                    connectionState = 8;
                }
                else
                {
                    activeServices.addElement(account);
                }
            }
            else
            {
                account.requestedPresence = 0;
            }
        }

        proceedToConnect();
    }

    /**
     * Does nothing while exiting or logging off. With nothing left to register it enters state 3,
     * sends each selected account its requested presence, with 1 when none was stored, clears
     * autoAway and shows the list. Otherwise it shows the register screen for the first pending
     * account.
     */
    private void proceedToConnect()
    {
        if (connectionState == 7 || connectionState == 9)
        {
            return;
        }
        if (pendingRegistrations == null || pendingRegistrations.isEmpty())
        {
            connectionState = 3;
            java.util.Enumeration enumeration = activeServices.elements();
            while (enumeration.hasMoreElements())
            {
                Account account;
                if ((account = (Account)enumeration.nextElement()).requestedPresence == 0)
                {
                    account.requestedPresence = 1;
                }
                ContactEntry request;
                request = new ContactEntry(3, account.index, account.requestedPresence);
                account.autoAway = false;
                queueRequest(request);
            }
            activeServices = null;
            RequestDispatcher.startPolling();
            showContactList();
            return;
        }

        registeringService = (Account)pendingRegistrations.elementAt(0);
        pendingRegistrations.removeElementAt(0);
        AlertForm alert;
        (alert = new AlertForm("The " + Account.getProtocolName(registeringService.protocol) + " has to be registered. Please register your account.", AlertType.INFO)).addCommand(dismissCommand);
        alert.setSchedule(3000, new TimerAction((byte)2, alert));
        screenManager.enqueue(alert);
        showRegister(registeringService);
    }

    /**
     * Each record is a UTF key followed by its value; unknown keys are skipped. On any exception
     * the store is closed and false is returned, with the fields read so far kept.
     */
    public final boolean loadAccount()
    {
        try
        {
            recordStore = RecordStore.openRecordStore("am_db", true);
            RecordEnumeration records = recordStore.enumerateRecords(null, null, false);

            while (records.hasNextElement())
            {
                ByteArrayInputStream bytes = new ByteArrayInputStream(records.nextRecord());
                DataInputStream in;
                String key;
                if ((key = (in = new DataInputStream(bytes)).readUTF()).equals("LGN"))
                {
                    login = in.readUTF();
                }
                else if (key.equals("PWD"))
                {
                    password = in.readUTF();
                }
            }

            recordStore.closeRecordStore();
            return true;
        }
        catch (Exception exception)
        {
        }
        try
        {
            recordStore.closeRecordStore();
        }
        catch (Exception ignored)
        {
        }
        return false;
    }

    /**
     * The FL record is a bit set. Bits only switch options on, or off for the inverted ones such
     * as push and sound cycling, so options absent from the store keep their current values. The
     * font is rebuilt only when a size record was read; face and style default to the current
     * font.
     */
    public final boolean loadSettings()
    {
        int size = -1;
        int face = font.getFace();
        int style = font.getStyle();
        try
        {
            recordStore = RecordStore.openRecordStore("am_db2", true);
            RecordEnumeration records = recordStore.enumerateRecords(null, null, false);

            while (records.hasNextElement())
            {
                ByteArrayInputStream bytes = new ByteArrayInputStream(records.nextRecord());
                DataInputStream in;
                String key;
                if ((key = (in = new DataInputStream(bytes)).readUTF()).equals("FS"))
                {
                    size = in.readInt();
                }
                else if (key.equals("FF"))
                {
                    face = in.readInt();
                }
                else if (key.equals("FT"))
                {
                    style = in.readInt();
                }
                else if (key.equals("MNP"))
                {
                    minUpdateInterval = in.readInt();
                }
                else if (key.equals("MXP"))
                {
                    maxUpdateInterval = in.readInt();
                }
                else if (key.equals("AAW"))
                {
                    autoAwayMinutes = in.readInt();
                }
                else if (key.equals("ANA"))
                {
                    autoNaMinutes = in.readInt();
                }
                else if (key.equals("VOL"))
                {
                    volumeLevel = in.readInt();
                }
                else if (key.equals("TOF"))
                {
                    timeOffset = in.readInt();
                }
                else if (key.equals("CHS"))
                {
                    charset = in.readUTF();
                }
                else if (key.equals("FL"))
                {
                    int flags;
                    if (((flags = in.readInt()) & 1) != 0)
                    {
                        fullScreen = true;
                    }
                    if ((flags & 2) != 0)
                    {
                        hideOfflineContacts = true;
                    }
                    if ((flags & 4) != 0)
                    {
                        hideEmptyGroups = true;
                    }
                    if ((flags & 8) != 0)
                    {
                        flatList = true;
                    }
                    if ((flags & 0x10) != 0)
                    {
                        pushEnabled = false;
                    }
                    if ((flags & 0x20) != 0)
                    {
                        vibrateEnabled = true;
                    }
                    if ((flags & 0x40) != 0)
                    {
                        cycleSound = false;
                    }
                    if ((flags & 0x80) != 0)
                    {
                        flashBacklight = true;
                    }
                    if ((flags & 0x100) != 0)
                    {
                        showClock = true;
                    }
                    if ((flags & 0x200) != 0)
                    {
                        silentMode = true;
                    }
                }
            }

            recordStore.closeRecordStore();
        }
        catch (Exception exception)
        {
            try
            {
                recordStore.closeRecordStore();
            }
            catch (Exception ignored)
            {
            }

            return false;
        }

        if (size != -1)
        {
            font = Font.getFont(face, style, size);
        }
        return true;
    }


    /**
     * Each SVC record holds an account name and its requested presence. Names are matched only
     * against accounts that are neither paused nor removed; other records are ignored.
     */
    public final boolean loadServices()
    {
        try
        {
            recordStore = RecordStore.openRecordStore("am_db3", true);
            RecordEnumeration records = recordStore.enumerateRecords(null, null, false);

            while (records.hasNextElement())
            {
                ByteArrayInputStream bytes = new ByteArrayInputStream(records.nextRecord());
                DataInputStream in;
                String key;
                if ((key = (in = new DataInputStream(bytes)).readUTF()).equals("SVC"))
                {
                    String name = in.readUTF();
                    int flags = in.readInt();
                    Account account;
                    if ((account = findServiceByName(name)) != null)
                    {
                        account.requestedPresence = (byte)flags;
                    }
                }
            }

           recordStore.closeRecordStore();
            return true;
        }
        catch (Exception exception)
        {
        }
        try
        {
            recordStore.closeRecordStore();
        }
        catch (Exception ignored)
        {
        }

        return false;
    }

    /**
     * The whole store is deleted and rewritten, so each key appears in one record only.
     */
    public final boolean saveAccount()
    {
        try
        {
            RecordStore.deleteRecordStore("am_db");
            recordStore = RecordStore.openRecordStore("am_db", true);

            writeStringRecord("LGN", login, recordStore);
            writeStringRecord("PWD", password, recordStore);
            recordStore.closeRecordStore();

            return true;
        }
        catch (Exception exception)
        {
        }
        try
        {
            recordStore.closeRecordStore();

        }
        catch (Exception ignored)
        {
        }

        return false;
    }


    /**
     * Flags pack the boolean options into one int. For example, full screen with silent mode gives
     * 0x1 | 0x200 = 0x201; loadSettings reads the same bits.
     */
    public final boolean saveSettings()
    {
        try
        {
            RecordStore.deleteRecordStore("am_db2");
            recordStore = RecordStore.openRecordStore("am_db2", true);
            writeIntRecord("FS", font.getSize(), recordStore);
            writeIntRecord("FF", font.getFace(), recordStore);
            writeIntRecord("FT", font.getStyle(), recordStore);
            writeIntRecord("MNP", minUpdateInterval, recordStore);
            writeIntRecord("MXP", maxUpdateInterval, recordStore);
            writeIntRecord("AAW", autoAwayMinutes, recordStore);
            writeIntRecord("ANA", autoNaMinutes, recordStore);
            writeIntRecord("VOL", volumeLevel, recordStore);
            writeStringRecord("CHS", charset, recordStore);
            writeIntRecord("TOF", timeOffset, recordStore);
            int flags = 0;

            if (fullScreen)
            {
                flags = 1;
            }
            if (hideOfflineContacts)
            {
                flags |= 2;
            }
            if (hideEmptyGroups)
            {
                flags |= 4;
            }
            if (flatList)
            {
                flags |= 8;
            }
            if (!pushEnabled)
            {
                flags |= 0x10;
            }
            if (vibrateEnabled)
            {
                flags |= 0x20;
            }
            if (!cycleSound)
            {
                flags |= 0x40;
            }
            if (flashBacklight)
            {
                flags |= 0x80;
            }
            if (showClock)
            {
                flags |= 0x100;
            }
            if (silentMode)
            {
                flags |= 0x200;
            }
            writeIntRecord("FL", flags, recordStore);
           recordStore.closeRecordStore();
            return true;
        }
        catch (Exception exception)
        {
        }
        try
        {
            recordStore.closeRecordStore();

        }
        catch (Exception ignored)
        {
        }

        return false;
    }
    /**
     * Only accounts with a nonzero requested presence are written, so the next showGoOnline ticks
     * exactly those.
     */
    public final boolean saveServices()
    {
        try
        {
            RecordStore.deleteRecordStore("am_db3");
            recordStore = RecordStore.openRecordStore("am_db3", true);
            synchronized (services)
            {
               Account account;
                java.util.Enumeration enumeration = services.elements();

                while (enumeration.hasMoreElements())
                {
                    if ((account = (Account)enumeration.nextElement()).requestedPresence != 0)
                    {
                        writeStringIntRecord("SVC", account.name, account.requestedPresence, recordStore);
                    }
                }
            }
           recordStore.closeRecordStore();
            return true;
        }
        catch (Exception exception)
        {
        }
        try
        {
            recordStore.closeRecordStore();
        }
        catch (Exception ignored)
        {
        }

        return false;
    }
    /**
     * Record layout: a UTF key, then a UTF value; the loaders read records in the same order.
     */
    public static void writeStringRecord(String key, String value, RecordStore store) throws IOException,
            RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out;
        (out = new DataOutputStream(bytes)).writeUTF(key);
        out.writeUTF(value);
        byte data[] = bytes.toByteArray();
        store.addRecord(data, 0, data.length);
    }

    /**
     * Record layout: a UTF key, then a four-byte int.
     */
    public static void writeIntRecord(String key, int value, RecordStore store) throws IOException,
            RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out;
        (out = new DataOutputStream(bytes)).writeUTF(key);
        out.writeInt(value);
        byte data[] = bytes.toByteArray();
        store.addRecord(data, 0, data.length);
    }

    /**
     * Record layout: a UTF key, a UTF text and an int, as loadServices reads them.
     */
    public static void writeStringIntRecord(String key, String text, int value, RecordStore store) throws IOException,
            RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out;
        (out = new DataOutputStream(bytes)).writeUTF(key);
        out.writeUTF(text);
        out.writeInt(value);
        byte data[] = bytes.toByteArray();
        store.addRecord(data, 0, data.length);
    }

    /**
     * True when every account is paused or removed, including when the list is empty.
     */
    public final boolean noActiveServices()
    {
        synchronized (services)
        {
            Account account;
            for (int i = 0; i < services.size(); i++)
            {
                if (!(account = (Account)services.elementAt(i)).paused && !account.isRemoved())
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Counts the accounts that are neither paused nor removed, the same test noActiveServices
     * uses.
     */
    public final int countActiveServices()
    {
        int count = 0;
        synchronized (services)
        {
            Account account;
            for (int j = 0; j < services.size(); j++)
            {
                if (!(account = (Account)services.elementAt(j)).paused && !account.isRemoved())
                {
                    count++;
                }
            }
        }
        return count;
    }
    /**
     * Index -1 means the first account that is neither paused nor removed, and throws a
     * RuntimeException when there is none. Any other index is looked up directly in services.
     */
    public final Account getService(int index)
    {
        if (index == -1)
        {
            synchronized (services)
            {
                if (noActiveServices())
                {
                    throw new RuntimeException("No service at index " + index);
                }
                Account account;
                for (int j = 0; j < services.size(); j++)
                {
                    if (!(account = (Account)services.elementAt(j)).paused && !account.isRemoved())
                    {
                        return account;
                    }
                }
            }
            return null;
        }
        else
        {
            return (Account)services.elementAt(index);
        }
    }

    /**
     * Compares the account's key byte by byte against the start of the argument, so the argument
     * must be at least as long as each account key. Returns the first match or -1.
     */
    public final int findServiceByKey(byte key[])
    {
        for (int i = 0; i < services.size(); i++)
        {
            Account account;

           byte serviceKey[] = (account = (Account)services.elementAt(i)).key;
            int j;
            for (j = 0; j < serviceKey.length && serviceKey[j] == key[j]; j++)
                ;
            if (j == serviceKey.length)
            {
                return i;
            }
        }

        return -1;
    }

    public final int indexOfHexKey(String hexKey)
    {
        for (int i = 0; i < services.size(); i++)
        {
            Account account;
            if ((account = (Account)services.elementAt(i)).getHexKey().equals(hexKey))
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Paused and removed accounts are never returned, even if the name matches.
     */
    public final Account findServiceByName(String name)
    {
        synchronized (services)
        {
            Account account;
            for (int j = 0; j < services.size(); j++)
            {
                if (!(account = (Account)services.elementAt(j)).paused && !account.isRemoved())
                {
                    if (account.name.equals(name))
                    {
                        return account;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A null request is ignored. The dispatcher is created and started on first use, and every
     * later request goes to that same object.
     */
    public final void queueRequest(ContactEntry request)
    {
        if (request == null)
        {
            return;
        }
        if (dispatcher == null)
        {
            dispatcher = new RequestDispatcher();
            dispatcher.start();
        }
        dispatcher.enqueue(request);
    }

    /**
     * Detaches the conversation, closes its window and returns to the contact list as root.
     */
    public final void closeChat(ChatCanvas chat)
    {
        if (chatTabs != null)
        {
            chat.conversation.detach();
            chatTabs.closeWindow(chat);
            screenManager.setRoot(contactList);
        }
    }
    public final void showConversation(Conversation conversation)
    {
        if (chatTabs != null)
        {
            screenManager.setRoot(chatTabs.openWindow(conversation));
        }
    }

    public final void showPreviousWindow()
    {
        if (chatTabs != null)
        {
            screenManager.setRoot(chatTabs.previousWindow());
        }
    }

    public final void showNextWindow()
    {
        if (chatTabs != null)
        {
            screenManager.setRoot(chatTabs.nextWindow());
        }
    }

    public final void showWindow(int index)
    {
        if (chatTabs != null)
        {
            screenManager.setRoot(chatTabs.selectWindow(index));
        }
    }

    public final AnchoredImage getIcon(String key)
    {
        return (AnchoredImage)iconRegions.get(key);
    }

    /**
     * The smiley sheet holds five 16-pixel cells per row. For example, index 7 gives row 1 and
     * column 2, so offsets 32 and 16.
     */
    public final AnchoredImage getEmoticonRegion(int index)
    {
        int row = index / 5;
        int column = index % 5;
        return new AnchoredImage(smileysImage, column * 16, row * 16, 16, 16);
    }

    /**
     * Uses the same p-plus-two-digits keys built in the constructor; a key outside that grid
     * returns null.
     */
    public final AnchoredImage getPresenceIcon(byte protocol, byte presence)
    {
        return (AnchoredImage)iconRegions.get("p" + protocol + presence);
    }

    public final void showRenameContact(ListEntry contact, RosterNode group)
    {
        renameContactForm = new ProgressForm("Rename Contact");
        TextField nameField = new TextField("Username", contact.displayName, 20, TextField.NON_PREDICTIVE);
        renameContactForm.append(nameField);
        renameContactForm.addCommand(okCommand);
        renameContactForm.addCommand(backCommand);
        renameContactForm.setCommandListener(this);
        targetContact = contact;
        targetGroup = group;
        screenManager.enqueue(renameContactForm);
    }

    /**
     * The destination choices leave out the current group's name, and choiceValues keeps the names
     * in the same order.
     */
    public final void showMoveContact(ListEntry contact, RosterNode group)
    {
        moveContactForm = new ProgressForm("Move Contact");

        StringItem contactItem = new StringItem("Contact", contact.displayName);

        StringItem fromItem;
        fromItem = new StringItem("From", group != null ? group.name : "");

        ChoiceGroup choices = new ChoiceGroup("To", ChoiceGroup.EXCLUSIVE);

        choiceValues = new Vector();

        for (int i = 0; i < groups.size(); i++)
        {
            RosterNode other = (RosterNode)groups.elementAt(i);

            if (group == null || !other.nameEquals(group.name))
            {
                choices.append(other.name, null);
                choiceValues.addElement(other.name);
            }
        }

        fromItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
        moveContactForm.append(contactItem);
        moveContactForm.append(fromItem);
        moveContactForm.append(choices);

        moveContactForm.addCommand(okCommand);
        moveContactForm.addCommand(backCommand);
        moveContactForm.setCommandListener(this);

        targetContact = contact;
        targetGroup = group;

        screenManager.enqueue(moveContactForm);
    }
    public final void showRenameGroup(RosterNode group)
    {
        renameGroupForm = new ProgressForm("Rename Group");

        TextField nameField = new TextField("Name", group.name, 20, TextField.NON_PREDICTIVE);

        renameGroupForm.append(nameField);
        renameGroupForm.addCommand(okCommand);
        renameGroupForm.addCommand(backCommand);
        renameGroupForm.setCommandListener(this);

        targetGroup = group;

        screenManager.enqueue(renameGroupForm);
    }
    /**
     * Lists only accounts whose state is 2, with their indexes in choiceValues. With exactly one
     * listed it is ticked for the user.
     */
    public final void showAddGroup()
    {
        addGroupForm = new ProgressForm("Add Group");

        TextField nameField = new TextField("Name", "", 20, TextField.NON_PREDICTIVE);
        addGroupForm.append(nameField);

        ChoiceGroup choices = new ChoiceGroup("Service", ChoiceGroup.MULTIPLE);
        choiceValues = new Vector();

        for (int i = 0; i < services.size(); i++)
        {
            Account account;
            if ((account = (Account)services.elementAt(i)).state == 2)
            {
                choices.append(account.name, null);
                choiceValues.addElement(new Integer(account.index));
            }
        }

        addGroupForm.append(choices);

        if (choices.size() == 1)
        {
            choices.setSelectedIndex(0, true);
        }

        addGroupForm.append(new StringItem(null, "Leave Service blank to add a pure merge group"));
        addGroupForm.addCommand(okCommand);

        addGroupForm.addCommand(backCommand);
        addGroupForm.setCommandListener(this);

        screenManager.enqueue(addGroupForm);
    }

    public final void showAddContact(ListEntry contact)
    {
        addContactForm = new AddContactForm(contact);
        addContactForm.addCommand(okCommand);
        addContactForm.addCommand(backCommand);
        addContactForm.setCommandListener(this);
        screenManager.enqueue(addContactForm);
    }

    /**
     * Redraws every entry of the ring that contains this contact.
     */
    public final void refreshContact(ListEntry contact)
    {
        if (contactList != null)
        {
            ListEntry entry = contact;

            do
            {
                contactList.updateContact(entry);
            }
            while ((entry = entry.next) != contact);
        }
    }

    /**
     * The log line may throw while reading the id; that is ignored so the result still reaches the
     * dispatcher.
     */
    public final void onPendingResult(Account account, ProtocolChunk idChunk, short result)
    {
        try
        {
            System.out.println("Pending request " + idChunk.readStateId() + " result = " + result);
        }
        catch (Exception exception)
        {
        }
        if (dispatcher != null)
        {
            dispatcher.handleResponse(account, idChunk, result);
        }
    }

    /**
     * With no failures the dialog closes and every dialog reference is cleared. After a failure
     * the progress form is redrawn and given Back, so the user can read the result before leaving.
     */
    public final synchronized void releaseDialog(RequestTracker batch)
    {
        if (batch.failed == 0)
        {
            if (batch.form != null)
            {
                screenManager.remove(batch.form);
            }
            renameContactForm = null;
            renameGroupForm = null;
            moveContactForm = null;
            removeContactForm = null;
            addGroupForm = null;
            registerScreen = null;
        }
        else if (batch.form instanceof ProgressForm)
        {
            ((ProgressForm)batch.form).showProgress(batch);
            batch.form.addCommand(backCommand);
        }
    }

    public final void repaintContactList()
    {
        if (contactList != null)
        {
            contactList.repaint();
        }
    }

    /**
     * Accounts whose state is 2 and that are not paused, as Integer objects so callers can remove
     * each one after use.
     */
    public final Vector onlineServiceIndices()
    {
        Vector indices = new Vector();
        for (int i = 0; i < services.size(); i++)
        {
            Account account;
            if ((account = (Account)services.elementAt(i)).state == 2 && !account.paused)
            {
                indices.addElement(new Integer(i));
            }
        }
        return indices;
    }

    /**
     * Every account whose state is nonzero, paused or not.
     */
    public final Vector activeServiceIndices()
    {
        Vector indices = new Vector();
        for (int i = 0; i < services.size(); i++)
        {
            Account account;
            if ((account = (Account)services.elementAt(i)).state != 0)
            {
                indices.addElement(new Integer(i));
            }
        }
        return indices;
    }

    /**
     * Returns the stored Integer itself, so passing it to removeElement removes that very element.
     */
    public static Integer indexOfServiceIndex(Vector indices, int index)
    {
        for (int j = 0; j < indices.size(); j++)
        {
            Integer found;
            if ((found = (Integer)indices.elementAt(j)).intValue() == index)
            {
                return found;
            }
        }
        return null;
    }

    /**
     * Strips the group locally first: conversations are removed, softcopies unlinked and soft
     * moves undone. The active chats group ends there. Otherwise each node with a service index of
     * 0 or more gets one type 8 request per online service, and when every node is local the group
     * is dissolved at once.
     */
    public final void deleteGroup(RosterNode group)
    {
        ItemIterator it = group.item.members.iterator();
        while (it != null && it.hasMore())
        {
            TextItem item;
            if ((item = it.next()) instanceof Conversation)
            {
                group.removeConversation((Conversation)item);
                continue;
            }
            ListEntry entry;
            ListEntry first = entry = (ListEntry)item;
            do
            {
                if (entry.softcopy)
                {
                    group.removeMember(entry);
                    entry = entry.unlink();
                }
                else
                {
                    clearSoftMove(entry, group);
                    entry = entry.next;
                }
            }
            while (entry != first && entry != null);
        }

        if (group == activeChatsGroup)
        {
            if (contactList != null)
            {
                contactList.removeGroup(group);
            }
            activeChatsGroup = null;
            return;
        }

        if (contactList != null)
        {
            contactList.updateGroup(group);
        }

        RequestTracker batch = new RequestTracker(null);
        Vector indices = onlineServiceIndices();
        RosterNode node = group;
        boolean localOnly = true;
        do
        {
            if (node.serviceIndex >= 0)
            {
                localOnly = false;
                Integer index;
                if ((index = indexOfServiceIndex(indices, node.serviceIndex)) != null)
                {
                    System.out.println("Doing a native remove group call for " + node.describe());
                    ContactEntry request = new ContactEntry(8, node.serviceIndex, node, null);
                    indices.removeElement(index);
                    request.tracker = batch;
                    queueRequest(request);
                }
                else
                {
                    System.out.println("Instance offline for renaming " + node.describe());
                }
            }
        }
        while ((node = node.next) != group);

        if (localOnly)
        {
            dissolveGroup(group);
        }
    }

    /**
     * A conversation with unread messages stays in the active chats group.
     */
    public final void removeFromActiveChats(Conversation conversation)
    {
        if (conversation.unreadCount > 0)
        {
            return;
        }
        if (activeChatsGroup != null)
        {
            activeChatsGroup.removeConversation(conversation);
            if (contactList != null)
            {
                contactList.updateGroup(activeChatsGroup);
            }
        }
    }

    public final void showRemoveContact(ListEntry contact, RosterNode group)
    {
        removeContactForm = new ProgressForm("Remove Contact");
        StringItem nameItem = new StringItem("Username", contact.displayName);

        StringItem fromItem;
        fromItem = new StringItem("From", group != null ? group.name : "");

        removeContactForm.append(nameItem);
        removeContactForm.append(fromItem);
        removeContactForm.addCommand(okCommand);
        removeContactForm.addCommand(backCommand);
        removeContactForm.setCommandListener(this);

        targetContact = contact;
        targetGroup = group;
        screenManager.enqueue(removeContactForm);
    }

    /**
     * Adding to a group is offered when the contact is unknown, in which case the passed entry is
     * used with a generated name, or when it has no native group yet.
     */
    public final void showSubscriptionRequest(ListEntry contact)
    {
        ListEntry entry;
        boolean addAllowed = false;

        if ((entry = findContact(contact.subscription)) != null)
        {
            entry = entry.findSameService(contact);
        }

        if (entry == null)
        {
            entry = contact;
            contact.ensureName();
            addAllowed = true;
        }
        else if (entry.nativeGroup == null)
        {
            addAllowed = true;
        }

        Displayable form = new SubscriptionForm(entry, addAllowed);
        form.addCommand(okCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        screenManager.enqueue(form);

    }

    public final void showSettings()
    {
        settingsForm = new PreferencesForm();
        settingsForm.addCommand(previousCommand);
        settingsForm.addCommand(okCommand);
        settingsForm.setCommandListener(this);
        screenManager.show(settingsForm);
    }

    /**
     * Names are stored in lower case. An expanded group loses its entries and a collapsed group
     * gains one; either change sets dirty.
     */
    public final synchronized void updateCollapsed(GroupItem group)
    {
        for (int i = 0; i < collapsedGroups.size(); i++)
        {
            String stored;
            if ((stored = (String)collapsedGroups.elementAt(i)).equals(group.name.toLowerCase()) && group.savedExpanded)
            {
                collapsedGroups.removeElementAt(i);
                dirty = true;
            }
        }

        if (!group.savedExpanded)
        {
            collapsedGroups.addElement(group.name.toLowerCase());
            dirty = true;
        }
    }

    /**
     * Matching ignores case, because names are stored and compared in lower case.
     */
    public final synchronized boolean isCollapsed(String name)
    {
        for (int i = 0; i < collapsedGroups.size(); i++)
        {
            String stored;

            if ((stored = (String)collapsedGroups.elementAt(i)).equals(name.toLowerCase()))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * One Target per service index and contact id: an existing one is updated with the new soft
     * group or removed when the soft move ended, and a new one is added only for a soft move. Any
     * change sets dirty so the data is saved on exit.
     */
    public final synchronized void updateForcedGroup(ListEntry contact)
    {

        for (int i = 0; i < forcedGroups.size(); i++)
        {
            Target target;

            if ((target = (Target)forcedGroups.elementAt(i)).serviceIndex == contact.serviceIndex && contact.subscription.contactId.equalsChunk(target.contactId))
            {
                if (contact.softGroup == null)
                {
                    forcedGroups.removeElementAt(i);
                }
                else
                {
                    target.groupName = contact.softGroup.name;
                }
                dirty = true;
                return;
            }
        }

        if (contact.softGroup != null)
        {
            forcedGroups.addElement(new Target(contact));
            dirty = true;
        }
    }

    /**
     * Returns the group named by the stored Target, or null when there is no record or no group
     * has that name.
     */
    public final synchronized RosterNode findForcedGroup(ListEntry contact)
    {
        for (int i = 0; i < forcedGroups.size(); i++)
        {
            Target target;
            if ((target = (Target)forcedGroups.elementAt(i)).serviceIndex == contact.serviceIndex && contact.subscription.contactId.equalsChunk(target.contactId))
            {
                return findGroupByName(target.groupName);
            }
        }

        return null;
    }

    /**
     * Restores a stored soft move: the named group is ensured to exist as a local group with
     * service index -1, then, if the contact is already known on that service, it is soft-moved
     * there.
     */
    public final synchronized void addForcedGroup(Target target)
    {
        forcedGroups.addElement(target);

        RosterNode node;

        (node = new RosterNode(null, (byte)-1, -1)).setName(target.groupName);
        addContactToGroup(node, null);

        if (target.contactId != null)
        {
            Account account = getService(target.serviceIndex);

            Subscription subscription = new Subscription(target.contactId, account.protocol);

            ListEntry contact, entry;
            RosterNode group;

            if ((contact = findContact(subscription)) != null && (entry = contact.findSameService(new ListEntry(subscription, target.serviceIndex))) != null && (group = findGroupByName(target.groupName)) != null)
            {
                System.out.println("addForcedGroup: soft move by stored group data to " + group.describe());
                moveContact(entry, group);
            }
        }
    }

    /**
     * Puts the account into the first-four slot of the same protocol when that slot's account
     * isRemoved, otherwise appends it. Its index is set to match, and registeringService follows
     * the replacement.
     */
    public final void replaceService(Account account)
    {
        Account old;
        synchronized (services)
        {
            boolean replaced;

            replaced = false;
            for (int i = 0; i <= 3; i++)
            {
                if ((old = (Account)services.elementAt(i)).protocol == account.protocol && old.isRemoved())
                {
                    services.setElementAt(account, i);
                    account.index = i;
                    replaced = true;
                    if (old == registeringService)
                    {
                        registeringService = account;
                    }
                }
            }

            if (!replaced)
            {
                services.addElement(account);
                account.index = services.size() - 1;
            }

        }

        return;
    }
    /**
     * After placing the account, the status menu is rebuilt and the account starts polling.
     */
    public final void addService(Account account)
    {
        replaceService(account);

        if (contactList != null)
        {
            contactList.rebuildStatusMenu();
        }
        account.startPolling();
    }

    /**
     * Asks for presence 0 only if the account is present, and marks it paused. Matching entries
     * are collected before any change because undoing soft moves and removing memberships rewires
     * the rings being walked; groups on the service are then collected and dissolved the same way.
     */
    public final void disableService(Account account)
    {
        account.requestedPresence = 0;

        if (account.presence != 0)
        {
            queueRequest(new ContactEntry(3, account.index, 0));
        }

        account.paused = true;

        Vector matches;
        ListEntry contact;

        matches = new Vector();
        int i = 0;

        while (i < contacts.size())
        {
            ListEntry firstEntry, entry;
            firstEntry = (ListEntry)contacts.elementAt(i);
            entry = firstEntry;
            do
            {
                if (entry.serviceIndex == account.index)
                {
                    matches.addElement(entry);
                }
                entry = entry.next;
            }
            while (entry != firstEntry);

            i++;
        }

        for (int j = 0; j < matches.size(); j++)
        {
            contact = (ListEntry)matches.elementAt(j);
            if (contact.softGroup != null)
            {
                clearSoftMove(contact, contact.softGroup);
            }

            removeContactFromGroup(contact, contact.nativeGroup);
        }

        matches.removeAllElements();

        int k = 0;
        while (k < groups.size())
        {
            RosterNode firstNode, node;

            firstNode = (RosterNode)groups.elementAt(k);
            node = firstNode;
            do
            {
                if (node.serviceIndex == account.index)
                {
                    matches.addElement(node);
                }
            }
            while ((node = node.next) != firstNode);

            k++;
        }

        int l = 0;

        while (l < matches.size())
        {
            dissolveGroup((RosterNode)matches.elementAt(l));
            l++;
        }
    }
    /**
     * Sets presence 0 on every entry of this service and refreshes its ring head; the loop then
     * checks the same entry again, which now fails the test, and moves on. Conversations on the
     * service are detached and redrawn.
     */
    public final void refreshService(Account account)
    {
        ListEntry entry, first;

        int i = 0;

        while (i < contacts.size())
        {
            first = (ListEntry)contacts.elementAt(i);
            entry = first;
            while (true)
            {
                if (entry.serviceIndex == account.index && entry.presence != 0)
                {
                    entry.presence = 0;
                    first.refreshAll();

                    if (contactList != null)
                    {
                        contactList.updateContact(first);
                    }
                }
                else if ((entry = entry.next) != first)
                {
                    continue;
                }
                i++;
                break;
            }
        }

        int j = 0;
        while (j < conversations.size())
        {
            Conversation conversation;
            if ((conversation = (Conversation)conversations.elementAt(j)).serviceIndex == account.index)
            {
                conversation.detach();
                conversation.resetLayout();
            }
            j++;
        }
    }

    /**
     * Refreshes each ring head and resets every conversation layout after an online or offline
     * switch.
     */
    private void rebuildAll()
    {
        for (int i = 0; i < contacts.size(); i++)
        {
            ListEntry contact;
            (contact = (ListEntry)contacts.elementAt(i)).refresh();
        }

        for (int j = 0; j < conversations.size(); j++)
        {
            Conversation conversation;
            (conversation = (Conversation)conversations.elementAt(j)).resetLayout();
        }
    }

    /**
     * Online (state 3) the stack is also reset so the alert shows at once; before that it only
     * waits in the queue.
     */
    public final void showServiceInfo(Account account, String text)
    {
        Displayable alertScreen = new AlertForm(account.name + " information", text);

        if (connectionState == 3)
        {
            alertScreen.addCommand(dismissCommand);
            screenManager.enqueue(alertScreen);
            screenManager.reset();
        }
        else
        {
            alertScreen.addCommand(dismissCommand);
            screenManager.enqueue(alertScreen);
        }
    }

    public final void showAbout()
    {
        Form form = new Form("About");

        form.append(new StringItem("", getAppProperty("MIDlet-Name") + " J2ME v" + version));
        System.gc();

        StringItem copyrightItem;
        (copyrightItem = new StringItem("", "Copyright \251 2007 " + getAppProperty("MIDlet-Vendor"))).setLayout(Item.LAYOUT_NEWLINE_BEFORE);
        form.append(copyrightItem);

        StringItem linkItem;
        (linkItem = new StringItem("", "http://www.im-vendor.example")).setLayout(Item.LAYOUT_NEWLINE_BEFORE);
        form.append(linkItem);
        form.addCommand(previousCommand);
        form.setCommandListener(this);
        screenManager.show(form);
    }

    public final void repaintCanvas()
    {
        if (contactList != null)
        {
            contactList.repaint();
        }
    }

    /**
     * Stores the text drawn by the contact list and repaints it; null clears it.
     */
    public final void setStatusText(String text)
    {
        status = text;

        if (contactList != null)
        {
            contactList.repaint();
        }
    }

    /**
     * Each call advances the frame count of messages in status 0 or 3; past 60 calls such a
     * message turns to status 6. When none is still counting, the status timer is cancelled and
     * cleared.
     */
    public final void updateMessageTimers()
    {
        boolean running;
        running = false;

        Enumeration enumeration;
        enumeration = messagesById.elements();

        while (enumeration.hasMoreElements())
        {
            MessageItem message;

            if ((message = (MessageItem)enumeration.nextElement()).status == 3 || message.status == 0)
            {
                if (message.frame++ > 60)
                {
                    message.status = 6;
                    message.resetLayout();
                }
                else
                {
                    running = true;
                    message.resetLayout();
                }
            }
        }

        if (!running)
        {
            statusTimer.cancel();
            statusTimer = null;
            statusTimerTask = null;
        }

        if (chatTabs != null)
        {
            chatTabs.repaintActive();
        }

    }

    /**
     * Enables the immediate exit path in requestExit and gives the waiting canvas an Exit command.
     */
    public final void markExitReady()
    {
        exitRequested = true;

        if (connectingCanvas != null)
        {
            connectingCanvas.addCommand(exitCommand);
        }
    }

    /**
     * New messages (status 50) are added to the list and any other status removes the message. An
     * empty list clears the ticker; otherwise each body has line breaks turned into spaces and,
     * beyond 30 characters, keeps its first 31 plus an ellipsis. Building stops once the text
     * passes 200 characters.
     */
    public final void updateTicker(MessageItem message)
    {
        if (message.status == 50)
        {
            if (incomingMessages == null)
            {
                incomingMessages = new Vector();
            }
            incomingMessages.addElement(message);
        }
        else if (incomingMessages != null)
        {
            incomingMessages.removeElement(message);
        }

        if (incomingMessages == null || incomingMessages.isEmpty())
        {
            incomingMessages = null;

            if (screenManager != null)
            {
                screenManager.setTicker(null);
            }
            return;
        }

        java.util.Enumeration enumeration = incomingMessages.elements();
        String text = "";
        boolean first = true;

        while (enumeration.hasMoreElements())
        {
            String preview;
            if ((preview = (message = (MessageItem)enumeration.nextElement()).body.replace('\n', ' ').replace('\r', ' ')).length() > 30)
            {
                preview = preview.substring(0, 31) + "...";
            }

            text = text + (first ? "New " : ", new ") + "message from " + message.sender.displayName + ": " + preview;

            if (text.length() > 200)
            {
                break;
            }

            first = false;
        }

        screenManager.setTicker(new Ticker(text));

    }

    /**
     * Compares idle time with both thresholds; with the defaults of 60 and 120, away (presence 2)
     * follows after 3,600,000 ms and presence 3 after 7,200,000 ms. When both are due in one call
     * the second wins. Only online accounts at presence 1, or already set away by this code, are
     * changed.
     */
    public final void checkIdle()
    {
        int presence;
        presence = 0;
        if (!awayWarnedShort && autoAwayMinutes > 0 && lastActivity < System.currentTimeMillis() - (long)(autoAwayMinutes * 60 * 1000))
        {
            presence = 2;
            awayWarnedShort = true;
        }

        if (!awayWarnedLong && autoNaMinutes > 0 && lastActivity < System.currentTimeMillis() - (long)(autoNaMinutes * 60 * 1000))
        {
            presence = 3;
            awayWarnedLong = true;
        }

        if (presence != 0)
        {
            Vector indices;
            java.util.Enumeration enumeration;
            enumeration = (indices = onlineServiceIndices()).elements();

            while (enumeration.hasMoreElements())
            {
                Account account;
                if ((account = getService(((java.lang.Integer)enumeration.nextElement()).intValue())).presence == 1 || account.autoAway)
                {
                    account.autoAway = true;
                    queueRequest(new ContactEntry(3, account.index, presence));
                }
            }

        }
    }
    /**
     * Records activity, stops a looping sound after its current play, and if an idle level was
     * sent, returns auto-away accounts to presence 1.
     */
    public final void onActivity()
    {
        lastActivity = System.currentTimeMillis();
        if (player != null && player.getState() == Player.STARTED)
        {
            stopSound = true;
        }

        if (awayWarnedLong || awayWarnedShort)
        {
            Vector indices;
            java.util.Enumeration enumeration;
            enumeration = (indices = onlineServiceIndices()).elements();
            while (enumeration.hasMoreElements())
            {
                Account account;

                if ((account = getService(((java.lang.Integer)enumeration.nextElement()).intValue())).autoAway)
                {
                    queueRequest(new ContactEntry(3, account.index, 1));
                }
            }

            awayWarnedLong = false;
            awayWarnedShort = false;
        }
    }
    /**
     * Restarts the sound at each end of media until stopSound is set by activity or by cycleSound
     * being off.
     */
    public void playerUpdate(Player source, String event, Object eventData)
    {
        if (event == PlayerListener.END_OF_MEDIA && !stopSound)
        {
            try
            {
                source.start();
            }
            catch (MediaException ignored)
            {
            }
        }
    }

    /**
     * Runs the idle check and, once the list exists, updates its clock.
     */
    public final void onTick()
    {
        instance.checkIdle();
        if (contactList != null)
        {
            contactList.updateClock();
        }
    }


    /**
     * Changes the Calendar passed in when offsetHours is nonzero. Mode 1 prefixes the day name,
     * mode 2 the two-digit month and day, any other mode gives only the time. For example, Tuesday
     * 4 March 9:05 gives "Tu 09:05" in mode 1 and "03/04 09:05" in mode 2.
     */
    public static String formatTime(Calendar calendar, int mode, int offsetHours)
    {
        if (offsetHours != 0)
        {
            Date date;
            (date = calendar.getTime()).setTime(date.getTime() + (long)(offsetHours * 60 * 60 * 1000));
            calendar.setTime(date);
        }
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        String time = (hour <= 9 ? "0" + hour : "" + hour) + ":" + (minute <= 9 ? "0" + minute : "" + minute);

        if (mode == 1)
        {
            return dayNames[calendar.get(Calendar.DAY_OF_WEEK) - 1] + " " + time;
        }

        else
            if (mode == 2)
            {
                int month = calendar.get(Calendar.MONTH) + 1;
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                return (month <= 9 ? "0" + month : "" + month) + "/" + (day <= 9 ? "0" + day : "" + day) + " " + time;
            }
            else
            {
                return time;
            }
    }

    /**
     * Uses the offset from the user's settings in the shared instance.
     */
    public static String formatTimeWithOffset(Calendar calendar, int mode)
    {
        return formatTime(calendar, mode, instance.timeOffset);
    }

}
