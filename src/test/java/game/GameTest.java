package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** A game, from the main menu back to it. */
public class GameTest {
	@Before
	public void atMainMenu() throws Exception {
		Phone.toMenu();
	}

	static byte[][] grid(String name) throws Exception {
		return (byte[][]) Phone.get(name);
	}

	static short score() throws Exception {
		return (Short) Phone.get("scoreShort");
	}

	/** The first open cell, row by row: its run goes on to the right or below. */
	static int[] firstOpenCell(byte[][] p) {
		for (int r = 0;; r++)
			for (int c = 0; c < p[r].length; c++)
				if (p[r][c] > 0)
					return new int[] {r, c};
	}

	@Test
	public void newEasyGameIsFiveByFiveAndEveryRunHasItsClue() throws Exception {
		Phone.newGame(0);
		byte[][] p = grid("puzzle"), b = grid("board");
		assertEquals(5, p.length);
		assertEquals(5, p[0].length);
		for (int r = 0; r < 5; r++)
			for (int c = 0; c < 5; c++) {
				assertEquals(p[r][c] > 0 ? 0 : p[r][c], b[r][c]);
				if (p[r][c] == -1 || p[r][c] == -3)
					assertTrue(c < 4 && p[r][c + 1] > 0);
				if (p[r][c] == -2 || p[r][c] == -3)
					assertTrue(r < 4 && p[r + 1][c] > 0);
				if (p[r][c] > 0) {
					// a row clue before the run, a column clue above it, no digit twice in either
					int k = c, j = r;
					while (p[r][k - 1] > 0)
						assertTrue(p[r][--k] != p[r][c]);
					while (p[j - 1][c] > 0)
						assertTrue(p[--j][c] != p[r][c]);
					assertTrue(p[r][k - 1] == -1 || p[r][k - 1] == -3);
					assertTrue(p[j - 1][c] == -2 || p[j - 1][c] == -3);
				}
			}
		Phone.gameMenu(4);
	}

	@Test
	public void digitsScoreTheirSumAndARepeatOrAWrongSumIsMarked() throws Exception {
		Phone.newGame(0);
		byte[][] p = grid("puzzle"), b = grid("board"), marks = grid("markGrid");
		// a digit typed on a clue cell changes nothing
		Phone.moveTo(0, 0);
		Phone.press('5', () -> {
			Phone.cycles(3);
			return true;
		});
		assertEquals(0, score());
		int[] a = firstOpenCell(p);
		int r = a[0], c = a[1], dr = c < 4 && p[r][c + 1] > 0 ? 0 : 1, dc = 1 - dr;
		Phone.enter(r, c, p[r][c]);
		assertEquals(p[r][c], score());
		Phone.enter(r + dr, c + dc, p[r][c]);
		assertEquals(2 * p[r][c], score());
		assertEquals(1, marks[r][c]);
		assertEquals(1, marks[r + dr][c + dc]);
		Phone.press(Phone.LEFT_SOFT, () -> b[r + dr][c + dc] == 0);
		assertEquals(p[r][c], score());
		assertEquals(0, marks[r][c]);
		// the run filled with its solution but for one digit that neither run of its cell holds
		boolean[] used = new boolean[10];
		for (int k = 1; k < 5; k++) {
			used[Math.max(0, p[r + dr][k])] |= p[r + dr][k] > 0;
			used[Math.max(0, p[k][c + dc])] |= p[k][c + dc] > 0;
		}
		int wrong = 1;
		while (used[wrong])
			wrong++;
		int sum = p[r][c];
		for (int i = 1; r + i * dr < 5 && c + i * dc < 5 && p[r + i * dr][c + i * dc] > 0; i++) {
			int d = i == 1 ? wrong : p[r + i * dr][c + i * dc];
			Phone.enter(r + i * dr, c + i * dc, d);
			sum += d;
		}
		assertEquals(sum, score());
		assertEquals(1, marks[r][c]);
		Phone.gameMenu(4);
	}

	@Test
	public void gameMenuResumesRestartsAndShowsTheSolution() throws Exception {
		Phone.newGame(0);
		byte[][] p = grid("puzzle"), b = grid("board");
		int[] a = firstOpenCell(p);
		Phone.enter(a[0], a[1], p[a[0]][a[1]]);
		Phone.gameMenu(0);
		assertEquals(p[a[0]][a[1]], b[a[0]][a[1]]);
		Phone.gameMenu(1);
		assertEquals(0, b[a[0]][a[1]]);
		assertEquals(0, score());
		Phone.gameMenu(3);
		assertArrayEquals(p, b);
		Phone.press(Phone.SELECT, () -> Phone.get("menuState").equals((byte) -1));
	}

	@Test
	public void savedGameComesBackFromContinue() throws Exception {
		Phone.newGame(0);
		byte[][] p = grid("puzzle");
		int[] a = firstOpenCell(p);
		Phone.enter(a[0], a[1], p[a[0]][a[1]]);
		Phone.gameMenu(2);
		byte[][] board = new byte[5][], puzzle = new byte[5][];
		for (int r = 0; r < 5; r++) {
			board[r] = grid("board")[r].clone();
			puzzle[r] = p[r].clone();
		}
		long played = Phone.screen._playLong;
		Phone.gameMenu(4);
		Phone.continueGame();
		assertArrayEquals(board, grid("board"));
		assertArrayEquals(puzzle, grid("puzzle"));
		assertEquals(puzzle[a[0]][a[1]], score());
		assertEquals(played, Phone.screen._playLong);
		Phone.gameMenu(4);
	}

	/**
	 * After a larger game, the continued game keeps its cursor inside its grid and has its own
	 * difficulty, not the larger game's.
	 */
	@Test
	public void continuedEasyGameAfterAHardOneIsEasyAndStillAnswersKeys() throws Exception {
		Phone.newGame(0);
		Phone.gameMenu(2);
		Phone.gameMenu(4);
		Phone.newGame(2);
		Phone.moveTo((Byte) Phone.get("rows") - 1, (Byte) Phone.get("cols") - 1);
		Phone.gameMenu(4);
		Phone.continueGame();
		assertEquals((byte) 0, Phone.get("difficulty"));
		Phone.press('1', () -> {
			Phone.cycles(3);
			return true;
		});
		Phone.gameMenu(4);
	}

	/** A hard grid could leave a cell where no digit fits, and the game froze on it. */
	@Test
	public void hardGridsAlwaysGetTheirDigits() throws Exception {
		Phone.newGame(2);
		Phone.gameMenu(4);
		Method generate = GameScreen.class.getDeclaredMethod("generatePuzzle");
		generate.setAccessible(true);
		Thread grids = new Thread(() -> {
			try {
				for (int i = 0; i < 300; i++)
					generate.invoke(Phone.screen);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		grids.setDaemon(true);
		grids.start();
		grids.join(20000);
		assertFalse(grids.isAlive());
	}
}
