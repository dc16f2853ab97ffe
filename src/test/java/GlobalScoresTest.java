/*
 * Opens Global Scores after two submissions and expects ten rows, highest first, with empty rows
 * marked, then Back to the main menu. A second pass gets the same board from a server that answers
 * in two halves.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class GlobalScoresTest {

	@Test
	public void theBoardListsTheScoresHighestFirst() throws Exception {
		ScoreServer.start(Handset.proxyToFreePort());
		Handset.fetch("scoresubmission.asp?game=MegacityMadness1&name=Ann&score=120");
		Handset.fetch("scoresubmission.asp?game=MegacityMadness1&name=Bob&score=340");
		MegacityMadness_N60 midlet = Handset.start();

		// Down twice reaches item 2, Global Scores, and 53 is the 5 key.
		Handset.key(-2);
		Handset.key(-2);
		Handset.key(53);
		GlobalScoresForm board = midlet.globalScoresForm;
		assertEquals(board, midlet.display.getCurrent());
		// Eleven items: one before the ten rows.
		Handset.waitFor(() -> board.size() == 11);
		assertEquals("1. Bob - 340\n", ((StringItem) board.get(1)).getText());
		assertEquals("2. Ann - 120\n", ((StringItem) board.get(2)).getText());
		assertEquals("No player played", ((StringItem) board.get(3)).getText());
		assertEquals("No player played", ((StringItem) board.get(10)).getText());

		Handset.softKey("Back");
		Handset.waitFor(() -> midlet.display.getCurrent() == midlet.mainCanvas);
		assertEquals(2, MegacityMadness_N60.gameState);

		// A board that comes in two parts is read whole
		String answer = Handset.fetch("globalhighscore.asp?game=MegacityMadness1&top=10");
		Handset.answerOnce(Handset.proxyToFreePort(), "HTTP/1.1 200 OK", answer);
		Handset.key(-2);
		Handset.key(-2);
		Handset.key(53);
		Handset.waitFor(() -> board.size() == 11);
		assertEquals("2. Ann - 120\n", ((StringItem) board.get(2)).getText());
		assertEquals("No player played", ((StringItem) board.get(10)).getText());
	}
}
