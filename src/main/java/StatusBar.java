import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// the line above the contact list: the status text and, with "Show time", the time, then at
// the right end the status icon of each account. A tap on an icon opens that account's status menu
public final class StatusBar
{
    public int lineHeight;
    private Vector accounts;
    private Font font;
    // the time shown
    private String clock = "";
    private HitRect bounds = new HitRect();
    // where each account's icon is, tagged with the account
    private Vector icons = new Vector();
    private boolean pressed;

    public StatusBar(Vector accounts, Vector contacts, ContactListCanvas host)
    {
        // contacts and host are not kept.
        this.accounts = accounts;
        setFont(Main.instance.font);
    }

    public final void setFont(Font font)
    {
        this.font = font;
        // The line is at least 14 plus 2 pixels high: a 12 pixel font gives 16, and an 18 pixel
        // font gives 20.
        lineHeight = (font.getHeight() > 14 ? font.getHeight() : 14) + 2;
    }

    public final void paint(Graphics g, int w)
    {
        int x0 = g.getTranslateX();
        int y0 = g.getTranslateY();
        bounds.setBounds(this, x0, y0, x0 + w - 1, y0 + lineHeight - 1);
        g.setColor(0xABBAE3);
        g.fillRect(0, 0, w, lineHeight);
        g.setFont(font);
        g.setColor(0);
        // Rebuilt on every paint, so release tests the positions last painted.
        icons.removeAllElements();
        // the icons at the right end, in the accounts' order, so that a menu opened to the left
        // of a tapped icon stays on the screen
        int x = w - 1;
        for(int i = accounts.size() - 1; i >= 0; i--)
        {
            Account acc = (Account) accounts.elementAt(i);
            // Skipped accounts get no icon, so a tapped icon is mapped through its tag, not its
            // position.
            if(acc.paused || acc.isRemoved())
            {
                continue;
            }
            // While offline, every icon shows presence 0.
            AnchoredImage icon = Main.instance.getPresenceIcon(acc.protocol, Main.instance.online ? acc.presence : 0);
            x -= icon.width;
            icon.drawAt(g, x, (lineHeight - icon.height) / 2);
            icons.addElement(new HitRect(acc, x0 + x, y0, x0 + x + icon.width - 1, y0 + lineHeight - 1));
            x -= 2;
        }
        if(Main.instance.status != null)
        {
            g.drawString(Main.instance.status, 2, 1, Graphics.TOP | Graphics.LEFT);
        }
        clock = Main.instance.showClock ? Main.formatTimeWithOffset(Calendar.getInstance(), 0) : "";
        // The time is right-aligned 2 pixels left of the leftmost icon; with no icons it ends at w
        // - 3.
        g.drawString(clock, x - 2, 1, Graphics.TOP | Graphics.RIGHT);
    }

    // true when the time shown is no longer the current one
    public final boolean shouldUpdateClock()
    {
        return Main.instance.showClock && !clock.equals(Main.formatTimeWithOffset(Calendar.getInstance(), 0));
    }

    public final void resetClock()
    {
        // An empty time makes shouldUpdateClock true while "Show time" is on.
        clock = "";
    }

    public final boolean press(int x, int y)
    {
        pressed = bounds.contains(x, y);
        // A press is noted but never consumed.
        return false;
    }

    // -1 when the tap started or ended outside the bar, the index of the account whose icon
    // was tapped, or -2 for the rest of the bar
    public final int release(int x, int y)
    {
        if(!pressed || !bounds.contains(x, y))
        {
            return -1;
        }
        pressed = false;
        for(int i = 0; i < icons.size(); i++)
        {
            HitRect r = (HitRect) icons.elementAt(i);
            if(r.contains(x, y))
            {
                return ((Account) r.tag).index;
            }
        }
        return -2;
    }
}
