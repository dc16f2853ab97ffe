/*
 * Shows a player's score summary and sends it to an online score service over HTTP. showSummary
 * fills the form and adds OK. Pressing OK or Try Again starts submitCountdown, and tick, called on
 * each timer run, counts it up and sends the request at 10, so the wait message shows before the
 * blocking call. Success clears the form and returns to the main canvas with gameState 2; failure
 * swaps OK for Try Again and shows a failure message. Cancel returns to the main canvas at any
 * time.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

final class ScoreSubmitForm extends Form implements CommandListener {

	HttpConnection connection;

	MegacityMadness_N60 game;

	Command okCommand;

	Command retryCommand;

	Command cancelCommand;

	String playerName;

	int score;

	/**
	 * Zero means idle. Any positive value counts up each tick, and submitScore runs only when it
	 * equals exactly 10.
	 */
	int submitCountdown;

	/**
	 * Counts OK and Try Again presses since the last reset; only the first press starts a
	 * countdown, so repeated presses send nothing extra.
	 */
	int pressCount;

	ScoreSubmitForm(MegacityMadness_N60 midlet) {
		super("Submit Points");

		game = midlet;
		okCommand = new Command("OK", Command.SCREEN, 1);
		retryCommand = new Command("Try Again", Command.SCREEN, 1);
		cancelCommand = new Command("Cancel", Command.CANCEL, 1);

		addCommand(cancelCommand);
		setCommandListener(this);
	}

	// Once started, the countdown triggers the submission on its tenth tick
	public final void tick() {
		if (submitCountdown > 0)
			submitCountdown++;

		if (submitCountdown == 10)
			submitScore();
	}

	private void submitScore() {
		try {
			switch (game.mainCanvas.cityIndex) {
			case 0:
				// Spaces in the name become underscores, and the city index picks the game name.
				connection = (HttpConnection) Connector
						.open("http://scores.example/backend/scoresubmission.asp?game=MegacityMadness1&name="
								+ playerName.replace(
								' ', '_') + "&score=" + score + "&series=N240_320"
								+ "&email=" + game.profile.email + "&country="
								+ game.profile.country + "&UID="
								+ SaveStorage.store);
				break;

			case 1:
				connection = (HttpConnection) Connector
						.open("http://scores.example/backend/scoresubmission.asp?game=MegacityMadness2&name="
								+ playerName.replace(
								' ', '_') + "&score=" + score + "&series=N240_320"
								+ "&email=" + game.profile.email + "&country="
								+ game.profile.country + "&UID="
								+ SaveStorage.store);
				break;
			}
			// Reading the response code sends the request, and any status other than 200 goes to
			// the failure path.
			if (connection.getResponseCode() != HttpConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode());
			while (size() > 0)
				delete(size() - 1);
			removeCommand(okCommand);
			removeCommand(retryCommand);
			MegacityMadness_N60.gameState = 2;
			game.display.setCurrent(game.mainCanvas);
		} catch (Exception ex) {
			ex.printStackTrace();
			removeCommand(okCommand);
			addCommand(retryCommand);
			while (size() >= 1)
				delete(size() - 1);
			// Resetting lets the next Try Again press start a new countdown.
			pressCount = 0;
			append("Connection Failed\n");
		} finally {
			try {
				connection.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == cancelCommand) {
			while (size() > 0)
				delete(size() - 1);
			removeCommand(okCommand);
			removeCommand(retryCommand);
			MegacityMadness_N60.gameState = 2;
			game.display.setCurrent(game.mainCanvas);
			pressCount = 0;
			return;
		}
		if (c == okCommand) {
			pressCount++;
			if (pressCount == 1) {
				submitCountdown = 1;
				append("Submiting your score please wait...");
			}
		} else if (c == retryCommand) {
			pressCount++;
			if (pressCount == 1) {
				submitCountdown = 1;
				while (size() > 1)
					delete(size() - 1);
				append("Submiting your score please wait...");
			}
		}
	}

	public final void showSummary(int pts, String name) {
		score = pts;
		submitCountdown = 0;
		pressCount = 0;
		// Both counters are reset above, so a new submission needs a fresh OK press.
		playerName = new String(name);
		append("Name: " + name + "\n" + "Email: " + game.profile.email + "\n"
				+ "Country: " + game.profile.country + "\n" + "Score: " + score
				+ "\n");
		addCommand(okCommand);
	}
}
