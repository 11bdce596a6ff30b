import javax.microedition.lcdui.Graphics;

// a screen shown as a tab of ChatTabs: its title, the tab's place and size, and its bounds for taps
public interface Scrollable
{
    // measure the title again
    void reset();

    // width of the title
    int getOffset();

    // x of the tab
    void setOffset(int o);

    int getLength();

    // width of the tab
    void setLength(int l);

    int getPosition();

    // draw the title, scrolled left by s
    void paint2(Graphics g, int s);

    void setBounds(int x, int y, int x2, int y2);

    boolean contains(int x, int y);

    // the screen is shown again
    void invalidate();
}
