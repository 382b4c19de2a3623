/*
 * Checks the rules the game's behaviour rests on, mostly by calling engine methods directly on a
 * running game so that real map and table data is loaded. Actors placed by the helper probe
 * Actor.moveBy against walls, a ledge, the floor and a slope, and ActorManager.updateVisible's
 * window, ordering and removal. Other tests cover jump phases, enemy state timeouts, battle
 * damage, the pause menu's scene stack, a save round trip and Position's clamping and transitions.
 * Some need no game at all and build a ChoicePanel or AnimatedSprite on their own or read loaded
 * static tables.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the jobs rest on, each through the running game and its real data. */
public class RulesTest extends GameTestBase {

    /** A plain actor of the current map (kind 6, as the door) placed at x, y. */
    private Actor placed(int x, int y) {
        // The actor is added to the current map's actor list; moveMode 1 and COLL_SPRITE are the
        // settings the moveBy checks below run under.
        Actor a = engine.actors.createSprite(250, 6, 60, x, y);
        a.moveMode = 1;
        a.setCollisionMode(Actor.COLL_SPRITE);
        return a;
    }

    @Test
    public void moveByKeepsRemaindersStopsAtWallsStaysOnEdgesAndFalls() throws Exception {
        newGame();
        Actor a = placed(100, 319);
        // Movement is in 1/1024 pixel: 1500 is 1 pixel with 476 left; adding 600 makes 1076, one
        // more pixel with 52 left; taking 1100 makes -1048, one pixel back with -24 left, so the
        // remainder keeps its sign.
        a.moveBy(1500, 0);
        assertEquals(101, a.tileX);
        assertEquals(476, a.subX);
        a.moveBy(600, 0);
        assertEquals(102, a.tileX);
        assertEquals(52, a.subX);
        a.moveBy(-1100, 0);
        assertEquals(101, a.tileX);
        assertEquals(-24, a.subX);
        // the wall at column 34 begins at x 544
        a = placed(530, 319);
        // 30 pixels from x 530 would reach 560, but the wall starting at 544 holds the actor one
        // pixel short, at 543.
        a.moveBy(30 * 1024, 0);
        assertEquals(543, a.tileX);
        // the ledge at columns 10 to 12 ends at x 207: a walker stays, a standing actor falls
        a = placed(205, 303);
        // 205 plus 5 would be 210, past the ledge end at 207; with speedX 1 the move is refused
        // and subX cleared, while with speedX 0 the actor goes to COLL_FALLING, and 40 pixels down
        // it lands on the floor at 319.
        a.speedX = 1;
        a.moveBy(5 * 1024, 0);
        assertEquals(205, a.tileX);
        assertEquals(0, a.subX);
        a.speedX = 0;
        a.moveBy(5 * 1024, 0);
        assertEquals(Actor.COLL_FALLING, a.collisionMode);
        a.moveBy(0, 40 * 1024);
        assertEquals(319, a.tileY);
    }

    @Test
    public void moveByStepsUpASlope() throws Exception {
        newGame();
        use(3);
        waitForPlay();
        // column 52 of map 2 holds a slope rising to the right
        Actor a = placed(830, 207);
        // 10 pixels right from x 830 end at 840 with y lifted by 9.
        a.moveBy(10 * 1024, 0);
        assertEquals(840, a.tileX);
        assertEquals(207 - 9, a.tileY);
    }

    @Test
    public void updateVisibleKeepsTheWindowSortsAndReleasesTheDead() throws Exception {
        newGame();
        ActorManager m = engine.actors;
        // right is the first x beyond the window, which reaches 60 pixels past the screen's right
        // edge; inside sits at right - 1 and outside at right.
        int right = system.screen.stage.cameraX + GameCanvas.screenWidth + 60;
        Actor inside = placed(right - 1, 319);
        Actor outside = placed(right, 319);
        Actor behind = placed(right - 2, 319);
        // behind gets layer 0 and inside layer 3, so after sorting behind must come first in
        // movingSprites even though it was placed later.
        inside.renderLayer = 3;
        behind.renderLayer = 0;
        m.updateVisible();
        int iInside = -1, iBehind = -1;
        for (int i = 0; i < m.movingCount; i++) {
            assertTrue(m.movingSprites[i] != outside);
            if (m.movingSprites[i] == inside) {
                iInside = i;
            }
            if (m.movingSprites[i] == behind) {
                iBehind = i;
            }
        }
        assertTrue(iBehind >= 0 && iBehind < iInside);
        // After kill, the next updateVisible removes the actor from sprites entirely, not only
        // from the moving list.
        outside.kill();
        m.updateVisible();
        for (int i = 0; i < m.sprites.length; i++) {
            assertTrue(m.sprites[i] != outside);
        }
    }

    @Test
    public void jumpsRiseThenFallAndLandRunningOnlyWhenMoving() throws Exception {
        newGame();
        // Key 2 jumps straight up: mode 2 with speedY below -100, still mode 2 at 500 ms, mode 3
        // by 600 ms with speedY growing as it falls, and standing at 319 in mode 0 by 1300 ms.
        press(K2);
        assertEquals(2, player().collisionMode);
        assertTrue(player().speedY < -100);
        frames(500);
        assertEquals(2, player().collisionMode);
        frames(100);
        assertEquals(3, player().collisionMode);
        int fall = player().speedY;
        frames(100);
        assertTrue(player().speedY > fall);
        frames(600);
        assertEquals(0, player().collisionMode);
        assertEquals(319, player().tileY);
        // a jump to the right lands running
        press(K3);
        // The loops wait for the falling mode 3 to begin and then to end; the landing must give
        // mode 1, unlike the 0 after a straight jump.
        for (int i = 0; i < 100 && player().collisionMode != 3; i++) {
            frame(20);
        }
        while (player().collisionMode == 3) {
            frame(20);
        }
        assertEquals(1, player().collisionMode);
    }

    @Test
    public void enemyStatesTimeOutIntoTheirNextState() throws Exception {
        newGame();
        use(3);
        waitForPlay();
        Enemy enemy = (Enemy)actor(10);
        // State 5 lasts 2000 ms, still 5 after 1980 and 4 after 2020; 20 seconds later 4 has
        // become 3.
        enemy.setState(5);
        frames(1980);
        assertEquals(5, getInt(enemy, "state"));
        frames(40);
        assertEquals(4, getInt(enemy, "state"));
        frames(20000);
        assertEquals(3, getInt(enemy, "state"));
        enemy.setState(10);
        int t = 0;
        // State 10 is counted in 20 ms frames and must give way to 9 after 3000 to 6020 ms.
        for (; t < 7000 && getInt(enemy, "state") == 10; t += 20) {
            frame(20);
        }
        assertTrue(t >= 3000 && t <= 6020);
        assertEquals(9, getInt(enemy, "state"));
    }

    @Test
    public void damageIsCappedAndALossCountsFirst() throws Exception {
        newGame();
        use(3);
        waitForPlay();
        ItemList battle = (ItemList)get(engine.scene, "itemList");
        Enemy enemy = (Enemy)actor(10);
        // setState(8) makes the enemy the player's opponent, which lets applyDamage reach both
        // sides.
        enemy.setState(8);
        assertSame(enemy, player().opponent);
        // Positive amounts leave charge at 10 and hp at 9, and -20 each stops charge at 0; the
        // loss wins over the enemy's hit, so defeated is set, victory is not, and endTimer starts
        // at 1000.
        battle.applyDamage(5, 5);
        assertEquals(10, player().charge);
        assertEquals(9, enemy.hp);
        assertFalse(((Boolean)get(battle, "defeated")).booleanValue());
        battle.applyDamage(-20, -20);
        assertEquals(0, player().charge);
        assertTrue(((Boolean)get(battle, "defeated")).booleanValue());
        assertFalse(((Boolean)get(battle, "victory")).booleanValue());
        assertEquals(1000, getInt(battle, "endTimer"));
    }

    @Test
    public void panelPagesReturnToTheirExactStarts() throws Exception {
        // A 60 by 30 panel with font 1 holds 150 bytes of words, byte 19 and "end", enough for at
        // least three pages.
        ChoicePanel panel = new ChoicePanel();
        panel.font = system.screen.getFont(1);
        panel.setOrigin(0, 0);
        panel.setBoxSize(60, 30);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 30; i++) {
            text.append("word ");
        }
        text.append((char)19).append("end");
        panel.text = text.toString().getBytes();
        panel.reset();
        int[] starts = new int[20];
        int pages = 0;
        // Each pushPosition must move textPos forward; starts[0] stays 0, so popping in reverse
        // must land on every recorded start down to the very beginning.
        while (panel.hasMoreText()) {
            panel.pushPosition();
            starts[++pages] = getInt(panel, "textPos");
            assertTrue(starts[pages] > starts[pages - 1]);
        }
        assertTrue(pages >= 3);
        for (int p = pages - 1; p >= 0; p--) {
            panel.popPosition();
            assertEquals(starts[p], getInt(panel, "textPos"));
        }
        assertFalse(panel.hasSavedPosition());
        // a text that ends with a tag lays out without reading past its end
        panel.text = ("end /a" + (char)0).getBytes();
        panel.reset();
        assertFalse(panel.hasMoreText());
        assertEquals(1, getInt(panel, "link_no"));
    }

    @Test
    public void anAnimationPlayedAgainAfterItsSpriteIsMadeRuns() throws Exception {
        // A sprite made with null, played with animation 0 and ticked by exactly its first frame's
        // duration, must move on to frame 1.
        AnimatedSprite sprite = new AnimatedSprite(null);
        sprite.play(0, true);
        sprite.tick(AnimatedSprite.frameDurations[0]);
        assertEquals(1, getInt(sprite, "frameIndex"));
    }

    @Test
    public void scenesPushedFromThePauseMenuGoBackToIt() throws Exception {
        newGame();
        // From the pause menu, three DOWN moves and SELECT open help, scene 2; SOFT_LEFT returns
        // to the pause menu, scene 3, with entry 3 still selected, and three more DOWN moves reach
        // the entry that resumes play with an empty scene stack.
        press(POUND);
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        press(SELECT);
        assertEquals(2, scene());
        press(SOFT_LEFT);
        assertEquals(3, scene());
        assertEquals(3, getInt(engine.scene, "selectedIndex"));
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(SELECT);
        assertEquals(0, mode());
        assertEquals(0, getInt(engine.scene, "stackDepth"));
    }

    @Test
    public void stateRoundTripsThroughWriteStateAndRestoreState() throws Exception {
        newGame();
        use(2);
        Actor door = actor(2);
        // targetTile 200 checks that a value of 128 or more survives the buffer, and returnMapId
        // -1 that the return column and row come back as -1 too.
        player().targetTile = 200;
        player().returnMapId = -1;
        player().charge = 6;
        player().setTier(4);
        byte[] buffer = new byte[GameEngine.saveBuffer.length];
        engine.writeState(buffer, 0);
        // A fresh Board replaces engine.level so only the buffer carries the values back; the
        // reload makes a new door actor that keeps its x, pending false and animation 60.
        engine.level = new Board(engine.actors);
        engine.restoreState(buffer, 0);
        waitForPlay();
        Board b = player();
        assertEquals(6, b.charge);
        assertEquals(10, b.maxCharge);
        assertEquals(200, b.targetTile);
        assertEquals(-1, b.returnMapId);
        assertEquals(-1, b.returnCol);
        assertEquals(-1, b.returnRow);
        assertEquals(2, b.attackPower);
        assertEquals(256, b.tileX);
        Actor restored = actor(2);
        assertTrue(restored != door);
        assertFalse(restored.pending);
        assertEquals(door.tileX, restored.tileX);
        assertEquals(60, restored.sprite.currentAnim);
    }

    @Test
    public void loaderReadsSignedShortsAndLeavesEmptyRowsNull() throws Exception {
        // The loaded tables read their shorts as signed, as the negative entries show, and a row
        // with no data stays null, as sceneResources[0] does.
        assertEquals(-1, ItemList.spawnTable[0][5]);
        assertEquals(-2, ItemList.spawnTable[0][7]);
        assertEquals(-3, ItemList.spawnTable[1][6]);
        assertEquals(3000, ItemList.levelTable[0][0]);
        assertNull(GameScene.sceneResources[0]);
        assertEquals(-13, GameScene.sceneActions[0][0]);
        assertEquals(0x102040, GameScene.sceneMenus[1][0]);
        assertEquals(114, AnimatedSprite.allFrames.length);
    }

    @Test
    public void cameraClampsToTheMapAndMovesLinearlyInTransitions() throws Exception {
        newGame();
        Position camera = system.screen.stage;
        // The clamps show a map of 640 by 384 pixels and a view of 176 by 208, so cameraX stays
        // within 0 to 464 and cameraY within 0 to 176.
        camera.setPosition(-50, 1000);
        assertEquals(0, camera.cameraX);
        assertEquals(384 - 208, camera.cameraY);
        camera.setPosition(1000, -5);
        assertEquals(640 - 176, camera.cameraX);
        assertEquals(0, camera.cameraY);
        camera.setPosition(100, 100);
        // Over the 1000 ms transition x moves linearly, 200 at half time and 300 at the end, then
        // stays at 300 on a further update, while y stays 100 and following stays off throughout.
        camera.startTransition(388, 188, 1000, true, false, true);
        assertFalse(camera.followingTarget);
        camera.update(500);
        assertEquals(200, camera.cameraX);
        assertEquals(100, camera.cameraY);
        camera.update(500);
        assertEquals(300, camera.cameraX);
        camera.update(500);
        assertEquals(300, camera.cameraX);
        assertFalse(camera.followingTarget);
    }
}
