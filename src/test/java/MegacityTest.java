/*
 * Plays Megacity from the Play item: a block dropped over its own column stacks, and one dropped a
 * column width off does not. Every column full ends the city, after which 5 opens stage 2 with
 * seven columns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MegacityTest {

	// The x of the middle of a column, as the game lays the columns out.
	private static int middleOf(BuildGameCanvas game, int column) {
		// Columns start at blockStartX less the scroll, one pixel apart: widths 30 and 40 put
		// column 1's middle 31 + 20 past the start.
		int x = game.blockStartX - game.scrollX;
		for (int i = 0; i < column; i++)
			x += game.blockWidths[game.columnOrder[i]] + 1;
		return x + game.blockWidths[game.columnOrder[column]] / 2;
	}

	@Test
	public void blocksStackOnTheirColumnAndAFinishedCityLeadsToTheNextStage() {
		MegacityMadness_N60 midlet = Handset.start();
		BuildGameCanvas game = midlet.buildCanvas;
		Handset.key(53);
		Handset.waitFor(() -> game.screenState == 0 && game.dropState > 0);

		// dropState minus one is the column the hanging block belongs to.
		int column = game.dropState - 1;
		Handset.dropAt(game, () -> middleOf(game, column));
		assertEquals(1, game.stackIndex[column]);
		assertEquals(1, game.blockTotal);

		Handset.waitFor(() -> game.dropState > 0);
		int wide = game.dropState - 1;
		Handset.dropAt(game, () -> middleOf(game, wide) + game.blockWidths[game.columnOrder[wide]]);
		Handset.waitFor(() -> game.feedbackState == 2);
		assertEquals(wide == column ? 1 : 0, game.stackIndex[wide]);
		assertEquals(1, game.blockTotal);

		Handset.run(() -> {
			// Each column is set one short of its full count, and the test then waits for the
			// finished-city screen.
			for (int i = 0; i < game.stackIndex.length; i++)
				game.stackIndex[i] = game.stackCounts[game.columnOrder[i]] - 1;
		});
		Handset.waitFor(() -> game.screenState == 1);
		assertEquals(1, game.cityCount);

		Handset.key(53);
		assertEquals(2, game.stage);
		assertEquals(2, game.screenState);
		assertEquals(7, game.columnOrder.length);
		assertEquals(game.stackCountsLevel2[game.columnOrder[0]], game.blockImagesA.length);
		assertNull(game.blockImagesH);
	}
}
