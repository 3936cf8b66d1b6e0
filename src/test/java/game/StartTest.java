package game;

import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start of the game, one step after the other. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	@Test
	public void step1_splashThenLanguageScreenThenTheEnglishTexts() throws Exception {
		Phone.start();
		Phone.waitFor(() -> Phone.get("introState").equals((byte) 1));
		Phone.waitFor(() -> Phone.get("introState").equals((byte) 3));
		Phone.press(Phone.DOWN, () -> Phone.get("country").equals((byte) 1));
		// Flag 2 holds the English texts checked below.
		Phone.press(Phone.DOWN, () -> Phone.get("country").equals((byte) 2));
		Phone.press(Phone.SELECT, () -> Phone.get("introState").equals((byte) 4));
		assertEquals(Phone.firstText(2), ((FontHandler) Phone.get("font")).getText(0));
	}

	@Test
	public void step2_soundChoiceTogglesThenGoesOn() throws Exception {
		Phone.press(Phone.DOWN, () -> Phone.get("soundEnabled").equals(false));
		Phone.press(Phone.UP, () -> Phone.get("soundEnabled").equals(true));
		Phone.press(Phone.SELECT, () -> Phone.get("introState").equals((byte) 5));
	}

	@Test
	public void step3_introPlaysThenTheMainMenuComesByItself() throws Exception {
		Phone.waitFor(() -> Phone.get("introState").equals((byte) 6));
		// The intro reaches the main menu by itself, hence the longer 30-second wait.
		Phone.waitFor(() -> Phone.get("screen").equals((byte) 1) && Phone.get("menuState").equals((byte) -1), 30000);
	}
}
