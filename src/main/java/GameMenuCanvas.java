import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Menu canvas of the game. Its own thread repaints it every frame, and paint runs a state machine
 * on screenState: 65 splash, 1 main menu, 3 pause menu, 2 stats, 10 help, 11 about, 20 web
 * address, 30 profiles, 40 profile options, 41 and 51 confirmation, 50 mode, 52 level, 60 ranking,
 * 61 graph, 0 leave the menus.
 */
public final class GameMenuCanvas extends Canvas implements Runnable {

	// Key code used as "back"
	public int softKeyLeft = -7;

	public Multrix midlet;

	// Last action requested by the keys
	public int pendingAction;

	// Used to switch menus and submenus
	public byte screenState;
	/**
	 * 1 when choosing a profile to play, 2 when choosing one for stats, and 60 or 61 when the mode
	 * dialog leads to the ranking or the graph.
	 */
	public byte pendingMode;

	// Animation variables
	public byte splashPhase;

	/**
	 * Makes the next paint call enterState for screenState before drawing.
	 */
	public boolean needsRefresh;
	public boolean needsRedraw = true;

	// Used to walk through options
	public String[] menuItems;

	// Selected Menu option
	public int selectedIndex = 0;

	// Position and metrics variables for menu item drawing
	public int menuY;
	public int textHeight;
	public int lineHeight;
	public int boxWidth;
	public int boxHeight;
	/**
	 * 1 when the current menu holds a '@' pair.
	 */
	public int hasSubmenu;

	// Field for the internet address
	public String url;
	public boolean urlFailed = false;

	// Field for profile information
	public Vector profileNames;

	// Field for ranking table
	public Vector rankNames;
	public Vector rankScores;
	public Vector rankLevels;

	// Field for level statistics
	public Vector levelStats;

	// Variable for profile creation
	public boolean enteringName = false;

	public int listY;
	public int titleY;
	public int scrollOffset;

	// Pixel buffer for the dimmed background effect
	public int[] pixels = null;
	public boolean needsBackdrop = false;

	public int graphHeight;
	public int graphX;
	public int graphY;
	public int yLabelStep;
	public int xLabelStep;
	public int textX;
	public int textY;
	public int firstRowY;

	// PuzzleScreen
	public PuzzleScreen gameLevel = null;
	public int selectedMode = 0;
	/**
	 * State that the help, about, web and menu back actions return to.
	 */
	public byte returnState;
	public boolean cursorMoved;
	public boolean exitRequested = false;
	/**
	 * 1 while a PuzzleScreen receives paint and key events.
	 */
	public int gameRunning;
	public String profileName;
	public int modeIndex;
	public int optionIndex;

	// Bitmap Font for menu items representation
	public BitmapFont textRenderer;

	public long splashStartTime;

	// Position and metrics variables
	public int screenHeight;
	public String[] listItems;
	public int menuTopY = 27;
	public int scrollY = menuTopY;
	public int dialogWidth;
	public int dialogHeight;
	public int dialogX;
	public int dialogY;
	public int optionsY;
	public int headerY;
	public int optionX;
	public int optionWidth;
	private int lastSelected;
	public int blinkCounter;

	public int frameRate = 20;
	/**
	 * 50 ms per frame at 20 frames per second.
	 */
	public int frameDelay = 1000 / frameRate;

	public String playerName = "";
	public byte charIndex = 0;
	public byte lastKeyIndex = 0;
	public byte maxNameLength = 8;
	public long lastKeyTime = 0L;

	// Array of text for multitap
	public static final char[][] keyLetters = { { 'A', 'B', 'C' },
			{ 'D', 'E', 'F' }, { 'G', 'H', 'I' }, { 'J', 'K', 'L' },
			{ 'M', 'N', 'O' }, { 'P', 'Q', 'R', 'S' }, { 'T', 'U', 'V' },
			{ 'W', 'X', 'Y', 'Z' } };

	// Class constructor. Initializes menu elements and data, loads sprites,
	// begins the drawing and updating thread
	// and puts the canvas as the current displayable object
	public GameMenuCanvas(final Multrix midlet) {
		// Activate fullscreen so the canvas gains screen space
		setFullScreenMode(true);
		// Save the Multrix pointer
		this.midlet = midlet;

		// Initialize the class which creates a bitmapped font for rendering text
		textRenderer = new BitmapFont();

		// Establish text metrics
		textHeight = textRenderer.getLineHeight();
		lineHeight = textRenderer.charHeight;

		boxWidth = 188;
		boxHeight = 186;

		// Load sprites
		loadSprites();
		// Establish Array for auxiliary pixels
		try {
			// 240 x 320 ARGB buffer shared with PuzzleScreen. It stays null if the allocation
			// throws, and drawDialog then skips the dimmed backdrop.
			pixels = new int[320 * 240];
		} catch (Exception e) {
			pixels = null;
		}
		// Start drawing and updating thread
		startMenus();
	}

	// Auxiliary function called to know the height of the screen
	private void readScreenHeight() {
		screenHeight = getHeight();
	}

	/**
	 * Runs once, on the first splash frame, to choose the key code used as back. A key -6 named
	 * "SOFT" keeps the default -7. Otherwise each pair is tried: if the first code's name has
	 * "SOFT" and "1" and the second's has "SOFT", the second becomes back. getKeyName throws for
	 * codes the device lacks, hence the catch around each probe.
	 */
	private void detectSoftKeys() {
		try {
			if ((getKeyName(-6).toUpperCase()).indexOf("SOFT") >= 0)
				return;
		} catch (Exception e) {
		}
		try {
			if ((getKeyName(-7).toUpperCase()).indexOf("SOFT") >= 0
					&& getKeyName(-7).indexOf("1") >= 0
					&& (getKeyName(-6).toUpperCase()).indexOf("SOFT") >= 0) {
				softKeyLeft = -6;
				return;
			}
		} catch (Exception e) {
		}
		try {
			if ((getKeyName(-21).toUpperCase()).indexOf("SOFT") >= 0
					&& getKeyName(-21).indexOf("1") >= 0
					&& (getKeyName(-22).toUpperCase()).indexOf("SOFT") >= 0) {
				softKeyLeft = -22;
				return;
			}
		} catch (Exception e) {
		}
		try {
			if ((getKeyName(21).toUpperCase()).indexOf("SOFT") >= 0
					&& getKeyName(21).indexOf("1") >= 0
					&& (getKeyName(22).toUpperCase()).indexOf("SOFT") >= 0) {
				softKeyLeft = 22;
				return;
			}
		} catch (Exception e) {
		}
		try {
			if ((getKeyName(-1).toUpperCase()).indexOf("SOFT") >= 0
					&& getKeyName(-1).indexOf("1") >= 0
					&& (getKeyName(-4).toUpperCase()).indexOf("SOFT") >= 0) {
				softKeyLeft = -4;
				return;
			}
		} catch (Exception e) {
		}
		try {
			if ((getKeyName(-202).toUpperCase()).indexOf("SOFT") >= 0
					&& getKeyName(-202).indexOf("1") >= 0
					&& (getKeyName(-203).toUpperCase()).indexOf("SOFT") >= 0) {
				softKeyLeft = -203;
				return;
			}
		} catch (Exception e) {
		}
		// Fall back to scanning every key code for a second soft key
		for (int counter = -300; counter < 300; counter++) {
			try {
				// Later matches overwrite earlier ones, so the highest code in -300..299 whose
				// name has "SOFT" and "2" wins. With no match softKeyLeft keeps its value.
				if ((getKeyName(counter).toUpperCase()).indexOf("SOFT") >= 0) {
					getKeyName(counter).indexOf("1");
					if (getKeyName(counter).indexOf("2") >= 0)
						softKeyLeft = counter;
				}
			} catch (Exception e) {
			}
		}
	}

	// Loads the menu sprites. Stops at the first failure
	private static void loadSprites() {
		// Loads sprites 0 to 6 except 3. A failed createImage ends the loop and leaves the later
		// entries as they were.
		try {
			// Loop to load each image
			for (int count = 0; count < 7; count++) {
				if (count != Multrix.G_FONDO_RANKING) {
					Multrix.sprites[count] = Image
							.createImage(Multrix.spritesn[count]);
					// Wait until the image is usable
					while (true)
						try {
							// Spins until getWidth stops throwing.
							Multrix.sprites[count].getWidth();
							break;
						} catch (Exception e0) {
							// Exception ignored
						}
				}
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	// Auxiliary method to release loaded sprites array
	public static void freeSprites() {
		// Go through the entire images array
		for (int count = 0; count < 21; count++) {
			// If image not null then free sprite
			if (Multrix.sprites[count] != null)
				Multrix.sprites[count] = null;
		}
		// Call garbage collector to release memory
		System.gc();
	}

	public static void freeSprite(int index) {
		// If image not null then free sprite
		if (Multrix.sprites[index] != null) {
			Multrix.sprites[index] = null;
			System.gc();
		}
	}

	// Loading method and drawing/updating thread launching. The constructor
	// always launches this function to initiate data.
	private void startMenus() {
		// Restore the saved sound setting
		if (GameMenuCanvas.loadSoundSetting())
			Multrix.soundOn = 1;
		// Requests a screen change
		screenState = 65;

		// screenState must be set before the thread starts, because run() leaves its menu loop at
		// state 0, the default value.
		new Thread(this).start();

		// Draw this canvas
		midlet.display.setCurrent(this);
	}

	// Counts how many items will be shown, skipping the commands
	private int countVisibleItems() {
		int count = menuItems.length;
		hasSubmenu = 0;

		for (int i = 0; i < menuItems.length; i++) {
			// A '@' item and the item after it are alternatives, and exactly one of them is shown,
			// so each '@' removes one from the count. '&' items are never shown. Every item must
			// be non-empty for charAt(0).
			if (menuItems[i].charAt(0) == '@') {
				hasSubmenu = 1;
				count--;
				continue;
			}
			if (menuItems[i].charAt(0) == '&') {
				count--;
				continue;
			}
		}
		return count;
	}

	// Fills the listItems array with the items that must be displayed
	private void buildVisibleItems(int count) {
		listItems = new String[count];
		int outIndex = 0;

		for (int i = 0; i < menuItems.length; i++) {
			String item;

			item = menuItems[i];
			// '#' only marks an item; the prefix is stripped and the item is shown.
			if (item.charAt(0) == '#') {
				item = item.substring(1);
			} else if (item.charAt(0) == '&') {
				continue;
			} else if (item.charAt(0) == '@') {
				if (Multrix.soundOn != 0) {
					continue;
				} else {
					item = item.substring(1);
					i++;
				}
			}
			listItems[outIndex++] = item;
		}
	}

	// Establishes the new canvas
	private void enterState() {
		needsRedraw = true;
		// Turn song away
		midlet.stop_cancion();
		cursorMoved = false;

		// Principal Menu
		if (screenState == 1) {
			// Turn on the song
			midlet.play_cancion();
			returnState = 1;
			// Reset Menu selection
			if (selectedIndex != 1 || hasSubmenu != 1) {
				selectedIndex = 0;
			}
			// Establish main menu items
			menuItems = Multrix.T_MENU;
			int count = countVisibleItems();
			buildVisibleItems(count);
			// Centers count items of lineHeight with 6 px gaps, the spacing drawMenu uses, in the
			// box. Example: boxHeight 186, 5 items and lineHeight 12 give 93 - (60 + 24) / 2 = 51,
			// plus 22 gives 73.
			menuY = boxHeight / 2 - (count * lineHeight + 6 * (count - 1))
					/ 2;
			// Always displace a little
			menuY += 22;

			return;
		}
		// If the selected menu is the submain one
		if (screenState == 3) {
			// Turn on the song
			midlet.play_cancion();
			returnState = 3;
			// Reset selection of menu
			if (selectedIndex != 1 || hasSubmenu != 1) {
				selectedIndex = 0;
			}
			// Establish items of submenu
			menuItems = Multrix.T_SUBMENU;
			int count = countVisibleItems();
			buildVisibleItems(count);
			menuY = boxHeight / 2 - (count * lineHeight + 6 * (count - 1))
					/ 2;
			// Always displace a little.
			menuY += 22;

			return;
		}
		// Stats menu
		if (screenState == 2) {
			// Reset menu selection
			selectedIndex = 0;
			// Establish stats menu items
			menuItems = Multrix.T_STATS;
			// Sprite 3 is only used by the ranking and graph screens, which load it again.
			freeSprite(Multrix.G_FONDO_RANKING);
			int count = countVisibleItems();
			buildVisibleItems(count);
			menuY = boxHeight / 2 - (count * lineHeight + 8 * (count - 1))
					/ 2;
			// Always displace a little.
			menuY += 22;
			return;
		}
		// Message of About
		if (screenState == 11) {
			// Set new items of menu
			menuTopY = screenHeight / 2
					- (4 * lineHeight + 2 * 8 >> 1);
			menuItems = Multrix.T_OPTIONS_ABOUT;
			return;
		}
		// Message with help
		if (screenState == 10) {
			// Establish new items of menu
			menuTopY = 27;
			menuItems = Multrix.T_OPTIONS_HELP;
			return;
		}
		// Message with wap
		if (screenState == 20) {
			// Establish the address
			url = "WAP.PUBLISHER.EXAMPLE";
			// The request is tried once. After a failure urlFailed stays true, and later visits
			// only show the address. On success the menu loop ends and the application exits.
			if (!urlFailed) {
				try {
					midlet
							.platformRequest("http://"
									+ url.toLowerCase());
					midlet.stop_cancion();
					// Save the status of song
					saveSoundSetting((byte) Multrix.soundOn);
					// Leave the menu loop and exit
					screenState = 0;
					exitRequested = true;
					return;
				} catch (Exception e) {
					urlFailed = true;
				}
			}
			// Always displace a little.
			menuY = screenHeight / 2 - (2 * lineHeight + 8 >> 1);
			// drawMessage reads menuItems[4], so T_MENU needs at least five entries.
			menuItems = Multrix.T_MENU;
			return;
		}
		// Screen of profiles
		if (screenState == 30) {
			// Load all existing profiles
			loadProfiles();
			// In stats mode with no profiles there is nothing to choose, so this goes back to the
			// stats menu.
			if (pendingMode == 2 && profileNames.size() == 0) {
				screenState = 2;
				needsRefresh = true;
				return;
			}
			// Reset menu selection
			selectedIndex = 0;
			scrollOffset = 0;
			titleY = 27;
			listY = titleY + lineHeight;
			// Centers four profile rows in the space from listY down to 207.
			int availableSpace = 207 - listY;
			// Center the list in the remaining space
			int alignAdjust = availableSpace / 2
					- (4 * lineHeight + 5 * 8 >> 1);
			listY += alignAdjust;
			return;
		}
		// Profile's menu (play or delete)
		if (screenState == 40) {
			needsRedraw = true;
			// Dialog width is the first confirmation text plus 5 px padding on each side. The
			// dialog is centered in the 188 x 186 box whose top-left corner is at (26, 22).
			dialogWidth = textRenderer
					.getBaseWidth(Multrix.T_SINOERASE[0]) + 5 + 5;
			dialogHeight = 3 * lineHeight + 5 * 8 + lineHeight + 5
					+ 5;
			dialogX = 26 + (boxWidth >> 1) - (dialogWidth >> 1);
			dialogY = 22 + (boxHeight >> 1)
					- (dialogHeight >> 1);
			headerY = dialogY + 5;
			optionsY = headerY + lineHeight;
			int availableSpace = dialogY + dialogHeight - optionsY;
			int alignAdjust = availableSpace / 2
					- (3 * lineHeight + 3 * 8 >> 1);
			optionsY += alignAdjust;
			// Put the selected profile as title
			menuItems = Multrix.T_CUADROPERFIL;
			// This writes into the shared Multrix.T_CUADROPERFIL array itself, so its element 0
			// keeps the last profile name.
			menuItems[0] = profileName;
			selectedIndex = 0;
			// Set sizes of menu items
			optionWidth = textRenderer.getBaseWidth("SELECCIONAA") + 4;
			optionX = 240 / 2 - (optionWidth >> 1);
			return;
		}
		// Confirmation screen
		if (screenState == 41 || screenState == 51) {
			needsRedraw = true;
			dialogWidth = textRenderer
					.getBaseWidth(Multrix.T_SINOERASE[0]) + 5 + 5;
			dialogHeight = 3 * lineHeight + 5 * 8 + lineHeight + 5
					+ 5;
			dialogX = 26 + (boxWidth >> 1) - (dialogWidth >> 1);
			dialogY = 22 + (boxHeight >> 1)
					- (dialogHeight >> 1);
			headerY = dialogY + 5;
			optionsY = headerY + lineHeight;
			int availableSpace = dialogY + dialogHeight - optionsY;
			int alignAdjust = availableSpace / 2
					- (2 * lineHeight + 2 * 8 >> 1);
			optionsY += alignAdjust;
			menuItems = Multrix.T_SINOERASE;
			selectedIndex = 0;
			// Set sizes of menu items
			optionWidth = textRenderer.getBaseWidth("SELECCIONA") + 4;
			optionX = 240 / 2 - (optionWidth >> 1);
			return;
		}
		// Menu of game mode selection
		if (screenState == 50) {
			needsRedraw = true;
			// The dimmed backdrop is drawn only when arriving from the stats screens.
			if (pendingMode == 60 || pendingMode == 61)
				needsBackdrop = true;
			dialogWidth = textRenderer
					.getBaseWidth(Multrix.T_SINOERASE[0]) + 5 + 5;
			dialogHeight = 3 * lineHeight + 5 * 8 + lineHeight + 5
					+ 5;
			dialogX = 26 + (boxWidth >> 1) - (dialogWidth >> 1);
			dialogY = 22 + (boxHeight >> 1) - (dialogHeight >> 1);
			headerY = dialogY + 5;
			optionsY = headerY + lineHeight;
			int availableSpace = dialogY + dialogHeight - optionsY;
			int alignAdjust = availableSpace / 2 - (2 * lineHeight + 16 >> 1);
			optionsY += alignAdjust;
			menuItems = Multrix.T_GAMEMODE;
			selectedIndex = 0;
			// Set sizes of menu items
			optionWidth = textRenderer.getBaseWidth("SELECCIONA") + 4;
			optionX = 240 / 2 - (optionWidth >> 1);
			return;
		}
		// Selected level menu
		if (screenState == 52) {
			needsRedraw = true;
			dialogWidth = textRenderer
					.getBaseWidth(Multrix.T_SINOERASE[0]) + 5 + 5;
			dialogHeight = 3 * lineHeight + 5 * 8 + lineHeight + 5
					+ 5;
			dialogX = 26 + (boxWidth >> 1) - (dialogWidth >> 1);
			dialogY = 22 + (boxHeight >> 1) - (dialogHeight >> 1);
			headerY = dialogY + 5;
			optionsY = headerY + lineHeight;
			int availableSpace = dialogY + dialogHeight - optionsY;
			int alignAdjust = availableSpace / 2
					- (3 * lineHeight + 3 * 8 >> 1);
			optionsY += alignAdjust;
			menuItems = Multrix.T_LEVEL;
			selectedIndex = 0;
			// Set sizes of menu items
			optionWidth = textRenderer.getBaseWidth("SELECCIONA") + 4;
			optionX = 240 / 2 - (optionWidth >> 1);
			return;
		}
		// Chart from the stats
		if (screenState == 61) {

			loadLevelStats(profileName, selectedMode);
			int count;
			int index;

			// Initialize variables
			int availableSpace = 180 - lineHeight - 4;
			// Three quarters of the space, rounded up to a multiple of 8 so each of the 8 grid
			// steps is a whole number of pixels. Example: lineHeight 12 gives 164, then 123, then
			// 128 with 16 px steps.
			graphHeight = (availableSpace >> 2) * 3;
			while (graphHeight % 8 != 0)
				graphHeight++;
			try {
				// A failure to load the background is ignored here.
				Multrix.sprites[Multrix.G_FONDO_RANKING] = Image
						.createImage(Multrix.spritesn[Multrix.G_FONDO_RANKING]);
			} catch (Exception e) {
			}
			int maxX, maxY;
			// Find the highest stored value
			maxX = 8;
			index = 0;
			for (count = 0;; count++) {
				if (count >= (levelStats.size() >> 1))
					break;
				int value = ((Integer) levelStats.elementAt(index)).intValue();
				if (value > maxX)
					maxX = value;
				index += 2;
			}
			while (maxX % 7 != 0)
				maxX++;
			xLabelStep = maxX / 7;
			// Find the number of stored results
			maxY = 8;
			count = levelStats.size() >> 1;
			if (count > maxY)
				maxY = count;
			while (maxY % 8 != 0)
				maxY++;
			yLabelStep = maxY / 8;

			graphX = 240 / 2 - (graphHeight >> 1) + 5;
			graphY = 40 + (availableSpace >> 1) - (graphHeight >> 1) - 5;
			textY = 20 - (textHeight >> 1);
			textX = 240 / 2 - (textRenderer.getBaseWidth(profileName) >> 1);

			return;
		}
		// Ranking Screen
		if (screenState == 60) {
			// Load all scores
			loadRankings(selectedMode);
			// With no stored ranking for this mode, this goes back to mode selection.
			if (rankNames.isEmpty()) {
				// There are no records yet
				screenState = 50;
				needsRefresh = true;
				return;
			}
			// Enable image
			try {
				Multrix.sprites[Multrix.G_FONDO_RANKING] = Image
						.createImage(Multrix.spritesn[Multrix.G_FONDO_RANKING]);
			} catch (Exception e) {
			}
			// Organise ranking
			sortRankings(rankNames, rankScores, rankLevels);

			int availableSpace = 180 - lineHeight - 4;
			textY = 20 - (Multrix.sprites[Multrix.G_TEXTO_RANKING].getHeight() >> 1);
			textX = 240 / 2 - (Multrix.sprites[Multrix.G_TEXTO_RANKING].getWidth() >> 1);
			// Centers five rows below the 40 px header.
			firstRowY = availableSpace / 2
					- (5 * lineHeight >> 1) + 40;

			return;
		}
	}

	// Auxiliary function to draw the corner picture
	public final void drawCorner(final Graphics graphics) {
		// Draws sprite 6 in the bottom-right corner of the 240 px wide screen. screenHeight must
		// be read first.
		int x, y;

		// Calculate position on y axis
		y = screenHeight - Multrix.sprites[Multrix.G_FLECHA].getHeight();
		// Calculate position on axis x
		x = 240 - Multrix.sprites[Multrix.G_FLECHA].getWidth();
		// Draw the corner
		graphics.drawImage(Multrix.sprites[Multrix.G_FLECHA], x, y,
				Graphics.LEFT | Graphics.TOP);
	}

	private void drawGraph(final Graphics graphics) {
		int count, ra1, ra2, gridStep, originX, resultRange, tickX, tickY, valueRange, bottomY;

		if (needsRedraw) {
			needsRedraw = false;

			// Draw the background
			graphics.drawImage(Multrix.sprites[Multrix.G_FONDO_RANKING], 0, 0,
					Graphics.LEFT | Graphics.TOP);
			// Draw picture corner
			drawCorner(graphics);
			// Text white
			textRenderer.setColor(16777215);

			graphics.setColor(16777215);
			// Draw the name
			textRenderer.drawText(graphics, textX, textY, profileName);
			// Show label (always below)
			textRenderer.setColor(16777215);
			String s0 = Multrix.T_LEVEL[1];
			String s1 = Multrix.T_LEVEL[2];
			String s2 = Multrix.T_LEVEL[3];
			final int width1 = BitmapFont.getBaseWidth(s0);
			final int width2 = BitmapFont.getBaseWidth(s1);
			final int width3 = BitmapFont.getBaseWidth(s2);

			// Centers the three legend labels plus 27 px for their swatches and gaps.
			count = 240 / 2 - (width1 + width2 + width3 + 3 * 9 >> 1);

			textRenderer.drawPlainText(graphics, count, 220
					- lineHeight, s0);
			textRenderer.drawPlainText(graphics,
					count + width1 + 8, 220 - lineHeight, s1);
			textRenderer.drawPlainText(graphics,
					count + width1 + width2 + 2 * 8, 220 - lineHeight,
					s2);

			graphics.setColor(65280);
			graphics.fillRect(count + width1, 220 - 10, 7, 7);
			graphics.setColor(16777215);
			graphics.fillRect(count + width1 + 9 + width2,
					220 - 10, 7, 7);
			graphics.setColor(11602964);
			graphics.fillRect(count + width1 + 9 + width2
					+ 9 + width3, 220 - 10, 7, 7);

			// Draw axis X & Y
			graphics.setColor(16777215);
			graphics.drawRect(graphX, graphY, 0,
					graphHeight - 1);
			graphics.drawRect(graphX, graphY + graphHeight,
					graphHeight - 1, 0);
			count = 1;
			ra1 = 0;

			originX = graphX;
			tickY = graphY + graphHeight;
			tickX = graphX;
			bottomY = graphY + graphHeight;
			resultRange = yLabelStep * 8;
			valueRange = xLabelStep * 8;
			gridStep = graphHeight / 8;

			int previousX, previousY;
			previousX = 0;
			previousY = 0;
			// Draw the labels of graph
			for (int i = 0; i < 9; i++) {
				graphics.setColor(16777215);
				textRenderer.setColor(16777215);

				graphics.drawRect(tickX, graphY + graphHeight, 0, 5);
				textRenderer
						.drawPlainText(
								graphics,
								tickX
										- (BitmapFont.getBaseWidth("" + count) >> 1),
								graphY + graphHeight + 6, "" + count);

				graphics.drawRect(originX - 5, tickY, 4, 0);
				textRenderer
						.drawPlainText(graphics, originX
								- BitmapFont.getBaseWidth("" + ra1) - 5, tickY
								- (lineHeight >> 1), "" + ra1);

				count += yLabelStep;
				ra1 += xLabelStep;
				tickX += gridStep;
				tickY -= gridStep;
			}
			// Draw the graphic points
			count = 0;
			for (int i = 0; i < (levelStats.size() >> 1); i++) {
				// Draw the point
				ra1 = ((Integer) levelStats.elementAt(count)).intValue();
				ra2 = ((Integer) levelStats.elementAt(count + 1)).intValue();
				// Difficulty 0 is green, 1 is white, and anything else uses the third legend color.
				if (ra2 == 0)
					graphics.setColor(65280);
				else if (ra2 == 1)
					graphics.setColor(16777215);
				else
					graphics.setColor(11602964);
				// x grows with the result index over resultRange = yLabelStep * 8. y grows with the
				// score over valueRange = xLabelStep * 8, measured up from the axis. Each point is
				// a 7 x 7 square centered on its position.
				ra2 = graphHeight * i / resultRange;
				ra1 = graphHeight * ra1 / valueRange;
				ra2 = ra2 + originX;
				ra1 = bottomY - ra1;

				graphics.fillRect(ra2 - 3, ra1 - 3, 7, 7);
				if (i != 0) {
					graphics.setColor(16777215);
					// Draw the line that joins it with the previous point
					graphics.drawLine(previousX, previousY, ra2, ra1);
				}
				previousX = ra2;
				previousY = ra1;
				count += 2;

			}
		}

		// Select key (return to stats menu)
		if (pendingAction == Multrix.KEY_FIRE) {
			screenState = 2;
			needsRefresh = true;

		}
		// Esc (return to game mode selection)
		else if (pendingAction == Multrix.KEY_SOFT) {
			screenState = 50;
			needsRefresh = true;
		}

	}

	private void drawRankingList(final Graphics graphics) {
		int count, score, rowY, difficulty, scorex;

		if (needsRedraw) {
			needsRedraw = false;

			// Draw background
			graphics.drawImage(Multrix.sprites[Multrix.G_FONDO_RANKING], 0, 0,
					Graphics.LEFT | Graphics.TOP);
			// Draw corner
			drawCorner(graphics);

			// Text color
			textRenderer.setColor(16777215);
			// Draw labels (always below)
			String s0 = Multrix.T_LEVEL[1];
			String s1 = Multrix.T_LEVEL[2];
			String s2 = Multrix.T_LEVEL[3];
			final int width1 = BitmapFont.getBaseWidth(s0);
			final int width2 = BitmapFont.getBaseWidth(s1);
			final int width3 = BitmapFont.getBaseWidth(s2);

			count = 240 / 2 - (width1 + width2 + width3 + 3 * 9 >> 1);

			textRenderer.drawPlainText(graphics, count, 220
					- lineHeight, s0);
			textRenderer.drawPlainText(graphics,
					count + width1 + 8, 220 - lineHeight, s1);
			textRenderer.drawPlainText(graphics,
					count + width1 + width2 + 2 * 8, 220 - lineHeight,
					s2);

			graphics.setColor(65280);
			graphics.fillRect(count + width1, 220 - 10, 7, 7);
			graphics.setColor(16777215);
			graphics
					.fillRect(count + width1 + 9 + width2, 220 - 10, 7, 7);
			graphics.setColor(11602964);
			graphics.fillRect(count + width1 + 9 + width2
					+ 9 + width3, 220 - 10, 7, 7);

			// Draw top ranking title
			graphics.setColor(16777215);
			graphics.drawImage(Multrix.sprites[Multrix.G_TEXTO_RANKING], textX,
					textY, Graphics.LEFT | Graphics.TOP);

			// The score column starts after room for eight name letters and is centered in the
			// rest for a four-digit score.
			scorex = 40 + textRenderer.getTextWidth("AAAAAAAA");
			scorex += (240 - scorex >> 1)
					- (textRenderer.getTextWidth("2222") >> 1);

			rowY = firstRowY;

			for (int i = 0; i < rankNames.size(); i++) {
				final String name = (String) rankNames
						.elementAt(i);
				score = ((Integer) rankScores.elementAt(i)).intValue();
				difficulty = ((Integer) rankLevels.elementAt(i)).intValue();

				if (difficulty == 0)
					graphics.setColor(65280);
				else if (difficulty == 1)
					graphics.setColor(16777215);
				else
					graphics.setColor(11602964);

				graphics.fillRect(32, rowY, 7, 7);

				// Draw name and score
				textRenderer.setColor(16777215);
				textRenderer.drawBoldText(graphics, 40, rowY,
						name);
				textRenderer.drawBoldText(graphics, scorex, rowY, ""
						+ score);

				rowY += lineHeight;

				// Shows at most five rows.
				if (i == 4)
					break;
			}
		}

		if (pendingAction == Multrix.KEY_FIRE) {
			screenState = 2;
			needsRefresh = true;

		}				// Esc
		else if (pendingAction == Multrix.KEY_SOFT) {
			screenState = 50;
			needsRefresh = true;
		}
	}

	// Draws a darkened copy of the background
	private void drawDimmedBackground(final Graphics graphics) {
		int red, green, blue, cont;

		// Sprite 2 must cover at least 240 x 320 pixels, or getRGB throws. pixels holds exactly
		// 240 * 320 = 76800 values.
		Multrix.sprites[Multrix.G_FONDO_MENU].getRGB(pixels, 0, 240, 0, 0, 240,
				320);
		for (cont = 0; cont < 76800; cont++) {
			red = pixels[cont] >> 16 & 0xff;
			green = pixels[cont] >> 8 & 0xff;
			blue = pixels[cont] & 0xff;
			// Each channel drops by 60 and stops at 0, and alpha is forced opaque. Example:
			// 0x80A030 becomes 0xFF446400.
			red -= 60;
			if (red < 0)
				red = 0;
			green -= 60;
			if (green < 0)
				green = 0;
			blue -= 60;
			if (blue < 0)
				blue = 0;
			pixels[cont] = 0xff000000 | (red & 0xff) << 16
					| (green & 0xff) << 8 | blue;
		}
		graphics.drawRGB(pixels, 0, 240, 0, 0, 240, 320,
				false);
	}

	// Draws the current screen
	public final void paint(final Graphics graphics) {
		// Puzzle running
		if (gameRunning == 1) {
			gameLevel.paint(graphics);
			return;
		}
		// Check if screen change is required
		if (needsRefresh) {
			// Add new menu screen
			enterState();
			// Reset flag
			needsRefresh = false;
			// Clears the key pressed on the previous screen so it does not act on the new one.
			pendingAction = 0;
		}
		// Intro screen
		if (screenState == 65) {
			// If the screen is loading
			if (splashPhase == 0) {
				// Detect the soft keys
				detectSoftKeys();
				// Read the screen height
				readScreenHeight();
				// Draw the first splash image
				graphics.drawImage(Multrix.sprites[Multrix.G_KITMAKER], 0, 0,
						Graphics.LEFT | Graphics.TOP);
				// The screen is already loaded and now starts the first delay
				splashPhase = 1;
				splashStartTime = System.currentTimeMillis();

				return;
			}
			// Wait 3 seconds before the second image
			else if (splashPhase == 1) {
				long actualTime = System.currentTimeMillis();
				// Each splash image stays at least 3 seconds.
				if (actualTime - splashStartTime >= 3 * 1000) {
					splashPhase = 2;
					graphics.drawImage(Multrix.sprites[Multrix.G_CARATULA], 0, 0,
							Graphics.LEFT | Graphics.TOP);
					splashStartTime = actualTime;
				}
				return;
			} else {
				long actualTime = System.currentTimeMillis();
				if (actualTime - splashStartTime >= 3 * 1000) {
					// State 66 is handled in run(), which frees sprites 0 and 1 and opens the main
					// menu.
					screenState = 66;
				}
				return;
			}
		}

		// Background shown when coming back from a game
		if (screenState == 67) {
			graphics.drawImage(Multrix.sprites[Multrix.G_FONDO_MENU], 0, 0,
					Graphics.LEFT | Graphics.TOP);
		} else if (screenState >= 1 && screenState <= 3) {
			drawMenu(graphics);
		} else if (screenState == 11) {
			drawTextMenu(graphics);
		} else if (screenState == 10) {
			drawScrollingText(graphics);
		} else if (screenState == 20) {
			drawMessage(graphics);
		} else if (screenState == 30) {
			drawProfileScreen(graphics);
		} else if (screenState >= 40 && screenState <= 52) {
			drawDialog(graphics);
		} else if (screenState == 61) {
			drawGraph(graphics);
		} else if (screenState == 60) {
			drawRankingList(graphics);
		}
	}

	// Message
	private void drawMessage(final Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, screenHeight);
		drawCorner(graphics);
		int y, x0, x1;

		y = menuY;
		// Calculate where to draw
		x0 = 240 / 2
				- (BitmapFont.getBaseWidth(menuItems[4]) >> 1);
		x1 = 240 / 2 - (textRenderer.getTextWidth(url) >> 1);

		// Text in white
		textRenderer.setColor(16777215);

		textRenderer.drawPlainText(graphics, x0, y,
				menuItems[4]);
		y += lineHeight;
		y += 8;

		graphics.setColor(16777215);
		textRenderer.drawBoldText(graphics, x1, y, url);

		if (pendingAction == Multrix.KEY_FIRE || pendingAction == Multrix.KEY_SOFT) {
			screenState = returnState;
			needsRefresh = true;
		}
	}

	// Text menu
	private void drawTextMenu(final Graphics graphics) {
		// If a full-screen redraw is requested
		if (needsRedraw) {
			// Reset screen
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, screenHeight);
			// Draw the corner
			this.drawCorner(graphics);
			// Set the text color
			textRenderer.setColor(16777215);
			// Draw the texts
			int y = menuTopY;
			// First item
			textRenderer.drawPlainText(graphics, 240 / 2
					- (BitmapFont.getBaseWidth(menuItems[0]) >> 1), y,
					menuItems[0]);
			y += lineHeight + 8;
			// Second item
			textRenderer.drawPlainText(graphics, 240 / 2
					- (BitmapFont.getBaseWidth(menuItems[1]) >> 1), y,
					menuItems[1]);
			y += lineHeight + 8;
			// Third item
			textRenderer.drawPlainText(graphics, 240 / 2
					- (BitmapFont.getBaseWidth(menuItems[2]) >> 1), y,
					menuItems[2]);
			y += lineHeight + 8;
			// Fourth item
			textRenderer.drawPlainText(graphics, 240 / 2
					- (BitmapFont.getBaseWidth(menuItems[3]) >> 1), y,
					menuItems[3]);

			needsRedraw = false;
		}
		if (pendingAction == Multrix.KEY_FIRE || pendingAction == Multrix.KEY_SOFT) {
			needsRefresh = true;
			screenState = returnState;
		}
	}

	private void drawScrollingText(final Graphics graphics) {
		// The first time you have to draw the whole buffer
		if (needsRedraw) {
			graphics.clipRect(26, 22, boxWidth, boxHeight);
			// Draw a black background
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, screenHeight);
			// Draw the frame
			graphics.setColor(11602964);

			graphics
					.drawRoundRect(26, 22, boxWidth - 1, boxHeight - 1, 10, 10);
			// Draw the corner
			this.drawCorner(graphics);
			// Draw the text
			scrollY = menuTopY;
			for (int i = 0; i < menuItems.length; i++) {
				// Lines are 25 px apart and drawn only when a 13 px line fits between 0 and 207.
				// The loop stops at the first line below that, leaving scrollY there.
				if (scrollY >= 0 && scrollY + 13 <= 207) {
					// Lines after a blank line are highlighted
					if (i == 0 || menuItems[i - 1].compareTo(" ") == 0)
						textRenderer.setColor(11602964);
					else
						textRenderer.setColor(16777215);
					// Display centered
					int x = 240 / 2
							- (BitmapFont.getBaseWidth(menuItems[i]) >> 1);
					textRenderer.drawPlainText(graphics, x, scrollY,
							menuItems[i]);
				} else if (scrollY + 13 > 207)
					break;
				scrollY += 25;
			}
			needsRedraw = false;
		}
		// Down
		if (pendingAction == Multrix.KEY_DOWN) {
			// Scrolls down only while text remains below the visible area, and up only until the
			// first line is back at 27.
			if (scrollY > 207 - lineHeight - 20) {
				menuTopY -= 25;
				needsRedraw = true;
			}
			pendingAction = 0;
			return;
		}
		// Up
		if (pendingAction == Multrix.KEY_UP) {
			if (menuTopY < 27) {
				menuTopY += 25;
				needsRedraw = true;
			}
			pendingAction = 0;
			return;
		}
		// Select or Esc
		if (pendingAction == Multrix.KEY_FIRE || pendingAction == Multrix.KEY_SOFT) {
			needsRefresh = true;
			screenState = returnState;
		}
	}

	// Manage the selected option
	private void handleAction() {

		// Every choice re-enters a state on the next paint, even when the state stays the same;
		// toggling sound relies on this to rebuild the list.
		needsRefresh = true;

		// Main screen
		if (screenState == 1) {
			// Change index in the case of hidden menu
			int selectedItem = selectedIndex;
			// Without a '@' pair the visible list has no sound entry, so visible indices from 1 up
			// are shifted by one to keep the action numbers below. Action 1 then cannot be
			// reached.
			if (hasSubmenu == 0 && selectedIndex >= 1)
				selectedItem++;
			if (selectedItem == 0) {
				screenState = 30;
				pendingMode = 1;
			} else if (selectedItem == 1) {
				Multrix.soundOn = (Multrix.soundOn + 1)
						% 2;
				// Refresh menu background
				screenState = 1;
			} else if (selectedItem == 2) {
				// Opens a screen with the help
				screenState = 10;
			} else if (selectedItem == 3) {
				// Opens a screen with the web page
				screenState = 20;
			} else if (selectedItem == 4) {
				// Opens a screen with the credits
				screenState = 11;
			} else if (selectedItem == 5) {
				// Opens a screen with the statistics
				screenState = 2;
			} else if (selectedItem == 6) {
				// Opens a screen with exit
				screenState = 51;
				needsRefresh = true;
			}
			return;

		}
		// If the selected item is in the submain menu
		if (screenState == 3) {
			// Change index in case of hidden menu
			int selectedItem = selectedIndex;
			if (hasSubmenu == 0 && selectedIndex >= 1)
				selectedItem++;
			if (selectedItem == 0) {
				midlet.stop_cancion();
				// State 0 ends the menu loop, and run() then resumes the held game.
				screenState = 0;
			} else if (selectedItem == 1) {
				Multrix.soundOn = (Multrix.soundOn + 1)
						% 2;
				// Refresh background
				screenState = 3;
			} else if (selectedItem == 2) {
				// Opens a screen with the help
				screenState = 10;
			} else if (selectedItem == 3) {
				// Opens a screen with the web page
				screenState = 20;
			} else if (selectedItem == 4) {
				// Opens a screen with the credits
				screenState = 11;
			} else if (selectedItem == 5) {
				// Opens a screen with the statistics
				screenState = 2;
			} else if (selectedItem == 6) {
				// Opens a screen with exit
				screenState = 41;
				needsRefresh = true;
			}
			return;

		}
		if (screenState == 2) {
			// You have selected the statistics option
			if (selectedIndex == 0) {
				// While a game is held, its profile is used directly and profile selection is
				// skipped.
				if (gameLevel != null) {
					screenState = 50;
					pendingMode = 61;
					needsRefresh = true;
					return;
				}
				screenState = 30;
				pendingMode = 2;
				needsRefresh = true;
				return;

			} else if (selectedIndex == 1) {
				// You have chosen ranking
				screenState = 50;
				pendingMode = 60;
				needsRefresh = true;
				return;
			}
			return;
		}
		// Chosen on the profile options screen
		else if (screenState == 40) {
			// Play with the profile
			if (selectedIndex == 0) {
				screenState = 50;
				needsRefresh = true;
				// Delete the profile
			} else if (selectedIndex == 1) {
				screenState = 41;
				needsRefresh = true;
			}
			// Shifts to select profile screen again
			else if (selectedIndex == 2) {
				screenState = 30;
				needsRefresh = true;
			}
			return;
		}
		// Confirmation of exit or profile deletion
		else if (screenState == 41 || screenState == 51) {
			if (selectedIndex == 0) {
				// Screen 41 serves both profile deletion (from 40) and leaving the pause menu.
				// With a game held, option 0 returns to the pause menu and option 1 abandons the
				// game, on either screen.
				if (gameLevel == null) {
					// Return to the screen this one was called from
					if (screenState == 51) {
						screenState = 1;
					} else {
						screenState = 40;
					}
					needsRefresh = true;
				} else {
					screenState = 3;
					needsRefresh = true;
				}
			} else if (selectedIndex == 1) {
				if (gameLevel == null) {
					if (screenState == 51) {
						midlet.stop_cancion();
						saveSoundSetting((byte) Multrix.soundOn);
						// Finish the game
						exitRequested = true;
						screenState = 0;
					} else {
						deleteProfile(profileName);
						// Return to the profile selection screen
						screenState = 30;
						needsRefresh = true;
					}
				}
				// Abandon the running game
				else {
					gameLevel.releaseBoard();
					gameLevel = null;
					System.gc();
					screenState = 1;
					needsRefresh = true;
					selectedIndex = 0;

				}
			}
			return;
		}
		// Game mode selection, to play or to check statistics
		else if (screenState == 50) {
			// In stats modes the chosen entry is the mode to show. Otherwise it is the mode to play,
			// and the level dialog comes next.
			if (pendingMode == 61 || pendingMode == 60) {
				selectedMode = selectedIndex;
				screenState = pendingMode;
				needsRefresh = true;

			} else {
				// Ask on the level
				modeIndex = selectedIndex;
				screenState = 52;
				needsRefresh = true;
			}
			return;
		}
		// Level selection for the game
		else if (screenState == 52) {
			optionIndex = selectedIndex;
			// State 0 makes run() start a new PuzzleScreen with modeIndex and optionIndex.
			screenState = 0;
			needsRefresh = true;
		}
	}

	// Management of the menu for the input of the player's name when creating
	// the profile
	private void handleNameInput() {
		// alpha indexes keyLetters, mapping key 2 to 0 up to key 9 to 7.
		int alpha = -1;
		// Multitap decoding
		if (pendingAction == Multrix.KEY_2)
			alpha = 0;
		else if (pendingAction == Multrix.KEY_3)
			alpha = 1;
		else if (pendingAction == Multrix.KEY_4)
			alpha = 2;
		else if (pendingAction == Multrix.KEY_5)
			alpha = 3;
		else if (pendingAction == Multrix.KEY_6)
			alpha = 4;
		else if (pendingAction == Multrix.KEY_7)
			alpha = 5;
		else if (pendingAction == Multrix.KEY_8)
			alpha = 6;
		else if (pendingAction == Multrix.KEY_9)
			alpha = 7;
		else if (pendingAction == Multrix.KEY_0 || pendingAction == Multrix.KEY_LEFT) {
			// Key 0 and Left both erase one letter.
			if (playerName.length() != 0)
				// Erase the last character
				playerName = playerName
						.substring(0, playerName.length() - 1);
			// The next letter key starts a new letter instead of cycling the erased one
			lastKeyIndex = -1;
			pendingAction = 0;
		}
		// A letter key has been consumed
		if (alpha != -1)
			pendingAction = 0;
		// Add keyword
		if (alpha != -1) {
			// Add the character in keyLetters
			long actualTime = System.currentTimeMillis();
			// Multitap: the same key pressed again within 1000 ms cycles the last letter instead
			// of adding one. Example: key 2 three times quickly gives "C", and a fourth press
			// gives "A". Keys 7 and 9 cycle through four letters.
			long elapsed = actualTime - lastKeyTime;
			if (lastKeyIndex == alpha) {
				if (elapsed < 1000) {
					alpha = keyLetters[alpha].length;
					charIndex = (byte) ((charIndex + 1) % alpha);
					playerName = playerName.substring(0, playerName
							.length() - 1)
							+ keyLetters[lastKeyIndex][charIndex];
				} else {
					// When the name already has maxNameLength letters, a new letter replaces the
					// last one instead of lengthening the name.
					if (playerName.length() == maxNameLength)
						playerName = playerName.substring(0,
								playerName.length() - 1);
					charIndex = 0;
					lastKeyIndex = (byte) alpha;
					playerName = playerName
							+ keyLetters[lastKeyIndex][charIndex];
				}
			} else {
				if (playerName.length() == maxNameLength)
					playerName = playerName.substring(0, playerName
							.length() - 1);
				charIndex = 0;
				lastKeyIndex = (byte) alpha;
				playerName = playerName
						+ keyLetters[lastKeyIndex][charIndex];
			}
			lastKeyTime = actualTime;
		}
	}

	// Draws a dialog with selectable options
	private void drawDialog(final Graphics graphics) {
		if (needsRedraw) {

			// Draw transparent background
			if (pixels != null && needsBackdrop) {
				drawDimmedBackground(graphics);
				needsBackdrop = false;
			}
			// Draw box adding a shadow
			graphics.setColor(10066329);
			graphics.fillRect(this.dialogX + 2, this.dialogY + 2,
					this.dialogWidth + 2, this.dialogHeight + 2);
			graphics.setColor(15515154);
			graphics.fillRect(this.dialogX, this.dialogY, this.dialogWidth,
					this.dialogHeight);
			graphics.setColor(16777215);
			graphics.drawRect(this.dialogX + 2, this.dialogY + 2,
					this.dialogWidth - 4, this.dialogHeight - 4);
			// Draw the title
			int x = 240 / 2
					- (BitmapFont.getBaseWidth(menuItems[0]) >> 1);
			textRenderer.setColor(11602964);

			textRenderer.drawPlainText(graphics, x, this.headerY,
					menuItems[0]);

			// Draw the options
			int optionY = this.optionsY;

			// Element 0 is the title and options start at element 1. selectedIndex counts options
			// from 0, so it ranges from 0 to length - 2.
			for (int i = 1; i < menuItems.length; i++) {
				// Draw the frame of the option
				graphics.setColor(0);
				graphics.drawRect(optionX - 1, optionY - 1,
						optionWidth + 1, lineHeight + 2 + 1);
				// The selected option gets black top and left edges on a filled box, and the
				// others get black right and bottom edges, giving pressed and raised frames.
				if (i - 1 == this.selectedIndex) {
					graphics.setColor(0);
					graphics.drawRect(optionX - 1, optionY - 1,
							optionWidth + 1, 0);
					graphics.drawRect(optionX - 1, optionY - 1,
							0, lineHeight + 2 + 1);
					graphics.setColor(16777215);
					graphics.fillRect(optionX, optionY, optionWidth,
							lineHeight + 2);
					textRenderer.setColor(0);
				} else {
					graphics.setColor(0);
					graphics.drawRect(optionX - 1 + optionWidth + 1,
							optionY - 1, 0, lineHeight + 2 + 1);
					graphics.drawRect(optionX - 1, optionY - 1
							+ lineHeight + 2 + 1, optionWidth + 1, 0);
					textRenderer.setColor(16777215);
				}

				// Draw the text
				x = 240 / 2
						- (BitmapFont.getBaseWidth(menuItems[i]) >> 1);
				textRenderer.drawPlainText(graphics, x, optionY + 1,
						menuItems[i]);

				// Advance to the next option
				optionY += lineHeight;
				// Options are lineHeight + 8 apart, the spacing enterState used to center them.
				optionY += 8;
			}

			needsRedraw = false;
			// On confirmation screens the corner sprite is covered with the matching 10 x 10 part
			// of the background instead.
			if (screenState != 41 && screenState != 51)
				// Draw the corner
				drawCorner(graphics);
			else {
				// Cover the corner with the background
				graphics.clipRect(230, screenHeight - 10, 10,
						10);
				graphics.drawImage(Multrix.sprites[Multrix.G_FONDO_MENU], 0, 0,
						Graphics.LEFT | Graphics.TOP);
			}
		}

		// Down
		if (pendingAction == Multrix.KEY_DOWN) {
			selectedIndex++;
			// Wraps through the options only, never onto the title.
			selectedIndex %= (menuItems.length - 1);
			pendingAction = 0;
			needsRedraw = true;
			return;
		}// Up
		if (pendingAction == Multrix.KEY_UP) {
			selectedIndex--;
			// Check if limit is exceeded
			if (selectedIndex < 0)
				selectedIndex = menuItems.length - 2;
			pendingAction = 0;
			needsRedraw = true;
			return;

		}// Select
		if (pendingAction == Multrix.KEY_FIRE) {
			handleAction();
			return;

		}// Esc
		if (pendingAction == Multrix.KEY_SOFT) {
			// Back from the mode or profile dialog depends on how it was reached: stats by profile
			// (61), ranking (60) or profile selection.
			if (screenState == 40 || screenState == 50) {
				if (pendingMode == 61) {
					if (gameLevel == null) {
						screenState = 30;
						pendingMode = 2;
					} else
						screenState = 2;
				} else if (pendingMode == 60)
					screenState = 2;
				else
					screenState = 30;
				needsRefresh = true;
			} else if (screenState == 52) {
				screenState = 50;
				needsRefresh = true;
			}
			pendingAction = 0;
		}
	}

	// Draw the options menu associated with actual status and detect actions
	// taken by the user
	private void drawMenu(final Graphics graphics) {
		// Draw the corner
		drawCorner(graphics);
		// If you want a total redraw
		if (needsRedraw) {
			// Draw background
			graphics.drawImage(Multrix.sprites[Multrix.G_FONDO_MENU], 0, 0,
					Graphics.LEFT | Graphics.TOP);
			needsRedraw = false;
			int y = menuY;
			for (int i = 0; i < listItems.length; i++) {
				// Calculate the text X location
				final String item = listItems[i];
				// Items are centered 5 px right of the screen middle.
				int x = 240 / 2
						- (BitmapFont.getBaseWidth(item) >> 1) + 5;
				if (selectedIndex == i) {
					graphics.setColor(11602964);
					graphics.fillRoundRect(x - 2, y - 2, BitmapFont
							.getBaseWidth(item)
							+ 4, textRenderer.charHeight + 4, 10, 10);
					textRenderer.setColor(16777215);
					graphics.drawRoundRect(x - 4, y - 2, BitmapFont
							.getBaseWidth(item)
							+ 7, textRenderer.charHeight + 4, 10, 10);
					textRenderer.drawPlainText(graphics, x, y, item);
				} else {
					graphics.setColor(11321530);
					graphics.fillRoundRect(x - 2, y - 2, BitmapFont
							.getBaseWidth(item)
							+ 4, textRenderer.charHeight + 4, 10, 10);
					textRenderer.setColor(0);
					graphics.drawRoundRect(x - 4, y - 2, BitmapFont
							.getBaseWidth(item)
							+ 7, textRenderer.charHeight + 4, 10, 10);
					textRenderer.drawPlainText(graphics, x, y, item);
				}
				y += lineHeight;

				// Advance y value
				y += 6;

			}
			// lastSelected must match the drawn highlight so the next move repaints the right
			// item.
			lastSelected = selectedIndex;
		}

		// Selection changes
		if (cursorMoved) {
			cursorMoved = false;
			// Redraw the previous selection as unselected
			String item = listItems[lastSelected];
			// Only the old and new items are repainted. y must use the same lineHeight + 6 spacing
			// as the full redraw above.
			int y = menuY + lineHeight * lastSelected
					+ 6 * lastSelected;
			int x = 240 / 2
					- (BitmapFont.getBaseWidth(item) >> 1) + 5;
			graphics.setColor(11321530);
			graphics.fillRoundRect(x - 2, y - 2, BitmapFont
					.getBaseWidth(item)
					+ 4, textRenderer.charHeight + 4, 10, 10);
			textRenderer.setColor(0);
			graphics.drawRoundRect(x - 4, y - 2, BitmapFont
					.getBaseWidth(item)
					+ 7, textRenderer.charHeight + 4, 10, 10);
			textRenderer.drawPlainText(graphics, x, y, item);
			// Now draw the current selection
			item = listItems[selectedIndex];
			y = menuY + lineHeight * selectedIndex
					+ 6 * selectedIndex;
			x = 240 / 2 - (BitmapFont.getBaseWidth(item) >> 1) + 5;
			graphics.setColor(11602964);
			graphics.fillRoundRect(x - 2, y - 2, BitmapFont
					.getBaseWidth(item)
					+ 4, textRenderer.charHeight + 4, 10, 10);
			textRenderer.setColor(16777215);
			graphics.drawRoundRect(x - 4, y - 2, BitmapFont
					.getBaseWidth(item)
					+ 7, textRenderer.charHeight + 4, 10, 10);
			textRenderer.drawPlainText(graphics, x, y, item);
			lastSelected = selectedIndex;
		}
		// Down
		if (pendingAction == Multrix.KEY_DOWN) {
			selectedIndex++;
			selectedIndex %= listItems.length;
			pendingAction = 0;
			cursorMoved = true;
			return;

		}// Up
		if (pendingAction == Multrix.KEY_UP) {
			selectedIndex--;
			if (selectedIndex < 0)
				selectedIndex = listItems.length - 1;
			pendingAction = 0;
			cursorMoved = true;
			return;

		}
		// Select
		if (pendingAction == Multrix.KEY_FIRE) {
			pendingAction = 0;
			handleAction();
			return;
		}

		if (pendingAction == Multrix.KEY_SOFT) {
			// From the main or pause menu ask for exit confirmation
			if (screenState == 1 || screenState == 3) {
				screenState = 51;
				needsRefresh = true;
				// Reset the selected index
				selectedIndex = 0;
				return;
			}
			// Return to the previous menu
			screenState = returnState;
			needsRefresh = true;
			// Reset the selected index
			selectedIndex = 0;
			return;

		}
	}

	// Releases the finished game and returns to the menus
	public final void endGame() {
		// Frees all sprites and reloads the menu ones. State 67 shows the background, and with
		// gameLevel null run() then opens the main menu.
		gameLevel.releaseBoard();
		// Free memory of sprites
		freeSprites();
		// Load general sprites
		loadSprites();
		gameLevel = null;
		System.gc();
		screenState = 67;
		gameRunning = 0;
		selectedIndex = 0;
		needsRefresh = true;
	}

	// Reloads graphics and returns to the menus
	public final void reload() {
		// Free memory of sprites
		freeSprites();
		// Load general sprites
		loadSprites();
		// Like endGame but keeps gameLevel, so run() opens the pause menu while a game is held.
		screenState = 67;
		gameRunning = 0;
		selectedIndex = 0;
		needsRefresh = true;
	}

	// Function used to save the sound setting
	private static void saveSoundSetting(final byte value) {
		RecordStore rs = null;
		RecordEnumeration re = null;

		// Create an array in which we have the information in bytes
		byte[] b = new byte[1];
		// Data record
		b[0] = value;
		try {
			// Open record store. In case it doesn't exist, create it
			rs = RecordStore.openRecordStore("sonido", true);
			// Check if there is something to delete
			if (rs.getNumRecords() > 0) {
				re = rs.enumerateRecords(null, null, false);
				rs.deleteRecord(re.nextRecordId());
			}
			rs.addRecord(b, 0, b.length);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		if (re != null)
			re.destroy();
		re = null;
		// Call garbage collector
		System.gc();
	}

	// Method used to load the sound setting
	private static boolean loadSoundSetting() {
		// Returns true only if the first record's first byte is 1. An empty store or any error
		// gives false.
		RecordStore rs = null;
		RecordEnumeration re = null;
		boolean b = false;

		try {
			// Open register store and verify that it exists
			rs = RecordStore.openRecordStore("sonido", true);
			if (rs.getNumRecords() != 0) {
				// Gather the registry only if it exists
				re = rs.enumerateRecords(null, null, false);
				// Recover returned registration
				byte[] dat = null;
				dat = re.nextRecord();

				// Determine if song is on
				if (dat[0] == 1)
					b = true;
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		// Release resources used
		if (re != null)
			re.destroy();
		re = null;
		// Call garbage collector
		System.gc();
		return b;

	}

	// Loads the profile names
	private void loadProfiles() {
		// Rebuilds profileNames from the "profiles" store, reading only the leading UTF name of
		// each record. On an error the list holds what was read up to that point.
		if (profileNames != null)
			profileNames.removeAllElements();
		profileNames = null;
		System.gc();

		RecordStore rs = null;
		RecordEnumeration re = null;
		DataInputStream dis = null;
		ByteArrayInputStream bais = null;
		profileNames = new Vector();

		// Open record store. In case it does not exist, create it
		try {
			// Open or create the store
			rs = RecordStore.openRecordStore("profiles", true);
			// Obtain the number of records in the store
			int numReg = rs.getNumRecords();
			// Enumerate the records
			re = rs.enumerateRecords(null, null, false);
			// While there are records
			while (numReg > 0) {
				byte[] dat = null;
				String aux = "";
				int recordId;
				try {
					// Obtain next record ID
					recordId = re.nextRecordId();
					// Create an array with the size of the record
					dat = new byte[rs.getRecordSize(recordId)];
				} catch (Exception ex) {
					continue;
				}
				// Create an input stream for reading data
				bais = new ByteArrayInputStream(dat);
				dis = new DataInputStream(bais);
				// Obtain record
				rs.getRecord(recordId, dat, 0);
				// Read the profile name
				aux = dis.readUTF();
				profileNames.addElement(aux);
				dis.close();
				bais.close();
				dis = null;
				bais = null;
				// Call the garbage collector
				System.gc();
				// Decrement the number of records
				numReg--;
			}
		} catch (Exception e) {
		}
		try {
			// Close input streams and destroy the RecordEnumeration object
			if (bais != null)
				bais.close();
			if (dis != null)
				dis.close();
			if (re != null)
				re.destroy();
			if (rs != null)
				rs.closeRecordStore();
			// Call the garbage collector
			System.gc();
		} catch (Exception e) {
		}
	}

	// Delete the profile with the passed name
	private void deleteProfile(final String name) {
		// Deletes the first record whose name matches and stops. profileNames then holds only the
		// names read up to that record, and screen 30 reloads it.
		RecordStore rs = null;
		RecordEnumeration re = null;
		DataInputStream dis = null;
		ByteArrayInputStream bais = null;
		int numReg, recordId;
		byte[] dat;
		String aux;
		boolean done;

		profileNames = new Vector();
		done = false;

		// Open record store. In case it does not exist, create it
		try {
			// Open or create the store
			rs = RecordStore.openRecordStore("profiles", true);
			// Obtain the number of records in the store
			numReg = rs.getNumRecords();
			// Obtain RecordEnumerator
			re = rs.enumerateRecords(null, null, false);
			// While there are records
			while (numReg > 0) {
				dat = null;
				aux = "";
				try {
					// Obtain next record key
					recordId = re.nextRecordId();
					// Create an array with the size of the record
					dat = new byte[rs.getRecordSize(recordId)];
				} catch (Exception ex) {
					continue;
				}
				// Create an input stream for reading data
				bais = new ByteArrayInputStream(dat);
				dis = new DataInputStream(bais);
				// Obtain record
				rs.getRecord(recordId, dat, 0);
				// Read the profile name
				aux = dis.readUTF();
				// Delete the record of the matching profile
				if (aux.compareTo(name) == 0) {
					rs.deleteRecord(recordId);
					done = true;
				}
				profileNames.addElement(aux);
				dis.close();
				bais.close();
				dis = null;
				bais = null;
				// Call the garbage collector
				System.gc();
				if (done)
					break;

				// Decrement the number of records
				numReg--;
			}
		} catch (Exception e) {
		}
		try {
			// Close input streams and destroy the RecordEnumeration object
			if (bais != null)
				bais.close();
			if (dis != null)
				dis.close();
			if (re != null)
				re.destroy();
			if (rs != null)
				rs.closeRecordStore();
			// Call the garbage collector
			System.gc();
		} catch (Exception e) {
		}
	}

	/**
	 * Bubble sort, highest score first, over three parallel vectors that must have the same
	 * length. Returns true only if a swap pulled the entry in the last position upward. addRanking
	 * appends the new result last, so true means it beat the lowest older entry. Equal scores
	 * never swap, so a tie does not count.
	 */
	private static boolean sortRankings(final Vector names, final Vector scores,
			final Vector levels) {
		String name;
		int score, nextScore, level, count;
		boolean inserted;

		count = names.size();
		inserted = false;
		for (int i = 1; i < count; i++) {
			for (int j = 0; j < count - 1; j++) {
				score = ((Integer) scores.elementAt(j)).intValue();
				nextScore = ((Integer) scores.elementAt(j + 1)).intValue();

				// If the next score is higher then swap both entries
				if (score < nextScore) {
					name = (String) names.elementAt(j + 1);
					level = ((Integer) levels.elementAt(j + 1)).intValue();
					if (j + 1 == count - 1)
						inserted = true;
					// Inserting at j pushes the old j and j+1 entries to j+1 and j+2, and removing
					// j+2 drops the old copy, which leaves the pair swapped. Example: scores [30,
					// 50] become [50, 30, 50], then [50, 30].
					scores.insertElementAt(new Integer(nextScore), j);
					scores.removeElementAt(j + 2);
					names.insertElementAt(name, j);
					names.removeElementAt(j + 2);
					levels.insertElementAt(new Integer(level), j);
					levels.removeElementAt(j + 2);
				}
			}
		}
		return inserted;
	}

	// Loads the stats of a profile for the given game mode
	private void loadLevelStats(final String name, final int gameMode) {

		if (levelStats != null)
			levelStats.removeAllElements();
		levelStats = null;
		System.gc();

		RecordStore rs = null;
		RecordEnumeration re = null;
		DataInputStream dis = null;
		ByteArrayInputStream bais = null;
		// Create the vector in where to save the stats
		levelStats = new Vector();

		// Open record store. In case it does not exist, create it
		try {
			// Open or create the store
			rs = RecordStore.openRecordStore("profiles", true);
			// Obtain the number of records in the store
			int numReg = rs.getNumRecords();
			// Enumerate the records
			re = rs.enumerateRecords(null, null, false);

			// While there are records
			while (numReg > 0) {
				byte[] dat = null;
				String aux = "";
				int recordId;
				try {
					// Obtain next record ID
					recordId = re.nextRecordId();
					// Create an array with the size of the record
					dat = new byte[rs.getRecordSize(recordId)];
				} catch (Exception ex) {
					continue;
				}
				// Create an input stream for reading data
				bais = new ByteArrayInputStream(dat);
				dis = new DataInputStream(bais);
				// Obtain record
				rs.getRecord(recordId, dat, 0);
				// Read the profile name
				aux = dis.readUTF();
				// Keeps (score, difficulty) pairs only from triples whose mode matches, in stored
				// order, which is the order the graph plots them.
				if (aux.compareTo(name) == 0) {
					// Read the stored results until the end of the record
					try {
						while (true) {
							int score = dis.readInt();
							int storedMode = dis.readInt();
							int difficulty = dis.readInt();
							if (storedMode == gameMode) {
								levelStats.addElement(new Integer(score));
								levelStats.addElement(new Integer(difficulty));
							}
						}
					} catch (Exception e) {
						// Ends the record scan after the first matching profile, once its data
						// runs out.
						break;
					}
				}
				numReg--;
			}
		} catch (Exception e) {
		}
		try {
			// Close input streams and destroy the RecordEnumeration object
			if (bais != null)
				bais.close();
			if (dis != null)
				dis.close();
			if (re != null)
				re.destroy();
			if (rs != null)
				rs.closeRecordStore();
			// Call the garbage collector
			System.gc();
		} catch (Exception e) {
		}
	}

	// Record the result of a game for statistics screen
	public final boolean recordLevelResult(
			final String name,
			final int score,
			final int gameMode, final int difficulty) {
		// After this call levelStats holds flat triples, not the (score, difficulty) pairs that
		// drawGraph reads. Entering screen 61 reloads it through loadLevelStats.
		if (levelStats != null)
			levelStats.removeAllElements();
		levelStats = null;
		System.gc();

		RecordStore rs = null;
		RecordEnumeration re = null;
		DataInputStream dis = null;
		ByteArrayInputStream bais = null;
		int numReg, recordId;
		byte[] dat;
		String aux;
		int score2, i;

		// Create the vector in where to save the stats
		levelStats = new Vector();

		aux = "";
		i = 0;
		score2 = 0;
		boolean record = false;
		// Open record store. In case it does not exist, create it
		try {
			// Open or create the store
			rs = RecordStore.openRecordStore("profiles", true);
			// Obtain the number of records in the store
			numReg = rs.getNumRecords();
			// Enumerate the records
			re = rs.enumerateRecords(null, null, false);
			// While there are records
			while (numReg > 0) {
				dat = null;
				aux = "";
				try {
					// Obtain next record key
					recordId = re.nextRecordId();
					// Create an array with the size of the record
					dat = new byte[rs.getRecordSize(recordId)];
				} catch (Exception ex) {
					continue;
				}
				// Create an input stream for reading data
				bais = new ByteArrayInputStream(dat);
				dis = new DataInputStream(bais);
				// Obtain record
				rs.getRecord(recordId, dat, 0);
				// Read the profile name
				aux = dis.readUTF();
				// Only the first record with a matching name is updated. A profile that is not
				// found leaves the store untouched and returns false.
				if (aux.compareTo(name) == 0) {
					// Read current profile's stats
					try {
						while (true) {
							// Reads every int after the name to the end of the record. The
							// exception that ends the data is the normal path into the writing
							// code.
							levelStats.addElement(new Integer(dis
									.readInt()));
						}
					} catch (Exception e) {
						// Add the new value
						levelStats.addElement(new Integer(score));
						levelStats.addElement(new Integer(gameMode));
						levelStats.addElement(new Integer(difficulty));
						record = true;

						i = 0;
						// Check if it is better than all previous scores
						for (int entry = 0; entry < levelStats.size() / 3 - 1; entry++) {
							score2 = ((Integer) levelStats.elementAt(i))
									.intValue();
							if (score2 >= score) {
								record = false;
								break;
							}
							i += 3;
						}
						dis.close();
						bais.close();
						dis = null;
						bais = null;
						dat = null;
						System.gc();
						ByteArrayOutputStream baos = null;
						DataOutputStream dos = null;
						try {
							baos = new ByteArrayOutputStream(1000);
							// Set a DataOutputStream for writing the data
							dos = new DataOutputStream(baos);
							// Write the profile name
							dos.writeUTF(name);

							// Write the contents of the stats vector
							for (int j = 0; j < levelStats.size(); j++) {
								score2 = ((Integer) levelStats.elementAt(j))
										.intValue();
								dos.writeInt(score2);
							}
							// Force the writing of the data
							dos.flush();
							// Obtain the data in an array of bytes
							dat = baos.toByteArray();
							// Update the record
							rs.setRecord(recordId, dat, 0, dat.length);
							// Close the data streams
							dos.close();
							baos.close();
						} catch (Exception ex2) {
							break;
						}
						dos = null;
						baos = null;
						// Call the garbage collector
						System.gc();
					}
					break;
				}
				dis.close();
				bais.close();
				dis = null;
				bais = null;
				// call the garbage collector
				System.gc();
				// Decrement the number of records
				numReg--;
			}
		} catch (Exception e) {
		}
		try {
			// close the input streams and destroy the RecordEnumeration object
			if (bais != null)
				bais.close();
			if (dis != null)
				dis.close();
			if (re != null)
				re.destroy();
			if (rs != null)
				rs.closeRecordStore();

			// call the garbage collector
			System.gc();
		} catch (Exception e) {
		}
		return record;
	}

	// Add the result of a game to the ranking
	public final boolean addRanking(final String playerName, final int score,
			final int gameMode, final int difficulty) {
		// Replaces rankNames, rankScores and rankLevels with the store for this mode before the
		// new entry is appended. Mode 0 is the classic store and any other value is the arcade
		// store.
		loadRankings(gameMode);

		rankNames.addElement(playerName);
		rankScores.addElement(new Integer(score));
		// The color drawn in the ranking list comes from the difficulty, not from the game mode.
		rankLevels.addElement(new Integer(difficulty));

		boolean inserted = sortRankings(rankNames, rankScores, rankLevels);

		// With five or fewer entries every result is stored, even one that did not climb.
		if (rankNames.size() <= 5)
			inserted = true;
		if (inserted) {
			RecordStore rs = null;
			ByteArrayOutputStream baos = null;
			DataOutputStream dos = null;
			byte[] dat = null;
			String str = "";
			// Only the five best scores are kept
			int max = rankNames.size();
			if (max > 5)
				max = 5;

			// Open record store, in case it does not exist, create it
			try {
				if (gameMode == 0)
					str = "DB_ranking_classic";
				else
					str = "DB_ranking_arcade";
				// open or create the store
				rs = RecordStore.openRecordStore(str, true);
				RecordEnumeration re = rs.enumerateRecords(null, null, false);
				// The whole store is cleared and rewritten, so it holds at most the five best
				// entries in sorted order.
				while (rs.getNumRecords() > 0) {
					// Erase all the scores and save the new standings
					try {
						rs.deleteRecord(re.nextRecordId());
					} catch (Exception ex) {
						continue;
					}

				}
				for (int i = 0; i < max; i++) {
					baos = new ByteArrayOutputStream(1000);
					// Set a DataOutputStream for writing the data
					dos = new DataOutputStream(baos);
					// Register the name of the player
					dos.writeUTF((String) rankNames.elementAt(i));
					// Register the score
					dos.writeInt(((Integer) rankScores.elementAt(i))
							.intValue());
					// Register the difficulty
					dos.writeInt(((Integer) rankLevels.elementAt(i))
							.intValue());
					// Force the writing of the data
					dos.flush();
					// Obtain the data in a bytes' array
					dat = baos.toByteArray();
					// Add record to the store
					rs.addRecord(dat, 0, dat.length);
					// Close the data streams
					dos.close();
					baos.close();
				}
				rs.closeRecordStore();
				re.destroy();
				// Call the garbage collector
				System.gc();
				return true;
			} catch (Exception e) {
				// call the garbage collector
				System.gc();
				return false;
			}
		}

		return false;
	}

	// Stores a new profile; returns true if it failed
	private boolean createProfile() {

		// Adds a record holding only the UTF name; game results are appended later by
		// recordLevelResult. Returns true on failure and false on success.
		RecordStore rs = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		byte[] dat = null;
		boolean failed = false;

		// Open record store. In case it doesn't exist, create it
		try {
			rs = RecordStore.openRecordStore("profiles", true);

			baos = new ByteArrayOutputStream(100);
			dos = new DataOutputStream(baos);
			// Register the name of the profile
			dos.writeUTF(playerName);
			// Force the writing of data to be recorded
			dos.flush();
			// Obtain the data to register in an array of bytes
			dat = baos.toByteArray();
			// Add record to the store
			rs.addRecord(dat, 0, dat.length);
		} catch (Exception e) {
			failed = true;
		}
		try {
			// Close the streams of data
			if (baos != null)
				baos.close();
			if (dos != null)
				dos.close();

			// Close the store
			if (rs != null)
				rs.closeRecordStore();

			// Call the garbage collector
			System.gc();
		} catch (Exception e) {
		}
		return failed;
	}

	/**
	 * Each record is a UTF name, an int score and an int difficulty.
	 */
	private void loadRankings(final int gameMode) {
		// Reset the vectors in where to save the standings
		if (rankNames != null)
			rankNames.removeAllElements();
		if (rankScores != null)
			rankScores.removeAllElements();
		if (rankLevels != null)
			rankLevels.removeAllElements();
		rankNames = null;
		rankScores = null;
		rankLevels = null;
		// Call the garbage collector
		System.gc();

		RecordStore rs = null;
		RecordEnumeration re = null;
		DataInputStream dis = null;
		ByteArrayInputStream bais = null;
		byte[] dat = null;
		String str = "";
		rankNames = new Vector();
		rankScores = new Vector();
		rankLevels = new Vector();
		// Open record store, if it doesn't exist, create it
		try {
			if (gameMode == 0)
				str = "DB_ranking_classic";
			else
				str = "DB_ranking_arcade";
			// Open or create the store
			rs = RecordStore.openRecordStore(str, true);
			// Obtain the number of records in the store
			int numReg = rs.getNumRecords();
			// Enumerate the records
			re = rs.enumerateRecords(null, null, false);
			// While there are records
			while (numReg > 0) {
				dat = null;
				int recordId;
				try {
					// Obtain next record key
					recordId = re.nextRecordId();
					// Create an array with the size of the record
					dat = new byte[rs.getRecordSize(recordId)];
				} catch (Exception ex) {
					continue;
				}
				// Obtain record
				rs.getRecord(recordId, dat, 0);
				// Create an input stream for reading data
				bais = new ByteArrayInputStream(dat);
				dis = new DataInputStream(bais);
				// Read the player's name, score and difficulty
				String aux = dis.readUTF();
				int score = dis.readInt();
				int lev = dis.readInt();
				rankNames.addElement(aux);
				rankScores.addElement(new Integer(score));
				rankLevels.addElement(new Integer(lev));
				numReg--;
				// Close input streams
				dis.close();
				bais.close();
				// Call the garbage collector
				System.gc();
			}
		} catch (Exception ex2) {
		}
		try {
			// Close input streams and destroy the RecordEnumeration object
			if (bais != null)
				bais.close();
			if (dis != null)
				dis.close();
			if (rs != null)
				rs.closeRecordStore();
			if (re != null)
				re.destroy();
			// Call the garbage collector
			System.gc();
		} catch (Exception ex3) {
		}
	}

	// Draws the profile screen
	private void drawProfileScreen(final Graphics graphics) {
		// If we are entering the new profile's name
		if (enteringName) {
			graphics.clipRect(26, 22, boxWidth, boxHeight);
			// Draw the background
			graphics.drawImage(Multrix.sprites[Multrix.G_FONDO_MENU], 0, 0,
					Graphics.LEFT | Graphics.TOP);
			// Draw the title
			textRenderer.setColor(16777215);
			int x = 240 / 2
					- (BitmapFont.getBaseWidth(Multrix.T_WPROFILE) >> 1);
			textRenderer.drawPlainText(graphics, x, titleY,
					Multrix.T_WPROFILE);
			// Handles the input on the numeric keys
			handleNameInput();
			// Box
			int y = listY;
			graphics.drawRect(26 + 19, y - 1, this.boxWidth - 39,
					lineHeight + 3);
			graphics.setColor(15515154);
			graphics.fillRect(27 + 19, y, this.boxWidth - 40,
					lineHeight + 2);
			textRenderer.setColor(0);
			// Draw the name and a blinking 'I' cursor if there is space for more
			String username = playerName;
			if (playerName.length() < maxNameLength
					&& blinkCounter >= 5) {
				// The cursor is appended on one frame out of six. At 50 ms per frame that gives
				// one flash every 300 ms.
				blinkCounter = 0;
				username += 'I';
			} else
				blinkCounter++;
			// Centered on playerName without the cursor, so the text does not shift while the
			// cursor blinks.
			x = 240 / 2
					- (BitmapFont.getBaseWidth(playerName) >> 1);
			textRenderer.drawPlainText(graphics, x, y + 1, username);

			y += lineHeight;
			y += 8;

			// Draw the warning for erasing the game data
			textRenderer.setColor(16777215);
			textRenderer.drawPlainText(graphics, 26 + 19, y,
					Multrix.T_ERASE0);

			// Select pressed
			if (pendingAction == Multrix.KEY_FIRE) {
				// An empty or duplicate name leaves the screen as it is. pendingAction is not
				// cleared, so the check runs again on every frame.
				if (playerName.compareTo("") == 0)
					return;

				boolean exists = false;
				String name;

				// Search for a profile with the same name
				for (int i = 0; i < profileNames.size(); i++) {
					name = (String) profileNames.elementAt(i);
					if (name.compareTo(playerName) == 0) {
						exists = true;
						break;
					}
				}
				// A profile with this name exists already
				if (exists)
					return;

				// Assign the current profile name
				profileName = playerName;
				// Exit the name input
				enteringName = false;
				// Create a profile with the specified name

				if (!createProfile()) {
					screenState = 40;
					needsRefresh = true;
					needsBackdrop = true;
					return;
				}
				// Go to the general menu
				screenState = 1;
				needsRefresh = true;
				return;
			}// If you've pressed Esc
			else if (pendingAction == Multrix.KEY_SOFT) {
				// Go to the general menu
				screenState = 1;
				needsRefresh = true;
				needsBackdrop = false;
				enteringName = false;
				pendingAction = 0;
			}
			// Exit
			return;
		}

		if (!needsRedraw) {
			graphics.clipRect(26, 22, boxWidth, boxHeight);
		}

		graphics.drawImage(Multrix.sprites[Multrix.G_FONDO_MENU], 0, 0,
				Graphics.LEFT | Graphics.TOP);
		// Draw the corner
		drawCorner(graphics);
		// Draw the title
		textRenderer.setColor(16777215);
		int x = 240 / 2
				- (BitmapFont.getBaseWidth(Multrix.T_SPROFILE) >> 1);
		textRenderer.drawPlainText(graphics, x, titleY,
				Multrix.T_SPROFILE);

		// Draw the profile's names
		int y = listY;
		// Obtain the number of existing profiles
		int maxIndex = profileNames.size();
		// Row 0 is the new-profile entry except in pendingMode 2. There the largest index is size
		// - 1; otherwise it is size, matching the last profile.
		if (pendingMode == 2)
			maxIndex--;
		// Always draws four rows starting at scrollOffset. Rows past the end of the list show an
		// empty name through the caught exception.
		for (int i = scrollOffset; i < 4 + scrollOffset; i++) {
			String name;
			if (i == 0 && pendingMode != 2)
				name = Multrix.T_NEW;
			else {
				// Obtain the profile name
				try {
					if (pendingMode != 2)
						name = (String) profileNames
								.elementAt(i - 1);
					else
						name = (String) profileNames.elementAt(i);

				} catch (Exception e) {
					name = "";
				}
			}

			x = 240 / 2
					- (BitmapFont.getBaseWidth(name) >> 1);
			// Draw rectangle
			graphics.setColor(16777215);
			graphics.drawRect(26 + 19, y - 1, this.boxWidth - 39,
					lineHeight + 3);
			if (i == selectedIndex) {
				graphics.setColor(0);
				graphics.drawRect(26 + 19, y - 1, this.boxWidth - 39, 0);
				graphics.drawRect(26 + 19, y - 1, 0, lineHeight + 3);
				graphics.setColor(15515154);
				graphics.fillRect(27 + 19, y, this.boxWidth - 40,
						lineHeight + 2);
				textRenderer.setColor(0);
			} else {
				graphics.setColor(0);
				graphics.drawRect(26 + 19 + this.boxWidth - 39, y - 1, 0,
						lineHeight + 3);
				graphics.drawRect(26 + 19, y - 1 + lineHeight + 3,
						this.boxWidth - 39, 0);
				textRenderer.setColor(16777215);
			}
			// Draw the profile name
			textRenderer.drawPlainText(graphics, x, y, name);

			y += lineHeight;
			y += 8;
		}
		// Down
		if (pendingAction == Multrix.KEY_DOWN) {
			if (selectedIndex < maxIndex) {
				// Increase selected index
				selectedIndex++;
				// Check if the list needs scrolling
				if (selectedIndex >= 4
						&& selectedIndex - 4 == scrollOffset)
					scrollOffset++;
			}
			pendingAction = 0;
			return;
		}// Up
		if (pendingAction == Multrix.KEY_UP) {
			if (selectedIndex > 0) {
				selectedIndex--;
				// The window moves back when the selection goes above its first row.
				if (selectedIndex + 1 == scrollOffset)
					scrollOffset--;
			}
			pendingAction = 0;
			return;
		}// Select
		if (pendingAction == Multrix.KEY_FIRE) {
			if (selectedIndex == 0 && pendingMode != 2) {
				enteringName = true;
				playerName = "";
			} else {
				if (pendingMode != 2) {
					profileName = (String) profileNames
							.elementAt(selectedIndex - 1);
					screenState = 40;
					needsRefresh = true;
					needsBackdrop = true;
				} else {
					profileName = (String) profileNames
							.elementAt(selectedIndex);
					screenState = 50;
					pendingMode = 61;
					needsRefresh = true;
				}
			}
			pendingAction = 0;
			return;
		}// Esc
		else if (pendingAction == Multrix.KEY_SOFT) {
			if (pendingMode == 2)
				screenState = 2;
			else
				screenState = 1;
			needsRefresh = true;
			needsBackdrop = false;
			selectedIndex = 0;
			pendingAction = 0;
			return;
		}
	}

	/**
	 * While gameRunning is 0 this thread drives the menus at frameRate through repaint and
	 * serviceRepaints, so all menu logic runs inside paint. State 0 leaves the menu loop. A new
	 * PuzzleScreen is then created if none is held, or the held one is resumed. While gameRunning
	 * is 1, control goes to gameLevel.run().
	 */
	public final void run() {
		while (true) {
			if (gameRunning == 0) {
				while (true) {
					// If there is no requested state to wait for
					if (screenState == 0)
						break;
					// Obtain actual time
					long actualTime = System.currentTimeMillis();
					// Update, draw and wait if necessary
					repaint();
					serviceRepaints();
					// After the application returns from a pause, the current screen is redrawn in
					// full.
					if (midlet.pausa) {
						needsRedraw = true;
						midlet.pausa = false;
					}

					// States 66 and 67 are handled here rather than in paint. 66 ends the splash.
					// 67 returns to the main menu, or to the pause menu while a game is still
					// held.
					if (screenState == 66) {
						freeSprite(Multrix.G_KITMAKER);
						freeSprite(Multrix.G_CARATULA);
						screenState = 1;
						needsRefresh = true;
					} else if (screenState == 67) {
						if (gameLevel == null) {
							screenState = 1;
						} else {
							screenState = 3;
						}
						needsRefresh = true;
					}

					// wait so game loop are consistent

					long sleepTime = frameDelay
							- (System.currentTimeMillis() - actualTime);
					// Sleeps for the rest of the 50 ms frame. A frame that took longer starts the
					// next one at once.
					if (sleepTime > 0) {
						try {
							Thread.sleep(sleepTime);
						} catch (final Exception exception) {
						}
					}
				}
				// A confirmed exit leaves before any game is built
				if (exitRequested)
					break;
				// Start the puzzle
				if (gameLevel == null) {
					// Menu sprites are freed before the game loads its own, and the loop waits
					// until PuzzleScreen reports spritesLoaded.
					freeSprites();
					System.gc();
					gameLevel = new PuzzleScreen(midlet, this,
							profileName, modeIndex, optionIndex, pixels);
					gameRunning = 1;
					// Wait until the game has loaded its sprites
					while (true) {
						if (gameLevel.spritesLoaded) {
							break;
						}
					}
				} else {
					gameLevel.needsRedraw = true;
					gameLevel.restart();
					gameRunning = 1;
				}
			} else {
				gameLevel.run();
			}
			// if exit indicated, leave game loop
			if (exitRequested) {
				break;
			}
		}
		// quit the game
		midlet.salir();
	}

	// Method called when the user presses any key
	public final void keyPressed(final int keyCode) {
		// Turns key presses into the Multrix.KEY_* values that paint reads on the menu thread:
		// KEY_0 erases, KEY_FIRE selects, KEY_2 to KEY_9 are the letter keys and KEY_SOFT goes
		// back. While a game runs, every key goes to gameLevel. getGameAction throws for invalid
		// codes, and the catch drops such keys.
		try {
			// If you are playing
			if (gameRunning == 1) {
				gameLevel.keyPressed(keyCode);
				return;
			}
			// The back key is checked first, so it wins over any game action the same code maps
			// to.
			if (keyCode == softKeyLeft) {
				// Esc
				pendingAction = Multrix.KEY_SOFT;
				return;
			}
			// Menu navigation keys
			if (!enteringName) {
				int gameAction;
				// Outside name entry, the number keys 2, 8, 5, 4 and 6 also act as up, down,
				// select, left and right.
				if ((gameAction = getGameAction(keyCode)) == UP || keyCode == KEY_NUM2)
					// Key Up or 2
					pendingAction = Multrix.KEY_UP;
				else if (gameAction == DOWN || keyCode == KEY_NUM8)
					// Key Down or 8
					pendingAction = Multrix.KEY_DOWN;
				else if (gameAction == FIRE || keyCode == KEY_NUM5) {
					// Key Fire or 5
					pendingAction = Multrix.KEY_FIRE;
				} else if (gameAction == LEFT || keyCode == KEY_NUM4)
					// Key Left or 4
					pendingAction = Multrix.KEY_LEFT;
				else if (gameAction == RIGHT || keyCode == KEY_NUM6)
					// Key Right or 6
					pendingAction = Multrix.KEY_RIGHT;
			}
			// Keys while typing the player's name
			else {
				// While typing, digits come before game actions, so 2, 4, 5, 6 and 8 type letters,
				// and select needs the device's fire key.
				if (keyCode == KEY_NUM0) {
					// 0 (To erase)
					pendingAction = Multrix.KEY_0;
					return;
				}
				if (keyCode == KEY_NUM2) {
					// 2
					pendingAction = Multrix.KEY_2;
					return;
				}
				if (keyCode == KEY_NUM3) {
					// 3
					pendingAction = Multrix.KEY_3;
					return;
				}
				if (keyCode == KEY_NUM4) {
					// 4
					pendingAction = Multrix.KEY_4;
					return;
				}
				if (keyCode == KEY_NUM5) {
					// 5
					pendingAction = Multrix.KEY_5;
					return;
				}
				if (keyCode == KEY_NUM6) {
					// 6
					pendingAction = Multrix.KEY_6;
					return;
				}
				if (keyCode == KEY_NUM7) {
					// 7
					pendingAction = Multrix.KEY_7;
					return;
				}
				if (keyCode == KEY_NUM8) {
					// 8
					pendingAction = Multrix.KEY_8;
					return;
				}
				if (keyCode == KEY_NUM9) {
					// 9
					pendingAction = Multrix.KEY_9;
					return;
				}
				switch (getGameAction(keyCode)) {
				case UP:
					// Key Up
					pendingAction = Multrix.KEY_UP;
					break;
				case DOWN:
					// Key Down
					pendingAction = Multrix.KEY_DOWN;
					break;
				case LEFT:
					// Key Left
					pendingAction = Multrix.KEY_LEFT;
					break;
				case RIGHT:
					// Key Right
					pendingAction = Multrix.KEY_RIGHT;
					break;
				case FIRE:
					// Key Fire
					pendingAction = Multrix.KEY_FIRE;
					break;
				default:
				}
			}
		} catch (Exception e) {
			return;
		}
	}
}
