import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The settings and the feed list, kept on the phone. The settings are in the record store
 * "settings": record 1 the version, record 2 the values. A store of another version is not read,
 * so the defaults stand until the next save writes it afresh. The feed list is kept by AppStorage
 * as its channel list.
 */
public final class SettingsStore {
	private static final String VERSION = "0.7";
	
	/** A Font size: small, medium or large. */
	public int fontSize = Font.SIZE_SMALL;
	/** Pixels added to the screen height. */
	public int screenHeight = 0;
	public boolean autoUpdate = false;
	public boolean showChannelDescription = true;
	public boolean showChannelLink = true;
	public boolean showPubDate = true;
	public boolean showTitle = true;
	public boolean showText = true;
	public boolean showArticleLink = true;
	/** The feed URLs: AppStorage's channel list itself, set by loadFeeds. */
	public Vector feedUrls;
	
	private final AppStorage feeds = new AppStorage();
	
	public final void load() {
		try {
			RecordStore store = RecordStore.openRecordStore("settings", true);
			try {
				if(VERSION.equals(reader(store, 1).readUTF())) {
					DataInputStream reader = reader(store, 2);
					this.fontSize = reader.readInt();
					this.screenHeight = reader.readInt();
					this.autoUpdate = reader.readBoolean();
					this.showChannelDescription = reader.readBoolean();
					this.showChannelLink = reader.readBoolean();
					this.showPubDate = reader.readBoolean();
					this.showTitle = reader.readBoolean();
					this.showText = reader.readBoolean();
					this.showArticleLink = reader.readBoolean();
				}
			}
			catch(Exception e) {} // a new store has no records: the defaults stand
			store.closeRecordStore();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private static DataInputStream reader(RecordStore store, int id) throws RecordStoreException {
		return new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
	}
	
	public final void save() {
		try {
			try {
				RecordStore.deleteRecordStore("settings");
			}
			catch(RecordStoreException e) {}
			RecordStore store = RecordStore.openRecordStore("settings", true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream writer = new DataOutputStream(bytes);
			
			writer.writeUTF(VERSION);
			byte[] record = bytes.toByteArray();
			store.addRecord(record, 0, record.length);
			
			bytes.reset();
			writer.writeInt(this.fontSize);
			writer.writeInt(this.screenHeight);
			writer.writeBoolean(this.autoUpdate);
			writer.writeBoolean(this.showChannelDescription);
			writer.writeBoolean(this.showChannelLink);
			writer.writeBoolean(this.showPubDate);
			writer.writeBoolean(this.showTitle);
			writer.writeBoolean(this.showText);
			writer.writeBoolean(this.showArticleLink);
			record = bytes.toByteArray();
			store.addRecord(record, 0, record.length);
			store.closeRecordStore();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public final void loadFeeds() {
		this.feeds.loadChannels();
		this.feedUrls = this.feeds.channels;
	}
	
	/** Writes feedUrls, in the order it holds them. */
	public final void saveFeeds() {
		this.feeds.saveChannels();
	}
	
	/** Adds the URL in alphabetical order. */
	public final void addFeed(String url) {
		this.feeds.addChannel(url);
	}
	
	public final void removeFeed(String url) {
		this.feeds.removeChannel(url);
	}
}
