import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Класс для представления каждой вкладки (чата) с одним каналом
 */
public final class ChatTab
{

    /**
     * Это строки которые мы видим на самой вкладке
     */
    public String title;

    /**
     * Список, который показывается при выходе из этой вкладки
     */
    public List list;

    /**
     * 0 - none; 1 - selected; 2 - unread messages
     *
     */
    public int status;



    // меню здесь работает в качесвте GUI элемента для каждого чата
    private SmileyList menu;

    // тут мы храним картинку чтобы потом перерисовыватьб если что то не задвигалось или еще что тоо не нашлось
    private Image image;

   // сюда правят так как тут находится картинка
    private Graphics graphics;

     /**
     * Создаёт новую вкладку чата.
     */
    public ChatTab(String title, List list, int width, int height, int historySize, int fontSize, TabBar tabBar)
    {
        this.title = title;
        this.list = list;
        image = Image.createImage(width, height);
        graphics = image.getGraphics();

        menu = new SmileyList(0, 0, width, height, historySize, true, fontSize);

    }

    /**
     * Рисует вкладку чата на канвасе в оперделнном месте
     *
     * @param g    Graphics канваса, на котором следует нарисовать вкладку
     * @param x    в каком месте левее всего начннаем рисовать
     * @param y    в каком Y наачинаем рисовать
     */
    public final void draw(Graphics g, int x, int y)
    {
        g.drawImage(image, x, y, 0);
    }

    /**
     * Adds structured text to chat window
     */
    public final void appendText(String text)
    {
        // начальные атрибуты строки: чёрный текст (0) на белом фоне (15)
        renderLines(new String[]{text}, new char[]{(char) 0xF0});
        if (status != 1)
        {
            status = 2;
        }
    }

    /**
     * Разбирает строки с управляющими символами, добавляет их в чат и перерисовывает его
     *
     * @param ids начальные атрибуты форматирования для каждой строки
     * @param lines само сообщение передаем тут в виде массива строков
     */
    private void renderLines(String[] lines, char[] ids)
    {
        String[] plains = new String[0];
        for (int i = 0; i < lines.length; i++)
        {
            plains = StringArrays.concat(plains, parseMarkup(ids[i], lines[i]));
        }
        menu.addText(plains);
        menu.paint(graphics);
        menu.scrollTo(0);
    }

    /**
     * Преобразует строки с тегами/управ символоами, записанные в формате, в массив отформатированных строк, с сохранением информации
     * об текущем форматировании
     *
     * @param current    The current attributes (flags+color+bgcolor) of a
     * string.
     * @param rawString  The string to be formatted
     * @return An array of strings with itscurrent formatting information stored as a character code in the beginning of the string.
     */
    private static String[] parseMarkup(int current, String rawString)
    {
        final int colorMask = 0xFF;
        final int bold = 0x100;
        final int underlined = 0x400;
        

        int[] colors =
        {
            15, 0, 4, 2, 9,
            1, 5, 3, 11, 10,
            6, 14, 12, 13, 8,
            7
        };

        int attributes = current;
        String rest = rawString;

        Vector temps = new Vector();
        Vector ids = new Vector();
        int openPos;
        

        for (openPos = 0; openPos < rest.length(); openPos++)
        {
            char ch = rest.charAt(openPos);
            /**
             * управляющий символ форматирования
             */
            if (ch == '\u0016' | ch == '\u001F' | ch == '\u0002' | ch == '\u0003')
            {
                if (!rest.substring(0, openPos).equals(""))
                {
                    temps.addElement(rest.substring(0, openPos));
                    ids.addElement(new Character((char) attributes));
                }
                rest = rest.substring(openPos + 1);
                openPos = -1;
                switch (ch)
                {
                    case '\u0002':
                    {
                        attributes ^= bold;
                        break;
                    }
                    case '\u001F':
                        /**
                         * подчёркивание
                         */
                    {
                        attributes ^= underlined;
                        break;
                    }
                    case '\u0016':
                        /**
                         * меняем местами цвет текста и цвет фона
                         */
                    {
                        int tempColor = attributes;
                        tempColor &= ~colorMask;
                        tempColor |= (attributes & 0x0F) << 4;
                        tempColor |= (attributes & 0xF0) >> 4;
                        attributes = tempColor;
                        break;
                    }
                    case '\u0003':
                        /**
                         * цвет: номер цвета текста и, через запятую, цвета фона
                         */
                    {
                        String[] colorNumbers = new String[2];
                        for (int i = 0; i < rest.length(); i++)
                        {
                            char c = rest.charAt(i);
                            if (c != ',' && !Character.isDigit(c))
                            {
                                if (i != 0)
                                {
                                    if (colorNumbers[0] == null)
                                    {
                                        colorNumbers[0] = rest.substring(0, i);
                                    }
                                    else
                                    {
                                        colorNumbers[1] = rest.substring(0, i);
                                    }
                                    rest = rest.substring(i);
                                }
                                break;
                            }
                            else if (c == ',' && colorNumbers[0] != null)
                            {
                                if (i != 0)
                                {
                                    colorNumbers[1] = rest.substring(0, i);
                                    rest = rest.substring(i);
                                }
                                break;
                            }
                            else if (c == ',')
                            {
                                if (i == 0)
                                {
                                    rest = rest.substring(i + 1);
                                    break;
                                }
                                colorNumbers[0] = rest.substring(0, i);
                                if (i == rest.length() - 1 || !Character.isDigit(rest.charAt(i + 1)))
                                {
                                    rest = rest.substring(i);
                                    break;
                                }
                                rest = rest.substring(i + 1);
                                i = 0;
                            }
                        }
                        if (colorNumbers[0] == null)
                        {
                            attributes = (attributes & ~0xFF) | (current & 0xFF);
                        }
                        if (colorNumbers[0] != null)
                        {
                            attributes = (attributes & ~0x0F) |
                                colors[Integer.parseInt(colorNumbers[0]) & 0x0F];
                        }
                        if (colorNumbers[1] != null)
                        {
                            attributes = (attributes & ~0xF0) |
                                (colors[Integer.parseInt(colorNumbers[1]) & 0x0F] << 4);
                        }
                        break;
                    }
                }
            }
        }
        if (!rest.equals(""))
        {
            temps.addElement(rest);
            ids.addElement(new Character((char) attributes));
        }

        String[] lines = new String[temps.size()];
        for (openPos = 0; openPos < lines.length; openPos++)
        {
            lines[openPos] = ((Character) ids.elementAt(openPos)).charValue() + ((String) temps.elementAt(openPos));
        }
        return lines;
    }

     /**
     * Пролистывает на строку вверх
     */
    public final void moveUpLine()
    {
        if (menu.scrollBy(-1))
        {
            menu.paint(graphics);
        }
    }

    /**
     * Пролистывает на строку вниз
     */
    public final void moveDownLine()
    {
        if (menu.scrollBy(1))
        {
            menu.paint(graphics);
        }
    }

    /**
     * Пролистывает экран вверх
     */
    public final void pageUp()
    {
        if (menu.scrollTo(-2))
        {
            menu.paint(graphics);
        }
    }

    /**
     * Пролистывает экран вниз
     */
    public final void pageDown()
    {
        if (menu.scrollTo(-3))
        {
            menu.paint(graphics);
        }
    }

    /**
     * Пролистывает экран вверх до конца
     */
    public final void scrollUp()
    {
        if (menu.scrollTo(-1))
        {
            menu.paint(graphics);
        }
    }

    /**
     * Пролистывает экран до самого верхнего края
     */
    public final void scrollToTop()
    {
        if (menu.scrollTo(0))
        {
            menu.paint(graphics);
        }
    }
}
