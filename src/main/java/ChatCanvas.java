import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
  * Handles screen for messages
  * ============================
  */

public final class ChatCanvas extends Canvas
implements CommandListener, Scrollable
{

  /**
   * Translation captured in paint. Pointer handlers add it back so hit tests use the same frame as
   * drawing.
   */
  private int offsetX = 0, offsetY = 0;

  public Conversation conversation;
  private ItemList history;

  private ChatTabs tabs;

  private String title;
  private int titleWidth, 
              tabX, tabWidth;

  private Command closeCommand,
                       sendCommand,
                       clearCommand,
                       copyCommand,
                       prCommand;
  private HitRect tabBounds;

  /**
   * Counts messages added with status 3. It drops when updateMessage reports an old status of 3.
   */
  private int sendingCount = 0,
              lastHeight, lastWidth;

  private long lastDate;

  
  /**
    * ChatCanvas
    * ===========
    */

  public ChatCanvas(Conversation conversation)
  {
    

    this.conversation = conversation;

    closeCommand  = new Command("Close", 
                        Command.BACK, 2);
    sendCommand   = new Command("Send Message", 
                        Command.OK, 1);
    clearCommand  = new Command("Clear", 
    	Command.SCREEN, 3);    
   copyCommand  = new Command("Copy", 
    	Command.SCREEN, 3);  
      
   prCommand  = new Command("PR", 
        Command.SCREEN, 4); 
    
      
       
    tabBounds = new HitRect();    

    title = this.conversation.participantNames();
    // Long titles are cut to 8 characters plus "..", so "abcdefghij" becomes "abcdefgh..".
    if(title.length() > 8) 
    {
      title = title.substring(0, 8) + "..";
    }

    // create the message history area
    history = new ItemList("History");
    history.wrapAround = false;
    history.setFont(Main.instance.font);
    history.listener = this;

    addCommand(closeCommand);
    addCommand(sendCommand);
    addCommand(clearCommand);
    addCommand(copyCommand);
    addCommand(prCommand);
    setCommandListener(this);

    // some geometry
    layout();

    // fill the list widget from the existing messages
    Vector messages = this.conversation.messages;
    // With no message vector the history starts empty.
    if(messages == null)
    {
      return;
    }
    
    for(int i=0; i < messages.size(); i++)
    {
      MessageItem item = (MessageItem)messages.elementAt(i);
      history.addItem(item);
    }
  }

  /**
    * Apply a new system font
    * ========================
    */
    
  public final void applyFont(Font value)
  {
      history.setFont(value);
      layout();
  }

  /**
    * Does this belong to our conversation?
    * =========================================
    */

  public final boolean isFor(Conversation conversation) 
  {

    if(this.conversation == conversation)
    {
      return true;
    }
    return false;
  }


  /**
    * Draw interface
    * ===============
    */

  public final void paint(Graphics g)
  {   
    // Names the drawing step, so the error message shows where paint failed.
    String stage = "";
    int h;
	try {
  	
     offsetX = g.getTranslateX();
     offsetY = g.getTranslateY();

    // window geometry
    int w = getWidth();
    h = getHeight();

    // Size changes, for example a full screen toggle, need a fresh layout before drawing.
    if(h != lastHeight || w != lastWidth)
    {
      layout();
    }

    // whole background canvas
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, w, h);

    // chat background
    if(Main.instance.backgroundRegion != null)
    {
      Main.instance.backgroundRegion.drawAnchored(
                          g, w, h, 
                          Graphics.BOTTOM | Graphics.RIGHT);
    }

    // status pane
    g.setColor(0x000000);

    // arena to the tabs painting routine
    if(tabs != null)
    {
      stage = "tcdraw";
      tabs.paintTabs(g, w, h);
      // Moves the origin below the tab strip. The history is sized for the remaining height in
      // layout.
      g.translate(0, tabs.getTabHeight());
    }
	stage = "mldraw";
    history.paintList(g);
	
	} catch(Exception ex) {
		// Exceptions go to showError instead of leaving paint.
		Main.instance.showError(new RuntimeException("ChScrEx:"+stage+":" + ex.toString()));
	}
  }


  /**
    * Handle command selection
    * =========================
    */

  public final void commandAction(Command command, 
                                    Displayable displayable)
  {

    // reset idle tracking 
    Main.instance.onActivity();

    // close command
    if(command == closeCommand) 
    { 
      Main.instance.closeChat(this); 
      return;
    }

    // send
    if(command == sendCommand) 
    {
      ComposeScreen compose = new ComposeScreen();
      compose.setConversation(conversation);

      Main.instance.screenManager.show(compose);
      return;
    }

    // clear
    if(command == clearCommand)
    {
      history.clear();
      repaint();
      return;
    }

    MessageItem message;
    
    
 // copy
    if(command == copyCommand) 
    {
    	message = (MessageItem)history.selectedItem;
      	if(message != null) Main.instance.copiedText = message.body;
      	return;
    }
    
 // platform request
    if(command == prCommand) 
    {
    	message = (MessageItem)history.selectedItem;
      	if(message != null) {
      		try {
				Main.instance.platformRequest(message.body);
			} catch(ConnectionNotFoundException ex) {
				Main.instance.showError(ex);
			}
      	}
      	return;
    }
  }


  /**
    * Add a message to the chat window
    * =================================
    */

  public final void addMessage(MessageItem item)
  {
    // Must stay in step with the decrement in updateMessage.
    if(item.status == 3)
      sendingCount++;

    // add to the itemlist
    int pos = history.addItem( item );
    
    // Re-sorts from the insert position so the new item lands in order.
    history.sortFrom(pos);

    // update screen right away
    if(!isShown()) return;

    // select the first
    if(history.selectedItem == null) 
    {
      // The first message gets selected. After that, each new message scrolls the list to the end.
      history.setSelectedItem(item);
    }
    else
    // move one down
      history.scrollToEnd();

    // paint
    repaint();
  }


  /**
    * Update a message of the chat window
    * ====================================
    */

  public final void updateMessage(MessageItem item, byte oldStatus)
  {
    
    // Pairs with the increment in addMessage for status 3.
    if(oldStatus == 3) sendingCount--;

    int pos = history.indexOf(item);

    // An item not in the history is not sorted, but the canvas still repaints.
    if( pos >= 0 ) 
    {
      history.sortFrom(pos);
    }

    if(!isShown()) return;
    repaint();
  }

  /**
    * Scrollable interface
    * =====================
    */

  public final void measureTitle()
  {
    titleWidth = tabs.font.stringWidth(title);
  }

  public final int getTitleWidth()
  {
    return titleWidth;
  }

  public final void setTabX(int x)
  {
    tabX = x;
  }

  public final int getTabX()
  {
    return tabX;
  }

  public final void setTabWidth(int width)
  {
    tabWidth = width;
  }

  public final int getTabWidth()
  {
    return tabWidth;
  }

  public final void paintTitle(Graphics g, int scroll)
  {
    // Unread tabs draw in red. The previous color is restored for later drawing.
    if(conversation.unreadCount > 0)
    {
      int color = g.getColor();
      g.setColor(0xFF0000);

      g.drawString(title, tabX-scroll, 0, Graphics.TOP|Graphics.LEFT);
      g.setColor(color);
    }
    else
    {
      g.drawString(title, tabX-scroll, 0, Graphics.TOP|Graphics.LEFT);
    }
  }

  public final void setBounds(int left, int right, int top, int bottom)
  {
    // Arguments arrive as left, right, top, bottom and are passed on as left, top, right, bottom.
    tabBounds.setBounds(this, left, top, right, bottom);
  }

  public final boolean contains(int x, int y)
  {
    return tabBounds.contains(x, y);
  }


  /**
    * Set the tabs widget
    * ====================
    */

  public final void setTabs(ChatTabs widget)
  {
    tabs = widget;
    measureTitle();
    layout();
  }


  /**
    * Key and pointer input
    * ======================
    */

  public final void keyRepeated(int keyCode)
  {
    keyPressed(keyCode);
  }

  public final void keyPressed(int keyCode)
  {
    // clear last user activity
    Main.instance.onActivity();

    // toggle full screen mode
    if(keyCode == KEY_POUND && tabs != null) 
    {
      // # toggles full screen for every tab through ChatTabs, not only this canvas.
      Main.instance.fullScreen = !Main.instance.fullScreen;
      tabs.setFullScreen(Main.instance.fullScreen);
    }

    // intercept history browsing here
    int action = getGameAction(keyCode);

    // LEFT shows the next window and RIGHT the previous one, the same mapping as the arrows in
    // ChatTabs.handleTap.
    if(action == Canvas.LEFT)
    {
      Main.instance.showNextWindow();
    }
    else if(action == Canvas.RIGHT)
    {
      Main.instance.showPreviousWindow();
    }

    IntHolder result = new IntHolder(0);
    // Repaints only when the history consumed the key.
    if(!history.handleAction(keyCode, action, result))
      return;

    // process, if handled
    repaint();
  }

  public final void pointerPressed(int x, int y)
  {
    // clear last user activity
    Main.instance.onActivity();

    x += offsetX;
    y += offsetY;

    // intercept history browsing here
    if(history != null)
    {
      if(history.handlePointerPress(x, y))
        repaint();
    }

    if(tabs != null)
    {
      if(tabs.handleTap(x, y))
        repaint();
    }
  }

  public final void pointerReleased(int x, int y)
  {
    x += offsetX;
    y += offsetY;

    // intercept history browsing here
    int result = 
         history.handlePointerRelease(x, y);

    switch(result)
    {
      // Only -2 asks for a repaint. Other results are ignored.
      case -2:
        repaint();
    }
  }


  /**
    * A selected message is read
    * =====================
    */

  public final void onItemSelected(TextItem item)
  {
    if(item == null) return;

    // update state to accept the request
    MessageItem message = (MessageItem)item;

    // Status 50 is an unread incoming message and 51 a read one. Layout is reset because drawing
    // depends on status.
    if(message.incoming && message.status == 50)
    {
      message.status = 51;
      message.resetLayout();
      conversation.markRead(message);
      Main.instance.updateTicker(message);
      // The contact is refreshed only when dropReadMessages reports a change.
      if(message.sender.dropReadMessages())
      {
        Main.instance.refreshContact(message.sender);
        repaint();
      }
    }
  }

  /**
   * lastHeight keeps the full canvas height so paint compares like with like. The history gets the
   * height minus the tab strip.
   */
  private void layout()
  {
    int h = getHeight();
    lastHeight = h;
    lastWidth = getWidth();

    // set height of UI
    if(tabs != null) h -= tabs.getTabHeight();

    history.setHeight(h);
    history.setWidth(lastWidth);
  }

  /**
   * Relays out every message when the day-of-month field differs from lastDate. invalidateDate
   * sets lastDate to 0 so the next call compares against the epoch.
   */
  public final void invalidate()
  {
    Date lastDay = new Date(lastDate);
    Calendar lastCal = Calendar.getInstance();
    lastCal.setTime(lastDay);
    Calendar nowCal = Calendar.getInstance();
    if(lastCal.get(Calendar.DATE) != nowCal.get(Calendar.DATE))
    {
      ItemIterator it = history.iterator();
      while(it.hasMore())
      {
        MessageItem item = (MessageItem)it.next();
        item.resetLayout();
      }
      lastDate = System.currentTimeMillis();
    }

    // Selection always moves to the last selectable item, even when the day did not change.
    history.setSelectedItem(history.lastSelectable());
  }

  public final void invalidateDate()
  {
    lastDate = 0;
  }
}
