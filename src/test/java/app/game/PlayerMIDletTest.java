/*
 * Launches PlayerMIDlet in the headless MicroEmulator host, then drives the running program's
 * SoundManager through reflection. A stop is queued, and the test polls for up to three seconds
 * until the display shows a canvas and the first command slot is back to 0. The helpers open
 * private members, and every argument is passed as an int.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class PlayerMIDletTest {
    @Test
    public void startShowsCanvasWithFrameLoopRunning() throws Exception {
        Headless.main(new String[] {"--logCallLocation", "false", "app.game.PlayerMIDlet"});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        assertEquals("app.game.PlayerMIDlet", midlet.getClass().getName());

        // The running program's SoundManager is the MIDlet loader's copy (platform.md 3.5). The
        // canvas is shown through the host's event queue, and a stop queued in SoundManager is run
        // and cleared by the next frame.
        Class<?> sound = midlet.getClass().getClassLoader().loadClass("app.game.SoundManager");
        // init has to come before requestStop, which writes into the commands array.
        invoke(sound, "init");
        invoke(sound, "requestStop", 0);
        Field commands = field(sound, "commands");
        Displayable current = null;
        long end = System.currentTimeMillis() + 3000;
        // Both conditions are polled together, so a timeout on either one still reaches the
        // assertions below, which then fail.
        while ((current == null || ((int[]) commands.get(null))[0] != 0) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            current = Display.getDisplay(midlet).getCurrent();
        }
        assertNotNull(current);
        assertEquals("app.game.PlayerCanvas", current.getClass().getName());
        assertEquals(0, ((int[]) commands.get(null))[0]);
        assertNotNull(field(sound, "random").get(null));
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // setAccessible lets the test read members that the loaded class may keep private.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void invoke(Class<?> type, String name, Object... args) throws Exception {
        // Every parameter type is int, so only methods taking int parameters are found;
        // Method.invoke unboxes the Integer arguments.
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
        }
        Method method = type.getDeclaredMethod(name, types);
        method.setAccessible(true);
        method.invoke(null, args);
    }
}
