package app.game;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceFactory;

/**
 * Runs a test class of app.game as the host runs MIDlet code: loaded through MicroEmulator's
 * instrumenting MIDlet class loader, so that SoundManager's String.class.getResourceAsStream finds
 * the files the test writes to DATA, and with the host's device, which Image needs.
 */
public class InHost extends BlockJUnit4ClassRunner {
    /** Root of the resources the tests write; "/MMNkey" is DATA/MMNkey. */
    public static final File DATA = tempDir();

    private static MIDletClassLoader loader;

    public InHost(Class<?> test) throws Exception {
        super(load(test));
    }

    private static Class<?> load(Class<?> test) throws Exception {
        if (DeviceFactory.getDevice() == null) {
            Headless.main(new String[0]);
        }
        MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
        config.addAppClass("app.game.SoundManager");
        config.addAppClass(test.getName());
        config.addAppClassPath(DATA.getPath());
        // Only the program's classes and the tests of app.game are the MIDlet's own.
        loader = new MIDletClassLoader(InHost.class.getClassLoader()) {
            public boolean classLoadByParent(String name) {
                return !(name.startsWith("app.game.") || name.startsWith("jukebox."))
                        || name.equals(InHost.class.getName());
            }
        };
        loader.configure(config, true);
        return loader.loadClass(test.getName());
    }

    public void run(RunNotifier notifier) {
        MIDletResourceLoader.classLoader = loader;
        super.run(notifier);
    }

    private static File tempDir() {
        try {
            File dir = Files.createTempDirectory("app.game").toFile();
            dir.deleteOnExit();
            return dir;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
