/*
 * Draws and drives the text screens shown outside play: main menu (2), local high scores (14),
 * in-game menu (15) and game over (17), chosen by the midlet's shared static gameState. paint
 * rebuilds textLines from the current fields on every repaint. keyPressed moves the cursor or
 * switches gameState, the current Displayable and the game canvas. Local high scores live in the
 * SaveStorage record, parsed by loadHighScores and rewritten by addHighScore. Submitting a score
 * runs from game over to the name form, then commandAction, then the score form.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

final class MainCanvas extends FullCanvas implements CommandListener {

	MegacityMadness_N60 midlet;

	int cityIndex;

	int screenState;

	/**
	 * Cursor row: 0 to 4 on the main menu, 0 or 1 on the in-game menu, and set back to 0 whenever
	 * this canvas is shown.
	 */
	int menuIndex;

	String[] textLines;

	Image backButtonImage;

	Form nameForm;

	TextField nameField;

	TextField emailField;

	TextField countryField;

	Command okCommand;

	/**
	 * Twelve distinct characters, the i-th ending the i-th field of the score record (name, score,
	 * name, score and so on).
	 */
	static final String SEPARATORS = "@/*~^()!#%&$";

	String[] highNames = new String[6];

	int[] highScores = new int[6];

	/**
	 * Whatever follows the twelfth separator, written back unchanged after the table.
	 */
	String recordRest;

	MainCanvas(MegacityMadness_N60 midlet) {
		this.midlet = midlet;
		try {
			backButtonImage = Image.createImage("/back.png");
		} catch (Exception e) {
			System.out.println("Error in image loading" + e);
		}
	}

	static void runGc() {
		System.gc();
	}

	final void advanceFrame() {
		repaint();
	}

	final void drawPagedText(Graphics g, String[] lines, int x, int y) {
		// Line i is drawn at y plus i font heights, so with a 15-pixel font the third line lands
		// at y + 30.
		for (int i = 0; i < lines.length; i++)
			TextRenderer.drawText(g, lines[i], x, y + i * TextRenderer.font.getHeight(), 0);
	}

	protected final void showNotify() {
		screenState = 0;
		menuIndex = 0;
		// A pending nextScreen, when non-zero, replaces gameState once and is then cleared.
		if (MegacityMadness_N60.nextScreen != 0) {
			MegacityMadness_N60.gameState = MegacityMadness_N60.nextScreen;
			MegacityMadness_N60.nextScreen = 0;
		}
		midlet.buildCanvas.unloadImages();
	}

	private String menuLine(int item, String text) {
		return (menuIndex == item ? "> " : "   ") + text;
	}

	protected final void paint(Graphics g) {
		g.setColor(91, 184, 255);
		g.fillRect(0, 0, getWidth(), getHeight());
		switch (MegacityMadness_N60.gameState) {
		case 2:
			textLines = new String[] { "MEGACITY MADNESS", "",
					"<  " + (cityIndex == 0 ? "Megacity" : "Tower") + "  >", "",
					menuLine(0, "Play"),
					menuLine(1, "High Scores"),
					menuLine(2, "Global Scores"),
					menuLine(3, midlet.musicState == 0 ? "Sound On" : "Sound Off"),
					menuLine(4, "Exit") };
			break;
		case 14:
			textLines = new String[] { "HIGH SCORES", "", "", "", "", "", "", "", "*: Main Menu" };
			for (int i = 0; i < 6; i++)
				textLines[i + 2] = (i + 1) + ". " + highNames[i] + " - " + highScores[i];
			g.drawImage(backButtonImage, getWidth() / 2, getHeight() - 4, Graphics.BOTTOM | Graphics.HCENTER);
			break;
		case 15:
			textLines = new String[] { "MENU", "", menuLine(0, "Resume"), menuLine(1, "Main Menu") };
			break;
		case 17:
			textLines = new String[] { "GAME OVER", "", "Score: " + midlet.buildCanvas.totalScore, "",
					"5: Submit Score", "*: Main Menu" };
			break;
		default:
			return;
		}
		drawPagedText(g, textLines, 20, 20);
	}

	/**
	 * Each negative code is handled together with the number key it mirrors, and -6 and -7 are
	 * handled like the star key.
	 */
	protected final void keyPressed(int keyCode) {
		switch (MegacityMadness_N60.gameState) {
		case 2:
			switch (keyCode) {
			case -3:
			case KEY_NUM4:
			case -4:
			case KEY_NUM6:
				cityIndex = 1 - cityIndex;
				break;
			case -1:
			case KEY_NUM2:
				// Adding 4 mod 5 steps up with wrap-around, so from 0 the cursor goes to 4.
				menuIndex = (menuIndex + 4) % 5;
				break;
			case -2:
			case KEY_NUM8:
				menuIndex = (menuIndex + 1) % 5;
				break;
			case -5:
			case KEY_NUM5:
				switch (menuIndex) {
				case 0:
					startGame();
					break;
				case 1:
					loadHighScores();
					MegacityMadness_N60.gameState = 14;
					break;
				case 2:
					MegacityMadness_N60.gameState = 12;
					midlet.globalScoresForm.tickCounter = 1;
					midlet.display.setCurrent(midlet.globalScoresForm);
					return;
				case 3:
					midlet.musicState = 1 - midlet.musicState;
					if (midlet.musicState == 1) {
						// Exceptions from stopping are swallowed, including the one a player that
						// failed to load would raise.
						try {
							midlet.player.stop();
						} catch (Exception e) {
						}
					}
					break;
				case 4:
					midlet.destroyApp(true);
					midlet.notifyDestroyed();
					return;
				}
				break;
			}
			break;
		case 15:
			switch (keyCode) {
			case -1:
			case KEY_NUM2:
			case -2:
			case KEY_NUM8:
				menuIndex = 1 - menuIndex;
				break;
			case -5:
			case KEY_NUM5:
				if (menuIndex == 0) {
					resumeGame();
				} else {
					menuIndex = 0;
					MegacityMadness_N60.gameState = 2;
				}
				break;
			}
			break;
		case 14:
		case 17:
			// Star or either soft key leaves both screens for the main menu, while 5 or select
			// opens the name form only from game over.
			if (keyCode == KEY_STAR || keyCode == -6 || keyCode == -7)
				MegacityMadness_N60.gameState = 2;
			else if (MegacityMadness_N60.gameState == 17 && (keyCode == KEY_NUM5 || keyCode == -5))
				showNameForm();
			break;
		}
		repaint();
	}

	private void startGame() {
		BuildGameCanvas game = midlet.buildCanvas;
		game.totalScore = 0;
		game.cityCount = 0;
		if (cityIndex == 0) {
			game.stage = 1;
			game.resetLevelOne();
		} else {
			game.resetTowerMode();
		}
		game.screenState = 2;
		resumeGame();
	}

	private void showNameForm() {
		// The form is built once and reused, so the name field keeps the last name typed, while
		// email and country are refilled from the profile on each show.
		if (nameForm == null) {
			nameForm = new Form("Your Score");
			nameField = new TextField("Name", "", 20, TextField.ANY);
			emailField = new TextField("Email", "", 50, TextField.EMAILADDR);
			countryField = new TextField("Country", "", 30, TextField.ANY);
			nameForm.append(nameField);
			nameForm.append(emailField);
			nameForm.append(countryField);
			okCommand = new Command("OK", Command.OK, 1);
			nameForm.addCommand(okCommand);
			nameForm.setCommandListener(this);
		}
		emailField.setString(midlet.profile.email);
		countryField.setString(midlet.profile.country);
		midlet.display.setCurrent(nameForm);
	}

	public final void commandAction(Command c, Displayable d) {
		// Only one command is added, so any command counts as OK: the profile is saved before the
		// score is added locally and passed on for submission.
		midlet.profile.email = emailField.getString();
		midlet.profile.country = countryField.getString();
		midlet.profile.saveProfile();
		addHighScore(nameField.getString(), midlet.buildCanvas.totalScore);
		midlet.scoreForm.showSummary(midlet.buildCanvas.totalScore, nameField.getString());
		MegacityMadness_N60.gameState = 11;
		midlet.display.setCurrent(midlet.scoreForm);
	}

	// SaveStorage's record: six name/score pairs, highest first, each field ended by its own separator,
	// then the rest of the record.
	private void loadHighScores() {
		String record = SaveStorage.loadRecord();
		int start = 0;
		// Each field runs from start to its own separator: for "A@90/B*70..." step 0 finds '@' at
		// 1 and reads "A", and step 1 finds '/' at 4 and parses 90. A missing separator gives end
		// -1 and substring throws.
		for (int i = 0; i < 12; i++) {
			int end = record.indexOf(SEPARATORS.charAt(i), start);
			if (i % 2 == 0)
				highNames[i / 2] = record.substring(start, end);
			else
				highScores[i / 2] = Integer.parseInt(record.substring(start, end));
			start = end + 1;
		}
		recordRest = record.substring(start);
	}

	private void addHighScore(String name, int score) {
		loadHighScores();
		// Only a score strictly above sixth place enters, so a tie with it is dropped.
		if (score <= highScores[5])
			return;
		int place = 5;
		// Rows move down while the new score beats the row above: with 90,70,50,30,10,5 and 20,
		// the 10 moves to sixth, the 5 falls off and 20 takes fifth.
		for (; place > 0 && score > highScores[place - 1]; place--) {
			highNames[place] = highNames[place - 1];
			highScores[place] = highScores[place - 1];
		}
		// Separators in the name become '_' so the name cannot end its field early, and "Zed#1" is
		// stored as "Zed_1".
		for (int i = 0; i < SEPARATORS.length(); i++)
			name = name.replace(SEPARATORS.charAt(i), '_');
		highNames[place] = name;
		highScores[place] = score;
		String record = "";
		// Pair i ends with separators 2i and 2i+1, the order loadHighScores reads.
		for (int i = 0; i < 6; i++)
			record += highNames[i] + SEPARATORS.charAt(i * 2) + highScores[i] + SEPARATORS.charAt(i * 2 + 1);
		SaveStorage.saveRecord(record + recordRest);
	}

	private void resumeGame() {
		screenState = 2;
		midlet.display.setCurrent(midlet.buildCanvas);
	}
}
