import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import com.sun.net.httpserver.HttpServer;

/**
 * Drives Main in MicroEmulator's headless device as a person would: menu entries, soft-key
 * commands and keys. The record store lies in files under user.home, so a restarted MIDlet reads
 * what the last one saved. Feeds come from stubs/ over HTTP on 127.0.0.1.
 */
final class Phone {
	private static HttpServer server;

	/** Starts Main, on an empty record store when fresh, and waits for the menu or the news. */
	static Main start(boolean fresh) throws Exception {
		if(fresh) delete(new File(System.getProperty("user.home"), ".microemulator"));
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "Main"});
		long end = System.currentTimeMillis() + 10000;
		while(MIDletBridge.getCurrentMIDlet() == before || !(MIDletBridge.getCurrentMIDlet() instanceof Main)) {
			if(System.currentTimeMillis() > end) throw new AssertionError("Main did not start");
			Thread.sleep(20);
		}
		return (Main)MIDletBridge.getCurrentMIDlet();
	}

	/** Ends the running Main with «Выход» and starts it again on the same record store. */
	static Main restart() throws Exception {
		menu("Выход");
		return start(false);
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		for(int i = 0; children != null && i < children.length; i++) delete(children[i]);
		file.delete();
	}

	static Displayable current() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	/** Waits up to 10 s for a screen of this type other than the one given, and returns it. */
	static <T> T waitFor(Class<T> type, Object other) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while(!type.isInstance(current()) || current() == other) {
			if(System.currentTimeMillis() > end) throw new AssertionError("no " + type.getName() + " but " + current());
			Thread.sleep(20);
		}
		return type.cast(current());
	}

	static <T> T waitFor(Class<T> type) throws InterruptedException {
		return waitFor(type, null);
	}

	private static DisplayAccess access() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Waits for a list on screen that holds this entry, chooses it and returns the list. */
	static List menu(String label) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while(System.currentTimeMillis() < end) {
			if(current() instanceof List) {
				List menu = (List)current();
				for(int i = 0; i < menu.size(); i++) {
					if(menu.getString(i).equals(label)) {
						menu.setSelectedIndex(i, true);
						access().commandAction(List.SELECT_COMMAND, menu);
						return menu;
					}
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no menu entry " + label + " on " + current());
	}

	/** Presses the soft key of the current screen's command with this label. */
	static void command(String label) {
		Vector commands = access().getCurrentUI().getCommandsUI();
		for(int i = 0; i < commands.size(); i++) {
			Command command = ((CommandUI)commands.elementAt(i)).getCommand();
			if(command.getLabel().equals(label)) {
				access().commandAction(command, current());
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + current());
	}

	static void press(int key) {
		access().keyPressed(key);
	}

	static void release(int key) {
		access().keyReleased(key);
	}

	/**
	 * Serves stubs/, a feed that breaks off at /broken.xml, one with no items at /empty.xml, and
	 * under /slow/ the stubs a second late; returns the base URL.
	 */
	static String serve() throws Exception {
		if(server == null) {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", exchange -> {
				String path = exchange.getRequestURI().getPath();
				if(path.startsWith("/slow/")) {
					try {
						Thread.sleep(1000);
					}
					catch(InterruptedException e) {}
					path = path.substring(5);
				}
				byte[] body = path.equals("/broken.xml") ? "<rss><channel><title>Обрыв".getBytes("UTF-8")
					: path.equals("/empty.xml") ? "<rss><channel><title>Пусто</title></channel></rss>".getBytes("UTF-8")
					: Files.readAllBytes(Paths.get("stubs", path));
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			server.start();
		}
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** In «RSS каналы»: deletes the checked feeds, adds these URLs, checks them all, goes Back. */
	static void setFeeds(String... urls) throws InterruptedException {
		List feeds = waitFor(List.class, menu("RSS каналы"));
		command("Удалить");
		for(String url : urls) {
			command("Добавить");
			waitFor(TextBox.class).setString(url);
			command("Готово");
			feeds = waitFor(List.class);
		}
		for(int i = 0; i < feeds.size(); i++) feeds.setSelectedIndex(i, true);
		command("Назад");
	}

	/** Starts Main on a new store with only these feeds checked, chooses «Обновить» and waits for the fetch to end. */
	static Main update(String... urls) throws Exception {
		Main main = start(true);
		setFeeds(urls);
		menu("Обновить");
		fetched(main);
		return main;
	}

	/** Waits for the fetch thread that the last update started. */
	static void fetched(Main main) throws Exception {
		((Thread)field(main, "feedThread")).join(10000);
	}

	/** A private field of the program's object, read as the tests can't see it otherwise. */
	static Object field(Object object, String name) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	/** A view's text: its rows joined, without their style chars. A wrapped row starts with a space. */
	static String text(TextView view) throws Exception {
		String[][] rows = (String[][])field(field(view, "list"), "rows");
		StringBuilder text = new StringBuilder();
		for(String[] row : rows) {
			if(row == null) break;
			for(String part : row) text.append(part.substring(1));
		}
		return text.toString();
	}
}
