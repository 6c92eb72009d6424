import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* A special list, which may contain formatted text, with colors, fonts, and
* smileys (icons).
*
*/
public final class SmileyList {
    // Smiley/icon codes.
    public static final String[] smileyCodes = {
        ":-)",
        ";-)",
        "%-8",
        ":P",
        ":-|",
        ":yes:",
        ":no:",
        "O:)",
        "P-|",
        ":)",
        "B-)",
        " :'(",
        "]:->",
        ":-/",
        ":D",
        "*kissed*",
        ":-*",
        "8-S",
        ":8(",
        ":-(",
        ":O",
        "=)",
        ":-B",
        "(%>",
        "8X",
        ":neo:",
        ":drink:",
        "80)",
        "$",
        ":idea:",
        ":->",
        "@};-"
    };
    /**
     * This image is shared by all instances and is reloaded by every constructor. It is a
     * horizontal strip of 11x11 icons, in the same order as smileyCodes. If loading fails it keeps
     * its previous value.
     */
    public static Image smileyImage;
    // Graphical settings.
    private int posX, posY;
    private int width, height;
    private int lineHeight;
    private int fontSize;
    // Scrollbar.
    private boolean scrollbarVisible;
    // Scroll position.
    private int scrollPos = 0;
    // The rows.
    private String[][] rows;
    // The list's capacity, number of contained rows.
    private final int capacity;
    // The current head (position of first entered row).
    private int head;
    // Number of empty rows.
    private int emptyRows;

    /**
    * Creates a new smiley list.
    *
    * @param posX The list's horizontal position.
    * @param posY The list's vertical position.
    * @param width The list's width.
    * @param height The list's height.
    * @param capacity The list's capacity, number of contained rows.
    * @param scrollbarVisible Indicates whether the list should have a visible
    * scrollbar.
    * @param fontSize The list's font size.
    */
    public SmileyList(final int posX, final int posY, final int width,
                      final int height, final int capacity,
                      final boolean scrollbarVisible, final int fontSize) {
        this.posX = posX;
        this.posY = posY;
        this.width = width;
        this.height = height;
        this.scrollbarVisible = scrollbarVisible;
        this.fontSize = fontSize;

        // Calculate text line height.
        this.lineHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                                       this.fontSize).getHeight();
        // Smiley icons are 11 pixels tall, so a row is never allowed to be shorter than an icon.
        if (this.lineHeight < 11) {
            this.lineHeight = 11;
        }

        // Create rows array.
        this.capacity = capacity;
        // The rows form a ring buffer, and emptyRows counts the slots never written. The number of
        // filled rows is always capacity - emptyRows. A capacity of 0 makes the modulo in addRow
        // divide by zero.
        this.rows = new String[this.capacity][];
        this.emptyRows = this.capacity;

        // Load smiley/icons graphic.
        try {
            SmileyList.smileyImage = Image.createImage("/images/smiles.png");
        } catch (IOException e) {
        }
    }

    /**
    * Returns the icon with the given number out of the graphics array.
    *
    * @param pos The icon number.
    * @return The icon.
    */
    private static Image getSmileIcon(final int pos) {
        final Image icon = Image.createImage(11, 11);
        final Graphics g = icon.getGraphics();
        // Drawing the whole strip shifted left crops out one cell. For example, pos 3 draws at x =
        // -33, so icon 3 lands on the 11x11 target.
        g.drawImage(smileyImage, -pos * 11, 0, Graphics.LEFT | Graphics.TOP);
        return icon;
    }

    /**
    * Sets the list to the given scroll position.
    *
    * @param pos The new scroll position.
    * @return Boolean indicating, whether the list was scrolled.
    */
    public final boolean scrollTo(final int pos) {
        // Calculate number of visible rows (maximum number possible).
        final int visibleRows = this.height / this.lineHeight;
        // Calculate max scroll position.
        int maxScrollPos = (this.capacity - this.emptyRows) - visibleRows;
        // Save current scroll position.
        final int oldScrollPos = this.scrollPos;
        // Negative max scroll position: default to 0.
        if (maxScrollPos < 0) {
            // With fewer filled rows than visible rows there is nothing to scroll. For example,
            // height 110 and lineHeight 11 give 10 visible rows, and 25 filled rows give a maximum
            // position of 15.
            maxScrollPos = 0;
        }
        // Special number -3: page scroll down.
        if (pos == -3) {
            // The result of scrollBy is ignored. The change is detected below by comparing against
            // oldScrollPos, which was saved before the call.
            this.scrollBy(visibleRows);
            // Special number -2: page scroll up.
        } else if (pos == -2) {
            this.scrollBy(0 - visibleRows);
            // Negative values: scroll to end
        } else if (pos < 0) {
            this.scrollPos = maxScrollPos;
            // Position beyond scroll end position: scroll to end.
        } else if (pos > maxScrollPos) {
            this.scrollPos = maxScrollPos;
            // Else: scroll to requested position.
        } else {
            this.scrollPos = pos;
        }

        // Check whether position has really changed.
        if (oldScrollPos == this.scrollPos) {
            return false;
        } else {
            return true;
        }
    }

    /**
    * Scrolls the list by the given offset.
    *
    * @param offset The offset to scroll by.
    * @return Boolean indicating, whether the list was scrolled.
    */
    public final boolean scrollBy(final int offset) {
        // Target scroll position < 0? Then only scroll to 0.
        if (this.scrollPos + offset < 0) {
            // Clamping is required here because scrollTo treats negative arguments as commands. -2
            // and -3 mean page up/down, and any other negative value means jump to the end.
            return this.scrollTo(0);
        } else {
            return this.scrollTo(this.scrollPos + offset);
        }
    }

    /**
    * Adds a new row to the list.
    *
    * @param row The row to add.
    */
    private void addRow(final String[] row) {
        // Set row.
        this.rows[this.head] = row;
        // Increase position, modulo max. capacity.
        this.head = (this.head + 1) % this.capacity;
        // Update number of empty rows.
        if (this.emptyRows > 0) {
            // Once the buffer is full, emptyRows stays 0 and each new row overwrites the oldest
            // one, which head points at.
            this.emptyRows -= 1;
        }
    }

    /**
    * Adds text to the list, breaks text into rows.
    *
    * @param lines The text lines (rows) to write.
    */
    public final void addText(final String[] lines) {
        // Line buffers that are filled until they have to be commited.
        Vector thisLineParts = new Vector();
        // Input lines are styled runs, not rows. Consecutive lines stay in the same row as
        // separate parts, each carrying its own style character, until a wrap flushes the row.
        Vector thisLinePartsColors = new Vector();
        // Font object for calculating text widths.
        Font currentFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                                        this.fontSize);
        // Current horizontal position.
        int currentX = 0;
        // Indicator: Did the last line end with a space?
        boolean hadSpace = false;

        // Wrap text and put rows to the rows array.
        // Iterate over all lines of text.
        for (int i = 0; i < lines.length; i++) {
            // Buffers for the word currently being processed, and the
            // text before the next line wrap.
            String word = null;
            String textBeforeLineWrap = null;

            // First character of line contains style information
            char lineStyle = lines[i].charAt(0);
            // This writes back into the caller's array, so passing the same array again strips
            // another character. Every line must contain at least its style character, or
            // charAt(0) throws.
            lines[i] = lines[i].substring(1);

            // Set font (style information is stored in bits 8-11).
            currentFont = Font.getFont(Font.FACE_SYSTEM,
                                       (lineStyle >> 8) & 0xf, this.fontSize);

            // Split the text into words.
            final String[] words = StringArrays.split(lines[i], " ");

            // Iterate over all words.
            for (int j = 0; j < words.length; j++) {
                if (word == null) {
                    // word is null: new word begins here
                    // set word to current word.
                    word = words[j];

                    // Check for text width: does the current word still
                    // fit the line?
                    // Compare "currentX + currentFont.stringWidth(word)"
                    // with "this.width".
                    if (currentX + currentFont.stringWidth(word) >
                            this.width - 5) {
                        // Problem!! The word does not fit...
                        // .. it must be wrapped, i.e. part of it
                        // has to be transitioned into the next row.

                        // Only split the word itself if the previous text
                        // did not end with a space.
                        if (hadSpace == false) {
                            // Wrap the word somewhere and add the rest
                            // to the next line.
                            int index = 1;
                            // Finds the longest prefix that still fits; index - 1 is its length.
                            // If not even one character fits, the prefix is empty. The "- 5" keeps
                            // free the 5 pixels that the scrollbar occupies.
                            while (currentX + currentFont.stringWidth(
                                        word.substring(0, index)) <
                                    this.width - 5) {
                                index += 1;
                            }
                            textBeforeLineWrap = word.substring(0, index - 1);
                            // The leading space marks continuation text. paint removes it and
                            // instead advances x by one space width.
                            word = " " + word.substring(index - 1);
                        } else {
                            // Put the word in the next line in any case
                            // (not wrapped).
                            textBeforeLineWrap = "";
                            // When the previous run ended with a space, the word is a word
                            // boundary and moves whole to the next row instead of being split.
                            word = " " + word;
                        }

                        // Reset for the new row. The width of the word, including its leading
                        // space, is added just below.
                        currentX = 0;
                    }

                    // Add length of this word to currentX.
                    currentX += currentFont.stringWidth(word);
                } else {
                    // word is not null; words- array item is a word
                    // continuation.
                    if (currentX + currentFont.stringWidth(" " + words[j]) >
                            this.width - 5) {
                        // Problem!! The word does not fit...
                        // .. it must be wrapped, i.e. part of it
                        // has to be transitioned into the next row.
                        textBeforeLineWrap = word;
                        word = " " + words[j];
                        // The continuation starts the next row, so currentX restarts from its
                        // width alone.
                        currentX = currentFont.stringWidth(word);
                    } else {
                        // It fits... ok ;)
                        // Add the continuation word to the existing word,
                        // separate it with a space.
                        word += " " + words[j];
                        currentX += currentFont.stringWidth(" " + words[j]);
                    }
                }

                // If textBeforeLineWrap is not null, we have to put it into the
                // current line first, before proceeding with the next words.
                while (textBeforeLineWrap != null) {
                    // Write word part before wrap to vector containing parts
                    // of the current line.
                    if (!textBeforeLineWrap.equals("")) {
                        // An empty prefix adds no part, so a row can hold only the parts collected
                        // earlier.
                        thisLineParts.addElement(textBeforeLineWrap);
                        thisLinePartsColors.addElement(new Character(lineStyle));
                    }

                    // Write all collected parts to a new row.
                    final String[] outputLine =
                        new String[thisLineParts.size()];
                    for (int k = 0; k < outputLine.length; k++) {
                        outputLine[k] = "" +
                                        ((Character) (thisLinePartsColors.
                                                      elementAt(k))).charValue() +
                                        (String) thisLineParts.elementAt(k);
                    }
                    this.addRow(outputLine);
                    // Discard the vector's content, it has already been written
                    thisLineParts.removeAllElements();
                    thisLinePartsColors.removeAllElements();

                    // If the text after the linewrap is also too long,
                    // process it as long as necessary (while)!
                    if (currentFont.stringWidth(word) > this.width - 5) {
                        int index = 1;
                        while (currentFont.stringWidth(word.substring(0,
                                                       index)) < this.width - 5) {
                            index += 1;
                        }
                        textBeforeLineWrap = word.substring(0, index - 1);
                        word = " " + word.substring(index - 1);
                        currentX = currentFont.stringWidth(word);
                    } else {
                        // No further line wrap required, text fits in this line.
                        textBeforeLineWrap = null;
                    }
                }
            }

            // Write words of this line to the vector containing words in this
            // line
            thisLineParts.addElement(word);
            thisLinePartsColors.addElement(new Character(lineStyle));
            // Save info: was the last char a space?
            if (word.length() > 0 && word.charAt(word.length() - 1) == ' ') {
                hadSpace = true;
            } else {
                hadSpace = false;
            }
        }

        // Write last line
        if (thisLineParts.size() > 0 && thisLinePartsColors.size() > 0) {
            // Flushes the parts still pending after the last line, since rows are otherwise
            // written only on a wrap.
            final String[] outputLine = new String[thisLineParts.size()];
            for (int i = 0; i < outputLine.length; i++) {
                outputLine[i] = "" + ((Character) (thisLinePartsColors.
                                                   elementAt(i))).charValue() +
                                (String) thisLineParts.elementAt(i);
            }
            this.addRow(outputLine);
            // Discard the vector's content, it has already been written
            thisLineParts.removeAllElements();
            thisLinePartsColors.removeAllElements();
        }
    }

    /**
    * Paints the list on the given graphics instance.
    *
    * @param g The graphics instance to paint on.
    */
    public final void paint(final Graphics g) {
        // Calculate how many rows are visible.
        final int visibleRows = this.height / this.lineHeight;

        // Paint white background.
        g.setColor(16777215);
        g.fillRect(this.posX, this.posY, this.width, this.height);

        // Set font.
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, this.fontSize));

        // Set drawing color to black.
        g.setColor(0x000000);

        // Paint visible rows.
        for (int row = 0; row < visibleRows; row++) {

            // The horizontal offset in the row.
            int x = 1 + this.posX;

            // Table row index: Current position, calculated with head offset
            // plus empty rows, plus scroll position, modulo row length.
            final int position = (((this.head + this.emptyRows + this.scrollPos) +
                                   row) % this.rows.length);

            // The row's content.
            final String[] line = this.rows[position];

            // The style of the previously drawn part.
            char lastLineStyle = 0;

            // Break if we have reached the table end.
            if (line == null) {
                // A null slot is reached only when fewer rows are filled than fit on screen.
                break;
            }

            // Add one 'space' character in front of next word, if it
            // is marked as continuation text.
            if (line[0].startsWith(" ", 1)) {
                // The text starts at 1 because 0 of every part is the style character; a part may
                // hold no text at all.
                x += g.getFont().stringWidth(" ");
            }

            // Write line.
            for (int j = 0; j < line.length; j++) {
                // Font (style information is stored in bits 8-11).
                final char lineStyle = line[j].charAt(0);
                String lineText = line[j].substring(1);

                // Don't draw first 'space' in first character if it is
                // marked as continuation text
                if (lineText.startsWith(" ") && j == 0) {
                    lineText = lineText.substring(1);
                }

                // Set font, if it has changed from th eline before
                if (lineStyle != lastLineStyle) {
                    // Set new font.
                    g.setFont(Font.getFont(Font.FACE_SYSTEM,
                                           (lineStyle >> 8) & 0xf, this.fontSize));
                    // Remember last style
                    lastLineStyle = lineStyle;
                }
                // Set background color: each part gets its own background, the same style or not.
                g.setColor(getPaletteColor((lineStyle >> 4) & 0xf));
                // Draw background rectangle.
                g.fillRect(x, this.posY + (row * this.lineHeight),
                           g.getFont().stringWidth(lineText),
                           this.lineHeight);
                // Set text color.
                g.setColor(getPaletteColor(lineStyle & 0xf));

                // Draw text
                for (int i = 0; i < smileyCodes.length; i++) {
                    // The code that stands first in the text is drawn first, and the rest of the
                    // text is searched again from the first code.
                    if (lineText.indexOf(smileyCodes[i]) >= 0) {
                        for (int k = i + 1; k < smileyCodes.length; k++) {
                            if (lineText.indexOf(smileyCodes[k]) >= 0 &&
                                    lineText.indexOf(smileyCodes[k]) < lineText.indexOf(smileyCodes[i])) {
                                i = k;
                            }
                        }
                        g.
                        drawString(
                        lineText.
                        substring(0,
                        lineText.
                        indexOf(
                        smileyCodes[
                        i])),
                        x,
                        this.posY +
                        (row *
                        this.lineHeight),
                        Graphics.LEFT |
                        Graphics.TOP);
                        x += g.getFont().
                        stringWidth(lineText.
                                    substring(0, lineText.
                                              indexOf(
                                              smileyCodes[i]))) +
                             2;
                        // In MIDP an anchor of 0 is treated as TOP | LEFT.
                        g.drawImage(getSmileIcon(i), x,
                                    this.posY + (row * this.lineHeight),
                                    0);
                        // 11 pixels of icon plus a 2 pixel gap, matching the 2 pixels added before
                        // the icon.
                        x += 13;
                        lineText = lineText.substring(lineText.indexOf(
                                                          smileyCodes[i]) +
                                                      smileyCodes[i].length(),
                                                      lineText.length());
                        i = -1;
                    }
                }

                g.drawString(lineText, x, this.posY + (row * this.lineHeight),
                             Graphics.LEFT | Graphics.TOP);
                x += g.getFont().stringWidth(lineText);
            }
        }

        // Draw scrollbar
        if (this.scrollbarVisible &&
                (this.capacity - this.emptyRows) > visibleRows) {
            // Calculate scrollbar position.
            int scrollBarPos = (this.scrollPos * this.height) /
                               ((this.capacity - this.emptyRows) -
                                visibleRows);
            // Faulty position beyond end..
            if (scrollBarPos > this.height - 11) {
                // Keeps the 10 pixel thumb plus its border inside the bar. For example, scrollPos
                // 15 of 15 with height 110 gives 110, which is clamped to 99.
                scrollBarPos = this.height - 11;
            }

            // Draw scrollbar
            g.setColor(0, 0, 0);
            // The bar lies in the 5 pixel margin at the list's right edge that addText leaves
            // free.
            g.fillRect(this.posX + this.width - 5, this.posY, 5, this.height);
            g.setColor(230, 230, 230);
            g.fillRect(this.posX + this.width - 4, this.posY + 1, 3, this.height - 2);
            g.setColor(150, 150, 150);
            g.fillRect(this.posX + this.width - 4, this.posY + scrollBarPos, 3, 10);
            g.setColor(100, 100, 100);
            g.fillRect(this.posX + this.width - 3, (this.posY + scrollBarPos) + 1, 2, 9);
        }
    }

    /**
    * Returns a color, specified by a predefined palette index.
    * 0 = black, 1 = red, 2 = green, 3 = brown, 4 = blue, 5 = pink,
    * 6 = cyan, 7 = light grey, 8 = grey, 9 = bright red,
    * 10 = bright green, 11 = bright yellow, 12 = bright blue, 13 = bright pink
    * (purple), 14 = bright cyan (brigh blue-green), 15 = white)
    *
    * @param id The color's palette index.
    * @return The color.
    */
    static int getPaletteColor(final int id) {
        // Masking to 4 bits covers all 16 palette entries, so the default branch is never reached.
        switch (id & 0xf) {
        // black.
        case 0:
            return 0x000000;

        // red.
        case 1:
            return 0xaa0000;

        // green.
        case 2:
            return 0x00d200;

        // brown.
        case 3:
            return 0xaa5522;

        // blue.
        case 4:
            return 0x0000aa;

        // pink.
        case 5:
            return 0xaa00aa;

        // cyan.
        case 6:
            return 0x00aaaa;

        // light grey.
        case 7:
            return 0xaaaaaa;

        // grey.
        case 8:
            return 0x444444;

        // bright red.
        case 9:
            return 0xff4444;

        // bright green.
        case 10:
            return 0x44ff44;

        // bright yellow.
        case 11:
            return 0xffff44;

        // bright blue.
        case 12:
            return 0x4444ff;

        // bright pink (purple).
        case 13:
            return 0xff44ff;

        // bright cyan (bright blue-green).
        case 14:
            return 0x44ffff;

        // white.
        case 15:
            return 0xffffff;

        default:
            return 0xffffff;
        }
    }
}
