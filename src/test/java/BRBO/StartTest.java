package BRBO;

import static org.junit.Assert.assertEquals;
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
    }
}
