import javax.microedition.lcdui.Graphics;

// a screen shown as a tab of ChatTabs: its title, the tab's place and size, and its bounds for taps
public interface Scrollable
{
    // measure the title again
    void measureTitle();

    // width of the title
    int getTitleWidth();

    // x of the tab
    void setTabX(int x);

    int getTabX();

    // width of the tab
    void setTabWidth(int width);

    int getTabWidth();

    // draw the title, scrolled left by the given amount
    void paintTitle(Graphics g, int scroll);

    /**
     * Note the order: left, right, then top, bottom.
     */
    void setBounds(int left, int right, int top, int bottom);

    /**
     * Takes a point in the same coordinates as setBounds.
     */
    boolean contains(int x, int y);

    // the screen is shown again
    void invalidate();
}
