/*
 * Drives real games through the base class's menu helpers, then checks the board rules on a
 * PuzzleScreen that the test builds and advances by calling paint itself. Between frames the test
 * writes the game's fields directly: board cells, the falling piece and its timers. Each rule test
 * sets up a position, lets one or more frames run, and reads back the board, score and state. A
 * board cell holds a colour, or -1 when empty. Row 10 is the bottom row, and row 1, column 3 is
 * the cell a new piece needs free.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Jobs 8 to 11 of ../shared/JOBS.md, and the rules of the board that play rests on. */
public class GameJobsTest extends MultrixTestBase {

	@Test
	public void newGameStartsWithTheChosenModeAndLevel() {
		// Key 2 pressed once types the name A, which the new game takes as its player name.
		newProfile('2');
		PuzzleScreen game = startGame(1, 2);
		assertEquals("A", game.playerName);
		assertEquals(1, game.gameMode);
		assertEquals(2, game.difficulty);
		// Level 2 is expected to set a fall delay of 300, and cells (4,3) and (5,3) hold colour 0
		// at the start.
		assertEquals(300, game.fallDelay);
		assertEquals(0, game.board[4][3]);
		assertEquals(0, game.board[5][3]);
	}

	@Test
	public void piecesFallMoveAndDropAndEachCostsMoves() {
		newProfile('2');
		PuzzleScreen game = startGame(0, 0);
		// Waits for a spawned single block, so that the moves below act on one cell.
		await("the first piece", () -> !game.newPieceNeeded && game.pieceSize == 1);
		int row = game.row;
		// A growing row shows that the piece falls on its own timer before any key is pressed.
		await("the piece to fall", () -> game.row > row);
		// Key 4 moves one column left of the spawn column 3. Keys 6 and RIGHT each move one column
		// right, so column 2 becomes column 4.
		press('4');
		assertEquals(2, game.column);
		press('6', RIGHT);
		assertEquals(4, game.column);
		int color = game.pieceColorA;
		// Key 8 drops the piece straight to the bottom row, and its colour is written into the
		// board there. After these keys the test expects 85 moves left.
		press('8');
		assertEquals(color, game.board[10][4]);
		assertEquals(85, game.movesLeft);
	}

	@Test
	public void pauseMenuContinuesShowsStatsAndQuits() {
		newProfile('2');
		PuzzleScreen game = startGame(0, 0);
		await("the first piece", () -> !game.newPieceNeeded);
		// The marked cell lets the test prove that the board survives the pause menu.
		game.board[10][0] = 6;
		press('0');
		awaitScreen(3);
		assertEquals("CONTINUE", canvas.listItems[0]);
		int row = game.row, column = game.column, color = game.pieceColorA;
		press(FIRE);
		// Continuing must resume this same game object with its board and piece unchanged. The row
		// can only grow, because the piece may have kept falling.
		await("the game", () -> canvas.gameRunning == 1 && game.state == 2);
		assertSame(game, canvas.gameLevel);
		assertEquals(6, game.board[10][0]);
		assertEquals(column, game.column);
		assertEquals(color, game.pieceColorA);
		assertTrue(game.row >= row);
		// Walks the pause screens: stats for profile A on screen 61, then BACK one screen at a
		// time to 3. The question on screen 41 then ends the game and drops the game object.
		press(BACK);
		awaitScreen(3);
		press(UP, UP, FIRE);
		awaitScreen(2);
		press(FIRE);
		awaitScreen(50);
		press(FIRE);
		awaitScreen(61);
		assertEquals("A", canvas.profileName);
		press(BACK);
		awaitScreen(50);
		press(BACK);
		awaitScreen(2);
		press(BACK);
		awaitScreen(3);
		press(UP, FIRE);
		awaitScreen(41);
		press(DOWN, FIRE);
		awaitScreen(1);
		assertNull(canvas.gameLevel);
	}

	@Test
	public void gameOverStoresTheResultAndEntersTheRanking() throws Exception {
		newProfile('2');
		PuzzleScreen game = startGame(0, 1);
		await("the first piece", () -> !game.newPieceNeeded);
		// The score is set to 7 and the spawn cell is filled, so the game ends with a known result
		// of 7 in mode 0 at level 1.
		game.score = 7;
		game.board[1][3] = 0;
		await("game over", () -> game.state == 3);
		pressUntilTheResult(game);
		assertSame(Multrix.T_ENTER_RANKING, game.menuItems);
		press(FIRE);
		awaitScreen(1);
		assertNull(canvas.gameLevel);
		// A profile record reads as the name followed by score, mode and level. A ranking record
		// reads as the name, score and level.
		DataInputStream profile = records("profiles").get(0);
		assertEquals("A", profile.readUTF());
		assertEquals(7, profile.readInt());
		assertEquals(0, profile.readInt());
		assertEquals(1, profile.readInt());
		DataInputStream ranking = records("DB_ranking_classic").get(0);
		assertEquals("A", ranking.readUTF());
		assertEquals(7, ranking.readInt());
		assertEquals(1, ranking.readInt());
	}

	@Test
	public void gameOverShowsPersonalRecordWhenTheRankingIsFull() {
		// Five scores of 100 fill the classic ranking, so a score of 0 cannot enter it. The result
		// screen offers the record menu instead.
		for (int i = 0; i < 5; i++)
			canvas.addRanking("BEST", 100, 0, 0);
		newProfile('2');
		PuzzleScreen game = startGame(0, 0);
		await("the first piece", () -> !game.newPieceNeeded);
		game.board[1][3] = 0;
		await("game over", () -> game.state == 3);
		pressUntilTheResult(game);
		assertSame(Multrix.T_RECORD, game.menuItems);
	}

	/** Keeps pressing fire on the game-over picture, as its fade-in takes no key, until the result shows. */
	void pressUntilTheResult(PuzzleScreen game) {
		await("the result", () -> {
			if (game.state == 3)
				canvas.keyPressed(FIRE);
			// State 5 with stateChanged cleared means the result screen has been set up, so its
			// menu items can be read.
			return game.state == 5 && !game.stateChanged;
		});
	}

	// The rules, on a board of the game's own that the test paints frame by frame

	Graphics graphics;

	/** A classic game on its first frame, with an empty board and a single piece at the spawn cell. */
	PuzzleScreen board() {
		graphics = Image.createImage(240, 320).getGraphics();
		PuzzleScreen game = new PuzzleScreen(midlet, canvas, "T", 0, 0, null);
		game.paint(graphics);
		return game;
	}

	/** Puts the falling single piece above the given cell and lets it land there on the next frame. */
	void land(PuzzleScreen game, int color, int row, int column) {
		game.pieceSize = 1;
		game.pieceColorA = color;
		game.pieceOffset = game.noOffset;
		game.row = row;
		game.column = column;
		game.newPieceNeeded = false;
		// A last fall time of 0 makes the fall already due when paint runs.
		game.lastFallTime = 0;
		game.paint(graphics);
	}

	/** Paints until clears and falls are over, with no wait between the clear's frames. */
	void settle(PuzzleScreen game) {
		// The 40-frame cap stops a board that never settles from hanging the test; the assertion
		// below then fails.
		for (int frame = 0; frame < 40 && (game.clearPending || game.pendingCells.size() > 0); frame++) {
			game.lastMatchTime = 0;
			game.paint(graphics);
		}
		assertFalse(game.clearPending);
	}

	@Test
	public void groupsOfThreeOrMoreClearAndColourFiveScoresDouble() {
		PuzzleScreen game = board();
		game.board[10][0] = 2;
		game.board[10][1] = 2;
		// Worked case: two 2s plus the landed 2 make a row of three, which scores 3 and empties
		// all three cells.
		land(game, 2, 10, 2);
		settle(game);
		assertEquals(3, game.score);
		assertEquals(-1, game.board[10][0]);
		assertEquals(-1, game.board[10][2]);

		game.board[10][4] = 3;
		// Only two 3s touch, so nothing clears and the score stays 3.
		land(game, 3, 10, 5);
		settle(game);
		assertEquals(3, game.score);
		assertEquals(3, game.board[10][4]);
		assertEquals(3, game.board[10][5]);

		game.board[10][0] = 5;
		game.board[9][0] = 5;
		game.board[10][1] = 5;
		// The four 5s form a square and clear. Colour 5 scores double, 4 × 2 = 8, for a total of 3
		// + 8.
		land(game, 5, 9, 1);
		settle(game);
		assertEquals(3 + 8, game.score);
		assertEquals(-1, game.board[9][1]);
	}

	@Test
	public void blocksFallOntoWhatIsUnderThemAndChainsClear() {
		PuzzleScreen game = board();
		// Column 0 reads . . . 1 2 . . 3 . . . from the top when a clear elsewhere lets blocks fall
		game.board[3][0] = 1;
		game.board[4][0] = 2;
		game.board[7][0] = 3;
		game.board[10][4] = 6;
		game.board[10][5] = 6;
		// Column 0's blocks keep their top-to-bottom order as they drop to rows 8, 9 and 10.
		land(game, 6, 10, 6);
		settle(game);
		for (int row = 0; row < 8; row++)
			assertEquals(-1, game.board[row][0]);
		assertEquals(1, game.board[8][0]);
		assertEquals(2, game.board[9][0]);
		assertEquals(3, game.board[10][0]);

		// A 4 hanging over column 3 falls next to two 4s and clears with them
		game = board();
		game.board[2][3] = 4;
		game.board[10][1] = 4;
		game.board[10][2] = 4;
		game.board[10][4] = 6;
		game.board[10][5] = 6;
		// After the 6s clear, the 4 falls to row 10, column 3, next to the 4s in columns 1 and 2.
		// The chain adds 3 to the first 3, giving 6.
		land(game, 6, 10, 6);
		settle(game);
		assertEquals(-1, game.board[10][3]);
		assertEquals(-1, game.board[10][1]);
		assertEquals(6, game.score);
	}

	@Test
	public void pairTurnsClockwiseUnlessTheWayIsBlocked() throws Exception {
		PuzzleScreen game = board();
		game.pieceSize = 2;
		game.pieceOffset = game.upOffset;
		game.row = 5;
		// A fall time a minute ahead keeps the pair from falling while it turns.
		game.lastFallTime = System.currentTimeMillis() + 60000;
		// Key 2 and UP both turn the pair. The first turn moves the partner from above to the
		// right, which is rotation 1.
		game.keyPressed('2');
		game.paint(graphics);
		assertEquals(1, game.rotation);
		assertSame(game.rightOffset, game.pieceOffset);
		// Filling the cell under the pair blocks the next clockwise turn, so the rotation stays at
		// 1.
		game.board[6][3] = 0;
		game.keyPressed(UP);
		game.paint(graphics);
		assertEquals(1, game.rotation);
	}

	@Test
	public void stageEndsWhenTheMovesRunOutAndTheNextStartsWithTheCarriedPair() throws Exception {
		PuzzleScreen game = board();
		// With one move left, the next spawn ends stage 2. The block in row 10 shows whether the
		// board is wiped for stage 3.
		game.stage = 2;
		game.movesLeft = 1;
		game.pieceSize = 2;
		game.newPieceNeeded = true;
		game.nextSize = 2;
		game.nextOffset = game.upOffset;
		game.board[10][0] = 1;
		// The frame cap keeps a stage end that never comes from looping forever; one more paint
		// lets state 4 settle.
		for (int frame = 0; frame < 5 && game.state != 4; frame++)
			game.paint(graphics);
		game.paint(graphics);
		assertEquals(4, game.state);
		assertEquals(0, game.introPhase);
		assertEquals(3, game.stage);
		assertEquals(1, game.backgroundIndex);
		assertNotNull(Multrix.sprites[17]);
		// FIRE leaves the stage screen. Frames then run until play is back and a piece has
		// spawned.
		game.keyPressed(FIRE);
		for (int frame = 0; frame < 5 && (game.state != 2 || game.stateChanged || game.newPieceNeeded); frame++)
			game.paint(graphics);
		assertEquals(-1, game.board[10][0]);
		assertEquals(85, game.movesLeft);
		// The pair queued as next before the stage ended becomes the first piece of stage 3, with
		// a fresh 85 moves.
		assertEquals(2, game.pieceSize);
		assertSame(game.upOffset, game.pieceOffset);
	}

	@Test
	public void gameEndsWhenTheSpawnCellIsTakenOrAPieceLandsAtTheTop() {
		PuzzleScreen game = board();
		// Taking the spawn cell while a new piece is due ends the game within two frames.
		game.board[1][3] = 0;
		game.newPieceNeeded = true;
		game.paint(graphics);
		game.paint(graphics);
		assertEquals(3, game.state);
		assertTrue(game.gameOver);

		game = board();
		// With row 1, column 5 filled, a block landing in row 0 ends the game and is not written
		// to the board.
		game.board[1][5] = 0;
		land(game, 1, 0, 5);
		game.paint(graphics);
		assertEquals(3, game.state);
		assertEquals(-1, game.board[0][5]);
	}
}
