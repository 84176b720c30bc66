/*
 * The MIDlet the host starts: it creates the game canvas, shows it and starts the game thread.
 * Commands of the help and about forms reach the canvas through commandListener.
 */
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

    public static GameScreen screen;
    public static CommandListener commandListener;

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen(this);
            commandListener = screen;
            Display.getDisplay(this).setCurrent(screen);
            GameScreen.startGameThread();
        } else {
            Display.getDisplay(this).setCurrent(screen);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void exitGame() {
        destroyApp(true);
        notifyDestroyed();
    }
}
