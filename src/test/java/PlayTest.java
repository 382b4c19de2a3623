import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Jobs 6, 7 and 11 to 14: new game, running and jumping, portals, doors, pause, save, phone pause. */
public class PlayTest extends GameTestBase {

    @Test
    public void newGameLoadsMapZeroAndStartsPlay() throws Exception {
        toMainMenu();
        press(SELECT);
        waitForPlay();
        assertEquals(0, mode());
        assertEquals(0, engine.actors.mapId);
        // The player is always in the last sprite slot.
        assertSame(player(), engine.actors.sprites[engine.actors.sprites.length - 1]);
        assertEquals(64, player().tileX);
        assertEquals(319, player().tileY);
        assertEquals(4, getInt(system, "requestedTrack"));
        // the charge bar (Board.renderHud) ends its last stripe in the fourth flame colour
        int[] pixel = new int[1];
        ((Image)get(system.screen.renderer, "buffer")).getRGB(pixel, 0, 1, 30, 12, 1, 1);
        // Alpha is masked off; 16734720 is 0xFF5A00.
        assertEquals(16734720, pixel[0] & 0xffffff);
    }

    @Test
    public void theRunnerRunsJumpsLandsAndStopsAtAWall() throws Exception {
        newGame();
        int camera = system.screen.stage.cameraX;
        hold(K6, 1000);
        assertTrue(player().tileX > 100);
        assertTrue(system.screen.stage.cameraX > camera);
        // jump onto the ledge at columns 10 to 12, whose top is at y 304
        press(K2);
        assertEquals(2, player().collisionMode);
        frames(300);
        assertTrue(player().tileY < 300);
        frames(1000);
        // The ledge top is at y 304, so the runner lands at 303.
        assertEquals(303, player().tileY);
        assertEquals(0, player().collisionMode);
        // the wall at column 34 stops the run at x 543
        hold(K6, 6000);
        // Column 34 starts at 34 * 16 = 544, so the runner stops at 543.
        assertEquals(543, player().tileX);
        assertEquals(0, player().speedX);
    }

    @Test
    public void portalsLeadToTheOtherMapAndBack() throws Exception {
        newGame();
        // as after the guardian behind gate 3 was beaten and an enemy caught the runner later:
        // the gate state that a map load restores stays with the gate, not this portal of id 3
        Board.gateId = 3;
        // These statics outlive a map load, so they are set here as if left over from an earlier
        // guardian fight.
        Board.guardianBattleOver = true;
        Board.guardianBeaten = false;
        use(3);
        waitForPlay();
        assertEquals(2, engine.actors.mapId);
        assertEquals(5, getInt(system, "requestedTrack"));
        // the way back returns to the tile the runner stood on when it took the portal
        use(1);
        waitForPlay();
        assertEquals(0, engine.actors.mapId);
        // Return points snap to tiles: 432 = 27 * 16.
        assertEquals(432, player().tileX);
        // standing near the portal's right edge, with the left of its box in the next tile
        player().tileX = actor(3).tileX + 17;
        frames(500);
        press(K5);
        waitForPlay();
        use(1);
        waitForPlay();
        assertEquals(448, player().tileX);
    }

    @Test
    public void theDoorGivesItsKeyOnceAndTheRestPointRefills() throws Exception {
        newGame();
        Actor door = actor(2);
        use(2);
        Actor effect = player().effectSprite;
        assertNotNull(effect);
        assertEquals(2, player().targetTile);
        assertFalse(door.pending);
        // The door is still found by id after use; it is not removed.
        assertSame(door, engine.findSprite(2, 0));
        frames(600);
        assertNull(player().effectSprite);
        press(K5);
        // A second press gives no new effect, so the key is given once.
        assertNull(player().effectSprite);

        // at full charge the rest point does nothing; below it, it plays 62 and refills
        Actor rest = actor(1);
        use(1);
        // At full charge the rest point stays pending and does nothing.
        assertTrue(rest.pending);
        player().charge = 4;
        press(K5);
        assertFalse(rest.pending);
        frames(1200);
        // The refill locks the player while it runs.
        assertTrue(player().lockTimer > 0);
        frames(7000);
        assertEquals(10, player().charge);
        assertEquals(0, player().lockTimer);

        // a door's tile is read unsigned, so one of 128 or more opens too
        Actor far = engine.actors.createSprite(251, 6, 60, door.tileX, door.tileY, new byte[] {(byte)200});
        far.trigger();
        assertEquals(200, player().targetTile);
    }

    @Test
    public void pauseMenuResumesAndReturnsToTheMainMenu() throws Exception {
        newGame();
        press(POUND);
        assertEquals(1, mode());
        assertEquals(3, scene());
        press(SELECT);
        assertEquals(0, mode());
        press(POUND);
        // The right soft key in the pause menu resumes play too.
        press(SOFT_RIGHT);
        assertEquals(0, mode());
        press(POUND);
        // Moving up from the first pause item wraps to the last one, which leads to the main menu.
        press(UP);
        press(SELECT);
        assertEquals(1, mode());
        assertEquals(1, scene());
        assertEquals(0, getInt(system, "requestedTrack"));
    }

    @Test
    public void continueBringsBackTheSavedGameOnMapZero() throws Exception {
        newGame();
        use(2);
        player().charge = 7;
        press(POUND);
        press(DOWN);
        // Pause item 1 saves and returns to play.
        press(SELECT);
        assertEquals(0, mode());
        press(POUND);
        press(UP);
        press(SELECT);
        assertEquals(1, scene());
        press(DOWN);
        press(SELECT);
        waitForPlay();
        assertEquals(0, engine.actors.mapId);
        // 256 is where use(2) left the runner when it saved.
        assertEquals(256, player().tileX);
        assertEquals(7, player().charge);
        assertEquals(2, player().targetTile);
        assertFalse(actor(2).pending);
    }

    @Test
    public void continueWithoutASaveStartsANewGame() throws Exception {
        toMainMenu();
        press(DOWN);
        press(SELECT);
        waitForPlay();
        // @Before deleted the "game" store, so Continue falls back to a new game.
        assertEquals(0, engine.actors.mapId);
        assertEquals(64, player().tileX);
    }

    @Test
    public void phonePauseReleasesTheKeyAndResumePlaysTheMapTrack() throws Exception {
        newGame();
        system.screen.renderer.keyPressed(K6);
        frames(200);
        assertEquals(1, player().collisionMode);
        system.setSound(true);
        system.playMusic(9);
        midlet.pauseApp();
        frames(600);
        // Pausing releases the held key, so the runner stops.
        assertEquals(0, player().speedX);
        assertEquals(12, system.screen.readKey());
        midlet.startApp();
        // Resume plays the map's track 4, not the track 9 played before the pause.
        assertEquals(4, getInt(system, "requestedTrack"));
    }
}
