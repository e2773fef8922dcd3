/*
 * Models the battle's moving parts in one class, told apart by kind. The constructor places a
 * walker at the path's entry or gives a tower its range; advance moves each sprite by one frame,
 * and paintSprite queues it through Painter. The cursor, built with the level, turns key presses
 * into a target cell and into building or upgrading towers against level.budget. Shots exist only
 * in a walker's attached list: spawnChild creates them, and walk moves them and applies their
 * damage.
 */
import java.util.Vector;

import javax.microedition.media.Manager;

/**
 * One class for the player's cursor (kind 0), the walkers (kinds 50 to 61), the towers (kinds 20,
 * 21, 23 and 24, in GameLevel.towers) and the shots (kinds 30 to 33) that a tower attaches to the
 * walker it fires at. The cursor's position is a cell; the others' are pixels, a walker's and a
 * tower's the top left of its 16-pixel cell.
 */
public final class Sprite {
  static final byte[] TOWER_KINDS = { 20, 21, 23, 24 };
  /**
   * Indexed like TOWER_KINDS: kind 24 costs 110.
   */
  static final int[] TOWER_COST = { 50, 70, 90, 110 };
  // In cells
  static final int[] TOWER_RANGE = { 3, 4, 6, 5 };
  /**
   * Frames a tower spends in state 10 before it is ready again.
   */
  static final int[] TOWER_COOLDOWN = { 8, 6, 14, 18 };
  static final int UPGRADE_COST = 30;
  // Steps of the directions 1 to 4: up, right, down, left
  static final int[] STEP_X = { 0, 0, 1, 0, -1 };
  static final int[] STEP_Y = { 0, -1, 0, 1, 0 };

  GameLevel level;
  byte kind;
  int posX;
  int posY;
  int hp;
  int maxHp;
  /**
   * Towers: 9 ready, 10 cooling down; a walker is set to 8 when it is killed.
   */
  short state;
  /**
   * Frames since setState; the cursor also uses it to repeat a held key.
   */
  int stateTimer;
  int[] hitbox = { 0, 16, 16, 16 };
  /**
   * For a tower, hitX and hitY hold its cell centre and hitR its range in pixels.
   */
  int hitX;
  int hitY;
  int hitR;
  int range;
  // A tower's upgrades, a walker's animation frame
  int frame;
  byte direction = 2;
  boolean facing = true;
  int speed;
  int damage;
  /**
   * The cursor's target cell, which advance copies into its position.
   */
  int targetX;
  int targetY;
  Vector attached;
  // The cursor's chosen tower, a tower's own: an index into TOWER_KINDS
  int choice;
  /**
   * The move key held down, or 0 when none is held.
   */
  int heldKey;
  int width = 16;
  int height = 16;
  boolean active;
  boolean inDialog;
  boolean flagDz;
  int startHealth;
  int startEnergy;
  int energy;
  int lives;
  int phase;
  int score;
  int units;
  int maxUnits;

  // The player's cursor
  Sprite(final GameLevel level) {
    this.level = level;
  }

  Sprite(final byte kind) {
    this.kind = kind;
    if (kind >= 50) {
      // hp and speed grow with the kind; a speed divides the cell, so a walker meets every cell.
      this.hp = this.maxHp = 10 + (kind - 50) * 4;
      // Example: kind 58 gets hp 42 and speed 1 << 2 = 4.
      this.speed = 1 << (kind - 50) / 4;
      this.attached = new Vector();
      this.enterPath();
    } else if (kind < 30) {
      // choice becomes the kind's index into TOWER_KINDS, which the cost, range and cooldown
      // tables share.
      while (TOWER_KINDS[this.choice] != kind) {
        ++this.choice;
      }
      this.range = TOWER_RANGE[this.choice];
      // Example: a range of 3 cells is 48 pixels.
      this.hitR = this.range * GameScreen.tileWidth;
      // New towers start ready to fire.
      this.state = 9;
    }
  }

  // Enters at the path cell on the map's edge whose arrow leads into the map.
  private void enterPath() {
    for (int column = 0; column < GameScreen.viewSize[0]; ++column) {
      for (int row = 0; row < GameScreen.viewSize[1]; ++row) {
        final byte cell = Stage.cells[column][row];
        // The cell must lie on the outer ring, and its arrow's step must land on the map. When
        // several cells match, the last one in column order wins; with none, the walker stays at
        // (0, 0) heading right.
        if (cell >= 1 && cell <= 4 && !onMap(column, row, 1) && onMap(column + STEP_X[cell], row + STEP_Y[cell], 0)) {
          this.posX = column * GameScreen.tileWidth;
          this.posY = row * GameScreen.tileHeight;
          this.direction = cell;
        }
      }
    }
  }

  // Whether the cell lies on the map, less a border of the given width.
  private static boolean onMap(final int column, final int row, final int border) {
    return column >= border && row >= border && column < GameScreen.viewSize[0] - border
        && row < GameScreen.viewSize[1] - border;
  }

  void setLevel(final int level) {
    this.targetX = this.posX = 10;
    this.targetY = this.posY = 7;
    this.hp = this.maxHp = 20;
    this.heldKey = 0;
  }

  void setState(final short state) {
    this.state = state;
    this.stateTimer = 0;
  }

  void setDirection(final byte direction) {
    this.direction = direction;
    // Only left (4) faces backwards; up and down keep facing true.
    this.facing = direction != 4;
  }

  /**
   * Moves one frame: a walker along the path with its shots, a tower through its cooldown, the
   * cursor to its cell, repeating a held move key.
   */
  void advance() {
    if (this.kind >= 50) {
      this.walk();
    } else if (this.kind >= 20) {
      // Example: kind 20 returns to state 9 on its eighth frame in state 10.
      if (this.state == 10 && ++this.stateTimer >= TOWER_COOLDOWN[this.choice]) {
        this.setState((short) 9);
      }
    } else {
      this.posX = this.targetX;
      this.posY = this.targetY;
      // The first repeat comes five frames after the press, and the next ones every five frames.
      if (this.heldKey != 0 && ++this.stateTimer > 4) {
        this.stateTimer = 0;
        this.move(this.heldKey);
      }
    }
  }

  private void walk() {
    // Each shot flies to the walker's centre and takes its damage on arrival; the killing one pays.
    for (int i = this.attached.size() - 1; i >= 0; --i) {
      // The loop runs from the end, so removing an arrived shot does not shift the indices still
      // to be visited.
      final Sprite shot = (Sprite) this.attached.elementAt(i);
      final int dx = this.posX + 8 - shot.posX;
      final int dy = this.posY + 8 - shot.posY;
      // A shot within its speed of the centre on both axes counts as arrived, so a fast shot
      // cannot jump past it.
      if (Math.abs(dx) <= shot.speed && Math.abs(dy) <= shot.speed) {
        this.attached.removeElementAt(i);
        // hp > 0 stops shots that land after the kill from paying again; the reward is kind - 45,
        // which is 7 for kind 52.
        if (this.hp > 0 && (this.hp -= shot.damage) <= 0) {
          this.setState((short) 8);
          GameLevel.instance.budget += this.kind - 45;
        }
      } else {
        // Each axis moves at most speed pixels, so a shot travels diagonally until one axis lines
        // up.
        shot.posX += Math.max(-shot.speed, Math.min(dx, shot.speed));
        shot.posY += Math.max(-shot.speed, Math.min(dy, shot.speed));
      }
    }
    // A killed walker stays where it is while its remaining shots keep flying.
    if (this.hp <= 0) {
      return;
    }
    // On a path cell the walker takes its arrow; off the map it keeps going.
    final int column = this.posX / GameScreen.tileWidth;
    final int row = this.posY / GameScreen.tileHeight;
    // Direction changes happen only at a cell's top-left corner; speeds of 1, 2 and 4 all reach
    // that corner exactly.
    if (this.posX % GameScreen.tileWidth == 0 && this.posY % GameScreen.tileHeight == 0
        && onMap(column, row, 0)) {
      final byte cell = Stage.cells[column][row];
      if (cell >= 1 && cell <= 4) {
        this.setDirection(cell);
      }
    }
    this.posX += STEP_X[this.direction] * this.speed;
    this.posY += STEP_Y[this.direction] * this.speed;
    ++this.frame;
  }

  void paintSprite() {
    if (this.kind >= 50) {
      if (this.hp > 0) {
        // Walker images are kind + 60 and shot images kind + 92; anchor 3 centres a shot on its
        // position.
        Painter.drawImage(this.kind + 60, this.posX, this.posY, 20, (byte) 0, 20);
      }
      for (int i = 0; i < this.attached.size(); ++i) {
        final Sprite shot = (Sprite) this.attached.elementAt(i);
        Painter.drawImage(shot.kind + 92, shot.posX, shot.posY, 3, (byte) 0, 30);
      }
    } else if (this.kind >= 20) {
      // Tower images run from 104 by choice; once a tower has upgrades, their number is drawn
      // above it.
      Painter.drawImage(104 + this.choice, this.posX, this.posY, 20, (byte) 0, 10);
      if (this.frame > 0) {
        Painter.drawText((byte) 4, String.valueOf(this.frame), this.posX + 8, this.posY, 17, 16777215, 11);
      }
    } else {
      // Converts the cursor's cell to pixels; the outline is one pixel smaller so it stays inside
      // the cell.
      Painter.drawRect((byte) 1, this.posX * GameScreen.tileWidth, this.posY * GameScreen.tileHeight,
          GameScreen.tileWidth - 1, GameScreen.tileHeight - 1, false, 20, 16776960, 40);
    }
  }

  /**
   * The battle's keys: the left soft key pauses, 1 to 4 choose the tower (2 and 4 also move), 5 or
   * fire builds or upgrades, and 2, 4, 6, 8 or the arrows move the cursor one cell.
   */
  void handleKey(final int key) {
    switch (key) {
      case MainCanvas.KEY_SOFT_LEFT: {
        MainCanvas.setStatus((byte) 3);
        return;
      }
      case MainCanvas.KEY_1:
      case MainCanvas.KEY_3: {
        this.choice = key - MainCanvas.KEY_1;
        return;
      }
      case MainCanvas.KEY_2:
      case MainCanvas.KEY_4: {
        this.choice = key - MainCanvas.KEY_1;
        break;
      }
      case MainCanvas.KEY_5:
      case MainCanvas.KEY_FIRE: {
        this.build();
        return;
      }
    }
    // Every key not handled above, including 2 and 4 after they set the choice, becomes the held
    // key and moves the cursor once at once.
    this.heldKey = key;
    this.stateTimer = 0;
    this.move(key);
  }

  void onKeyRelease(final int key) {
    if (key == this.heldKey) {
      this.heldKey = 0;
    }
  }

  private void move(final int key) {
    switch (key) {
      case MainCanvas.KEY_UP:
      case MainCanvas.KEY_2: {
        // All four moves are clamped to the columns and rows of viewSize.
        this.targetY = Math.max(this.targetY - 1, 0);
        break;
      }
      case MainCanvas.KEY_DOWN:
      case MainCanvas.KEY_8: {
        this.targetY = Math.min(this.targetY + 1, GameScreen.viewSize[1] - 1);
        break;
      }
      case MainCanvas.KEY_LEFT:
      case MainCanvas.KEY_4: {
        this.targetX = Math.max(this.targetX - 1, 0);
        break;
      }
      case MainCanvas.KEY_RIGHT:
      case MainCanvas.KEY_6: {
        this.targetX = Math.min(this.targetX + 1, GameScreen.viewSize[0] - 1);
        break;
      }
    }
  }

  // Upgrades the tower under the cursor, or builds the chosen one on free ground, if the budget covers it.
  private void build() {
    // findTowerAt decides between upgrading and building; an upgrade only raises the tower's
    // frame.
    final int index = this.level.findTowerAt(this.targetX, this.targetY);
    if (index >= 0) {
      if (this.level.budget >= UPGRADE_COST) {
        this.level.budget -= UPGRADE_COST;
        ++((Sprite) this.level.towers.elementAt(index)).frame;
      }
    } else if (Stage.cells[this.targetX][this.targetY] == 0 && this.level.budget >= TOWER_COST[this.choice]) {
      this.level.budget -= TOWER_COST[this.choice];
      final Sprite tower = new Sprite(TOWER_KINDS[this.choice]);
      tower.posX = this.targetX * GameScreen.tileWidth;
      tower.posY = this.targetY * GameScreen.tileHeight;
      // The cell's centre, from which hitR is measured.
      tower.hitX = tower.posX + GameScreen.tileWidth / 2;
      tower.hitY = tower.posY + GameScreen.tileHeight / 2;
      this.level.towers.addElement(tower);
    }
  }

  /**
   * Attaches a shot of the given type at (x, y), flying at speed straight to this walker; it takes
   * power for each grade of the tower, plus one.
   */
  void spawnChild(final int x, final int y, final int type, final byte direction, final int speed, final int size,
      final int power, final int grade, final int unused) {
    final Sprite shot = new Sprite((byte) (30 + type));
    shot.posX = x;
    shot.posY = y;
    shot.speed = speed;
    // Example: power 3 from a tower upgraded once deals 6.
    shot.damage = power * (grade + 1);
    this.attached.addElement(shot);
  }

  void playSound(final int sound, final int shift) {
    if (MainCanvas.musicEnabled) {
      try {
        // A 100 ms tone at volume 50, sound + shift semitones above note 60, played only while
        // MainCanvas.musicEnabled is set.
        Manager.playTone(60 + sound + shift, 100, 50);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }
}
