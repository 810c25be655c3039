/*
 * Runs one session of a falling-tile matching game on a 7-column, 11-row byte board, drawn in
 * 12-pixel cells, with row 0 kept above the visible area. runLoop repaints the canvas at a fixed
 * frame rate. Each paint first runs updateState when stateDirty is set, then dispatches on state.
 * keyPressed only records pendingAction, which the drawing methods read and clear, so all game
 * logic runs inside paint. A landed tile is flood-filled with collectMatches; groups of three or
 * more are removed and scored, and tiles left above gaps fall through findFloatingCells, after
 * which their landing cells are checked again, giving chain clears.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleGame {
    /**
     * Each shift array is a {column, row} offset from the primary tile to the second tile of a
     * pair: index 0 is added to the column and index 1 to the row, so shiftUp puts the second tile
     * one row above.
     */
    public final int[] noShift = {
        0, 0
    };

    /**
     * Every spawned pair starts with this offset through nextDir, so its second tile begins above
     * the first.
     */
    public final int[] shiftUp = {
        0, -1
    };

    public final int[] shiftRight = {
        1, 0
    };

    public final int[] shiftDown = {
        0, 1
    };

    public final int[] shiftLeft = {
        -1, 0
    };

    public boolean boardReady;

    /**
     * Indexed by levelIndex, which reaches at most 4 because it rises only after rounds 3, 6, 9
     * and 12; the image is stored in sprite slot 16 + levelIndex.
     */
    private String[] backgroundPaths = new String[] {
        "/res128nok/1ro_mundo.png",
        "/res128nok/1ro_mundo.png",
        "/res128nok/1ro_mundo.png",
        "/res128nok/1ro_mundo.png",
        "/res128nok/1ro_mundo.png"
    };

    /**
     * One entry per round (roundIndex 0 to 14), used only in mode 1. Each entry is a flat list of
     * (row, column, tile) triples that applyLayout writes onto the emptied board; all tile values
     * lie in 0 to 6.
     */
    private byte[][] levelLayouts = new byte[][] {
        new byte[] {
            4, 3, 0, 5, 3, 0
        },
        new byte[] {
            4, 0, 0, 5, 1, 1
        },
        new byte[] {
            4, 6, 2, 5, 5, 0
        },
        new byte[] {
            4, 3, 0, 5, 2, 1, 5, 4, 2
        },
        new byte[] {
            4, 3, 1, 5, 2, 1, 3, 3, 3
        },
        new byte[] {
            4, 3, 2, 5, 2, 1, 5, 3, 3
        },
        new byte[] {
            4, 2, 1, 4, 4, 2, 5, 2, 3, 5, 4, 4
        },
        new byte[] {
            2, 0, 2, 2, 6, 3, 6, 0, 2, 6, 6, 3
        },
        new byte[] {
            2, 1, 4, 2, 5, 3, 6, 0, 4, 6, 6, 0
        },
        new byte[] {
            4, 0, 4, 4, 6, 5, 3, 3, 5, 6, 3, 5, 4, 3, 2
        },
        new byte[] {
            4, 1, 5, 3, 2, 6, 2, 3, 6, 4, 6, 3, 5, 6, 1
        },
        new byte[] {
            4, 5, 5, 3, 4, 6, 2, 3, 6, 4, 0, 3, 5, 0, 1
        },
        new byte[] {
            5, 0, 6, 5, 2, 6, 5, 4, 6, 5, 6, 6, 4, 0, 5, 4, 6, 5
        },
        new byte[] {
            5, 0, 5, 4, 3, 5, 3, 2, 5, 3, 4, 6, 4, 5, 6, 6, 6, 6
        },
        new byte[] {
            4, 0, 3, 5, 0, 3, 4, 3, 4, 5, 3, 4, 4, 6, 6, 5, 6, 4
        }
    };

    /**
     * Last key action from keyPressed, read by the current screen during paint, with 0 meaning
     * none. Handlers reset it to 0 once they use it, and paint also clears it after every state
     * change.
     */
    public int pendingAction;
    /**
     * Screen state: 0 ends runLoop, 1 starts a new game, 2 is play, 3 is the end screen, 4 is the
     * between-round intro and 5 is the result menu. Setting stateDirty makes the next paint run
     * updateState for the new value.
     */
    public int state;
    public int previousState;
    public boolean stateDirty;
    public MenuCanvas gameCanvas;
    public Multrix midlet;
    public String playerName;
    public int mode;
    public int difficulty;
    public int levelIndex;
    public int roundIndex;
    /**
     * Indexed [row][column] over 11 rows and 7 columns; -1 marks an empty cell and 0 to 6 a tile,
     * whose sprite is Multrix.sprites[7 + value].
     */
    public byte[][] board;
    /**
     * Position of the primary falling tile; every piece spawns at row 0, column 3.
     */
    public int currentRow;
    public int currentCol;
    /**
     * Offset of the second tile from the primary one, always one of the shift arrays, and noShift
     * for a single tile.
     */
    public int[] fallDir;
    public int[] nextDir;
    /**
     * Tile values 0 to 6 of the falling piece; secondTile is only used when pieceCount is 2.
     */
    public int currentTile;
    public int secondTile;
    /**
     * Preview of the following piece, copied into the current-piece fields at each spawn and drawn
     * by drawHud.
     */
    public int nextTile;
    public int nextSecondTile;
    public int pieceCount;
    public int nextPieceCount;
    /**
     * Rotation step 0 to 3 for a pair, matching fallDir shiftUp, shiftRight, shiftDown and
     * shiftLeft in that order; updateClip sizes the clip from it.
     */
    public byte orientation;
    /**
     * Pixel rectangle around the falling piece that drawGame repaints with the background when
     * needsRepaint is false; moves widen it by one cell so it covers both the old and the new
     * position.
     */
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    /**
     * True makes drawGame redraw the whole screen; false lets it redraw only the clip rectangle.
     */
    public boolean needsRepaint;
    /**
     * Both times come from System.currentTimeMillis: lastDropTime paces gravity steps and
     * lastMatchTime times the clear animation.
     */
    public long lastDropTime;
    public long lastMatchTime;
    /**
     * Milliseconds between gravity steps: 600, 400 or 300 by difficulty at game start, then
     * reduced by 10 (mode 0) or 5 (mode 1) at the start of each later round.
     */
    public int dropInterval;
    public Random random;
    /**
     * True when the next drawGame must bring in a new piece; the falling piece is not drawn while
     * it is set.
     */
    public boolean spawnPending;
    /**
     * Both vectors hold cells as consecutive Integer pairs, row then column. matchCells collects
     * one flood-filled group; clearCells first holds tiles that must fall and then their landing
     * cells to check again.
     */
    public Vector matchCells;
    public Vector clearCells;
    /**
     * Set while a clear animation runs; drawGame then only animates and skips gravity, spawning
     * and input.
     */
    public boolean flashing;
    /**
     * Tiles the round may still place, starting at 86; each spawn subtracts the size of the piece.
     */
    public int movesLeft;
    public boolean gameOver;
    /**
     * Only tested against null here: when non-null, the end screen and the second intro phase wait
     * for readyToContinue.
     */
    public int[] fadeBuffer;
    public int score;
    /**
     * Intro step: 0 shows sprite 15 until FIRE, and 1 moves on to play.
     */
    public int phase;
    /**
     * Chooses the result menu text: 0 when the ranking save succeeded, 1 when only the level save
     * did.
     */
    public int resultKind;
    public int fontHeight;
    public int lineHeight;
    public String[] menuItems;
    public int menuSelection;
    public PixelFont font;
    /**
     * False after findFloatingCells has found tiles that still have to fall; drawGame drops them
     * on the next frame and sets it back to true.
     */
    public boolean settled;
    /**
     * Size of the group being flood-filled; callers set it to 1 for the starting cell before
     * calling collectMatches.
     */
    public int matchLength;
    /**
     * Result menu geometry, computed by updateState when state becomes 5.
     */
    public int menuWidth;
    public int menuHeight;
    public int menuX;
    public int menuY;
    public int itemsY;
    public int titleY;
    public int itemX;
    public int itemWidth;
    /**
     * Set by each scoring clear so that the clear animation plays the sound once.
     */
    public boolean soundPending;
    public boolean readyToContinue;
    /**
     * 20 frames per second gives frameDelay = 1000 / 20 = 50 ms for each runLoop iteration.
     */
    public int frameRate;
    public int frameDelay;

    /**
     * Loads the first level's sprites, allocates the 11 x 7 board and leaves state 1 flagged dirty
     * through resetState, so the first paint sets up a new game.
     */
    public PuzzleGame(Multrix midlet, MenuCanvas gameCanvas, String playerName, int mode, int difficulty, int[] fadeBuffer) {
        this.board = null;
        this.needsRepaint = true;
        this.settled = true;
        this.matchLength = 0;
        this.soundPending = false;
        this.frameRate = 20;
        this.frameDelay = 1000 / frameRate;
        this.midlet = midlet;
        this.gameCanvas = gameCanvas;
        this.playerName = playerName;
        this.mode = mode;
        this.difficulty = difficulty;
        this.fadeBuffer = fadeBuffer;
        this.boardReady = false;
        this.levelIndex = 0;
        this.roundIndex = 0;
        loadSprites(this.levelIndex);
        this.board = new byte[11][7];
        this.random = new Random();
        this.matchCells = new Vector();
        this.clearCells = new Vector();
        this.font = new PixelFont();
        this.fontHeight = this.font.height;
        this.lineHeight = this.fontHeight;
        resetState();
    }

    /**
     * Releases the board array and asks the VM to collect garbage.
     */
    public final void releaseResources() {
        this.board = null;
        System.gc();
    }

    /**
     * Queues a new game: the next paint sees stateDirty and runs the state 1 setup in updateState.
     */
    private void resetState() {
        this.state = 1;
        this.stateDirty = true;
    }

    /**
     * Loads sprite slots 6 to 13 (tiles use 7 to 13), the background for levelIndex into slot 16 +
     * levelIndex, then slots 14 and 15. After each createImage a loop calls getWidth until it
     * returns without an exception. An exception from createImage is caught by the outer handler,
     * which skips the remaining loads, and boardReady is set in either case.
     */
    private void loadSprites(int levelIndex) {
        try {
            for (int spriteIndex = 6; spriteIndex < 14; spriteIndex++) {
                Multrix.sprites[spriteIndex] = Image.createImage(Multrix.spritesn[spriteIndex]);
                while (true) {
                    try {
                        Multrix.sprites[spriteIndex].getWidth();
                    } catch (Exception ex) {
                        continue;
                    }
                    break;
                }
            }

            Multrix.sprites[16 + levelIndex] = Image.createImage(backgroundPaths[levelIndex]);
            while (true) {
                try {
                    Multrix.sprites[16 + levelIndex].getWidth();
                    break;
                } catch (Exception ex) {
                }
            }

            Multrix.sprites[14] = Image.createImage(Multrix.spritesn[14]);
            while (true) {
                try {
                    Multrix.sprites[14].getWidth();
                    break;
                } catch (Exception ex) {
                }
            }

            Multrix.sprites[15] = Image.createImage(Multrix.spritesn[15]);
            while (true) {
                try {
                    Multrix.sprites[15].getWidth();
                    break;
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
        }

        this.boardReady = true;
    }

    /**
     * Loads only the background for levelIndex into slot 16 + levelIndex, with the same getWidth
     * wait; it runs between rounds after the previous background slot has been unloaded.
     */
    private void loadBackground(int levelIndex) {
        try {
            Multrix.sprites[16 + levelIndex] = Image.createImage(backgroundPaths[levelIndex]);
            while (true) {
                try {
                    Multrix.sprites[16 + levelIndex].getWidth();
                    break;
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Writes each (row, column, tile) triple of the chosen layout onto the board. For layout 0,
     * {4, 3, 0, 5, 3, 0}, count is 6 / 3 = 2, so cells [4][3] and [5][3] both get tile 0.
     */
    private void applyLayout(int layoutIndex) {
        int count = this.levelLayouts[layoutIndex].length / 3;
        int offset = 0;

        for (int cell = 0; cell < count; cell++) {
            byte row = this.levelLayouts[layoutIndex][offset];
            byte col = this.levelLayouts[layoutIndex][offset + 1];
            byte value = this.levelLayouts[layoutIndex][offset + 2];

            this.board[row][col] = value;
            offset += 3;
        }
    }

    /**
     * Draws score, moves left and round number, each centred in a fixed box to the right of the
     * board, plus the next-piece preview. Each x is the box start plus half the box width minus
     * half the text width: a score 7 pixels wide gives 97 + (9 - 3) = 103, centring it on x 106.
     */
    private void drawHud(Graphics graphics) {
        this.font.setColor(-1);

        String scoreText = "" + this.score;
        this.font.drawPlain(graphics, 97 + (9 - (PixelFont.measureWidth(scoreText) >> 1)), 43 + (6 - (this.fontHeight >> 1)), scoreText);

        String movesText = "" + this.movesLeft;
        this.font.drawPlain(graphics, 94 + (14 - (PixelFont.measureWidth(movesText) >> 1)), 70 + (7 - (this.fontHeight >> 1)), movesText);

        // roundIndex is 0-based, so the first round shows 1.
        String levelText = "" + (this.roundIndex + 1);
        this.font.drawPlain(graphics, 91 + (15 - (PixelFont.measureWidth(levelText) >> 1)), 96 + (7 - (this.fontHeight >> 1)), levelText);

        // The tile sprite height is also used as the horizontal step between the two preview
        // tiles, and half of it shifts a single tile to where the middle of a pair would be.
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        int height = Multrix.sprites[7].getHeight();
        int iconY = 16 + (6 - (height >> 1));

        if (this.nextPieceCount == 2) {
            graphics.drawImage(Multrix.sprites[7 + this.nextSecondTile], 94, iconY, 20);
            graphics.drawImage(Multrix.sprites[7 + this.nextTile], 94 + height, iconY, 20);
        } else {
            graphics.drawImage(Multrix.sprites[7 + this.nextTile], 94 + (height >> 1), iconY, 20);
        }
    }

    /**
     * Column to pixel x at 12 pixels per cell, so column 6 starts at x 72.
     */
    private static int colToX(int col) {
        int result;
        return result = col * 12;
    }

    /**
     * Row to pixel y with every row shifted up one cell: row 0 lands at -12, above the visible
     * area, row 1 at 0 and row 10 at 108.
     */
    private static int rowToY(int row) {
        int result;
        return result = row * 12 - 0 - 12;
    }

    /**
     * Sets the clip rectangle to the cells the falling piece covers now, from its orientation.
     * Orientation 0 with a pair spans the primary row and the one above (12 x 24 from row - 1), 1
     * adds the cell to the right, 2 the cell below, and any other value the cell to the left, so x
     * starts one column earlier.
     */
    private void updateClip() {
        if (this.orientation == 0) {
            if (this.pieceCount == 1) {
                this.clipX = colToX(this.currentCol);
                this.clipY = rowToY(this.currentRow);
                this.clipWidth = 12;
                this.clipHeight = 12;
            } else {
                this.clipX = colToX(this.currentCol);
                this.clipY = rowToY(this.currentRow - 1);
                this.clipWidth = 12;
                this.clipHeight = 24;
            }

            return;
        }

        if (this.orientation == 1) {
            this.clipX = colToX(this.currentCol);
            this.clipY = rowToY(this.currentRow);
            this.clipWidth = 24;
            this.clipHeight = 12;
            return;
        }

        if (this.orientation == 2) {
            this.clipX = colToX(this.currentCol);
            this.clipY = rowToY(this.currentRow);
            this.clipWidth = 12;
            this.clipHeight = 24;
            return;
        }

        this.clipX = colToX(this.currentCol - 1);
        this.clipY = rowToY(this.currentRow);
        this.clipWidth = 24;
        this.clipHeight = 12;
    }

    // The canMove* checks return true when the target cells are blocked or off the board.
    private boolean canMoveRight(int row, int col, int[] delta) {
        // Returns false only when both (row, col) and its delta neighbour are inside the columns
        // and empty. Only columns are bounds-checked, so row and row + delta[1] must already be
        // valid row indexes; with noShift both tests read the same cell.
        if (col < 7 &&
            col + delta[0] < 7 &&
            this.board[row][col] == -1 &&
            this.board[row + delta[1]][col + delta[0]] == -1) {
            return false;
        }

        return true;
    }

    /**
     * Mirror of the right check: both cells must be at column 0 or more and empty to return false.
     */
    private boolean canMoveLeft(int row, int col, int[] delta) {
        if (col >= 0 &&
            col + delta[0] >= 0 &&
            this.board[row][col] == -1 &&
            this.board[row + delta[1]][col + delta[0]] == -1) {
            return false;
        }

        return true;
    }

    /**
     * Used for gravity, for soft drop and for settling floating tiles. Row 11 or beyond counts as
     * blocked, which makes it the floor: canMoveDown(11, c, noShift) returns true without reading
     * the board.
     */
    private boolean canMoveDown(int row, int col, int[] delta) {
        if (row < 11 &&
            row + delta[1] < 11 &&
            this.board[row][col] == -1 &&
            this.board[row + delta[1]][col + delta[0]] == -1) {
            return false;
        }

        return true;
    }

    /**
     * Only the rotation back to orientation 0 calls this; at row 0 the cell above is out of range,
     * so that rotation is refused.
     */
    private boolean canMoveUp(int row, int col, int[] delta) {
        if (row >= 0 &&
            row + delta[1] >= 0 &&
            this.board[row][col] == -1 &&
            this.board[row + delta[1]][col + delta[0]] == -1) {
            return false;
        }

        return true;
    }

    /**
     * Row 0 is the hidden spawn row, so a piece that stops there ends the game.
     */
    private static boolean isTopRow(int row) {
        if (row <= 0) {
            return true;
        }

        return false;
    }

    /**
     * For every occupied cell with an empty cell below it, appends that cell and all contiguous
     * tiles above it, bottom first. Rows are scanned from the bottom up, so a lower group falls
     * before the one above it, and each upper tile falls onto the one dropped before it.
     */
    private void findFloatingCells(Vector cells) {
        for (int col = 0; col < 7; col++) {
            // Starts at row 9 because row + 1 must stay inside the 11 rows.
            for (int row = 9; row >= 0; row--) {
                if (this.board[row][col] != -1 && this.board[row + 1][col] == -1) {
                    int column = col;

                    for (int r = row; r >= 0 && this.board[r][column] != -1; r--) {
                        cells.addElement(new Integer(r));
                        cells.addElement(new Integer(column));
                        this.settled = false;
                    }
                }
            }
        }
    }

    /**
     * Flood-fills the 4-connected group of cells equal to value, starting at (row, col) and trying
     * up, right, down, left. Each visited cell is set to -1 first, which both stops revisits and
     * removes the group from the board; each new neighbour is appended to matchCells and counted.
     * The caller must add the start cell and set matchLength to 1, then restore a small group with
     * fillCells. Example: three tiles of value 2 in a column give matchLength 3 and all three
     * cells become -1.
     */
    private void collectMatches(int row, int col, byte value) {
        this.board[row][col] = -1;

        if (row > 0 && this.board[row - 1][col] == value) {
            this.matchLength++;
            this.matchCells.addElement(new Integer(row - 1));
            this.matchCells.addElement(new Integer(col));
            collectMatches(row - 1, col, value);
        }

        if (col < 6 && this.board[row][col + 1] == value) {
            this.matchLength++;
            this.matchCells.addElement(new Integer(row));
            this.matchCells.addElement(new Integer(col + 1));
            collectMatches(row, col + 1, value);
        }

        if (row < 10 && this.board[row + 1][col] == value) {
            this.matchLength++;
            this.matchCells.addElement(new Integer(row + 1));
            this.matchCells.addElement(new Integer(col));
            collectMatches(row + 1, col, value);
        }

        if (col > 0 && this.board[row][col - 1] == value) {
            this.matchLength++;
            this.matchCells.addElement(new Integer(row));
            this.matchCells.addElement(new Integer(col - 1));
            collectMatches(row, col - 1, value);
        }
    }

    /**
     * Reloads sprites and returns to the state saved when play was left with the 0 or FIRE key.
     * stateDirty is not set, so the round continues where it stopped instead of re-running its
     * setup.
     */
    public final void restart() {
        MenuCanvas.unloadSprites();
        loadSprites(this.levelIndex);
        this.state = this.previousState;
    }

    /**
     * Runs once per state change, from paint, when stateDirty is set; needsRepaint makes the new
     * screen start with a full redraw.
     */
    private void updateState() {
        this.needsRepaint = true;

        // New game: empties the board, seeds the preview piece, sets the base drop speed and
        // resets moves and score, then switches to state 2 inside the same call. The paint that
        // follows goes straight to drawGame, so the state 2 setup below does not run for the first
        // round, which keeps the unreduced drop interval.
        if (this.state == 1) {
            for (int row = 0; row < 11; row++) {
                for (int col = 0; col < 7; col++) {
                    this.board[row][col] = -1;
                }
            }

            if (this.mode == 1) {
                applyLayout(0);
            }

            this.currentRow = 0;
            this.currentCol = 3;
            // The remainder of nextInt by 7 lies in -6 to 6 and takes the sign of nextInt, so
            // Math.abs gives 0 to 6.
            this.nextTile = Math.abs(this.random.nextInt() % 7);
            this.nextSecondTile = 0;
            this.nextPieceCount = 1;
            this.nextDir = this.noShift;

            if (this.difficulty == 0) {
                this.dropInterval = 600;
            } else if (this.difficulty == 1) {
                this.dropInterval = 400;
            } else if (this.difficulty == 2) {
                this.dropInterval = 300;
            }

            this.lastDropTime = System.currentTimeMillis();
            this.spawnPending = true;
            this.flashing = false;
            this.gameOver = false;
            this.movesLeft = 86;
            this.score = 0;
            this.state = 2;
        } else if (this.state == 2) {
            for (int row = 0; row < 11; row++) {
                for (int col = 0; col < 7; col++) {
                    this.board[row][col] = -1;
                }
            }

            if (this.mode == 1) {
                applyLayout(this.roundIndex);
            }

            this.currentRow = 0;
            this.currentCol = 3;
            this.currentTile = Math.abs(this.random.nextInt() % 7);
            this.secondTile = 0;
            this.pieceCount = 1;
            this.orientation = 0;
            this.fallDir = this.noShift;

            if (this.mode == 0) {
                this.dropInterval -= 10;
            } else {
                this.dropInterval -= 5;
            }

            this.lastDropTime = System.currentTimeMillis();
            this.spawnPending = true;
            this.flashing = false;
            this.gameOver = false;
            this.movesLeft = 86;
        } else if (this.state == 3) {
            this.readyToContinue = true;
        } else if (this.state == 4) {
            this.readyToContinue = true;
            this.roundIndex++;

            if (this.roundIndex == 15) {
                this.state = 3;
                this.stateDirty = true;
                return;
            }

            if (this.roundIndex % 3 == 0) {
                this.levelIndex++;
                MenuCanvas.unloadSprite(16 + this.levelIndex - 1);
                loadBackground(this.levelIndex);
            }

            this.phase = 0;
        }

        // Lays out the result dialog: width is the title width plus 10, height fits the title,
        // three item rows and margins, and x and y centre it on the canvas panel with offsets 13
        // and 11. Example: lineHeight 8 gives menuHeight 24 + 15 + 8 + 10 = 57 and itemsY = menuY
        // + 57 - 33. itemWidth is a fixed label's measured width plus 4, centred on x 64.
        if (this.state == 5) {
            this.needsRepaint = true;

            if (this.resultKind == 0) {
                this.menuItems = Multrix.T_ENTER_RANKING;
            } else {
                this.menuItems = Multrix.T_RECORD;
            }

            this.menuWidth = PixelFont.measureWidth(this.menuItems[0]) + 10;
            this.menuHeight = 3 * this.lineHeight + 15 + this.lineHeight + 10;
            this.menuX = 13 + (this.gameCanvas.panelWidth >> 1) - (this.menuWidth >> 1);
            this.menuY = 11 + (this.gameCanvas.panelHeight >> 1) - (this.menuHeight >> 1);
            this.titleY = this.menuY + 5;
            this.itemsY = this.menuY + this.menuHeight - (3 * this.lineHeight + 9);
            this.menuSelection = 0;
            this.itemWidth = PixelFont.measureWidth("SELECCIONA") + 4;
            this.itemX = 64 - (this.itemWidth >> 1);
        }
    }

    /**
     * Draws every non-empty cell; offsetY lifts the whole board by that many pixels, which
     * drawGame uses for a 6-pixel jump during the clear animation.
     */
    private void drawBoard(Graphics graphics, int offsetY) {
        for (int row = 0; row < 11; row++) {
            for (int col = 0; col < 7; col++) {
                if (this.board[row][col] != -1) {
                    graphics.drawImage(Multrix.sprites[7 + this.board[row][col]],
                        colToX(col), rowToY(row) - offsetY, 20);
                }
            }
        }
    }

    /**
     * Fills the screen with the current level's background from slot 16 + levelIndex.
     */
    private void drawBackground(Graphics graphics) {
        graphics.drawImage(Multrix.sprites[16 + this.levelIndex], 0, 0, 20);
    }

    /**
     * Writes value into each (row, column) pair of cells; used to put back a flood-filled group
     * too small to clear.
     */
    private void fillCells(Vector cells, byte value) {
        int index = 0;

        for (int cellIndex = 0; cellIndex < cells.size() >> 1; cellIndex++) {
            int row = ((Integer) cells.elementAt(index)).intValue();
            int col = ((Integer) cells.elementAt(index + 1)).intValue();

            this.board[row][col] = value;
            index += 2;
        }
    }

    /**
     * Draws the result dialog and handles its keys. A rectangle 2 pixels down and right is drawn
     * first as a shadow, then the body, an inner border, the title from menuItems[0] centred on x
     * 64, and one boxed row for each remaining item. The selected row gets dark top and left edges
     * and a filled face; the others get dark right and bottom edges.
     */
    private void drawMenu(Graphics graphics) {
        graphics.setColor(-6710887);
        graphics.fillRect(this.menuX + 2, this.menuY + 2, this.menuWidth + 2, this.menuHeight + 2);
        graphics.setColor(15515154);
        graphics.fillRect(this.menuX, this.menuY, this.menuWidth, this.menuHeight);

        graphics.setColor(0xffffff);
        graphics.drawRect(this.menuX + 2, this.menuY + 2, this.menuWidth - 4, this.menuHeight - 4);

        this.font.setColor(11602964);

        int x = 64 - (PixelFont.measureWidth(this.menuItems[0]) >> 1);
        this.font.drawPlain(graphics, x, this.titleY, this.menuItems[0]);

        int itemY = this.itemsY;

        // Rows are lineHeight + 3 pixels apart, starting at itemsY.
        for (int item = 1; item < this.menuItems.length; item++) {
            graphics.setColor(11602964);
            graphics.drawRect(this.itemX - 1, itemY - 1, this.itemWidth + 1, this.lineHeight + 3);

            if (item - 1 == this.menuSelection) {
                graphics.setColor(0);
                graphics.drawRect(this.itemX - 1, itemY - 1, this.itemWidth + 1, 0);
                graphics.drawRect(this.itemX - 1, itemY - 1, 0, this.lineHeight + 3);
                graphics.setColor(0xffffff);
                graphics.fillRect(this.itemX, itemY, this.itemWidth, this.lineHeight + 2);
                this.font.setColor(-16777216);
            } else {
                graphics.setColor(0);
                graphics.drawRect(this.itemX - 1 + this.itemWidth + 1, itemY - 1, 0, this.lineHeight + 3);
                graphics.drawRect(this.itemX - 1, itemY - 1 + this.lineHeight + 3, this.itemWidth + 1, 0);
                this.font.setColor(-1);
            }

            int textX = 64 - (PixelFont.measureWidth(this.menuItems[item]) >> 1);
            this.font.drawPlain(graphics, textX, itemY, this.menuItems[item]);
            itemY += this.lineHeight;
            itemY += 3;
        }

        // Selection wraps over the menuItems.length - 1 items below the title: with 3 items, DOWN
        // from 2 gives (2 + 1) % 3 = 0, and UP from 0 gives 3 - 1 = 2.
        if (this.pendingAction == Multrix.KEY_DOWN) {
            this.menuSelection = (this.menuSelection + 1) % (this.menuItems.length - 1);
            this.pendingAction = 0;
            return;
        }

        if (this.pendingAction == Multrix.KEY_UP) {
            this.menuSelection--;

            if (this.menuSelection < 0) {
                this.menuSelection = this.menuItems.length - 2;
            }

            this.pendingAction = 0;
            return;
        }

        // FIRE ends runLoop by setting state 0; menuSelection is not read in this method.
        if (this.pendingAction == Multrix.KEY_FIRE) {
            this.state = 0;
            this.pendingAction = 0;
        }
    }

    /**
     * One frame of play. Drawing comes first: a partial redraw of the clip rectangle, the clear
     * animation, or a full redraw. Then, in order, it turns gameOver into a state change, advances
     * pending clears, spawns a piece, applies gravity and finally handles the key in
     * pendingAction; the clear, spawn and landing steps return early, so later steps wait for the
     * next frame.
     */
    private void drawGame(Graphics graphics) {
        int index = 0;

        // Partial redraw: the clip left by the previous frame covers the piece's old and new
        // cells, so repainting the background there erases the old image before the piece is drawn
        // again below. The clip stays set for the HUD and piece drawing that follow.
        if (!this.needsRepaint) {
            graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
            graphics.drawImage(Multrix.sprites[16 + this.levelIndex], 0, 0, 20);
        } else if (this.flashing) {
            long currentTime;

            if (((currentTime = System.currentTimeMillis()) - this.lastMatchTime) > 150L) {
                if (this.soundPending) {
                    this.midlet.stop_sonido();
                    this.midlet.play_sonido();
                    this.soundPending = false;

                    graphics.drawImage(Multrix.sprites[16 + this.levelIndex], 0, 0, 20);
                    drawHud(graphics);
                    drawBoard(graphics, 6);
                    this.gameCanvas.drawCornerIcon(graphics);
                } else if (currentTime - this.lastMatchTime > 550L) {
                    this.flashing = false;
                    graphics.drawImage(Multrix.sprites[16 + this.levelIndex], 0, 0, 20);
                    drawHud(graphics);
                    drawBoard(graphics, 0);
                    this.gameCanvas.drawCornerIcon(graphics);
                }

                return;
            }

            return;
        } else {
            // Full redraw; clearing needsRepaint lets later frames use the cheaper clip redraw
            // until something sets it again.
            this.needsRepaint = false;
            graphics.drawImage(Multrix.sprites[16 + this.levelIndex], 0, 0, 20);
            drawBoard(graphics, 0);
            this.gameCanvas.drawCornerIcon(graphics);
        }

        drawHud(graphics);

        // The second tile is drawn at the primary position plus fallDir.
        if (!this.spawnPending) {
            graphics.drawImage(Multrix.sprites[7 + this.currentTile],
                colToX(this.currentCol), rowToY(this.currentRow), 20);

            if (this.pieceCount == 2) {
                graphics.drawImage(Multrix.sprites[7 + this.secondTile],
                    colToX(this.currentCol + this.fallDir[0]),
                    rowToY(this.currentRow + this.fallDir[1]), 20);
            }
        }

        // gameOver is set both when moves run out and when the stack blocks the spawn cell or a
        // piece stops at row 0; movesLeft of 0 selects the round intro (state 4), and any other
        // value the end screen (state 3).
        if (this.gameOver) {
            if (this.movesLeft == 0) {
                this.state = 4;
                this.stateDirty = true;
            } else {
                this.state = 3;
                this.stateDirty = true;
            }
        }

        // When settled is false, each listed tile is moved down cell by cell until the cell below
        // is filled or the floor is reached, and its row entry is overwritten with the landing
        // row. Bottom-first order lets stacked tiles land on one another. Example: a tile at row 4
        // over empty rows 5 to 10 ends at row 10, where canMoveDown(11, ...) stops the loop.
        if (this.clearCells.size() > 0) {
            if (!this.settled) {
                int cellIndex = 0;

                for (int col = 0; col < this.clearCells.size() >> 1; col++) {
                    int row = ((Integer) (Integer) this.clearCells.elementAt(cellIndex)).intValue();
                    int column = ((Integer) (Integer) this.clearCells.elementAt(cellIndex + 1)).intValue();
                    int currentRow = row;

                    do {
                        this.board[currentRow + 1][column] = this.board[currentRow][column];
                        this.board[currentRow][column] = -1;
                        currentRow++;
                    } while (!canMoveDown(currentRow + 1, column, this.noShift));

                    this.clearCells.setElementAt(new Integer(currentRow), cellIndex);
                    cellIndex += 2;
                }

                this.needsRepaint = true;
                this.settled = true;
                return;
            }

            // Second pass, one frame later: each landing cell that still holds a tile is
            // flood-filled like a placed piece. Cells already removed by an earlier group in this
            // pass read -1 and are skipped. Any new clear sets flashing and searches for floating
            // tiles again, so chains continue until nothing clears.
            index = 0;
            this.flashing = false;

            for (int col = 0; col < this.clearCells.size() >> 1; col++) {
                this.matchLength = 1;
                int row = ((Integer) (Integer) this.clearCells.elementAt(index)).intValue();
                int column = ((Integer) (Integer) this.clearCells.elementAt(index + 1)).intValue();

                if (this.board[row][column] != -1) {
                    this.matchCells.addElement(new Integer(row));
                    this.matchCells.addElement(new Integer(column));
                    byte value = this.board[row][column];

                    collectMatches(row, column, value);

                    if (this.matchLength < 3) {
                        fillCells(this.matchCells, value);
                    } else {
                        // Tile value 5 scores double: a group of 4 of value 5 adds 8, while other
                        // values add the group size.
                        if (value == 5) {
                            this.score += this.matchLength << 1;
                        } else {
                            this.score += this.matchLength;
                        }

                        this.flashing = true;
                        this.soundPending = true;
                    }

                    this.matchCells.removeAllElements();
                }

                index += 2;
            }

            this.clearCells.removeAllElements();

            if (this.flashing) {
                findFloatingCells(this.clearCells);
                this.lastMatchTime = System.currentTimeMillis();
            }

            this.needsRepaint = true;
            return;
        }

        // Spawn step. A filled cell [1][3], directly below the spawn point, ends the game. The
        // piece size is charged to movesLeft before the piece enters; going below zero clamps to 0
        // and ends the round. Example: 1 move left with a pair coming gives -1, so movesLeft
        // becomes 0 and the round ends.
        if (this.spawnPending) {
            // Clearing pendingAction here drops a down press that was left set while the last
            // piece fell.
            this.pendingAction = 0;
            this.needsRepaint = true;
            this.spawnPending = false;

            if (this.board[1][3] != -1) {
                this.gameOver = true;
                return;
            }

            this.movesLeft -= this.pieceCount;

            if (this.movesLeft < 0) {
                this.movesLeft = 0;
                this.gameOver = true;
                return;
            }

            // The preview becomes the current piece and a new preview is drawn: 1 or 2 tiles of
            // value 0 to 6, with a pair starting its second tile above the first.
            this.pieceCount = this.nextPieceCount;
            this.currentTile = this.nextTile;
            this.secondTile = this.nextSecondTile;
            this.fallDir = this.nextDir;
            this.nextPieceCount = Math.abs(this.random.nextInt() % 2) + 1;
            this.nextTile = Math.abs(this.random.nextInt() % 7);

            if (this.nextPieceCount == 2) {
                this.nextSecondTile = Math.abs(this.random.nextInt() % 7);
                this.nextDir = this.shiftUp;
            } else {
                this.nextDir = this.noShift;
            }

            this.orientation = 0;
            this.currentRow = 0;
            this.currentCol = 3;

            // Pulling lastDropTime back one interval makes the next frame's gravity test pass at
            // once, so a pair, whose second tile starts at row -1, takes a drop step before any
            // key is handled.
            if (this.pieceCount == 2) {
                this.lastDropTime -= this.dropInterval;
                return;
            }
        }

        // updateClip starts the clip at the piece's current cells, and the moves below extend it.
        updateClip();

        long currentTime;

        // Gravity step. canMoveDown tests the cell under the primary tile and the cell at that
        // position plus fallDir, so a pair falls only if both are clear; for an upright pair the
        // second test reads the primary's own cell, which is empty.
        if (((currentTime = System.currentTimeMillis()) - this.lastDropTime) >= this.dropInterval) {
            this.lastDropTime = currentTime;

            if (!canMoveDown(this.currentRow + 1, this.currentCol, this.fallDir)) {
                // The clip grows one cell downward so it covers both the old and the new row.
                this.clipHeight += 12;
                this.currentRow++;
            } else {
                this.needsRepaint = true;

                // A piece blocked while at row 0 ends the game; otherwise it is written into the
                // board and each tile's group is checked.
                if (isTopRow(this.currentRow)) {
                    this.gameOver = true;
                    return;
                } else {
                    this.flashing = false;
                    this.board[this.currentRow][this.currentCol] = (byte) this.currentTile;

                    if (this.pieceCount == 2) {
                        this.board[this.currentRow + this.fallDir[1]][this.currentCol + this.fallDir[0]] = (byte) this.secondTile;
                    }

                    this.spawnPending = true;
                    // matchLength counts the start cell; a group under 3 is written back by
                    // fillCells, while a larger one stays cleared and scores.
                    this.matchLength = 1;

                    this.matchCells.addElement(new Integer(this.currentRow));
                    this.matchCells.addElement(new Integer(this.currentCol));

                    collectMatches(this.currentRow, this.currentCol, (byte) this.currentTile);

                    if (this.matchLength < 3) {
                        fillCells(this.matchCells, (byte) this.currentTile);
                    } else {
                        if (this.currentTile == 5) {
                            this.score += this.matchLength << 1;
                        } else {
                            this.score += this.matchLength;
                        }

                        this.flashing = true;
                        this.soundPending = true;
                    }

                    // The second tile is adjacent to the primary, so one of the same value was
                    // already part of the first flood fill; only a different value needs its own
                    // check.
                    if (this.pieceCount == 2 && this.currentTile != this.secondTile) {
                        this.matchCells.removeAllElements();
                        this.matchLength = 1;
                        this.matchCells.addElement(new Integer(this.currentRow + this.fallDir[1]));
                        this.matchCells.addElement(new Integer(this.currentCol + this.fallDir[0]));

                        collectMatches(this.currentRow + this.fallDir[1],
                            this.currentCol + this.fallDir[0],
                            (byte) this.secondTile);

                        if (this.matchLength < 3) {
                            fillCells(this.matchCells, (byte) this.secondTile);
                        } else {
                            if (this.secondTile == 5) {
                                this.score += this.matchLength << 1;
                            } else {
                                this.score += this.matchLength;
                            }

                            this.flashing = true;
                            this.soundPending = true;
                        }
                    }

                    this.matchCells.removeAllElements();

                    // A clear may leave tiles hanging, so they are queued in clearCells, and
                    // lastMatchTime starts the animation.
                    if (this.flashing) {
                        findFloatingCells(this.clearCells);
                        this.lastMatchTime = System.currentTimeMillis();
                    }

                    return;
                }
            }
        }

        // Moving right tests the column to the right for both tiles; the clip widens to span the
        // old and new columns.
        if (this.pendingAction == Multrix.KEY_RIGHT) {
            if (!canMoveRight(this.currentRow, this.currentCol + 1, this.fallDir)) {
                this.clipWidth += 12;
                this.currentCol++;
            }

            this.pendingAction = 0;
        } else if (this.pendingAction == Multrix.KEY_LEFT) {
            // Moving left also moves clipX back one cell so the clip spans both columns.
            if (!canMoveLeft(this.currentRow, this.currentCol - 1, this.fallDir)) {
                this.clipX -= 12;
                this.clipWidth += 12;
                this.currentCol--;
            }

            this.pendingAction = 0;
        } else if (this.pendingAction == Multrix.KEY_DOWN) {
            if (!canMoveDown(this.currentRow + 1, this.currentCol, this.fallDir)) {
                this.currentRow++;
                this.clipHeight += 12;
            }
        } else if (this.pendingAction == Multrix.KEY_UP) {
            // Rotation turns a pair a quarter turn clockwise around the primary tile (second tile
            // above, right, below, left for orientation 0 to 3), only if the cell beside the
            // primary and the cell beside the second tile in the new direction are both free. The
            // clip grows to include the new cell, and for the left and up turns its origin moves
            // back one cell.
            if (this.pieceCount == 2) {
                switch (this.orientation) {
                    case 0:
                        if (!(canMoveRight(this.currentRow, this.currentCol, this.shiftRight) ||
                            canMoveRight(this.currentRow + this.fallDir[1], this.currentCol + this.fallDir[0], this.shiftRight))) {
                            this.clipWidth += 12;
                            this.orientation = 1;
                            this.fallDir = this.shiftRight;
                        }

                        break;
                    case 1:
                        if (!(canMoveDown(this.currentRow, this.currentCol, this.shiftDown) ||
                            canMoveDown(this.currentRow + this.fallDir[1], this.currentCol + this.fallDir[0], this.shiftDown))) {
                            this.clipHeight += 12;
                            this.orientation = 2;
                            this.fallDir = this.shiftDown;
                        }

                        break;
                    case 2:
                        if (!(canMoveLeft(this.currentRow, this.currentCol, this.shiftLeft) ||
                            canMoveLeft(this.currentRow + this.fallDir[1], this.currentCol + this.fallDir[0], this.shiftLeft))) {
                            this.clipX -= 12;
                            this.clipWidth += 12;
                            this.orientation = 3;
                            this.fallDir = this.shiftLeft;
                        }

                        break;
                    case 3:
                        if (!(canMoveUp(this.currentRow, this.currentCol, this.shiftUp) ||
                            canMoveUp(this.currentRow + this.fallDir[1], this.currentCol + this.fallDir[0], this.shiftUp))) {
                            this.clipY -= 12;
                            this.clipHeight += 12;
                            this.orientation = 0;
                            this.fallDir = this.shiftUp;
                        }
                }

                this.pendingAction = 0;
            }
        } else if (this.pendingAction == Multrix.KEY_0 || this.pendingAction == Multrix.KEY_FIRE) {
            this.previousState = this.state;
            this.state = 0;
            this.stateDirty = false;
            this.needsRepaint = true;
            this.pendingAction = 0;
        }
    }

    /**
     * End screen. With a fadeBuffer it waits for readyToContinue, then draws sprite 14 centred on
     * x 64 and half the screen height. On FIRE both saves are attempted: a successful ranking save
     * opens the result menu with resultKind 0, otherwise a successful level save uses resultKind
     * 1, otherwise state 0 ends the loop. The menu paths rely on paint clearing pendingAction
     * after the state change, so the same FIRE does not also confirm the menu.
     */
    private void drawGameOver(Graphics graphics) {
        if (this.fadeBuffer != null && !this.readyToContinue) {
            return;
        }

        graphics.drawImage(Multrix.sprites[14],
            64 - (Multrix.sprites[14].getWidth() >> 1),
            (this.gameCanvas.screenHeight >> 1) - (Multrix.sprites[14].getHeight() >> 1),
            20);

        this.gameCanvas.drawCornerIcon(graphics);

        if (this.pendingAction == Multrix.KEY_FIRE) {
            boolean levelSaved = this.gameCanvas.saveProfileLevel(this.playerName, this.score, this.mode, this.difficulty);
            boolean rankingSaved = this.gameCanvas.saveRanking(this.playerName, this.score, this.mode, this.difficulty);

            if (rankingSaved) {
                this.state = 5;
                this.stateDirty = true;
                this.resultKind = 0;
            } else if (levelSaved) {
                this.state = 5;
                this.stateDirty = true;
                this.resultKind = 1;
            } else {
                this.state = 0;
                this.pendingAction = 0;
            }
        }
    }

    /**
     * Between-round screen. Phase 0 draws sprite 15 centred at (64, 64) once per full redraw and
     * waits for FIRE; phase 1 waits for readyToContinue when a fadeBuffer exists, paints the
     * current background and starts the next round through the state 2 setup.
     */
    private void drawIntro(Graphics graphics) {
        if (this.phase == 0) {
            if (this.needsRepaint) {
                int x = 64 - (Multrix.sprites[15].getWidth() >> 1);
                int y = 64 - (Multrix.sprites[15].getHeight() >> 1);
                graphics.drawImage(Multrix.sprites[15], x, y, 20);
                this.needsRepaint = false;
            }

            if (this.pendingAction == Multrix.KEY_FIRE) {
                this.phase = 1;
                this.pendingAction = 0;
            }
        } else {
            if (this.fadeBuffer != null && !this.readyToContinue) {
                return;
            }

            graphics.drawImage(Multrix.sprites[16 + this.levelIndex], 0, 0, 20);
            this.state = 2;
            this.stateDirty = true;
        }
    }

    /**
     * Reached through runLoop's repaint and serviceRepaints. A pending state change is applied
     * first, and pendingAction is cleared after it so the key that caused the change is not
     * handled again by the next screen.
     */
    public final void paint(Graphics graphics) {
        if (this.stateDirty) {
            this.stateDirty = false;
            updateState();
            this.pendingAction = 0;
        }

        if (this.state == 1) {
            drawBackground(graphics);
            return;
        }

        if (this.state == 3) {
            drawGameOver(graphics);
            return;
        }

        if (this.state == 4) {
            drawIntro(graphics);
            return;
        }

        if (this.state == 2) {
            drawGame(graphics);
            return;
        }

        if (this.state == 5) {
            drawMenu(graphics);
        }
    }

    /**
     * Blocks until state becomes 0, driving one paint per iteration; serviceRepaints makes the
     * paint finish before the frame is timed. The time left to frameDelay is slept, so a 12 ms
     * frame with a 50 ms delay sleeps 38 ms and slower frames do not sleep. Afterwards a set
     * gameOver leads to gameCanvas.endGame and anything else to resetToSplash.
     */
    public final void runLoop() {
        while (this.state != 0) {
            long startTime = System.currentTimeMillis();

            this.gameCanvas.repaint();
            this.gameCanvas.serviceRepaints();

            // A set midlet.pausa forces a full redraw on the next frame and is cleared here.
            if (this.midlet.pausa) {
                this.needsRepaint = true;
                this.midlet.pausa = false;
            }

            long endTime;

            if ((endTime = System.currentTimeMillis()) - startTime < this.frameDelay) {
                try {
                    System.gc();
                    Thread.sleep(this.frameDelay - (endTime - startTime));
                } catch (Exception ex) {
                }
            }
        }

        if (this.gameOver) {
            this.gameCanvas.endGame();
        } else {
            this.gameCanvas.resetToSplash();
        }
    }

    /**
     * Maps keys to actions. Back or '0' gives KEY_FIRE. UP or '2' gives KEY_UP (rotate). DOWN or
     * '8' gives KEY_DOWN. FIRE or '5' gives KEY_FIRE. LEFT or '4' gives KEY_LEFT. RIGHT or '6'
     * gives KEY_RIGHT. The back key is tested before getGameAction is called for the key.
     */
    public final void keyPressed(int key) throws Exception {
        if (key == this.gameCanvas.backKey || key == Canvas.KEY_NUM0) {
            this.pendingAction = Multrix.KEY_FIRE;
            return;
        }

        int gameAction;

        // gameAction is computed once here and reused by the tests below.
        if ((gameAction = this.gameCanvas.getGameAction(key)) == Canvas.UP || key == Canvas.KEY_NUM2) {
            this.pendingAction = Multrix.KEY_UP;
            return;
        }

        if (gameAction == Canvas.DOWN || key == Canvas.KEY_NUM8) {
            this.pendingAction = Multrix.KEY_DOWN;
            return;
        }

        if (gameAction == Canvas.FIRE || key == Canvas.KEY_NUM5) {
            this.pendingAction = Multrix.KEY_FIRE;
            return;
        }

        if (gameAction == Canvas.LEFT || key == Canvas.KEY_NUM4) {
            this.pendingAction = Multrix.KEY_LEFT;
            return;
        }

        if (gameAction == Canvas.RIGHT || key == Canvas.KEY_NUM6) {
            this.pendingAction = Multrix.KEY_RIGHT;
        }
    }
}
