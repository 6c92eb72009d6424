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
        final int eff = 0xFF;
        final int bold = 0x100;
        final int underlined = 0x400;
        Object scolors = null;
        

        int[] colors =
        {
            15, 0, 4, 2, 9,
            1, 5, 3, 11, 10,
            6, 14, 12, 13, 8,
            7
        };

        int current2 = current;
        String current1 = rawString;

        Vector temps = new Vector();
        Vector ids = new Vector();
        int openPos;
        

        for (openPos = 0; openPos < current1.length(); openPos++)
        {
            char ch = current1.charAt(openPos);
            /**
             * управляющий символ форматирования
             */
            if (ch == '\u0016' | ch == '\u001F' | ch == '\u0002' | ch == '\u0003')
            {
                if (!current1.substring(0, openPos).equals(""))
                {
                    temps.addElement(current1.substring(0, openPos));
                    ids.addElement(new Character((char) current2));
                }
                current1 = current1.substring(openPos + 1);
                openPos = -1;
                switch (ch)
                {
                    case '\u0002':
                    {
                        current2 ^= bold;
                        break;
                    }
                    case '\u001F':
                        /**
                         * подчёркивание
                         */
                    {
                        current2 ^= underlined;
                        break;
                    }
                    case '\u0016':
                        /**
                         * меняем местами цвет текста и цвет фона
                         */
                    {
                        int tempColor = current2;
                        tempColor &= ~eff;
                        tempColor |= (current2 & 0x0F) << 4;
                        tempColor |= (current2 & 0xF0) >> 4;
                        current2 = tempColor;
                        break;
                    }
                    case '\u0003':
                        /**
                         * цвет: номер цвета текста и, через запятую, цвета фона
                         */
                    {
                        String[] loConString = new String[2];
                        for (int i = 0; i < current1.length(); i++)
                        {
                            char c = current1.charAt(i);
                            if (c != ',' && !Character.isDigit(c))
                            {
                                if (i != 0)
                                {
                                    if (loConString[0] == null)
                                    {
                                        loConString[0] = current1.substring(0, i);
                                    }
                                    else
                                    {
                                        loConString[1] = current1.substring(0, i);
                                    }
                                    current1 = current1.substring(i);
                                }
                                break;
                            }
                            else if (c == ',' && loConString[0] != null)
                            {
                                if (i != 0)
                                {
                                    loConString[1] = current1.substring(0, i);
                                    current1 = current1.substring(i);
                                }
                                break;
                            }
                            else if (c == ',')
                            {
                                if (i == 0)
                                {
                                    current1 = current1.substring(i + 1);
                                    break;
                                }
                                loConString[0] = current1.substring(0, i);
                                if (i == current1.length() - 1 || !Character.isDigit(current1.charAt(i + 1)))
                                {
                                    current1 = current1.substring(i);
                                    break;
                                }
                                current1 = current1.substring(i + 1);
                                i = 0;
                            }
                        }
                        if (loConString[0] == null)
                        {
                            current2 = (current2 & ~0xFF) | (current & 0xFF);
                        }
                        if (loConString[0] != null)
                        {
                            current2 = (current2 & ~0x0F) |
                                colors[Integer.parseInt(loConString[0]) & 0x0F];
                        }
                        if (loConString[1] != null)
                        {
                            current2 = (current2 & ~0xF0) |
                                (colors[Integer.parseInt(loConString[1]) & 0x0F] << 4);
                        }
                        break;
                    }
                }
            }
        }
        if (!current1.equals(""))
        {
            temps.addElement(current1);
            ids.addElement(new Character((char) current2));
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
