/*
 * Reads the game's JAD attributes and refills NetworkCodec's slots from the saved "config" record.
 * In modes 1 and 3, load then starts a DataFetcher thread for the sync. The record layout that
 * saveAll writes is the one load reads: an int sound setting, flagged texts for slots 6 to 9,
 * flagged blob lists for image slots 0 to 3, then a flagged blob list for the items. readRecord
 * and writeRecord keep each store's content in record 1. sendRequest builds a query URL, leaves
 * its connection in a static field until prepareRequest closes it, and returns the body.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's settings (JAD attributes), its saved record store and the sync's HTTP requests.
 */
public final class GameConfig {
    /**
     * From Blocks-Mode; load starts a sync only for 1 and 3.
     */
    public static int mode;
    public static int retryCount;
    public static boolean forceSync;
    public static boolean offlineOnly;
    public static boolean reportErrors;
    public static boolean freeMode;
    public static int codecType;
    public static NetworkCodec codec;
    /**
     * BrickCanvas.paint checks this before it looks for a synced image.
     */
    public static boolean dataReady;
    public static int fetchState;
    public static final String pathSuffix = "/list";
    public static final String imagePath = "/image";
    public static String countryCode;
    public static String imageWidth;
    public static String imageHeight;
    public static String clientInfo;
    /**
     * Kept after sendRequest returns; only prepareRequest closes it and sets it back to null.
     */
    private static HttpConnection connection;

    /**
     * Returns 1 when the mode needs the server and the URL of the codec type is missing, else 0.
     * A record-store error throws.
     */
    public static byte load(Blocks midlet) throws IOException, RecordStoreException {
        // A missing attribute counts as 0; a value that is not a number throws
        // NumberFormatException from number.
        mode = number(midlet.getAppProperty("Blocks-Mode"));
        // Only the exact text "true" turns a flag on; any other value or a missing attribute
        // leaves it false.
        forceSync = "true".equals(midlet.getAppProperty("Blocks-Force-Sync"));
        offlineOnly = "true".equals(midlet.getAppProperty("Blocks-Offline-Only"));
        reportErrors = "true".equals(midlet.getAppProperty("Blocks-Report-Errors"));
        freeMode = "true".equals(midlet.getAppProperty("Blocks-Free"));
        codecType = number(midlet.getAppProperty("Blocks-Codec"));
        NetworkCodec.plainBase = midlet.getAppProperty("Blocks-Plain-URL");
        NetworkCodec.secureBase = midlet.getAppProperty("Blocks-Secure-URL");
        countryCode = midlet.getAppProperty("Blocks-Country");
        // Read before the refusal below, so that the save at a refused start keeps the content.
        byte[] saved = readRecord("config");
        if (saved != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
            // The reads below must follow saveAll's writes field for field, since the record
            // carries no field names.
            BrickCanvas.soundOn = in.readInt();
            for (int slot = 6; slot < 10; slot++) {
                if (in.readBoolean()) {
                    // Restored content is stored with allowCache true, so the next saveAll writes
                    // it again.
                    NetworkCodec.storeText(true, in.readUTF(), slot);
                }
            }
            for (int slot = 0; slot < 4; slot++) {
                if (in.readBoolean()) {
                    // first is true, so each slot's list is replaced rather than added to.
                    NetworkCodec.storeImages(true, slot, true, readBlobs(in));
                }
            }
            if (in.readBoolean()) {
                NetworkCodec.storeItems(readBlobs(in), true);
            }
        }
        boolean needsServer = mode == 1 || mode == 3;
        // codecType 1 selects the secure base, and any other value the plain one. Example: mode 3,
        // codec 0 and no Blocks-Plain-URL returns 1 before the screen size is read or a thread
        // starts.
        if (needsServer && (codecType == 1 ? NetworkCodec.secureBase : NetworkCodec.plainBase) == null) {
            return 1;
        }
        // Uses midlet.screen, so the canvas must already exist when load is called.
        imageWidth = String.valueOf(midlet.screen.getWidth());
        imageHeight = String.valueOf(midlet.screen.getHeight());
        clientInfo = System.getProperty("microedition.platform");
        codec = new NetworkCodec();
        if (needsServer) {
            // busy is set before the thread starts, so a retry from NetworkCodec.scheduleRetry,
            // which checks busy, cannot start a second fetch meanwhile.
            NetworkCodec.busy = true;
            new Thread(new DataFetcher()).start();
        }
        return 0;
    }

    private static int number(String value) {
        // Surrounding spaces are trimmed before parsing, so " 3" gives 3.
        return value == null ? 0 : Integer.parseInt(value.trim());
    }

    /**
     * Writes the sound setting and the content stored with allowCache true.
     */
    public static void saveAll() throws IOException, RecordStoreException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(BrickCanvas.soundOn);
        for (int slot = 6; slot < 10; slot++) {
            // Each text slot is written as a flag, followed by its UTF string only when the flag
            // is set.
            out.writeBoolean(NetworkCodec.cached[slot]);
            if (NetworkCodec.cached[slot]) {
                out.writeUTF(NetworkCodec.texts[slot]);
            }
        }
        for (int slot = 0; slot < 4; slot++) {
            // writeBlobs writes the flag itself, so an uncached slot takes one byte.
            writeBlobs(out, NetworkCodec.cached[slot], NetworkCodec.images[slot]);
        }
        // The items use index 10 of cached.
        writeBlobs(out, NetworkCodec.cached[10], NetworkCodec.items);
        writeRecord("config", bytes.toByteArray());
    }

    // A null blob is written with the length -1.
    private static void writeBlobs(DataOutputStream out, boolean keep, Vector blobs) throws IOException {
        // Layout: the flag, then, only when set, the count and each blob as its length and bytes.
        out.writeBoolean(keep);
        if (keep) {
            out.writeInt(blobs.size());
            for (int i = 0; i < blobs.size(); i++) {
                byte[] blob = (byte[]) blobs.elementAt(i);
                out.writeInt(blob == null ? -1 : blob.length);
                if (blob != null) {
                    out.write(blob);
                }
            }
        }
    }

    private static Vector readBlobs(DataInputStream in) throws IOException {
        Vector blobs = new Vector();
        // A count of 0 or less gives an empty list.
        for (int count = in.readInt(); count > 0; count--) {
            int length = in.readInt();
            byte[] blob = null;
            // A length of -1 reads back as a null entry, as writeBlobs writes it.
            if (length >= 0) {
                in.readFully(blob = new byte[length]);
            }
            blobs.addElement(blob);
        }
        return blobs;
    }

    // Record 1 of the named store, or null when it has none.
    static byte[] readRecord(String name) throws RecordStoreException {
        // Opening with true creates a missing store, so a first run gets null here instead of an
        // exception.
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // Only record 1 is read; writeRecord keeps its content there.
            return store.getNumRecords() == 0 ? null : store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    static void writeRecord(String name, byte[] data) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // The first write adds the store's first record; each later write replaces record 1,
            // so the store keeps a single record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * A GET of url with the URL-encoded key, value pairs; the body, or null unless the status is 200.
     */
    public static byte[] sendRequest(String url, String[] params, boolean post) throws IOException {
        // params alternates keys and values; {"cn", "us", "s", "7"} appends ?cn=us&s=7. An odd
        // length throws ArrayIndexOutOfBoundsException at params[i + 1].
        StringBuffer query = new StringBuffer(url);
        for (int i = 0; i < params.length; i += 2) {
            query.append(i == 0 ? '?' : '&');
            encode(query, params[i]);
            query.append('=');
            encode(query, params[i + 1]);
        }
        // The connection stays open after return, including when the status is not 200.
        connection = (HttpConnection) Connector.open(query.toString());
        // Any status other than 200 returns null without the body being read.
        if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
            return null;
        }
        InputStream in = connection.openInputStream();
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int b;
            // Reads one byte at a time until the end of the stream.
            while ((b = in.read()) >= 0) {
                body.write(b);
            }
            return body.toByteArray();
        } finally {
            in.close();
        }
    }

    // Letters, digits and "-_.~" stay; every other UTF-8 byte is written as %XX.
    private static void encode(StringBuffer out, String value) throws IOException {
        // Example: a space becomes %20, and ü, two bytes in UTF-8, becomes %C3%BC.
        byte[] bytes = value.getBytes("UTF-8");
        for (int i = 0; i < bytes.length; i++) {
            // The mask turns negative bytes into 0 to 255, which the comparisons and hex digits
            // need.
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.~".indexOf(b) >= 0) {
                out.append((char) b);
            } else {
                out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
    }

    /**
     * Closes the connection that the last request left open.
     */
    public static void prepareRequest() {
        try {
            if (connection != null) {
                // Close errors are ignored, and the field is cleared either way, so a second call
                // does nothing.
                connection.close();
            }
        } catch (IOException e) {
        }
        connection = null;
    }

    public static void setFetchState(int state) {
        fetchState = state;
    }
}
