/*
 * Fetches the global top-ten scoreboard over HTTP and lists it on this form. It is driven by tick
 * calls: once tickCounter is nonzero it counts up, the wait message appears at count 1 and the
 * download runs at count 10, so the message is on screen before the blocking request. The city
 * index picks the game name in the request, and the body is read into responseText, split into a
 * name/score table and listed. A failure and the Back command both set gameState back to 2, show
 * the main canvas and empty the form.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

final class GlobalScoresForm extends Form implements CommandListener {

	HttpConnection connection;

	MegacityMadness_N60 game;

	private Alert errorAlert;

	private Command backCommand;

	private String scoreTable[][];

	private String responseText;

	/**
	 * Zero means idle. Tick only advances it after something has made it positive, and parseScores
	 * sets it back to 0 on success.
	 */
	int tickCounter;

	GlobalScoresForm(MegacityMadness_N60 midlet) {
		super("Global Scorecard");

		game = midlet;
		backCommand = new Command("Back", Command.BACK, 1);
		errorAlert = new Alert("Connection Error");
		errorAlert.setString("Couldn't retrieve data from the server.");
		errorAlert.setType(AlertType.ERROR);
		errorAlert.setTimeout(3000);
		setCommandListener(this);
	}

	public final void tick() {
		if (tickCounter == 10)
			fetchScores();
		if (tickCounter == 1)
			append("Please wait while retrieving online scores...");
		if (tickCounter > 0)
			tickCounter++;
	}

	private void fetchScores() {
		scoreTable = null;

		try {
			// Eleven rows: the parser moves to a new row after each score, so a trailing separator
			// after the tenth score lands in row 10 rather than out of bounds.
			scoreTable = new String[11][2];
			responseText = "";
			switch (game.mainCanvas.cityIndex) {
			case 0:
				connection = (HttpConnection) Connector
						.open("http://scores.example/backend/globalhighscore.asp?game=MegacityMadness1&series=N240_320&top=10");
				break;

			case 1:
				connection = (HttpConnection) Connector
						.open("http://scores.example/backend/globalhighscore.asp?game=MegacityMadness2&series=N240_320&top=10");
				break;
			}
			InputStream inputstream = connection.openInputStream();
			// getLength returns -1 when the server sends no length. That case, and a zero length,
			// use the else branch, which reads one byte at a time until end of stream.
			int length = (int) connection.getLength();
			if (connection.getResponseCode() != HttpConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode());
			if (length > 0) {
				byte bytes[] = new byte[length];
				new DataInputStream(inputstream).readFully(bytes);
				// Each byte is widened straight to a char, with no charset decoding.
				for (int j = 0; j < bytes.length; j++)
					responseText += (char) bytes[j];

			} else {
				int c;
				while ((c = inputstream.read()) != -1)
					responseText += (char) c;

			}
			inputstream.close();
			parseScores();
		} catch (Exception exception) {
			// Any failure, including a non-200 status, shows the error alert for three seconds,
			// after which the display moves to the main canvas.
			MegacityMadness_N60.gameState = 2;
			game.display.setCurrent(errorAlert, game.mainCanvas);
			while (size() > 0)
				delete(size() - 1);
			exception.printStackTrace();
		} finally {
			// Runs after both success and failure to release the connection.
			try {
				connection.close();
				connection = null;
				System.gc();
			} catch (Exception exception1) {
				exception1.printStackTrace();
			}
		}
	}

	// The response alternates name and score fields, separated by "~~"
	private void parseScores() {
		// i is the row, one per player; j is the column, 0 for name and 1 for score.
		try {
			int i = 0;
			int j = 0;
			// Removes the wait message appended at tick 1.
			delete(0);
			scoreTable[i][j] = "";
			for (int k = 0; k < responseText.length(); k++)
				if (responseText.charAt(k) == '~' && responseText.charAt(k + 1) == '~') {
					if (j == 1) {
						i++;
						j = 0;
					} else {
						j++;
					}
					scoreTable[i][j] = "";
					k++;
				} else {
					scoreTable[i][j] += responseText.charAt(k);
				}

			while (size() > 0)
				delete(size() - 1);
			append("Top 10 scores\n");
			// Only the first ten rows are shown, and an empty or literal "null" name prints No
			// player played.
			for (int l = 0; l < 10; l++)
				if (scoreTable[l][0].length() != 0
						&& !scoreTable[l][0].equals("null"))
					append("" + (l + 1) + ". " + scoreTable[l][0]
							+ " - " + scoreTable[l][1] + "\n");
				else if (scoreTable[l][0].length() == 0
						|| scoreTable[l][0].equals("null"))
					append("No player played");

			// With the counter back at zero, tick stops counting, so the fetch does not repeat.
			tickCounter = 0;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		// Back is added even when parsing threw, so the user can always leave the form.
		addCommand(backCommand);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			try {
				// Back closes any open connection, restores gameState 2 and the main canvas, and
				// empties the form so the next visit starts fresh.
				connection.close();
				connection = null;
				System.gc();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			MegacityMadness_N60.gameState = 2;
			game.display.setCurrent(game.mainCanvas);
			while (size() > 0)
				delete(size() - 1);
			removeCommand(backCommand);
		}
	}
}
