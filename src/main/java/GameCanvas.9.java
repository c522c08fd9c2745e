import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static byte pausedState;
    static final String[] menuTexts;
    static final String[] helpTexts;
    static final String[] itemNames;
    static int[] numberTable;
    static final String[] skillNames;
    static final String[] statusNames;
    static final String[] messageTexts;
    static final String[] titleTexts;
    static final int[] amountTable;
    static final String[] descriptionTexts;
    static byte state;
    static final Font font;
    Image screenImage;
    Image selectorImage;
    Image iconImage;
    Image frameImage;
    Image glyphImage;
    static byte musicMode;
    public static MusicPlayer musicPlayer;
    static Image tileset;
    static Vector mapObjects;
    int mapOffsetX;
    int mapOffsetY;
    static int mapWidth;
    static int mapHeight;
    int tileWidth;
    int tileHeight;
    boolean keyUp;
    boolean keyDown;
    boolean keyLeft;
    boolean keyRight;
    boolean keyFire;
    Menu mainMenu;
    static Image[] borderImages;
    Image backdropImage;
    public String[] textLines;
    String[][] wrappedParagraphs;
    String[] wrappedLines;
    int scrollLine = 0;
    int scrollOffset = 0;
    Menu textMenu;
    private static int scriptLine;
    private static Vector scriptLines;
    public static Vector variables;
    public static int scriptState;
    byte[][] tileMap;
    int tilesPerRow = 0;
    int hideCount = 0;
    boolean pauseOnHide = true;

    // Maps a direction letter to its code: d = 1, l = 2, u = 3, r = 4.
    private static int parseDirection(String name) {
        int direction = 1;
        int code;
        if (name.compareTo("l") == 0) {
            code = 2;
        } else if (name.compareTo("r") == 0) {
            code = 4;
        } else if (name.compareTo("d") == 0) {
            code = 1;
        } else {
            if (name.compareTo("u") != 0) {
                return direction;
            }
            code = 3;
        }
        direction = code;
        return direction;
    }

    /**
     * Pairs 1 with 3 and 2 with 4. Any other value gives 1.
     */
    private static int oppositeDirection(int direction) {
        switch (direction) {
            case 1:
                return 3;
            case 2:
                return 4;
            case 3:
                return 1;
            case 4:
                return 2;
            default:
                return 1;
        }
    }

    // Evaluates "variable<op>number" where op is one of < = > !.
    private boolean evaluateCondition(String condition) {
        String[] operators = {"<", "=", ">", "!"};
        int operator = 0;
        int position = 0;
        // Operators are tried in list order, not by where they appear, so the first of < = > !
        // found anywhere in the string decides the split. Example: "gold>5" compares the value of
        // gold with 5.
        for (int index = 0; index < operators.length; index++) {
            if ((position = condition.indexOf(operators[index])) >= 0) {
                operator = index;
                break;
            }
        }
        // A condition with no operator is false. An unknown variable reads as 0, and so does a
        // right side that is not a number.
        if (position < 0) {
            return false;
        }
        String variableName;
        int left = getVariableValue(variableName = condition.substring(0, position));
        int right = parseInt(condition.substring(position + 1, condition.length()));
        switch (operator) {
            case 0:
                if (left < right) {
                    return true;
                }
                return false;
            case 1:
                if (left == right) {
                    return true;
                }
                return false;
            case 2:
                if (left > right) {
                    return true;
                }
                return false;
            case 3:
                if (left != right) {
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    // Moves the script position to the line "label:".
    private static void jumpToLabel(String label) {
        for (int index = 0; index < scriptLines.size(); index++) {
            String line;
            String lower = (line = (String) scriptLines.elementAt(index)).toLowerCase();
            label = label.toLowerCase();
            if (lower.compareTo(new StringBuffer().append(label).append(":").toString()) == 0) {
                scriptLine = index;
                return;
            }
        }
    }

    /**
     * Names match case-insensitively and the first match wins. An unknown name gives -1.
     */
    private static int indexOfVariable(String name) {
        for (int index = 0; index < variables.size(); index++) {
            String variableName;
            if ((variableName = ((Variable) variables.elementAt(index)).name.toLowerCase()).compareTo(name.toLowerCase()) == 0) {
                return index;
            }
        }
        return -1;
    }

    /**
     * An unknown variable reads as 0.
     */
    private static int getVariableValue(String name) {
        for (int index = 0; index < variables.size(); index++) {
            Variable variable;
            String variableName;
            if ((variableName = (variable = (Variable) variables.elementAt(index)).name.toLowerCase()).compareTo(name.toLowerCase()) == 0) {
                return variable.value;
            }
        }
        return 0;
    }

    // Returns the comma-separated argument at the given 1-based position, skipping the command character.
    private static String getArgument(String command, int position) {
        try {
            String arguments;
            if ((arguments = new String(command.substring(1, command.length()).trim())).length() <= 0) {
                return null;
            }
            String terminated;
            // A comma is appended so the last argument is also terminated. Only the whole argument
            // string is trimmed, so "w10, true" yields " true" at position 2. One past the last
            // argument gives an empty string, not null.
            return getField(terminated = new StringBuffer().append(arguments).append(",").toString(), position, ",");
        } catch (Exception ex) {
            return null;
        }
    }

    private boolean getBooleanArgument(String command, int position) {
        try {
            if (getArgument(command, position).toLowerCase().compareTo("true") != 0) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private int getIntArgument(String command, int position) {
        if (getArgument(command, position) != null) {
            try {
                return parseInt(getArgument(command, position));
            } catch (Exception ex) {
                return 0;
            }
        }
        return 0;
    }

    private void runScriptStep() {
        if (scriptState == 3) {
            if (scriptLine < scriptLines.size()) {
                executeCommand((String) scriptLines.elementAt(scriptLine));
                // scriptLine advances after the command runs, so a command that moves scriptLine,
                // such as a label jump, resumes on the line after its target.
                scriptLine++;
                return;
            }
            // Once the last line has run, the script is marked finished and its lines are dropped.
            // Nothing happens unless scriptState is 3.
            scriptState = 5;
            scriptLines.removeAllElements();
            System.gc();
        }
    }

    private static void setScriptState(int newState) {
        scriptState = newState;
    }

    // Returns the field at the given 1-based position in a separator-delimited string.
    public static String getField(String text, int position, String separator) {
        int start;
        if ((start = fieldStart(text, position, separator)) == -1) {
            return null;
        }
        int end = fieldEnd(text, position, separator);
        return new String(text.substring(start, end));
    }

    private static int fieldStart(String text, int position, String separator) {
        if (position < 1) {
            return -1;
        }
        if (position == 1) {
            return 0;
        }
        // Example: for "a,b,c" and position 2 the start is 2, and fieldEnd returns 3, so getField
        // gives "b". A position past the last separator gives -1, and getField then returns null.
        int from = 0;
        int field = 1;
        do {
            int indexOf = text.indexOf(separator, from);
            field++;
            if (indexOf == -1) {
                return -1;
            }
            from = indexOf + separator.length();
        } while (field != position);
        return from;
    }

    private static int fieldEnd(String text, int position, String separator) {
        if (position < 1) {
            return -1;
        }
        int field = 0;
        int next = 0;
        while (true) {
            int from = next;
            int indexOf = text.indexOf(separator, from);
            field++;
            if (indexOf == -1) {
                return text.length();
            }
            if (field == position) {
                return indexOf;
            }
            next = indexOf + separator.length();
        }
    }

    /**
     * Any text that fails to parse gives 0, the same as "0".
     */
    public static int parseInt(String text) {
        try {
            return Integer.valueOf(text);
        } catch (Exception ex) {
            return 0;
        }
    }

    // Decodes UTF-8 bytes into a string.
    public static String decodeUtf8(byte[] bytes, int offset, int length) {
        char[] chars = new char[length * 2];
        int pos = 0;
        int count = 0;
        while (pos < length) {
            try {
                char ch;
                // A lead byte with the high bit clear is one byte. With 0x20 also set it is always
                // read as three bytes, otherwise as two. Example: C3 A9 gives (0x03 << 6) + 0x29 =
                // 0xE9.
                if ((bytes[pos + offset] & 0x80) != 0) {
                    if ((bytes[pos + offset] & 0x20) != 0) {
                        char high;
                        char middle;
                        ch = (char) ((middle = (char) ((high = (char) ((bytes[pos + offset] & 0xf) << 12))
                                + ((char) (bytes[pos + 1 + offset] & 0x3f) << 6))) + (bytes[pos + 2 + offset] & 0x3f));
                        pos += 3;
                    } else {
                        char high;
                        ch = (char) ((high = (char) ((bytes[pos + offset] & 0x1f) << 6)) + (bytes[pos + 1 + offset] & 0x3f));
                        pos += 2;
                    }
                } else {
                    ch = (char) bytes[pos + offset];
                    pos++;
                }
                chars[count++] = ch;
            } catch (Exception ex) {}
        }
        // The result starts at the second decoded character and is count characters long.
        return new String(chars, 1, count);
    }

    // Reads a big-endian 32-bit integer.
    public static int readInt(byte[] bytes) {
        return (bytes[0] & 0xff) << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | bytes[3] & 0xff;
    }

    /**
     * Names are compared exactly and case-sensitively, unlike variable names. Returns null when no
     * object matches.
     */
    private static MapObject findObject(String name) {
        for (int index = 0; index < mapObjects.size(); index++) {
            if (name.compareTo(((MapObject) mapObjects.elementAt(index)).name) == 0) {
                return (MapObject) mapObjects.elementAt(index);
            }
        }
        return null;
    }

    public final void hideNotify() {
        if (pauseOnHide) {
            hideCount++;
            // Only the first hide records the state. A later hide would otherwise save the paused
            // state 38 over it.
            if (hideCount == 1) {
                pausedState = state;
            }
            if (musicMode == 1) {
                musicPlayer.stopPlayback();
                musicPlayer = null;
            }
            // Keys are cleared so none stays held down after the canvas is shown again.
            keyRight = false;
            keyLeft = false;
            keyDown = false;
            keyUp = false;
            keyFire = false;
            state = 38;
        }
    }

    public final void showNotify() {}

    // Draws the visible 18 x 21 tiles of the map.
    private void drawTileMap(Graphics graphics) {
        // Tiles are 16 pixels square, and the offsets grow negative as the view scrolls. Example:
        // mapOffsetX = -40 starts at column 2.
        int startCol = -mapOffsetX >> 4;
        int startRow = -mapOffsetY >> 4;
        for (int row = startRow; row < startRow + 21; row++) {
            for (int col = startCol; col < startCol + 18; col++) {
                byte tile;
                if (row < mapHeight && col < mapWidth && row >= 0 && col >= 0 && (tile = tileMap[col][row]) != 0) {
                    // Tile 0 is empty. Tile n is cut from cell n - 1 of the tileset, so with 8
                    // tiles per row tile 10 comes from (16, 16). The map is indexed [column][row].
                    graphics.drawRegion(tileset, (tile - 1) % tilesPerRow << 4, (tile - 1) / tilesPerRow << 4, tileWidth, tileHeight, 0,
                            (col << 4) + mapOffsetX, (row << 4) + mapOffsetY, 20);
                }
            }
        }
    }

    // Draws a framed panel from the border pieces, optionally filling its background.
    public static void drawPanel(Graphics graphics, int x, int y, int width, int height, boolean filled) {
        if (filled) {
            // Only filled panels are raised to at least 8 x 16.
            if (width < 8) {
                width = 8;
            }
            if (height < 16) {
                height = 16;
            }
            graphics.setColor(93, 38, 4);
            graphics.fillRect(x + 3, y + 3, width - 6, height - 3);
        }
        graphics.setClip(x - 3, y, width - 4, height);
        // One extra piece is drawn and the clip trims the overflow. Example: width 40 with
        // 16-pixel pieces draws 3 pieces over 48 pixels.
        for (int index = 0; index < width / borderImages[1].getWidth() + 1; index++) {
            drawImageIfPresent(graphics, borderImages[1], x + borderImages[1].getWidth() * index + 4, y);
            drawImageIfPresent(graphics, borderImages[7], x + borderImages[1].getWidth() * index + 4, y + height - borderImages[7].getHeight());
        }
        if (width > 8 && height > 8) {
            graphics.setClip(x, y + 3, width, height - 6);
            for (int index = 0; index < height / borderImages[3].getHeight() + 1; index++) {
                drawImageIfPresent(graphics, borderImages[3], x, y + borderImages[3].getHeight() * index);
                drawImageIfPresent(graphics, borderImages[5], x + width - borderImages[5].getWidth(), y + borderImages[5].getHeight() * index);
            }
        }
        if (width > 8 && height > 8) {
            // Corners are drawn last with the clip reset to the full screen, so they cover the
            // edge pieces. The caller's clip is not restored.
            graphics.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);
            drawImageIfPresent(graphics, borderImages[0], x, y);
            drawImageIfPresent(graphics, borderImages[2], x + width - borderImages[2].getWidth(), y);
            drawImageIfPresent(graphics, borderImages[6], x, y + height - borderImages[6].getHeight());
            drawImageIfPresent(graphics, borderImages[8], x + width - borderImages[8].getWidth(), y + height - borderImages[8].getHeight());
        }
    }

    // Wraps the text lines to the screen width and opens the text menu.
    private void layoutText() {
        int lineCount = 0;
        scrollLine = 0;
        scrollOffset = 0;
        wrappedParagraphs = new String[textLines.length][];
        Vector vector = new Vector();
        for (int paragraph = 0; paragraph < textLines.length; paragraph++) {
            wrappedParagraphs[paragraph] = wrapText(textLines[paragraph], iApp.screenWidth - 35);
            lineCount += wrappedParagraphs[paragraph].length;
            for (int line = 0; line < wrappedParagraphs[paragraph].length; line++) {
                vector.addElement(wrappedParagraphs[paragraph][line]);
            }
        }
        wrappedLines = new String[vector.size()];
        for (int line = 0; line < wrappedLines.length; line++) {
            wrappedLines[line] = (String) vector.elementAt(line);
        }
        // At most 8 lines are shown at once. Longer text scrolls.
        if (lineCount > 8) {
            lineCount = 8;
        }
        textMenu = new Menu(null, textLines, 5, 0, lineCount, 1, iApp.screenWidth - 18);
        textMenu.focus();
        state = 40;
    }

    /**
     * Sums the width of each character in turn.
     */
    private static int stringWidth(String text, Font textFont) {
        int width = 0;
        for (int index = 0; index < text.length(); index++) {
            width += textFont.charWidth(text.charAt(index));
        }
        return width;
    }

    private void loadHelpText() {
        ResourceArchive archive;
        (archive = new ResourceArchive("/qd.pak")).getText("/0.txt").trim();
    }

    private void loadIntroText() {
        ResourceArchive archive;
        (archive = new ResourceArchive("/jx.pak")).getText("/1.txt").trim();
    }
}
