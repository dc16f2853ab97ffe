/*
 * Plays a two-block tower, fills the name form and submits through the score form, then checks the
 * server row and the profile read back from storage.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScoreSubmissionTest {

	@Test
	public void theScoreGoesToTheServerAndTheProfileIsKept() throws Exception {
		ScoreServer.start(Handset.proxyToFreePort());
		MegacityMadness_N60 midlet = Handset.start();
		Handset.playTower(2);

		Handset.key(53);
		MainCanvas menu = midlet.mainCanvas;
		Handset.waitFor(() -> midlet.display.getCurrent() == menu.nameForm);
		// The email field is filled from the profile, here "0" on a fresh start.
		assertEquals("0", menu.emailField.getString());
		menu.nameField.setString("Ann Lee");
		menu.emailField.setString("ann@example.org");
		menu.countryField.setString("Chile");
		Handset.softKey("OK");
		Handset.waitFor(() -> midlet.display.getCurrent() == midlet.scoreForm);
		assertEquals(11, MegacityMadness_N60.gameState);

		Handset.softKey("OK");
		Handset.waitFor(() -> midlet.display.getCurrent() == menu);
		assertEquals(2, MegacityMadness_N60.gameState);
		// The space in the name comes back as an underscore, and two blocks score 20.
		assertEquals("Ann_Lee~~20", Handset.fetch("globalhighscore.asp?game=MegacityMadness2&top=1"));

		PlayerProfile.profileLoaded = false;
		PlayerProfile stored = new PlayerProfile(midlet);
		stored.parseProfile(PlayerProfile.loadProfile());
		assertEquals("ann@example.org", stored.email);
		assertEquals("Chile", stored.country);
	}
}
