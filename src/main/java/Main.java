/*
 * Runs an RSS reader on a MIDP phone. It builds every screen from SettingsStore at start, then
 * lets the implicit menu start fetches, open the settings form, edit the feed list or exit. Each
 * fetch snapshots the ticked feed URLs and reads them one by one on a background thread. That
 * thread streams each URL through XmlReader, adds one MenuCanvas entry per feed, and fills it with
 * the channel header and item texts that tagChoice allows. The fetch thread and the UI share
 * splash, newsList, tagChoice and display. settings.load and loadFeeds must run before any screen
 * reads font, height or URLs.
 */
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import org.xmlpull.v1.XmlPullParser;

/**
 * Registered as listener for the menu, settings form, feed list and URL box. commandAction
 * therefore tells events apart by Command identity and, for back, by the source screen.
 */
public class Main extends MIDlet implements CommandListener {
    /**
     * menuList is implicit, and its labels are the keys commandAction dispatches on, so renaming
     * an entry needs a matching branch change. feedList is multiple-choice, and its ticked entries
     * decide which URLs a fetch reads.
     */
    private List menuList,
    feedList;
    private Form settingsForm;
    /**
     * All three are copied into settings when back fires from a screen other than the menu. Fetch
     * threads also read tagChoice live, so changing it during a fetch affects the feeds and items
     * not yet added.
     */
    private ChoiceGroup fontChoice,
    optionsChoice,
    tagChoice;
    /**
     * Matched by reference in commandAction. backCommand is shared by several screens, so its
     * branch checks the source screen.
     */
    private Command backCommand,
    newsCommand,
    addCommand,
    deleteCommand,
    doneCommand,
    cancelCommand;
    /**
     * One box is reused for every add, and the add branch resets its text each time before showing
     * it.
     */
    private TextBox urlBox;
    /**
     * Numeric and limited to two characters. Its value goes to settings.screenHeight, which is
     * passed to the splash, the news canvas and every message screen.
     */
    private TextField heightField;
    /**
     * One entry per fetched feed, written by the fetch threads and shown by them or by the back
     * and news commands.
     */
    private MenuCanvas newsList;
    /**
     * Fetch threads change its message at each stage of every feed, even after another screen has
     * replaced it.
     */
    private MessageCanvas splash;
    /**
     * Source of font size, screen height, option and tag flags, and the feed URL vector.
     */
    private SettingsStore settings;
    private SpriteSheet sprites;
    /**
     * Set in the field initializer, so it is ready before the constructor body and before
     * startApp.
     */
    private Display display=Display.getDisplay(this);
    /**
     * After initScreens this refers to the store's own vector, not the empty one made in the
     * constructor.
     */
    private Vector feedUrls;
    /**
     * The latest fetch thread. It is non-null whenever the repeat-refresh label is on the menu,
     * because both places that set that label assign a thread just before.
     */
    private Thread feedThread;

    /**
     * Builds every screen, in an order that depends on the loaded settings, and then either starts
     * an automatic fetch or shows the menu. It runs on the thread that calls startApp.
     */
    private void initScreens(){
        // Must come first, because the splash, news canvas, font choice and height field all read
        // the loaded values.
        settings.load();

        splash=new MessageCanvas();
        splash.open("/images/logo.png",settings.screenHeight,settings.fontSize); // open splash
        splash.setMessage("Загрузка настроек");
        // Shown before the rest is built, so the splash message stays on screen while loading
        // continues.
        display.setCurrent(splash);

        try{
            // A failed icon load is ignored, and the screens below are still built with whatever
            // getFrame returns.
            sprites.load("/images/icons.png",14); // open icons
        }
        catch(IOException exc){};


        // newsCommand has an empty label. Error screens carry it when news already exists, and
        // commandAction maps it to the news list.
        backCommand=new Command("Назад",Command.BACK,0);
        newsCommand=new Command("",Command.BACK,0);
        addCommand=new Command("Добавить",Command.ITEM,1);
        deleteCommand=new Command("Удалить",Command.ITEM,3);
        doneCommand=new Command("Готово",Command.OK,0);
        cancelCommand=new Command("Отмена",Command.CANCEL,1);

        // Menu
        menuList=new List("InetTools RSS 0.7",Choice.IMPLICIT);
        // The first entry is the refresh entry. In a new implicit list it is the selected one,
        // which is why later getSelectedIndex calls relabel it.
        menuList.append("Обновить",sprites.getFrame(2));
        menuList.append("Архив",sprites.getFrame(3));
        menuList.append("Настройки",sprites.getFrame(1));
        menuList.append("RSS каналы",sprites.getFrame(1));
        menuList.append("О программе",sprites.getFrame(1));
        menuList.append("Выход",sprites.getFrame(1));
        menuList.setCommandListener(this);

        // News
        newsList=new MenuCanvas();
        // Configured with font and height before any fetch thread adds items to it.
        newsList.setup(display,settings.fontSize,settings.screenHeight);

        // Settings screen
        fontChoice=new ChoiceGroup("Размер шрифта",Choice.EXCLUSIVE);
        fontChoice.append("Мелкий",sprites.getFrame(1));
        fontChoice.append("Средний",sprites.getFrame(1));
        fontChoice.append("Крупный",sprites.getFrame(1));
        // Font size mapping: choice 0 is small, choice 1 medium, choice 2 large. The reverse mapping in
        // commandAction must agree. Any other stored value selects choice 0.
        if(settings.fontSize==Font.SIZE_SMALL) fontChoice.setSelectedIndex(0,true);
        else
            if(settings.fontSize==Font.SIZE_MEDIUM) fontChoice.setSelectedIndex(1,true);
            else if(settings.fontSize==Font.SIZE_LARGE) fontChoice.setSelectedIndex(2,true);
            else fontChoice.setSelectedIndex(0,true);

        // List.MULTIPLE is the same constant as Choice.MULTIPLE, since List implements Choice. One
        // box drives settings.autoUpdate.
        optionsChoice = new ChoiceGroup("Опции",List.MULTIPLE);
        optionsChoice.append("Автообновление",sprites.getFrame(1));
        optionsChoice.setSelectedIndex(0,settings.autoUpdate);

        tagChoice = new ChoiceGroup("Обрабатываемые теги",List.MULTIPLE);
        tagChoice.append("Описание канала",sprites.getFrame(1));
        tagChoice.append("Ссылка на канал",sprites.getFrame(1));
        tagChoice.append("Дата публикации",sprites.getFrame(1));
        tagChoice.append("Заголовок статьи",sprites.getFrame(1));
        tagChoice.append("Текст статьи",sprites.getFrame(1));
        tagChoice.append("Ссылка на статью",sprites.getFrame(1));
        // Index order is a contract: 0 to 2 gate the channel description, link and date, and 3 to
        // 5 gate the item title, text and link. The fetch threads and the save in commandAction
        // use the same indices.
        tagChoice.setSelectedIndex(0,settings.showChannelDescription);
        tagChoice.setSelectedIndex(1,settings.showChannelLink);
        tagChoice.setSelectedIndex(2,settings.showPubDate);
        tagChoice.setSelectedIndex(3,settings.showTitle);
        tagChoice.setSelectedIndex(4,settings.showText);
        tagChoice.setSelectedIndex(5,settings.showArticleLink);
        // The stored height must fit two numeric characters, because the MIDP TextField
        // constructor rejects longer or non-numeric initial text with IllegalArgumentException.
        heightField =new TextField("Увеличить высоту экрана на:", new Integer(settings.screenHeight).toString(),2,TextField.NUMERIC);

        // The controls are appended in display order. Back on this form saves them all through
        // commandAction.
        settingsForm=new Form("Настройки");
        settingsForm.append(fontChoice);
        settingsForm.append(optionsChoice);
        settingsForm.append(tagChoice);
        settingsForm.append(heightField);
        settingsForm.addCommand(backCommand);
        settingsForm.setCommandListener(this);

        // Feeds list
        feedList=new List("RSS каналы",Choice.MULTIPLE);

        // Fills settings.feedUrls, which the next line aliases.
        settings.loadFeeds();
        feedUrls=settings.feedUrls;

        // Defaults go into the store's own vector. In this class they are written only when a
        // later add or delete calls saveFeeds.
        if (feedUrls.size()==0){
            feedUrls.addElement("http://www.anekdot.ru/rss/export.xml");
            feedUrls.addElement("http://www.gazeta.ru/export/rss/lastnews.xml");
            feedUrls.addElement("http://www.cnews.ru/news.xml");
            feedUrls.addElement("http://www.gazeta.ru/export/rss/sportnews.xml");
        };

        // Every entry starts ticked, so the first fetch reads all known feeds.
        for(int index=0;index<feedUrls.size();index++)
        {
            feedList.append((String)feedUrls.elementAt(index),null);
            feedList.setSelectedIndex(index,true);
        };

        feedList.addCommand(backCommand);
        feedList.addCommand(addCommand);
        feedList.addCommand(deleteCommand);
        feedList.setCommandListener(this);

        // A URL-constrained box of up to 1000 characters. Done and cancel both return to the feed
        // list.
        urlBox = new TextBox(null,null,1000,TextField.URL);
        urlBox.addCommand(doneCommand);
        urlBox.addCommand(cancelCommand);
        urlBox.setCommandListener(this);

        // With auto-update on, a fetch starts here at startup with the same thread body the
        // refresh entry uses.
        if (settings.autoUpdate){
            // The ticked flags are read on this thread before start. The worker then owns a fixed
            // URL list, and later edits to feedList do not change a running fetch.
            final boolean [] selected = new boolean[feedList.size()];
            final Vector selectedUrls = new Vector();
            feedList.getSelectedFlags(selected);

            for(int i=0; i<selected.length; i++){
                if(selected[i]){
                    selectedUrls.addElement(feedList.getString(i));
                }
            };

            // Each thread keeps its own header fields and counter, so two threads never mix
            // channel text. They still write to the shared newsList and splash.
            feedThread = new Thread() {
                private String titleText,
                descriptionText,
                linkText,
                pubDateText,
                encoding;
                // Incremented once for each feed that gets past the opening events. It is never
                // reset within the thread.
                private int feedCount=0;
                // The snapshot taken above, read by index in run.
                private Vector urls=selectedUrls;

                // Reads the URLs in order. Each iteration has its own try, so a failure on one
                // feed shows an error and the loop still goes on to the next URL.
                public void run() {
                    for(int i=0; i<urls.size(); i++){
                        StreamConnection httpc=null;
                        InputStreamReader in=null;
                        try{
                            splash.setMessage("Подкл. к серверу");
                            // A READ-mode connection, cast to StreamConnection. An unreachable
                            // host or bad URL surfaces here as IOException or another exception
                            // caught below.
                            httpc=(StreamConnection)Connector.open((String)urls.elementAt(i),Connector.READ);

                            splash.setMessage("Загр. данных");
                            in=new InputStreamReader(httpc.openInputStream());

                            // A new reader for each feed, so no parser state carries over between
                            // URLs.
                            XmlReader r=new XmlReader();
                            r.open(in);

                            // skip the first events before the channel elements
                            r.nextEvent();
                            r.nextEvent();
                            r.nextEvent();
                            // Taken once per feed and applied to every header and item value
                            // decoded for that feed.
                            encoding=r.encoding;

                            // Reset before each feed so a header field missing from this feed is
                            // not filled from the previous one.
                            titleText=null;
                            descriptionText=null;
                            linkText=null;
                            pubDateText=null;
                            feedCount++;

                            splash.setMessage("Обработка данных");
                            // channel header up to the first item
                            while(!"item".equals(r.name)&&r.type!=XmlPullParser.END_DOCUMENT){
                                // Only the first occurrence of each header tag is kept. A later
                                // element with the same name before the first item, such as a
                                // nested title, is ignored.
                                if(r.type==XmlPullParser.START_TAG&&"title".equals(r.name)){
                                    if (titleText==null){
                                        titleText=HtmlUtil.decode(r.readText(),encoding);
                                    };
                                }
                                else if(r.type==XmlPullParser.START_TAG&&"description".equals(r.name)){
                                    if (descriptionText==null){
                                        descriptionText=HtmlUtil.decode(r.readText(),encoding);
                                    };
                                }
                                else if(r.type==XmlPullParser.START_TAG&&"link".equals(r.name)){
                                    if (linkText==null){
                                        linkText=HtmlUtil.decode(r.readText(),encoding);
                                    };
                                }
                                else if(r.type==XmlPullParser.START_TAG&&"pubDate".equals(r.name)){
                                    if (pubDateText==null){
                                        pubDateText=HtmlUtil.decode(r.readText(),encoding);
                                    };
                                };
                                // Called after readText too, so the loop checks the event that
                                // follows the consumed element.
                                r.advance();
                            }

                            // Added even when titleText is still null because the header had no
                            // title. All later text for this feed goes into this last entry.
                            newsList.addItem(titleText,menuList,-1,null);
                            // Header text is already decoded, so it is added as is, gated by tag
                            // flags 0 to 2.
                            if (tagChoice.isSelected(0)&&descriptionText!=null)
                            {
                                newsList.getItem(newsList.size()-1).view.addText(descriptionText,11184810,16777215,Font.STYLE_PLAIN,settings.fontSize);
                            };
                            if (tagChoice.isSelected(1)&&linkText!=null)
                            {
                                newsList.getItem(newsList.size()-1).view.addText(linkText,0xff,16777215,Font.STYLE_UNDERLINED,settings.fontSize);
                            };
                            if (tagChoice.isSelected(2)&&pubDateText!=null)
                            {
                                newsList.getItem(newsList.size()-1).view.addText(pubDateText,11193599,16777215,Font.STYLE_PLAIN,settings.fontSize);
                            };

                            // A feed with no items ends the header loop at the end of the document.
                            if(r.type!=XmlPullParser.END_DOCUMENT) do{
                                // Cleared per item, so an item without a title, description or
                                // link adds nothing for that field.
                                String itemTitle=null,
                                itemDescription=null,
                                itemLink=null;
                                // Reached with the reader on the first item start tag, either from
                                // the header loop or from the check at the bottom of this loop.
                                r.require(XmlPullParser.START_TAG,null,"item");

                                // child elements of the item until its end tag
                                while(r.nextEvent()!=XmlPullParser.END_TAG){
                                    // Each child must be a start tag of a text-only element.
                                    // readText takes its content, and the next require expects the
                                    // matching end tag, so nested markup inside a child breaks
                                    // this shape.
                                    r.require(XmlPullParser.START_TAG,null,null);
                                    String name=r.name;
                                    String value=r.readText();

                                    if("title".equals(name)){
                                        itemTitle=value;
                                    }
                                    else if("description".equals(name)){
                                        itemDescription=value;
                                    }
                                    else if("link".equals(name)){
                                        itemLink=value;
                                    };
                                    // Confirms readText stopped on the child's end tag, so the
                                    // next nextEvent moves to the following sibling or to the item
                                    // end.
                                    r.require(XmlPullParser.END_TAG,null,name);
                                }
                                // Item values are decoded here, at add time, unlike the header
                                // values, which were decoded as they were read.
                                if (tagChoice.isSelected(3)&&itemTitle!=null)
                                {
                                    newsList.getItem(newsList.size()-1).view.addText(HtmlUtil.decode(itemTitle,encoding),1118481,11189247,Font.STYLE_PLAIN,settings.fontSize);
                                };

                                if (tagChoice.isSelected(4)&&itemDescription!=null)
                                {
                                    // Tabs become two spaces before decoding. This call takes no
                                    // colour or font arguments, unlike the other addText calls.
                                    newsList.getItem(newsList.size()-1).view.addText(HtmlUtil.decode(HtmlUtil.replace(itemDescription, "\t","  "),encoding));
                                };

                                if (tagChoice.isSelected(5)&&itemLink!=null)
                                {
                                    newsList.getItem(newsList.size()-1).view.addText(HtmlUtil.decode(itemLink,encoding),0xff,16777215,Font.STYLE_UNDERLINED,settings.fontSize);
                                };
                                // Called after each item, so the canvas updates while the feed is
                                // still being read.
                                newsList.drawFooter();
                                newsList.drawTabs();

                                r.require(XmlPullParser.END_TAG,null,"item");
                                // Stops when the next event is an end tag, for example the channel
                                // end, or an element not named item. For example, item, item,
                                // image ends after the second item, and the image element is never
                                // read.
                                if(r.nextEvent()==XmlPullParser.END_TAG||!"item".equals(r.name)) break;
                            }
                            while(true);

                            // News is shown only if the splash is still on screen, so a user who
                            // has moved to another screen is not pulled away.
                            if (feedCount>0&(display.getCurrent() ==splash)) newsList.show(newsList);

                            // Cleared after a successful feed. The next feed resets every header
                            // field anyway before reading.
                            titleText=null;
                        }
                        catch (IOException ex){
                            if(newsList.size()>0){
                                display.setCurrent(new MessageScreen(display,Main.this,null,null,newsCommand,"Ошибка","Невозможно соединиться с сервером. \n Проверьте правильность настройки интернет соединения или попробуйте позднее",settings.fontSize,settings.screenHeight));
                            }
                            else{
                                display.setCurrent(new MessageScreen(display,Main.this,null,null,backCommand,"Ошибка","Невозможно соединиться с сервером. \n Проверьте правильность настройки интернет соединения или попробуйте позднее",settings.fontSize,settings.screenHeight));
                            };
                        }
                        catch (PositionedException ex){
                            if(newsList.size()>0){
                                display.setCurrent(new MessageScreen(display,Main.this,null,null,newsCommand,"Ошибка","Произошла ошибка при обработке данных канала "+urls.elementAt(i),settings.fontSize,settings.screenHeight));
                            }
                            else{
                                display.setCurrent(new MessageScreen(display,Main.this,null,null,backCommand,"Ошибка","Произошла ошибка при обработке данных канала "+urls.elementAt(i),settings.fontSize,settings.screenHeight));
                            };
                        }
                        catch (Exception ex){
                            // Any other exception is printed and reported with its message. The
                            // loop then moves on to the next URL.
                            ex.printStackTrace();
                            if(newsList.size()>0){
                                display.setCurrent(new MessageScreen(display,Main.this,null,null,newsCommand,"Ошибка","Произошла ошибка: "+ex.getMessage(),settings.fontSize,settings.screenHeight));
                            }
                            else{
                                display.setCurrent(new MessageScreen(display,Main.this,null,null,backCommand,"Ошибка","Произошла ошибка: "+ex.getMessage(),settings.fontSize,settings.screenHeight));
                            };
                        }
                        finally{
                            // the connection is released on the error paths too
                            try{
                                if(httpc!=null) httpc.close();
                                if(in!=null) in.close();
                            }
                            catch (IOException ex){}
                        }
                    }
                }
            };

            // The splash goes on screen before the thread starts, so a screen that the thread
            // shows comes after it. The thread changes its message at each stage of a feed.
            display.setCurrent(splash);
            // The thread starts only after splash is current, so its first show check compares
            // against the splash.
            feedThread.start();
            // The relabel moves later selections to the repeat-refresh branch. Adding back to the
            // menu lets the user return to the news list.
            menuList.set(menuList.getSelectedIndex(),"Обновить еще раз",sprites.getFrame(2));
            menuList.addCommand(backCommand);
        }
        else{
            // Without auto-update the menu replaces the splash at once.
            display.setCurrent(menuList);
        };
    }

    /**
     * Only creates the helpers. Screens are built later in initScreens, once startApp runs.
     */
    public Main() {
        sprites=new SpriteSheet();
        feedUrls=new Vector();
        settings=new SettingsStore();
    }

    /**
     * MIDP calls startApp on first start and again on resume from pause. Each call rebuilds every
     * screen through initScreens.
     */
    public final void startApp() throws MIDletStateChangeException {
        initScreens();
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    /**
     * Runs on the UI event thread. The fetch branches only build and start a thread, so this
     * method returns without waiting on the network.
     */
    public final void commandAction(Command c, Displayable s) {
        // Only the implicit menu delivers SELECT_COMMAND, because feedList is MULTIPLE and has
        // none. The branch is chosen by the selected label text, not its index.
        if (c==List.SELECT_COMMAND){String menu=menuList.getString(menuList.getSelectedIndex());
            if(menu.equals("Обновить")){
                // Same snapshot as at startup: for example, with four feeds of which the second is
                // unticked, the worker gets three URLs in list order.
                final boolean [] selected = new boolean[feedList.size()];
                final Vector selectedUrls = new Vector();
                feedList.getSelectedFlags(selected);

                for(int i=0; i<selected.length; i++){
                    if(selected[i]){
                        selectedUrls.addElement(feedList.getString(i));
                    }
                };
                // Same body as the startup fetch. A change to parsing, gating or error handling
                // has to be made in all three copies.
                feedThread = new Thread() {
                    private String titleText,
                    descriptionText,
                    linkText,
                    pubDateText,
                    encoding;
                    private int feedCount=0;
                    private Vector urls=selectedUrls;

                    public void run() {
                        // With no ticked feeds the loop does nothing, and the splash set below
                        // stays on screen.
                        for(int i=0; i<urls.size(); i++){
                            StreamConnection httpc=null;
                            InputStreamReader in=null;
                            try{
                                splash.setMessage("Подкл. к серверу");
                                httpc=(StreamConnection)Connector.open((String)urls.elementAt(i),Connector.READ);

                                splash.setMessage("Загр. данных");
                                in=new InputStreamReader(httpc.openInputStream());

                                XmlReader r=new XmlReader();
                                r.open(in);

                                // skip the first events before the channel elements
                                r.nextEvent();
                                r.nextEvent();
                                r.nextEvent();
                                encoding=r.encoding;

                                titleText=null;
                                descriptionText=null;
                                linkText=null;
                                pubDateText=null;
                                feedCount++;

                                splash.setMessage("Обработка данных");
                                // channel header up to the first item
                                while(!"item".equals(r.name)&&r.type!=XmlPullParser.END_DOCUMENT){
                                    if(r.type==XmlPullParser.START_TAG&&"title".equals(r.name)){
                                        if (titleText==null){
                                            titleText=HtmlUtil.decode(r.readText(),encoding);
                                        };
                                    }
                                    else if(r.type==XmlPullParser.START_TAG&&"description".equals(r.name)){
                                        if (descriptionText==null){
                                            descriptionText=HtmlUtil.decode(r.readText(),encoding);
                                        };
                                    }
                                    else if(r.type==XmlPullParser.START_TAG&&"link".equals(r.name)){
                                        if (linkText==null){
                                            linkText=HtmlUtil.decode(r.readText(),encoding);
                                        };
                                    }
                                    else if(r.type==XmlPullParser.START_TAG&&"pubDate".equals(r.name)){
                                        if (pubDateText==null){
                                            pubDateText=HtmlUtil.decode(r.readText(),encoding);
                                        };
                                    };
                                    r.advance();
                                }

                                newsList.addItem(titleText,menuList,-1,null);
                                if (tagChoice.isSelected(0)&&descriptionText!=null)
                                {
                                    newsList.getItem(newsList.size()-1).view.addText(descriptionText,11184810,16777215,Font.STYLE_PLAIN,settings.fontSize);
                                };
                                if (tagChoice.isSelected(1)&&linkText!=null)
                                {
                                    newsList.getItem(newsList.size()-1).view.addText(linkText,0xff,16777215,Font.STYLE_UNDERLINED,settings.fontSize);
                                };
                                if (tagChoice.isSelected(2)&&pubDateText!=null)
                                {
                                    newsList.getItem(newsList.size()-1).view.addText(pubDateText,11193599,16777215,Font.STYLE_PLAIN,settings.fontSize);
                                };

                                // Skipped for an item-less feed, whose entry then holds only the
                                // header text.
                                if(r.type!=XmlPullParser.END_DOCUMENT) do{
                                    String itemTitle=null,
                                    itemDescription=null,
                                    itemLink=null;
                                    r.require(XmlPullParser.START_TAG,null,"item");

                                    // child elements of the item until its end tag
                                    while(r.nextEvent()!=XmlPullParser.END_TAG){
                                        r.require(XmlPullParser.START_TAG,null,null);
                                        String name=r.name;
                                        String value=r.readText();

                                        if("title".equals(name)){
                                            itemTitle=value;
                                        }
                                        else if("description".equals(name)){
                                            itemDescription=value;
                                        }
                                        else if("link".equals(name)){
                                            itemLink=value;
                                        };
                                        r.require(XmlPullParser.END_TAG,null,name);
                                    }
                                    if (tagChoice.isSelected(3)&&itemTitle!=null)
                                    {
                                        newsList.getItem(newsList.size()-1).view.addText(HtmlUtil.decode(itemTitle,encoding),1118481,11189247,Font.STYLE_PLAIN,settings.fontSize);
                                    };

                                    if (tagChoice.isSelected(4)&&itemDescription!=null)
                                    {
                                        newsList.getItem(newsList.size()-1).view.addText(HtmlUtil.decode(HtmlUtil.replace(itemDescription, "\t","  "),encoding));
                                    };

                                    if (tagChoice.isSelected(5)&&itemLink!=null)
                                    {
                                        newsList.getItem(newsList.size()-1).view.addText(HtmlUtil.decode(itemLink,encoding),0xff,16777215,Font.STYLE_UNDERLINED,settings.fontSize);
                                    };
                                    newsList.drawFooter();
                                    newsList.drawTabs();

                                    r.require(XmlPullParser.END_TAG,null,"item");
                                    // Items must follow one another, because the first non-item
                                    // sibling ends the loop.
                                    if(r.nextEvent()==XmlPullParser.END_TAG||!"item".equals(r.name)) break;
                                }
                                while(true);

                                // After the first feed is shown, current is no longer the splash,
                                // so later feeds add to the visible list without switching
                                // screens.
                                if (feedCount>0&(display.getCurrent() ==splash)) newsList.show(newsList);

                                titleText=null;
                            }
                            catch (IOException ex){
                                if(newsList.size()>0){
                                    display.setCurrent(new MessageScreen(display,Main.this,null,null,newsCommand,"Ошибка","Невозможно соединиться с сервером. \n Проверьте правильность настройки интернет соединения или попробуйте позднее",settings.fontSize,settings.screenHeight));
                                }
                                else{
                                    display.setCurrent(new MessageScreen(display,Main.this,null,null,backCommand,"Ошибка","Невозможно соединиться с сервером. \n Проверьте правильность настройки интернет соединения или попробуйте позднее",settings.fontSize,settings.screenHeight));
                                };
                            }
                            catch (PositionedException ex){
                                if(newsList.size()>0){
                                    display.setCurrent(new MessageScreen(display,Main.this,null,null,newsCommand,"Ошибка","Произошла ошибка при обработке данных канала "+urls.elementAt(i),settings.fontSize,settings.screenHeight));
                                }
                                else{
                                    display.setCurrent(new MessageScreen(display,Main.this,null,null,backCommand,"Ошибка","Произошла ошибка при обработке данных канала "+urls.elementAt(i),settings.fontSize,settings.screenHeight));
                                };
                            }
                            catch (Exception ex){
                                ex.printStackTrace();
                                if(newsList.size()>0){
                                    display.setCurrent(new MessageScreen(display,Main.this,null,null,newsCommand,"Ошибка","Произошла ошибка: "+ex.getMessage(),settings.fontSize,settings.screenHeight));
                                }
                                else{
                                    display.setCurrent(new MessageScreen(display,Main.this,null,null,backCommand,"Ошибка","Произошла ошибка: "+ex.getMessage(),settings.fontSize,settings.screenHeight));
                                };
                            }
                            finally{
                                try{
                                    if(httpc!=null) httpc.close();
                                    if(in!=null) in.close();
                                }
                                catch (IOException ex){}
                            }
                        }
                    }
                };

                // Unlike initScreens, this branch shows the splash for a click from the menu.
                display.setCurrent(splash);
                feedThread.start();
                // From now on the same menu row dispatches to the repeat-refresh branch.
                menuList.set(menuList.getSelectedIndex(),"Обновить еще раз",sprites.getFrame(2));
                menuList.addCommand(backCommand);
            }
            else if(menu.equals("Обновить еще раз")){
                // A fetch still running writes to the news list: its splash comes back instead of
                // a second fetch beside it.
                if(feedThread.isAlive()){
                    display.setCurrent(splash);
                    return;
                }
                // Cleared first, so the new fetch does not add entries after the old feeds. setup
                // then applies the current font and height.
                newsList.clear();
                newsList.setup(display,settings.fontSize,settings.screenHeight);

                final boolean [] selected = new boolean[feedList.size()];
                final Vector selectedUrls = new Vector();
                feedList.getSelectedFlags(selected);

                for(int i=0; i<selected.length; i++){
                    if(selected[i]){
                        selectedUrls.addElement(feedList.getString(i));
                    }
                };
                // Third copy of the fetch body, identical to the first two.
                feedThread = new Thread() {
                    private String titleText,
                    descriptionText,
                    linkText,
                    pubDateText,
                    encoding;
                    private int feedCount=0;
                    private Vector urls=selectedUrls;

                    public void run() {
                        // Uses this branch's own snapshot, so feeds unticked since the last fetch
                        // are left out.
                        for(int i=0; i<urls.size(); i++){
                            StreamConnection httpc=null;
                            InputStreamReader in=null;
                            try{
                                splash.setMessage("Подкл. к серверу");
                                httpc=(StreamConnection)Connector.open((String)urls.elementAt(i),Connector.READ);

                                splash.setMessage("Загр. данных");
                                in=new InputStreamReader(httpc.openInputStream());

                                XmlReader r=new XmlReader();
                                r.open(in);

                                // skip the first events before the channel elements
                                r.nextEvent();
                                r.nextEvent();
                                r.nextEvent();
                                encoding=r.encoding;

                                titleText=null;
                                descriptionText=null;
                                linkText=null;
                                pubDateText=null;
                                feedCount++;

                                splash.setMessage("Обработка данных");
                                // channel header up to the first item
                                while(!"item".equals(r.name)&&r.type!=XmlPullParser.END_DOCUMENT){
                                    if(r.type==XmlPullParser.START_TAG&&"title".equals(r.name)){
                                        if (titleText==null){
                                            titleText=HtmlUtil.decode(r.readText(),encoding);
                                        };
                                    }
                                    else if(r.type==XmlPullParser.START_TAG&&"description".equals(r.name)){
                                        if (descriptionText==null){
                                            descriptionText=HtmlUtil.decode(r.readText(),encoding);
                                        };
                                    }
                                    else if(r.type==XmlPullParser.START_TAG&&"link".equals(r.name)){
                                        if (linkText==null){
                                            linkText=HtmlUtil.decode(r.readText(),encoding);
                                        };
                                    }
                                    else if(r.type==XmlPullParser.START_TAG&&"pubDate".equals(r.name)){
                                        if (pubDateText==null){
                                            pubDateText=HtmlUtil.decode(r.readText(),encoding);
                                        };
                                    };
                                    r.advance();
                                }

                                newsList.addItem(titleText,menuList,-1,null);
                                if (tagChoice.isSelected(0)&&descriptionText!=null)
                                {
                                    newsList.getItem(newsList.size()-1).view.addText(descriptionText,11184810,16777215,Font.STYLE_PLAIN,settings.fontSize);
                                };
                                if (tagChoice.isSelected(1)&&linkText!=null)
                                {
                                    newsList.getItem(newsList.size()-1).view.addText(linkText,0xff,16777215,Font.STYLE_UNDERLINED,settings.fontSize);
                                };
                                if (tagChoice.isSelected(2)&&pubDateText!=null)
                                {
                                    newsList.getItem(newsList.size()-1).view.addText(pubDateText,11193599,16777215,Font.STYLE_PLAIN,settings.fontSize);
                                };

                                // An item-less feed jumps straight to the show check.
                                if(r.type!=XmlPullParser.END_DOCUMENT) do{
                                    String itemTitle=null,
                                    itemDescription=null,
                                    itemLink=null;
                                    r.require(XmlPullParser.START_TAG,null,"item");

                                    // child elements of the item until its end tag
                                    while(r.nextEvent()!=XmlPullParser.END_TAG){
                                        r.require(XmlPullParser.START_TAG,null,null);
                                        String name=r.name;
                                        String value=r.readText();

                                        if("title".equals(name)){
                                            itemTitle=value;
                                        }
                                        else if("description".equals(name)){
                                            itemDescription=value;
                                        }
                                        else if("link".equals(name)){
                                            itemLink=value;
                                        };
                                        r.require(XmlPullParser.END_TAG,null,name);
                                    }
                                    if (tagChoice.isSelected(3)&&itemTitle!=null)
                                    {
                                        newsList.getItem(newsList.size()-1).view.addText(HtmlUtil.decode(itemTitle,encoding),1118481,11189247,Font.STYLE_PLAIN,settings.fontSize);
                                    };

                                    if (tagChoice.isSelected(4)&&itemDescription!=null)
                                    {
                                        newsList.getItem(newsList.size()-1).view.addText(HtmlUtil.decode(HtmlUtil.replace(itemDescription, "\t","  "),encoding));
                                    };

                                    if (tagChoice.isSelected(5)&&itemLink!=null)
                                    {
                                        newsList.getItem(newsList.size()-1).view.addText(HtmlUtil.decode(itemLink,encoding),0xff,16777215,Font.STYLE_UNDERLINED,settings.fontSize);
                                    };
                                    newsList.drawFooter();
                                    newsList.drawTabs();

                                    r.require(XmlPullParser.END_TAG,null,"item");
                                    // Same stop rule: an end tag or a non-item sibling ends the
                                    // item loop.
                                    if(r.nextEvent()==XmlPullParser.END_TAG||!"item".equals(r.name)) break;
                                }
                                while(true);

                                // The news list appears only while the splash is current.
                                if (feedCount>0&(display.getCurrent() ==splash)) newsList.show(newsList);

                                titleText=null;
                            }
                            catch (IOException ex){
                                // Error screens choose newsCommand or backCommand by whether the
                                // news list has entries yet.
                                if(newsList.size()>0){
                                    display.setCurrent(new MessageScreen(display,Main.this,null,null,newsCommand,"Ошибка","Невозможно соединиться с сервером. \n Проверьте правильность настройки интернет соединения или попробуйте позднее",settings.fontSize,settings.screenHeight));
                                }
                                else{
                                    display.setCurrent(new MessageScreen(display,Main.this,null,null,backCommand,"Ошибка","Невозможно соединиться с сервером. \n Проверьте правильность настройки интернет соединения или попробуйте позднее",settings.fontSize,settings.screenHeight));
                                };
                            }
                            catch (PositionedException ex){
                                if(newsList.size()>0){
                                    display.setCurrent(new MessageScreen(display,Main.this,null,null,newsCommand,"Ошибка","Произошла ошибка при обработке данных канала "+urls.elementAt(i),settings.fontSize,settings.screenHeight));
                                }
                                else{
                                    display.setCurrent(new MessageScreen(display,Main.this,null,null,backCommand,"Ошибка","Произошла ошибка при обработке данных канала "+urls.elementAt(i),settings.fontSize,settings.screenHeight));
                                };
                            }
                            catch (Exception ex){
                                ex.printStackTrace();
                                if(newsList.size()>0){
                                    display.setCurrent(new MessageScreen(display,Main.this,null,null,newsCommand,"Ошибка","Произошла ошибка: "+ex.getMessage(),settings.fontSize,settings.screenHeight));
                                }
                                else{
                                    display.setCurrent(new MessageScreen(display,Main.this,null,null,backCommand,"Ошибка","Произошла ошибка: "+ex.getMessage(),settings.fontSize,settings.screenHeight));
                                };
                            }
                            finally{
                                try{
                                    // The connection is closed before the reader, whatever the
                                    // outcome.
                                    if(httpc!=null) httpc.close();
                                    if(in!=null) in.close();
                                }
                                catch (IOException ex){}
                            }
                        }
                    }
                };
                // The menu label is not changed here, because it already carries the repeat text.
                display.setCurrent(splash);
                feedThread.start();
            }
            else if(menu.equals("Настройки")){
                // The form shows the controls built in initScreens, which still hold the last
                // saved values.
                display.setCurrent(settingsForm);
            }
            else if(menu.equals("RSS каналы")){
                // The feed list keeps whatever ticks the user set before.
                display.setCurrent(feedList);
            }
            else if(menu.equals("О программе")){
                // Carries backCommand, so leaving this screen runs the back branch with this
                // screen as the source.
                display.setCurrent(new MessageScreen(display,this,null,null,backCommand,"О программе","Это программа, полностью на русском языке, представляет собой мобильный RSS клиент(для тех, кто в танке RSS - это новый протокол передачи новостей, если у Вас есть любимый сайт, форум или просто интересно получать последние новости прямо на мобильный телефон, то эта программа для Вас). Программа обладает рядом преимуществ среди себе подобных, к которым можно отнести: поддержку цветов, поддержку смайликов и т.д.",settings.fontSize,settings.screenHeight));
            }
            else if(menu.equals("Выход")){
                // Ends the MIDlet without calling destroyApp, which is empty anyway.
                notifyDestroyed();
            };
        }
        else if(c==newsCommand){
            // Reached from error screens built while news existed.
            display.setCurrent(newsList);
        }
        else if(c==backCommand){
            // Back on the menu is only offered after a fetch has started. It shows the news list,
            // or a no-data message if no feed has been added yet.
            if(s==menuList){
                if(newsList.size()>0){
                    display.setCurrent(newsList);
                }
                else{
                    display.setCurrent(new MessageScreen(display,this,null,null,backCommand,"Ошибка","Нет данных",settings.fontSize,settings.screenHeight));
                };
            }
            else{
                // Must mirror the font mapping in initScreens: index 0 is small, 1 medium, 2 large.
                if (fontChoice.getSelectedIndex()==0)
                {
                    // An exclusive group always has one of indices 0 to 2 selected, so one of
                    // these branches sets the size.
                    settings.fontSize=Font.SIZE_SMALL;
                }
                else if (fontChoice.getSelectedIndex()==1)
                {
                    settings.fontSize=Font.SIZE_MEDIUM;
                }
                else if (fontChoice.getSelectedIndex()==2)
                {
                    settings.fontSize=Font.SIZE_LARGE;
                };
                // Any back from a screen other than the menu lands here, including the feed list
                // and message screens. Every setting is rewritten from the form controls each
                // time.
                settings.autoUpdate=optionsChoice.isSelected(0);

                settings.showChannelDescription=tagChoice.isSelected(0);
                settings.showChannelLink=tagChoice.isSelected(1);
                settings.showPubDate=tagChoice.isSelected(2);
                settings.showTitle=tagChoice.isSelected(3);
                settings.showText=tagChoice.isSelected(4);
                settings.showArticleLink=tagChoice.isSelected(5);

                // HtmlUtil.toInt turns the field text into the stored height, which must stay
                // within the field's two-character limit for the next start.
                settings.screenHeight=HtmlUtil.toInt(heightField.getString());

                // Saved first, then the splash and news canvas are reconfigured with the new font
                // and height. Screens built earlier keep their old values.
                settings.save();
                splash.open("/images/logo.png",settings.screenHeight,settings.fontSize); // open splash
                newsList.setup(display,settings.fontSize,settings.screenHeight);
                display.setCurrent(menuList);
            };
        }
        else if(c==addCommand){
            // The box is prefilled each time, so a cancelled entry is not carried into the next
            // add.
            urlBox.setString("http://www.");
            display.setCurrent(urlBox);
        }
        else if(c==deleteCommand){
            // Every ticked URL is removed from the store, then the list is rebuilt from the store.
            boolean [] selected = new boolean[feedList.size()];
            Vector urls;

            feedList.getSelectedFlags(selected);
            for(int i=0; i<selected.length; i++){
                if(selected[i]){
                    // URLs are read from the list before any deletion, so the indices stay valid
                    // during the loop.
                    settings.removeFeed(feedList.getString(i));
                }
            };

            // The rebuilt entries are appended without ticks, so after a delete no feed is
            // selected until the user ticks some.
            urls=settings.feedUrls;
            while (feedList.size()>0) feedList.delete(0);
            for(int index=0;index<urls.size();index++)
            {
                feedList.append((String)urls.elementAt(index),null);
            };
            // Written after the list matches the store, so the saved list equals what the user now
            // sees.
            settings.saveFeeds();
            display.setCurrent(feedList);
        }
        else if(c==doneCommand){
            // The text is appended as is, with no check. The list entry and the store entry are
            // added together so the two stay in the same order.
            feedList.append(urlBox.getString(),null);
            settings.addFeed(urlBox.getString());
            settings.saveFeeds();
            display.setCurrent(feedList);
        }
        else if(c==cancelCommand){
            // Discards the box text and returns to the feed list unchanged.
            display.setCurrent(feedList);
        }
    }
}
