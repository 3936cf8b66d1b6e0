/*
 * Starts the game and checks the language screen: the flag index wraps both ways, and choosing
 * flag 1 must load that language's first text.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest {
	@Test
	public void flagsWrapBothWaysAndSelectLoadsThatLanguage() throws Exception {
		Phone.start();
		Phone.waitFor(() -> Phone.get("introState").equals((byte) 3));
		// UP from flag 0 wraps to the last flag, 5; DOWN from 5 wraps back to 0.
		Phone.press(Phone.UP, () -> Phone.get("country").equals((byte) 5));
		Phone.press(Phone.DOWN, () -> Phone.get("country").equals((byte) 0));
		Phone.press(Phone.DOWN, () -> Phone.get("country").equals((byte) 1));
		Phone.press(Phone.SELECT, () -> Phone.get("introState").equals((byte) 4));
		assertEquals(Phone.firstText(1), ((FontHandler) Phone.get("font")).getText(0));
	}
}
