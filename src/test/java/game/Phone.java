package game;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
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
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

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
		if (get("screen").equals((byte) 1))
			return;
		waitFor(() -> get("introState").equals((byte) 3));
		press(DOWN, () -> get("country").equals((byte) 1));
		press(DOWN, () -> get("country").equals((byte) 2));
		press(SELECT, () -> get("introState").equals((byte) 4));
		press(SELECT, () -> !get("introState").equals((byte) 4));
		waitFor(() -> get("menuState").equals((byte) -1), 30000);
	}

	/** From the main menu, play: a new game of that difficulty, past its set-up. */
	static void newGame(int difficulty) throws Exception {
		boolean saved = record()[20] != 0;
		press(SELECT, () -> get("menuState").equals((byte) (saved ? 0 : 6)));
		cycles(2);
		if (saved)
			press(SELECT, () -> get("menuState").equals((byte) 6));
		while (!get("difficulty").equals((byte) difficulty)) {
			Object before = get("difficulty");
			press(DOWN, () -> !get("difficulty").equals(before));
		}
		press(SELECT, () -> get("subState").equals((byte) 1));
		cycles(2);
	}

	/** In a game, opens the game menu and chooses that item; back in play or at the main menu. */
	static void gameMenu(int item) throws Exception {
		press(RIGHT_SOFT, () -> get("subState").equals((byte) 2));
		while (!get("gameMenuIndex").equals((byte) item))
			press(DOWN);
		press(SELECT);
		if (item == 4)
			waitFor(() -> get("menuState").equals((byte) -1));
		else
			waitFor(() -> get("subState").equals((byte) 1));
	}

	/** Moves the game's cursor with the arrows to row r, column c. */
	static void moveTo(int r, int c) throws Exception {
		while (!get("cursorRow").equals(r) || !get("cursorCol").equals(c)) {
			int row = (Integer) get("cursorRow"), col = (Integer) get("cursorCol");
			int key = row > r ? UP : row < r ? DOWN : col > c ? LEFT : RIGHT;
			press(key, () -> !get("cursorRow").equals(row) || !get("cursorCol").equals(col));
			// the cursor moves again at once only after the game has seen the key released
			waitFor(() -> get("repeatCount").equals((byte) 0));
		}
	}

	/** Writes digit d in the open cell at row r, column c. */
	static void enter(int r, int c, int d) throws Exception {
		moveTo(r, c);
		press('0' + d, () -> ((byte[][]) get("board"))[r][c] == d);
	}

	/** Waits until the game loop has run n more cycles. */
	static void cycles(int n) throws Exception {
		Field next = GameEngine.class.getDeclaredField("nextFrameTime");
		next.setAccessible(true);
		for (int i = 0; i < n; i++) {
			long last = next.getLong(engine);
			waitFor(() -> next.getLong(engine) != last);
		}
	}

	/** Holds a key until the game consumes it. */
	static void press(int key) throws Exception {
		press(key, () -> !Keyboard.pressed);
	}

	/**
	 * Holds a key until done shows, then releases it. A key that the game consumed without the
	 * effect showing three cycles later is pressed again.
	 */
	static void press(int key, Check done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		screen.keyPressed(key);
		try {
			while (!done.ok()) {
				if (System.currentTimeMillis() > end)
					fail("timed out");
				if (!Keyboard.pressed) {
					cycles(3);
					if (done.ok())
						break;
					screen.keyReleased(key);
					screen.keyPressed(key);
				}
				Thread.sleep(5);
			}
		} finally {
			screen.keyReleased(key);
		}
	}

	/** In a saved game: play, continue. */
	static void continueGame() throws Exception {
		press(SELECT, () -> get("menuState").equals((byte) 0));
		cycles(2);
		press(DOWN, () -> get("menuIndex").equals((byte) 7));
		press(SELECT, () -> get("subState").equals((byte) 1));
		cycles(2);
	}

	/** The first line of a language's texts. */
	static String firstText(int language) throws Exception {
		return new BufferedReader(new InputStreamReader(Phone.class.getResourceAsStream("/txt/" + language + ".txt"))).readLine();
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
