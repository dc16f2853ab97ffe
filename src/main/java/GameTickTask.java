/*
 * Each timer run advances the main canvas one frame, except in gameState 11 with nonzero
 * screenState, repaints the build canvas in screenState 2, and ticks whichever score form
 * gameState selects.
 */
import java.util.TimerTask;

final class GameTickTask extends TimerTask {
	MegacityMadness_N60 game;

	int tickCount;

	GameTickTask(MegacityMadness_N60 midlet) {
		game = midlet;
	}

	public final void run() {
		if (game.mainCanvas.screenState == 0)
			game.mainCanvas.advanceFrame();
		else if (game.mainCanvas.screenState == 2)
			game.buildCanvas.repaintScreen();
		if (MegacityMadness_N60.gameState == 12)
			game.globalScoresForm.tick();
		if (MegacityMadness_N60.gameState == 11)
			game.scoreForm.tick();
		else if (game.mainCanvas.screenState != 0)
			game.mainCanvas.advanceFrame();
	}
}
