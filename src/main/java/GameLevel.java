/*
 * Runs the per-level game loop for a tower-defence style stage. loadLevel picks one list of byte
 * rows per levelIndex, and each row is one wave. updateSpawning turns one cell of the current row
 * into a Sprite every ten ticks and moves to the next row once the screen is clear.
 * removeDeadSprites advances the sprites and charges player hp for each one that escapes. paint
 * bumps tickCount, draws the panel, player, HUD, sprites and towers, runs the collision pass in
 * updateAll (towers fire at sprites) and then draws effects and a minimap. The static Vectors hold
 * int[] records with fixed slot layouts and are created by numbered steps of onStateChange, which
 * must run before update or paint touch them.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Runs one level: waves of spawned sprites from levelRows, towers, pending pickups and hazards,
 * effects and the HUD. Most shared lists are static, and instance holds the last GameLevel
 * constructed.
 */
public final class GameLevel {
	/**
	 * Read from MainCanvas.instance in the constructor, so the canvas must exist before a
	 * GameLevel is built.
	 */
	static MainCanvas app;
	static GameScreen screen;
	/**
	 * Sprites spawned from the current wave row. It is null until onStateChange step 5 creates it,
	 * and clearSprites nulls it again, which is why every loop over it checks for null first.
	 */
	Vector activeSprites;
	/**
	 * Tower sprites that fire at activeSprites in checkTowerHits. Step 5 creates the list, and it
	 * is searched by pixel cell in findTowerAt.
	 */
	Vector towers;
	/**
	 * Records in the int[9] layout of addEffectTo: slots 0 and 1 hold position, 2 type, 4 and 5
	 * step, 6 and 7 size, 8 a frame counter. checkTriggers uses slots 0, 1, 6 and 7 as the
	 * rectangle to hit. Step 4 recreates the list.
	 */
	static Vector triggers;
	/**
	 * int[10] records built by queueAction: x, y, type and value in slots 0 to 3. Types -1, -2 and
	 * -3 are pickups consumed by triggerPendingAction, and 101 and 102 are hazards in
	 * processActions. Step 2 replaces the list, which drops anything still queued.
	 */
	static Vector pendingActions;
	static Vector pickups;
	/**
	 * Selects the wave rows in loadLevel, the minimap tile, the exit cells in removeDeadSprites
	 * and the step-2 and step-9 special cases for level 0. Only values 0 to 18 have rows.
	 */
	static byte levelIndex = 0;
	static byte mode = 0;
	static Random random = new Random();
	/**
	 * Incremented once per paint and zeroed by step 8 and at the end of each wave. updateSpawning
	 * reads it to pace spawns and to decide when a wave is over.
	 */
	static int tickCount = 0;
	static GameLevel instance;
	/**
	 * Shown as a HUD counter. Step 8 resets it to 200.
	 */
	int budget = 200;
	static Sprite player;
	boolean levelDone = false;
	/**
	 * While above zero, paint skips the normal panel and HUD and fills the screen with colour 0.
	 * update lowers it by one per call until it reaches 0.
	 */
	int cooldown;
	public static final byte TILE_LOW = 50;
	public static final byte TILE_MID_LOW = 51;
	public static final byte TILE_MID = 52;
	public static final byte TILE_MID_HIGH = 53;
	public static final byte TILE_HIGH_A = 54;
	public static final byte TILE_HIGH_B = 55;
	public static final byte TILE_HIGH_C = 56;
	public static final byte TILE_HIGH_D = 57;
	public static final byte TILE_WALL = 58;
	public static final byte TILE_DOOR = 59;
	public static final byte TILE_EXIT = 60;
	public static final byte TILE_GOAL = 61;
	public static final byte TILE_EDGE = 62;
	/**
	 * One row per wave. Each byte is passed straight to the Sprite constructor for one spawned
	 * sprite, in row order. The values used lie in the 50 to 61 range of the TILE_ constants.
	 */
	byte[][] levelRows;
	/**
	 * Position in levelRows[waveNumber] of the next sprite to spawn. loadLevel resets it to 0 at
	 * the start of each wave.
	 */
	int cellIndex = 0;
	int slotCount = 0;
	byte spareByteA;
	byte spareByteB;
	int frameCounter = 0;
	static boolean active;
	boolean hasSave;
	int hintTimer;
	byte nextLevel;
	byte spareByteV;
	static short health = 0;
	/**
	 * Index of the current row in levelRows. The HUD shows it plus one, so wave 0 appears as 1.
	 */
	int waveNumber;
	/**
	 * Set to levelRows.length by loadLevel. Reaching it ends the level with status 19.
	 */
	int waveCount;
	public static final byte EVENT_101 = 101;
	public static final byte EVENT_102 = 102;
	public static final byte EVENT_107 = 107;
	public static final byte EVENT_109 = 109;
	public static final byte EVENT_108 = 108;
	public static final byte EVENT_106 = 106;
	public static final byte EVENT_104 = 104;
	public static final byte EVENT_105 = 105;
	public static final byte STATE_0 = 0;
	public static final byte STATE_1 = 1;
	public static final byte STATE_2 = 2;
	public static final byte KIND_1 = 1;
	public static final byte KIND_2 = 2;
	public static final byte KIND_3 = 3;
	public static final byte KIND_6 = 6;
	public static final byte KIND_8 = 8;
	public static final byte KIND_13 = 13;
	public static final byte MAX_HEALTH = 15;
	public static final byte KIND_19 = 19;
	public static final byte KIND_20 = 20;
	public static final byte KIND_21 = 21;
	public static final byte KIND_27 = 27;
	public static final byte KIND_22 = 22;
	public static final byte KIND_23 = 23;
	public static final byte KIND_24 = 24;
	public static final byte KIND_26 = 26;
	public static final byte KIND_30 = 30;
	public static final byte KIND_31 = 31;
	public static final byte KIND_32 = 32;
	public static final byte KIND_33 = 33;
	public static final byte KIND_34 = 34;
	public static final byte KIND_35 = 35;
	public static final byte KIND_36 = 36;
	public static final byte KIND_37 = 37;
	public static final byte KIND_38 = 38;
	public static final byte KIND_39 = 39;
	public static final byte KIND_40 = 40;
	public static final byte KIND_42 = 42;
	public static final byte KIND_43 = 43;
	public static final byte KIND_44 = 44;
	/**
	 * Records in the int[7] layout of addEffect: x, y, frame counter, type, data, subType and
	 * amount. paintEffects advances and removes them. Step 4 empties the list without replacing
	 * it.
	 */
	public static Vector effects = new Vector();
	static byte effectTick = 0;
	public static final byte NONE = 0;
	boolean finishedFlag;
	/**
	 * Length of the spawnGrid, spawnVelocity and spawnKinds arrays that initParticles rebuilds.
	 */
	public static byte gridSize = 40;
	/**
	 * Per-entry x and y start positions written by initParticles. The values are truncated through
	 * short.
	 */
	public static int[][] spawnGrid;
	public static int[][] spawnVelocity;
	/**
	 * Set by initParticles to 25 when the player faces one way and -25 otherwise. It feeds both
	 * velocity components.
	 */
	public static byte spawnDirection = 20;
	int screenHeight = 240;
	int screenWidth = 320;
	int scrollOffset = 0;
	/**
	 * Sized from gridSize when the instance is built. initParticles replaces it with a fresh array
	 * of the same length.
	 */
	byte[] spawnKinds = new byte[gridSize];

	/**
	 * Called as the last step of the constructor, after player exists.
	 */
	void initState() {
	}

	/**
	 * Publishes this as instance before creating GameScreen and the player Sprite, since both
	 * receive this. No list fields are created here: activeSprites, towers, triggers, pickups and
	 * pendingActions stay null until the matching onStateChange steps run.
	 */
	public GameLevel() {
		instance = this;
		app = MainCanvas.instance;
		screen = new GameScreen(320, 240, this);
		player = new Sprite(this);
		initState();
	}

	/**
	 * Partial Fisher-Yates shuffle. For each index it picks other in [index, source.length) with
	 * randomBetween, swaps the two entries inside source and records the swapped-in value. source
	 * is left reordered, and count must not exceed source.length.
	 */
	public static int[] shuffledCopy(int count, int[] source) {
		int[] result = new int[count];
		for (int index = 0; index < count; ++index) {
			int other = randomBetween(index, source.length);
			// result[index] serves as the temporary for the swap and is then overwritten with the
			// new source[index]. Example: source {5,6,7}, index 0, other 2 gives result[0] 5, then
			// source {7,6,5}, then result[0] 7.
			result[index] = source[index];
			source[index] = source[other];
			source[other] = result[index];
			result[index] = source[index];
		}
		return result;
	}

	/**
	 * Sets up level state for each numbered step. Step 2 clears pending actions and, on level 0,
	 * puts item 32 into the first empty slot. Step 8 restarts the level with wave 0, budget 200,
	 * player hp 20 and tickCount 0, then loads the stage and the wave rows.
	 */
	public void onStateChange(int state) {
		switch (state) {
		case 2:
			// A fresh Vector discards pickups and hazards left over from the previous run.
			pendingActions = new Vector();
			cooldown = 0;
			scrollOffset = 0;
			if (levelIndex == 0) {
				// Places item 32 with value 0 into whatever slot findEmptySlot returns for the
				// inventory.
				Inventory.setItem(Inventory.findEmptySlot(Inventory.items), Inventory.items, (byte) 32, (byte) 0);
			}
			return;
		case 4:
			// Step 4 clears effects and collision state, gives triggers and pickups new lists, and
			// calls the empty onEnterState hook.
			levelDone = false;
			effects.removeAllElements();
			Collision.clearAll();
			triggers = new Vector();
			pickups = new Vector();
			onEnterState();
			return;
		case 5:
			activeSprites = new Vector();
			towers = new Vector();
			Collision.setMusicTrack(71);
			return;
		case 6:
			// Hands the current level number to the player sprite.
			player.setLevel(levelIndex);
			return;
		case 7:
			finishedFlag = false;
			player.flagDz = false;
			return;
		case 8:
			// Step 8 resets wave, budget, player hp and the tick clock, and sets active so that
			// update starts running level logic.
			waveNumber = 0;
			budget = 200;
			player.hp = 20;
			tickCount = 0;
			active = true;
			screen.loadStage(levelIndex);
			// Needs to come after loadStage. It fills levelRows and waveCount, which
			// updateSpawning and paintHud read on the next frame.
			loadLevel();
			break;
		case 9:
			// Clears key state and releases the same four keys as onStateChangeKey, so a held key
			// does not carry over.
			MainCanvas.keyState = 0;
			MainCanvas.setKeyUp('6');
			MainCanvas.setKeyUp(-4);
			MainCanvas.setKeyUp('4');
			MainCanvas.setKeyUp(-3);
			if (levelIndex != 0) {
				MainCanvas.saveHelper.resetPage(0);
			}
		}
	}

	/**
	 * Builds the identity permutation 0..count-1, swaps each position with a randomly chosen one
	 * anywhere in the array, and returns the first size entries. count must be positive, and size
	 * may not exceed count.
	 */
	public int[] randomSubset(int count, int size) {
		int[] order = new int[count];
		for (int index = 0; index < count; ++index) {
			order[index] = index;
		}

		// The unsigned shift by one drops the sign bit, so the modulo always gives 0..count-1. A
		// count of zero throws ArithmeticException here.
		int pick = (random.nextInt() >>> 1) % count;
		for (int index = 0; index < order.length; ++index) {
			// Swap partners are drawn from the whole array, not just the unswapped tail.
			int other = (random.nextInt() >>> 1) % order.length;
			int swap = order[index];
			order[index] = order[other];
			order[other] = swap;
		}

		int[] subset = new int[size];
		for (int index = 0; index < subset.length; ++index) {
			subset[index] = order[index];
		}

		return subset;
	}

	/**
	 * On the '#' code it prints the player's position inside a fixed text template to standard
	 * output. Every other code does nothing.
	 */
	public void debugPrint(int code) {
		switch (code) {
		case '#':
			System.out.println((new StringBuffer()).append("{").append(player.posX).append(",").append(player.posY)
					.append(",GameRole.TYPE_\u82f9\u679c, 0, 1").append(",},").toString());
		default:
			return;
		}
	}

	/**
	 * Rebuilds levelRows for levelIndex 0 to 18 as fresh arrays on each call, including each wave
	 * change. Any other index leaves the previous rows in place, or null on the first call, which
	 * then fails at levelRows.length. Level 0 has 15 rows, starting with a three-sprite wave, and
	 * levels 1 and up have 20 rows.
	 */
	void loadLevel() {
		switch (levelIndex) {
		case 0:
			levelRows = new byte[][] { { 55, 55, 55 }, { 50, 55, 55, 55, 50 }, { 52, 50, 50, 50, 52 },
					{ 54, 54, 52, 54, 54 }, { 55, 55, 53, 55, 55 }, { 55, 57, 55, 55, 55 }, { 57, 54, 58, 53, 53 },
					{ 52, 52, 57, 53, 53, 53, 57, 57, 55, 55, 55 }, { 55, 55, 55, 50, 50, 50, 50, 55, 55, 55 },
					{ 57, 57, 57, 57, 53, 53, 50, 55, 55, 50, 50 }, { 56, 56, 52, 57, 57, 50, 50, 53, 53, 55 },
					{ 52, 55, 55, 55, 53, 55, 55, 55, 55, 52 }, { 57, 57, 57, 50, 57, 57, 50, 57, 57, 50 },
					{ 52, 52, 55, 55, 55, 58, 55, 55, 55, 55 }, { 56, 56, 58, 52, 52, 52, 52, 52, 50, 50 } };
			break;
		// Levels 1 and 2 list the same twenty rows in different orders. Levels 3 to 18 repeat one
		// identical row list.
		case 1:
			levelRows = new byte[][] { { 57, 59, 59, 59, 59, 50, 50, 50, 56, 56, 56 },
					{ 57, 57, 57, 57, 52, 52, 52, 50, 50, 50 }, { 57, 57, 57, 57, 56, 56, 56, 55, 55, 55 },
					{ 57, 57, 57, 57, 57, 52, 52, 52, 52, 52 }, { 55, 55, 55, 55, 56, 56, 56, 54, 54, 54 },
					{ 53, 53, 53, 53, 53, 53, 59, 59, 59, 59 }, { 53, 53, 53, 53, 52, 52, 52, 50, 50, 50 },
					{ 52, 52, 60, 53, 53, 53, 57, 60, 55, 55, 55 }, { 55, 55, 55, 50, 50, 50, 50, 55, 55, 55 },
					{ 57, 57, 57, 57, 53, 53, 50, 55, 55, 60, 60 }, { 56, 56, 52, 57, 57, 50, 50, 53, 53, 55 },
					{ 52, 55, 55, 55, 53, 55, 55, 55, 55, 52 }, { 57, 57, 57, 50, 57, 57, 50, 57, 57, 50 },
					{ 52, 52, 55, 55, 55, 58, 55, 55, 55, 55 }, { 56, 56, 58, 52, 52, 60, 60, 52, 50, 50 },
					{ 55, 55, 58, 51, 51, 51, 53, 53, 53, 53 }, { 56, 56, 58, 51, 51, 51, 54, 54, 53, 53 },
					{ 56, 56, 52, 57, 57, 57, 54, 54, 53, 53 }, { 58, 58, 52, 52, 52, 52, 53, 53, 53, 53 },
					{ 56, 56, 58, 58, 60, 50, 50, 50, 61, 60 } };
			break;
		case 2:
			levelRows = new byte[][] { { 57, 57, 57, 57, 56, 56, 56, 55, 55, 55 },
					{ 57, 57, 57, 57, 57, 52, 52, 52, 52, 52 }, { 57, 59, 59, 59, 59, 50, 50, 50, 56, 56, 56 },
					{ 55, 55, 55, 55, 56, 56, 56, 54, 54, 54 }, { 53, 53, 53, 53, 52, 52, 52, 50, 50, 50 },
					{ 57, 57, 57, 57, 52, 52, 52, 50, 50, 50 }, { 53, 53, 53, 53, 53, 53, 59, 59, 59, 59 },
					{ 52, 52, 60, 53, 53, 53, 57, 60, 55, 55, 55 }, { 56, 56, 52, 57, 57, 50, 50, 53, 53, 55 },
					{ 52, 55, 55, 55, 53, 55, 55, 55, 55, 52 }, { 55, 55, 55, 50, 50, 50, 50, 55, 55, 55 },
					{ 56, 56, 58, 52, 52, 60, 60, 52, 50, 50 }, { 57, 57, 57, 50, 57, 57, 50, 57, 57, 50 },
					{ 55, 55, 58, 51, 51, 51, 53, 53, 53, 53 }, { 52, 52, 55, 55, 55, 58, 55, 55, 55, 55 },
					{ 57, 57, 57, 57, 53, 53, 50, 55, 55, 60, 60 }, { 56, 56, 58, 51, 51, 51, 54, 54, 53, 53 },
					{ 58, 58, 52, 52, 52, 52, 53, 53, 53, 53 }, { 56, 56, 52, 57, 57, 57, 54, 54, 53, 53 },
					{ 56, 56, 58, 58, 60, 50, 50, 50, 61, 60 } };
			break;
		case 3:
			levelRows = new byte[][] { { 57, 59, 59, 59, 59, 50, 50, 50, 56, 56, 56 },
					{ 53, 53, 53, 53, 52, 52, 52, 50, 50, 50 }, { 52, 52, 60, 53, 53, 53, 57, 60, 55, 55, 55 },
					{ 55, 55, 55, 50, 50, 50, 50, 55, 55, 55 }, { 56, 56, 58, 52, 52, 60, 60, 52, 50, 50 },
					{ 52, 55, 55, 55, 53, 55, 55, 55, 55, 52 }, { 57, 57, 57, 57, 56, 56, 56, 55, 55, 55 },
					{ 55, 55, 55, 55, 56, 56, 56, 54, 54, 54 }, { 57, 57, 57, 57, 57, 52, 52, 52, 52, 52 },
					{ 53, 53, 53, 53, 53, 53, 59, 59, 59, 59 }, { 57, 57, 57, 57, 52, 52, 52, 50, 50, 50 },
					{ 56, 56, 52, 57, 57, 50, 50, 53, 53, 55 }, { 57, 57, 57, 50, 57, 57, 50, 57, 57, 50 },
					{ 55, 55, 58, 51, 51, 51, 53, 53, 53, 53 }, { 56, 56, 58, 51, 51, 51, 54, 54, 53, 53 },
					{ 57, 57, 57, 57, 53, 53, 50, 55, 55, 60, 60 }, { 52, 52, 55, 55, 55, 58, 55, 55, 55, 55 },
					{ 56, 56, 52, 57, 57, 57, 54, 54, 53, 53 }, { 58, 58, 52, 52, 52, 52, 53, 53, 53, 53 },
					{ 56, 56, 58, 58, 60, 50, 50, 50, 61, 60 } };
			break;
		case 4:
			levelRows = new byte[][] { { 57, 59, 59, 59, 59, 50, 50, 50, 56, 56, 56 },
					{ 53, 53, 53, 53, 52, 52, 52, 50, 50, 50 }, { 52, 52, 60, 53, 53, 53, 57, 60, 55, 55, 55 },
					{ 55, 55, 55, 50, 50, 50, 50, 55, 55, 55 }, { 56, 56, 58, 52, 52, 60, 60, 52, 50, 50 },
					{ 52, 55, 55, 55, 53, 55, 55, 55, 55, 52 }, { 57, 57, 57, 57, 56, 56, 56, 55, 55, 55 },
					{ 55, 55, 55, 55, 56, 56, 56, 54, 54, 54 }, { 57, 57, 57, 57, 57, 52, 52, 52, 52, 52 },
					{ 53, 53, 53, 53, 53, 53, 59, 59, 59, 59 }, { 57, 57, 57, 57, 52, 52, 52, 50, 50, 50 },
					{ 56, 56, 52, 57, 57, 50, 50, 53, 53, 55 }, { 57, 57, 57, 50, 57, 57, 50, 57, 57, 50 },
					{ 55, 55, 58, 51, 51, 51, 53, 53, 53, 53 }, { 56, 56, 58, 51, 51, 51, 54, 54, 53, 53 },
					{ 57, 57, 57, 57, 53, 53, 50, 55, 55, 60, 60 }, { 52, 52, 55, 55, 55, 58, 55, 55, 55, 55 },
					{ 56, 56, 52, 57, 57, 57, 54, 54, 53, 53 }, { 58, 58, 52, 52, 52, 52, 53, 53, 53, 53 },
					{ 56, 56, 58, 58, 60, 50, 50, 50, 61, 60 } };
			break;
		case 5:
			levelRows = new byte[][] { { 57, 59, 59, 59, 59, 50, 50, 50, 56, 56, 56 },
					{ 53, 53, 53, 53, 52, 52, 52, 50, 50, 50 }, { 52, 52, 60, 53, 53, 53, 57, 60, 55, 55, 55 },
					{ 55, 55, 55, 50, 50, 50, 50, 55, 55, 55 }, { 56, 56, 58, 52, 52, 60, 60, 52, 50, 50 },
					{ 52, 55, 55, 55, 53, 55, 55, 55, 55, 52 }, { 57, 57, 57, 57, 56, 56, 56, 55, 55, 55 },
					{ 55, 55, 55, 55, 56, 56, 56, 54, 54, 54 }, { 57, 57, 57, 57, 57, 52, 52, 52, 52, 52 },
					{ 53, 53, 53, 53, 53, 53, 59, 59, 59, 59 }, { 57, 57, 57, 57, 52, 52, 52, 50, 50, 50 },
					{ 56, 56, 52, 57, 57, 50, 50, 53, 53, 55 }, { 57, 57, 57, 50, 57, 57, 50, 57, 57, 50 },
					{ 55, 55, 58, 51, 51, 51, 53, 53, 53, 53 }, { 56, 56, 58, 51, 51, 51, 54, 54, 53, 53 },
					{ 57, 57, 57, 57, 53, 53, 50, 55, 55, 60, 60 }, { 52, 52, 55, 55, 55, 58, 55, 55, 55, 55 },
					{ 56, 56, 52, 57, 57, 57, 54, 54, 53, 53 }, { 58, 58, 52, 52, 52, 52, 53, 53, 53, 53 },
					{ 56, 56, 58, 58, 60, 50, 50, 50, 61, 60 } };
			break;
		case 6:
			levelRows = new byte[][] { { 57, 59, 59, 59, 59, 50, 50, 50, 56, 56, 56 },
					{ 53, 53, 53, 53, 52, 52, 52, 50, 50, 50 }, { 52, 52, 60, 53, 53, 53, 57, 60, 55, 55, 55 },
					{ 55, 55, 55, 50, 50, 50, 50, 55, 55, 55 }, { 56, 56, 58, 52, 52, 60, 60, 52, 50, 50 },
					{ 52, 55, 55, 55, 53, 55, 55, 55, 55, 52 }, { 57, 57, 57, 57, 56, 56, 56, 55, 55, 55 },
					{ 55, 55, 55, 55, 56, 56, 56, 54, 54, 54 }, { 57, 57, 57, 57, 57, 52, 52, 52, 52, 52 },
					{ 53, 53, 53, 53, 53, 53, 59, 59, 59, 59 }, { 57, 57, 57, 57, 52, 52, 52, 50, 50, 50 },
					{ 56, 56, 52, 57, 57, 50, 50, 53, 53, 55 }, { 57, 57, 57, 50, 57, 57, 50, 57, 57, 50 },
					{ 55, 55, 58, 51, 51, 51, 53, 53, 53, 53 }, { 56, 56, 58, 51, 51, 51, 54, 54, 53, 53 },
					{ 57, 57, 57, 57, 53, 53, 50, 55, 55, 60, 60 }, { 52, 52, 55, 55, 55, 58, 55, 55, 55, 55 },
					{ 56, 56, 52, 57, 57, 57, 54, 54, 53, 53 }, { 58, 58, 52, 52, 52, 52, 53, 53, 53, 53 },
					{ 56, 56, 58, 58, 60, 50, 50, 50, 61, 60 } };
			break;
		case 7:
			levelRows = new byte[][] { { 57, 59, 59, 59, 59, 50, 50, 50, 56, 56, 56 },
					{ 53, 53, 53, 53, 52, 52, 52, 50, 50, 50 }, { 52, 52, 60, 53, 53, 53, 57, 60, 55, 55, 55 },
					{ 55, 55, 55, 50, 50, 50, 50, 55, 55, 55 }, { 56, 56, 58, 52, 52, 60, 60, 52, 50, 50 },
					{ 52, 55, 55, 55, 53, 55, 55, 55, 55, 52 }, { 57, 57, 57, 57, 56, 56, 56, 55, 55, 55 },
					{ 55, 55, 55, 55, 56, 56, 56, 54, 54, 54 }, { 57, 57, 57, 57, 57, 52, 52, 52, 52, 52 },
					{ 53, 53, 53, 53, 53, 53, 59, 59, 59, 59 }, { 57, 57, 57, 57, 52, 52, 52, 50, 50, 50 },
					{ 56, 56, 52, 57, 57, 50, 50, 53, 53, 55 }, { 57, 57, 57, 50, 57, 57, 50, 57, 57, 50 },
					{ 55, 55, 58, 51, 51, 51, 53, 53, 53, 53 }, { 56, 56, 58, 51, 51, 51, 54, 54, 53, 53 },
					{ 57, 57, 57, 57, 53, 53, 50, 55, 55, 60, 60 }, { 52, 52, 55, 55, 55, 58, 55, 55, 55, 55 },
					{ 56, 56, 52, 57, 57, 57, 54, 54, 53, 53 }, { 58, 58, 52, 52, 52, 52, 53, 53, 53, 53 },
					{ 56, 56, 58, 58, 60, 50, 50, 50, 61, 60 } };
			break;
		case 8:
			levelRows = new byte[][] { { 57, 59, 59, 59, 59, 50, 50, 50, 56, 56, 56 },
					{ 53, 53, 53, 53, 52, 52, 52, 50, 50, 50 }, { 52, 52, 60, 53, 53, 53, 57, 60, 55, 55, 55 },
					{ 55, 55, 55, 50, 50, 50, 50, 55, 55, 55 }, { 56, 56, 58, 52, 52, 60, 60, 52, 50, 50 },
					{ 52, 55, 55, 55, 53, 55, 55, 55, 55, 52 }, { 57, 57, 57, 57, 56, 56, 56, 55, 55, 55 },
					{ 55, 55, 55, 55, 56, 56, 56, 54, 54, 54 }, { 57, 57, 57, 57, 57, 52, 52, 52, 52, 52 },
					{ 53, 53, 53, 53, 53, 53, 59, 59, 59, 59 }, { 57, 57, 57, 57, 52, 52, 52, 50, 50, 50 },
					{ 56, 56, 52, 57, 57, 50, 50, 53, 53, 55 }, { 57, 57, 57, 50, 57, 57, 50, 57, 57, 50 },
					{ 55, 55, 58, 51, 51, 51, 53, 53, 53, 53 }, { 56, 56, 58, 51, 51, 51, 54, 54, 53, 53 },
					{ 57, 57, 57, 57, 53, 53, 50, 55, 55, 60, 60 }, { 52, 52, 55, 55, 55, 58, 55, 55, 55, 55 },
					{ 56, 56, 52, 57, 57, 57, 54, 54, 53, 53 }, { 58, 58, 52, 52, 52, 52, 53, 53, 53, 53 },
					{ 56, 56, 58, 58, 60, 50, 50, 50, 61, 60 } };
			break;
		case 9:
			levelRows = new byte[][] { { 57, 59, 59, 59, 59, 50, 50, 50, 56, 56, 56 },
					{ 53, 53, 53, 53, 52, 52, 52, 50, 50, 50 }, { 52, 52, 60, 53, 53, 53, 57, 60, 55, 55, 55 },
					{ 55, 55, 55, 50, 50, 50, 50, 55, 55, 55 }, { 56, 56, 58, 52, 52, 60, 60, 52, 50, 50 },
					{ 52, 55, 55, 55, 53, 55, 55, 55, 55, 52 }, { 57, 57, 57, 57, 56, 56, 56, 55, 55, 55 },
					{ 55, 55, 55, 55, 56, 56, 56, 54, 54, 54 }, { 57, 57, 57, 57, 57, 52, 52, 52, 52, 52 },
					{ 53, 53, 53, 53, 53, 53, 59, 59, 59, 59 }, { 57, 57, 57, 57, 52, 52, 52, 50, 50, 50 },
					{ 56, 56, 52, 57, 57, 50, 50, 53, 53, 55 }, { 57, 57, 57, 50, 57, 57, 50, 57, 57, 50 },
					{ 55, 55, 58, 51, 51, 51, 53, 53, 53, 53 }, { 56, 56, 58, 51, 51, 51, 54, 54, 53, 53 },
					{ 57, 57, 57, 57, 53, 53, 50, 55, 55, 60, 60 }, { 52, 52, 55, 55, 55, 58, 55, 55, 55, 55 },
					{ 56, 56, 52, 57, 57, 57, 54, 54, 53, 53 }, { 58, 58, 52, 52, 52, 52, 53, 53, 53, 53 },
					{ 56, 56, 58, 58, 60, 50, 50, 50, 61, 60 } };
			break;
		case 10:
			levelRows = new byte[][] { { 57, 59, 59, 59, 59, 50, 50, 50, 56, 56, 56 },
					{ 53, 53, 53, 53, 52, 52, 52, 50, 50, 50 }, { 52, 52, 60, 53, 53, 53, 57, 60, 55, 55, 55 },
					{ 55, 55, 55, 50, 50, 50, 50, 55, 55, 55 }, { 56, 56, 58, 52, 52, 60, 60, 52, 50, 50 },
					{ 52, 55, 55, 55, 53, 55, 55, 55, 55, 52 }, { 57, 57, 57, 57, 56, 56, 56, 55, 55, 55 },
					{ 55, 55, 55, 55, 56, 56, 56, 54, 54, 54 }, { 57, 57, 57, 57, 57, 52, 52, 52, 52, 52 },
					{ 53, 53, 53, 53, 53, 53, 59, 59, 59, 59 }, { 57, 57, 57, 57, 52, 52, 52, 50, 50, 50 },
					{ 56, 56, 52, 57, 57, 50, 50, 53, 53, 55 }, { 57, 57, 57, 50, 57, 57, 50, 57, 57, 50 },
					{ 55, 55, 58, 51, 51, 51, 53, 53, 53, 53 }, { 56, 56, 58, 51, 51, 51, 54, 54, 53, 53 },
					{ 57, 57, 57, 57, 53, 53, 50, 55, 55, 60, 60 }, { 52, 52, 55, 55, 55, 58, 55, 55, 55, 55 },
					{ 56, 56, 52, 57, 57, 57, 54, 54, 53, 53 }, { 58, 58, 52, 52, 52, 52, 53, 53, 53, 53 },
					{ 56, 56, 58, 58, 60, 50, 50, 50, 61, 60 } };
			break;
		case 11:
			levelRows = new byte[][] { { 57, 59, 59, 59, 59, 50, 50, 50, 56, 56, 56 },
					{ 53, 53, 53, 53, 52, 52, 52, 50, 50, 50 }, { 52, 52, 60, 53, 53, 53, 57, 60, 55, 55, 55 },
					{ 55, 55, 55, 50, 50, 50, 50, 55, 55, 55 }, { 56, 56, 58, 52, 52, 60, 60, 52, 50, 50 },
					{ 52, 55, 55, 55, 53, 55, 55, 55, 55, 52 }, { 57, 57, 57, 57, 56, 56, 56, 55, 55, 55 },
					{ 55, 55, 55, 55, 56, 56, 56, 54, 54, 54 }, { 57, 57, 57, 57, 57, 52, 52, 52, 52, 52 },
					{ 53, 53, 53, 53, 53, 53, 59, 59, 59, 59 }, { 57, 57, 57, 57, 52, 52, 52, 50, 50, 50 },
					{ 56, 56, 52, 57, 57, 50, 50, 53, 53, 55 }, { 57, 57, 57, 50, 57, 57, 50, 57, 57, 50 },
					{ 55, 55, 58, 51, 51, 51, 53, 53, 53, 53 }, { 56, 56, 58, 51, 51, 51, 54, 54, 53, 53 },
					{ 57, 57, 57, 57, 53, 53, 50, 55, 55, 60, 60 }, { 52, 52, 55, 55, 55, 58, 55, 55, 55, 55 },
					{ 56, 56, 52, 57, 57, 57, 54, 54, 53, 53 }, { 58, 58, 52, 52, 52, 52, 53, 53, 53, 53 },
					{ 56, 56, 58, 58, 60, 50, 50, 50, 61, 60 } };
			break;
		case 12:
			levelRows = new byte[][] { { 57, 59, 59, 59, 59, 50, 50, 50, 56, 56, 56 },
					{ 53, 53, 53, 53, 52, 52, 52, 50, 50, 50 }, { 52, 52, 60, 53, 53, 53, 57, 60, 55, 55, 55 },
					{ 55, 55, 55, 50, 50, 50, 50, 55, 55, 55 }, { 56, 56, 58, 52, 52, 60, 60, 52, 50, 50 },
					{ 52, 55, 55, 55, 53, 55, 55, 55, 55, 52 }, { 57, 57, 57, 57, 56, 56, 56, 55, 55, 55 },
					{ 55, 55, 55, 55, 56, 56, 56, 54, 54, 54 }, { 57, 57, 57, 57, 57, 52, 52, 52, 52, 52 },
					{ 53, 53, 53, 53, 53, 53, 59, 59, 59, 59 }, { 57, 57, 57, 57, 52, 52, 52, 50, 50, 50 },
					{ 56, 56, 52, 57, 57, 50, 50, 53, 53, 55 }, { 57, 57, 57, 50, 57, 57, 50, 57, 57, 50 },
					{ 55, 55, 58, 51, 51, 51, 53, 53, 53, 53 }, { 56, 56, 58, 51, 51, 51, 54, 54, 53, 53 },
					{ 57, 57, 57, 57, 53, 53, 50, 55, 55, 60, 60 }, { 52, 52, 55, 55, 55, 58, 55, 55, 55, 55 },
					{ 56, 56, 52, 57, 57, 57, 54, 54, 53, 53 }, { 58, 58, 52, 52, 52, 52, 53, 53, 53, 53 },
					{ 56, 56, 58, 58, 60, 50, 50, 50, 61, 60 } };
			break;
		case 13:
			levelRows = new byte[][] { { 57, 59, 59, 59, 59, 50, 50, 50, 56, 56, 56 },
					{ 53, 53, 53, 53, 52, 52, 52, 50, 50, 50 }, { 52, 52, 60, 53, 53, 53, 57, 60, 55, 55, 55 },
					{ 55, 55, 55, 50, 50, 50, 50, 55, 55, 55 }, { 56, 56, 58, 52, 52, 60, 60, 52, 50, 50 },
					{ 52, 55, 55, 55, 53, 55, 55, 55, 55, 52 }, { 57, 57, 57, 57, 56, 56, 56, 55, 55, 55 },
					{ 55, 55, 55, 55, 56, 56, 56, 54, 54, 54 }, { 57, 57, 57, 57, 57, 52, 52, 52, 52, 52 },
					{ 53, 53, 53, 53, 53, 53, 59, 59, 59, 59 }, { 57, 57, 57, 57, 52, 52, 52, 50, 50, 50 },
					{ 56, 56, 52, 57, 57, 50, 50, 53, 53, 55 }, { 57, 57, 57, 50, 57, 57, 50, 57, 57, 50 },
					{ 55, 55, 58, 51, 51, 51, 53, 53, 53, 53 }, { 56, 56, 58, 51, 51, 51, 54, 54, 53, 53 },
					{ 57, 57, 57, 57, 53, 53, 50, 55, 55, 60, 60 }, { 52, 52, 55, 55, 55, 58, 55, 55, 55, 55 },
					{ 56, 56, 52, 57, 57, 57, 54, 54, 53, 53 }, { 58, 58, 52, 52, 52, 52, 53, 53, 53, 53 },
					{ 56, 56, 58, 58, 60, 50, 50, 50, 61, 60 } };
			break;
		case 14:
			levelRows = new byte[][] { { 57, 59, 59, 59, 59, 50, 50, 50, 56, 56, 56 },
					{ 53, 53, 53, 53, 52, 52, 52, 50, 50, 50 }, { 52, 52, 60, 53, 53, 53, 57, 60, 55, 55, 55 },
					{ 55, 55, 55, 50, 50, 50, 50, 55, 55, 55 }, { 56, 56, 58, 52, 52, 60, 60, 52, 50, 50 },
					{ 52, 55, 55, 55, 53, 55, 55, 55, 55, 52 }, { 57, 57, 57, 57, 56, 56, 56, 55, 55, 55 },
					{ 55, 55, 55, 55, 56, 56, 56, 54, 54, 54 }, { 57, 57, 57, 57, 57, 52, 52, 52, 52, 52 },
					{ 53, 53, 53, 53, 53, 53, 59, 59, 59, 59 }, { 57, 57, 57, 57, 52, 52, 52, 50, 50, 50 },
					{ 56, 56, 52, 57, 57, 50, 50, 53, 53, 55 }, { 57, 57, 57, 50, 57, 57, 50, 57, 57, 50 },
					{ 55, 55, 58, 51, 51, 51, 53, 53, 53, 53 }, { 56, 56, 58, 51, 51, 51, 54, 54, 53, 53 },
					{ 57, 57, 57, 57, 53, 53, 50, 55, 55, 60, 60 }, { 52, 52, 55, 55, 55, 58, 55, 55, 55, 55 },
					{ 56, 56, 52, 57, 57, 57, 54, 54, 53, 53 }, { 58, 58, 52, 52, 52, 52, 53, 53, 53, 53 },
					{ 56, 56, 58, 58, 60, 50, 50, 50, 61, 60 } };
			break;
		case 15:
			levelRows = new byte[][] { { 57, 59, 59, 59, 59, 50, 50, 50, 56, 56, 56 },
					{ 53, 53, 53, 53, 52, 52, 52, 50, 50, 50 }, { 52, 52, 60, 53, 53, 53, 57, 60, 55, 55, 55 },
					{ 55, 55, 55, 50, 50, 50, 50, 55, 55, 55 }, { 56, 56, 58, 52, 52, 60, 60, 52, 50, 50 },
					{ 52, 55, 55, 55, 53, 55, 55, 55, 55, 52 }, { 57, 57, 57, 57, 56, 56, 56, 55, 55, 55 },
					{ 55, 55, 55, 55, 56, 56, 56, 54, 54, 54 }, { 57, 57, 57, 57, 57, 52, 52, 52, 52, 52 },
					{ 53, 53, 53, 53, 53, 53, 59, 59, 59, 59 }, { 57, 57, 57, 57, 52, 52, 52, 50, 50, 50 },
					{ 56, 56, 52, 57, 57, 50, 50, 53, 53, 55 }, { 57, 57, 57, 50, 57, 57, 50, 57, 57, 50 },
					{ 55, 55, 58, 51, 51, 51, 53, 53, 53, 53 }, { 56, 56, 58, 51, 51, 51, 54, 54, 53, 53 },
					{ 57, 57, 57, 57, 53, 53, 50, 55, 55, 60, 60 }, { 52, 52, 55, 55, 55, 58, 55, 55, 55, 55 },
					{ 56, 56, 52, 57, 57, 57, 54, 54, 53, 53 }, { 58, 58, 52, 52, 52, 52, 53, 53, 53, 53 },
					{ 56, 56, 58, 58, 60, 50, 50, 50, 61, 60 } };
			break;
		case 16:
			levelRows = new byte[][] { { 57, 59, 59, 59, 59, 50, 50, 50, 56, 56, 56 },
					{ 53, 53, 53, 53, 52, 52, 52, 50, 50, 50 }, { 52, 52, 60, 53, 53, 53, 57, 60, 55, 55, 55 },
					{ 55, 55, 55, 50, 50, 50, 50, 55, 55, 55 }, { 56, 56, 58, 52, 52, 60, 60, 52, 50, 50 },
					{ 52, 55, 55, 55, 53, 55, 55, 55, 55, 52 }, { 57, 57, 57, 57, 56, 56, 56, 55, 55, 55 },
					{ 55, 55, 55, 55, 56, 56, 56, 54, 54, 54 }, { 57, 57, 57, 57, 57, 52, 52, 52, 52, 52 },
					{ 53, 53, 53, 53, 53, 53, 59, 59, 59, 59 }, { 57, 57, 57, 57, 52, 52, 52, 50, 50, 50 },
					{ 56, 56, 52, 57, 57, 50, 50, 53, 53, 55 }, { 57, 57, 57, 50, 57, 57, 50, 57, 57, 50 },
					{ 55, 55, 58, 51, 51, 51, 53, 53, 53, 53 }, { 56, 56, 58, 51, 51, 51, 54, 54, 53, 53 },
					{ 57, 57, 57, 57, 53, 53, 50, 55, 55, 60, 60 }, { 52, 52, 55, 55, 55, 58, 55, 55, 55, 55 },
					{ 56, 56, 52, 57, 57, 57, 54, 54, 53, 53 }, { 58, 58, 52, 52, 52, 52, 53, 53, 53, 53 },
					{ 56, 56, 58, 58, 60, 50, 50, 50, 61, 60 } };
			break;
		case 17:
			levelRows = new byte[][] { { 57, 59, 59, 59, 59, 50, 50, 50, 56, 56, 56 },
					{ 53, 53, 53, 53, 52, 52, 52, 50, 50, 50 }, { 52, 52, 60, 53, 53, 53, 57, 60, 55, 55, 55 },
					{ 55, 55, 55, 50, 50, 50, 50, 55, 55, 55 }, { 56, 56, 58, 52, 52, 60, 60, 52, 50, 50 },
					{ 52, 55, 55, 55, 53, 55, 55, 55, 55, 52 }, { 57, 57, 57, 57, 56, 56, 56, 55, 55, 55 },
					{ 55, 55, 55, 55, 56, 56, 56, 54, 54, 54 }, { 57, 57, 57, 57, 57, 52, 52, 52, 52, 52 },
					{ 53, 53, 53, 53, 53, 53, 59, 59, 59, 59 }, { 57, 57, 57, 57, 52, 52, 52, 50, 50, 50 },
					{ 56, 56, 52, 57, 57, 50, 50, 53, 53, 55 }, { 57, 57, 57, 50, 57, 57, 50, 57, 57, 50 },
					{ 55, 55, 58, 51, 51, 51, 53, 53, 53, 53 }, { 56, 56, 58, 51, 51, 51, 54, 54, 53, 53 },
					{ 57, 57, 57, 57, 53, 53, 50, 55, 55, 60, 60 }, { 52, 52, 55, 55, 55, 58, 55, 55, 55, 55 },
					{ 56, 56, 52, 57, 57, 57, 54, 54, 53, 53 }, { 58, 58, 52, 52, 52, 52, 53, 53, 53, 53 },
					{ 56, 56, 58, 58, 60, 50, 50, 50, 61, 60 } };
			break;
		case 18:
			levelRows = new byte[][] { { 57, 59, 59, 59, 59, 50, 50, 50, 56, 56, 56 },
					{ 53, 53, 53, 53, 52, 52, 52, 50, 50, 50 }, { 52, 52, 60, 53, 53, 53, 57, 60, 55, 55, 55 },
					{ 55, 55, 55, 50, 50, 50, 50, 55, 55, 55 }, { 56, 56, 58, 52, 52, 60, 60, 52, 50, 50 },
					{ 52, 55, 55, 55, 53, 55, 55, 55, 55, 52 }, { 57, 57, 57, 57, 56, 56, 56, 55, 55, 55 },
					{ 55, 55, 55, 55, 56, 56, 56, 54, 54, 54 }, { 57, 57, 57, 57, 57, 52, 52, 52, 52, 52 },
					{ 53, 53, 53, 53, 53, 53, 59, 59, 59, 59 }, { 57, 57, 57, 57, 52, 52, 52, 50, 50, 50 },
					{ 56, 56, 52, 57, 57, 50, 50, 53, 53, 55 }, { 57, 57, 57, 50, 57, 57, 50, 57, 57, 50 },
					{ 55, 55, 58, 51, 51, 51, 53, 53, 53, 53 }, { 56, 56, 58, 51, 51, 51, 54, 54, 53, 53 },
					{ 57, 57, 57, 57, 53, 53, 50, 55, 55, 60, 60 }, { 52, 52, 55, 55, 55, 58, 55, 55, 55, 55 },
					{ 56, 56, 52, 57, 57, 57, 54, 54, 53, 53 }, { 58, 58, 52, 52, 52, 52, 53, 53, 53, 53 },
					{ 56, 56, 58, 58, 60, 50, 50, 50, 61, 60 } };
			break;
		}
		// Restarts spawning at the head of the row for the new wave.
		cellIndex = 0;
		// waveCount tracks the row count of the level just loaded, so level 0 ends after 15 waves
		// and the others after 20.
		waveCount = levelRows.length;
	}

	/**
	 * Status 14 freezes spawning and wave progress completely. levelRows must be loaded and
	 * waveNumber must be below its length, or the row lookup fails.
	 */
	public void updateSpawning() {
		if (MainCanvas.gameStatus == 14) {
			return;
		} else {
			int rowLength = levelRows[waveNumber].length;
			// One sprite every ten ticks, starting at tick 20, since tick 10 fails the tickCount >
			// 10 test. A ten-cell row spawns at ticks 20, 30 and so on up to 110.
			if (tickCount % 10 == 0 && tickCount > 10 && cellIndex < rowLength) {
				activeSprites.addElement(new Sprite(levelRows[waveNumber][cellIndex]));
				++cellIndex;
			}

			// A wave ends only after 100 plus ten ticks per cell and once no sprites remain. For a
			// ten-cell row that is after tick 200 with activeSprites empty.
			if (tickCount > 100 + rowLength * 10 && activeSprites.size() < 1) {
				tickCount = 0;
				++waveNumber;
				// After the last row, the wave index wraps to 0 and the win screen 19 shows.
				// Otherwise loadLevel rebuilds the rows and resets cellIndex for the next wave.
				if (waveNumber >= waveCount) {
					MainCanvas.setStatus((byte) 19);
					waveNumber = 0;
				} else {
					loadLevel();
				}
			}

		}
	}

	public int findIndex() {
		int index = -1;
		switch (levelIndex) {
		default:
			return index;
		}
	}

	/**
	 * Walks the list backwards so removals do not shift the unvisited entries. Sprites in state 8
	 * with no attached children are dropped at no cost. All others are advanced first and then
	 * checked for escape.
	 */
	public void removeDeadSprites() {
		if (activeSprites != null) {
			for (int index = activeSprites.size() - 1; index >= 0; --index) {
				Sprite sprite = (Sprite) activeSprites.elementAt(index);
				if (sprite.state == 8 && sprite.attached.size() == 0) {
					// Drops the child list reference before the sprite leaves activeSprites.
					sprite.attached = null;
					activeSprites.removeElementAt(index);
				} else {
					sprite.advance();
					// A sprite escapes when its 100 by 100 box leaves the view or when it sits
					// exactly on one of four level-specific pixel positions, for example (272,336)
					// on level 4. Equality is exact, so a sprite that steps over that pixel is not
					// counted.
					if (!this.isOnScreen(sprite.posX, sprite.posY, 100, 100) || levelIndex == 4 && sprite.posX == 272 && sprite.posY == 336
							|| levelIndex == 6 && sprite.posX == 176 && sprite.posY == 368 || levelIndex == 13 && sprite.posX == 304 && sprite.posY == 304
							|| levelIndex == 12 && sprite.posX == 80 && sprite.posY == 24) {
						activeSprites.removeElementAt(index);
						--player.hp;
						// At zero hp, the lose screen 8 shows and the wave index resets. tickCount
						// and cellIndex keep their values.
						if (player.hp <= 0) {
							MainCanvas.setStatus((byte) 8);
							waveNumber = 0;
						}
					}
				}
			}
		}

	}

	/**
	 * Inclusive overlap test between the box at (x, y) and the view area 0..viewSize times tile
	 * size on each axis. With width 100, x = -100 still counts as on screen and x = -101 does not.
	 */
	boolean isOnScreen(int x, int y, int width, int height) {
		if (x + width >= 0 && x <= GameScreen.viewSize[0] * GameScreen.tileWidth && y + height >= 0
				&& y <= GameScreen.viewSize[1] * GameScreen.tileHeight) {
			return true;
		}

		return false;
	}

	/**
	 * Draws in list order, so later sprites land on top. Null entries and sprites in state 19 are
	 * skipped.
	 */
	public void paintSprites(Graphics g) {
		if (activeSprites != null) {
			for (int index = 0; index < activeSprites.size(); ++index) {
				Sprite sprite = (Sprite) activeSprites.elementAt(index);
				if (sprite != null && sprite.state != 19) {
					sprite.paintSprite();
				}
			}

		}
	}

	/**
	 * Advances each tower once per update, in list order.
	 */
	public void updateTowers() {
		if (towers != null) {
			for (int index = 0; index < towers.size(); ++index) {
				((Sprite) towers.elementAt(index)).advance();
			}

		}
	}

	/**
	 * Converts pixel positions to tile cells with integer division. Returns the first matching
	 * tower index, or -1 when nothing matches or the list is null.
	 */
	int findTowerAt(int column, int row) {
		if (towers != null) {
			for (int index = 0; index < towers.size(); ++index) {
				Sprite tower = (Sprite) towers.elementAt(index);
				// Integer division truncates, so every pixel inside a tile maps to that tile's
				// column and row.
				if (tower.posX / GameScreen.tileWidth == column && tower.posY / GameScreen.tileHeight == row) {
					return index;
				}
			}

			return -1;
		} else {
			return -1;
		}
	}

	/**
	 * Same skip rule as paintSprites: null entries and state 19 are not drawn.
	 */
	public void paintTowers(Graphics g) {
		if (towers != null) {
			for (int index = 0; index < towers.size(); ++index) {
				Sprite tower = (Sprite) towers.elementAt(index);
				if (tower != null && tower.state != 19) {
					tower.paintSprite();
				}
			}

		}
	}

	/**
	 * tickCount advances here, once per painted frame, and drives the spawn schedule. The
	 * collision checks in updateAll also run from here: after sprites and towers are drawn, and
	 * before effects are painted over them.
	 */
	public void paint(Graphics g, boolean flag) {
		++tickCount;
		// The full panel is drawn only when both cooldown and panelState are below 1. Otherwise a
		// positive panelState gets the panel with its third flag false, and then the screen is
		// filled with colour 0.
		if (cooldown < 1 && GameScreen.panelState < 1) {
			screen.drawPanel(g, true, true);
		} else {
			if (GameScreen.panelState > 0) {
				screen.drawPanel(g, true, false);
			}
			MainCanvas.fillScreen(g, 0);
		}

		if (player != null) {
			player.paintSprite();
		}

		if (cooldown < 1) {
			this.paintHud(g, GameScreen.originX, GameScreen.originY);
		}

		this.paintSprites(g);
		this.paintTowers(g);
		// Frame counting and off-window culling of triggers and pickups happens here during paint.
		// Their movement happens in stepEffects during update.
		updateEffects(triggers);
		updateEffects(pickups);
		drawPending(g);
		// Collision runs after sprites and towers are drawn, so hits spawned this frame show up on
		// the next paint.
		this.updateAll();
		this.paintEffects(g);
		// The level minimap sits 255 pixels right of the view origin.
		drawLevelSprites(GameScreen.originX + 255, GameScreen.originY);
	}

	public void onFocusChanged(boolean focused) {
	}

	public void onHide() {
	}

	/**
	 * Level logic runs only while active is set, which step 8 does. Cooldown, player movement and
	 * the camera update on every call.
	 */
	public void update() {
		if (active) {
			this.updateSpawning();
			this.removeDeadSprites();
			stepEffects(triggers);
			this.updateTowers();
			stepEffects(pickups);
		}

		if (cooldown > 0) {
			--cooldown;
		}

		if (MainCanvas.gameStatus != 10) {
			// Status 10, set by onStateChangeKey, holds the player still.
			player.advance();
		}

		// Player coordinates are scaled by tile size before the camera follows them, unlike sprite
		// positions elsewhere, which are used as pixels.
		screen.follow(player.posX * GameScreen.tileWidth, player.posY * GameScreen.tileHeight, player.facing);
		screen.flush();
		this.onFocusChanged(false);
	}

	/**
	 * Releases movement keys, puts the player into state 9 unless action is 3, resets the menu
	 * cursor and switches to status 10 with the action stored as pendingAction.
	 */
	public void onStateChangeKey(int action) {
		MainCanvas.keyState = 0;
		MainCanvas.setKeyUp('6');
		MainCanvas.setKeyUp(-4);
		MainCanvas.setKeyUp('4');
		MainCanvas.setKeyUp(-3);
		if (action != 3) {
			player.setState((short) 9);
			// state and stateTimer are written directly after setState, so the player ends in
			// state 9 with timer 9 whatever setState did.
			player.state = 9;
			player.stateTimer = 9;
		}

		MainCanvas.menuIndex = 0;
		MainCanvas.gameStatus = 10;
		MainCanvas.pendingAction = (byte) action;
		MainCanvas.pendingAction2 = 0;
		MainCanvas.stageNumber = 0;
	}

	/**
	 * Skipped entirely in state 51 and while the player is dead or in any of the listed states.
	 * triggers must exist, which step 4 ensures, because this runs from paint.
	 */
	private void checkTriggers() {
		if (player.state == 51) {
			return;
		} else {
			if (player.hp > 0 && player.state != 35 && player.state != 17 && player.state != 19 && player.state != 8
					&& player.state != 45 && player.state != 12 && player.state != 13 && player.state != 11
					&& player.state != 20) {
				int[] hitbox = player.hitbox;

				for (int index = triggers.size() - 1; index >= 0; --index) {
					int[] trigger = (int[]) triggers.elementAt(index);
					// The player hitbox is offset from the player position. Each trigger rectangle
					// uses slots 0 and 1 as origin and 6 and 7 as size.
					if (Collision.overlapsRect(player.posX + hitbox[0], player.posY + hitbox[1], hitbox[2], hitbox[3], trigger[0], trigger[1],
							trigger[6], trigger[7])) {
						// Every trigger type plays sound 15. The trigger stays in the list, so it
						// plays again each frame while the overlap lasts.
						switch (trigger[2]) {
						default:
							player.playSound(15, 0);
						}
					}
				}

			}
		}
	}

	/**
	 * Every tower in state 9 checks each living spawned sprite. A hit switches the tower to state
	 * 10, turns it toward the target and spawns a child with a kind-specific offset. Kinds other
	 * than 20, 21, 23 and 24 turn but spawn nothing.
	 */
	private void checkTowerHits() {
		if (towers != null && activeSprites != null) {
			for (int spriteIndex = 0; spriteIndex < activeSprites.size(); ++spriteIndex) {
				Sprite target = (Sprite) activeSprites.elementAt(spriteIndex);
				if (target.hp > 0) {
					for (int towerIndex = 0; towerIndex < towers.size(); ++towerIndex) {
						Sprite tower = (Sprite) towers.elementAt(towerIndex);
						if (tower.state == 9) {
							// Permanently sets the target's hitbox height to 15. The rectangle
							// tested spans 15 pixels upward from posY plus hitbox[1].
							target.hitbox[3] = 15;
							// The target must be within the tower's hitX, hitY, hitR area. Kind 24
							// also requires it to be outside the second area at hitX + 63, hitY +
							// 63 with size 96. Other kinds ignore that second test.
							if (Collision.hitsRect(tower.hitX, tower.hitY, tower.hitR, target.posX + target.hitbox[0], target.posY + target.hitbox[1] - target.hitbox[3],
									target.hitbox[2], target.hitbox[3])
									&& (!Collision.hitsRect(tower.hitX + 63, tower.hitY + 63, 96, target.posX + target.hitbox[0],
											target.posY + target.hitbox[1] - target.hitbox[3], target.hitbox[2], target.hitbox[3])
											|| tower.kind != 24)) {
								tower.setState((short) 10);
								// directionOf returns only 1 to 4, so the four cases under kind 24
								// cover every direction it can produce.
								byte direction = this.directionOf(target.posX - tower.posX, target.posY - tower.posY);
								tower.setDirection(direction);
								switch (tower.kind) {
								case 20:
									target.spawnChild(tower.posX, tower.posY, 0, direction, 5, 5, 5, tower.frame, 0);
									break;
								case 21:
									target.spawnChild(tower.posX, tower.posY - 4, 1, direction, 5, 5, 5, tower.frame, 0);
									break;
								case 23:
									// Kind 23 passes range minus one where the other kinds pass 5.
									target.spawnChild(tower.posX, tower.posY - 44, 2, direction, 5, 5, tower.range - 1, tower.frame, 0);
									break;
								case 24:
									switch (direction) {
									case 1:
										target.spawnChild(tower.posX + 10, tower.posY - 31, 3, direction, 5, 5, 5, tower.frame, 0);
										break;
									case 2:
										target.spawnChild(tower.posX + 23, tower.posY - 31, 3, direction, 5, 5, 5, tower.frame, 0);
										break;
									case 3:
										target.spawnChild(tower.posX + 12, tower.posY - 23, 3, direction, 5, 5, 5, tower.frame, 0);
										break;
									case 4:
										target.spawnChild(tower.posX - 21, tower.posY - 31, 3, direction, 5, 5, 5, tower.frame, 0);
									}
									break;
								default:
									break;
								}
							}
						}
					}
				}
			}

		}
	}

	/**
	 * Maps degrees to eight directions in 45-degree sectors centred on multiples of 45: 90 gives
	 * 1, 0 gives 2, 270 gives 3, 180 gives 4, 45 gives 5 and 135 gives 8. Angles of 337 or more,
	 * and negative angles, give 2.
	 */
	byte angleToDirection(int angle) {
		byte direction = 0;
		if (angle < 22) {
			direction = 2;
		} else if (angle < 67) {
			direction = 5;
		} else if (angle < 112) {
			direction = 1;
		} else if (angle < 157) {
			direction = 8;
		} else if (angle < 202) {
			direction = 4;
		} else if (angle < 247) {
			direction = 7;
		} else if (angle < 292) {
			direction = 3;
		} else if (angle < 337) {
			direction = 6;
		} else {
			direction = 2;
		}

		return direction;
	}

	/**
	 * Picks one of four directions: 1 for dy < 0, 3 for dy > 0, 2 for right and 4 for left. Zero
	 * offsets count as right.
	 */
	byte directionOf(int dx, int dy) {
		byte direction = 0;
		if (dy == 0) {
			if (dx < 0) {
				direction = 4;
			} else {
				direction = 2;
			}

			return direction;
		} else if (dx == 0) {
			if (dy < 0) {
				direction = 1;
			} else {
				direction = 3;
			}

			return direction;
		} else {
			if (dx > 0) {
				// With integer division, dy/dx is 0 only when |dy| < |dx|, so a tie goes vertical.
				// dx=10, dy=9 gives 2, while dx=10, dy=-10 gives 1.
				if (Math.abs(dy / dx) < 1) {
					direction = 2;
				} else if (dy > 0) {
					direction = 3;
				} else {
					direction = 1;
				}
			} else if (Math.abs(dy / dx) < 1) {
				direction = 4;
			} else if (dy > 0) {
				direction = 3;
			} else {
				direction = 1;
			}

			return direction;
		}
	}

	/**
	 * Order matters: sprites first, then tower hits against them, then player triggers.
	 */
	public void updateAll() {
		this.tickSprites();
		this.checkTowerHits();
		this.checkTriggers();
	}

	public void tickSprites() {
		if (activeSprites != null) {
			int count = activeSprites.size();

			for (int index = 0; index < count; ++index) {
				Sprite sprite = (Sprite) activeSprites.elementAt(index);
				if (sprite.hp > 0 && sprite.state != 35 && sprite.state != 17 && sprite.state != 19 && sprite.state != 8
						&& sprite.state == 45) {
				}
			}
		}

	}

	/**
	 * Scans backwards and consumes at most one overlapping action per call, returning true. -1
	 * refills hp, -2 refills units, -3 adds gold, and any other type goes into the inventory.
	 */
	public boolean triggerPendingAction() {
		for (int index = pendingActions.size() - 1; index >= 0; --index) {
			int[] action = (int[]) pendingActions.elementAt(index);
			// The player box is two pixels shorter than the sprite, tested against a fixed 20 by
			// 20 box at the action's position.
			if (Collision.overlapsRect(player.posX, player.posY, player.width, player.height - 2, action[0], action[1], 20, 20)) {
				if (action[2] == -1) {
					player.hp = player.maxHp;
					pendingActions.removeElementAt(index);
					return true;
				}

				if (action[2] == -2) {
					player.units = player.maxUnits;
					pendingActions.removeElementAt(index);
					return true;
				}

				if (action[2] == -3) {
					// randomBetween excludes its upper bound, so range 3 gives 1 to 3, which
					// doubles to 2, 4 or 6 gold. Range 0 makes both bounds 1 and always yields 2.
					int amount = randomBetween(1, player.range + 1) * 2;
					Inventory.gold += amount;
					pendingActions.removeElementAt(index);
					return true;
				}

				byte slot = Inventory.findEmptySlot(Inventory.items);
				// A full inventory returns false and leaves the action queued. It also stops the
				// scan, so older actions are not checked in that call.
				if (slot == Inventory.items.length) {
					return false;
				}

				Inventory.setItem(slot, Inventory.items, (byte) action[2], (byte) action[3]);
				// Queues a type-20 effect carrying the item type and value in its subType and
				// amount slots.
				addEffect(0, 0, (byte) 20, 0, action[2], action[3]);
				pendingActions.removeElementAt(index);
				return true;
			}
		}

		return false;
	}

	/**
	 * Clamps the player's hp and units to their maximums as a side effect before drawing. It then
	 * draws three icons from sheet 70, the wave as waveNumber+1 over waveCount, the budget and the
	 * hp.
	 */
	public void paintHud(Graphics g, int x, int y) {
		if (player.hp >= player.maxHp) {
			player.hp = player.maxHp;
		}

		if (player.units >= player.maxUnits) {
			player.units = player.maxUnits;
		}

		// Each entry is the int[] rectangle handed to drawImageRect for one icon.
		int[][] frames = new int[][] { { 0, 0, 49, 18 }, { 0, 19, 22, 19 }, { 23, 19, 24, 19 } };
		Painter.drawImageRect(70, x + 20, y + 22, frames[0], 36, (byte) 0, 900);
		Painter.drawFraction(80, waveNumber + 1, waveCount, x + 85, y + 20, 8, 12, 1000, 36, 0);
		Painter.drawImageRect(70, x + 120, y + 22, frames[1], 36, (byte) 0, 900);
		Painter.drawCounter(81, budget, x + 145, y + 20, 14, 0, 36, 1000, 13, 0);
		Painter.drawImageRect(70, x + 200, y + 22, frames[2], 36, (byte) 0, 900);
		Painter.drawCounter(81, player.hp, x + 225, y + 20, 14, 0, 36, 1000, 13, 0);
	}

	public void onEnterState() {
	}

	public void refresh() {
	}

	/**
	 * Builds an int[10] record and appends it to pendingActions, so step 2 must have run first.
	 * Only type -3 fills slots 4 to 7: it copies y into slot 4, then stores 1, -8 and 0.
	 */
	public void queueAction(int x, int y, int type, int value) {
		int[] action = new int[10];
		action[0] = x;
		action[1] = y;
		action[2] = type;
		action[3] = value;
		if (type == -3) {
			action[4] = y;
			action[5] = 1;
			action[6] = -8;
			action[7] = 0;
		}

		pendingActions.addElement(action);
	}

	public static void drawPending(Graphics g) {
		for (int index = 0; index < pendingActions.size(); ++index) {
			int[] action = (int[]) pendingActions.elementAt(index);
		}

	}

	/**
	 * Every action whose fixed 20 by 20 box overlaps the player is removed, whatever its type.
	 * Only 101 and 102 set player hp to 0, and 101 also adds a type-44 effect offset by (12,-18).
	 */
	public void processActions() {
		for (int index = 0; index < pendingActions.size(); ++index) {
			int[] action = (int[]) pendingActions.elementAt(index);
			// per-type sizes; the overlap test below uses a fixed 20x20 box
			switch (action[2]) {
			case 101: {
				int width = 24;
				int height = 35;
				break;
			}
			case 102: {
				int width = 58;
				int height = 57;
				break;
			}
			case 104: {
				int width = 15;
				int height = 15;
				break;
			}
			case 105: {
				int width = 15;
				int height = 17;
				break;
			}
			case 106: {
				int width = 21;
				int height = 21;
				break;
			}
			case 107: {
				int width = 19;
				int height = 17;
				break;
			}
			case 108: {
				int width = 16;
				int height = 15;
				break;
			}
			case 109: {
				int width = 21;
				int height = 20;
				break;
			}
			default:
				break;
			}

			if (Collision.overlapsRect(player.posX, player.posY, player.width, player.height - 2, action[0], action[1], 20, 20)) {
				switch (action[2]) {
				case 101:
					addEffect(action[0] + 12, action[1] - 18, (byte) 44, 0, 0, 0);
					player.hp = 0;
					break;
				case 102:
					player.hp = 0;
				}

				pendingActions.removeElementAt(index);
				// Stepping back keeps the element that shifted into this slot from being skipped.
				--index;
			}
		}

	}

	public static void paintBackground(Graphics g) {
	}

	public void newGame() {
	}

	/**
	 * Per-step delta from integer division of the distance by steps, so steps must be nonzero.
	 * (0,0) to (100,-50) in 10 steps gives (10,-5). When both parts truncate to zero, for example
	 * (0,0) to (5,3) in 10 steps, it returns (15,15).
	 */
	public static int[] directionVector(int fromX, int fromY, int toX, int toY, int steps) {
		int[] vector = new int[2];
		vector[0] = (toX - fromX) / steps;
		vector[1] = (toY - fromY) / steps;
		if (vector[0] == 0 && vector[1] == 0) {
			vector[0] = 15;
			vector[1] = 15;
		}

		return vector;
	}

	public void onPointerEvent(int x, int y, int type, boolean pressed) {
	}

	/**
	 * Each handled type draws the frame at counter slot 2 and then increments the counter. The
	 * record is removed once the counter reaches that type's frame count, with --index keeping the
	 * loop from skipping the next record. Types without a case stay in the list and draw nothing.
	 */
	public void paintEffects(Graphics g) {
		for (int index = 0; index < effects.size(); ++index) {
			int[] effect = (int[]) effects.elementAt(index);
			switch (effect[3]) {
			case 2: {
				// frames maps the counter to a rectangle index, so type 2 draws rects 1, 2 and 3
				// over three paints.
				byte[] frames = { 1, 2, 3 };
				short[][] rects = { { 124, 17, 23, 18 }, { 96, 10, 27, 27 }, { 0, 0, 48, 45 }, { 49, 6, 46, 39 } };
				Painter.drawFrame(42, effect[0], effect[1], rects[frames[effect[2]]], 3, (byte) 0, 900);
				if (++effect[2] == frames.length) {
					effects.removeElementAt(index);
					--index;
				}
				break;
			}
			case 3: {
				byte[] frames = { 16, 17, 18 };
				Painter.drawEffectFrame(154, frames[effect[2]], effect[0], effect[1], Images.effectSheet, Images.effectSheetAlt, false,
						false, 900);
				if (++effect[2] == frames.length) {
					effects.removeElementAt(index);
					--index;
				}
				break;
			}
			case 8: {
				byte[] frames = { 0, 1, 2, 3 };
				short[][] rects = { { 1, 6, 20, 21 }, { 25, 4, 29, 26 }, { 56, 1, 31, 30 }, { 90, 0, 33, 32 },
						{ 1, 32, 37, 38 }, { 44, 31, 42, 40 } };
				Painter.drawFrame(43, effect[0], effect[1], rects[effect[2]], 3, (byte) 0, 900);
				if (++effect[2] == frames.length) {
					effects.removeElementAt(index);
					--index;
				}
				break;
			}
			case 13:
				app.saveHelper.showEffect(0, 0, effect[5], effect[6]);
				// Type 13 lasts 50 paints when its subType slot is 3 and 15 otherwise. Slots 5 and
				// 6 are passed through to showEffect.
				if (++effect[2] == (effect[5] == 3 ? 50 : 15)) {
					effects.removeElementAt(index);
					--index;
				}
				break;
			case 22: {
				byte[] frames = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17 };
				Painter.drawEffectFrame(158, frames[effect[2]], effect[0], effect[1], Images.fontSheet, Images.fontSheetAlt, false,
						false, 900);
				if (++effect[2] == frames.length) {
					effects.removeElementAt(index);
					--index;
				}
				break;
			}
			case 39: {
				byte[] frames = { 0, 1, 2 };
				Painter.drawEffectFrame(44, frames[effect[2]], effect[0], effect[1], Images.burstSheet, Images.burstSheetAlt, false,
						false, 900);
				if (++effect[2] == frames.length) {
					effects.removeElementAt(index);
					--index;
				}
				break;
			}
			case 40: {
				byte[] frames = { 0, 1, 2, 3, 4, 5 };
				Painter.drawEffectFrame(44, frames[effect[2]], effect[0], effect[1], Images.burstSheet, Images.burstSheetAlt, false,
						false, 900);
				if (++effect[2] == frames.length) {
					effects.removeElementAt(index);
					--index;
				}
				break;
			}
			default:
				break;
			}
		}

	}

	/**
	 * The frame counter starts at 0, so paintEffects begins with the first frame.
	 */
	public static void addEffect(int x, int y, byte type, int data, int subType, int amount) {
		int[] effect = new int[] { x, y, 0, type, data, subType, amount };
		effects.addElement(effect);
	}

	/**
	 * The record layout matches what checkTriggers, updateEffects and stepEffects read. slot 2 is
	 * the type, slot 3 is -1 when flipped and 1 otherwise, and slot 8 is the starting frame
	 * counter.
	 */
	public static void addEffectTo(int x, int y, int type, boolean flipped, int dx, int dy, int width, int height,
			int frame, Vector target) {
		int[] effect = new int[9];
		effect[0] = x;
		effect[1] = y;
		effect[2] = type;
		effect[3] = flipped ? -1 : 1;
		effect[4] = dx;
		effect[5] = dy;
		effect[6] = width;
		effect[7] = height;
		effect[8] = frame;
		target.addElement(effect);
	}

	/**
	 * Removes records whose position falls outside the window from 100 pixels left to 40 pixels
	 * right of the 320 by 240 view, and 40 pixels above or below it. Type-0 records inside it
	 * advance counter slot 8 and are removed when it reaches exactly 7.
	 */
	public void updateEffects(Vector list) {
		for (int index = list.size() - 1; index >= 0; --index) {
			int[] effect = (int[]) list.elementAt(index);
			if (effect[0] <= GameScreen.originX + 320 + 40 && effect[0] >= GameScreen.originX - 100
					&& effect[1] <= GameScreen.originY + 240 + 40 && effect[1] >= GameScreen.originY - 40) {
				switch (effect[2]) {
				case 0: {
					byte[] frames = { 0, 0, 1, 1, 2, 2, 3 };
					if (++effect[8] == frames.length) {
						list.removeElementAt(index);
					}
					break;
				}
				default:
					break;
				}
			} else {
				list.removeElementAt(index);
			}
		}

	}

	/**
	 * Type-0 records move by their step slots only once counter slot 8 exceeds 1, and are removed
	 * when the counter reaches exactly 20. That counter is shared with updateEffects.
	 */
	public void stepEffects(Vector list) {
		for (int index = list.size() - 1; index >= 0; --index) {
			int[] effect = (int[]) list.elementAt(index);
			switch (effect[2]) {
			case 0:
				if (effect[8] > 1) {
					effect[0] += effect[4];
					effect[1] += effect[5];
				}

				if (++effect[8] == 20) {
					list.removeElementAt(index);
				}
				break;
			default:
				break;
			}
		}

	}

	public void onTick() {
	}

	/**
	 * Clamps percent to 1 to 99, so chance(0) still succeeds 1 time in 100 and chance(100) fails 1
	 * time in 100.
	 */
	public static boolean chance(int percent) {
		if (percent > 99) {
			percent = 99;
		}

		if (percent < 1) {
			percent = 1;
		}

		return (random.nextInt() >>> 1) % 100 < percent;
	}

	/**
	 * bound must be positive. The result lies in 0..bound-1.
	 */
	public int randomInt(int bound) {
		return (random.nextInt() >>> 1) % bound;
	}

	/**
	 * Returns a value in [low, high), swapping reversed bounds first, so randomBetween(5,2) yields
	 * 2 to 4. Equal bounds return low without using the generator.
	 */
	public static int randomBetween(int low, int high) {
		if (low == high) {
			return low;
		} else {
			if (low > high) {
				int swap = high;
				high = low;
				low = swap;
			}

			return (random.nextInt() >>> 1) % (high - low) + low;
		}
	}

	void drawLevelSprites(int x, int y) {
		switch (levelIndex) {
		case 0:
			// Levels 1 to 8 use tiles 13 to 20 and levels 9 to 18 use tiles 3 to 12. Other indexes
			// draw no tile.
			Painter.drawTile(2, x, y, 20, (byte) 0, 1000);
			break;
		case 1:
			Painter.drawTile(13, x, y, 20, (byte) 0, 1000);
			break;
		case 2:
			Painter.drawTile(14, x, y, 20, (byte) 0, 1000);
			break;
		case 3:
			Painter.drawTile(15, x, y, 20, (byte) 0, 1000);
			break;
		case 4:
			Painter.drawTile(16, x, y, 20, (byte) 0, 1000);
			break;
		case 5:
			Painter.drawTile(17, x, y, 20, (byte) 0, 1000);
			break;
		case 6:
			Painter.drawTile(18, x, y, 20, (byte) 0, 1000);
			break;
		case 7:
			Painter.drawTile(19, x, y, 20, (byte) 0, 1000);
			break;
		case 8:
			Painter.drawTile(20, x, y, 20, (byte) 0, 1000);
			break;
		case 9:
			Painter.drawTile(3, x, y, 20, (byte) 0, 1000);
			break;
		case 10:
			Painter.drawTile(4, x, y, 20, (byte) 0, 1000);
			break;
		case 11:
			Painter.drawTile(5, x, y, 20, (byte) 0, 1000);
			break;
		case 12:
			Painter.drawTile(6, x, y, 20, (byte) 0, 1000);
			break;
		case 13:
			Painter.drawTile(7, x, y, 20, (byte) 0, 1000);
			break;
		case 14:
			Painter.drawTile(8, x, y, 20, (byte) 0, 1000);
			break;
		case 15:
			Painter.drawTile(9, x, y, 20, (byte) 0, 1000);
			break;
		case 16:
			Painter.drawTile(10, x, y, 20, (byte) 0, 1000);
			break;
		case 17:
			Painter.drawTile(11, x, y, 20, (byte) 0, 1000);
			break;
		case 18:
			Painter.drawTile(12, x, y, 20, (byte) 0, 1000);
		}

		if (activeSprites != null) {
			for (int index = activeSprites.size() - 1; index >= 0; --index) {
				Sprite sprite = (Sprite) activeSprites.elementAt(index);
				if (sprite.hp > 0) {
					// Living sprites appear as 2 by 2 dots at one-eighth scale, shifted up and
					// left by 2. A sprite at (160,80) lands at x+18, y+8.
					Painter.drawRect((byte) 1, x + sprite.posX / 8 - 2, y + sprite.posY / 8 - 2, 2, 2, false,
							20, 65535, 1000);
				}
			}

		}
	}

	/**
	 * Nulling makes every sprite loop skip until step 5 creates a new list.
	 */
	public void clearSprites() {
		activeSprites = null;
	}

	/**
	 * Rebuilds the three arrays and scatters gridSize entries across a 320-pixel span ahead of the
	 * facing direction. Even entries start above the top edge and odd entries start within screen
	 * height. Every entry gets the same velocity: 27 or -23 horizontally and 27 vertically.
	 */
	public void initParticles() {
		spawnGrid = new int[gridSize][2];
		spawnVelocity = new int[gridSize][2];
		spawnKinds = new byte[gridSize];
		int range = 320;
		if (player.facing) {
			spawnDirection = 25;
		} else {
			spawnDirection = -25;
			// With a negative range, randomBetween swaps its bounds, so randomBetween(1, -320)
			// yields -320 to 0.
			range = -320;
		}

		for (int index = 0; index < gridSize; ++index) {
			if (index % 2 == 0) {
				spawnGrid[index][0] = (short) (GameScreen.originX + randomBetween(1, range));
				// The y value is negated after truncation, so even entries start between
				// -(originY+19) and -(originY+1).
				spawnGrid[index][1] = -(short) (GameScreen.originY + randomBetween(1, 20));
			} else {
				spawnGrid[index][0] = (short) (GameScreen.originX + randomBetween(20, range));
				spawnGrid[index][1] = (short) (GameScreen.originY + randomBetween(1, this.screenHeight));
			}

			spawnVelocity[index][0] = (byte) (2 + spawnDirection);
			spawnVelocity[index][1] = (byte) (2 + Math.abs(spawnDirection));
			// Each kind is 0, 1 or 2, taken from the absolute value of a random int modulo 3.
			spawnKinds[index] = (byte) (Math.abs(random.nextInt()) % 3);
		}

	}
}
