/*
 * Plays level 1 through the emulated phone to check the start position, HUD and camera, walking
 * and running, the three kinds of jump, coin pickup, the chest, pit deaths, the in-game menu and
 * pausing. Each test starts from a fresh Midlet with empty storage.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class GameTest extends PhoneTest {

	@Test
	public void newGameStartsLevelOneWithHudAndCamera() throws Exception {
		startGame();
		assertEquals(3, scene.lives);
		assertEquals(0, scene.score);
		assertEquals(64, scene.mapColumns);
		assertEquals(32, scene.playerX);
		assertEquals(264, scene.playerY);
		assertEquals(0xfa6400, pixel(40, 270)); // Johnny
		assertEquals(0xfafafa, pixel(1 + 8 + 4, 4)); // HUD: lives' first digit
		int startY = canvas.bubbleY[0];
		waitFor(() -> canvas.bubbleAlive[0] && canvas.bubbleY[0] != startY);
		scene.playerX = 40 * 16;
		// The camera centres the 16-pixel frame on the 240-pixel screen.
		waitFor(() -> scene.cameraX == 40 * 16 + 8 - 120);
	}

	@Test
	public void walksRunsStopsAndRockStopsHim() throws Exception {
		startGame();
		keyDown(LEFT);
		assertTrue(scene.facingLeft);
		keyUp(LEFT);
		killEnemies();
		// From column 20 he walks at 4, runs at 8 after the hold delay, and stops flush 16 pixels
		// left of the rock at column 28.
		scene.playerX = 20 * 16;
		keyDown(RIGHT);
		assertFalse(scene.facingLeft);
		waitFor(() -> scene.playerVx == 4);
		waitFor(() -> scene.playerVx == 8);
		waitFor(() -> scene.playerX == 28 * 16 - 16); // against the rock at column 28
		keyUp(RIGHT);
		waitFor(() -> scene.playerVx == 0);
	}

	@Test
	public void jumpsInPlaceSidewaysSteeredAndRunning() throws Exception {
		startGame();
		killEnemies();
		// A jump in place lands back on the same spot.
		press(UP);
		waitFor(() -> scene.playerY < 264);
		waitFor(() -> scene.onGround);
		assertEquals(32, scene.playerX);
		assertEquals(264, scene.playerY);
		press(Canvas.KEY_NUM3);
		assertEquals(4, scene.playerVx);
		waitFor(() -> scene.onGround);
		press(Canvas.KEY_NUM1);
		assertEquals(-4, scene.playerVx);
		waitFor(() -> scene.onGround);
		// Holding RIGHT after an UP jump steers him at walking speed in the air.
		press(UP);
		keyDown(RIGHT);
		waitFor(() -> scene.playerVx == 4 && !scene.onGround);
		keyUp(RIGHT);
		waitFor(() -> scene.onGround);
		scene.playerX = 16 * 16;
		keyDown(RIGHT);
		waitFor(() -> scene.playerVx == 8);
		// A sideways jump made while running right keeps the running speed.
		press(Canvas.KEY_NUM3);
		assertEquals(8, scene.playerVx);
		keyUp(RIGHT);
	}

	@Test
	public void coinIsPickedUp() throws Exception {
		startGame();
		// Row 17, column 5 of the 64-column map.
		int coin = 17 * 64 + 5;
		assertEquals(GameScene.TILE_COIN, scene.map[coin]);
		keyDown(RIGHT);
		waitFor(() -> scene.coinsCollected == 1);
		keyUp(RIGHT);
		assertEquals(100, scene.score);
		assertEquals(GameScene.TILE_WATER, scene.map[coin]);
	}

	@Test
	public void chestPassesTheLevelAndContinueBringsItBack() throws Exception {
		passLevelOne();
		assertEquals(2, canvas.sceneId);
		assertEquals(1, scene.stage);
		assertEquals(1000, scene.score);
		// After a restart, the second menu item continues at the saved scene, with stage and score
		// kept and lives back at three.
		start();
		press(RIGHT);
		press(SELECT);
		waitFor(() -> state() == TreasureCanvas.STATE_GAME);
		assertEquals(2, canvas.sceneId);
		assertEquals(15, scene.mapColumns);
		assertEquals(3, scene.lives);
		assertEquals(1, scene.stage);
		assertEquals(1000, scene.score);
	}

	@Test
	public void pitCostsALifeAndTheLastOneEndsTheGame() throws Exception {
		startGame();
		// Walking right from the start drops him into the pit.
		keyDown(RIGHT);
		waitFor(() -> scene.lives == 2);
		keyUp(RIGHT);
		assertEquals(32, scene.playerX);
		// The reload has put the coin back.
		assertEquals(GameScene.TILE_COIN, scene.map[17 * 64 + 5]);
		scene.lives = 1;
		keyDown(RIGHT);
		waitFor(() -> state() == TreasureCanvas.STATE_LOADING);
		keyUp(RIGHT);
		waitFor(() -> state() == TreasureCanvas.STATE_MENU);
		assertEquals(scene.score, ((int[]) field(canvas, "scores"))[0]);
		assertEquals(0x0a285a, pixel(120, 100)); // menu background back
	}

	@Test
	public void gameMenuStopsTheGameTogglesSoundAndQuits() throws Exception {
		startGame();
		// Holding RIGHT while the menu opens must not move him; the sleep checks that both he and
		// the bubbles stay frozen.
		keyDown(RIGHT);
		press(LEFT_SOFT);
		assertTrue(scene.menuOpen);
		int x = scene.playerX;
		int startY = canvas.bubbleY[0];
		Thread.sleep(300);
		assertEquals(x, scene.playerX);
		assertEquals(startY, canvas.bubbleY[0]);
		keyUp(RIGHT);
		press(RIGHT_SOFT);
		assertFalse(scene.menuOpen);
		press(LEFT_SOFT);
		// DOWN then SELECT turns sound off; DOWN again reaches the quit item, which LEFT_SOFT also
		// confirms, saving the score.
		press(DOWN);
		press(SELECT);
		assertFalse(canvas.soundEnabled);
		press(DOWN);
		scene.score = 500;
		press(LEFT_SOFT);
		waitFor(() -> state() == TreasureCanvas.STATE_MENU);
		assertEquals(500, ((int[]) field(canvas, "scores"))[0]);
	}

	@Test
	public void pausingThePhoneOpensTheGameMenu() throws Exception {
		startGame();
		MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
		// Pausing and resuming the Midlet opens the game menu, and the game stays frozen until
		// SELECT resumes it.
		access.pauseApp();
		access.startApp();
		assertTrue(scene.menuOpen);
		int y = scene.playerY;
		Thread.sleep(300);
		assertEquals(y, scene.playerY);
		press(SELECT);
		assertFalse(scene.menuOpen);
	}
}
