/*
 * Checks that level 0 and the hill loaded through enterStage(0, 1) each bring their own map size,
 * trigger and object counts, blocking and level texts. It also checks that the shared lines loaded
 * at startup stay in messages after the level's lines are read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The data files load through loadLevel and loadTexts as the game calls them.
public class DataTest {
    @Test
    public void eachLevelLoadsItsMapTriggersObjectsAndTexts() {
        Game.start();
        // The game thread is stopped so that enterStage is not racing its frames.
        GameScreen screen = Game.stop();
        assertEquals(16, GameScreen.mapCols);
        assertEquals(12, GameScreen.mapRows);
        assertEquals(20, GameScreen.entryCount2);
        assertEquals(31, GameScreen.objectCount);
        assertTrue(screen.isBlocked(0, 0));
        assertTrue(!screen.isBlocked(24, 24));
        assertTrue(GameScreen.messages[10].startsWith("村长"));

        screen.enterStage(0, 1);
        assertEquals(16, GameScreen.mapCols);
        assertEquals(28, GameScreen.mapRows);
        assertEquals(14, GameScreen.entryCount2);
        assertEquals(17, GameScreen.objectCount);
        assertEquals(2 * 24, GameScreen.playerX);
        assertEquals(24, GameScreen.playerY);
        assertTrue(GameScreen.messages[10].startsWith("这里"));
    }

    @Test
    public void theSharedTextsStayLoaded() {
        Game.start();
        for (int i = 180; i <= 192; i++) {
            assertNotNull(GameScreen.messages[i]);
        }
        assertEquals("金创药", GameScreen.splitLine(GameScreen.messages[GameScreen.itemIds[0]], 1));
        assertEquals("连击", GameScreen.splitLine(GameScreen.messages[GameScreen.menuTextIds[1]], 1));
        assertEquals("山贼", GameScreen.messages[GameScreen.codes[5]]);
        assertNotNull(GameScreen.messages[250]);
    }
}
