/*
 * Keeps a vertical list of ListCell entries forming a popup menu, where a cell may open a nested
 * MenuPanel through its subMenu, and paints, scrolls and routes keys and pointer events through
 * that chain. Sizes are cached in totalHeight and two width maxima, updated by measureItem on each
 * add and rebuilt by measure on removal or font change. Input goes to the deepest active submenu
 * first, and a nonzero item id coming back closes each level on the way up. Pointer hit-testing
 * relies on the rectangle that paint records.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuPanel {
  private Vector items;
  /**
   * totalHeight is the sum of preferred cell heights and the two widths are maxima over all cells;
   * focusIndex indexes items, and getFocusedItem throws if the list is empty.
   */
  private int totalHeight, maxLabelWidth, maxIconWidth, focusIndex;

  /**
   * Screen rectangle of the painted panel, set in paint and read by indexAt, so pointer hits
   * reflect the last paint.
   */
  private HitRect clipper;
  /**
   * Pixels of list scrolled above the top edge, kept so the focused cell stays visible when the
   * list is taller than the area.
   */
  private int scrollOffset = 0;

  public boolean active;

  public MenuPanel() {
    items = new Vector();
    clipper = new HitRect();
  }

  public final int getCount() {
    return items.size();
  }

  public final int getWidth() {
    return maxLabelWidth + maxIconWidth;
  }

  public final void setFont(Font font) {
    for (int i = 0; i < items.size(); ++i) {
      ((ListCell)items.elementAt(i)).setFont(font);
    }
    measure();
  }

  public final void append(ListCell item) {
    items.addElement(item);
    // Adding can only grow the sum and the maxima, so measuring just the new item keeps the cache
    // correct.
    measureItem(item);
  }

  public final ListCell getItem(int index) {
    return (ListCell)items.elementAt(index);
  }

  public final void insert(ListCell item, int index) {
    items.insertElementAt(item, index);
    measureItem(item);
  }

  public final void removeItem(int index) {
    items.removeElementAt(index);
    // The removed item may have held a maximum width, so everything is measured again from zero.
    measure();
  }

  public final void clear() {
    items.removeAllElements();
    measure();
  }

  public final void measure() {
    totalHeight = maxLabelWidth = maxIconWidth = 0;
    for (Enumeration e = items.elements(); e.hasMoreElements();)
      measureItem((ListCell)e.nextElement());
  }

  private void measureItem(ListCell item) {
    int iconSpace = item.getIconSpace();
    if (iconSpace > maxIconWidth) maxIconWidth = iconSpace;

    int labelWidth = item.getPreferredWidth();
    if (labelWidth > maxLabelWidth) maxLabelWidth = labelWidth;

    totalHeight += item.getPreferredHeight();
  }

  public final void paint(Graphics g, int x, int y, int width, int height) {
    if (!active) return;
    ListCell item = getFocusedItem();
    MenuPanel menu = item.subMenu;
    if (menu != null && !menu.active)
      menu = null;

    int tx = g.getTranslateX();
    int ty = g.getTranslateY();

    int dx = 0, dy = 0;
    int paintWidth = maxLabelWidth + maxIconWidth, paintHeight = totalHeight;
    if (paintWidth > width) paintWidth = width - 1;
    if (paintHeight > height) {
      paintHeight = height - 1;
      // startY and endY bound the focused cell and sh sums all heights; for example, with ten
      // 20-pixel cells, height 50 and focus 4, startY is 80 and endY is 100, so an offset of 0
      // becomes 50.
      int startY = 0, endY = 0, sh = 0;
      for (int i = 0; i < items.size(); ++i) {
        ListCell cell = (ListCell)items.elementAt(i);
        if (focusIndex == i) {
          startY = sh;
          endY = (sh += cell.getPreferredHeight());
        }
        else
          sh += cell.getPreferredHeight();
      }
      if (startY - scrollOffset < 0)
        scrollOffset = startY;
      else if (endY - scrollOffset > height)
        scrollOffset = endY - height;
      // Pulls back a scroll past the list end: with sh 200 and height 50, an offset of 160 becomes
      // 150.
      if (sh > height && sh < scrollOffset + height)
        scrollOffset = sh - height;
    }
    else {
      scrollOffset = 0;
    }

    // Shifts the panel right or down to the start of the area, or left or up so its far edge lands
    // one pixel inside x + width or y + height.
    if (tx < x) dx = x;
    if (ty < y) dy = y;
    if (tx + paintWidth > width + x) dx = width - tx - paintWidth + x - 1;
    if (ty + paintHeight > height + y) dy = height - ty - paintHeight + y - 1;
    g.translate(dx, dy);
    int clipX = g.getTranslateX();
    int clipY = g.getTranslateY();
    clipper.setBounds(this, clipX, clipY, clipX + paintWidth, clipY + paintHeight);

    int subX = 0, subY = 0;
    g.translate(0, -scrollOffset);
    int sh = -scrollOffset;
    // Painting stops once a cell starts below the area, and cells wholly above the scrolled top
    // are stepped over without being drawn.
    for (int i = 0; i < items.size() && sh <= height; ++i) {
      ListCell cell = (ListCell)items.elementAt(i);
      if (sh + cell.getPreferredHeight() >= 0) {
        cell.paint(g, paintWidth, maxIconWidth, focusIndex == i, menu != null);
        if (menu != null && focusIndex == i) {
          // Records where a submenu attaches: 5 pixels left of the label column's right end, at
          // the focused cell's vertical middle.
          subX = g.getTranslateX() + maxLabelWidth - 5;
          subY = g.getTranslateY() + cell.getPreferredHeight() / 2;
        }
      }
      g.translate(0, cell.getPreferredHeight());
      sh += cell.getPreferredHeight();
    }
    // Moves the translation back to the panel origin, undoing the scroll and per-cell steps before
    // the border is drawn.
    g.translate(tx + dx - g.getTranslateX(), ty + dy - g.getTranslateY());

    g.setColor(0);
    g.drawRect(0, -scrollOffset, paintWidth, totalHeight);

    // The submenu is painted last so it lies on top of this panel, within the same area bounds.
    if (menu != null) {
      g.translate(subX - g.getTranslateX(), subY - g.getTranslateY());
      menu.paint(g, x, y, width, height);
    }
  }

  /**
   * Closing first closes any open submenu and resets focus to the first item, so a reopened menu
   * starts at the top.
   */
  public final void setActive(boolean activate) {
    if (!activate) {
      ListCell item = getFocusedItem();
      if (item != null) {
        MenuPanel menu = item.subMenu;
        if (menu != null && menu.active)
          menu.setActive(activate);
      }
      focusIndex = 0;
    }
    active = activate;
  }

  private ListCell getFocusedItem() {
    return (ListCell)items.elementAt(focusIndex);
  }

  /**
   * Returns the chosen item id, or 0 while nothing is chosen: a leaf gives its id and closes this
   * panel, an open submenu is asked in turn, and a closed one is opened.
   */
  public final int activateFocused() {
    int result = 0;
    ListCell item = getFocusedItem();
    MenuPanel menu = item.subMenu;
    if (menu == null) {
      result = item.id;
      setActive(false);
    }
    else if (menu.active) {
      result = menu.activateFocused();
      if (result != 0)
        setActive(false);
    }
    else {
      menu.setActive(true);
    }
    return result;
  }

  /**
   * Closes only the deepest open level and returns true only when this panel itself closed.
   */
  public final boolean goBack() {
    ListCell item = getFocusedItem();
    MenuPanel menu = item.subMenu;
    if (menu != null && menu.active) {
      menu.goBack();
      return false;
    }
    setActive(false);
    return true;
  }

  /**
   * Returns -1 when the point is outside the painted rectangle or on no cell.
   */
  private int indexAt(int x, int y) {
    if (clipper.contains(x, y)) {
      for (int i = 0; i < items.size(); ++i) {
        ListCell item = (ListCell)items.elementAt(i);
        if (item.contains(x, y))
          return i;
      }
    }
    return -1;
  }

  /**
   * Returns true when focus moved or the panel closed because the point fell outside it, and false
   * when the point is on the already focused cell.
   */
  public final boolean handlePointer(int x, int y) {
    ListCell item = getFocusedItem();
    MenuPanel menu = item.subMenu;
    if (menu != null && menu.active)
      return menu.handlePointer(x, y);
    int index = indexAt(x, y);
    if (index != -1) {
      if (index == focusIndex)
        return false;
      focusIndex = index;
      return true;
    }
    setActive(false);
    return true;
  }

  public final int handleClick(int x, int y) {
    int result = 0;
    ListCell item = getFocusedItem();
    MenuPanel menu = item.subMenu;
    if (menu != null && menu.active)
      if ((result = menu.handleClick(x, y)) != 0)
        setActive(false);
    int index = indexAt(x, y);
    // Only a click on the cell that already has focus activates it.
    if (index != -1 && index == focusIndex)
      result = activateFocused();
    return result;
  }

  /**
   * actionId carries the chosen item id out, as set by activateFocused or a nested panel; the
   * return value tells whether the key was used.
   */
  public final boolean handleKey(int gameAction, IntHolder actionId) {
    boolean consumed = false;
    ListCell item = getFocusedItem();
    MenuPanel menu = item.subMenu;
    if (menu != null && menu.active) {
      consumed = menu.handleKey(gameAction, actionId);
      // A nonzero id from a nested panel closes this level too, so the whole chain folds up.
      if (actionId.value != 0)
        setActive(false);
    }
    else {
      switch (gameAction) {
        case Canvas.FIRE:
          actionId.value = activateFocused();
          consumed = true;
          break;

        case Canvas.LEFT:
          goBack();
          consumed = true;
          break;

        case Canvas.UP:
          // UP and DOWN wrap around: with three items, UP from 0 goes to 2 and DOWN from 2 goes to
          // 0.
          if (--focusIndex < 0) focusIndex = items.size() - 1;
          consumed = true;
          break;

        case Canvas.DOWN:
          focusIndex = (focusIndex + 1) % items.size();
          consumed = true;
          break;

        case Canvas.RIGHT:
          // RIGHT counts as used only when setSubMenuOpen reports it; any other game action is
          // left unconsumed.
          consumed = (item = getFocusedItem()).setSubMenuOpen(true);
          break;
      }
    }
    return consumed;
  }
}
