/*
 * Shows a 5 by 4 grid of emoticon images centred on the screen and lets the user pick one with the
 * keys or the pointer. A pick looks up the emoticon's text by cell index and emoticon set and
 * passes it to the ComposeScreen's insertText. paint stores the graphics translation and the
 * grid's screen bounds, and hitTest depends on both, so pointer input is mapped only after a first
 * paint. Key moves wrap around each row and column. A pointer pick needs the press and the release
 * to land on the same cell.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class IconGridCanvas extends Canvas {
  private int selectedIndex;
  private int rows;
  private int columns;
  private int offsetX;
  private int offsetY;
  private int cellWidth;
  private int cellHeight;
  private HitRect hitRegion;
  private int gridWidth;
  private int gridHeight;
  private int cellGap;
  private ComposeScreen listener;
  private byte emoticonSet;

  /**
   * Cell index under the pointer when it went down, or -1 if the press missed the grid. A release
   * inserts text only when the cell still matches this.
   */
  private int pressedIndex;

  public IconGridCanvas(byte emoticonSet, ComposeScreen listener) {
    offsetX = 0;
    offsetY = 0;

    selectedIndex = 0;
    pressedIndex = -1;

    rows = 5;
    columns = 4;
    cellGap = 3;

    this.emoticonSet = emoticonSet;
    this.listener = listener;

    // Every cell is sized from emoticon 0.
    AnchoredImage firstRegion = Main.instance.getEmoticonRegion(0);

    this.cellWidth = firstRegion.width;
    this.cellHeight = firstRegion.height;

    // Each cell carries a gap on its left, and one extra gap closes the right edge. With 4 columns
    // of width 16 and gap 3, the grid is 4*19+3 = 79 pixels wide.
    gridWidth = columns * (cellWidth + cellGap) + cellGap;
    gridHeight = rows * (cellHeight + cellGap) + cellGap;

    hitRegion = new HitRect();
  }

  public final void paint(Graphics g) {
    offsetX = g.getTranslateX();
    offsetY = g.getTranslateY();

    int screenWidth = getWidth();
    int screenHeight = getHeight();

    g.setColor(0xffffff);
    g.fillRect(0, 0, screenWidth, screenHeight);

    if (Main.instance.backgroundRegion != null) {
      Main.instance.backgroundRegion.drawAnchored(g, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    g.setColor(0);

    int index = 0;
    int startX = (screenWidth - gridWidth) / 2 + cellGap;
    int startY = (screenHeight - gridHeight) / 2 + cellGap;
    int x = startX;
    int y = startY;

    // The hit region starts at the first cell's corner, one gap inside the grid's edge.
    hitRegion.setBounds(this, x, y, x + gridWidth, y + gridHeight);

    for (int row = 0; row < rows; ++row) {
      for (int col = 0; col < columns; ++col) {
        // Cells are numbered row by row from 0, and only indices 0 to 19 have images.
        if (index <= 19) {
          AnchoredImage region = Main.instance.getEmoticonRegion(index);
          region.drawAt(g, x, y);
        }

        x += cellWidth + cellGap;
        index++;
      }

      x = startX;
      y += cellHeight + cellGap;
    }

    int selectedCol = selectedIndex % columns;
    int selectedRow = selectedIndex / columns;

    // The frame starts at the grid edge plus whole cell pitches, so it encloses the cell and the
    // gap on each side: cellWidth + 2*cellGap wide.
    g.drawRect((screenWidth - gridWidth) / 2
        + selectedCol
        * (cellWidth + cellGap)
        , (screenHeight - gridHeight) / 2
        + selectedRow
        * (cellHeight + cellGap)
        , cellWidth + 2 * cellGap
        , cellHeight + 2 * cellGap);
  }

  public final void keyRepeated(int keyCode) {
    keyPressed(keyCode);
  }

  public final void keyPressed(int keyCode) {
    int action = getGameAction(keyCode);

    int selectedCol = selectedIndex % columns;
    int selectedRow = selectedIndex / columns;

    int newCol = selectedCol;
    int newRow = selectedRow;

    switch (action) {
    case UP:
      // Adding rows - 1 before the modulo moves up one row without a negative result, so row 0
      // wraps to row 4.
      newRow = (selectedRow + rows - 1) % rows;
      break;

    case DOWN:
      newRow = (selectedRow + 1) % rows;
      break;

    case LEFT:
      newCol = (selectedCol + columns - 1) % columns;
      break;

    case RIGHT:
      newCol = (selectedCol + 1) % columns;
      break;

    case FIRE:
      listener.insertText(getSelectedName());

      break;

    }

    // FIRE leaves row and column unchanged, so it causes no repaint here.
    if ((newCol != selectedCol)
        || (newRow != selectedRow)) {

      selectedIndex = newRow * columns + newCol;

      repaint();
    }
  }

  public final void pointerPressed(int x, int y) {
    if (hitTest(x, y)) {
      pressedIndex = selectedIndex;
    } else {
      pressedIndex = -1;
    }
  }

  public final void pointerDragged(int x, int y) {
    hitTest(x, y);
  }

  public final void pointerReleased(int x, int y) {
    if (hitTest(x, y)) {
      if (selectedIndex == pressedIndex) {
        listener.insertText(getSelectedName());
      }
    }
  }

  /**
   * Adds the translation recorded in paint, the same frame in which hitRegion was set.
   */
  private boolean hitTest(int x, int y) {
    x += offsetX;
    y += offsetY;

    if (hitRegion.contains(x, y)) {
      x -= hitRegion.minX;
      y -= hitRegion.minY;

      // Divides by the cell pitch measured from the hit region's corner. With width 16 and gap 3,
      // x = 18 gives (18+1)/19 = column 1.
      int column = (x + 1) / (cellWidth + cellGap);
      int row = (y + 1) / (cellHeight + cellGap);

      int index = row * columns + column;

      // A point near the right or bottom edge of the hit region can compute column 4 or row 5, so
      // such points count as misses.
      if ((column >= columns) || (index > 19) || (index < 0)) {
        return false;
      }

      // Landing on a cell also selects it, which is how pointerDragged moves the highlight.
      if (index != selectedIndex) {
        selectedIndex = index;
        repaint();
      }

      return true;
    }

    return false;
  }

  public final String getSelectedName() {
    // The cell index is used as the emoticon code within the set given to the constructor.
    TaggedValue emoticon = Main.instance.emoticons.findByCode(selectedIndex, emoticonSet);

    return emoticon.value;
  }
}
