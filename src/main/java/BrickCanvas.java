/*
 * Runs the block game on an MIDP canvas. A thread polls every 50 ms and calls rise when nextRise
 * has passed. Key events move the cursor, clear blocks or start a round, and paint draws the
 * score, board and blocks, or a title screen between rounds. run, keyPressed, rise and paint all
 * work under the canvas lock. Block coordinates are relative to the board's corner (boardX, 42) in
 * 15-pixel cells. The static high score is read from the "score" record store at construction and
 * written back at each game over.
 */
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

/**
 * The game: rows of blocks rise from the bottom of the board, and FIRE clears the top block of the
 * cursor's column. A block pushed above the board's top ends the game.
 */
public class BrickCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Static, so the constructor of the latest canvas sets it for every user, including the tests'
     * block helper.
     */
    public static int boardX;
    /**
     * The thread of the latest startThread call; interrupting it is the only way to end run.
     */
    public static Thread gameThread;
    /**
     * Kept as 1 or 0, flipped by the pound key and written to the "config" record by
     * GameConfig.saveAll.
     */
    public static int soundOn = 1;
    /**
     * Static so that saveRecord can write it without a canvas.
     */
    static int highScore;
    static final int COLUMNS = 8;
    private final Blocks midlet;
    private final Random random = new Random();
    /**
     * Board height in whole cells below the 42-pixel header: a height of 176 gives (176 - 42) / 15
     * = 8 rows, with the remainder dropped.
     */
    final int rows;
    /**
     * BlockPosition elements in no set order; a column can hold several, and FIRE picks the one
     * with the least offsetY.
     */
    Vector blocks = new Vector();
    int cursor;
    int score;
    boolean playing;
    /**
     * Set at the first FIRE and never cleared, so the splash sound is stopped once and the title
     * reads "Game over" from then on.
     */
    private boolean started;
    /**
     * Absolute time in milliseconds, as from System.currentTimeMillis, at which run next calls
     * rise.
     */
    private long nextRise;

    /**
     * Reads the high score that saveRecord wrote.
     */
    public BrickCanvas(Blocks midlet) {
        this.midlet = midlet;
        // Centres eight 15-pixel columns: a width of 176 gives (176 - 120) / 2 = 28.
        boardX = (getWidth() - COLUMNS * 15) / 2;
        rows = (getHeight() - 42) / 15;
        addCommand(new Command("Exit", Command.EXIT, 1));
        setCommandListener(this);
        try {
            byte[] record = GameConfig.readRecord("score");
            if (record != null) {
                // The record holds the score as decimal text, the form saveRecord writes; text
                // that is not a number throws NumberFormatException out of the constructor.
                highScore = Integer.parseInt(new String(record));
            }
        } catch (RecordStoreException e) {
            // A store error is printed and highScore keeps its earlier value.
            e.printStackTrace();
        }
    }

    public void startThread() {
        // Each call makes and starts a new thread; gameThread refers only to the newest.
        gameThread = new Thread(this);
        gameThread.start();
    }

    public static void saveRecord() {
        try {
            // Replaces the score record with decimal text, so 7 is stored as the bytes of "7".
            GameConfig.writeRecord("score", String.valueOf(highScore).getBytes());
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    public void run() {
        while (true) {
            // This is the lock that keyPressed and paint also take, so a rise never interleaves
            // with a key's change to blocks or with a paint.
            synchronized (this) {
                if (playing && System.currentTimeMillis() >= nextRise) {
                    rise();
                }
            }
            // Called outside the lock; paint takes the lock itself when it runs.
            repaint();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the thread rather than skipping one sleep.
                return;
            }
        }
    }

    // The interval shortens as the score grows.
    private void scheduleRise() {
        // Example: score 50 gives 2000 - 1000 = 1000 ms; from score 85 upward the 300 ms floor
        // applies.
        nextRise = System.currentTimeMillis() + Math.max(300, 2000 - score * 20);
    }

    /**
     * Every block moves up a row and a new row rises at the bottom; a block above the top ends the
     * game.
     */
    synchronized void rise() {
        // All blocks are moved and checked first, so blocks added in the bottom row below never
        // count toward this rise's game over.
        boolean over = false;
        for (int i = 0; i < blocks.size(); i++) {
            BlockPosition block = (BlockPosition) blocks.elementAt(i);
            block.moveUp();
            // An offsetY below 0 means the block has gone past the top row.
            over |= block.offsetY < 0;
        }
        for (int column = 0; column < COLUMNS; column++) {
            // Each column gets a new block with chance one half, so a new row can be anything from
            // empty to full.
            if (random.nextInt(2) == 0) {
                // New blocks go in the bottom row, at y = 42 + (rows - 1) * 15.
                blocks.addElement(new BlockPosition(boardX + column * 15, 42 + (rows - 1) * 15));
            }
        }
        // The next rise is scheduled even when the round ends; run skips it while playing is
        // false.
        scheduleRise();
        if (over) {
            playing = false;
            if (score > highScore) {
                highScore = score;
            }
            // The record is written at every game over, whether or not the high score changed.
            saveRecord();
        }
    }

    protected synchronized void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        // Pound toggles the sound in every state and is checked before any game action.
        if (keyCode == KEY_POUND) {
            soundOn = 1 - soundOn;
        } else if (!playing) {
            if (action == FIRE) {
                if (!started) {
                    started = true;
                    midlet.stopSound();
                }
                // A new round clears the board, score and cursor; the first rise comes one full
                // interval later, 2000 ms at score 0.
                blocks.removeAllElements();
                score = 0;
                cursor = 0;
                playing = true;
                scheduleRise();
            }
        } else if (action == LEFT && cursor > 0) {
            // LEFT and RIGHT keep the cursor between column 0 and COLUMNS - 1.
            cursor--;
        } else if (action == RIGHT && cursor < COLUMNS - 1) {
            cursor++;
        } else if (action == FIRE) {
            BlockPosition top = null;
            for (int i = 0; i < blocks.size(); i++) {
                BlockPosition block = (BlockPosition) blocks.elementAt(i);
                // A block is in the cursor's column when its offsetX equals cursor * 15; the least
                // offsetY is the highest block on screen.
                if (block.offsetX == cursor * 15 && (top == null || block.offsetY < top.offsetY)) {
                    top = block;
                }
            }
            if (top == null) {
                // An empty column asks the midlet for sound 1 and leaves the score unchanged.
                midlet.playSound(1);
            } else {
                blocks.removeElement(top);
                score++;
            }
        }
        repaint();
    }

    protected synchronized void paint(Graphics g) {
        int width = getWidth();
        g.setColor(0);
        g.fillRect(0, 0, width, getHeight());
        g.setColor(0xffffff);
        g.drawString("Score " + score + "  High " + highScore, width / 2, 4, Graphics.TOP | Graphics.HCENTER);
        // Frame one pixel outside the board, which spans COLUMNS * 15 by rows * 15 pixels from
        // (boardX, 42).
        g.drawRect(boardX - 1, 41, COLUMNS * 15 + 1, rows * 15 + 1);
        if (!playing) {
            // syncedImage is tried only once GameConfig.dataReady is set; until then the title
            // shows text only.
            Image image = GameConfig.dataReady ? syncedImage() : null;
            if (image != null) {
                g.drawImage(image, width / 2, 44, Graphics.TOP | Graphics.HCENTER);
            }
            g.drawString(started ? "Game over" : "Blocks", width / 2, 22, Graphics.TOP | Graphics.HCENTER);
            g.drawString("FIRE to play", width / 2, getHeight() - 4, Graphics.BOTTOM | Graphics.HCENTER);
            return;
        }
        g.setColor(0x333333);
        // The cursor's column is shaded first so that the blocks paint over it.
        g.fillRect(boardX + cursor * 15, 42, 15, rows * 15);
        g.setColor(0x30a0ff);
        for (int i = 0; i < blocks.size(); i++) {
            BlockPosition block = (BlockPosition) blocks.elementAt(i);
            // Each block is inset one pixel inside its 15-pixel cell, which leaves a 2-pixel gap
            // between neighbours.
            g.fillRect(boardX + block.offsetX + 1, 42 + block.offsetY + 1, 13, 13);
        }
    }

    // The first image in slots 0-3 that decodes.
    private static Image syncedImage() {
        // Slots are tried from 0 to 3 and each slot's entries in order; the first entry that
        // createImage accepts is returned.
        for (int slot = 0; slot < 4; slot++) {
            Vector images = NetworkCodec.images[slot];
            for (int i = 0; images != null && i < images.size(); i++) {
                byte[] data = (byte[]) images.elementAt(i);
                try {
                    // Undecodable or null data throws a RuntimeException here, and the loop moves
                    // on to the next entry.
                    return Image.createImage(data, 0, data.length);
                } catch (RuntimeException e) {
                }
            }
        }
        return null;
    }

    public void commandAction(Command command, Displayable displayable) {
        // Exit is the only command this canvas adds, and any command ends the midlet.
        midlet.destroyApp(true);
    }
}
