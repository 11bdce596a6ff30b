import javax.microedition.lcdui.Graphics;

// a screen shown as a tab of ChatTabs: its title, the tab's place and size, and its bounds for taps
public interface Scrollable
{
    // measure the title again
    void reset();

    // width of the title
    int getOffset();

    // x of the tab
    void setOffset(int x);

    int getLength();

    // width of the tab
    void setLength(int width);

    int getPosition();

    // draw the title, scrolled left by the given amount
    void paint2(Graphics g, int scroll);

    void setBounds(int left, int right, int top, int bottom);

    boolean contains(int x, int y);

    // the screen is shown again
    void invalidate();
}
