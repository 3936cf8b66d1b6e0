/*
 * Quitting from main-menu item 5, reached by wrapping UP, must end the game loop thread and leave
 * the host with another current MIDlet.
 */
package game;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {
	@Test
	public void quitEndsTheLoopAndHandsThePhoneBack() throws Exception {
		Phone.toMenu();
		Phone.press(Phone.UP, () -> Phone.get("menuIndex").equals((byte) 5));
		Phone.press(Phone.SELECT, () -> Phone.get("menuState").equals((byte) 5));
		Phone.waitFor(() -> !Phone.engine.gameLoop.isAlive());
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Phone.engine);
	}
}
