/*
 * Checks the menu jobs end to end in the emulated phone. Each test starts at the main menu, moves
 * with the base class's press helper, and asserts the resulting screen state, list items and
 * stored settings. Where a key ends the MIDlet, keyPressed is called directly, because press would
 * wait for frames that never come. The music and exit tests then read the record store, or start
 * the MIDlet again, to see what was saved.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.List;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** Jobs 1 to 6, 14 and 15 of ../shared/JOBS.md: the start, the menus and their screens. */
public class MenuJobsTest extends MultrixTestBase {

	/**
	 * The music item reads OFF because each start clears soundOn and deletes the stored setting.
	 */
	static final String[] MAIN_MENU = { "PLAY", "MUSIC OFF", "HELP", "MORE GAMES", "ABOUT", "STATS", "EXIT" };

	@Test
	public void startShowsLogoThenCoverThenMenuAndRestoresMusic() throws Exception {
		// The MIDlet is stopped first so that the music setting can be written before it starts
		// again and reads it.
		exitMidlet();
		RecordStore store = RecordStore.openRecordStore("sonido", true);
		store.addRecord(new byte[] { 1 }, 0, 1);
		store.closeRecordStore();
		long started = System.currentTimeMillis();
		start();
		assertEquals(1, Multrix.soundOn);
		await("the logo", () -> canvas.splashPhase == 1);
		assertNotNull(Multrix.sprites[Multrix.G_KITMAKER]);
		await("the cover", () -> canvas.splashPhase == 2);
		long cover = System.currentTimeMillis();
		// The splash clock is not moved here, so each splash picture must last at least 3 seconds
		// of real time.
		assertTrue(cover - started >= 3000);
		awaitScreen(1);
		assertTrue(System.currentTimeMillis() - cover >= 3000);
		assertNull(Multrix.sprites[Multrix.G_KITMAKER]);
		assertNull(Multrix.sprites[Multrix.G_CARATULA]);
		assertEquals("MUSIC ON", canvas.listItems[1]);
	}

	@Test
	public void menusMoveWrapOpenAndGoBack() {
		assertArrayEquals(MAIN_MENU, canvas.listItems);
		// From item 0, UP wraps to the last item, 6, and DOWN wraps back to 0.
		press(UP);
		assertEquals(6, canvas.selectedIndex);
		press(DOWN);
		assertEquals(0, canvas.selectedIndex);
		// Key 8 moves down like DOWN, reaching HELP at index 2, which opens screen 10.
		press('8', '8', FIRE);
		awaitScreen(10);
		press(BACK);
		awaitScreen(1);
		// BACK on the main menu asks to exit on screen 51. FIRE on the first answer returns to the
		// menu.
		press(BACK);
		awaitScreen(51);
		assertArrayEquals(Multrix.T_SINOERASE, canvas.menuItems);
		press(FIRE);
		awaitScreen(1);
	}

	@Test
	public void musicFlipsPlaysAndIsSavedForTheNextStart() throws Exception {
		press(DOWN, FIRE);
		awaitScreen(1);
		assertEquals(1, Multrix.soundOn);
		assertEquals("MUSIC ON", canvas.listItems[1]);
		assertEquals(1, canvas.selectedIndex);
		assertEquals(Player.STARTED, midlet.musicPlayer.getState());
		await("the song on the speaker", () -> {
			try {
				// The speaker file holds 16-bit little-endian samples. Any sample above 100 in
				// size counts as sound, and a missing or short file just means the sound has not
				// arrived yet.
				ShortBuffer samples = ByteBuffer.wrap(Files.readAllBytes(SPEAKER.toPath())).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
				while (samples.hasRemaining())
					if (Math.abs(samples.get()) > 100)
						return true;
				return false;
			} catch (Exception noFileYet) {
				return false;
			}
		});
		press(FIRE);
		awaitScreen(1);
		assertEquals(0, Multrix.soundOn);
		assertEquals("MUSIC OFF", canvas.listItems[1]);
		assertNotEquals(Player.STARTED, midlet.musicPlayer.getState());
		// Turns music back on, wraps up twice to EXIT, and picks the answer that ends the MIDlet.
		// The restart must then read the saved setting.
		press(FIRE, UP, UP, FIRE, DOWN);
		canvas.keyPressed(FIRE);
		await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
		start();
		toMainMenu();
		assertEquals(1, Multrix.soundOn);
	}

	@Test
	public void helpScrollsAndGoesBack() {
		press(DOWN, DOWN, FIRE);
		awaitScreen(10);
		assertSame(Multrix.T_OPTIONS_HELP, canvas.menuItems);
		press(UP);
		// The help text starts at y = 27. UP at the top does not move it, and each DOWN scrolls it
		// 25 pixels up.
		assertEquals(27, canvas.menuTopY);
		press(DOWN, DOWN);
		assertEquals(27 - 50, canvas.menuTopY);
		int bottom;
		// Presses DOWN until it no longer moves the text, then checks that the last line sits
		// above y = 207.
		do {
			bottom = canvas.menuTopY;
			press(DOWN);
		} while (canvas.menuTopY != bottom);
		assertTrue(bottom + 25 * (Multrix.T_OPTIONS_HELP.length - 1) < 207);
		press(UP);
		assertEquals(bottom + 25, canvas.menuTopY);
		press(BACK);
		awaitScreen(1);
	}

	@Test
	public void aboutShowsTheCreditsAndGoesBack() {
		// Three UPs from PLAY wrap round to ABOUT at index 4.
		press(UP, UP, UP, FIRE);
		awaitScreen(11);
		assertSame(Multrix.T_OPTIONS_ABOUT, canvas.menuItems);
		press(BACK);
		awaitScreen(1);
	}

	@Test
	public void moreGamesEndsTheGameWhenThePhoneTakesTheAddress() throws Exception {
		press(DOWN, DOWN, DOWN);
		canvas.keyPressed(FIRE);
		await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
		assertFalse(canvas.urlFailed);
	}

	@Test
	public void moreGamesShowsTheAddressWhenThePhoneRefuses() throws Exception {
		final MicroEmulator phone = MIDletBridge.getMicroEmulator();
		// A proxy stands in for the emulator: it refuses platformRequest and passes every other
		// call on. The finally block restores the real emulator for later tests.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { MicroEmulator.class }, (proxy, method, args) -> {
					if (method.getName().equals("platformRequest"))
						throw new IllegalStateException("no browser");
					return method.invoke(phone, args);
				}));
		try {
			press(DOWN, DOWN, DOWN, FIRE);
			awaitScreen(20);
		} finally {
			MIDletBridge.setMicroEmulator(phone);
		}
		assertTrue(canvas.urlFailed);
		assertEquals("WAP.PUBLISHER.EXAMPLE", canvas.url);
		press(BACK);
		awaitScreen(1);
	}

	@Test
	public void exitAsksThenSavesMusicAndEnds() throws Exception {
		press(UP, FIRE);
		awaitScreen(51);
		press(FIRE);
		awaitScreen(1);
		// Turns music on, reaches the exit question again and answers with the second item, which
		// ends the MIDlet. The setting is saved as a single record holding 1.
		press(DOWN, FIRE, UP, UP, FIRE);
		awaitScreen(51);
		press(DOWN);
		canvas.keyPressed(FIRE);
		await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
		assertNull(canvas.gameLevel);
		List<DataInputStream> saved = records("sonido");
		assertEquals(1, saved.size());
		assertEquals(1, saved.get(0).readByte());
	}

	@Test
	public void pauseByThePhoneDrawsTheScreenAgainInFull() throws Exception {
		BufferedImage screen = display();
		int menuBackground = screen.getRGB(5, 5);
		Graphics g = screen.getGraphics();
		g.setColor(Color.BLACK);
		// Blacks out the display image so that only fresh drawing shows. A key move leaves the
		// corner pixel black, while a resume after pauseApp must repaint the whole screen.
		g.fillRect(0, 0, 240, 300);
		press(DOWN, UP);
		assertEquals(0xFF000000, screen.getRGB(5, 5));
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		await("the full screen", () -> screen.getRGB(5, 5) == menuBackground);
		assertFalse(midlet.pausa);
	}
}
