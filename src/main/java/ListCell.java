/*
 * Lays out and paints one menu row at the current graphics translation. Painting records the row's
 * on-screen rectangle, so contains() only answers for where the row was last painted. The font is
 * passed down to the sub menu, and setSubMenuOpen opens or closes that sub menu.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// a row of a MenuPanel: an optional icon, a label and an optional sub menu
public final class ListCell
{
    public int id;
    public AnchoredImage icon;
    // the sub menu
    public MenuPanel subMenu;
    private String text;
    private Font font;
    private HitRect bounds = new HitRect();

    public ListCell(int id, String text, AnchoredImage icon, MenuPanel sub)
    {
        this.id = id;
        this.text = text;
        this.icon = icon;
        this.subMenu = sub;
        this.font = Main.instance.font;
    }

    public final void setText(String text)
    {
        this.text = text;
    }

    public final void setFont(Font font)
    {
        this.font = font;
        // The sub menu takes the same font, so a whole menu tree keeps one font.
        if(subMenu != null)
        {
            subMenu.setFont(font);
        }
    }

    public final int getIconSpace()
    {
        // Two pixels of gap follow the icon. For example, a 16-pixel icon takes 18.
        return icon == null ? 0 : icon.width + 2;
    }

    // width of the label, with room for the sub menu mark
    public final int getPreferredWidth()
    {
        // The " >" mark is always counted, so the width does not depend on whether the row has a
        // sub menu.
        return font.stringWidth(text) + font.stringWidth(" >") + 4;
    }

    public final int getPreferredHeight()
    {
        // The height is the taller of the font and the icon, plus 2. For example, a font of 12 and
        // an icon of 16 give 18.
        int h = font.getHeight();
        if(icon != null && icon.height > h)
        {
            h = icon.height;
        }
        return h + 2;
    }

    public final void paint(Graphics g, int width, int iconWidth, boolean focused, boolean subOpen)
    {
        int h = getPreferredHeight();
        int x = g.getTranslateX();
        int y = g.getTranslateY();
        // The translation makes the stored rectangle absolute, so taps in screen coordinates can
        // be tested against it. The bottom edge is inclusive, which is why 1 is subtracted.
        bounds.setBounds(this, x, y, x + width, y + h - 1);
        // A focused row is grey while its sub menu is open and light blue otherwise. A row without
        // focus is white.
        g.setColor(focused ? (subOpen ? 0xD0D0D0 : 0xABBAE3) : 0xFFFFFF);
        g.fillRect(0, 0, width, h);
        if(icon != null)
        {
            icon.drawAt(g, 1, (h - icon.height) / 2);
        }
        g.setColor(0);
        g.setFont(font);
        // The caller passes iconWidth, so every label in a panel starts at the same x, even on
        // rows with no icon.
        g.drawString(text, iconWidth + 2, 1, Graphics.TOP | Graphics.LEFT);
        if(subMenu != null)
        {
            g.drawString(">", width - 2, 1, Graphics.TOP | Graphics.RIGHT);
        }
    }

    public final boolean contains(int x, int y)
    {
        return bounds.contains(x, y);
    }

    // open or close the sub menu; false if there is none
    public final boolean setSubMenuOpen(boolean open)
    {
        if(subMenu == null)
        {
            return false;
        }
        subMenu.setActive(open);
        return true;
    }
}
