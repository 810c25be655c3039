/*
 * Runs a falling-block puzzle on an 11-row by 7-column board, as a state machine that paint()
 * drives with codes 1 (first setup), 2 (play), 3 (end fade and confirm), 4 (stage complete), 5
 * (result menu) and 0 (leave). run() repaints at a fixed frame rate until state becomes 0, then
 * hands control back to the canvas; keyPressed stores a single pending action that the next frame
 * consumes. A piece of one or two cells falls on a timer, and when it lands, flood fill finds its
 * same-colour group: groups of three or more are erased and scored, the cells left hanging are
 * listed, dropped in one frame and checked again in the next, so clears can chain. Images live in
 * the shared Multrix.sprites array; this class loads them and GameMenuCanvas frees them.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleScreen {
	
	public Multrix midlet;
	public GameMenuCanvas canvas;
	/**
	 * One background per world, stored in sprite slot 16 + backgroundIndex; state 4 advances the
	 * index every third stage, so five entries cover stages 0 to 14.
	 */
	private String[] backgroundPaths = {
		"/res240m2/1ro_mundo.png",
		"/res240m2/2ndo_mundo.png",
		"/res240m2/3ro_mundo.png",
		"/res240m2/4to_mundo.png",
		"/res240m2/5to_mundo.png" };
	/**
	 * One row per stage, read by loadLayout in gameMode 1 as flat (row, column, colour) triples;
	 * the first triple of stage 0, {4, 3, 0}, puts colour 0 at row 4, column 3. There are fifteen
	 * rows, which matches the stage == 15 end test in updateState.
	 */
	private byte[][] levelLayouts = {
		{ 4, 3, 0, 5, 3, 0 }, { 4, 0, 0, 5, 1, 1 }, { 4, 6, 2, 5, 5, 0 },
		{ 4, 3, 0, 5, 2, 1, 5, 4, 2 }, { 4, 3, 1, 5, 2, 1, 3, 3, 3 }, { 4, 3, 2, 5, 2, 1, 5, 3, 3 },
		{ 4, 2, 1, 4, 4, 2, 5, 2, 3, 5, 4, 4 }, { 2, 0, 2, 2, 6, 3, 6, 0, 2, 6, 6, 3 },
		{ 2, 1, 4, 2, 5, 3, 6, 0, 4, 6, 6, 0 },
		{ 4, 0, 4, 4, 6, 5, 3, 3, 5, 6, 3, 5, 4, 3, 2 },
		{ 4, 1, 5, 3, 2, 6, 2, 3, 6, 4, 6, 3, 5, 6, 1 },
		{ 4, 5, 5, 3, 4, 6, 2, 3, 6, 4, 0, 3, 5, 0, 1 },
		{ 5, 0, 6, 5, 2, 6, 5, 4, 6, 5, 6, 6, 4, 0, 5, 4, 6, 5 },
		{ 5, 0, 5, 4, 3, 5, 3, 2, 5, 3, 4, 6, 4, 5, 6, 6, 6, 6 },
		{ 4, 0, 3, 5, 0, 3, 4, 3, 4, 5, 3, 4, 4, 6, 6, 5, 6, 4 }
};
	/**
	 * Offsets are {columnDelta, rowDelta} from a piece's first cell to its second; rotation 0 to 3
	 * selects up, right, down and left, and noOffset makes second-cell checks repeat the first
	 * cell.
	 */
	public final int[] upOffset = { 0, -1 };
	public final int[] rightOffset = { 1, 0 };
	public final int[] downOffset = { 0, 1 };
	public final int[] leftOffset = { -1, 0 };
	public final int[] noOffset = { 0, 0 };
	/**
	 * The state code that paint() dispatches on; savedState keeps the play state across a pause so
	 * restart() can return to it.
	 */
	public int state;
	public int savedState;
	/**
	 * The last key action from keyPressed, or 0 for none; whichever frame handles it resets it to
	 * 0.
	 */
	public int pendingAction;
	public boolean spritesLoaded;
	/**
	 * When set, the next paint() runs updateState once for the current state before drawing.
	 */
	public boolean stateChanged;
	public int gameMode;
	public int difficulty;
	public String playerName;
	public int backgroundIndex;
	public int stage;
	/**
	 * Indexed board[row][column]; -1 is empty and 0 to 6 are colours. The falling piece is never
	 * written here until it lands.
	 */
	public byte[][] board = null;
	/**
	 * Board cell of the piece's first cell; its second cell sits at row + pieceOffset[1], column +
	 * pieceOffset[0].
	 */
	public int row;
	public int column;
	public int[] pieceOffset;
	public int[] nextOffset;
	public int pieceColorA;
	public int pieceColorB;
	public int nextColorA;
	public int nextColorB;
	/**
	 * Piece sizes are 1 or 2 cells; pieceSize keeps the landed piece's size until the next spawn
	 * charges it to movesLeft.
	 */
	public int pieceSize;
	public int nextSize;
	public byte rotation;
	/**
	 * Pixel rectangle around the piece's old and new cells; when needsRedraw is false, drawGame
	 * repaints only the background inside it, which erases the piece's previous image.
	 */
	public int clipX;
	public int clipY;
	public int clipWidth;
	public int clipHeight;
	public boolean needsRedraw;
	public long lastFallTime;
	public long lastMatchTime;
	public long lastFadeTime;
	/**
	 * Milliseconds between one-row falls, set by difficulty in state 1 and lowered on each entry
	 * to state 2.
	 */
	public int fallDelay;
	public Random random;
	public boolean newPieceNeeded;
	/**
	 * Flat list of Integer pairs (row, column) found by the current flood fill; it is emptied
	 * after each group is handled.
	 */
	public Vector matchCells;
	/**
	 * Flat (row, column) pairs of cells to drop and then test again for matches.
	 */
	public Vector pendingCells;
	public boolean clearPending;
	/**
	 * Cell budget for a stage: each spawn subtracts the size of the piece just played, and
	 * reaching below zero ends the stage.
	 */
	public int movesLeft;
	public boolean gameOver;
	/**
	 * ARGB pixels for the fades; state 4 fills 240 x 320 of it, so it must hold at least 76800
	 * ints.
	 */
	public int[] fadeBuffer;
	public int score;
	public int introPhase;
	public int recordResult;
	public int lineHeight;
	public int fontHeight;
	public String[] menuItems;
	public int menuSelection;
	public BitmapFont font;
	/**
	 * False while pendingCells lists cells that have not yet been moved down.
	 */
	public boolean boardSettled;
	public int matchSize;
	public int menuWidth;
	public int menuHeight;
	public int menuX;
	public int menuY;
	public int menuListY;
	public int titleY;
	public int menuItemX;
	public int menuItemWidth;
	public boolean playSoundPending;
	public boolean fadeDone;
	/**
	 * At 20 frames per second, frameDelay is 1000 / 20 = 50 ms.
	 */
	public int fps;
	public int frameDelay;
	
	public PuzzleScreen(Multrix midlet, GameMenuCanvas canvas, String playerName, int gameMode,
			int difficulty, int[] fadeBuffer) {
		this.needsRedraw = true;
		this.boardSettled = true;
		this.matchSize = 0;
		this.playSoundPending = false;
		this.fps = 20;
		this.frameDelay = 1000 / this.fps;
		this.midlet = midlet;
		this.canvas = canvas;
		this.playerName = playerName;
		this.gameMode = gameMode;
		this.difficulty = difficulty;
		this.fadeBuffer = fadeBuffer;
		
		this.spritesLoaded = false;
		this.backgroundIndex = 0;
		this.stage = 0;
		
		// Sprites are loaded before the board exists, and this call blocks until each image
		// answers.
		this.loadSprites(this.backgroundIndex);
		
		this.board = new byte[11][7];
		this.random = new Random();
		this.matchCells = new Vector();
		this.pendingCells = new Vector();
		
		this.font = new BitmapFont();
		
		this.fontHeight = this.lineHeight = this.font.charHeight;
		
		// State 1 with stateChanged set makes the first paint() clear the board and start play.
		this.resetState();
	}

	/**
	 * Drops the board array; updateState, drawBoard and drawGame all index board, so none of them
	 * may run while it is null.
	 */
	public final void releaseBoard() {
		this.board = null;
		System.gc();
	}

	private void resetState() {
		this.state = 1;
		this.stateChanged = true;
	}

	/**
	 * Each createImage is followed by a loop that calls getWidth until it returns without an
	 * exception. If a createImage call itself throws, the outer catch skips every later load, yet
	 * spritesLoaded is still set to true. The first loop fills slots 6 to 13, eight images in all.
	 */
	private void loadSprites(
		final int background) {
		try {
			// Cell colours 0..6 are drawn from sprites 7..13. Then come the background at
			// 16 + background, then 14 and 15. The retry loops have no limit.
			for (int i = 6; i < 14; ++i) {
				Multrix.sprites[i] = Image.createImage(Multrix.spritesn[i]);
				// retry until the image answers
				while (true) {
					try {
						Multrix.sprites[i].getWidth();
						break;
					} catch (Exception ex) {
					}
				}
			}
			Multrix.sprites[16 + background] = Image.createImage(this.backgroundPaths[background]);
			while (true) {
				try {
					Multrix.sprites[16 + background].getWidth();
					break;
				} catch (Exception ex2) {
				}
			}
			Multrix.sprites[Multrix.G_GAMEOVER] = Image.createImage(Multrix.spritesn[Multrix.G_GAMEOVER]);
			while (true) {
				try {
					Multrix.sprites[Multrix.G_GAMEOVER].getWidth();
					break;
				} catch (Exception ex3) {
				}
			}
			Multrix.sprites[Multrix.G_TEXTO_LEVELCOMPLETED] = Image.createImage(Multrix.spritesn[Multrix.G_TEXTO_LEVELCOMPLETED]);
			while (true) {
				try {
					Multrix.sprites[Multrix.G_TEXTO_LEVELCOMPLETED].getWidth();
					break;
				} catch (Exception ex4) {
				}
			}
		} catch (Exception ex5) {
		}
		this.spritesLoaded = true;
	}

	/**
	 * Same wait as in loadSprites, for only the background slot; it returns from inside the loop
	 * once getWidth succeeds.
	 */
	private void loadBackground(
		final int background) {
		try {
			Multrix.sprites[16 + background] = Image.createImage(this.backgroundPaths[background]);
			while (true) {
				try {
					Multrix.sprites[16 + background].getWidth();
					return;
				} catch (Exception ex) {
				}
			}
		} catch (Exception ex2) {}
	}

	/**
	 * The cell count is the array length divided by 3, so stage 0 with six bytes gives two cells:
	 * colour 0 at rows 4 and 5 of column 3. It writes over a board that updateState has just set
	 * to -1.
	 */
	private void loadLayout(
		final int stage) {
		final int cellCount = this.levelLayouts[stage].length / 3;
		int index = 0;
		for (int i = 0; i < cellCount; ++i) {
			final byte row = this.levelLayouts[stage][index];
			final byte column = this.levelLayouts[stage][index + 1];
			final byte color = this.levelLayouts[stage][index + 2];
			this.board[row][column] = color;
			index += 3;
		}
	}

	
	/**
	 * Each number is centred on a fixed point: x = left + half the box - half the text width, so
	 * the score with text width w lands at 183 + 17 - w/2 = 200 - w/2; y uses the same rule with
	 * lineHeight.
	 */
	private void drawHud(
		final Graphics graphics) {
		this.font.setColor(-1);
		
		String str = "" + this.score;//score
		this.font.drawPlainText(graphics, 183 + (17 - (BitmapFont.getBaseWidth(str) >> 1)), 82 +(11 -(this.lineHeight >> 1)), str);
		
		str = "" + this.movesLeft;//movesLeft
		this.font.drawPlainText(graphics, 176 + (27 - (BitmapFont.getBaseWidth(str) >> 1)), 130 + (12 -(this.lineHeight >> 1)), str);
		
		str = "" + (this.stage + 1);//stage
		this.font.drawPlainText(graphics, 170 + (29 - (BitmapFont.getBaseWidth(str) >> 1)), 178 + (13 -(this.lineHeight >> 1)), str);
		
		int iconY;
		// A pair preview puts colour B on the left and A one cell to its right; a single cell is
		// shifted half a cell right, so both layouts are centred on x = 176 + one cell.
		if (this.nextSize == 2) {
			final int iconPosX = 176;
			iconY = 32 + (12 - (Multrix.sprites[Multrix.G_BLOQUE_1].getHeight() >> 1) );
			graphics.drawImage(Multrix.sprites[Multrix.G_BLOQUE_1 + this.nextColorB], iconPosX,iconY, Graphics.TOP |Graphics.LEFT);
			graphics.drawImage(Multrix.sprites[Multrix.G_BLOQUE_1 + this.nextColorA], iconPosX + Multrix.sprites[Multrix.G_BLOQUE_1].getHeight(), iconY, Graphics.TOP | Graphics.LEFT);
		} else {
			final int iconPosX = 176 + (Multrix.sprites[Multrix.G_BLOQUE_1].getHeight() >> 1);
			iconY = 32 + (12 - (Multrix.sprites[Multrix.G_BLOQUE_1].getHeight() >> 1)) ;
			graphics.drawImage(Multrix.sprites[Multrix.G_BLOQUE_1 + this.nextColorA], iconPosX, iconY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Cells are 23 pixels square.
	 */
	private static int columnToX(
		final int col) {
		return col * 23;
	}

	/**
	 * Row 0 maps to y = -33 and row 1 to y = -10, so a new piece at row 0 is drawn wholly above
	 * the screen; row 2 gives 46 - 33 = 13.
	 */
	private static int rowToY(
		final int row) {
		return row * 23 - 10 - 23;
	}

	/**
	 * Sets the clip to the piece's current cells; drawGame then widens it by one cell in the
	 * direction of each move. Rotation 0 of a pair includes the row above because its second cell
	 * is up, and rotation 3 starts one column to the left. Example: rotation 1 at column 2 gives x
	 * = 46 and width 46, covering columns 2 and 3.
	 */
	private void updateClip() {
		if (this.rotation == 0) {
			if (this.pieceSize == 1) {
				this.clipX = columnToX(this.column);
				this.clipY = rowToY(this.row);
				this.clipWidth = 23;
				this.clipHeight = 23;
			} else {
				this.clipX = columnToX(this.column);
				this.clipY = rowToY(this.row - 1);
				this.clipWidth = 23;
				this.clipHeight = 46;
			}
		} else if (this.rotation == 1) {
			this.clipX = columnToX(this.column);
			this.clipY = rowToY(this.row);
			this.clipWidth = 46;
			this.clipHeight = 23;
		} else if (this.rotation == 2) {
			this.clipX = columnToX(this.column);
			this.clipY = rowToY(this.row);
			this.clipWidth = 23;
			this.clipHeight = 46;
		} else {
			this.clipX = columnToX(this.column - 1);
			this.clipY = rowToY(this.row);
			this.clipWidth = 46;
			this.clipHeight = 23;
		}
	}

	/**
	 * Takes the target position of the first cell and returns false only if that column and the
	 * offset column are below 7 and both cells are empty. Example: a pair at column 5 with
	 * rightOffset moving right tests column 6 and column 7, so it is blocked.
	 */
	private boolean isBlockedRight(
		final int row,
		final int column,
		final int[] offset) {
		
		boolean result =true;
		if (column< 7&& column + offset[0]<7&& this.board[row][column] == -1&& this.board[row + offset[1]][column + offset[0]] == -1)
			result =false;		
		return result;
	}

	/**
	 * Like isBlockedRight, but the bound is column >= 0 for the target and offset columns.
	 */
	private boolean isBlockedLeft(
		final int row,
		final int column,
		final int[] offset) {
		
		boolean result =true;
		if (column >= 0&& column + offset[0] >= 0&& this.board[row][column] == -1&& this.board[row + offset[1]][column + offset[0]] == -1)
			result =false;		
		return result;
	}

	/**
	 * Like isBlockedRight, with the bound row < 11; a target of row 11 counts as the floor.
	 */
	private boolean isBlockedDown(
		final int row,
		final int column,
		final int[] offset) {
		
		boolean result =true;
		if (row< 11&& row + offset[1]< 11&& this.board[row][column] == -1&& this.board[row + offset[1]][column + offset[0]] == -1)
			result =false;		
		return result;
	}

	/**
	 * Like isBlockedRight, with the bound row >= 0, so rotating a pair into row -1 is refused.
	 */
	private boolean isBlockedUp(
		final int row,
		final int column,
		final int[] offset) {
		
		boolean result =true;
		if (row>= 0&& row + offset[1]>= 0&& this.board[row][column] == -1&& this.board[row + offset[1]][column + offset[0]] == -1)
			result =false;		
		return result;
	}

	/**
	 * A piece that lands while still in row 0 ends the game.
	 */
	private static boolean isTopRow(
		final int row) {
		return row <= 0;
	}

	/**
	 * Appends to the given vector and clears boardSettled if anything is listed. Example: column 2
	 * with rows 3 and 4 filled and row 5 empty adds (4, 2) then (3, 2); at row 3 nothing is added,
	 * because row 4 below it is filled.
	 */
	private void markFallingCells(
		final Vector pendingCells) {
		for (int column = 0; column < 7; ++column) {
			for (int row = 9; row >= 0; --row) {
				// Only rows 0..9 are scanned because row + 1 is read. From each filled cell above
				// a gap, the filled run above it is listed bottom to top as (row, column) pairs.
				// Rows are scanned from the bottom up, so in drawGame a lower run moves before the
				// one above it, and the lower cell of a run before the one resting on it.
				if (this.board[row][column] != -1 && this.board[row + 1][column] == -1) {
					for (int runRow = row; runRow >= 0
							&& this.board[runRow][column] != -1; --runRow) {
						pendingCells.addElement(new Integer(runRow));
						pendingCells.addElement(new Integer(column));
						this.boardSettled = false;
					}
				}
			}
		}
	}

	/**
	 * Neighbours are tried up, right, down, then left, and each test reads the board after earlier
	 * branches have erased cells, so each cell is counted once. The recursion depth can reach the
	 * group size, at most 77 cells.
	 */
	private void floodFill(
		final int row,
		final int column,
		final byte color) {
		// Visited cells are set to -1 so the recursion never comes back to them. This erase is
		// also the clear for a group of 3 or more; for a smaller group the caller writes color back
		// with fillCells. Each cell found adds 1 to matchSize and its (row, column) to matchCells;
		// the caller adds the start cell and sets matchSize to 1.
		this.board[row][column] = -1;
		
		if (row>0&&this.board[row - 1][column] == color){
			++this.matchSize;
			this.matchCells.addElement(new Integer(row - 1));
			this.matchCells.addElement(new Integer(column));
			this.floodFill(row - 1, column, color);
		}
		
		if (column< 6&&this.board[row][column + 1] == color){
			++this.matchSize;
			this.matchCells.addElement(new Integer(row));
			this.matchCells.addElement(new Integer(column + 1));
			this.floodFill(row, column + 1, color);
		}
		
		if (row< 10&&this.board[row + 1][column] == color){
			++this.matchSize;
			this.matchCells.addElement(new Integer(row + 1));
			this.matchCells.addElement(new Integer(column));
			this.floodFill(row + 1, column, color);
		}
		
		if (column>0&&this.board[row][column - 1] == color){
			++this.matchSize;
			this.matchCells.addElement(new Integer(row));
			this.matchCells.addElement(new Integer(column - 1));
			this.floodFill(row, column - 1, color);
		}
	}

	
	/**
	 * Frees all sprites through GameMenuCanvas, reloads this screen's sprites and resumes the
	 * state saved when play was paused; stateChanged was left false then, so play continues
	 * without setup.
	 */
	public final void restart() {
		GameMenuCanvas.freeSprites();
		this.loadSprites(this.backgroundIndex);
		this.state = this.savedState;
	}

	/**
	 * Runs once per state change, before paint() draws. State 1 ends by setting state 2 without
	 * stateChanged, so the first game skips the state-2 setup and uses what state 1 set; states 3
	 * and 4 prepare their fades; state 5 sizes the menu and is tested after the chain, so it runs
	 * on its own.
	 */
	private void updateState() {
		this.needsRedraw = true;
		if (this.state == 1) {
			for (int i = 0; i < 11; ++i) {
				for (int j = 0; j < 7; ++j) {
					this.board[i][j] = -1;
				}
			}
			if (this.gameMode == 1) {
				// Only gameMode 1 uses the fixed layouts; other modes start empty.
				this.loadLayout(0);
			}
			this.row = 0;
			this.column = 3;
			// nextInt() % 7 lies in -6..6, so its absolute value is a colour from 0 to 6.
			this.nextColorA = Math.abs(this.random.nextInt() % 7);
			this.nextColorB = 0;
			this.nextSize = 1;
			this.nextOffset = this.noOffset;
			// Other difficulty values leave fallDelay unchanged.
			if (this.difficulty == 0) {
				this.fallDelay = 600;
			} else if (this.difficulty == 1) {
				this.fallDelay = 400;
			} else if (this.difficulty == 2) {
				this.fallDelay = 300;
			}
			this.lastFallTime = System.currentTimeMillis();
			this.newPieceNeeded = true;
			this.clearPending = false;
			this.gameOver = false;
			// pieceSize is not set here, so the first spawn subtracts the field's earlier value,
			// which starts at 0.
			this.movesLeft = 86;
			// The score is reset only here, so it carries across stages.
			this.score = 0;
			this.state = 2;
		} else if (this.state == 2) {
			for (int i = 0; i < 11; ++i) {
				for (int j = 0; j < 7; ++j) {
					this.board[i][j] = -1;
				}
			}
			if (this.gameMode == 1) {
				this.loadLayout(this.stage);
			}
			this.row = 0;
			this.column = 3;
			// The piece set here is replaced by the next piece in the first drawGame frame,
			// because newPieceNeeded is set; only its size of 1 is charged, so the budget becomes
			// 86 - 1 = 85.
			this.pieceColorA = Math.abs(this.random.nextInt() % 7);
			this.pieceColorB = 0;
			this.pieceSize = 1;
			this.rotation = 0;
			this.pieceOffset = this.noOffset;
			// Each new stage is a little faster; with difficulty 0 in gameMode 0, reaching stage 3
			// gives 600 - 3 * 10 = 570 ms.
			if (this.gameMode == 0) {
				this.fallDelay -= 10;
			} else {
				this.fallDelay -= 5;
			}
			this.lastFallTime = System.currentTimeMillis();
			this.newPieceNeeded = true;
			this.clearPending = false;
			this.gameOver = false;
			this.movesLeft = 86;
		} else if (this.state == 3) {
			this.fadeDone = true;
			// The fade is used only when the display supports 256 alpha levels; otherwise the
			// image is shown at once.
			final int numAlphaLevels = Display.getDisplay(this.midlet).numAlphaLevels();
			if (this.fadeBuffer != null && numAlphaLevels == 256) {// ARGB
				// copy the screen with its alpha cleared so it can fade in
				Multrix.sprites[Multrix.G_GAMEOVER].getRGB(this.fadeBuffer, 0, 240, 0, 0, 240, 221);
				for (int k = 0; k < 240 * 221; ++k) {
					this.fadeBuffer[k] &= 0xFFFFFF;
				}
				this.fadeDone = false;
				this.lastFadeTime = System.currentTimeMillis();
			} else {
				this.fadeDone = true;
			}
		} else if (this.state == 4) {
			this.fadeDone = true;
			++this.stage;
			// After the fifteenth layout there is no next stage, so play goes to the end screen.
			if (this.stage == 15) {
				this.state = 3;
				this.stateChanged = true;
				return;
			}
			// Stages 3, 6, 9 and 12 switch worlds; for stage 3, backgroundIndex becomes 1, slot 16
			// is freed and slot 17 is loaded.
			if (this.stage % 3 == 0) {
				++this.backgroundIndex;
				GameMenuCanvas.freeSprite(16 + this.backgroundIndex - 1);
				this.loadBackground(this.backgroundIndex);
			}
			final int numAlphaLevels = Display.getDisplay(this.midlet).numAlphaLevels();
			if (this.fadeBuffer != null && numAlphaLevels == 256) {
				// The next background is copied into the buffer with its alpha cleared, ready to
				// fade in over the full 240 x 320 screen.
				Multrix.sprites[16 + this.backgroundIndex].getRGB(this.fadeBuffer, 0, 240, 0, 0, 240, 320);
				for (int l = 0; l < 240 * 320; ++l) {
					this.fadeBuffer[l] &= 0xFFFFFF;
				}
				this.fadeDone = false;
			} else {
				this.fadeDone = true;
			}
			// Phase 0 shows the level-completed text and waits for fire before the fade.
			this.introPhase = 0;
		}
		if (this.state == 5) {
			this.needsRedraw = true;
			// menuItems[0] is the title, and the remaining entries are the choices.
			if (this.recordResult == 0) {
				this.menuItems = Multrix.T_ENTER_RANKING;
			} else {
				this.menuItems = Multrix.T_RECORD;
			}
			this.menuWidth = BitmapFont.getBaseWidth(this.menuItems[0]) + 10;
			// The box is 4 lines + 50 pixels high, and menuListY works out to menuY + fontHeight +
			// 26, so the three item rows end 24 pixels above the bottom edge.
			this.menuHeight = 3 * this.fontHeight + 40 + this.fontHeight + 10;
			// Centres the box on the canvas box, which starts at 26, 22 on screen.
			this.menuX = 26 + (this.canvas.boxWidth >> 1) - (this.menuWidth >> 1);
			this.menuY = 22 + (this.canvas.boxHeight >> 1) - (this.menuHeight >> 1);
			this.titleY = this.menuY + 5;
			this.menuListY = this.menuY + this.menuHeight - (3 * this.fontHeight + 24);
			this.menuSelection = 0;
			this.menuItemWidth = BitmapFont.getBaseWidth("SELECCIONA") + 4;
			this.menuItemX = 120 - (this.menuItemWidth >> 1);
		}
	}

	/**
	 * Draws each filled cell at its grid position, shifted up by yShift pixels; drawGame passes 11
	 * for one frame when a clear starts.
	 */
	private void drawBoard(
		final Graphics graphics,
		final int yShift) {
		for (int i = 0; i < 11; ++i) {
			for (int j = 0; j < 7; ++j) {
				if (this.board[i][j] != -1) {
					graphics.drawImage(Multrix.sprites[Multrix.G_BLOQUE_1 + this.board[i][j]], columnToX(j), rowToY(i) - yShift, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	private void drawIntro(
		final Graphics graphics) {
		graphics.drawImage(Multrix.sprites[16 + this.backgroundIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Writes color into every (row, column) pair, undoing floodFill's erase for groups too small
	 * to clear.
	 */
	private void fillCells(
		final Vector cells,
		final byte color) {
		int index = 0;
		for (int i = 0; i < cells.size() >> 1; ++i) {
			final int row = ((Integer) cells.elementAt(index)).intValue();
			final int column = ((Integer) cells.elementAt(index + 1)).intValue();
			this.board[row][column] = color;
			index += 2;
		}
	}

	
	/**
	 * Draws the box and its entries and also handles the menu keys, so a key takes effect in the
	 * frame that draws it and shows in the next. menuSelection counts from 0 for menuItems[1].
	 * With three items there are two choices: down from 1 gives (1 + 1) % 2 = 0, and up from 0
	 * gives 3 - 2 = 1. Fire sets state 0, which ends run().
	 */
	private void drawMenu(
		final Graphics graphics) {
		graphics.setColor(-6710887);
		graphics.fillRect(this.menuX + 2, this.menuY + 2, this.menuWidth + 2, this.menuHeight + 2);
		graphics.setColor(15515154);
		graphics.fillRect(this.menuX, this.menuY, this.menuWidth, this.menuHeight);
		graphics.setColor(-1);
		graphics.drawRect(this.menuX + 2, this.menuY + 2, this.menuWidth - 4, this.menuHeight - 4);
		this.font.setColor(11602964);
		final int titleX = 120 - (BitmapFont.getBaseWidth(this.menuItems[0]) >> 1);
		this.font.drawPlainText(graphics, titleX, this.titleY, this.menuItems[0]);
		int itemY = this.menuListY;
		for (int i = 1; i < this.menuItems.length; ++i) {
			graphics.setColor(11602964);
			graphics.drawRect(this.menuItemX - 1, itemY - 1, this.menuItemWidth + 1, this.fontHeight + 3);
			
			if (i -1== this.menuSelection) {
				graphics.setColor(-16777216);
				graphics.drawRect(this.menuItemX - 1, itemY - 1, this.menuItemWidth + 1, 0);
				graphics.drawRect(this.menuItemX - 1, itemY - 1, 0, this.fontHeight + 3);
				graphics.setColor(-1);
				graphics.fillRect(this.menuItemX, itemY, this.menuItemWidth, this.fontHeight + 2);
				this.font.setColor(-16777216);
			} else {
				graphics.setColor(-16777216);
				graphics.drawRect(this.menuItemX - 1 + this.menuItemWidth + 1, itemY - 1, 0, this.fontHeight + 3);
				graphics.drawRect(this.menuItemX - 1, itemY - 1 + this.fontHeight + 3, this.menuItemWidth + 1, 0);
				this.font.setColor(-1);
			}
			final int itemX = 120 - (BitmapFont.getBaseWidth(this.menuItems[i]) >> 1);
			this.font.drawPlainText(graphics, itemX, itemY, this.menuItems[i]);
			itemY += this.fontHeight;
			itemY += 8;
		}
		if (this.pendingAction == Multrix.KEY_DOWN) {
			this.menuSelection = (this.menuSelection + 1) % (this.menuItems.length - 1);
			this.pendingAction = 0;
		} else if (this.pendingAction == Multrix.KEY_UP) {
			--this.menuSelection;
			if (this.menuSelection < 0) {
				this.menuSelection = this.menuItems.length - 2;
			}
			this.pendingAction = 0;
		} else if (this.pendingAction == Multrix.KEY_FIRE) {
			this.state = 0;
			this.pendingAction = 0;
		}
	}

	/**
	 * Each frame does one step and returns early once it is done: the match delay, a drop of
	 * hanging cells, a match check, a spawn, a landing, or else a fall and one key. The HUD, the
	 * piece and the game-over switch are drawn and checked before the board work.
	 */
	private void drawGame(
		final Graphics graphics) {
		if (!this.needsRedraw) {
			// The clip stays set for the rest of this paint, so the HUD and the piece below are
			// drawn only inside it.
			graphics.setClip(this.clipX , this.clipY , this.clipWidth , this.clipHeight );
			graphics.drawImage(Multrix.sprites[16 + this.backgroundIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
		} else {
			// While a clear is shown the frame ends here. Before 150 ms nothing is drawn; the
			// first frame after 150 ms plays the sound and draws the board raised by 11 pixels;
			// the first frame after 550 ms draws it at rest and clears the flag. needsRedraw stays
			// true, so the next frame is a full redraw that goes on to the drop.
			if (this.clearPending) {
				final long currentTimeMillis = System.currentTimeMillis();
				if (currentTimeMillis - this.lastMatchTime > 150L) {
					if (this.playSoundPending) {
						this.midlet.stop_sonido();
						this.midlet.play_sonido();
						this.playSoundPending = false;
						graphics.drawImage(Multrix.sprites[16 + this.backgroundIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
						this.drawHud(graphics);
						this.drawBoard(graphics, 11);
						this.canvas.drawCorner(graphics);
						return;
					}
					if (currentTimeMillis - this.lastMatchTime > 550L) {
						this.clearPending = false;
						graphics.drawImage(Multrix.sprites[16 + this.backgroundIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
						this.drawHud(graphics);
						this.drawBoard(graphics, 0);
						this.canvas.drawCorner(graphics);
					}
				}
				return;
			}
			this.needsRedraw = false;
			graphics.drawImage(Multrix.sprites[16 + this.backgroundIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
			this.drawBoard(graphics, 0);
			this.canvas.drawCorner(graphics);
		}
		this.drawHud(graphics);
		if (!this.newPieceNeeded) {
			graphics.drawImage(Multrix.sprites[Multrix.G_BLOQUE_1 + this.pieceColorA],columnToX(this.column), rowToY(this.row), Graphics.TOP | Graphics.LEFT);
			if (this.pieceSize == 2) {
				graphics.drawImage(Multrix.sprites[Multrix.G_BLOQUE_1 + this.pieceColorB],
						columnToX(this.column + this.pieceOffset[0]),
						rowToY(this.row + this.pieceOffset[1]),
					Graphics.TOP | Graphics.LEFT);
			}
		}
		// A zero budget means the stage was played out and goes to state 4; anything else is a
		// loss and goes to state 3. gameOver stays set, and run() reads it when the loop ends.
		if (this.gameOver) {
			if (this.movesLeft == 0) {
				this.state = 4;
				this.stateChanged = true;
			} else {
				this.state = 3;
				this.stateChanged = true;
			}
		}
		// Two frames per round: the first moves every listed cell down, the second flood-fills
		// from where they landed; any clear it finds lists new hanging cells, which gives chains.
		if (this.pendingCells.size() > 0) {
			if (!this.boardSettled) {
				
				int index = 0;
				for (int i = 0; i < this.pendingCells.size() >> 1; ++i) {
					int cellRow = ((Integer) this.pendingCells.elementAt(index)).intValue();
					int cellColumn = ((Integer) this.pendingCells.elementAt(index + 1)).intValue();
					// The first step moves the cell at once, since each listed cell has space
					// below it; because cells are listed bottom first, a run's lower cell has
					// already moved out of the way. A cell at (4, 2) over an empty column stops at
					// row 10, as isBlockedDown treats row 11 as the floor. The landing row is
					// stored back for the check frame.
					do {
						this.board[cellRow + 1][cellColumn] = this.board[cellRow][cellColumn];
						this.board[cellRow][cellColumn] = -1;
						++cellRow;
					} while (!this.isBlockedDown(cellRow + 1, cellColumn, this.noOffset));
					this.pendingCells.setElementAt(new Integer(cellRow), index);
					index += 2;
				}
				this.needsRedraw = true;
				this.boardSettled = true;
				return;
			} else {
				int index = 0;
				this.clearPending = false;
				
				for (int i = 0; i < this.pendingCells.size() >> 1; ++i) {
					// Each listed cell starts its own group; a cell already erased by an earlier
					// group in this pass reads -1 and is skipped.
					this.matchSize = 1;
					int cellRow = ((Integer) this.pendingCells.elementAt(index)).intValue();
					int cellColumn = ((Integer) this.pendingCells.elementAt(index + 1)).intValue();
					if (this.board[cellRow][cellColumn] != -1) {
						this.matchCells.addElement(new Integer(cellRow));
						this.matchCells.addElement(new Integer(cellColumn));
						final byte color = this.board[cellRow][cellColumn];
						this.floodFill(cellRow, cellColumn, color);
						if (this.matchSize < 3) {
							this.fillCells(this.matchCells, color);
						} else {
							// Colour 5 scores double, so a group of four gives 8 points.
							if (color == 5) {
								this.score += this.matchSize << 1;
							} else {
								this.score += this.matchSize;
							}
							this.clearPending = true;
							this.playSoundPending = true;
						}
						this.matchCells.removeAllElements();
					}
					index += 2;
				}
				this.pendingCells.removeAllElements();
				if (this.clearPending) {
					// Cells left hanging by this clear are listed for the next drop, and
					// lastMatchTime starts the 150 and 550 ms delay.
					this.markFallingCells(this.pendingCells);
					this.lastMatchTime = System.currentTimeMillis();
				}
				this.needsRedraw = true;
				return;
			}
		}
		if (this.newPieceNeeded) {
			this.pendingAction = 0;
			this.needsRedraw = true;
			this.newPieceNeeded = false;
			// The spawn is refused when the cell below the spawn row is filled.
			if (this.board[1][3] != -1) {
				this.gameOver = true;
				return;
			}
			
			// pieceSize still holds the piece that just landed, so this charges it. gameOver is
			// set only when the budget goes below zero; reaching exactly 0 still spawns one more
			// piece.
			this.movesLeft -= this.pieceSize;

			if (this.movesLeft < 0) {
				this.movesLeft = 0;
				this.gameOver = true;
				return;
			}
			this.pieceSize = this.nextSize;
			this.pieceColorA = this.nextColorA;
			this.pieceColorB = this.nextColorB;
			this.pieceOffset = this.nextOffset;
			// Size is 1 or 2; nextColorB is drawn only for pairs, and a single keeps its old value
			// unused.
			this.nextSize = Math.abs(this.random.nextInt() % 2) + 1;
			this.nextColorA = Math.abs(this.random.nextInt() % 7);
			if (this.nextSize == 2) {
				this.nextColorB = Math.abs(this.random.nextInt() % 7);
				this.nextOffset = this.upOffset;
			} else {
				this.nextOffset = this.noOffset;
			}
			this.rotation = 0;
			this.row = 0;
			this.column = 3;
			// A new pair has its second cell at row -1; moving lastFallTime back one fallDelay
			// makes the next frame drop it a row at once, bringing that cell onto row 0. This
			// return skips the fall and the keys for the spawn frame.
			if (this.pieceSize == 2) {
				this.lastFallTime -= this.fallDelay;
				return;
			}
		}
		this.updateClip();
		final long now = System.currentTimeMillis();
		if (now - this.lastFallTime >= this.fallDelay) {
			this.lastFallTime = now;
			// The target row is tested for both cells through pieceOffset; on success the clip
			// grows downward to cover the old and new rows.
			if (!isBlockedDown(this.row + 1, this.column, this.pieceOffset)){
				this.clipHeight += 23;
				++this.row;				
			}else{
				this.needsRedraw = true;
				if (isTopRow(this.row)) {
					this.gameOver = true;
					return;
				}
				this.clearPending = false;
				// Both cells are written into the board first, so each flood fill sees the whole
				// landed piece.
				this.board[this.row][this.column] = (byte) this.pieceColorA;
				if (this.pieceSize == 2) {
					this.board[this.row + this.pieceOffset[1]][this.column+ this.pieceOffset[0]] = (byte) this.pieceColorB;
				}
				this.newPieceNeeded = true;
				this.matchSize = 1;
				
				this.matchCells.addElement(new Integer(this.row));
				this.matchCells.addElement(new Integer(this.column));
				
				this.floodFill(this.row, this.column, (byte) this.pieceColorA);
				
				if (this.matchSize < 3) {
					this.fillCells(this.matchCells, (byte) this.pieceColorA);
				} else {
					if (this.pieceColorA == 5) {
						this.score += this.matchSize << 1;
					} else {
						this.score += this.matchSize;
					}
					this.clearPending = true;

					this.playSoundPending = true;
				}
				// When both colours match, the first fill has already covered the second cell, so
				// it is not checked again.
				if (this.pieceSize == 2&& this.pieceColorA != this.pieceColorB) {
					this.matchCells.removeAllElements();
					this.matchSize = 1;
					this.matchCells.addElement(new Integer(this.row+ this.pieceOffset[1]));
					this.matchCells.addElement(new Integer(this.column+ this.pieceOffset[0]));
					this.floodFill(this.row + this.pieceOffset[1],
							this.column + this.pieceOffset[0],
							(byte) this.pieceColorB);
					if (this.matchSize < 3) {
						this.fillCells(this.matchCells, (byte) this.pieceColorB);
					} else {
						if (this.pieceColorB == 5) {
							this.score += this.matchSize << 1;
						} else {
							this.score += this.matchSize;
						}
						this.clearPending = true;

						this.playSoundPending = true;
					}
				}
				this.matchCells.removeAllElements();
				if (this.clearPending) {
					this.markFallingCells(this.pendingCells);
					this.lastMatchTime = System.currentTimeMillis();
				}
				return;
			}
		}
		
		// Each move passes the target column to the test, and the clip grows toward the move so
		// the next partial redraw covers both positions.
		if (this.pendingAction == Multrix.KEY_RIGHT) {
			//Derecha
			
			if (!this.isBlockedRight(this.row, this.column + 1,this.pieceOffset)) {
				this.clipWidth += 23;
				++this.column;
			}
			this.pendingAction = 0;
		}else if (this.pendingAction == Multrix.KEY_LEFT) {
			//Izquierda
			if (!this.isBlockedLeft(this.row, this.column - 1,this.pieceOffset)) {
				this.clipX -= 23;
				this.clipWidth += 23;
				--this.column;
			}
			this.pendingAction = 0;
		}
		else if(this.pendingAction == Multrix.KEY_DOWN){
			//Puede bajar mas?
			if (!this.isBlockedDown(this.row + 1, this.column, this.pieceOffset)) {
				// KEY_DOWN is not cleared here, so the piece keeps moving down one row per frame
				// until it lands and the spawn clears it.
				++this.row;
				this.clipHeight += 23;
			}
		}else if (this.pendingAction == Multrix.KEY_UP) {
			// rotate the pair
			if (this.pieceSize == 2) {
				// Turns the pair clockwise through up, right, down and left. The falling cells are
				// not in the board, so they read as empty, and each case tests the square of four
				// cells that the turn sweeps. For a single cell the key is not cleared and stays
				// pending until the next spawn or key.
				switch (this.rotation) {
				
				case 0: {
					if (this.isBlockedRight(this.row, this.column,
							this.rightOffset) || this.isBlockedRight(
							this.row + this.pieceOffset[1],
							this.column + this.pieceOffset[0],
							this.rightOffset)) {
						break;
					}
					this.clipWidth += 23;
					this.rotation = 1;
					this.pieceOffset = this.rightOffset;
					break;
				}
				
				case 1: {
					if (this.isBlockedDown(this.row, this.column,
							this.downOffset) || this.isBlockedDown(
							this.row + this.pieceOffset[1],
							this.column + this.pieceOffset[0],
							this.downOffset)) {
						break;
					}
					this.clipHeight += 23;
					this.rotation = 2;
					this.pieceOffset = this.downOffset;
					break;
				}

				case 2: {
					if (this.isBlockedLeft(this.row, this.column,
							this.leftOffset) || this.isBlockedLeft(
							this.row + this.pieceOffset[1],
							this.column + this.pieceOffset[0],
							this.leftOffset)) {
						break;
					}
					this.clipX -= 23;
					this.clipWidth += 23;
					this.rotation = 3;
					this.pieceOffset = this.leftOffset;
					break;
				}
				case 3: {
					if (this.isBlockedUp(this.row, this.column, this.upOffset)|| this.isBlockedUp(this.row + this.pieceOffset[1],this.column + this.pieceOffset[0], this.upOffset)) {
						break;
					}
					this.clipY -= 23;
					this.clipHeight += 23;
					this.rotation = 0;
					this.pieceOffset = this.upOffset;
					break;
				}
				}
				this.pendingAction = 0;
			}
		}else if (this.pendingAction == Multrix.KEY_0 || this.pendingAction == Multrix.KEY_FIRE) {
			this.savedState = this.state;
			this.state = 0;
			this.stateChanged = false;
			this.needsRedraw = true;
			this.pendingAction = 0;
		}
		
	}

	/**
	 * Fades in the end image, then waits for fire. Alpha is read from the first pixel and raised
	 * by adding the incremented value on top, so it goes 0, 1, 3, 7, 15, 31, 63, 127, 255, and the
	 * fade ends on the ninth step, after at least 900 ms.
	 */
	private void drawTransition(
		final Graphics graphics) {
		if (this.fadeBuffer == null || this.fadeDone) {
			graphics.drawImage(Multrix.sprites[Multrix.G_GAMEOVER], 0, 0, Graphics.TOP | Graphics.LEFT);
			this.canvas.drawCorner(graphics);
			if (this.pendingAction == Multrix.KEY_FIRE) {
				// Both canvas calls are made before either result is tested, so each runs once per
				// confirm; a ranking result has priority over the level record.
				final boolean recordLevelResult = this.canvas.recordLevelResult(this.playerName, this.score, this.gameMode, this.difficulty);
				final boolean addRanking = this.canvas.addRanking(this.playerName,this.score, this.gameMode, this.difficulty);
				if (addRanking) {
					this.state = 5;
					this.stateChanged = true;
					this.recordResult = 0;
				} else if (recordLevelResult) {
					this.state = 5;
					this.stateChanged = true;
					this.recordResult = 1;
				} else {
					this.state = 0;
					this.pendingAction = 0;
				}
			}
			return;
		}
		final int numAlphaLevels = Display.getDisplay(midlet).numAlphaLevels();
		if (numAlphaLevels == 256) {
			final long currentTimeMillis = System.currentTimeMillis();
			if (currentTimeMillis - this.lastFadeTime > 100L) {
				this.lastFadeTime = currentTimeMillis;
				int alpha = this.fadeBuffer[0] >> 24 & 0xFF;
				if (++alpha > 255) {
					this.fadeDone = true;
					return;
				}
				for (int i = 0; i < 240 * 221; ++i) {
					this.fadeBuffer[i] += (alpha & 0xFF) << 24;
				}
			}
			graphics.drawRGB(this.fadeBuffer, 0, 240, 0, 0, 240, 221, true);
		} else {
			this.fadeDone = true;
		}
		// Keys pressed during the fade are dropped.
		this.pendingAction = 0;
	}

	/**
	 * Phase 0 draws the level-completed text once, centred on 120, 160 over the last frame, and
	 * waits for fire; phase 1 fades in the next background with the same alpha steps as
	 * drawTransition over 240 x 320, then hands over to state 2, whose setup loads the new stage.
	 */
	private void drawStageIntro(
		final Graphics graphics) {
		if (this.introPhase == 0) {
			if (needsRedraw) {
				final int x = 120 - (Multrix.sprites[Multrix.G_TEXTO_LEVELCOMPLETED].getWidth() >> 1);
				final int y = 160 - (Multrix.sprites[Multrix.G_TEXTO_LEVELCOMPLETED].getHeight() >> 1);
				graphics.drawImage(Multrix.sprites[Multrix.G_TEXTO_LEVELCOMPLETED], x, y, Graphics.TOP | Graphics.LEFT);
				needsRedraw = false;
			}
			if (this.pendingAction == Multrix.KEY_FIRE) {
				this.introPhase = 1;
				this.lastFadeTime = System.currentTimeMillis();
				this.pendingAction = 0;
			}
		} 
		else{
			if (this.fadeBuffer != null && !this.fadeDone) {
				final int numAlphaLevels = Display.getDisplay(midlet).numAlphaLevels();
				if (numAlphaLevels == 256) {
					final long currentTimeMillis = System.currentTimeMillis();
					if (currentTimeMillis - this.lastFadeTime > 100L) {
						this.lastFadeTime = currentTimeMillis;
						int alpha = this.fadeBuffer[0] >> 24 & 0xFF;
						if (++alpha > 255) {
							this.fadeDone = true;
							return;
						}
						for (int i = 0; i < 240 * 320; ++i) {
							this.fadeBuffer[i] += (alpha & 0xFF) << 24;
						}
					}
					graphics.drawRGB(this.fadeBuffer, 0, 240, 0, 0, 240, 320, true);
				} else {
					this.fadeDone = true;
				}
				this.pendingAction = 0;
				return;
			}
			// When the fade is done or not supported, the plain background is drawn before play
			// resumes.
			graphics.drawImage(
							Multrix.sprites[16 + this.backgroundIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
			this.state = 2;
			this.stateChanged = true;
		}
	}

	/**
	 * The state setup runs before drawing, and the pending key is cleared so a key pressed in the
	 * old state does not act in the new one.
	 */
	public final void paint(
		final Graphics graphics) {
		
		if (this.stateChanged) {
			this.stateChanged = false;
			this.updateState();
			this.pendingAction = 0;
		}
		if (this.state == 1) {
			this.drawIntro(graphics);
		} else if (this.state == 3) {
			this.drawTransition(graphics);
		} else if (this.state == 4) {
			this.drawStageIntro(graphics);
		} else if (this.state == 2) {
			this.drawGame(graphics);
		} else if (this.state == 5) {
			this.drawMenu(graphics);
		}
	}

	/**
	 * repaint followed by serviceRepaints makes paint() run within this loop, and each frame then
	 * sleeps for what remains of frameDelay. When the loop ends, a set gameOver leads to endGame
	 * and anything else, such as a pause, to reload.
	 */
	public final void run() {
		while (this.state != 0) {
			final long frameStart = System.currentTimeMillis();
						        
			this.canvas.repaint();
			this.canvas.serviceRepaints();
			// The pause flag forces a full redraw, since the partial redraw only covers the piece.
			if (this.midlet.pausa) {
				this.needsRedraw = true;
				this.midlet.pausa = false;
			}
			
			final long frameEnd = System.currentTimeMillis();
			if (frameEnd - frameStart < this.frameDelay) {
				try {
					System.gc();
					Thread.sleep(this.frameDelay - (frameEnd - frameStart));
				} catch (Exception ex) {
				}
			}
		}
		if (this.gameOver) {
			this.canvas.endGame();
		} else {
			this.canvas.reload();
		}
	}

	
	public final void keyPressed(
		final int keyCode)throws Exception {
		
		// The left soft key and '0' both give KEY_FIRE, as the fire key does. During play it interrupts
		// the game; on the end screens it confirms.
		if (keyCode == this.canvas.softKeyLeft || keyCode == Canvas.KEY_NUM0) {
			pendingAction = Multrix.KEY_FIRE;//Menu
			return;
		}
		
		// The number keys 2, 4, 5, 6 and 8 act as up, left, fire, right and down. Only the latest
		// key is kept if a frame has not yet consumed the previous one.
		int gameAction = canvas.getGameAction(keyCode);
		
		
		// Each branch accepts the device's game action or its number key; the first matching
		// branch wins, and a key that matches none leaves pendingAction as it was.
		if (gameAction==Canvas.UP||keyCode==Canvas.KEY_NUM2)
			pendingAction = Multrix.KEY_UP;
		
		
		else if (gameAction==Canvas.DOWN||keyCode==Canvas.KEY_NUM8)
			pendingAction = Multrix.KEY_DOWN;
		
		
		else if (gameAction==Canvas.FIRE||keyCode==Canvas.KEY_NUM5)
			pendingAction = Multrix.KEY_FIRE;
		
		
		else if (gameAction==Canvas.LEFT||keyCode==Canvas.KEY_NUM4)			
		pendingAction=Multrix.KEY_LEFT;

		
		else if (gameAction==Canvas.RIGHT||keyCode==Canvas.KEY_NUM6)			
		pendingAction = Multrix.KEY_RIGHT;

		
	}
	
}
