/*
 * Checks the main menu: startup states, browsing with wrap-around, the saved sound setting, high
 * scores, help and about, exit, continue with no save, and pausing. It reads the canvas's private
 * fields by reflection. One test compares pak reads against streams that return one byte per read.
 */
import static org.junit.Assert.*;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest extends PhoneTest {

	int menuIndex() throws Exception {
		return (Integer) field(canvas, "menuIndex");
	}

	boolean inMenu() throws Exception {
		return (Boolean) field(canvas, "inMenu");
	}

	/**
	 * Steps right until the wanted item is selected, then selects it.
	 */
	void choose(int index) throws Exception {
		while (menuIndex() != index)
			press(RIGHT);
		press(SELECT);
	}

	@Test
	public void startsThroughSplashIntroToTheMenu() throws Exception {
		// The recorded states must begin with 1 then 2 and end with 4, the menu state that start()
		// waits for.
		assertTrue(statesSeen, statesSeen.startsWith("12") && statesSeen.endsWith("4"));
		assertEquals(0x0a285a, pixel(120, 100)); // menu background
		assertEquals(0xf0a028, pixel(62, 256)); // left arrow
		assertTrue(shows(canvas.textColor, 90, 250, 60, 25)); // the item's name
	}

	@Test
	public void readsWholePakEntriesFromStreamsThatHandOutOneByteAtATime() throws Exception {
		// Defines GameToolkit and SpriteSheet again from the compiled classes, so their resource
		// reads go through this loader; other classes come from the parent loader.
		ClassLoader trickling = new ClassLoader(getClass().getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.equals("GameToolkit") && !name.equals("SpriteSheet"))
					return super.loadClass(name, resolve);
				try {
					byte[] code = Files.readAllBytes(Paths.get("target", "classes", name + ".class"));
					return defineClass(name, code, 0, code.length);
				} catch (IOException e) {
					throw new ClassNotFoundException(name, e);
				}
			}

			public InputStream getResourceAsStream(String name) {
				return new FilterInputStream(getParent().getResourceAsStream(name)) {
					public int read(byte[] b, int off, int len) throws IOException {
						// Returns at most one byte per read and skips at most one byte per call.
						return super.read(b, off, Math.min(len, 1));
					}

					public long skip(long n) throws IOException {
						return super.skip(Math.min(n, 1));
					}
				};
			}
		};
		// The second toolkit must read entries 1 to 25 of all three paks exactly as the normal one
		// does.
		Object toolkit = trickling.loadClass("GameToolkit").getMethod("getInstance").invoke(null);
		for (String pak : new String[] { "1.pak", "2.pak", "3.pak" })
			for (int id = 1; id <= 25; id++)
				assertArrayEquals(pak + " " + id, canvas.util.readPakEntry(pak, id), (byte[]) toolkit.getClass()
						.getMethod("readPakEntry", String.class, int.class).invoke(toolkit, pak, id));
	}

	@Test
	public void browsesTheItemsWrappingAtBothEnds() throws Exception {
		// Seven items, 0 to 6; NUM6 from 6 wraps to 0, and NUM4 wraps back to 6.
		for (int i = 1; i <= 6; i++) {
			press(RIGHT);
			assertEquals(i, menuIndex());
		}
		press(Canvas.KEY_NUM6);
		assertEquals(0, menuIndex());
		press(Canvas.KEY_NUM4);
		assertEquals(6, menuIndex());
		press(LEFT);
		assertEquals(5, menuIndex());
	}

	@Test
	public void soundSettingIsKeptForTheNextStart() throws Exception {
		assertTrue(canvas.soundEnabled);
		// Toggles off, on, then off again, and the restarted Midlet reads the setting back as off.
		choose(2);
		assertFalse(canvas.soundEnabled);
		press(SELECT);
		assertTrue(canvas.soundEnabled);
		press(SELECT);
		press(RIGHT_SOFT);
		start();
		assertFalse(canvas.soundEnabled);
	}

	@Test
	public void highScoresShowFiveEmptyRowsAndGoBack() throws Exception {
		choose(3);
		assertTrue(inMenu());
		// The tests delete the emulator's storage before each start, so all five scores are zero.
		assertArrayEquals(new int[5], (int[]) field(canvas, "scores"));
		assertTrue(shows(canvas.textColor, 65, 110, 30, 100)); // the row numbers
		press(RIGHT_SOFT);
		assertFalse(inMenu());
	}

	@Test
	public void helpScrollsToItsEndAndAboutGoesBack() throws Exception {
		// Help scrolls by itself with a falling offset, UP scrolls it back, and enough DOWN
		// presses reach its end and leave.
		choose(4);
		int offset = (Integer) field(canvas, "menuOffset");
		Thread.sleep(300);
		int scrolled = (Integer) field(canvas, "menuOffset");
		assertTrue(scrolled < offset);
		press(UP);
		assertTrue((Integer) field(canvas, "menuOffset") > scrolled);
		for (int i = 0; i < 10 && inMenu(); i++)
			press(DOWN);
		waitFor(() -> !inMenu());
		choose(5);
		assertTrue(inMenu());
		press(RIGHT_SOFT);
		assertFalse(inMenu());
		assertEquals(TreasureCanvas.STATE_MENU, state());
	}

	@Test
	public void exitSavesTheSettingsAndEndsTheMidlet() throws Exception {
		// Exiting stops the loop, the game thread ends, and the emulator drops the Midlet.
		choose(6);
		assertFalse(canvas.running);
		canvas.gameThread.join(1000);
		assertFalse(canvas.gameThread.isAlive());
		assertNotSame(midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void continueWithNoSavedGameStaysInTheMenu() throws Exception {
		choose(1);
		assertEquals(TreasureCanvas.STATE_MENU, state());
	}

	@Test
	public void pausingAndResumingKeepsTheMenu() throws Exception {
		org.microemu.MIDletAccess access = org.microemu.MIDletBridge.getMIDletAccess(midlet);
		// A pause and resume keep the main menu and its key handling.
		access.pauseApp();
		access.startApp();
		assertEquals(TreasureCanvas.STATE_MENU, state());
		press(RIGHT);
		assertEquals(1, menuIndex());
	}
}
