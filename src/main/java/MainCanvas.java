/*
 * Runs a 320 x 240 game as a state machine driven by the static byte gameStatus. Each paint draws
 * the scene for the current status into the off-screen backBuffer, queues sprites through Painter,
 * sorts the queue by layer and copies the result to the screen. keyPressed switches on the same
 * status numbers, moving the shared menuIndex and subIndex cursors and calling setStatus, which
 * zeroes both. Many scenes are timed: they count frames in menuIndex and change status once a
 * threshold passes. Held keys are tracked as bits in keyState. Progress goes to the record store
 * "tdsg" as a level index, a flag and the unlocked array.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The constructor reads gameData.screen before it creates its own GameLevel, so the static
 * gameData must already be non-null when a MainCanvas is built.
 */
public final class MainCanvas extends Canvas {
  public static byte menuCursor = 0;
  boolean started = false;
  public static final int SCREEN_WIDTH = 320;
  public static final int SCREEN_HEIGHT = 240;
  protected static final Font font;

  /**
   * Negative codes for the direction, fire and soft keys; keyPressed and keyMask match these same
   * numbers as bare literals rather than through the names.
   */
  public static final int KEY_UP = -1;
  public static final int KEY_DOWN = -2;
  public static final int KEY_LEFT = -3;
  public static final int KEY_RIGHT = -4;
  public static final int KEY_SOFT_LEFT = -6;
  public static final int KEY_SOFT_RIGHT = -7;
  public static final int KEY_FIRE = -5;
  /**
   * The digit constants are the character codes of '0' to '9', which is what the canvas receives
   * for the number keys.
   */
  public static final byte KEY_0 = 48;
  public static final byte KEY_1 = 49;
  public static final byte KEY_2 = 50;
  public static final byte KEY_3 = 51;
  public static final byte KEY_4 = 52;
  public static final byte KEY_5 = 53;
  public static final byte KEY_6 = 54;
  public static final byte KEY_7 = 55;
  public static final byte KEY_8 = 56;
  public static final byte KEY_9 = 57;

  /**
   * Character codes of '*' and '#'.
   */
  public static final byte KEY_STAR = 42;
  public static final byte KEY_POUND = 35;

  /**
   * Names for status codes. paint and keyPressed switch on bare numbers, so go by the number: for
   * example 2 draws the main menu, 11 the stage map and 50 the pause screen.
   */
  protected static final byte SCENE_NEG3 = -3;
  protected static final byte SCENE_NEG2 = -2;
  protected static final byte SCENE_NEG1 = -1;
  protected static final byte SCENE_INTRO = 0;
  protected static final byte SCENE_TITLE = 1;
  protected static final byte SCENE_NEW_GAME = 2;
  protected static final byte SCENE_LOAD = 3;
  protected static final byte SCENE_OPTIONS = 4;
  protected static final byte SCENE_HELP = 5;
  protected static final byte SCENE_CREDITS = 6;
  protected static final byte SCENE_STORY = 7;
  protected static final byte SCENE_STAGE_SELECT = 8;
  protected static final byte SCENE_BATTLE = 9;
  protected static final byte SCENE_RESULT = 10;
  protected static final byte SCENE_PAUSE = 11;
  protected static final byte SCENE_SAVE = 12;

  protected static final byte SCENE_DIALOG = 14;
  protected static final byte SCENE_MESSAGE = 15;
  protected static final byte SCENE_ENDING = 16;
  protected static final byte SCENE_MENU_A = 17;
  protected static final byte SCENE_MENU_B = 18;
  protected static final byte SCENE_MENU_C = 19;
  protected static final byte SCENE_MENU_D = 20;
  protected static final byte SCENE_MENU_E = 21;
  protected static final byte SCENE_MENU_F = 22;
  protected static final byte SCENE_MENU_G = 25;
  protected static final byte SCENE_MENU_H = 23;
  protected static final byte SCENE_MENU_I = 24;
  protected static final byte SCENE_SHOP = 30;
  protected static final byte SCENE_INVENTORY = 31;
  protected static final byte SCENE_EQUIP = 32;
  protected static final byte SCENE_SKILL = 33;
  protected static final byte SCENE_TASK = 34;
  protected static final byte SCENE_ARCHIVE = 35;
  protected static final byte SCENE_CONFIRM = 36;

  protected static final byte SCENE_SELECT_A = 37;
  protected static final byte SCENE_SELECT_B = 38;
  protected static final byte SCENE_SELECT_C = 39;
  protected static final byte SCENE_SELECT_D = 40;
  protected static final byte SCENE_SELECT_E = 41;
  protected static final byte SCENE_SELECT_F = 42;
  protected static final byte SCENE_SELECT_G = 43;
  protected static final byte SCENE_SELECT_H = 44;
  protected static final byte SCENE_SELECT_I = 45;
  protected static final byte SCENE_SUB_A = 60;
  protected static final byte SCENE_SUB_B = 61;
  protected static final byte SCENE_SUB_C = 62;
  protected static final byte SCENE_SUB_D = 70;
  protected static final byte SCENE_SUB_E = 71;
  protected static final byte SCENE_SUB_F = 73;

  String[] ITEM_CATEGORIES = { "属性", "装备", "物品", "任务", "存档" };
  String[] ITEM_ACTIONS = { "查看", "使用", "分解", "丢弃", "取消" };
  String[] ITEM_ACTIONS_SHORT = { "查看", "丢弃", "取消" };
  /**
   * Starts at -3, which paint handles by drawing the logo page.
   */
  static byte gameStatus = -3;
  /**
   * Set by the scenes for statuses 2, 3 and 7, so the music, options, info and about screens can
   * go back with setStatus(lastStatus). setStatus never changes it, but it does compare it with
   * 62.
   */
  static byte lastStatus = -3;
  /**
   * Serves both as a list cursor and as a frame counter for timed scenes. Because setStatus zeroes
   * it, every timed scene counts frames from the moment it was entered.
   */
  static int menuIndex = 0;
  /**
   * Cursor for the main menu, option images and two-button dialogs. setStatus zeroes it too.
   */
  static int subIndex = 0;
  static boolean soundOn = true;
  /**
   * Incremented once per paint call.
   */
  public static int frameCounter = 0;
  public static boolean demoMode = false;
  public static boolean debugMode = false;
  static GameLevel gameData;
  static MainCanvas instance;
  boolean isEmulator;
  /**
   * Stage helper built on the GameLevel that the constructor creates. It draws and handles keys
   * for statuses 23, 30 and 31.
   */
  static Stage saveHelper;
  private int pageOffset = 0;
  /**
   * Read while status 7 is drawn: while false, each frame calls Stage.setMode(1).
   */
  static boolean hasSave = false;
  String[] MENU_MAIN_ITEMS;
  String[] RETRY_ITEMS;
  int[][] CELL_RECTS;
  int[][] CELL_POSITIONS;
  /**
   * One flag per stage-map cell, 19 in all, matching CELL_POSITIONS. Only the first starts true.
   * Clearing a stage in status 19 unlocks the next cell, and saveGame and loadGame store the whole
   * array.
   */
  boolean[] unlocked;
  String[] BATTLE_MENU;
  int gridSize;
  byte cursorDir;
  /**
   * Status 50 is the "paused" screen that hideNotify switches to.
   */
  protected static final byte DEFAULT_SCENE = 50;

  int offsetX;
  int offsetY;
  /**
   * Every scene draws into this image through backGraphics, and paint copies it to the real screen
   * at the end of each frame.
   */
  static Image backBuffer;
  Graphics backGraphics;
  /**
   * When true, paint shows the frame in gray through toGrayPixels and drawRGB instead of drawing
   * backBuffer directly.
   */
  boolean useRgbBuffer;
  int lastDrawn;

  String[] messageText;
  int tickCounter;
  /**
   * Cleared each time the main menu is drawn. drawStoryText shows an empty string while it is
   * true, and status 22 picks status 18 or 17 from it.
   */
  boolean textDone;
  /**
   * Index into dialogLines, chosen at random whenever status 1 is entered.
   */
  static int dialogIndex = 0;

  /**
   * Seven entries. drawLoadingBar splits the chosen one into lines, so an entry with no text draws
   * nothing.
   */
  static String[] dialogLines;
  /**
   * dialogSpeakers and dialogTexts are parallel: group i, line j has speaker byte [i][j] and text
   * [i][j], both filled by readDialogs.
   */
  byte[][] dialogSpeakers;
  String[][] dialogTexts;
  public static final String[] CHARACTER_NAMES;
  static final int MAX_STAGE = 9;
  static final int MAX_PLAYERS = 2;
  static int stageNumber;
  static byte pendingAction;
  static byte pendingAction2;
  boolean busy;
  static final byte MAX_LEVEL = 1;
  int dragStartX;
  int dragStartY;
  int touchX;
  int touchY;
  int touchLast;

  static String[] textLines;
  static char[] textColors;
  /**
   * Cleared by resetDialogState.
   */
  static boolean needRedraw;
  /**
   * Confirm latch. A key handler sets it, and then either a later paint acts on it (main menu) or
   * the same handler consumes it and clears it.
   */
  static boolean keyLocked;
  /**
   * The constructor derives the grid from these values: cellsPerRow = 320 / 8 = 40, rowCount = 240
   * / 40 + 1 = 7, and rowHeight = 7 * 1 + 40 / 2 + 2 = 29.
   */
  byte cellSize;
  byte cellCount;
  byte cellPadding;
  int cellsPerRow;
  int rowCount;
  /**
   * Seven cascading counters advanced by drawSplash.
   */
  int[] rowStates;
  int rowHeight;

  private static final String[] INFO_LINES;
  /**
   * Image indices shown by the options screen. subIndex cycles over these three entries, 0 to 2.
   */
  int[] optionKeys;
  int optionIndex;
  static Music musicController;
  boolean musicOn;
  static boolean musicEnabled;
  /**
   * Status saved by hideNotify and put back by any key press while status 50 is showing.
   */
  byte savedStatus;
  boolean cursorMovedUp;
  boolean pendingKey;
  int keyTimer;
  byte lastKey;
  /**
   * Stays true while paused, so a second hideNotify doesn't overwrite savedStatus with 50.
   */
  boolean stopped;
  /**
   * Status that drawMenuPopup switches to once the popup has been shown for 11 frames.
   */
  static byte playMode;
  /**
   * Items drawn by drawMenuPopup, set by showMenu.
   */
  static String[] menuItems;
  int selectedItem;
  int stepCounter;
  byte[] byteBuffer;
  static String[] stageNames;
  boolean showStory;
  /**
   * 76800 ints, exactly 320 * 240, one per screen pixel.
   */
  static int[] pixelBuffer;
  int frameIndex;
  short[][] tileMap;
  short[][] tileMapOverlay;
  // Bit set of the keys currently held, see keyMask
  static int keyState;
  String[] menuTexts;
  int[][] menuRects;
  /**
   * One state per tutorial slot: 0 not shown yet, 1 showing, 2 done. advanceSelection and
   * startSlot move a slot from 0 to 1, and handleBattleKey moves it from 1 to 2.
   */
  static int[] battleSlots;
  int selectedSlot;
  int slotIndex;
  static int fontHeight;

  /**
   * Column and row of the tile where each slot's hint bubble is drawn. The player's target must be
   * on this tile to finish a slot.
   */
  static final int[] BATTLE_CELL;
  /**
   * Vertical bob of the arrow in drawBattleMenu, cycling 0, 1, 2.
   */
  int spinFrame;
  static boolean battleFlag;

  static {
    // System face, plain style, small size.
    font = Font.getFont(0, 0, 8);
    // Created in the static block so it already exists when the constructor asks it for its
    // Graphics.
    MainCanvas.backBuffer = Image.createImage(320, 240);
    MainCanvas.dialogLines = new String[] { "", "", "", "", "", "", "" };
    CHARACTER_NAMES = new String[] { "玛丽", "爷爷", "蛋糕老人", "鬼妖蝶", "巫婆" };
    INFO_LINES = new String[] { "Thông Tin", "Tam Quốc Phân Tranh 3", "Khải Hoàn Ca", "Việt Hóa Bởi:Translator",
        "Liên Hệ:", "contact@mail.example", "WWW.PORTAL.EXAMPLE" };
    MainCanvas.musicController = new Music();
    // 16 names. drawStoryLine clamps the level with Math.min, so levels 15 and above all show the
    // last name.
    MainCanvas.stageNames = new String[] { "\u6559\u5b66\u5173", "\u9b54\u6cd5\u5c0f\u5f84\u524d",
        "\u9b54\u6cd5\u5c0f\u5f84\u540e", "\u5c0f\u5f84\u6df1\u5904", "\u9b54\u6cd5\u6d77\u6d0b\u524d",
        "\u9b54\u6cd5\u6d77\u6d0b\u540e", "\u9b54\u6cd5\u68ee\u6797\u524d", "\u9b54\u6cd5\u68ee\u6797\u540e",
        "\u9b54\u6cd5\u4e4b\u5883", "\u9b54\u6cd5\u7194\u5ca9\u524d", "\u9b54\u6cd5\u7194\u5ca9\u4e2d",
        "\u9b54\u6cd5\u7194\u5ca9\u540e", "\u5973\u5deb\u57ce\u5821\u524d", "\u5973\u5deb\u57ce\u5821\u4e2d",
        "\u5973\u5deb\u5bab\u6bbf", "\u5973\u5deb\u5bab\u6bbf\u540e" };
    // Sized for the full 320 x 240 screen. fillRgbRect and paint both reuse this one buffer.
    MainCanvas.pixelBuffer = new int[76800];
    // All four tutorial slots start at 0.
    MainCanvas.battleSlots = new int[] { 0, 0, 0, 0 };
    // Column 2, row 3 in tile units.
    BATTLE_CELL = new int[] { 2, 3 };
  }

  public MainCanvas() {
    MENU_MAIN_ITEMS = new String[] { "新游戏", "继续游戏", "Âm Nhạc", "更多游戏", "游戏关于", "退出" };
    RETRY_ITEMS = new String[] { "再试一次", "主菜单" };
    CELL_RECTS = new int[][] {
        { 0, 0, 32, 31 }, { 0, 0, 32, 31 }, { 0, 0, 32, 31 }, { 0, 0, 32, 31 },
        { 0, 0, 32, 31 }, { 0, 0, 32, 31 }, { 0, 0, 32, 31 }, { 0, 0, 32, 31 },
        { 0, 0, 32, 31 }, { 0, 0, 32, 31 }, { 0, 0, 32, 31 }, { 0, 0, 32, 31 },
        { 0, 0, 32, 31 }, { 0, 0, 32, 31 }, { 0, 0, 32, 31 }, { 0, 0, 32, 31 },
        { 0, 0, 32, 31 }, { 0, 0, 32, 31 }, { 0, 0, 32, 31 }
    };
    CELL_POSITIONS = new int[][] {
        { 70, 177 }, { 92, 182 }, { 105, 167 }, { 97, 146 },
        { 88, 122 }, { 96, 100 }, { 105, 86 }, { 126, 94 },
        { 147, 87 }, { 172, 84 }, { 193, 83 }, { 215, 78 },
        { 200, 97 }, { 194, 119 }, { 194, 142 }, { 180, 161 },
        { 185, 185 }, { 197, 203 }, { 220, 199 }
    };
    // 19 entries, one per cell position. Only the first stage is open at the start.
    unlocked = new boolean[] { true, false, false, false, false, false, false, false, false, false, false, false,
        false, false, false, false, false, false, false };
    BATTLE_MENU = new String[] { "返回游戏", "游戏帮助", "Âm Nhạc", "返回菜单" };
    gridSize = 10;
    cursorDir = 0;
    // Computed from the gameData present before the new GameLevel below replaces it. paint resets
    // both offsets to 0 every frame in any case.
    offsetX = MainCanvas.gameData.screen.originX + 72;
    offsetY = MainCanvas.gameData.screen.originY + 50;
    backGraphics = MainCanvas.backBuffer.getGraphics();
    lastDrawn = 0;
    messageText = null;
    tickCounter = 0;
    dragStartX = -100;
    dragStartY = 340;
    touchX = 340;
    touchY = 340;
    touchLast = 340;
    cellSize = 8;
    cellCount = 1;
    cellPadding = 3;
    // Integer division: 320 / 8 = 40 and 240 / 40 + 1 = 7, so rowStates has 7 counters.
    cellsPerRow = 320 / this.cellSize;
    rowCount = 240 / this.cellsPerRow + 1;
    rowStates = new int[this.rowCount];
    rowHeight = rowCount * cellCount + cellsPerRow / 2 + 2;
    optionKeys = new int[] { 48, 49, 50 };
    optionIndex = 0;
    keyTimer = 0;
    lastKey = -1;
    tileMap = null;
    tileMapOverlay = null;
    menuTexts = new String[] { "选中空地建造", "选择建造士兵", "升级提升攻击力", "战斗开始" };
    menuRects = new int[][] { { 0, 0, 83, 13 }, { 0, 14, 83, 13 }, { 0, 28, 85, 13 }, { 0, 42, 85, 13 } };
    slotIndex = 0;
    // The canvas covers the whole display, matching the 320 x 240 back buffer.
    setFullScreenMode(true);
    // Static handle to the newest canvas.
    instance = this;
    MainCanvas.gameData = new GameLevel();
    // The Stage helper gets the GameLevel created on the line before.
    saveHelper = new Stage(MainCanvas.gameData);
    fontHeight = font.getHeight();
    isEmulator = false;
    // isEmulator ends up true only when the "platform" system property is not set.
    if (System.getProperty("platform") == null)
      isEmulator = true;
    loadTextFile("num.txt");
    Pages.init();
  }

  /**
   * Changes the scene. Both cursors are zeroed, so every scene starts with menuIndex and subIndex
   * at 0.
   */
  public static void setStatus(final byte status) {
    menuIndex = 0;
    subIndex = 0;
    if (status == 1) {
      // The loading screen of status 1 shows one of the dialogLines, picked here.
      dialogIndex = MainCanvas.gameData.randomInt(MainCanvas.dialogLines.length);
    }
    MainCanvas.gameStatus = status;
    // Entering status 23, 2 or 7 zeroes every Stage counter except index 8, unless the previous
    // recorded status is 62.
    if (status == 23 || status == 2 || status == 7) {
      if (MainCanvas.lastStatus != 62) {
        for (int i = 0; i < Stage.counters.length; ++i) {
          if (i != 8) {
            Stage.counters[i] = 0;
          }
        }
      }
    }
  }

  private void drawMenuBackground() {
    // Image 61 with anchor 20 (TOP | LEFT) at the viewport origin, on layer 1 so most other queued
    // sprites draw over it.
    Painter.drawImage(61, MainCanvas.gameData.screen.originX, MainCanvas.gameData.screen.originY, 20, (byte) 0, 1);
  }

  /**
   * The map image goes on layer 990, each unlocked cell marker on 999 and the cursor frame on
   * 1000. Layers are sorted in ascending order before drawing, so the cursor stays on top of the
   * markers.
   */
  public void drawStageMap(final Graphics graphics) {
    Painter.drawImage(58, MainCanvas.gameData.screen.originX, MainCanvas.gameData.screen.originY, 20, (byte) 0, 990);
    // Anchor 3 is HCENTER | VCENTER, so CELL_POSITIONS holds the center of each 32 x 31 cell.
    // menuIndex must be between 0 and 18, the range keyPressed allows in status 11.
    Painter.drawImageRect(60, this.CELL_POSITIONS[MainCanvas.menuIndex][0], this.CELL_POSITIONS[MainCanvas.menuIndex][1],
        this.CELL_RECTS[MainCanvas.menuIndex], 3, (byte) 0, 1000);
    for (int i = 0; i < this.unlocked.length; i++) {
      if (this.unlocked[i]) {
        Painter.drawImageRect(59, this.CELL_POSITIONS[i][0], this.CELL_POSITIONS[i][1], this.CELL_RECTS[i], 3,
            (byte) 0, 999);
      }
    }
  }

  /**
   * Draws the six main-menu buttons with the one at subIndex highlighted, then carries out a
   * selection that keyPressed latched in keyLocked. The choice therefore takes effect on the paint
   * after the key press.
   */
  public void drawMainMenu(final Graphics graphics) {
    this.textDone = false;
    fillScreen(graphics, 0);
    // An identity map from subIndex to button. keyPressed status 2 wraps subIndex over the six
    // MENU_MAIN_ITEMS, which keeps it between 0 and 5.
    final byte[] CHARACTER_SELECT_ITEMS = { 0, 1, 2, 3, 4, 5 };
    drawMenuBackground();
    drawMainMenuButtons(MainCanvas.gameData.screen.originX, MainCanvas.gameData.screen.originY,
        CHARACTER_SELECT_ITEMS[MainCanvas.subIndex], 10);
    if (MainCanvas.keyLocked) {
      switch (MainCanvas.subIndex) {
        // Entry 0 loads the save into gameData when one exists and then opens the stage map
        // (status 11) either way.
        case 0: {
          if (this.hasSaveGame()) {
            this.loadGame();
          }
          setStatus((byte) 11);
          break;
        }
        case 1: {
          setStatus((byte) 5);
          break;
        }
        case 2: {
          setStatus((byte) 4);
          break;
        }
        case 3: {
          setStatus((byte) 6);
          break;
        }
        case 4: {
          setStatus((byte) 70);
          break;
        }
        case 5: {
          setStatus((byte) 73);
          break;
        }
      }
      // setStatus has already zeroed subIndex. Clearing keyLocked makes one press act once.
      MainCanvas.subIndex = 0;
      MainCanvas.keyLocked = false;
    }
  }

  /**
   * Each button image is a strip: the plain frame at x 0 and the highlighted frame to its right.
   * All six plain frames are queued first, then the selected one is drawn again with its
   * highlighted region at alpha + 1, a higher layer, so it covers the plain copy. Anchor 3 centers
   * each frame on its position.
   */
  public void drawMainMenuButtons(int originX, int originY, final int selected, final int alpha) {
    final int[][] CHAR_BTN_POSITIONS = { { 191, 53 }, { 260, 116 }, { 202, 192 }, { 99, 191 }, { 53, 122 },
        { 80, 53 } };

    Painter.drawImageRegion(64, originX + CHAR_BTN_POSITIONS[0][0], originY + CHAR_BTN_POSITIONS[0][1], 0, 0, 87, 84, 3,
        (byte) 0, alpha);
    Painter.drawImageRegion(62, originX + CHAR_BTN_POSITIONS[1][0], originY + CHAR_BTN_POSITIONS[1][1], 0, 0, 87, 60, 3,
        (byte) 0, alpha);
    Painter.drawImageRegion(72, originX + CHAR_BTN_POSITIONS[2][0], originY + CHAR_BTN_POSITIONS[2][1], 0, 0, 91, 56, 3,
        (byte) 0, alpha);
    Painter.drawImageRegion(73, originX + CHAR_BTN_POSITIONS[3][0], originY + CHAR_BTN_POSITIONS[3][1], 0, 0, 68, 60, 3,
        (byte) 0, alpha);
    Painter.drawImageRegion(74, originX + CHAR_BTN_POSITIONS[4][0], originY + CHAR_BTN_POSITIONS[4][1], 0, 0, 86, 66, 3,
        (byte) 0, alpha);
    Painter.drawImageRegion(71, originX + CHAR_BTN_POSITIONS[5][0], originY + CHAR_BTN_POSITIONS[5][1], 0, 0, 85, 71, 3,
        (byte) 0, alpha);

    // A selected value outside 0 to 5 draws no highlight.
    switch (selected) {
      case 0: {
        Painter.drawImageRegion(64, originX + CHAR_BTN_POSITIONS[selected][0], originY + CHAR_BTN_POSITIONS[selected][1],
            87, 0, 95, 84, 3, (byte) 0, alpha + 1);
        break;
      }
      case 1: {
        Painter.drawImageRegion(62, originX + CHAR_BTN_POSITIONS[selected][0], originY + CHAR_BTN_POSITIONS[selected][1],
            87, 0, 90, 60, 3, (byte) 0, alpha + 1);
        break;
      }
      case 2: {
        Painter.drawImageRegion(72, originX + CHAR_BTN_POSITIONS[selected][0], originY + CHAR_BTN_POSITIONS[selected][1],
            91, 0, 93, 56, 3, (byte) 0, alpha + 1);
        break;
      }
      case 3: {
        Painter.drawImageRegion(73, originX + CHAR_BTN_POSITIONS[selected][0], originY + CHAR_BTN_POSITIONS[selected][1],
            68, 0, 70, 60, 3, (byte) 0, alpha + 1);
        break;
      }
      case 4: {
        Painter.drawImageRegion(74, originX + CHAR_BTN_POSITIONS[selected][0], originY + CHAR_BTN_POSITIONS[selected][1],
            86, 0, 90, 66, 3, (byte) 0, alpha + 1);
        break;
      }
      case 5: {
        Painter.drawImageRegion(71, originX + CHAR_BTN_POSITIONS[selected][0], originY + CHAR_BTN_POSITIONS[selected][1],
            88, 0, 85, 71, 3, (byte) 0, alpha + 1);
        break;
      }
    }
  }

  /**
   * Same strip scheme as drawMainMenuButtons, with the four buttons of the in-game menu.
   */
  public void drawPauseButtons(int originX, int originY, final int selected, final int alpha) {
    final int[][] FORMATION_POSITIONS = { { 161, 53 }, { 260, 116 }, { 202, 192 }, { 79, 116 } };
    Painter.drawImageRegion(75, originX + FORMATION_POSITIONS[0][0], originY + FORMATION_POSITIONS[0][1], 0, 0, 87, 84,
        3, (byte) 0, alpha);
    Painter.drawImageRegion(72, originX + FORMATION_POSITIONS[1][0], originY + FORMATION_POSITIONS[1][1], 0, 0, 90, 56,
        3, (byte) 0, alpha);
    Painter.drawImageRegion(62, originX + FORMATION_POSITIONS[2][0], originY + FORMATION_POSITIONS[2][1], 0, 0, 87, 60,
        3, (byte) 0, alpha);
    Painter.drawImageRegion(63, originX + FORMATION_POSITIONS[3][0], originY + FORMATION_POSITIONS[3][1], 0, 0, 91, 63,
        3, (byte) 0, alpha);
    switch (selected) {
      case 0: {
        Painter.drawImageRegion(75, originX + FORMATION_POSITIONS[selected][0],
            originY + FORMATION_POSITIONS[selected][1], 87, 0, 95, 84, 3, (byte) 0, alpha + 1);
        break;
      }
      case 1: {
        Painter.drawImageRegion(72, originX + FORMATION_POSITIONS[selected][0],
            originY + FORMATION_POSITIONS[selected][1], 93, 0, 90, 56, 3, (byte) 0, alpha + 1);
        break;
      }
      case 2: {
        Painter.drawImageRegion(62, originX + FORMATION_POSITIONS[selected][0],
            originY + FORMATION_POSITIONS[selected][1], 87, 0, 90, 60, 3, (byte) 0, alpha + 1);
        break;
      }
      case 3: {
        Painter.drawImageRegion(63, originX + FORMATION_POSITIONS[selected][0],
            originY + FORMATION_POSITIONS[selected][1], 91, 0, 91, 63, 3, (byte) 0, alpha + 1);
        break;
      }
    }
  }

  /**
   * menuIndex chooses the highlighted button. keyPressed status 3 wraps it over the four
   * BATTLE_MENU entries.
   */
  private void drawPauseMenu(final Graphics graphics, int x, int y) {
    drawMenuBackground();
    final byte[] SCENE_BUTTON_ITEMS = { 0, 1, 2, 3 };
    drawPauseButtons(MainCanvas.gameData.screen.originX, MainCanvas.gameData.screen.originY,
        SCENE_BUTTON_ITEMS[MainCanvas.menuIndex], 10);
  }

  /**
   * Draws straight onto the given Graphics at fixed screen coordinates, without the viewport
   * origin or the draw queue.
   */
  public static void fillScreen(final Graphics graphics, final int colour) {
    graphics.setColor(colour);
    graphics.fillRect(0, 0, 320, 240);
  }

  /**
   * Scrolls 12 lines up by 5 pixels per frame, starting with the top line at y 240, and moves to
   * status 2 after 100 frames.
   */
  private void drawOpeningText() {
    ++MainCanvas.menuIndex;
    int y = 240 - MainCanvas.menuIndex * 5;
    if (y < -20) {
      y = -20;
    }
    if (MainCanvas.menuIndex <= 100) {
      final String[] OPENING_STORY_TEXT = { "玛丽最终打败", "了邪恶的巫婆", "破碎了她统治", "世界的阴谋", "世界重现光明", "她发誓要以生命",
          "守护世界的", "和平和光明……", "     ", "     ", "     ", "Chúc mừng" };
      for (int i = 0; i < OPENING_STORY_TEXT.length; i++) {
        // Anchor 33 is BOTTOM | HCENTER, centered on x 160.
        Painter.drawText((byte) 4, OPENING_STORY_TEXT[i], 160, y + i * 20, 33, 16777215, 0);
      }
    } else {
      setStatus((byte) 2);
    }
  }

  /**
   * Fills white, or black for scene -1, for 20 frames and then fakes a '0' key press. In
   * keyPressed that moves status -2 to -1, -1 to 34 (boot loading) and 0 to the main menu.
   */
  private void drawFadeScene(final Graphics graphics, final int scene) {
    fillScreen(graphics, 16777215);
    Image image = null;
    switch (scene) {
      case -1: {
        fillScreen(graphics, 0);
        break;
      }
    }
    if (++MainCanvas.menuIndex < 20) {
      if (image != null) {
        graphics.drawImage(image, 160, 120, 1 | 2);
      }
    } else {
      this.keyPressed(48);
    }
  }

  /**
   * Nearest-neighbour resize of the image to newWidth wide by newHeight high. It uses integer error
   * accumulators instead of a division per pixel. Both target sizes must be positive. The result
   * is made with processAlpha false, so every pixel comes out opaque.
   */
  public static Image scaleImage(final Image image, final int newWidth, final int newHeight) {
    final int width = image.getWidth();
    final int height = image.getHeight();
    // The whole source image is read once into an ARGB array of width * height ints.
    final int[] pixels = new int[width * height];
    image.getRGB(pixels, 0, width, 0, 0, width, height);
    final int[] sourceRows = new int[newHeight];
    final int[] sourceColumns = new int[newWidth];
    int source = 0;
    int target = 0;
    int sourceError = 0;
    int targetError = 0;
    // Builds sourceRows, which maps each destination row to a source row. The loop runs over the
    // larger of the two heights. source counts source rows and target counts destination rows, and
    // each steps when its accumulator passes max. Example: height 2 scaled to newHeight 4 gives
    // sourceRows = {0, 0, 1, 1}, so each source row is used twice.
    int max = (height > newHeight) ? height : newHeight;
    // Runs max + 1 times because both steps use a strict > test, so each index first moves on the
    // second pass. In the example, target reaches 4 only after sourceRows[3] has been written, so
    // the extra pass fills the last slot without writing past the array.
    for (int j = 0; j <= max; ++j) {
      sourceRows[target] = source;
      sourceError += height;
      targetError += newHeight;
      if (sourceError > max) {
        sourceError -= max;
        ++source;
      }
      if (targetError > max) {
        targetError -= max;
        ++target;
      }
    }
    source = 0;
    target = 0;
    sourceError = 0;
    targetError = 0;
    // Same stepping for columns: sourceColumns maps each destination column to a source column.
    max = ((width > newWidth) ? width : newWidth);
    for (int j = 0; j <= max; ++j) {
      sourceColumns[target] = source;
      sourceError += width;
      targetError += newWidth;
      if (sourceError > max) {
        sourceError -= max;
        ++source;
      }
      if (targetError > max) {
        targetError -= max;
        ++target;
      }
    }
    // Destination pixels in row-major order. rowStart is the offset of the current output row.
    final int[] rgbData = new int[newWidth * newHeight];
    int rowStart = 0;
    int lastSourceRow = -1;
    for (int row = 0; row < newHeight; ++row) {
      // Pixels are sampled only when the source row differs from the previous one, from
      // sourceRowStart, the start of that source row.
      if (lastSourceRow != sourceRows[row]) {
        final int sourceRowStart = sourceRows[row] * width;
        for (int col = 0; col < newWidth; ++col) {
          rgbData[rowStart + col] = pixels[sourceRowStart + sourceColumns[col]];
        }
      } else {
        // Same source row as before: copy the previous output row
        System.arraycopy(rgbData, rowStart - newWidth, rgbData, rowStart, newWidth);
      }
      lastSourceRow = sourceRows[row];
      rowStart += newWidth;
    }
    return Image.createRGBImage(rgbData, newWidth, newHeight, false);
  }

  public void drawNothing(final Graphics graphics) {
  }

  /**
   * Renders one frame. Scene code writes into backBuffer and queues sprites, and the queue is then
   * sorted and drawn on top before the buffer is copied out. Because timed scenes count in paint,
   * the frame rate sets how long each one lasts.
   */
  protected void paint(final Graphics graphics) {
    // Logs to the console only when the status differs from the one logged last.
    if (MainCanvas.gameStatus != this.lastDrawn) {
      this.lastDrawn = MainCanvas.gameStatus;
      System.out
          .println(new StringBuffer().append("gameStatus:").append(MainCanvas.gameStatus).append("  ")
              .append(MainCanvas.menuIndex).toString());
    }
    ++MainCanvas.frameCounter;
    this.backGraphics.setFont(MainCanvas.font);
    // Scenes that add offsetX or offsetY therefore draw at the viewport origin.
    this.offsetX = 0;
    this.offsetY = 0;
    switch (MainCanvas.gameStatus) {
      case -3: {
        Pages.drawLogo(this.backGraphics);
        break;
      }
      case -2: {
        this.drawFadeScene(this.backGraphics, -2);
        break;
      }
      case -1: {
        this.drawFadeScene(this.backGraphics, -1);
        break;
      }
      case 0: {
        this.drawFadeScene(this.backGraphics, 0);
        break;
      }
      // The loading scene resets wave, hit points (20) and budget (200) on each of its 11 frames.
      case 1: {
        MainCanvas.gameData.waveNumber = 0;
        MainCanvas.gameData.player.hp = 20;
        MainCanvas.gameData.budget = 200;
        this.drawLoadingBar(this.backGraphics);
        break;
      }
      // Repeated every frame the menu is shown. Setting lastStatus to 2 is what lets the options,
      // music and info screens return here.
      case 2: {
        MainCanvas.gameData.screen.setViewport(0, 0);
        MainCanvas.lastStatus = 2;
        fillScreen(this.backGraphics, 0);
        this.drawMainMenu(this.backGraphics);
        MainCanvas.soundOn = true;
        this.tickCounter = 0;
        MainCanvas.gameData.player.hp = 20;
        MainCanvas.gameData.budget = 200;
        MainCanvas.gameData.waveNumber = 0;
        break;
      }
      // keyLocked is forced true every frame, so the confirm keys handled by keyPressed status 3
      // always take effect.
      case 3: {
        MainCanvas.lastStatus = 3;
        drawPauseMenu(this.backGraphics, MainCanvas.gameData.screen.originX + 160 - 44, this.offsetY);
        if (!MainCanvas.keyLocked) {
          MainCanvas.keyLocked = true;
        }
        break;
      }
      case 4: {
        fillScreen(this.backGraphics, 0);
        this.drawMusicMenu(this.backGraphics, MainCanvas.gameData.screen.originX + this.offsetX,
            MainCanvas.gameData.screen.originY + this.offsetY);
        break;
      }
      case 5: {
        fillScreen(this.backGraphics, 0);
        this.drawOptionsMenu(this.backGraphics, MainCanvas.gameData.screen.originX + this.offsetX,
            MainCanvas.gameData.screen.originY + this.offsetY);
        break;
      }
      case 6: {
        fillScreen(this.backGraphics, 0);
        this.drawInfoPanel(this.backGraphics, this.offsetX, this.offsetY);
        break;
      }
      // Main play scene. The game updates and paints first, then the stage-name banner is drawn
      // over it. At level 0 the app's advanceSelection runs each frame.
      case 7: {
        MainCanvas.lastStatus = 7;
        MainCanvas.gameData.update();
        MainCanvas.gameData.paint(this.backGraphics, true);
        this.drawStoryLine(MainCanvas.gameData.screen.originX, MainCanvas.gameData.screen.originY,
            MainCanvas.gameData.levelIndex);
        if (MainCanvas.gameData.levelIndex == 0) {
          MainCanvas.gameData.app.advanceSelection();
        }
        if (!MainCanvas.hasSave) {
          Stage.setMode(1);
        }
        drawSoftKeys("Menu", "");
        break;
      }
      // Retry prompt. subIndex 0 or 1 picks the highlighted button, matching the two RETRY_ITEMS
      // that keyPressed status 8 cycles over.
      case 8: {
        MainCanvas.gameData.paint(this.backGraphics, true);
        Painter.drawImage(57, MainCanvas.gameData.screen.originX + 60, MainCanvas.gameData.screen.originY + 10, 20,
            (byte) 0, 1000);
        final byte[] FORMATION_ITEMS = { 0, 1 };
        drawYesNoButtons(MainCanvas.gameData.screen.originX, MainCanvas.gameData.screen.originY,
            FORMATION_ITEMS[MainCanvas.subIndex], 1000);
        break;
      }
      case 10: {
        MainCanvas.gameData.player.advance();
        MainCanvas.gameData.paint(this.backGraphics, true);
        break;
      }
      case 11: {
        this.drawStageMap(this.backGraphics);
        break;
      }
      case 12: {
        MainCanvas.gameData.update();
        MainCanvas.gameData.paint(this.backGraphics, true);
        break;
      }
      case 14: {
        MainCanvas.gameData.update();
        MainCanvas.gameData.paint(this.backGraphics, true);
        this.drawTimedSplash(this.backGraphics);
        break;
      }
      case 15: {
        this.drawSplash(this.backGraphics);
        break;
      }
      case 16: {
        this.drawEndSequence(this.backGraphics);
        break;
      }
      case 17: {
        this.drawIntro(this.backGraphics);
        break;
      }
      case 18: {
        fillScreen(this.backGraphics, 0);
        this.drawOpeningText();
        break;
      }
      case 19: {
        MainCanvas.gameData.paint(this.backGraphics, true);
        // menuIndex runs 1, 2, 0, 1, 2, 0, so image 159 shows on one frame in three and image 160
        // on the other two. The buttons are driven by subIndex, which keeps menuIndex free for
        // this.
        if (++MainCanvas.menuIndex > 2) {
          MainCanvas.menuIndex = 0;
        }
        if (MainCanvas.menuIndex == 0) {
          Painter.drawImage(159, MainCanvas.gameData.screen.originX + 60, MainCanvas.gameData.screen.originY + 10, 20,
              (byte) 0, 1000);
        } else {
          Painter.drawImage(160, MainCanvas.gameData.screen.originX + 60, MainCanvas.gameData.screen.originY + 10, 20,
              (byte) 0, 1000);
        }
        final byte[] MONEY_MENU_ITEMS = { 0, 1 };
        drawConfirmButtons(MainCanvas.gameData.screen.originX, MainCanvas.gameData.screen.originY,
            MONEY_MENU_ITEMS[MainCanvas.subIndex], 1000);
        break;
      }
      case 20: {
        fillScreen(this.backGraphics, 0);
        this.drawItemMenu(this.backGraphics);
        break;
      }
      case 21: {
        fillScreen(this.backGraphics, 0);
        this.drawThanks(this.backGraphics);
        break;
      }
      case 22: {
        this.drawStoryText(this.backGraphics);
        break;
      }
      case 23: {
        fillScreen(this.backGraphics, 0);
        MainCanvas.saveHelper.draw(this.backGraphics);
        drawSoftKeys("Menu", "");
        break;
      }
      case 25: {
        MainCanvas.gameData.update();
        MainCanvas.gameData.paint(this.backGraphics, true);
        this.drawBattleMenu(MainCanvas.gameData.screen.originX + 24, MainCanvas.gameData.screen.originY + 60);
        MainCanvas.gameData.hasSave = false;
        MainCanvas.gameData.hintTimer = 0;
        drawSoftKeys("Menu", "");
        break;
      }
      case 30:
      case 31: {
        fillScreen(this.backGraphics, 0);
        MainCanvas.saveHelper.drawSlots(this.offsetX, this.offsetY, 100);
        // Statuses 30 and 31 share the slot screen and differ only in the left soft-key label.
        drawSoftKeys((MainCanvas.gameStatus == 30) ? "存档" : "读档", "Trở Lại");
        break;
      }
      case 33: {
        this.drawMusicConfirm(this.backGraphics);
        break;
      }
      case 34: {
        this.drawBootLoading(this.backGraphics);
        break;
      }
      case 40: {
        this.drawMenuPopup(this.offsetX, this.offsetY + 50);
        break;
      }
      case 42: {
        this.drawSpinner(this.backGraphics);
        break;
      }
      case 45: {
        fillScreen(this.backGraphics, 0);
        break;
      }
      case 50: {
        fillScreen(this.backGraphics, 0);
        // Centered on the viewport. Anchor 0x10 | 1 is TOP | HCENTER.
        final int centerX = MainCanvas.gameData.screen.originX + 160;
        final int centerY = MainCanvas.gameData.screen.originY + 120;
        Painter.drawText((byte) 4, "T\u1ea1m d\u1eebng", centerX, centerY - 10, 0x10 | 1, 16777215, 1);
        Painter.drawText((byte) 4, "Nh\u1ea5n ph\u00edm b\u1ea5t k\u1ef3 \u0111\u1ec3 ti\u1ebfp t\u1ee5c", centerX,
            centerY + 20, 0x10 | 1, 16777215, 1);
        break;
      }
      case 60: {
        this.drawEmpty(this.backGraphics);
        break;
      }
      case 62: {
        this.drawNothing(this.backGraphics);
        break;
      }
      case 70: {
        Pages.drawAbout(this.backGraphics);
        break;
      }
      case 71: {
        Pages.drawMoreGames(this.backGraphics);
        break;
      }
      case 73: {
        Pages.drawExit(this.backGraphics);
        break;
      }
    }
    // Runs after the scene, so everything the scene queued this frame is drawn now, in layer
    // order, on top of what it painted directly.
    this.drawQueuedSprites(this.backGraphics);
    if (MainCanvas.gameStatus == 10) {
      this.drawResultOverlay(this.backGraphics, 0, 0);
    }
    // The gray path goes through pixelBuffer and drawRGB with alpha processing on, and the normal
    // path draws backBuffer at the top-left corner.
    if (this.useRgbBuffer) {
      MainCanvas.pixelBuffer = toGrayPixels(MainCanvas.backBuffer);
      graphics.drawRGB(MainCanvas.pixelBuffer, 0, 320, 0, 0, 320, 240, true);
    } else {
      graphics.drawImage(MainCanvas.backBuffer, 0, 0, 20);
    }
  }

  /**
   * Two plate images (67) hold label regions cut from image 151, at label rows 43 and 65. The
   * selected label is drawn again from column 75 of the same image at alpha + 1, so it lies above
   * the plain label.
   */
  public void drawYesNoButtons(final int originX, final int originY, final int selected, final int alpha) {
    Painter.drawImage(67, originX + 40, originY + 190, 20, (byte) 0, alpha);
    Painter.drawImage(67, originX + 190, originY + 190, 20, (byte) 0, alpha);
    final int[][] YESNO_POSITIONS = { { 100, 203 }, { 260, 203 } };
    Painter.drawImageRegion(151, originX + YESNO_POSITIONS[0][0], originY + YESNO_POSITIONS[0][1], 0, 43, 73, 21, 3,
        (byte) 0, alpha);
    Painter.drawImageRegion(151, originX + YESNO_POSITIONS[1][0], originY + YESNO_POSITIONS[1][1], 0, 65, 73, 21, 3,
        (byte) 0, alpha);

    switch (selected) {
      case 0: {
        Painter.drawImageRegion(151, originX + YESNO_POSITIONS[selected][0], originY + YESNO_POSITIONS[selected][1], 75,
            44, 73, 21, 3, (byte) 0, alpha + 1);
        break;
      }
      case 1: {
        Painter.drawImageRegion(151, originX + YESNO_POSITIONS[selected][0], originY + YESNO_POSITIONS[selected][1], 75,
            65, 73, 21, 3, (byte) 0, alpha + 1);
        break;
      }
    }
  }

  /**
   * Same layout as drawYesNoButtons, but with label rows 21 and 66 and 22-pixel-high regions.
   */
  public void drawConfirmButtons(final int originX, final int originY, final int selected, final int alpha) {
    Painter.drawImage(67, originX + 40, originY + 190, 20, (byte) 0, alpha);
    Painter.drawImage(67, originX + 190, originY + 190, 20, (byte) 0, alpha);
    final int[][] CONFIRM_POSITIONS = { { 100, 203 }, { 260, 203 } };
    Painter.drawImageRegion(151, originX + CONFIRM_POSITIONS[0][0], originY + CONFIRM_POSITIONS[0][1], 0, 21, 75, 22,
        3, (byte) 0, alpha);
    Painter.drawImageRegion(151, originX + CONFIRM_POSITIONS[1][0], originY + CONFIRM_POSITIONS[1][1], 0, 66, 75, 22,
        3, (byte) 0, alpha);

    switch (selected) {
      case 0: {
        Painter.drawImageRegion(151, originX + CONFIRM_POSITIONS[selected][0],
            originY + CONFIRM_POSITIONS[selected][1], 75, 20, 75, 22, 3, (byte) 0, alpha + 1);
        break;
      }
      case 1: {
        Painter.drawImageRegion(151, originX + CONFIRM_POSITIONS[selected][0],
            originY + CONFIRM_POSITIONS[selected][1], 75, 66, 75, 22, 3, (byte) 0, alpha + 1);
        break;
      }
    }
  }

  public void drawItemMenu(final Graphics graphics) {
    if (MainCanvas.menuIndex == 0) {
    }
  }

  public void drawEmpty(final Graphics graphics) {
  }

  /**
   * Puts the player into state 21 and deactivates it while in state 21 or 9. On the 20th call
   * since the status was entered, it switches to status 15.
   */
  public void advanceTimer() {
    if (MainCanvas.gameData.player.state == 21 || MainCanvas.gameData.player.state == 9) {
      MainCanvas.gameData.player.active = false;
      MainCanvas.gameData.player.setState((short) 21);
    }
    if (++MainCanvas.menuIndex == 20) {
      System.out.println("pass");
      setStatus((byte) 15);
    }
  }

  /**
   * Leaves at once for the play scene (status 7) on its first frame.
   */
  private void drawEndSequence(final Graphics graphics) {
    setStatus((byte) 7);
  }

  /**
   * Splits the story text into 9-character lines, 20 pixels apart, and scrolls them up 4 pixels
   * per frame from y 230. After 100 frames it moves to status 17.
   */
  public void drawStoryText(final Graphics graphics) {
    fillScreen(graphics, 0);
    graphics.setColor(16771679);
    String s = null;
    if (this.textDone) {
      s = "";
    } else {
      s = "邪恶的巫婆控制了整个魔法地域，想借此研究更邪恶的魔法统治这个世界。原本善良的蛋糕老人也被她施了魔法，替她掌管着魔法小径的入口。爷爷的生日就要来临，可是巫婆的控制还没有摆脱，玛丽踏上了征途……";
    }
    final Vector splitText = splitText(s, 9);
    // Frame 20 puts the first line at 230 - 80 = 150.
    final int top = 230 - MainCanvas.menuIndex * 4;
    for (int i = 0; i < splitText.size(); ++i) {
      graphics.drawString((String) splitText.elementAt(i), 160, top + i * 20, 1 | 0x10);
    }
    ++MainCanvas.menuIndex;
    if (MainCanvas.menuIndex > 100) {
      setStatus((byte) 17);
    }
    // The black band over y 210 to 240 is painted after the text, so each line stays hidden until
    // it rises above the band.
    graphics.setColor(0);
    graphics.fillRect(0, 210, 320, 30);
  }

  public void drawOptionButton(final int originX, final int originY) {
    // Draws image optionKeys[subIndex], one of the three images the options screen cycles through.
    Painter.drawImage(this.optionKeys[MainCanvas.subIndex], originX + 40, originY, 20, (byte) 0, 10);
  }

  public static void drawSoftKeys(final String left, final String right) {
    // The comparison is by reference, so only the literal "" that callers pass skips a label.
    if (left != "") {
      // Anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, placing the labels 5 pixels in from
      // each corner on the bottom row.
      Painter.drawText((byte) 4, left, MainCanvas.gameData.screen.originX + 5,
          MainCanvas.gameData.screen.originY + 240 - 1, 36, 16771679, 50);
    }
    if (right != "") {
      Painter.drawText((byte) 4, right, MainCanvas.gameData.screen.originX + 320 - 5,
          MainCanvas.gameData.screen.originY + 240 - 1, 40, 16771679, 50);
    }
  }

  /**
   * Runs for 11 frames, calling onStateChange with 0 to 10 in turn. Fill width is menuIndex * 268 / 10
   * and the marker x is menuIndex * 182 / 10, so frame 5 draws 134 and 91. The 11th frame enters
   * status 7 and sets showStory for the stage banner.
   */
  public void drawLoadingBar(final Graphics graphics) {
    fillScreen(graphics, 0);
    MainCanvas.gameData.onStateChange(MainCanvas.menuIndex);
    final Vector splitText = splitText(MainCanvas.dialogLines[MainCanvas.dialogIndex], 10);
    for (int i = 0; i < splitText.size(); ++i) {
      Painter.drawText((byte) 4, (String) splitText.elementAt(i),
          160 + MainCanvas.gameData.screen.originX,
          MainCanvas.gameData.screen.originY + i * 25 + 30, 1 | 0x10, 12596935, 200);
    }
    Painter.drawImage(56, MainCanvas.gameData.screen.originX, MainCanvas.gameData.screen.originY, 20, (byte) 0, 1);
    final int markerX = MainCanvas.gameData.screen.originX + MainCanvas.menuIndex * 182 / 10;
    Painter.drawImage(55, markerX, 120 + MainCanvas.gameData.screen.originY + 80, 33, (byte) 0, 20);
    Painter.drawImageRegion(54, MainCanvas.gameData.screen.originX + 13 + 10,
        MainCanvas.gameData.screen.originY + 257 - 66, 0, 0, MainCanvas.menuIndex * 268 / 10,
        11, 20, (byte) 0, 20);
    Painter.drawImageRegion(53, MainCanvas.gameData.screen.originX + 10 + 10,
        MainCanvas.gameData.screen.originY + 235 - 50, 0, 0, 280, 23, 20, (byte) 0, 19);
    // On the 11th frame the banner flag is raised, status 7 begins and background music starts if
    // it is enabled.
    if (++MainCanvas.menuIndex >= 11) {
      this.showStory = true;
      setStatus((byte) 7);
      playBgm();
    }
  }

  public void drawPanel(final Graphics graphics, final int n, final int n2) {
  }

  public void drawFrame(final int n, final int n2, final int n3, final int n4) {
  }

  /**
   * Reads /dat/dialog.dat: a short group count, then for each group a line count byte (passed
   * through Painter.byteToInt) and, for each line, a speaker byte, a short byte length and that
   * many UTF-8 bytes. Both arrays are set to null first, so a read that fails before allocation
   * leaves them null. A later failure leaves the groups read so far filled in. Errors are only
   * printed.
   */
  public void readDialogs() {
    final InputStream resourceAsStream = this.getClass().getResourceAsStream("/dat/dialog.dat");
    final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
    this.dialogSpeakers = null;
    this.dialogTexts = null;
    try {
      final short groupCount = dataInputStream.readShort();
      this.dialogSpeakers = new byte[groupCount][];
      this.dialogTexts = new String[groupCount][];
      for (int i = 0; i < groupCount; ++i) {
        final int lineCount = Painter.byteToInt(dataInputStream.readByte());
        this.dialogSpeakers[i] = new byte[lineCount];
        this.dialogTexts[i] = new String[lineCount];
        for (int j = 0; j < lineCount; ++j) {
          this.dialogSpeakers[i][j] = dataInputStream.readByte();
          final byte[] bytes = new byte[dataInputStream.readShort()];
          dataInputStream.readFully(bytes);
          this.dialogTexts[i][j] = new String(bytes, "UTF-8");
        }
      }
      dataInputStream.close();
    } catch (Exception ex) {
      System.out.println("readDialog");
      ex.printStackTrace();
    }
  }

  /**
   * Cuts by character count, not pixel width. length must be positive, or the loop never ends. ""
   * yields an empty Vector. Example: 23 characters with length 10 give pieces of 10, 10 and 3.
   */
  public static Vector splitText(String string, final int length) {
    String substring = null;
    final Vector vector = new Vector();
    // The input must not be null, since equals is called on it.
    while (!string.equals("")) {
      if (string.length() > length) {
        substring = string.substring(0, length);
        string = string.substring(length);
      } else {
        substring = string;
        string = "";
      }
      vector.addElement(substring);
    }
    return vector;
  }

  public void drawValue(final Graphics graphics, final int n, final int n2, final int n3) {
  }

  public void drawNumber(final Graphics graphics, final int n, final int n2, final int n3) {
  }

  public void drawResultOverlay(final Graphics graphics, final int n, final int n2) {
  }

  public void showText(String s) {
    setColorText(s);
  }

  /**
   * Draws the cells from setColorText one character per cell, eight per row, starting at (10, 20).
   * Cell width is the width of one CJK character and row height is the font height plus 2, so cell
   * 9 lands in column 1 of row 1.
   */
  public void drawColorText(final Graphics graphics) {
    final int charWidth = MainCanvas.font.charWidth('\u5b57');
    final int rowHeight = MainCanvas.font.getHeight() + 2;
    for (int i = 0; i < MainCanvas.textLines.length; ++i) {
      graphics.setColor(colorForChar(MainCanvas.textColors[i]));
      graphics.drawString(MainCanvas.textLines[i], 10 + i % 8 * charWidth, 20 + i / 8 * rowHeight, 20);
    }
  }

  /**
   * R, G and B give pure red, green and blue. 'A' and any other code give the same default color.
   */
  public static int colorForChar(final char c) {
    switch (c) {
      case 'A': {
        return 16771679;
      }
      case 'R': {
        return 16711680;
      }
      case 'G': {
        return 65280;
      }
      case 'B': {
        return 255;
      }
      default: {
        return 16771679;
      }
    }
  }

  // Splits the text into single characters; "#X" switches the color code for the following characters
  public static void setColorText(final String text) {
    int cell = 0;
    char c = 'A';
    final int length = text.length();
    // Each '#' and the code character after it take no cell, so two cells are subtracted per '#'.
    // For example "#Rab" has length 4 and gives 2 cells, "a" and "b", both with code 'R'. Text
    // before any '#' uses code 'A'.
    int cells = length;
    for (int i = 0; i < length; ++i) {
      if (text.charAt(i) == '#') {
        cells -= 2;
      }
    }
    MainCanvas.textLines = new String[cells];
    MainCanvas.textColors = new char[cells];
    for (int j = 0; j < length; ++j) {
      final char ch = text.charAt(j);
      if (ch == '#') {
        c = text.charAt(++j);
      } else {
        MainCanvas.textLines[cell] = String.valueOf(ch);
        MainCanvas.textColors[cell] = c;
        ++cell;
      }
    }
  }

  /**
   * Every pending action ends in the play scene (status 7). Action 4 also takes the player out of
   * dialog, and action 8 also unlocks the screen.
   */
  public void resetDialogState() {
    switch (MainCanvas.pendingAction) {
      case 4: {
        MainCanvas.gameData.player.inDialog = false;
        setStatus((byte) 7);
        break;
      }
      case 8: {
        setStatus((byte) 7);
        MainCanvas.gameData.screen.locked = false;
        break;
      }
      case 11: {
        setStatus((byte) 7);
        break;
      }
      case 13: {
        setStatus((byte) 7);
        break;
      }
      case 17: {
        setStatus((byte) 7);
        break;
      }
      default: {
        setStatus((byte) 7);
        break;
      }
    }
    MainCanvas.needRedraw = false;
  }

  /**
   * Runs the growing-circle transition for frames 0 to 10 at an 80-unit frame delay, then picks
   * the next scene. Hit points at or below zero lead to status 20, nextLevel 99 or -1 leads to
   * status 18, and any other level starts the loading scene for that level.
   */
  private void drawSplash(final Graphics graphics) {
    GameMIDlet.frameDelay = 80;
    final int maxCount = 10;
    if (MainCanvas.menuIndex <= maxCount) {
      this.drawArcProgress(MainCanvas.menuIndex, maxCount, MainCanvas.gameData.screen.originX - 200 + 160,
          MainCanvas.gameData.screen.originY - 200 + 120, false);
    } else {
      MainCanvas.gameData.screen.setViewport(0, 0);
      MainCanvas.gameData.player.active = false;
      // The early return skips the counter updates below. The other branches fall through, so the
      // next scene starts with menuIndex at 1 instead of 0.
      if (MainCanvas.gameData.player.hp <= 0) {
        DrawQueue.clear();
        System.out.println("in");
        setStatus((byte) 20);
        return;
      }
      if (MainCanvas.gameData.nextLevel == 99) {
        setStatus((byte) 18);
      } else if (MainCanvas.gameData.nextLevel == -1) {
        DrawQueue.clear();
        setStatus((byte) 18);
      } else {
        if (MainCanvas.gameData.levelIndex == 21) {
          MainCanvas.gameData.onFocusChanged(true);
        }
        setStatus((byte) 1);
        // levelIndex is set after setStatus(1), so the loading scene that follows already sees the
        // new level.
        MainCanvas.gameData.levelIndex = MainCanvas.gameData.nextLevel;
      }
    }
    ++MainCanvas.menuIndex;
    // rowStates[0] counts frames, and each later counter steps on every frame its predecessor is
    // above cellCount (1). Frame 2 makes rowStates[1] 1, frame 3 makes rowStates[1] 2 and
    // rowStates[2] 1, so each counter starts one frame after the one before it.
    ++this.rowStates[0];
    for (int i = 0; i < this.rowStates.length - 1; ++i) {
      if (this.rowStates[i] > this.cellCount) {
        ++this.rowStates[i + 1];
      }
    }
  }

  /**
   * Shrinking variant of the circle, over frames 0 to 10. After that it returns to play with
   * soundOn cleared, and the increment at the end gives the next scene a menuIndex of 1.
   */
  private void drawTimedSplash(final Graphics graphics) {
    final int maxCount = 10;
    if (MainCanvas.menuIndex <= maxCount) {
      this.drawArcProgress(MainCanvas.menuIndex, maxCount, MainCanvas.gameData.screen.originX - 200 + 160,
          MainCanvas.gameData.screen.originY - 200 + 120, true);
    } else {
      setStatus((byte) 7);
      MainCanvas.soundOn = false;
    }
    ++MainCanvas.menuIndex;
  }

  /**
   * Sweep is (steps - undrawn) * (360 / steps). With shrink false the sweep grows with step, and
   * with shrink true it shrinks. For steps = 10 each step is 36 degrees, so step = 3 gives 108 or
   * 252. steps must be non-zero. 360 / steps is integer division, so a steps that does not divide
   * 360 never reaches a full circle. The 400 x 400 box is centred on screen point (160, 120).
   */
  public void drawArcProgress(final int step, final int steps, final int x, final int y, final boolean shrink) {
    int undrawn = step;
    if (!shrink) {
      undrawn = steps - step;
    }
    // The x and y arguments are not used for placement. Start angle 90 and layer 3000 put the arc
    // above the scene sprites.
    Painter.drawShape((byte) 2,
        MainCanvas.gameData.screen.originX - 200 + 160, MainCanvas.gameData.screen.originY - 200 + 120,
        400, 400, 90, (steps - undrawn) * (360 / steps), true, 20, 0, 3000);
  }

  /**
   * Four arcs start at 0, 90, 180 and 270 degrees and each sweeps menuIndex * 9 degrees. At frame
   * 10 each covers 90 degrees, which together fill the circle. Frame 11 returns to play.
   */
  public void drawSpinner(final Graphics graphics) {
    if (MainCanvas.menuIndex < 11) {
      for (int i = 0; i < 4; ++i) {
        Painter.drawShape((byte) 2, MainCanvas.gameData.screen.originX - 200 + 160,
            MainCanvas.gameData.screen.originY - 200 + 120, 400, 400,
            90 * i, MainCanvas.menuIndex * 9, true, 20, 0, 3000);
      }
    } else {
      setStatus((byte) 7);
    }
    ++MainCanvas.menuIndex;
  }

  private void drawInfoPanel(final Graphics graphics, final int x, final int y) {
    fillScreen(graphics, 0);
    this.drawMenuBackground();
    this.drawCursorAt(x + 40, y + 10);
    graphics.setFont(MainCanvas.font);
    for (int i = 0; i < MainCanvas.INFO_LINES.length; ++i) {
      // Seven lines centered on x + 168 (anchor TOP | HCENTER), 20 pixels apart, starting 40
      // pixels down.
      Painter.drawText((byte) 4, MainCanvas.INFO_LINES[i], x + 88 + 80, y + 10 + 30 + i * 20, 0x10 | 1, 16777215, 1);
    }
    drawSoftKeys("", "Trở Lại");
  }

  /**
   * Reads /dat/ plus name in 2048-byte chunks and decodes it as UTF-8. Returns "" when the resource
   * is absent.
   */
  static String loadTextFile(final String name) {
    InputStream resourceAsStream = null;
    String text = "";
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    int read = 0;
    final byte[] buffer = new byte[2048];
    try {
      resourceAsStream = MainCanvas.class.getResourceAsStream("/dat/" + name);
      if (resourceAsStream != null) {
        // read returns -1 at end of stream, and the > 0 test stops the loop there.
        while ((read = resourceAsStream.read(buffer)) > 0) {
          out.write(buffer, 0, read);
        }
        text = new String(out.toByteArray(), "UTF-8");
        System.out.println("strReturn:" + text + "  " + text.length());
        // These prints take substring(1, 4), so a file shorter than four characters throws here.
        // The catch logs the name, and text already holds the decoded content, so that content is
        // still returned.
        System.out.println("bbb:" + text.substring(0, 1));
        System.out.println("bbb:" + text.substring(1, 2));
        System.out.println("bbb:" + text.substring(1, 4));
        resourceAsStream.close();
      } else {
        System.out.println("null");
      }
      out.close();
    } catch (Exception ex) {
      System.out.println("txt load error:" + name);
      ex.printStackTrace();
    }
    return text;
  }

  /**
   * Splits on separator s, dropping a '\r' that comes before it, trimming each line and leaving
   * out empty ones. The scan starts at index 1, so the first character of the string is never part
   * of a line. Example: "xa\r\nb" with "\n" gives {"a", "b"}. An empty input throws, since
   * substring(1, 0) is out of range.
   */
  public static String[] splitLines(String string, final String s) {
    final Vector vector = new Vector();
    int start = 1;
    int done = 0;
    while (done == 0) {
      int indexOf = string.indexOf(s, start);
      if (indexOf == -1) {
        indexOf = string.length();
        done = 1;
      }
      int end = indexOf;
      if (indexOf > 0 && string.charAt(indexOf - 1) == '\r') {
        end = indexOf - 1;
      }
      final String line = string.substring(start, end).trim();
      if (!line.equals("")) {
        vector.addElement(line);
      }
      start = indexOf + 1;
    }
    final String[] array = new String[vector.size()];
    vector.copyInto(array);
    return array;
  }

  private void drawOptionsMenu(final Graphics graphics, final int x, final int y) {
    this.drawMenuBackground();
    // fillScreen paints at once while drawMenuBackground only queues its image, which paint draws
    // later. The queued background therefore still appears over the fill.
    fillScreen(graphics, 0);
    Painter.drawImage(this.optionKeys[MainCanvas.subIndex], x + 40, y, 20, (byte) 0, 10);
    // Images 0 and 1 sit 40 and 270 pixels in, on each side of the option image.
    Painter.drawImage(0, x + 40, y + 100, 20, (byte) 0, 111);
    Painter.drawImage(1, x + 270, y + 100, 20, (byte) 0, 111);
    drawSoftKeys("", "Trở Lại");
  }

  /**
   * Shows the closing text for 31 frames and then quits the application.
   */
  private void drawThanks(final Graphics graphics) {
    MainCanvas.gameData.screen.setViewport(0, 0);
    final String[] THANKS_TEXT = { "感谢使用" };
    graphics.setFont(MainCanvas.font);
    for (int i = 0; i < THANKS_TEXT.length; ++i) {
      Painter.drawText((byte) 4, THANKS_TEXT[i], 160, 40 + i * 20, 0x10 | 1, 16777215, 1);
    }
    if (++MainCanvas.menuIndex > 30) {
      GameMIDlet.quit();
    }
  }

  private void drawMusicMenu(final Graphics graphics, final int x, final int y) {
    this.drawMenuBackground();
    this.drawCursorAt(x + 40, y + 10);
    fillScreen(graphics, 0);
    Painter.drawText((byte) 4, "Âm Nhạc", 89 + x + 80, 80 + y, 17, 16777215, 1);
    // The label follows musicEnabled, which keyPressed status 4 toggles.
    Painter.drawText((byte) 4,
        new StringBuffer().append("Nhạc").append(MainCanvas.musicEnabled ? "Mở" : "Tắt").toString(),
        168 + x, 140 + y, 0x10 | 1, 16777215, 1);
    drawSoftKeys("OK", "Trở Lại");
  }

  /**
   * -1 becomes count - 1 and count becomes 0. For example, wrapIndex(-1, 4) is 3 and
   * wrapIndex(4, 4) is 0. In-range values pass through a byte cast, so count must not exceed 128.
   */
  public int wrapIndex(final int index, final int count) {
    int wrapped = (byte) index;
    if (index < 0) {
      wrapped = count - 1;
    }
    if (index > count - 1) {
      wrapped = 0;
    }
    return wrapped;
  }

  /**
   * Does nothing while music is disabled. Otherwise it plays the track chosen by randomInt(4).
   */
  public static void playBgm() {
    if (!MainCanvas.musicEnabled) {
      return;
    }
    Music.play(MainCanvas.gameData.randomInt(4));
  }

  public void stopBgm() {
    // Returns early while music is enabled, so it stops playback only after musicEnabled has been
    // cleared, as status 4 does before calling it.
    if (MainCanvas.musicEnabled) {
      return;
    }
    Music.stop();
  }

  /**
   * Turns the character codes of some lowercase letters into digit, '*' or '#' codes, so a letter
   * keyboard can act as a keypad. For example 'g' (103) becomes '5' (53) and 'b' (98) becomes '8'
   * (56). Other codes pass through unchanged. mapKeyToCode holds the same table as a static
   * method.
   */
  int mapKeyCode(final int keyCode) {
    switch (keyCode) {
      case 98: {
        return 56;
      }
      case 102: {
        return 52;
      }
      case 103: {
        return 53;
      }
      case 104: {
        return 54;
      }
      case 106: {
        return 35;
      }
      case 109: {
        return 48;
      }
      case 110: {
        return 57;
      }
      case 114: {
        return 49;
      }
      case 116: {
        return 50;
      }
      case 117: {
        return 42;
      }
      case 118: {
        return 55;
      }
      case 121: {
        return 51;
      }
      default: {
        return keyCode;
      }
    }
  }

  /**
   * Routes each key, after letter mapping, by the current status. Most menus share one pattern:
   * down or right keys move forward with wraparound, up or left keys move back, confirm keys act,
   * and the right soft key (-7) usually goes back.
   */
  public void keyPressed(final int keyCode) {
    final int mapKeyCode = this.mapKeyCode(keyCode);
    MainCanvas.gameData.debugPrint(mapKeyCode);
    switch (MainCanvas.gameStatus) {
      // Cycles subIndex over the three optionKeys. Left wraps from 0 to 2, and only '6' moves
      // right.
      case -4:
      case 24: {
        switch (mapKeyCode) {
          case -3:
          case 52: {
            if (MainCanvas.subIndex > 0) {
              --MainCanvas.subIndex;
            } else {
              MainCanvas.subIndex = this.optionKeys.length - 1;
            }
            break;
          }
          case 54: {
            if (MainCanvas.subIndex < this.optionKeys.length - 1) {
              ++MainCanvas.subIndex;
            } else {
              MainCanvas.subIndex = 0;
            }
            break;
          }
        }
        break;
      }
      case -3: {
        Pages.logoKeyPressed(mapKeyCode);
        break;
      }
      // In the fade scenes any key advances: -2 goes to -1, -1 goes to boot loading (34), and 0
      // goes to the main menu.
      case -2: {
        setStatus((byte) -1);
        break;
      }
      case -1: {
        setStatus((byte) 34);
        break;
      }
      case 0: {
        setStatus((byte) 2);
        break;
      }
      case 2: {
        switch (mapKeyCode) {
          case 53:
          case -5:
          case -6: {
            // Only latches the choice. drawMainMenu carries it out on the next paint.
            if (!MainCanvas.keyLocked) {
              MainCanvas.keyLocked = true;
            }
            break;
          }
          case 56:
          case -4:
          case -2:
          case 54: {
            this.pendingKey = true;
            // Wraps over the six main-menu items, so subIndex stays between 0 and 5.
            if (MainCanvas.subIndex < this.MENU_MAIN_ITEMS.length - 1) {
              ++MainCanvas.subIndex;
            } else {
              MainCanvas.subIndex = 0;
            }
            break;
          }
          case 50:
          case -3:
          case -1:
          case 52: {
            this.cursorMovedUp = true;
            if (MainCanvas.subIndex > 0) {
              --MainCanvas.subIndex;
            } else {
              MainCanvas.subIndex = this.MENU_MAIN_ITEMS.length - 1;
            }
            break;
          }
        }
        break;
      }
      case 3: {
        switch (mapKeyCode) {
          case -7: {
            setStatus((byte) 7);
            break;
          }
          case 53:
          case -5:
          case -6: {
            // paint keeps keyLocked true in this status. menuIndex 0 resumes play, 1 opens music,
            // 2 opens options, and 3 clears the draw queue and returns to the main menu.
            if (MainCanvas.keyLocked) {
              switch (MainCanvas.menuIndex) {
                case 0: {
                  setStatus((byte) 7);
                  break;
                }
                case 1: {
                  setStatus((byte) 4);
                  break;
                }
                case 2: {
                  setStatus((byte) 5);
                  break;
                }
                case 3: {
                  DrawQueue.clear();
                  setStatus((byte) 2);
                  break;
                }
              }
              MainCanvas.keyLocked = false;
              MainCanvas.menuIndex = 0;
            }
            break;
          }
          case 56:
          case -4:
          case -2:
          case 54: {
            if (MainCanvas.menuIndex < this.BATTLE_MENU.length - 1) {
              ++MainCanvas.menuIndex;
            } else {
              MainCanvas.menuIndex = 0;
            }
            break;
          }
          case 50:
          case -3:
          case -1:
          case 52: {
            if (MainCanvas.menuIndex > 0) {
              --MainCanvas.menuIndex;
            } else {
              MainCanvas.menuIndex = this.BATTLE_MENU.length - 1;
            }
            break;
          }
        }
        break;
      }
      case 4: {
        switch (mapKeyCode) {
          case -7: {
            setStatus(MainCanvas.lastStatus);
            break;
          }
          case 53:
          case -5:
          case -6: {
            // Toggles music. Turning it off calls stopBgm, which now goes past its early return
            // because the flag is already false.
            MainCanvas.musicEnabled = !MainCanvas.musicEnabled;
            if (MainCanvas.musicEnabled) {
              playBgm();
              break;
            }
            this.stopBgm();
            break;
          }
        }
        break;
      }
      case 5: {
        switch (mapKeyCode) {
          case -6:
          case -7: {
            MainCanvas.menuIndex = 0;
            setStatus(MainCanvas.lastStatus);
            break;
          }
          case -4:
          case 54: {
            if (MainCanvas.subIndex < this.optionKeys.length - 1) {
              ++MainCanvas.subIndex;
            } else {
              MainCanvas.subIndex = 0;
            }
            break;
          }
          case -3:
          case 52: {
            if (MainCanvas.subIndex > 0) {
              --MainCanvas.subIndex;
            } else {
              MainCanvas.subIndex = this.optionKeys.length - 1;
            }
            break;
          }
        }
        break;
      }
      case 6: {
        switch (mapKeyCode) {
          case -7:
          case -6: {
            setStatus(MainCanvas.lastStatus);
            break;
          }
        }
        break;
      }
      // Statuses 7 and 43 hand every key to the player object.
      case 7:
      case 43: {
        MainCanvas.gameData.player.handleKey(mapKeyCode);
        break;
      }
      case 8: {
        switch (mapKeyCode) {
          case 53:
          case -5:
          case -6: {
            if (!MainCanvas.keyLocked) {
              MainCanvas.keyLocked = true;
            }
            // Option 0 restarts with 20 hit points, budget 200 and wave 0 through the loading
            // scene. Option 1 goes to the main menu. keyLocked is set and cleared within this one
            // call.
            switch (MainCanvas.subIndex) {
              case 0: {
                MainCanvas.gameData.player.hp = 20;
                MainCanvas.gameData.budget = 200;
                MainCanvas.gameData.waveNumber = 0;
                setStatus((byte) 1);
                break;
              }
              case 1: {
                setStatus((byte) 2);
                break;
              }
            }
            MainCanvas.keyLocked = false;
            break;
          }
          case -4:
          case -2:
          case 54:
          case 56: {
            this.pendingKey = true;
            if (MainCanvas.subIndex < this.RETRY_ITEMS.length - 1) {
              ++MainCanvas.subIndex;
            } else {
              MainCanvas.subIndex = 0;
            }
            break;
          }
          case -3:
          case -1:
          case 50:
          case 52: {
            this.cursorMovedUp = true;
            if (MainCanvas.subIndex > 0) {
              --MainCanvas.subIndex;
            } else {
              MainCanvas.subIndex = this.RETRY_ITEMS.length - 1;
            }
            break;
          }
        }
        break;
      }
      case 9: {
        switch (mapKeyCode) {
          case -6: {
            setStatus((byte) 7);
            break;
          }
        }
        break;
      }
      case 10: {
        switch (mapKeyCode) {
          case -2:
          case 56:
          case -5:
          case 53: {
            // busy latches the first confirm and restarts the count. Only '0' ends the scene,
            // through resetDialogState.
            if (!this.busy) {
              this.busy = true;
              MainCanvas.menuIndex = 0;
            }
            break;
          }
          case 48: {
            this.resetDialogState();
            this.busy = false;
            MainCanvas.menuIndex = 0;
            break;
          }
        }
        break;
      }
      case 11: {
        switch (mapKeyCode) {
          case -7: {
            setStatus((byte) 2);
            break;
          }
          case 53:
          case -6:
          case -5: {
            if (!MainCanvas.keyLocked) {
              MainCanvas.keyLocked = true;
            }
            // The highlighted cell becomes the level. Battle data is reset before the loading
            // scene begins.
            MainCanvas.gameData.levelIndex = (byte) MainCanvas.menuIndex;
            this.resetBattleData();
            setStatus((byte) 1);
            break;
          }
          case -4:
          case 56:
          case 54:
          case -2: {
            // Moving forward is clamped at cell 18 and undone when the new cell is locked. With
            // only cells 0 and 1 unlocked, pressing right on cell 1 tries 2 and goes back to 1.
            // Moving back only stops at 0.
            ++MainCanvas.menuIndex;
            if (MainCanvas.menuIndex > 18) {
              MainCanvas.menuIndex = 18;
            }
            if (!this.unlocked[MainCanvas.menuIndex]) {
              --MainCanvas.menuIndex;
            }
            break;
          }
          case -3:
          case 52:
          case 50:
          case -1: {
            --MainCanvas.menuIndex;
            if (MainCanvas.menuIndex < 0) {
              MainCanvas.menuIndex = 0;
            }
            break;
          }
        }
        break;
      }
      case 17: {
        // Key presses are ignored for the first 30 frames of the intro. After that, dialogs are
        // read and the main menu opens.
        if (MainCanvas.menuIndex >= 30) {
          DrawQueue.clear();
          this.readDialogs();
          setStatus((byte) 2);
        }
        break;
      }
      case 19: {
        switch (mapKeyCode) {
          case -5:
          case -6:
          case 53: {
            if (!MainCanvas.keyLocked) {
              MainCanvas.keyLocked = true;
            }
            switch (MainCanvas.subIndex) {
              case 0: {
                // Below level 18 the next level is unlocked, saved and loaded with wave 0. At
                // level 18 the player returns to the main menu. The inner break leaves only the
                // level switch.
                if (MainCanvas.gameData.levelIndex < 18) {
                  ++MainCanvas.gameData.levelIndex;
                  this.unlocked[MainCanvas.gameData.levelIndex] = true;
                  this.saveGame();
                  MainCanvas.gameData.waveNumber = 0;
                  setStatus((byte) 1);
                  break;
                }
                setStatus((byte) 2);
                break;
              }
              case 1: {
                setStatus((byte) 2);
                break;
              }
            }
            MainCanvas.keyLocked = false;
            break;
          }
          case -4:
          case -2:
          case 54:
          case 56: {
            this.pendingKey = true;
            if (MainCanvas.subIndex < this.RETRY_ITEMS.length - 1) {
              ++MainCanvas.subIndex;
            } else {
              MainCanvas.subIndex = 0;
            }
            break;
          }
          case -3:
          case -1:
          case 50:
          case 52: {
            this.cursorMovedUp = true;
            if (MainCanvas.subIndex > 0) {
              --MainCanvas.subIndex;
            } else {
              MainCanvas.subIndex = this.RETRY_ITEMS.length - 1;
            }
            break;
          }
        }
        break;
      }
      case 20: {
        switch (mapKeyCode) {
          case -7: {
            setStatus((byte) 2);
            break;
          }
          case 53:
          case -5:
          case -6: {
            DrawQueue.clear();
            switch (MainCanvas.menuIndex) {
              case 0: {
                setStatus((byte) 1);
                // Hit points and energy are set after setStatus, restoring the player's starting
                // values for the retry.
                MainCanvas.gameData.player.hp = MainCanvas.gameData.player.startHealth;
                MainCanvas.gameData.player.energy = MainCanvas.gameData.player.startEnergy;
                break;
              }
              case 1: {
                setStatus((byte) 2);
                break;
              }
            }
            MainCanvas.menuIndex = 0;
            break;
          }
          case 56:
          case -4:
          case -2:
          case 54: {
            if (MainCanvas.menuIndex < 1) {
              ++MainCanvas.menuIndex;
            } else {
              MainCanvas.menuIndex = 0;
            }
            break;
          }
          case 50:
          case -3:
          case -1:
          case 52: {
            if (MainCanvas.menuIndex > 0) {
              --MainCanvas.menuIndex;
            } else {
              MainCanvas.menuIndex = 1;
            }
            break;
          }
        }
        break;
      }
      case 22: {
        switch (mapKeyCode) {
          case 53:
          case -5:
          case -6: {
            // Confirm works only after 30 frames of the story scroll. textDone selects status 18
            // or status 17.
            if (MainCanvas.menuIndex > 30) {
              if (this.textDone) {
                setStatus((byte) 18);
                this.messageText = null;
              } else {
                this.messageText = null;
                setStatus((byte) 17);
              }
            }
            break;
          }
        }
        break;
      }
      case 23: {
        MainCanvas.saveHelper.handleKey(mapKeyCode);
        break;
      }
      case 25: {
        this.handleBattleKey(mapKeyCode);
        break;
      }
      case 30:
      case 31: {
        MainCanvas.saveHelper.handleSlotKey(mapKeyCode);
        break;
      }
      case 33: {
        switch (mapKeyCode) {
          case -7: {
            // Either answer goes on to boot loading (34) and only sets whether music is enabled.
            MainCanvas.musicEnabled = false;
            setStatus((byte) 34);
            break;
          }
          case -6:
          case 53:
          case -5: {
            MainCanvas.musicEnabled = true;
            setStatus((byte) 34);
            break;
          }
        }
        break;
      }
      case 35: {
        switch (mapKeyCode) {
          case -7: {
            setStatus((byte) 23);
            break;
          }
          case -6:
          case -5:
          case 53: {
            setStatus((byte) 36);
            break;
          }
        }
        break;
      }
      case 36: {
        switch (mapKeyCode) {
          case -7: {
            setStatus(MainCanvas.lastStatus);
            break;
          }
          case -4:
          case -3:
          case 52:
          case 54: {
            // XOR with 1 flips menuIndex between 0 and 1.
            MainCanvas.menuIndex ^= 1;
            break;
          }
        }
        break;
      }
      case 44: {
        MainCanvas.gameData.debugPrint(mapKeyCode);
        switch (mapKeyCode) {
          case -4:
          case 54: {
            // lastKey records the direction held: 0 left, 1 right, 2 up, 3 down. keyReleased sets
            // it back to -1.
            this.lastKey = 1;
            break;
          }
          case -3:
          case 52: {
            this.lastKey = 0;
            break;
          }
          case -2:
          case 56: {
            this.lastKey = 3;
            break;
          }
          case -1:
          case 50: {
            this.lastKey = 2;
            break;
          }
        }
        break;
      }
      case 45: {
        setStatus((byte) 7);
        break;
      }
      case 50: {
        playBgm();
        // Any key resumes. The status is assigned directly rather than through setStatus, so
        // menuIndex and subIndex keep their values.
        MainCanvas.gameStatus = this.savedStatus;
        this.stopped = false;
        break;
      }
      case 60: {
        switch (mapKeyCode) {
          case -7: {
            setStatus((byte) 3);
            break;
          }
          case 53:
          case -5:
          case -6: {
            switch (MainCanvas.menuIndex) {
              case 0: {
                setStatus((byte) 2);
                DrawQueue.clear();
                break;
              }
              case 1: {
                setStatus((byte) 3);
                break;
              }
            }
            MainCanvas.menuIndex = 0;
            break;
          }
          case 56:
          case -4:
          case -2:
          case 54: {
            if (MainCanvas.menuIndex < 1) {
              ++MainCanvas.menuIndex;
            } else {
              MainCanvas.menuIndex = 0;
            }
            break;
          }
          case 50:
          case -3:
          case -1:
          case 52: {
            if (MainCanvas.menuIndex > 0) {
              --MainCanvas.menuIndex;
            } else {
              MainCanvas.menuIndex = 1;
            }
            break;
          }
        }
        break;
      }
      case 70: {
        switch (mapKeyCode) {
          case -7: {
            setStatus((byte) 71);
            break;
          }
          case 53:
          case -5:
          case -6: {
            setStatus(MainCanvas.lastStatus);
            break;
          }
        }
        break;
      }
      case 71: {
        switch (mapKeyCode) {
          case -7: {
            GameMIDlet.quit();
            break;
          }
          case -6:
          case -5:
          case 53: {
            // Both keys quit. Confirm first calls prepareExit(1), and in status 73 the left soft
            // key calls prepareExit(0).
            GameMIDlet.prepareExit(1);
            GameMIDlet.quit();
            break;
          }
        }
        break;
      }
      case 73: {
        switch (mapKeyCode) {
          case -7: {
            setStatus((byte) 2);
            break;
          }
          case -6: {
            GameMIDlet.prepareExit(0);
            GameMIDlet.quit();
            break;
          }
        }
        break;
      }
    }
  }

  /**
   * Releasing a key clears its bit in keyState in every status. In statuses 7, 43 and 25 the
   * player is also told about the release and keyTimer restarts.
   */
  public void keyReleased(final int keyCode) {
    final int mapKeyCode = this.mapKeyCode(keyCode);
    this.lastKey = -1;
    if (MainCanvas.gameStatus == 7 || MainCanvas.gameStatus == 43
        || MainCanvas.gameStatus == 25) {
      MainCanvas.gameData.player.onKeyRelease(mapKeyCode);
      setKeyUp(mapKeyCode);
      this.keyTimer = 0;
    }
    setKeyUp(mapKeyCode);
  }

  public void drawArea(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
  }

  /**
   * Draws the entries in sorted order, then empties the queue, so each frame queues its sprites
   * again from nothing.
   */
  private void drawQueuedSprites(final Graphics graphics) {
    this.sortQueuedSprites();
    for (int i = 0; i < DrawQueue.count; ++i) {
      DrawQueue.draw(graphics, DrawQueue.order[i]);
    }
    DrawQueue.count = 0;
  }

  // Insertion sort of the queued entries by layer
  private void sortQueuedSprites() {
    for (int i = 1; i < DrawQueue.count; ++i) {
      // The strict < keeps entries with equal layers in the order they were queued, so a shadow
      // queued before its text stays below it.
      if (DrawQueue.layers[DrawQueue.order[i]] < DrawQueue.layers[DrawQueue.order[i - 1]]) {
        final int current = DrawQueue.order[i];
        int j = i - 1;
        do {
          DrawQueue.order[j + 1] = DrawQueue.order[j];
        } while (--j >= 0 && DrawQueue.layers[current] < DrawQueue.layers[DrawQueue.order[j]]);
        DrawQueue.order[j + 1] = current;
      }
    }
  }

  public void showNotify() {
  }

  /**
   * Called when the canvas is hidden. It keeps the status from before the first hide, shows the
   * pause screen (50), stops the music and clears keyState so no key stays held while away.
   */
  public void hideNotify() {
    if (!this.stopped) {
      this.savedStatus = MainCanvas.gameStatus;
    }
    this.stopped = true;
    MainCanvas.gameStatus = 50;
    Music.stop();
    MainCanvas.keyState = 0;
  }

  public void drawCursorAt(final int x, final int y) {
    Painter.drawImage(66, x, y, 20, (byte) 0, 1);
  }

  public static void drawBox(final int x, final int y, final int width, final int height, final int layer,
      final boolean border) {
    // border adds a black border 2 pixels outside the box.
    if (border) {
      // All parts go on the same layer. The stable sort keeps their queue order, so each inner
      // shape, starting 1 or 2 pixels further in, covers the one before.
      Painter.drawRect((byte) 1, x - 2, y - 2, width + 4, height + 4, true, 20, 0, layer);
      Painter.drawShape((byte) 0, x - 1, y - 1, width + 2, height + 2, 4, 4, true, 20, 5765631, layer);
    }
    Painter.drawShape((byte) 0, x, y, width, height, 4, 4, true, 20, 10820132, layer);
    Painter.drawShape((byte) 0, x + 1, y + 1, width - 2, height - 2, 4, 4, true, 20, 16772191, layer);
    Painter.drawRect((byte) 1, x + 2, y + 2, width - 4, height - 4, true, 20, 16744448, layer);
  }

  /**
   * The popup shows items for 11 frames and then switches to playMode.
   */
  public static void showMenu(final String[] items, final byte playMode) {
    MainCanvas.playMode = playMode;
    MainCanvas.menuItems = items;
    setStatus((byte) 40);
  }

  public void drawMenuPopup(final int x, final int y) {
    // With paint's zero offset the list starts at x -72. drawMenuList works out the box height
    // from the items itself.
    drawMenuList(x - 72, y, 320, 25 * MainCanvas.menuItems.length + 1, MainCanvas.menuItems, 20);
    if (++MainCanvas.menuIndex > 10) {
      setStatus(MainCanvas.playMode);
    }
  }

  public static void drawMenuList(final int x, final int y, final int width, final int height, final String[] items,
      final int alphaNum) {
    // Nothing is drawn while gameData.cooldown is above zero.
    if (MainCanvas.gameData.cooldown > 0) {
      return;
    }
    final int boxHeight = 25 * items.length + 1;
    Painter.drawRect((byte) 1, x, y, width, boxHeight, true, 20, 6371384, alphaNum);
    Painter.drawRect((byte) 1, x, y + 1, width, boxHeight - 2, true, 20, 6371384, alphaNum);
    Painter.drawRect((byte) 1, x, y + 2, width, boxHeight - 4, true, 20, 5743319, alphaNum);
    for (int j = 0; j < items.length; ++j) {
      // Each item is drawn twice on the same layer, first offset by one pixel in a darker color
      // and then in white. Queue order keeps the offset copy underneath as a shadow.
      Painter.drawText((byte) 4, items[j], x + width / 2 + 1, y + 3 + 25 * j + 1, 17, 11711407, alphaNum);
      Painter.drawText((byte) 4, items[j], x + width / 2, y + 3 + 25 * j, 17, 16777215, alphaNum);
    }
  }

  public static final String intToString(final int value) {
    return new Integer(value).toString();
  }

  public void drawLabel(final int layer, final boolean lowered, final int x, final int y, final String text,
      final int colour) {
    // lowered moves the text down one pixel. The text goes one layer above the given value.
    Painter.drawText((byte) 4, text, x, (lowered ? 1 : 0) + y, 20, colour, layer + 1);
  }

  /**
   * While showStory is set, frames 4 to 24 draw the banner with phase 0 to 20. Frame 25 clears the
   * flag and resets menuIndex for the rest of play.
   */
  public void drawStoryLine(final int x, final int y, final int level) {
    if (this.showStory) {
      if (MainCanvas.menuIndex > 3) {
        this.drawBanner(x, y, MainCanvas.menuIndex - 4,
            MainCanvas.stageNames[Math.min(level, MainCanvas.stageNames.length - 1)]);
      }
      if (++MainCanvas.menuIndex == 25) {
        this.showStory = false;
        MainCanvas.menuIndex = 0;
      }
    }
  }

  public void drawBanner(final int x, final int y, final int phase, final String name) {
    final int barHeight = 30;
    final int centerX = 160;
    final int centerY = 120;
    // Phases 0 to 4 grow a one-pixel line from the center: phase 2 starts at x 80 and is 161 wide.
    // Phases 5 to 7 grow a bar 7, 15 and 22 pixels high around y 120. From phase 8 on the full
    // 30-pixel bar holds the name.
    if (phase <= 4) {
      Painter.drawRect((byte) 1, x + centerX - 320 * phase / 8, y + centerY, 1 + 320 * phase / 4, 1, true, 20,
          470404, 100);
    } else if (phase < 8) {
      Painter.drawRect((byte) 1, x, y + centerY - (phase - 4) * barHeight / 8, 320,
          (phase - 4) * barHeight / 4, true, 20, 470404, 100);
    } else {
      Painter.drawRect((byte) 1, x, y + centerY - barHeight / 2, 320, barHeight, true, 20, 470404, 100);
      Painter.drawText((byte) 4, name, x + 160, y + centerY - barHeight / 2 + 3, 17, 15724416, 100);
    }
  }

  /**
   * Answered in keyPressed status 33. The left soft key enables music and the right one disables
   * it.
   */
  public void drawMusicConfirm(final Graphics graphics) {
    fillScreen(graphics, 0);
    final int iconX = MainCanvas.gameData.screen.originX + 160 - 15;
    Painter.drawImage(78, iconX, 120 + MainCanvas.gameData.screen.originY - 10, 36, (byte) 0, 20);
    Painter.drawText((byte) 4, "是否开启音乐", 160, 120, 17, 16771679, 50);
    drawSoftKeys("是", "否");
  }

  public void drawBootLoading(final Graphics graphics) {
    fillScreen(graphics, 0);
    Painter.drawImage(56, MainCanvas.gameData.screen.originX, MainCanvas.gameData.screen.originY, 20, (byte) 0, 1);
    final int markerX = MainCanvas.gameData.screen.originX + MainCanvas.menuIndex * 182 / 10;
    Painter.drawImage(55, markerX, 120 + MainCanvas.gameData.screen.originY + 80, 33, (byte) 0, 20);
    // Unlike drawLoadingBar, these two regions use fixed screen coordinates that ignore the
    // viewport origin.
    Painter.drawImageRegion(54, 13 + 10, 257 - 66, 0, 0, MainCanvas.menuIndex * 268 / 10, 11, 20, (byte) 0, 20);
    Painter.drawImageRegion(53, 10 + 10, 235 - 50, 0, 0, 280, 23, 20, (byte) 0, 19);
    ++MainCanvas.menuIndex;
    // Heavy setup is spread over separate frames: the save helper on frame 3, dialogs on frame 4,
    // assets on frame 6. The bar is redrawn between these steps, and frame 11 starts the intro
    // (status 17).
    switch (MainCanvas.menuIndex) {
      case 3: {
        MainCanvas.saveHelper.init();
        break;
      }
      case 4: {
        this.readDialogs();
        break;
      }
      case 6: {
        Assets.load();
        break;
      }
      case 11: {
        setStatus((byte) 17);
        if (MainCanvas.musicEnabled) {
          playBgm();
        }
        break;
      }
    }
  }

  /**
   * Fills the whole pixelBuffer with one ARGB color whose alpha is part * 255 / whole; 1 of 2 gives
   * 127. whole must be non-zero and part no larger than whole. width serves as both width and scan
   * length, so width * height must not exceed 76800.
   */
  public static void fillRgbRect(final Graphics graphics, final int x, final int y, final int width, final int height,
      final int part, final int whole, final int colour) {
    for (int i = 0; i < MainCanvas.pixelBuffer.length; ++i) {
      // The division comes before the shift, so the quotient becomes the alpha byte above the
      // 24-bit color.
      MainCanvas.pixelBuffer[i] = (part * 255 / whole << 24 | (colour & 0xFFFFFF));
    }
    graphics.drawRGB(MainCanvas.pixelBuffer, 0, width, x, y, width, height, true);
  }

  // Replaces every pixel except pure white by an opaque gray taken from its green channel
  public static int[] toGrayPixels(final Image image) {
    final int[] rgb = new int[image.getWidth() * image.getHeight()];
    image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
    for (int i = 0; i < rgb.length; ++i) {
      final int green = (rgb[i] & 0xFF00) >> 8;
      // getRGB returns ARGB values, so this constant with zero alpha matches only transparent
      // white. An opaque pixel with green 0x80 becomes 0xFF808080.
      if (rgb[i] != 16777215) {
        rgb[i] = ((green << 16) | (green << 8) | green | 0xFF000000);
      }
    }
    return rgb;
  }

  /**
   * Clears lives and score, sets phase 1, drops the active sprites, leaves Stage.cells as a fresh
   * 40 x 30 grid and Stage.units as a fresh 5 x 30 grid, and resets the save helper.
   */
  public void resetBattleData() {
    System.out.println("in");
    MainCanvas.gameData.player.lives = 0;
    for (int i = 0; i < Stage.cells.length; ++i) {
      Stage.cells = new byte[40][30];
    }
    for (int i = 0; i < Stage.units.length; ++i) {
      Stage.units = new byte[5][30];
    }
    MainCanvas.gameData.player.phase = 1;
    MainCanvas.gameData.activeSprites = null;
    MainCanvas.gameData.player.score = 0;
    MainCanvas.saveHelper.reset();
  }

  public void drawIntro(final Graphics graphics) {
    fillScreen(graphics, 0);
    final byte[] swimIndices = { 85, 93, 85, 93, 85, 93, 95, 96, 97, 86, 87, 86, 87, 86, 88, 89, 90, 91, 92, 94, 94,
        94, 94, 94, 94, 94, 94, 94, 94, 94, 94, 94, 94, 94 };
    // Each entry of swimIndices shows for two frames. The scene ends at frame (34 - 1) * 2 = 66,
    // so the highest index read is 65 / 2 = 32.
    Painter.drawImage(swimIndices[MainCanvas.menuIndex / 2], MainCanvas.gameData.screen.originX,
        MainCanvas.gameData.screen.originY, 20, (byte) 0, 0);
    // After frame 40, image 84 is drawn on layer 1, above the background frame on layer 0.
    if (MainCanvas.menuIndex > 40) {
      Painter.drawImage(84, MainCanvas.gameData.screen.originX + 20, MainCanvas.gameData.screen.originY, 20, (byte) 0,
          1);
    }
    if (++MainCanvas.menuIndex >= (swimIndices.length - 1) * 2) {
      setStatus((byte) 2);
    }
  }

  /**
   * One bit per key: up 1, down 2, left 4, right 8, left soft 16, right soft 32, fire 64, and
   * digits 0 to 9 at 128 to 65536. Any other code gives 0, so it never changes keyState.
   */
  public static int keyMask(final int keyCode) {
    switch (keyCode) {
      case -7: {
        return 32;
      }
      case -6: {
        return 16;
      }
      case -5: {
        return 64;
      }
      case -4: {
        return 8;
      }
      case -3: {
        return 4;
      }
      case -2: {
        return 2;
      }
      case -1: {
        return 1;
      }
      case 48: {
        return 128;
      }
      case 49: {
        return 256;
      }
      case 50: {
        return 512;
      }
      case 51: {
        return 1024;
      }
      case 52: {
        return 2048;
      }
      case 53: {
        return 4096;
      }
      case 54: {
        return 8192;
      }
      case 55: {
        return 16384;
      }
      case 56: {
        return 32768;
      }
      case 57: {
        return 65536;
      }
      default: {
        return 0;
      }
    }
  }

  static int mapKeyToCode(final int keyCode) {
    switch (keyCode) {
      case 98: {
        return 56;
      }
      case 102: {
        return 52;
      }
      case 103: {
        return 53;
      }
      case 104: {
        return 54;
      }
      case 106: {
        return 35;
      }
      case 109: {
        return 48;
      }
      case 110: {
        return 57;
      }
      case 114: {
        return 49;
      }
      case 116: {
        return 50;
      }
      case 117: {
        return 42;
      }
      case 118: {
        return 55;
      }
      case 121: {
        return 51;
      }
      default: {
        return keyCode;
      }
    }
  }

  public static boolean isKeyDown(final int keyCode) {
    // Letter codes are mapped first, so holding 'g' tests the same bit as '5'.
    return (MainCanvas.keyState & keyMask(mapKeyToCode(keyCode))) != 0x0;
  }

  public static void setKeyDown(final int keyCode) {
    MainCanvas.keyState |= keyMask(mapKeyToCode(keyCode));
  }

  public static void setKeyUp(final int keyCode) {
    MainCanvas.keyState &= ~keyMask(mapKeyToCode(keyCode));
  }

  public void drawMarker(final int n, final int n2, final int n3) {
  }

  /**
   * Works only in the play scene. The first call after entering only counts, and from the second
   * call on it opens the first slot still at 0. Slots at 1 or 2 are passed over.
   */
  public void advanceSelection() {
    if (MainCanvas.gameStatus != 7) {
      return;
    }
    ++MainCanvas.menuIndex;
    if (MainCanvas.menuIndex < 2) {
      return;
    }
    for (int i = 0; i < MainCanvas.battleSlots.length; ++i) {
      if (MainCanvas.battleSlots[i] != 2) {
        if (MainCanvas.battleSlots[i] == 0) {
          this.startSlot(i);
          return;
        }
      }
    }
  }

  public void drawBattleMenu(final int x, final int y) {
    final int column = MainCanvas.BATTLE_CELL[0];
    final int row = MainCanvas.BATTLE_CELL[1];
    // The center of the BATTLE_CELL tile: with 16-pixel tiles, column 2 gives x 40.
    int bubbleX = column * MainCanvas.gameData.screen.tileWidth + MainCanvas.gameData.screen.tileWidth / 2;
    int bubbleY = row * MainCanvas.gameData.screen.tileHeight + MainCanvas.gameData.screen.tileHeight / 2;
    final Vector splitText = splitText(this.menuTexts[this.selectedSlot], 10);
    for (int i = 0; i < splitText.size(); ++i) {
      // The hint text is a region of image 161 chosen by selectedSlot through menuRects, placed 43
      // pixels left of and 42 above the bubble point.
      Painter.drawImageRect(161, bubbleX - 40 - 3, bubbleY - 30 - 12, this.menuRects[this.selectedSlot], 20, (byte) 0,
          201);
    }
    ++MainCanvas.menuIndex;
    Painter.drawImage(52, bubbleX - 40 - 13, bubbleY - 30 - 22, 20, (byte) 0, 200);
    // The arrow (anchor 33, BOTTOM | HCENTER) bobs by spinFrame pixels, which cycles 0, 1, 2.
    Painter.drawImage(65, bubbleX, bubbleY + this.spinFrame, 33, (byte) 0, 200);
    ++this.spinFrame;
    if (this.spinFrame > 2) {
      this.spinFrame = 0;
    }
  }

  public void startSlot(final int selectedSlot) {
    // Acts only on a slot still at 0. It records the slot for drawBattleMenu, enters status 25 and
    // marks the slot as showing.
    if (MainCanvas.battleSlots[selectedSlot] == 0) {
      this.selectedSlot = selectedSlot;
      setStatus((byte) 25);
      MainCanvas.battleSlots[selectedSlot] = 1;
      MainCanvas.menuIndex = 0;
    }
  }

  boolean sameCell(final int x1, final int y1, final int x2, final int y2) {
    return x1 == x2 && y1 == y2;
  }

  /**
   * The player handles the key first. A slot that is showing finishes when '5' or fire is pressed
   * with the player's target on BATTLE_CELL, and play resumes. Slot 1 also sets battleFlag and
   * Stage mode 0, slot 2 sets Stage.step 1 and mode 7, and slot 3 raises hasSave.
   */
  public void handleBattleKey(final int key) {
    MainCanvas.gameData.player.handleKey(key);
    if (MainCanvas.battleSlots[0] == 1 && (key == KEY_5 || key == KEY_FIRE) && this.sameCell(MainCanvas.BATTLE_CELL[0],
        MainCanvas.BATTLE_CELL[1], MainCanvas.gameData.player.targetX, MainCanvas.gameData.player.targetY)) {
      MainCanvas.battleSlots[0] = 2;
      setStatus((byte) 7);
    }
    if (MainCanvas.battleSlots[1] == 1 && (key == KEY_5 || key == KEY_FIRE) && this.sameCell(MainCanvas.BATTLE_CELL[0],
        MainCanvas.BATTLE_CELL[1], MainCanvas.gameData.player.targetX, MainCanvas.gameData.player.targetY)) {
      MainCanvas.battleSlots[1] = 2;
      setStatus((byte) 7);
      MainCanvas.battleFlag = true;
      Stage.setMode(0);
    }
    if (MainCanvas.battleSlots[2] == 1 && (key == KEY_5 || key == KEY_FIRE) && this.sameCell(MainCanvas.BATTLE_CELL[0],
        MainCanvas.BATTLE_CELL[1], MainCanvas.gameData.player.targetX, MainCanvas.gameData.player.targetY)) {
      MainCanvas.battleSlots[2] = 2;
      setStatus((byte) 7);
      Stage.step = 1;
      MainCanvas.battleFlag = false;
      Stage.setMode(7);
    }
    if (MainCanvas.battleSlots[3] == 1 && (key == KEY_5 || key == KEY_FIRE) && this.sameCell(MainCanvas.BATTLE_CELL[0],
        MainCanvas.BATTLE_CELL[1], MainCanvas.gameData.player.targetX, MainCanvas.gameData.player.targetY)) {
      MainCanvas.gameData.hasSave = true;
      MainCanvas.battleSlots[3] = 2;
      setStatus((byte) 7);
    }
  }

  public void drawShadowText(final String text, final int x, final int y, final int anchor, final int layer) {
    // The offset copy is queued first on the same layer, so it sits under the main text as a
    // shadow.
    Painter.drawText((byte) 4, text, x + 1, y + 1, anchor, 15596295, layer);
    Painter.drawText((byte) 4, text, x, y, anchor, 16129030, layer);
  }

  /**
   * Record layout: a level byte, the hasSave boolean, then one boolean per unlocked entry, 21
   * bytes for 19 stages. An empty store gets the record added, and after that record 1 is
   * overwritten. Failures are only printed.
   */
  public void saveGame() {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(out);
    try {
      data.writeByte(MainCanvas.gameData.levelIndex);
      data.writeBoolean(MainCanvas.gameData.hasSave);
      for (int i = 0; i < this.unlocked.length; ++i) {
        data.writeBoolean(this.unlocked[i]);
      }
      System.out.println(new StringBuffer().append("存档=============").append(MainCanvas.gameData.levelIndex).toString());
      final byte[] byteArray = out.toByteArray();
      final RecordStore open = RecordStore.openRecordStore("tdsg", true);
      if (open.getNumRecords() == 0) {
        open.addRecord(byteArray, 0, byteArray.length);
      } else {
        open.setRecord(1, byteArray, 0, byteArray.length);
      }
      data.close();
      open.closeRecordStore();
      out.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public boolean hasSaveGame() {
    RecordStore open = null;
    try {
      // Opening without create throws when the store does not exist, which leaves open null and
      // makes the result false. A store that exists but has no record still returns true.
      open = RecordStore.openRecordStore("tdsg", false);
      open.closeRecordStore();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    if (open == null) {
      System.out.println("4982");
      return false;
    }
    return true;
  }

  /**
   * Reads the fields in saveGame's order, so the unlocked array must have the length used when
   * saving. A failure, for example a store without record 1, is printed and leaves the fields read
   * so far updated.
   */
  public void loadGame() {
    System.out.println("1111111111111111111111111111111");
    RecordStore open = null;
    try {
      open = RecordStore.openRecordStore("tdsg", false);
      final ByteArrayInputStream in = new ByteArrayInputStream(open.getRecord(1));
      final DataInputStream data = new DataInputStream(in);
      MainCanvas.gameData.levelIndex = data.readByte();
      MainCanvas.gameData.hasSave = data.readBoolean();
      for (int i = 0; i < this.unlocked.length; ++i) {
        this.unlocked[i] = data.readBoolean();
      }
      System.out.println(new StringBuffer().append("读档=============").append(MainCanvas.gameData.levelIndex).toString());
      System.out.println(new StringBuffer().append("读档11111111111111111")
          .append(this.unlocked[MainCanvas.gameData.levelIndex]).toString());
      in.close();
      open.closeRecordStore();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    if (open == null) {
      System.out.println("4982");
    }
  }
}
