/*
 * Drives the main menu through Phone's key presses and reflected fields, checking that the menu
 * index wraps, that items open their states, and that the right soft key returns to the main menu
 * (state -1). Each test leaves the game at the main menu so the next one can start from it. Music
 * is checked through the Player the Sound object holds for the current songHandle.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** The main menu and what it opens; each test starts and ends at the main menu. */
public class MenuTest {
	@Before
	public void atMainMenu() throws Exception {
		Phone.toMenu();
	}

	/**
	 * The Player now chosen as the tune, so a new tune shows as a different object.
	 */
	static Player music() throws Exception {
		return ((Sound) Phone.get("sound"))._libSound[(Byte) Phone.get("songHandle")];
	}

	static boolean index(int i) throws Exception {
		return Phone.get("menuIndex").equals((byte) i);
	}

	static boolean state(int s) throws Exception {
		return Phone.get("menuState").equals((byte) s);
	}

	@Test
	public void mainMenuWrapsAndKeyFiveOpensAnItem() throws Exception {
		Phone.press(Phone.UP, () -> index(5));
		Phone.press(Phone.DOWN, () -> index(0));
		Phone.press(Phone.DOWN, () -> index(1));
		Phone.press(Phone.DOWN, () -> index(2));
		// Key '5' opens item 2 just as SELECT would.
		Phone.press('5', () -> state(2));
		// Going back also resets the menu index to 0.
		Phone.press(Phone.RIGHT_SOFT, () -> state(-1) && index(0));
	}

	@Test
	public void optionsToggleSoundCycleLanguagesAndShowAbout() throws Exception {
		Phone.press(Phone.DOWN, () -> index(1));
		Phone.press(Phone.SELECT, () -> state(1));
		// Each SELECT on the sound option toggles music: stopped it falls back to PREFETCHED, and
		// it starts again on the next press.
		Phone.press(Phone.SELECT, () -> music().getState() == Player.PREFETCHED);
		Phone.press(Phone.SELECT, () -> music().getState() == Player.STARTED);
		Phone.press(Phone.DOWN, () -> Phone.get("optionIndex").equals((byte) 1));
		FontHandler font = (FontHandler) Phone.get("font");
		// toMenu leaves English (2) chosen, so six SELECTs step through 3, 4, 5, wrap to 0, and
		// end on English again, leaving English texts for later tests.
		for (int country : new int[] {3, 4, 5, 0, 1, 2})
			Phone.press(Phone.SELECT, () -> font.getText(0).equals(Phone.firstText(country)));
		Phone.press(Phone.DOWN, () -> Phone.get("optionIndex").equals((byte) 2));
		Phone.press(Phone.RIGHT_SOFT, () -> state(-1));
	}

	@Test
	public void helpShowsItsBubble() throws Exception {
		Phone.press(Phone.UP, () -> index(5));
		Phone.press(Phone.UP, () -> index(4));
		Phone.press(Phone.UP, () -> index(3));
		Phone.press(Phone.SELECT, () -> state(3));
		Phone.press(Phone.SELECT, () -> state(-1));
	}

	@Test
	public void linksScrollAndHandTheLinkWithTheCountryToThePhone() throws Exception {
		Phone.press(Phone.UP, () -> index(5));
		Phone.press(Phone.UP, () -> index(4));
		Phone.press(Phone.SELECT, () -> state(4));
		int x = (Integer) Phone.get("textX");
		// The links text scrolls left by itself, so textX only has to drop below its first value.
		Phone.waitFor(() -> (Integer) Phone.get("textX") < x);
		Phone.press(Phone.DOWN, () -> Phone.get("linkIndex").equals((byte) 1));
		Phone.press(Phone.SELECT);
		// The game asks the phone to open the link, the host reports that as a message, and ctr=GB
		// follows the English choice.
		Phone.waitFor(() -> Phone.messages.toString().contains("/kakuro/1.php?ctr=GB"));
		Phone.press(Phone.RIGHT_SOFT, () -> state(-1));
	}

	@Test
	public void menuTuneThenAGameTuneThenTheMenuTuneAgain() throws Exception {
		Player menu = music();
		assertEquals(Player.STARTED, menu.getState());
		Phone.newGame(0);
		Player game = music();
		assertNotSame(menu, game);
		assertEquals(Player.STARTED, game.getState());
		Phone.gameMenu(4);
		assertFalse(game.getState() == Player.STARTED);
		// Leaving the game stops its player and starts a different one for the menu.
		assertTrue(music() != game && music().getState() == Player.STARTED);
	}
}
