/*
 * Starting lands on the main menu at 240 by 320, and selecting the sound item flips musicState to
 * 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameStartTest {

	@Test
	public void startShowsTheMainMenuAndSoundCanBeSwitchedOff() {
		MegacityMadness_N60 midlet = Handset.start();
		assertEquals(2, MegacityMadness_N60.gameState);
		assertEquals(240, midlet.screenWidth);
		assertEquals(320, midlet.bottomY);

		// Up wraps the cursor from 0 to 4, then to 3.
		Handset.key(-1);
		Handset.key(-1);
		Handset.key(53);
		assertEquals(1, midlet.musicState);
		assertEquals(2, MegacityMadness_N60.gameState);
	}
}
