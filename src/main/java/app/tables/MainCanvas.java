/*
 * Runs the game as one canvas whose static byte state decides what update, paint and handleEvent
 * do, while setState does the entry work for each state, such as loading maps, building text
 * screens or reading cutscene files. Start-up goes from init through the stepped resource load of
 * state 0 to the intro story, the title menu, the world map and the stage load. Play then runs in
 * state 6, with the pause menu, scripted sequences, cutscenes, an unlock display and the credits
 * as side states. Sprites live in several Node lists that loadMap rebuilds: drawSprites paints
 * overlayLayer, and the other lists are updated, collided and cleared of sprites whose flag 5 is
 * set. Progress (stage, health level, unlocked slot mask, substage) is kept in statics and in the
 * first four bytes of record 1 of the "mk3" RecordStore, written by saveProgress and read back by
 * loadSaveRecord and hasSave.
 */
package app.tables;

import com.pellevel.actiongame.Camera;
import com.pellevel.actiongame.Drawable;
import com.pellevel.actiongame.GameData;
import com.pellevel.actiongame.GameScreen;
import com.pellevel.actiongame.ImageLoader;
import com.pellevel.actiongame.LevelData;
import com.pellevel.actiongame.Sprite;
import com.pellevel.actiongame.Node;
import com.pellevel.actiongame.SpriteSheet;
import com.pellevel.actiongame.TileMap;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class MainCanvas
  extends GameScreen
{
  /**
   * Recoloured copy of the "/res/ActorData_MK.dat" actor set, built by loadAssets when the stage
   * is 5 or 6, with every image loaded through palette 0.
   */
  public static LevelData sharedActorData;
  /**
   * Actors that loadCart builds for an intro cart (mode 1), one slot per event row; the slot stays
   * null for rows whose kind is 200 or more.
   */
  public Sprite[] actors;
  /**
   * Per stage, the substage at which setState(1) turns on scripted mode if that stage's
   * collectedMask bit is clear; for stage 2 that is substage 6.
   */
  public static final int[] levelSegmentCounts = new int[] { 5, 5, 6, 5, 6, 6, 0 };
  /**
   * Caption rows {after tick, before tick, corner, dialogLines index}, filled from
   * stageTriggerTables by loadStage or from a cart file by loadCart, and read by drawSubtitles.
   */
  public int[][] triggers;
  /**
   * One int row per cart event; element 0 is the event kind, and from the actorFrames start index
   * on, groups of four {duration, moveX, moveY, animation} drive an actor.
   */
  public int[][] eventData;
  /**
   * Camera script from a cart: the first two ints are the start position, then groups of four
   * {move-after tick, advance-after tick, target x, target y}, consumed from index 2 on by
   * timeIndex.
   */
  public int[] timeStamps;
  public static final int[][][] stageTriggerTables = { { { 40, 70, 0, 12 }, { 10, 40, 2, 11 }, { 10, 40, 3, 62 } }, { { 10, 40, 0, 17 }, { 10, 40, 1, 49 } }, { { 10, 40, 0, 31 } }, { { 45, 75, 0, 37 }, { 45, 75, 1, 56 }, { 15, 45, 2, 36 }, { 15, 45, 3, 61 }, { 75, 105, 2, 38 }, { 75, 105, 3, 57 } }, { { 45, 75, 0, 40 }, { 15, 45, 2, 39 }, { 15, 45, 3, 58 } }, { { 10, 40, 0, 63 }, { 10, 40, 1, 64 } } };
  /**
   * Tick counts after which updateScript ends the scripted sequence with the same index.
   */
  public static final int[] stageTimeLimits = { 90, 60, 60, 125, 95, 40 };
  /**
   * Seven x,y pairs of world-map markers; stage i reads indexes 2i and 2i+1, and drawLoading and
   * drawWorldMap draw finished stages 2 pixels further right and down.
   */
  public static final int[] hudPositions = { 19, 101, 94, 138, 41, 131, 57, 90, 127, 82, 115, 39, 115, 39 };
  /**
   * Four title-screen particles, each {x, y, x step, y step, frame 0..9}.
   */
  public int[][] particles;
  public static Fighter player;
  public static LevelData[] actorDefs;
  public static boolean enabled = true;
  public static boolean levelDone;
  public static boolean paused;
  public Camera camera;
  public MenuWidget menuWidget;
  /**
   * One bit per stage (1 << stage). While a stage's bit is set, spawnSprite drops its bosses and
   * its scripted enemies, and setState(1) does not enter scripted mode.
   */
  public static int collectedMask;
  /**
   * Fill amount for drawProgressBar, measured against barMax; the fill is drawn only while this is
   * above 0.
   */
  public static int barValue = 0;
  /**
   * Set from Fighter.sumFrenzyHealth when a scripted segment loads.
   */
  public static int barMax = 0;
  /**
   * Last tick of the shake that is running; startShake ignores new requests until tickCount passes
   * it.
   */
  public static int shakeEndTick;
  public static int shakeRow;
  /**
   * Offset that updateShake last read from GameTables.shakeOffsets and that play passes to
   * camera.moveTo each tick; the values stay in place after a shake run ends.
   */
  public static int shakeX;
  public static int shakeY;
  /**
   * Ticks since the current stage, cutscene or scripted sequence began; loadStage and
   * startCutscene reset it, and update advances it only while not paused.
   */
  public static int stageTime;
  public int mapId;
  /**
   * Per event, the index into eventData of the next four-int step; it starts at 3 for intro carts
   * and at 4 for in-game carts, and moves on by 4 after each step.
   */
  public int[] actorFrames;
  /**
   * Number of camera keyframes in timeStamps already passed.
   */
  public int timeIndex;
  /**
   * Tick at which the current cutscene or scripted sequence ends, read from the cart or from
   * stageTimeLimits.
   */
  public int timeLimit;
  public static int stage;
  public static int substage;
  /**
   * Credits scroll offset in pixels, one per tick; at 650 update returns to the title menu.
   */
  public int creditsTimer;
  /**
   * Global frame counter, advanced once per unpaused update; it drives blinking, shake timing and
   * particle motion.
   */
  public static int tickCount;
  /**
   * Current screen state; setState shows what each value loads, and update and paint show what
   * each value does every frame.
   */
  public static byte state;
  public static int seenHelpMask;
  /**
   * Current step of loadAll, 0 to 14, which drawLoadingBar turns into a bar width.
   */
  public static int loadStep;
  /**
   * How far the left title-menu side image is pushed out; a menu move sets it to 6 and
   * updateParticles counts it down (kickAnim does the same for the right image).
   */
  public int punchAnim;
  public int kickAnim;
  /**
   * Title menu cursor, 0 to 4, wrapped in handleEvent.
   */
  public static int menuSelection;
  /**
   * Page that drawTextPage shows on the help and about screens, kept between 0 and
   * textScreen.lastPageIndex().
   */
  public static int menuIndex;
  /**
   * Ticks left of the unlock display in state 14, counted down by update while paused.
   */
  public static int unlockCountdown = 0;
  /**
   * 1-based number of the slot a pickup just unlocked; drawSlotsSelected blinks it.
   */
  public static int selectedSlot;
  /**
   * Time reference for slot animations: the animation step is 15 - fadeEnd + tickCount, so setting
   * fadeEnd to tickCount + 15 starts the step at 0. Integer.MAX_VALUE keeps paint from drawing the
   * slot ring.
   */
  public static int fadeEnd;
  public Image[] coImages;
  public Image[] hudImages;
  public Image[] uiImages;
  public static final String[] codes = { "24188", "8802616", "4444" };
  /**
   * Action number for each column of slotTable; keyToAction returns slotIndexTable[j] for the
   * first column j whose entry in either row equals the key code.
   */
  public static final int[] slotIndexTable = { 2, 3, 0, 1, 4, 5, 6, 7, 8, 7, 9, 10 };
  /**
   * Two rows of key codes sharing the same columns. Row 0 is scanned before row 1, so a key code
   * of 0 matches column 4 of row 0 and maps to action 4, and 35, found first in column 7, maps to
   * action 7.
   */
  public static final int[][] slotTable = { { -1, -2, -3, -4, 0, 0, -5, 0, 0, 0, 0, 0 }, { 50, 56, 52, 54, 49, 51, 53, 35, -7, 35, -6, 42 } };
  /**
   * Pickups that checkPickups tests against the player; each one is also in overlayLayer so that
   * it is drawn.
   */
  public static Node pickups;
  /**
   * Map objects of type 200 and above, painted before the camera layer with the origin shifted by
   * an eighth of the camera position.
   */
  public Node backSprites;
  /**
   * Map objects of type 199, painted after backSprites with a further shift of a quarter of the
   * camera position.
   */
  public Node frontSprites;
  TileMap tileMap;
  public ScrollingText storyScreen;
  public TextWrapper textScreen;
  
  /**
   * Starts over from stage 0. resetProgress writes a record of stage 0, level 4, mask 1 and
   * substage 0, and loadSaveRecord reads it back. If the store did not exist, so that the write
   * failed, loadSaveRecord creates it with the same defaults. The world map then opens for stage
   * 0.
   */
  public final void startNewGame()
  {
    resetProgress();
    player.setKind(0);
    player.setState(0, 1, 0);
    loadSaveRecord();
    substage = 0;
    seenHelpMask = 0;
    collectedMask = 0;
    setState((byte)8, stage);
  }
  
  /**
   * Returns 999 for a key found in neither row, a value that no handler checks for. Example: code
   * 52 sits in column 2 of row 1, so it maps to slotIndexTable[2] = 0, which moves the title
   * cursor up.
   */
  public final int keyToAction(int keyCode)
  {
    for (int i = 0; i < slotTable.length; i++) {
      for (int j = 0; j < slotTable[i].length; j++) {
        if (keyCode == slotTable[i][j]) {
          return slotIndexTable[j];
        }
      }
    }
    return 999;
  }
  
  /**
   * Adds a type-40 pickup at x,y straight into pickups and overlayLayer, without the check
   * spawnSprite makes for slots that are already unlocked.
   */
  public static final void dropPickup(int x, int y)
  {
    ActionSprite sprite = null;
    sprite = new ActionSprite(40, x, y, 80, 22, 14);
    pickups.add(sprite);
    overlayLayer.add(sprite);
  }
  
  public static final void startShake(int index)
  {
    if (shakeEndTick < tickCount)
    {
      shakeRow = index;
      // shakeOffsets rows are x,y pairs replayed by updateShake from first to last as
      // the countdown reaches 0. A row of 8 values sets shakeEndTick to tickCount + 3, then reads
      // indexes 0, 2, 4 and 6. A new target is ignored until the previous run ends.
      shakeEndTick = (tickCount + GameTables.shakeOffsets[index].length / 2 - 1);
    }
  }
  
  /**
   * Stores the new state before running its entry work, so nested calls see the new value (state 0
   * ends by entering 11). previous is used only by state 2, to decide whether to reload the title
   * map.
   */
  public final void setState(byte newState, int arg)
  {
    byte previous = state;
    state = newState;
    switch (newState)
    {
    // Forces one frame of the loading bar before loadAll holds the thread for all 15 steps.
    case 0: 
      repaint();
      serviceRepaints();
      loadAll();
      setState((byte)11, 0);
      break;
    case 1: 
      repaint();
      serviceRepaints();
      
      Fighter.scripted = false;
      // A stage's last segment is scripted until its collectedMask bit is set. For stage 0,
      // substage 5 with bit 0 clear sets Fighter.scripted before loadMap runs, so spawnSprite
      // already sees it.
      if ((substage == levelSegmentCounts[stage]) && ((collectedMask & 1 << stage) == 0)) {
        Fighter.scripted = true;
      }
      loadMap(substage, arg);
      if (Fighter.scripted) {
        // Summed after loadMap, because the scripted enemies exist only once the map's spawn list
        // has run.
        barMax = Fighter.sumFrenzyHealth();
      }
      break;
    case 2: 
      fadeEnd = Integer.MAX_VALUE;
      // Coming back from help (4) or about (5) keeps the title backdrop already loaded; otherwise
      // "/res/c-1.map" is loaded in cutscene mode, with no player and no spawns.
      if ((previous != 4) && (previous != 5)) {
        loadMap(-1, 100);
      }
      particles = new int[4][];
      // Option 0 loads the saved record and opens the world map, so with no save the cursor starts
      // on option 1; a nonzero arg puts the cursor back on the option the player came from.
      if ((!hasSave()) && (arg == 0)) {
        menuSelection = 1;
      } else {
        menuSelection = arg;
      }
      for (int i = 0; i < 4; i++) {
        initParticle(i);
      }
      break;
    case 3: 
      break;
    case 4: 
      menuIndex = 0;
      // Paged help text, drawn left-aligned by drawTextPage; handleEvent moves menuIndex across
      // its pages.
      textScreen = new TextWrapper("[游戏说明]~“真悟空传3”是一款动作游戏。上集中悟空又恢复了部分记忆。本集悟空最终见到了黑暗大圣,结果如何呢 ? ...~~[操作说明]~移动：左键/键4，右键/键6；~跳跃：键1/2/3；~攻击：键5/确认键；~变身：键#后1至6键；~暂停：右软键。", 166, 183, 3, GameFont.font, 0);
      
      break;
    case 5: 
      menuIndex = 0;
      // About text with the "AppBuildNO" application property appended, drawn centred one page at
      // a time.
      textScreen = new TextWrapper(new StringBuffer().append("[关于]~(C)样例工作室2006~版本：1.0.0~BuildNO: ").append(MK3Midlet.instance.getAppProperty("AppBuildNO")).append("~语言：简体中文~详情：www.studio.example~客服信息：~发送邮件至：~ cs@studio.example~或致电010-00000000").append("~~").append("制作群~~制作人~成员A~~执行制作人~成员B~成员C~~程序设计~成员D~~游戏设计~成员E~成员F~~美术设计~成员G~~测试经理~成员H~~测试~成员I~成员J~").toString(), 166, 183, 3, GameFont.font, 0);
      
      break;
    case 6: 
      break;
    case 7: 
      break;
    case 8: 
      // Saves on every world-map entry, then centres the map widget image on the 176-pixel-wide
      // screen.
      saveProgress();
      menuWidget = new MenuWidget(hudImages[0], (176 - hudImages[0].getWidth()) / 2, 0, hudImages[0].getWidth(), hudImages[0].getHeight(), 12, 720);
      break;
    case 10: 
      // Mode 0 reads "/res/inc" + arg + ".cart" and keeps the current map and sprites.
      startCutscene(0, arg);
      break;
    case 11: 
      // Intro: loads cutscene map c0 and "/res/c" + arg + ".cart", then lays the scrolling story
      // text over them.
      startCutscene(1, arg);
      storyScreen = new ScrollingText("真悟空传的故事即将终结......~孙悟空被黑暗势力囚禁在地牢中长达五百年，黑暗势力趁虚而入控制了天界；悟空的老师冒险将已经失去记忆的悟空从地牢救出，试图拯救天界，而黑暗势力在这五百年里也已经发展得颇具规模，意图将悟空消灭。在漫长的战斗中，悟空逐渐恢复了记忆，却始终未能见到黑暗势力幕后的黑手——暗黑大圣。这次，悟空毅然决定勇闯黑暗城，找到暗黑大圣并彻底摧毁他和他的黑暗大军，然而事情却并非想像中的那样简单......", 5, 0, 166, 100, 3, GameFont.font, 0);
      
      storyScreen.setFade(true);
      storyScreen.setFadeRange(0, 221);
      break;
    case 12: 
      // arg selects a row of stageTriggerTables and stageTimeLimits; updateScript ends the
      // sequence once the limit passes.
      loadStage(arg);
      break;
    case 13: 
      creditsTimer = 0;
      textScreen = new TextWrapper("制作群~~制作人~成员A~~执行制作人~成员B~成员C~~程序设计~成员D~~游戏设计~成员E~成员F~~美术设计~成员G~~测试经理~成员H~~测试~成员I~成员J~", 166, 183, 3, GameFont.font, 0);
      
      // Flags every world sprite for removal, so the credits scroll over the bare map.
      removeWorldSprites();
      break;
    case 14: 
      // Freezes play. While paused, update only counts unlockCountdown down from 30 and lowers
      // fadeEnd each frame, so the slot animation step starts at 0 and grows by one per frame.
      paused = true;
      unlockCountdown = 30;
      fadeEnd = (tickCount + 15);
    }
  }
  
  /**
   * Sorts a spawn by type range: below 7 is an enemy in worldLayer, 7 to 19 a Boss, 20 to 39 a
   * sprite in hudLayer, 40 to 59 a pickup, and 60 and above a frenzied world sprite. Every sprite
   * created here also goes into overlayLayer for drawing. It returns null and adds nothing when
   * the stage's collectedMask bit is set for scripted enemies or bosses, or when a slot pickup's
   * slot is already unlocked.
   */
  public static final ActionSprite spawnSprite(int type, int x, int y, int speed, int startAction, int paramSet)
  {
    ActionSprite sprite = null;
    if (type < 7)
    {
      if ((Fighter.scripted) && ((collectedMask & 1 << stage) != 0)) {
        return null;
      }
      sprite = new ActionSprite(type, x, y, 81, startAction, paramSet);
      // In scripted segments, enemies become frenzied except those of kind 1, 3 or 5.
      if ((Fighter.scripted) && (sprite.kind != 1) && (sprite.kind != 3) && (sprite.kind != 5)) {
        sprite.frenzied = true;
      }
      worldLayer.add(sprite);
    }
    else if (type < 20)
    {
      if ((collectedMask & 1 << stage) != 0) {
        return null;
      }
      sprite = new Boss(type, x, y, 81, startAction, paramSet);
      worldLayer.add(sprite);
      sprite.frenzied = true;
    }
    else if (type < 40)
    {
      sprite = new ActionSprite(type, x, y, speed, startAction, paramSet);
      hudLayer.add(sprite);
    }
    else if (type < 60)
    {
      sprite = new ActionSprite(type, x, y, speed, startAction, paramSet);
      // A pickup with animIndex 4 or more unlocks slot animIndex - 3, so animIndex 4 checks bit 1;
      // checkPickups uses the same mapping.
      if ((sprite.animIndex >= 4) && ((Fighter.unlockedMask & 1 << sprite.animIndex - 4 + 1) != 0)) {
        return null;
      }
      pickups.add(sprite);
    }
    else
    {
      sprite = new ActionSprite(type, x, y, speed, startAction, paramSet);
      worldLayer.add(sprite);
      sprite.frenzied = true;
    }
    overlayLayer.add(sprite);
    return sprite;
  }
  
  /**
   * Tests the player's bounding box (bounds offset by position) against each pickup's box. A hit
   * flags the pickup for removal, which removeDeadSprites carries out later in the same play tick,
   * and applies its effect: animIndex 0, 1 and 2 heal 5, 10 and 60 percent, 3 gives a level, and
   * higher values unlock a slot.
   */
  public final void checkPickups()
  {
    Sprite collectible = null;
    int size = pickups.size();
    for (int i = 0; i < size; i++)
    {
      collectible = (Sprite)pickups.get(i);
      if (GameScreen.overlaps(player.getX() + player.bounds[0], player.getY() + player.bounds[1], player.bounds[2], player.bounds[3], collectible.getX() + collectible.bounds[0], collectible.getY() + collectible.bounds[1], collectible.bounds[2], collectible.bounds[3])) {
        collectible.setFlag(5, 1);
        switch (collectible.animIndex)
        {
        case 0: 
          player.healPercent(5);
          break;
        case 1: 
          player.healPercent(10);
          break;
        case 2: 
          player.healPercent(60);
          break;
        case 3: 
          player.levelUp();
          break;
        default: 
          Fighter.unlockedMask |= 1 << collectible.animIndex - 4 + 1;
          selectedSlot = (collectible.animIndex - 4 + 1);
          // The first slot (animIndex 4) stops a player in state 1 and starts scripted sequence 5;
          // every other slot opens the state 14 unlock display.
          if (collectible.animIndex == 4)
          {
            if (player.state == 1) {
              player.setState(0, player.facing, 0);
            }
            setState((byte)12, 5);
          }
          else
          {
            setState((byte)14, 0);
          }
          break;
        }
      }
    }
  }
  
  /**
   * Bits 1 to 6 of unlockedMask map to slot indexes 0 to 5; locked slots get the inactive icon.
   */
  public final void drawSlots(Graphics graphics)
  {
    for (int i = 1; i < 7; i++) {
      if ((Fighter.unlockedMask & 1 << i) != 0) {
        drawSlot(graphics, i - 1, true);
      } else {
        drawSlot(graphics, i - 1, false);
      }
    }
  }
  
  /**
   * Draws an outline and a dark interior at the bottom of the screen, then four one-pixel rows of
   * fill that grow leftward from x 158, with width = barValue * 140 / barMax. Example: barValue 30
   * with barMax 120 gives width 35, so the fill spans x 123 to 158.
   */
  public final void drawProgressBar(Graphics graphics)
  {
    graphics.setClip(0, 0, 176, 208);
    
    graphics.setColor(16777215);
    graphics.drawRect(16, 184, 144, 8);
    graphics.setColor(0);
    graphics.fillRect(17, 185, 143, 7);
    if (barValue > 0)
    {
      int width = barValue * 140 / barMax;
      int y = 158;
      int barLeft = y - width;
      graphics.setColor(16773376);
      graphics.drawLine(barLeft, 186, 158, 186);
      graphics.setColor(16637453);
      graphics.drawLine(barLeft, 187, 158, 187);
      graphics.drawLine(barLeft, 188, 158, 188);
      graphics.setColor(12559634);
      graphics.drawLine(barLeft, 189, 158, 189);
    }
  }
  
  /**
   * Uses the same animation step as drawSlot: hidden for steps 0 to 7, blinking on bit 1 of the
   * step from 8 to 23, then steady.
   */
  public final void drawSelector(Graphics graphics)
  {
    boolean visible = false;
    int ticks = 15 - fadeEnd + tickCount;
    if (ticks < 8) {
      visible = false;
    } else if (ticks < 24) {
      visible = (ticks >> 1 & 0x1) == 1;
    } else {
      visible = true;
    }
    drawSlot(graphics, selectedSlot - 1, visible);
  }
  
  /**
   * A black copy one pixel to the right sits under the coloured text.
   */
  public static final void drawShadowed(Graphics graphics, String text, int x, int y, int color, int anchor)
  {
    graphics.setColor(0);
    graphics.drawString(text, x + 1, y, anchor);
    graphics.setColor(color);
    graphics.drawString(text, x, y, anchor);
  }
  
  public final void drawCredits(Graphics graphics)
  {
    int cameraX = camera.getX();
    int cameraY = camera.getY();
    graphics.translate(cameraX, cameraY);
    graphics.setColor(0);
    graphics.setClip(0, 20, 176, 100);
    for (int i = 0; i < textScreen.lines.length; i++) {
      graphics.drawString(textScreen.lines[i], 88, 150 - creditsTimer + i * 20, Graphics.TOP | Graphics.HCENTER);
    }
    graphics.translate(-cameraX, -cameraY);
  }
  
  /**
   * Draws the frame images, the health cells and, in scripted segments, the progress bar, with the
   * same camera offset and restore as drawCredits.
   */
  public final void drawHud(Graphics graphics)
  {
    int cameraX = camera.getX();
    int cameraY = camera.getY();
    graphics.translate(cameraX, cameraY);
    graphics.setClip(0, 0, 176, 208);
    graphics.drawImage(uiImages[1], 4, 5, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(uiImages[0], 10, 6, Graphics.TOP | Graphics.LEFT);
    drawHealthBar(graphics);
    if (Fighter.scripted) {
      drawProgressBar(graphics);
    }
    graphics.translate(-cameraX, -cameraY);
  }
  
  /**
   * Health is split into Fighter.level cells of maxHealth / level points each, 16 pixels apart,
   * and a cell fills its 12 pixels at 24 points. The healthFast fill is capped at 12 and drawn in
   * a colour; the healthSlow part is an image clipped to its own width and drawn over it. Example:
   * level 4, maxHealth 96 and healthFast 30 fill cell 0 (30 * 12 / 24 = 15, capped to 12) and 3
   * pixels of cell 1.
   */
  public final void drawHealthBar(Graphics graphics)
  {
    for (int i = 0; i < Fighter.level; i++) {
      graphics.drawImage(uiImages[2], 32 + i * 16, 8, Graphics.TOP | Graphics.LEFT);
    }
    for (int i = 0; i < Fighter.level; i++)
    {
      if (Fighter.healthFast > i * Fighter.maxHealth / Fighter.level)
      {
        int width = (Fighter.healthFast - i * Fighter.maxHealth / Fighter.level) * 12 / 24;
        if (width > 12) {
          width = 12;
        }
        graphics.setClip(34 + i * 16, 10, width, 6);
        graphics.setColor(40598);
        graphics.fillRect(34 + i * 16, 10, width, 6);
      }
      if (Fighter.healthSlow > i * Fighter.maxHealth / Fighter.level)
      {
        int width = (Fighter.healthSlow - i * Fighter.maxHealth / Fighter.level) * 12 / 24;
        graphics.setClip(34 + i * 16, 10, width, 6);
        graphics.drawImage(uiImages[5], 34 + i * 16, 10, Graphics.TOP | Graphics.LEFT);
      }
    }
  }
  
  /**
   * Letterbox bars grow 5 pixels per tick up to 50, so stageTime 4 gives bars 20 pixels tall at
   * top and bottom. A caption is drawn in its corner while its trigger window strictly contains
   * stageTime.
   */
  public final void drawSubtitles(Graphics graphics)
  {
    int cameraX = camera.getX();
    int cameraY = camera.getY();
    graphics.translate(cameraX, cameraY);
    graphics.setClip(0, 0, 176, 208);
    graphics.setColor(0);
    int height = 5 * stageTime;
    if (height >= 50) {
      height = 50;
    }
    int screenW = 176;
    graphics.fillRect(0, 0, screenW, height);
    graphics.fillRect(0, 208 - height, screenW, height);
    for (int i = 0; i < triggers.length; i++) {
      if ((stageTime > triggers[i][0]) && (stageTime < triggers[i][1])) {
        drawCaption(graphics, triggers[i][2], GameTables.dialogLines[triggers[i][3]]);
      }
    }
    graphics.translate(-cameraX, -cameraY);
  }
  
  /**
   * Corners 0 and 1 are top lines at y 5 and 25, and corners 2 and 3 are bottom-anchored at y 178
   * and 198; any other value draws nothing.
   */
  public final void drawCaption(Graphics graphics, int corner, String text)
  {
    graphics.setClip(0, 0, 176, 208);
    graphics.setColor(16777215);
    if (corner == 0) {
      graphics.drawString(text, 5, 5, Graphics.TOP | Graphics.LEFT);
    } else if (corner == 1) {
      graphics.drawString(text, 5, 25, Graphics.TOP | Graphics.LEFT);
    } else if (corner == 2) {
      graphics.drawString(text, 5, 178, Graphics.BOTTOM | Graphics.LEFT);
    } else if (corner == 3) {
      graphics.drawString(text, 5, 198, Graphics.BOTTOM | Graphics.LEFT);
    }
  }
  
  /**
   * Stages before the current one get the finished marker, and the current stage's marker switches
   * between hudImages[1] and hudImages[2] with the parity of tickCount.
   */
  public final void drawLoading(Graphics graphics)
  {
    graphics.setColor(5839616);
    graphics.setFont(GameFont.font);
    graphics.drawImage(hudImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
    for (int i = 0; i < stage; i++) {
      graphics.drawImage(hudImages[3], hudPositions[(i << 1)] + 2, hudPositions[((i << 1) + 1)] + 2, Graphics.TOP | Graphics.LEFT);
    }
    graphics.drawImage(hudImages[(tickCount % 2 + 1)], hudPositions[(stage << 1)], hudPositions[((stage << 1) + 1)], Graphics.TOP | Graphics.LEFT);
    graphics.setColor(0);
    graphics.drawString("载入中...", 88, 178, Graphics.BOTTOM | Graphics.HCENTER);
  }
  
  /**
   * The fill width is 169 * loadStep / 14, so step 7 draws 84 pixels, in three colour bands.
   */
  public final void drawLoadingBar(Graphics graphics)
  {
    graphics.setColor(16777215);
    graphics.fillRect(0, 0, 176, 208);
    graphics.setColor(0);
    graphics.drawString("载入中...", 88, 130, Graphics.BOTTOM | Graphics.HCENTER);
    graphics.setColor(10461087);
    graphics.drawRect(2, 132, 172, 10);
    graphics.setColor(14803425);
    graphics.fillRect(4, 134, 169, 7);
    graphics.setColor(7711487);
    graphics.fillRect(4, 134, 169 * loadStep / 14, 1);
    graphics.setColor(3638008);
    graphics.fillRect(4, 135, 169 * loadStep / 14, 5);
    graphics.setColor(2843567);
    graphics.fillRect(4, 139, 169 * loadStep / 14, 1);
  }
  
  /**
   * Particles use coImages[4] for frames 0 to 4 and coImages[5] for frames 5 to 9, and punchAnim
   * and kickAnim push the two side images outward.
   */
  public final void drawTitleMenu(Graphics graphics)
  {
    for (int i = 0; i < 4; i++) {
      graphics.drawImage(coImages[(4 + particles[i][4] / 5)], particles[i][0], particles[i][1], Graphics.VCENTER | Graphics.HCENTER);
    }
    graphics.drawImage(coImages[0], 88, 30, Graphics.TOP | Graphics.HCENTER);
    graphics.drawImage(coImages[1], 88, 140, Graphics.TOP | Graphics.HCENTER);
    graphics.drawImage(coImages[2], 33 - punchAnim, 148, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(coImages[3], 125 + kickAnim, 148, Graphics.TOP | Graphics.LEFT);
    drawOutlinedText(graphics, GameTables.menuLabels[menuSelection], 88, 147, Graphics.TOP | Graphics.HCENTER);
  }
  
  /**
   * Fills the body 2 pixels inside two white rounded outlines and draws a black rounded outline at
   * that inner edge.
   */
  public static final void drawPanel(Graphics graphics, int x, int y, int width, int height, int color)
  {
    graphics.setColor(color);
    graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
    graphics.setColor(16777215);
    graphics.drawRoundRect(x, y, width, height, 4, 4);
    graphics.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 4, 4);
    graphics.setColor(0);
    graphics.drawRoundRect(x + 2, y + 2, width - 4, height - 4, 4, 4);
  }
  
  /**
   * Draws up to linesPerPage lines starting at page * linesPerPage, stopping after the text's last
   * line, then a page counter at the bottom.
   */
  public final void drawTextPage(Graphics graphics, int page, int align)
  {
    int pageStart = page * textScreen.linesPerPage;
    int y = 5;
    graphics.setColor(16777215);
    for (int i = 0; i < textScreen.linesPerPage; i++)
    {
      if (align == Graphics.HCENTER) {
        graphics.drawString(textScreen.lines[(pageStart + i)], 88, y, Graphics.TOP | align);
      } else {
        graphics.drawString(textScreen.lines[(pageStart + i)], 5, y, Graphics.TOP | align);
      }
      y += textScreen.lineHeight;
      if (pageStart + i >= textScreen.lines.length - 1) {
        break;
      }
    }
    // The counter shows page + 1 over lastPageIndex() + 1, consistent with lastPageIndex being a
    // zero-based last index.
    graphics.drawString(new StringBuffer().append("").append(page + 1).append("/").append(textScreen.lastPageIndex() + 1).toString(), 88, 205, Graphics.BOTTOM | Graphics.HCENTER);
  }
  
  /**
   * Draws the HUD with a centred pause box and two corner boxes over it; handleEvent state 7
   * handles the two actions they stand for.
   */
  public final void drawPauseMenu(Graphics graphics)
  {
    int cameraX = camera.getX();
    int cameraY = camera.getY();
    drawHud(graphics);
    graphics.translate(cameraX, cameraY);
    graphics.setClip(0, 0, 176, 208);
    drawPanel(graphics, 66, 57, 45, 25, 5592405);
    drawShadowed(graphics, "暂停", 88, 64, 16777215, Graphics.TOP | Graphics.HCENTER);
    drawPanel(graphics, 0, 183, 45, 25, 5592405);
    drawShadowed(graphics, "菜单", 11, 203, 16777215, Graphics.BOTTOM | Graphics.LEFT);
    drawPanel(graphics, 131, 183, 45, 25, 5592405);
    drawShadowed(graphics, "继续", 165, 203, 16777215, Graphics.BOTTOM | Graphics.RIGHT);
    graphics.translate(-cameraX, -cameraY);
  }
  
  /**
   * The stage markers and the stage name appear only after the widget reports done, which is also
   * when handleEvent starts accepting confirm.
   */
  public final void drawWorldMap(Graphics graphics)
  {
    graphics.setColor(5839616);
    graphics.setFont(GameFont.font);
    menuWidget.paint(graphics);
    if (menuWidget.isDone())
    {
      for (int i = 0; i < stage; i++) {
        graphics.drawImage(hudImages[3], hudPositions[(i << 1)] + 2, hudPositions[((i << 1) + 1)] + 2, Graphics.TOP | Graphics.LEFT);
      }
      graphics.drawImage(hudImages[(tickCount % 2 + 1)], hudPositions[(stage << 1)], hudPositions[((stage << 1) + 1)], Graphics.TOP | Graphics.LEFT);
      graphics.setColor(15);
      graphics.drawString(GameTables.mapNames[stage], 88, 178, Graphics.BOTTOM | Graphics.HCENTER);
    }
  }
  
  public final void drawStory(Graphics graphics)
  {
    int cameraX = camera.getX();
    int cameraY = camera.getY();
    graphics.translate(cameraX, cameraY);
    storyScreen.paint(graphics);
    graphics.translate(-cameraX, -cameraY);
  }
  
  /**
   * Grey copies at the eight neighbouring offsets and the centre, then black on top, give a
   * one-pixel outline.
   */
  public final void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor)
  {
    graphics.setFont(GameFont.font);
    graphics.setColor(11184810);
    for (int dx = -1; dx <= 1; dx++) {
      for (int dy = -1; dy <= 1; dy++) {
        graphics.drawString(text, x + dx, y + dy, anchor);
      }
    }
    graphics.setColor(0);
    graphics.drawString(text, x, y, anchor);
  }
  
  /**
   * Places the icon frame at the given offset from the player's centre. A 14x14 clip then shows
   * one cell of the uiImages[3] strip by shifting the strip left by slot * 14 pixels; locked slots
   * show the strip shifted by 127 pixels and 1 pixel up. Below it, a 6x6 clip at +3,+12 shows cell
   * slot of uiImages[6]. Example: slot 2 draws the strip at iconX - 28.
   */
  public final void drawSlotIcon(Graphics graphics, int slot, int x, int y, boolean active)
  {
    int iconX = player.centerX() + x - 7;
    int iconY = player.centerY() + y - 10;
    graphics.setClip(0, 0, tileMap.width, tileMap.height);
    graphics.drawImage(uiImages[4], iconX, iconY, Graphics.TOP | Graphics.LEFT);
    iconX++;
    iconY++;
    graphics.setClip(iconX, iconY, 14, 14);
    if (active) {
      graphics.drawImage(uiImages[3], iconX - slot * 14, iconY, Graphics.TOP | Graphics.LEFT);
    } else {
      graphics.drawImage(uiImages[3], iconX - 126 - 1, iconY - 1, Graphics.TOP | Graphics.LEFT);
    }
    iconX += 3;
    iconY += 12;
    graphics.setClip(iconX, iconY, 6, 6);
    graphics.drawImage(uiImages[6], iconX - slot * 6, iconY, Graphics.TOP | Graphics.LEFT);
  }
  
  /**
   * Scales the slot's fixed offsets by stageIndexes[step] / 10, with the step clamped to the
   * table's last index.
   */
  public final void drawSlot(Graphics graphics, int slot, boolean active)
  {
    int ticks = 15 - fadeEnd + tickCount;
    if (ticks > GameTables.stageIndexes.length - 1) {
      ticks = GameTables.stageIndexes.length - 1;
    }
    drawSlotIcon(graphics, slot, GameTables.offsetsX[slot] * GameTables.stageIndexes[ticks] / 10, GameTables.offsetsY[slot] * GameTables.stageIndexes[ticks] / 10, active);
  }
  
  /**
   * Works like drawSlots, except that the newly unlocked slot goes through drawSelector's
   * blinking.
   */
  public final void drawSlotsSelected(Graphics graphics)
  {
    for (int i = 1; i < 7; i++)
    {
      if (i == selectedSlot) {
        drawSelector(graphics);
      } else if ((Fighter.unlockedMask & 1 << i) != 0) {
        drawSlot(graphics, i - 1, true);
      } else {
        drawSlot(graphics, i - 1, false);
      }
    }
  }
  
  /**
   * Walks backward so that removeAt does not shift entries still to be checked; entries that are
   * not Sprites stay in the list.
   */
  public final void removeFinished(Node list)
  {
    for (int i = list.size() - 1; i >= 0; i--) {
      if ((list.get(i) instanceof Sprite))
      {
        Sprite sprite = (Sprite)list.get(i);
        if (sprite.getFlag(5) == 1) {
          list.removeAt(i);
        }
      }
    }
  }
  
  /**
   * A sprite held in several lists, such as a pickup that is also in overlayLayer, is removed from
   * each of them.
   */
  public final void removeDeadSprites()
  {
    removeFinished(pickups);
    removeFinished(backSprites);
    removeFinished(frontSprites);
    removeFinished(overlayLayer);
    removeFinished(menuLayer);
    removeFinished(worldLayer);
    removeFinished(effectLayer);
    removeFinished(hudLayer);
  }
  
  /**
   * Reads a big-endian actor file. It holds a count and a mode, then for each entry a UTF name, a
   * flag byte and a palette byte, plus a length-prefixed short list for mode 1 or two shorts for
   * mode 2. Int indices, length-prefixed int paths and palette tables follow. The palette tables
   * go into the static LevelData.palettes and replace those of the previous load, so
   * loadActorImage has to run before the next loadActorData. A read error stops parsing silently,
   * leaving whatever fields were filled so far.
   */
  public static final void loadActorData(String path, LevelData data)
  {
    DataInputStream in = null;
    try
    {
      in = new DataInputStream(MainCanvas.class.getResourceAsStream(path));
      data.level = in.readShort();
      data.mode = in.readByte();
      data.names = new String[data.level];
      data.flags = new byte[data.level];
      data.data = new byte[data.level];
      data.objects = new Object[data.level];
      data.tileGrid = new short[data.level][];
      for (int i = 0; i < data.level; i++)
      {
        data.names[i] = in.readUTF();
        data.flags[i] = in.readByte();
        data.data[i] = in.readByte();
        switch (data.mode)
        {
        case 1: 
          short size = in.readShort();
          data.tileGrid[i] = new short[size];
          for (int j = 0; j < size; j++) {
            data.tileGrid[i][j] = in.readShort();
          }
          break;
        case 2: 
          data.tileGrid[i] = new short[2];
          data.tileGrid[i][0] = in.readShort();
          data.tileGrid[i][1] = in.readShort();
          break;
        }
      }
      data.count = in.readShort();
      data.indices = new int[data.count];
      for (int i = 0; i < data.count; i++) {
        data.indices[i] = in.readInt();
      }
      short pathCount = in.readShort();
      data.paths = new int[pathCount][];
      for (int i = 0; i < pathCount; i++)
      {
        short pathLength = in.readShort();
        data.paths[i] = new int[pathLength];
        for (int j = 0; j < pathLength; j++) {
          data.paths[i][j] = in.readInt();
        }
      }
      short tableCount = in.readShort();
      LevelData.palettes = new int[tableCount][];
      for (int i = 0; i < tableCount; i++)
      {
        short tableLength = in.readShort();
        LevelData.palettes[i] = new int[tableLength];
        for (int j = 0; j < tableLength; j++) {
          LevelData.palettes[i][j] = in.readInt();
        }
      }
    }
    catch (IOException e) {}finally
    {
      try
      {
        if (in != null) {
          in.close();
        }
      }
      catch (IOException e) {}
    }
  }
  
  /**
   * Camera follow limit: the larger of the player's two move components, clamped to 6..12; a move
   * of 3 gives 6 and a move of 20 gives 12.
   */
  public final int followLimit()
  {
    int absWidth = GameScreen.max(GameScreen.abs(player.moveX), GameScreen.abs(player.moveY));
    return GameScreen.min(GameScreen.max(absWidth, 6), 12);
  }
  
  /**
   * Midpoint of the overlap of two ranges: [0,10] and [4,20] give (4 + 10) / 2 = 7.
   */
  public static final int overlapCenter(int startA, int endA, int startB, int endB)
  {
    int start = startA > startB ? startA : startB;
    int end = endA < endB ? endA : endB;
    return (start + end) / 2;
  }
  
  /**
   * Packs the overlap centre as x << 16 | y; boxes (0,0,10,10) and (4,6,10,10) give x 7 and y 8,
   * packed as 0x00070008.
   */
  public static final int packOverlapCenter(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
  {
    int centerX = overlapCenter(x1, x1 + w1, x2, x2 + w2);
    int centerY = overlapCenter(y1, y1 + h1, y2, y2 + h2);
    return centerX << 16 | centerY;
  }
  
  /**
   * Routes key events by state. Event type 1 is acted on in every state it reaches, while type 2
   * is only forwarded to the player in states 1 and 6. Returns 0 in every case.
   */
  public final int handleEvent(int eventType, int keyCode, int param, Object data)
  {
    switch (state)
    {
    case 1: 
    case 6: 
      if ((eventType == 1) || (eventType == 2))
      {
        // In play, a press of action 9 is swallowed. Action 8 pauses the game, and that key still
        // goes on to the player.
        if ((keyToAction(keyCode) == 9) && 
          (eventType == 1)) {
          return 0;
        }
        if ((keyToAction(keyCode) == 8) && 
          (eventType == 1)) {
          pause();
        }
        player.handleKey(eventType, keyToAction(keyCode));
      }
      break;
    case 2: 
      if (eventType == 1)
      {
        if (keyToAction(keyCode) == 0)
        {
          // Moving up from 0 wraps to 4, and moving down from 4 wraps to 0.
          menuSelection = ((--menuSelection + 5) % 5);
          punchAnim = 6;
        }
        else if (keyToAction(keyCode) == 1)
        {
          menuSelection = (++menuSelection % 5);
          kickAnim = 6;
        }
        else if ((keyToAction(keyCode) == 6) || (keyToAction(keyCode) == 9))
        {
          switch (menuSelection)
          {
          case 0: 
            player.setKind(0);
            player.setState(0, 1, 0);
            loadSaveRecord();
            seenHelpMask = 0;
            collectedMask = 0;
            setState((byte)8, stage);
            break;
          case 1: 
            // With a save present, option 1 first asks in state 3 whether to clear it.
            if (hasSave()) {
              setState((byte)3, 0);
            } else {
              startNewGame();
            }
            break;
          case 2: 
            setState((byte)4, 0);
            break;
          case 3: 
            setState((byte)5, 0);
            break;
          case 4: 
            MK3Midlet.destroyed = true;
            MK3Midlet.instance.notifyDestroyed();
            return 0;
          }
        }
      }
      break;
    case 3: 
      // In the clear-save prompt, confirm starts a new game and action 8 returns to the title with
      // the cursor on option 1.
      if ((eventType == 1) && ((keyToAction(keyCode) == 9) || (keyToAction(keyCode) == 6))) {
        startNewGame();
      } else if ((eventType == 1) && (keyToAction(keyCode) == 8)) {
        setState((byte)2, 1);
      }
      break;
    case 4: 
    case 5: 
      if (eventType == 1) {
        if ((keyToAction(keyCode) == 6) || (keyToAction(keyCode) == 9)) {
          // Leaving help puts the cursor back on option 2 and leaving about on option 3, the
          // options that opened them.
          setState((byte)2, state == 4 ? 2 : 3);
        } else if (keyToAction(keyCode) == 2) {
          menuIndex = GameScreen.max(0, --menuIndex);
        } else if (keyToAction(keyCode) == 3) {
          // lastPageIndex is treated as the last page index, so menuIndex stays in 0..lastPageIndex.
          menuIndex = GameScreen.min(textScreen.lastPageIndex(), ++menuIndex);
        }
      }
      break;
    case 7: 
      if (eventType == 1) {
        if (keyToAction(keyCode) == 8) {
          resume();
        } else if (keyToAction(keyCode) == 9) {
          paused = false;
          setState((byte)2, 0);
        }
      }
      break;
    case 8: 
      if ((eventType == 1) && 
        (menuWidget.isDone()) && ((keyToAction(keyCode) == 6) || (keyToAction(keyCode) == 9))) {
        setState((byte)9, 0);
      }
      break;
    case 11: 
      // Action 6 skips the intro, but only after 10 ticks.
      if ((eventType == 1) && (keyToAction(keyCode) == 6) && (stageTime > 10)) {
        setState((byte)2, 0);
      }
      break;
    }
    return 0;
  }
  
  /**
   * Reads the first four bytes of record 1. A missing store means no save, and so does a record
   * with stage 0 and substage 0. Any other read failure also reports no save, because the buffer
   * stays zero.
   */
  public static final boolean hasSave()
  {
    byte[] data = new byte[4];
    try
    {
      RecordStore recordStore = RecordStore.openRecordStore("mk3", false);
      data[0] = recordStore.getRecord(1)[0];
      data[1] = recordStore.getRecord(1)[1];
      data[2] = recordStore.getRecord(1)[2];
      data[3] = recordStore.getRecord(1)[3];
      recordStore.closeRecordStore();
    }
    catch (RecordStoreNotFoundException e)
    {
      return false;
    }
    catch (Exception e) {}
    if ((data[0] == 0) && (data[3] == 0)) {
      return false;
    }
    return true;
  }
  
  /**
   * Platform callback for when the canvas is hidden; during play it opens the pause menu.
   */
  protected final void hideNotify()
  {
    pause();
  }
  
  /**
   * The sprite lists have to exist before setState(0) starts loading.
   */
  public final void init()
  {
    setFps(9000);
    pickups = new Node();
    backSprites = new Node();
    frontSprites = new Node();
    overlayLayer = new Node();
    menuLayer = new Node();
    effectLayer = new Node();
    hudLayer = new Node();
    worldLayer = new Node();
    setState((byte)0, 0);
  }
  
  /**
   * Resets stageTime so that the trigger windows and the time limit count from the start of the
   * sequence.
   */
  public final void loadStage(int stageIndex)
  {
    stageTime = 0;
    timeLimit = stageTimeLimits[stageIndex];
    triggers = stageTriggerTables[stageIndex];
  }
  
  /**
   * Creates a fresh player with full health in kind 0, after the stage assets have been loaded.
   */
  public final void initPlayer()
  {
    player = new Fighter();
    player.restoreHealth();
    player.player = true;
    player.setKind(0);
    player.setState(0, 1, 0);
  }
  
  /**
   * Mode 1 swaps in map c0. Both modes then read the cart and place the camera at its first two
   * timeStamps values.
   */
  public final void startCutscene(int mode, int mapId)
  {
    this.mapId = mapId;
    timeIndex = 0;
    if (mode == 1) {
      loadMap(0, 100);
    }
    loadCart(mode, mapId);
    camera.setPosition(timeStamps[0], timeStamps[1]);
    stageTime = 0;
  }
  
  /**
   * Mode 0 keeps a plain image. Mode 1 wraps it in a SpriteSheet with one frame per four shorts of
   * tileGrid, and mode 2 in a SpriteSheet sized by the two shorts. A palette byte of -1 loads the
   * image with no palette.
   */
  public static final void loadActorImage(LevelData data, int index)
  {
    switch (data.mode)
    {
    case 0: 
      data.objects[index] = ImageLoader.loadPaletted(new StringBuffer().append(data.names[index]).append(".png").toString(), data.flags[index], data.data[index] == -1 ? null : LevelData.palettes[data.data[index]]);
      break;
    case 1: 
      data.objects[index] = new SpriteSheet(ImageLoader.loadPaletted(new StringBuffer().append(data.names[index]).append(".png").toString(), data.flags[index], data.data[index] == -1 ? null : LevelData.palettes[data.data[index]]), data.tileGrid[index], 0, data.tileGrid[index].length / 4);
      
      break;
    case 2: 
      data.objects[index] = new SpriteSheet(ImageLoader.loadPaletted(new StringBuffer().append(data.names[index]).append(".png").toString(), data.flags[index], data.data[index] == -1 ? null : LevelData.palettes[data.data[index]]), data.tileGrid[index][0], data.tileGrid[index][1]);
    }
  }
  
  /**
   * Loads one slice of start-up data per step: map data and segments, UI images, world-map images,
   * seven actor sets, effect and stage images, path data and two action-sprite sets. Step 12 loads
   * nothing. The actor steps fill actorDefs out of index order, so the case fixes which slot each
   * set uses, not the step number.
   */
  public final void loadResourcesStep(int step)
  {
    switch (step)
    {
    case 0: 
      tileMap = new TileMap();
      tileMap.load("/res/MapResourceData.dat");
      // Loads segments 0 up to GameData.version - 1.
      for (int i = 0; i < GameData.version; i++) {
        tileMap.loadSegment(i);
      }
      break;
    case 1: 
      uiImages = new Image[7];
      for (int i = 0; i < 7; i++) {
        uiImages[i] = ImageLoader.load(new StringBuffer().append("ui0").append(i).append(".png").toString());
      }
      coImages = new Image[6];
      for (int i = 0; i < 6; i++) {
        coImages[i] = ImageLoader.load(new StringBuffer().append("co").append(i).append(".png").toString());
      }
      break;
    case 2: 
      hudImages = new Image[4];
      for (int i = 0; i < 4; i++) {
        hudImages[i] = ImageLoader.load(new StringBuffer().append("wm").append(i).append(".png").toString());
      }
      actorDefs = new LevelData[7];
      for (int i = 0; i < 7; i++) {
        actorDefs[i] = new LevelData();
      }
      break;
    case 3: 
      loadActorData("/res/ActorData_MK.dat", actorDefs[0]);
      for (int i = 0; i < actorDefs[0].level; i++) {
        loadActorImage(actorDefs[0], i);
      }
      break;
    case 4: 
      loadActorData("/res/ActorData_YN.dat", actorDefs[3]);
      for (int i = 0; i < actorDefs[3].level; i++) {
        loadActorImage(actorDefs[3], i);
      }
      break;
    case 5: 
      loadActorData("/res/ActorData_NT.dat", actorDefs[2]);
      for (int i = 0; i < actorDefs[2].level; i++) {
        loadActorImage(actorDefs[2], i);
      }
      break;
    case 6: 
      loadActorData("/res/ActorData_L.dat", actorDefs[1]);
      for (int i = 0; i < actorDefs[1].level; i++) {
        loadActorImage(actorDefs[1], i);
      }
      break;
    case 7: 
      loadActorData("/res/ActorData_N.dat", actorDefs[5]);
      for (int i = 0; i < actorDefs[5].level; i++) {
        loadActorImage(actorDefs[5], i);
      }
      break;
    case 8: 
      loadActorData("/res/ActorData_X.dat", actorDefs[4]);
      for (int i = 0; i < actorDefs[4].level; i++) {
        loadActorImage(actorDefs[4], i);
      }
      break;
    case 9: 
      loadActorData("/res/ActorData_MF.dat", actorDefs[6]);
      for (int i = 0; i < actorDefs[6].level; i++) {
        loadActorImage(actorDefs[6], i);
      }
      break;
    case 10: 
      EffectSprite.imagesSmall = new Image[4];
      for (int i = 0; i < 4; i++) {
        EffectSprite.imagesSmall[i] = ImageLoader.load(new StringBuffer().append("/res/dq").append(i).append(".png").toString());
      }
      EffectSprite.imagesBullet = new Image[3];
      for (int i = 0; i < 3; i++)
      {
        String suffix = "";
        // Pads the number to two digits, so i = 0 reads "/res/ntf01.png".
        suffix = new StringBuffer().append("").append(i + 1).toString();
        if (suffix.length() == 1) {
          suffix = new StringBuffer().append("0").append(suffix).toString();
        }
        EffectSprite.imagesBullet[i] = ImageLoader.load(new StringBuffer().append("/res/ntf").append(suffix).append(".png").toString());
      }
      EffectSprite.imagesOrbit = new Image[1];
      for (int i = 0; i < 1; i++)
      {
        String suffix = "";
        suffix = new StringBuffer().append("").append(i).toString();
        if (suffix.length() == 1) {
          suffix = new StringBuffer().append("0").append(suffix).toString();
        }
        EffectSprite.imagesOrbit[i] = ImageLoader.load(new StringBuffer().append("/res/mf").append(suffix).append(".png").toString());
      }
      break;
    case 11: 
      StageSprite.images = new Image[16];
      // Slots 0 to 13 are plain images; slots 14 and 15 reload ef4 and ef5 with flag 2.
      for (int i = 0; i < 14; i++) {
        StageSprite.images[i] = ImageLoader.load(new StringBuffer().append("/res/ef").append(i).append(".png").toString());
      }
      StageSprite.images[14] = ImageLoader.loadPaletted("/res/ef4.png", (byte)2, null);
      StageSprite.images[15] = ImageLoader.loadPaletted("/res/ef5.png", (byte)2, null);
      break;
    case 12: 
      break;
    case 13: 
      ActionSprite.loadMap("/res/PathPropertyData.dat");
      ActionSprite.stage0 = new LevelData();
      loadActorData("/res/ActorData_QB.dat", ActionSprite.stage0);
      for (int i = 0; i < ActionSprite.stage0.level; i++) {
        loadActorImage(ActionSprite.stage0, i);
      }
      break;
    case 14: 
      ActionSprite.stage1 = new LevelData();
      loadActorData("/res/ActorData_IT.dat", ActionSprite.stage1);
      for (int i = 0; i < ActionSprite.stage1.level; i++) {
        loadActorImage(ActionSprite.stage1, i);
      }
      break;
    }
  }
  
  /**
   * Drops the previous stage's boss frames and effect images and runs System.gc, then loads what
   * the current stage needs. Stages 1 and 3 return after loading their boss set, stages 5 and 6 go
   * on to build sharedActorData, and any other stage returns with nothing loaded.
   */
  public final void loadAssets()
  {
    new Boss();
    Boss.frameSets = new LevelData[3];
    EffectSprite.imagesAura = null;
    EffectSprite.imagesBurst = null;
    EffectSprite.imagesSpin = null;
    EffectSprite.imagesWave = null;
    System.gc();
    switch (stage)
    {
    case 1: 
      Boss.frameSets[0] = new LevelData();
      loadActorData("/res/ActorData_S.dat", Boss.frameSets[0]);
      for (int i = 0; i < Boss.frameSets[0].level; i++) {
        loadActorImage(Boss.frameSets[0], i);
      }
      EffectSprite.imagesAura = new Image[1];
      EffectSprite.imagesAura[0] = ImageLoader.loadPaletted("/res/s03.png", (byte)0, EffectSprite.palette);
      
      return;
    case 3: 
      Boss.frameSets[1] = new LevelData();
      loadActorData("/res/ActorData_ES.dat", Boss.frameSets[1]);
      for (int i = 0; i < Boss.frameSets[1].level; i++) {
        loadActorImage(Boss.frameSets[1], i);
      }
      EffectSprite.imagesBurst = new Image[3];
      EffectSprite.imagesBurst[0] = ImageLoader.load("/res/es04.png");
      EffectSprite.imagesBurst[1] = ImageLoader.load("/res/es05.png");
      EffectSprite.imagesBurst[2] = ImageLoader.load("/res/es06.png");
      
      return;
    case 5: 
      break;
    case 6: 
      EffectSprite.imagesSpin = new Image[1];
      EffectSprite.imagesSpin[0] = ImageLoader.load("/res/h02.png");
      EffectSprite.imagesWave = new Image[1];
      EffectSprite.imagesWave[0] = ImageLoader.loadPaletted("/res/h02.png", (byte)2, null);
      
      Boss.frameSets[2] = new LevelData();
      loadActorData("/res/ActorData_ZZ.dat", Boss.frameSets[2]);
      for (int i = 0; i < Boss.frameSets[2].level; i++) {
        loadActorImage(Boss.frameSets[2], i);
      }
      break;
    default: 
      return;
    }
    sharedActorData = new LevelData();
    loadActorData("/res/ActorData_MK.dat", sharedActorData);
    // Replaces the static palettes just read with a single zeroBuffer table and sets each entry's
    // palette byte to 0, so every image in this set goes through that one palette.
    LevelData.palettes = new int[1][];
    LevelData.palettes[0] = GameTables.zeroBuffer;
    for (int i = 0; i < sharedActorData.level; i++)
    {
      sharedActorData.data[i] = 0;
      loadActorImage(sharedActorData, i);
    }
  }
  
  /**
   * Paints before each of steps 0 to 14 so that drawLoadingBar shows progress. An exception ends
   * loading at the failing step, and then no player is created.
   */
  public final void loadAll()
  {
    loadStep = 0;
    try
    {
      for (loadStep = 0; loadStep < 15; loadStep++)
      {
        repaint();
        serviceRepaints();
        loadResourcesStep(loadStep);
      }
      loadSaveRecord();
      player = new Fighter();
      player.player = true;
    }
    catch (Exception e) {}
  }
  
  // mode 100 loads a cutscene map without the player and spawned actors
  public final void loadMap(int substage, int mode)
  {
    // Play maps are "/res/<stage>_<substage>.map", and cutscene maps are "/res/c<substage>.map".
    levelDone = false;
    if (mode != 100) {
      tileMap.loadMap(new StringBuffer().append("/res/").append(stage).append("_").append(substage).append(".map").toString());
    } else {
      tileMap.loadMap(new StringBuffer().append("/res/c").append(substage).append(".map").toString());
    }
    // Each map gets a new camera and emptied lists, so nothing from the previous map carries over;
    // the player is added back only for play maps.
    camera = new Camera();
    camera.setViewSize(176, 208);
    camera.setBounds(0, 2, tileMap.width, tileMap.height - 4);
    camera.setSpeed(25);
    pickups = new Node();
    backSprites = new Node();
    frontSprites = new Node();
    overlayLayer = new Node();
    menuLayer = new Node();
    effectLayer = new Node();
    worldLayer = new Node();
    hudLayer = new Node();
    if (mode != 100)
    {
      effectLayer.add(player);
      overlayLayer.add(player);
      // The mode value picks the spawn point; see updatePlayerPosition.
      updatePlayerPosition(mode);
      player.resetProjectiles(true);
    }
    for (int i = 0; i < tileMap.objectCount; i++)
    {
      // Object word 0 holds the type in its top byte and x and y as signed 12-bit fields in bits
      // 12-23 and 0-11. Example: 0x0A064FFB gives type 10, x 100 and y -5. Word 1 holds an
      // unsigned 12-bit width and height and a frame byte on top.
      int type = tileMap.objectData[(i * 4)] >> 24 & 0xFF;
      int x = tileMap.objectData[(i * 4)] << 8 >> 20;
      int y = tileMap.objectData[(i * 4)] << 20 >> 20;
      int width = tileMap.objectData[(i * 4 + 1)] >> 12 & 0xFFF;
      int height = tileMap.objectData[(i * 4 + 1)] & 0xFFF;
      int frame = tileMap.objectData[(i * 4 + 1)] >> 24 & 0xFF;
      int baseLayer = type;
      int offset = tileMap.objectData[(i * 4 + 2)];
      int index = tileMap.objectData[(i * 4 + 3)];
      Drawable obj = TileMap.createTile(x, y, width, height, baseLayer, frame, offset, index);
      // Type 200 and above goes to the far parallax list, 199 to the near one, and every other
      // type into overlayLayer with the sprites.
      if ((tileMap.objectData[(i * 4)] >> 24 & 0xFF) >= 200) {
        backSprites.add(obj);
      } else if ((tileMap.objectData[(i * 4)] >> 24 & 0xFF) == 199) {
        frontSprites.add(obj);
      } else {
        overlayLayer.add(obj);
      }
    }
    if (mode == 100) {
      return;
    }
    for (int i = 0; i < tileMap.segmentCount; i++) {
      // Each spawn entry is three ints. Word 0 holds the speed byte and signed x and y in the same
      // layout as object word 0. Word 2 holds the type byte, start action and parameter
      // set. A null return from spawnSprite is simply dropped.
      spawnSprite(tileMap.segments[(i * 3 + 2)] >> 24 & 0xFF, tileMap.segments[(i * 3)] << 8 >> 20, tileMap.segments[(i * 3)] << 20 >> 20, tileMap.segments[(i * 3)] >> 24 & 0xFF, tileMap.segments[(i * 3 + 2)] << 8 >> 20, tileMap.segments[(i * 3 + 2)] << 20 >> 20);
    }
    // Scripted segments save on entry, so loading the save returns to this segment.
    if (Fighter.scripted) {
      saveProgress();
    }
  }
  
  /**
   * Reads a cart file: an int time limit, a counted list of int timeStamps, counted event rows of
   * counted ints, and counted trigger rows of counted ints. Mode 1 (intro) builds an actor for
   * each event row. In mode 0, rows of kind 1 and 3 give a worldLayer index that updateCutscene
   * moves. Any failure stops reading silently.
   */
  public final void loadCart(int segmentType, int segmentId)
  {
    DataInputStream in = null;
    StringBuffer path = new StringBuffer();
    player.progress = 0;
    player.setKind(0);
    try
    {
      if (segmentType == 1) {
        path.append("/res/c").append(segmentId).append(".cart");
      } else if (segmentType == 0) {
        path.append("/res/inc").append(segmentId).append(".cart");
      }
      in = new DataInputStream(getClass().getResourceAsStream(path.toString()));
      timeLimit = in.readInt();
      int timeStampCount = in.readInt();
      timeStamps = new int[timeStampCount];
      for (int i = 0; i < timeStampCount; i++) {
        timeStamps[i] = in.readInt();
      }
      int eventCount = in.readInt();
      eventData = new int[eventCount][];
      actorFrames = new int[eventCount];
      actors = new Sprite[eventCount];
      for (int i = 0; i < eventCount; i++)
      {
        int eventLength = in.readInt();
        eventData[i] = new int[eventLength];
        for (int j = 0; j < eventLength; j++) {
          eventData[i][j] = in.readInt();
        }
        if (segmentType == 1)
        {
          // Intro rows are {kind, x, y, steps...}, so their steps start at index 3; in-game rows
          // have one more header field, so their steps start at 4.
          actorFrames[i] = 3;
          // Kinds below 100 become Fighters added to the scene; kinds 100 to 199 become
          // StageSprites that are not added to any list.
          if (eventData[i][0] < 100)
          {
            actors[i] = new Fighter();
            ((Fighter)actors[i]).progress = 0;
            ((Fighter)actors[i]).setKind(eventData[i][0]);
            actors[i].setPosition(eventData[i][1], eventData[i][2]);
            worldLayer.add(actors[i]);
            overlayLayer.add(actors[i]);
          }
          else if (eventData[i][0] < 200)
          {
            actors[i] = new StageSprite(eventData[i][0] - 100, eventData[i][1], eventData[i][2]);
          }
        }
        else
        {
          actorFrames[i] = 4;
        }
      }
      int triggerCount = in.readInt();
      triggers = new int[triggerCount][];
      for (int i = 0; i < triggerCount; i++)
      {
        int triggerLength = in.readInt();
        triggers[i] = new int[triggerLength];
        for (int j = 0; j < triggerLength; j++) {
          triggers[i][j] = in.readInt();
        }
      }
    }
    catch (Exception e) {}finally
    {
      try
      {
        if (in != null) {
          in.close();
        }
      }
      catch (IOException e) {}
    }
  }
  
  /**
   * Runs scripted walks each tick while the player is in kind 0. A transformed player who is not
   * mounted goes back to kind 0 with an effect once flag 16 clears, or at once for kind 5. In
   * stage 0, worldLayer[0] walks right to x 384, then the player walks to x 364 and cutscene 4
   * opens. In stage 3, the boss moves left to x 16 and down to y 85, then the player walks left to
   * x 90 and cutscene 5 opens.
   */
  public static final void updateStageLogic()
  {
    int index = 0;
    player.inputDir = -1;
    if (player.kind != 0)
    {
      if (((player.getFlag(16) == 0) || (player.kind == 5)) && 
        (!player.mounted))
      {
        player.spawnEffect(7, player.getX(), player.getY());
        if (player.kind == 5)
        {
          player.setKind(0);
          player.playAnim(0x10 + player.facing, true);
        }
        else
        {
          player.setKind(0);
        }
      }
    }
    else {
      switch (stage)
      {
      case 0: 
        Fighter npc = (Fighter)worldLayer.get(0);
        if (npc.getX() < 384) {
          if (npc.animIndex != 3)
          {
            npc.playAnim(3, true);
            npc.moveX = 10;
          }
        } else {
          npc.setPosition(384, npc.getY());
          if (npc.animIndex != 1) {
            npc.playAnim(1, true);
          }
          index = 1;
        }
        if (index != 0)
        {
          if (player.getX() < 364) {
            if (player.animIndex != 3) {
              player.playAnim(3, true);
            }
          } else {
            player.setPosition(364, player.getY());
            levelDone = false;
            MK3Midlet.canvas.setState((byte)10, 4);
          }
        }
        break;
      case 3: 
        Boss boss = (Boss)worldLayer.get(0);
        if (boss.getX() > 16)
        {
          boss.playAnim(0, true);
          boss.moveX = -10;
        }
        else if (boss.getY() < 85)
        {
          boss.moveX = 0;
          boss.moveY = 10;
        }
        else
        {
          boss.setPosition(16, 85);
          boss.moveX = 0;
          boss.moveY = 0;
          index = 1;
        }
        if (index != 0)
        {
          if (player.getX() > 90) {
            if (player.animIndex != 2) {
              player.playAnim(2, true);
            }
          } else {
            player.setPosition(90, 139);
            levelDone = false;
            MK3Midlet.canvas.setState((byte)10, 5);
          }
        }
        break;
      case 6: 
        // In stage 6 the player walks until flag 16 is set, then stands still in animation 17.
        if (player.getX() > 165) {
          levelDone = false;
        } else if (player.getFlag(16) == 0) {
          if (player.animIndex != 3) {
            player.playAnim(3, true);
          }
        } else {
          player.moveX = 0;
          if (player.animIndex != 17) {
            player.playAnim(17, true);
          }
        }
        break;
      }
    }
  }
  
  /**
   * Writes the starting record: stage 0, level 4, only bit 0 of unlockedMask, substage 0.
   */
  public static final void resetProgress()
  {
    stage = 0;
    substage = 0;
    Fighter.level = 4;
    Fighter.unlockedMask = 1;
    seenHelpMask = 0;
    collectedMask = 0;
    saveProgress();
  }
  
  /**
   * Clears the 176x208 screen. States 0, 8 and 9 then draw their own screens. The other states
   * draw the map (background colour, parallax lists, camera, overlay sprites) and then their own
   * layer on top. An exception skips the rest of the frame.
   */
  protected final void paint(Graphics g)
  {
    if (MK3Midlet.destroyed) {
      return;
    }
    try
    {
      g.setFont(GameFont.font);
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
      switch (state)
      {
      case 0: 
        drawLoadingBar(g);
        break;
      
      case 2: 
      case 3: 
      case 4: 
      case 5: 
      case 6: 
      case 7: 
      case 10: 
      case 11: 
      case 12: 
      case 13: 
      case 14: 
        g.setClip(0, 0, tileMap.width, tileMap.height);
        g.setColor(tileMap.backgroundColor);
        g.fillRect(0, 0, tileMap.width, tileMap.height);
        int cameraX = camera.getX();
        int cameraY = camera.getY();
        
        if(backSprites.size() != 0)
        {
        	g.translate(-(cameraX >> 3), -(cameraY >> 3));
        	backSprites.paint(g);
        }
        
        if(frontSprites.size() != 0)
        {
        	g.translate(-(cameraX >> 2), -(cameraY >> 2));
        	frontSprites.paint(g);
        }
        
        camera.paint(g);
        drawSprites(g);
        // The slot ring is drawn only while the player is in state 4 and a state-14 display has
        // set fadeEnd.
        if ((player.state == 4) && (fadeEnd != Integer.MAX_VALUE)) {
          drawSlots(g);
        }
        switch (state)
        {
        case 2: 
          drawTitleMenu(g);
          break;
        case 3: 
          drawTitleMenu(g);
          drawPanel(g, 38, 32, 100, 75, 5592405);
          drawShadowed(g, "清空存储记录", 88, 50, 16777215, Graphics.TOP | Graphics.HCENTER);
          drawShadowed(g, "您确定吗?", 88, 70, 16777215, Graphics.TOP | Graphics.HCENTER);
          
          drawPanel(g, 0, 183, 45, 25, 5592405);
          drawShadowed(g, "是", 15, 203, 16777215, Graphics.BOTTOM | Graphics.LEFT);
          drawPanel(g, 131, 183, 45, 25, 5592405);
          drawShadowed(g, "否", 161, 203, 16777215, Graphics.BOTTOM | Graphics.RIGHT);
          break;
        case 4: 
          drawTextPage(g, menuIndex, Graphics.LEFT);
          break;
        case 5: 
          drawTextPage(g, menuIndex, Graphics.HCENTER);
          break;
        case 6: 
          drawHud(g);
          break;
        case 7: 
          drawPauseMenu(g);
          break;
        case 10: 
        case 12: 
          drawSubtitles(g);
          break;
        case 11: 
          drawStory(g);
          break;
        case 13: 
          drawCredits(g);
          break;
        case 14: 
          drawSlotsSelected(g);
        }
        break;
      case 8: 
        drawWorldMap(g);
        break;
      case 9: 
        drawLoading(g);
        break;
      }
      if (state == 2) {
        g.setClip(0, 0, 176, 208);
      }
    }
    catch (Exception e) {}
  }
  
  /**
   * Skips any overlay entry outside the view widened by one pixel on each side (178 by 210), and
   * paints the rest with the origin moved to the entry's position.
   */
  public final void drawSprites(Graphics graphics)
  {
    int size = overlayLayer.size();
    for (int i = 0; i < size; i++)
    {
      Node sprite = overlayLayer.get(i);
      int x = sprite.getX();
      int y = sprite.getY();
      if (GameScreen.overlaps(x, y, sprite.getWidth(), sprite.getHeight(), camera.getX() - 1, camera.getY() - 1, 178, 210)) {
        graphics.translate(x, y); sprite.paint(graphics); graphics.translate(-x, -y);
      }
    }
  }
  
  /**
   * Only play (state 6) moves to the pause menu; in any other state the flag alone stops update's
   * logic.
   */
  public final void pause()
  {
    if (state == 6) {
      setState((byte)7, 0);
    }
    paused = true;
  }
  
  /**
   * Defaults are stage 0, level 4, mask 1 and substage 0. A missing store is created holding these
   * defaults, and any other store error also leaves them in place.
   */
  public static final void loadSaveRecord()
  {
    byte[] data = new byte[4];
    data[0] = 0;
    data[1] = 4;
    data[2] = 1;
    data[3] = 0;
    try
    {
      RecordStore recordStore = RecordStore.openRecordStore("mk3", false);
      data[0] = recordStore.getRecord(1)[0];
      data[1] = recordStore.getRecord(1)[1];
      data[2] = recordStore.getRecord(1)[2];
      data[3] = recordStore.getRecord(1)[3];
      recordStore.closeRecordStore();
    }
    catch (RecordStoreNotFoundException e)
    {
      try
      {
        RecordStore recordStore = RecordStore.openRecordStore("mk3", true);
        recordStore.addRecord(data, 0, 4);
        recordStore.closeRecordStore();
      }
      catch (RecordStoreException rmsError) {}
    }
    catch (RecordStoreException rmsError) {}
    stage = data[0];
    Fighter.level = data[1];
    Fighter.unlockedMask = data[2];
    substage = data[3];
  }
  
  public final void removeWorldSprites()
  {
    for (int i = 0; i < worldLayer.size(); i++)
    {
      Sprite sprite = (Sprite)worldLayer.get(i);
      sprite.setFlag(5, 1);
    }
  }
  
  /**
   * Only the pause menu (state 7) goes back to play; the flag is cleared in any case.
   */
  public final void resume()
  {
    if (state == 7) {
      setState((byte)6, 0);
    }
    paused = false;
  }
  
  /**
   * Places the player so that its bounding box's bottom-left corner (modes 0 to 4) or bottom-right
   * corner (modes 5 to 8) sits on spawnPoints[mode], spawnPoints[mode + 1]; higher modes use the
   * point as it is. An index past the table falls back to the first point without moving the
   * camera.
   */
  public final void updatePlayerPosition(int typeIndex)
  {
    int offsetX = 0;
    int offsetY = 0;
    if (typeIndex <= 4)
    {
      offsetX = -player.bounds[0];
      offsetY = -(player.bounds[1] + player.bounds[3]);
    }
    else if (typeIndex <= 8)
    {
      offsetX = -(player.bounds[0] + player.bounds[2]);
      offsetY = -(player.bounds[1] + player.bounds[3]);
    }
    try
    {
      player.setPosition(tileMap.spawnPoints[typeIndex] + offsetX, tileMap.spawnPoints[(typeIndex + 1)] + offsetY);
      // On stage 2, substage 0, the player starts turned to facing 0.
      if ((substage == 0) && (stage == 2)) {
        player.changeFacing(0);
      }
      camera.setLimit(Integer.MAX_VALUE);
      camera.follow(player, 8);
    }
    catch (ArrayIndexOutOfBoundsException exception)
    {
      player.setPosition(tileMap.spawnPoints[0], tileMap.spawnPoints[1]);
    }
  }
  
  /**
   * Starts particles 0 to 3 at (44,34), (132,34), (44,103) and (132,103), with random nonzero
   * steps of either sign and a random frame.
   */
  public final void initParticle(int index)
  {
    particles[index] = new int[5];
    particles[index][0] = (44 + index % 2 * 176 / 2);
    particles[index][1] = (34 + index / 2 * 208 / 3);
    particles[index][2] = (GameScreen.randomRange(0, 2) == 0 ? GameScreen.randomRange(1, 3) : -GameScreen.randomRange(1, 3));
    
    particles[index][3] = (GameScreen.randomRange(0, 2) == 0 ? GameScreen.randomRange(1, 3) : -GameScreen.randomRange(1, 3));
    
    particles[index][4] = GameScreen.randomRange(0, 10);
  }
  
  protected final void showNotify()
  {
    paused = false;
  }
  
  /**
   * While paused, only state 14 makes progress: it counts its display down and then returns to
   * play, and tickCount and stageTime stand still. Otherwise both counters advance once per call
   * before the state's logic runs.
   */
  protected final void update(long ms)
  {
    if (paused)
    {
      if (state == 14)
      {
        fadeEnd -= 1;
        if (--unlockCountdown < 0)
        {
          paused = false;
          player.inputDir = -1;
          if (player.state == 1) {
            player.setState(0, player.facing, 0);
          }
          setState((byte)6, 0);
        }
      }
      repaint();
      serviceRepaints();
      return;
    }
    if (MK3Midlet.destroyed) {
      return;
    }
    tickCount += 1;
    stageTime += 1;
    switch (state)
    {
    case 6: 
      try
      {
        pickups.update(ms);
        hudLayer.update(ms);
        worldLayer.update(ms);
        effectLayer.update(ms);
        menuLayer.update(ms);
        if (player.health > 0) {
          checkPickups();
        }
        GameScreen.collideLayers(effectLayer, worldLayer);
        GameScreen.collideLayers(worldLayer, hudLayer);
        GameScreen.collideLayers(effectLayer, hudLayer);
        GameScreen.resolveLayerCollisions(worldLayer, tileMap.tileGrid);
        GameScreen.resolveLayerCollisions(effectLayer, tileMap.tileGrid);
        MK3Midlet.canvas.camera.setLimit(followLimit());
        camera.follow(player, player.facing == 0 ? 4 : 8);
        updateShake();
        camera.moveTo(shakeX, shakeY);
        removeDeadSprites();
      }
      catch (Exception e) {}
      break;
    case 14: 
      break;
    case 2: 
      updateParticles(ms);
      break;
    case 1: 
      player.inputDir = -1;
      // State 1 lasts a single tick after loading; play starts on the next tick with no held
      // direction.
      setState((byte)6, 0);
      break;
    case 8: 
      menuWidget.update();
      break;
    case 9: 
      // Releases the widget and collects garbage before the per-stage loads.
      menuWidget = null;
      System.gc();
      repaint();
      serviceRepaints();
      loadAssets();
      initPlayer();
      setState((byte)1, 0);
      break;
    case 10: 
      try
      {
        updateCutscene(ms);
      }
      catch (Exception e) {}
      break;
    case 11: 
      storyScreen.step();
      updateIntro(ms);
      break;
    case 12: 
      updateScript(ms);
      break;
    case 13: 
      creditsTimer += 1;
      if (creditsTimer >= 650) {
        setState((byte)2, 0);
      }
      break;
    default: 
      break;
    }
    repaint();
    serviceRepaints();
  }
  
  /**
   * Once stageTime passes timeLimit, the intro returns to the title. When stageTime passes a
   * keyframe's first tick, camera.moveTo is called with its target, and after its second tick the
   * next keyframe is used. Each actor applies its next step when stageTime is one past its
   * progress, then adds the step's duration to progress. Example: from progress 0, a step of
   * duration 10 runs at tick 1 and the next step at tick 11.
   */
  public final void updateIntro(long ms)
  {
    if (stageTime > timeLimit) {
      setState((byte)2, 0);
    }
    int index = 2 + timeIndex * 4;
    if (index < timeStamps.length)
    {
      if (stageTime > timeStamps[index]) {
        camera.moveTo(timeStamps[(index + 2)], timeStamps[(index + 3)]);
      }
      if (stageTime > timeStamps[(index + 1)]) {
        timeIndex += 1;
      }
    }
    for (int i = 0; i < eventData.length; i++) {
      if (eventData[i][0] < 100)
      {
        int frameIndex = actorFrames[i];
        if ((frameIndex < eventData[i].length) && (stageTime - ((Fighter)actors[i]).progress == 1))
        {
          actors[i].playAnim(eventData[i][(frameIndex + 3)], true);
          actors[i].moveX = eventData[i][(frameIndex + 1)];
          actors[i].moveY = eventData[i][(frameIndex + 2)];
          ((Fighter)actors[i]).progress += eventData[i][(frameIndex + 0)];
          actorFrames[i] += 4;
        }
      }
      else if ((eventData[i][0] < 200) && (stageTime == eventData[i][3]))
      {
        player.spawnEffect(eventData[i][0] - 100, eventData[i][1], eventData[i][2]);
      }
    }
    try
    {
      pickups.update(ms);
      hudLayer.update(ms);
      worldLayer.update(ms);
      effectLayer.update(ms);
      menuLayer.update(ms);
      removeDeadSprites();
    } catch (Exception e) {}
  }
  
  /**
   * Acts only once stageTime passes timeLimit. Stages 1, 4 and 6 return to play: stage 1, substage
   * 0 goes through the unlock display; stages 4 and 6 clear the world sprites first; stage 6 also
   * sets levelDone. Every other stage moves on to the next stage's world map with substage 0.
   */
  public final void updateScript(long ms)
  {
    if (stageTime > timeLimit) {
      if ((stage == 1) || (stage == 4) || (stage == 6))
      {
        player.inputDir = -1;
        Fighter.scripted = false;
        if ((stage == 4) || (stage == 6)) {
          removeWorldSprites();
        }
        if ((stage == 1) && (substage == 0)) {
          setState((byte)14, 0);
        } else {
          MK3Midlet.canvas.setState((byte)6, 0);
        }
        if (stage == 6) {
          levelDone = true;
          player.progress = 0;
        }
      }
      else
      {
        Fighter.scripted = false;
        substage = 0;
        stage += 1;
        MK3Midlet.canvas.setState((byte)8, stage);
      }
    }
  }
  
  /**
   * After timeLimit, maps 0 to 3, 6 and 7 return to play; map 1 also sets action 5 on
   * worldLayer[0] and turns the player into kind 1. Maps 4 and 5 move on to the next stage's world
   * map, and map 8 resets progress and shows the credits. Event kind 0 drives the player, kinds 1
   * and 3 drive a worldLayer sprite by index, and kind 4 fires a one-shot effect.
   */
  public final void updateCutscene(long ms)
  {
    if (stageTime > timeLimit) {
      if ((mapId == 0) || (mapId == 1) || (mapId == 2) || (mapId == 3) || (mapId == 6) || (mapId == 7))
      {
        player.inputDir = -1;
        setState((byte)6, 0);
        if (mapId == 1)
        {
          ((Boss)worldLayer.get(0)).setAction(5);
          player.setKind(1);
          player.spawnEffect(7, player.getX(), player.getY());
        }
      }
      else if ((mapId == 4) || (mapId == 5))
      {
        substage = 0;
        stage += 1;
        MK3Midlet.canvas.setState((byte)8, stage);
      }
      else if (mapId == 8)
      {
        resetProgress();
        MK3Midlet.canvas.setState((byte)13, 0);
        player.playAnim(21, true);
      }
    }
    int index = 2 + timeIndex * 4;
    if (index < timeStamps.length)
    {
      if (stageTime > timeStamps[index]) {
        camera.moveTo(timeStamps[(index + 2)], timeStamps[(index + 3)]);
      }
      if (stageTime > timeStamps[(index + 1)]) {
        timeIndex += 1;
      }
    }
    for (int i = 0; i < eventData.length; i++) {
      switch (eventData[i][0])
      {
      case 1: 
      case 3: 
      {
        int frameIndex = actorFrames[i];
        ActionSprite actor = (ActionSprite)worldLayer.get(eventData[i][1]);
        if (frameIndex < eventData[i].length)
        {
          // While the step index is still 4, the sprite is placed at the row's x,y on every tick
          // until its first step fires.
          if (frameIndex == 4) {
            actor.setPosition(eventData[i][2], eventData[i][3]);
          }
          if (stageTime - actor.progress == 1)
          {
            actor.playAnim(eventData[i][(frameIndex + 3)], true);
            actor.moveX = eventData[i][(frameIndex + 1)];
            actor.moveY = eventData[i][(frameIndex + 2)];
            actor.progress += eventData[i][(frameIndex + 0)];
            actorFrames[i] += 4;
          }
        }
        break;
      }
      case 0: 
      {
        int frameIndex = actorFrames[i];
        if (frameIndex == 4) {
          player.setPosition(eventData[i][2], eventData[i][3]);
        }
        if ((frameIndex < eventData[i].length) && (stageTime - player.progress == 1))
        {
          player.playAnim(eventData[i][(frameIndex + 3)], true);
          player.moveX = eventData[i][(frameIndex + 1)];
          player.moveY = eventData[i][(frameIndex + 2)];
          player.progress += eventData[i][(frameIndex + 0)];
          actorFrames[i] += 4;
        }
        break;
      }
      case 4: 
        if (stageTime == eventData[i][4]) {
          player.spawnEffect(eventData[i][3], eventData[i][1], eventData[i][2]);
        }
        break;
      }
    }
    try
    {
      pickups.update(ms);
      hudLayer.update(ms);
      worldLayer.update(ms);
      effectLayer.update(ms);
      menuLayer.update(ms);
      removeDeadSprites();
    }
    catch (Exception e) {}
  }
  
  /**
   * A particle moves on ticks where tickCount * step is a multiple of 3; for steps not divisible
   * by 3 that is every third tick. Particles that leave the screen respawn, and frames cycle 0 to
   * 9.
   */
  public final void updateParticles(long ms)
  {
    for (int i = 0; i < 4; i++)
    {
      if (tickCount * particles[i][2] % 3 == 0) {
        particles[i][0] += particles[i][2];
      }
      if (tickCount * particles[i][3] % 3 == 0) {
        particles[i][1] += particles[i][3];
      }
      if ((particles[i][0] < 0) || (particles[i][0] > 176) || (particles[i][1] < 0) || (particles[i][1] > 208)) {
        initParticle(i);
      }
      particles[i][4] = (++particles[i][4] % 10);
    }
    if (punchAnim > 1)
    {
      punchAnim -= 1;
    }
    else
    {
      // Once the push-out has run down, each side image alternates between offsets 0 and 1 every
      // two ticks.
      punchAnim = (tickCount / 2 % 2);
    }
    if (kickAnim > 1)
    {
      kickAnim -= 1;
    }
    else
    {
      kickAnim = (tickCount / 2 % 2);
    }
  }
  
  /**
   * Example: with a row of 8 and 3 ticks left, x comes from index 0, and with 0 ticks left from
   * index 6. Outside a run, the last offsets stay.
   */
  public final void updateShake()
  {
    int diff = shakeEndTick - tickCount;
    if (diff >= 0)
    {
      shakeX = GameTables.shakeOffsets[shakeRow][(GameTables.shakeOffsets[shakeRow].length - 2 - (diff << 1))];
      shakeY = GameTables.shakeOffsets[shakeRow][(GameTables.shakeOffsets[shakeRow].length - 1 - (diff << 1))];
    }
  }
  
  /**
   * Overwrites record 1 with stage, level, unlock mask and substage as bytes. If the store does
   * not exist yet, the error is swallowed and nothing is written.
   */
  public static final void saveProgress()
  {
    byte[] data = new byte[4];
    data[0] = (byte)stage;
    data[1] = (byte)Fighter.level;
    data[2] = Fighter.unlockedMask;
    data[3] = (byte)substage;
    try
    {
      RecordStore recordStore = RecordStore.openRecordStore("mk3", false);
      recordStore.setRecord(1, data, 0, 4);
      recordStore.closeRecordStore();
    }
    catch (RecordStoreException e) {}
  }
}
