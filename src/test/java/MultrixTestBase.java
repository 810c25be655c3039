import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: runs the MIDlet Multrix in MicroEmulator's headless host (RMS in memory, ALSA on
 * stubs/asoundrc), a fresh start for each test, and drives it through the canvas's keyPressed as
 * the phone does.
 */
public abstract class MultrixTestBase {

	// Key codes of the emulated phone; digits are their characters
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;
	static final File SPEAKER = new File("/tmp/multrix-speaker.raw");

	// Frames the phone's display has drawn
	static volatile int frames;

	Multrix midlet;
	GameMenuCanvas canvas;

	@Before
	public void startFresh() {
		for (String store : new String[] { "sonido", "profiles", "DB_ranking_classic", "DB_ranking_arcade" }) {
			try {
				RecordStore.deleteRecordStore(store);
			} catch (Exception notThere) {
			}
		}
		start();
		toMainMenu();
	}

	@After
	public void exitMidlet() {
		if (midlet == null || MIDletBridge.getCurrentMIDlet() != midlet)
			return;
		// The game's own way out: run() ends the MIDlet once it sees exitRequested
		canvas.exitRequested = true;
		if (canvas.gameRunning == 1)
			canvas.gameLevel.state = 0;
		else
			canvas.screenState = 0;
		await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	/** Starts the MIDlet as a new process would: static settings and the speaker file start over. */
	void start() {
		Multrix.soundOn = 0;
		SPEAKER.delete();
		if (MIDletBridge.getMicroEmulator() == null) {
			Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system", "Multrix" });
			emulator().getDisplayComponent().addDisplayRepaintListener(image -> frames++);
		} else
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		midlet = (Multrix) MIDletBridge.getCurrentMIDlet();
		canvas = midlet.screen;
	}

	/** Waits through the splash, moving its clock on, until the main menu is drawn. */
	void toMainMenu() {
		await("the main menu", () -> {
			if (canvas.screenState == 65 && canvas.splashPhase > 0)
				canvas.splashStartTime -= 3000;
			return canvas.screenState == 1 && !canvas.needsRefresh;
		});
	}

	/** Presses each key and waits until a frame has taken it and the next one is drawn. */
	void press(int... keys) {
		for (int key : keys) {
			canvas.keyPressed(key);
			await("key " + key + " to be taken", () -> {
				PuzzleScreen game = canvas.gameLevel;
				return (canvas.gameRunning == 1 && game != null ? game.pendingAction : canvas.pendingAction) == 0;
			});
			awaitFrames(2);
			await("the next screen", () -> !canvas.needsRefresh || canvas.screenState == 0);
		}
	}

	void awaitFrames(int count) {
		int from = frames;
		await(count + " frames", () -> frames >= from + count);
	}

	/** Waits until the menu canvas has entered the given screen state. */
	void awaitScreen(int state) {
		await("screen " + state, () -> canvas.screenState == state && !canvas.needsRefresh && canvas.gameRunning == 0);
	}

	/** From the main menu: PLAY, NEW, the name typed on the given keys, then OK. */
	void newProfile(int... letterKeys) {
		press(FIRE);
		awaitScreen(30);
		press(FIRE);
		press(letterKeys);
		press(FIRE);
		awaitScreen(40);
	}

	/** From the profile's menu: SELECT, the game mode and the level by their places in the lists. */
	PuzzleScreen startGame(int mode, int level) {
		press(FIRE);
		awaitScreen(50);
		for (int i = 0; i < mode; i++)
			press(DOWN);
		press(FIRE);
		awaitScreen(52);
		for (int i = 0; i < level; i++)
			press(DOWN);
		press(FIRE);
		await("the game", () -> canvas.gameRunning == 1 && canvas.gameLevel.state == 2);
		return canvas.gameLevel;
	}

	/** The records of a record store, in the order the game reads them. */
	static List<DataInputStream> records(String name) throws Exception {
		List<DataInputStream> list = new ArrayList<DataInputStream>();
		RecordStore store = RecordStore.openRecordStore(name, true);
		RecordEnumeration e = store.enumerateRecords(null, null, false);
		while (e.hasNextElement())
			list.add(new DataInputStream(new ByteArrayInputStream(e.nextRecord())));
		store.closeRecordStore();
		return list;
	}

	/** The picture the phone's display shows. */
	static BufferedImage display() {
		return (BufferedImage) ((J2SEMutableImage) emulator().getDisplayComponent().getDisplayImage()).getImage();
	}

	static EmulatorContext emulator() {
		try {
			Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
			context.setAccessible(true);
			return (EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
