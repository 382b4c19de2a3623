/*
 * Drives battles through GameTestBase's frame loop after the portal of id 3 has loaded the next
 * map. Helpers stand the runner in place until the enemy of id 10 reaches state 4, press 5 so the
 * runner spins, and wait until engine mode 1 and scene 11 hold together. During a battle, playable
 * notes are found among the battle stage's moving actors and each is answered with the key its
 * kind maps to. The tests then check what winning, wrong keys and both guardians do to enemy state
 * and hp, the runner's charge and maxCharge, and the map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 8 to 10: enemies that see, chase and catch; battles from the dance tile; the guardian. */
public class BattleTest extends GameTestBase {

    /**
     * Enemy keeps its state in a private int, read by GameTestBase.getInt, which also searches
     * superclasses; the tests only compare it with plain numbers.
     */
    private int state(Actor enemy) throws Exception {
        return getInt(enemy, "state");
    }

    /**
     * Read afresh from engine.scene on each call, so it follows whatever scene is current.
     */
    private ItemList battle() throws Exception {
        return (ItemList)get(engine.scene, "itemList");
    }

    /**
     * Both checks are needed: mode 1 also holds for menu scenes such as the pause menu (scene 3),
     * so scene 11 is what marks the battle.
     */
    private boolean inBattle() throws Exception {
        return mode() == 1 && scene() == 11;
    }

    /**
     * newGame leaves the runner on map 0; using the actor of id 3 there and waiting for play loads
     * the map that holds the enemy of id 10.
     */
    private void toMapTwo() throws Exception {
        newGame();
        use(3);
        waitForPlay();
    }

    /** Stands on the dance tile (column 18) while the enemy chases, spins, and waits for the battle. */
    private Enemy danceWithTheFirstEnemy() throws Exception {
        Enemy enemy = (Enemy)actor(10);
        runTo(296);
        assertEquals(9, player().lastTile);
        // Each wait is bounded (here 200 frames of 20 ms, 4 seconds), so an enemy that never
        // reaches state 4 makes the asserts fail instead of hanging the test.
        for (int i = 0; i < 200 && state(enemy) != 4; i++) {
            frame(20);
        }
        // press runs two frames, after which the runner must already be spinning.
        press(K5);
        assertTrue(player().isSpinning);
        // Up to 500 frames, 10 seconds, for the battle scene to take over.
        for (int i = 0; i < 500 && !inBattle(); i++) {
            frame(20);
        }
        assertTrue(inBattle());
        return enemy;
    }

    /** The live note that a key can hit while the wave still takes a key, or null. */
    private Hopper noteToPlay() throws Exception {
        Hopper note = liveNote();
        // spawnBlocked is read on each call; while it is set, null comes back even when a live
        // note exists.
        return ((Boolean)get(battle(), "spawnBlocked")).booleanValue() ? null : note;
    }

    /** The live note that a key can hit, or null. */
    private Hopper liveNote() throws Exception {
        ActorManager stage = (ActorManager)get(battle(), "battleMap");
        // Only the first movingCount slots of movingSprites are live; the first actor of kind 3
        // that is neither finished nor dead, in array order, is the note.
        for (int i = 0; i < stage.movingCount; i++) {
            Actor a = stage.movingSprites[i];
            if (a.kind == 3 && !((Hopper)a).finished && !a.dead) {
                return (Hopper)a;
            }
        }
        return null;
    }

    private int keyOf(int noteKind) {
        // Digit key codes of Canvas are consecutive, so a note kind whose enemyTypes row starts
        // with 2 maps to K1 + 2, which is K3.
        return K1 + ItemList.enemyTypes[noteKind][0];
    }

    /** Waits for each wave's note and hits it until the battle is over. */
    private void winBattle() throws Exception {
        // Each pass either presses the key (two frames) or waits one frame; the 2000-pass bound
        // keeps the loop finite, and the assert after it fails if the battle still runs.
        for (int i = 0; i < 2000 && inBattle(); i++) {
            Hopper note = noteToPlay();
            if (note != null) {
                press(keyOf(note.noteKind));
            } else {
                frame(20);
            }
        }
        assertFalse(inBattle());
    }

    @Test
    public void anEnemySeesChasesAndCatchesThePlayer() throws Exception {
        toMapTwo();
        Enemy enemy = (Enemy)actor(10);
        assertEquals(3, state(enemy));
        // keyPressed without keyReleased keeps 6 held across frames, so the runner keeps moving
        // right until the enemy turns to state 5 or 300 frames pass.
        system.screen.renderer.keyPressed(K6);
        for (int i = 0; i < 300 && state(enemy) != 5; i++) {
            frame(20);
        }
        system.screen.renderer.keyReleased(K6);
        assertEquals(5, state(enemy));
        assertEquals(1, enemy.depth);
        // 2000 ms after state 5 the enemy must be in state 4, and 500 ms later its tileX must be
        // smaller, so it moves left.
        frames(2000);
        assertEquals(4, state(enemy));
        int x = enemy.tileX;
        frames(500);
        assertTrue(enemy.tileX < x);
        for (int i = 0; i < 500 && state(enemy) != 7; i++) {
            frame(20);
        }
        assertEquals(7, state(enemy));
        assertFalse(player().visible);
        // State 7 comes with the runner hidden; two waits for play with 2000 ms between them bring
        // the game back to map 0, with the runner visible at x 64, where newGame starts it.
        waitForPlay();
        frames(2000);
        waitForPlay();
        assertEquals(0, engine.actors.mapId);
        assertTrue(player().visible);
        assertEquals(64, player().tileX);
    }

    @Test
    public void hittingNotesWinsTheBattleAndTheEnemyRests() throws Exception {
        toMapTwo();
        Enemy enemy = danceWithTheFirstEnemy();
        assertSame(enemy, player().opponent);
        assertEquals(9, enemy.hp);
        // 3000 ms lets the first wave appear; liveNote is used here directly, so spawnBlocked is
        // not consulted for this first hit.
        frames(3000);
        Hopper note = liveNote();
        press(keyOf(note.noteKind));
        assertEquals(6, enemy.hp);
        assertTrue(note.finished);
        winBattle();
        assertEquals(0, mode());
        assertEquals(10, state(enemy));
        assertTrue(player().visible);
        // After the win the enemy keeps a lowered hp of 4 rather than its starting 9, and 1200 ms
        // later the runner's lockTimer must have run down to 0.
        assertEquals(4, enemy.hp);
        frames(1200);
        assertEquals(0, player().lockTimer);
    }

    @Test
    public void wrongKeysLoseTheBattleAndTheEnemyCatchesThePlayer() throws Exception {
        toMapTwo();
        Enemy enemy = danceWithTheFirstEnemy();
        frames(3000);
        int charge = player().charge;
        for (int i = 0; i < 2000 && inBattle(); i++) {
            Hopper note = noteToPlay();
            if (note != null) {
                // a key of this battle whose note is not showing
                int kind = ItemList.levelTable[0][5] == note.noteKind ? ItemList.levelTable[0][6] : ItemList.levelTable[0][5];
                press(keyOf(kind));
                // Every wrong key must cut charge by at least 2 from the value after the previous
                // miss.
                assertTrue(player().charge <= charge - 2);
                charge = player().charge;
            } else {
                frame(20);
            }
        }
        // No hit landed, so hp is still 9; after the enemy's state 7 and the return to map 0,
        // charge is back at 10.
        assertEquals(9, enemy.hp);
        assertEquals(7, state(enemy));
        frames(2000);
        waitForPlay();
        assertEquals(0, engine.actors.mapId);
        assertEquals(10, player().charge);
    }

    @Test
    public void winningAgainstBothGuardiansLevelsThePlayerUp() throws Exception {
        newGame();
        use(2);
        use(3);
        waitForPlay();
        int[] gates = {2, 3};
        // The gates of id 2 and 3 are done in turn; each must be resting when used, and pressing 5
        // then takes the runner to map 12, where the actor of id 2 is the guardian in state 15.
        for (int g = 0; g < gates.length; g++) {
            Walker gate = (Walker)actor(gates[g]);
            use(gates[g]);
            assertTrue(((Boolean)get(gate, "resting")).booleanValue());
            press(K5);
            waitForPlay();
            assertEquals(12, engine.actors.mapId);
            Enemy guardian = (Enemy)actor(2);
            assertEquals(15, state(guardian));
            // Using the guardian moves it to state 11, and the battle that follows requests track
            // 2 with the guardian at hp 10.
            use(2);
            assertEquals(11, state(guardian));
            for (int i = 0; i < 500 && !inBattle(); i++) {
                frame(20);
            }
            assertEquals(2, getInt(system, "requestedTrack"));
            assertEquals(10, guardian.hp);
            frames(3000);
            winBattle();
            assertEquals(16, state(guardian));
            // Each guardian win raises maxCharge: 10 after the first, 12 after the second.
            assertEquals(g == 0 ? 10 : 12, player().maxCharge);
            frames(1200);
            // Only after the first guardian does the runner use actor 1 to return to map 2, where
            // the second gate stands.
            if (g == 0) {
                use(1);
                waitForPlay();
                assertEquals(2, engine.actors.mapId);
            }
        }
        // the walker beyond the guardian opens the ending, whose soft key leads to the main menu
        use(3);
        assertEquals(13, scene());
        press(SOFT_LEFT);
        assertEquals(1, scene());
    }
}
