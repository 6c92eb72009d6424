/*
 * Keeps the user's settings and channel list in MIDP record stores between runs. The "settings"
 * store holds two records: record 1 is a version string and record 2 holds the serialized fields.
 * When the stored version differs, loadSettings deletes and rebuilds that store, so saveSettings
 * can always overwrite record 2 afterwards. The "channels" store holds one record: a count
 * followed by that many UTF strings. loadChannels creates the channels Vector, so it must run
 * before addChannel, removeChannel or saveChannels.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class AppStorage
{
  /**
   * Vector of String, null until loadChannels assigns it; addChannel keeps it in ascending
   * String.compareTo order, so uppercase names sort before lowercase ones.
   */
  public Vector channels; //spisok kanalov, otsortirovannyy po alfavitu

  /**
   * These defaults stay in effect when the store is rebuilt or record 2 is still empty, because
   * loadSettings then assigns nothing.
   */
  public int fontSize  = 8;
  public int theme     = 0;
  public boolean showStatus = false;
  public boolean autoScroll = true;
  public String nickname  = "";

  public final void loadSettings()
  {
    try
    {
      RecordStore settings = RecordStore.openRecordStore("settings", true); //zagruzka nastroek
      String       version;

      // Any failure here, including a missing record 1 in a new store, leaves the version empty,
      // which sends control into the rebuild branch.
      try    //chitaem versiyu iz pervoy zapisi
      {
        byte[]            versionRecord;
        DataInputStream   versionReader;

        versionRecord = settings.getRecord(1);
        versionReader = new DataInputStream(new ByteArrayInputStream(versionRecord));
        version       = versionReader.readUTF();
      }

      catch (Exception e)  //esli zapisi net
      { version = ""; }

      // On a version mismatch the store is rebuilt and every field keeps its current value. Record
      // IDs in a fresh MIDP store start at 1, so the two addRecord calls create IDs 1 and 2.
      if (!version.equals("0.5.1")) // drugaya versiya - sozdaem hranilishe zanovo
      {
        byte[]                                settingsRecord;
        ByteArrayOutputStream                 arrayStream;
        DataOutputStream                      recordWriter;

        // MIDP refuses to delete an open record store, so it is closed first; a delete failure is
        // ignored and the store is simply reopened.
        settings.closeRecordStore();

        try
        { RecordStore.deleteRecordStore("settings"); }
        catch (Exception e)
        { }

        settings     = RecordStore.openRecordStore("settings", true);
        arrayStream  = new ByteArrayOutputStream();
        recordWriter = new DataOutputStream(arrayStream);

        recordWriter.writeUTF("0.5.1");            //zapis 1 - versiya
        settingsRecord = arrayStream.toByteArray();
        recordWriter.close();
        settings.addRecord(settingsRecord, 0, settingsRecord.length);

        // The empty record reserves ID 2, so saveSettings has a record to overwrite with
        // setRecord.
        settingsRecord = new byte[0];   //zapis 2 - nastroyki, poka pustaya
        settings.addRecord(settingsRecord, 0, settingsRecord.length);
      }

      else if (settings.getRecordSize(2) > 0) //zapis 2 pusta do pervogo sohraneniya
      {
        DataInputStream  settingsReader;

        settingsReader  = new DataInputStream(new ByteArrayInputStream(settings.getRecord(2)));
        fontSize        = settingsReader.readInt();
        theme           = settingsReader.readInt();
        showStatus      = settingsReader.readBoolean();
        autoScroll      = settingsReader.readBoolean();
        nickname        = settingsReader.readUTF();
        settingsReader.close();
      }

      settings.closeRecordStore();
    }

    catch (Exception e)
    { e.printStackTrace(); }
  }

  /**
   * Serializes the fields and overwrites record 2. Any exception is caught and dropped without
   * output.
   */
  public final void saveSettings()
  {
    try
    {
      ByteArrayOutputStream arrayStream;
      DataOutputStream      settingsWriter;
      RecordStore           settings;

      arrayStream    = new ByteArrayOutputStream();
      settingsWriter = new DataOutputStream(arrayStream);

      settingsWriter.writeInt(fontSize);
      settingsWriter.writeInt(theme);
      settingsWriter.writeBoolean(showStatus);
      settingsWriter.writeBoolean(autoScroll); 
      settingsWriter.writeUTF(nickname);
      
      byte[] settingsRecord = arrayStream.toByteArray();
      settingsWriter.close();
      arrayStream.close();
      settings = RecordStore.openRecordStore("settings", true);
      // setRecord needs record 2 to exist already, so this depends on loadSettings having run once
      // against this store.
      settings.setRecord(2, settingsRecord, 0, settingsRecord.length);  //perezapisyvaem zapis 2
      settings.closeRecordStore();
    }

    catch (Exception e)
    { }
  }

  /**
   * Assigns a fresh empty Vector before reading, so an empty store gives an empty list rather than
   * keeping old entries. Only the first record the enumeration returns is read.
   */
  public final void loadChannels()
  {
    try
    {
      RecordStore settings   = RecordStore.openRecordStore("channels", true);
      DataInputStream reader;
      int count;

      channels = new Vector();

      if (settings.getNumRecords() > 0)
      {

        byte[] settingsRecord =settings.enumerateRecords(null, null, false).nextRecord();

        reader = new DataInputStream(new ByteArrayInputStream(settingsRecord));
        count  = reader.readInt();

        for (int i = 0; i < count; i++)
        { channels.addElement(reader.readUTF()); }

        reader.close();
      }

      settings.closeRecordStore();
    }

    catch (Exception e)
    { e.printStackTrace(); }
  }



  /**
   * Writes the channel count and then each name, so loadChannels knows how many UTF strings to
   * read.
   */
  public final void saveChannels()
  {
    final ByteArrayOutputStream arrayStream  = new ByteArrayOutputStream();
    final DataOutputStream      settingsWriter = new DataOutputStream(arrayStream);

    try
    {
      settingsWriter.writeInt(channels.size());

      for (int i = 0; i < channels.size(); i++)
      { settingsWriter.writeUTF((String)channels.elementAt(i)); }

      settingsWriter.close();
      arrayStream.close();

      // Deleting and recreating the store leaves it with exactly one record, which is the one
      // loadChannels reads.
      RecordStore.deleteRecordStore("channels");   //hranilishe sozdaetsya zanovo
      final RecordStore settings = RecordStore.openRecordStore("channels", true);

      byte[] settingsRecord = arrayStream.toByteArray();
      settings.addRecord(settingsRecord, 0, settingsRecord.length);
      settings.closeRecordStore();
    }

    catch (Exception e)
    { e.printStackTrace();}
  }

  /**
   * Scans linearly and inserts before the first element that compares greater. A name equal to an
   * existing one goes after it, and duplicates are kept. Example: with ["alpha","delta"], adding
   * "beta" compares less than "delta" at index 1, giving ["alpha","beta","delta"].
   */
  public final void addChannel(String channel)  //vstavlyaem kanal s sohraneniem poryadka po alfavitu
  {
    for (int i = 0; i < channels.size(); i++)
    {
      if (channel.compareTo((String)channels.elementAt(i)) < 0)
      {
        channels.insertElementAt(channel, i);
        return;
      }
    }

    channels.addElement(channel);
  }

  /**
   * removeElement drops the first element equal to the argument by equals and does nothing if none
   * matches.
   */
  public final void removeChannel(String channel)
  {
    channels.removeElement(channel);
  }
}
