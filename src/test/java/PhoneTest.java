import static org.junit.Assert.assertSame;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real Midlet in MicroEmulator's Headless mode and presses keys as the phone sends them. */
public abstract class PhoneTest {
	/**
	 * Key codes the emulated phone sends for the arrows, select and the soft keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	Midlet midlet;
	TreasureCanvas canvas;
	GameScene scene;
	String statesSeen;

	interface Condition {
		boolean holds() throws Exception;
	}

	@Before
	public void startPhone() throws Exception {
		// With --rms file the record stores live under this folder, so each test starts with no
		// scores, settings or saved game.
		deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
		start();
	}

	/** Ends the canvas's loop: interrupted in its sleep, it returns. */
	@After
	public void stopPhone() {
		canvas.gameThread.interrupt();
	}

	/** Starts a new Midlet, as the phone does, and waits for its main menu. */
	void start() throws Exception {
		// The old canvas's loop must end before a new Midlet starts.
		if (canvas != null)
			stopPhone();
		// A restart must wait for a Midlet other than the one running before.
		final Object before = MIDletBridge.getCurrentMIDlet();
		// --usesystemclassloader lets the test share the Midlet's classes, so the casts to Midlet
		// and TreasureCanvas hold.
		new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "--rms", "file",
				"--resizableDevice", "240", "320", "Midlet" })).start();
		// Display.getDisplay before the Midlet's own call would race it for the Display: wait for its canvas
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Midlet && MIDletBridge.getCurrentMIDlet() != before
				&& field(MIDletBridge.getCurrentMIDlet(), "canvas") != null);
		midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
		canvas = (TreasureCanvas) field(midlet, "canvas");
		scene = canvas.scene;
		statesSeen = "";
		waitFor(() -> {
			// Records each new state once, polled every 20 ms, so a state shorter than that can be
			// missed.
			if (!statesSeen.endsWith("" + state()))
				statesSeen += state();
			return state() == TreasureCanvas.STATE_MENU;
		});
		assertSame(canvas, Display.getDisplay(midlet).getCurrent());
	}

	/** 开始探险 from the main menu. */
	void startGame() throws Exception {
		press(SELECT);
		waitFor(() -> state() == TreasureCanvas.STATE_GAME && scene.onGround);
	}

	/** Walks Johnny into level 1's chest, which loads the boss level. */
	void passLevelOne() throws Exception {
		startGame();
		killEnemies();
		scene.playerX = 58 * 16;
		keyDown(RIGHT);
		waitFor(() -> scene.mapColumns == 15);
		keyUp(RIGHT);
	}

	void killEnemies() {
		for (int i = 0; i <= scene.enemySlots; i++)
			scene.enemyAlive[i] = false;
	}

	DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	void press(int key) throws Exception {
		keyDown(key);
		keyUp(key);
	}

	void keyDown(int key) throws Exception {
		display().keyPressed(key);
		// The pause gives the game thread time to handle the key before the next step.
		Thread.sleep(60);
	}

	void keyUp(int key) throws Exception {
		display().keyReleased(key);
		Thread.sleep(60);
	}

	int state() throws Exception {
		return (Integer) field(canvas, "state");
	}

	/**
	 * Reads private fields too. The field must be declared in the owner's own class, not a
	 * superclass.
	 */
	static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** What the screen shows in the rectangle, painted once. */
	int[] screen(int x, int y, int width, int height) {
		// Paints the whole canvas into an off-screen image the size of the emulated 240 by 320
		// screen.
		Image image = Image.createImage(240, 320);
		canvas.paint(image.getGraphics());
		int[] rgb = new int[width * height];
		image.getRGB(rgb, 0, width, x, y, width, height);
		return rgb;
	}

	/** The colour that the screen shows at x, y. */
	int pixel(int x, int y) {
		// Drops the alpha byte.
		return screen(x, y, 1, 1)[0] & 0xffffff;
	}

	/** Whether the screen shows the colour anywhere in the rectangle. */
	boolean shows(int color, int x, int y, int width, int height) {
		for (int rgb : screen(x, y, width, height))
			if ((rgb & 0xffffff) == color)
				return true;
		return false;
	}

	static void waitFor(Condition condition) throws Exception {
		// Polls every 20 ms and fails after 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	static void deleteTree(File file) {
		File[] children = file.listFiles();
		// Children go first, since a folder must be empty before it can be deleted.
		if (children != null)
			for (File child : children)
				deleteTree(child);
		file.delete();
	}
}
