/*
 * Each test restores a known table, plays a tower of n blocks worth 10 points each, and enters a
 * name, then checks the shown rows or the stored record.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class HighScoresTest {

	/**
	 * Scores run from 90 down to 5, so 20 lands fifth and 0 enters nowhere.
	 */
	static final String TABLE = "Ann@90/Bob*70~Cy^50(Di)30!Ed#10%Fay&5$::::::lv0";

	static MegacityMadness_N60 midlet;

	@BeforeClass
	public static void start() {
		midlet = Handset.start();
	}

	// Plays a tower of that many blocks and enters the score under the name.
	private static void enterScore(int blocks, String name) {
		SaveStorage.saveRecord(TABLE);
		Handset.playTower(blocks);
		Handset.key(53);
		Handset.waitFor(() -> midlet.display.getCurrent() == midlet.mainCanvas.nameForm);
		midlet.mainCanvas.nameField.setString(name);
		Handset.softKey("OK");
		Handset.waitFor(() -> midlet.display.getCurrent() == midlet.scoreForm);
		Handset.softKey("Cancel");
		Handset.waitFor(() -> midlet.display.getCurrent() == midlet.mainCanvas);
	}

	@Test
	public void aScoreTakesItsPlaceAndIsKept() {
		enterScore(2, "Zed");
		Handset.key(-2);
		Handset.key(53);
		assertEquals(14, MegacityMadness_N60.gameState);
		// Waiting on the fifth rank's line covers the repaint after the key.
		Handset.waitFor(() -> midlet.mainCanvas.textLines[6].equals("5. Zed - 20"));
		assertEquals("4. Di - 30", midlet.mainCanvas.textLines[5]);
		assertEquals("6. Ed - 10", midlet.mainCanvas.textLines[7]);

		SaveStorage.loaded = false;
		// The new row sits fifth, the old fifth moves to sixth, the old sixth is dropped and the
		// rest of the record is kept.
		assertEquals("Ann@90/Bob*70~Cy^50(Di)30!Zed#20%Ed&10$::::::lv0", SaveStorage.loadRecord());
		// 42 is the star key, which goes back to the main menu.
		Handset.key(42);
		assertEquals(2, MegacityMadness_N60.gameState);
	}

	@Test
	public void aScoreBelowTheTableLeavesItAsItWas() {
		// Zero blocks score 0, which is no better than the sixth score, 5.
		enterScore(0, "Zed");
		SaveStorage.loaded = false;
		assertEquals(TABLE, SaveStorage.loadRecord());
	}

	@Test
	public void aNameHoldingASeparatorReadsBack() {
		enterScore(2, "Zed#1");
		Handset.key(-2);
		Handset.key(53);
		Handset.waitFor(() -> midlet.mainCanvas.textLines[6].equals("5. Zed_1 - 20"));
		Handset.key(42);
	}
}
