/*
 * Drives the real game with key presses to check enemy patrols, contact deaths, absorbing,
 * shooting, releasing energy and the boss fight. Between waits, the tests read and set GameScene's
 * public fields directly.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class EnemyTest extends PhoneTest {

	/** Leaves one enemy standing on the ground at x, facing left. */
	void oneEnemyAt(int x) {
		// Also clears the boss slot; 272 is the resting y that a released enemy is checked against
		// below.
		killEnemies();
		scene.enemyX[0] = x;
		scene.enemyY[0] = 272;
		scene.enemyAlive[0] = true;
	}

	@Test
	public void enemiesWalkToAndFroAndTouchingOneCostsALife() throws Exception {
		startGame();
		int x = scene.enemyX[0];
		// The enemy walks left, turns at the pit's edge, then walks right past column 12.
		waitFor(() -> scene.enemyX[0] < x);
		waitFor(() -> scene.enemyDir[0] > 0); // turned at the pit's edge
		waitFor(() -> scene.enemyX[0] > 12 * 16);
		scene.enemyX[0] = scene.playerX;
		waitFor(() -> scene.lives == 2);
		// The restart puts the player back at 32 and the enemy back at its column-15 spawn.
		assertEquals(32, scene.playerX);
		assertEquals(15 * 16, scene.enemyX[0]);
	}

	@Test
	public void fiveAbsorbsTheEnemyInFrontOnly() throws Exception {
		startGame();
		// At 300, the enemy is outside the reach box in front of the player at 32, while at 52 it
		// is inside.
		oneEnemyAt(300);
		press(SELECT);
		assertEquals(0, scene.energy);
		assertTrue(scene.enemyAlive[0]);
		oneEnemyAt(52);
		press(SELECT);
		assertFalse(scene.enemyAlive[0]);
		assertEquals(3, scene.energy);
		assertEquals(300, scene.score);
	}

	@Test
	public void shotsUseChargesDefeatEnemiesAndStopAtRock() throws Exception {
		startGame();
		scene.energy = 3;
		oneEnemyAt(150);
		press(SELECT);
		assertEquals(2, scene.energy);
		waitFor(() -> !scene.enemyAlive[0]);
		assertEquals(100, scene.score);
		waitFor(() -> !scene.shotAlive[0] && !scene.shotAlive[1]);
		// Tapping LEFT only turns him, because the release clears the direction, so the next shot
		// flies left until it meets the map's side.
		keyDown(LEFT);
		keyUp(LEFT);
		press(SELECT);
		assertEquals(1, scene.energy);
		waitFor(() -> !scene.shotAlive[0] && !scene.shotAlive[1]); // at the map's left side
	}

	@Test
	public void zeroReleasesTheEnergy() throws Exception {
		startGame();
		scene.energy = 3;
		// With the charges cleared, the next FIRE absorbs instead of shooting.
		press(Canvas.KEY_NUM0);
		assertEquals(0, scene.energy);
		oneEnemyAt(52);
		press(SELECT);
		assertEquals(3, scene.energy);
		assertFalse(scene.shotAlive[0]);
	}

	@Test
	public void bossWalksLetsOutEnemiesCostsALifeAndFallsToShots() throws Exception {
		passLevelOne();
		int boss = scene.bossSlot;
		scene.enemyX[boss] = scene.playerX;
		waitFor(() -> scene.lives == 2);
		int x = scene.enemyX[boss];
		waitFor(() -> scene.enemyX[boss] != x);
		waitFor(() -> scene.enemyAlive[0]);
		assertEquals(272, scene.enemyY[0]);
		int score = scene.score;
		// One hit point left means a single shot ends the fight; killEnemies clears the boss as
		// well, so it is set alive again.
		scene.bossHits = 1;
		killEnemies();
		scene.enemyAlive[boss] = true;
		scene.energy = 3;
		press(SELECT);
		waitFor(() -> state() == TreasureCanvas.STATE_MENU);
		// Defeating the boss adds 3000 and saves the score as the top entry.
		assertEquals(score + 3000, scene.score);
		assertEquals(scene.score, ((int[]) field(canvas, "scores"))[0]);
	}
}
