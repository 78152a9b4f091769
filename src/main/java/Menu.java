/*
 * Keeps its cells in row-major order, so index = row * columns + column, and tracks firstRow, the
 * top row in view, and scrollY, the pixel offset that paint shifts the rows by. handleKey moves
 * the cursor or the view, then showSelection pulls firstRow so the cursor's row stays in view.
 * paint redraws the box, the title and the clipped rows each call. layout derives the row count
 * from a set height, or the height from rows. For a scrollable menu, update eases scrollY toward
 * firstRow; otherwise paint snaps scrollY to it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A boxed list of rows and columns with a cursor. The action key reports the selected index to the
 * one listener that all menus share; GameCanvas handles the back keys itself. A disabled menu
 * shows its rows only. A scrollable menu moves its rows with up and down, one pixel step a frame.
 */
public class Menu {

    static final int LINE_HEIGHT = 17;
    static final int PADDING = 3;
    /**
     * Static, so setListener on any menu replaces the listener for every menu.
     */
    private static EventListener listener;

    public String title;
    public String[] items;
    public Image[] images;
    public int left;
    public int top;
    public int width;
    public int height;
    public int rows;
    public int columns;
    public int selectedIndex;
    public int style;
    public boolean enabled = true;
    public boolean bordered = true;
    public boolean scrollable;
    public boolean imageMode;
    /**
     * Index of the top row in view; showSelection keeps the cursor's row within firstRow to
     * firstRow + shownRows() - 1.
     */
    private int firstRow;
    /**
     * Pixel scroll of the rows; it reaches firstRow * LINE_HEIGHT at once for plain menus and 4
     * pixels per update for scrollable ones.
     */
    private int scrollY;

    public Menu(String title, String[] items, int left, int top, int rows, int columns, int width) {
        this.title = title;
        this.items = items;
        this.left = left;
        this.top = top;
        this.rows = rows;
        this.columns = columns;
        this.width = width;
    }

    /**
     * One cell an image; GameCanvas draws the title screen's choices itself.
     */
    public Menu(Image[] images, int left, int top, int rows, int columns) {
        // items holds nulls of the same length, so counts, key handling and getSelected follow the
        // image count; paint draws the images only when imageMode is set.
        this(null, new String[images.length], left, top, rows, columns, 0);
        this.images = images;
    }

    public void setListener(EventListener eventListener) {
        listener = eventListener;
    }

    public int getSelected() {
        // An emptied menu reports -1 even though selectedIndex stays 0.
        return items.length == 0 ? -1 : selectedIndex;
    }

    public void resetSelection() {
        selectedIndex = 0;
        firstRow = 0;
    }

    public void activate() {
        enabled = true;
    }

    /**
     * Drops a row; the selection stays on a row, the last one when the dropped row was last.
     */
    public void removeItem(int index) {
        // Copies every row but index, keeping order: removing 2 from {A, B, C} with selectedIndex
        // 2 gives {A, B} and selectedIndex 1.
        String[] rest = new String[items.length - 1];
        for (int i = 0, k = 0; i < items.length; i++) {
            if (i != index) {
                rest[k++] = items[i];
            }
        }
        items = rest;
        if (selectedIndex >= items.length) {
            selectedIndex = Math.max(0, items.length - 1);
        }
        // Re-scrolls so the clamped selection is still in view after the list shrinks.
        showSelection();
    }

    private int titleHeight() {
        return title == null || title.length() == 0 ? 0 : LINE_HEIGHT;
    }

    private int boxHeight() {
        // Example: 3 rows and a title give 3 * 17 + 17 + 2 * 3 = 74 pixels.
        return height > 0 ? height : rows * LINE_HEIGHT + titleHeight() + 2 * PADDING;
    }

    /**
     * The rows in view: those that the box holds when its height is set, else rows.
     */
    private int shownRows() {
        if (height <= 0) {
            return rows;
        }
        // The inverse of boxHeight: a height of 74 with a title gives (74 - 17 - 6) / 17 = 3 rows;
        // a box too small still shows 1.
        return Math.max(1, (height - titleHeight() - 2 * PADDING) / LINE_HEIGHT);
    }

    public void layout() {
        // Height is fixed first so that shownRows then derives rows from it; a second call gives
        // the same values.
        height = boxHeight();
        rows = shownRows();
        showSelection();
    }

    public void center() {
        // Uses boxHeight rather than height, so a menu that has not run layout still centres on
        // its computed size.
        left = (GameCanvas.screenWidth - width) / 2;
        top = (GameCanvas.screenHeight - boxHeight()) / 2;
    }

    private void showSelection() {
        // Example: 2 columns, 3 rows shown, firstRow 0; selectedIndex 7 is row 3, so firstRow
        // becomes 3 - 3 + 1 = 1.
        int row = selectedIndex / columns;
        if (row < firstRow) {
            firstRow = row;
        } else if (row >= firstRow + shownRows()) {
            firstRow = row - shownRows() + 1;
        }
    }

    /**
     * Takes GameCanvas.keyPressed's codes: up -1, 1, 50; down -2, 6, 56; left -3, 2, 52; right
     * -4, 5, 54; and the action keys of GameCanvas.isActionKey.
     */
    public void handleKey(int keyCode) {
        int count = items.length;
        // Largest firstRow that still fills the view: 7 items in 2 columns are 4 rows, so with 3
        // shown it is 1; it is zero or negative when every row fits, so down never scrolls then.
        int lastRow = (count + columns - 1) / columns - shownRows();
        switch (keyCode) {
        case -1:
        case 1:
        case 50:
            // A scrollable menu scrolls the view first; the cursor moves only once the view is at
            // the top (or, for down, at lastRow).
            if (scrollable && firstRow > 0) {
                firstRow--;
            } else if (enabled && selectedIndex - columns >= 0) {
                // Moves a whole row up in the same column; on the top row nothing changes.
                selectedIndex -= columns;
            }
            break;
        case -2:
        case 6:
        case 56:
            if (scrollable && firstRow < lastRow) {
                firstRow++;
            } else if (enabled && selectedIndex + columns < count) {
                selectedIndex += columns;
            }
            break;
        case -3:
        case 2:
        case 52:
            // Left and right wrap through the whole list, not the row: with 5 items, left from 0
            // goes to 4. Single-column menus ignore them.
            if (enabled && columns > 1 && count > 0) {
                selectedIndex = (selectedIndex + count - 1) % count;
            }
            break;
        case -4:
        case 5:
        case 54:
            if (enabled && columns > 1 && count > 0) {
                selectedIndex = (selectedIndex + 1) % count;
            }
            break;
        default:
            // Only action keys reach the listener, and only from an enabled, non-empty menu; the
            // return skips the re-scroll below.
            if (enabled && count > 0 && listener != null && GameCanvas.isActionKey(keyCode)) {
                listener.onEvent(this, keyCode, selectedIndex);
            }
            return;
        }
        // A scrollable menu keeps the view where the user scrolled it, even if that leaves the
        // cursor out of sight.
        if (!scrollable) {
            showSelection();
        }
    }

    /**
     * Moves a scrollable menu's rows one step toward the first row in view.
     */
    public void update() {
        // Example: scrollY 0 and firstRow 1 give 4, 8, 12, 16, then 17 over five calls.
        int target = firstRow * LINE_HEIGHT;
        if (scrollY < target) {
            scrollY = Math.min(target, scrollY + 4);
        } else if (scrollY > target) {
            scrollY = Math.max(target, scrollY - 4);
        }
    }

    public void paint(Graphics g) {
        int boxHeight = boxHeight();
        if (bordered) {
            // Style 0 uses one fill and border colour pair; any other style uses the second pair.
            g.setColor(style == 0 ? 0x183060 : 0x301808);
            g.fillRect(left, top, width, boxHeight);
            g.setColor(style == 0 ? GameCanvas.whiteColor : GameCanvas.mpColor);
            g.drawRect(left, top, width - 1, boxHeight - 1);
        }
        g.setFont(GameCanvas.smallFont);
        int y = top + PADDING;
        if (titleHeight() > 0) {
            GameCanvas.drawOutlinedText(g, title,
                    left + (width - GameCanvas.stringWidth(title)) / 2, y, 0, GameCanvas.whiteColor);
            y += LINE_HEIGHT;
        }
        if (!scrollable) {
            // A plain menu snaps to its selection on every paint, so keys and removeItem show at
            // once.
            showSelection();
            scrollY = firstRow * LINE_HEIGHT;
        }
        // Inner width split evenly: width 100 with 2 columns gives (100 - 6) / 2 = 47 pixels a
        // cell.
        int cellWidth = (width - 2 * PADDING) / columns;
        // The clip starts below the title, so rows scrolled upward are cut off instead of covering
        // it.
        g.setClip(left, y, width, boxHeight - (y - top));
        // One row past the view is drawn so a row partly scrolled in still shows; the clip trims
        // it.
        for (int row = scrollY / LINE_HEIGHT; row <= (scrollY / LINE_HEIGHT) + shownRows(); row++) {
            for (int column = 0; column < columns; column++) {
                int index = row * columns + column;
                if (index >= items.length) {
                    // Leaves only the column loop; each later row breaks again at its first cell.
                    break;
                }
                int x = left + PADDING + column * cellWidth;
                // Example: row 2 with scrollY 17 lands at y + 34 - 17 = y + 17.
                int rowY = y + row * LINE_HEIGHT - scrollY;
                if (enabled && index == selectedIndex) {
                    g.setColor(GameCanvas.hpColor);
                    g.fillRect(x, rowY, cellWidth, LINE_HEIGHT - 1);
                }
                if (imageMode) {
                    GameCanvas.drawSprite(g, images[index], x, rowY);
                } else if (items[index] != null) {
                    g.setColor(GameCanvas.whiteColor);
                    g.drawString(items[index], x + 2, rowY + 2, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // Restores the full-screen clip so drawing after the menu is not cut to its box.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
}
