/*
 * With the proxy on a port nothing listens to, Global Scores shows an alert, the menu stays in
 * state 2, and a score submission reports Connection Failed. A 500 answer fails the same way and
 * its connection is closed. Once a server runs, Try Again sends the score and returns to the main
 * menu.
 */
import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class ScoreServerDownTest {

	@Test
	public void withNoServerTheFormsSayTheConnectionFailed() throws Exception {
		int port = Handset.proxyToFreePort();
		MegacityMadness_N60 midlet = Handset.start();

		Handset.key(-2);
		Handset.key(-2);
		Handset.key(53);
		Handset.waitFor(() -> midlet.display.getCurrent() instanceof Alert);
		assertEquals(2, MegacityMadness_N60.gameState);
		Handset.waitFor(() -> midlet.display.getCurrent() == midlet.mainCanvas);

		// One block scores 10, the score later read back from the server.
		Handset.playTower(1);
		Handset.key(53);
		Handset.waitFor(() -> midlet.display.getCurrent() == midlet.mainCanvas.nameForm);
		midlet.mainCanvas.nameField.setString("Ann");
		Handset.softKey("OK");
		Handset.waitFor(() -> midlet.display.getCurrent() == midlet.scoreForm);
		Handset.softKey("OK");
		Handset.waitFor(() -> midlet.scoreForm.size() == 1
				&& ((StringItem) midlet.scoreForm.get(0)).getText().equals("Connection Failed\n"));

		// A server fault is no success either, and the connection is closed
		AtomicBoolean closed = Handset.answerOnce(port, "HTTP/1.1 500 Internal Server Error", "fault");
		Handset.softKey("Try Again");
		Handset.waitFor(closed::get);
		assertEquals(midlet.scoreForm, midlet.display.getCurrent());
		assertEquals("Connection Failed\n", ((StringItem) midlet.scoreForm.get(0)).getText());

		ScoreServer.start(port);
		Handset.softKey("Try Again");
		Handset.waitFor(() -> midlet.display.getCurrent() == midlet.mainCanvas);
		// Tower scores go under MegacityMadness2, each row read as name~~score.
		assertEquals("Ann~~10", Handset.fetch("globalhighscore.asp?game=MegacityMadness2&top=1"));
	}
}
