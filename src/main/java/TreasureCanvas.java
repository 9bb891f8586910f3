/*
 * Runs the application shell on a 240×320 full-screen canvas: a splash, an intro during which
 * sprite sheets load, a loading bar if loading overruns, a main menu, and gameplay handed to
 * GameScene. A thread started by the constructor ticks the current state about every 100 ms and
 * asks for repaints, while paint and keyPressed branch on the same state field, which changes only
 * through setScene. The menu animates two pools of moving sprites kept in parallel arrays. The
 * sound setting, the top five scores and one saved game live in a record store as records 1, 2 and
 * 3.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class TreasureCanvas extends FullCanvas implements Runnable {

	public Midlet midlet;
	public GameToolkit util = GameToolkit.getInstance();
	public GameScene scene;

	/**
	 * Holds one of the STATE_ constants; setScene is the only writer, and it also restarts
	 * sceneStartTime, which the timed transitions in run measure from.
	 */
	private int state;
	public static final int STATE_SPLASH = 1;
	public static final int STATE_INTRO = 2;
	public static final int STATE_LOADING = 3;
	public static final int STATE_MENU = 4;
	public static final int STATE_GAME = 5;
	private String loadingText = "载入中…";

	/**
	 * Game actions produced by mapKey; the menu code and GameScene receive these, not raw key
	 * codes.
	 */
	public static final int KEY_NONE = 0;
	public static final int KEY_UP = 1;
	public static final int KEY_DOWN = 2;
	public static final int KEY_LEFT = 3;
	public static final int KEY_RIGHT = 4;
	public static final int KEY_1 = 5;
	public static final int KEY_3 = 6;
	public static final int KEY_FIRE = 7;
	public static final int KEY_0 = 8;
	public static final int KEY_LEFT_SOFT = 11;
	public static final int KEY_RIGHT_SOFT = 12;

	public final int menuColumns = 7;
	public final int hudRowHeight = 19;
	public final int helpRows = 4;
	public final int helpColumns = 4;
	public final int fontLineSpacing = 11;
	public final int maxPlayers = 2;

	/**
	 * Index of the last sheet slot loadResources has passed, or -1 before any; 10 means all eleven
	 * slots are filled, and the loading bar's width is derived from it.
	 */
	private int loadPercent;
	/**
	 * Slots 0–6 are read from pak1Name and 7–10 from pak3Name; 9 holds the menu arrows, 10 the
	 * menu background, and 7–10 are dropped on entering the game.
	 */
	public SpriteSheet[] sprites;

	public int enemyMinX;
	public int screenMinY;
	public int enemyMaxX;
	public int screenMaxY;
	public SpriteSheet bubbleSprite;
	public final int[] bubbleStepX;
	public final int[] bubbleStepY;
	public final int helpLines = 20;
	public final int projectileSlots = 4;
	public final int bulletPoolSize = 20;
	public final int maxWaves = 5;
	private final int maxSpawnPerTick = 2;
	public int bubbleTimer;
	public int maxBubbles;
	/**
	 * Four y limits computed by setScreenBounds; a bubble takes the first frame index whose limit
	 * its y exceeds.
	 */
	public int[] frameThresholds;

	/**
	 * Bubble pool of bubbleSlots (20) parallel entries; a slot's other values matter only while
	 * bubbleAlive is true.
	 */
	public int[] bubbleX;
	public int[] bubbleY;
	public int[] bubblePhase;
	public int[] bubbleFrame;
	public boolean[] bubbleAlive;

	public SpriteSheet fishSprite;
	public final int[] laneStepX;
	public final int[] upStep;
	public final int[] downStep;
	public final int[] frameSeqUp;
	public final int[] frameSeqDown;
	public final int bulletSlots = 4;
	public final int bubbleSlots = 20;
	private final int assetSet = 1;
	private final int frameLimit = 20;

	private int spawnMinX;
	private int spawnMaxX;
	public int fishTimer;
	public int maxSprites;
	/**
	 * Pool of bulletSlots (4) parallel entries; laneUp is the vertical direction and laneFrame
	 * indexes laneStepX.
	 */
	public int[] laneX;
	public int[] laneY;
	public boolean[] laneUp;
	public int[] laneFrame;
	public boolean[] laneAlive;

	private SpriteSheet titleSprite;
	private SpriteSheet menuSprite;
	private SpriteSheet helpSprite;

	private Image backgroundImage;
	private Graphics screenGraphics;
	private Font menuFont;
	private int fontHeight;
	/**
	 * Cleared after the splash or intro screen is drawn once, so those static screens are not
	 * redrawn every tick; setScene sets it again.
	 */
	private boolean needRepaint;
	private long sceneStartTime;
	private long frameTime;

	private final int menuItemCount = 7;
	public final int textColor = 0xffff00;
	public final Font smallFont;
	public final int highlightColor = 0xffff00;

	private String[] menuTexts;
	private String helpText;
	private String aboutText;
	public boolean soundEnabled;
	private String musicFile;

	private final int menuStart = 0;
	private final int menuContinue = 1;
	private final int menuSound = 2;
	private final int menuScores = 3;
	private final int menuHelp = 4;
	private final int menuAbout = 5;
	private final int menuExit = 6;

	/**
	 * 0–6, matching menuStart through menuExit.
	 */
	private int menuIndex;
	/**
	 * True while a scores, help or about page is open in place of the main menu.
	 */
	private boolean inMenu;
	/**
	 * Vertical offset of the help or about text; it starts at menuOffsetMax and run lowers it 2
	 * per tick, so the text scrolls up.
	 */
	private int menuOffset;
	private int menuOffsetMax;
	private boolean menuDone;

	private final int noSelection = -2;
	private final int scoreSlots = 20;
	private final int optionCount = 2;

	private int bgOffsetX;
	private int bgFrame;
	private int scrollY;
	private int bgTimer;
	private int arrowOffset;
	/**
	 * Set by a left or right press to show the pressed arrow frame; run clears both after three
	 * ticks using pendingTicks.
	 */
	private boolean leftPending = false;
	private boolean rightPending = false;
	private int pendingTicks = 0;
	private final int selectionCount = 3;
	private final int pauseIndex = 5;
	private String[] numberLabels;
	/**
	 * Five scores, highest first, stored as record 2.
	 */
	private int[] scores;

	private final int spawnPoolSize = 20;
	private final int lanePoolSize = 12;

	private final int tickStep = 1;
	private final int shotStep = 1;
	private final int warpStep = 2;
	private final int fallStep = 3;
	public final int bulletLimit = 15;

	/**
	 * Level number given to loadLevel; saved to record 3 as sceneId + 1.
	 */
	public byte sceneId;
	public boolean running;
	public Thread gameThread = null;
	private String storeName = "sea";

	/**
	 * Builds the lookup tables and pools, loads the bubble, lane and title sheets, enters the
	 * splash state, and starts the tick thread after all fields are assigned.
	 */
	public TreasureCanvas() {
		// bubbleStepX is the sideways drift per phase; bubbleStepY is the rise per frame index, so
		// higher frame indices climb faster.
		bubbleStepX = new int[] { -1, 0, 0, 1, 0, 0, -2, 0, 0, 2 };
		bubbleStepY = new int[] { -3, -4, -6, -7 };
		frameThresholds = new int[4];
		bubbleX = new int[bubbleSlots];
		bubbleY = new int[bubbleSlots];
		bubblePhase = new int[bubbleSlots];
		bubbleFrame = new int[bubbleSlots];
		bubbleAlive = new boolean[bubbleSlots];
		// Sixteen sideways steps, one per laneFrame value.
		laneStepX = new int[] { -1, 0, 0, 2, 0, 0, -1, 0, 0, 1, 0, 0, -2, 0, 0,
				1 };
		// Vertical steps picked by laneFrame parity: a rising lane moves up 1 then 2 pixels, a
		// sinking one moves down 1 each tick.
		upStep = new int[] { -1, -2 };
		downStep = new int[] { 1, 1 };
		frameSeqUp = new int[] { 0, 2, 1, 1, 1 };
		frameSeqDown = new int[] { 1, 1, 1, 1 };
		laneX = new int[bulletSlots];
		laneY = new int[bulletSlots];
		laneUp = new boolean[bulletSlots];
		laneFrame = new int[bulletSlots];
		laneAlive = new boolean[bulletSlots];
		titleSprite = null;
		menuSprite = null;
		helpSprite = null;
		needRepaint = true;
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL);
		menuTexts = new String[] { "开始探险", "继续寻宝", "音效：开", "音效：关",
				"高分纪录", "帮助", "关于", "退出游戏" };
		helpText = "游戏描述：|传说在深海之中隐藏着一个巨大的宝藏，海贼们的亡灵誓死守护着这些他们生前掠夺来的财宝，乔尼需要在冒险中不断的吸收和利用各种怪物的能量来打败这个宝藏最终的守护者骷髅王。||操作方法：|游戏中：|左右移动：方向键左、右或数字键4和6|跑动：朝一个方向持续移动一段时间后变为跑动状态|原地跳跃：方向键上或数字键2|向左跳跃：数字键1或按数字键2起跳后按键向左|向右跳跃：数字键3或按数字键2起跳后按键向右|跑动时跳跃可以跳的更远|初始状态按数字键5可以吸取普通敌人的能量|在使用能量后按下数字键5则使用当前获得能力攻击|释放能量：数字键0|左软键：弹出游戏菜单|右软键：回到游戏。||菜单中：|方向键：控制选项移动|左软键：确定|右软键：shop.example购买分享：|在普通关找到本关的宝箱则过关，在boss关，需要打败boss才能过关。客服电话：13800000000|13800000001|010-00000000|客服E-MAIL：support@studio.example|";
		aboutText = "公司名称：示例工作室|公司网址：www.studio.example|客服电话：13800000000|13800000001|010-00000000|客服E-MAIL：support@studio.example|版本号：1.41.0";
		musicFile = "main.mid";
		numberLabels = new String[] { "1.", "2.", "3.", "4.", "5." };
		scene = new GameScene(this);
		loadPercent = -1;
		sprites = new SpriteSheet[11];
		bubbleSprite = new SpriteSheet(util, util.pak3Name, assetSet + 9);
		fishSprite = new SpriteSheet(util, util.pak3Name, assetSet + 13);
		scores = new int[5];
		// 300: the help and about text starts 20 pixels above the bottom of the 320-pixel screen.
		menuOffsetMax = 320 - 20;
		menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, 16);
		fontHeight = menuFont.getHeight();
		setScene(STATE_SPLASH);
		titleSprite = new SpriteSheet(util, util.pak3Name, assetSet + 0);
		running = true;
		gameThread = new Thread(this);
		gameThread.start();
	}

	protected void showNotify() {
		resumeGame();
	}

	protected void hideNotify() {
		pauseGame();
	}

	/**
	 * Called from showNotify; only the menu state does anything, reloading music and playing it
	 * when sound is on.
	 */
	public void resumeGame() {
		if (state == STATE_MENU) {
			util.loadMusic();
			if (soundEnabled) {
				util.playMusic();
			}
		} else if (state == STATE_GAME) {
		}
	}

	/**
	 * Called from hideNotify; the menu stops its music and the game pauses its scene.
	 */
	public void pauseGame() {
		if (state == STATE_MENU)
			util.stopMusic();
		else if (state == STATE_GAME)
			scene.pauseScene();
	}

	public void resetLanes() {
		for (int lane = 0; lane < bulletSlots; lane++)
			laneAlive[lane] = false;
		fishTimer = 0;
	}

	/**
	 * Clamps to the four lane slots; 2 stays 2, 9 becomes 4.
	 */
	public void setMaxSprites(int maxCount) {
		maxSprites = (maxCount < bulletSlots) ? maxCount : bulletSlots;
	}

	/**
	 * Draws live lanes shifted by the camera, skipping any wholly off the 240-pixel width (sx >=
	 * 240 is past the right edge, sx + frameWidth < 0 past the left).
	 */
	public void drawSprites(Graphics gc, int camX, int camY) {
		for (int lane = 0; lane < bulletSlots; lane++) {
			int sx = laneX[lane] - camX;

			if (!laneAlive[lane] || sx >= 240
					|| (sx + fishSprite.frameWidth) < 0)
				continue;
			int frame;
			// The frame sequences wrap by their length; a rising lane at laneFrame 7 uses
			// frameSeqUp[7 % 5] = frameSeqUp[2] = 1.
			if (laneUp[lane])
				frame = frameSeqUp[laneFrame[lane] % frameSeqUp.length];
			else
				frame = frameSeqDown[laneFrame[lane] % frameSeqDown.length];
			fishSprite.drawFrameAt(gc, sx, laneY[lane] - camY, frame, false);
		}
	}

	public void setSpawnRange(int minX, int maxX) {
		spawnMinX = minX;
		spawnMaxX = maxX;
	}

	/**
	 * First pass moves every live lane and notes the first free slot; on every 21st call a second
	 * step revives at most one free slot.
	 */
	public void updateLanes() {
		int freeIndex = -1;
		int count = 0;
		for (int lane = 0; lane < bulletSlots; lane++) {
			if (laneAlive[lane]) {
				count++;

				laneX[lane] += laneStepX[laneFrame[lane]];
				laneY[lane] += laneUp[lane] ? upStep[laneFrame[lane] % 2]
						: downStep[laneFrame[lane] % 2];
				laneFrame[lane] = util.advanceOrReset(laneFrame[lane], tickStep,
						laneStepX.length - 1);
				// Bounce: a rising lane turns down once y is below 20, a sinking one turns up past
				// screenMaxY - 40 (280 when screenMaxY is 320).
				if (laneUp[lane]) {
					if (laneY[lane] < 20)
						laneUp[lane] = false;
				} else if (laneY[lane] > (screenMaxY - 40)) {
					laneUp[lane] = true;
				}
				// Leaving the enemyMinX..enemyMaxX range frees the slot.
				if (laneX[lane] < enemyMinX || laneX[lane] > enemyMaxX) {
					laneAlive[lane] = false;
				}
			} else if (freeIndex == -1) {
				freeIndex = lane;
			}
		}
		// fishTimer counts 0 to 20, so a spawn attempt happens every 21st call, at least 2.1 s
		// apart at the 100 ms tick.
		if (fishTimer == 20) {
			int spawned = 0;
			// While fewer than maxSprites (at most 4) are live, a free slot exists at or after
			// freeIndex, since freeIndex is the first free one; the spawned == 1 break limits each
			// attempt to one spawn.
			while (count < maxSprites) {
				int lane;
				for (lane = freeIndex; lane < bulletSlots; lane++) {
					if (!laneAlive[lane]) {
						count++;
						spawned++;
						laneX[lane] = GameToolkit.randomInRange(spawnMinX,
								spawnMaxX);
						// New lanes start 40–60 pixels above screenMaxY, rising, at frame 0.
						laneY[lane] = GameToolkit.randomInRange(
								screenMaxY - 60, screenMaxY - 40);
						laneUp[lane] = true;
						laneFrame[lane] = 0;
						laneAlive[lane] = true;
						break;
					}
				}
				freeIndex = lane;
				if (spawned == 1) {
					break;
				}
			}
			fishTimer = 0;
		} else {
			fishTimer++;
		}
	}

	public void clearBubbles() {
		for (int bubble = 0; bubble < bubbleSlots; bubble++)
			bubbleAlive[bubble] = false;
		bubbleTimer = 0;
	}

	/**
	 * Clamps to the 20 bubble slots.
	 */
	public void setMaxBubbles(int maxCount) {
		maxBubbles = (maxCount < bubbleSlots) ? maxCount : bubbleSlots;
	}

	public void setEnemyBounds(int minX, int maxX) {
		enemyMinX = minX;
		enemyMaxX = maxX;
	}

	/**
	 * Each limit is span * (3 - i) / 4; bounds 0 and 320 give 240, 160, 80, 0.
	 */
	public void setScreenBounds(int minY, int maxY) {
		screenMinY = minY;
		screenMaxY = maxY;
		int span = screenMaxY - screenMinY;
		for (int i = 0; i < 4; i++) {
			frameThresholds[i] = span * (4 - (i + 1)) / 4;
		}
	}

	/**
	 * Same camera shift and off-screen culling as drawSprites.
	 */
	public void drawBubbles(Graphics gc, int camX, int camY) {
		for (int bubble = 0; bubble < bubbleSlots; bubble++) {
			int sx = bubbleX[bubble] - camX;

			if (!bubbleAlive[bubble] || sx >= 240
					|| (sx + bubbleSprite.frameWidth) < 0)
				continue;
			bubbleSprite.drawFrameAt(gc, sx, bubbleY[bubble] - camY,
					bubbleFrame[bubble], false);
		}
	}

	/**
	 * Moves live bubbles and notes the first free slot; every 6th call spawns up to two more while
	 * fewer than maxBubbles are live.
	 */
	public void updateBubbles() {
		int freeSlot = -1;
		int count = 0;
		for (int bubble = 0; bubble < bubbleSlots; bubble++) {
			if (bubbleAlive[bubble]) {
				count++;

				// Sideways drift comes from the phase, the rise from the frame, so speed depends
				// on height.
				bubbleX[bubble] += bubbleStepX[bubblePhase[bubble]];
				bubbleY[bubble] += bubbleStepY[bubbleFrame[bubble]];
				bubblePhase[bubble] = util.advanceOrReset(bubblePhase[bubble],
						shotStep, 7);
				// With limits 240, 160, 80, 0, a bubble at y 200 fails 240 and passes 160, taking
				// frame 1 and rising 4 next tick; at y 0 or above the screen no limit matches and
				// the frame keeps its last value.
				for (int frame = 0; frame < 4; frame++) {
					if (bubbleY[bubble] > frameThresholds[frame]) {
						bubbleFrame[bubble] = frame;
						break;
					}
				}
				// A bubble above screenMinY frees its slot.
				if (bubbleY[bubble] < screenMinY)
					bubbleAlive[bubble] = false;
			} else if (freeSlot == -1) {
				freeSlot = bubble;
			}
		}
		// bubbleTimer counts 0 to 5, so spawning is tried every 6th call.
		if (bubbleTimer == 5) {
			int spawned = 0;
			while (count < maxBubbles) {
				int slot;
				// The search resumes at the slot last used; that slot is now live and is skipped,
				// so a second bubble goes to the next free slot.
				for (slot = freeSlot; slot < bubbleSlots; slot++) {
					if (!bubbleAlive[slot]) {
						count++;
						spawned++;

						// New bubbles appear across the enemy x range within 40 pixels of
						// screenMaxY.
						bubbleX[slot] = GameToolkit.randomInRange(enemyMinX,
								enemyMaxX);
						bubbleY[slot] = GameToolkit.randomInRange(
								screenMaxY - 40, screenMaxY);
						bubblePhase[slot] = 0;
						bubbleFrame[slot] = 0;
						bubbleAlive[slot] = true;
						break;
					}
				}
				freeSlot = slot;
				if (spawned == 2) {
					break;
				}
			}
			bubbleTimer = 0;
		} else {
			bubbleTimer++;
		}
	}

	protected void paint(Graphics g) {
		// Everything is laid out for a fixed 240×320 screen.
		g.setClip(0, 0, 240, 320);
		if (state == STATE_SPLASH || state == STATE_INTRO) {
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, 240, 320);
		} else
			util.drawBands(g, 0);
		switch (state) {
		case STATE_SPLASH:
			// The splash and intro are static, so later ticks skip repainting them.
			titleSprite.drawCentered(g, 0, false);
			needRepaint = false;
			break;
		case STATE_INTRO:
			menuSprite.drawFrameAt(g, 0, 0, 0, false);
			helpSprite.drawCentered(g, 0, false);
			needRepaint = false;
			break;
		case STATE_LOADING:
			// The bar sits at x 70, y 206 ((320 - 10) * 2 / 3), 100×10, with the text one font
			// height above it.
			g.drawString(loadingText, (240 - 100) / 2,
					((320 - 10) * 2 / 3 - fontHeight), Graphics.TOP
							| Graphics.LEFT);
			g.setColor(255, 0, 0);
			g.drawRect((240 - 100) / 2, (320 - 10) * 2 / 3, 100, 10);
			g.setColor(255, 255, 0);

			// Fill width is 100 * loadPercent / 11 - 1; at loadPercent 10 that is 89 pixels.
			g.fillRect((240 - 100) / 2 + 1, (320 - 10) * 2 / 3 + 1,
					100 * loadPercent / 11 - 1, 10 - 1);
			break;

		case STATE_MENU:
			// With a page open, the page is drawn over the background and the break skips the main
			// menu.
			if (inMenu) {
				drawBackground(g);
				switch (menuIndex) {
				case menuScores:
					drawScores(g);
					break;
				case menuHelp:
					// The result of drawing the text at menuOffset is kept in menuDone, which run
					// checks to close the page; the scores page never sets it, so it closes only
					// by key.
					menuDone = util.drawWrappedText(helpText, g, 20,
							menuOffset, 20, 0, 240 - 2 * 20, 320, textColor,
							smallFont);
					break;
				case menuAbout:
					menuDone = util.drawWrappedText(aboutText, g, 20,
							menuOffset, 20, 0, 240 - 2 * 20, 320, textColor,
							smallFont);
					break;
				}
				break;
			}
			drawMainMenu(g);
			break;
		case STATE_GAME:
			scene.drawScene(g);
			break;
		}
	}

	/**
	 * Leaves the splash: drops the title sheet, reads saved scores and the sound flag, and loads
	 * the two intro sheets.
	 */
	private void loadIntro() {
		titleSprite = null;
		loadScores();
		menuSprite = new SpriteSheet(util, util.pak3Name, assetSet + 1);
		helpSprite = new SpriteSheet(util, util.pak3Name, assetSet + 2);
		setScene(STATE_INTRO);
	}

	/**
	 * Drops the intro sheets and asks for garbage collection before the next screen needs memory.
	 */
	private void releaseSprites() {
		menuSprite = null;
		helpSprite = null;
		System.gc();
	}

	/**
	 * Resets the menu animation and sets both pools for the full screen: up to 5 bubbles and 2
	 * lanes over x 0–240 and y 0–320.
	 */
	private void resetMainMenu() {
		menuIndex = 0;
		resetMenuState();
		bgOffsetX = 0;
		bgFrame = 0;
		scrollY = -40;
		bgTimer = 0;
		arrowOffset = 0;
		clearBubbles();
		setMaxBubbles(5);
		setEnemyBounds(0, 240);
		setScreenBounds(0, 320);
		resetLanes();
		setSpawnRange(0, 240);
		setMaxSprites(2);
	}

	/**
	 * Closes any open page and rewinds the scroll so the next page starts at the bottom.
	 */
	private void resetMenuState() {
		inMenu = false;
		menuOffset = menuOffsetMax;
		menuDone = false;
	}

	// High score table: five numbered rows.
	private void drawScores(Graphics gc) {
		// The table block is 110×100 centred, starting at x 65, y 110; each row is 20 pixels, the
		// label in a 30-pixel cell and the score 40 pixels right and 4 lower.
		int startX = (240 - 110) / 2;
		int startY = (320 - 100) / 2;

		for (int row = 0; row < 5; row++) {
			util.drawCenteredString(numberLabels[row], gc, startX, startY, 30,
					20, textColor, smallFont);
			util.drawScore(gc, startX + 40, startY + 4, scores[row], 0);
			startY += 20;
		}
	}

	/**
	 * Shows one menu label at a time between two arrows, over the background, with sprites[8] at
	 * the bottom.
	 */
	private void drawMainMenu(Graphics gc) {
		drawBackground(gc);
		int x = (240 - sprites[7].width) / 2;
		int y = 20;

		int rightX = (240 - sprites[8].width) / 2;
		int rightY = y + (sprites[7].height + 12);

		int textIndex = 0;
		switch (menuIndex) {
		case menuStart:
		case menuContinue:
			textIndex = menuIndex;
			break;
		// The sound item has two labels, so its label index is 2 or 3 by soundEnabled, and items
		// after it shift by one; menuExit (6) shows label 7.
		case menuSound:
			textIndex = menuIndex + (soundEnabled ? 0 : 1);
			break;
		case menuScores:
		case menuHelp:
		case menuAbout:
		case menuExit:
			textIndex = menuIndex + 1;
			break;
		}
		int bgWidth = 120;
		int centeredX = (240 - bgWidth) / 2;
		// The label band is 120×30 at x 60, y 247; the arrows are centred vertically inside it.
		int centeredY = 247;

		util.drawCenteredString(menuTexts[textIndex], gc, centeredX,
				centeredY, bgWidth, 30, textColor, smallFont);

		int adjustedY = centeredY + (30 - sprites[9].frameHeight) / 2;
		// arrowOffset pushes the arrows outward; frames 2 and 3 show while a press is pending, 0
		// and 1 otherwise.
		sprites[9].drawFrameAt(gc, centeredX - arrowOffset, adjustedY,
				leftPending ? 2 : 0, false);
		sprites[9].drawFrameAt(gc, centeredX + arrowOffset + bgWidth
				- sprites[9].frameWidth, adjustedY, rightPending ? 3 : 1, false);
		sprites[8].drawFrameAt(gc, (240 - sprites[8].frameWidth) / 2,
				320 - sprites[8].frameHeight - 2, 0, false);
	}

	private void drawBackground(Graphics gc) {
		int bgX = 0;
		int bgY = 320 - sprites[0].height;
		sprites[10].draw(gc, 0, 0);
	}

	/**
	 * Resumes just after loadPercent and creates only slots that are still null, updating
	 * loadPercent after each index so a later call carries on.
	 */
	private void loadResources() {
		for (int i = loadPercent + 1, count = 0; i < 11; i++, count++) {
			// Slots 0–6 take pak1 entries 19–25; slots 7–10 take pak3 entries 4–7.
			if (sprites[i] == null)
				if (i < 7)
					sprites[i] = new SpriteSheet(util, util.pak1Name, i + 19);
				else
					sprites[i] = new SpriteSheet(util, util.pak3Name, i - 7 + 4);
			loadPercent = i;
			// If the intro has lasted over 3 s, the loading screen takes over mid-load and the
			// intro sheets are dropped; later calls finish the rest.
			if (state == STATE_INTRO
					&& System.currentTimeMillis() - sceneStartTime > 3000) {
				setScene(STATE_LOADING);
				releaseSprites();
				break;
			}
			// On the loading screen each call loads at most three slots (count 0, 1, 2), so the
			// bar advances between frames.
			if (state == STATE_LOADING && count == 2) {
				break;
			}
		}
	}

	/**
	 * Fixed-rate loop: tick the current state, repaint if needed, then sleep off the rest of 100
	 * ms. Any exception leaves the loop and ends the thread.
	 */
	public void run() {
		long start;
		try {
			while (running) {
				start = System.currentTimeMillis();
				switch (state) {

				case STATE_SPLASH:
					if (start - sceneStartTime > 1000) {
						loadIntro();
					}
					break;

				case STATE_INTRO:
					// If loading finished within 3 s, the menu follows at 3 s. If not,
					// loadResources has already switched to LOADING and reset sceneStartTime,
					// making start - sceneStartTime negative so the second check fails.
					if (start - sceneStartTime > 300) {
						loadResources();
					}
					if (start - sceneStartTime > 3000) {
						setScene(STATE_MENU);
						releaseSprites();
					}
					break;

				case STATE_LOADING:
					loadResources();
					// 10 is the last slot index, so the menu opens once all eleven sheets are
					// present.
					if (loadPercent == 10) {
						releaseSprites();
						setScene(STATE_MENU);
					}
					needRepaint = true;
					break;

				case STATE_MENU:
					if (inMenu) {
						menuOffset -= 2;

						if (menuDone) {
							resetMenuState();
						}
					} else {
						bgOffsetX = util.advanceOrReset(bgOffsetX,
								tickStep * 2, 240);
						bgFrame = util.advanceOrReset(bgFrame, tickStep, 2);
						scrollY = util.advanceOrReset(scrollY,
								tickStep * 2, 240);
						bgTimer = util.advanceOrReset(bgTimer, tickStep, 1);
						// The pressed-arrow highlight lasts three ticks, about 300 ms.
						if (leftPending || rightPending) {
							pendingTicks++;
							if (pendingTicks == 3) {
								leftPending = false;
								rightPending = false;
								pendingTicks = 0;
							}
						}
					}
					// Both pools keep moving whether or not a page is open.
					updateBubbles();
					updateLanes();
					break;

				case STATE_GAME:
					scene.tick();
					break;
				}
				if (needRepaint) {
					repaint();
				}

				// A tick that took 30 ms sleeps 70; one taking 100 ms or more does not sleep.
				frameTime = System.currentTimeMillis() - start;
				if (frameTime < 100) {
					Thread.sleep(100 - frameTime);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Keeps the midlet for exitGame and makes this canvas the shown screen.
	 */
	public void start(Midlet midlet) {
		this.midlet = midlet;
		Display.getDisplay(midlet).setCurrent(this);
	}

	// Maps raw key codes to game actions.
	private int mapKey(int keyCode) {
		// Codes -1 to -7 are the direction, select and soft keys; digits 2, 4, 6, 8 double as
		// directions and 5 as fire. Anything else yields KEY_NONE.
		switch (keyCode) {
		case -7:
			return KEY_RIGHT_SOFT;
		case -6:
			return KEY_LEFT_SOFT;
		case -5:
		case Canvas.KEY_NUM5:
			return KEY_FIRE;
		case -4:
		case Canvas.KEY_NUM6:
			return KEY_RIGHT;
		case -3:
		case Canvas.KEY_NUM4:
			return KEY_LEFT;
		case -2:
		case Canvas.KEY_NUM8:
			return KEY_DOWN;
		case -1:
		case Canvas.KEY_NUM2:
			return KEY_UP;
		case Canvas.KEY_NUM0:
			return KEY_0;
		case Canvas.KEY_NUM1:
			return KEY_1;
		case Canvas.KEY_NUM3:
			return KEY_3;
		default:
			return KEY_NONE;
		}
	}

	/**
	 * Takes effect at once; the flag reaches the store through saveSettings on exit or saveScores.
	 */
	public void toggleSound() {
		soundEnabled = !soundEnabled;
		if (soundEnabled) {
			util.playMusic();
		} else {
			util.stopMusic();
		}
	}

	/**
	 * With a page open any select closes it; otherwise the current menuIndex picks the action.
	 */
	private void onSelect() {
		if (inMenu) {
			resetMenuState();
		} else {
			switch (menuIndex) {
			case menuStart:
				startNewGame();
				break;
			case menuContinue:
				loadGame();
				break;
			case menuSound:
				util.loadMusic();
				toggleSound();
				break;
			case menuScores:
			case menuHelp:
			case menuAbout:
				// These only open a page; paint chooses its content from menuIndex.
				inMenu = true;
				break;
			case menuExit:
				exitGame();
				break;
			}
		}
	}

	/**
	 * Right soft key: close the open page, or quit from the main menu.
	 */
	private void onBack() {
		if (inMenu)
			resetMenuState();
		else
			exitGame();
	}

	public void noop(int arg0, int arg1) {
	}

	/**
	 * Menu keys are handled here and game keys go to the scene as actions; splash, intro and
	 * loading ignore keys.
	 */
	public void keyPressed(int rawKey) {
		int action = mapKey(rawKey);
		switch (state) {
		case STATE_MENU:
			switch (action) {
			case KEY_UP:
				if (inMenu) {
					// Up scrolls back one screen, capped at menuOffsetMax so the text never sits
					// below its starting point.
					menuOffset += 320;
					if (menuOffset > menuOffsetMax) {
						menuOffset = menuOffsetMax;
					}
				}
				break;
			case KEY_DOWN:
				if (inMenu) {
					menuOffset -= 320;
				}
				break;
			case KEY_LEFT:
				if (!inMenu) {
					// Left and right step menuIndex through the util helpers with limit 6 and mark
					// which arrow to highlight.
					menuIndex = util.retreatOrReset(menuIndex, tickStep, 6);
					leftPending = true;
				}
				break;
			case KEY_RIGHT:
				if (!inMenu) {
					menuIndex = util.advanceOrReset(menuIndex, tickStep, 6);
					rightPending = true;
				}
				break;
			case KEY_FIRE:
			case KEY_LEFT_SOFT:
				onSelect();
				break;
			case KEY_RIGHT_SOFT:
				onBack();
				break;
			}
			break;
		case STATE_GAME:
			scene.keyPressed(action);
			break;
		}
	}

	/**
	 * Only the game uses key releases.
	 */
	public void keyReleased(int rawKey) {
		int action = mapKey(rawKey);
		switch (state) {
		case STATE_GAME:
			scene.keyReleased(action);
			break;
		}
	}

	/**
	 * Entering the menu resets it and its pools and restarts music from musicFile when sound is
	 * on; entering the game drops menu sheets 7–10.
	 */
	public void setScene(int nextState) {
		if (nextState == STATE_MENU) {
			resetMainMenu();
			util.setMusicPath(musicFile);
			util.stopMusic();
			util.release();
			if (soundEnabled) {
				util.loadMusic();
				util.playMusic();
			}
		}
		if (nextState == STATE_GAME) {
			sprites[7] = null;
			sprites[8] = null;
			sprites[9] = null;
			sprites[10] = null;
			// The next loadResources call starts at slot 6; 6 is still loaded and skipped, and
			// 7–10 are rebuilt.
			loadPercent = 5;
			System.gc();
		}

		// The state changes last, so the work above runs while the previous state is still
		// current.
		state = nextState;
		sceneStartTime = System.currentTimeMillis();
		needRepaint = true;
	}

	/**
	 * Stops the loop, saves the sound flag, releases util, then ends the midlet.
	 */
	private void exitGame() {
		running = false;
		saveSettings();
		util.release();
		midlet.destroyApp(false);
		midlet.notifyDestroyed();
	}

	/**
	 * The level loads before setScene switches to the game and frees the menu sheets.
	 */
	private void startNewGame() {
		sceneId = 1;
		scene.resetScene();
		scene.loadLevel(util.pak2Name, sceneId, false);
		setScene(STATE_GAME);
	}

	/**
	 * Record 1 holds the sound flag as one byte, added to an empty store and overwritten
	 * otherwise; any store error gives false.
	 */
	private boolean saveSettings() {
		try {
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			byte[] data = new byte[1];
			data[0] = soundEnabled ? (byte) 1 : (byte) 0;
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			data = null;
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Merges scene.score into the table, then writes scores as record 2 and, if saveGame, the game
	 * as record 3.
	 */
	public boolean saveScores(boolean saveGame) {
		try {
			RecordStore rs = RecordStore.openRecordStore(storeName, true);
			int insertIndex = -1;
			// Scores must beat, not tie, a slot; with 500, 400, 300, 200, 100 a 350 lands at index
			// 2.
			for (int i = 0; i < 5; i++) {
				if (scene.score > scores[i]) {
					insertIndex = i;
					break;
				}
			}

			if (insertIndex != -1) {
				// Slots insertIndex through 3 move down one and the fifth score is dropped: 500,
				// 400, 350, 300, 200.
				for (int i = 3; i >= insertIndex; i--) {
					scores[i + 1] = scores[i];
				}
				scores[insertIndex] = scene.score;
			}

			byte[] scoreData = new byte[20];
			for (int i = 0; i < 5; i++) {
				util.writeBEInt(i * 4, scoreData, scores[i]);
			}

			// Layout: byte 0 next scene id, 1 energy, 2 lives, 3 coins, bytes 4–7 stage and 8–11
			// score, both big-endian.
			byte[] gameData = new byte[12];
			gameData[0] = (byte) (sceneId + 1);
			gameData[1] = scene.energy;
			gameData[2] = scene.lives;
			gameData[3] = scene.coinsCollected;
			util.writeBEInt(4, gameData, scene.stage);
			util.writeBEInt(8, gameData, scene.score);

			// A new store numbers records from 1, so records are added in the order sound, scores,
			// game to get ids 1, 2, 3; ids already present are overwritten.
			int recordCount = rs.getNumRecords();
			if (recordCount == 0 || recordCount == 1) {
				if (recordCount == 0) {
					byte[] soundData = new byte[1];
					soundData[0] = soundEnabled ? (byte) 1 : (byte) 0;
					rs.addRecord(soundData, 0, soundData.length);
					soundData = null;
				}
				rs.addRecord(scoreData, 0, scoreData.length);
				if (saveGame) {
					rs.addRecord(gameData, 0, gameData.length);
				}
			} else if (recordCount == 2) {
				rs.setRecord(2, scoreData, 0, scoreData.length);
				if (saveGame) {
					rs.addRecord(gameData, 0, gameData.length);
				}
			} else {
				rs.setRecord(2, scoreData, 0, scoreData.length);
				if (saveGame) {
					rs.setRecord(3, gameData, 0, gameData.length);
				}
			}
			scoreData = null;
			gameData = null;

			rs.closeRecordStore();
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Opens without creating, so a missing store throws and yields false, as does a store with
	 * fewer than three records.
	 */
	private boolean loadGame() {
		try {
			RecordStore rs = RecordStore.openRecordStore(storeName, false);
			if (rs.getNumRecords() < 3) {
				rs.closeRecordStore();
				rs = null;
				return false;
			}

			byte[] gameData = new byte[12];
			rs.getRecord(3, gameData, 0);
			sceneId = gameData[0];
			// The scene is reset first and then given the saved values, before its level loads.
			scene.resetScene();
			scene.energy = gameData[1];
			scene.lives = gameData[2];
			scene.coinsCollected = gameData[3];
			scene.stage = util.readBEInt(4, gameData);
			scene.score = util.readBEInt(8, gameData);
			scene.loadLevel(util.pak2Name, sceneId, false);
			setScene(STATE_GAME);
			gameData = null;

			rs.closeRecordStore();
			rs = null;
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Runs at startup: scores need at least two records, the sound flag one; an empty store gives
	 * zero scores, sound on, and that flag written as record 1.
	 */
	private void loadScores() {
		try {
			RecordStore rs = RecordStore.openRecordStore(storeName, true);
			boolean needSaveScores = false;
			boolean needSaveSettings = false;

			int recordCount = rs.getNumRecords();
			if (recordCount == 0) {
				needSaveScores = true;
				needSaveSettings = true;
			} else if (recordCount == 1) {
				needSaveScores = true;
			} else {
				needSaveScores = false;
				needSaveSettings = false;
			}

			if (!needSaveScores) {
				byte[] data = rs.getRecord(2);
				for (int i = 0; i < 5; i++) {
					scores[i] = util.readBEInt(i * 4, data);
				}
				data = null;
			} else {
				for (int i = 0; i < 5; i++) {
					scores[i] = 0;
				}
			}

			if (!needSaveSettings) {
				byte[] data = rs.getRecord(1);
				soundEnabled = data[0] != 0;
				data = null;
			} else {
				soundEnabled = true;
				byte[] data = new byte[1];
				data[0] = soundEnabled ? (byte) 1 : (byte) 0;
				rs.addRecord(data, 0, data.length);
				data = null;
			}

			rs.closeRecordStore();
			rs = null;
		} catch (Exception e) {
		}
	}
}
