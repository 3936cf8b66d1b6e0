package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseTest {
	/** The splash counts its cycles: it stands still while the phone pauses the game. */
	@Test
	public void pauseStopsTheLoopAndResumeGoesOn() throws Exception {
		Phone.start();
		Phone.waitFor(() -> Phone.get("introState").equals((byte) 1));
		MIDletAccess phone = MIDletBridge.getMIDletAccess(Phone.engine);
		phone.pauseApp();
		Thread.sleep(100);
		int paused = (Integer) Phone.get("animTick");
		Thread.sleep(300);
		assertEquals(paused, Phone.get("animTick"));
		phone.startApp();
		Phone.waitFor(() -> (Integer) Phone.get("animTick") > paused);
	}
}
