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

  public ContactListCanvas host;
  
  public Vector windows;
  public Font font = Main.instance.bold;
  
  // the focused tab, -1 for the contact list
  public int activeIndex = -1;
  
  // x-offset for the tab array
  public int scrollX = 0;
  public int contentWidth = -1;
  
  // last y offset
  public int translateY = 0;
  
  // width of the left arrow area
  public static int headerHeight = 9;
  
  // outer padding of a tab
  public static int topPad    = 7;
  public static int bottomPad = 7;
  
  // inner padding of the text
  public static int innerTop    = 2;
  public static int innerBottom = 2;
  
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
      host.setInfoPanel(this);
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
	host.reset();
	for(int i=0; i < windows.size(); i++)
	{
        	Scrollable tab = (Scrollable)windows.elementAt(i);
		if(tab instanceof ChatCanvas)
		{
			((ChatCanvas)tab).applyFont(font);
		}
		tab.reset();
	}
	layoutTabs();
  }


  /**
    * Find window for user
    * ====================
    */

  private ChatCanvas findWindow(Conversation account, 
                                  boolean isNew)
  {
    for(int i=0; i < windows.size(); i++)
    {
      ChatCanvas window = (ChatCanvas)windows.elementAt(i);
      if(window.isFor(account))
      {
        if(isNew) activeIndex = i;
        return window;
      }
    }
    return null;
  }


  /**
    * Open a window for a message
    * ============================
    */

  public final ChatCanvas openWindow(Conversation i)
  {
    ChatCanvas tab = findWindow(i, true);

    if(tab != null) return tab;
    tab = new ChatCanvas(i);
    tab.setTabs(this);

    windows.addElement(tab);
    activeIndex = windows.size() -1;
    tab.invalidate();
    tab.setFullScreenMode(Main.instance.showGroupNames);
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
    activeIndex = -1;
    layoutTabs();
  }


  /**
    * Add a message to a chat canvas
    * ===============================
    */

  public final void addMessage(Conversation i, MessageItem e)
  {
    ChatCanvas tab = findWindow(i, false);
    if(tab == null) return;
    tab.addMessage(e);
  }


  /**
    * Remove a message from a chat canvas
    * ====================================
    */

  public final void removeMessage(Conversation i, MessageItem item, 
                            byte removeCause)
  {
    ChatCanvas tab = findWindow(i, false);
    if(tab == null) return;
    tab.removeMessage(item, removeCause);
  }

  /**
    * Load previous tab
    * ==================
    */

  public final Canvas previousWindow() 
  {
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

  public final Canvas selectWindow(int data) 
  {
    activeIndex = data;
    return (Canvas) ((activeIndex == -1)? host : (Scrollable)windows.elementAt(activeIndex));
  }


  /**
    * Paint the tab array
    * ====================
    */

  public final void paintTabs(Graphics source, 
                           int width, int height) 
  {

    source.setFont(font);

    Scrollable progress;
    
    // x offset of graphics
    int tx = source.getTranslateX();
    translateY = source.getTranslateY();

    // scroll so that the active tab is visible
    int effLeft = width-headerHeight;
    if((progress = (activeIndex == -1 )? host :
                      (Scrollable)windows.elementAt(activeIndex)).getLength() + progress.getPosition() 
                             > scrollX + effLeft)
    {
      scrollX = progress.getLength() + progress.getPosition() - effLeft;
    }
    else 
    {
      if(progress.getLength() - headerHeight < scrollX)
      {
        scrollX = progress.getLength() - headerHeight;
      }
    }

    int clipX = source.getClipX();
    int clipY = source.getClipY();
    int clipWidth  = source.getClipWidth();
    int clipHeight = source.getClipHeight();

    // draw contact list
    if(activeIndex != -1 && (host.titleX + host.titleY > scrollX) 
        && (host.titleX < scrollX + effLeft))
    {
      int titleY = host.titleY;
      int titleX = host.titleX;
      paintTab(source, titleX-scrollX, titleY, false);
      source.translate(0, 1);
      host.paint2(source, scrollX-topPad-innerTop);
      source.translate(0, -1);
      host.setBounds(source.getTranslateX()+titleX-scrollX, 
       source.getTranslateX()+titleX-scrollX+titleY-1, source.getTranslateY(), 
                       source.getTranslateY()+13);
    }
    else
    {
      host.setBounds(0, -1, 0, 0);
    }

    // draw main tabs
    for(int i = 0; i < windows.size(); i++) 
    {
      Scrollable lac = (Scrollable)windows.elementAt(i);
      if(activeIndex == i || lac.getLength() + lac.getPosition() <= scrollX || lac.getLength() >= scrollX + effLeft) 
      {
        lac.setBounds(0, -1, 0, 0);
        continue;
      }
      int lac_y = lac.getPosition();
      int lac_x = lac.getLength();
      paintTab(source, lac_x-scrollX, lac_y, false);
      source.translate(0, 1);
      lac.paint2(source, 
                    scrollX-topPad-innerTop);
      source.translate(0, -1);
      lac.setBounds(source.getTranslateX()+lac_x-scrollX, source.getTranslateX()+lac_x-scrollX+lac_y-1, 
                      source.getTranslateY(), source.getTranslateY()+13);
    }

    // draw active tab
    int active_x = progress.getLength() - scrollX;

    paintTab(source, active_x, progress.getPosition(), true);

    // fill the area below the tab rule
    int minHeight = getTabHeight();
    if(minHeight > 14)
    {
      source.setColor(0xABBAE3);
      source.fillRect(0, 14, effLeft+headerHeight, minHeight-14);
    }

    // draw text of active tab
    source.setColor(0x000000);
    source.translate(0, 1);
    progress.paint2(source, 
                    scrollX-topPad-innerTop);
    source.translate(0, -1);

    source.setColor(0x272C64);
    source.drawLine(0, 14, active_x-1, 14);
    source.drawLine(active_x+progress.getPosition()-1, 14, effLeft+headerHeight, 14);

    prevArrow.draw(source);
    nextArrow.drawAt(source, effLeft, 0);

    contentWidth = effLeft;
  }

  /**
    * Draw a tab
    * ===========
    */

  private void paintTab(Graphics source, int tabX, int tabY, 
                            boolean active) 
  {

    source.setColor(active? 0x000000 : 0x808080);

    // start of rule x
    int tx = source.getTranslateX();
    source.translate(tabX, 0);

    // border
    separator.offsetX = 0;
    if(tabY < 56)
    {
      separator.width = tabY - 7;
    }
    else
    {
      separator.width = 49;
    }
    separator.draw(source);
    source.translate(separator.width, 0);

    // rule
    int mTabY = tabY - separator.width;
    while(mTabY > 49)
    {
      separator.width = 42;
      separator.offsetX = 7;
      
      separator.draw(source);
      mTabY -= 42;
      source.translate(42, 0);
    }

    separator.width = mTabY;
    separator.offsetX = 57-mTabY;
    separator.draw(source);

    // cleanup
    source.translate(tx - source.getTranslateX(), 0);
  }


  /**
    * Tab height
    * ===========
    */

  public final int getTabHeight()
  {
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
    tabX += headerHeight;

    // x of contact list tab
    host.titleX = tabX;

    // width of contact list tab
    host.titleY = topPad + innerTop + host.titleWidth +
                     innerBottom + bottomPad;

    // adjust tab x
    tabX += host.titleY + itemGap;


    // all tab widths
    Scrollable lac;
    for(int i = 0; i < windows.size(); i++) 
    {
      lac = (Scrollable)windows.elementAt(i);
      lac.setOffset(tabX);
      int lac_y = topPad + innerTop + lac.getOffset() +
                        innerBottom + bottomPad;
      lac.setLength(lac_y);
      tabX += lac_y + itemGap;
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
      return false;
    }

    // should scroll left
    if(x < headerHeight) 
    {
      Main.instance.showContactCanvas(); 
      return false;
    }

    // should scroll right
    if(x >= contentWidth) 
    {
      Main.instance.showAltCanvas();
      return false;
    }

    // active tab
    Scrollable tab_a = 
               (activeIndex == -1)? host : 
                  (Scrollable)windows.elementAt(activeIndex);
    
    // contact list tab
    if(tab_a != host && host.contains(x, y)) 
    {
      Main.instance.showIndexedCanvas(-1);
      return false;
    }

    // general tabs
    Scrollable tab;
    for(int i = 0; i < windows.size(); i++)
    {
      tab = (Scrollable)windows.elementAt(i);
      if(tab != tab_a && tab.contains(x, y))
      {
        Main.instance.showIndexedCanvas(i);
        return false;
      }
    }

    return false;
  }


  /**
    * Set Full Screen Mode
    * =====================
    */

  public final void setFullScreen(boolean newFlag)
  {
    ChatCanvas tab;

    for(int i = 0; i < windows.size(); i++)
    {
      tab = (ChatCanvas)windows.elementAt(i);
      tab.setFullScreenMode(newFlag);
    }
    host.setFullScreenMode(newFlag);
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
    for(int i = 0; i < windows.size(); i++)
    {
      ChatCanvas window = (ChatCanvas)windows.elementAt(i);
      window.invalidateDate();
    }

    if(host != null) host.resetStatusBar();
  }
}
