/**
 * Walks an ItemList depth-first: next returns the current item, and while that item's
 * childIterator still has items, later calls drain the child before index advances. hasMore defers
 * to the child only at the last item, next returns null once the list is exhausted, and depth
 * counts active child levels.
 */
public final class ItemIterator {
  private ItemList list;
  private int index, inChild;
  private ItemIterator child;

  public ItemIterator(ItemList list) {
    this.list = list;
    index = 0;
    inChild = 0;
    child = null;
  }

  public final boolean hasMore() {
    int size = list.items.size();
    if (size == 0) {
      return false;
    }
    if (size <= index) {
      return false;
    }
    if (size == index + 1 && child != null) {
      return child.hasMore();
    }
    return true;
  }

  public final TextItem next() {
    if (list.items.size() <= index)
      return null;
    TextItem item = (TextItem) list.items.elementAt(index);
    if (child != null) {
      inChild = 1;
      if (child.hasMore())
        return child.next();
      child = null;
      ++index;
      return next();
    }
    inChild = 0;
    child = item.childIterator();
    if (child != null && child.hasMore())
      return item;
    child = null;
    ++index;
    return item;
  }

  public final int depth() {
    if (child == null)
      return 0;
    return inChild + child.depth();
  }
}
