/*
 * With every nextInt returning 1, starting a game gives weather kind 1 and all 19 rain lengths of
 * 194.
 */
import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

public class SnowTest {

	@Test
	public void aSnowSpellsLongestPathsFitTheirArrays() {
		MegacityMadness_N60 midlet = Handset.start();
		BuildGameCanvas game = midlet.buildCanvas;
		game.random = new Random() {
			public int nextInt() {
				return 1;
			}
		};
		Handset.key(53);
		assertEquals(1, game.weatherKind);
		for (int i = 0; i < 19; i++)
			assertEquals(194, game.rainLengths[i]);
	}
}
