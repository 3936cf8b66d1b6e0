package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A won game, one step after the other: the win, the high score, the bonus page. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WinTest {
	static int total;

	static boolean subState(int s) throws Exception {
		return Phone.get("subState").equals((byte) s);
	}

	@Test
	public void step1_fullBoardWithoutMarksWinsThenShowsTheScore() throws Exception {
		Phone.toMenu();
		Phone.newGame(1);
		byte[][] p = (byte[][]) Phone.get("puzzle");
		int w = p[0].length, sum = 0, last = 0;
		for (int i = 0; i < p.length * w; i++)
			if (p[i / w][i % w] > 0) {
				sum += p[i / w][i % w];
				last = i;
			}
		for (int i = 0; i < last; i++)
			if (p[i / w][i % w] > 0)
				Phone.enter(i / w, i % w, p[i / w][i % w]);
		assertTrue(subState(1));
		// The medium bonus is 4800000 / milliseconds played: the last digit comes when the total
		// is 275, above the second of the first high scores (300, 200, 100, 50) and above 250.
		long played = 4800000 / (275 - sum);
		Phone.waitFor(() -> System.currentTimeMillis() - Phone.screen._playStart >= played, 120000);
		Phone.enter(last / w, last % w, p[last / w][last % w]);
		Phone.waitFor(() -> subState(3));
		Phone.waitFor(() -> Phone.get("slideY").equals(0));
		Phone.press(Phone.SELECT, () -> subState(4));
		total = (short) Phone.get("scoreShort") + Phone.screen._bonus;
		assertEquals(sum, (short) Phone.get("scoreShort"));
		assertTrue(total > 250 && total <= 300);
	}

	/** The new entry pushes the one it beats down instead of overwriting it. */
	@Test
	public void step2_highScoreTakesANameAndPushesTheLowerScoresDown() throws Exception {
		byte[] before = Phone.record();
		Phone.press(Phone.SELECT, () -> subState(5));
		Phone.press(Phone.SELECT, () -> Phone.get("nameReady").equals(true));
		Phone.press('7', () -> Phone.screen._record[0] == 'b');
		Phone.press('1', () -> Phone.screen._record[0] == 'a');
		Phone.press('1', () -> Phone.screen._record[0] == 'z');
		Phone.press(Phone.SELECT, () -> subState(6));
		byte[] scores = Arrays.copyOf(before, 20);
		System.arraycopy(before, 5, scores, 10, 10);
		System.arraycopy(new byte[] {'z', 'a', 'a', (byte) (total >> 8), (byte) total}, 0, scores, 5, 5);
		assertArrayEquals(scores, Arrays.copyOf(Phone.record(), 20));
	}

	@Test
	public void step3_bonusPageHandsTheCountrysLinkToThePhoneThenBack() throws Exception {
		Phone.press(Phone.LEFT_SOFT, () -> Phone.get("requesting").equals(true));
		Phone.waitFor(() -> Phone.messages.toString().contains("/kakuro/bonus.php?ctr=GB"));
		Phone.press(Phone.RIGHT_SOFT, () -> Phone.get("menuState").equals((byte) -1));
	}
}
