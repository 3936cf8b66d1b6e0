package game;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashThenLanguageThenEnglishTexts() throws Exception {
		Phone.start();
		Phone.waitFor(() -> Phone.get("introState").equals((byte) 1));
		Phone.waitFor(() -> Phone.get("introState").equals((byte) 3));
		Phone.press(Phone.DOWN, () -> Phone.get("country").equals((byte) 1));
		Phone.press(Phone.DOWN, () -> Phone.get("country").equals((byte) 2));
		Phone.press(Phone.SELECT, () -> Phone.get("introState").equals((byte) 4));
		String first = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/txt/2.txt"))).readLine();
		assertEquals(first, ((FontHandler) Phone.get("font")).getText(0));
	}
}
