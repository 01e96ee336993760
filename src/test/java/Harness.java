/*
 * Starts the game in a headless emulator and gives tests helpers. Key presses go to the current
 * display and then wait on frames. Fields and methods are reached by reflection through the game's
 * own class loader. Waits poll a condition until a deadline. Every helper reaches the game through
 * loader(), so after boot they act on whichever game MIDlet is current and fail once none runs.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the real MIDlet in MicroEmulator's headless mode inside the test JVM, once per JVM, and
 * drives it: key codes go in through the emulator's display, game state is read and written by
 * reflection on the classes the MIDlet's own class loader loaded.
 */
public final class Harness {
    /**
     * Key codes handed to the display; keys sends letters as their character codes.
     */
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    /**
     * Headless.main runs once per JVM; later boot calls only wait.
     */
    private static boolean booted;

    private Harness() {
    }

    /**
     * Starts the emulator with the MIDlet from target/classes and the JAD's properties. A
     * destroyed MIDlet leaves the emulator's launcher running, so the JVM stays up.
     */
    public static synchronized void boot() {
        if (!booted) {
            booted = true;
            Headless.main(new String[]{"--device", "phone/device.xml", "--appclasspath", "target/classes", "GloftSUUP",
                    "--propertiesjad", "GloftSUUP.jad"});
        }
        // Returns once the game's MIDlet is current and state has reached 2.
        waitUntil(() -> loader() != null && state() >= 2, 10000, "the MIDlet to start");
    }

    /**
     * Boots and goes through the logos, credits, sound question (no sound) and title to the main
     * menu.
     */
    public static void bootToMenu() {
        boot();
        waitUntil(() -> state() == 5, 15000, "the credits");
        press(SOFT_RIGHT);
        waitUntil(() -> state() == 9, 3000, "the sound question");
        press(SOFT_RIGHT);
        waitUntil(() -> state() == 12, 3000, "the title");
        press(FIRE);
        waitUntil(() -> state() == 8 && intValue("menu") == 0, 3000, "the main menu");
    }

    /**
     * The class loader of the running game, or null while none runs (before the start, or the
     * emulator's launcher after the game ended).
     */
    public static ClassLoader loader() {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        return midlet == null || !midlet.getClass().getName().equals("GloftSUUP") ? null : midlet.getClass().getClassLoader();
    }

    public static Class<?> type(String name) {
        try {
            // A class with the same name loaded by the test's own loader would be a separate copy
            // with its own statics. With no game running the loader is null, so the lookup fails
            // and this throws.
            return Class.forName(name, true, loader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> c, String name) {
        // Walks up the superclasses so Actor's fields are found from a Surfer; the nearest
        // declaration wins.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }

    /**
     * A static of a game class ("SurfCanvas", "state"), or a field of a game object.
     */
    public static Object get(Object owner, String name) {
        try {
            // A String owner is always taken as a class name.
            return owner instanceof String ? field(type((String) owner), name).get(null) : field(owner.getClass(), name).get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void set(Object owner, String name, Object value) {
        try {
            if (owner instanceof String) {
                field(type((String) owner), name).set(null, value);
            } else {
                field(owner.getClass(), name).set(owner, value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int intValue(String name) {
        return intValue("SurfCanvas", name);
    }

    public static int intValue(String type, String name) {
        // The Number cast handles byte, short and int fields alike.
        return ((Number) get(type, name)).intValue();
    }

    public static Object player() {
        return get("Actor", "player");
    }

    public static int[] counters() {
        return (int[]) get(player(), "counters");
    }

    public static int state() {
        return intValue("state");
    }

    /**
     * Calls a method of a game class (static, owner a class name) or object, chosen by name and
     * argument count.
     */
    public static Object call(Object owner, String name, Object... args) {
        Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass();
        // The first declared method with that name and argument count wins, searching the subclass
        // first; parameter types aren't compared. An exception thrown inside the method comes back
        // with its cause unwrapped.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : owner, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /**
     * Waits until count more frames have begun (every state, the pause menu too, starts a frame
     * at frameStart), or the MIDlet has ended.
     */
    public static void frames(int count) {
        ClassLoader current = loader();
        // Stops early when the game's loader changes, so the wait survives the MIDlet ending; each
        // frame may take up to 3 seconds.
        for (int i = 0; i < count && current != null && loader() == current; i++) {
            Object start = get("SurfCanvas", "frameStart");
            waitUntil(() -> loader() != current || !get("SurfCanvas", "frameStart").equals(start), 3000, "a frame");
        }
    }

    /**
     * One key press and release, each seen by a whole frame. The release goes to the display that
     * had the press, also when the key ended the MIDlet.
     */
    public static void press(int keyCode) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        frames(2);
        display.keyReleased(keyCode);
        frames(2);
    }

    /**
     * hold and release wait for no frame; callers follow them with frames.
     */
    public static void hold(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    /**
     * Types letters as the QWERTY keys send them (their character codes).
     */
    public static void keys(String keys) {
        for (char c : keys.toCharArray()) {
            press(c);
        }
    }

    public static void waitUntil(BooleanSupplier condition, long millis, String what) {
        long end = System.currentTimeMillis() + millis;
        // Polls every 10 ms. A timeout reports the current state, or -1 when no game runs.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + (loader() == null ? -1 : state()) + ")");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The text ids of the current menu's visible rows.
     */
    public static int[] menuRows() {
        short[] items = (short[]) get("SurfCanvas", "menuItems");
        int[] rows = new int[items.length / 2];
        for (int i = 0; i < rows.length; i++) {
            // Even entries are the row text ids; the odd entries are skipped.
            rows[i] = items[i * 2];
        }
        return rows;
    }

    /**
     * Moves the selection of the current menu to the row showing text id, then selects it with
     * fire.
     */
    public static void choose(int textId) {
        int[] rows = menuRows();
        int target = -1;
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] == textId) {
                target = i;
            }
        }
        if (target < 0) {
            throw new AssertionError("no row " + textId + " in menu " + intValue("menu"));
        }
        // Relies on DOWN wrapping, as MenuTest shows, to reach rows above the selection.
        while (intValue("selection") != target) {
            press(DOWN);
        }
        press(FIRE);
    }
}
