/*
 * A block 5 pixels off the guide still stacks but adds 10 to missedTotal. A drop at x 0 misses and
 * ends the game in state 17 with 10 points.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TowerTest {

	@Test
	public void aBlockOffTheGuideCostsAccuracyAndAMissEndsTheGame() {
		MegacityMadness_N60 midlet = Handset.start();
		BuildGameCanvas game = Handset.startTower();
		assertEquals(1, midlet.mainCanvas.cityIndex);

		Handset.dropAt(game, () -> game.blockXs[0] + game.guideSpan / 2 + 5);
		assertEquals(1, game.stackIndex[0]);
		assertEquals(10, game.missedTotal);

		Handset.waitFor(() -> game.dropState == 1);
		Handset.dropAt(game, () -> 0);
		Handset.waitFor(() -> midlet.display.getCurrent() == midlet.mainCanvas);
		assertEquals(17, MegacityMadness_N60.gameState);
		assertEquals(10, game.totalScore);
	}
}
