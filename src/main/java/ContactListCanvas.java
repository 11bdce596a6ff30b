/*
 * Draws and drives the contact list screen: an optional tab strip and status bar across the top,
 * the roster list below them, and a pop-up menu tree drawn over everything. Key, pointer and
 * soft-key input goes to an open menu first; only when no menu is active does it reach the list,
 * the tab strip and the status bar. Menu cells carry integer ids, which fireAction passes to
 * handleMenuAction; that method decodes them into presence changes, account deletion,
 * conversations and the app's other screens. The shared state is currentMenu, the menu origin
 * menuX/menuY, the graphics translation captured in paint, and the size of the last layout. The
 * list's contents come from the accounts, contacts and groups vectors given to the constructor,
 * and they are rebuilt whenever the flat/grouped mode changes.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Acts as its own command listener. The title, tabX, tabWidth and tabBounds members hold this
 * screen's tab geometry: a title width measured with the tab font, an x offset and a width set
 * from outside, and a hit rectangle.
 */
public final class ContactListCanvas extends Canvas implements CommandListener, Scrollable {
    private static final String TITLE = "Contacts";
    /**
     * Top-level list. In flat mode it holds ListEntry rows; in grouped mode it holds group rows.
     * Its selectedItem decides which context menu opens.
     */
    private ItemList contactList;
    /**
     * Rebuilt by rebuildStatusMenu. Cell 0 is "All", and each later cell's id is used as the
     * account's position in accounts.
     */
    private MenuPanel statusMenu;
    /**
     * Shared by buildContactMenu and buildConversationMenu, which clear it and refill it. It hangs
     * under userItem in the root menu.
     */
    private MenuPanel userMenu;
    private MenuPanel groupMenu;
    /**
     * userItem and groupItem are inserted at the front of rootMenu only while their submenu has
     * entries, so the root's first cell may be one of them. showMenu and rebuildStatusMenu both
     * check for this.
     */
    private ListCell userItem;
    private ListCell groupItem;
    private MenuPanel rootMenu;
    /**
     * The menu being drawn and fed input. When it is null or inactive, input falls through to the
     * list, tabs and status bar.
     */
    private MenuPanel currentMenu;
    private Command menuCommand;
    private Command selectCommand;
    private Command backCommand;
    /**
     * Set to this in the constructor; fireAction forwards selected ids through it.
     */
    private ContactListCanvas actionTarget;
    /**
     * menuX and menuY are the menu origin in untranslated canvas coordinates. paint moves the
     * graphics origin to exactly this point before drawing the menu.
     */
    private int menuX;
    private int menuY;
    private ChatTabs tabs;
    private StatusBar statusBar;
    private Vector accounts;
    private Vector contacts;
    private Vector groups;
    /**
     * The graphics translation seen in the last paint. The pointer handlers add it to incoming
     * coordinates so hit tests use the same space that drawing used.
     */
    private int translateX = 0;
    private int translateY = 0;
    private String title;
    public int titleWidth;
    public int tabX;
    public int tabWidth;
    private HitRect tabBounds;
    /**
     * The size used by the last updateLayout. paint compares it with the current size and lays out
     * again only when it differs.
     */
    private int lastWidth;
    private int lastHeight;

    /**
     * Order matters here. rootMenu must already hold the status cell when rebuildStatusMenu reads
     * its first item. statusBar must exist before updateLayout subtracts its line height.
     * contactList must exist before updateLayout and setListMode use it.
     */
    public ContactListCanvas(Vector accList, Vector entryList, Vector groupList) {
        ListCell addOption;
        MenuPanel addMenu;
        ListCell statusCell;
        ListCell addCell;
        ListCell cell;
        accounts = accList;
        this.contacts = entryList;
        groups = groupList;

        this.userMenu = new MenuPanel();
        this.userItem = new ListCell(0, "User", null, null);
        this.userItem.subMenu = this.userMenu;

        this.groupMenu = new MenuPanel();
        this.groupItem = new ListCell(0, "Group", null, null);
        this.groupItem.subMenu = this.groupMenu;

        this.rootMenu = new MenuPanel();

        // Id 18 matters when no account is active: rebuildStatusMenu relabels this cell "Add
        // Account" and drops its submenu, and handleMenuAction maps 18 to showRegisterNew.
        statusCell = new ListCell(18, "Online Status", null, null);
        this.rootMenu.append(statusCell);
        // Fills statusMenu and attaches it to, or detaches it from, the cell just appended.
        rebuildStatusMenu();
        addMenu = new MenuPanel();
        addOption = new ListCell(1, "Add Contact", null, null);
        addMenu.append(addOption);
        addMenu.append(new ListCell(9, "Create Group", null, null));
        addOption = new ListCell(18, "Add account", null, null);
        addMenu.append(addOption);
        // Cells with id 0 have no case in handleMenuAction, so this cell serves only as the parent
        // of addMenu.
        addCell = new ListCell(0, "Add", null, null);
        addCell.subMenu = addMenu;
        this.rootMenu.append(addCell);
        cell = new ListCell(17, "Preferences", null, null);
        this.rootMenu.append(cell);

        cell = new ListCell(19, "About", null, null);
        this.rootMenu.append(cell);

        cell = new ListCell(2, "Exit", null, null);
        this.rootMenu.append(cell);

        this.contactList = new ItemList("Contacts");
        this.menuCommand = new Command("Menu", Command.SCREEN, 1);
        this.backCommand = new Command("Back", Command.BACK, 1);
        this.selectCommand = new Command("Select", Command.OK, 1);
        // Starts in the no-menu state, which shows only the Menu command.
        updateCommands(false);
        setCommandListener(this);
        actionTarget = this;

        title = TITLE;
        statusBar = new StatusBar(accList, entryList, this);

        updateLayout();

        // Fills the list from the contacts vector or the groups vector, according to the app-wide
        // flat flag. The call also writes that flag back.
        setListMode(Main.instance.flatList);

        this.tabBounds = new HitRect();
    }

    /**
     * Opens the root menu below the tab strip and status bar, and prepares a context cell for the
     * current selection first. For a ListEntry or Conversation, userMenu is rebuilt and User leads
     * the root only if userMenu has entries. For a group, Group leads instead, and groupMenu
     * always has at least two entries. For example, moving the selection from a contact to a group
     * removes User and inserts Group.
     */
    private void showMenu() {
        this.currentMenu = this.rootMenu;
        if (this.currentMenu != null) {
            this.menuY = 0;
            this.menuX = 0;
            TextItem selectedItem = this.contactList.selectedItem;
            if (selectedItem != null) {
                if ((selectedItem instanceof ListEntry) || (selectedItem instanceof Conversation)) {
                    if ((selectedItem instanceof ListEntry)) {
                        buildContactMenu();
                    } else {
                        buildConversationMenu();
                    }
                    // Drops a leftover Group cell before deciding on User, so at most one context
                    // cell sits at the front.
                    if (this.currentMenu.getItem(0) == this.groupItem) {
                        this.currentMenu.removeItem(0);
                    }
                    // userMenu's count is what counts here. An empty conversation menu makes
                    // buildConversationMenu return null but still leaves userMenu cleared, so User
                    // is removed or never added.
                    if (this.currentMenu.getItem(0) != this.userItem) {
                        if (this.userMenu.getCount() != 0) {
                            this.currentMenu.insert(this.userItem, 0);
                        }
                    } else if (this.userMenu.getCount() == 0) {
                        this.currentMenu.removeItem(0);
                    }
                } else if ((selectedItem instanceof GroupItem)) {
                    buildGroupMenu();
                    if (this.currentMenu.getItem(0) == this.userItem) {
                        this.currentMenu.removeItem(0);
                    }
                    if (this.currentMenu.getItem(0) != this.groupItem) {
                        if (this.groupMenu.getCount() != 0) {
                            this.currentMenu.insert(this.groupItem, 0);
                        }
                    } else if (this.groupMenu.getCount() == 0) {
                        this.currentMenu.removeItem(0);
                    }
                } else {
                    // Only contacts, conversations and groups are expected as selected items; any
                    // other type throws.
                    throw new RuntimeException("Invalid item class");
                }
            } else if ((this.currentMenu.getItem(0) == this.userItem) || (this.currentMenu.getItem(0) == this.groupItem)) {
                this.currentMenu.removeItem(0);
            }
            // Picks up presence changes on accounts whose dirty flag was set after the status menu
            // was built.
            refreshStatusLabels();
            if (this.tabs != null) {
                // menuY starts at 0 and grows by the tab height and the status line height. With
                // 20 and 16, the root menu opens at y 36, just under both bars.
                this.menuY += this.tabs.getTabHeight();
            }
            if (this.statusBar != null) {
                this.menuY += this.statusBar.lineHeight;
            }
            this.currentMenu.setActive(true);
            updateCommands(true);
            repaint();
        }
    }

    /**
     * Rebuilds the whole presence menu from accounts, skipping paused and removed ones. "All" uses
     * ids 101 to 105. Each account's submenu uses (index + 2) * 100 plus 1 to 5, and plus 20 for
     * delete. Account index 0 therefore gets ids 201 to 205 and 220, which handleMenuAction
     * decodes back to account 0.
     */
    public final void rebuildStatusMenu() {
        ListCell cell;
        ListCell deleteCell;
        int accountCount = 0;
        MenuPanel allMenu = new MenuPanel();

        MenuPanel statusMenuRoot = new MenuPanel();
        ListCell statusItem = new ListCell(0, "All", null, null);

        allMenu.append(new ListCell(101, "Available", null, null));
        allMenu.append(new ListCell(102, "Away", null, null));
        allMenu.append(new ListCell(103, "N/A", null, null));
        allMenu.append(new ListCell(104, "Invisible", null, null));
        allMenu.append(new ListCell(105, "Offline", null, null));
        statusItem.subMenu = allMenu;
        statusMenuRoot.append(statusItem);

        for (int i = 0; i < this.accounts.size(); i++) {
            Account acc = (Account) this.accounts.elementAt(i);
            if ((acc.paused) || (acc.isRemoved())) {
                continue;
            }
            accountCount++;
            MenuPanel accountMenu = new MenuPanel();
            statusItem = new ListCell(acc.index, acc.name, null, null);

            byte status = acc.presence;
            if (!Main.instance.online) {
                // While the app is offline, every account icon is drawn with presence 0, whatever
                // the account's own presence.
                status = 0;
            }
            statusItem.icon = Main.instance.getPresenceIcon(acc.protocol, status);
            // The icon is now current. refreshStatusLabels only touches accounts that are dirty
            // again later.
            acc.dirty = false;

            cell = new ListCell((acc.index + 2) * 100 + 1, "Available", null, null);
            cell.icon = Main.instance.getPresenceIcon(acc.protocol, (byte) 1);
            accountMenu.append(cell);

            cell = new ListCell((acc.index + 2) * 100 + 2, "Away", null, null);
            cell.icon = Main.instance.getPresenceIcon(acc.protocol, (byte) 2);
            accountMenu.append(cell);

            cell = new ListCell((acc.index + 2) * 100 + 3, "N/A", null, null);
            cell.icon = Main.instance.getPresenceIcon(acc.protocol, (byte) 3);
            accountMenu.append(cell);

            cell = new ListCell((acc.index + 2) * 100 + 4, "Invisible", null, null);
            cell.icon = Main.instance.getPresenceIcon(acc.protocol, (byte) 4);
            accountMenu.append(cell);

            // The Offline cell uses sub-action 5 but presence icon 0. handleMenuAction likewise
            // maps sub-action 5 to requested presence 0.
            cell = new ListCell((acc.index + 2) * 100 + 5, "Offline", null, null);
            cell.icon = Main.instance.getPresenceIcon(acc.protocol, (byte) 0);
            accountMenu.append(cell);

            deleteCell = new ListCell(0, "Delete", null, null);
            accountMenu.append(deleteCell);

            // A confirmation step: "Oops" has id 0 and fires nothing, while "Delete it" uses
            // sub-action 20, which calls deleteService.
            MenuPanel confirmMenu = new MenuPanel();
            deleteCell.subMenu = confirmMenu;
            confirmMenu.append(new ListCell(0, "Oops", null, null));
            confirmMenu.append(new ListCell((acc.index + 2) * 100 + 20, "Delete it", null, null));

            statusItem.subMenu = accountMenu;
            statusMenuRoot.append(statusItem);
        }

        this.statusMenu = statusMenuRoot;

        // The status cell is normally first but moves to second while a User or Group cell
        // occupies the front.
        ListCell statusCell = this.rootMenu.getItem(0);
        if ((statusCell == this.userItem) || (statusCell == this.groupItem)) {
            statusCell = this.rootMenu.getItem(1);
        }

        // There are three cases. If accounts exist but the cell had no submenu, the label is
        // restored. If no account is active, the cell becomes "Add Account" with no submenu, so
        // choosing it fires id 18. Otherwise only the submenu is swapped. The root is re-measured
        // only when the label changes.
        if (statusCell.subMenu == null && accountCount != 0) {
            statusCell.subMenu = statusMenuRoot;
            statusCell.setText("Online Status");
            this.rootMenu.measure();
        } else if (accountCount == 0) {
            statusCell.subMenu = null;
            statusCell.setText("Add Account");
            this.rootMenu.measure();
        } else {
            statusCell.subMenu = statusMenuRoot;
        }
    }

    /**
     * ListEntry rows for the same contact on different services are linked in a ring through next,
     * and both loops walk it until they return to the starting entry. The first pass counts
     * entries with an unread conversation and collects the service indices that are online. hasAny
     * is set when an online entry has no group. Returns the refilled userMenu, which may be empty,
     * or null when nothing is selected.
     */
    private MenuPanel buildContactMenu() {
        ListEntry contact = (ListEntry) this.contactList.selectedItem;
        if (contact != null) {
            this.userMenu.clear();
            ListEntry entry = contact;
            int unreadCount = 0;
            boolean hasAny = false;
            Vector onlineAccountIndices = Main.instance.onlineServiceIndices();

            Vector serviceIndices = new Vector();
            do {
                Conversation conversation = Main.instance.conversationContaining(contact);
                if ((conversation != null) && (conversation.unreadCount > 0)) {
                    unreadCount++;
                }
                // A null result means this entry's service is not among the online ones, so the
                // entry gets no Send Message cell.
                Integer index = Main.indexOfServiceIndex(onlineAccountIndices, contact.serviceIndex);
                if (index != null) {
                    serviceIndices.addElement(index);
                    if (contact.getGroup() == null) {
                        hasAny = true;
                    }
                }
                contact = contact.next;
            } while (entry != contact);

            // While the app is offline, the send, rename, remove and add cells are all left out.
            if (!Main.instance.online) {
                serviceIndices.removeAllElements();
            }
            if (unreadCount > 0) {
                // contact is back at the starting entry after the first ring walk, so this pass
                // visits the same entries. Each cell id is (serviceIndex + 2) * 100 + 21. For
                // service 1 that gives 321, which handleMenuAction decodes to service 1 and read.
                // The account name is added to the label only when more than one entry has unread
                // messages.
                do {
                    Conversation conversation = Main.instance.conversationContaining(contact);
                    if ((conversation != null) && (conversation.unreadCount > 0)) {
                        if (unreadCount == 1) {
                            ListCell cell = new ListCell((contact.serviceIndex + 2) * 100 + 21, "Read Message", null, null);
                            this.userMenu.append(cell);
                        } else {
                            Account acc = Main.instance.getService(contact.serviceIndex);
                            if (acc != null) {
                                ListCell cell = new ListCell((contact.serviceIndex + 2) * 100 + 21, "Read Message (" + acc.name + ")", null, null);
                                this.userMenu.append(cell);
                            }
                        }
                    }
                    contact = contact.next;
                } while (entry != contact);

            }

            // Adds one Send Message cell per online service, each with id (service + 2) * 100 +
            // 22. The name suffix appears only when there are several. Rename and Remove follow,
            // and Add Contact comes last when an online entry has no group.
            if (!serviceIndices.isEmpty()) {
                for (int i = 0; i < serviceIndices.size(); i++) {
                    Integer id = (Integer) serviceIndices.elementAt(i);
                    Account acc = Main.instance.getService(id.intValue());
                    ListCell cell;
                    if (serviceIndices.size() == 1) {
                        cell = new ListCell((id.intValue() + 2) * 100 + 22, "Send Message", null, null);
                    } else {
                        cell = new ListCell((id.intValue() + 2) * 100 + 22, "Send Message (" + acc.name + ")", null, null);
                    }
                    this.userMenu.append(cell);
                }
                ListCell cell = new ListCell(6, "Rename Contact", null, null);
                this.userMenu.append(cell);

                cell = new ListCell(13, "Remove Contact", null, null);
                this.userMenu.append(cell);
                if (hasAny) {
                    cell = new ListCell(5, "Add Contact", null, null);
                    this.userMenu.append(cell);
                }
            }
            // Move is offered only in grouped mode and never for a contact in the active-chats
            // group. It is offered whether or not any service is online.
            if ((!Main.instance.flatList) && (entry.getGroup() != Main.instance.activeChatsGroup)) {
                ListCell cell = new ListCell(12, "Move Contact", null, null);
                this.userMenu.append(cell);
            }
            return this.userMenu;
        }
        return null;
    }

    /**
     * Uses the plain ids 21 and 22 rather than account-encoded ones, so handleMenuAction acts on
     * the selected conversation directly. Send needs the conversation's account to be neither
     * paused nor removed and its state to equal 2. Remove appears only when nothing is unread.
     * Returns null when no cell qualified.
     */
    private MenuPanel buildConversationMenu() {
        Conversation conversation = (Conversation) this.contactList.selectedItem;
        if (conversation != null) {
            this.userMenu.clear();
            if (conversation.unreadCount > 0) {
                ListCell cell = new ListCell(21, "Read Message", null, null);
                this.userMenu.append(cell);
            }
            Account acc = Main.instance.getService(conversation.serviceIndex);
            if ((!acc.paused) && (!acc.isRemoved()) && (acc.state == 2)) {
                ListCell cell = new ListCell(22, "Send Message", null, null);
                this.userMenu.append(cell);
            }
            if (conversation.unreadCount == 0) {
                ListCell cell = new ListCell(3, "Remove", null, null);
                this.userMenu.append(cell);
            }
            if (this.userMenu.getCount() == 0) {
                return null;
            }
            return this.userMenu;
        }
        return null;
    }

    /**
     * Always holds Expand or Collapse, chosen from the group's current state, plus Remove Group.
     * Rename is added unless the group is the active-chats group, matched by identity of its item.
     */
    private MenuPanel buildGroupMenu() {
        GroupItem gi = (GroupItem) this.contactList.selectedItem;
        if (gi != null) {
            this.groupMenu.clear();
            ListCell cell;
            if (gi.expanded) {
                cell = new ListCell(15, "Collapse", null, null);
            } else {
                cell = new ListCell(16, "Expand", null, null);
            }
            this.groupMenu.append(cell);
            cell = new ListCell(10, "Remove Group", null, null);
            this.groupMenu.append(cell);
            if ((Main.instance.activeChatsGroup == null) || (Main.instance.activeChatsGroup.item != gi)) {
                cell = new ListCell(11, "Rename Group", null, null);

                this.groupMenu.append(cell);
            }
            return this.groupMenu;
        }
        return null;
    }

    /**
     * Opens the selected contact's submenu directly at the menuX/menuY the caller has just set. A
     * null menu leaves commands and display unchanged.
     */
    private void openContactMenu() {
        this.currentMenu = buildContactMenu();
        if (this.currentMenu != null) {
            this.currentMenu.setActive(true);
            updateCommands(true);
            repaint();
        }
    }

    /**
     * Same as openContactMenu, but for a selected conversation. It stays closed when no cell
     * qualified.
     */
    private void openConversationMenu() {
        this.currentMenu = buildConversationMenu();
        if (this.currentMenu != null) {
            this.currentMenu.setActive(true);
            updateCommands(true);
            repaint();
        }
    }

    /**
     * Same as openContactMenu, but for a selected group. That menu is never empty while something
     * is selected.
     */
    private void openGroupMenu() {
        this.currentMenu = buildGroupMenu();
        if (this.currentMenu != null) {
            this.currentMenu.setActive(true);
            updateCommands(true);
            repaint();
        }
    }

    /**
     * stage records which part is being drawn, so an exception is reported through showError with
     * that part's name. Drawing order is background, tabs, status bar, list, then the menu on top.
     */
    public final void paint(Graphics g) {
        String stage = "";
        try {
            this.translateX = g.getTranslateX();
            this.translateY = g.getTranslateY();
            int width = getWidth();
            int height = getHeight();

            // A size change, such as entering full screen, triggers a fresh layout before drawing.
            if ((width != this.lastWidth) || (height != this.lastHeight)) {
                updateLayout();
            }

            g.setColor(16777215);
            g.fillRect(0, 0, width, height);
            if (Main.instance.backgroundRegion != null) {
                Main.instance.backgroundRegion.drawAnchored(g, width, height, Graphics.BOTTOM | Graphics.RIGHT);
            }
            int shiftY = 0;
            int h;
            if (this.tabs != null) {
                h = this.tabs.getTabHeight();
                stage = "tcdisplay";
                this.tabs.paintTabs(g, width, height);
                // Tabs and status bar each push the list down by their height. shiftY accumulates
                // the negated total so the shift can be undone afterwards.
                g.translate(0, h);
                shiftY = -h;
            }
            if (this.statusBar != null) {
                stage = "osdisplay";
                this.statusBar.paint(g, width);
                g.translate(0, this.statusBar.lineHeight);
                shiftY -= this.statusBar.lineHeight;
            }
            stage = "cldisplay";
            this.contactList.paintList(g);

            g.translate(0, shiftY);
            // After undoing the shifts the translation equals translateX/translateY again. Adding
            // the menu offset minus that translation leaves the origin at exactly (menuX, menuY),
            // whatever the incoming translation was.
            g.translate(this.menuX - this.translateX, this.menuY - this.translateY);

            stage = "menudisplay";
            if (this.currentMenu != null) {
                this.currentMenu.paint(g, this.translateX, this.translateY, width, height);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Main.instance.showError(new RuntimeException("CLScrenEx:" + stage + ":" + e.toString()));
        }
    }

    /**
     * Menu shows only while no menu is open; Select and Back show only while one is. Each state
     * removes the other state's commands first.
     */
    private void updateCommands(boolean menuActive) {
        if (menuActive) {
            removeCommand(this.menuCommand);
            addCommand(this.selectCommand);
            addCommand(this.backCommand);
        } else {
            removeCommand(this.selectCommand);
            removeCommand(this.backCommand);
            addCommand(this.menuCommand);
        }
    }

    /**
     * A held key repeats the press, so scrolling continues while the key is down.
     */
    public final void keyRepeated(int key) {
        keyPressed(key);
    }

    /**
     * While a menu is active it takes every key: star closes it, and other keys go in as game
     * actions. A nonzero action id fires; a menu that closed itself restores the Menu command.
     * Otherwise the list gets the key first, and only keys it leaves unhandled reach window
     * switching, star for the root menu, and pound for full screen.
     */
    public final void keyPressed(int key) {
        Main.instance.onActivity();
        if ((this.currentMenu != null) && (this.currentMenu.active)) {
            if (key == Canvas.KEY_STAR) {
                this.currentMenu.setActive(false);
                updateCommands(false);
                repaint();
                return;
            }
            IntHolder action = new IntHolder(0);
            if (this.currentMenu.handleKey(getGameAction(key), action)) {
                repaint();
            }
            if (action.value != 0) {
                fireAction(action.value);
            } else if (!this.currentMenu.active) {
                updateCommands(false);
            }
            return;
        }
        int action = getGameAction(key);
        IntHolder newAction = new IntHolder(0);
        if (this.contactList.handleAction(key, action, newAction)) {
            if (newAction.value != 0) {
                TextItem selected = this.contactList.selectedItem;
                // The context menu opens 20 px right of the selected item's left edge and 2 px
                // below its top.
                this.menuX = (selected.bounds.minX + 20);
                this.menuY = (selected.bounds.minY + 2);
                if ((selected instanceof ListEntry)) {
                    openContactMenu();
                } else if ((selected instanceof Conversation)) {
                    openConversationMenu();
                } else {
                    openGroupMenu();
                }
            } else {
                repaint();
            }
            return;
        }

        if (action == Canvas.LEFT) {
            Main.instance.showNextWindow();
        } else if (action == Canvas.RIGHT) {
            Main.instance.showPreviousWindow();
        }
        if (key == Canvas.KEY_STAR) {
            showMenu();
        }
        if ((key == Canvas.KEY_POUND) && (this.tabs != null)) {
            Main.instance.fullScreen = !Main.instance.fullScreen;
            this.tabs.setFullScreen(Main.instance.fullScreen);
        }
    }

    /**
     * Adds the last paint translation so coordinates match what was drawn. An active menu swallows
     * the press. Otherwise the list, tabs and status bar each get it, independently of one
     * another.
     */
    public final void pointerPressed(int x, int y) {
        Main.instance.onActivity();
        x += this.translateX;
        y += this.translateY;
        if ((this.currentMenu != null) && (this.currentMenu.active)) {
            if (this.currentMenu.handlePointer(x, y)) {
                if (!this.currentMenu.active) {
                    updateCommands(false);
                }
                repaint();
            }
            return;
        }

        if ((this.contactList != null) && (this.contactList.handlePointerPress(x, y))) {
            repaint();
        }
        if ((this.tabs != null) && (this.tabs.handleTap(x, y))) {
            repaint();
        }
        if ((this.statusBar != null) && (this.statusBar.press(x, y))) {
            repaint();
        }
    }

    /**
     * A nonzero index from the menu fires that action. For the list, -2 asks only for a repaint
     * and any other nonzero value opens the context menu at the release point. The status bar then
     * returns -1 for no hit, -2 for the root menu, or an account id, whose submenu is looked up in
     * statusMenu.
     */
    public final void pointerReleased(int x, int y) {
        x += this.translateX;
        y += this.translateY;
        int index;
        if ((this.currentMenu != null) && (this.currentMenu.active)) {
            index = this.currentMenu.handleClick(x, y);
            if (index != 0) {
                fireAction(index);
            } else if (!this.currentMenu.active) {
                updateCommands(false);
            }
            repaint();
            return;
        }

        index = this.contactList.handlePointerRelease(x, y);
        if (index == -2) {
            repaint();
        } else if (index != 0) {
            this.menuX = x;
            this.menuY = y;
            TextItem selected = this.contactList.selectedItem;
            if ((selected instanceof ListEntry)) {
                openContactMenu();
            } else if ((selected instanceof Conversation)) {
                openConversationMenu();
            } else {
                openGroupMenu();
            }
        }
        if (this.statusBar != null) {
            index = this.statusBar.release(x, y);
            if (index != -1) {
                refreshStatusLabels();
                if (index != -2) {
                    // Starts at 1 to skip "All". If no cell's id matches, currentMenu keeps
                    // whatever it already held.
                    for (int i = 1; i < this.statusMenu.getCount(); i++) {
                        ListCell cell = this.statusMenu.getItem(i);
                        if (cell.id == index) {
                            this.currentMenu = cell.subMenu;
                        }
                    }
                } else {
                    this.currentMenu = this.rootMenu;
                }
                if (this.currentMenu != null) {
                    if (index != -2) {
                        // An account submenu is placed so its right edge meets the pointer. A menu
                        // 80 px wide released at x 200 therefore starts at 160. The root menu
                        // starts at the pointer instead.
                        this.menuX = (x - this.currentMenu.getWidth());
                    } else {
                        this.menuX = x;
                    }
                    this.menuY = y;
                    this.currentMenu.setActive(true);
                    updateCommands(true);
                    repaint();
                }
            }
        }
    }

    /**
     * Select and Back are added only while a menu is shown, so currentMenu is set when they
     * arrive. goBack returning true means the menu closed completely, so the Menu command comes
     * back.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == this.menuCommand) {
            showMenu();
        } else if (c == this.selectCommand) {
            int action = this.currentMenu.activateFocused();
            if (action != 0) {
                fireAction(action);
            }
            repaint();
        } else if (c == this.backCommand) {
            if (this.currentMenu.goBack()) {
                updateCommands(false);
            }
            repaint();
        }
    }

    /**
     * Restores the no-menu commands and repaints before dispatching, because the action may switch
     * to another screen.
     */
    private void fireAction(int action) {
        updateCommands(false);
        repaint();
        if (this.actionTarget != null) {
            this.actionTarget.handleMenuAction(action);
        }
    }

    /**
     * Only flat mode lists contacts at the top level. addItem returns the insertion position and
     * sortFrom re-sorts from that point.
     */
    public final void addContact(ListEntry contact) {
        if (Main.instance.flatList) {
            int pos = this.contactList.addItem(contact);
            this.contactList.sortFrom(pos);
            repaint();
        }
    }

    /**
     * Layout and visibility of the selection are recalculated only when offline contacts are
     * hidden; otherwise a successful removal just repaints.
     */
    public final void removeContact(ListEntry contact) {
        if (this.contactList.removeItem(contact)) {
            if (Main.instance.hideOfflineContacts) {
                this.contactList.invalidateLayout();
                this.contactList.ensureSelectedVisible();
            }
            repaint();
        }
    }

    /**
     * Applies the saved collapsed state before the group's row is inserted and sorted.
     */
    public final void addGroup(RosterNode group) {
        if (!Main.instance.flatList) {
            if (Main.instance.isCollapsed(group.name)) {
                group.item.expanded = false;
            }
            int pos = this.contactList.addItem(group.item);
            this.contactList.sortFrom(pos);
            repaint();
        }
    }

    public final void removeGroup(RosterNode group) {
        if (!Main.instance.flatList) {
            this.contactList.removeItem(group.item);
            this.contactList.invalidateLayout();
            this.contactList.ensureSelectedVisible();
            repaint();
        }
    }

    /**
     * Same steps as removeGroup, but calls removeItemOnly on the list instead of removeItem.
     */
    public final void removeGroupItem(RosterNode node) {
        if (!Main.instance.flatList) {
            this.contactList.removeItemOnly(node.item);
            this.contactList.invalidateLayout();
            this.contactList.ensureSelectedVisible();
            repaint();
        }
    }

    // a contact changed: sort it again in the list it shows in
    public final void updateContact(ListEntry contact) {
        // A flat list or an ungrouped contact sorts in the top-level list; otherwise the contact
        // sorts in its group's members list. A contact not found is not sorted, but the list is
        // still refreshed.
        ItemList list = (Main.instance.flatList || contact.getGroup() == null) ? this.contactList : contact.getGroup().item.members;
        int pos = list.indexOf(contact);
        if (pos != -1) {
            list.sortFrom(pos);
        }
        refreshList();
        repaint();
    }

    // a group changed: sort its members again, and show it if it is not shown yet
    public final void updateGroup(RosterNode group) {
        if (!Main.instance.flatList && group != null) {
            group.sortMembers();
            int pos = this.contactList.indexOf(group.item);
            if (pos == -1) {
                addGroup(group);
            } else {
                this.contactList.sortFrom(pos);
            }
        }
        refreshList();
        repaint();
    }

    /**
     * The caller must know the selection is a ListEntry. Ids 5, 6, 12 and 13 come only from
     * userMenu built for one.
     */
    private ListEntry getSelectedContact() {
        return (ListEntry) this.contactList.selectedItem;
    }

    /**
     * The active-chats group is matched by its item, because it is not among the groups found by
     * name. Any other group is found by name.
     */
    private RosterNode getSelectedGroup() {
        GroupItem item = (GroupItem) this.contactList.selectedItem;
        if ((Main.instance.activeChatsGroup != null) && (Main.instance.activeChatsGroup.item == item)) {
            return Main.instance.activeChatsGroup;
        }
        return Main.instance.findGroupByName(item.name);
    }

    public final void handleMenuAction(int action) {
        Main.instance.onActivity();
        int ai;
        // ids from 100 up encode (account index + 2) * 100 + sub-action; 1xx applies to all accounts
        if (action >= 100) {
            // For example, 101 gives ai 0, so every active account is changed. 203 gives ai 1 and
            // act 3, which sets account 0 to presence 3. 221 reads messages for the contact's
            // entry on account 0.
            ai = action / 100 - 1;
            int act = action % 100;
            if (ai <= 0) {
                // Each active account, taken by its position i, gets its requested presence set,
                // autoAway cleared and a presence request queued.
                for (int i = 0; i < this.accounts.size(); i++) {
                    Account acc = Main.instance.getService(i);
                    if ((acc.paused) || (acc.isRemoved())) {
                        continue;
                    }

                    ContactEntry request = null;
                    switch (act) {
                        case 1:
                            request = new ContactEntry(3, i, 1);
                            acc.requestedPresence = 1;
                            acc.autoAway = false;
                            break;
                        case 2:
                            request = new ContactEntry(3, i, 2);
                            acc.requestedPresence = 2;
                            acc.autoAway = false;
                            break;
                        case 3:
                            request = new ContactEntry(3, i, 3);
                            acc.requestedPresence = 3;
                            acc.autoAway = false;
                            break;
                        case 4:
                            request = new ContactEntry(3, i, 4);
                            acc.requestedPresence = 4;
                            acc.autoAway = false;
                            break;
                        case 5:
                            request = new ContactEntry(3, i, 0);
                            acc.requestedPresence = 0;
                            acc.autoAway = false;
                    }
                    Main.instance.queueRequest(request);
                }
            } else {
                ContactEntry request = null;
                Account acc = Main.instance.getService(ai - 1);
                switch (act) {
                    case 1:
                        request = new ContactEntry(3, ai - 1, 1);
                        acc.requestedPresence = 1;
                        acc.autoAway = false;
                        break;
                    case 2:
                        request = new ContactEntry(3, ai - 1, 2);
                        acc.requestedPresence = 2;
                        acc.autoAway = false;
                        break;
                    case 3:
                        request = new ContactEntry(3, ai - 1, 3);
                        acc.requestedPresence = 3;
                        acc.autoAway = false;
                        break;
                    case 4:
                        request = new ContactEntry(3, ai - 1, 4);
                        acc.requestedPresence = 4;
                        acc.autoAway = false;
                        break;
                    case 5:
                        request = new ContactEntry(3, ai - 1, 0);
                        acc.requestedPresence = 0;
                        acc.autoAway = false;
                        break;
                    case 20:
                        Main.instance.deleteService(ai - 1);
                        break;
                    case 21:
                        TextItem selected = this.contactList.selectedItem;
                        Conversation conversation = null;
                        if ((selected instanceof ListEntry)) {
                            ListEntry contact = (ListEntry) selected;
                            // The contact ring is searched for the entry on this account, and
                            // ensureConversation returns that entry's conversation.
                            ListEntry entry = contact.findByService(ai - 1);
                            conversation = Main.instance.ensureConversation(entry);
                        } else {
                            conversation = (Conversation) selected;
                        }
                        Main.instance.showConversation(conversation);
                        break;
                    case 22:
                        ComposeScreen compose = new ComposeScreen();
                        selected = this.contactList.selectedItem;
                        conversation = null;
                        if ((selected instanceof ListEntry)) {
                            ListEntry contact = (ListEntry) selected;
                            ListEntry entry = contact.findByService(ai - 1);
                            conversation = Main.instance.ensureConversation(entry);
                        } else {
                            conversation = (Conversation) selected;
                        }
                        // The compose screen is shown after the conversation screen, so it opens
                        // on top of it.
                        compose.setConversation(conversation);
                        Main.instance.showConversation(conversation);
                        Main.instance.screenManager.show(compose);
                        break;
                }

                if (request != null) {
                    Main.instance.queueRequest(request);
                }
            }
        } else {
            // Plain ids work as follows. 1 and 5 add a contact, 9 adds a group, 6 and 12 rename
            // and move a contact, 13 removes one, and 10 and 11 remove and rename a group. 15 and
            // 16 collapse and expand a group, 21 and 22 read and write, 3 removes a conversation,
            // and 2, 17, 18 and 19 are the app-level screens.
            switch (action) {
                case 2:
                    Main.instance.requestExit(true);
                    break;
                case 17:
                    Main.instance.showSettings();
                    break;
                case 18:
                    Main.instance.showRegisterNew();
                    break;
                case 19:
                    Main.instance.showAbout();
                    break;
                case 12: {
                    ListEntry contact = getSelectedContact();
                    RosterNode group = null;
                    if (!Main.instance.flatList) {
                        group = contact.getGroup();
                    }
                    Main.instance.showMoveContact(contact, group);
                    break;
                }
                case 13: {
                    ListEntry contact = getSelectedContact();
                    RosterNode group = null;
                    if (!Main.instance.flatList) {
                        group = contact.getGroup();
                    }
                    Main.instance.showRemoveContact(contact, group);
                    break;
                }
                case 21: {
                    TextItem selected = this.contactList.selectedItem;
                    Conversation conversation = null;
                    if ((selected instanceof ListEntry)) {
                        ListEntry contact = (ListEntry) selected;
                        conversation = Main.instance.ensureConversation(contact);
                    } else {
                        conversation = (Conversation) selected;
                    }
                    Main.instance.showConversation(conversation);
                    break;
                }
                case 22: {
                    ComposeScreen compose = new ComposeScreen();
                    TextItem selected = this.contactList.selectedItem;
                    Conversation conversation = null;
                    if ((selected instanceof ListEntry)) {
                        ListEntry contact = (ListEntry) selected;
                        conversation = Main.instance.ensureConversation(contact);
                    } else {
                        conversation = (Conversation) selected;
                    }
                    compose.setConversation(conversation);
                    Main.instance.showConversation(conversation);
                    Main.instance.screenManager.show(compose);
                    break;
                }
                case 5: {
                    ListEntry contact = getSelectedContact();
                    Main.instance.showAddContact(contact);
                    break;
                }
                case 6: {
                    ListEntry contact = getSelectedContact();
                    RosterNode group = null;
                    if (!Main.instance.flatList) {
                        group = contact.getGroup();
                    }
                    Main.instance.showRenameContact(contact, group);
                    break;
                }
                case 9:
                    Main.instance.showAddGroup();
                    break;
                case 15: {
                    RosterNode group = getSelectedGroup();
                    // collapse and expand return true only when the state actually changed, so a
                    // repaint happens only then.
                    if (group.item.collapse()) {
                        repaint();
                    }
                    break;
                }
                case 16: {
                    RosterNode group = getSelectedGroup();
                    if (group.item.expand()) {
                        repaint();
                    }
                    break;
                }
                case 1:
                    Main.instance.showAddContact(null);
                    break;
                case 11: {
                    RosterNode group = getSelectedGroup();
                    Main.instance.showRenameGroup(group);
                    break;
                }
                case 3: {
                    Conversation conversation = (Conversation) this.contactList.selectedItem;
                    Main.instance.removeFromActiveChats(conversation);
                    break;
                }
                case 10: {
                    RosterNode group = getSelectedGroup();
                    Main.instance.deleteGroup(group);

                    break;
                }
            }
        }
    }

    /**
     * Needs tabs set, because it measures with the tab strip's font.
     */
    public final void measureTitle() {
        this.titleWidth = this.tabs.font.stringWidth(this.title);
    }

    public final int getTitleWidth() {
        return this.titleWidth;
    }

    public final void setTabX(int ofs) {
        this.tabX = ofs;
    }

    public final int getTabX() {
        return this.tabX;
    }

    public final void setTabWidth(int size) {
        this.tabWidth = size;
    }

    public final int getTabWidth() {
        return this.tabWidth;
    }

    /**
     * Draws the title at its tab position minus the strip's scroll offset, at the top edge.
     */
    public final void paintTitle(Graphics g, int ofs) {
        g.drawString(this.title, this.tabX - ofs, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The arguments arrive as left, right, top, bottom but are passed on as left, top, right,
     * bottom.
     */
    public final void setBounds(int left, int right, int top, int bottom) {
        this.tabBounds.setBounds(this, left, top, right, bottom);
    }

    public final boolean contains(int x, int y) {
        return this.tabBounds.contains(x, y);
    }

    /**
     * Stores the strip, measures the title with its font, then lays out again, since the tab
     * height now reduces the list's height.
     */
    public final void setTabs(ChatTabs tabs) {
        this.tabs = tabs;
        measureTitle();

        updateLayout();
    }

    /**
     * Skips cell 0 ("All"). Each other cell's id is used as a position in accounts, and only
     * accounts flagged dirty get a new icon and have the flag cleared.
     */
    private void refreshStatusLabels() {
        if (this.statusMenu == null) {
            return;
        }
        for (int i = 1; i < this.statusMenu.getCount(); i++) {
            ListCell cell = this.statusMenu.getItem(i);
            Account acc = (Account) this.accounts.elementAt(cell.id);
            if (acc.dirty) {
                cell.icon = Main.instance.getPresenceIcon(acc.protocol, acc.presence);
                acc.dirty = false;
            }
        }
    }

    /**
     * The flag is set before anything else because addGroup and removeGroup act only when it is
     * false. In grouped mode the active-chats group is added when the list lacks it and removed
     * when it holds it. Every group then gets its saved collapse state, sorted members, and a
     * sorted position.
     */
    public final void setListMode(boolean flatList) {
        Main.instance.flatList = flatList;
        this.contactList.clear();

        if (flatList) {
            if (this.contacts != null) {
                Enumeration e = this.contacts.elements();
                while (e.hasMoreElements()) {
                    ListEntry row = (ListEntry) e.nextElement();
                    int pos = this.contactList.addItem(row);
                    this.contactList.sortFrom(pos);
                }
            }
        } else {
            if (Main.instance.activeChatsGroup != null) {
                if (this.contactList.indexOf(Main.instance.activeChatsGroup.item) != -1) {
                    removeGroup(Main.instance.activeChatsGroup);
                } else {
                    addGroup(Main.instance.activeChatsGroup);
                }
            }

            if (this.groups != null) {
                Enumeration e = this.groups.elements();
                while (e.hasMoreElements()) {
                    RosterNode group = (RosterNode) e.nextElement();
                    if (Main.instance.isCollapsed(group.name)) {
                        group.item.expanded = false;
                    }
                    group.sortMembers();
                    int pos = this.contactList.addItem(group.item);
                    this.contactList.sortFrom(pos);
                }
            }
        }
        this.contactList.ensureSelectedVisible();
    }

    /**
     * The status bar's font is set before updateLayout, because the list height depends on the
     * bar's line height.
     */
    public final void setFont(Font f) {
        this.statusBar.setFont(f);
        updateLayout();
        this.contactList.setFont(f);
        this.rootMenu.setFont(f);
        this.userItem.setFont(f);
        this.groupItem.setFont(f);
        repaint();
    }

    public final void refreshList() {
        this.contactList.invalidateLayout();
        this.contactList.ensureSelectedVisible();
    }

    /**
     * List height is the canvas height minus the tab height and the status line. For example, 320
     * - 20 - 16 leaves 284. Width is the full canvas width.
     */
    private void updateLayout() {
        this.lastHeight = getHeight();
        int height = this.lastHeight;
        if (this.tabs != null) {
            height -= this.tabs.getTabHeight();
        }
        if (this.statusBar != null) {
            height -= this.statusBar.lineHeight;
        }
        this.contactList.setHeight(height);
        this.lastWidth = getWidth();
        this.contactList.setWidth(this.lastWidth);
        System.out.println("Size changed to " + this.lastHeight + "," + this.lastWidth);
    }

    public final void invalidate() {
        this.contactList.ensureSelectedVisible();
    }

    /**
     * Commands are removed before the mode switch and recreated after it. This always ends in the
     * no-menu command state.
     */
    public final void setFullScreenMode(boolean fullscreen) {
        removeCommand(this.menuCommand);
        removeCommand(this.backCommand);
        removeCommand(this.selectCommand);
        super.setFullScreenMode(fullscreen);
        this.menuCommand = new Command("Menu", Command.SCREEN, 1);
        this.selectCommand = new Command("Select", Command.OK, 1);
        this.backCommand = new Command("Back", Command.BACK, 1);
        updateCommands(false);
    }

    /**
     * Repaints only when the status bar reports that its clock text needs updating.
     */
    public final void updateClock() {
        if (this.statusBar.shouldUpdateClock()) {
            repaint();
        }
    }

    public final void resetStatusBar() {
        this.statusBar.resetClock();
        repaint();
    }
}
