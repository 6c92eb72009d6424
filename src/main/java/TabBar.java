/*
 * Draws a row of tab titles above the selected tab's chat area and handles the keys that scroll or
 * switch tabs. All drawing goes into an off-screen buffer, and paint only copies that buffer to
 * the screen. redraw repaints the title strip and moves firstVisible until the selected title
 * fits. repaintSelected copies the selected ChatTab image below the strip. Tab status values
 * choose the colors: 1 is selected, 2 is unread, and 0, 3, 4 and 5 each have their own style.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Стуктура для самих вкладок и их истории и табов со всеми листами
 */
public final class TabBar extends Canvas
{
    /**
     * Used by showDisplayable to switch the screen to a tab's List.
     */
    private Display display;

    //высота 1 строки
    private int lineHeight;

    //размер шрифта
    private int fontSize;

     /**
     * То что хочу показать наружу, то что видно в окне
     */
    // ширина экрана
    private int width;

    // высота экрана
    private int height;


    /**
     * Index of the selected tab. selectNext and selectPrevious move status 1 together with this
     * index.
     */
    private int selectedIndex = 0;

    // какоая первая видеимая цифра из всех табов   0 - самая первая основная например
    private int firstVisible = 0;

    // список вкладок
    private Vector tabs;

    // шрифт заголовков вкладок
    private Font font;

    // буфер, в котором рисуются заголовки вкладок и текст выбранной вкладки
    private Image buffer;
    private Graphics bufferGraphics;

    /**
     * то что будем размещать на канвасе
     */
    public TabBar(Display display, int fontSize, int height)
    {
        this.display = display;
        this.fontSize = fontSize;
        this.width = getWidth();
        // The buffer and the tab areas use the canvas height plus the constructor's height
        // argument.
        this.height = getHeight() + height;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, this.fontSize); // системный шрифт заданного размера

        lineHeight = font.getHeight(); // высота строки шрифта
        buffer = Image.createImage(width, this.height);
        bufferGraphics = buffer.getGraphics();
        tabs = new Vector();
    }

    // список показывается при выходе из вкладки
    public final void addTab(String title, List list)
    {
        // Each tab's image fills the space below the title strip, which is lineHeight + 4 pixels
        // tall. The value 500 is passed to ChatTab as the history size.
        ChatTab tab = new ChatTab(title, list, width, height - lineHeight - 4,
                500, fontSize, this);
        tab.status = 0;
        // The first tab added is marked selected, to match selectedIndex starting at 0.
        if (tabs.size() == 0)
        {
            tab.status = 1;
        }
        tabs.addElement(tab);
        // Only the title strip is drawn here; the chat area appears after the next
        // repaintSelected.
        redraw();
    }

    public final ChatTab getTab(int index)
    {
        return (ChatTab) tabs.elementAt(index);
    }



    // переходим на следующую вкладку
    private void selectNext()
    {
        // если есть следующая вкладка, снимаем выделение с текущей и выделяем следующую
        if (selectedIndex + 1 < tabs.size())
        {
            // firstVisible is not changed here; if the new selection runs off the right edge,
            // redraw advances it.
            getTab(selectedIndex).status = 0;
            selectedIndex ++;
            getTab(selectedIndex).status = 1;
            redraw();
            repaintSelected();
        }
    }

    // переход на вклдаку назад
    private void selectPrevious()
    {
        // если текущий индекс не сам первый
        if (selectedIndex > 0)
        {
            // если эта вкладка совпадает с первой видимой
            if (selectedIndex == firstVisible)
            {
                // When the selected tab is the leftmost visible one, the row scrolls left by one
                // so the new selection stays in view.
                firstVisible --;
                getTab(selectedIndex).status = 0;
                selectedIndex --;
                getTab(selectedIndex).status = 1;
            }
            else
            {
                getTab(selectedIndex).status = 0;
                selectedIndex --;
                getTab(selectedIndex).status = 1;
            }
            redraw();
            repaintSelected();
        }
    }

    // перерисовка заголовков вкладок
    private void redraw()
    {
        // nameWidth is the x position where the next title box starts.
        int nameWidth = 0;
        int i = 0;
        ChatTab tab = null;
        String name = null;

        bufferGraphics.setColor(0xdfdfdf);
        bufferGraphics.fillRect(0, 0, width, lineHeight + 3);
        bufferGraphics.setColor(0x000000);
        bufferGraphics.drawLine(0, lineHeight + 3, width, lineHeight + 3);

        // Titles are drawn left to right from firstVisible until the row is full or no tabs
        // remain. The last title may be cut off at the right edge.
        while (nameWidth < width && (firstVisible + i) < tabs.size())
        {
            tab  = getTab(firstVisible + i);
            name = tab.title;
            // A title at least width - 10 wide is shortened to a prefix, "..", and its last two
            // characters. For a name ending in "me", the result has the form prefix + ".." + "me".
            if (font.stringWidth(name) >= width - 10)
            {
                int maxWidth = width - 10;
                int maxStartWidth = maxWidth - font.stringWidth(".." + name.substring(name.length() - 2));
                int dotIndex = name.length() - 3;
                // dotIndex starts at length - 3 and decreases until the prefix width fits in what
                // remains after the ".." and the suffix.
                while (dotIndex >= 0 && font.substringWidth(name, 0, dotIndex) > maxStartWidth)
                {
                    dotIndex --;
                }
                name = name.substring(0, dotIndex) + ".." + name.substring(name.length() - 2);
            }
            bufferGraphics.setFont(font);
            // The selected tab's box starts at y = 0 and is taller than the others, with a white
            // face and an olive border.
            if (tab.status == 1)
            {
                bufferGraphics.setColor(0x000000);
                bufferGraphics.fillRect(nameWidth + 1, 0, font.stringWidth(name) + 5, lineHeight + 4);
                bufferGraphics.setColor(0x969600);
                bufferGraphics.fillRect(nameWidth + 2, 1, font.stringWidth(name) + 3, lineHeight + 3);
                bufferGraphics.setColor(0xffffff);
                bufferGraphics.fillRect(nameWidth + 3, 2, font.stringWidth(name) + 1, lineHeight + 2);
                bufferGraphics.setColor(0x000000);
                bufferGraphics.drawString(name, nameWidth + 4, 3, Graphics.LEFT | Graphics.TOP);
            }
            else if (tab.status == 0)
            {
                bufferGraphics.setColor(0x000000);
                bufferGraphics.fillRect(nameWidth + 1, 2, font.stringWidth(name) + 5, lineHeight + 2);
                bufferGraphics.setColor(0xaaaaaa);
                bufferGraphics.fillRect(nameWidth + 2, 3, font.stringWidth(name) + 3, lineHeight);
                bufferGraphics.setColor(0xe1e1e1);
                bufferGraphics.fillRect(nameWidth + 3, 4, font.stringWidth(name) + 1, lineHeight - 1);
                bufferGraphics.setColor(0x000000);
                bufferGraphics.drawString(name, nameWidth + 4, 3, Graphics.LEFT | Graphics.TOP);
            }
            else if (tab.status == 5)
            {
                bufferGraphics.setColor(0x000000);
                bufferGraphics.fillRect(nameWidth + 1, 2, font.stringWidth(name) + 5, lineHeight + 2);
                bufferGraphics.setColor(0xAA0000);
                bufferGraphics.fillRect(nameWidth + 2, 3, font.stringWidth(name) + 3, lineHeight);
                bufferGraphics.setColor(0xe1e1e1);
                bufferGraphics.fillRect(nameWidth + 3, 4, font.stringWidth(name) + 1, lineHeight - 1);
                bufferGraphics.setColor(0xFA5050);
                bufferGraphics.drawString(name, nameWidth + 4, 3, Graphics.LEFT | Graphics.TOP);
            }
            else if (tab.status == 3)
            {
                bufferGraphics.setColor(0x000000);
                bufferGraphics.fillRect(nameWidth + 1, 2, font.stringWidth(name) + 5, lineHeight + 2);
                bufferGraphics.setColor(0x0000aa);
                bufferGraphics.fillRect(nameWidth + 2, 3, font.stringWidth(name) + 3, lineHeight);
                bufferGraphics.setColor(0xe1e1e1);
                bufferGraphics.fillRect(nameWidth + 3, 4, font.stringWidth(name) + 1, lineHeight - 1);
                bufferGraphics.setColor(0x0000aa);
                bufferGraphics.drawString(name, nameWidth + 4, 3, Graphics.LEFT | Graphics.TOP);
            }
            else if (tab.status == 2)
            {
                bufferGraphics.setColor(0x000000);
                bufferGraphics.fillRect(nameWidth + 1, 2, font.stringWidth(name) + 5, lineHeight + 2);
                bufferGraphics.setColor(0xaa00aa);
                bufferGraphics.fillRect(nameWidth + 2, 3, font.stringWidth(name) + 3, lineHeight);
                bufferGraphics.setColor(0xe1e1e1);
                bufferGraphics.fillRect(nameWidth + 3, 4, font.stringWidth(name) + 1, lineHeight - 1);
                bufferGraphics.setColor(0xaa00aa);
                bufferGraphics.drawString(name, nameWidth + 4, 3, Graphics.LEFT | Graphics.TOP);
            }

            else if (tab.status == 4)
            {
                bufferGraphics.setColor(0x000000);
                bufferGraphics.fillRect(nameWidth + 1, 2, font.stringWidth(name) + 5, lineHeight + 2);
                bufferGraphics.setColor(0x0000aa);
                bufferGraphics.fillRect(nameWidth + 2, 3, font.stringWidth(name) + 3, lineHeight);
                bufferGraphics.setColor(0xe1e1e1);
                bufferGraphics.fillRect(nameWidth + 3, 4, font.stringWidth(name) + 1, lineHeight - 1);
                bufferGraphics.setColor(0x0000aa);
                bufferGraphics.drawString(name, nameWidth + 4, 3, Graphics.LEFT | Graphics.TOP);
            }
            // Moves on by the box's outer width, stringWidth + 5, plus a 1-pixel gap.
            nameWidth += font.stringWidth(name) + 6;
            i ++;
        }
        // выбранная вкладка не поместилась целиком — сдвигаем видимые вкладки
        if (tab.status == 1 && nameWidth >= width)
        {
            firstVisible ++;
            redraw();
        }
        // Only the title strip is repainted; the chat area below it is left as it is.
        repaint(0, 0, width, lineHeight + 4);
    }

    public final void repaintSelected()
    {
        System.out.println("печатаем текст ");
        getTab(selectedIndex).draw(bufferGraphics, 0, lineHeight + 5);
        bufferGraphics.setColor(0xff6400);
        bufferGraphics.drawLine(width - 13, height - 6, width - 7, height - 6);
        bufferGraphics.drawLine(width - 12, height - 5, width - 8, height - 5);
        bufferGraphics.drawLine(width - 11, height - 4, width - 9, height - 4);
        repaint(0, lineHeight + 4, width, height - lineHeight - 4);
    }

    // переключиться на выбранный диалог чата
    public final void showDisplayable(Displayable displayable)
    {
        display.setCurrent(displayable);
    }

    /**
     * Copies the whole buffer; every other drawing method renders into the buffer before
     * requesting a repaint.
     */
    public final void paint(Graphics g)
    {
        g.drawImage(buffer, 0, 0, 0);
    }

    /**
     * Game actions and number keys are both checked, plus a few raw key codes, so one handler
     * works with either kind of key mapping.
     */
    public final void keyPressed(int keyCode)
    {
        if (getGameAction(keyCode) == Canvas.UP || keyCode == Canvas.KEY_NUM2 
                || keyCode == -13)
        { // на строку вверх
            // ChatTab redraws its own image only when scrolling changed something; repaintSelected
            // then copies the result into the buffer.
            getTab(selectedIndex).moveUpLine();
            repaintSelected();
        }
        else if (getGameAction(keyCode) == Canvas.DOWN ||
                keyCode == Canvas.KEY_NUM8 || keyCode == -14)
        { // на строку вниз
            getTab(selectedIndex).moveDownLine();
            repaintSelected();
        }
        else if (getGameAction(keyCode) == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) //vlevo
        {
            selectPrevious();
        }
        else if (getGameAction(keyCode) == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6)//vpravo
        {
            selectNext();
        }
        else if (keyCode == Canvas.KEY_NUM1)//podniatqsa v samy6 verh
        {
            // Key 1 calls scrollToTop, 7 calls scrollUp, 3 calls pageUp and 9 calls pageDown. Each
            // call is followed by repaintSelected.
            getTab(selectedIndex).scrollToTop();
            repaintSelected();
        }
        else if (keyCode == Canvas.KEY_NUM7)
        {
            getTab(selectedIndex).scrollUp();
            repaintSelected();
        }
        else if (keyCode == Canvas.KEY_NUM3)//stranica verh
        {
            getTab(selectedIndex).pageUp();
            repaintSelected();
        }
        else if (keyCode == Canvas.KEY_NUM9)//dvinytqsa na stranicu vniz
        {
            getTab(selectedIndex).pageDown();
            repaintSelected();
        }
        else if (keyCode == Canvas.KEY_POUND || keyCode == -7 || keyCode == -4)
        {
            // переход к списку выбранной вкладки
            showDisplayable(getTab(selectedIndex).list);
        }
        
    }
}
