/*
 * Runs a MIDP number puzzle on a 176 by 220 GameCanvas: digits 1 to 9 fill runs of open cells, and
 * clue cells show each run's sum. Each gameCycle call runs the update method of the current screen
 * (intro, menu or game, chosen by screen) and then repaints. Each screen steps through its own
 * state byte, and paint draws only after an update has set dirty. The puzzle lives in three
 * parallel byte grids: puzzle holds the solution and clue codes, board the player's entries, and
 * markGrid the cells flagged as conflicting. High scores, a saved-game marker and a saved grid all
 * share record 1 of one RecordStore, and input comes from the static Keyboard state, which the
 * update methods poll and then reset.
 */
package game;

import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Holds every screen's state in fields, because the update and paint methods run in separate calls
 * and meet only through these fields and the dirty flag.
 */
class GameScreen extends GameCanvas{
	//-----------
	//Constantes
	//-----------
	private static final byte DIFFICULTY_EASY = 0,
							DIFFICULTY_HARD = 2,
							DIFFICULTY_MEDIUM = 1,
							MAX_SPRITES = 1,
							MAX_SOUNDS = 1,
							TEXT_COUNT = 124;
	/**
	 * Every persistence method reads or writes the whole of record 1 in this store; no other
	 * record id is used.
	 */
	private static final String RECORD_STORE_NAME = "KakuroRaziel";
	private static final short SCREEN_HEIGHT = 220,
							SCREEN_WIDTH = 176;
	/**
	 * Layout of record 1: bytes 0 to 19 are four high-score entries of 5 bytes, byte 20 is the
	 * saved column count and save marker, and byte 21 the row count. Bytes 22 to 102 hold the
	 * board and 103 to 183 the puzzle, each 81 bytes so a 9 by 9 grid fits. Bytes 184 to 185 hold
	 * the score and 186 to 193 the play time.
	 */
	private static final int RECORD_SIZE = 196;
	/**
	 * FLAG_COUNT is the number of selectable countries, and country runs from 0 to FLAG_COUNT - 1.
	 * The DIR values are the direction codes neighbour accepts; generatePuzzle counts through them
	 * from 0 to 3.
	 */
	private static final byte FLAG_COUNT = 6,
							DIR_UP = 0,
							DIR_LEFT = 1,
							DIR_RIGHT = 2,
							DIR_DOWN = 3;
	//--------
	//Global :
	//--------
	private boolean soundEnabled;
	private  Bitmap bubbleBitmap;
	private  Bitmap cellBitmap;
	private Bitmap cursorBitmap;
	private  Bitmap geekBitmap;
	private Bitmap	difficultyBitmap;
	private Bitmap flagBitmap;
	private Bitmap gameBgBitmap;
	private  Bitmap introBitmap;
	private Bitmap mediaBitmap;
	private  Bitmap logoBitmap;
	private  Bitmap menuBgBitmap;
	private Bitmap digits1Bitmap;
	private Bitmap digits2Bitmap;
	/**
	 * Set when the solution is revealed from the in-game menu; from then on the cursor is hidden
	 * and the next key press leaves the game.
	 */
	private boolean solved;
	/**
	 * Shared tick counter: it times the intro splash and geek animation, blinks the selected
	 * in-game menu item, and counts the steps of the menu closing animation. Each phase resets it
	 * to 0 before using it.
	 */
	private int animTick;
	private int animSubTick;
	/**
	 * Vertical distance between flags in the country list, set to the flag height plus 5 pixels;
	 * flagsStartY centres the whole list.
	 */
	private int flagStep;
	/**
	 * menuStep is three font heights and spaces the menu rows; textX is the x position of the
	 * scrolling link text, which moves left from the right screen edge.
	 */
	private int menuStep,textX,flagsStartY;
	/**
	 * Top of the menu text and of the score summary; it is set to 45 when the menu loads, and the
	 * game's win sprite position is derived from it.
	 */
	private int menuY;
	private int logoY;
	/**
	 * Emplacements x du jeu
	 */
	private int gridX;
	/**
	 * Emplacement y du jeu
	 */
	private int gridY;
	/**
	 * Centred position of the win animation sprite on the score summary screen.
	 */
	private int winX;
	private int winY;
	/**
	 * The cursor may rest on any cell, clue cells included, from 0 to cols - 1 and 0 to rows - 1;
	 * only open cells accept digits.
	 */
	private int cursorCol;
	private int cursorRow;
	/**
	 * menuIndex selects an entry of the main menu (0 to 5) or of the continue menu (6 to 7);
	 * linkIndex and optionIndex select entries of the link and options screens. repeatCount paces
	 * cursor movement while a direction key is held.
	 */
	private byte menuIndex,linkIndex,optionIndex,repeatCount;
	/**
	 * country is -1 until a flag is picked, then 0 to 5; it selects the text set and the country
	 * query suffix. subState is the game screen's state, 0 to 6.
	 */
	private byte country,subState;
	/**
	 * introState steps from 0 to 6 through the intro; menuState -2 means the menu's sound and
	 * bitmaps must be loaded before it is shown.
	 */
	private byte introState = 0,menuState = -2;
	/**
	 * Text scrolled on the link screen; it first holds text 89, and later the selected link
	 * address, to which the request thread appends a country query.
	 */
	private String url;
	/**
	 * True while an address request has been started on the link or bonus screen, so a second
	 * press does not start another thread.
	 */
	private boolean requesting;
	private byte songHandle;
	/**
	 * Vertical offset of the sliding geek on the win screen; it starts negative and rises by 2 per
	 * cycle until it reaches 0, when the bubble appears.
	 */
	private int slideY;
	/**
	 * Number of interior cells generatePuzzle still has to open; it is drawn from a range set by
	 * the difficulty.
	 */
	private int cellsToOpen;
	/**
	 * Time bonus computed when the grid is completed; it is added to scoreShort when ranking the
	 * high score.
	 */
	int _bonus;
	/**
	 * True when the game screen must load the saved game instead of generating a new puzzle.
	 */
	boolean _load;
	private GameEngine engine;
	/**
	 * High-score slot, 0 to 3, that the finished game's total will take.
	 */
	int _position;
	/**
	 * Current screen: -1 before the first paint, 0 intro, 1 menu, 2 game.
	 */
	private byte screen;
	/**
	 * Left edge of the intro geek sprite, kept so its later moves keep the same x while y changes.
	 */
	private int introX;
	/** Time played */
	long _playLong,_playStart;
	//************* pour la fonction paint(Graphics) **********//
	private boolean dirty;
	private Sound sound;
	private SpritesHandler sprites;
	/**
	 * Handle of the only sprite in use: the intro geek during the intro, the win animation during
	 * a game.
	 */
	private int spriteId; 
	//*************Polices de l'ecran *****************//
	private FontHandler font;
	//----------------------//
	//variables des nievaux
	//----------------------//
	private byte difficulty = DIFFICULTY_EASY,gameMenuIndex;
	// board = "grille", puzzle = solution
	// cell codes: -1 row clue, -2 column clue, -3 both clues, -4 blank
	private byte[][] markGrid,puzzle,board;
	/**
	 * Grid dimensions including row 0 and column 0, which only ever hold clue or blank cells; open
	 * cells always have both indices at least 1.
	 */
	private byte rows;
	private byte cols;
	/**
	 * Calculate random numbers
	 */
	private Random random;
	/**
	 * Sum of the digits the player has entered. Each entry subtracts the old cell value and adds
	 * the new one, so it tracks the board's current total.
	 */
	private short scoreShort;
	//-----------
	//Variables :
	//-----------
	/**A record*/
	byte[] _record;
	/**Name ready ?*/
	private boolean nameReady;
	//------------
	//Constructeur
	//------------
	/**
	 * create a game screen with engine.
	 * @param engine
	 */
	public GameScreen(GameEngine engine){
		// Passing false keeps key events flowing to keyPressed and keyReleased, which feed the
		// Keyboard state that every update method reads.
		super(false);
		this.subState = 0;
		this.setFullScreenMode(true);
		random = new Random();
		sprites = new SpritesHandler(MAX_SPRITES, SCREEN_WIDTH, SCREEN_HEIGHT);
		font = new FontHandler(SCREEN_WIDTH, SCREEN_HEIGHT, new int[]{0,1}, TEXT_COUNT);
		sound = new Sound(MAX_SOUNDS);
		dirty = false;
		animTick = 0;
		animSubTick = 0;
		// screen -1 makes the first gameCycle only mark the canvas dirty; paint then sets the clip
		// and moves on to the intro.
		country = -1;
		screen = -1;
		this.engine = engine;
	}
	/**
	 * Rebuilds markGrid from scratch after every board change. A run whose cells are all filled is
	 * marked when its sum differs from the puzzle's sum for that clue. A filled cell not already
	 * marked is also marked when its digit repeats elsewhere in its row or column run. Example: a
	 * row clue with solution sum 7 and entries 3 and 5 sums to 8, so both cells get mark 1.
	 */
	private void updateMarks(){
		// Only the interior is cleared, since row 0 and column 0 never hold open cells.
		for (int r = 1; r < rows; r++)
			for (int c = 1; c < cols; c++)
				markGrid[r][c] = 0;
		
		for (int r = 0; r < rows; r++){
			for (int c = 0; c < cols; c++){				
				if (board[r][c] == -1){
					// rowSum returns -1 while any cell of the run is still empty, so incomplete
					// runs are never marked for a wrong sum.
					int s = rowSum(r, c, board);
					if (s > -1){
						if (rowSum(r, c, puzzle) != s)
							for (int k = c + 1; k < cols  &&  board[r][k] > -1; k++)
								markGrid[r][k] = 1;
					}
				}
				if (board[r][c] == -2){
					int s = colSum(r, c, board);
					if (s > -1){
						if (colSum(r, c, puzzle) != s)
							for (int k = r+1; k < rows  &&  board[k][c] > -1; k++)
								markGrid[k][c] = 1;
					}
				}
				// A cell holding both clues checks its row run and its column run independently,
				// with the same rule as the two cases above.
				if (board[r][c] == -3){
					int s = rowSum(r, c, board);
					if (s > -1){
						if (rowSum(r, c, puzzle) != s)
							for (int k = c + 1; k < cols  &&  board[r][k] > -1; k++)
								markGrid[r][k] = 1;
					}
					int s2 = colSum(r, c, board);
					if (s2 > -1){
						if (colSum(r, c, puzzle) != s2)
							for (int k = r + 1; k < rows  &&  board[k][c] > -1; k++)
								markGrid[k][c] = 1;
					}
				}
				// Skipping cells already marked for a wrong sum avoids a second scan, since a
				// marked cell cannot be unmarked in this pass anyway.
				if (board[r][c] > 0){
					if (markGrid[r][c] == 0){
						// canPlace checks the other cells of both runs, so the cell's own digit
						// does not count against it.
						if (!canPlace(r, c, board[r][c], board))
							markGrid[r][c] = 1;
					}
				}
			}
		}
	}
	/**
	 * Release the shared resources.
	 */
	private void releaseAll(){
		// Sound and sprites are cleared and then dropped, so nothing that uses them may run after
		// this; exit calls it last for that reason.
		sound.clear();
		sprites.clear();
		logoBitmap = null;
		sound = null; sprites = null;
		geekBitmap = null; bubbleBitmap = null;
		menuBgBitmap = null; System.gc();
	}
	/**
	 * Frees everything a game loaded and resets subState to 0, so the next entry to the game
	 * screen runs the full setup again.
	 */
	private void releaseGame(){
		digits2Bitmap = null; gameBgBitmap = null;
		cursorBitmap = null; digits1Bitmap = null;
		cellBitmap = null;
		// puzzle, board and markGrid are allocated together, so checking puzzle is enough to null
		// all three row by row.
		if (puzzle != null)
			for (int r = 0; r < rows; r++){
				puzzle[r] = null;
				board[r] = null; markGrid[r] = null;
			}
		board = null; puzzle = null; markGrid = null; 
		subState = 0;
		sprites.removeSprite(spriteId);
		sound.clear(); System.gc();
	}
	/**
	 * Setting introState to 2 makes a later run of the intro start again from the flag list rather
	 * than the splash.
	 */
	private void releaseIntro(){
		introBitmap = null;
		sprites.removeSprite(spriteId);
		introState = 2;
	}
	/**
	 * menuState -2 makes the next visit to the menu reload its song and bitmaps.
	 */
	private void releaseMenu(){
		menuState = -2;
		flagBitmap = null;
		difficultyBitmap = null;
		sound.clear(); System.gc();
	}
	/**
	 * Builds a random solution into puzzle and the matching empty grid into board. It sizes the
	 * grid, opens interior cells around a random start, and closes open cells that have no open
	 * neighbour. It then turns closed cells beside open ones into clues and fills each open cell
	 * with a digit that no other cell of its runs holds. The cursor starts on the first open cell.
	 */
	private void generatePuzzle(){
		switch (difficulty){
			// Easy is always 5 by 5 with 8 to 12 cells to open, because Math.abs(x % 5) ranges
			// over 0 to 4.
			case DIFFICULTY_EASY:
				cols = 5; rows = 5;
				cellsToOpen = Math.abs(random.nextInt() % 5) + 8;
				break;
			// Medium draws each side from 6 or 7 and opens 16 to 25 cells; hard draws each side
			// from 8 or 9 and opens 24 to 48 cells. Row 0 and column 0 are included in these
			// sizes.
			case DIFFICULTY_MEDIUM:
				cols = (byte) (Math.abs(random.nextInt() % 2) + 6);
				rows = (byte) (Math.abs(random.nextInt() % 2) + 6);
				cellsToOpen = Math.abs(random.nextInt() % 10) + 16;
				break;
			case DIFFICULTY_HARD:
				cols = (byte) (Math.abs(random.nextInt() % 2) + 8);
				rows = (byte) (Math.abs(random.nextInt() % 2) + 8);
				cellsToOpen = Math.abs(random.nextInt() % 25) + 24;
				break;
		}
		puzzle = new byte[rows][cols]; board = new byte[rows][cols];
		markGrid = new byte[rows][cols];
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < cols; c++)
				puzzle[r][c] = -4;
		
		int startRow, startCol;
		// Both start indices fall in 1 to size - 1, so the start cell is never in the clue row or
		// column.
		cursorRow = startRow = Math.abs(random.nextInt() % (rows - 1)) + 1;
		cursorCol = startCol = Math.abs(random.nextInt() % (cols - 1)) + 1;
		puzzle[startRow][startCol] = 0;
		cellsToOpen--;
		
		// open up cells next to random cells until enough are open
		while (cellsToOpen > 0){
			// Scans rows cyclically from just after a random row. When r passes the last row it is
			// set to 0, and the loop's r++ makes it 1, so row 0 is skipped.
			int firstRow = Math.abs(random.nextInt() % (rows - 1)) + 1;
			for (int r = firstRow + 1; r != firstRow; r++){
				if (r < rows){
					// Columns are scanned the same cyclic way, from a fresh random start for each
					// row.
					int firstCol = Math.abs(random.nextInt() % (cols - 1)) + 1;
					int c;
					for (c = firstCol + 1; c != firstCol; c++){
						if (c < cols){
							// Tries the four directions in turn, starting at a random one, and
							// opens the first neighbour that lies inside the interior and is not
							// yet open.
							int d = Math.abs(random.nextInt() % 4);
							int k;
							for (k = 0; k < 4; k++){
								int[] n = neighbour(d, r, c);
								if (n[0] < rows  &&  n[0] >= 1  &&  n[1] < cols  &&  n[1] >= 1
										&&  puzzle[n[0]][n[1]] != 0){
									puzzle[n[0]][n[1]] = 0;
									cellsToOpen--;
									break;
								}
								if (++d >= 4)
									d = 0;
							}
							// k < 4 means a cell was opened. Leaving both scans returns to the
							// while test with one fewer cell to open.
							if (k < 4)
								break;
						}else
							c = 0;
					}
					// c is below cols only when the column scan left through the break after
					// opening a cell, so the row scan stops too.
					if (c < cols)
						break;
				}else
					r = 0;
			}
		}
		
		// Any interior cell with no open neighbour becomes blank -4. This drops lone open cells,
		// so every run has at least two cells and the opened count can end below the target.
		for (int r = 1; r < rows; r++)
			for (int c = 1; c < cols; c++){
				int d;
				for ( d = DIR_UP; d < 4; d++){
					int[] n = neighbour(d, r, c);
					if (n[0] < rows && n[0] > 0 && n[1] < cols && n[1] > 0 && puzzle[n[0]][n[1]] == 0)
						break;
				}
				if (d >= 4)
					puzzle[r][c] = -4;
			}
		
		// A closed cell just left of an open cell becomes a row clue (-1). This pass runs first so
		// that the column pass below can upgrade such a cell to -3.
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < cols - 1; c++){
				if (puzzle[r][c] == -4  &&  puzzle[r][c + 1] == 0)
					puzzle[r][c] = -1;
			}
		
		// A blank cell above an open cell becomes a column clue (-2); a row clue above an open
		// cell becomes a double clue (-3).
		for (int c = 0; c < cols; c++)
			for (int r = 0; r < rows - 1; r++){
				if (puzzle[r][c] == -4  &&  puzzle[r + 1][c] == 0)
					puzzle[r][c] = -2;
				if (puzzle[r][c] == -1  &&  puzzle[r + 1][c] == 0)
					puzzle[r][c] = -3;
			}
		
		// board is copied before the digits are placed, so it gets the clue codes while its open
		// cells stay 0 for the player to fill.
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < cols; c++)
				board[r][c] = puzzle[r][c];
		
		// Each open cell gets a digit from 1 to 9. It starts at a random value and steps with
		// wraparound to the first one not already in its row or column run. When the two runs
		// already hold all nine digits, a new grid is drawn instead.
		for (int r = 1; r < rows; r++)
			for (int c = 1; c < cols; c++)
				if (puzzle[r][c] == 0){
					// tries counts the values tested after the first one, so all nine digits are
					// tried before giving up.
					int v = Math.abs(random.nextInt() % 9) + 1, tries = 0;
					while (!canPlace(r, c, v, puzzle)){
						if (++v > 9)
							v = 1;
						if (++tries >= 9){
							// The recursive call draws new sizes, a new cell count and a new
							// cursor, and the return leaves this half-filled grid behind.
							generatePuzzle();
							return;
						}
					}
					puzzle[r][c] = (byte) v;
				}
	}
	
	/**
	 * Clears the saved game marker
	 */
	private void clearSave(){
		// Reads the whole record so that only byte 20 changes when it is written back. The store
		// must already exist, since it is opened without create; any failure is only printed.
		byte[] record = new byte[RECORD_SIZE];
		
		try {
			RecordStore rs = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
			rs.getRecord(1, record, 0);
			record[20] = 0;
			rs.setRecord(1, record, 0, RECORD_SIZE);
			rs.closeRecordStore();
		} catch (Exception e) { e.printStackTrace(); }
		System.gc();
	}
	
	private void drawBubble(Graphics g, int textId){
		// The bubble sits just above the geek image and is 11 font lines tall, so h equals 11 *
		// font.getHeight(0).
		int top = SCREEN_HEIGHT - geekBitmap.getHeight() - 11 * font.getHeight(0);
		int h = SCREEN_HEIGHT - geekBitmap.getHeight() - top;
		g.setColor(0, 0, 0);
		// Two overlapping black rectangles form a cross-shaped outline, leaving the corners empty
		// for the rounded corner frames.
		g.fillRect(bubbleBitmap.getWidth(), top, SCREEN_WIDTH - 2 * bubbleBitmap.getWidth(), h);
		g.fillRect(0, top + bubbleBitmap.getHeight(), SCREEN_WIDTH, h - 2 * bubbleBitmap.getHeight());
		g.setColor(255, 255, 255);
		// The same two rectangles, inset by one pixel and filled white, leave a one-pixel black
		// border.
		g.fillRect(bubbleBitmap.getWidth(), top + 1, SCREEN_WIDTH - 2 * bubbleBitmap.getWidth(), h - 2);
		g.fillRect(1, top + bubbleBitmap.getHeight(), SCREEN_WIDTH - 2, h - 2 * bubbleBitmap.getHeight());
		
		// Bubble frames 1 to 4 are the four corners and frame 0 is the tail, which is drawn
		// pointing down at the geek.
		bubbleBitmap.drawFrame(g, 0, top, 3, Graphics.LEFT + Graphics.TOP);
		bubbleBitmap.drawFrame(g, 0, top, 4, Graphics.RIGHT + Graphics.TOP);
		bubbleBitmap.drawFrame(g, 0, top + h - bubbleBitmap.getHeight(), 2, Graphics.RIGHT + Graphics.TOP);
		bubbleBitmap.drawFrame(g, 0, top + h - bubbleBitmap.getHeight(), 1, Graphics.LEFT + Graphics.TOP);
		
		bubbleBitmap.drawFrame(g, geekBitmap.getWidth()/2, top + h - 3, 0, Graphics.HCENTER);
		
		geekBitmap.draw(g, 0, 0, Graphics.HCENTER + Graphics.BOTTOM);
		
		// Prints ten consecutive texts starting at textId, so callers pass ids spaced ten apart
		// (59, 69, 79, 93, 103). A negative id draws the bubble only.
		if (textId >= 0){
			for (int i = 0; i < 10; i++){
				font.print(g, 0, top + 2 + i * font.getHeight(0), textId + i,
						Graphics.HCENTER, 0);
			}
		}
		
	}
	/**
	 * Draws the game screen for the current subState. 1 is play, 2 the in-game menu over the
	 * board, 3 the win bubble, 4 the score summary, 5 high-score name entry and 6 the bonus link
	 * offer. subState 0 draws nothing because setup is still running.
	 */
	private void paintGame(Graphics g){
		switch (subState){
			case 1:
				drawBoard(g);
				break;
			case 2:
				drawBoard(g);
				drawPanel(g, menuY, 6 * font.getHeight(0));
				// The five in-game menu entries use texts 46 to 50 and match the gameMenuIndex
				// cases in updateGame.
				for (int i = 0; i <= 4; i++)
				{
					// The selected entry alternates between styles 1 and 0 as animTick changes,
					// which makes it blink while the menu closes.
					if (gameMenuIndex == i)
						font.print(g, 0, menuY + i * font.getHeight(0) + font.getHeight(0) / 2, 46 + i,
								Graphics.HCENTER, 1 - animTick % 2);
					else
						font.print(g, 0, menuY + i * font.getHeight(0) + font.getHeight(0) / 2,
								46 + i, Graphics.HCENTER, 0);
				}
				break;
			case 3:
				drawBoard(g);
				// While slideY is negative only the geek is drawn, rising into place; the bubble
				// with the difficulty's congratulation text appears once it reaches 0.
				if (slideY < 0)
					geekBitmap.draw(g, 0, slideY, Graphics.HCENTER + Graphics.BOTTOM);
				else{
					switch (difficulty){
						case DIFFICULTY_EASY:
							drawBubble(g, 59);
							break;
						case DIFFICULTY_MEDIUM:
							drawBubble(g, 69);
							break;
						case DIFFICULTY_HARD:
							drawBubble(g, 79);
							break;
					}
				}
				break;
			case 4:
				menuBgBitmap.draw(g, 0, 0, Graphics.LEFT + Graphics.TOP);
				logoBitmap.draw(g, 0, logoY, Graphics.HCENTER);
				font.print(g, 0, menuY + 0 * font.getHeight(0), 54,
						Graphics.HCENTER, 1);
				// The summary shows the score, the play time and the bonus, each under its label
				// text.
				font.print(g, 0, menuY + 1 * font.getHeight(0), scoreShort + "",
						Graphics.HCENTER, 0);
				font.print(g, 0, menuY + 2 * font.getHeight(0), 55,
						Graphics.HCENTER, 1);
				drawTime(g, menuY + 3 * font.getHeight(0));
				font.print(g, 0, menuY + 4 * font.getHeight(0), 56,
						Graphics.HCENTER, 1);
				font.print(g, 0, menuY + 5 * font.getHeight(0), _bonus + "",
						Graphics.HCENTER, 0);
				font.print(g, 0, 0, 15,
						Graphics.BOTTOM + Graphics.LEFT, 0);
				break;
			case 5:
				menuBgBitmap.draw(g, 0, 0, Graphics.LEFT + Graphics.TOP);
				logoBitmap.draw(g, 0, logoY, Graphics.HCENTER);
				font.print(g, 0, menuY + 0 * font.getHeight(1), 57,
						Graphics.HCENTER, 1);
				// _position + 42 picks the same rank text that the high-score table shows for that
				// slot.
				font.print(g, 0, menuY + 1 * font.getHeight(0), _position + 42,
						Graphics.HCENTER, 0);
				font.print(g, 0, menuY + 2 * font.getHeight(1), 58,
						Graphics.HCENTER, 1);
				// The key digits are printed above and below the three letters because keys 1 to 3
				// step each letter down and keys 7 to 9 step it up in updateGame.
				font.print(g, 0, menuY + 3 * font.getHeight(1), "1 2 3",
						Graphics.HCENTER, 1);
				font.print(g, 0, menuY + 5 * font.getHeight(1), "7 8 9",
						Graphics.HCENTER, 1);
				// The three letter codes of the pending entry are cast to char and joined with
				// spaces.
				String name = (char)_record[0] + " ";
				name += (char)_record[1] + " ";
				name += (char)_record[2] + "";
				font.print(g, 0, menuY + 4 * font.getHeight(0), name,
						Graphics.HCENTER, 0);
				font.print(g, 0, 0, 15, Graphics.BOTTOM + Graphics.LEFT,
						0);
				// Until the first confirm press sets nameReady, a bubble with instructions covers
				// the entry.
				if (!nameReady)
					drawBubble(g, 113);
				break;
			case 6:
				menuBgBitmap.draw(g, 0, 0, Graphics.LEFT + Graphics.TOP);
				logoBitmap.draw(g, 0, logoY, Graphics.HCENTER);
				// Before the request starts, the screen shows a prompt and bubble 93; once
				// requesting is set it shows bubble 103 instead.
				if (!requesting){
					font.print(g, 0, 0, 52,
							Graphics.BOTTOM + Graphics.LEFT, 0);
					drawBubble(g, 93);
				}else {
					drawBubble(g, 103);
				}
				font.print(g, 0, 0, 16,
						Graphics.BOTTOM + Graphics.RIGHT, 0);
				break;
		}
	}
	/**
	 * Draws the background and then each cell by its code in board. Clue sums are always computed
	 * from puzzle, so they show the solution totals whatever the player has entered.
	 */
	private void drawBoard(Graphics g){
		int s = cellBitmap.getWidth();
		// offx and offy centre a digit image inside a square cell.
		int offx = (s - digits1Bitmap.getWidth()) / 2;
		int offy = (s - digits1Bitmap.getHeight()) / 2;
		
		gameBgBitmap.draw(g, 0, 0, Graphics.LEFT);
		
		for (int r = 0; r < rows; r++){
			for (int c = 0; c < cols; c++){
				
				if (board[r][c] == 0)
					cellBitmap.drawFrame(g, gridX + c * s, gridY + r * s, 0, Graphics.LEFT);
				else if (board[r][c] == -1){
					// Cell frames: 0 open, 1 column clue, 2 row clue, 3 both.
					cellBitmap.drawFrame(g, gridX + c * s, gridY + r * s, 2, Graphics.LEFT);
					int tempSum = rowSum(r, c, puzzle);
					// Row-clue digits use digits2 frames 10 to 19 and are right-aligned in the top
					// of the cell; a second digit is drawn only for sums of 10 or more. Example:
					// sum 17 draws frame 11 then frame 17.
					if (tempSum > 9) {
						digits2Bitmap.drawFrame(g, gridX + (c + 1) * s - 2 * digits2Bitmap.getWidth(), gridY + r * s, tempSum / 10 + 10, Graphics.LEFT);
					}
					digits2Bitmap.drawFrame(g, gridX + (c + 1) * s - 1 * digits2Bitmap.getWidth(), gridY + r * s, tempSum % 10 + 10, Graphics.LEFT);
				}else if (board[r][c] == -2){
					cellBitmap.drawFrame(g, gridX + c * s, gridY + r * s, 1, Graphics.LEFT);
					int tempSum = colSum(r, c, puzzle);
					if (tempSum > 9) {
						// Column-clue digits use frames 0 to 9 and sit at the bottom left of the
						// cell, one pixel above its lower edge.
						digits2Bitmap.drawFrame(g, gridX + c * s, gridY + (r + 1) * s - digits2Bitmap.getHeight() - 1, tempSum / 10, Graphics.LEFT);
					}
					digits2Bitmap.drawFrame(g, gridX + c * s + digits2Bitmap.getWidth(), gridY + (r + 1) * s - digits2Bitmap.getHeight() - 1, tempSum % 10, Graphics.LEFT);
				}else if (board[r][c] == -3){
					cellBitmap.drawFrame(g, gridX + c * s, gridY + r * s, 3, Graphics.LEFT);
					int tempSum = colSum(r, c, puzzle);
					if (tempSum > 9) {
						digits2Bitmap.drawFrame(g, gridX + c * s, gridY + (r + 1) * s - digits2Bitmap.getHeight() - 1, tempSum / 10, Graphics.LEFT);
					}
					digits2Bitmap.drawFrame(g, gridX + c * s + digits2Bitmap.getWidth(), gridY + (r + 1) * s - digits2Bitmap.getHeight() - 1, tempSum % 10, Graphics.LEFT);
					tempSum = rowSum(r, c, puzzle);
					if (tempSum > 9) {
						digits2Bitmap.drawFrame(g, gridX + (c + 1) * s - 2 * digits2Bitmap.getWidth(), gridY + r * s, tempSum / 10 + 10, Graphics.LEFT);
					}
					digits2Bitmap.drawFrame(g, gridX + (c + 1) * s - 1 * digits2Bitmap.getWidth(), gridY + r * s, tempSum % 10 + 10, Graphics.LEFT);
				}else if (board[r][c] > 0){
					cellBitmap.drawFrame(g, gridX + c * s, gridY + r * s, 0, Graphics.LEFT);
					// digits1 holds 9 frames per row: frame value - 1 for a normal digit, 9
					// further for a marked one. Example: a marked 4 uses frame 12.
					digits1Bitmap.drawFrame(g, gridX + c * s + offx, gridY + r * s + offy,
							board[r][c] - 1 + markGrid[r][c] * 9, Graphics.LEFT);
				}
				// The cursor frame starts one pixel up and left of its cell so it surrounds the
				// cell.
				if (!solved)
					cursorBitmap.drawFrame(g, gridX + cursorCol * s - 1, gridY + cursorRow * s - 1, 2, Graphics.LEFT);
				
				// score
				font.print(g, -10, 1, scoreShort + "", Graphics.RIGHT, 0);
			}
		}
		
	}
	/**
	 * Draws the intro for the current introState: 1 the splash image, 3 the country flags, 4 the
	 * sound choice, 6 the intro picture. Other states are loading steps and draw nothing.
	 */
	private void paintIntro(Graphics g){
		switch (introState)
		{
			case 1:
				mediaBitmap.draw(g, 0, 0, Graphics.LEFT + Graphics.TOP);
				break;
			case 3:
				g.setColor(0, 0, 0);
				g.fillRect(0,0, SCREEN_WIDTH, SCREEN_HEIGHT);
				
				for (byte i = 0; i < FLAG_COUNT; i++){
					// Each flag has two frames, 2i and 2i + 1; the even frame marks the selected
					// country.
					if (country == i)
						flagBitmap.drawFrame(g, 0, flagsStartY + flagStep * i,
								i * 2, Graphics.HCENTER);
					else
						flagBitmap.drawFrame(g, 0, flagsStartY + flagStep * i,
								i * 2 + 1, Graphics.HCENTER);
				}
				break;
			case 4:
				g.setColor(0, 0, 0);
				g.fillRect(0,0, SCREEN_WIDTH, SCREEN_HEIGHT);
				
				for (byte i = 0; i < FLAG_COUNT; i++){
					// Text 12 and text 11 are the two sound choices; the one matching soundEnabled
					// is printed in style 1.
					if (soundEnabled) {
						font.print(g, 0, (SCREEN_HEIGHT - font.getHeight(0)) / 2, 12,
								Graphics.HCENTER, 1);
						font.print(g, 0, (SCREEN_HEIGHT + font.getHeight(0)) / 2, 11,
								Graphics.HCENTER, 0);
					}else {
						font.print(g, 0, (SCREEN_HEIGHT - font.getHeight(0)) / 2, 12,
								Graphics.HCENTER, 0);
						font.print(g, 0, (SCREEN_HEIGHT + font.getHeight(0)) / 2, 11,
								Graphics.HCENTER, 1);
					}
				}
				break;
			case 6:
				introBitmap.draw(g, 0, 0, Graphics.LEFT + Graphics.TOP);
				// The four lines of text 18 to 21 appear only after 20 ticks of the intro picture.
				if (animTick > 20){
					for (int i = 0; i < 4; i++)
						font.print(g, 0, SCREEN_HEIGHT-(5 - i) * font.getHeight(0), 18 + i,
								Graphics.HCENTER, 0);
				}
				break;
		}
	}
	/**
	 * Draws the menu for the current menuState: -1 main menu, 0 continue or new, 1 options, 2 high
	 * scores, 3 help bubble, 4 links, 6 difficulty. States -2, 5 and 7 only hand over in
	 * updateMenu and draw nothing.
	 */
	private void paintMenu(Graphics g){
		switch (menuState){
			case -1:
				menuBgBitmap.draw(g, 0, 0, Graphics.LEFT + Graphics.TOP);
				logoBitmap.draw(g, 0, logoY, Graphics.HCENTER);
				// Main menu entries are texts 0 to 5; their index is also the menuState that
				// confirming enters.
				for (int i = 0; i <= 5; i++){
					if (menuIndex == i)
						font.print(g, 0, menuY + i * (menuStep - 10), i,
								Graphics.HCENTER, 1);
					else
						font.print(g, 0, menuY + i * (menuStep - 10), i,
								Graphics.HCENTER, 0);
				}
				break;
			case 0:
				menuBgBitmap.draw(g, 0, 0, Graphics.LEFT + Graphics.TOP);
				logoBitmap.draw(g, 0, logoY, Graphics.HCENTER);
				
				// i runs over the entry ids 6 and 7 while j counts rows from 0, so the two entries
				// stack from menuY.
				for (int i = 6, j = i - 6; i <= 7; i++, j++){
					if (menuIndex == i)
						font.print(g, 0, menuY + j * menuStep, i,
								Graphics.HCENTER, 1);
					else
						font.print(g, 0, menuY + j * menuStep, i,
								Graphics.HCENTER, 0);
				}
				font.print(g, 0, 0, 15,
						Graphics.BOTTOM + Graphics.LEFT, 0);
				font.print(g, 0, 0, 16,
						Graphics.BOTTOM + Graphics.RIGHT, 0);
				break;
			case 1:
				menuBgBitmap.draw(g, 0, 0, Graphics.LEFT + Graphics.TOP);
				logoBitmap.draw(g, 0, logoY, Graphics.HCENTER);
				
				// The first option shows only the current sound setting, in style 1 while that
				// option is focused.
				if (optionIndex == 0)
				{
					if (soundEnabled)
						font.print(g, 0, menuY, 12,
									Graphics.HCENTER, 1);
					else
						font.print(g, 0, menuY, 11,
								Graphics.HCENTER, 1);
				}else {
					if (soundEnabled){
						font.print(g, 0, menuY, 12,
								Graphics.HCENTER, 0);
					}else {
						font.print(g, 0, menuY, 11,
								Graphics.HCENTER, 0);
					}
				}
				// The flag uses its even frame and style 1 for the label while the country option
				// is focused.
				if (optionIndex == 1){
					flagBitmap.drawFrame(g, 0, menuY + 2 * menuStep, country*2, Graphics.HCENTER);
					font.print(g, 0, menuY + menuStep + font.getHeight(1), 14,
							Graphics.HCENTER, 1);
				}else{
					flagBitmap.drawFrame(g, 0, menuY + 2 * menuStep, country*2 + 1, Graphics.HCENTER);
					font.print(g, 0, menuY + menuStep + font.getHeight(0), 14,
							Graphics.HCENTER, 0);
				}
				// Focusing the third option opens bubble 22 and hides the hint at the bottom left.
				if (optionIndex == 2){
					font.print(g, 0, menuY + 4 * menuStep, 13,
							Graphics.HCENTER, 1);
					drawBubble(g, 22);
				}else {
					font.print(g, 0, 0, 17,
							Graphics.BOTTOM + Graphics.LEFT, 0);
					font.print(g, 0, menuY + 4 * menuStep, 13,
							Graphics.HCENTER, 0);
				}
				font.print(g, 0, 0, 16,
						Graphics.BOTTOM + Graphics.RIGHT, 0);
				break;
			case 2:
				menuBgBitmap.draw(g, 0, 0, Graphics.LEFT + Graphics.TOP);
				logoBitmap.draw(g, 0, logoY, Graphics.HCENTER);
				font.print(g, 0, menuY, 2, Graphics.HCENTER, 1);
				for (int i = 0; i < 4; i++){
					// Each of the four slots holds three letter codes and a two-byte score.
					byte[] s = readScore(i);
					String name = "" + (char)s[0];
					name += (char)s[1];
					name += (char)s[2];
					font.print(g, 12, menuY + (i + 1) * menuStep, name, Graphics.LEFT, 0);
					font.print(g, 0, menuY + (i + 1) * menuStep, 42 + i,
							Graphics.HCENTER, 0);
					// The score is 15 bits: the top bit of the high byte is dropped. Example: the
					// first default entry has bytes 1 and 44, so 1 * 256 + 44 = 300.
					int score = (s[3] & 0x7f) << 8 | (s[4] & 0xff);
					font.print(g, -12, menuY + (i + 1) * menuStep, score + "", Graphics.RIGHT, 0);
				}
				font.print(g, 0, 0, 16,
						Graphics.BOTTOM + Graphics.RIGHT, 0);
				break;
			case 3:
				drawBubble(g, 32);
				font.print(g, 0, 0, 16,
						Graphics.BOTTOM + Graphics.RIGHT, 0);
				break;
			case 4:
				menuBgBitmap.draw(g, 0, 0, Graphics.LEFT + Graphics.TOP);
				logoBitmap.draw(g, 0, logoY, Graphics.HCENTER);
				font.print(g, 0, menuY, 56,
						Graphics.HCENTER, 1);
				// textX is moved every cycle by updateMenu, which scrolls the address leftwards.
				font.print(g, textX, menuY + menuStep, url,
						Graphics.LEFT, 0);
				for (int i = 0; i < 3; i++){
					if (linkIndex == i)
						font.print(g, 0, menuY + menuStep * (i + 2),
									90 + i, Graphics.HCENTER, 1);
					else
						font.print(g, 0, menuY + menuStep * (i + 2),
							90 + i, Graphics.HCENTER, 0);
				}
				font.print(g, 0, 0, 16,
						Graphics.BOTTOM + Graphics.RIGHT, 0);
				break;
			case 6:
				menuBgBitmap.draw(g, 0, 0, Graphics.LEFT + Graphics.TOP);
				logoBitmap.draw(g, 0, logoY, Graphics.HCENTER);

				for (int i = 0; i <= 2; i++){
					if (difficulty == i)
						font.print(g, 0, menuY + i * (menuStep - 5), i + 8,
							Graphics.HCENTER, 1);
					else
						font.print(g, 0, menuY + i * (menuStep - 5), i + 8,
								Graphics.HCENTER, 0);
				}
				
				// difficultyBitmap has one frame per difficulty level, indexed by difficulty.
				difficultyBitmap.drawFrame(g, 0, menuY + 3 * menuStep - font.getHeight(0) - 15,
						difficulty, Graphics.HCENTER);
				font.print(g, 0, 0, 15,
						Graphics.BOTTOM + Graphics.LEFT, 0);
				font.print(g, 0, 0, 16,
						Graphics.BOTTOM + Graphics.RIGHT, 0);
				break;
		}
	}
	private void drawTime(Graphics g, int y){
		String time = "";
		// Formats milliseconds as minutes and seconds. Example: 125000 ms gives 2' then 5''.
		time += (_playLong / 60000L) + "' ";
		time += ((_playLong % 60000L) / 1000L) + "''";
		font.print(g, 0, y, time,
					Graphics.HCENTER, 0);
	}
	private void drawPanel(Graphics g, int y, int h){
		g.setColor(0, 0, 0);
		// The panel is 156 wide at x 10, leaving a 10-pixel margin on each side of the 176-pixel
		// screen; the inner white rectangle leaves a one-pixel black frame.
		g.fillRect(10, y, 156, h);
		g.setColor(255, 255, 255);
		g.fillRect(11, y + 1, 154, h - 2);
	}
	
	/**
	 * The release steps run in this order because releaseGame and releaseMenu still call sound and
	 * sprites, which releaseAll then drops.
	 */
	void exit(){
		releaseIntro();
		releaseMenu();
		releaseGame();
		releaseAll();
		System.gc();
	}
	
	/**
	 * Main game cycle
	 */
	boolean gameCycle(){
		// Returns false when an update asks to stop: menu state 5, or a sprite that could not be
		// created.
		switch (screen){
			// Before the first paint there is nothing to update, so the cycle only marks the
			// canvas for drawing.
			case -1:
				dirty = true;
				break;
			case 0:
				if (!updateIntro())
					return false;
				break;
			case 1:
				if (!updateMenu())
					return false;
				break;
			case 2:
				if (!updateGame())
					return false;
				break;
		}
		sprites.update();
		repaint();
		// serviceRepaints waits for the pending paint, so each cycle's frame is drawn before the
		// next update changes state.
		serviceRepaints();
		return true;
	}
	
	/**
	 * Tells whether a saved game exists
	 * @return
	 */
	private boolean hasSave(){
		// Returns true only when record 1 exists and its byte 20 is non-zero. A store that does
		// not exist makes openRecordStore throw, which yields false.
		boolean ret = false;
		byte[] record = new byte[RECORD_SIZE];
		try {
			RecordStore rs = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
			if (rs.getNumRecords() > 0) {
				rs.getRecord(1, record, 0);
				ret = record[20] != 0;
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			return false;
		}
		System.gc();
		return ret;
	}
	
	/**
	 * Returns the five bytes of high-score slot p, 0 to 3, or null when the store holds no record.
	 */
	private byte[] readScore(int p){
		byte[] r = null;
		byte[] score = new byte[RECORD_SIZE];
		
		try {
			RecordStore rs = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
			if (rs.getNumRecords() > 0) {
				r = new byte[5];
				rs.getRecord(1, score, 0);
				r[0] = score[p * 5 + 0];
				r[1] = score[p * 5 + 1];
				r[2] = score[p * 5 + 2];
				r[3] = score[p * 5 + 3];
				r[4] = score[p * 5 + 4];
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
		return r;
	}
	
	/**
	 * Returns {row, col} of the cell one step in direction dir. Any value other than the four DIR
	 * codes leaves {0, 0}.
	 */
	private int[] neighbour(int dir, int r, int c){
		int[] ret = new int[2];
		switch (dir){
			case DIR_UP:
				ret[0] = r - 1;
				ret[1] = c;
				break;
			case DIR_LEFT:
				ret[0] = r;
				ret[1] = c - 1;
				break;
			case DIR_RIGHT:
				ret[0] = r;
				ret[1] = c + 1;
				break;
			case DIR_DOWN:
				ret[0] = r + 1;
				ret[1] = c;
				break;
		}
		return ret;
	}
	
	/**
	 * True if any interior cell is marked as conflicting; only then or with empty cells can the
	 * grid be unfinished.
	 */
	private boolean hasMarks(){
		for (int r = 1; r < rows; r++)
			for (int c = 1; c < cols; c++)
				if (markGrid[r][c] == 1)
					return true;
		return false;
	}
	
	/**
	 * True when no interior cell of the given grid is 0, that is every open cell holds a digit.
	 */
	private boolean isFull(byte[][] board){
		for (int r = 1; r < rows; r++)
			for (int c = 1; c < cols; c++)
				if (board[r][c] == 0)
					return false;
		return true;
	}

	/**
	 * Returns the sum of the row run to the right of a row or double clue, or -1 when the cell
	 * holds no row clue or the run still has an empty cell. The run ends at the grid edge or at
	 * the first cell holding a clue or blank code (negative). Example: run 3, 5 gives 8, and run
	 * 3, 0 gives -1.
	 */
	private int rowSum(int row, int col, byte[][] board){
		int ret = 0;
		if (board[row][col] != -1 && board[row][col] != -3)
			return -1;
		
		for (int c = col + 1; c < cols  &&  board[row][c] > -1; c++){
			if (board[row][c] == 0)
				return -1;
			ret += board[row][c];
		}
		return ret;
	}

	/**
	 * Only creates the store and loads the shared bitmaps; it always reports success.
	 */
	boolean init() {
		return initAppl();
	}
	
	public boolean initAppl(){
		// The store must exist before any screen reads scores or the save marker, since those
		// methods open it without create.
		initRecordStore();
		soundEnabled = true;
		// These four bitmaps serve the menus, bubbles and game alike, so they stay loaded until
		// releaseAll.
		geekBitmap = new Bitmap(SCREEN_WIDTH, SCREEN_HEIGHT, "/gfx/geek.png",
				1, 1);
		bubbleBitmap = new Bitmap(SCREEN_WIDTH,SCREEN_HEIGHT,"/gfx/bulle.png",
				1, 5);
		menuBgBitmap = new Bitmap(SCREEN_WIDTH,SCREEN_HEIGHT,"/gfx/menuscreen.png",
				1, 1);
		logoBitmap = new Bitmap(SCREEN_WIDTH, SCREEN_HEIGHT, "/gfx/logo.png",
				1, 1);
		return true;
	}
	
	private void initRecordStore(){
		byte[] score = new byte[RECORD_SIZE];
		try {
			// Opens with create, so a first run makes an empty store; only then is the default
			// record added.
			RecordStore rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
			if (rs.getNumRecords() == 0) {
				for (int i = 0; i < RECORD_SIZE; i++)
					score[i] = 0;
				// four high scores of 5 bytes: three letters, then the score
				score[0] = 97;
				score[1] = 97;
				score[2] = 97;
				// Each score is stored high byte first: 1 and 44 make 300, and the following
				// entries hold 200, 100 and 50.
				score[3] = 1;
				score[4] = 44;
				score[5] = 97;
				score[6] = 97;
				score[7] = 97;
				score[8] = 0;
				score[9] = (byte)200;
				score[10] = 97;
				score[11] = 97;
				score[12] = 97;
				score[13] = 0;
				score[14] = (byte)100;
				score[15] = 97;
				score[16] = 97;
				score[17] = 97;
				score[18] = 0;
				score[19] = (byte)50;
				score[20] = 0; // no saved game
				rs.addRecord(score, 0, RECORD_SIZE);
			}
			rs.closeRecordStore();
		} catch (RecordStoreException e) { e.printStackTrace(); }
	}
	
	/**
	 * Only updates the shared Keyboard state; the update methods act on it during the next
	 * gameCycle.
	 */
	public void keyPressed(int code){
		Keyboard.keyPressed(code);
	}	

	public void keyReleased(int code){
		Keyboard.keyReleased(code);
	}
	
	/**
	 * Rebuilds a game from record 1 using the layout saveGame writes, with row-major grids of cols
	 * cells per row. It runs from game setup after the digit and cell bitmaps are loaded, because
	 * the grid position depends on the cell size. markGrid is not saved, so it is rebuilt here
	 * with updateMarks.
	 */
	private void loadGame(){
		byte[] state = new byte[RECORD_SIZE];
		
		try {
			RecordStore rs = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
			if (rs.getNumRecords() > 0) {
				rs.getRecord(1, state, 0);
				// The column count doubles as the save marker, so a saved game always has a
				// non-zero value here.
				cols = state[20];
				rows = state[21];
				board = new byte[rows][cols];
				puzzle = new byte[rows][cols];
				for (int r = 0; r < rows; r++)
					for (int c = 0; c < cols; c++){
						// Cell (r, c) is stored at offset r * cols + c in each grid area. Example:
						// in a 5-column grid, cell (2, 3) is board byte 35 and puzzle byte 116.
						board[r][c] = state[22 + c + r * cols];
						puzzle[r][c] = state[103 + c + r * cols];
					}
				// The score is read back as 15 bits, high byte first.
				scoreShort = (short)((state[184] & 0x7f) << 8);
				scoreShort |= state[185] & 0xff;
				// The play time is read back from eight bytes, most significant first.
				_playLong = (state[186] & 0x7f) << 56;
				_playLong |= (long)((state[187] & 0xff) << 48);
				_playLong |= (long)((state[188] & 0xff) << 40);
				_playLong |= (long)((state[189] & 0xff) << 32);
				_playLong |= (long)((state[190] & 0xff) << 24);
				_playLong |= (long)((state[191] & 0xff) << 16);
				_playLong |= (long)((state[192] & 0xff) << 8);
				_playLong |= (long)(state[193] & 0xff);
				// the grid is centred the same way as a new one
				gridX = (SCREEN_WIDTH - cols * cellBitmap.getWidth()) / 2;
				gridY = (SCREEN_HEIGHT - rows * cellBitmap.getHeight()) / 2;
				// Cell (1, 1) is the top-left interior cell, where the cursor starts.
				cursorRow = cursorCol = 1;
				// the difficulty, which the bonus and the win bubble use, follows from the width:
				// 5 easy, 6 or 7 medium, 8 or 9 hard
				difficulty = (byte) ((cols - 4) / 2);
				
			}
			markGrid = new byte[rows][cols];
			updateMarks();
			rs.closeRecordStore();
		} catch (Exception e) { e.printStackTrace(); }
		System.gc();
	}

	public void paint(Graphics g)
	{
		
		// Repaints requested while nothing has changed are ignored.
		if(!dirty)
			return;
		switch (screen){
			// The first paint sets the clip to the full screen and hands control to the intro.
			case -1:
				g.setClip(0,0,SCREEN_WIDTH, SCREEN_HEIGHT);
				screen = 0;
				// falls through to the intro
			case 0: paintIntro(g); break;
			case 1: paintMenu(g); break;
			case 2: paintGame(g); break;
		}
		// Sprites are drawn last so they appear over the screen's content.
		sprites.draw(g);
		dirty = false;
	}
	
	/**
	 * Writes the board, the solution, the score and the play time into record 1 without changing
	 * the high-score bytes. The record must already exist; any failure is only printed.
	 */
	private void saveGame(){
		byte[] state = new byte[RECORD_SIZE];
		
		try {
			RecordStore rs = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
			rs.getRecord(1, state, 0);
			// Byte 20 holds the column count of a saved game. hasSave reads the same byte as the
			// saved-game flag, so any saved grid (at least 5 columns) makes it non-zero, and
			// clearSave zeroes it to drop the save.
			state[20] = cols;
			state[21] = rows;
			// Same row-major offsets as loadGame: board from byte 22, puzzle from byte 103.
			for (int r = 0; r < rows; r++)
				for (int c = 0; c < cols; c++){
					state[22 + c + r * cols] = board[r][c];
					state[103 + c + r * cols] = puzzle[r][c];
				}
			// High byte, then low byte: shifting left 8 and back right 8 and casting to byte keeps
			// the low 8 bits. Example: 300 is stored as 1 and 44.
			state[184] = (byte)(scoreShort >> 8);
			state[185] = (byte)((scoreShort << 8) >> 8);
			// Each shift pair brings one byte of _playLong to the low end, from the most
			// significant byte to the least.
			state[186] = (byte)(_playLong >> 56);
			state[187] = (byte)((_playLong << 8) >> 56);
			state[188] = (byte)((_playLong << 16) >> 56);
			state[189] = (byte)((_playLong << 24) >> 56);
			state[190] = (byte)((_playLong << 32) >> 56);
			state[191] = (byte)((_playLong << 40) >> 56);
			state[192] = (byte)((_playLong << 48) >> 56);
			state[193] = (byte)((_playLong << 56) >> 56);
			rs.setRecord(1, state, 0, RECORD_SIZE);
			rs.closeRecordStore();
		} catch (Exception e) { e.printStackTrace(); }
		System.gc();
	}

	/**
	 * Inserts the entry rec into high-score slot p, 0 to 3, and writes the record back.
	 */
	private void writeScore(byte[] rec, int p){
		byte[] score = new byte[RECORD_SIZE];
		try {
			RecordStore rs = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
			rs.getRecord(1, score, 0);
			// The entries from slot p move one slot down, the fourth drops off, and the new entry
			// goes into slot p.
			System.arraycopy(score, p * 5, score, p * 5 + 5, 15 - p * 5);
			// The entry is three letter codes followed by the high and low bytes of the score.
			score[p * 5 + 0] = rec[0];
			score[p * 5 + 1] = rec[1];
			score[p * 5 + 2] = rec[2];
			score[p * 5 + 3] = rec[3];
			score[p * 5 + 4] = rec[4];
			rs.setRecord(1, score, 0, RECORD_SIZE);
			rs.closeRecordStore();
		} catch (Exception e) { e.printStackTrace(); }
		System.gc();
	}

	/**
	 * Advances the game screen one cycle by subState: 0 setup, 1 play, 2 in-game menu, 3 win
	 * slide, 4 score summary, 5 name entry, 6 bonus link offer. Paths that leave the game call
	 * releaseGame and set screen to 1.
	 */
	private boolean updateGame(){
		switch (subState)
		{
			case 0:
				// new game init
				repeatCount = 0;
				// One of three game songs is picked at random and loops.
				songHandle = sound.loadSound("/snd/" + Math.abs(random.nextInt() % 3) + ".mid", true);
				if (soundEnabled)
					sound.startSound(songHandle);
				// The win animation's frame sequence depends on the difficulty, as does the image
				// file it is loaded from.
				int[] animFrames = {4, 0, 1, 2, 3, 2, 3, 2, 3, 2, 3, 2, 1, 0, 4, 4, 4, 4, 4, 4};
				int[] animFrames2 = {0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 2, 2, 3, 3, 4, 4,
								0, 2, 3, 4, 0, 2, 3, 4, 0, 2, 3, 4};
				int[] animFrames3 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 4, 4, 4, 4, 4, 4, 4, 3, 2, 1,
								0, 0, 0, 0};
				int[] winAnimFrames = null;
				switch (difficulty){
					case DIFFICULTY_EASY: winAnimFrames = animFrames; break;
					case DIFFICULTY_MEDIUM: winAnimFrames = animFrames2; break;
					case DIFFICULTY_HARD: winAnimFrames = animFrames3; break;
				}
				spriteId = sprites.addSprite("/gfx/win" + difficulty + ".png", 3, 2, 2,
						0, false);
				winX = (SCREEN_WIDTH - sprites.getWidth(spriteId)) / 2;
				winY = menuY + (5 * font.getHeight(0) + 15);
				sprites.setPosition(spriteId, winX, winY);
				sprites.setAnimationFrames(spriteId, winAnimFrames);
				// The win sprite stays hidden until the score summary appears.
				sprites.setHide(spriteId, true);
				if (spriteId < 0)
					return false;
				// Score, slide and solved state are reset here; a loaded game then overwrites the
				// score with its saved value.
				scoreShort = 0;
				slideY = 0;
				solved = false;
				// The game bitmaps must be loaded before loadGame or the centring below, both of
				// which read the cell size.
				gameBgBitmap = new Bitmap(SCREEN_WIDTH, SCREEN_HEIGHT, "/gfx/gamescreen.png",
						1, 1);
				cursorBitmap = new Bitmap(SCREEN_WIDTH, SCREEN_HEIGHT, "/gfx/curseurs.png",
						1, 3);
				digits1Bitmap = new Bitmap(SCREEN_WIDTH, SCREEN_HEIGHT, "/gfx/chiffres1.png",
						9, 2);
				digits2Bitmap = new Bitmap(SCREEN_WIDTH, SCREEN_HEIGHT, "/gfx/chiffres2.png",
						10, 2);
				cellBitmap = new Bitmap(SCREEN_WIDTH, SCREEN_HEIGHT, "/gfx/cases.png",
						2, 2);
				subState = 1;
				// The timer is reset before loadGame, which then restores the saved play time;
				// _playStart marks when this session's time began.
				_playLong = 0;
				_playStart = System.currentTimeMillis();
				
				if (_load)
					loadGame();
				else {
					generatePuzzle();
					// Centres the grid. Example: 5 columns of 30-pixel cells give (176 - 150) / 2
					// = 13.
					gridX = (SCREEN_WIDTH - cols * cellBitmap.getWidth()) / 2;
					gridY = (SCREEN_HEIGHT - rows * cellBitmap.getHeight()) / 2;
				}
				dirty = true;
				break;
			case 1:
				// After the solution is revealed, play stops and any key press leaves to the menu.
				if (solved)
				{
					cursorCol = 0;
					cursorRow = 0;
					if (Keyboard.pressed){
						Keyboard.resetKeys();
						releaseGame();
						screen = 1;
					}
					return true;
				}
				// The grid is finished when every open cell holds a digit and no run is marked,
				// which means every run sum is right and no digit repeats.
				if (!hasMarks()  &&  isFull(board)){
					_playLong += System.currentTimeMillis() - _playStart;
					// The bonus factor is 1 for easy, 16 for medium and 41 for hard, divided by
					// the play time in ms. Example: one minute (60000 ms) on hard gives 300000 *
					// 41 / 60000 = 205.
					_bonus = (int)(300000 * (difficulty * 15 + 1 + difficulty / 2 * 10) / _playLong);
					
					subState = 3;
					slideY = -geekBitmap.getHeight();
					animTick = 0;
					dirty = true;
				}
				
				// key repeat: the cursor moves once every few cycles while a key is held
				if (!Keyboard.pressed || repeatCount > 5) repeatCount = 0;
				// With a key held, repeatCount counts up from 0; the move happens only when it is
				// 0, and it is reset once it passes 5, so the cursor steps once every sixth cycle.
				if (Keyboard.up) {
					if (repeatCount++ == 0 && cursorRow > 0) cursorRow--; dirty = true;
				} else if (Keyboard.down) {
					if (repeatCount++ == 0 && cursorRow < rows-1) cursorRow++; dirty = true;
				} else if (Keyboard.left) {
					if (repeatCount++ == 0 && cursorCol > 0) cursorCol--; dirty = true;
				} else if (Keyboard.right) {
					if (repeatCount++ == 0 && cursorCol < cols-1) cursorCol++; dirty = true;
				}

				// puzzle is non-negative only at open cells, so digits can never be typed into
				// clue or blank cells.
				if (Keyboard.nbrPress > 0 && puzzle[cursorRow][cursorCol] > -1){
					// Subtracting the old value before adding the new one keeps scoreShort equal
					// to the board total. Example: replacing 3 with 7 adds 4.
					scoreShort -= board[cursorRow][cursorCol];
					board[cursorRow][cursorCol] = (byte) Keyboard.nbrPress;
					scoreShort += board[cursorRow][cursorCol];
					updateMarks();
					Keyboard.resetKeys();
					dirty = true;
				}
				// Clears the digit under the cursor and takes its value off the score.
				if (Keyboard.menuLeft &&  puzzle[cursorRow][cursorCol] > 0){
					Keyboard.resetKeys();
					scoreShort -= board[cursorRow][cursorCol];
					board[cursorRow][cursorCol] = 0;
					updateMarks();
					dirty = true;
				}
				// Opens the in-game menu with its first entry selected.
				if (Keyboard.menuRight){
					Keyboard.resetKeys();
					subState = 2;
					gameMenuIndex = 0;
					dirty = true;
				}
				break;
			case 2:
				// A non-zero animTick means the menu is closing: it advances every second cycle,
				// and after 8 steps play resumes.
				if (animTick > 0){
					animSubTick++;
					if (animSubTick < 2) break;
					animSubTick = 0;
					animTick++;
					if (animTick > 8){
						animTick = 0;
						subState = 1;
					}
					dirty = true;
					break;
				}				
				if (Keyboard.up){
					Keyboard.resetKeys();
					gameMenuIndex--;
					if (gameMenuIndex < 0) gameMenuIndex = 4;
					dirty = true;
					break;
				}				
				if (Keyboard.down){
					Keyboard.resetKeys();
					gameMenuIndex++;
					if (gameMenuIndex > 4) gameMenuIndex = 0;
					dirty = true;
					break;
				}

				// Only confirm, the right soft key or key 5 act on the selected entry.
				if (!Keyboard.validated && !Keyboard.menuRight && Keyboard.nbrPress != 5) break;

				Keyboard.resetKeys();
				switch (gameMenuIndex)
				{
					// Entry 0 only closes the menu.
					case 0: animTick = 1; break;
					// Entry 1 empties every entry and restarts the score and timer, keeping the
					// same puzzle.
					case 1:
						for (int r = 1; r < rows; r++)
							for (int c = 1; c < cols; c++)
								if (board[r][c] > 0)
									board[r][c] = 0;
						_playLong = 0;
						_playStart = System.currentTimeMillis();
						scoreShort = 0;
						animTick = 1;
						break;
					case 2:
						// Entry 2 first adds this session's time and restarts _playStart, so the
						// saved time is complete and this stretch is not counted twice.
						_playLong += System.currentTimeMillis() - _playStart;
						_playStart = System.currentTimeMillis();
						saveGame();
						animTick = 1;
						break;
					// Entry 3 drops any save, shows the full solution with score 0, and sets
					// solved so the next key press leaves the game.
					case 3:
						clearSave();
						for (int r = 1; r < rows; r++)
							for (int c = 1; c < cols; c++)
								board[r][c] = puzzle[r][c];
						scoreShort = 0;
						solved = true;
						animTick = 1;
						break;
					// Entry 4 leaves straight to the menu without saving.
					case 4:
						releaseGame();
						screen = 1;
						break;
				}
				dirty = true;
				break;
			case 3:
				// The geek rises 2 pixels per cycle until slideY reaches 0 and the bubble is
				// shown.
				if (slideY < 0){
					slideY+=2;
					dirty = true;
					break;
				}

				if (!Keyboard.validated && !Keyboard.menuRight && Keyboard.nbrPress != 5) break;
				Keyboard.resetKeys();
				subState = 4;
				// Confirming the win bubble reveals the animated sprite on the score summary.
				sprites.setHide(spriteId, false);
				dirty = true;
				break;
			case 4:
				if (Keyboard.validated || Keyboard.menuRight || Keyboard.nbrPress == 5) {
					Keyboard.resetKeys();

					// Finds the first slot whose stored score the total of scoreShort and _bonus
					// beats. Example: with the default scores 300, 200, 100, 50, a total of 250
					// takes slot 1.
					_position = 0;
					while (_position < 4) {
						byte[] s = readScore(_position);
						int score = (s[3] & 0x7f) << 8 | (s[4] & 0xff);
						if (scoreShort+_bonus > score) break;
						_position ++;
					}
					
					// A total that beats no slot goes straight back to the menu.
					if (_position >= 4) {
						releaseGame();
						screen = 1;
					}else {
						nameReady = false;
						sprites.setHide(spriteId, true);
						subState = 5;
						// The pending entry starts with three identical letter codes and the total
						// split into high and low bytes, as in the stored entries.
						_record = new byte[5];
						_record[0] = 97;
						_record[1] = 97;
						_record[2] = 97;
						_record[3] = (byte)((scoreShort+_bonus) >> 8);	/* high byte */
						_record[4] = (byte)(((scoreShort+_bonus) << 8) >> 8);	/* low byte */
						dirty = true;
					}
				}
				dirty = true;
				break;
			case 5:
				// waiting for name
				if (!nameReady){
					// The first confirm only dismisses the instruction bubble and shows the sprite
					// again.
					if (Keyboard.validated || Keyboard.menuRight || Keyboard.nbrPress == 5){
						Keyboard.resetKeys();
						nameReady = true;
						sprites.setHide(spriteId, false);
					}
					break;
				}
				
				// then choosing name
				if (Keyboard.validated || Keyboard.menuRight){
					Keyboard.resetKeys();
					// Only confirm or the right soft key saves the entry; key 5 is not accepted
					// here, unlike the other steps.
					writeScore(_record, _position);
					
					// Totals above 250 lead to the bonus link offer; lower ones return to the
					// menu.
					if (scoreShort+_bonus > 250){
						requesting = false;
						subState = 6;
						sprites.removeSprite(spriteId);
						dirty = true;
					}else {
						screen = 1;
						releaseGame();
					}
				}else {
					// Keys 1 to 3 step letters one to three down and keys 7 to 9 step them up.
					if (Keyboard.nbrPress == 1){
						_record[0] --;
					}else if (Keyboard.nbrPress == 2) {
						_record[1] --;
					}else if (Keyboard.nbrPress == 3) {
						_record[2] --;
					}else if (Keyboard.nbrPress == 7) {
						_record[0] ++;
					}else if (Keyboard.nbrPress == 8) {
						_record[1] ++;
					}else if (Keyboard.nbrPress == 9) {
						_record[2] ++;
					}
					
					// Each letter code wraps within 97 to 122, so stepping past either end lands
					// on the other.
					for (int k = 0; k < 3; k++){
						if (_record[k] < 97) _record[k] = 122;
						else if (_record[k] > 122) _record[k] = 97;
					}
					dirty = true;
					Keyboard.resetKeys();
				}
				break;
			case 6:
				// The address request runs on its own thread so the game cycle keeps running while
				// it is handled; requesting blocks a second request.
				if (Keyboard.menuLeft && !requesting){
					Keyboard.resetKeys();
					requesting = true;
					new Thread(){
						public void run(){
							try {
								String url = "";
								switch (country) {
									case 0: url = "http://wap.publisher.example/sites/services/kakuro/bonus.php?ctr=FR"; break;
									case 1: url = "http://wap.publisher.example/sites/services/kakuro/bonus.php?ctr=DE"; break;
									case 2: url = "http://wap.publisher.example/sites/services/kakuro/bonus.php?ctr=GB"; break;
									case 3: url = "http://wap.publisher.example/sites/services/kakuro/bonus.php?ctr=ES"; break;
									case 4: url = "http://wap.publisher.example/sites/services/kakuro/bonus.php?ctr=IT"; break;
									case 5: url = "http://wap.publisher.example/sites/services/kakuro/bonus.php?ctr=PT"; break;
								}
								engine.platformRequest(url);
								dirty = true;
							} catch (ConnectionNotFoundException e) { /* do nothing */ }
						}
					}.start();
				}else if (Keyboard.menuRight){
					Keyboard.resetKeys();
					screen = 1;
					releaseGame();
				}
				dirty = true;
				break;
		}
		return true;
	}
	
	/**
	 * Advances the intro one cycle by introState. It shows the splash, then the country list and
	 * the sound choice, then the geek animation, and finally hands over to the menu by setting
	 * screen to 1.
	 */
	private boolean updateIntro(){
		switch (introState){
			case 0:
				mediaBitmap = new Bitmap(SCREEN_WIDTH, SCREEN_HEIGHT, "/gfx/mediaplazza.png",
						1, 1);
				introState = 1;
				dirty = true;
				break;
			case 1:
				animTick++;
				
				// The splash stays for 35 cycles, then its bitmap is dropped.
				if (animTick >= 35){
					mediaBitmap = null; System.gc();
					introState = 2;
					animTick = 0;
					dirty = true;
				}
				break;
			case 2:
				flagBitmap = new Bitmap(SCREEN_WIDTH, SCREEN_HEIGHT, "/gfx/flags.png",
						2, FLAG_COUNT);
				flagStep = flagBitmap.getHeight() + 5;
				// Centres the flag column. Example: a 20-pixel flag gives step 25, and (220 - 150)
				// / 2 = 35.
				flagsStartY = (SCREEN_HEIGHT - FLAG_COUNT * flagStep) / 2;
				introState = 3;
				country = 0;
				dirty = true;
				break;
			case 3:
				if (Keyboard.down){
					Keyboard.resetKeys();
					country++;
					if (country > FLAG_COUNT-1) country = 0;
					dirty = true;
				}
				if (Keyboard.up){
					Keyboard.resetKeys();
					country--;
					if (country < 0) country = FLAG_COUNT - 1;
					dirty = true;
				}
				// Confirming loads the chosen country's texts, which every later screen prints
				// from.
				if (Keyboard.validated){
					Keyboard.resetKeys();
					font.loadTexts(country);
					flagBitmap = null; System.gc();
					introState = 4;
					dirty = true;
					return true;
				}
				break;
			// Up or down toggles sound; confirm moves on without starting any sound, which the
			// menu does later.
			case 4:
				if (Keyboard.down || Keyboard.up){
					Keyboard.resetKeys();
					soundEnabled = !soundEnabled;
					dirty = true;
				}
				if (Keyboard.validated) {
					Keyboard.resetKeys();
					introState = 5;
					dirty = true;
					return true;
				}
				break;
			case 5:
				int[] geekAnimFrames = {0, 0, 1, 1, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 5, 6, 5, 5, 6, 7,
						7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
						7, 7, 7};

				// The geek sprite is created hidden; it appears and starts animating at tick 50.
				spriteId = sprites.addSprite("/gfx/intro-geek.png", 3, 3, 2, 0, true);
				introX = (SCREEN_WIDTH - sprites.getWidth(spriteId)) / 2;
				sprites.setPosition(spriteId, introX, 63);
				sprites.setAnimationFrames(spriteId, geekAnimFrames);
				sprites.setHide(spriteId, true);
				if (spriteId < 0)
					return false;
				introBitmap = new Bitmap(SCREEN_WIDTH, SCREEN_HEIGHT, "/gfx/introscreen.png",
						1, 1);
				introState = 6;
				dirty = true;
				break;
			case 6:
				animTick++;
				if (animTick == 50){
					sprites.initAnime(spriteId);
					sprites.setHide(spriteId, false);
					dirty = true;
				}
				// From tick 52 to 58 the sprite drops 3 pixels every second tick, from y 63 to 75.
				if (animTick == 52) sprites.setPosition(spriteId, introX, 66);
				if (animTick == 54) sprites.setPosition(spriteId, introX, 69);
				if (animTick == 56) sprites.setPosition(spriteId, introX, 72);
				if (animTick == 58) sprites.setPosition(spriteId, introX, 75);

				// When the animation ends, the intro is released and the menu takes over.
				if (sprites.isAnimed(spriteId)) dirty = true;
				else {animTick = 0; releaseIntro(); screen = 1; System.gc();}
				break;
		}		
		return true;
	}
	
	/**
	 * Advances the menu one cycle by menuState: -2 load, -1 main menu, 0 continue or new, 1
	 * options, 2 high scores, 3 help, 4 links, 5 quit, 6 difficulty, 7 load game.
	 */
	private boolean updateMenu(){
		switch (menuState){
			case -2:
				songHandle = sound.loadSound("/snd/menu.mid", true);
				if (soundEnabled)
					sound.startSound(songHandle);
				flagBitmap = new Bitmap(SCREEN_WIDTH, SCREEN_HEIGHT, "/gfx/flags.png",
						2, FLAG_COUNT);
				difficultyBitmap = new Bitmap(SCREEN_WIDTH, SCREEN_HEIGHT, "/gfx/difficulty.png",
						1, 3);
				// Layout values are set here, on every entry to the menu.
				menuY = 45;
				logoY = 3;
				_load = false;
				requesting = false;
				url = font.getText(89);
				textX = SCREEN_WIDTH;
				// menuStep spaces menu rows three font lines apart.
				menuStep = font.getHeight(0) * 3;
				optionIndex = 0;
				linkIndex = 0;
				menuIndex = 0;
				menuState = -1;
				dirty = true;
				break;
			case -1:
				// up/down
				if (Keyboard.up) {
					Keyboard.resetKeys();
					menuIndex--;
					if (menuIndex < 0)
						menuIndex = 5;
					dirty = true;
					break;
				}
				if (Keyboard.down){
					Keyboard.resetKeys();
					menuIndex++;
					if (menuIndex > 5)
						menuIndex = 0;
					dirty = true;
					break;
				}
				// check [5]
				if (!Keyboard.validated && !Keyboard.menuRight && Keyboard.nbrPress != 5) break;

				Keyboard.resetKeys();
				// The selected entry index is also the state to enter, so main menu entries 0 to 5
				// map to states 0 to 5.
				menuState = menuIndex;
				// State 0 sets dirty itself on its first cycle, so only the other entries need it
				// here.
				if (menuIndex != 0)
					dirty = true;
				break;
			case 0:
				// Entering state 0 moves the selection to entry 6, the first of its two entries.
				if (menuIndex == 0) {menuIndex = 6; dirty = true;}
				// Without a saved game there is nothing to choose, so the menu goes straight to
				// difficulty selection.
				if (!hasSave()){
					menuState = 6;
					dirty = true;
					return true;
				}
				if (Keyboard.up){
					Keyboard.resetKeys();
					menuIndex--;
					if (menuIndex < 6)
						menuIndex = 7;
					dirty = true;
					break;
				}
				if (Keyboard.down) {
					Keyboard.resetKeys();
					menuIndex++;
					if (menuIndex > 7)
						menuIndex = 6;
					dirty = true;
					break;
				}
				// Entries 6 and 7 double as the next states: 6 difficulty, 7 load the saved game.
				if (Keyboard.validated){
					Keyboard.resetKeys();
					menuState = menuIndex;
					dirty = true;
					break;
				}
				if (Keyboard.menuRight){
					Keyboard.resetKeys();
					menuState = -1;
					menuIndex = 0;
					dirty = true;
				}
				break;
			case 1:
				// up/down
				if (Keyboard.up) {
					Keyboard.resetKeys();
					optionIndex--;
					if (optionIndex < 0)
						optionIndex = 2;
					dirty = true;
					break;
				}
				if (Keyboard.down){
					Keyboard.resetKeys();
					optionIndex++;
					if (optionIndex > 2)
						optionIndex = 0;
					dirty = true;
					break;
				}

				// Option 0 toggles sound and starts or stops the menu song at once; option 1
				// cycles the country and reloads the texts; option 2 does nothing on confirm.
				if (Keyboard.validated){
					Keyboard.resetKeys();
					switch (optionIndex){
						case 0:
							soundEnabled = !soundEnabled;
							if (soundEnabled)
								sound.startSound(songHandle);
							else
								sound.stopSound();
							break;
						case 1:
							country++;
							if (country > FLAG_COUNT-1)
								country = 0;
							font.loadTexts(country);
							break;
					}
					dirty = true; break;
				}
				if (Keyboard.menuRight){
					Keyboard.resetKeys();
					menuState = -1;
					menuIndex = optionIndex = 0;
					dirty = true;
				}
				break;
			case 2:
				if (Keyboard.validated || Keyboard.menuRight || Keyboard.nbrPress == 5){
					Keyboard.resetKeys();
					menuState = -1;
					menuIndex = 0;
					dirty = true;
					break;
				}
				break;
			case 3:
				if (Keyboard.validated || Keyboard.menuRight || Keyboard.nbrPress == 5){
					Keyboard.resetKeys();
					menuState = -1;
					menuIndex = 0;
					dirty = true;
				}
				break;
			case 4:
				// scrolling text
				if (textX+url.length()*font.getWidth(0)<0)
					textX = SCREEN_WIDTH;
				// The text moves 2 pixels left per cycle, and it restarts at the right edge once
				// its full width has passed the left edge.
				textX -= 2;
				if (Keyboard.up){
					Keyboard.resetKeys();
					linkIndex--;
					if (linkIndex < 0)
						linkIndex = 2;
				}else if (Keyboard.down){
					Keyboard.resetKeys();
					linkIndex++;
					if (linkIndex > 2)
						linkIndex = 0;
				}else if (Keyboard.validated){
					Keyboard.resetKeys();
					// The chosen address is shown in place of text 89 while its request runs.
					switch (linkIndex){
						case 0: url = "http://wap.publisher.example/sites/services/kakuro/0.php"; break;
						case 1: url = "http://wap.publisher.example/sites/services/kakuro/1.php"; break;
						case 2: url = "http://wap.publisher.example/sites/services/kakuro/2.php"; break;
					}
					
					textX = SCREEN_WIDTH;
					requesting = true;
					new Thread(){
						public void run(){
							// The country query is appended on the request thread itself, just
							// before the request.
							switch (country) {
								case 0: url += "?ctr=FR"; break;
								case 1: url += "?ctr=DE"; break;
								case 2: url += "?ctr=GB"; break;
								case 3: url += "?ctr=ES"; break;
								case 4: url += "?ctr=IT"; break;
								case 5: url += "?ctr=PT"; break;
							}
							try {
								engine.platformRequest(url);
								dirty = true;
							} catch (ConnectionNotFoundException e) { /* do nothing */ }
						}
					}.start();
				}else if (Keyboard.menuRight){
					// Leaving the link screen restores text 89 as the scrolling text and allows a
					// new request.
					Keyboard.resetKeys();
					menuState = -1;
					menuIndex = linkIndex = 0;
					textX = SCREEN_WIDTH;
					requesting = false;
					url = font.getText(89);
				}
				dirty = true;
				break;
			// Returning false makes gameCycle report that the program should stop.
			case 5:
				return false;
			case 6:
				if (Keyboard.up){
					Keyboard.resetKeys();
					difficulty--;
					if (difficulty < DIFFICULTY_EASY)
						difficulty = DIFFICULTY_HARD;
					dirty = true;
					break;
				}
				if (Keyboard.down){
					Keyboard.resetKeys();
					difficulty++;
					if (difficulty > DIFFICULTY_HARD)
						difficulty = DIFFICULTY_EASY;
					dirty = true;
					break;
				}
				// Starting a game releases the menu, and subState 0 makes the game screen run its
				// setup.
				if (Keyboard.validated){
					Keyboard.resetKeys();
					screen = 2;
					subState = 0;
					releaseMenu();
					dirty = true;
					break;
				}
				if (Keyboard.menuRight){
					Keyboard.resetKeys();
					menuState = -1;
					menuIndex = 0;
					dirty = true;
				}
				break;
			// Load game: _load makes the game setup read record 1 instead of generating a puzzle.
			case 7:
				_load = true;
				screen = 2;
				subState = 0;
				releaseMenu();
				dirty = true;
				break;
		}

		return true;
	}

	/**
	 * Returns false when val already appears in the row run or column run through (row, col),
	 * scanning outward in the four directions. Each scan stops at the grid edge or at a clue or
	 * blank code; scans toward the top or left also stop before index 0, which never holds open
	 * cells. It serves both the player's board and puzzle generation.
	 */
	private boolean canPlace(int row, int col, int val, byte[][] board){
		for (int c = col - 1; c > 0 && board[row][c] > -1; c--)
			if (board[row][c] == val) return false;
		for (int c = col + 1; c < cols && board[row][c] > -1; c++)
			if (board[row][c] == val) return false;
		for (int r = row - 1; r > 0 && board[r][col] > -1; r--)
			if (board[r][col] == val) return false;
		for (int r = row + 1; r < rows && board[r][col] > -1; r++)
			if (board[r][col] == val) return false;
		return true;
	}

	/**
	 * Column counterpart of rowSum: returns the sum of the run below a column or double clue, or
	 * -1 when the cell holds no column clue or the run still has an empty cell.
	 */
	private int colSum(int row, int col, byte[][] board){
		int ret = 0;
		if (board[row][col] != -2 && board[row][col] != -3) return -1;
		
		for (int r = row + 1; r < rows  &&  board[r][col] > -1; r++){
			if (board[r][col] == 0) return -1;
			ret += board[r][col];
		}
		return ret;
	}
}
