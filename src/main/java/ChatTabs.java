import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
  * ChatTabs
  * =========
  * Tabs for the messages screen.
  */

public final class ChatTabs 
{

  /**
   * Tab strip. activeIndex -1 means the host contact list, and 0 up to size-1 index into windows.
   */
  public ContactListCanvas host;
  
  public Vector windows;
  /**
   * Read at construction, so Main.instance must already exist.
   */
  public Font font = Main.instance.font;
  
  // the focused tab, -1 for the contact list
  public int activeIndex = -1;
  
  // x-offset for the tab array
  public int scrollX = 0;
  public int nextArrowX = -1;
  
  // last y offset
  public int translateY = 0;
  
  // width of the left arrow area
  public static int arrowWidth = 9;
  
  // outer padding of a tab
  public static int leftPad  = 7;
  public static int rightPad = 7;
  
  // inner padding of the text
  public static int innerLeft  = 2;
  public static int innerRight = 2;
  
  // overlap between neighbouring tabs
  public static int itemGap = -6;
  
  public AnchoredImage prevArrow, nextArrow, separator;
  
  /**
    * Tabs for the message screen
    * ============================
    */
  
  public ChatTabs(ContactListCanvas host) 
  {
      this.host = host;
      host.setTabs(this);
      windows = new Vector();

    // basic tab geometry
    layoutTabs();

    // graphics we will use
    prevArrow = new AnchoredImage(Main.instance.statusImage,  18, 56,  9, 15);
    nextArrow = new AnchoredImage(Main.instance.statusImage,  26, 56,  9, 15);
    separator = new AnchoredImage(Main.instance.statusImage,   0, 71,  0, 14);
  }


  /**
    * Apply a new system font
    * ========================
    */
    
  public final void applyFont(Font value)
  {
      this.font = value;
      host.setFont(font);     
	host.measureTitle();
	// Every title is re-measured with the new font before layoutTabs, because tab positions depend
	// on the widths.
	for(int i=0; i < windows.size(); i++)
	{
        	Scrollable tab = (Scrollable)windows.elementAt(i);
		if(tab instanceof ChatCanvas)
		{
			((ChatCanvas)tab).applyFont(font);
		}
		tab.measureTitle();
	}
	layoutTabs();
  }


  /**
    * Find window for user
    * ====================
    */

  private ChatCanvas findWindow(Conversation conversation, 
                                  boolean activate)
  {
    for(int i=0; i < windows.size(); i++)
    {
      ChatCanvas window = (ChatCanvas)windows.elementAt(i);
      if(window.isFor(conversation))
      {
        // Only activate changes focus. Message routing passes false.
        if(activate) activeIndex = i;
        return window;
      }
    }
    return null;
  }


  /**
    * Open a window for a message
    * ============================
    */

  public final ChatCanvas openWindow(Conversation conversation)
  {
    ChatCanvas tab = findWindow(conversation, true);

    // An existing window is reused and made active.
    if(tab != null) return tab;
    tab = new ChatCanvas(conversation);
    tab.setTabs(this);

    windows.addElement(tab);
    // A new tab is appended and becomes active.
    activeIndex = windows.size() -1;
    tab.invalidate();
    tab.setFullScreenMode(Main.instance.fullScreen);
    layoutTabs();

    return tab;
  }


  /**
    * Close a window
    * ===============
    */

  public final void closeWindow(ChatCanvas tab)
  {
    windows.removeElement(tab);
    // Closing any tab returns focus to the contact list, since later indices shift after removal.
    activeIndex = -1;
    layoutTabs();
  }


  /**
    * Add a message to a chat canvas
    * ===============================
    */

  public final void addMessage(Conversation conversation, MessageItem message)
  {
    ChatCanvas tab = findWindow(conversation, false);
    if(tab == null) return;
    tab.addMessage(message);
  }


  /**
    * Update a message of a chat canvas
    * ====================================
    */

  public final void updateMessage(Conversation conversation, MessageItem item, 
                            byte oldStatus)
  {
    ChatCanvas tab = findWindow(conversation, false);
    if(tab == null) return;
    tab.updateMessage(item, oldStatus);
  }

  /**
    * Load previous tab
    * ==================
    */

  public final Canvas previousWindow() 
  {
    // Cycles backwards through -1. With 3 windows: -1, 2, 1, 0, -1. With none it stays at -1.
    if(activeIndex == -1) 
    {
      activeIndex = windows.size() -1;
    }
    else
    {
      --activeIndex;
    }
    return (Canvas) ((activeIndex == -1)? host : (Scrollable)windows.elementAt(activeIndex));
  }


  /**
    * Load next tab
    * ==============
    */

  public final Canvas nextWindow() 
  {
    // Cycles forwards: last goes to -1, and -1 goes to 0. With no windows, size-1 is -1, so it
    // stays at -1.
    if(activeIndex == windows.size() -1) 
    {
      activeIndex = -1;
    }
    else
    {
      activeIndex++;
    }
    return (Canvas) ((activeIndex == -1)? host : (Scrollable)windows.elementAt(activeIndex));
  }


  /**
    * Load a tab
    * ===========
    */

  public final Canvas selectWindow(int index) 
  {
    // No range check. index must be -1 up to windows.size()-1.
    activeIndex = index;
    return (Canvas) ((activeIndex == -1)? host : (Scrollable)windows.elementAt(activeIndex));
  }


  /**
    * Paint the tab array
    * ====================
    */

  public final void paintTabs(Graphics g, 
                           int width, int height) 
  {

    g.setFont(font);

    Scrollable activeTab;
    
    // x offset of graphics
    int tx = g.getTranslateX();
    translateY = g.getTranslateY();

    // scroll so that the active tab is visible
    int stripWidth = width-arrowWidth;
    // Scrolls so the active tab's right edge fits the strip. Width 176 gives stripWidth 167, and a
    // tab at x 200, width 40 gives scrollX 73.
    if((activeTab = (activeIndex == -1 )? host :
                      (Scrollable)windows.elementAt(activeIndex)).getTabX() + activeTab.getTabWidth() 
                             > scrollX + stripWidth)
    {
      scrollX = activeTab.getTabX() + activeTab.getTabWidth() - stripWidth;
    }
    else 
    {
      // The left edge keeps an arrowWidth margin for the previous arrow.
      if(activeTab.getTabX() - arrowWidth < scrollX)
      {
        scrollX = activeTab.getTabX() - arrowWidth;
      }
    }

    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth  = g.getClipWidth();
    int clipHeight = g.getClipHeight();

    // draw contact list
    if(activeIndex != -1 && (host.tabX + host.tabWidth > scrollX) 
        && (host.tabX < scrollX + stripWidth))
    {
      int tabWidth = host.tabWidth;
      int tabX = host.tabX;
      paintTab(g, tabX-scrollX, tabWidth, false);
      g.translate(0, 1);
      host.paintTitle(g, scrollX-leftPad-innerLeft);
      g.translate(0, -1);
      host.setBounds(g.getTranslateX()+tabX-scrollX, 
       g.getTranslateX()+tabX-scrollX+tabWidth-1, g.getTranslateY(), 
                       g.getTranslateY()+13);
    }
    else
    {
      // Right below left marks the tab as not on screen for tap tests.
      host.setBounds(0, -1, 0, 0);
    }

    // draw main tabs
    for(int i = 0; i < windows.size(); i++) 
    {
      Scrollable tab = (Scrollable)windows.elementAt(i);
      // The active tab is skipped here and drawn last, so it overlays the neighbours it overlaps
      // by itemGap.
      if(activeIndex == i || tab.getTabX() + tab.getTabWidth() <= scrollX || tab.getTabX() >= scrollX + stripWidth) 
      {
        tab.setBounds(0, -1, 0, 0);
        continue;
      }
      int tabWidth = tab.getTabWidth();
      int tabX = tab.getTabX();
      paintTab(g, tabX-scrollX, tabWidth, false);
      // Titles draw one pixel lower. The shift is undone right after.
      g.translate(0, 1);
      tab.paintTitle(g, 
                    scrollX-leftPad-innerLeft);
      g.translate(0, -1);
      tab.setBounds(g.getTranslateX()+tabX-scrollX, g.getTranslateX()+tabX-scrollX+tabWidth-1, 
                      g.getTranslateY(), g.getTranslateY()+13);
    }

    // draw active tab
    int activeX = activeTab.getTabX() - scrollX;

    paintTab(g, activeX, activeTab.getTabWidth(), true);

    // fill the area below the tab rule
    int tabHeight = getTabHeight();
    // The rule sits at y 14. Taller tab strips are filled below it.
    if(tabHeight > 14)
    {
      g.setColor(0xABBAE3);
      g.fillRect(0, 14, stripWidth+arrowWidth, tabHeight-14);
    }

    // draw text of active tab
    g.setColor(0x000000);
    g.translate(0, 1);
    activeTab.paintTitle(g, 
                    scrollX-leftPad-innerLeft);
    g.translate(0, -1);

    g.setColor(0x272C64);
    // The rule runs across the strip except under the active tab, leaving that tab open.
    g.drawLine(0, 14, activeX-1, 14);
    g.drawLine(activeX+activeTab.getTabWidth()-1, 14, stripWidth+arrowWidth, 14);

    prevArrow.draw(g);
    nextArrow.drawAt(g, stripWidth, 0);

    // Stored for handleTap to detect the right arrow.
    nextArrowX = stripWidth;
  }

  /**
    * Draw a tab
    * ===========
    */

  private void paintTab(Graphics g, int tabX, int tabWidth, 
                            boolean active) 
  {

    g.setColor(active? 0x000000 : 0x808080);

    // start of rule x
    int tx = g.getTranslateX();
    g.translate(tabX, 0);

    // border
    separator.offsetX = 0;
    // Builds the border from separator slices: a first piece up to 49 px, middle 42 px pieces from
    // offset 7, and a last piece from the right end. Width 100 gives 49, 42, then 9 at offset 48.
    if(tabWidth < 56)
    {
      separator.width = tabWidth - 7;
    }
    else
    {
      separator.width = 49;
    }
    separator.draw(g);
    g.translate(separator.width, 0);

    // rule
    int remaining = tabWidth - separator.width;
    while(remaining > 49)
    {
      separator.width = 42;
      separator.offsetX = 7;
      
      separator.draw(g);
      remaining -= 42;
      g.translate(42, 0);
    }

    separator.width = remaining;
    separator.offsetX = 57-remaining;
    separator.draw(g);

    // cleanup
    g.translate(tx - g.getTranslateX(), 0);
  }


  /**
    * Tab height
    * ===========
    */

  public final int getTabHeight()
  {
    // Minimum 15 px. A font height of 12 gives 15, and 16 gives 18.
    int result = font.getHeight() + 2;
    if(result < 15) 
    {
      return 15;
    }
    return result;
  }


  /**
    * Tab width
    * ==========
    */

  private void layoutTabs()
  {

    // running x position of the tabs
    int tabX = 0;

    // left of first tab
    tabX += arrowWidth;

    // x of contact list tab
    host.tabX = tabX;

    // width of contact list tab
    host.tabWidth = leftPad + innerLeft + host.titleWidth +
                     innerRight + rightPad;

    // adjust tab x
    tabX += host.tabWidth + itemGap;


    // all tab widths
    Scrollable tab;
    // Width is title + 18 (7+2+2+7). Each tab starts 6 px before the previous one ends, since
    // itemGap is -6.
    for(int i = 0; i < windows.size(); i++) 
    {
      tab = (Scrollable)windows.elementAt(i);
      tab.setTabX(tabX);
      int tabWidth = leftPad + innerLeft + tab.getTitleWidth() +
                        innerRight + rightPad;
      tab.setTabWidth(tabWidth);
      tabX += tabWidth + itemGap;
    }
  }


  /**
    * Pointer tapped
    * ===============
    */

  public final boolean handleTap(int x, int y)
  {

    // any tab?
    if(y < translateY || y >= translateY + 15)
    {
      // The tap strip is 15 px tall, measured from translateY of the last paint.
      return false;
    }

    // should scroll left
    if(x < arrowWidth) 
    {
      // Always returns false. Switching is left to Main, not to the caller's repaint.
      Main.instance.showNextWindow(); 
      return false;
    }

    // should scroll right
    if(x >= nextArrowX) 
    {
      Main.instance.showPreviousWindow();
      return false;
    }

    // active tab
    Scrollable activeTab = 
               (activeIndex == -1)? host : 
                  (Scrollable)windows.elementAt(activeIndex);
    
    // contact list tab
    if(activeTab != host && host.contains(x, y)) 
    {
      Main.instance.showWindow(-1);
      return false;
    }

    // general tabs
    Scrollable tab;
    for(int i = 0; i < windows.size(); i++)
    {
      tab = (Scrollable)windows.elementAt(i);
      if(tab != activeTab && tab.contains(x, y))
      {
        Main.instance.showWindow(i);
        return false;
      }
    }

    return false;
  }


  /**
    * Set Full Screen Mode
    * =====================
    */

  public final void setFullScreen(boolean fullScreen)
  {
    ChatCanvas tab;

    // Assumes every window is a ChatCanvas.
    for(int i = 0; i < windows.size(); i++)
    {
      tab = (ChatCanvas)windows.elementAt(i);
      tab.setFullScreenMode(fullScreen);
    }
    host.setFullScreenMode(fullScreen);
  }


  /**
    * Repaint active tab
    * ===================
    */

  public final void repaintActive() 
  {
    if(activeIndex == -1) return;
    Canvas canvas = (Canvas)windows.elementAt(activeIndex);
    canvas.repaint();
  }


  // general cleanup routine for inactive ui
  public final void shutdown()
  {
    // Clears each date so the next invalidate relays out messages.
    for(int i = 0; i < windows.size(); i++)
    {
      ChatCanvas window = (ChatCanvas)windows.elementAt(i);
      window.invalidateDate();
    }

    if(host != null) host.resetStatusBar();
  }
}
