/*
 * A MIDlet that creates the game canvas, loads configuration on first start, starts a looping
 * splash tune and the canvas thread, then shows the canvas. Shutdown calls BrickCanvas.saveRecord,
 * then saves all config and signals destruction on a separate thread. Playback through playSound
 * happens only while BrickCanvas.soundOn is 1.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class Blocks extends MIDlet {
    public BrickCanvas screen;
    public Display display;
    public Player splashPlayer;
    public Player missingPlayer;
    public boolean firstStart = true;

    public Blocks() {
        display = Display.getDisplay(this);
        // The canvas is created only when no displayable is current yet.
        if (display.getCurrent() == null) {
            screen = new BrickCanvas(this);
        }
    }

    /**
     * firstStart is cleared after a successful config load, so a later startApp call skips
     * loading, players and thread start, and only shows the screen again.
     */
    public void startApp() {
        if (firstStart) {
            byte result = 0;
            try {
                // A non-zero result from GameConfig.load ends the MIDlet at once; if load throws,
                // result stays 0, so startup still continues.
                if ((result = GameConfig.load(this)) != 0) {
                    destroyApp(true);
                    notifyDestroyed();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (result == 0) {
                firstStart = false;
                try {
                    missingPlayer = Manager.createPlayer(getClass().getResourceAsStream("/missing.mid"), "audio/midi");
                    splashPlayer = Manager.createPlayer(getClass().getResourceAsStream("/splash.mid"), "audio/midi");
                    // A loop count of -1 repeats the splash tune until stopSound is called.
                    splashPlayer.setLoopCount(-1);
                    splashPlayer.prefetch();
                    splashPlayer.start();
                } catch (Exception e) {}
                // The thread field is static, so a new thread is started only if none exists yet.
                if (BrickCanvas.gameThread == null) {
                    screen.startThread();
                }
            }
        }
        display.setCurrent(screen);
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {
        BrickCanvas.saveRecord();
        if (screen != null) {
            screen = null;
        }
        exit();
    }

    public void exit() {
        // Saving and notifyDestroyed run on a new thread, so destroyApp returns without waiting
        // for GameConfig.saveAll.
        new Thread() {
            public final void run() {
                try {
                    GameConfig.saveAll();
                    notifyDestroyed();
                } catch (Exception e) {
                }
            }
        }.start();
    }

    public void stopSound() {
        try {
            splashPlayer.stop();
            splashPlayer.deallocate();
            splashPlayer.close();
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    public void playSound(int soundId) {
        if (BrickCanvas.soundOn == 1) {
            try {
                switch (soundId) {
                    // Only id 1 plays anything, through missingPlayer; other ids and any playback
                    // errors are ignored.
                    case 1:
                        missingPlayer.start();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
            }
        }
    }
}
