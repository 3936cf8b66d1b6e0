package game;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * The phone, for the tests: starts the game in its host (Headless, in this process, storage in
 * memory) and plays it with key codes as the host sends them.
 */
class Phone {
	static final int UP = -1, DOWN = -2, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static GameEngine engine;
	static GameScreen screen;
	/** The texts of the host's messages, among them the URLs the game asks the phone to open. */
	static final List<String> messages = new Vector<String>();

	interface Check {
		boolean ok() throws Exception;
	}

	/** Starts the host once in this process; it creates and starts the GameEngine. */
	static void start() throws Exception {
		if (engine != null)
			return;
		Message.addListener((level, title, text, e) -> messages.add(text));
		new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
				"game.GameEngine"})).start();
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameEngine);
		engine = (GameEngine) MIDletBridge.getCurrentMIDlet();
		waitFor(() -> Display.getDisplay(engine).getCurrent() instanceof GameScreen);
		screen = (GameScreen) Display.getDisplay(engine).getCurrent();
	}

	/** From the start: the English flag, sound on, the intro, up to the main menu. */
	static void toMenu() throws Exception {
		start();
		if (((Number) get("screen")).intValue() == 1)
			return;
		waitFor(() -> get("introState").equals((byte) 3));
		press(DOWN, () -> get("country").equals((byte) 1));
		press(DOWN, () -> get("country").equals((byte) 2));
		press(SELECT, () -> get("introState").equals((byte) 4));
		press(SELECT, () -> !get("introState").equals((byte) 4));
		waitFor(() -> get("menuState").equals((byte) -1), 30000);
	}

	/** Holds a key until the game consumes it. */
	static void press(int key) throws Exception {
		press(key, () -> !Keyboard.pressed);
	}

	/** Holds a key until done shows, then releases it. */
	static void press(int key, Check done) throws Exception {
		screen.keyPressed(key);
		try {
			waitFor(done);
		} finally {
			screen.keyReleased(key);
		}
	}

	static void waitFor(Check done) throws Exception {
		waitFor(done, 10000);
	}

	static void waitFor(Check done, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!done.ok()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(5);
		}
	}

	/** A field of the game screen that nothing public shows. */
	static Object get(String name) throws Exception {
		Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(screen);
	}

	/** The game's one record: high scores in bytes 0..19, the saved game from byte 20. */
	static byte[] record() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("KakuroRaziel", false);
		try {
			return rs.getRecord(1);
		} finally {
			rs.closeRecordStore();
		}
	}
}
