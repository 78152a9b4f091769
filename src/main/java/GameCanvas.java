/*
 * Runs a tile-map role-playing game on one canvas. A loop thread updates the game once per
 * fixed-length frame and branches on the static gameState byte: values 10 to 99 go through
 * updateGame, and the splash, title and help screens are handled in run itself. keyPressed runs on
 * the UI thread and onEvent receives menu selections; both mostly change gameState, flags and
 * menus, which the loop and paint then read. Scripts are lines in scriptLines, and runScriptStep
 * runs one of them per frame while scriptMode is 3. Map cells are read in place from
 * resourcePack.data at mapBase, and saveGame and loadGame share one fixed field order in the "S1"
 * record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Runs its own loop thread (Runnable), handles the back command, and receives menu selections in
 * onEvent; the onChange callback does nothing.
 */
public class GameCanvas
  extends Canvas
  implements Runnable, CommandListener, IntPairListener, EventListener
{
  /**
   * Particle systems for the fire summon (item type 6). startEffect drops and recreates both, and
   * the loop updates them while effectActive is set.
   */
  ParticleEffect fireEffect;
  ParticleEffect hitEffect;
  /**
   * Set by startEffect. The loop clears it in the first frame that falls 3000 to 3999 ms after the
   * start, then calls finishEffect to award experience for the actors on screen.
   */
  public boolean effectActive;
  /**
   * When set, item types above 4 (the two summon items) cannot be used. Script opcode '3' sets it
   * per map; startFight forces it on and keeps the map's value in savedItemsRestricted, which
   * clearBattleImages restores.
   */
  public boolean itemsRestricted;
  public boolean savedItemsRestricted;
  /**
   * Effect style. 2 makes the loop advance hitEffect and makes paint draw both particle systems;
   * startEffect sets 2 for the fire summon, and opcode '3' resets any value outside 1..2 to 1.
   */
  public int effectMode = 1;
  /**
   * Help text; only index 0 is used. wrapText breaks it at its newlines and at screen width minus
   * 20 for the scrolling help menu.
   */
  static final String[] introText = { "          - 黄金太阳 -\n\n       《黄金太阳》苍茫大陆神魔之间持续三百年的战火终于熄灭了，魔王被天神封印在封魔山。两百年之后，人们已经渐渐的淡忘了这件事，随着人类欲望的增加，魔王的力量逐渐复苏\n\n - 游戏使用规则 -\n遵循RPG游戏的一般规则，练功-战斗-升级，游戏中遇敌采用的是随机遇敌模式，战斗中如果被敌人打死，游戏会出现结束界面并返回到游戏主界面，游戏中有保存进度的功能，下次游戏可以从进度保存处开始。\n\n          - 按键说明 -\n \n移动：\n    方向键 或 2,4,6,8\n\n确定及系统菜单：\n    左功能键\n\n取消及游戏菜单：\n    右功能键\n\n 打开宝箱/对话和给东西：\n    5键或中间键\n\n    客服电话\n 000-00000000\n 8000000000\n    客服E-mail\n support@service.example\n\n         - 关于游戏-\n\n版本号：1.0.0\n\n发行商\n 晨星互娱工作室 www.publisher.example\n\n 公司简称 晨星互娱\n\n 制作\n 蓝月工作组\n\n\n" };
  static final String[] mainMenuItems = { "新的历程", "旧的回忆", "游戏帮助", "关于游戏", "退出游戏" };
  static final String[] statusMenuItems = { "状态", "物品", "装备", "技能", "系统" };
  static final String[] statusLabels = { "经验：", "金钱：", "生命：", "法力：", "武器：", "攻/防：" };
  /**
   * Copied into a fresh array each time the system menu is built, so refreshSystemMenu can append
   * the on/off word to entry 2 without changing this table.
   */
  static final String[] systemMenuItems = { "保存游戏", "返回主菜单", "音效：", "游戏帮助", "新游戏", "退出游戏" };
  static final String[] battleMenuItems = { "战斗", "物品", "防御", "撤退" };
  static final String[] fightMenuItems = { "攻击", "技能" };
  /**
   * Shop labels in "name - price" form, indexed by item type. makeItemMenu shows only the text
   * before the first '-', so each label must keep that shape.
   */
  static final String[] medicineNames = { "活血药 - 45钱", "治疗药 - 150钱", "回神药 - 45钱", "魔力水 - 150钱", "万能药 - 400钱", "天雷降世 - 1000钱", "神火燎原 - 1000钱" };
  static final String[] itemNames = { "活血药", "治疗药", "回神药", "魔力水", "万能药", "天雷降世", "神火燎原" };
  /**
   * Buy prices by item type, matching the numbers in medicineNames. Selling pays half, rounded
   * down by integer division.
   */
  static int[] itemPrices = { 45, 150, 45, 150, 400, 1000, 1000 };
  /**
   * Effect descriptions by item type. They are shown as the title of the buy and use menus for the
   * highlighted entry; applyItemEffect carries the effects out.
   */
  static final String[] useOptions = { "补100点生命值", "补200点生命值", "补100点法力值", "补200点法力值", "全部补满", "招唤天雷", "招唤天火" };
  static final String[] yesNoOptions = { "是", "否" };
  /**
   * The equipment tables share one type index, the value stored in equipIds: name, price (sold for
   * half), label, attack bonus and defense bonus.
   */
  static final String[] swordNames = { "铁剑", "钢剑", "白金剑" };
  static final int[] swordPrices = { 200, 400, 800 };
  static final String[] swordAttackLabels = { "攻击力20", "攻击力50", "攻击力80" };
  /**
   * A non-zero attack bonus makes the change-equipment step treat the piece as a weapon
   * (equippedSword). A zero would send it to the armor slot and swordDefenseBonus.
   */
  static final int[] swordAttackBonus = { 20, 50, 80 };
  static final int[] swordDefenseBonus = { 10, 25, 35 };
  /**
   * Skill tables indexed by the skill id stored in skillIds. startSkill deducts skillCost from MP;
   * ids 0 to 3 deal the fixed skillDamage, and id 4 heals 500 HP instead.
   */
  static final String[] skillNames = { "十字斩", "百斩", "凤鸣斩", "破魔斩", "回复术" };
  static final int[] skillCost = { 30, 50, 80, 100, 50 };
  static final int[] skillDamage = { 50, 100, 180, 280, 400 };
  /**
   * Menu titles per skill id for the skill lists; only the first five entries correspond to
   * skillNames.
   */
  static final String[] skillDescriptions = { "攻:50 法:-30", "攻:120 法:-50", "攻:220 法:-80", "攻:400 法:-100", "回复:500 法:-50", "攻:400 法:-150", "攻:600 法:-250", "攻:1000 法:-400" };
  static final String[] buyItemOptions = { "购买物品", "卖出物品" };
  static final String[] buyEquipOptions = { "购买装备", "卖出装备" };
  static final String[] loadingText = { "正在加载中..." };
  static final String[] messageLabels = { "作者名字：", "发言内容：" };
  static final String[] communityMenuItems = { "江湖告示", "游戏论坛", "发表言论", "论坛精华" };
  static final String[] elementNames = { "金", "木", "土", "水", "火" };
  /**
   * Prefix to which loadScene appends a scene package name when the package cannot be opened
   * locally.
   */
  static String serverUrl = "http://10.0.0.172:80/jhxq/RC?";
  /**
   * State byte shared by the loop, keyPressed and paint. Values 10 to 99 are in-game and go
   * through updateGame: 11 map walking, 12 dialog, 13 loading, 14 popup, 19 battle menu, 36
   * scripted move, 40 paused. Values from 100 up are splash, title and help screens handled in
   * run.
   */
  static byte gameState;
  private Thread gameThread;
  /**
   * Minimum frame length in milliseconds. The loop waits out the rest of each frame, and the popup
   * and message timers add this value once per frame, so their durations are in milliseconds too.
   */
  public static int frameDelayMs;
  public static Random random = new Random(System.currentTimeMillis());
  static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
  static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
  Image adImage;
  Image backgroundImage;
  Image cursorImage;
  Image winImage;
  public static Image[] handImages;
  public static Image[] menuImages;
  public static Image[] soundImages;
  Image splashImage;
  Image sunImage;
  public static Image dragonImage;
  int menuIndex;
  int blinkCounter;
  /**
   * Two settings kept in record 1 of the "ST" store: storedFlagA in byte 0 and soundOn (1 on, 0
   * off) in byte 1.
   */
  static byte storedFlagA;
  static byte soundOn;
  String blankText = " ";
  Menu helpMenu;
  Menu titleMenu;
  public static SoundPlayer bgMusic;
  Command backCommand = new Command("返回", Command.BACK, 0);
  Command sendCommand = new Command("发送", Command.OK, 0);
  Command nextPageCommand = new Command("下一页", Command.OK, 0);
  Command prevPageCommand = new Command("上一页", Command.OK, 0);
  static ImageArchive resourcePack;
  static ImageArchive battleResourcePack;
  static int screenWidth;
  static int screenHeight;
  static byte loadedCount;
  /**
   * Capacity of the frame cache used by loadCachedImages. clearImageCache rebuilds both arrays at
   * this size and resets loadedCount.
   */
  static byte maxCache = 6;
  static String[] cachedNames = new String[maxCache];
  static Image[][] cachedImages = new Image[maxCache][1];
  /**
   * RGB fill for the enemy HP bar in drawBattle.
   */
  static int hpColor = 16711680;
  static int mpColor = 12933414;
  static int whiteColor = 16777215;
  /**
   * State to return to after a nested screen: the help screen, the pause screen, or the item menu,
   * where 19 means it was opened from battle.
   */
  byte returnState;
  static int eventId;
  /**
   * Battle animation flags set by setEvent and cleared by endEvent; drawBattle decides which
   * sprites, offsets and damage numbers to draw from them.
   */
  boolean playerAttacking;
  boolean showEnemyHit;
  boolean enemyAttacking;
  boolean showPlayerDamage;
  boolean healing;
  boolean specialAttack;
  /**
   * Per-turn rolls from computeDamage: the player's attack and defense, the enemy's attack and
   * defense, and the results dealtDamage (to the enemy) and takenDamage (to the player).
   */
  int attackDamage;
  int playerDefense;
  int enemyAttack;
  int enemyDefense;
  int takenDamage;
  int dealtDamage;
  /**
   * Skill id of the running special attack; computeDamage(0) resets it to 0 for a normal hit.
   * Value 4 (heal) suppresses the enemy flash and the damage number.
   */
  int attackKind;
  /**
   * Tileset frames in reading order. A cell layer value v draws tileImages[v - 1], and 0 draws
   * nothing.
   */
  Image[] tileImages;
  Image tileBuffer;
  Image rowBuffer;
  /**
   * The hero, always actor id 0. enterMap puts it first in actors, so index 0 is the player in the
   * actor loops.
   */
  static Actor player;
  /**
   * All actors on the current map, with the player first; spawnActor adds the others and
   * removeActor takes them out by id.
   */
  static Vector actors = new Vector(50);
  String loadedTileset = null;
  /**
   * Bytes per map cell, one per layer. getTileLayer, isWalkable and setTile all address a cell as
   * mapBase + 4 + index * 2 + layer.
   */
  byte collisionLayers = 2;
  /**
   * Pixel offset of the map on screen, 0 or negative while scrolled. Its absolute value is the map
   * position of the screen's top-left corner.
   */
  int mapOffsetX;
  int mapOffsetY;
  String currentScriptPath;
  String[] objectNames;
  int[] objectIds;
  /**
   * Byte offset of the current map inside resourcePack.data. Four header bytes (columns, rows,
   * tile width, tile height) come before the cell data.
   */
  int mapBase;
  int mapCols;
  int mapRows;
  int tileWidth;
  int tileHeight;
  int viewCols;
  int viewRows;
  /**
   * Direction flags set by keyPressed and read each frame by handleMovementKeys; keyReleased
   * clears all of them at once.
   */
  boolean upPressed;
  boolean downPressed;
  boolean rightPressed;
  boolean leftPressed;
  boolean starHeld;
  /**
   * While set, keyPressed drops every key. Scrolls, scripted moves and the battle intro hold it
   * until their event or move ends.
   */
  boolean inputLocked;
  boolean poundPressed;
  /**
   * Frame count within the current battle event. updateEvent and drawBattle both advance it and
   * compare it with each event's length.
   */
  int animTick;
  boolean eventActive;
  /**
   * Id of the actor the player is talking to or fighting, or -1. canMove sets it on contact and
   * removeActor clears it.
   */
  int activeActorId;
  /**
   * Written by canMove: the last tile index it tested, and whether a tile, rather than an actor or
   * the map edge, blocked the step. The action key and slideAroundObstacle depend on both.
   */
  int blockedTile;
  boolean collided;
  static Image specialImage;
  static Image barFrame;
  static Image[] fireImages;
  public Image hitImage;
  static Image[] attackImages = new Image[2];
  static Image[] attackFrames = new Image[6];
  static Image fightBackground;
  static Image hpIcon;
  /**
   * Read cursor into resourcePack.data, used by nextMapByte while enterMap parses a map.
   */
  int readPos;
  int frameCounter;
  /**
   * Frames the star key has been held, counted in handleMovementKeys during free walking.
   */
  int holdTicks;
  int waitTicks;
  int flashCounter;
  static HttpLoader httpLoader = new HttpLoader();
  String requestedScene = null;
  String loadError = null;
  Image[] dialogImagesTmp;
  boolean pendingLoad;
  /**
   * Tile under the player's box centre on the previous step. An object script therefore fires
   * once, on entering its tile, rather than every frame.
   */
  int lastTileId;
  String tilesetName;
  /**
   * Up to ten trigger tiles added by opcode 'R'. Stepping from one trigger tile onto another that
   * has an object does not fire the object's script.
   */
  byte triggerCount;
  boolean onTrigger;
  int[] triggerTiles = new int[10];
  String currentMapName;
  /**
   * Name of the package loaded into resourcePack. loadScene skips reloading when the name matches;
   * the single-space value forces the next load.
   */
  String currentScene = new String(" ");
  /**
   * Positions in equipIds (slots, not equipment types) of the equipped weapon and armor, or -1
   * when empty. Selling a lower slot shifts these down by one.
   */
  int equippedSword = -1;
  int equippedArmor = -1;
  int spawnCount;
  byte savedMenuIndex;
  /**
   * Set by loadGame, with the saved fields holding the saved player position. spawnActor moves
   * actors off that spot, and resumeScene applies the position and clears the flag.
   */
  boolean restorePosition;
  int savedMapOffX;
  int savedMapOffY;
  int savedMapX;
  int savedMapY;
  int savedScreenX;
  int savedScreenY;
  byte savedDirection;
  Random rng = new Random();
  boolean mapModified;
  boolean showCursor;
  int tickCount = 0;
  byte gameOverFlag;
  long effectStartMs;
  /**
   * Owned items as item-type numbers in decimal strings, at most 30; getItemTypeIndex parses them
   * back.
   */
  static Vector inventory = new Vector();
  /**
   * Learned skill ids (room for 20, unused slots -1) and owned equipment types (room for 30), both
   * filled from the front; skillCount and equipCount give the used length.
   */
  static byte[] skillIds;
  static byte[] equipIds;
  byte skillCount;
  byte equipCount;
  /**
   * Base of the next level threshold. getExpToNextLevel scales it, and levelUp stores the result
   * back.
   */
  int expNeeded;
  int extraValue;
  /**
   * Star presses since the last up key.
   */
  int cheatCount;
  int shopEquipCount;
  Menu loadingMenu;
  Menu statusPanel;
  Menu statusInfoMenu;
  Menu useItemMenu;
  Menu systemMenu;
  Menu popupMenu;
  Menu messageMenu;
  Menu battleMenu;
  Menu fightSubMenu;
  Menu buyItemMenu;
  Menu sellItemMenu;
  Menu shopMenu;
  Menu equipShopMenu;
  Menu confirmMenu;
  Menu skillListMenu;
  Menu changeEquipMenu;
  Menu battleSkillMenu;
  Menu buyEquipMenu;
  Menu sellEquipMenu;
  /**
   * Dialog text wrapped to screen width minus 20. paint shows two lines starting at dialogScroll,
   * and the loop advances it.
   */
  static String[] dialogLines;
  String dialogTitle;
  int dialogPosition;
  int pulseFrame;
  int popupDuration;
  int popupElapsed;
  int messageDuration;
  int messageElapsed;
  boolean messageActive;
  final int defaultLayers = 2;
  int dialogScroll = 0;
  String battleName;
  boolean clearScreen;
  boolean gameStarted;
  /**
   * Scripted move state for gameState 36: direction, step counter, step total from startMove, and
   * the moving actor's id (0 for the player, -1 when none).
   */
  int moveDirection;
  int moveTick;
  int moveSteps;
  int moveActorId;
  static String[] popupLines;
  static String[] messageLines;
  /**
   * Number of script lines before the first popup ('4') or resume ('I') line. The loading screen
   * shows progress as scriptLine out of this.
   */
  public int loadingTotal;
  int loadingAngle;
  /**
   * Pixels still to scroll in event 50, and the step per frame; each frame moves both remainders
   * toward zero by scrollStep.
   */
  int scrollRemainX;
  int scrollRemainY;
  int scrollStep;
  boolean screenReady = true;
  String hudMessage;
  String spareText = " ";
  /**
   * Index of the next script line to run. runScriptStep increments it after each line, so opcodes
   * that jump set it to the target line or one before it.
   */
  private static int scriptLine;
  private static Vector scriptLines;
  /**
   * Script variables as name/value pairs. The first five names come from initVariables, and
   * saveGame stores only the values, in list order.
   */
  public static Vector variables;
  /**
   * Script runner mode: 3 runs one line per frame, 4 pauses the script, and 5 means no script is
   * running; 5 is the only mode in which the player can walk.
   */
  public static int scriptMode;
  public static String scriptPath;
  public boolean needsRedraw;
  /**
   * splitFrames makes pixels equal to this ARGB value fully transparent, using this field rather
   * than its own transparent argument. -1 is opaque white, the colour each frame is filled with
   * before drawing, so uncovered areas disappear.
   */
  public static int transparentRgb = -1;
  /**
   * When set, keyPressed makes every key code non-negative before matching it.
   */
  public static boolean absoluteKeys;
  /**
   * True from startFight until the battle ends or the player flees. While it is set, startFight
   * returns at once and contact scripts do not start.
   */
  private static boolean battleLocked = false;
  /**
   * Set by keyPressed in the dialog state and consumed by the loop thread, which scrolls or closes
   * the dialog.
   */
  public static boolean dialogAdvance;
  /**
   * Action key pressed on the map. updateGame handles it on its next frame and clears it.
   */
  public static boolean pendingSelect;
  
  /**
   * Starts the loop thread at once. gameState stays at its default 0 until the last line sets it
   * to 100, so until then the loop's switch falls to its default and only waits out frames.
   */
  public GameCanvas()
  {
    setFullScreenMode(true);
    
    screenWidth = getWidth();
    // Height is fixed at 128 pixels whatever getHeight reports; the map, menu and battle layouts
    // all assume it.
    screenHeight = 128;
    
    frameDelayMs = 60;
    if (this.gameThread == null)
    {
      this.gameThread = new Thread(this);
      this.gameThread.start();
    }
    SaveStore store = new SaveStore();
    store.open("ST");
    // On first run, record 1 is created with both settings on; saveSettings later overwrites that
    // record and relies on it existing.
    if (store.count() > 0)
    {
      byte[] settings = store.read(1);
      storedFlagA = settings[0];
      soundOn = settings[1];
    }
    else
    {
      soundOn = 1;
      storedFlagA = 1;
      byte[] settings = new byte[2];
      settings[1] = 1;
      settings[0] = 1;
      store.add(settings);
    }
    store.close();
    gameState = 100;
  }
  
  /**
   * Overwrites record 1 of "ST" with the two settings. Any store error is ignored, which leaves
   * the old values stored.
   */
  private void saveSettings()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore("ST", true);
      byte[] settings = new byte[2];
      settings[0] = storedFlagA;
      settings[1] = soundOn;
      store.setRecord(1, settings, 0, 2);
      store.closeRecordStore();
    }
    catch (Exception e) {}
  }
  
  /**
   * The "PAK" store holds one record store name per record, numbered from 1. Each named store is
   * deleted and the list itself is kept; the title screen's star key calls this.
   */
  public void deletePackages()
  {
    SaveStore store = new SaveStore();
    store.open("PAK");
    int count = store.count();
    for (int i = 0; i < count; i++) {
      SaveStore.delete(store.readString(i + 1));
    }
    store.close();
  }
  
  /**
   * Only the back command is handled. It returns the display to the application's main screen and
   * sets the state to map walking.
   */
  public void commandAction(Command command, Displayable displayable)
  {
    if (command == this.backCommand)
    {
      iApp.display.setCurrent(iApp.mainScreen);
      gameState = 11;
    }
  }
  
  public static void drawTitle() {}
  
  /**
   * Loads the win picture and enters state 109. There the loop counts frames until waitTicks
   * passes 20, and changeScene(0) then returns to the title. A failed load leaves winImage
   * unchanged.
   */
  public void loadWinImage()
  {
    try
    {
      this.winImage = Image.createImage("/win.i");
    }
    catch (Exception e) {}
    gameState = 109;
  }
  
  /**
   * Drops the splash image and opens the title package. It cuts the sheets into frames (hand
   * 17x18, menu labels 76x18, sound icons 16x17), then enters title state 101. Background music
   * starts only when sound is on.
   */
  public void loadMainResources()
  {
    this.splashImage = null;
    System.gc();
    resourcePack = new ImageArchive("/ma.pak");
    this.adImage = resourcePack.getImage("/ad.i");
    this.backgroundImage = resourcePack.getImage("/back.i");
    handImages = splitFrames(resourcePack.getImage("/hand.i"), -1, 17, 18);
    menuImages = splitFrames(resourcePack.getImage("/menu.i"), -1, 76, 18);
    soundImages = splitFrames(resourcePack.getImage("/sound.i"), -1, 16, 17);
    this.menuIndex = 0;
    gameState = 101;
    bgMusic = new SoundPlayer("/bjsound.mid", "audio/midi");
    if (soundOn == 1) {
      bgMusic.play();
    }
  }
  
  /**
   * Frees all title graphics before startGame loads the game packages. State -1 is in neither the
   * in-game range nor a title case, so the loop idles while loading. State 99 afterwards has no
   * case in updateGame, which just runs the loaded script until one of its lines sets a real
   * state.
   */
  public void leaveTitle()
  {
    this.adImage = null;
    this.backgroundImage = null;
    menuImages = null;
    soundImages = null;
    handImages = null;
    this.titleMenu = null;
    this.splashImage = null;
    System.gc();
    gameState = -1;
    startGame(this.restorePosition);
    System.gc();
    gameState = 99;
  }
  
  public void run()
  {
    for (;;)
    {
      long start = System.currentTimeMillis();
      if ((gameState >= 10) && (gameState < 100))
      {
        updateGame();
      }
      else
      {
        switch (gameState)
        {
        // Splash: resources load once frameCounter passes 30, and paint picks the splash pictures
        // from the same counter meanwhile.
        case 100: 
          if (this.frameCounter > 30) {
            loadMainResources();
          }
          this.frameCounter += 1;
          repaint();
          break;
        case 101: 
        case 104: 
          repaint();
          break;
        case 102: 
          this.helpMenu.update();
          repaint();
          break;
        // Ending picture: once waitTicks passes 20, changeScene(0) frees the map and reloads the
        // title.
        case 109: 
          if (this.waitTicks > 20) {
            changeScene(0);
          }
          this.waitTicks += 1;
          redraw();
          break;
        default: 
          break;
        }
      }
      // Advances the dialog by two lines, or by one when fewer than two would remain; reaching the
      // last line index closes it. Example with 5 lines: scroll goes 0, 2, 3, then the next press
      // makes it 4 and returns to the map with the script resumed.
      if (dialogAdvance)
      {
        if (this.dialogScroll + 2 >= dialogLines.length - 1) {
          this.dialogScroll += 1;
        } else {
          this.dialogScroll += 2;
        }
        if (this.dialogScroll >= dialogLines.length - 1)
        {
          setMode(3);
          gameState = 11;
        }
        dialogAdvance = false;
      }
      // Busy-waits with yield until frameDelayMs has passed since the frame began; a slower frame
      // simply runs over.
      while (System.currentTimeMillis() - start < frameDelayMs) {
        Thread.yield();
      }
      if (this.effectActive)
      {
        if (this.fireEffect != null) {
          this.fireEffect.update();
        }
        if ((this.effectMode == 2) && (this.hitEffect != null)) {
          this.hitEffect.advance();
        }
        // Integer seconds since the effect began, so the first frame in the 3000 to 3999 ms window
        // ends it.
        if ((System.currentTimeMillis() - this.effectStartMs) / 1000L == 3L)
        {
          this.effectActive = false;
          finishEffect();
        }
      }
    }
  }
  
  /**
   * Adds up smallFont character widths one by one; an empty string gives 0.
   */
  public static int stringWidth(String text)
  {
    int width = 0;
    for (int i = 0; i < text.length(); i++) {
      width += smallFont.charWidth(text.charAt(i));
    }
    return width;
  }
  
  public static void drawSprite(Graphics g, Image image, int x, int y)
  {
    if (image != null) {
      g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }
  }
  
  /**
   * Draws the text four times, shifted 1 px each way, in outlineColor, then once on top in
   * textColor.
   */
  public static void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int textColor)
  {
    g.setColor(outlineColor);
    g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
    g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
    g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
    g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
    
    g.setColor(textColor);
    g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
  }
  
  /**
   * Cuts a sprite sheet into frameWidth by frameHeight images in reading order. It uses width /
   * frameWidth columns and height / frameHeight rows and drops any leftover strip; a null sheet
   * gives null.
   */
  public static Image[] splitFrames(Image image, int transparent, int frameWidth, int frameHeight)
  {
    if (image == null) {
      return null;
    }
    int offset = 0;
    
    int columns = image.getWidth() / frameWidth;
    int rows = image.getHeight() / frameHeight;
    Image[] frames = new Image[columns * rows];
    int[] pixels = new int[frameWidth * frameHeight];
    Image frame = Image.createImage(frameWidth, frameHeight);
    for (int i = 0; i < columns * rows; i++)
    {
      // The sheet is drawn at a negative position so the wanted cell lands at 0,0. Example, a
      // 34-pixel-wide sheet of 17x18 frames: offsets 0, -17, -34, -51 give x,y of 0,0, -17,0,
      // 0,-18 and -17,-18.
      int x = offset % image.getWidth();
      int y = offset / image.getWidth() * frameHeight;
      // One frame buffer is reused; filling it white first keeps pixels of the previous cell from
      // showing through.
      Graphics g = frame.getGraphics();
      g.setColor(whiteColor);
      g.fillRect(0, 0, frame.getWidth(), frame.getHeight());
      g.drawImage(image, x, y, 0);
      frame.getRGB(pixels, 0, frameWidth, 0, 0, frameWidth, frameHeight);
      for (int p = 0; p < pixels.length; p++) {
        if (pixels[p] == transparentRgb) {
          pixels[p] = 0;
        }
      }
      frames[i] = Image.createRGBImage(pixels, frameWidth, frameHeight, true);
      
      // negative offsets shift the sheet left and up under the frame buffer
      offset -= frameWidth;
    }
    return frames;
  }
  
  /**
   * Splits text at each newline and wherever the running smallFont width reaches maxWidth. On a
   * width break, the character that overflowed starts the next line but its width is not counted
   * there; a newline itself is dropped.
   */
  public static String[] wrapText(String text, int maxWidth)
  {
    int lineStart = 0;
    int lineEnd = 0;
    int width = 0;
    int lineCount = 0;
    
    Vector lines = new Vector();
    for (int i = 0; i < text.length(); i++)
    {
      width += smallFont.charWidth(text.charAt(i));
      if ((width >= maxWidth) || (text.charAt(i) == '\n'))
      {
        lineEnd = i;
        lines.addElement(new String(text.substring(lineStart, lineEnd)));
        lineStart = i;
        if (text.charAt(i) == '\n') {
          lineStart++;
        }
        lineCount++;
        width = 0;
      }
    }
    // Adds the tail after the last break. Text with no break comes back as one line, empty text as
    // an empty array, and text ending in a newline gets a final empty line.
    if (lineEnd < text.length())
    {
      if (text.charAt(lineEnd) == '\n') {
        lineEnd++;
      }
      lines.addElement(new String(text.substring(lineEnd, text.length())));
    }
    String[] result = new String[lines.size()];
    for (int i = 0; i < lines.size(); i++) {
      result[i] = ((String)lines.elementAt(i));
    }
    return result;
  }
  
  /**
   * Sets up a game session. It opens the battle package (once, then keeps it), builds the shared
   * menus, empties the inventory and creates fresh script variables, then runs the opening script
   * or restores the save. initVariables must run before loadScript or loadGame, because both use
   * the vectors it creates.
   */
  public void startGame(boolean restore)
  {
    this.waitTicks = 0;
    if (battleResourcePack == null) {
      battleResourcePack = new ImageArchive("/co.pak");
    }
    fireImages = splitFrames(battleResourcePack.getImage("/fire.i"), -1, 13, 20);
    this.hitImage = battleResourcePack.getImage("/hit.i");
    httpLoader.setListener(this);
    showLoading("");
    // A new hero actor on every start; resetStats then derives the first level threshold from its
    // experience.
    player = new Actor("/rl.r", 0);
    player.kind = 1;
    
    resetStats();
    
    this.adImage = battleResourcePack.getImage("/ad.i");
    
    this.dialogImagesTmp = new Image[5];
    
    // The yes/no menu is shared by every purchase, sale, use and equipment change; its title
    // string records which one it is confirming.
    this.confirmMenu = new Menu(" ", yesNoOptions, 60, 80, 2, 1, 80);
    this.confirmMenu.setListener(this);
    this.confirmMenu.layout();
    this.confirmMenu.center();
    
    this.buyItemMenu = new Menu(" ", medicineNames, 16, 18, 4, 1, 88);
    this.buyItemMenu.height = 120;
    this.buyItemMenu.layout();
    
    this.loadingMenu = new Menu("", loadingText, 0, 0, 1, 1, 100);
    this.loadingMenu.layout();
    this.loadingMenu.center();
    this.loadingMenu.enabled = false;
    
    this.popupDuration = 800;
    this.gameStarted = true;
    this.loadingMenu.height = 100;
    resetInventory();
    gameState = 13;
    redraw();
    initVariables();
    // A new game clears both equipment slots; a restore takes them from the save.
    if (!restore)
    {
      loadScript(battleResourcePack, "/start.s");
      setMode(3);
      this.equippedSword = -1;
      this.equippedArmor = -1;
    }
    else
    {
      loadGame();
    }
  }
  
  /**
   * Writes one record to "S1" in a fixed field order that loadGame reads back exactly, so any new
   * field must be added to both at the same position. The old store is deleted first, so the new
   * record becomes record 1.
   */
  public void saveGame()
  {
    showPopup("游戏已保存", 800);
    redraw();
    SaveStore.delete("S1");
    SaveStore store = new SaveStore();
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      
      // Only variable values are stored. Their names come back from the script's '7' declarations,
      // matched by position.
      out.writeShort(variables.size());
      for (int i = 0; i < variables.size(); i++) {
        out.writeInt(((NamedIndex)variables.elementAt(i)).value);
      }
      out.writeShort(this.mapOffsetX);
      out.writeShort(this.mapOffsetY);
      out.writeShort(player.level);
      out.writeInt(player.exp);
      out.writeInt(player.money);
      out.writeInt(this.expNeeded);
      out.writeInt(player.hp);
      out.writeInt(player.maxHp);
      out.writeInt(player.mp);
      out.writeInt(player.maxMp);
      out.writeInt(player.attack);
      out.writeInt(player.defense);
      out.writeShort(player.mapX);
      out.writeShort(player.mapY);
      out.writeShort(player.screenX);
      out.writeShort(player.screenY);
      out.writeByte(player.direction);
      out.writeInt(this.extraValue);
      out.writeByte(this.skillCount);
      out.writeByte(this.equipCount);
      out.writeInt(this.equippedSword);
      out.writeInt(this.equippedArmor);
      // Each item is stored as one type byte, and skills and equipment as byte ids. The map and
      // script names are each a length byte followed by the string's bytes.
      out.writeShort(inventory.size());
      for (int i = 0; i < inventory.size(); i++) {
        out.writeByte(parseInt((String)inventory.elementAt(i)));
      }
      for (int i = 0; i < this.skillCount; i++) {
        out.writeByte(skillIds[i]);
      }
      for (int i = 0; i < this.equipCount; i++) {
        out.writeByte(equipIds[i]);
      }
      out.writeByte(this.currentMapName.length());
      out.write(this.currentMapName.getBytes());
      out.writeByte(this.currentScriptPath.length());
      out.write(this.currentScriptPath.getBytes());
      
      store.open("S1");
      store.add(bytes.toByteArray());
      store.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Also empties the actor list; enterMap adds the player back afterwards.
   */
  public static void clearImageCache()
  {
    actors.removeAllElements();
    cachedNames = null;
    cachedImages = null;
    System.gc();
    cachedNames = new String[maxCache];
    cachedImages = new Image[maxCache][1];
    loadedCount = 0;
  }
  
  /**
   * Returns the cached frames for a sheet name, cutting and caching them on first use. Entries are
   * added in order and only clearImageCache frees them, so up to maxCache distinct names fit
   * between clears.
   */
  public static Image[] loadCachedImages(ImageArchive archive, String name, int transparent, int frameWidth, int frameHeight)
  {
    int found = -1;
    for (int i = 0; i < loadedCount; i++) {
      if (name.compareTo(cachedNames[i]) == 0)
      {
        found = i;
        break;
      }
    }
    if (found == -1)
    {
      cachedNames[loadedCount] = name;
      cachedImages[loadedCount] = splitFrames(archive.getImage(name), transparent, frameWidth, frameHeight);
      loadedCount++;
      return cachedImages[(loadedCount - 1)];
    }
    return cachedImages[found];
  }
  
  /**
   * Restores a save from "S1", falling back to "S1bak". With neither, it reports that there is no
   * save, reactivates the system menu and resumes the script. On success the position is copied
   * into the saved fields, and two script lines are queued: load the saved scene package, then
   * chain to the saved script.
   */
  public void loadGame()
  {
    SaveStore store = new SaveStore();
    store.open("S1");
    if (store.count() <= 0)
    {
      store.close();
      store.open("S1bak");
      if (store.count() <= 0)
      {
        showMessage("游戏没有任何存档数据！", 1000, (byte)0);
        this.systemMenu.activate();
        setMode(3);
        store.close();
        return;
      }
      clearScript();
      this.currentScene = " ";
      showLoading("");
      redraw();
    }
    else
    {
      clearScript();
      this.currentScene = " ";
      showLoading("");
      redraw();
    }
    try
    {
      byte[] record = store.read(1);
      ByteArrayInputStream bytes = new ByteArrayInputStream(record);
      DataInputStream in = new DataInputStream(bytes);
      // Writes into the variable entries by index. Entries past the list's end are added without a
      // name; '7' names them again, in the order they were declared.
      short variableCount = in.readShort();
      for (int i = 0; i < variableCount; i++) {
        if (i == variables.size())
        {
          NamedIndex variable = new NamedIndex();
          variable.name = "";
          variables.addElement(variable);
        }
        ((NamedIndex)variables.elementAt(i)).value = in.readInt();
      }
      this.mapOffsetX = in.readShort();
      this.mapOffsetY = in.readShort();
      player.level = in.readShort();
      player.exp = in.readInt();
      player.money = in.readInt();
      this.expNeeded = in.readInt();
      player.hp = in.readInt();
      player.maxHp = in.readInt();
      player.mp = in.readInt();
      player.maxMp = in.readInt();
      player.attack = in.readInt();
      player.defense = in.readInt();
      player.mapX = in.readShort();
      player.mapY = in.readShort();
      player.screenX = in.readShort();
      player.screenY = in.readShort();
      player.direction = in.readByte();
      this.extraValue = in.readInt();
      this.skillCount = in.readByte();
      this.equipCount = in.readByte();
      this.equippedSword = in.readInt();
      this.equippedArmor = in.readInt();
      // The inventory is replaced, while the skill and equipment arrays are overwritten only up to
      // the saved counts.
      short itemCount = in.readShort();
      inventory.removeAllElements();
      for (int i = 0; i < itemCount; i++) {
        inventory.addElement(intToString(in.readByte()));
      }
      for (int i = 0; i < this.skillCount; i++) {
        skillIds[i] = in.readByte();
      }
      for (int i = 0; i < this.equipCount; i++) {
        equipIds[i] = in.readByte();
      }
      byte[] mapNameBytes = new byte[in.readByte()];
      in.read(mapNameBytes);
      this.currentMapName = new String(mapNameBytes);
      
      byte[] scriptBytes = new byte[in.readByte()];
      in.read(scriptBytes);
      String script = new String(scriptBytes);
      
      this.savedMapOffX = this.mapOffsetX;
      this.savedMapOffY = this.mapOffsetY;
      this.savedMapX = player.mapX;
      this.savedMapY = player.mapY;
      this.savedScreenX = player.screenX;
      this.savedScreenY = player.screenY;
      this.savedDirection = player.direction;
      this.restorePosition = true;
      // Starts from the beginning of the now-empty script, so the two queued lines run next;
      // setMode(3) at the end starts them.
      scriptLine = 0;
      pushScriptLine("M" + this.currentMapName);
      pushScriptLine("6" + script);
      
      in.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    store.close();
    System.gc();
    setMode(3);
  }
  
  /**
   * Parses a decimal item-type string; malformed text gives 0.
   */
  public int parseInt(String text)
  {
    return parseIntValue(text);
  }
  
  public String intToString(int value)
  {
    return String.valueOf(value);
  }
  
  /**
   * Sets the first level threshold to four times the hero's current experience and empties the
   * inventory.
   */
  public void resetStats()
  {
    this.expNeeded = (player.exp * 4);
    inventory.removeAllElements();
  }
  
  /**
   * Experience total that triggers the next level. Level 1 needs 100, and from level 25 it returns
   * 9999999 (levelUp stops at 25 anyway). Otherwise the previous threshold grows to (220 - 3L -
   * L/10) percent of itself: at level 2 with expNeeded 100 that is 100 * 214 / 100 = 214.
   */
  public int getExpToNextLevel()
  {
    if (player.level >= 25) {
      return 9999999;
    }
    if (player.level == 1) {
      return 100;
    }
    return this.expNeeded * (220 - player.level * 3 - player.level / 10) / 100;
  }
  
  /**
   * Raises the level by one, up to 25. The new threshold is stored first because getExpToNextLevel
   * uses the level before the increase. HP, MP, attack and defense are scaled to rate = 132 - L -
   * L/10 percent for the new level L, HP and MP are refilled, and level 5 teaches skill 2.
   */
  public void levelUp()
  {
    if (player.level >= 25) {
      return;
    }
    this.expNeeded = getExpToNextLevel();
    player.level += 1;
    if (player.level == 5) {
      learnSkill((byte)2, true);
    }
    int rate = 132 - player.level - player.level / 10;
    if (rate <= 100) {
      rate = 103;
    }
    player.maxHp = player.maxHp * rate / 100;
    player.hp = player.maxHp;
    
    player.maxMp = (player.maxMp * rate / 101);
    player.mp = player.maxMp;
    
    // The weapon bonus is removed before scaling and added back afterwards, so equipment bonuses
    // never grow. Example at level 5 (rate 127) with attack 70 including a 20 bonus: 50 * 127 /
    // 101 + 20 = 62 + 20 = 82.
    player.attack = ((player.attack - getSwordAttack()) * rate / 101 + getSwordAttack());
    player.defense = ((player.defense - getSwordDefense()) * rate / 102 + 
      getSwordDefense());
  }
  
  /**
   * Makes sceneName the current package; the same name returns true at once. A package found
   * locally replaces resourcePack after the tile and image caches are freed. Otherwise the state
   * becomes 27, scripts pause, httpLoader is asked to fetch the package from serverUrl, and the
   * method returns false.
   */
  public boolean loadScene(String sceneName)
  {
    this.requestedScene = sceneName;
    if (this.currentScene.compareTo(sceneName) == 0) {
      return true;
    }
    boolean found = true;
    InputStream stream = ImageArchive.openStream(sceneName);
    if (stream != null)
    {
      clearTileCache();
      clearImageCache();
      resourcePack = null;
      System.gc();
      this.currentScene = sceneName;
      // the stream that was found is the one read: load closes it
      resourcePack = new ImageArchive();
      resourcePack.load(stream);
      this.mapModified = false;
    }
    else
    {
      found = false;
    }
    if (!found)
    {
      gameState = 27;
      setMode(4);
      clearTileCache();
      httpLoader.request(serverUrl + sceneName);
      return false;
    }
    setMode(3);
    return found;
  }
  
  /**
   * Resets the map offsets, the skills (every slot -1), the equipment count and the inventory;
   * equipIds becomes a fresh zeroed array.
   */
  public final void resetInventory()
  {
    this.mapOffsetY = 0;
    this.mapOffsetX = 0;
    skillIds = new byte[20];
    equipIds = new byte[30];
    this.skillCount = 0;
    this.equipCount = 0;
    for (int i = 0; i < skillIds.length; i++) {
      skillIds[i] = -1;
    }
    inventory.removeAllElements();
  }
  
  /**
   * First visible map column, guarded against the zero tile width that applies before any map is
   * entered. Example: offset -40 with 16-pixel tiles gives column 2.
   */
  public final int getStartCol()
  {
    if (this.tileWidth <= 0) {
      return 0;
    }
    return Math.abs(this.mapOffsetX) / this.tileWidth;
  }
  
  public final int getStartRow()
  {
    if (this.tileHeight <= 0) {
      return 0;
    }
    return Math.abs(this.mapOffsetY) / this.tileHeight;
  }
  
  /**
   * Columns to draw: one more than fit on screen, so a partly scrolled tile at each side is
   * covered, except when the map's right edge sits exactly on the screen edge.
   */
  public final int getViewColsCount()
  {
    if (this.mapCols * this.tileWidth + this.mapOffsetX == screenWidth) {
      return this.viewCols;
    }
    return this.viewCols + 1;
  }
  
  public final int getViewRowsCount()
  {
    if (this.mapRows * this.tileHeight + this.mapOffsetY == screenHeight) {
      return this.viewRows;
    }
    return this.viewRows + 1;
  }
  
  /**
   * Reads one layer of a cell. The sign of the stored byte marks a blocking cell (see isWalkable),
   * so the absolute value is the tile number used for drawing.
   */
  public final byte getTileLayer(int col, int row, int layer)
  {
    return (byte)Math.abs(resourcePack.data[(this.mapBase + (this.mapCols * row + col) * 2 + layer + 4)]);
  }
  
  public byte nextMapByte()
  {
    byte b = resourcePack.data[this.readPos];
    this.readPos += 1;
    return b;
  }
  
  /**
   * Parses a map from the current package and makes it active. Scripts pause while it runs, keys
   * and offsets are reset, and the actor list is rebuilt with only the player. Layout at mapBase:
   * columns, rows, tile width and tile height (one byte each), then columns * rows * 2 layer
   * bytes, then the object table.
   */
  public boolean enterMap(String mapName, String tileset)
  {
    if (actors != null) {
      actors.removeAllElements();
    }
    setMode(4);
    
    this.rightPressed = false;
    this.leftPressed = false;
    this.downPressed = false;
    this.upPressed = false;
    this.starHeld = false;
    this.mapOffsetY = 0;
    this.mapOffsetX = 0;
    this.needsRedraw = true;
    
    // The save stores this script path, so a restore runs it again.
    this.currentScriptPath = scriptPath;
    this.tileBuffer = null;
    this.rowBuffer = null;
    this.objectNames = null;
    clearImageCache();
    System.gc();
    this.triggerCount = 0;
    this.spawnCount = 0;
    actors.addElement(player);
    player.resetPosition();
    this.readPos = (this.mapBase = resourcePack.offsets[
      resourcePack.indexOf(mapName)]);
    this.mapCols = nextMapByte();
    this.mapRows = nextMapByte();
    this.tileWidth = nextMapByte();
    this.tileHeight = nextMapByte();
    // skip the tile layers to reach the object table
    this.readPos += this.mapCols * this.mapRows * this.collisionLayers;
    // Object table: a count byte, then for each object a 16-bit big-endian tile index, a length
    // byte and that many name bytes. Each name is a script file that runs when the player touches
    // or selects that tile.
    byte count = nextMapByte();
    this.objectNames = new String[count];
    this.objectIds = new int[count];
    int index = 0;
    for (int i = 0; i < count; i++)
    {
      int id = nextMapByte() << 8 | nextMapByte() & 0xFF;
      byte length = nextMapByte();
      this.objectIds[index] = id;
      String name = new String(resourcePack.data, this.readPos, length);
      this.readPos += length;
      this.objectNames[index] = name;
      index++;
    }
    this.tilesetName = tileset;
    // The tileset is cut again only when its name changes, and only after the header is read,
    // because splitFrames needs the new tile size.
    if (this.loadedTileset == null) {
      loadTileset(tileset);
    } else if (this.loadedTileset.compareTo(tileset) != 0) {
      loadTileset(tileset);
    }
    // The off-screen buffers are one tile larger than the screen in each direction.
    this.viewCols = (screenWidth / this.tileWidth);
    this.viewRows = (screenHeight / this.tileHeight);
    this.tileBuffer = Image.createImage((this.viewCols + 1) * this.tileWidth, (this.viewRows + 1) * this.tileHeight);
    this.rowBuffer = Image.createImage((this.viewCols + 1) * this.tileWidth, this.tileHeight);
    setMode(3);
    return true;
  }
  
  public void clearTileCache()
  {
    this.tileImages = null;
    System.gc();
  }
  
  /**
   * Looks the tileset up in the scene package and then in the battle package, and cuts it to the
   * current tile size.
   */
  public void loadTileset(String name)
  {
    clearTileCache();
    Image image = resourcePack.getImage(name);
    if (image == null) {
      image = battleResourcePack.getImage(name);
    }
    this.tileImages = splitFrames(image, 0, this.tileWidth, this.tileHeight);
  }
  
  /**
   * Linear search of the object table. Entries whose name clearObject removed no longer match;
   * returns -1 when none does.
   */
  public int findObjectIndex(int tile)
  {
    for (int i = 0; i < this.objectIds.length; i++) {
      if ((tile == this.objectIds[i]) && (this.objectNames[i] != null)) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Action keys are codes -6, -5, 20 and 22 and keypad 5.
   */
  public static boolean isActionKey(int keyCode)
  {
    if ((keyCode != -6) && (keyCode != Canvas.KEY_NUM5) && (keyCode != -5) && (keyCode != 20) && (keyCode != 22)) {
      return false;
    }
    return true;
  }
  
  /**
   * Each action accepts several codes: a negative navigation or soft key code, a small positive
   * code and the keypad digit. absoluteKeys turns negative codes positive before matching. While
   * inputLocked is set, every key is dropped.
   */
  public void keyPressed(int keyCode)
  {
    if (absoluteKeys) {
      keyCode = Math.abs(keyCode);
    }
    if (this.inputLocked) {
      return;
    }
    if (keyCode == Canvas.KEY_POUND) {
      this.poundPressed = true;
    }
    switch (gameState)
    {
    // Map walking: right soft key opens the status panel at its last selection, left soft key the
    // system menu. The action key asks updateGame to interact, and the direction keys set movement
    // flags.
    case 11: 
      switch (keyCode)
      {
      case -7: 
      case 21: 
        this.statusPanel = new Menu(null, statusMenuItems, 80, 20, 5, 1, 35);
        this.statusPanel.height = 40;
        this.statusPanel.selectedIndex = this.savedMenuIndex;
        gameState = 16;
        break;
      case -6: 
      case 22: 
      {
        // The labels are copied so refreshSystemMenu can write the sound state into this menu's
        // own array.
        String[] items = new String[systemMenuItems.length];
        for (int i = 0; i < systemMenuItems.length; i++) {
          items[i] = systemMenuItems[i];
        }
        this.systemMenu = new Menu(null, items, 52, 52, 4, 1, 76);
        this.systemMenu.style = 1;
        this.systemMenu.height = 90;
        refreshSystemMenu();
        this.systemMenu.layout();
        this.systemMenu.center();
        gameState = 18;
        break;
      }
      case -5: 
      case 20: 
      case Canvas.KEY_NUM5: 
        pendingSelect = true;
        break;
      case -4: 
      case 5: 
      case Canvas.KEY_NUM6: 
        this.rightPressed = true;
        break;
      case -3: 
      case 2: 
      case Canvas.KEY_NUM4: 
        this.leftPressed = true;
        break;
      case -2: 
      case 6: 
      case Canvas.KEY_NUM8: 
        this.downPressed = true;
        break;
      case -1: 
      case 1: 
      case Canvas.KEY_NUM2: 
        this.cheatCount = 0;
        this.upPressed = true;
        break;
      case Canvas.KEY_STAR: 
        // Each star press restarts the hold count and adds one to cheatCount; the up key clears
        // cheatCount.
        this.holdTicks = 0;
        this.starHeld = true;
        this.cheatCount += 1;
        break;
      case Canvas.KEY_NUM0: 
        // key sequence: five presses of * grant gold
        if (this.cheatCount == 5) {
          addGold(this.holdTicks * 5, true);
        }
        break;
      case Canvas.KEY_NUM1: 
      {
        String path = "/MISSIONX.s";
        // Runs the MISSIONX script only if the package contains it and star was pressed since the
        // last up key.
        if ((resourcePack.indexOf(path) > 0) && (this.cheatCount > 0))
        {
          loadScript(resourcePack, path);
          setMode(3);
        }
        player.setPose(1);
        break;
      }
      default: 
        break;
      }
      // Every key in this state restarts holdTicks after the switch, so keypad 0 reads the count
      // from before this press.
      this.holdTicks = 0;
      break;
    case 12: 
      // The action key or a down key asks the loop to scroll the dialog.
      if ((isActionKey(keyCode)) || (keyCode == -2) || (keyCode == Canvas.KEY_NUM8) || (keyCode == 6)) {
        dialogAdvance = true;
      }
      break;
    case 16: 
      this.statusPanel.handleKey(keyCode);
      // The selection is kept so that reopening the panel starts on the same entry.
      this.savedMenuIndex = ((byte)this.statusPanel.getSelected());
      if ((keyCode == -7) || (keyCode == 21))
      {
        this.statusPanel = null;
        for (int i = 0; i < this.dialogImagesTmp.length; i++) {
          this.dialogImagesTmp[i] = null;
        }
        System.gc();
        gameState = 11;
      }
      break;
    case 17: 
      if ((isActionKey(keyCode)) || (keyCode == -7) || (keyCode == 21))
      {
        this.statusInfoMenu = null;
        gameState = 11;
      }
      break;
    case 18: 
      this.systemMenu.handleKey(keyCode);
      if ((keyCode == -7) || (keyCode == 21))
      {
        this.systemMenu = null;
        gameState = 11;
      }
      break;
    case 19: 
      if ((this.battleMenu != null) && (this.battleMenu.enabled)) {
        this.battleMenu.handleKey(keyCode);
      }
      break;
    case 20: 
      this.shopMenu.handleKey(keyCode);
      if ((keyCode == -7) || (keyCode == 21))
      {
        this.shopMenu = null;
        gameState = 11;
      }
      break;
    case 21: 
      this.buyItemMenu.handleKey(keyCode);
      // The title follows the highlighted item and shows its effect description.
      this.buyItemMenu.title = useOptions[this.buyItemMenu.getSelected()];
      if ((keyCode == -7) || (keyCode == 21))
      {
        gameState = 20;
        this.shopMenu.activate();
        this.shopMenu.layout();
      }
      if (isActionKey(keyCode))
      {
        this.confirmMenu.title = "购买物品";
        this.confirmMenu.resetSelection();
        this.confirmMenu.activate();
        gameState = 23;
      }
      break;
    case 22: 
      this.sellItemMenu.handleKey(keyCode);
      if ((keyCode == -7) || (keyCode == 21))
      {
        gameState = 20;
        this.sellItemMenu = null;
        this.shopMenu.activate();
        this.shopMenu.layout();
      }
      if ((isActionKey(keyCode)) && (inventory.size() > 0))
      {
        this.confirmMenu.title = "卖出物品";
        this.confirmMenu.resetSelection();
        this.confirmMenu.activate();
        gameState = 23;
      }
      break;
    // Confirm menu on the map (23) or in battle (26). The back key returns to the menu its title
    // names; a yes or no choice arrives through onEvent instead.
    case 23: 
    case 26: 
      this.confirmMenu.handleKey(keyCode);
      if ((keyCode != -7) && (keyCode != 21)) {
        break;
      }
      if (this.confirmMenu.title.compareTo("购买物品") == 0)
      {
        this.buyItemMenu.activate();
        gameState = 21;
      }
      else if (this.confirmMenu.title.compareTo("卖出物品") == 0)
      {
        this.sellItemMenu.activate();
        gameState = 22;
      }
      else if (this.confirmMenu.title.compareTo("使用物品") == 0)
      {
        // The same use-item menu runs as state 25 in battle and 24 on the map; returnState tells
        // which.
        if (this.returnState == 19)
        {
          this.useItemMenu.activate();
          gameState = 25;
        }
        else
        {
          this.useItemMenu.activate();
          gameState = 24;
        }
      }
      if (this.confirmMenu.title.compareTo("购买装备") == 0)
      {
        this.buyEquipMenu.activate();
        gameState = 34;
        break;
      }
      if (this.confirmMenu.title.compareTo("卖出装备") == 0)
      {
        this.sellEquipMenu.activate();
        gameState = 35;
        break;
      }
      if (this.confirmMenu.title.compareTo("更换装备") == 0)
      {
        this.changeEquipMenu.activate();
        gameState = 30;
      }
      break;
    case 24: 
    case 25: 
      this.useItemMenu.handleKey(keyCode);
      if (this.useItemMenu.getSelected() >= 0) {
        this.useItemMenu.title = useOptions[getItemTypeIndex(this.useItemMenu.getSelected())];
      }
      if ((keyCode == -7) || (keyCode == 21)) {
        if (this.returnState == 19)
        {
          this.battleMenu.activate();
          gameState = 19;
        }
        else
        {
          gameState = 11;
        }
      }
      if ((isActionKey(keyCode)) && (this.useItemMenu.items.length > 0) && 
        (this.useItemMenu.getSelected() >= 0))
      {
        // Item type 5 is refused in battle before the confirm menu opens.
        if ((this.returnState == 19) && (getItemTypeIndex(this.useItemMenu.getSelected()) == 5))
        {
          showMessage("此物品不能在战斗中使用！", 500, (byte)0);
          this.useItemMenu.activate();
          break;
        }
        this.confirmMenu.title = "使用物品";
        this.confirmMenu.resetSelection();
        this.confirmMenu.activate();
        if (this.returnState == 19)
        {
          gameState = 26;
          break;
        }
        gameState = 23;
      }
      break;
    case 28: 
      this.skillListMenu.handleKey(keyCode);
      if (this.skillListMenu.getSelected() >= 0) {
        this.skillListMenu.title = skillDescriptions[skillIds[this.skillListMenu.getSelected()]];
      }
      if ((keyCode == -7) || (keyCode == 21)) {
        gameState = 11;
      }
      break;
    case 30: 
      this.changeEquipMenu.handleKey(keyCode);
      if (this.changeEquipMenu.getSelected() >= 0) {
        this.changeEquipMenu.title = swordAttackLabels[equipIds[this.changeEquipMenu.getSelected()]];
      }
      if ((keyCode != -7) && (keyCode != 21))
      {
        if ((isActionKey(keyCode)) && (this.changeEquipMenu.getSelected() >= 0))
        {
          int selected = this.changeEquipMenu.getSelected();
          if (selected >= 0)
          {
            // A piece already worn in either slot cannot be chosen again.
            if ((selected != this.equippedSword) && (selected != this.equippedArmor))
            {
              this.confirmMenu.title = "更换装备";
              this.confirmMenu.resetSelection();
              this.confirmMenu.activate();
              gameState = 23;
              break;
            }
            showMessage("此装备正在使用中！", 500, (byte)0);
            this.changeEquipMenu.activate();
          }
        }
        break;
      }
      gameState = 11;
      break;
    case 32: 
      this.battleSkillMenu.handleKey(keyCode);
      if (this.battleSkillMenu.getSelected() >= 0) {
        this.battleSkillMenu.title = skillDescriptions[skillIds[this.battleSkillMenu.getSelected()]];
      }
      if ((keyCode != -7) && (keyCode != 21))
      {
        if ((isActionKey(keyCode)) && (this.battleSkillMenu.getSelected() >= 0))
        {
          this.attackKind = skillIds[this.battleSkillMenu.getSelected()];
          // With too little MP the skill menu stays open. Otherwise startSkill spends the MP and
          // event 58 plays the animation before the hit.
          if (player.mp < skillCost[this.attackKind])
          {
            showMessage("法力不足，无法使用此武术！", 400, (byte)1);
            this.battleSkillMenu.activate();
            break;
          }
          this.battleMenu.activate();
          gameState = 19;
          startSkill(this.attackKind);
          setEvent(58);
        }
        break;
      }
      gameState = 19;
      break;
    case 33: 
      this.equipShopMenu.handleKey(keyCode);
      if ((keyCode == -7) || (keyCode == 21)) {
        gameState = 11;
      }
      break;
    case 34: 
      this.buyEquipMenu.handleKey(keyCode);
      this.buyEquipMenu.title = swordAttackLabels[this.buyEquipMenu.getSelected()];
      if ((keyCode == -7) || (keyCode == 21))
      {
        gameState = 33;
        this.buyEquipMenu = null;
        this.equipShopMenu.activate();
      }
      if (isActionKey(keyCode))
      {
        this.confirmMenu.title = "购买装备";
        this.confirmMenu.resetSelection();
        this.confirmMenu.activate();
        gameState = 23;
      }
      break;
    case 35: 
      this.sellEquipMenu.handleKey(keyCode);
      if ((keyCode == -7) || (keyCode == 21))
      {
        gameState = 33;
        this.sellEquipMenu = null;
        this.equipShopMenu.activate();
      }
      if ((isActionKey(keyCode)) && (this.equipCount > 0))
      {
        this.confirmMenu.title = "卖出装备";
        this.confirmMenu.resetSelection();
        this.confirmMenu.activate();
        gameState = 23;
      }
      break;
    // Paused screen: the right soft key returns to the saved state and resumes the music.
    case 40: 
      if (keyCode == -7)
      {
        gameState = this.returnState;
        playBgm();
      }
      break;
    case 101: 
    {
      // Any key on the attract screen builds the five-entry title menu.
      Image[] images = new Image[5];
      this.titleMenu = new Menu(images, 0, 0, 1, 5);
      this.titleMenu.style = 1;
      this.titleMenu.bordered = false;
      this.titleMenu.imageMode = true;
      gameState = 104;
      repaint();
      break;
    }
    case 102: 
      this.helpMenu.handleKey(keyCode);
      if (keyCode == -7) {
        if (this.returnState == 104)
        {
          this.titleMenu.activate();
          gameState = 104;
        }
        else
        {
          this.systemMenu.activate();
          gameState = 18;
        }
      }
      repaint();
      break;
    case 104: 
      this.titleMenu.handleKey(keyCode);
      this.menuIndex = this.titleMenu.getSelected();
      switch (keyCode)
      {
      case -7: 
      case 21: 
        gameState = 101;
        break;
      case -6: 
      case -5: 
      case 20: 
      case 22: 
      case Canvas.KEY_NUM5: 
        // Title choices: 0 new game, 1 continue, 2 help, 3 sound toggle, 4 quit.
        switch (this.menuIndex)
        {
        case 0: 
          this.restorePosition = false;
          leaveTitle();
          repaint();
          serviceRepaints();
          break;
        case 1: 
        {
          SaveStore store = new SaveStore();
          store.open("S1");
          // Continue restores only when "S1" has a record; this check does not look at the backup
          // store.
          if (store.count() <= 0) {
            this.restorePosition = false;
          } else {
            this.restorePosition = true;
          }
          store.close();
          leaveTitle();
          repaint();
          serviceRepaints();
          break;
        }
        case 2: 
        {
          // introText has one entry, which menuIndex 2 reaches.
          String[] lines = wrapText(introText[(this.menuIndex - 2)], screenWidth - 20);
          this.helpMenu = new Menu(null, lines, -2, 5, 8, 1, screenWidth);
          this.helpMenu.enabled = false;
          this.helpMenu.bordered = false;
          this.helpMenu.scrollable = true;
          this.returnState = gameState;
          gameState = 102;
          repaint();
          serviceRepaints();
          break;
        }
        case 3: 
          // Turning sound on builds a new player instead of restarting the stopped one.
          if (soundOn == 1)
          {
            soundOn = 0;
            bgMusic.stop();
          }
          else
          {
            soundOn = 1;
            bgMusic.close();
            bgMusic = new SoundPlayer("/bjsound.mid", "audio/midi");
            bgMusic.play();
          }
          saveSettings();
          refreshSystemMenu();
          break;
        case 4: 
          iApp.quit();
          break;
        default: 
          break;
        }
        break;
      case Canvas.KEY_STAR: 
        // Star deletes every store listed in "PAK".
        deletePackages();
        break;
      default: 
        break;
      }
      break;
    default: 
      break;
    }
  }
  
  /**
   * Any key release clears all direction flags, so releasing one key stops movement even if
   * another is still held.
   */
  public void keyReleased(int keyCode)
  {
    this.rightPressed = false;
    this.leftPressed = false;
    this.downPressed = false;
    this.upPressed = false;
    this.starHeld = false;
  }
  
  /**
   * Lists learned skills by name with up to four rows visible. The title shows the first skill's
   * description, or a no-skills notice.
   */
  public Menu buildSkillMenu(int mode)
  {
    String[] names = new String[this.skillCount];
    for (int i = 0; i < this.skillCount; i++) {
      names[i] = skillNames[skillIds[i]];
    }
    byte visible = this.skillCount;
    if (visible > 4) {
      visible = 4;
    }
    String title = "没有任何武术";
    if (this.skillCount > 0) {
      title = skillDescriptions[skillIds[0]];
    }
    Menu menu;
    if (mode == 0) {
      menu = new Menu(title, names, 40, 20, visible, 1, 86);
    } else {
      menu = new Menu(title, names, 40, 20, visible, 1, 86);
    }
    return menu;
  }
  
  /**
   * Lists owned equipment by type name with up to five rows. The title shows the first piece's
   * label, or a no-equipment notice.
   */
  public Menu makeEquipMenu()
  {
    String[] names = new String[this.equipCount];
    for (int i = 0; i < this.equipCount; i++) {
      names[i] = swordNames[equipIds[i]];
    }
    byte visible = this.equipCount;
    if (visible > 5) {
      visible = 5;
    }
    String title = "没有任何装备";
    if (this.equipCount > 0) {
      title = swordAttackLabels[equipIds[0]];
    }
    return new Menu(title, names, 43, 55, visible, 1, 86);
  }
  
  /**
   * Mode 1 lists the first shopEquipCount weapons at full price for buying; mode 2 lists owned
   * pieces at half price for selling. The menu sits at y 28 in mode 1 and y 23 in mode 2.
   */
  public Menu makeEquipShopMenu(int mode)
  {
    int visible;
    String[] items;
    if (mode == 1)
    {
      int count = this.shopEquipCount;
      visible = count;
      items = new String[count];
      for (int i = 0; i < count; i++) {
        items[i] = (swordNames[i] + " - " + swordPrices[i] + "钱");
      }
    }
    else
    {
      visible = this.equipCount;
      items = new String[this.equipCount];
      for (int i = 0; i < this.equipCount; i++) {
        items[i] = (swordNames[equipIds[i]] + " - " + swordPrices[equipIds[i]] / 2 + "钱");
      }
    }
    if (visible > 5) {
      visible = 5;
    }
    String title = null;
    if (mode == 1)
    {
      if (this.equipCount > 0) {
        title = swordAttackLabels[equipIds[0]];
      } else {
        title = "没有可出售装备";
      }
    }
    if (mode == 2) {
      title = "卖出装备";
    }
    return new Menu(title, items, 20, 18 - (mode - 1) * 5 + 10, visible, 1, 115);
  }
  
  /**
   * Lists inventory items by the name part of their shop label. Mode 1 adds the half-price sale
   * value; mode 2 uses another position and keeps the no-items title.
   */
  public Menu makeItemMenu(int mode)
  {
    String[] items = new String[inventory.size()];
    for (int i = 0; i < items.length; i++)
    {
      int type = getItemTypeIndex(i);
      items[i] = getToken(medicineNames[type], 1, "-").trim();
      if (mode == 1) {
        items[i] = (items[i] + " - " + getItemPrice(type) / 2 + "钱");
      }
    }
    int visible = items.length;
    if (visible > 5) {
      visible = 5;
    }
    String title = "没有任何物品";
    if ((items.length > 0) && (mode != 2)) {
      title = useOptions[getItemTypeIndex(0)];
    }
    if (mode == 2) {
      return new Menu(title, items, 43, 55, visible, 1, 115);
    }
    return new Menu(title, items, 16, 10, visible, 1, 115);
  }
  
  /**
   * Drops battle graphics and menus and restores the map's item restriction. Setting battleMenu to
   * null lets contact scripts start again.
   */
  public void clearBattleImages()
  {
    fightBackground = null;
    this.cursorImage = null;
    barFrame = null;
    this.battleSkillMenu = null;
    this.fightSubMenu = null;
    this.battleMenu = null;
    hpIcon = null;
    this.itemsRestricted = this.savedItemsRestricted;
  }
  
  /**
   * Returns to the map after fleeing or changeScene(1). A defeated hero revives with a tenth of
   * max HP and loses half the money; for example, 300 max HP gives 30 HP. If the opponent walks,
   * it is stopped and turned using the player's direction.
   */
  private void leaveBattle()
  {
    if (player.hp <= 0)
    {
      player.hp = (player.maxHp / 10);
      player.money /= 2;
    }
    if (getActor(this.activeActorId).canWalk)
    {
      getActor(this.activeActorId).halt();
      if (getActor(this.activeActorId).direction == player.direction) {
        getActor(this.activeActorId).turnTo(player.direction);
      } else {
        getActor(this.activeActorId).setDirection(player.direction);
      }
    }
    gameState = 11;
  }
  
  /**
   * Menu selection callback. The source menu decides the action, and selected is the chosen row,
   * with 0 meaning yes for the confirm menu.
   */
  public void onEvent(Object source, int code, int selected)
  {
    if (source == this.statusPanel) {
      switch (selected)
      {
      case 0: 
      {
        String[] labels = new String[statusLabels.length];
        for (int i = 0; i < statusLabels.length; i++) {
          labels[i] = statusLabels[i];
        }
        this.statusInfoMenu = new Menu(null, labels, (screenWidth - 104) / 2, 2, 6, 1, 104);
        this.statusInfoMenu.height = 118;
        this.statusInfoMenu.enabled = false;
        this.statusInfoMenu.layout();
        this.statusInfoMenu.center();
        // The experience line also shows the level. The weapon line names the type in the equipped
        // slot, or shows the empty mark.
        this.statusInfoMenu.items[0] = (statusLabels[0] + player.exp + " (" + player.level + "" + "级" + ")");
        this.statusInfoMenu.items[1] = (statusLabels[1] + player.money);
        this.statusInfoMenu.items[2] = (statusLabels[2] + player.hp + "/" + player.maxHp);
        this.statusInfoMenu.items[3] = (statusLabels[3] + player.mp + "/" + player.maxMp);
        String swordName = "空";
        if (this.equippedSword != -1) {
          swordName = swordNames[equipIds[this.equippedSword]];
        }
        this.statusInfoMenu.items[4] = (statusLabels[4] + swordName);
        String armorName = "空";
        if (this.equippedArmor != -1) {
          String equippedName = swordNames[equipIds[this.equippedArmor]];
        }
        this.statusInfoMenu.items[5] = (statusLabels[5] + player.attack + "/" + player.defense);
        this.statusInfoMenu.activate();
        gameState = 17;
        break;
      }
      case 1: 
        this.useItemMenu = makeItemMenu(0);
        this.useItemMenu.activate();
        this.useItemMenu.height = 105;
        this.useItemMenu.layout();
        this.returnState = 24;
        gameState = 24;
        break;
      case 2: 
        this.changeEquipMenu = makeEquipMenu();
        this.changeEquipMenu.height = 100;
        this.changeEquipMenu.layout();
        this.changeEquipMenu.center();
        this.changeEquipMenu.resetSelection();
        this.changeEquipMenu.activate();
        gameState = 30;
        break;
      case 3: 
        this.skillListMenu = buildSkillMenu(0);
        this.skillListMenu.height = 100;
        this.skillListMenu.layout();
        this.skillListMenu.resetSelection();
        this.skillListMenu.activate();
        gameState = 28;
        break;
      case 4: 
      {
        String[] items = new String[systemMenuItems.length];
        for (int i = 0; i < systemMenuItems.length; i++) {
          items[i] = systemMenuItems[i];
        }
        this.systemMenu = new Menu(null, items, 52, 52, 4, 1, 76);
        this.systemMenu.style = 1;
        this.systemMenu.height = 100;
        refreshSystemMenu();
        this.systemMenu.layout();
        this.systemMenu.center();
        gameState = 18;
        break;
      }
      default: 
        break;
      }
    } else if (source == this.systemMenu) {
      switch (selected)
      {
      case 0: 
        saveGame();
        break;
      case 1: 
        loadWinImage();
        break;
      case 2: 
        if (soundOn == 1)
        {
          soundOn = 0;
          bgMusic.stop();
        }
        else
        {
          soundOn = 1;
          bgMusic.close();
          bgMusic = new SoundPlayer("/bjsound.mid", "audio/midi");
          bgMusic.play();
        }
        saveSettings();
        refreshSystemMenu();
        break;
      case 3: 
      {
        String[] lines = wrapText(introText[0], screenWidth - 20);
        this.helpMenu = new Menu(null, lines, -2, 5, 8, 1, screenWidth);
        this.helpMenu.enabled = false;
        this.helpMenu.bordered = false;
        this.helpMenu.scrollable = true;
        this.returnState = gameState;
        gameState = 102;
        break;
      }
      case 4: 
        startGame(false);
        break;
      case 5: 
        iApp.quit();
        break;
      default: 
        break;
      }
    } else if (source == this.battleMenu) {
      switch (selected)
      {
      // Attack rolls the damage, then plays events 52 to 55: the hero's lunge, the hit on the
      // enemy, the enemy's attack and the hit on the hero.
      case 0: 
        computeDamage(0);
        setEvent(52);
        this.battleMenu.activate();
        gameState = 19;
        break;
      case 1: 
        this.battleSkillMenu.activate();
        gameState = 32;
        break;
      case 2: 
        // Items use the defensive roll, so the enemy's reply after an item faces no attack from
        // the hero and the higher defense range.
        computeDamage(1);
        if (gameState == 19) {
          this.useItemMenu = makeItemMenu(0);
        } else {
          this.useItemMenu = makeItemMenu(0);
        }
        this.useItemMenu.activate();
        this.useItemMenu.height = 105;
        this.useItemMenu.layout();
        this.returnState = 19;
        gameState = 25;
        break;
      case 3: 
        // Fleeing needs an even roll, about half the time, and an opponent that allows it; failing
        // gives the enemy a free attack with fresh rolls.
        if ((this.rng.nextInt() % 2 == 0) && (getActor(this.activeActorId).canFlee))
        {
          battleLocked = false;
          clearBattleImages();
          leaveBattle();
          break;
        }
        showMessage("撤退失败！", 300, (byte)0);
        computeDamage(0);
        setEvent(54);
        break;
      default: 
        break;
      }
    } else if (source == this.shopMenu) {
      switch (selected)
      {
      case 0: 
        this.buyItemMenu.resetSelection();
        this.buyItemMenu.title = useOptions[0];
        this.buyItemMenu.activate();
        gameState = 21;
        break;
      case 1: 
        this.sellItemMenu = makeItemMenu(1);
        this.sellItemMenu.height = 120;
        this.sellItemMenu.layout();
        this.sellItemMenu.setListener(this);
        this.sellItemMenu.title = "卖出物品";
        this.sellItemMenu.activate();
        gameState = 22;
        break;
      default: 
        break;
      }
    } else if (source == this.equipShopMenu) {
      switch (selected)
      {
      case 0: 
        this.buyEquipMenu = makeEquipShopMenu(1);
        this.buyEquipMenu.title = swordAttackLabels[0];
        this.buyEquipMenu.layout();
        this.buyEquipMenu.activate();
        gameState = 34;
        break;
      case 1: 
        this.sellEquipMenu = makeEquipShopMenu(2);
        this.sellEquipMenu.height = 110;
        this.sellEquipMenu.layout();
        this.sellEquipMenu.setListener(this);
        this.sellEquipMenu.title = "卖出装备";
        this.sellEquipMenu.activate();
        gameState = 35;
        break;
      default: 
        break;
      }
    } else if (source == this.confirmMenu) {
      if (this.confirmMenu.title.compareTo("购买物品") == 0)
      {
        this.buyItemMenu.activate();
        gameState = 21;
        if (selected == 0) {
          addItem(this.buyItemMenu.getSelected(), false);
        }
      }
      else if (this.confirmMenu.title.compareTo("购买装备") == 0)
      {
        if (selected == 0)
        {
          // Money is taken only when there is room; otherwise addEquip shows the full-box notice.
          int index = this.buyEquipMenu.getSelected();
          if (player.money < swordPrices[index])
          {
            showMessage("金钱不足！", 500, (byte)0);
          }
          else
          {
            if (this.equipCount < equipIds.length) {
              player.money -= swordPrices[index];
            }
            addEquip((byte)index, false);
          }
        }
        this.buyEquipMenu.activate();
        gameState = 34;
      }
      else if (this.confirmMenu.title.compareTo("卖出装备") == 0)
      {
        if (selected == 0)
        {
          byte type = equipIds[this.sellEquipMenu.getSelected()];
          int index = this.sellEquipMenu.getSelected();
          // Equipped slots cannot be sold. Later slots shift down by one, and equipped slot
          // numbers above the sold one shift with them.
          if ((index != this.equippedSword) && (index != this.equippedArmor))
          {
            player.money += swordPrices[type] / 2;
            for (int i = index; i < equipIds.length - 1; i++) {
              equipIds[i] = equipIds[(i + 1)];
            }
            this.equipCount--;
            if (this.equippedSword > index) {
              this.equippedSword -= 1;
            }
            if (this.equippedArmor > index) {
              this.equippedArmor -= 1;
            }
            this.sellEquipMenu.removeItem(index);
          }
          else
          {
            showMessage("此装备正在使用中！", 500, (byte)0);
          }
        }
        this.sellEquipMenu.activate();
        gameState = 35;
      }
      else if (this.confirmMenu.title.compareTo("卖出物品") == 0)
      {
        if (selected == 0)
        {
          int index = this.sellItemMenu.getSelected();
          int type = getItemTypeIndex(index);
          if (type >= 0)
          {
            inventory.removeElementAt(index);
            this.sellItemMenu.removeItem(index);
            player.money += getItemPrice(type) / 2;
          }
        }
        gameState = 22;
        this.sellItemMenu.activate();
      }
      else if (this.confirmMenu.title.compareTo("更换装备") == 0)
      {
        if (selected == 0)
        {
          int index = this.changeEquipMenu.getSelected();
          // Swaps the bonuses: the old weapon's bonus is taken off and the new one's added.
          // Example: attack 70 with an iron sword (20) changed to steel (50) becomes 100.
          if (swordAttackBonus[equipIds[index]] > 0)
          {
            if (this.equippedSword >= 0) {
              player.attack -= swordAttackBonus[equipIds[this.equippedSword]];
            }
            player.attack += swordAttackBonus[equipIds[index]];
            this.equippedSword = index;
          }
          else
          {
            if (this.equippedArmor >= 0) {
              player.defense -= swordDefenseBonus[equipIds[this.equippedArmor]];
            }
            player.defense += swordDefenseBonus[equipIds[index]];
            this.equippedArmor = index;
          }
        }
        gameState = 30;
        this.changeEquipMenu.activate();
      }
      else if (this.confirmMenu.title.compareTo("使用物品") == 0)
      {
        int type = -1;
        if (selected == 0)
        {
          int index = this.useItemMenu.getSelected();
          if (index >= 0)
          {
            type = getItemTypeIndex(index);
            // Summon items (types above 4) are refused while itemsRestricted is set; the confirm
            // is dropped and, in battle, the battle menu comes back.
            if ((type > 4) && (this.itemsRestricted))
            {
              showPopup("此物品无法使用", 500);
              if (this.returnState == 19)
              {
                gameState = this.returnState;
                this.battleMenu.activate();
              }
              return;
            }
            if (!applyItemEffect(type)) {
              return;
            }
            inventory.removeElementAt(index);
            this.useItemMenu.removeItem(index);
            if (inventory.size() > 0) {
              this.useItemMenu.title = useOptions[getItemTypeIndex(this.useItemMenu.getSelected())];
            } else {
              this.useItemMenu.title = "没有任何物品";
            }
          }
        }
        gameState = this.returnState;
        if (gameState == 19) {
          this.battleMenu.activate();
        } else {
          this.useItemMenu.activate();
        }
        // Using an item in battle costs the turn, so the enemy attacks next.
        if ((gameState == 19) && (type > -1)) {
          setEvent(54);
        }
      }
    }
  }
  
  /**
   * Adds the amount and caps at max HP. There is no lower bound, so a negative amount can take HP
   * below zero.
   */
  public void addHp(int amount)
  {
    player.hp += amount;
    if (player.hp > player.maxHp) {
      player.hp = player.maxHp;
    }
  }
  
  public void addMp(int amount)
  {
    player.mp += amount;
    if (player.mp > player.maxMp) {
      player.mp = player.maxMp;
    }
  }
  
  /**
   * Attack bonus of the weapon in the equipped slot, or 0 when none; levelUp uses it to keep the
   * bonus out of scaling.
   */
  public int getSwordAttack()
  {
    if (this.equippedSword >= 0) {
      return swordAttackBonus[equipIds[this.equippedSword]];
    }
    return 0;
  }
  
  public int getSwordDefense()
  {
    if (this.equippedArmor >= 0) {
      return swordDefenseBonus[equipIds[this.equippedArmor]];
    }
    return 0;
  }
  
  /**
   * Rolls one exchange. Mode 0 (normal): attack 80 to 119 percent, defense 40 to 59. Mode 1
   * (defensive): no attack, defense 80 to 99. The enemy rolls attack 80 to 124 and defense 40 to
   * 59. Example: attack 100 at 90 percent is 90 and enemy defense 40 at 50 percent is 20, so
   * dealtDamage is 70.
   */
  public void computeDamage(int mode)
  {
    if (mode == 1)
    {
      this.attackDamage = 0;
      this.playerDefense = (player.defense * (80 + Math.abs(this.rng.nextInt()) % 20) / 100);
    }
    else
    {
      this.attackKind = 0;
      this.attackDamage = (player.attack * (80 + Math.abs(this.rng.nextInt()) % 40) / 100);
      this.playerDefense = (player.defense * (40 + Math.abs(this.rng.nextInt()) % 20) / 100);
    }
    this.enemyAttack = (getActor(this.activeActorId).attack * (80 + Math.abs(this.rng.nextInt()) % 45) / 100);
    this.enemyDefense = (getActor(this.activeActorId).defense * (40 + Math.abs(this.rng.nextInt()) % 20) / 100);
    
    this.dealtDamage = (this.attackDamage - this.enemyDefense);
    this.takenDamage = (this.enemyAttack - this.playerDefense);
    // A negative difference is replaced by a random 0 to 19; zero stays zero.
    if (this.dealtDamage < 0) {
      this.dealtDamage = Math.abs(this.rng.nextInt() % 20);
    }
    if (this.takenDamage < 0) {
      this.takenDamage = Math.abs(this.rng.nextInt() % 20);
    }
  }
  
  /**
   * Applies an item type: 0 to 3 restore a fixed amount of HP or MP, 4 fills both, and 5 and 6
   * start the summon effects. It returns true for every type, so the caller always consumes the
   * item afterwards.
   */
  public boolean applyItemEffect(int type)
  {
    switch (type)
    {
    case 0: 
      addHp(100);
      break;
    case 1: 
      addHp(200);
      break;
    case 2: 
      addMp(100);
      break;
    case 3: 
      addMp(200);
      break;
    case 4: 
      addHp(player.maxHp);
      addMp(player.maxMp);
      break;
    case 5: 
      startEffect(5);
      break;
    case 6: 
      startEffect(6);
      break;
    case 7: 
      setMode(3);
      break;
    default: 
      break;
    }
    return true;
  }
  
  /**
   * Prepares a special attack. It rolls defensively for the enemy's reply, deducts the MP, and
   * sets fixed damage that ignores the enemy's defense; id 4 heals 500 HP and deals none. Each
   * skill loads its own images, which endEvent(58) frees.
   */
  public void startSkill(int skill)
  {
    System.gc();
    computeDamage(1);
    if (skill < 4)
    {
      player.mp -= skillCost[skill];
      this.dealtDamage = skillDamage[skill];
    }
    else
    {
      player.mp -= skillCost[skill];
      this.dealtDamage = 0;
      addHp(500);
    }
    switch (skill)
    {
    case 0: 
      attackImages[0] = battleResourcePack.getImage("/mg1.i");
      break;
    case 1: 
      attackImages[0] = battleResourcePack.getImage("/sword.i");
      break;
    case 2: 
      attackImages[0] = battleResourcePack.getImage("/bird.i");
      attackImages[1] = battleResourcePack.getImage("/mg2.i");
      attackFrames = splitFrames(battleResourcePack.getImage("/mf.i"), -1, 32, 32);
      break;
    case 3: 
      attackImages[0] = battleResourcePack.getImage("/mg3.i");
      break;
    case 4: 
      attackImages[0] = battleResourcePack.getImage("/mg4.i");
      break;
    default: 
      break;
    }
  }
  
  /**
   * Starts a summon lasting about three seconds: type 5 flashes the screen with the dragon image,
   * and other types run the two particle systems.
   */
  public void startEffect(int type)
  {
    this.effectActive = true;
    if (this.fireEffect != null) {
      this.fireEffect = null;
    }
    if (this.hitEffect != null) {
      this.hitEffect = null;
    }
    if (type == 5)
    {
      this.flashCounter = 0;
      dragonImage = battleResourcePack.getImage("/dragon.i");
      this.effectStartMs = System.currentTimeMillis();
    }
    else
    {
      this.effectMode = 2;
      if (this.fireEffect == null) {
        this.fireEffect = new ParticleEffect(10);
      }
      if (this.hitEffect == null) {
        this.hitEffect = new ParticleEffect(10);
      }
      this.effectStartMs = System.currentTimeMillis();
    }
    this.returnState = 38;
  }
  
  /**
   * Ends a summon. Every on-screen actor except the player is defeated for 80 to 119 percent of
   * its experience. Ids are collected first (up to ten) and removed afterwards, since removing
   * inside the loop would shift the indexes. At most one level is gained, even when the new total
   * passes several thresholds.
   */
  public void finishEffect()
  {
    dragonImage = null;
    this.flashCounter = 0;
    this.effectStartMs = 0L;
    
    int exp = 0;
    
    int[] defeated = new int[10];
    int defeatedCount = 0;
    int size = actors.size();
    for (int i = 1; i < size; i++)
    {
      Actor actor = (Actor)actors.elementAt(i);
      if (isOnScreen(actor))
      {
        exp += actor.exp * (80 + Math.abs(this.rng.nextInt()) % 40) / 100;
        defeated[defeatedCount] = actor.id;
        defeatedCount++;
      }
    }
    player.exp += exp;
    
    String text = "经验增加：" + exp;
    for (int i = 0; i < 10; i++) {
      if (defeated[i] != 0) {
        removeActor(defeated[i]);
      }
    }
    if (exp > 0) {
      showPopup(text, 1000);
    }
    if (player.exp >= getExpToNextLevel())
    {
      levelUp();
      showPopup("升级至：" + player.level, 1000);
    }
    if (gameState == 38) {
      gameState = 11;
    }
  }
  
  /**
   * Starts a battle or scroll event, redrawing first so the previous frame is on screen. animTick
   * is reset except during a special attack, whose animation keeps its own count. Ids: 50 scroll,
   * 51 battle intro, 52 hero lunge, 53 enemy hit, 54 enemy attack, 55 hero hit, 56 heal, 57 battle
   * end, 58 special attack.
   */
  public void setEvent(int id)
  {
    redraw();
    eventId = id;
    if (!this.specialAttack) {
      this.animTick = 0;
    }
    this.eventActive = true;
    switch (id)
    {
    case 50: 
      this.inputLocked = true;
      break;
    case 51: 
      this.battleMenu.enabled = false;
      this.showCursor = true;
      break;
    case 52: 
      this.showCursor = false;
      this.battleMenu.enabled = false;
      this.playerAttacking = true;
      break;
    case 53: 
      this.showEnemyHit = true;
      break;
    case 54: 
      this.showEnemyHit = false;
      this.playerAttacking = false;
      this.battleMenu.enabled = false;
      this.enemyAttacking = true;
      break;
    case 55: 
      this.showPlayerDamage = true;
      break;
    case 56: 
      this.showCursor = false;
      this.healing = true;
      setEvent(52);
      break;
    case 57: 
      this.battleMenu.enabled = false;
      break;
    case 58: 
      this.showCursor = false;
      specialImage = battleResourcePack.getImage("/rf.i");
      this.specialAttack = true;
      setEvent(52);
      player.playPose(0, 700);
      break;
    default: 
      break;
    }
  }
  
  public void redraw()
  {
    repaint();
    serviceRepaints();
  }
  
  /**
   * Runs once per frame while an event is active and ends the timed ones: 52 after 7 ticks (pose
   * at tick 5), 53 and 55 after 3, 54 after 9; 51 and 57 end at once. drawBattle ends event 58
   * instead.
   */
  public void updateEvent()
  {
    this.animTick += 1;
    switch (eventId)
    {
    case 50: 
      // Each frame moves the remaining scroll toward zero by scrollStep. The event ends only at
      // exactly zero, so dx and dy must be multiples of the step; for example, dx 32 with step 4
      // takes 8 frames.
      if (this.scrollRemainX > 0)
      {
        this.scrollRemainX -= this.scrollStep;
        this.mapOffsetX -= this.scrollStep;
      }
      if (this.scrollRemainX < 0)
      {
        this.scrollRemainX += this.scrollStep;
        this.mapOffsetX += this.scrollStep;
      }
      if (this.scrollRemainY > 0)
      {
        this.scrollRemainY -= this.scrollStep;
        this.mapOffsetY -= this.scrollStep;
      }
      if (this.scrollRemainY < 0)
      {
        this.scrollRemainY += this.scrollStep;
        this.mapOffsetY += this.scrollStep;
      }
      if ((this.scrollRemainX == 0) && (this.scrollRemainY == 0)) {
        endEvent(50);
      }
      break;
    case 51: 
      endEvent(51);
      break;
    case 52: 
      if (this.animTick > 6) {
        endEvent(52);
      }
      if (this.animTick == 5) {
        player.playPose(0, 200);
      }
      break;
    case 53: 
      if (this.animTick >= 3) {
        endEvent(53);
      }
      break;
    case 54: 
      if (this.animTick >= 9) {
        endEvent(54);
      }
      break;
    case 55: 
      if (this.animTick >= 3) {
        endEvent(55);
      }
      break;
    case 57: 
      endEvent(57);
      break;
    default: 
      break;
    }
    redraw();
  }
  
  /**
   * Finishes an event and starts the next. 52 leads to 53; 53 leads to 57 if the enemy falls, else
   * 54; 54 leads to 55; and 55 returns to the menu, or to 57 if the hero falls.
   */
  public void endEvent(int id)
  {
    this.eventActive = false;
    eventId = -1;
    if (!this.specialAttack) {
      this.animTick = 0;
    }
    switch (id)
    {
    case 50: 
      this.inputLocked = false;
      gameState = 11;
      setMode(3);
      break;
    case 51: 
      this.battleMenu.enabled = true;
      this.inputLocked = false;
      if (this.gameOverFlag == 1) {
        setEvent(54);
      }
      break;
    case 52: 
      this.playerAttacking = false;
      if (!this.specialAttack) {
        setEvent(53);
      }
      break;
    case 53: 
      this.showEnemyHit = false;
      // The hit is applied only here, after its animation.
      getActor(this.activeActorId).hp -= this.dealtDamage;
      if (getActor(this.activeActorId).hp <= 0)
      {
        setEvent(57);
        break;
      }
      setEvent(54);
      break;
    case 54: 
      specialImage = null;
      System.gc();
      this.enemyAttacking = false;
      setEvent(55);
      break;
    case 55: 
      // The enemy loses a tenth of its max MP per attack, floored at 0.
      getActor(this.activeActorId).mp -= getActor(this.activeActorId).maxMp / 10;
      if (getActor(this.activeActorId).mp < 0) {
        getActor(this.activeActorId).mp = 0;
      }
      this.showPlayerDamage = false;
      this.battleMenu.enabled = true;
      player.hp -= this.takenDamage;
      if (player.hp <= 0)
      {
        player.hp = 0;
        setEvent(57);
      }
      this.showCursor = true;
      break;
    case 56: 
      this.healing = false;
      setEvent(53);
      break;
    // Battle end. A win awards experience and one possible loot roll, then runs the enemy's defeat
    // script or removes it. A loss runs the end script and sets gameOverFlag, which makes
    // endEvent(51) open the next battle with the enemy's attack.
    case 57: 
      clearBattleImages();
      System.gc();
      if (player.hp > 0)
      {
        int exp = getActor(this.activeActorId).exp * (80 + Math.abs(this.rng.nextInt()) % 40) / 100;
        player.exp = player.exp + exp;
        String text = "经验增加：" + exp;
        // Loot: gold about half the time, worth half the enemy's attack plus up to a quarter more
        // (attack 40 gives 20 to 29). Otherwise an item about one time in four, otherwise
        // equipment about one time in four. The last two item types and the last weapon type never
        // drop.
        if (Math.abs(this.rng.nextInt()) % 2 == 1)
        {
          int half = getActor(this.activeActorId).attack / 2;
          int gold = half + Math.abs(this.rng.nextInt() % (half / 2));
          addGold(gold, false);
          text = text + "\n得到金钱：" + gold;
        }
        else if (this.rng.nextInt() % 2 == 1)
        {
          int type = Math.abs(this.rng.nextInt()) % (medicineNames.length - 2);
          addItem(type, false);
          text = text + "\n得到：" + itemNames[type];
        }
        else if (this.rng.nextInt() % 2 == 1)
        {
          byte type = (byte)(Math.abs(this.rng.nextInt()) % (swordNames.length - 1));
          addEquip(type, false);
          text = text + "\n得到：" + swordNames[type];
        }
        if (player.exp >= getExpToNextLevel())
        {
          levelUp();
          text = "升级至：" + player.level + "\n" + text;
        }
        if (getActor(this.activeActorId).hp <= 0) {
          if (getActor(this.activeActorId).defeatScript != null) {
            loadScript(resourcePack, getActor(this.activeActorId).defeatScript);
          } else {
            removeActiveActor();
          }
        }
        // The result popup goes in front of any loaded defeat script, and scriptLine 0 makes it
        // run first.
        scriptLine = 0;
        scriptLines.insertElementAt("4" + text, 0);
        this.gameOverFlag = 0;
      }
      else
      {
        loadScript(battleResourcePack, "/end.s");
        this.gameOverFlag = 1;
      }
      battleLocked = false;
      gameState = 11;
      setMode(3);
      break;
    case 58: 
      this.specialAttack = false;
      // Frees the skill images after the animation, then shows the hit.
      for (int i = 0; i < attackImages.length; i++) {
        attackImages[i] = null;
      }
      attackFrames = null;
      System.gc();
      setEvent(53);
      break;
    default: 
      break;
    }
    System.gc();
  }
  
  public void removeActiveActor()
  {
    removeActor(this.activeActorId);
  }
  
  /**
   * Moves the player one step per frame, only while no script runs. With several keys held, down
   * wins over up, then right, then left.
   */
  public void handleMovementKeys()
  {
    if (scriptMode != 5) {
      return;
    }
    if (this.downPressed) {
      movePlayer(3);
    } else if (this.upPressed) {
      movePlayer(1);
    } else if (this.rightPressed) {
      movePlayer(2);
    } else if (this.leftPressed) {
      movePlayer(4);
    }
    if (this.starHeld) {
      this.holdTicks += 1;
    }
  }
  
  /**
   * Turns an actor with aiLevel above 10 toward the player when it is within two whole tiles
   * horizontally (checked first) or vertically; if the new direction is blocked, the old one is
   * kept. Distances use integer division, so actors less than one tile apart count 0 and do not
   * turn.
   */
  public void chasePlayer(Actor actor)
  {
    if (actor.aiLevel > 10)
    {
      int cols = Math.abs(actor.mapX - player.mapX) / this.tileWidth;
      int rows = Math.abs(actor.mapY - player.mapY) / this.tileHeight;
      byte direction = actor.direction;
      if ((cols <= 2) && (cols > 0))
      {
        if (actor.mapX > player.mapX) {
          actor.setDirection(2);
        } else if (actor.mapX < player.mapX) {
          actor.setDirection(4);
        }
      }
      else if ((rows <= 2) && (rows > 0)) {
        if (actor.mapY > player.mapY) {
          actor.setDirection(3);
        } else if (actor.mapY < player.mapY) {
          actor.setDirection(1);
        }
      }
      if (!canMove(actor)) {
        actor.direction = direction;
      }
    }
  }
  
  /**
   * One in-game frame: advances the message timer, runs one script line, then does the state's
   * work. Finally it either steps the active event, which redraws, or redraws directly.
   */
  public void updateGame()
  {
    if (this.messageActive)
    {
      this.messageElapsed += frameDelayMs;
      if (this.messageElapsed >= this.messageDuration)
      {
        this.messageActive = false;
        if (this.pendingLoad)
        {
          if (this.currentScriptPath != null)
          {
            setMode(5);
            scriptLines.removeAllElements();
            loadTileset(this.tilesetName);
            gameState = 11;
          }
          else
          {
            loadWinImage();
          }
          this.pendingLoad = false;
        }
      }
    }
    runScriptStep();
    this.frameCounter += 1;
    switch (gameState)
    {
    case 11: 
      // The action key acts only when the player is blocked. If an actor blocks (collided is
      // false), that actor's talk script runs; if a tile blocks, the object script at that tile
      // runs.
      if (pendingSelect)
      {
        if ((!canMove(player)) && (scriptMode == 5)) {
          if (!this.collided)
          {
            if ((getActor(this.activeActorId) != null) && (this.battleMenu == null) && (getActor(this.activeActorId).hp > 0))
            {
              getActor(this.activeActorId).turnTo(player.direction);
              loadScript(resourcePack, getActor(this.activeActorId).touchScript);
              setMode(3);
            }
          }
          else if ((this.blockedTile >= 0) && (this.blockedTile < this.mapCols * this.mapRows))
          {
            int index = findObjectIndex(this.blockedTile);
            if (index > -1)
            {
              loadScript(resourcePack, "/" + this.objectNames[index]);
              setMode(3);
            }
          }
        }
        pendingSelect = false;
      }
      handleMovementKeys();
      // Wandering: every actor except the player and the one being moved by script turns randomly
      // about once in 30 frames. On screen it then chases and steps, or, when blocked, picks a new
      // direction every frame.
      for (int i = 1; i < actors.size(); i++)
      {
        Actor actor = (Actor)actors.elementAt(i);
        if ((this.moveActorId != i) && (actor.canWalk))
        {
          randomMove(actor, 30);
          if (isOnScreen(actor)) {
            if (canMove(actor))
            {
              chasePlayer(actor);
              advanceActor(actor);
            }
            else
            {
              randomMove(actor, 1);
            }
          }
        }
      }
      break;
    case 12: 
      // Bobs the dialog marker through offsets 0 to 4.
      if (this.pulseFrame++ > 3) {
        this.pulseFrame = 0;
      }
      break;
    case 14: 
      this.popupElapsed += frameDelayMs;
      if (this.popupElapsed >= this.popupDuration)
      {
        this.clearScreen = false;
        this.popupElapsed = 0;
        setMode(3);
        gameState = 11;
      }
      break;
    case 36: 
      // Scripted move of moveSteps + 1 steps. The player moves through movePlayer, so the camera
      // follows; another actor simply stops at obstacles.
      if (this.moveTick++ <= this.moveSteps)
      {
        if (this.moveActorId == 0)
        {
          movePlayer(this.moveDirection);
          break;
        }
        Actor actor = getActor(this.moveActorId);
        if (canMove(actor)) {
          advanceActor(actor);
        }
        break;
      }
      setMode(3);
      gameState = 11;
      this.moveActorId = -1;
      this.inputLocked = false;
      break;
    default: 
      break;
    }
    if ((this.eventActive) && (gameState != 13)) {
      updateEvent();
    }
    if (!this.eventActive) {
      redraw();
    }
  }
  
  /**
   * Draws in layered passes chosen by gameState: backgrounds, the map with its actors, panels and
   * menus, overlays, and finally the timed message and the loading caption.
   */
  public void paint(Graphics g)
  {
    g.setFont(smallFont);
    switch (gameState)
    {
    case 19: 
    case 25: 
    case 26: 
    case 31: 
    case 32: 
      // The fight background is drawn four times, 32 pixels apart, to span 128 pixels.
      for (int i = 0; i < 4; i++) {
        g.drawImage(fightBackground, i << 5, 0, Graphics.TOP | Graphics.LEFT);
      }
      break;
    case 27: 
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(whiteColor);
      if (this.loadError != null) {
        g.drawString(this.loadError, 10, 50, Graphics.TOP | Graphics.LEFT);
      }
      break;
    case 40: 
    {
      String[] lines = wrapText("游戏暂停\n按右软键返回\n\n", screenWidth);
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(whiteColor);
      for (int i = 0; i < lines.length; i++) {
        g.drawString(lines[i], (screenWidth - smallFont.stringWidth(lines[i])) / 2, 40 + i * 18, Graphics.TOP | Graphics.LEFT);
      }
      break;
    }
    default: 
      break;
    }
    switch (gameState)
    {
    case 11: 
    case 12: 
    case 14: 
    case 15: 
    case 16: 
    case 17: 
    case 18: 
    case 20: 
    case 21: 
    case 22: 
    case 23: 
    case 24: 
    case 28: 
    case 30: 
    case 33: 
    case 34: 
    case 35: 
    case 36: 
    case 37: 
    case 38: 
      try
      {
        if ((this.tileWidth != 0) && (this.tileHeight != 0) && (gameState != 13))
        {
          g.setColor(0);
          g.fillRect(0, 0, screenWidth, screenHeight);
          for (int row = getStartRow(); row < getStartRow() + getViewRowsCount(); row++) {
            for (int col = getStartCol(); col < getStartCol() + getViewColsCount(); col++) {
              // Layer 0 is drawn under the actors and layer 1 after them, so overhead tiles cover
              // sprites.
              if ((row < this.mapRows) && (col < this.mapCols) && (row >= 0) && (col >= 0) && (getTileLayer(col, row, 0) != 0)) {
                drawSprite(g, this.tileImages[(getTileLayer(col, row, 0) - 1)], col * this.tileWidth + this.mapOffsetX, row * this.tileHeight + this.mapOffsetY);
              }
            }
          }
          int[] depths = new int[actors.size()];
          int[] order = new int[actors.size()];
          if ((gameState != 19) && (gameState != 25) && (gameState != 26))
          {
            for (int i = 0; i < depths.length; i++)
            {
              depths[i] = (((Actor)actors.elementAt(i)).mapY + ((Actor)actors.elementAt(i)).height);
              order[i] = i;
            }
            // selection sort by bottom edge so nearer actors are drawn last
            for (int i = 0; i < actors.size() - 1; i++)
            {
              int minDepth = depths[i];
              int minOrder = order[i];
              int minIndex = i;
              for (int j = i + 1; j < actors.size(); j++) {
                if (depths[j] < minDepth)
                {
                  minDepth = depths[j];
                  minOrder = order[j];
                  minIndex = j;
                }
              }
              depths[minIndex] = depths[i];
              depths[i] = minDepth;
              order[minIndex] = order[i];
              order[i] = minOrder;
            }
            for (int i = 0; i < order.length; i++)
            {
              Actor actor = (Actor)actors.elementAt(order[i]);
              if (isOnScreen(actor)) {
                actor.drawOnMap(g, this.mapOffsetX, this.mapOffsetY);
              }
            }
          }
          for (int row = getStartRow(); row < getStartRow() + getViewRowsCount(); row++) {
            for (int col = getStartCol(); col < getStartCol() + getViewColsCount(); col++) {
              if ((row < this.mapRows) && (col < this.mapCols) && (row >= 0) && (col >= 0) && (getTileLayer(col, row, 1) != 0)) {
                drawSprite(g, this.tileImages[(getTileLayer(col, row, 1) - 1)], col * this.tileWidth + this.mapOffsetX, row * this.tileHeight + this.mapOffsetY);
              }
            }
          }
          if (this.effectActive)
          {
            // Summon flash: the fill alternates between black and white each frame while the
            // dragon drops 5 pixels per frame from y -30.
            this.flashCounter += 1;
            if (dragonImage != null)
            {
              if ((this.flashCounter & 0x1) == 0) {
                g.setColor(0);
              } else {
                g.setColor(whiteColor);
              }
              g.fillRect(0, 0, screenWidth, screenHeight);
              g.drawImage(dragonImage, 10, this.flashCounter * 5 - 30, Graphics.TOP | Graphics.LEFT);
            }
            if (this.effectMode == 2)
            {
              if (this.fireEffect != null) {
                this.fireEffect.paint(g, this.effectMode);
              }
              if (this.hitEffect != null)
              {
                this.hitEffect.setOrigin(0, 0);
                this.hitEffect.paintImage(g, this.hitImage);
              }
            }
          }
        }
      }
      catch (Exception e) {}
      break;
    default: 
      break;
    }
    switch (gameState)
    {
    case 16: 
      this.statusPanel.paint(g);
      break;
    default: 
      break;
    }
    switch (gameState)
    {
    case 20: 
      this.shopMenu.paint(g);
      break;
    case 33: 
      this.equipShopMenu.paint(g);
      break;
    default: 
      break;
    }
    switch (gameState)
    {
    case 12: 
    {
      // The dialog box sits near the bottom, or 56 pixels higher when dialogPosition is 1. A title
      // that matches an actor's name gets a 16x16 portrait clipped from that actor's first frame;
      // otherwise the name shifts 20 pixels left.
      int offsetY = -4;
      if (this.dialogPosition == 1) {
        offsetY = -60;
      }
      int actorId = findActorIdByName(this.dialogTitle);
      int shift = 0;
      if (actorId < 0) {
        shift = 20;
      }
      drawOutlinedText(g, this.dialogTitle, 25 - shift, 78 + offsetY, whiteColor, 0);
      if (actorId >= 0)
      {
        Actor actor = getActor(actorId);
        g.setColor(0);
        g.drawRect(3, 75 + offsetY, 17, 17);
        g.setColor(whiteColor);
        g.fillRect(4, 76 + offsetY, 16, 16);
        g.setClip(4, 76 + offsetY, 16, 16);
        int frame = 0 * actor.frameCount;
        if (frame >= actor.frames.length) {
          frame = actor.frames.length - 1;
        }
        drawSprite(g, actor.frames[frame], 4, 76 + offsetY);
        g.setClip(0, 0, screenWidth, screenHeight);
      }
      int shown = 0;
      // Draws two lines from dialogScroll, 15 pixels apart.
      for (int line = this.dialogScroll; line < dialogLines.length; line++)
      {
        drawOutlinedText(g, dialogLines[line], 5, 95 + (line - this.dialogScroll) * 15 + offsetY, 0, whiteColor);
        if (++shown >= 2) {
          break;
        }
      }
      drawSprite(g, this.adImage, 60, 115 + this.pulseFrame);
      break;
    }
    case 13: 
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(whiteColor);
      if (this.loadingTotal <= 0) {
        return;
      }
      // Progress angle is scriptLine / loadingTotal of 360 degrees, capped at 180. The two black
      // arcs each cover 180 minus the angle, so more of the sun shows as loading goes on. With 20
      // lines and scriptLine 5 the angle is 90 and half the sun shows.
      this.loadingAngle = (scriptLine * 360 / this.loadingTotal);
      if (this.loadingAngle > 180) {
        this.loadingAngle = 180;
      }
      if ((this.loadingTotal > 5) && (this.sunImage != null))
      {
        g.drawImage(this.sunImage, screenWidth - this.sunImage.getWidth() >> 1, screenHeight - this.sunImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
        g.fillArc((screenWidth >> 1) - 30, (screenHeight >> 1) - 30, 60, 60, 270, this.loadingAngle - 180);
        g.fillArc((screenWidth >> 1) - 30, (screenHeight >> 1) - 30, 60, 60, 270, 180 - this.loadingAngle);
      }
      // Requesting another repaint from paint keeps the loading screen animating.
      repaint();
      break;
    case 14: 
      if (this.clearScreen)
      {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
      }
      if (popupLines.length > 0) {
        this.popupMenu.paint(g);
      }
      break;
    case 17: 
      this.statusInfoMenu.paint(g);
      break;
    case 18: 
      this.systemMenu.paint(g);
      break;
    case 19: 
    case 25: 
    case 26: 
    case 31: 
    case 32: 
      drawBattle(g);
      if (gameState == 31) {
        this.fightSubMenu.paint(g);
      }
      if (gameState == 32) {
        this.battleSkillMenu.paint(g);
      }
      break;
    case 21: 
      this.buyItemMenu.paint(g);
      drawOutlinedText(g, "剩余金钱：" + player.money, 2, 1, whiteColor, 0);
      break;
    case 22: 
      this.sellItemMenu.paint(g);
      break;
    case 28: 
      this.skillListMenu.paint(g);
      break;
    case 30: 
      this.changeEquipMenu.paint(g);
      break;
    case 34: 
      this.buyEquipMenu.paint(g);
      drawOutlinedText(g, "剩余金钱：" + player.money, 2, 1, whiteColor, 0);
      break;
    case 35: 
      this.sellEquipMenu.paint(g);
      break;
    default: 
      break;
    }
    switch (gameState)
    {
    case 24: 
    case 25: 
    case 26: 
      this.useItemMenu.paint(g);
      break;
    default: 
      break;
    }
    switch (gameState)
    {
    case 23: 
    case 26: 
      if (this.confirmMenu.title.compareTo("购买物品") == 0)
      {
        this.buyItemMenu.paint(g);
        drawOutlinedText(g, "剩余金钱：" + player.money, 2, 1, whiteColor, 0);
      }
      else if (this.confirmMenu.title.compareTo("卖出物品") == 0)
      {
        this.sellItemMenu.paint(g);
      }
      else if (this.confirmMenu.title.compareTo("使用物品") == 0)
      {
        this.useItemMenu.paint(g);
      }
      if (this.confirmMenu.title.compareTo("购买装备") == 0)
      {
        this.buyEquipMenu.paint(g);
        drawOutlinedText(g, "剩余金钱：" + player.money, 2, 1, whiteColor, 0);
      }
      else if (this.confirmMenu.title.compareTo("卖出装备") == 0)
      {
        this.sellEquipMenu.paint(g);
      }
      else if (this.confirmMenu.title.compareTo("更换装备") == 0)
      {
        this.changeEquipMenu.paint(g);
      }
      this.confirmMenu.paint(g);
      break;
    case 100: 
      try
      {
        // The splash picture changes with frameCounter: the first before frame 8, the second on
        // white until 16, the third on white until 25. Each is loaded again on every paint.
        if (this.frameCounter < 8)
        {
          this.splashImage = Image.createImage("/n.i");
        }
        else if (this.frameCounter < 16)
        {
          this.splashImage = Image.createImage("/sp.i");
          g.setColor(whiteColor);
          g.fillRect(0, 0, screenWidth, screenHeight);
        }
        else if (this.frameCounter < 25)
        {
          g.setColor(whiteColor);
          g.fillRect(0, 0, screenWidth, screenHeight);
          this.splashImage = Image.createImage("/m8.i");
        }
      }
      catch (Exception e) {}
      if (this.splashImage != null) {
        drawSprite(g, this.splashImage, (screenWidth - this.splashImage.getWidth()) / 2, (screenHeight - this.splashImage.getHeight()) / 2);
      }
      break;
    case 101: 
    case 104: 
      g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      if (gameState == 101)
      {
        if (this.blinkCounter++ >= 3) {
          this.blinkCounter = 0;
        }
        g.drawImage(this.adImage, screenWidth - 10, 191 + this.blinkCounter, Graphics.TOP | Graphics.LEFT);
      }
      if (gameState == 104)
      {
        g.drawImage(handImages[0], 10, screenHeight - 40, Graphics.TOP | Graphics.LEFT);
        g.drawImage(handImages[1], 110, screenHeight - 40, Graphics.TOP | Graphics.LEFT);
        g.drawImage(menuImages[this.titleMenu.getSelected()], 30, screenHeight - 40, Graphics.TOP | Graphics.LEFT);
        if (this.titleMenu.getSelected() == 3) {
          if (soundOn == 1) {
            g.drawImage(soundImages[0], 90, screenHeight - 40, Graphics.TOP | Graphics.LEFT);
          } else {
            g.drawImage(soundImages[1], 90, screenHeight - 40, Graphics.TOP | Graphics.LEFT);
          }
        }
      }
      repaint();
      break;
    case 102: 
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      this.helpMenu.paint(g);
      break;
    case 109: 
      if (this.waitTicks < 20)
      {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(this.winImage, (screenWidth - this.winImage.getWidth()) / 2, (screenHeight - this.winImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
      }
      break;
    default: 
      break;
    }
    if (this.messageActive) {
      this.messageMenu.paint(g);
    }
    // The caption passed to showLoading shows in the large font for the first 20 frames after the
    // call.
    if ((this.frameCounter < 20) && (this.hudMessage != null))
    {
      g.setFont(largeFont);
      drawOutlinedText(g, this.hudMessage, 2, 2, 0, whiteColor);
      g.setFont(smallFont);
    }
  }
  
  /**
   * Draws one battle frame: the enemy (flashing with a damage number when hit, lunging when
   * attacking), the hero, and then either a special attack animation or the HUD with bars and the
   * menu cursor.
   */
  public void drawBattle(Graphics g)
  {
    this.hudMessage = null;
    if (this.showEnemyHit)
    {
      if ((this.animTick == 1) && (this.attackKind != 4)) {
        getActor(this.activeActorId).flash(3);
      }
      getActor(this.activeActorId).drawBattleOffset(g, 0, 0);
      if (this.attackKind != 4) {
        // Damage numbers rise 2 pixels per tick.
        drawOutlinedText(g, "-" + this.dealtDamage, 20, 45 - this.animTick * 2, 0, whiteColor);
      }
    }
    else if ((this.enemyAttacking) && (this.animTick >= 6))
    {
      // From tick 6 of its attack the enemy slides 20 pixels per tick.
      if (getActor(this.activeActorId).hp > 0) {
        getActor(this.activeActorId).drawBattleOffset(g, (this.animTick - 5) * 20, 0);
      }
    }
    else if (((getActor(this.activeActorId).hp < 0) && (this.animTick % 2 == 1)) || (getActor(this.activeActorId).hp > 0))
    {
      getActor(this.activeActorId).drawBattle(g);
    }
    if ((this.playerAttacking) && (!this.specialAttack))
    {
      player.drawBattleOffset(g, 10 - this.animTick * 13, 0);
    }
    else if (this.showPlayerDamage)
    {
      if (this.animTick == 1) {
        player.flash(3);
      }
      player.drawBattleOffset(g, 0, 0);
      drawOutlinedText(g, "-" + this.takenDamage, 90, 45 - this.animTick * 2, 0, whiteColor);
    }
    else
    {
      player.drawBattle(g);
    }
    // Special animations advance animTick here in paint and end event 58 once it passes a limit
    // for the skill: 10 for skills 0, 1 and 4, 20 for skill 3 and 25 for skill 2.
    if (this.specialAttack)
    {
      int baseY = Actor.battleY - 7;
      switch (this.attackKind)
      {
      case 0: 
        drawSprite(g, attackImages[0], 100 - this.animTick * 12, baseY);
        if (this.animTick++ > 10) {
          endEvent(58);
        }
        break;
      case 1: 
        g.drawImage(attackImages[0], 100 - this.animTick * 12, baseY - 16, Graphics.TOP | Graphics.LEFT);
        g.drawImage(attackImages[0], 100 - this.animTick * 12 - 12, baseY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(attackImages[0], 100 - this.animTick * 12, baseY + 16, Graphics.TOP | Graphics.LEFT);
        g.drawImage(attackImages[0], 100 - this.animTick * 12 + 12, baseY, Graphics.TOP | Graphics.LEFT);
        if (this.animTick++ > 10) {
          endEvent(58);
        }
        break;
      // Skill 2 runs in three phases: a centred picture at ticks 0 to 9, a bird crossing with
      // sparks at ticks 10 to 17, then sparks on the enemy at ticks 18 to 24.
      case 2: 
        if (this.animTick < 10)
        {
          g.drawImage(attackImages[1], screenWidth - attackImages[1].getWidth() >> 1, screenHeight - attackImages[1].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        }
        else if (this.animTick < 18)
        {
          int frame = (this.animTick - 10) % 7;
          g.drawImage(attackImages[0], screenWidth - (this.animTick - 10) * 25, baseY - 20, Graphics.TOP | Graphics.LEFT);
          g.drawImage(attackFrames[frame], 50, 50, Graphics.TOP | Graphics.LEFT);
          g.drawImage(attackFrames[frame], 120, 60, Graphics.TOP | Graphics.LEFT);
          g.drawImage(attackFrames[frame], 30, 80, Graphics.TOP | Graphics.LEFT);
          g.drawImage(attackFrames[frame], 80, 70, Graphics.TOP | Graphics.LEFT);
        }
        else if (this.animTick < 25)
        {
          int frame = (this.animTick - 18) % 7;
          g.drawImage(attackFrames[frame], Actor.battleX - 10, Actor.battleY - 10, Graphics.TOP | Graphics.LEFT);
          g.drawImage(attackFrames[frame], Actor.battleX + 1, Actor.battleY + 6, Graphics.TOP | Graphics.LEFT);
          g.drawImage(attackFrames[frame], Actor.battleX - 16, Actor.battleY + 20, Graphics.TOP | Graphics.LEFT);
          g.drawImage(attackFrames[frame], Actor.battleX + 20, Actor.battleY + 10, Graphics.TOP | Graphics.LEFT);
        }
        if (this.animTick++ > 25) {
          endEvent(58);
        }
        break;
      case 3: 
        if (this.animTick < 10)
        {
          g.drawImage(attackImages[0], screenWidth - attackImages[0].getWidth() >> 1, screenHeight - attackImages[0].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
          // Skill 3's beam grows 13 pixels per tick leftward from x 80, drawn as colour bands
          // symmetric around baseY + 18.
          int length = (this.animTick - 10) * 13;
          g.setColor(15138815);
          g.fillRect(80 - length, baseY + 18, length, 3);
          g.setColor(11993087);
          g.fillRect(80 - length, baseY + 20, length, 2);
          g.fillRect(80 - length, baseY + 16, length, 2);
          g.setColor(7401455);
          g.fillRect(80 - length, baseY + 22, length, 2);
          g.fillRect(80 - length, baseY + 14, length, 2);
          g.setColor(4771796);
          g.fillRect(80 - length, baseY + 24, length, 2);
          g.fillRect(80 - length, baseY + 12, length, 2);
          g.setColor(1684152);
          g.fillRect(80 - length, baseY + 26, length, 2);
          g.fillRect(80 - length, baseY + 10, length, 2);
          g.setColor(1019282);
          g.fillRect(80 - length, baseY + 28, length, 2);
          g.fillRect(80 - length, baseY + 8, length, 2);
        }
        if (this.animTick++ > 20) {
          endEvent(58);
        }
        break;
      case 4: 
        g.drawImage(attackImages[0], Actor.heroBattleX + 5, baseY - 22, Graphics.TOP | Graphics.LEFT);
        if (this.animTick++ > 10) {
          endEvent(58);
        }
        break;
      default: 
        break;
      }
    }
    else
    {
      drawOutlinedText(g, getActor(this.activeActorId).name, 5, 3, whiteColor, 0);
      drawSprite(g, hpIcon, 70, 105);
      // Bars move in tenths. The enemy's 50-pixel bar hides 5 pixels per missing tenth, and the
      // hero's 30-pixel HP and MP bars hide 3. Example: 30 of 100 HP is 3 tenths, so 35 pixels are
      // hidden.
      int enemyBar = getActor(this.activeActorId).hp * 10 / getActor(this.activeActorId).maxHp;
      if (enemyBar < 0) {
        enemyBar = 0;
      }
      int enemyGap = 50 - enemyBar * 5;
      int hpBar = player.hp * 10 / player.maxHp;
      int mpBar = player.mp * 10 / player.maxMp;
      if (hpBar < 0) {
        hpBar = 0;
      }
      if (mpBar < 0) {
        mpBar = 0;
      }
      int hpGap = 30 - hpBar * 3;
      int mpGap = 30 - mpBar * 3;
      g.drawRect(46, 21, 53, 7);
      g.setColor(16776960);
      g.drawRect(47, 22, 51, 5);
      g.setColor(hpColor);
      g.fillRect(48, 23, 50, 4);
      g.setColor(0);
      g.fillRect(98 - enemyGap, 23, enemyGap, 4);
      g.fillRect(114 - hpGap, 108, hpGap, 5);
      g.fillRect(114 - mpGap, 117, mpGap, 5);
      if (this.showCursor) {
        // The cursor moves 16 pixels per battle-menu entry.
        drawSprite(g, this.cursorImage, 1 + this.battleMenu.getSelected() * 16, 106);
      }
      drawSprite(g, barFrame, 3, 109);
    }
  }
  
  /**
   * Returns the actor's id, not its list index, or -1.
   */
  public int findActorIdByName(String name)
  {
    for (int i = 0; i < actors.size(); i++) {
      if (name.compareTo(((Actor)actors.elementAt(i)).name) == 0) {
        return ((Actor)actors.elementAt(i)).id;
      }
    }
    return -1;
  }
  
  /**
   * Turns the player, fires the object script of a newly entered tile, then steps or slides around
   * the obstacle.
   */
  public void movePlayer(int direction)
  {
    player.turnTo(direction);
    int tile = tileIndex(player.mapX + player.boxX + player.boxWidth / 2, 
      player.mapY + player.boxY + player.boxHeight / 2);
    int objectIndex = findObjectIndex(tile);
    if ((objectIndex != -1) && (this.lastTileId != tile))
    {
      int fire = 1;
      if ((isTriggerTile(tile)) && (this.onTrigger)) {
        fire = 0;
      }
      if (fire != 0)
      {
        loadScript(resourcePack, "/" + this.objectNames[objectIndex]);
        setMode(3);
      }
    }
    if (isTriggerTile(tile)) {
      this.onTrigger = true;
    } else {
      this.onTrigger = false;
    }
    this.lastTileId = tile;
    if (canMove(player)) {
      moveCamera(direction);
    } else {
      slideAroundObstacle(direction);
    }
  }
  
  /**
   * Only for tile blocks: if the tile one step past the middle of the blocked edge is open, the
   * player shifts sideways toward that tile's grid line, which eases it around corners.
   */
  public void slideAroundObstacle(int direction)
  {
    if (!this.collided) {
      return;
    }
    int left = player.mapX + player.boxX;
    int top = player.mapY + player.boxY;
    int centerX = left + player.boxWidth / 2;
    int centerY = top + player.boxHeight / 2;
    int right = left + player.boxWidth;
    int bottom = top + player.boxHeight;
    switch (direction)
    {
    case 1: 
      if (isWalkable(tileIndex(centerX, top - player.speed)))
      {
        int tileX = centerX / this.tileWidth * this.tileWidth;
        if (player.mapX - tileX < 0)
        {
          moveCamera(2);
          break;
        }
        moveCamera(4);
      }
      break;
    case 2: 
      if (isWalkable(tileIndex(right + player.speed, centerY)))
      {
        int tileY = (centerY / this.tileHeight - 1) * this.tileHeight;
        if (player.mapY - tileY < 0)
        {
          moveCamera(3);
          break;
        }
        moveCamera(1);
      }
      break;
    case 3: 
      if (isWalkable(tileIndex(centerX, bottom + player.speed * 2)))
      {
        int tileX = centerX / this.tileWidth * this.tileWidth;
        if (player.mapX - tileX < 0)
        {
          moveCamera(2);
          break;
        }
        moveCamera(4);
      }
      break;
    case 4: 
      if (isWalkable(tileIndex(left - player.speed, centerY)))
      {
        int tileY = (centerY / this.tileHeight - 1) * this.tileHeight;
        if (player.mapY - tileY < 0)
        {
          moveCamera(3);
          break;
        }
        moveCamera(1);
      }
      break;
    default: 
      break;
    }
  }
  
  /**
   * Tests the actor's box moved one step in its direction. The step must stay inside the map; nine
   * box points (corners, edge midpoints, centre) must be on walkable tiles, and seven points must
   * avoid every other actor's box. blockedTile ends as the last tile tested, which is the blocking
   * tile when collided is set.
   */
  public boolean canMove(Actor actor)
  {
    this.blockedTile = -1;
    this.collided = false;
    int left = actor.mapX + actor.boxX;
    int top = actor.mapY + actor.boxY;
    int nextX = actor.mapX;
    int nextY = actor.mapY;
    switch (actor.direction)
    {
    case 1: 
      top += actor.speed;
      nextY += actor.speed;
      break;
    case 2: 
      left -= actor.speed;
      nextX -= actor.speed;
      break;
    case 3: 
      top -= actor.speed;
      nextY -= actor.speed;
      break;
    case 4: 
      left += actor.speed;
      nextX += actor.speed;
      break;
    default: 
      break;
    }
    if ((nextX >= 0) && (nextY >= 0) && (nextX + actor.width < this.mapCols * this.tileWidth) && 
      (nextY + actor.height < this.mapRows * this.tileHeight))
    {
      int tile = tileIndex(left + actor.boxWidth / 2, top);
      this.blockedTile = tile;
      if (!isWalkable(tile))
      {
        this.collided = true;
        return false;
      }
      tile = tileIndex(left + actor.boxWidth / 2, top + actor.boxHeight);
      this.blockedTile = tile;
      if (!isWalkable(tile))
      {
        this.collided = true;
        return false;
      }
      tile = tileIndex(left, top + actor.boxHeight / 2);
      this.blockedTile = tile;
      if (!isWalkable(tile))
      {
        this.collided = true;
        return false;
      }
      tile = tileIndex(left + actor.boxWidth, top + actor.boxHeight / 2);
      this.blockedTile = tile;
      if (!isWalkable(tile))
      {
        this.collided = true;
        return false;
      }
      tile = tileIndex(left, top);
      this.blockedTile = tile;
      if (!isWalkable(tile))
      {
        this.collided = true;
        return false;
      }
      tile = tileIndex(left + actor.boxWidth, top);
      this.blockedTile = tile;
      if (!isWalkable(tile))
      {
        this.collided = true;
        return false;
      }
      tile = tileIndex(left + actor.boxWidth, top + actor.boxHeight);
      this.blockedTile = tile;
      if (!isWalkable(tile))
      {
        this.collided = true;
        return false;
      }
      tile = tileIndex(left, top + actor.boxHeight);
      this.blockedTile = tile;
      if (!isWalkable(tile))
      {
        this.collided = true;
        return false;
      }
      tile = tileIndex(left + actor.boxWidth / 2, top + actor.boxHeight / 2);
      this.blockedTile = tile;
      if (!isWalkable(tile))
      {
        this.collided = true;
        return false;
      }
      int free = 1;
      for (int i = 0; i < actors.size(); i++)
      {
        Actor other = (Actor)actors.elementAt(i);
        if (!other.equals(actor))
        {
          if (((Actor)actors.elementAt(i)).contains(left, top)) {
            free = 0;
          } else if (other.contains(left + actor.boxWidth, top)) {
            free = 0;
          } else if (other.contains(left, top + actor.boxHeight)) {
            free = 0;
          } else if (other.contains(left + actor.boxWidth, top + actor.boxHeight)) {
            free = 0;
          } else if (other.contains(left + actor.boxWidth / 2, top + actor.boxHeight / 2)) {
            free = 0;
          } else if (other.contains(left + actor.boxWidth / 2, top)) {
            free = 0;
          } else if (other.contains(left + actor.boxWidth / 2, top + actor.boxHeight)) {
            free = 0;
          }
          if (free == 0)
          {
            // a hostile actor walking into the player starts its encounter script
            if ((!actor.equals(player)) && (i == 0) && (actor.hostile) && (actor.hp > 0) && (scriptMode == 5) && (this.battleMenu == null) && (!battleLocked))
            {
              this.activeActorId = actor.id;
              if (player.hp > 0) {
                loadScript(resourcePack, actor.touchScript);
              }
              setMode(3);
            }
            // The player walking into a hostile actor starts the same encounter script, with the
            // actor turned using the player's direction.
            if (actor.equals(player))
            {
              this.activeActorId = ((Actor)actors.elementAt(i)).id;
              if ((getActor(this.activeActorId) != null) && (scriptMode == 5) && (this.battleMenu == null) && (!battleLocked) && (getActor(this.activeActorId).hostile))
              {
                getActor(this.activeActorId).turnTo(player.direction);
                if (player.hp > 0) {
                  loadScript(resourcePack, getActor(this.activeActorId).touchScript);
                }
                setMode(3);
              }
            }
            return false;
          }
        }
      }
      return true;
    }
    // Leaving the map's bounds fails without setting collided; for the player it also clears the
    // contact actor.
    if (actor.id == 0) {
      this.activeActorId = -1;
    }
    return false;
  }
  
  public void layoutBattleMenu()
  {
    this.battleMenu.top = (screenHeight + 8);
  }
  
  /**
   * Rewrites the sound entry of the open system menu with the on or off word.
   */
  public void refreshSystemMenu()
  {
    String state = "开";
    if (soundOn == 0) {
      state = "关";
    }
    if (this.systemMenu != null) {
      this.systemMenu.items[2] = (systemMenuItems[2] + state);
    }
  }
  
  /**
   * With probability of about 1 in chance, turns the actor to a random direction from 1 to 4; a
   * chance of 1 always turns.
   */
  public void randomMove(Actor actor, int chance)
  {
    int direction = 0;
    if (this.rng.nextInt() % chance == 0) {
      direction = Math.abs(this.rng.nextInt() % 4) + 1;
    }
    switch (direction)
    {
    case 1: 
      actor.setDirection(1);
      break;
    case 2: 
      actor.setDirection(2);
      break;
    case 3: 
      actor.setDirection(3);
      break;
    case 4: 
      actor.setDirection(4);
      break;
    default: 
      break;
    }
  }
  
  /**
   * Moves a walking actor one speed step: direction 1 adds to mapY, 2 subtracts from mapX, 3
   * subtracts from mapY and 4 adds to mapX. The walk frame wraps at frameCount.
   */
  public void advanceActor(Actor actor)
  {
    if ((actor.canWalk) && (actor.stepEnabled))
    {
      switch (actor.direction)
      {
      case 1: 
        actor.mapY += actor.speed;
        break;
      case 2: 
        actor.mapX -= actor.speed;
        break;
      case 3: 
        actor.mapY -= actor.speed;
        break;
      case 4: 
        actor.mapX += actor.speed;
        break;
      default: 
        break;
      }
      if (++actor.frame >= actor.frameCount) {
        actor.frame = 0;
      }
    }
  }
  
  /**
   * A cell blocks when layer 0 is 0 (no ground) or when any layer byte is negative. An index
   * beyond the data array is caught and counts as walkable.
   */
  public boolean isWalkable(int tile)
  {
    try
    {
      if (resourcePack.data[(this.mapBase + tile * 2 + 4)] == 0) {
        return false;
      }
      for (int layer = 0; layer < this.collisionLayers; layer++) {
        if (resourcePack.data[(this.mapBase + tile * 2 + layer + 4)] < 0) {
          return false;
        }
      }
      return true;
    }
    catch (Exception e)
    {
      return true;
    }
  }
  
  /**
   * Row-major cell index. Example: 16-pixel tiles, 20 columns, point (40, 35) gives row 2, column
   * 2, index 42.
   */
  public int tileIndex(int x, int y)
  {
    return y / this.tileHeight * this.mapCols + x / this.tileWidth;
  }
  
  /**
   * Overlap test between the actor's box and the visible window, whose map position is the
   * absolute map offset.
   */
  public boolean isOnScreen(Actor actor)
  {
    if ((actor.mapX + actor.width > Math.abs(this.mapOffsetX)) && 
      (actor.mapY + actor.height > Math.abs(this.mapOffsetY)) && 
      (actor.mapX < Math.abs(this.mapOffsetX) + screenWidth) && 
      (actor.mapY < Math.abs(this.mapOffsetY) + screenHeight)) {
      return true;
    }
    return false;
  }
  
  /**
   * The camera may scroll only when the player's centre is on the far side of the screen's middle
   * for that direction; otherwise moveCamera moves the sprite on screen.
   */
  public boolean canPanTo(int direction)
  {
    int centerX = player.screenX + player.width / 2;
    int centerY = player.screenY + player.height / 2;
    int halfWidth = screenWidth / 2;
    int halfHeight = screenHeight / 2;
    if (direction == 2)
    {
      if (centerX < halfWidth) {
        return false;
      }
      return true;
    }
    if (direction == 4)
    {
      if (centerX > halfWidth) {
        return false;
      }
      return true;
    }
    if (direction == 3)
    {
      if (centerY < halfHeight) {
        return false;
      }
      return true;
    }
    if (direction == 1)
    {
      if (centerY > halfHeight) {
        return false;
      }
      return true;
    }
    return true;
  }
  
  /**
   * Returns null when no actor has the id, since elementAt(-1) throws and is caught.
   */
  public Actor getActor(int id)
  {
    try
    {
      int index = indexOfActor(id);
      return (Actor)actors.elementAt(index);
    }
    catch (Exception e)
    {
      return null;
    }
  }
  
  public int indexOfActor(int id)
  {
    for (int i = 0; i < actors.size(); i++) {
      if (((Actor)actors.elementAt(i)).id == id) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Scrolls by step if the map has room that way and reports whether it did. Directions 1 and 4
   * raise the offset while it is negative; 2 and 3 lower it while it stays above screen size minus
   * map size. Example: a 320-pixel-wide map on a 128-pixel screen stops at -192.
   */
  public boolean scrollMap(int direction, int step)
  {
    switch (direction)
    {
    case 1: 
      if (this.mapOffsetY < 0)
      {
        this.mapOffsetY += step;
        return true;
      }
      return false;
    case 2: 
      if (this.mapOffsetX - step > screenWidth - this.mapCols * this.tileWidth - step)
      {
        this.mapOffsetX -= step;
        return true;
      }
      return false;
    case 3: 
      if (this.mapOffsetY - step > screenHeight - this.mapRows * this.tileHeight - step)
      {
        this.mapOffsetY -= step;
        return true;
      }
      return false;
    case 4: 
      if (this.mapOffsetX < 0)
      {
        this.mapOffsetX += step;
        return true;
      }
      return false;
    default: 
      return true;
    }
  }
  
  /**
   * Scrolling moves the map under a fixed sprite. When the map cannot scroll, or the player is not
   * past the centre, the sprite moves on screen and is kept inside the screen.
   */
  private void moveCamera(int direction)
  {
    if (canPanTo(direction))
    {
      if (scrollMap(direction, player.speed)) {
        player.step(direction);
      } else {
        player.moveWithin(direction, 0, 0, screenWidth, screenHeight);
      }
    }
    else {
      player.moveWithin(direction, 0, 0, screenWidth, screenHeight);
    }
  }
  
  /**
   * Puts the player on a cell by replaying single steps from the reset position with moveCamera,
   * so the camera offset and screen position end up consistent. Example: column 5, 16-pixel tiles,
   * speed 4, starting from x 0, takes 20 steps.
   */
  public void placePlayer(int col, int row)
  {
    this.mapOffsetY = 0;
    this.mapOffsetX = 0;
    player.resetPosition();
    for (int x = player.mapX; x < col * this.tileWidth; x += player.speed) {
      moveCamera(2);
    }
    for (int y = player.mapY; y < row * this.tileHeight; y += player.speed) {
      moveCamera(3);
    }
    this.needsRedraw = true;
  }
  
  /**
   * Opens a dialog and pauses the script; the loop resumes it when the last line is reached.
   */
  public void startDialog(String title, String text, int position)
  {
    this.dialogScroll = 0;
    this.dialogTitle = title;
    this.dialogPosition = position;
    dialogLines = wrapText(text, screenWidth - 20);
    gameState = 12;
    setMode(4);
  }
  
  /**
   * Shows a centred text panel in state 14 and pauses the script; updateGame returns to the map
   * and resumes it after duration milliseconds.
   */
  public void showPopup(String text, int duration)
  {
    this.popupDuration = duration;
    popupLines = wrapText(text, screenWidth - 40);
    this.popupMenu = makeTextMenu(popupLines);
    this.popupMenu.layout();
    this.popupMenu.center();
    gameState = 14;
    setMode(4);
  }
  
  /**
   * Text panel sized to its lines, 17 pixels each, centred vertically.
   */
  private Menu makeTextMenu(String[] lines)
  {
    Menu menu = new Menu(null, lines, 8, (screenHeight - lines.length * 17) / 2, lines.length, 
      1, screenWidth - 26);
    menu.enabled = false;
    return menu;
  }
  
  /**
   * Overlay text timed in updateGame; unlike showPopup it changes neither the state nor the script
   * mode.
   */
  public void showMessage(String text, int duration, byte style)
  {
    this.messageElapsed = 0;
    this.messageDuration = duration;
    messageLines = wrapText(text, screenWidth - 40);
    this.messageMenu = makeTextMenu(messageLines);
    this.messageMenu.style = style;
    this.messageActive = true;
  }
  
  /**
   * Locks input and moves an actor a number of cells under script control. moveSteps = tiles *
   * (tileWidth / speed) - 1, and updateGame takes moveSteps + 1 steps. Example: 2 tiles of 16
   * pixels at speed 4 give 8 steps of 4 pixels.
   */
  public void startMove(int direction, int tiles)
  {
    this.inputLocked = true;
    this.moveDirection = direction;
    this.moveTick = 0;
    int speed = getActor(this.moveActorId).speed;
    if (this.moveActorId != 0) {
      getActor(this.moveActorId).direction = ((byte)direction);
    }
    this.moveSteps = (tiles * (this.tileWidth / speed) - 1);
    gameState = 36;
    setMode(4);
  }
  
  public boolean isTriggerTile(int tile)
  {
    for (int i = 0; i < this.triggerCount; i++) {
      if (tile == this.triggerTiles[i]) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Records a trigger cell; there is room for ten.
   */
  public void addTrigger(int col, int row)
  {
    this.triggerTiles[this.triggerCount] = (row * this.mapCols + col);
    this.triggerCount += 1;
  }
  
  public void onChange(int first, int second) {}
  
  /**
   * Mode 0 returns to the title: it frees the scene package data, map buffers and music, then
   * reloads the title resources. Any other mode leaves the battle.
   */
  public void changeScene(int mode)
  {
    saveSettings();
    if (mode == 0)
    {
      this.currentScene = " ";
      this.tileImages = null;
      this.objectNames = null;
      clearImageCache();
      resourcePack.data = null;
      this.tileBuffer = null;
      this.rowBuffer = null;
      if (bgMusic != null)
      {
        bgMusic.stop();
        bgMusic.close();
        bgMusic = null;
      }
      System.gc();
      loadMainResources();
    }
    else
    {
      leaveBattle();
    }
  }
  
  public void addGold(int amount, boolean announce)
  {
    player.money += amount;
    if (announce) {
      showPopup("得到：" + String.valueOf(amount) + "金币", 800);
    }
  }
  
  /**
   * Adds an actor at a cell with the next id for this map. When a save is being restored, an actor
   * that overlaps the saved player spot moves one tile along mapY, or one tile the other way from
   * its start if canMove then fails.
   */
  public void spawnActor(String path, int direction, int col, int row)
  {
    this.spawnCount += 1;
    setMode(4);
    Actor actor = new Actor(path, this.spawnCount);
    actor.setDirection(direction);
    actor.mapX = (col * this.tileWidth);
    actor.mapY = (row * this.tileHeight);
    if ((this.restorePosition) && 
      ((actor.contains(this.savedMapX + player.boxX, this.savedMapY + player.boxY)) || 
      (actor.contains(this.savedMapX + player.boxX, this.savedMapY + player.boxY + player.boxHeight)) || 
      (actor.contains(this.savedMapX + player.boxX + player.boxWidth, this.savedMapY + player.boxY + player.boxHeight)) || 
      (actor.contains(this.savedMapX + player.boxX + player.boxWidth, this.savedMapY + player.boxY))))
    {
      actor.mapY += this.tileHeight;
      if (!canMove(actor)) {
        actor.mapY -= this.tileHeight * 2;
      } else if (!canMove(actor)) {
        actor.mapX += this.tileWidth;
      } else if (!canMove(actor)) {
        actor.mapX -= this.tileWidth * 2;
      }
    }
    actors.addElement(actor);
    setMode(3);
  }
  
  /**
   * Scrolls the map by dx and dy pixels in steps of scrollStep as event 50, locking input and
   * pausing scripts until it finishes.
   */
  public void startScroll(int dx, int dy, int step)
  {
    this.scrollRemainX = dx;
    this.scrollRemainY = dy;
    this.scrollStep = step;
    gameState = 15;
    setEvent(50);
    setMode(4);
  }
  
  /**
   * Writes a layer byte of a cell directly into the loaded package data, so the change lasts until
   * the package is reloaded.
   */
  public void setTile(int layer, int col, int row, int value)
  {
    this.mapModified = true;
    int index = row * this.mapCols + col;
    resourcePack.data[(this.mapBase + index * 2 + layer + 4)] = ((byte)value);
  }
  
  public void clearObject(int col, int row)
  {
    int index = findObjectIndex(row * this.mapCols + col);
    if (index >= 0) {
      this.objectNames[index] = null;
    }
  }
  
  /**
   * Enters battle once per encounter. It clears the script, builds the menus, and loads the fight
   * background from the scene package, or the battle package if missing. It then restricts items
   * and locks input until the intro event 51 ends.
   */
  public void startFight(String name)
  {
    if (battleLocked) {
      return;
    }
    clearScript();
    System.gc();
    battleLocked = true;
    this.battleName = name;
    this.battleMenu = new Menu(null, battleMenuItems, 67, screenHeight + 8 + 60, 1, 4, 29);
    this.fightSubMenu = new Menu(null, fightMenuItems, 70, 114, 2, 1, 35);
    this.battleSkillMenu = buildSkillMenu(0);
    this.battleSkillMenu.layout();
    fightBackground = resourcePack.getImage("/fbg.i");
    if (fightBackground == null) {
      fightBackground = battleResourcePack.getImage("/fightImg.i");
    }
    this.cursorImage = battleResourcePack.getImage("/r.i");
    barFrame = battleResourcePack.getImage("/b.i");
    hpIcon = battleResourcePack.getImage("/hp.i");
    this.battleMenu.activate();
    layoutBattleMenu();
    this.savedItemsRestricted = this.itemsRestricted;
    this.itemsRestricted = true;
    gameState = 19;
    this.inputLocked = true;
    setEvent(51);
  }
  
  /**
   * Also forgets the contact actor.
   */
  public void removeActor(int id)
  {
    this.activeActorId = -1;
    actors.removeElementAt(indexOfActor(id));
  }
  
  /**
   * Kind 1 opens the item shop. Kind 2 opens the equipment shop, which offers the first equipLimit
   * weapons when that is 1 to 3 and all of them otherwise.
   */
  public void openShop(int kind, int equipLimit)
  {
    if (kind == 1)
    {
      this.shopMenu = new Menu(null, buyItemOptions, 25, 40, 2, 1, 70);
      gameState = 20;
    }
    else if (kind == 2)
    {
      if ((equipLimit > 0) && (equipLimit <= swordNames.length)) {
        this.shopEquipCount = equipLimit;
      } else {
        this.shopEquipCount = swordNames.length;
      }
      this.equipShopMenu = new Menu(null, buyEquipOptions, 25, 40, 2, 1, 70);
      gameState = 33;
    }
  }
  
  public int getItemTypeIndex(int index)
  {
    return parseIntValue((String)inventory.elementAt(index));
  }
  
  public int getItemPrice(int type)
  {
    return itemPrices[type];
  }
  
  /**
   * Skips a skill that is already known; otherwise appends it.
   */
  public void learnSkill(byte skill, boolean announce)
  {
    if (this.skillCount > 0) {
      for (int i = 0; i < skillIds.length; i++) {
        if (skillIds[i] == skill) {
          return;
        }
      }
    }
    skillIds[this.skillCount] = skill;
    this.skillCount++;
    if (announce) {
      showPopup("掌握：" + skillNames[skill], 1000);
    }
  }
  
  /**
   * Duplicates are allowed; equipIds has room for 30, and a piece past that is not added.
   */
  public void addEquip(byte equip, boolean announce)
  {
    if (this.equipCount >= equipIds.length)
    {
      showPopup("装备箱已满！", 500);
      return;
    }
    equipIds[this.equipCount] = equip;
    this.equipCount++;
    if (announce) {
      showPopup("得到装备：\n  " + swordNames[equip], 1000);
    }
  }
  
  /**
   * Adds an item if fewer than 30 are held. Money is checked and taken only while buying (state
   * 21), so loot and script grants are free. The buy menu is reactivated in every case.
   */
  public void addItem(int type, boolean announce)
  {
    int price = getItemPrice(type);
    if (inventory.size() >= 30)
    {
      showPopup("物品箱已满！", 500);
    }
    else if ((player.money - price < 0) && (gameState == 21))
    {
      showMessage("金钱不足！", 500, (byte)0);
    }
    else
    {
      inventory.addElement(String.valueOf(type));
      if (gameState == 21) {
        player.money -= price;
      }
      if (announce) {
        showPopup("得到：" + itemNames[type], 800);
      }
    }
    this.buyItemMenu.activate();
  }
  
  /**
   * Enters the loading screen. frameCounter restarts so the caption shows, and screenReady stays
   * false until resumeScene.
   */
  public void showLoading(String text)
  {
    try
    {
      this.sunImage = Image.createImage("/sun.i");
    }
    catch (Exception e) {}
    this.hudMessage = text;
    this.frameCounter = 0;
    gameState = 13;
    this.screenReady = false;
  }
  
  /**
   * Ends loading: applies a pending restored position once, then returns to map walking.
   */
  public void resumeScene()
  {
    if (this.restorePosition)
    {
      this.restorePosition = false;
      this.mapOffsetX = this.savedMapOffX;
      this.mapOffsetY = this.savedMapOffY;
      player.mapX = this.savedMapX;
      player.mapY = this.savedMapY;
      player.screenX = this.savedScreenX;
      player.screenY = this.savedScreenY;
      player.direction = this.savedDirection;
      this.needsRedraw = true;
    }
    this.sunImage = null;
    this.messageActive = false;
    gameState = 11;
    this.screenReady = true;
  }
  
  /**
   * Creates fresh variable and script vectors, with the five base variables set to 0.
   */
  public void initVariables()
  {
    variables = new Vector();
    scriptLines = new Vector();
    String[] names = { "s", "gs", "d", "d1", "say" };
    for (int i = 0; i < names.length; i++)
    {
      NamedIndex variable = new NamedIndex();
      variable.name = names[i];
      variable.value = 0;
      variables.addElement(variable);
    }
  }
  
  private void pushScriptLine(String line)
  {
    scriptLines.addElement(line);
  }
  
  /**
   * Stops the current script and empties its lines.
   */
  private void clearScript()
  {
    setMode(5);
    scriptLines.removeAllElements();
    System.gc();
  }
  
  private boolean loadScript(ImageArchive archive, String path)
  {
    this.loadingTotal = 0;
    if (archive.indexOf(path) < 0) {
      archive = battleResourcePack;
    }
    scriptMode = 4;
    System.gc();
    if (path == null) {
      return false;
    }
    if (path.trim().length() <= 0) {
      return false;
    }
    scriptPath = path;
    String text = archive.getStringByName(path) + '\r';
    int lineStart = 0;
    scriptLine = 0;
    scriptLines.removeAllElements();
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '\r')
      {
        String line = new String(text.substring(lineStart, i).trim());
        // lineStart stays on the carriage return, which the next trim removes.
        lineStart = i;
        if (line.trim().length() > 0)
        {
          if (((line.charAt(0) == '4') || (line.charAt(0) == 'I')) && (this.loadingTotal == 0)) {
            this.loadingTotal = scriptLines.size();
          }
          scriptLines.addElement(line);
        }
      }
    }
    if (this.loadingTotal == 0) {
      this.loadingTotal = scriptLines.size();
    }
    System.gc();
    scriptMode = 3;
    return true;
  }
  
  public final int charCodeOf(String line)
  {
    return line.charAt(0);
  }
  
  /**
   * Runs one script line. The first character is the opcode: '0' places the player, '1' opens a
   * dialog, '3' enters a map, '4' shows a popup, '6' chains to another script, '7' declares a
   * variable, '8' sets one, '9' branches, ':' jumps, ';' ends the script, 'M' loads a scene package
   * and 'I' resumes after loading. Arguments follow the opcode, comma separated, and are read with
   * getArg. It returns true for every line.
   */
  public final boolean runScriptLine(String line)
  {
    // lines ending in ':' are jump labels
    if (line.charAt(line.length() - 1) == ':') {
      return true;
    }
    System.out.println("CID:" + (int)line.charAt(0) + "[" + line + "]");
    switch (charCodeOf(line))
    {
    case '0': 
      placePlayer(getIntArg(line, 1), getIntArg(line, 2));
      break;
    case '1': 
      startDialog(getArg(line, 1), getArg(line, 2), getIntArg(line, 3));
      break;
    case '2': 
      changeScene(getIntArg(line, 1));
      break;
    case '3': 
      this.itemsRestricted = getBoolArg(line, 3);
      if ((this.effectMode <= 0) || (this.effectMode > 2)) {
        this.effectMode = 1;
      }
      enterMap(getArg(line, 1), getArg(line, 2));
      break;
    case '4': 
    {
      int duration = getIntArg(line, 2);
      this.clearScreen = getBoolArg(line, 3);
      if (duration <= 0) {
        duration = 1000;
      }
      showPopup(getArg(line, 1), duration);
      break;
    }
    case '5': 
      addGold(getIntArg(line, 1), getBoolArg(line, 2));
      break;
    case '6': 
      // Chains to another script; scriptLine -1 lets the increment in runScriptStep land on its
      // first line.
      this.currentMapName = this.requestedScene;
      scriptMode = 5;
      loadScript(resourcePack, getArg(line, 1));
      scriptLine = -1;
      break;
    // Declares a variable only once; a repeat keeps the current value instead of resetting it. New
    // variables go after the base five, in the order saveGame writes them. A nameless entry that
    // loadGame restored takes the name and keeps its saved value.
    case '7': 
    {
      String name = getArg(line, 1);
      int value = getIntArg(line, 2);
      if (getVariableIndex(name) == -1)
      {
        int restored = getVariableIndex("");
        if (restored != -1)
        {
          ((NamedIndex)variables.elementAt(restored)).name = name;
          break;
        }
        NamedIndex variable = new NamedIndex();
        variable.name = name;
        variable.value = value;
        variables.addElement(variable);
        System.out.println("vVariable.size()=" + variables.size());
      }
      break;
    }
    case '8': 
    {
      String name = getArg(line, 1);
      int value = getIntArg(line, 2);
      String operator = getArg(line, 3);
      if (getVariableIndex(name) == -1) {
        break;
      }
      NamedIndex variable = (NamedIndex)variables.elementAt(getVariableIndex(name));
      if (operator != null)
      {
        if (operator.trim().length() > 0)
        {
          // Operator argument: '*', '+', '-' or '/' combine the values; anything else, or no
          // operator, assigns.
          switch ((byte)operator.charAt(0))
          {
          case '*': 
            variable.value *= value;
            break;
          case '+': 
            variable.value += value;
            break;
          case '-': 
            variable.value -= value;
            break;
          case '/': 
            variable.value /= value;
            break;
          default: 
            variable.value = value;
            break;
          }
          break;
        }
        variable.value = value;
        break;
      }
      variable.value = value;
      break;
    }
    case '9': 
      // Branch: when the condition holds, jump to the label. When it fails and a label was given,
      // carry on with the next line. Without a label, skip ahead to the line "a", which
      // runScriptStep then steps past.
      if (conditionHolds(getArg(line, 1)))
      {
        jumpToLabel(getArg(line, 2));
        break;
      }
      if (getArg(line, 2).length() > 0) {
        break;
      }
      for (int i = scriptLine; (i < scriptLines.size()) && (((String)scriptLines.elementAt(i)).compareTo("a") != 0); i++) {
        scriptLine += 1;
      }
      break;
    case ':': 
      jumpToLabel(getArg(line, 1));
      break;
    case ';': 
      // Ends the script; the next step finds no line and returns to free walking.
      scriptMode = 5;
      scriptLine = scriptLines.size();
      break;
    case '<': 
    {
      String path = "/" + getArg(line, 1) + ".r";
      int direction = parseDirection(getArg(line, 2).toLowerCase());
      int col = getIntArg(line, 3);
      int row = getIntArg(line, 4);
      int rangeX = getIntArg(line, 5);
      int rangeY = getIntArg(line, 6);
      // With ranges, the cell gets a random offset from -(range - 1) to range - 1, since the
      // remainder may be negative.
      if ((rangeX > 0) && (rangeY > 0))
      {
        spawnActor(path, direction, col + this.rng.nextInt() % rangeX, row + this.rng.nextInt() % rangeY);
        break;
      }
      spawnActor(path, direction, col, row);
      break;
    }
    case '=': 
      startScroll(getIntArg(line, 1), getIntArg(line, 2), getIntArg(line, 3));
      break;
    case '>': 
      player.setDirection(parseDirection(getArg(line, 1).toLowerCase()));
      break;
    case '?': 
      setTile(getIntArg(line, 1), getIntArg(line, 2), getIntArg(line, 3), getIntArg(line, 4));
      break;
    case '@': 
      removeActor(getIntArg(line, 1));
      break;
    case 'A': 
      getActor(getIntArg(line, 1)).direction = ((byte)parseDirection(getArg(line, 2).toLowerCase()));
      break;
    case 'B': 
      this.moveActorId = getIntArg(line, 1);
      startMove(parseDirection(getArg(line, 2).toLowerCase()), getIntArg(line, 3));
      break;
    case 'C': 
      getActor(getIntArg(line, 1)).canWalk = getBoolArg(line, 2);
      break;
    case 'D': 
      startFight(getArg(line, 1));
      break;
    case 'E': 
      removeActiveActor();
      break;
    case 'F': 
      this.moveActorId = 0;
      // turnDirection swaps 1 with 3 and 2 with 4 before the move.
      startMove(turnDirection(parseDirection(getArg(line, 1).toLowerCase())), getIntArg(line, 2));
      break;
    case 'G': 
      openShop(getIntArg(line, 1), getIntArg(line, 2));
      break;
    case 'H': 
      showLoading(getArg(line, 1));
      break;
    case 'I': 
      resumeScene();
      break;
    case 'K': 
      getActor(getIntArg(line, 1)).defeatScript = getArg(line, 2);
      break;
    case 'L': 
      getActor(getIntArg(line, 1)).touchScript = getArg(line, 2).trim();
      break;
    case 'M': 
      loadScene(getArg(line, 1));
      break;
    case 'N': 
      learnSkill((byte)getIntArg(line, 1), getBoolArg(line, 2));
      break;
    case 'O': 
      addEquip((byte)getIntArg(line, 1), getBoolArg(line, 2));
      break;
    case 'P': 
      addItem(getIntArg(line, 1), getBoolArg(line, 2));
      break;
    case 'Q': 
      showMessage(getArg(line, 1), getIntArg(line, 2), (byte)getIntArg(line, 3));
      break;
    case 'R': 
      addTrigger(getIntArg(line, 1), getIntArg(line, 2));
      break;
    case 'S': 
      clearObject(getIntArg(line, 1), getIntArg(line, 2));
      break;
    case 'U': 
      saveGame();
      break;
    case 'V': 
      addHp(player.maxHp);
      addMp(player.maxMp);
      break;
    case 'W': 
    {
      int duration = getIntArg(line, 1);
      // An empty popup serves as a pause.
      if (duration <= 0) {
        duration = 1000;
      }
      showPopup("", duration);
      break;
    }
    case '[': 
    {
      String name = getArg(line, 1);
      if (getVariableIndex(name) == -1) {
        break;
      }
      ((NamedIndex)variables.elementAt(getVariableIndex(name))).value = Math.abs(this.rng.nextInt() % getIntArg(line, 2));
      break;
    }
    case ']': 
      levelUp();
      break;
    case '^': 
      player.level = getIntArg(line, 1);
      player.exp = getIntArg(line, 2);
      player.attack = getIntArg(line, 3);
      player.defense = getIntArg(line, 4);
      player.hp = (player.maxHp = getIntArg(line, 5));
      player.mp = (player.maxMp = getIntArg(line, 6));
      break;
    case 'b': 
    {
      String imagePath = getArg(line, 2);
      Actor actor = getActor(getIntArg(line, 1));
      if (imagePath == null)
      {
        actor.overlayImage = null;
        break;
      }
      actor.overlayImage = resourcePack.getImage(imagePath);
      actor.overlayX = getIntArg(line, 3);
      actor.overlayY = getIntArg(line, 4);
      break;
    }
    case 'c': 
      getActor(getIntArg(line, 1)).speed = getIntArg(line, 2);
      break;
    case 'd': 
      getActor(getIntArg(line, 1)).setPose(getIntArg(line, 2));
      break;
    case 'e': 
      getActor(getIntArg(line, 1)).playPose(getIntArg(line, 2), 200);
      break;
    case 'g': 
      loadWinImage();
      break;
    case 'h': 
      getActor(getIntArg(line, 1)).touchScript = getArg(line, 2).trim();
      this.activeActorId = getIntArg(line, 1);
      break;
    default: 
      break;
    }
    return true;
  }
  
  /**
   * Maps "l" to 2, "r" to 4, "d" to 1 and "u" to 3; anything else gives 1.
   */
  public int parseDirection(String text)
  {
    int direction = 1;
    if (text.compareTo("l") == 0) {
      direction = 2;
    } else if (text.compareTo("r") == 0) {
      direction = 4;
    } else if (text.compareTo("d") == 0) {
      direction = 1;
    } else if (text.compareTo("u") == 0) {
      direction = 3;
    }
    return direction;
  }
  
  public int turnDirection(int direction)
  {
    switch (direction)
    {
    case 1: 
      return 3;
    case 2: 
      return 4;
    case 3: 
      return 1;
    case 4: 
      return 2;
    default: 
      return 1;
    }
  }
  
  /**
   * Evaluates "name op number", where op is '<', '=', '>' or '!' (not equal). The first operator
   * found in that order is used, so "<=" reads as '<' with a right side that parses to 0. Unknown
   * names read 0, and a condition with no operator is false. Example: "gs=2" is true when variable
   * gs holds 2.
   */
  public final boolean conditionHolds(String condition)
  {
    String[] operators = { "<", "=", ">", "!" };
    int operator = 0;
    int position = 0;
    for (int i = 0; i < operators.length; i++)
    {
      position = condition.indexOf(operators[i]);
      if (position >= 0)
      {
        operator = i;
        break;
      }
    }
    if (position < 0) {
      return false;
    }
    int left = getVariableValue(condition.substring(0, position));
    int right = parseIntValue(condition.substring(position + 1, condition.length()));
    switch (operator)
    {
    case 0: 
      return left < right;
    case 1: 
      return left == right;
    case 2: 
      return left > right;
    case 3: 
      return left != right;
    default: 
      return true;
    }
  }
  
  /**
   * Finds the line "label:" ignoring case and points scriptLine at it, so the step's increment
   * runs the line after. An unknown label leaves scriptLine unchanged.
   */
  public final void jumpToLabel(String label)
  {
    for (int i = 0; i < scriptLines.size(); i++)
    {
      String line = ((String)scriptLines.elementAt(i)).toLowerCase();
      label = label.toLowerCase();
      if (line.compareTo(label + ":") == 0)
      {
        scriptLine = i;
        break;
      }
    }
  }
  
  /**
   * Case-insensitive lookup; -1 when absent.
   */
  public final int getVariableIndex(String name)
  {
    for (int i = 0; i < variables.size(); i++) {
      if (((NamedIndex)variables.elementAt(i)).name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Case-insensitive value lookup; 0 when absent.
   */
  public final int getVariableValue(String name)
  {
    for (int i = 0; i < variables.size(); i++)
    {
      NamedIndex variable = (NamedIndex)variables.elementAt(i);
      if (variable.name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
        return variable.value;
      }
    }
    return 0;
  }
  
  /**
   * Returns the index-th comma-separated argument after the opcode character, counting from 1, or
   * null when the line has no arguments. Example: for "3town,tiles,true", index 1 is "town". A
   * trailing comma is added so the last argument ends like the others.
   */
  public final String getArg(String line, int index)
  {
    try
    {
      String args = new String(line.substring(1, line.length()).trim());
      if (args.length() <= 0) {
        return null;
      }
      return getToken(args + ",", index, ",");
    }
    catch (Exception e)
    {
      return null;
    }
  }
  
  /**
   * Only "true", in any case, counts as true; missing arguments are false.
   */
  public final boolean getBoolArg(String line, int index)
  {
    try
    {
      if (getArg(line, index).toLowerCase().compareTo("true") != 0) {
        return false;
      }
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }
  
  /**
   * Missing or non-numeric arguments give 0.
   */
  public final int getIntArg(String line, int index)
  {
    if (getArg(line, index) != null) {
      try
      {
        return parseIntValue(getArg(line, index));
      }
      catch (Exception e)
      {
        return 0;
      }
    }
    return 0;
  }
  
  /**
   * Runs one line per call while the mode is 3; past the last line it clears the script and
   * returns to mode 5.
   */
  public final void runScriptStep()
  {
    if (scriptMode == 3) {
      if (scriptLine < scriptLines.size())
      {
        runScriptLine((String)scriptLines.elementAt(scriptLine));
        scriptLine += 1;
      }
      else
      {
        scriptMode = 5;
        scriptLines.removeAllElements();
        System.gc();
        this.loadingTotal = 0;
      }
    }
  }
  
  public void setMode(int mode)
  {
    scriptMode = mode;
  }
  
  /**
   * Returns the token at a 1-based index between separators, or null when there are too few
   * tokens. Example: getToken("a-b", 1, "-") is "a".
   */
  public static String getToken(String text, int index, String separator)
  {
    int start = tokenStart(text, index, separator);
    if (start == -1) {
      return null;
    }
    int end = tokenEnd(text, index, separator);
    return new String(text.substring(start, end));
  }
  
  /**
   * Start of the token: 0 for the first, otherwise just after the (index - 1)-th separator; -1
   * when there are too few separators or the index is below 1.
   */
  public static int tokenStart(String text, int index, String separator)
  {
    if (index < 1) {
      return -1;
    }
    if (index == 1) {
      return 0;
    }
    int position = 0;
    int count = 1;
    do
    {
      int found = text.indexOf(separator, position);
      count++;
      if (found == -1) {
        return -1;
      }
      position = found + separator.length();
    } while (count != index);
    return position;
  }
  
  /**
   * End of the token: the position of the index-th separator, or the text length when there are
   * fewer separators.
   */
  public static int tokenEnd(String text, int index, String separator)
  {
    if (index < 1) {
      return -1;
    }
    int count = 0;
    int position = 0;
    for (;;)
    {
      int found = text.indexOf(separator, position);
      count++;
      if (found == -1) {
        return text.length();
      }
      if (count == index) {
        return found;
      }
      position = found + separator.length();
    }
  }
  
  /**
   * Decimal parse; malformed or null text gives 0, so a real 0 and bad input cannot be told apart.
   */
  public static int parseIntValue(String text)
  {
    try
    {
      return Integer.valueOf(text).intValue();
    }
    catch (Exception e)
    {
      return 0;
    }
  }
  
  /**
   * Decodes one-, two- and three-byte UTF-8 sequences. A lead byte with bit 0x80 clear is ASCII;
   * with bit 0x20 also set it starts three bytes, otherwise two. The returned string begins at the
   * second decoded character.
   */
  public static String decodeUtf8(byte[] data, int offset, int length)
  {
    char[] chars = new char[length * 2];
    int i = 0;
    int count = 0;
    while (i < length) {
      try
      {
        char c;
        if ((data[(i + offset)] & 0x80) != 0)
        {
          if ((data[(i + offset)] & 0x20) != 0)
          {
            c = (char)(((data[(i + offset)] & 0xF) << 12) + ((data[(i + 1 + offset)] & 0x3F) << 6) + (data[(i + 2 + offset)] & 0x3F));
            i += 3;
          }
          else
          {
            c = (char)(((data[(i + offset)] & 0x1F) << 6) + (data[(i + 1 + offset)] & 0x3F));
            i += 2;
          }
        }
        else
        {
          c = (char)data[(i + offset)];
          i++;
        }
        chars[(count++)] = c;
      }
      catch (Exception e) {}
    }
    return new String(chars, 1, count - 1);
  }
  
  /**
   * Big-endian 32-bit int from the first four bytes.
   */
  public static int readInt(byte[] data)
  {
    return data[0] << 24 | (data[1] & 0xFF) << 16 | (data[2] & 0xFF) << 8 | data[3] & 0xFF;
  }
  
  /**
   * Draws each character in the large font: six offset copies in the outline colour, then the face
   * in white, advancing by the character width plus 2.
   */
  public static void drawBorderText(Graphics g, String text, int x, int y)
  {
    int cursor = x;
    g.setFont(largeFont);
    for (int i = 0; i < text.length(); i++)
    {
      g.setColor(16580799);
      g.drawChar(text.charAt(i), cursor - 1, y - 1, Graphics.TOP | Graphics.LEFT);
      g.drawChar(text.charAt(i), cursor - 1, y, Graphics.TOP | Graphics.LEFT);
      g.drawChar(text.charAt(i), cursor + 1, y, Graphics.TOP | Graphics.LEFT);
      g.drawChar(text.charAt(i), cursor, y + 1, Graphics.TOP | Graphics.LEFT);
      g.drawChar(text.charAt(i), cursor, y - 1, Graphics.TOP | Graphics.LEFT);
      g.drawChar(text.charAt(i), cursor + 1, y + 1, Graphics.TOP | Graphics.LEFT);
      g.setColor(whiteColor);
      g.drawChar(text.charAt(i), cursor, y, Graphics.TOP | Graphics.LEFT);
      cursor += largeFont.charWidth(text.charAt(i)) + 2;
    }
  }
  
  /**
   * When the canvas is hidden, silences the music and switches to the pause screen. returnState is
   * saved only if the game is not already paused, so a second hide keeps the real state.
   */
  public void hideNotify()
  {
    if (bgMusic != null)
    {
      bgMusic.setVolume(0);
      bgMusic.stop();
    }
    if (gameState != 40) {
      this.returnState = gameState;
    }
    gameState = 40;
  }
  
  /**
   * Resumes the music at volume 80 when sound is on; any error is ignored.
   */
  public void playBgm()
  {
    try
    {
      if ((bgMusic != null) && (soundOn == 1))
      {
        bgMusic.setVolume(80);
        bgMusic.player.start();
      }
    }
    catch (Exception e) {}
  }
}
