/*
 * Holds a vertical list of TextItems, which may have nested children walked by ItemIterator, and
 * handles painting, scrolling, selection and key and pointer input for a ChatCanvas listener. The
 * total content height is cached in contentHeightCache, where -1 means stale. Adding or removing
 * items, font changes, size changes and expand or collapse reset it, and getContentHeight rebuilds
 * it and decides whether the 13 pixel scrollbar is shown, which narrows every item. scrollOffset
 * counts the content pixels scrolled above the top. paintList records where the selected item
 * landed, and the UP and DOWN keys use that to scroll through a tall selection before moving on.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ItemList {
  /**
   * Top-level items only; children live in each item's own children list.
   */
  public Vector items;
  public TextItem selectedItem = null;
  private TextItem pressedItem = null;
  private HitRect bounds;
  private int width;
  private int height;
  /**
   * Width and height at which the cached content height was last measured, compared by setWidth
   * and setHeight.
   */
  private int cachedWidth;
  private int cachedHeight;
  public ChatCanvas listener;
  public boolean wrapAround = true;
  private int scrollOffset = 0;
  private boolean hasScrollbar = false;
  /**
   * Sum of all visible item heights, with the selected item at its selected height; -1 means it
   * must be re-measured.
   */
  private int contentHeightCache = -1;
  private boolean dragging = false;
  private int dragStartY;
  private int dragStartOffset;
  /**
   * Top and bottom of the selected item relative to the list top at the last paint, possibly
   * negative or beyond height. Both are reset to 0 when the selection changes or a key scroll
   * happens.
   */
  private int selectionTopOffset = 0;
  private int selectionBottomOffset = 0;

  private static final int SCROLLBAR_WIDTH = 13;
  private static final int NESTED_INDENT = 8;

  public ItemList(String name) {
    items = new Vector();
    bounds = new HitRect();
  }

  public final synchronized void setWidth(int width) {
    this.width = width;

    if (width != cachedWidth) {
      invalidateLayout();
    }
  }

  public final synchronized void setHeight(int height) {
    this.height = height;

    if (height != cachedHeight) {
      invalidateLayout();
    }
  }

  public final void setFont(Font font) {
    for (int i = 0; i < items.size(); i++) {
      TextItem item = (TextItem)items.elementAt(i);
      item.setFont(font);
    }

    invalidateLayout();
  }

  /**
   * The returned position is also stored as the item's order.
   */
  public final synchronized int addItem(TextItem item) {
    items.addElement(item);
    int order = items.size() - 1;
    item.order = order;

    contentHeightCache = -1;

    return order;
  }

  public final void invalidateLayout() {
    contentHeightCache = -1;
  }

  public final synchronized void sortItems() {
    // Bubble sort in which lastSwap marks the last swap of a pass. Items after it are already in
    // place, so the next pass stops there, and a pass with no swap, or a swap only at 0, ends the
    // sort.
    for (int lastSwap = items.size() - 1; lastSwap != 0;) {
      int end = lastSwap;
      lastSwap = 0;

      for (int i = 0; i < end; i++) {
        TextItem item1 = (TextItem)items.elementAt(i);
        TextItem item2 = (TextItem)items.elementAt(i + 1);

        if (item1.compareTo(item2) > 0) {
          swapItems(i, i + 1);
          lastSwap = i;
        }
      }
    }
  }

  /**
   * Moves the single item at start into place, assuming the rest is sorted. It first moves toward
   * the end while the item is greater than its next neighbour, then toward the front while it is
   * smaller than its previous one. For example, in [1,3,5,2] with start 3, the 2 moves back twice
   * to give [1,2,3,5].
   */
  public final synchronized void sortFrom(int start) {
    int length = items.size();

    if (start >= length) {
      throw new RuntimeException("sort(" + start + ") exceeds size " + length);
    }

    TextItem item = (TextItem)items.elementAt(start);

    for (int i = start + 1; i < length; i++) {
      TextItem towards = (TextItem)items.elementAt(i);

      if (item.compareTo(towards) > 0) {
        swapItems(start, i);
        start++;
      } else {
        break;
      }
    }

    for (int i = start - 1; i >= 0; i--) {
      TextItem towards = (TextItem)items.elementAt(i);

      if (item.compareTo(towards) < 0) {
        swapItems(start, i);
        start--;
      } else {
        break;
      }
    }
  }

  private synchronized void swapItems(int index1, int index2) {
    TextItem item1 = (TextItem)items.elementAt(index1);
    TextItem item2 = (TextItem)items.elementAt(index2);

    items.setElementAt(item2, index1);
    items.setElementAt(item1, index2);

    // swapOrder is called so the items' order values follow their new positions.
    item1.swapOrder(item2);
  }

  public final synchronized void paintList(Graphics g) {
    // Called for its side effect: it refreshes the cache and hasScrollbar before the item width is
    // chosen.
    getContentHeight();

    int absoluteOffsetX = g.getTranslateX();
    int absoluteOffsetY = g.getTranslateY();

    // Bounds are kept in translated screen coordinates so pointer tests can compare against them
    // directly.
    bounds.setBounds(this, absoluteOffsetX, absoluteOffsetY, absoluteOffsetX + width, absoluteOffsetY + height - 1);

    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    g.setClip(0, 0, width, height);

    int itemWidth = width;

    if (hasScrollbar) {
      itemWidth -= SCROLLBAR_WIDTH;
    }

    // Content is drawn shifted up by scrollOffset, and renderedHeight tracks the current item's
    // top relative to the list top.
    g.translate(0, -scrollOffset);
    int renderedHeight = -scrollOffset;

    // Stops once the next item would start below the visible height.
    for (ItemIterator it = iterator(); it.hasMore() && renderedHeight < height; ) {
      TextItem item = it.next();
      int indent = it.depth() * NESTED_INDENT;
      boolean selected = item == selectedItem;
      int itemHeight = item.getHeight(selected, itemWidth - indent);

      // Items ending above the top edge are stepped over without painting, and clearBounds is
      // called on each.
      if ((renderedHeight + item.getHeight(selected, itemWidth - indent)) < 0) {

        g.translate(0, itemHeight);
        renderedHeight += itemHeight;

        item.clearBounds();

        continue;
      }

      g.translate(indent, 0);
      item.paint(g, itemWidth - indent, selected);

      if (selectedItem == item) {
        // Recorded in list coordinates for the UP and DOWN keys, which scroll while this range
        // lies outside 0..height.
        selectionTopOffset = g.getTranslateY() - absoluteOffsetY;
        selectionBottomOffset = selectionTopOffset + item.getHeight(true, itemWidth - indent);
      }

      g.translate(-indent, itemHeight);
      renderedHeight += itemHeight;
    }

    // Undoes every translate made above, restoring the caller's origin.
    g.translate(absoluteOffsetX - g.getTranslateX(), absoluteOffsetY - g.getTranslateY());

    g.setClip(clipX, clipY, clipWidth, clipHeight);

    if (hasScrollbar) {
      Main.instance.getIcon("3").drawAt(g, width - SCROLLBAR_WIDTH, 0);
      Main.instance.getIcon("4").drawAt(g, width - SCROLLBAR_WIDTH, height - 10);

      // track between the two 10 pixel arrows
      int barHeight = height - 20;

      // Thumb size and position are proportional. With height 100 and content 400, the track is
      // 80, the thumb is 100*80/400 = 20, and an offset of 150 starts it at 30. The clamp below
      // keeps it inside the track.
      int scrollHeight = height * barHeight / getContentHeight();
      int scrollStart = scrollOffset * barHeight / getContentHeight();

      if (scrollStart + scrollHeight > barHeight) {
        scrollHeight = barHeight - scrollStart;
      }

      g.setColor(0xFFFFFF);
      g.fillRect(width - SCROLLBAR_WIDTH, 10, SCROLLBAR_WIDTH, barHeight);
      g.setColor(0);
      g.drawRect(width - SCROLLBAR_WIDTH, 10 + scrollStart, SCROLLBAR_WIDTH - 1, scrollHeight);
    }
  }

  private synchronized TextItem itemAt(int x, int y) {
    // Nested children are searched as well, and the first item whose area contains the point wins.
    if (bounds.contains(x, y)) {
      for (ItemIterator it = iterator(); it.hasMore(); ) {
        TextItem item = it.next();

        if (item.contains(x, y)) {

          return item;
        }
      }
    }

    return null;
  }

  /**
   * Returns true when the press scrolled the list or changed the selection.
   */
  public final synchronized boolean handlePointerPress(int x, int y) {
    if (y < bounds.minY || y >= bounds.maxY) {
      return false;
    }

    if (hasScrollbar && x >= width - SCROLLBAR_WIDTH) {
      // The arrow areas at the top and bottom of the scrollbar column scroll by one item height.
      if (y >= bounds.minY && y < bounds.minY + 10 - 1) {

        return pageUp();

      } else if (y >= bounds.maxY - 10 && y < bounds.maxY) {

        return pageDown();

      }

      int barHeight = height - 20;

      int scrollHeight = height * barHeight / getContentHeight();
      int scrollBarY = 9 + scrollOffset * barHeight / getContentHeight();

      // A press above or below the thumb scrolls a whole view. A press on the thumb starts a drag
      // that handlePointerRelease completes.
      if (y < bounds.minY + scrollBarY) {

        return scrollUp();

      } else if (y > bounds.minY + scrollBarY + scrollHeight) {

        return scrollDown();

      }

      dragging = true;
      dragStartY = y;
      dragStartOffset = scrollOffset;
    }

    TextItem item = itemAt(x, y);

    if (item == null) {
      return false;
    }

    // An item that takes the tap itself leads to re-measuring and then to its selection. Tapping
    // the already selected item instead marks it pressed, so a matching release reports its
    // anchor.
    if (item.handleTap(x, y)) {
      invalidateLayout();
      ensureSelectedVisible();

    } else if (item == selectedItem) {

      pressedItem = item;
      return false;

    }

    setSelectedItem(item);

    return true;
  }

  /**
   * Returns -2 after a drag that moved the view, the selected item's anchor when press and release
   * both hit the selected item, and 0 otherwise.
   */
  public final synchronized int handlePointerRelease(int x, int y) {
    if (dragging) {
      dragging = false;

      int dragY = y - dragStartY;

      if (dragY == 0) {
        return 0;
      }

      int barHeight = height - 20;

      // The drag distance is scaled by content over track. With content 400 and track 80, a 10
      // pixel drag scrolls 50. The result is then clamped to 0..content-height, and a content
      // shorter than the view ends at 0.
      int scrollBy = dragY * getContentHeight() / barHeight;
      int newOffset = dragStartOffset + scrollBy;
      int maxOffset = getContentHeight() - height;

      if (newOffset > maxOffset) {
        newOffset = maxOffset;
      }

      if (newOffset < 0) {
        newOffset = 0;
      }

      if (newOffset == scrollOffset) {
        return 0;
      }

      scrollOffset = newOffset;

      return -2;
    }

    int result = 0;
    TextItem item = itemAt(x, y);

    if (item != null && item == pressedItem && pressedItem == selectedItem) {

      pressedItem = null;

      return selectedItem.anchor;

    } else {

      pressedItem = null;

    }

    return result;
  }

  /**
   * On FIRE the selected item's anchor is written to actionId.
   */
  public final synchronized boolean handleAction(int key, int action, IntHolder actionId) {
    boolean handled = false;
    TextItem item;

    switch (action) {
    case Canvas.LEFT:
      if (selectedItem != null && selectedItem.collapse()) {

        invalidateLayout();
        ensureSelectedVisible();

        handled = true;
      }

      break;

    case Canvas.RIGHT:
      if (selectedItem != null && selectedItem.expand()) {

        invalidateLayout();
        ensureSelectedVisible();

        handled = true;
      }

      break;

    case Canvas.UP:
      // When the selection's top is above the view, the list scrolls instead of moving the
      // selection. It scrolls by height minus the item's height, at least 10, or just enough to
      // show the top. For example, with height 100, item height 60 and top -70, it scrolls 40.
      if (selectionTopOffset < 0) {
        int itemWidth = width;

        if (hasScrollbar) {
          itemWidth -= SCROLLBAR_WIDTH;
        }

        int scrollBy = height - selectedItem.getHeight(false, itemWidth);

        if (scrollBy <= 0) {
          scrollBy = 10;
        }

        if (-selectionTopOffset > scrollBy) {

          scrollOffset -= scrollBy;

        } else {

          scrollOffset += selectionTopOffset;
        }

        selectionBottomOffset = selectionTopOffset = 0;

        return true;
      }

      TextItem lastItem = null;
      item = null;

      // lastItem trails the last visible item seen. If the selection is first and wrapAround is
      // on, the loop runs on, so lastItem ends as the last visible item and the selection wraps.
      // With no selection, the last visible item is chosen.
      for (ItemIterator it = iterator(); it.hasMore(); ) {
        TextItem current = it.next();

        if (current == selectedItem) {
          item = lastItem;

          if (!wrapAround && item == null) {

            return false;

          } else if (item != null) {

            break;

          }
        }

        if (!current.isHidden()) {
          lastItem = current;
        }
      }

      if (selectedItem == null || item == null) {
        setSelectedItem(lastItem);
      } else {
        setSelectedItem(item);
      }

      handled = true;
      break;

    case Canvas.DOWN:
      // Mirror of UP: a selection whose bottom is below the view scrolls down before the selection
      // moves.
      if (selectionBottomOffset > height) {
        int itemWidth = width;

        if (hasScrollbar) {
          itemWidth -= SCROLLBAR_WIDTH;
        }

        int scrollBy = height - selectedItem.getHeight(false, itemWidth);

        if (scrollBy <= 0) {
          scrollBy = 10;
        }

        if (selectionBottomOffset - scrollBy > height) {

          scrollOffset += scrollBy;

        } else {

          scrollOffset += selectionBottomOffset - height;
        }

        selectionBottomOffset = selectionTopOffset = 0;

        return true;
      }

      item = null;

      // With no selection or a hidden one, the first visible item is taken. Otherwise the next
      // visible item after the selection is taken, wrapping to the first visible one when allowed.
      // If the selection is never reached, item stays null and the selection is cleared.
      for (ItemIterator it = iterator(); it.hasMore(); ) {
        TextItem current = it.next();

        if (current.isHidden()) {
          continue;
        }

        if (selectedItem == null || selectedItem.isHidden()) {

          item = current;
          break;

        }

        if (current == selectedItem) {
          while (it.hasMore()) {
            TextItem candidate = it.next();

            if (!candidate.isHidden()) {

              item = candidate;
              break;
            }
          }

          if (item == null) {
            if (!wrapAround) {

              return false;

            }

            for (ItemIterator fromStart = iterator(); fromStart.hasMore(); ) {
              TextItem candidate = fromStart.next();

              if (!candidate.isHidden()) {

                item = candidate;
                break;
              }
            }
          }

          break;
        }
      }

      setSelectedItem(item);

      handled = true;
      break;

    case Canvas.FIRE:
      if (selectedItem != null) {
        actionId.value = selectedItem.anchor;
        handled = true;
      }

      break;

    default:
      // Digit keys: 1 selects the first visible item, 7 the last, 9 ten visible items down and 3
      // ten visible items up.
      switch (key) {
      case Canvas.KEY_NUM1:
        item = firstSelectable();

        if (item != null) {
          setSelectedItem(item);

          handled = true;
        }

        break;

      case Canvas.KEY_NUM7:
        item = lastSelectable();

        if (item != null) {
          setSelectedItem(item);

          handled = true;
        }

        break;

      case Canvas.KEY_NUM9:
        item = findByOffset(10);

        if (item != null) {
          setSelectedItem(item);

          handled = true;
        }

        break;

      case Canvas.KEY_NUM3:
        item = findSpread(10);

        if (item != null) {
          setSelectedItem(item);

          handled = true;
        }

        break;
      }
    }

    return handled;
  }

  public final synchronized void setSelectedItem(TextItem item) {
    // With a valid cache, the cached height is adjusted by the old and new items' selected versus
    // unselected heights instead of being re-measured. For example, if an item grows from 20 to 50
    // when selected, selecting it adds 30. If that flips the need for a scrollbar, the cache is
    // invalidated.
    if (contentHeightCache != -1) {
      int heightDiff = 0;
      int itemWidth = width;

      if (hasScrollbar) {
        itemWidth -= SCROLLBAR_WIDTH;
      }

      TextItem selected = selectedItem;

      if (selected != null) {
        heightDiff -= selected.getHeight(true, itemWidth);
        heightDiff += selected.getHeight(false, itemWidth);
      }

      if (item != null) {
        heightDiff -= item.getHeight(false, itemWidth);

        if (listener != null) {
          // The listener is called before selectedItem changes, so it still sees the previous
          // selection in the field.
          listener.onItemSelected(item);
        }

        heightDiff += item.getHeight(true, itemWidth);
      } else {
        if (listener != null) {
          listener.onItemSelected(item);
        }
      }

      contentHeightCache += heightDiff;

      boolean needNewScrollbar = (contentHeightCache > height);

      if (needNewScrollbar != hasScrollbar) {
        hasScrollbar = needNewScrollbar;
        invalidateLayout();
      } else {
        // Records the size so setWidth or setHeight with the same values keeps the adjusted cache.
        cachedWidth = width;
        cachedHeight = height;
      }

    } else {
      if (listener != null) {
        listener.onItemSelected(item);
      }
    }

    selectedItem = item;
    selectionTopOffset = selectionBottomOffset = 0;

    ensureSelectedVisible();
  }

  /**
   * Finds the selection's top and bottom, with earlier items at unselected height, then scrolls as
   * little as needed. For example, with height 100, a bottom at 290 and offset 100, the offset
   * becomes 190. The final checks keep the offset within 0..content-height.
   */
  public final synchronized void ensureSelectedVisible() {
    if (selectedItem == null) {
      resetScroll();

      return;
    }

    int itemYPosition = 0;
    int offset = 0;
    for (ItemIterator it = iterator(); it.hasMore(); ) {
      TextItem item = it.next();

      if (item == selectedItem) {
        offset = itemYPosition + selectedItem.getHeight(true, width - (hasScrollbar ? SCROLLBAR_WIDTH : 0) - it.depth() * NESTED_INDENT);

        break;
      }

      itemYPosition += item.getHeight(false, width - (hasScrollbar ? SCROLLBAR_WIDTH : 0) - it.depth() * NESTED_INDENT);
    }

    if (itemYPosition - scrollOffset < 0) {
      scrollOffset = itemYPosition;

    } else if ((offset - scrollOffset) > height) {

      scrollOffset = offset - height;
    }

    int selItemOffset = itemYPosition - scrollOffset;

    if (selItemOffset < 0) {

      scrollOffset = itemYPosition;

    }

    int contentHeight = getContentHeight();

    if (contentHeight < height && scrollOffset > 0) {

      scrollOffset = 0;

    }

    if (contentHeight > height && contentHeight < (scrollOffset + height)) {

      scrollOffset = contentHeight - height;

    }
  }

  /**
   * Same clamping as ensureSelectedVisible, applied to the last top-level item. When the content
   * is taller than the view, the offset ends at contentHeight - height.
   */
  public final synchronized void scrollToEnd() {
    if (items.isEmpty()) {
      return;
    }

    int contentHeight = getContentHeight();

    TextItem lastItem = (TextItem)items.elementAt(items.size() - 1);

    int lastItemHeight = lastItem.getHeight(lastItem == selectedItem, width - (hasScrollbar ? SCROLLBAR_WIDTH : 0));
    int itemYPosition = contentHeight - lastItemHeight;

    if (itemYPosition - scrollOffset < 0) {
      scrollOffset = itemYPosition;
    } else if ((contentHeight - scrollOffset) > height) {

      scrollOffset = contentHeight - height;
    }

    int selItemOffset = itemYPosition - scrollOffset;

    if (selItemOffset < 0) {

      scrollOffset = itemYPosition;

    }

    if (contentHeight < height && scrollOffset > 0) {

      scrollOffset = 0;

    }

    if (contentHeight > height && contentHeight < (scrollOffset + height)) {

      scrollOffset = contentHeight - height;

    }
  }

  private void resetScroll() {
    scrollOffset = 0;
  }

  /**
   * Sums item heights at the current width and records that size in cachedWidth and cachedHeight.
   */
  private synchronized int getContentHeight() {
    if (contentHeightCache != -1) {
      return contentHeightCache;
    }

    int contentHeight = 0;
    int itemWidth = width;
    cachedWidth = itemWidth;
    cachedHeight = height;

    if (hasScrollbar) {
      itemWidth -= SCROLLBAR_WIDTH;
    }

    for (ItemIterator it = iterator(); it.hasMore(); ) {
      TextItem item = it.next();
      int indent = it.depth() * NESTED_INDENT;

      contentHeight += item.getHeight(item == selectedItem, itemWidth - indent);
    }

    contentHeightCache = contentHeight;

    boolean newScrollbar = (contentHeightCache > height);

    // scrollbar visibility changes, so measure again with the other item width
    if (newScrollbar != hasScrollbar) {
      int newWidth = newScrollbar ?
          width - SCROLLBAR_WIDTH
          : width;

      contentHeight = 0;

      for (ItemIterator it = iterator(); it.hasMore(); ) {
        TextItem item = it.next();
        int indent = it.depth() * NESTED_INDENT;

        int itemHeight = item.getHeight(item == selectedItem, newWidth - indent);

        if (!newScrollbar && (contentHeight + itemHeight > this.height)) {
          return contentHeightCache;
        }

        contentHeight += itemHeight;
      }

      hasScrollbar = newScrollbar;
      contentHeightCache = contentHeight;

      return contentHeight;

    }

    return contentHeight;
  }

  /**
   * Returns the visible item offset visible items after the selection. If fewer follow, it returns
   * the last of them, and if none follow, or the selection is not found, it returns null.
   */
  private TextItem findByOffset(int offset) {
    TextItem result = null;
    TextItem current;
    boolean started = false;
    int counter = 1;
    for (ItemIterator it = iterator(); it.hasMore(); ) {
      current = it.next();

      if (current == selectedItem) {
        if (offset == 0) {

          return current;

        }

        started = true;
        continue;
      }

      if (started) {
        if (counter == offset && !current.isHidden()) {

          return current;

        } else if (!current.isHidden()) {

          result = current;
          counter++;

        }
      }
    }

    return result;
  }

  // Returns the selectable item lying the given number of selectable items above the selection,
  // or the first selectable one when there are fewer
  private TextItem findSpread(int spread) {
    // storage is a ring of the last spread visible items before the selection, and stored % spread
    // is the slot holding the oldest. With spread 10 and 13 earlier items, slot 3 holds item 3,
    // ten before the selection.
    int stored = 0;
    TextItem[] storage = new TextItem[spread];
    int counter = 0;

    for (ItemIterator it = iterator(); it.hasMore(); ) {
      TextItem item = it.next();

      if (item == selectedItem) {
        if (spread == 0 || counter == 0) {

          return item;

        }

        if (counter < spread) {
          return storage[0];
        }

        return storage[stored % spread];
      }

      if (item.isHidden()) {
        continue;
      }

      storage[stored % spread] = item;
      stored++;
      counter++;
    }

    return null;
  }

  private TextItem firstSelectable() {
    for (ItemIterator it = iterator(); it.hasMore(); ) {
      TextItem item = it.next();

      if (!item.isHidden()) {

        return item;

      }
    }

    return null;
  }

  public final TextItem lastSelectable() {
    TextItem last = null;

    for (ItemIterator it = iterator(); it.hasMore(); ) {
      TextItem item = it.next();

      if (!item.isHidden()) {
        last = item;
      }
    }

    return last;
  }

  /**
   * Steps by the height of the first visible item rather than a whole view, measured as if the
   * scrollbar were shown.
   */
  private boolean pageUp() {
    if (items.isEmpty()) {
      return false;
    }

    if (scrollOffset == 0) {
      return false;
    }

    TextItem item = firstSelectable();

    if (item == null) {
      return false;
    }

    int itemHeight = item.getHeight(false, width - SCROLLBAR_WIDTH);

    if (scrollOffset >= itemHeight) {

      scrollOffset -= itemHeight;

    } else {

      scrollOffset = 0;

    }

    return true;
  }

  /**
   * Steps forward like pageUp, stopping at content height minus view height.
   */
  private boolean pageDown() {
    if (items.isEmpty()) {
      return false;
    }

    int maximumOffset = getContentHeight() - height;

    if (scrollOffset == maximumOffset) {
      return false;
    }

    TextItem item = firstSelectable();

    if (item == null) {
      return false;
    }

    int itemHeight = item.getHeight(false, width - SCROLLBAR_WIDTH);

    if ((scrollOffset + itemHeight) <= maximumOffset) {

      scrollOffset += itemHeight;

    } else {

      scrollOffset = maximumOffset;

    }

    return true;
  }

  /**
   * Scrolls back by a whole view height, but not below 0.
   */
  private boolean scrollUp() {
    if (items.isEmpty()) {
      return false;
    }

    if (scrollOffset == 0) {
      return false;
    }

    if (scrollOffset >= height) {
      scrollOffset -= height;
    } else {
      scrollOffset = 0;
    }

    return true;
  }

  /**
   * Scrolls forward by a whole view height, but not beyond content height minus view height.
   */
  private boolean scrollDown() {
    if (items.isEmpty()) {
      return false;
    }

    int maximumOffset = getContentHeight() - height;

    if (scrollOffset == maximumOffset) {
      return false;
    }

    if ((scrollOffset + height) <= maximumOffset) {
      scrollOffset += height;
    } else {
      scrollOffset = maximumOffset;
    }

    return true;
  }

  public final ItemIterator iterator() {
    return new ItemIterator(this);
  }

  /**
   * Searches the top level and, recursively, each item's children. A nested removal counts and
   * invalidates the cache only when its parent is expanded.
   */
  public final synchronized boolean removeItem(TextItem item) {
    boolean removed = false;

    for (int i = 0; i < items.size(); i++) {
      TextItem current = (TextItem)items.elementAt(i);

      if (item == current) {
        // The index is decremented so the element shifted into position i is checked too, which
        // removes duplicates.
        items.removeElementAt(i--);
        contentHeightCache = -1;
        removed = true;
      } else if (current.children != null) {
        boolean removedInside = current.children.removeItem(item);

        if (removedInside && current.expanded) {
          contentHeightCache = -1;
          removed = true;
        }
      }
    }

    // the selection goes with the item
    if (removed && item == selectedItem) {
      selectedItem = null;
    }

    return removed;
  }

  public final synchronized int indexOf(TextItem item) {
    return items.indexOf(item);
  }

  public final synchronized void clear() {
    // An empty list has height 0, so the cache stays valid instead of being marked stale.
    contentHeightCache = 0;

    items.removeAllElements();
    resetScroll();
    hasScrollbar = false;
    selectedItem = null;
    selectionTopOffset = selectionBottomOffset = 0;
  }

  /**
   * Unlike removeItem, it searches only the top level and leaves contentHeightCache and
   * selectedItem untouched.
   */
  public final synchronized void removeItemOnly(TextItem item) {
    items.removeElement(item);
  }

  public final synchronized boolean isEmpty() {
    return items.isEmpty();
  }
}
