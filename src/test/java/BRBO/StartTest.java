package BRBO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughTitleAndMenuToProfileEntry() throws Exception {
        Host.start();
        // intro, common load and banner lead to the title
        assertTrue(Host.waitForState(4, 30000));
        assertEquals(System.getProperty("suite.version") + "|", GameData.versionSuffix);
        Host.press(Host.FIRE);
        // the save block is reset at each launch, so the menu hands a new user to profile entry
        assertTrue(Host.waitForState(30, 15000));
        // hiding pauses the canvas; showing again resumes the same canvas and thread
        MainCanvas canvas = ScreenManager.canvas;
        ScreenManager.hide();
        assertEquals(2, MainCanvas.runFlags & 2);
        ScreenManager.show();
        assertSame(canvas, ScreenManager.canvas);
        Thread.sleep(500);
        assertEquals(0, MainCanvas.runFlags & 2);
    }
}
