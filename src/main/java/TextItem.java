import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// a line of text with an optional icon and inline markup, wrapped to fit a given width.
// an item with a child list shows a toggle icon that expands or collapses it when tapped
public class TextItem
{
    // background color (-1 means transparent, no fill)
    public static int noColor() { return -1; }
    // default text color (black)
    public static int defaultColor() { return 0x00000000; }
    // pixels of horizontal padding around the text
    public int padding = 2;
    // pixels of space above and below the text
    public int lineSpacing = 1;
    // the full text, which may contain markup tags enclosed in '\b' characters
    public String text;
    // icon drawn at the left of the first line
    public AnchoredImage icon;
    // child list that is shown while this item is expanded
    public ItemList children;
    // position of this item within its list
    public int order;
    public Font font; // the default font at which to render the text
    /**
     * -1 means not computed; resetLayout() sets the heights back to it.
     */
    public int cachedVerticalHeight = -1, cachedHorizontalHeight = -1; // cache the layout to optimize painting
    public int cachedWidth = -1; // cache width to rebuild layout when it changed
    /**
     * The vertical lines are the wrapped multi-line layout, and the horizontal ones the single
     * line ending in ".." (layoutLines gets !vert).
     */
    public Vector linesVertical = null, linesHorizontal = null; // StyledItem objects
    public int anchor = -1;

    /**
     * Set by paint() in translated screen coordinates, so contains() tests against the last
     * painted position.
     */
    public HitRect bounds = new HitRect();
    public boolean expanded = true;


    public TextItem(String text, AnchoredImage icon)
    {
        font = Main.instance.font;
        setText(text);
        this.icon = icon;
    }

    /**
     * Fonts are compared by reference, so an equal but distinct font still drops the layout.
     * Children get the font even when this item's font is unchanged.
     */
    public synchronized final void setFont(Font f)
    {
        if(f != font)
        {
            font = f;
            resetLayout();
        }
        if(children != null)
        {
            children.setFont(f);
        }
    }

    public boolean isHidden()
    {
        return false;
    }

    /**
     * Equal text keeps the cached layout; null replacing non-null text drops it.
     */
    public synchronized final void setText(String s)
    {
        if(s == null)
        {
            if(text == null)
            {
                return;
            }

        }
        else if(s.equals(text))
        {
            return;
        }
        text = s;
        resetLayout();
    }

    /**
     * cachedWidth is kept; getHeight sets it again after measuring.
     */
    private void resetLayout()
    {
        cachedVerticalHeight = -1;
        linesVertical = null;
        cachedHorizontalHeight = -1;
        linesHorizontal = null;
    }

    /**
     * Layouts are cached per width, and a new width drops both. Hidden items take no height.
     */
    public synchronized final int getHeight(boolean vert, int w)
    {
        if(isHidden())
        {
            return 0;
        }
        if(w != cachedWidth)
        {
            resetLayout();
        }
        if((vert ? cachedVerticalHeight : cachedHorizontalHeight) != -1)
        {
            return (vert ? cachedVerticalHeight : cachedHorizontalHeight);
        }

        // The first line is at least as tall as the icon and, with children, the toggle icon.
        int h = (icon == null ? 0 : icon.height);
        if((vert ? linesVertical : linesHorizontal) == null)
        {
            // The indent matches the offsets paint() uses: icon width + 2, then toggle width + 2.
            int indent = (icon == null ? 0 : icon.width + 2);
            if(children != null)
            {
                AnchoredImage themeImage = Main.instance.getIcon("5");
                indent += themeImage.width + 2;
                if(themeImage.height > h)
                {
                    h = themeImage.height;
                }
            }
            if(vert)
            {
                linesVertical = layoutLines(w, defaultColor(), !vert, indent);
            }
            else
            {
                linesHorizontal = layoutLines(w, defaultColor(), !vert, indent);
            }
        }
        int result = 2 * lineSpacing;
        for(int i = 0; i < (vert ? linesVertical : linesHorizontal).size(); i++)
        {
            StyledItem si = (StyledItem) (vert ? linesVertical : linesHorizontal).elementAt(i);
            int itemHeight = si.getHeight();
            if(itemHeight > h)
            {
                h = itemHeight;
            }
            // the last item of a line adds the height of the tallest item on that line
            if(si.endsLine)
            {
                result += h;
                h = 0;
            }
        }
        // cachedWidth is recorded only after the cache checks, so a changed width always lays out
        // again.
        cachedWidth = w;
        return(vert ? (cachedVerticalHeight = result) : (cachedHorizontalHeight = result));
    }

    /**
     * Newlines are handled by layoutLines, not as whitespace.
     */
    public static boolean isWhitespace(char ch)
    {
        switch(ch)
        {
        case ' ':
        case '\t':
            return true;
        default:
            return false;
        }
    }
    
    // split the text into styled items that fit in a given width. with oneLine set the text is
    // cut to a single line that ends in ".."
    private Vector layoutLines(int pixelWidth, int color, boolean oneLine, int indent)
    {
        // Padding comes off both sides: width 100 with padding 2 leaves 96.
        pixelWidth -= 2 * padding;

        Vector result = new Vector();
        StyledItem si = new StyledItem(color, font);
        int x = indent;
        int p = 0; // remember where the current line starts
        int wordPos = -1; // remember the position of the last character of the latest word
        int nextPos = -1; // remember the position of the first character after the latest word
        int tagStart = -1; // remember the position of the '\b' that opened the current markup tag
        boolean inWhitespace = false;
        // Measured again whenever a tag changes the font.
        int wrapBeforeEllipsis = 0; // width reserved for '..'
        int maxX = -1; // end of the text that fits on the current line

        // reserve space for an ellipsis if we're doing one-line
        if(oneLine)
        {
            wrapBeforeEllipsis = font.stringWidth("..");
        }

        String tag = ""; // start collecting the tag chars after the first '\b'
        boolean writingTag = false;
        boolean waitingForRollover = false;
        
        for(int i = 0; i < text.length(); i++)
        {
            // if we are about to reiterate because of an icon that didn't fit on this line...
            char ch;
            // An element's icon is laid out by visiting the closing '\b' a second time; reading
            // its real value would open a new tag.
            if(waitingForRollover)
            {
                // then we will treat it as a plain character, so we are not relying on this character's value.
                ch = 'x';
            }

            else
            {
                // get this character's value
                ch = text.charAt(i);
            }
            // see if we're writing a tag or about to start
            if(writingTag == false && ch == '\b')
            {
                tagStart = i;
                writingTag = true;
                tag = "";
            }
            else if(writingTag)
            {
                // see if we're done
                if(ch == '\b')
                {
                    writingTag = false;

                    // start from the current formatting and apply the markup on top of it
                    int style = si.font.getStyle();
                    int face = si.font.getFace();
                    int size = si.font.getSize();
                    int newColor = si.color;
                    AnchoredImage img = null;
                    for(int j = 0; j < tag.length(); j++)
                    {
                        // Upper-case letters set a style and lower-case ones toggle it; unknown
                        // letters are ignored.
                        switch(tag.charAt(j))
                        {
                        case 'B':
                            style |= Font.STYLE_BOLD;
                            break;
                        case 'I':
                            style |= Font.STYLE_ITALIC;
                            break;
                        case 'U':
                            style |= Font.STYLE_UNDERLINED;
                            break;
                        case 'b':
                            style ^= Font.STYLE_BOLD;
                            break;
                            // absolute color definition
                        case 'c':
                        {
                            // 'c' needs three more tag characters, used as the red, green and blue
                            // values: chars 255, 0, 128 give 0xFF0080.
                            j++;
                            int red = tag.charAt(j);
                            j++;
                            int green = tag.charAt(j);
                            j++;
                            newColor = red << 16 | green << 8 | tag.charAt(j);
                            break;
                        }
                            // named image
                        case 'g':
                            j++;
                            // 'g' takes one following character as the icon name.
                            img = Main.instance.getIcon("" + tag.charAt(j));
                            break;
                        case 'i':
                            style ^= Font.STYLE_ITALIC;
                            break;
                            // reset to the default font and color
                        case 'r':
                            // Back to this item's own font and the color passed in, not the
                            // previous element's.
                            style = font.getStyle();
                            face = font.getFace();
                            size = font.getSize();
                            newColor = color;
                            break;
                            // numbered emoticon
                        case 's':
                            j++;
                            // 's' takes one character and subtracts 32: ' ' gives emoticon 0, '!'
                            // gives 1.
                            img = Main.instance.getEmoticonRegion(tag.charAt(j) - 32);
                            break;
                        case 'u':
                            style ^= Font.STYLE_UNDERLINED;
                            break;
                        default:
                            break;
                        }
                    }
                    // the current element ends with the text before the tag
                    si.text = text.substring(p, tagStart);
                    // This element may be empty if the tag came right after another.
                    si.endsLine = false;
                    result.addElement(si);

                    // start a new element with the specified text formatting
                    Font newFont = Font.getFont(face, style, size);
                    si = new StyledItem(newColor, newFont);
                    if(oneLine)
                    {
                        wrapBeforeEllipsis = newFont.stringWidth("..");
                    }
                    // Text resumes after the closing '\b'.
                    p = i + 1;
                    if(img != null)
                    {
                        si.icon = img;
                        waitingForRollover = true;
                        // The closing '\b' is visited again as the icon's placeholder; it adds no
                        // text, since it fits only up to p.
                        i--;
                    }

                    tagStart = -1;
                    // Line breaks never go back to before a tag.
                    wordPos = -1;
                    nextPos = -1;
                }
                // continue collecting characters to parse as markup tag
                else
                {
                    tag += ch;
                }
            }
            else
            {
                // consider this word to continue before whitespace that follows
                // (multiple spaces will be lumped in together with whichever is first)
                if(isWhitespace(ch))
                {
                    if(!inWhitespace)
                    {
                        // wordPos is the last character of the word before this whitespace.
                        wordPos = i - 1;
                        inWhitespace = true;
                    }
                }
                else
                {
                    if(inWhitespace)
                    {
                        // just finished a run of whitespace
                        nextPos = i;
                    }
                    inWhitespace = false;
                }

                // carriage returns have no width
                if(ch == '\r')
                {
                    x += 0;
                }
                // tab characters are rendered as 4 spaces
                else if(ch == '\t')
                {
                    x += 4 * si.font.charWidth(' ');
                }
                // if we are re-querying this position because of an icon...
                else if(waitingForRollover)
                {
                    // space for the icon (including following space)
                    x += si.icon.width + 2;
                }
                else
                {
                    // other characters are rendered literally
                    x += si.font.charWidth(ch);
                }
                // if we're doing a one-liner
                if(oneLine)
                {
                    // One-line mode keeps room for ".."; a '\n' never extends the fit.
                    if(x < pixelWidth - wrapBeforeEllipsis && ch != '\n')
                    {
                        maxX = i + 1;
                    }
                }
                // else multi-line
                else
                {
                    if(x <= pixelWidth && ch != '\n')
                    {
                        maxX = i + 1;
                    }
                }

                // if we finished a line (or if we didn't have space for this icon
                // with its trailing separation space, unless it already starts a line:
                // no line is wider, so it stays there)...
                if(x > pixelWidth && !(waitingForRollover && !oneLine && x == si.icon.width + 2) || ch == '\n')
                {
                    String finishedLineText = "";
                    // Empty when nothing after p fits, for example when the line starts with
                    // something too wide.
                    if(p < text.length() && p < maxX)
                    {
                        finishedLineText = text.substring(p, maxX);
                    }
                    if(oneLine)
                    {
                        // the icon doesn't fit: end the line with the previous element
                        if(waitingForRollover)
                        {
                            // A tag element is always added before an icon, so the list has an
                            // element here.
                            StyledItem last = (StyledItem) result.elementAt(result.size() - 1);
                            last.endsLine = true;
                            last.text += "..";
                            return result;
                        }
                        else
                        {
                            si.text = finishedLineText + "..";
                            result.addElement(si);
                            return result;
                        }
                    }
                    // new line starts here
                    else
                    {
                        // if we can't fit a (whole) icon on this line...
                        if(waitingForRollover)
                        {
                            // end the line with the previous element and
                            // retry the icon on the next line
                            StyledItem last = (StyledItem) result.elementAt(result.size() - 1);
                            last.endsLine = true;
                            // waitingForRollover stays set, so the icon is placed again at the
                            // start of the next line, where the width check above lets it stay.
                            i--;
                        }
                        else if(ch == '\n')
                        {
                            // the newline itself is skipped
                            si.text = finishedLineText;
                            result.addElement(si);
                            si = new StyledItem(si.color, si.font);
                            p = i + 1;
                        }
                        // if we haven't encountered whitespace...
                        else if(wordPos == -1)
                        {
                            // the word is too long for the line: crop it
                            si.text = finishedLineText;
                            result.addElement(si);
                            si = new StyledItem(si.color, si.font);
                            // The character that overflowed starts the next line and is measured
                            // again there.
                            p = i;
                            i--;
                        }
                        else
                        {
                            // break after the last word that fit
                            si.text = text.substring(p, wordPos + 1);
                            result.addElement(si);
                            si = new StyledItem(si.color, si.font);

                            // if we're currently processing blank space...
                            if(inWhitespace)
                            {
                                // don't start the next line with blank space
                                p = text.length();
                                for(i++; i < text.length(); i++)
                                {
                                    if(!isWhitespace(text.charAt(i)))
                                    {
                                        p = i;
                                        i--;
                                        break;
                                    }
                                }
                            }
                            else
                            {
                                // move the word that overflowed to the next line
                                i = nextPos;
                                p = nextPos;
                                i--;
                            }
                        }
                    }
                    // the next line starts at its first x coord
                    maxX = -1;
                    wordPos = -1;
                    nextPos = -1;
                    // Only the first line is indented for the icons.
                    x = 0;
                    inWhitespace = false;
                }
                else
                {
                    // The icon fit, so the following characters are read normally.
                    waitingForRollover = false;
                }
            }
        }
        String finalLineText = "";
        if(p < text.length())
        {
            // possibly the empty string if something different ended the last line
            finalLineText = text.substring(p);
        }
        // An element holding only an icon is kept even without text.
        if(finalLineText.length() > 0 || si.icon != null)
        {
            si.text = finalLineText;
            result.addElement(si);
        }
        
        // the final element ends the last line
        if(result.isEmpty() == false)
        {
            StyledItem last = (StyledItem) result.elementAt(result.size() - 1);
            last.endsLine = true;
        }
        return result;
    }



    /**
     * Returns the same total as getHeight once all lines are drawn. getHeight also builds the
     * layout used here.
     */
    public synchronized final int paint(Graphics gc, int w, boolean vert)
    {
        if(isHidden())
        {
            return 0;
        }
        int h = getHeight(vert, w);

        // update our bounding box for detecting taps
        int x = gc.getTranslateX();
        int y = gc.getTranslateY();
        // Corners are inclusive: a 100 by 20 item at 0,0 spans 0..99 and 0..19.
        bounds.setBounds(this, x, y, x + w - 1, y + h - 1);

        // fill in background color for our clobbered rectangle
        int bg = noColor();
        if(bg != -1)
        {
            gc.setColor(bg);
            gc.fillRect(0, 0, w, h);
        }

        // multi-line items get a border
        if(vert)
        {
            gc.setColor(0);
            gc.drawRect(0, 0, w - 1, h - 1);
        }

        int drawX = 0;
        int rowHeight = 0;
        int lineTop = 0;
        // for each text element...
        for(int i = 0; i < (vert ? linesVertical : linesHorizontal).size(); i++)
        {
            // if we're displaying items vertically, this line includes the icon height, if any
            if(vert)
            {
                // The first line is at least as tall as the item's icon.
                if(i == 0 && icon != null)
                {
                    rowHeight = icon.height;
                }
                int k = i;
                // ...scan forward to the end of this line
                // and set this line's height to encompass every element on that line
                do
                {
                    StyledItem item = (StyledItem) linesVertical.elementAt(k);
                    int itemHeight = item.getHeight();
                    if(itemHeight > rowHeight)
                    {
                        rowHeight = itemHeight;
                    }
                    k++;
                }
                // The end test reads the previous element first, so the scan always covers the
                // current element.
                while(((StyledItem) linesVertical.elementAt(k - 1)).endsLine == false &&
                    k < linesVertical.size());
            }
            // ...otherwise the single line takes the whole height
            else
            {
                rowHeight = h - 2 * lineSpacing;
            }
            // if on the very first line...
            if(i == 0)
            {
                // draw the expand toggle and/or icon on the left
                if(children != null)
                {
                    AnchoredImage themeIcon = Main.instance.getIcon(expanded ? "5" : "6");
                    // The toggle is centered on the first row.
                    int iconTop = (rowHeight - themeIcon.height) / 2;

                    // remember where we drew the toggle icon, for tapping
                    this.iconX = gc.getTranslateX() + 2;
                    this.iconY = gc.getTranslateY() + iconTop;

                    themeIcon.drawAt(gc, 2, lineSpacing + iconTop);
                    drawX += themeIcon.width + 2;
                }
                if(icon != null)
                {
                    icon.drawAt(gc, drawX + 1, lineSpacing + (rowHeight - icon.height) / 2);
                    drawX += icon.width + 2;
                }
                drawX += padding; // indent first text to make room for icons
                gc.setColor(defaultColor());
            }
            StyledItem curItem = (StyledItem) (vert ? linesVertical :
                linesHorizontal).elementAt(i);
            gc.setColor(curItem.color);
            gc.setFont(curItem.font);
            // draw the element's icon before its text
            if(curItem.icon != null)
            {
                curItem.icon.drawAt(gc, drawX, lineSpacing + 
                    (rowHeight - curItem.icon.height) / 2 + lineTop);
                drawX += curItem.icon.width;
                drawX += 2;
            }
            curItem.font.getBaselinePosition();
            int fontHeight = curItem.font.getHeight();
            // center text vertically on this line
            gc.drawString(curItem.text, drawX, (rowHeight + fontHeight) / 2 + lineTop, Graphics.LEFT |
                Graphics.BOTTOM);

            if(curItem.endsLine)
            {
                lineTop += rowHeight; // next line goes below the previous one
                rowHeight = 0;
                // Later lines start at the padding only, as layoutLines starts them at x 0.
                drawX = padding;
            } else
            {
                drawX += curItem.font.stringWidth(curItem.text);
            }
        }
        return (lineTop + 2 * lineSpacing);
    }

    /**
     * Case-insensitive by text; both texts must be non-null.
     */
    public synchronized int compareTo(TextItem other)
    {
        return text.toLowerCase().compareTo(other.text.toLowerCase());
    }

    public final void swapOrder(TextItem item)
    {
        int temp = order;
        order = item.order;
        item.order = temp;
    }

    public final boolean contains(int tapX, int tapY)
    {
        if(isHidden())
        {
            return false;
        }
        return bounds.contains(tapX, tapY);
    }

    public int iconX, iconY;

    /**
     * Returns whether the state changed; an item without children never changes.
     */
    public boolean expand()
    {
        if(children != null && expanded == false)
        {
            expanded = true;
            return true;
        }
        return false;
    }

    public boolean collapse()
    {
        if(children != null && expanded == true)
        {
            expanded = false;
            return true;
        }
        return false;
    }

    /**
     * Null when there are no children or the item is collapsed.
     */
    public final ItemIterator childIterator()
    {
        if(children != null && this.expanded == true)
        {
            return children.iterator();
        }
        else
        {
            return null;
        }
    }
    
    public final void clearBounds()
    {
        bounds.setBounds(this, 0, 0, 0, 0);
    }
    // return true if it is processed here.
    public boolean handleTap(int tapX, int tapY)
    {
        if(children != null)
        {
            AnchoredImage themeIcon = Main.instance.getIcon("5");
            if(tapX >= iconX && tapX < iconX + themeIcon.width)
            {
                if(tapY >= iconY && tapY < iconY + themeIcon.height)
                {
                    // the toggle icon was tapped
                    expanded = !expanded;
                    return true;
                }
            }
        }
        return false;
    }
}
