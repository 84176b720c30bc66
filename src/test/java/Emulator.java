import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs a MIDlet in MicroEmulator 2.0.4 inside the test JVM, without a window
 * (default device 176x220, record store in memory). One MIDlet per JVM.
 * options go to MicroEmulator first, e.g. "--resizableDevice", "128", "128".
 * Keys as the device sends them: '0'..'9', '*', '#', -1 up, -2 down,
 * -3 left, -4 right, -5 select, -6 left soft, -7 right soft.
 */
public class Emulator {
    public static void start(String midletClass, String... options) {
        System.setProperty("java.awt.headless", "true");
        String[] args = Arrays.copyOf(options, options.length + 5);
        System.arraycopy(new String[] {"--rms", "memory", "--appclassloader", "system", midletClass}, 0, args, options.length, 5);
        Headless.main(args);
        waitFor(() -> current() != null, 10000);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return MIDletBridge.getMIDletAccess() == null || display() == null ? null : display().getCurrent();
    }

    /** Presses and, 100 ms later, releases a key on the current screen. */
    public static void key(int keyCode) {
        display().keyPressed(keyCode);
        sleep(100);
        // a key that ends the MIDlet leaves no display to release it on
        if (MIDletBridge.getMIDletAccess() != null && display() != null) {
            display().keyReleased(keyCode);
        }
        sleep(50);
    }

    /** Fires the current screen's command with this label, as its soft key would. */
    public static void command(String label) {
        Displayable d = current();
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            for (Object c : (Vector) m.invoke(d)) {
                if (((Command) c).getLabel().equals(label)) {
                    display().commandAction((Command) c, d);
                    return;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** A static field's value, private ones too. */
    public static Object field(String className, String name) {
        try {
            Field f = Class.forName(className).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Polls every 20 ms until cond holds; fails after timeoutMs. */
    public static void waitFor(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            sleep(20);
        }
    }

    /** Paints the current screen into a new image. */
    public static BufferedImage screenshot() {
        Displayable d = current();
        int w = d.getWidth(), h = d.getHeight();
        Image img = Image.createImage(w, h);
        display().paint(img.getGraphics());
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        b.setRGB(0, 0, w, h, rgb, 0, w);
        return b;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
