import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import javax.microedition.lcdui.Command;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;

// Starts the game in MicroEmulator without a window and works its keys as the handset does.
final class Handset {

	static MegacityMadness_N60 midlet;

	static MegacityMadness_N60 start() {
		// The device is 240 by 320, which GameStartTest checks.
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320",
				"MegacityMadness_N60" });
		midlet = (MegacityMadness_N60) MIDletBridge.getCurrentMIDlet();
		waitFor(() -> midlet.display.getCurrent() == midlet.mainCanvas);
		return midlet;
	}

	// Presses a key and waits until the current screen has handled it.
	static void key(int keyCode) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		// The empty task is queued behind the key event, so once it runs the key has been handled.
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
		// Polling the latch, instead of waiting on it, keeps the 20-second limit.
		waitFor(() -> done.getCount() == 0);
	}

	// Moves the crane so that its block hangs at x, worked out between two frames, and lets the block go.
	static void dropAt(BuildGameCanvas game, IntSupplier x) {
		run(() -> {
			// The wind is stopped so the block falls where it is put.
			game.windState = 0;
			game.craneX = x.getAsInt() - 10;
			game.keyPressed(53);
		});
		waitFor(() -> game.craneState == 0);
	}

	// Picks Tower on the main menu, plays it and leaves its opening view: the first block hangs.
	static BuildGameCanvas startTower() {
		BuildGameCanvas game = midlet.buildCanvas;
		// This toggles to Tower only when Megacity is picked, since each press flips the choice.
		if (midlet.mainCanvas.cityIndex == 0)
			key(-4);
		while (midlet.mainCanvas.menuIndex != 0)
			key(-1);
		key(53);
		waitFor(() -> midlet.display.getCurrent() == game);
		// The first press of 5 plays Tower; this second press leaves its opening view.
		key(53);
		waitFor(() -> game.dropState == 1);
		return game;
	}

	// Plays a tower of that many blocks, each square on the guide, then misses: game over.
	static void playTower(int blocks) {
		BuildGameCanvas game = startTower();
		for (int i = 0; i <= blocks; i++) {
			waitFor(() -> game.dropState == 1);
			// The last drop, at x 0, misses the tower and ends the game.
			int x = i < blocks ? game.blockXs[0] + game.guideSpan / 2 : 0;
			dropAt(game, () -> x);
		}
		waitFor(() -> midlet.display.getCurrent() == midlet.mainCanvas && MegacityMadness_N60.gameState == 17);
	}

	// Presses the soft key that shows the command with this label.
	static void softKey(String label) {
		Command shown = null;
		for (Object button : DeviceFactory.getDevice().getSoftButtons()) {
			Command command = ((SoftButton) button).getCommand();
			// If more than one soft key shows the label, the last match is pressed.
			if (command != null && command.getLabel().equals(label))
				shown = command;
		}
		if (shown == null)
			throw new AssertionError("no soft key shows " + label);
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.commandAction(shown, display.getCurrent());
	}

	// Points the JVM's HTTP proxy, and so the game's scores.example, at a free port of this machine.
	static int proxyToFreePort() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		// The port is freed so that a server started later can bind it.
		socket.close();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
		return port;
	}

	// Asks the score server a page as the game does, and returns its answer.
	static String fetch(String page) throws IOException {
		InputStream in = new URL("http://scores.example/backend/" + page).openStream();
		String answer = "";
		// Each byte becomes one char, so this suits ASCII answers only.
		for (int c; (c = in.read()) != -1;)
			answer += (char) c;
		in.close();
		return answer;
	}

	// Answers the next request on the port with this status line and body, the body in two parts a moment
	// apart; the flag is set when the game closes the connection.
	static AtomicBoolean answerOnce(int port, String status, String body) throws IOException {
		ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
		AtomicBoolean closed = new AtomicBoolean();
		Thread thread = new Thread(() -> {
			try (Socket socket = server.accept()) {
				server.close();
				InputStream in = socket.getInputStream();
				// This reads until CR LF CR LF, the end of the request headers; any other byte
				// starts the count again.
				for (int ends = 0; ends < 4;)
					ends = in.read() == (ends % 2 == 0 ? '\r' : '\n') ? ends + 1 : 0;
				OutputStream out = socket.getOutputStream();
				int half = body.length() / 2;
				// Content-Length counts chars, so the body must be one byte per char.
				out.write((status + "\r\nConnection: close\r\nContent-Length: " + body.length() + "\r\n\r\n" + body.substring(0, half)).getBytes());
				out.flush();
				Thread.sleep(500);
				out.write(body.substring(half).getBytes());
				out.flush();
				// The flag is true only when the game's side reaches end of stream.
				closed.set(in.read() == -1);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		thread.setDaemon(true);
		thread.start();
		return closed;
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
