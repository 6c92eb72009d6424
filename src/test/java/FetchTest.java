/*
 * Runs Main in the headless phone through Phone's helpers and checks the results of fetching feeds
 * from a local HTTP server. The tests cover a UTF-8 feed and a windows-1251 feed shown as tabs,
 * fetching again, a closed port, a feed that breaks off mid-document, a feed with no items, and
 * fetching again while a slow feed is still loading. Phone.fetched joins the fetch thread, so the
 * assertions after it see the finished result.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** «Обновить», «Обновить еще раз» and fetch errors, feeds from stubs/. */
public class FetchTest {
	/**
	 * Joins the message screen's private wrapped lines with no separator, so a message cut at the
	 * screen width compares as one string.
	 */
	static String screenText(MessageScreen screen) throws Exception {
		return String.join("", (String[])Phone.field(screen, "lines"));
	}
	
	@Test
	public void updateShowsATabAFeedInItsOwnEncodingAndUpdateAgainReplacesThem() throws Exception {
		String base = Phone.serve();
		Main main = Phone.update(base + "news-utf8.xml", base + "news-1251.xml");
		MenuCanvas news = Phone.waitFor(MenuCanvas.class);
		
		assertEquals(2, news.size());
		assertEquals("Новости науки", news.getItem(0).text);
		assertEquals("Спортивные новости", news.getItem(1).text);
		String science = Phone.text(news.getItem(0).view);
		assertTrue(science, science.contains("Телескоп увидел новую комету"));
		assertTrue(science, science.contains("Комету назвали «Северной» — она видна до весны."));
		assertTrue(science, science.contains("Кристалл растёт\u00A0неделю & светится зелёным."));
		String sport = Phone.text(news.getItem(1).view);
		assertTrue(sport, sport.contains("Финал закончился со счётом 3:2 – в овертайме."));
		// The windows-1251 feed's item link must also reach the tab's text.
		assertTrue(sport, sport.contains("http://127.0.0.1/sport/2"));
		
		// Pound leaves the news view for the menu list that offers «Обновить еще раз».
		Phone.press(javax.microedition.lcdui.Canvas.KEY_POUND);
		Phone.menu("Обновить еще раз");
		Phone.fetched(main);
		assertEquals(2, news.size());
		assertEquals("Спортивные новости", news.getItem(1).text);
	}
	
	@Test
	public void unreachableServerSaysSoAndBackLeadsToTheMenuWithNoNews() throws Exception {
		// Binding port 0 takes a free port, and closing the socket leaves nothing listening on it.
		ServerSocket socket = new ServerSocket(0);
		int closedPort = socket.getLocalPort();
		socket.close();
		Phone.update("http://127.0.0.1:" + closedPort + "/news.xml");
		
		MessageScreen error = Phone.waitFor(MessageScreen.class);
		assertTrue(screenText(error).startsWith("Невозможно соединиться с сервером."));
		Phone.command("Назад");
		List menu = Phone.waitFor(List.class);
		assertEquals("Обновить еще раз", menu.getString(0));
		
		Phone.command("Назад");
		assertEquals("Нет данных", screenText(Phone.waitFor(MessageScreen.class)));
	}
	
	@Test
	public void feedThatDoesNotParseNamesItsUrlAndLeadsToTheNewsLoaded() throws Exception {
		String base = Phone.serve();
		Phone.update(base + "news-utf8.xml", base + "broken.xml");
		
		MessageScreen error = Phone.waitFor(MessageScreen.class);
		assertEquals("Произошла ошибка при обработке данных канала " + base + "broken.xml", screenText(error));
		// On this error screen, the command's label is empty.
		Phone.command("");
		// Only the feed that parsed becomes a tab.
		assertEquals(1, Phone.waitFor(MenuCanvas.class).size());
	}
	
	@Test
	public void feedWithNoItemsIsATabOfItsOwn() throws Exception {
		Phone.update(Phone.serve() + "empty.xml");
		// With no items, the channel title still names the tab.
		assertEquals("Пусто", Phone.waitFor(MenuCanvas.class).getItem(0).text);
	}
	
	@Test
	public void updateAgainWhileAFeedIsStillLoadingLetsThatFetchEndAlone() throws Exception {
		String base = Phone.serve();
		Main main = Phone.start(true);
		Phone.setFeeds(base + "news-utf8.xml", base + "slow/news-1251.xml");
		Phone.menu("Обновить");
		MenuCanvas news = Phone.waitFor(MenuCanvas.class);
		Phone.press(javax.microedition.lcdui.Canvas.KEY_POUND);
		Phone.menu("Обновить еще раз");
		
		Phone.fetched(main);
		// The second fetch must reuse the same news canvas, not build a new one.
		assertTrue(Phone.waitFor(MenuCanvas.class) == news);
		assertEquals(2, news.size());
		assertEquals("Спортивные новости", news.getItem(1).text);
	}
}
