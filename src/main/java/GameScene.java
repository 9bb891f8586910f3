/*
 * Runs one level of a side-scrolling platformer on a tile map. loadLevel decodes a pak entry into
 * the map and turns its marker tiles into the player, up to eight enemies and a boss. Each tick
 * moves the player, then the enemies, then the shots, and stops as soon as one of those steps
 * reloads the level or changes the canvas scene. The key handlers only set intent fields and
 * velocities, which movePlayer reads on the next tick. Enemies and the boss share parallel arrays,
 * and energy links the two fire actions: absorbing an enemy fills the charges, and each shot
 * spends one.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScene {

	private TreasureCanvas canvas;
	private GameToolkit util;

	public int score;
	/**
	 * Shot charges left; at zero, FIRE absorbs an enemy instead of shooting.
	 */
	public byte energy;
	public byte lives;
	public byte coinsCollected;
	public int stage;

	// Roles of the game's sheets, canvas.sprites[0..6]
	private final int tileSheet = 0;
	private final int johnnySheet = 1;
	private final int enemySheet = 2;
	private final int bossSheet = 3;
	private final int itemSheet = 4;
	private final int shotSheet = 5;
	private final int iconSheet = 6;

	/**
	 * Codes used both in the level data and in map; the enemy, boss and start codes become actors
	 * at load, and their cells stay 0, which is water.
	 */
	public static final int TILE_WATER = 0;
	public static final int TILE_ROCK = 1;
	public static final int TILE_COIN = 2;
	public static final int TILE_CHEST = 3;
	public static final int TILE_ENEMY = 4;
	public static final int TILE_BOSS = 5;
	public static final int TILE_START = 6;
	public final int tileSize = 16;

	/**
	 * Speeds are in pixels per tick; runDelay is the number of held ticks before walking becomes
	 * running.
	 */
	private final int walkSpeed = 4;
	private final int runSpeed = 8;
	private final int runDelay = 10;
	private final int jumpSpeed = 14;
	private final int gravity = 2;
	private final int maxFall = 12;
	private final int enemySpeed = 2;
	private final int shotSpeed = 12;
	private final int absorbRange = 24;
	private final int energyCharges = 3;
	private final int bossHitPoints = 5;
	private final int bossReleaseTicks = 40;

	public byte[] map;
	public int mapColumns;
	public int mapRows;
	public int cameraX;

	public int playerX;
	public int playerY;
	public int playerVx;
	public int playerVy;
	public boolean onGround;
	public boolean facingLeft;
	private boolean steering;
	private int moveDir;
	private int holdTicks;

	// Ordinary enemies, and the boss in the last slot
	public final int enemySlots = 8;
	/**
	 * The boss takes index enemySlots, so each enemy array holds enemySlots + 1 entries and
	 * ordinary enemies use 0..7.
	 */
	public final int bossSlot = enemySlots;
	public int[] enemyX;
	public int[] enemyY;
	public int[] enemyDir;
	public boolean[] enemyAlive;
	public int bossHits;
	/**
	 * Ticks since the boss last let out an enemy.
	 */
	private int bossTimer;

	public final int shotSlots = 3;
	public int[] shotX;
	public int[] shotY;
	public int[] shotDir;
	public boolean[] shotAlive;

	public boolean menuOpen;
	public int menuIndex;
	private final int menuResume = 0;
	private final int menuSound = 1;
	private final int menuQuit = 2;

	public GameScene(TreasureCanvas canvas) {
		this.canvas = canvas;
		util = canvas.util;
		enemyX = new int[enemySlots + 1];
		enemyY = new int[enemySlots + 1];
		enemyDir = new int[enemySlots + 1];
		enemyAlive = new boolean[enemySlots + 1];
		shotX = new int[shotSlots];
		shotY = new int[shotSlots];
		shotDir = new int[shotSlots];
		shotAlive = new boolean[shotSlots];
	}

	public void resetScene() {
		lives = 3;
		score = 0;
		energy = 0;
		coinsCollected = 0;
		stage = 0;
	}

	/**
	 * Byte 0 is the column count, byte 1 the row count, and the tiles follow row by row from byte
	 * 2.
	 */
	public void loadLevel(String pakName, int id, boolean restart) {
		byte[] data = util.readPakEntry(pakName, id);
		mapColumns = util.toUnsigned(data[0]);
		mapRows = util.toUnsigned(data[1]);
		map = new byte[mapColumns * mapRows];
		for (int i = 0; i <= enemySlots; i++)
			enemyAlive[i] = false;
		for (int i = 0; i < shotSlots; i++)
			shotAlive[i] = false;
		int enemies = 0;
		for (int i = 0; i < map.length; i++) {
			int x = (i % mapColumns) * tileSize;
			// y is the bottom edge of the tile's row, for example (17 + 1) * 16 = 288 for row 17,
			// so actors are placed with their feet on that line.
			int y = (i / mapColumns + 1) * tileSize;
			switch (data[i + 2]) {
			case TILE_START:
				playerX = x;
				playerY = y - canvas.sprites[johnnySheet].frameHeight;
				break;
			case TILE_ENEMY:
				// Enemy tiles beyond the eighth are dropped.
				if (enemies < enemySlots)
					spawnEnemy(enemies++, x, y);
				break;
			case TILE_BOSS:
				// If the map holds several boss tiles, the last one read wins.
				spawnEnemy(bossSlot, x, y);
				bossHits = bossHitPoints;
				bossTimer = 0;
				break;
			default:
				map[i] = data[i + 2];
				break;
			}
		}
		data = null;
		// A restart after a lost life clears the energy, while moving on to the next level keeps
		// it; lives and score are not touched here.
		if (restart)
			energy = 0;
		playerVx = 0;
		playerVy = 0;
		onGround = false;
		facingLeft = false;
		steering = false;
		moveDir = 0;
		holdTicks = 0;
		menuOpen = false;
		int levelWidth = mapColumns * tileSize;
		canvas.setEnemyBounds(0, levelWidth);
		canvas.setScreenBounds(0, mapRows * tileSize);
		canvas.setSpawnRange(0, levelWidth);
		canvas.clearBubbles();
		canvas.resetLanes();
		// Sets the camera before the first draw of the level.
		updateCamera();
	}

	// Stands an enemy (or the boss) on the bottom of the tile that ends at y.
	private void spawnEnemy(int slot, int x, int y) {
		enemyX[slot] = x;
		enemyY[slot] = y - sheetOf(slot).frameHeight;
		enemyDir[slot] = -1;
		enemyAlive[slot] = true;
	}

	/**
	 * The boss slot draws and collides with the boss sheet's frame size, and every other slot with
	 * the enemy sheet's.
	 */
	private SpriteSheet sheetOf(int slot) {
		return canvas.sprites[slot == bossSlot ? bossSheet : enemySheet];
	}

	public void pauseScene() {
		menuOpen = true;
		menuIndex = menuResume;
		// Clears the held direction so the player does not keep walking after resuming.
		moveDir = 0;
	}

	// Key pressed, as a TreasureCanvas action.
	public void keyPressed(int action) {
		// While the menu is open, every key goes to the menu.
		if (menuOpen) {
			menuKey(action);
			return;
		}
		switch (action) {
		case TreasureCanvas.KEY_LEFT:
			hold(-1);
			break;
		case TreasureCanvas.KEY_RIGHT:
			hold(1);
			break;
		case TreasureCanvas.KEY_UP:
			// A jump from UP sets steering, so a held direction can steer in the air.
			if (onGround) {
				playerVy = -jumpSpeed;
				onGround = false;
				steering = true;
			}
			break;
		case TreasureCanvas.KEY_1:
			jumpSideways(-1);
			break;
		case TreasureCanvas.KEY_3:
			jumpSideways(1);
			break;
		case TreasureCanvas.KEY_FIRE:
			if (energy == 0)
				absorb();
			else
				fire();
			break;
		case TreasureCanvas.KEY_0:
			energy = 0;
			break;
		case TreasureCanvas.KEY_LEFT_SOFT:
			pauseScene();
			break;
		}
	}

	// Key released.
	public void keyReleased(int action) {
		// Only releasing the key of the current direction stops the walk: if RIGHT was pressed
		// after LEFT, releasing LEFT leaves the player walking right.
		if ((action == TreasureCanvas.KEY_LEFT && moveDir < 0)
				|| (action == TreasureCanvas.KEY_RIGHT && moveDir > 0)) {
			moveDir = 0;
			holdTicks = 0;
		}
	}

	private void hold(int dir) {
		moveDir = dir;
		// Restarting the count means a new press must be held more than runDelay ticks before it
		// becomes a run.
		holdTicks = 0;
		facingLeft = dir < 0;
	}

	private boolean running() {
		return holdTicks > runDelay;
	}

	private void jumpSideways(int dir) {
		if (!onGround)
			return;
		// Keeps run speed only when already running the same way. For example, after 11 ticks held
		// right, KEY_3 gives 8, but KEY_1 gives -4.
		playerVx = dir * (running() && moveDir == dir ? runSpeed : walkSpeed);
		playerVy = -jumpSpeed;
		onGround = false;
		// A sideways jump follows a fixed arc, because movePlayer only steers when steering is
		// set.
		steering = false;
		facingLeft = dir < 0;
	}

	private void menuKey(int action) {
		switch (action) {
		case TreasureCanvas.KEY_LEFT:
		case TreasureCanvas.KEY_UP:
			menuIndex = util.retreatOrReset(menuIndex, 1, menuQuit);
			break;
		case TreasureCanvas.KEY_RIGHT:
		case TreasureCanvas.KEY_DOWN:
			menuIndex = util.advanceOrReset(menuIndex, 1, menuQuit);
			break;
		case TreasureCanvas.KEY_LEFT_SOFT:
		case TreasureCanvas.KEY_FIRE:
			if (menuIndex == menuResume) {
				menuOpen = false;
			} else if (menuIndex == menuSound) {
				// Music is loaded before the sound setting is toggled.
				util.loadMusic();
				canvas.toggleSound();
			} else {
				canvas.saveScores(false);
				canvas.setScene(TreasureCanvas.STATE_LOADING);
			}
			break;
		case TreasureCanvas.KEY_RIGHT_SOFT:
			menuOpen = false;
			break;
		}
	}

	private void absorb() {
		// The reach box is absorbRange pixels wide, sits just outside the player's frame on the
		// facing side, and is as tall as the player.
		int frontX = facingLeft ? playerX - absorbRange : playerX
				+ canvas.sprites[johnnySheet].frameWidth;
		int enemy = hitEnemy(frontX, playerY, absorbRange,
				canvas.sprites[johnnySheet].frameHeight);
		// hitEnemy checks ordinary slots before the boss, and the boss itself cannot be absorbed.
		// The charge count is set to three, not added to.
		if (enemy >= 0 && enemy != bossSlot) {
			enemyAlive[enemy] = false;
			energy = energyCharges;
			score += util.mediumValue;
		}
	}

	private void fire() {
		// Uses the first free slot; with all three shots in flight, nothing happens and no charge
		// is spent.
		for (int shot = 0; shot < shotSlots; shot++) {
			if (!shotAlive[shot]) {
				SpriteSheet johnny = canvas.sprites[johnnySheet];
				SpriteSheet shotSprite = canvas.sprites[shotSheet];
				shotDir[shot] = facingLeft ? -1 : 1;
				shotX[shot] = facingLeft ? playerX - shotSprite.frameWidth
						: playerX + johnny.frameWidth;
				shotY[shot] = playerY
						+ (johnny.frameHeight - shotSprite.frameHeight) / 2;
				shotAlive[shot] = true;
				energy--;
				break;
			}
		}
	}

	// The first live enemy slot whose box meets the given one, or -1.
	private int hitEnemy(int x, int y, int w, int h) {
		for (int i = 0; i <= enemySlots; i++) {
			SpriteSheet sheet = sheetOf(i);
			// The comparisons are strict, so boxes that only touch at an edge do not count as a
			// hit.
			if (enemyAlive[i] && x < enemyX[i] + sheet.frameWidth
					&& enemyX[i] < x + w && y < enemyY[i] + sheet.frameHeight
					&& enemyY[i] < y + h)
				return i;
		}
		return -1;
	}

	// Off the map's sides is rock, above and below it water.
	private int tileAt(int px, int py) {
		if (px < 0 || px >= mapColumns * tileSize)
			return TILE_ROCK;
		if (py < 0 || py >= mapRows * tileSize)
			return TILE_WATER;
		// Pixel coordinates map to a cell by integer division.
		return map[(py / tileSize) * mapColumns + px / tileSize];
	}

	// The map index of a tile of the given type under the box, or -1.
	private int findTile(int x, int y, int w, int h, int type) {
		// Samples the box every tileSize pixels plus its last column and row, clamped by w - 1 and
		// h - 1. For w = 16 and h = 24, it tests x offsets 0 and 15 and y offsets 0, 16 and 23.
		for (int i = 0; i < h + tileSize; i += tileSize) {
			for (int j = 0; j < w + tileSize; j += tileSize) {
				int px = x + util.min(j, w - 1);
				int py = y + util.min(i, h - 1);
				if (tileAt(px, py) == type)
					return (px < 0 || px >= mapColumns * tileSize) ? 0
							: (py / tileSize) * mapColumns + px / tileSize;
			}
		}
		return -1;
	}

	public void tick() {
		if (menuOpen)
			return;
		// The || short-circuits, so after the player leaves the level the reloaded enemies and
		// shots are not moved in the same tick.
		if (movePlayer() || moveEnemies() || moveShots())
			return;
		updateCamera();
		canvas.updateBubbles();
		canvas.updateLanes();
	}

	// Returns true when the level was left (life lost or chest reached).
	private boolean movePlayer() {
		SpriteSheet johnny = canvas.sprites[johnnySheet];
		int w = johnny.frameWidth;
		int h = johnny.frameHeight;
		if (moveDir != 0)
			holdTicks++;
		// On the ground, the speed comes straight from the input, so releasing the key stops him
		// at once; in the air, a steered jump keeps at least walking speed.
		if (onGround)
			playerVx = moveDir * (running() ? runSpeed : walkSpeed);
		else if (steering && moveDir != 0)
			playerVx = moveDir * util.max(util.abs(playerVx), walkSpeed);

		int step = playerVx > 0 ? 1 : -1;
		// Moves one pixel at a time so he stops flush against rock instead of passing into it.
		for (int i = util.abs(playerVx); i > 0
				&& findTile(playerX + step, playerY, w, h, TILE_ROCK) < 0; i--)
			playerX += step;

		// A jump of 14 gives -12, -10, ... -2, so he rises 42 pixels over six ticks, then falls at
		// up to 12 per tick.
		playerVy = util.min(playerVy + gravity, maxFall);
		step = playerVy > 0 ? 1 : -1;
		// onGround is recomputed each tick and is set only when a downward move is blocked;
		// hitting a ceiling just zeroes the vertical speed.
		onGround = false;
		for (int i = util.abs(playerVy); i > 0; i--) {
			if (findTile(playerX, playerY + step, w, h, TILE_ROCK) >= 0) {
				onGround = step > 0;
				playerVy = 0;
				break;
			}
			playerY += step;
		}

		// Cells below the map read as water, so a fall through a pit carries him past the bottom
		// edge.
		if (playerY >= mapRows * tileSize) {
			loseLife();
			return true;
		}
		int coin;
		// Loops until no coin remains under the box, since each pass turns only one coin into
		// water.
		while ((coin = findTile(playerX, playerY, w, h, TILE_COIN)) >= 0) {
			map[coin] = TILE_WATER;
			coinsCollected++;
			score += util.smallValue;
		}
		if (findTile(playerX, playerY, w, h, TILE_CHEST) >= 0) {
			score += util.largeValue;
			stage++;
			canvas.saveScores(true);
			canvas.sceneId++;
			// The next level comes from sceneId + 1, with restart false, so energy, lives and
			// score carry over.
			loadLevel(util.pak2Name, canvas.sceneId, false);
			return true;
		}
		return false;
	}

	// Enemies walk to and fro on their ground; the boss now and then lets one out.
	private boolean moveEnemies() {
		for (int i = 0; i <= enemySlots; i++) {
			if (!enemyAlive[i])
				continue;
			SpriteSheet sheet = sheetOf(i);
			int nextX = enemyX[i] + enemyDir[i] * enemySpeed;
			// The leading bottom corner: the right edge when walking right, the left edge when
			// walking left.
			int footX = enemyDir[i] > 0 ? nextX + sheet.frameWidth - 1 : nextX;
			// Turns at rock ahead or where no rock lies under the leading corner, as at a pit's
			// edge; a turning enemy does not move that tick.
			if (findTile(nextX, enemyY[i], sheet.frameWidth,
					sheet.frameHeight, TILE_ROCK) >= 0
					|| tileAt(footX, enemyY[i] + sheet.frameHeight) != TILE_ROCK)
				enemyDir[i] = -enemyDir[i];
			else
				enemyX[i] = nextX;
		}
		// The timer runs only while the boss is alive. Every 40 ticks it resets even if every slot
		// is taken, and in that case no enemy is let out.
		if (enemyAlive[bossSlot] && ++bossTimer >= bossReleaseTicks) {
			bossTimer = 0;
			for (int i = 0; i < enemySlots; i++) {
				if (!enemyAlive[i]) {
					SpriteSheet boss = canvas.sprites[bossSheet];
					// Centres the new enemy under the boss and stands it on the boss's bottom
					// line, since spawnEnemy subtracts the enemy's own height.
					spawnEnemy(i, enemyX[bossSlot]
							+ (boss.frameWidth - sheetOf(i).frameWidth) / 2,
							enemyY[bossSlot] + boss.frameHeight);
					enemyDir[i] = enemyDir[bossSlot];
					break;
				}
			}
		}
		SpriteSheet johnny = canvas.sprites[johnnySheet];
		// Contact with any live slot, the boss included, costs a life.
		if (hitEnemy(playerX, playerY, johnny.frameWidth, johnny.frameHeight) >= 0) {
			loseLife();
			return true;
		}
		return false;
	}

	// Returns true when the boss fell.
	private boolean moveShots() {
		SpriteSheet shotSprite = canvas.sprites[shotSheet];
		for (int shot = 0; shot < shotSlots; shot++) {
			if (!shotAlive[shot])
				continue;
			// Each shot is tested only at its new position, 12 pixels on.
			shotX[shot] += shotDir[shot] * shotSpeed;
			int enemy = hitEnemy(shotX[shot], shotY[shot],
					shotSprite.frameWidth, shotSprite.frameHeight);
			// A boss hit uses up the shot; when the last hit point goes, the score is saved and
			// the canvas leaves the game.
			if (enemy == bossSlot) {
				shotAlive[shot] = false;
				if (--bossHits == 0) {
					enemyAlive[bossSlot] = false;
					score += util.maxValue;
					canvas.saveScores(false);
					canvas.setScene(TreasureCanvas.STATE_LOADING);
					return true;
				}
			} else if (enemy >= 0) {
				shotAlive[shot] = false;
				enemyAlive[enemy] = false;
				score += util.smallValue;
			} else if (findTile(shotX[shot], shotY[shot],
					shotSprite.frameWidth, shotSprite.frameHeight, TILE_ROCK) >= 0) {
				shotAlive[shot] = false;
			}
		}
		return false;
	}

	// A lost life restarts the level; the last one ends the game.
	private void loseLife() {
		lives--;
		if (lives <= 0) {
			canvas.saveScores(false);
			canvas.setScene(TreasureCanvas.STATE_LOADING);
		} else {
			// Reloading the same entry restores its coins and enemies.
			loadLevel(util.pak2Name, canvas.sceneId, true);
		}
	}

	private void updateCamera() {
		// Centres the player's frame on the screen, limited to 0 through levelWidth - screenWidth.
		// With a 16-pixel frame and a 240-pixel screen, playerX 640 gives 640 + 8 - 120 = 528.
		cameraX = util.clamp(playerX + canvas.sprites[johnnySheet].frameWidth
				/ 2 - util.screenWidth / 2, 0, mapColumns * tileSize
				- util.screenWidth);
	}

	public void drawScene(Graphics g) {
		SpriteSheet tiles = canvas.sprites[tileSheet];
		SpriteSheet items = canvas.sprites[itemSheet];
		for (int row = 0; row < mapRows; row++) {
			// Draws only the columns that overlap the screen, and every row.
			for (int col = cameraX / tileSize; col < mapColumns
					&& col * tileSize < cameraX + util.screenWidth; col++) {
				int tile = map[row * mapColumns + col];
				int sx = col * tileSize - cameraX;
				// Water is the background and is not drawn.
				if (tile == TILE_ROCK)
					tiles.drawFrameAt(g, sx, row * tileSize, 0, false);
				else if (tile == TILE_COIN || tile == TILE_CHEST)
					items.drawFrameAt(g, sx, row * tileSize, tile - TILE_COIN,
							false);
			}
		}
		for (int i = 0; i <= enemySlots; i++) {
			if (enemyAlive[i])
				sheetOf(i).drawFrameAt(g, enemyX[i] - cameraX, enemyY[i], 0,
						enemyDir[i] < 0);
		}
		// Frames are flipped when the sprite faces left.
		canvas.sprites[johnnySheet].drawFrameAt(g, playerX - cameraX, playerY,
				0, facingLeft);
		for (int shot = 0; shot < shotSlots; shot++) {
			if (shotAlive[shot])
				canvas.sprites[shotSheet].drawFrameAt(g, shotX[shot] - cameraX,
						shotY[shot], 0, shotDir[shot] < 0);
		}
		// The canvas layers are drawn in world coordinates, offset by the camera.
		canvas.drawBubbles(g, cameraX, 0);
		canvas.drawSprites(g, cameraX, 0);
		// The HUD and the menu are drawn last so they lie on top.
		drawHud(g);
		if (menuOpen)
			drawMenu(g);
	}

	// Lives, coins, energy, stage and score along the top row.
	private void drawHud(Graphics g) {
		SpriteSheet icons = canvas.sprites[iconSheet];
		// Resets the clip so the HUD row can be painted in full.
		g.setClip(0, 0, util.screenWidth, util.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, util.screenWidth, canvas.hudRowHeight);
		int y = (canvas.hudRowHeight - util.getDigitHeight()) / 2;
		// Each drawScore result is used as the next x, with an 8-pixel gap added.
		int x = util.drawScore(g, 4, y, lives, 1) + 8;
		x = util.drawScore(g, x, y, coinsCollected, 4) + 8;
		icons.drawFrameAt(g, x, y, 0, false);
		x = util.drawScore(g, x + icons.frameWidth, y, energy, 0) + 8;
		icons.drawFrameAt(g, x, y, 1, false);
		x = util.drawScore(g, x + icons.frameWidth, y, stage, 0) + 8;
		util.drawScore(g, x, y, score, 0);
	}

	private void drawMenu(Graphics g) {
		// A fixed 140 by 100 box centred on the screen, with 20-pixel rows from 20 below its top;
		// the selected row uses the highlight colour.
		int width = 140;
		int height = 100;
		int x = (util.screenWidth - width) / 2;
		int y = (util.screenHeight - height) / 2;
		util.drawFrame(g, x, y, width, height, true);
		String[] items = { "继续游戏", canvas.soundEnabled ? "音效：开" : "音效：关",
				"返回主菜单" };
		for (int i = 0; i < items.length; i++) {
			util.drawCenteredString(items[i], g, x, y + 20 + i * 20, width, 20,
					i == menuIndex ? canvas.highlightColor : 0xffffff,
					canvas.smallFont);
		}
	}
}
