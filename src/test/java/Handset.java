import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the game in MicroEmulator without a window and works its keys as the handset does.
final class Handset {

	static MegacityMadness_N60 midlet;

	static MegacityMadness_N60 start() {
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320",
				"MegacityMadness_N60" });
		midlet = (MegacityMadness_N60) MIDletBridge.getCurrentMIDlet();
		waitFor(() -> midlet.display.getCurrent() == midlet.mainCanvas);
		return midlet;
	}

	// Presses a key and waits until the current screen has handled it.
	static void key(int keyCode) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		run(() -> {
		});
	}

	// Runs the code on the event thread, between two frames of the game.
	static void run(Runnable code) {
		CountDownLatch done = new CountDownLatch(1);
		midlet.display.callSerially(() -> {
			code.run();
			done.countDown();
		});
		waitFor(() -> done.getCount() == 0);
	}

	// Moves the crane so that its block hangs at x, and lets the block go.
	static void dropAt(BuildGameCanvas game, int x) {
		run(() -> {
			game.windState = 0;
			game.craneX = x - 10;
			game.keyPressed(53);
		});
		waitFor(() -> game.craneState == 0);
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the game did not get there in time");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
