/*
 * Checks the game canvas keys after one tower block: # freezes and restarts the tick, 0 flips
 * screenState between 2 and 0, and * opens the in-game menu. There, Resume keeps placed blocks and
 * reloads images, and Main Menu leaves play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InGameKeysTest {

	@Test
	public void pauseCityViewAndTheInGameMenu() throws InterruptedException {
		MegacityMadness_N60 midlet = Handset.start();
		BuildGameCanvas game = Handset.startTower();
		Handset.dropAt(game, () -> game.blockXs[0] + game.guideSpan / 2);
		assertEquals(1, game.placedA[1]);

		Handset.key(35);
		int tick = game.tick;
		Thread.sleep(300);
		assertEquals(tick, game.tick);
		Handset.key(35);
		Handset.waitFor(() -> game.tick > tick);

		Handset.key(48);
		assertEquals(2, game.screenState);
		Handset.key(48);
		assertEquals(0, game.screenState);

		// Set on the event thread so the resume check sees a change made before pausing.
		Handset.run(() -> game.placedA[7] = 1);
		Handset.key(42);
		Handset.waitFor(() -> midlet.display.getCurrent() == midlet.mainCanvas);
		assertEquals(15, MegacityMadness_N60.gameState);
		assertNull(game.blockImagesA);
		Handset.key(53);
		Handset.waitFor(() -> midlet.display.getCurrent() == game);
		assertEquals(1, game.placedA[1]);
		assertEquals(1, game.placedA[7]);
		assertTrue(game.blockImagesA != null);

		Handset.key(42);
		Handset.waitFor(() -> midlet.display.getCurrent() == midlet.mainCanvas);
		// Down moves to Main Menu on the two-item menu.
		Handset.key(-2);
		Handset.key(53);
		assertEquals(2, MegacityMadness_N60.gameState);
		assertEquals(midlet.mainCanvas, midlet.display.getCurrent());
	}
}
