/*
 * Drives the game through the shared emulator. It covers start-up and a repeated start, a refused
 * start without a server URL, the rise, clear and game-over cycle, the sound toggle and its
 * saving, and the Exit command. Tests that press keys hold the canvas lock so the game thread
 * cannot call rise between their steps. Several tests put midlet.screen or firstStart back
 * afterwards because every test shares one midlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import org.junit.Test;

public class GameTest {
    /**
     * Counts start calls on the proxy player that canvas installs as missingPlayer.
     */
    private final int[] missPlays = new int[1];

    private BrickCanvas canvas() throws Exception {
        Blocks midlet = Emulator.midlet();
        midlet.missingPlayer = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[]{Player.class},
                (proxy, method, args) -> {
                    // Every Player call returns null; only start is counted.
                    missPlays[0] += method.getName().equals("start") ? 1 : 0;
                    return null;
                });
        return midlet.screen;
    }

    private static void press(BrickCanvas canvas, int action) {
        // Converts a game action into this device's key code, as a real key press would arrive.
        canvas.keyPressed(canvas.getKeyCode(action));
    }

    private static BlockPosition block(int column, int row) {
        // Absolute board coordinates of a cell, in the form BrickCanvas.rise uses when it adds
        // blocks.
        return new BlockPosition(BrickCanvas.boardX + column * 15, 42 + row * 15);
    }

    @Test
    public void startLoadsOnceAndLaterOnlyShowsTheCanvas() throws Exception {
        Blocks midlet = Emulator.midlet();
        Thread thread = BrickCanvas.gameThread;
        assertFalse(midlet.firstStart);
        assertTrue(midlet.splashPlayer != null && midlet.missingPlayer != null);
        assertTrue(thread.isAlive());
        // Mode 3 would start a sync if this start loaded again; the checks below show that it does
        // not.
        Emulator.settings.setProperty("Blocks-Mode", "3");
        midlet.startApp();
        assertTrue(GameConfig.mode != 3);
        assertFalse(NetworkCodec.busy);
        // The same thread object, so no second game thread was started.
        assertSame(thread, BrickCanvas.gameThread);
        // Gives the display time to show the canvas again.
        Thread.sleep(300);
        assertSame(midlet.screen, midlet.display.getCurrent());
    }

    @Test
    public void missingServerUrlEndsTheMidlet() throws Exception {
        Blocks midlet = Emulator.midlet();
        BrickCanvas canvas = midlet.screen;
        Emulator.settings.remove("Blocks-Plain-URL");
        int destroyed = Emulator.destroyed;
        // Makes this startApp act as a first start.
        midlet.firstStart = true;
        midlet.startApp();
        Thread.sleep(500);
        assertNull(midlet.screen);
        assertTrue(midlet.firstStart);
        // This one refused start is expected to count two notifyDestroyed calls.
        assertEquals(destroyed + 2, Emulator.destroyed);
        // Puts the shared midlet back for the tests that follow.
        midlet.screen = canvas;
        midlet.firstStart = false;
    }

    @Test
    public void rowsRiseFireClearsAndTheTopEndsTheGame() throws Exception {
        BrickCanvas canvas = canvas();
        // Holding the canvas lock keeps the game thread from calling rise between these steps;
        // keyPressed and rise take the same lock again on this thread.
        synchronized (canvas) {
            canvas.playing = false;
            press(canvas, Canvas.FIRE);
            assertTrue(canvas.playing);
            // The splash player is expected to be closed once a round has begun.
            assertEquals(Player.CLOSED, Emulator.midlet().splashPlayer.getState());
            canvas.blocks.removeAllElements();
            // Both blocks are in column 1, two rows apart; one rise moves low to row rows - 2 and
            // high to row rows - 4, both still on the board.
            BlockPosition low = block(1, canvas.rows - 1);
            BlockPosition high = block(1, canvas.rows - 3);
            canvas.blocks.addElement(low);
            canvas.blocks.addElement(high);
            canvas.rise();
            assertEquals((canvas.rows - 2) * 15, low.offsetY);
            // Entries from index 2 onward are the bottom row that rise just added.
            for (int i = 2; i < canvas.blocks.size(); i++) {
                assertEquals((canvas.rows - 1) * 15, ((BlockPosition) canvas.blocks.elementAt(i)).offsetY);
            }
            // Moves the cursor to column 1, where FIRE removes high, the block with the smaller
            // offsetY.
            press(canvas, Canvas.RIGHT);
            press(canvas, Canvas.FIRE);
            assertEquals(1, canvas.score);
            assertFalse(canvas.blocks.contains(high));
            assertTrue(canvas.blocks.contains(low));
            press(canvas, Canvas.LEFT);
            assertEquals(0, canvas.cursor);

            BrickCanvas.highScore = 0;
            // A block in row 0 goes past the top at the next rise and ends the round with score 1.
            canvas.blocks.addElement(block(4, 0));
            canvas.rise();
            assertFalse(canvas.playing);
            assertEquals(1, BrickCanvas.highScore);
            BrickCanvas.highScore = 0;
            // A new canvas reads the score record that the game over just saved, so the static
            // becomes 1 again.
            assertEquals(1, new BrickCanvas(Emulator.midlet()).highScore);
            // With no round playing, FIRE starts a new one from score 0.
            press(canvas, Canvas.FIRE);
            assertTrue(canvas.playing);
            assertEquals(0, canvas.score);
        }
    }

    @Test
    public void missPlaysOnlyWhileSoundIsOnAndTheSettingIsSaved() throws Exception {
        BrickCanvas canvas = canvas();
        Blocks midlet = Emulator.midlet();
        synchronized (canvas) {
            canvas.playing = true;
            // An empty board means FIRE finds no block in the cursor's column.
            canvas.blocks.removeAllElements();
            press(canvas, Canvas.FIRE);
            assertEquals(1, missPlays[0]);
            canvas.keyPressed(Canvas.KEY_POUND);
            assertEquals(0, BrickCanvas.soundOn);
            press(canvas, Canvas.FIRE);
            // With sound off the count stays at 1, so the miss sound depends on soundOn.
            assertEquals(1, missPlays[0]);
            assertEquals(0, canvas.score);
        }
        // Mode 0 keeps load from starting a sync while it restores the saved setting.
        Emulator.settings.setProperty("Blocks-Mode", "0");
        GameConfig.saveAll();
        BrickCanvas.soundOn = 1;
        GameConfig.load(midlet);
        assertEquals(0, BrickCanvas.soundOn);
        canvas.keyPressed(Canvas.KEY_POUND);
        assertEquals(1, BrickCanvas.soundOn);
    }

    @Test
    public void exitSavesTheHighScoreAndEnds() throws Exception {
        Blocks midlet = Emulator.midlet();
        BrickCanvas canvas = midlet.screen;
        int destroyed = Emulator.destroyed;
        BrickCanvas.highScore = 7;
        // Calls the command handler directly, as a press of Exit would.
        canvas.commandAction(null, canvas);
        Thread.sleep(500);
        assertEquals(destroyed + 1, Emulator.destroyed);
        // The score record holds the high score set above once the midlet has ended.
        assertEquals("7", new String(GameConfig.readRecord("score")));
        midlet.screen = canvas;
    }
}
