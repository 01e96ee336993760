/*
 * Starts the game by making one SurfCanvas and ends it by stopping the canvas's frame loop and
 * telling the host once.
 */
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: makes the one SurfCanvas, which runs the game on its own frame thread.
 */
public class GloftSUUP extends MIDlet {
    public static GloftSUUP midlet;
    public static SurfCanvas canvas;
    private boolean destroyed;

    protected void startApp() {
        // The host may call startApp again after a pause; the canvas and the static midlet are
        // made only the first time.
        if (canvas == null) {
            midlet = this;
            canvas = new SurfCanvas(this);
        }
    }

    protected void pauseApp() {
    }

    /**
     * Called by SurfCanvas.run when the frame loop has ended, and by the host when it closes the
     * MIDlet; the host may call it again from notifyDestroyed, so it acts once.
     */
    public void destroyApp(boolean unconditional) {
        // Clearing running first stops the frame loop even on a repeated call.
        SurfCanvas.running = false;
        if (!destroyed) {
            destroyed = true;
            notifyDestroyed();
        }
    }
}
