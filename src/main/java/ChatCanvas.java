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
import javax.microedition.midlet.MIDlet;

/**
  * Handles screen for messages
  * ============================
  */

public final class ChatCanvas extends Canvas
implements CommandListener, Scrollable
{

  private int offsetX = 0, offsetY = 0;

  public Conversation account;
  private ItemList history;

  private ChatTabs tabs;

  private String title;
  private int titleWidth, 
              titleX, titleY;

  private Command closeCommand,
                       sendCommand,
                       clearCommand,
                       copyCommand,
                       prCommand;
  private HitRect scrollBar;

  private int unreadCount = 0,
              lastHeight, lastWidth;

  private long lastDate;

  
  /**
    * ChatCanvas
    * ===========
    */

  public ChatCanvas(Conversation account)
  {
    

    this.account = account;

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
    
      
       
    scrollBar = new HitRect();    

    title = this.account.participantNames();
    if(title.length() > 8) 
    {
      title = title.substring(0, 8) + "..";
    }

    // create the message history area
    history = new ItemList("History");
    history.wrapAround = false;
    history.setFont(Main.instance.bold);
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
    Vector messages = this.account.messages;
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

  public final boolean isFor(Conversation i) 
  {

    if(account == i)
    {
      return true;
    }
    return false;
  }


  /**
    * Draw interface
    * ===============
    */

  public final void paint(Graphics source)
  {   
    String st = "";
    int h;
	try {
  	
     offsetX = source.getTranslateX();
     offsetY = source.getTranslateY();

    // window geometry
    int w = getWidth();
    h = getHeight();

    if(h != lastHeight || w != lastWidth)
    {
      layout();
    }

    // whole background canvas
    source.setColor(0xFFFFFF);
    source.fillRect(0, 0, w, h);

    // chat background
    if(Main.instance.backgroundRegion != null)
    {
      Main.instance.backgroundRegion.drawAnchored(
                          source, w, h, 
                          Graphics.BOTTOM | Graphics.RIGHT);
    }

    // status pane
    source.setColor(0x000000);

    // arena to the tabs painting routine
    if(tabs != null)
    {
      st = "tcdraw";
      tabs.paintTabs(source, w, h);
      source.translate(0, tabs.getTabHeight());
    }
	st = "mldraw";
    history.paintList(source);
	
	} catch(Exception ex) {
		Main.instance.showError(new RuntimeException("ChScrEx:"+st+":" + ex.toString()));
	}
  }


  /**
    * Handle command selection
    * =========================
    */

  public final void commandAction(Command acts, 
                                    Displayable canvas)
  {

    // reset idle tracking 
    Main.instance.onActivity();

    // close command
    if(acts == closeCommand) 
    { 
      Main.instance.showScreen(this); 
      return;
    }

    // send
    if(acts == sendCommand) 
    {
      ComposeScreen cs = new ComposeScreen();
      cs.setConversation(account);

      Main.instance.screenManager.show(cs);
      return;
    }

    // clear
    if(acts == clearCommand)
    {
      history.clear();
      repaint();
      return;
    }

    MessageItem mi;
    
    
 // copy
    if(acts == copyCommand) 
    {
    	mi = (MessageItem)history.selectedItem;
      	if(mi != null) Main.instance.serviceNamesCache = mi.text2;
      	return;
    }
    
 // platform request
    if(acts == prCommand) 
    {
    	mi = (MessageItem)history.selectedItem;
      	if(mi != null) {
      		try {
				((MIDlet)Main.instance).platformRequest(mi.text2);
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
    if(item.mode == 3)
      unreadCount++;

    // add to the itemlist
    int pos = history.addItem( item );
    
    history.sortFrom(pos);

    // update screen right away
    if(!isShown()) return;

    // select the first
    if(history.selectedItem == null) 
    {
      history.setSelectedItem(item);
    }
    else
    // move one down
      history.scrollToEnd();

    // paint
    repaint();
  }


  /**
    * Remove message from the chat window
    * ====================================
    */

  public final void removeMessage(MessageItem item, byte cause)
  {
    
    if(cause == 3) unreadCount--;

    int pos = history.indexOf(item);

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

  public final void reset()
  {
    titleWidth = tabs.font.stringWidth(title);
  }

  public final int getOffset()
  {
    return titleWidth;
  }

  public final void setOffset(int o)
  {
    titleX = o;
  }

  public final int getLength()
  {
    return titleX;
  }

  public final void setLength(int l)
  {
    titleY = l;
  }

  public final int getPosition()
  {
    return titleY;
  }

  public final void paint2(Graphics g, int s)
  {
    if(account.pendingCount > 0)
    {
      int c = g.getColor();
      g.setColor(0xFF0000);

      g.drawString(title, titleX-s, 0, Graphics.TOP|Graphics.LEFT);
      g.setColor(c);
    }
    else
    {
      g.drawString(title, titleX-s, 0, Graphics.TOP|Graphics.LEFT);
    }
  }

  public final void setBounds(int x, int y, int x2, int y2)
  {
    scrollBar.setBounds(this, x, x2, y, y2);
  }

  public final boolean contains(int x, int y)
  {
    return scrollBar.contains(x, y);
  }


  /**
    * Set the tabs widget
    * ====================
    */

  public final void setTabs(ChatTabs widget)
  {
    tabs = widget;
    reset();
    layout();
  }


  /**
    * Key and pointer input
    * ======================
    */

  public final void keyRepeated(int acts)
  {
    keyPressed(acts);
  }

  public final void keyPressed(int acts)
  {
    // clear last user activity
    Main.instance.onActivity();

    // toggle full screen mode
    if(acts == KEY_POUND && tabs != null) 
    {
      Main.instance.showGroupNames = !Main.instance.showGroupNames;
      tabs.setFullScreen(Main.instance.showGroupNames);
    }

    // intercept history browsing here
    int cmd_s = getGameAction(acts);

    if(cmd_s == Canvas.LEFT)
    {
      Main.instance.showContactCanvas();
    }
    else if(cmd_s == Canvas.RIGHT)
    {
      Main.instance.showAltCanvas();
    }

    IntHolder mn_count = new IntHolder(0);
    if(!history.handleAction(acts, cmd_s, mn_count))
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
      case -2:
        repaint();
    }
  }


  /**
    * Accept an invitation
    * =====================
    */

  public final void acceptRequest(TextItem item)
  {
    if(item == null) return;

    // update state to accept the request
    MessageItem se = (MessageItem)item;

    if(se.pending && se.mode == 50)
    {
      se.mode = 51;
      se.resetLayout();
      account.onMessageDone(se);
      Main.instance.updateTicker(se);
      if(se.group.releaseAndRefresh())
      {
        Main.instance.refreshContact(se.group);
        repaint();
      }
    }
  }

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

  public final void invalidate()
  {
    Date today_date = new Date(lastDate);
    Calendar today_cal = Calendar.getInstance();
    today_cal.setTime(today_date);
    Calendar last_cal = Calendar.getInstance();
    if(today_cal.get(Calendar.DATE) != last_cal.get(Calendar.DATE))
    {
      ItemIterator it = history.iterator();
      while(it.hasMore())
      {
        MessageItem item = (MessageItem)it.next();
        item.resetLayout();
      }
      lastDate = System.currentTimeMillis();
    }

    history.setSelectedItem(history.lastSelectable());
  }

  public final void invalidateDate()
  {
    lastDate = 0;
  }
}
