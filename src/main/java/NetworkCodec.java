import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The sync's response codec and format, and the synced content: text slots 6-9, image slots 0-3
 * and the items. Content stored with allowCache true is written by GameConfig.saveAll.
 */
public final class NetworkCodec {
    public static String plainBase;
    public static String secureBase;
    public static String[] defaults = new String[]{"100", "1"};
    public static String[] sourceIds = new String[]{"7"};
    public static boolean busy;
    public static String[] texts = new String[10];
    public static Vector[] images = new Vector[4];
    public static Vector items;
    // Indexed like the slots: image slots 0-3, text slots 6-9, and the items at 10.
    public static boolean[] cached = new boolean[11];
    private static final String KEY = "blocks";

    /**
     * XORs the body with the key's bytes in turn; an empty key leaves it as it is.
     */
    public static byte[] decodeResponse(byte[] body, String key) {
        if (body == null || key.length() == 0) {
            return body;
        }
        byte[] keyBytes = key.getBytes();
        for (int i = 0; i < body.length; i++) {
            body[i] ^= keyBytes[i % keyBytes.length];
        }
        return body;
    }

    public byte[] decryptResponse(byte[] body, String key) {
        return decodeResponse(body, key.length() == 0 ? KEY : key);
    }

    /**
     * A header of eight fields (field 6 the record count), that many record lines of at least four
     * fields, and with withItems a line of item ids. With apply, the parts go to DataFetcher.
     */
    public boolean validate(String text, boolean withItems, boolean apply) {
        String[] lines = split(text, '\n');
        String[] header = split(lines[0], '|');
        int count;
        try {
            count = Integer.parseInt(header[6]);
        } catch (RuntimeException e) {
            return false;
        }
        if (header.length != 8 || count < 0 || lines.length < 1 + count + (withItems ? 1 : 0)) {
            return false;
        }
        Vector[] records = new Vector[count];
        for (int i = 0; i < count; i++) {
            String[] fields = split(lines[1 + i], '|');
            if (fields.length < 4) {
                return false;
            }
            Vector vector = new Vector();
            for (int j = 0; j < fields.length; j++) {
                vector.addElement(fields[j]);
            }
            records[i] = new Vector();
            records[i].addElement(vector);
        }
        if (apply) {
            for (int i = 0; i < 8; i++) {
                DataFetcher.requestParams[i] = header[i];
            }
            DataFetcher.itemRecords = records;
            if (withItems) {
                String itemLine = lines[1 + count];
                DataFetcher.itemIds = itemLine.length() == 0 ? new String[0] : split(itemLine, '|');
            }
        }
        return true;
    }

    static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, end).trim());
            start = end + 1;
        }
        parts.addElement(text.substring(start).trim());
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static void storeText(boolean allowCache, String text, int slot) {
        texts[slot] = text;
        cached[slot] = allowCache;
    }

    public static void storeImages(boolean allowCache, int slot, boolean first, Vector images) {
        if (first || NetworkCodec.images[slot] == null) {
            NetworkCodec.images[slot] = new Vector();
        }
        for (int i = 0; i < images.size(); i++) {
            NetworkCodec.images[slot].addElement(images.elementAt(i));
        }
        cached[slot] = allowCache;
    }

    public static void storeItems(Vector items, boolean allowCache) {
        NetworkCodec.items = items;
        cached[10] = allowCache;
    }

    /**
     * Starts another sync on its own thread some seconds later, unless one is busy then.
     */
    public static void scheduleRetry() {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                timer.cancel();
                if (!busy) {
                    busy = true;
                    new Thread(new DataFetcher()).start();
                }
            }
        }, 5000);
    }
}
