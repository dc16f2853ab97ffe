/*
 * Starts the game: startApp builds the display, screens, profile, looping music player and a 100
 * ms tick timer once, then opens the main menu in state 2. gameState and nextScreen are static,
 * and each screen reads and sets them. destroyApp stops the timer.
 */
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class MegacityMadness_N60 extends MIDlet {

	static int gameState;

	static int nextScreen;

	Display display;

	MainCanvas mainCanvas;

	BuildGameCanvas buildCanvas;

	ScoreSubmitForm scoreForm;

	GlobalScoresForm globalScoresForm;

	PlayerProfile profile;

	Timer timer;

	GameTickTask gameTimer;

	Player player;

	int musicState;

	int screenWidth;

	int bottomY;

	protected void startApp() {
		// startApp runs again after a pause, so later calls return at once.
		if (display != null)
			return;
		display = Display.getDisplay(this);
		mainCanvas = new MainCanvas(this);
		// The screen size is read from the full-screen main canvas.
		screenWidth = mainCanvas.getWidth();
		bottomY = mainCanvas.getHeight();
		profile = new PlayerProfile(this);
		profile.parseProfile(PlayerProfile.loadProfile());
		buildCanvas = new BuildGameCanvas(this);
		scoreForm = new ScoreSubmitForm(this);
		globalScoresForm = new GlobalScoresForm(this);
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream("/music.mid"), "audio/midi");
			player.setLoopCount(-1);
		} catch (Exception e) {
			System.out.println("Error in music loading" + e);
		}
		timer = new Timer();
		gameTimer = new GameTickTask(this);
		timer.schedule(gameTimer, 0, 100);
		gameState = 2;
		display.setCurrent(mainCanvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		timer.cancel();
	}
}
