/*
 * Checks profile creation, name entry, stats and the ranking. It works both through the menus and
 * by calling the canvas's recordLevelResult and addRanking directly. It then reads the profiles
 * and ranking record stores to see what was kept. A profile record holds the name followed by a
 * score, mode and level for each result. Each mode has its own ranking store of name, score and
 * level.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Jobs 7, 12 and 13 of ../shared/JOBS.md, and the profile, stats and ranking rules they rest on. */
public class ProfileJobsTest extends MultrixTestBase {

	@Test
	public void profilesAreCreatedChosenAndErased() throws Exception {
		press(FIRE);
		awaitScreen(30);
		assertEquals(0, canvas.profileNames.size());
		press(FIRE);
		// FIRE on the empty profile list starts name entry. Key 2 and then FIRE create profile A.
		assertTrue(canvas.enteringName);
		press('2', FIRE);
		awaitScreen(40);
		assertArrayEquals(new String[] { "A", "SELECT", "ERASE", "BACK" }, canvas.menuItems);
		press(DOWN, DOWN, FIRE);
		awaitScreen(30);
		assertEquals(Arrays.asList("A"), canvas.profileNames);
		press(DOWN, FIRE);
		awaitScreen(40);
		assertEquals("A", canvas.profileName);
		press(DOWN, FIRE);
		awaitScreen(41);
		assertArrayEquals(Multrix.T_SINOERASE, canvas.menuItems);
		// Answering the erase question removes the profile from both the list and the store.
		press(DOWN, FIRE);
		awaitScreen(30);
		assertEquals(0, canvas.profileNames.size());
		assertEquals(0, records("profiles").size());
	}

	@Test
	public void nameIsTypedByMultiTap() throws Exception {
		press(FIRE);
		awaitScreen(30);
		// Multi-tap worked through: 2 pressed three times steps A, B, C. A fourth 2 wraps to A,
		// then 9 starts a new letter at W and steps to Z, giving AZ.
		press(FIRE, '2', '2', '2');
		assertEquals("C", canvas.playerName);
		press('2', '9', '9', '9', '9');
		assertEquals("AZ", canvas.playerName);
		// Moving the last key time back a second closes the tap window, so the same key starts a
		// new letter.
		canvas.lastKeyTime -= 1000;
		press('9');
		assertEquals("AZW", canvas.playerName);
		// Keys 0 and LEFT each delete the last letter, so AZW becomes A.
		press('0', LEFT);
		assertEquals("A", canvas.playerName);
		press('2', '0', '2');
		assertEquals("AA", canvas.playerName);
		press('0');
		// Eight letters is the limit. Once the name is full, a new key replaces the last letter
		// instead of adding one.
		press('3', '4', '3', '4', '3', '4', '3');
		assertEquals("ADGDGDGD", canvas.playerName);
		press('2');
		assertEquals("ADGDGDGA", canvas.playerName);
		press('9', '9', '9', '9');
		assertEquals("ADGDGDGZ", canvas.playerName);
		press(FIRE);
		awaitScreen(40);
		assertEquals("ADGDGDGZ", records("profiles").get(0).readUTF());
	}

	@Test
	public void emptyAndTakenNamesAreRefused() throws Exception {
		newProfile('2');
		press(DOWN, DOWN, FIRE);
		awaitScreen(30);
		press(FIRE);
		// keyPressed plus a frame wait is used because a refused name leaves the screen unchanged.
		// First an empty name, then the taken name A, each keep entry open and add no record.
		canvas.keyPressed(FIRE);
		awaitFrames(3);
		assertTrue(canvas.enteringName);
		press('2');
		canvas.keyPressed(FIRE);
		awaitFrames(3);
		assertTrue(canvas.enteringName);
		assertEquals(30, canvas.screenState);
		assertEquals(1, records("profiles").size());
	}

	@Test
	public void statsGraphShowsOneProfilesGamesInOneMode() throws Exception {
		press(UP, UP, FIRE);
		awaitScreen(2);
		press(FIRE);
		awaitScreen(2);
		press(BACK);
		awaitScreen(1);
		newProfile('2');
		// A result is a personal record only when it beats every earlier score of the profile in
		// any mode. Here 10 comes first, 5 is lower and 30 is higher.
		assertTrue(canvas.recordLevelResult("A", 10, 0, 0));
		assertFalse(canvas.recordLevelResult("A", 5, 1, 2));
		assertTrue(canvas.recordLevelResult("A", 30, 0, 1));
		press(DOWN, DOWN, FIRE);
		awaitScreen(30);
		press(BACK);
		awaitScreen(1);
		press(UP, UP, FIRE);
		awaitScreen(2);
		press(FIRE);
		awaitScreen(30);
		press(FIRE);
		awaitScreen(50);
		press(FIRE);
		awaitScreen(61);
		assertEquals("A", canvas.profileName);
		// The mode 0 stats list score and level pairs in the order played. The mode 1 result shows
		// only on its own graph.
		assertEquals(Arrays.asList(10, 0, 30, 1), canvas.levelStats);
		press(BACK);
		awaitScreen(50);
		press(DOWN, FIRE);
		awaitScreen(61);
		assertEquals(Arrays.asList(5, 2), canvas.levelStats);
		press(FIRE);
		awaitScreen(2);
	}

	@Test
	public void rankingListsTheTopFiveOfAMode() throws Exception {
		press(UP, UP, FIRE);
		awaitScreen(2);
		press(DOWN, FIRE);
		awaitScreen(50);
		press(DOWN, FIRE);
		awaitScreen(50);
		assertTrue(canvas.rankNames.isEmpty());
		for (int score = 10; score <= 60; score += 10)
			canvas.addRanking("P" + score, score, 1, score % 3);
		while (canvas.selectedIndex != 1)
			press(DOWN);
		press(FIRE);
		awaitScreen(60);
		assertEquals(Arrays.asList("P60", "P50", "P40", "P30", "P20"), canvas.rankNames);
		assertEquals(Arrays.asList(0, 2, 1, 0, 2), canvas.rankLevels);
		press(BACK);
		awaitScreen(50);
	}

	@Test
	public void rankingKeepsTheFiveBestOfEachModeAndTiesDoNotEnter() throws Exception {
		int[] scores = { 50, 10, 40, 30, 20 };
		for (int score : scores)
			assertTrue(canvas.addRanking("P" + score, score, 0, 0));
		assertFalse(canvas.addRanking("LOW", 5, 0, 0));
		// A score equal to the lowest in a full ranking is refused, while 35 enters and pushes out
		// 10.
		assertFalse(canvas.addRanking("TIE", 10, 0, 0));
		assertTrue(canvas.addRanking("NEW", 35, 0, 2));
		Set<String> stored = new HashSet<String>();
		for (DataInputStream record : records("DB_ranking_classic"))
			stored.add(record.readUTF() + " " + record.readInt() + " " + record.readInt());
		assertEquals(new HashSet<String>(Arrays.asList("P50 50 0", "P40 40 0", "NEW 35 2", "P30 30 0", "P20 20 0")), stored);
		// Entries for mode 0 leave the arcade store empty.
		assertEquals(0, records("DB_ranking_arcade").size());
	}

	@Test
	public void personalRecordIsABetterScoreThanAllEarlierOnes() throws Exception {
		newProfile('2');
		assertTrue(canvas.recordLevelResult("A", 20, 0, 0));
		assertFalse(canvas.recordLevelResult("A", 10, 0, 1));
		// 20 ties the best so far, so it is not a record. Every result of a known profile is still
		// stored, while an unknown name stores nothing.
		assertFalse(canvas.recordLevelResult("A", 20, 1, 0));
		assertTrue(canvas.recordLevelResult("A", 25, 1, 2));
		assertFalse(canvas.recordLevelResult("B", 99, 0, 0));
		DataInputStream record = records("profiles").get(0);
		assertEquals("A", record.readUTF());
		int[] stored = new int[12];
		for (int i = 0; i < stored.length; i++)
			stored[i] = record.readInt();
		assertArrayEquals(new int[] { 20, 0, 0, 10, 0, 1, 20, 1, 0, 25, 1, 2 }, stored);
		assertEquals(0, record.available());
	}
}
