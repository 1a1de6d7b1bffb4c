/*
 * Runs the game's sync against the content server under different JAD settings. The tests check
 * what lands in NetworkCodec's text, image and item slots, and which slots are flagged for
 * caching. They also check which requests the server logged and how many list requests and retries
 * follow finished syncs. The last test checks that cached content survives a save and reload and
 * shows up on the title screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Vector;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

public class SyncTest {
    @Before
    public void noRetries() {
        // finishedSyncsScheduleAtMostTwoMore, starting from 0, ends with this count of 2, so each
        // test begins at that value.
        GameConfig.retryCount = 2;
    }

    // Starts the game's sync with the settings given as key, value pairs and waits for its end.
    private static void sync(String... settings) throws Exception {
        Blocks midlet = Emulator.midlet();
        for (int i = 0; i < settings.length; i += 2) {
            // Each key gets the "Blocks-" prefix, so "Mode", "1" sets Blocks-Mode to 1.
            Emulator.settings.setProperty("Blocks-" + settings[i], settings[i + 1]);
        }
        // Clears every slot and flag so that the checks see only this sync's results.
        NetworkCodec.texts = new String[10];
        NetworkCodec.images = new Vector[4];
        NetworkCodec.cached = new boolean[11];
        NetworkCodec.items = null;
        GameConfig.dataReady = false;
        GameConfig.setFetchState(0);
        // 0 means load was not refused; in modes 1 and 3 it has also set busy and started a
        // DataFetcher.
        assertEquals(0, GameConfig.load(midlet));
        // Polls up to 500 times at 20 ms, about ten seconds, for the fetch to clear busy.
        for (int i = 0; NetworkCodec.busy && i < 500; i++) {
            Thread.sleep(20);
        }
        assertFalse(NetworkCodec.busy);
        assertTrue(GameConfig.dataReady);
        assertEquals(1, GameConfig.fetchState);
    }

    private static int height(Object png) throws Exception {
        // Decodes the stored bytes with ImageIO to read the image height.
        return ImageIO.read(new ByteArrayInputStream((byte[]) png)).getHeight();
    }

    private static int imageCount(int slot) {
        return NetworkCodec.images[slot] == null ? 0 : NetworkCodec.images[slot].size();
    }

    @Test
    public void forcedSyncFillsListAndDetailWithImagesInOrder() throws Exception {
        sync("Mode", "1", "Force-Sync", "true");
        assertTrue(NetworkCodec.texts[8].startsWith("100|-1|"));
        assertTrue(NetworkCodec.texts[7].startsWith("100|0|"));
        assertTrue(NetworkCodec.cached[8] && NetworkCodec.cached[7] && NetworkCodec.cached[2] && NetworkCodec.cached[1]);
        // Record 0 gives none (its "ii" is "-1"), record 1 its "ii" (16 high) then "ai" (8 high), record 2 only "ii".
        Vector images = NetworkCodec.images[2];
        assertEquals(3, images.size());
        assertEquals(16, height(images.elementAt(0)));
        assertEquals(8, height(images.elementAt(1)));
        assertEquals(16, height(images.elementAt(2)));
        assertEquals(3, imageCount(1));
        // The next sync starts the slots afresh.
        new DataFetcher().run();
        assertEquals(3, imageCount(2));
        assertEquals(3, imageCount(1));
    }

    @Test
    public void freeSyncFetchesItemsThenTheNamedCategory() throws Exception {
        sync("Mode", "1", "Force-Sync", "false", "Offline-Only", "true", "Free", "true");
        assertTrue(NetworkCodec.texts[6].startsWith("5|0|"));
        assertEquals(3, imageCount(0));
        assertEquals(2, NetworkCodec.items.size());
        // The image request carries its URL-encoded parameters in order, including the emulator's
        // 176 by 176 screen size.
        assertTrue(Emulator.served.contains("GET /plain/image?cn=us&ca=5&in=5o0x2&w=176&h=176"));
        assertTrue(NetworkCodec.texts[8].startsWith("5|-1|"));
        assertTrue(NetworkCodec.texts[7].startsWith("5|0|"));
    }

    @Test
    public void offlineSyncCachesOnlyWhenReportingErrors() throws Exception {
        sync("Mode", "1", "Force-Sync", "false", "Offline-Only", "true", "Report-Errors", "false");
        assertTrue(NetworkCodec.texts[8].startsWith("100|-1|"));
        // With error reporting off, the offline result is stored but not flagged for caching.
        assertFalse(NetworkCodec.cached[8] || NetworkCodec.cached[7] || NetworkCodec.cached[2]);
        sync("Mode", "1", "Force-Sync", "false", "Offline-Only", "true", "Report-Errors", "true");
        assertTrue(NetworkCodec.cached[8] && NetworkCodec.cached[7] && NetworkCodec.cached[2]);
    }

    @Test
    public void statusSyncAndTheSecureCodecStoreTheSameContent() throws Exception {
        sync("Mode", "3");
        String plain = NetworkCodec.texts[9];
        assertTrue(plain.startsWith("100|1|"));
        assertEquals(3, imageCount(3));
        byte[] image = (byte[]) NetworkCodec.images[3].elementAt(0);
        // Codec 1 makes load use the secure base URL; the stored content must match the plain
        // run's.
        sync("Mode", "3", "Codec", "1");
        assertEquals(plain, NetworkCodec.texts[9]);
        assertArrayEquals(image, (byte[]) NetworkCodec.images[3].elementAt(0));
        // ci carries the microedition.platform property that load reads into clientInfo.
        assertTrue(Emulator.served.contains("GET /secure/list?cn=us&s=7&ca=100&oi=1&v=18972&w=176&h=176&ci=MicroEmulator-2.0"));
    }

    @Test
    public void refusedAnswersStoreNothingAndFailuresEndInTheCatch() throws Exception {
        Emulator.midlet();
        // A base with no lists on the server: the list request is logged, the texts end up empty
        // and no image request follows.
        sync("Mode", "1", "Plain-URL", Emulator.plainUrl + "/missing");
        assertEquals("", NetworkCodec.texts[8]);
        assertEquals("", NetworkCodec.texts[7]);
        assertTrue(Emulator.served.toString().contains("GET /missing/list?"));
        assertFalse(Emulator.served.toString().contains("/missing/image"));

        GameConfig.retryCount = 0;
        // No listener is expected on port 1, so this fetch fails to connect.
        sync("Mode", "1", "Plain-URL", "http://127.0.0.1:1/plain");
        assertEquals(0, GameConfig.retryCount);
        DataFetcher.clearCache();
        sync("Mode", "1");
        assertEquals(0, GameConfig.retryCount);
        // Resets the shared request parameters for later tests.
        DataFetcher.requestParams = new String[8];
    }

    @Test
    public void finishedSyncsScheduleAtMostTwoMore() throws Exception {
        Emulator.midlet();
        GameConfig.retryCount = 0;
        int before = Emulator.served.size();
        sync("Mode", "3");
        sync("Mode", "1", "Force-Sync", "true");
        // Leaves time for retries that scheduleRetry spaces 5 seconds apart.
        Thread.sleep(12000);
        assertEquals(2, GameConfig.retryCount);
        int lists = 0;
        for (String line : Emulator.served.subList(before, Emulator.served.size())) {
            lists += line.contains("/list?") ? 1 : 0;
        }
        // The list requests logged since before must come to 1 + 3 * 2 = 7.
        assertEquals(1 + 3 * 2, lists);
    }

    @Test
    public void cachedContentComesBackAfterARestartAndTheTitleDrawsIt() throws Exception {
        sync("Mode", "1", "Force-Sync", "true");
        Blocks midlet = Emulator.midlet();
        String list = NetworkCodec.texts[8];
        // Save, clear the in-memory texts and images, then reload in mode 0 so that only the
        // record store can refill them.
        GameConfig.saveAll();
        NetworkCodec.texts = new String[10];
        NetworkCodec.images = new Vector[4];
        Emulator.settings.setProperty("Blocks-Mode", "0");
        GameConfig.load(midlet);
        assertEquals(list, NetworkCodec.texts[8]);
        assertEquals(3, imageCount(2));

        BrickCanvas canvas = midlet.screen;
        // Slot 0 gets three bytes that createImage rejects, so syncedImage moves on to the later
        // slots restored from the record.
        NetworkCodec.images[0] = new Vector();
        NetworkCodec.images[0].addElement(new byte[]{1, 2, 3});
        Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        int[] pixel = new int[1];
        synchronized (canvas) {
            canvas.playing = false;
            GameConfig.dataReady = false;
            canvas.paint(screen.getGraphics());
            // The pixel at (width / 2, 50) lies below the image's top edge at y 44; it is expected
            // black while dataReady is false and white once the synced image is drawn.
            screen.getRGB(pixel, 0, 1, canvas.getWidth() / 2, 50, 1, 1);
            assertEquals(0, pixel[0] & 0xffffff);
            GameConfig.dataReady = true;
            canvas.paint(screen.getGraphics());
            screen.getRGB(pixel, 0, 1, canvas.getWidth() / 2, 50, 1, 1);
            assertEquals(0xffffff, pixel[0] & 0xffffff);
        }
    }
}
