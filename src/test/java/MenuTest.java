/*
 * Steps from the logo through the sound question, the splash and the main menu using only
 * GameTestBase's frames and key presses, and reads private scene fields by reflection. Each test
 * starts fresh at the logo, so each repeats the 2100 ms wait and the sound answer before its own
 * steps. The checks cover scene ids, the selected entry, the sound and vibration flags with their
 * option labels, and the text panel's paging.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1 to 5: the start, the sound question, the main menu, options, help and about. */
public class MenuTest extends GameTestBase {

    /**
     * Read from whichever scene is current, so it stays valid across scene changes.
     */
    private int selected() throws Exception {
        return getInt(engine.scene, "selectedIndex");
    }

    /**
     * Read afresh because each help or about scene holds its own panel.
     */
    private ChoicePanel panel() throws Exception {
        return (ChoicePanel)get(engine.scene, "choicePanel");
    }

    @Test
    public void startShowsTheLogoThenAsksForSound() throws Exception {
        // Scene 0 shows an overlay image; after 2100 ms scene 5 asks about sound.
        assertEquals(0, scene());
        assertTrue(get(engine.scene, "overlayImage") != null);
        frames(2100);
        assertEquals(5, scene());
    }

    @Test
    public void yesTurnsSoundOnAndPlaysTrackZero() throws Exception {
        frames(2100);
        // SOFT_LEFT answers yes: sound turns on, track 0 is requested with a positive start delay,
        // and the splash, scene 4, follows.
        press(SOFT_LEFT);
        assertTrue(system.soundOn);
        assertEquals(0, getInt(system, "requestedTrack"));
        assertTrue(getInt(system, "startDelay") > 0);
        assertEquals(4, scene());
    }

    @Test
    public void noLeavesSoundOffAndShowsTheSplash() throws Exception {
        frames(2100);
        press(SOFT_RIGHT);
        assertFalse(system.soundOn);
        assertEquals(4, scene());
        // the prompt blinks every 800 ms
        frames(400);
        // The two samples are 800 ms apart, one blink period, so one toggle falls between them and
        // the readings must differ.
        boolean first = ((Boolean)get(engine.scene, "blinkOn")).booleanValue();
        frames(800);
        assertTrue(first != ((Boolean)get(engine.scene, "blinkOn")).booleanValue());
    }

    @Test
    public void splashLeadsToTheMainMenuWhoseSelectionWrapsAndExitEnds() throws Exception {
        frames(2100);
        press(SOFT_RIGHT);
        // Key 7 leaves the splash for the main menu, scene 1.
        press(K7);
        assertEquals(1, scene());
        // From entry 0, DOWN gives 1; UP twice gives 0 and then wraps to 5, the last entry; DOWN
        // from 5 wraps back to 0.
        press(DOWN);
        assertEquals(1, selected());
        press(UP);
        press(UP);
        assertEquals(5, selected());
        press(DOWN);
        assertEquals(0, selected());
        press(UP);
        // exit: only the input step runs, as the game loop ends right after it
        system.screen.renderer.keyPressed(SELECT);
        call(system, "pollKey", new Class[0]);
        // After SELECT on entry 5, stopRequested must be set and MIDletBridge must hold no context
        // for the MIDlet any more.
        assertTrue(((Boolean)get(system, "stopRequested")).booleanValue());
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }

    @Test
    public void optionsToggleTheirLabelsAndGoBack() throws Exception {
        frames(2100);
        press(SOFT_RIGHT);
        // Key 5 leaves the splash; two DOWN moves and SELECT open entry 2, the options scene 9.
        press(K5);
        press(DOWN);
        press(DOWN);
        press(SELECT);
        assertEquals(9, scene());
        // Option labels are resource ids in the static row sceneResources[9]: entry 0 shows 36 or
        // 35 with sound, entry 1 shows 10 or 37 with vibration, so the row is read after each
        // toggle.
        assertEquals(36, GameScene.sceneResources[9][0]);
        assertEquals(10, GameScene.sceneResources[9][1]);
        press(SELECT);
        assertTrue(system.soundOn);
        assertEquals(35, GameScene.sceneResources[9][0]);
        press(DOWN);
        press(SELECT);
        assertTrue(system.vibrationOn);
        assertEquals(37, GameScene.sceneResources[9][1]);
        press(SELECT);
        assertFalse(system.vibrationOn);
        assertEquals(10, GameScene.sceneResources[9][1]);
        // The third options entry returns to the main menu with the selection still on entry 2,
        // options.
        press(DOWN);
        press(SELECT);
        assertEquals(1, scene());
        assertEquals(2, selected());
        // the right soft key goes back too
        press(SELECT);
        press(SOFT_RIGHT);
        assertEquals(1, scene());
    }

    @Test
    public void helpAndAboutPageForwardAndBack() throws Exception {
        frames(2100);
        press(SOFT_RIGHT);
        press(K5);
        for (int item = 3; item <= 4; item++) {
            // DOWN is pressed until the selection reaches the item, starting from wherever the
            // previous pass left it; entry 3 opens scene 2 and entry 4 opens scene 12.
            for (int i = selected(); i < item; i++) {
                press(DOWN);
            }
            press(SELECT);
            assertEquals(item == 3 ? 2 : 12, scene());
            ChoicePanel panel = panel();
            assertFalse(panel.hasSavedPosition());
            assertTrue(panel.hasMoreText());
            // maxSavedPos after layout is where the second page starts: RIGHT saves a position and
            // moves textPos there, and LEFT pops back to 0.
            int firstPage = getInt(panel, "maxSavedPos");
            press(RIGHT);
            assertTrue(panel.hasSavedPosition());
            assertTrue(getInt(panel, "textPos") == firstPage);
            press(LEFT);
            assertFalse(panel.hasSavedPosition());
            assertEquals(0, getInt(panel, "textPos"));
            if (item == 4) {
                // the about text shows the version where its tag stands
                assertEquals(1, getInt(panel, "link_no"));
                assertEquals(2, ((int[])get(panel, "link_type"))[0]);
                // the line break after it is taken, not drawn as a glyph
                byte[] glyphs = (byte[])get(panel, "icon_type");
                // Only the first icon_no entries of icon_type are filled, so the scan stops there.
                for (int i = 0; i < getInt(panel, "icon_no"); i++) {
                    assertTrue(glyphs[i] != 19);
                }
            }
            // SOFT_LEFT returns to the main menu, from which the next pass counts its DOWN
            // presses.
            press(SOFT_LEFT);
            assertEquals(1, scene());
        }
    }
}
