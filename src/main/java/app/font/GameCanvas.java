/*
 * Runs a two-layer isometric dungeon game on a fixed 176×208 full-screen canvas. The constructor
 * loads images and starts a thread whose loop ticks the world about every 180 ms through
 * movePlayer, updateMonsters and updateProjectiles, then forces a repaint. paint shows the screen
 * picked by the first true flag in its chain and, while in game, also settles melee and spell
 * hits, shots on the hero, poison and regeneration, so those happen once per paint. Key handlers
 * only switch screen flags or set movement, attack and spell fields that the next tick consumes.
 * Layer 0 is a maze rebuilt from seed plus level, layer 1 a fixed area whose creature opens the
 * shop, and writeSave and readSave move the state through one record in the same field order.
 */
package app.font;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Holds both the game state and its view in one object. paint and keyPressed each act on the first
 * true flag in their own else-if chain, so code that changes screens clears the old flag as it
 * sets the new one; showWait is the exception and is drawn over whatever screen is current.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    boolean inGame;
    boolean showMap;
    boolean showMenu;
    boolean showWait;
    boolean showInventory;
    boolean showDetails;
    boolean showMagic;
    boolean shopMode;
    boolean buying;
    boolean showStats;
    boolean showHelp;
    boolean showWin;
    boolean showLost;
    boolean showSplash;
    boolean showAbout;
    /**
     * Set to true at the start of paint and false at its end; the run loop yields while it is true
     * before updating the world and before pacing the frame, which keeps a tick from starting
     * halfway through a draw.
     */
    volatile boolean painting;
    /**
     * Set by movePlayer after a tick has used the current keys and cleared by each direction key
     * press; keyReleased stops movement at once only when it is true.
     */
    boolean turnReady;
    /**
     * Records a release that came before any tick used the press; movePlayer then takes that one
     * step or swing and clears the movement fields at its end, so a very short tap still acts
     * once.
     */
    boolean releasePending;
    boolean paused;
    /**
     * Tile map indexed [x >> 2][y][layer] with two bits per tile, read and written only through
     * getCell and setCell; 11 bytes of x and 42 rows cover tiles 0-43 by 0-41. Value 1 is walkable
     * floor, 2 a block drawn as a sprite, 3 a portal that movePlayer acts on, and 0 none of these.
     */
    byte[][][] tileGrid;
    int spawnX;
    int spawnY;
    /**
     * Exit tile of the dungeon layer, fixed at (38, 39) by generateLayout; three lever pulls turn
     * it into a portal or, on level 15, put the win object there.
     */
    int exitX;
    int exitY;
    private Random random;
    /**
     * Per-game base for the layout seed; setupLevel seeds with seed + level, so the same game
     * rebuilds the same maze for a level, and the saved seed keeps that true after loading.
     */
    long seed;
    FontRenderer textRenderer;
    String[] menuItems;
    boolean gameStarted;
    int menuIndex;
    Font defaultFont;
    Font smallFont;
    int fontHeight;
    int lineSpacing;
    /**
     * Start of the current frame in milliseconds; the run loop waits 180 ms per frame, or 5 s on
     * the splash, from this value, and a key press on the splash sets it to 0 so that wait ends at
     * once.
     */
    long frameTime;
    /**
     * Hero position in quarter-tile steps: >> 2 gives the tile and & 3 the step inside it, so 80
     * is tile 20 at step 0 and 83 is tile 20 at step 3.
     */
    int playerX;
    int playerY;
    /**
     * Dungeon depth, 1 to 15; (level & 0xE) >> 1 picks the normal monster type, for example 0 on
     * level 1 and 3 on levels 6 and 7, with the elite type one higher.
     */
    int level;
    /**
     * 0 selects the generated dungeon and 1 the fixed upper area; it is the last index into
     * tileGrid and the second index into monsters and mapObjects.
     */
    int layer;
    /**
     * Levers pulled on this dungeon level and on the upper area; three on a layer open that
     * layer's portal.
     */
    byte leverCount;
    byte upperLeverCount;
    /**
     * Last hero position on each layer, saved when a portal switches layers and restored on the
     * way back; setupLevel sets the layer-0 pair to the spawn tile.
     */
    int layer0X;
    int layer0Y;
    int layer1X;
    int layer1Y;
    Image spriteSheet;
    private Image floorTile;
    private Image overlayTile;
    private Image playerActionImage;
    private Image playerIdleImage;
    private Image enemyImage;
    private Image enemyImageElite;
    private Image blockImage;
    /**
     * Indexes into spriteRects of the first frame of the current normal and elite enemy art; paint
     * adds 0-7 for walking, 8-11 for attacking and 12 for a corpse.
     */
    private int enemyBaseNormal;
    private int enemyBaseElite;
    private Thread gameThread;
    /**
     * Packed sprite list rebuilt and sorted by every in-game paint; it has 128 entries.
     */
    int[] drawList;
    /**
     * Advanced once per pass of the run loop on any screen; its low bits time the overlay bob,
     * blinking, regeneration every 64 or 128 frames and poison every 8.
     */
    int frameCounter;
    /**
     * Extra frames the run loop repaints while out of the game; the shop sets 6 when it opens and
     * 8 when switching between buying and selling.
     */
    int flashTimer;
    /**
     * Experience needed for each hero level, indexed by level: reaching level 2 takes 500 and
     * level 3 takes 1000; checkLevelUp and both experience displays read index heroLevel + 1 as
     * the next threshold.
     */
    int[] expTable;
    int heroLevel;
    int experience;
    int gold;
    int strength;
    int stamina;
    int agility;
    int intellect;
    int health;
    int maxHealth;
    int mana;
    int maxMana;
    int damageMin;
    int damageMax;
    int spareStat;
    int spareStat2;
    int armor;
    int damageReduction;
    /**
     * pendingPoints are stat points spent with keys 1-4 on the stats screen, 4 per level;
     * spellPoints raise a spell's power on the magic screen, 1 per level or per scroll used.
     */
    byte pendingPoints;
    byte spellPoints;
    /**
     * Poison frames left; paint drains health while it is above 0 and counts it down, and cures
     * set it to -1, which reads as not poisoned.
     */
    int poisonTimer;
    /**
     * Percent chance, summed by recalcStats from worn kind-6 items, that a poisoning roll is
     * shrugged off.
     */
    int poisonResist;
    boolean regenHealth;
    boolean regenMana;
    /**
     * setBonus, spellBonus, poisonImmune and freeCasting come from wearing five set pieces of one
     * tier from 8 to 11; recalcStats recomputes all four.
     */
    int setBonus;
    int spellBonus;
    boolean poisonImmune;
    boolean freeCasting;
    boolean levelUpFlash;
    /**
     * Four shot slots of seven ints: type, x, y, x step, y step, ticks left and owner monster
     * index, positions in quarter tiles. Slot 0 is the hero's spell and keeps the selected spell
     * in [0] even while idle; slots 1 to 3 carry monster shots. Ticks -1 means idle, 0 means the
     * impact is drawn by the next paint.
     */
    int[][] projectiles;
    byte selectedSpell;
    /**
     * Rows per spell 0-7: power, hero level needed to use it, damage base low, damage base high
     * and mana cost. Only row 0 changes at run time, and only row 0 is saved.
     */
    byte[][] spellTable;
    String[] spellNames;
    boolean spellCast;
    /**
     * Objects per layer: bits 0-15 a quarter-tile position (x in the low byte, y in the high
     * byte), bit 16 marks a used slot and bits 19-23 the kind. In the dungeon kind 16 is a lever,
     * 17 a pulled lever, 15 adds gold when touched, 18 ends the game, and other kinds go into the
     * bag.
     */
    int[][] mapObjects;
    /**
     * 35 slots shown as 5 rows of 7; column 0 is the hero's bag and column 1 the shop's stock. Bit
     * 0 marks an equipped item, bit 16 a present one, bits 19-22 the kind and bits 24 up the tier.
     */
    int[][] inventory;
    int cursorCol;
    int cursorRow;
    /**
     * scrollY is 0 or negative and shifts the stats text up by whole lines; contentEnd is the
     * unscrolled bottom of that text, written by paint and read by keyPressed to stop scrolling
     * down.
     */
    int scrollY;
    int contentEnd;
    /**
     * Monsters per layer: x in bits 0-7 and y in bits 8-15 in quarter tiles, a state byte in bits
     * 16-23 and hit points in bits 24-31. In the state byte bit 0 flips the walk frame, bits 1-2
     * hold the facing, bit 3 the attack pose, bit 4 alive, bit 5 show the health bar and bit 7
     * elite.
     */
    int[][] monsters;
    int monsterCount;
    /**
     * Columns are monster types 0-8. Row 0 gives starting hit points, rows 1 and 2 the damage low
     * and high, row 3 the experience per kill and row 5 the poison frames a hit can inflict.
     */
    int[][] monsterStats;
    int killExpNormal;
    int killExpElite;
    int enemyTypeNormal;
    int enemyTypeElite;
    /**
     * Start of each enemy type's frames in spriteRects; entry 9 is used on the upper layer.
     */
    int[] enemyBaseTable;
    boolean monsterBlocked;
    boolean itemBlocked;
    int blockingItemIndex;
    int animFrame;
    int attackPhase;
    /**
     * Hero facing: 0 left, 1 up, 2 right, 3 down, matching moveDx and moveDy as keyPressed sets
     * them; world y grows upward.
     */
    int facing;
    int moveDx;
    int moveDy;
    /**
     * attackMode 1 makes the hero swing instead of walk; attackPhase cycles 0, 1, 2 on each
     * attacking tick and paint resolves the hit when it is 2.
     */
    int attackMode;
    Image menuBackground;
    Image upImage;
    Image downImage;
    Image numberImage;
    Image spellSlotImage;
    /**
     * Running x offsets of the glyphs in numberImage, so glyph c spans charWidths[c] up to
     * charWidths[c + 1]; glyph 1 is 5 pixels wide, from 4 to 9.
     */
    byte[] charWidths;
    /**
     * Vertical bob of the overlay tiles, kept between 0 and 3 by paint.
     */
    int bobOffset;

    /**
     * Volatile because keyPressed sets it on the event thread while the run loop reads and clears
     * it.
     */
    volatile boolean redrawPending = false;
    /**
     * Text shown by the wrapped-text screens and by item descriptions; a '~' forces a line break,
     * and the details screen uses the first one to end the title.
     */
    StringBuffer textBuffer;
    int textPos;
    int savedClipX;
    int savedClipY;
    int savedClipW;
    int savedClipH;
    /**
     * Lines of wrapped text skipped from the top, kept between 0 and maxTextScroll, which
     * drawWrappedText recomputes on each draw.
     */
    int textScroll;
    int maxTextScroll;
    /**
     * Per-tier values for worn items: row 0 is the health bonus of kind 4 (halved as a mana bonus
     * for kind 5) and row 1 the poison resistance percent of kind 6.
     */
    byte[][] itemData;
    /**
     * Cumulative-draw weights for rollItemDrop: row 0 for kinds 0-15 totals 128, the range of
     * randomByte, and row 1 for tiers totals 1000, the largest tier roll range.
     */
    int[][] dropWeights;
    /**
     * Opened and closed within each readSave or writeSave call; both use the same store name.
     */
    private static RecordStore recordStore;
    static final String recordStoreName = "data";
    /**
     * Each entry is source x, source y, width, height and an anchor x, y in the same image.
     * Drawing shifts the image so the anchor sits on the entity's screen point and clips to the
     * width and height.
     */
    byte[][] spriteRects;

    /**
     * Sets every field, loads the shared images and creates the world arrays, then starts the game
     * thread last so the loop never sees a half-built object. An exception from any image load is
     * printed and skips everything after it, including the thread start.
     */
    public GameCanvas() {
        this.inGame = false;
        this.showMap = false;
        this.showMenu = false;
        this.showWait = false;
        this.showInventory = false;
        this.showDetails = false;
        this.showMagic = false;
        this.shopMode = false;
        this.buying = true;
        this.showStats = false;
        this.showHelp = false;
        this.showWin = false;
        this.showLost = false;
        this.showSplash = true;
        this.showAbout = false;
        this.painting = false;
        this.turnReady = false;
        this.releasePending = false;
        this.paused = false;
        this.tileGrid = null;
        this.spawnX = 0;
        this.spawnY = 0;
        this.exitX = 0;
        this.exitY = 0;
        this.random = null;
        this.seed = 15L;
        this.menuItems = new String[] { "Новая игра", "Продолжить", "Загрузить", "Сохранить", "Помощь", "О программе", "Выход" };
        this.gameStarted = false;
        this.menuIndex = 0;
        this.defaultFont = null;
        this.smallFont = null;
        this.fontHeight = 0;
        this.lineSpacing = 0;
        this.frameTime = 0L;
        this.playerX = 0;
        this.playerY = 0;
        this.level = 0;
        this.layer = 1;
        this.leverCount = 0;
        this.upperLeverCount = 0;
        this.layer0X = 0;
        this.layer0Y = 0;
        this.layer1X = 0;
        this.layer1Y = 0;
        this.spriteSheet = null;
        this.floorTile = null;
        this.overlayTile = null;
        this.playerActionImage = null;
        this.playerIdleImage = null;
        this.enemyImage = null;
        this.enemyImageElite = null;
        this.blockImage = null;
        this.enemyBaseNormal = 0;
        this.enemyBaseElite = 0;
        this.gameThread = null;
        this.drawList = null;
        this.frameCounter = 0;
        this.flashTimer = 0;
        this.expTable = new int[] { 0, 0, 500, 1000, 2000, 4000, 8000, 15000, 30000, 60000, 120000, 240000, 5000000 };
        this.setBonus = 0;
        this.spellBonus = 0;
        this.poisonImmune = false;
        this.freeCasting = false;
        this.levelUpFlash = false;
        this.projectiles = null;
        this.selectedSpell = 0;
        this.spellTable = new byte[][] { { 1, 1, 1, 1, 1, 1, 1, 1 }, { 1, 2, 3, 4, 6, 7, 8, 9 }, { 3, 4, 6, 8, 10, 3, 6, 8 }, { 5, 6, 8, 10, 12, 4, 8, 10 }, { 1, 2, 5, 8, 10, 30, 40, 60 } };
        this.spellNames = new String[] { "Камень", "Искры", "Кислота", "Шаровая молния", "Огненный шар", "Землетрясение", "Тьма", "Свет" };
        this.spellCast = false;
        this.mapObjects = null;
        this.inventory = null;
        this.cursorCol = 0;
        this.cursorRow = 0;
        this.scrollY = 0;
        this.contentEnd = 0;
        this.monsters = null;
        this.monsterCount = 0;
        this.monsterStats = new int[][] { { 10, 40, 70, 100, 130, 160, 190, 220, 250 }, { 1, 2, 3, 4, 5, 6, 7, 8, 9 }, { 2, 4, 6, 8, 10, 12, 14, 17, 20 }, { 10, 40, 70, 100, 130, 160, 190, 220, 250 }, { 0, 0, 1, 6, 26, 107, 351, 1407, 6911 }, { 20, 0, 40, 0, 60, 0, 80, 110, 150 } };
        this.killExpNormal = 0;
        this.killExpElite = 0;
        this.enemyTypeNormal = 0;
        this.enemyTypeElite = 0;
        this.enemyBaseTable = new int[] { 33, 46, 59, 72, 85, 98, 111, 124, 137, 150 };
        this.monsterBlocked = false;
        this.itemBlocked = false;
        this.blockingItemIndex = 0;
        this.animFrame = 0;
        this.attackPhase = 0;
        this.facing = 0;
        this.moveDx = 0;
        this.moveDy = 0;
        this.attackMode = 0;
        this.menuBackground = null;
        this.upImage = null;
        this.downImage = null;
        this.numberImage = null;
        this.spellSlotImage = null;
        this.charWidths = new byte[] { 0, 4, 9, 14, 19, 23, 28, 31, 37, 46, 53, 61, 69, 76, 84, 92, 100, 108, 116, 119, 123 };
        this.bobOffset = 0;
        this.textBuffer = new StringBuffer();
        this.textPos = 0;
        this.itemData = new byte[][] { { 10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 0, 0, 0, 0, 0 }, { 5, 10, 15, 20, 25, 30, 35, 40, 50, 60, 70, 80, 0, 0, 0, 0, 0 } };
        this.dropWeights = new int[][] { { 24, 10, 10, 7, 4, 3, 2, 10, 10, 10, 6, 6, 6, 3, 1, 16 }, { 280, 200, 150, 100, 70, 60, 50, 40, 20, 15, 10, 5, 0, 0 } };
        this.spriteRects = new byte[][] { { 0, 0, 0, 0, 0, 0 }, { 23, 0, 14, 41, 32, 33 }, { 0, 0, 23, 32, 8, 30 }, { 37, 0, 13, 38, 40, 28 },
                { 73, 0, 24, 31, 86, 26 }, { 85, 31, 13, 30, 93, 55 }, { 69, 32, 17, 29, 75, 58 }, { 99, 29, 14, 32, 103, 52 },
                { 97, 0, 18, 26, 106, 23 }, { 21, 41, 24, 20, 39, 56 }, { 0, 32, 21, 29, 9, 58 }, { 50, 0, 23, 34, 54, 25 },
                { 45, 34, 24, 20, 56, 50 }, { 0, 0, 14, 27, 6, 23 }, { 14, 0, 14, 26, 20, 23 }, { 28, 0, 17, 29, 36, 23 },
                { 45, 0, 9, 27, 48, 23 }, { 54, 0, 14, 29, 60, 25 }, { 68, 0, 13, 28, 73, 25 }, { 81, 0, 17, 30, 88, 25 },
                { 98, 0, 9, 29, 101, 25 }, { 9, 26, 16, 31, 16, 51 }, { 0, 28, 9, 29, 3, 53 }, { 40, 28, 13, 29, 46, 53 },
                { 25, 29, 15, 28, 32, 54 }, { 66, 28, 16, 29, 72, 51 }, { 82, 30, 9, 27, 86, 53 }, { 53, 30, 13, 27, 58, 53 },
                { 91, 31, 15, 26, 97, 54 }, { 107, 0, 8, 30, 110, 24 }, { 115, 0, 14, 27, 121, 24 }, { 120, 28, 9, 29, 123, 52 },
                { 106, 31, 14, 26, 112, 54 }, { 0, 0, 6, 9, 2, 8 }, { 6, 0, 7, 7, 9, 8 }, { 13, 0, 6, 6, 15, 8 },
                { 19, 0, 7, 8, 22, 10 }, { 26, 0, 6, 7, 28, 9 }, { 32, 0, 7, 9, 34, 11 }, { 39, 0, 6, 8, 40, 8 },
                { 45, 0, 8, 7, 47, 9 }, { 53, 0, 8, 8, 57, 10 }, { 61, 0, 9, 9, 66, 13 }, { 70, 0, 9, 9, 72, 13 },
                { 79, 0, 9, 8, 81, 11 }, { 88, 2, 9, 6, 92, 4 }, { 0, 0, 23, 16, 12, 8 }, { 25, 0, 19, 18, 33, 8 },
                { 0, 17, 22, 19, 8, 26 }, { 22, 19, 23, 16, 31, 26 }, { 0, 37, 22, 17, 11, 44 }, { 23, 36, 21, 19, 34, 45 },
                { 0, 55, 20, 17, 9, 63 }, { 21, 56, 22, 16, 30, 64 }, { 44, 0, 18, 17, 54, 9 }, { 45, 18, 21, 17, 52, 29 },
                { 47, 36, 16, 23, 53, 47 }, { 44, 59, 22, 13, 55, 65 }, { 1, 10, 6, 5, 3, 12 }, { 0, 0, 17, 15, 7, 7 },
                { 19, 0, 18, 15, 26, 7 }, { 0, 16, 17, 15, 7, 23 }, { 18, 16, 16, 14, 25, 23 }, { 0, 32, 17, 16, 7, 40 },
                { 18, 33, 18, 15, 26, 40 }, { 0, 49, 17, 15, 8, 57 }, { 19, 49, 17, 16, 26, 57 }, { 38, 0, 18, 15, 46, 7 },
                { 39, 16, 17, 20, 46, 28 }, { 38, 38, 18, 19, 46, 49 }, { 37, 59, 18, 15, 45, 67 }, { 0, 65, 11, 9, 5, 71 },
                { 0, 0, 22, 20, 10, 15 }, { 22, 0, 22, 24, 31, 16 }, { 44, 0, 26, 21, 50, 14 }, { 70, 0, 27, 25, 77, 14 },
                { 0, 24, 25, 23, 14, 36 }, { 26, 24, 26, 22, 42, 37 }, { 52, 25, 23, 23, 65, 38 }, { 75, 25, 23, 21, 88, 39 },
                { 0, 47, 25, 16, 13, 60 }, { 26, 48, 26, 28, 38, 66 }, { 53, 49, 25, 29, 65, 68 }, { 1, 63, 25, 15, 10, 76 },
                { 79, 47, 10, 6, 83, 50 }, { 0, 0, 14, 12, 8, 6 }, { 15, 0, 15, 13, 23, 6 }, { 0, 13, 14, 12, 8, 21 },
                { 16, 13, 14, 13, 23, 21 }, { 0, 25, 14, 12, 4, 33 }, { 14, 26, 14, 12, 18, 34 }, { 0, 38, 14, 12, 4, 44 },
                { 15, 38, 14, 12, 19, 44 }, { 31, 0, 11, 11, 36, 7 }, { 30, 11, 12, 12, 36, 19 }, { 30, 23, 11, 12, 34, 31 },
                { 30, 35, 12, 10, 34, 42 }, { 31, 46, 8, 4, 34, 47 }, { 0, 0, 9, 26, 3, 21 }, { 9, 0, 26, 26, 25, 21 },
                { 35, 0, 16, 28, 41, 23 }, { 51, 0, 11, 28, 56, 23 }, { 0, 26, 10, 28, 4, 48 }, { 10, 26, 23, 27, 18, 49 },
                { 33, 28, 16, 26, 41, 49 }, { 49, 28, 16, 27, 54, 49 }, { 65, 0, 12, 38, 72, 31 }, { 0, 54, 26, 34, 9, 85 },
                { 65, 40, 12, 39, 69, 71 }, { 26, 55, 27, 33, 40, 83 }, { 53, 55, 12, 10, 58, 60 }, { 0, 0, 21, 15, 11, 8 },
                { 21, 0, 21, 14, 31, 7 }, { 0, 15, 23, 17, 8, 23 }, { 23, 15, 19, 18, 30, 23 }, { 0, 33, 19, 19, 9, 42 },
                { 19, 33, 23, 19, 32, 43 }, { 0, 52, 22, 14, 10, 60 }, { 22, 52, 20, 14, 30, 60 }, { 0, 66, 11, 10, 5, 70 },
                { 23, 66, 10, 14, 28, 76 }, { 33, 66, 9, 14, 36, 77 }, { 12, 66, 10, 10, 14, 71 }, { 4, 76, 11, 5, 8, 78 },
                { 0, 0, 13, 33, 5, 28 }, { 13, 0, 13, 35, 19, 28 }, { 26, 0, 15, 35, 33, 28 }, { 41, 0, 12, 34, 46, 29 },
                { 0, 36, 13, 35, 6, 65 }, { 13, 36, 14, 35, 18, 65 }, { 27, 35, 14, 36, 32, 64 }, { 41, 36, 12, 33, 46, 64 },
                { 53, 0, 12, 33, 58, 27 }, { 65, 0, 27, 33, 79, 27 }, { 53, 33, 15, 38, 60, 60 }, { 68, 33, 26, 27, 78, 59 },
                { 71, 61, 12, 8, 76, 66 }, { 0, 0, 21, 32, 11, 28 }, { 22, 0, 32, 35, 44, 28 }, { 55, 0, 28, 33, 62, 27 },
                { 85, 0, 14, 34, 90, 30 }, { 0, 37, 25, 33, 13, 65 }, { 25, 35, 29, 35, 32, 64 }, { 55, 35, 28, 36, 72, 64 },
                { 83, 34, 17, 34, 89, 63 }, { 0, 72, 13, 31, 5, 100 }, { 15, 71, 22, 33, 30, 101 }, { 85, 68, 14, 38, 91, 101 },
                { 39, 71, 24, 32, 45, 100 }, { 66, 73, 13, 7, 71, 77 }, { 0, 0, 12, 29, 5, 25 }, { 12, 0, 18, 29, 21, 25 } };
        try {
            this.frameTime = System.currentTimeMillis();
            this.spriteSheet = Image.createImage("/prm/splash.png");
            this.menuBackground = Image.createImage("/prm/menu1.png");
            this.upImage = Image.createImage("/prm/up.png");
            this.downImage = Image.createImage("/prm/down.png");
            this.numberImage = Image.createImage("/prm/num.png");
            this.spellSlotImage = Image.createImage("/prm/mt.png");
            this.textRenderer = new FontRenderer();
            this.random = new Random();
            // These lengths fix the save layout: readSave and writeSave walk the arrays in full,
            // so changing any length changes the record format.
            this.tileGrid = new byte[11][42][2];
            this.drawList = new int[128];
            // Up to 77 monsters per layer, of which generateLayout fills 74; 65 object slots, of
            // which a dungeon uses 50 plus the last slot for the win object.
            this.monsters = new int[77][2];
            this.mapObjects = new int[65][2];
            this.inventory = new int[35][2];
            this.projectiles = new int[4][7];
            this.menuIndex = 0;
            this.gameStarted = false;
            this.defaultFont = Font.getDefaultFont();
            this.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
            this.fontHeight = this.defaultFont.getHeight();
            this.lineSpacing = this.textRenderer.getTextHeight();
            this.playerIdleImage = Image.createImage("/prm/hw.png");
            this.playerActionImage = Image.createImage("/prm/hf.png");
            // resetProjectiles keeps slot 0's type, so it is set to -1 first to mean no spell
            // selected; newGame later selects spell 0.
            this.projectiles[0][0] = -1;
            this.resetProjectiles();
            // The upper layer's art is loaded up front because a new game starts there.
            this.loadBaseImages();
            System.gc();
            (this.gameThread = new Thread(this)).start();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Game loop on its own thread. On the splash it waits up to 5 s, swaps the splash for the
     * sprite sheet and opens the menu; after that it paces frames at 180 ms, ticks the world under
     * the canvas lock while in game, and calls serviceRepaints after each repaint so paint has
     * finished before the loop goes on.
     */
    public void run() {
        while (true) {
            this.frameTime = System.currentTimeMillis();
            if (!this.showSplash) {
                // Waiting here keeps the tick from changing fields that paint is reading or
                // writing.
                while (this.painting) {
                    Thread.yield();
                }
                if (this.inGame) {
                    synchronized (this) {
                        // The hero moves first so monsters react to the new position, and
                        // projectiles advance last so blocked shots are stopped before paint
                        // checks hits.
                        this.movePlayer(this.moveDx, this.moveDy, this.attackMode);
                        this.updateMonsters();
                        this.updateProjectiles();
                    }
                    this.repaint();
                    this.serviceRepaints();
                }
                else if (this.flashTimer > 0) {
                    --this.flashTimer;
                    this.repaint();
                    this.serviceRepaints();
                }
                // Consumes one requestRedraw; the flag is cleared only after the repaint has been
                // serviced.
                if (this.isRedrawPending()) {
                    this.repaint();
                    this.serviceRepaints();
                    this.clearRedraw();
                }
                ++this.frameCounter;
                while (this.painting) {
                    Thread.yield();
                }
                // Busy-waits with yield until 180 ms have passed since frameTime, so a slow frame
                // starts the next one at once and a fast one waits out the rest.
                while (System.currentTimeMillis() - this.frameTime < 180L) {
                    Thread.yield();
                }
            }
            else {
                // A key press on the splash sets frameTime to 0, which ends this wait early.
                while (System.currentTimeMillis() - this.frameTime < 5000L) {
                    Thread.yield();
                }
                try {
                    // The splash image is released and collected before the sheet loads so both
                    // need not be in memory together; if loading fails, spriteSheet stays null.
                    this.spriteSheet = null;
                    System.gc();
                    this.spriteSheet = Image.createImage("/prm/a.png");
                }
                catch (Exception ex) {}
                this.showSplash = false;
                this.showMenu = true;
                this.repaint();
                this.serviceRepaints();
            }
        }
    }

    /**
     * Sets all four slots idle (type, ticks and owner -1, position and steps 0) but puts back slot
     * 0's type, which is the hero's selected spell.
     */
    void resetProjectiles() {
        final int spell = this.projectiles[0][0];
        for (int i = 0; i < 4; ++i) {
            this.projectiles[i][0] = -1;
            this.projectiles[i][1] = 0;
            this.projectiles[i][2] = 0;
            this.projectiles[i][3] = 0;
            this.projectiles[i][4] = 0;
            this.projectiles[i][5] = -1;
            this.projectiles[i][6] = -1;
        }
        this.projectiles[0][0] = spell;
    }

    /**
     * Sign-extends the low 10 bits, as drawList stores x and y: 0x3FF gives -1, 0x200 gives -512
     * and 0x1FF stays 511.
     */
    private int toSigned10(int n) {
        n &= 0x3FF;
        if ((n & 0x200) != 0) n |= 0xFFFFFC00;
        return n;
    }

    /**
     * Draws the screen chosen by the first true flag in the chain below. In game it paints floor
     * and overlay tiles, collects blocks, shots, monsters, objects and the hero into drawList,
     * sorts them by screen y and draws them in that order, resolving melee hits, spell hits and
     * shots on the hero as entries are drawn; the HUD part then applies poison and regeneration.
     * Game state therefore changes on each paint, not only on ticks.
     */
    protected void paint(final Graphics g) {
        int attackHit = 0;
        // Screen offset of the play area's origin; the shake adds to it.
        int viewX = 24;
        int viewY = 34;
        // Every fourth frame the bob moves by sign(randomByte - 64): -1 for 0-63, 0 for 64, +1 for
        // 65-127, then is clamped to 0-3.
        if ((this.frameCounter & 3) == 2) {
            this.bobOffset += this.sign(this.randomByte() - 64);
            if (this.bobOffset > 3) {
                this.bobOffset = 3;
            }
            if (this.bobOffset < 0) {
                this.bobOffset = 0;
            }
        }
        this.painting = true;
        g.setColor(0);
        g.setFont(this.smallFont);
        if (!this.inGame) {
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
        }
        if (this.inGame) {
            int shakeX;
            int shakeY;
            // While an area spell (type 5 or higher) has ticks left the view shakes by 3 pixels on
            // each axis in a random direction, and the full-screen clear is skipped.
            if (this.projectiles[0][5] > 0 && this.projectiles[0][0] >= 5) {
                shakeX = 3 * ((this.random.nextInt() & 0x1) * 2 - 1);
                shakeY = 3 * ((this.random.nextInt() & 0x1) * 2 - 1);
            }
            else {
                shakeY = 0;
                shakeX = 0;
                g.setClip(0, 0, this.getWidth(), this.getHeight());
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
            }
            final int originX = viewX + shakeX;
            final int originY = viewY + shakeY;
            g.setColor(0);
            // Spell 7 turns the play area background yellow and, below, keeps blocks out of the
            // draw list.
            if (this.projectiles[0][5] > 0 && this.projectiles[0][0] == 7) {
                g.setColor(16776960);
            }
            g.fillRect(-shakeX + originX, -shakeY + originY, 178, 136);
            g.fillRect(0, 26, 176, 136);
            // draw list entry: kind in bits 20-23, index in bits 24-31, packed 10-bit screen x and y below
            int count = 0;
            // Walks 15 screen rows of 6 diamonds around the hero. Each row is 15 px lower, odd
            // rows shift 24 px right, and the hero's step inside his tile slides the grid by 6 px
            // horizontally and 4 px vertically per step, which gives smooth scrolling.
            for (int row = -1; row < 14; ++row) {
                for (int col = -1; col < 5; ++col) {
                    // For rows 0 and up a screen row holds tiles whose x + y equals playerTileX +
                    // playerTileY + 6 - row, and the columns trade one x for one y along that row.
                    final int cellX = (this.playerX >> 2) + 1 + col - row / 2;
                    final int cellY = (this.playerY >> 2) - 1 + 6 - (row + 1) / 2 - col;
                    final int screenX = ((row & 0x1) == 0x0 ? 0 : 24) + col * 48 - 48 - 8 - (this.playerX & 0x3) * 6 + (this.playerY & 0x3) * 6;
                    final int screenY = row * 15 - 50 + (this.playerX & 0x3) * 4 + (this.playerY & 0x3) * 4;
                    // Only tiles 0-40 exist; positions outside draw the overlay instead on layer
                    // 0.
                    if (cellX <= 40 && cellX >= 0 && cellY >= 0 && cellY <= 40) {
                        final int cell = this.getCell(cellX, cellY, this.layer);
                        // Tile art is drawn only inside this window and not while spell 6 or 7 is
                        // active; blocks are listed below regardless of the window.
                        if (screenX > -96 && screenX < 176 && screenY > -120 && screenY < 136 && (this.projectiles[0][5] <= 0 || this.projectiles[0][0] < 6)) {
                            if (cell != 0) {
                                // Portal tiles draw the floor 2 px higher plus a 26×8 piece of the
                                // sprite sheet on top.
                                if (cell == 3) {
                                    g.setClip(0, 26, 176, 136);
                                    g.drawImage(this.floorTile, screenX + originX - 2, screenY + originY, 0);
                                    g.setClip(screenX + originX + 9, screenY + originY + 12, 26, 8);
                                    g.drawImage(this.spriteSheet, screenX + originX + 9 - 24, screenY + originY + 12 - 80, 0);
                                    g.setClip(0, 0, 176, 208);
                                }
                                else {
                                    g.setClip(0, 26, 176, 136);
                                    g.drawImage(this.floorTile, screenX + originX, screenY + originY + 2, 0);
                                    g.setClip(0, 0, 176, 208);
                                }
                            }
                            else if (this.layer != 1) {
                                // Empty tiles on the dungeon layer show the overlay, shifted down
                                // by bob and alternating two 30-pixel frames with frameCounter bit
                                // 1.
                                g.setClip(0, 26, 176, 136);
                                g.clipRect(screenX + originX, screenY + originY + 9 - this.bobOffset, 48, 30);
                                g.drawImage(this.overlayTile, screenX + originX, screenY + originY + 9 - this.bobOffset - (30 * (this.frameCounter & 0x2) >> 1), 0);
                                g.setClip(-shakeX, -shakeY, 176, 136);
                            }
                        }
                        if (cell == 2 && (this.projectiles[0][5] <= 0 || this.projectiles[0][0] != 7)) {
                            // The +24 and +15 place the block point relative to the tile's
                            // top-left corner; block entries carry kind 2 and no index.
                            this.drawList[count++] = 0x200000 | (screenX + 24 & 0x3FF | (screenY + 15 & 0x3FF) << 10) & 0xFFFFF;
                        }
                    }
                    else if ((this.projectiles[0][5] <= 0 || this.projectiles[0][0] < 6) && this.layer != 1) {
                        // Same overlay drawing as for empty tiles, for positions off the map.
                        g.setClip(0, 26, 176, 136);
                        g.clipRect(screenX + originX, screenY + originY + 9 - this.bobOffset, 48, 30);
                        g.drawImage(this.overlayTile, screenX + originX, screenY + originY + 9 - this.bobOffset - (30 * (this.frameCounter & 0x2) >> 1), 0);
                        g.setClip(-shakeX, -shakeY, 176, 136);
                    }
                }
            }
            // Entities are placed by inverting the grid walk from their own tile and sub-step, not
            // by the grid loop above.
            final int playerTileX = this.playerX >> 2;
            final int playerTileY = this.playerY >> 2;
            // Shots appear only on the dungeon layer and only types 0-4; area spells have no
            // sprite. A slot with ticks 0 is still listed so its impact gets drawn.
            if (this.layer == 0) {
                for (int k = 0; k < 4; ++k) {
                    if (this.projectiles[k][5] >= 0 && this.projectiles[k][0] >= 0 && this.projectiles[k][0] < 5) {
                        final int tileX = this.projectiles[k][1] >> 2;
                        final int tileY = this.projectiles[k][2] >> 2;
                        // Inverse of the grid walk: the shifts leave n unchanged ((2n + 1) >> 1 is
                        // n, negative n included), so row = playerTileX + playerTileY + 6 - tileX
                        // - tileY, and an entity on the hero's tile lands on row 6.
                        final int row = (playerTileX + playerTileY + 6 - tileY - tileX << 1) + 1 >> 1;
                        final int screenX = ((row & 0x1) == 0x0 ? 0 : 24) + (playerTileY - 1 + 6 - (row + 1 >> 1) - tileY) * 48 - 48 - 8
                                - (this.playerX & 0x3) * 6 + (this.playerY & 0x3) * 6;
                        final int screenY = row * 15 - 50 + ((this.playerX & 0x3) << 2) + ((this.playerY & 0x3) << 2);
                        if (screenX > -96 && screenX < 176 && screenY > -120 && screenY < 136) {
                            // Inside a tile each x step moves the point 6 px right and 4 px up,
                            // and each y step 6 px left and 4 px up.
                            final int subX = this.projectiles[k][1] & 0x3;
                            final int subY = this.projectiles[k][2] & 0x3;
                            this.drawList[count++] = 0x400000 | (screenX + 24 + (subX - subY) * 6 & 0x3FF
                                    | (screenY + 27 - (subX + subY << 2) & 0x3FF) << 10) & 0xFFFFF | k << 24;
                        }
                    }
                }
            }
            // Only monsters within 8 tiles on both axes are projected.
            for (int k = 0; k < this.monsterCount; ++k) {
                final int monster = this.monsters[k][this.layer];
                final int tileX = monster >> 2 & 0x3F;
                // Dead monsters stay in the list so their corpses are drawn.
                if (Math.abs(tileX - playerTileX) <= 8) {
                    final int tileY = monster >> 10 & 0x3F;
                    if (Math.abs(tileY - playerTileY) <= 8) {
                        final int row = (playerTileX + playerTileY + 6 - tileY - tileX << 1) + 1 >> 1;
                        final int screenX = ((row & 0x1) == 0x0 ? 0 : 24) + (playerTileY - 1 + 6 - (row + 1 >> 1) - tileY) * 48 - 48 - 8
                                - (this.playerX & 0x3) * 6 + (this.playerY & 0x3) * 6;
                        final int screenY = row * 15 - 50 + ((this.playerX & 0x3) << 2) + ((this.playerY & 0x3) << 2);
                        // The bounds keep off-screen monsters out of the 128-entry list.
                        if (screenX > -96 && screenX < 176 && screenY > -120 && screenY < 136) {
                            final int subX = monster & 0x3;
                            final int subY = monster >> 8 & 0x3;
                            this.drawList[count++] = 0x100000 | (screenX + 24 + (subX - subY) * 6 & 0x3FF
                                    | (screenY + 27 - (subX + subY << 2) & 0x3FF) << 10) & 0xFFFFF | k << 24;
                        }
                    }
                }
            }
            // Any non-zero slot is projected, pulled levers included.
            for (int k = 0; k < this.mapObjects.length; ++k) {
                final int object = this.mapObjects[k][this.layer];
                if (object != 0) {
                    final int tileX = object >> 2 & 0x3F;
                    if (Math.abs(tileX - playerTileX) <= 8) {
                        final int tileY = object >> 10 & 0x3F;
                        if (Math.abs(tileY - playerTileY) <= 8) {
                            final int row = (playerTileX + playerTileY + 6 - tileY - tileX << 1) + 1 >> 1;
                            final int screenX = ((row & 0x1) == 0x0 ? 0 : 24) + (playerTileY - 1 + 6 - (row + 1 >> 1) - tileY) * 48 - 48 - 8
                                    - (this.playerX & 0x3) * 6 + (this.playerY & 0x3) * 6;
                            final int screenY = row * 15 - 50 + ((this.playerX & 0x3) << 2) + ((this.playerY & 0x3) << 2);
                            if (screenX > -96 && screenX < 176 && screenY > -120 && screenY < 136) {
                                final int subX = object & 0x3;
                                final int subY = object >> 8 & 0x3;
                                this.drawList[count++] = 0x300000 | (screenX + 24 + (subX - subY) * 6 & 0x3FF
                                        | (screenY + 27 - (subX + subY << 2) & 0x3FF) << 10) & 0xFFFFF | k << 24;
                            }
                        }
                    }
                }
            }
            this.drawList[count++] = 15798336;
            // sort by screen y so that nearer sprites are drawn later
            if (count > 1) {
                // Gnome sort on signed y: after a swap k falls back one place (k -= 2, then ++k)
                // so the moved entry keeps sinking, or restarts at 0 at the front. Equal y keeps
                // list order.
                int k = 0;
                do {
                    if (this.toSigned10(this.drawList[k] >> 10) > this.toSigned10(this.drawList[k + 1] >> 10)) {
                        final int swap = this.drawList[k + 1];
                        this.drawList[k + 1] = this.drawList[k];
                        this.drawList[k] = swap;
                        k -= 2;
                        if (k < 0) {
                            k = -1;
                        }
                    }
                    ++k;
                } while (k + 1 < count);
            }
            // attackHit is fixed for the whole paint, so a phase-2 swing is checked against every
            // listed monster in this paint.
            if (this.attackPhase == 2) {
                attackHit = 1;
            }
            // dead monsters first, so everything else covers them
            for (int k = 0; k < count; ++k) {
                // Entries whose monster lacks the alive bit are drawn here with sprite base + 12;
                // the main pass below skips them.
                final int entry = this.drawList[k];
                final int x = this.toSigned10(entry);
                final int y = this.toSigned10(entry >> 10);
                if ((entry & 0xF00000) == 0x100000) {
                    final int monster = this.monsters[entry >>> 24][this.layer];
                    if ((monster & 0x100000) == 0x0) {
                        int sprite;
                        if ((monster & 0x800000) == 0x0) {
                            sprite = this.enemyBaseNormal + 12;
                        }
                        else {
                            sprite = this.enemyBaseElite + 12;
                        }
                        final int left = x - (this.spriteRects[sprite][4] - this.spriteRects[sprite][0]);
                        final int top = y - (this.spriteRects[sprite][5] - this.spriteRects[sprite][1]);
                        g.setClip(left + originX, top + originY, this.spriteRects[sprite][2], this.spriteRects[sprite][3]);
                        // Separate elite art exists only up to level 13; deeper levels load one
                        // image for both.
                        if ((monster & 0x800000) != 0x0 && this.level <= 13) {
                            g.drawImage(this.enemyImageElite, left + originX - this.spriteRects[sprite][0], top + originY - this.spriteRects[sprite][1], 0);
                        }
                        else {
                            g.drawImage(this.enemyImage, left + originX - this.spriteRects[sprite][0], top + originY - this.spriteRects[sprite][1], 0);
                        }
                    }
                }
            }
            for (int k = 0; k < count; ++k) {
                final int entry = this.drawList[k];
                final int x = this.toSigned10(entry);
                final int y = this.toSigned10(entry >> 10);
                // Kind 0xF entries draw the hero: walking frames from playerIdleImage, swings from
                // playerActionImage.
                if ((entry & 0xF00000) == 0xF00000) {
                    int sprite = 0;
                    // Walking frames start at 13 for left, 21 for up, 17 for right and 25 for
                    // down, plus animFrame 0-3; the idle frame is 29 + facing.
                    if (this.attackMode == 0) {
                        if (this.moveDx == 0 && this.moveDy == 0 && !this.spellCast) {
                            sprite = 29 + this.facing;
                        }
                        else if (this.facing == 0) {
                            sprite = 13 + this.animFrame;
                        }
                        else if (this.facing == 1) {
                            sprite = 21 + this.animFrame;
                        }
                        else if (this.facing == 2) {
                            sprite = 17 + this.animFrame;
                        }
                        else if (this.facing == 3) {
                            sprite = 25 + this.animFrame;
                        }
                        this.drawShadow(g, x + originX, y + originY);
                        final int left = x - (this.spriteRects[sprite][4] - this.spriteRects[sprite][0]);
                        final int top = y - (this.spriteRects[sprite][5] - this.spriteRects[sprite][1]);
                        g.setClip(left + originX, top + originY, this.spriteRects[sprite][2], this.spriteRects[sprite][3]);
                        g.drawImage(this.playerIdleImage, left + originX - this.spriteRects[sprite][0], top + originY - this.spriteRects[sprite][1], 0);
                        // spellCast is set when a spell is cast so the cast shows one walking
                        // frame; it is cleared once drawn.
                        this.spellCast = false;
                        // animFrame advances on each paint while walking and wraps at 4.
                        ++this.animFrame;
                        this.animFrame &= 0x3;
                    }
                    else if (this.layer == 0) {
                        // Swing frames: phase 0 uses 5 + facing, phase 1 uses 1 + facing and phase
                        // 2 uses 9 + facing.
                        if (this.attackPhase == 0) {
                            sprite = 5 + this.facing;
                        }
                        else if (this.attackPhase == 1) {
                            sprite = 1 + this.facing;
                        }
                        else if (this.attackPhase == 2) {
                            sprite = 9 + this.facing;
                        }
                        this.drawShadow(g, x + originX, y + originY);
                        final int left = x - (this.spriteRects[sprite][4] - this.spriteRects[sprite][0]);
                        final int top = y - (this.spriteRects[sprite][5] - this.spriteRects[sprite][1]);
                        g.setClip(left + originX, top + originY, this.spriteRects[sprite][2], this.spriteRects[sprite][3]);
                        g.drawImage(this.playerActionImage, left + originX - this.spriteRects[sprite][0], top + originY - this.spriteRects[sprite][1], 0);
                    }
                }
                else if ((entry & 0xF00000) == 0x100000) {
                    g.setColor(16776960);
                    // The monster's slot is read fresh because the melee and spell code below may
                    // rewrite it during this paint.
                    int monster = this.monsters[entry >>> 24][this.layer];
                    if ((monster & 0x100000) != 0x0) {
                        int hp = monster >>> 24;
                        // A phase-2 swing hits the monster standing exactly one quarter step from
                        // the hero in the facing direction; only monsters in the draw list, which
                        // are near enough to be projected, can be hit.
                        if (attackHit != 0) {
                            int targetDy = 0;
                            int targetDx = 0;
                            if (this.facing == 0) {
                                targetDx = -1;
                            }
                            else if (this.facing == 1) {
                                targetDy = 1;
                            }
                            else if (this.facing == 2) {
                                targetDx = 1;
                            }
                            else if (this.facing == 3) {
                                targetDy = -1;
                            }
                            // Both sides pack x in the low byte and y in the next, the same layout
                            // as the monster's low 16 bits.
                            if ((monster & 0xFFFF) == (targetDx + this.playerX | targetDy + this.playerY << 8)) {
                                // Only the dungeon layer deals melee damage, so the upper layer's
                                // creature is never hurt by swings.
                                if (this.layer == 0) {
                                    hp -= this.rollPlayerDamage();
                                }
                                // A kill grants the type's experience and checks for a level-up;
                                // hp is clamped to 0.
                                if (hp <= 0) {
                                    if ((monster & 0x800000) == 0x0) {
                                        this.experience += this.killExpNormal;
                                    }
                                    else {
                                        this.experience += this.killExpElite;
                                    }
                                    hp = 0;
                                    // Clears bits 19-22 (attack pose, alive, health bar and bit
                                    // 22) while elite bit 23 stays, so the corpse keeps its art.
                                    monster &= ~0x780000;
                                    this.checkLevelUp();
                                }
                                // Writes hp back into bits 24-31 with the rest unchanged.
                                monster = monster & 0xFFFFFF | hp << 24;
                                this.monsters[entry >>> 24][this.layer] = monster;
                            }
                        }
                        // A projectile spell hits a monster at its exact position and its ticks
                        // drop to 1, so the next tick ends it and its impact shows; an area spell
                        // damages every living monster in the list on each paint while it lasts.
                        if (this.projectiles[0][5] > 0) {
                            if (this.projectiles[0][0] < 5 && (monster & 0xFFFF) == (this.projectiles[0][1] | this.projectiles[0][2] << 8)) {
                                hp -= this.rollSpellDamage(this.projectiles[0][0]);
                                this.projectiles[0][5] = 1;
                            }
                            if (this.projectiles[0][0] >= 5) {
                                hp -= this.rollSpellDamage(this.projectiles[0][0]);
                            }
                            if (hp <= 0) {
                                if ((monster & 0x800000) == 0x0) {
                                    this.experience += this.killExpNormal;
                                }
                                else {
                                    this.experience += this.killExpElite;
                                }
                                hp = 0;
                                monster &= ~0x780000;
                                this.checkLevelUp();
                            }
                            monster = monster & 0xFFFFFF | hp << 24;
                            this.monsters[entry >>> 24][this.layer] = monster;
                        }
                        // State byte as described for the monsters field.
                        final int state = monster >> 16 & 0xFF;
                        int base;
                        if ((state & 0x80) == 0x0) {
                            base = this.enemyBaseNormal;
                        }
                        else {
                            base = this.enemyBaseElite;
                        }
                        int sprite;
                        // Walking frames are facing × 2 + walk bit, 0-7; attacking frames are 8 +
                        // facing.
                        if ((state & 0x8) == 0x0) {
                            sprite = base + (state & 0x7);
                        }
                        else {
                            sprite = base + ((state >> 1 & 0x3) + 8);
                        }
                        // Shown only when updateMonsters set bit 5. The width is 10 × hp / full hp
                        // of the level's type, so 20 of 40 hp gives 5 px.
                        if ((state & 0x20) != 0x0) {
                            g.setClip(0, 0, 176, 208);
                            g.setColor(0);
                            g.fillRect(x + originX - 6, y + originY - 31, 12, 4);
                            g.setColor(16711680);
                            g.fillRect(x + originX - 5, y + originY - 30,
                                    10 * hp / this.monsterStats[0][((this.level & 0xE) >> 1) + ((state & 0x80) >>> 7)], 2);
                        }
                        this.drawShadow(g, x + originX, y + originY);
                        final int left = x - (this.spriteRects[sprite][4] - this.spriteRects[sprite][0]);
                        final int top = y - (this.spriteRects[sprite][5] - this.spriteRects[sprite][1]);
                        g.setClip(left + originX, top + originY, this.spriteRects[sprite][2], this.spriteRects[sprite][3]);
                        if ((state & 0x80) != 0x0 && this.level <= 13) {
                            g.drawImage(this.enemyImageElite, left + originX - this.spriteRects[sprite][0], top + originY - this.spriteRects[sprite][1], 0);
                        }
                        else {
                            g.drawImage(this.enemyImage, left + originX - this.spriteRects[sprite][0], top + originY - this.spriteRects[sprite][1], 0);
                        }
                    }
                }
                else if ((entry & 0xF00000) == 0x200000) {
                    // Blocks are clipped to the play area and drawn bottom-centred 16 px below the
                    // point.
                    g.setClip(0, 26, 176, 136);
                    g.drawImage(this.blockImage, x + originX, y + originY + 16, Graphics.BOTTOM | Graphics.HCENTER);
                }
                else if ((entry & 0xF00000) == 0x400000) {
                    // index is the shot's slot; slot 0 is the hero's own spell, which the check
                    // below excludes.
                    final int index = entry >>> 24;
                    // A monster shot hits when exactly on the hero's quarter-tile position; damage
                    // uses the owner's elite bit from the dungeon layer, and the shot turns into
                    // its impact.
                    if (index > 0 && this.projectiles[index][1] == this.playerX && this.projectiles[index][2] == this.playerY) {
                        this.changeHealth(-this.rollProjectileDamage(this.monsters[this.projectiles[index][6]][0] & 0x800000));
                        this.projectiles[index][5] = 0;
                    }
                    // The impact is drawn from the shot type's 16-pixel row and then the slot is
                    // freed, so it shows for one paint.
                    if (this.projectiles[index][5] == 0) {
                        g.setClip(x + originX - 8, y + originY - 16, 16, 16);
                        g.drawImage(this.spriteSheet, x + originX - 8 - 8, y + originY - 16 - this.projectiles[index][0] * 16, 0);
                        this.projectiles[index][5] = -1;
                        this.projectiles[index][6] = -1;
                    }
                    else if (this.projectiles[index][5] > 0) {
                        // Flying shots alternate two 8-pixel frames by tick parity.
                        g.setClip(x + originX - 4, y + originY - 14, 8, 8);
                        g.drawImage(this.spriteSheet, x + originX - 4, y + originY - 14 - this.projectiles[index][0] * 16 - (this.projectiles[index][5] & 0x1) * 8, 0);
                    }
                }
                else if ((entry & 0xF00000) == 0x300000) {
                    // Object kind from bits 19-23.
                    final int kind = this.mapObjects[entry >>> 24][this.layer] >>> 19 & 0x1F;
                    int offsetY;
                    // Levers (16 and 17) stay still without a shadow; other objects bob by one
                    // pixel with frame, x and y parity, so neighbours move out of step.
                    if (kind != 16 && kind != 17) {
                        offsetY = -20 + (this.frameCounter + x + y & 0x1);
                        this.drawShadow(g, x + originX, y + originY);
                    }
                    else {
                        offsetY = -12;
                    }
                    // Icon cell in the sheet: the kind's low two bits pick the column and the next
                    // three the row, 16 px each, starting 24 px into the sheet.
                    final int iconY = (kind >> 2 & 0x7) << 4;
                    final int iconX = (kind & 0x3) << 4;
                    g.setClip(x + originX - 8, y + originY + offsetY, 16, 16);
                    g.drawImage(this.spriteSheet, x + originX - 8 - iconX - 24, y + originY + offsetY - iconY, 0);
                }
                g.setClip(-shakeX, -shakeY, 176, 208);
            }
            // The level-up marker blinks every two frames until the stats screen is left.
            if ((this.frameCounter & 0x2) == 0x0 && this.levelUpFlash) {
                g.setClip(3, 29, 12, 8);
                g.drawImage(this.spriteSheet, -47, -51, 0);
            }
            // Spell 6 covers the whole play area with a tiled 16×12 piece of the sheet while it
            // lasts.
            if (this.projectiles[0][5] > 0 && this.projectiles[0][0] == 6) {
                for (int tileY = 0; tileY < 136; tileY += 12) {
                    for (int tileX = 0; tileX < 176; tileX += 16) {
                        g.setClip(tileX, tileY + 26, 16, 12);
                        g.drawImage(this.spriteSheet, tileX - 48 - 24, tileY - 68 + 26, 0);
                    }
                }
            }
            // HUD: top and bottom frames, then the three bars and the stat numbers.
            g.setClip(0, 0, 176, 208);
            g.setColor(16620043);
            g.drawImage(this.upImage, 0, 0, 0);
            g.drawImage(this.downImage, 0, 208, Graphics.BOTTOM | Graphics.LEFT);
            g.setClip(0, 0, 176, 208);
            // poisonTimer > 0 means poisoned: the bar turns green and the player loses 1 +
            // level/8 health every 8 frames. Otherwise health regenerates 1 point every 64 frames,
            // or every 16 with regenHealth.
            if (this.poisonTimer > 0) {
                g.setColor(45568);
            }
            else {
                g.setColor(8388608);
            }
            // Bar frames are 85 px wide and fills are at most 83 px.
            g.fillRect(55, 168, 85, 5);
            if (this.poisonTimer > 0) {
                g.setColor(65280);
                if ((this.frameCounter & 0x7) == 0x0) {
                    this.changeHealth(-(1 + (this.level >>> 3)));
                }
                --this.poisonTimer;
            }
            else {
                if ((!this.regenHealth && (this.frameCounter & 63) == 0x0) || (this.regenHealth && (this.frameCounter & 15) == 0x0)) {
                    this.changeHealth(1);
                }
                g.setColor(16711680);
            }
            // Fill is 83 × health / maxHealth: 10 of 25 health gives 33 px.
            g.fillRect(56, 169, 83 * this.health / this.maxHealth, 3);
            g.setColor(255);
            g.fillRect(55, 175, 85, 5);
            g.setColor(45746);
            // Mana returns 1 point every 128 frames, about 23 s at 180 ms per frame, or every 32
            // frames with regenMana; health regeneration above uses 64 or 16 frames.
            if ((!this.regenMana && (this.frameCounter & 127) == 0x0) || (this.regenMana && (this.frameCounter & 31) == 0x0)) {
                ++this.mana;
                if (this.mana > this.maxMana) {
                    this.mana = this.maxMana;
                }
            }
            g.fillRect(56, 176, 83 * this.mana / this.maxMana, 3);
            g.setColor(5837646);
            g.fillRect(55, 182, 85, 5);
            g.setColor(10625934);
            // Progress from this level's threshold to the next: at hero level 1, 250 experience in
            // the 0 to 500 span gives 41 px.
            g.fillRect(56, 183, 83 * (this.experience - this.expTable[this.heroLevel]) / (this.expTable[this.heroLevel + 1] - this.expTable[this.heroLevel]), 3);
            final int spellIconX = 40;
            final int spellIconY = 171;
            g.setClip(spellIconX, spellIconY, 8, 8);
            // Selected spell icon: spells 0-4 use 8×8 cells 16 px apart down the sheet's left
            // edge, spells 5-7 cells 8 px apart across row 80.
            if (this.projectiles[0][0] < 5) {
                g.drawImage(this.spriteSheet, spellIconX, spellIconY - this.projectiles[0][0] * 16, 0);
            }
            else {
                g.drawImage(this.spriteSheet, spellIconX - (this.projectiles[0][0] - 5) * 8, spellIconY - 80, 0);
            }
            g.setClip(47, 193, 12, 11);
            g.drawImage(this.numberImage, 47, 182, 0);
            // Each number is drawn with the glyph font in numberImage beside an icon clipped from
            // the same image.
            this.drawNumberText(g, 62, 193, String.valueOf(this.armor));
            g.setClip(85, 193, 16, 11);
            g.drawImage(this.numberImage, 73, 182, 0);
            this.drawNumberText(g, 104, 193, this.damageMin + "-" + this.damageMax);
            g.setClip(3, 0, 10, 10);
            g.drawImage(this.spriteSheet, -72, -51, 0);
            this.drawNumberText(g, 15, 0, String.valueOf(this.gold));
            g.setClip(3, 13, 10, 11);
            g.drawImage(this.numberImage, -72, 2, 0);
            this.drawNumberText(g, 15, 13, String.valueOf(this.heroLevel));
            g.setClip(88, 0, 10, 11);
            g.drawImage(this.numberImage, 60, -11, 0);
            this.drawNumberText(g, 104, 0, String.valueOf(this.strength));
            g.setClip(88, 13, 14, 11);
            g.drawImage(this.numberImage, 50, 2, 0);
            this.drawNumberText(g, 104, 13, String.valueOf(this.stamina));
            g.setClip(132, 0, 11, 11);
            g.drawImage(this.numberImage, 80, -11, 0);
            this.drawNumberText(g, 148, 0, String.valueOf(this.agility));
            g.setClip(132, 13, 11, 11);
            g.drawImage(this.numberImage, 69, 2, 0);
            this.drawNumberText(g, 148, 13, String.valueOf(this.intellect));
        }
        else if (this.showMap) {
            // Map screen: 3 px per tile, with y drawn upward from 158 so it matches the world's
            // upward y.
            g.setClip(0, 0, 176, 208);
            g.setColor(3037262);
            g.fillRect(0, 0, 176, 208);
            for (int cellX = 0; cellX <= 40; ++cellX) {
                for (int cellY = 0; cellY <= 40; ++cellY) {
                    final int cell = this.getCell(cellX, cellY, this.layer);
                    if (cell == 0) {
                        g.setColor(9200185);
                    }
                    else if (cell == 1) {
                        g.setColor(16777215);
                    }
                    else if (cell == 3) {
                        g.setColor(0);
                    }
                    else if (cell == 2) {
                        g.setColor(65280);
                    }
                    g.fillRect(26 + cellX * 3, 158 - cellY * 3, 3, 3);
                }
            }
            for (int k = 0; k < this.mapObjects.length; ++k) {
                final int object = this.mapObjects[k][this.layer];
                // Only used slots are shown; levers get their own colours by kind.
                if ((object & 0x10000) != 0x0) {
                    if ((object >>> 19 & 0x1F) == 16) {
                        g.setColor(16762880);
                    }
                    else if ((object >>> 19 & 0x1F) == 17) {
                        g.setColor(11701248);
                    }
                    else {
                        g.setColor(255);
                    }
                    g.fillRect(26 + (object >> 2 & 0x3F) * 3, 158 - (object >> 10 & 0x3F) * 3, 3, 3);
                }
            }
            g.setColor(16711680);
            // Corpses are left off the map.
            for (int k = 0; k < this.monsterCount; ++k) {
                final int monster = this.monsters[k][this.layer];
                if ((monster & 0x100000) != 0x0) {
                    g.fillRect(26 + (monster >> 2 & 0x3F) * 3, 158 - (monster >> 10 & 0x3F) * 3, 3, 3);
                }
            }
            g.setColor(16711935);
            g.fillRect(25 + (this.playerX >> 2) * 3, 157 - (this.playerY >> 2) * 3, 5, 5);
            // The title shows the level number on the dungeon layer.
            if (this.layer == 0) {
                this.textRenderer.drawString(g, "Уровень:" + this.level, 87, -1, Graphics.TOP | Graphics.HCENTER);
            }
            else {
                this.textRenderer.drawString(g, "Верхний уровень", 87, -1, Graphics.TOP | Graphics.HCENTER);
            }
            // Decorative strips cut from numberImage.
            this.drawTiledImage(g, 8, 169, this.lineSpacing + 2, 85, 16, 38, 6);
            this.drawTiledImage(g, 8, 169, 208 - this.lineSpacing - 8, 98, 11, 10, 6);
            g.setColor(15385161);
            this.textRenderer.drawString(g, "Назад", 173, 205, Graphics.BOTTOM | Graphics.RIGHT);
        }
        else if (this.showMenu) {
            g.setClip(0, 0, 176, 208);
            g.setColor(3037262);
            g.fillRect(0, 0, 176, 208);
            for (int tileX = 0; tileX <= 176; tileX += 18) {
                g.setClip(tileX, 3, 18, 33);
                g.drawImage(this.menuBackground, tileX, 3, 0);
            }
            g.setClip(0, 0, 176, 208);
            // All seven items are listed; the selected one gets a marker and white text.
            for (int item = 0; item <= 6; ++item) {
                if (this.menuIndex == item) {
                    g.setClip(36, 52 + item * this.lineSpacing, 10, 11);
                    g.drawImage(this.numberImage, 8, 52 + item * this.lineSpacing - 11, 0);
                    g.setColor(16777215);
                }
                else {
                    g.setColor(15385161);
                }
                g.setClip(0, 0, 176, 208);
                this.textRenderer.drawString(g, this.menuItems[item], 50, 48 + item * this.lineSpacing, Graphics.TOP | Graphics.LEFT);
                this.drawTiledImage(g, 8, 169, 190, 85, 16, 38, 6);
            }
        }
        else if (this.showMagic) {
            final int left = 10;
            final int top = this.lineSpacing + 15;
            g.setClip(0, 0, 176, 208);
            g.setColor(1057164);
            g.fillRect(0, 0, 176, 208);
            this.drawTiledImage(g, 8, 169, top - 12, 85, 11, 13, 6);
            // 2 rows × 4 slots; slot (col, row) holds spell col + row × 4.
            for (int row = 0; row <= 1; ++row) {
                for (int col = 0; col <= 3; ++col) {
                    g.drawImage(this.spellSlotImage, left + col * 24, top + row * 24, 0);
                    final int slotX = left + col * 24 + 2;
                    final int slotY = top + row * 24 + 2;
                    final int spell = col + row * 4;
                    g.setClip(slotX, slotY, 8, 8);
                    // Spells whose level requirement is above heroLevel show an empty slot.
                    if (this.spellTable[1][spell] <= this.heroLevel) {
                        if (spell < 5) {
                            g.drawImage(this.spriteSheet, slotX, slotY - spell * 16, 0);
                        }
                        else {
                            g.drawImage(this.spriteSheet, slotX - (spell - 5) * 8, slotY - 80, 0);
                        }
                    }
                    g.setClip(0, 0, 176, 208);
                }
            }
            g.setClip(left + 120, top + 14, 16, 16);
            g.drawImage(this.spriteSheet, left + 120 - 32 - 24, top + 14 - 48, 0);
            g.setClip(0, 0, 176, 208);
            g.setColor(16711680);
            this.textRenderer.drawString(g, "=" + this.spellPoints, left + 120 + 24, top + 20 - this.lineSpacing / 2, Graphics.TOP | Graphics.HCENTER);
            // selectedSpell's bits 0-1 are the column and bit 2 the row.
            final int frameX = left + this.selectedSpell % 4 * 24 - 1;
            final int frameY = top + this.selectedSpell / 4 * 24 - 1;
            g.drawRect(frameX, frameY, 23, 23);
            g.drawRect(frameX - 1, frameY - 1, 25, 25);
            g.setColor(15385161);
            this.textRenderer.drawString(g, "Магия", 88, 1, Graphics.TOP | Graphics.HCENTER);
            final int textX = 8;
            int textY = top + 52;
            // The damage bounds shown follow rollSpellDamage's low and high, base low + power - 1
            // and base high + 2 × power, so spell 0 at power 1 shows 3-7; spells 5-7 are marked as
            // hitting all.
            if (this.spellTable[1][this.selectedSpell] <= this.heroLevel) {
                this.textRenderer.drawString(g, this.spellNames[this.selectedSpell], textX, textY, Graphics.TOP | Graphics.LEFT);
                textY += this.lineSpacing + 2;
                this.textRenderer.drawString(g, "Сила заклинания:" + (this.spellTable[0][this.selectedSpell] + this.spellBonus), textX, textY, Graphics.TOP | Graphics.LEFT);
                textY += this.lineSpacing;
                this.textRenderer.drawString(g, "Урон:" + (this.spellTable[2][this.selectedSpell] + (this.spellTable[0][this.selectedSpell] + this.spellBonus) - 1)
                        + "-" + (this.spellTable[3][this.selectedSpell] + 2 * (this.spellTable[0][this.selectedSpell] + this.spellBonus))
                        + ((this.selectedSpell >= 5) ? " всем" : ""), textX, textY, Graphics.TOP | Graphics.LEFT);
                textY += this.lineSpacing;
                this.textRenderer.drawString(g, "Мана:" + this.spellTable[4][this.selectedSpell], textX, textY, Graphics.TOP | Graphics.LEFT);
                // With spell points the left key raises power; otherwise it selects the spell.
                if (this.spellPoints > 0) {
                    this.textRenderer.drawString(g, "Усилить", 3, 205, Graphics.BOTTOM | Graphics.LEFT);
                }
                else {
                    this.textRenderer.drawString(g, "Выбрать", 3, 205, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            else {
                this.textRenderer.drawString(g, "Пока нет...", textX, textY, Graphics.TOP | Graphics.LEFT);
            }
            this.drawTiledImage(g, 8, 169, 208 - this.lineSpacing - 12, 98, 11, 10, 6);
            this.textRenderer.drawString(g, "Назад", 173, 205, Graphics.BOTTOM | Graphics.RIGHT);
        }
        else if (this.showInventory) {
            final int left = 5;
            int top = 10 + this.lineSpacing;
            int column = 0;
            g.setClip(0, 0, 176, 208);
            // While buying, the grid shows the shop's column on a red background.
            if (this.shopMode && this.buying) {
                g.setColor(8388608);
                column = 1;
            }
            else {
                g.setColor(3037262);
            }
            g.fillRect(0, 0, 176, 208);
            for (int row = 0; row <= 4; ++row) {
                for (int col = 0; col <= 6; ++col) {
                    // Slot index is col + row × 7, the same order keyPressed uses.
                    final int item = this.inventory[col + row * 7][column];
                    g.setColor(16777215);
                    // Equipped items get a tinted cell.
                    if ((item & 0x1) != 0x0) {
                        g.setColor(10691888);
                    }
                    g.fillRect(left + col * 24, top + row * 24, 22, 22);
                    g.setColor(6306067);
                    g.drawRect(left + col * 24, top + row * 24, 21, 21);
                    if (item != 0) {
                        // Item icons use kind bits 19-22 and, unlike map objects, only two row
                        // bits.
                        final int kind = item >>> 19 & 0xF;
                        final int iconY = (kind >> 2 & 0x3) << 4;
                        final int iconX = (kind & 0x3) << 4;
                        g.setClip(left + 3 + col * 24, top + 3 + row * 24, 16, 16);
                        g.drawImage(this.spriteSheet, left + 3 + col * 24 - iconX - 24, top + 3 + row * 24 - iconY, 0);
                        g.setClip(0, 0, 176, 208);
                    }
                }
            }
            final int frameX = left + this.cursorCol * 24 - 1;
            final int frameY = top + this.cursorRow * 24 - 1;
            g.setColor(16711680);
            g.drawRect(frameX, frameY, 23, 23);
            g.drawRect(frameX - 1, frameY - 1, 25, 25);
            g.setColor(16777215);
            top += 117;
            this.textRenderer.drawString(g, "В кошельке= " + this.gold, 3, top, Graphics.TOP | Graphics.LEFT);
            final int selected = this.inventory[this.cursorCol + this.cursorRow * 7][column];
            if (selected != 0) {
                // Short form: name, value and price in brackets.
                this.describeItem(selected, false);
                g.setColor(16777215);
                this.textRenderer.drawString(g, this.textBuffer.toString(), 3, top + this.lineSpacing, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(15385161);
            if (this.shopMode) {
                if (this.buying) {
                    this.textRenderer.drawString(g, "***КУПИТЬ***", 88, 3 + this.lineSpacing, Graphics.BOTTOM | Graphics.HCENTER);
                }
                else {
                    this.textRenderer.drawString(g, "***ПРОДАТЬ***", 88, 3 + this.lineSpacing, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
            else {
                this.drawTiledImage(g, 8, 169, 8, 85, 16, 38, 6);
            }
            this.drawTiledImage(g, 8, 169, 208 - this.lineSpacing - 8, 98, 11, 10, 6);
            this.textRenderer.drawString(g, "Детали", 3, 205, Graphics.BOTTOM | Graphics.LEFT);
            this.textRenderer.drawString(g, "Назад", 173, 205, Graphics.BOTTOM | Graphics.RIGHT);
        }
        else if (this.showDetails) {
            // Details screen for the slot under the cursor, in the column on show.
            g.setClip(0, 0, 176, 208);
            g.setColor(3037262);
            g.fillRect(0, 0, 176, 208);
            this.drawTiledImage(g, 8, 169, 42, 85, 11, 14, 6);
            int column = 0;
            if (this.shopMode && this.buying) {
                column = 1;
            }
            final int item = this.inventory[this.cursorCol + this.cursorRow * 7][column];
            final int kind = item >>> 19 & 0xF;
            final int iconY = (kind >> 2 & 0x3) << 4;
            final int iconX = (kind & 0x3) << 4;
            g.setClip(80, 5 + this.lineSpacing, 16, 16);
            g.drawImage(this.spriteSheet, 80 - iconX - 24, 5 + this.lineSpacing - iconY, 0);
            g.setClip(0, 0, 176, 208);
            // The full description puts the title before the first '~'; it is drawn centred and
            // cut off, and the rest is wrapped below it.
            this.describeItem(item, true);
            final int titleEnd = this.textBuffer.toString().indexOf('~');
            g.setColor(15385161);
            this.textRenderer.drawString(g, this.textBuffer.toString().substring(0, titleEnd), 88, 0, Graphics.TOP | Graphics.HCENTER);
            this.textBuffer.delete(0, titleEnd + 1);
            this.drawWrappedText(g, 8, 55, 160, 148 - this.lineSpacing, this.textScroll);
            this.drawTiledImage(g, 8, 169, 208 - this.lineSpacing - 12, 85, 11, 6, 6);
            this.textRenderer.drawString(g, "Назад", 173, 205, Graphics.BOTTOM | Graphics.RIGHT);
        }
        else if (this.showStats) {
            // Stats screen, scrolled by scrollY.
            g.setClip(0, 0, 176, 208);
            g.setColor(3037262);
            g.fillRect(0, 0, 176, 208);
            this.drawTiledImage(g, 8, 169, 2, 107, 11, 13, 6);
            final int textX = 16;
            final int top = 12;
            final int height = 193 - this.lineSpacing;
            int pointsY = 0;
            g.setClip(0, top, 176, height);
            // Text starts scrollY pixels higher, so it slides under the clip.
            int textY = top + this.scrollY - 3;
            g.setColor(15385161);
            this.textRenderer.drawString(g, "Уровень:" + this.heroLevel, textX, textY, 0);
            textY += this.lineSpacing;
            this.textRenderer.drawString(g, "Опыт:" + this.experience + "(" + this.expTable[this.heroLevel + 1] + ")", textX, textY, 0);
            textY += this.lineSpacing + 1;
            // pointsY remembers the strength line so the "+(1)" to "+(4)" hints line up with the
            // four base stats.
            if (this.pendingPoints > 0) {
                pointsY = textY;
            }
            this.textRenderer.drawString(g, "Сила:" + (this.strength + this.setBonus), textX, textY, 0);
            textY += this.lineSpacing;
            this.textRenderer.drawString(g, "Выносливость:" + (this.stamina + this.setBonus), textX, textY, 0);
            textY += this.lineSpacing;
            this.textRenderer.drawString(g, "Ловкость:" + (this.agility + this.setBonus), textX, textY, 0);
            textY += this.lineSpacing;
            this.textRenderer.drawString(g, "Интеллект:" + (this.intellect + this.setBonus), textX, textY, 0);
            textY += this.lineSpacing + 1;
            this.textRenderer.drawString(g, "Жизнь:" + this.health + " (" + this.maxHealth + ")", textX, textY, 0);
            textY += this.lineSpacing;
            this.textRenderer.drawString(g, "Мана:" + this.mana + " (" + this.maxMana + ")", textX, textY, 0);
            textY += this.lineSpacing;
            this.textRenderer.drawString(g, "Удар:" + this.damageMin + "-" + this.damageMax, textX, textY, 0);
            textY += this.lineSpacing;
            this.textRenderer.drawString(g, "Защита:" + this.armor, textX, textY, 0);
            // Stores the last line's position without scroll for keyPressed.
            this.contentEnd = textY - this.scrollY;
            int iconY = top + this.scrollY + 2;
            // Each icon follows the same line spacing as the text; isClipVisible also leaves the
            // clip set for the draw that follows.
            if (this.isClipVisible(g, 0, top, 176, height, 0, iconY, 10, 11)) {
                g.drawImage(this.numberImage, -75, iconY - 11, 0);
            }
            iconY += this.lineSpacing;
            if (this.isClipVisible(g, 0, top, 176, height, 0, iconY, 11, 11)) {
                g.setColor(5837646);
                g.fillRect(1, iconY + 1, 9, 9);
                g.setColor(10625934);
                g.fillRect(2, iconY + 2, 7, 7);
            }
            iconY += this.lineSpacing;
            if (this.isClipVisible(g, 0, top, 176, height, 0, iconY, 10, 11)) {
                g.drawImage(this.numberImage, -28, iconY - 11, 0);
            }
            iconY += this.lineSpacing;
            if (this.isClipVisible(g, 0, top, 176, height, 0, iconY, 14, 11)) {
                g.drawImage(this.numberImage, -38, iconY - 11, 0);
            }
            iconY += this.lineSpacing;
            if (this.isClipVisible(g, 0, top, 176, height, 0, iconY, 11, 11)) {
                g.drawImage(this.numberImage, -52, iconY - 11, 0);
            }
            iconY += this.lineSpacing;
            if (this.isClipVisible(g, 0, top, 176, height, 0, iconY, 12, 11)) {
                g.drawImage(this.numberImage, -63, iconY - 11, 0);
            }
            iconY += this.lineSpacing + 1;
            if (this.isClipVisible(g, 0, top, 176, height, 0, iconY, 11, 11)) {
                g.setColor(8388608);
                g.fillRect(1, iconY + 1, 9, 9);
                g.setColor(16711680);
                g.fillRect(2, iconY + 2, 7, 7);
            }
            iconY += this.lineSpacing;
            if (this.isClipVisible(g, 0, top, 176, height, 0, iconY, 11, 11)) {
                g.setColor(255);
                g.fillRect(1, iconY + 1, 9, 9);
                g.setColor(45746);
                g.fillRect(2, iconY + 2, 7, 7);
            }
            iconY += this.lineSpacing;
            if (this.isClipVisible(g, 0, top, 176, height, 0, iconY, 16, 11)) {
                g.drawImage(this.numberImage, -12, iconY - 11, 0);
            }
            iconY += this.lineSpacing;
            if (this.isClipVisible(g, 0, top, 176, height, 0, iconY, 12, 11)) {
                g.drawImage(this.numberImage, 0, iconY - 11, 0);
            }
            g.setClip(0, top, 176, 193 - this.lineSpacing);
            // Hints for keys 1-4 and the number of points, shown only while points remain.
            if (this.pendingPoints > 0) {
                final int pointsTitleY = top + this.scrollY - 3;
                g.setColor(16711680);
                this.textRenderer.drawString(g, "Оп.:" + this.pendingPoints, 174, pointsTitleY, Graphics.TOP | Graphics.RIGHT);
                int lineY = pointsY;
                for (int k = 1; k <= 4; ++k) {
                    this.textRenderer.drawString(g, "+(" + k + ")", 174, lineY, Graphics.TOP | Graphics.RIGHT);
                    lineY += this.lineSpacing;
                }
            }
            this.drawTiledImage(g, 8, 169, 208 - this.lineSpacing - 7, 85, 11, 8, 6);
            g.setColor(15385161);
            // Up arrow when scrolled at all, down arrow while the content still reaches past the
            // panel.
            this.drawScrollArrows(g, this.scrollY < 0, this.contentEnd + this.scrollY > 203 - this.lineSpacing);
            this.textRenderer.drawString(g, "Назад", 173, 205, Graphics.BOTTOM | Graphics.RIGHT);
        }
        else if (this.showHelp) {
            g.setClip(0, 0, 176, 208);
            g.setColor(3037262);
            g.fillRect(0, 0, 176, 208);
            this.drawTiledImage(g, 8, 169, 1, 85, 11, 8, 6);
            g.setColor(15385161);
            this.drawWrappedText(g, 2, 12, 172, 173, this.textScroll);
            this.textRenderer.drawString(g, "Назад", 172, 204, Graphics.BASELINE | Graphics.RIGHT);
        }
        else if (this.showLost) {
            g.setClip(0, 0, 176, 208);
            g.setColor(10691888);
            g.fillRect(0, 0, 176, 208);
            this.drawTiledImage(g, 8, 169, 2, 85, 11, 13, 6);
            g.setColor(15385161);
            this.textRenderer.drawString(g, "Вы проиграли.", 88, 104, Graphics.BASELINE | Graphics.HCENTER);
            this.drawTiledImage(g, 8, 169, 208 - this.lineSpacing - 12, 85, 11, 13, 6);
            this.textRenderer.drawString(g, "Меню", 173, 205, Graphics.BASELINE | Graphics.RIGHT);
        }
        else if (this.showWin) {
            g.setClip(0, 0, 176, 208);
            g.setColor(1057164);
            g.fillRect(0, 0, 176, 208);
            this.drawTiledImage(g, 8, 169, 2, 85, 11, 13, 6);
            // The text block starts two lines above centre, but not above y 10.
            int textTop = 104 - 2 * this.lineSpacing;
            if (textTop < 10) {
                textTop = 10;
            }
            this.drawWrappedText(g, 8, textTop, 160, 188, this.textScroll);
            // The icon above the text is drawn only when more than 30 px of space lie above the
            // text.
            if (textTop > 30) {
                g.setClip(80, 10 + (textTop - 10) / 2 - 8, 16, 16);
                g.drawImage(this.spriteSheet, 24, 10 + (textTop - 10) / 2 - 8 - 64, 0);
            }
            this.drawTiledImage(g, 8, 169, 208 - this.lineSpacing - 12, 85, 11, 13, 6);
            this.textRenderer.drawString(g, "Меню", 173, 205, Graphics.BOTTOM | Graphics.RIGHT);
        }
        else if (this.showSplash) {
            // On the splash, spriteSheet still holds the splash image.
            g.setClip(0, 0, this.getWidth(), this.getHeight());
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            g.drawImage(this.spriteSheet, 0, 0, 0);
        }
        else if (this.showAbout) {
            g.setClip(0, 0, 176, 208);
            g.setColor(3037262);
            g.fillRect(0, 0, 176, 208);
            this.drawTiledImage(g, 8, 169, this.lineSpacing + 4, 85, 11, 8, 6);
            g.setColor(15385161);
            this.textRenderer.drawString(g, "О программе.", 88, 0, Graphics.TOP | Graphics.HCENTER);
            this.drawWrappedText(g, 2, 30, 172, 188, this.textScroll);
            this.textRenderer.drawString(g, "Назад", 172, 204, Graphics.BASELINE | Graphics.RIGHT);
        }
        if (this.showWait) {
            // Wait box drawn over whatever screen is showing.
            final int boxX = 58;
            final int boxY = 84;
            g.setClip(0, 0, 176, 208);
            g.setColor(10691888);
            g.fillRect(boxX, boxY, 60, 23);
            g.setColor(16777215);
            g.drawRect(boxX + 1, boxY + 1, 57, 20);
            this.textRenderer.drawString(g, "Ждите...", boxX + 30, boxY + 1, Graphics.TOP | Graphics.HCENTER);
        }
        // Clears the flag the run loop waits on.
        this.painting = false;
    }

    /**
     * Draws a 16×4 piece of the sheet centred on x with its top at y, under the hero, monsters and
     * bobbing objects.
     */
    private void drawShadow(final Graphics graphics, final int x, final int y) {
        graphics.setClip(x - 8, y, 16, 4);
        graphics.drawImage(this.spriteSheet, x - 8 - 48 - 24, y - 64, 0);
    }

    /**
     * requestRedraw, isRedrawPending and clearRedraw wrap the volatile flag the run loop polls.
     */
    private void requestRedraw() {
        this.redrawPending = true;
    }

    private boolean isRedrawPending() {
        return this.redrawPending;
    }

    private void clearRedraw() {
        this.redrawPending = false;
    }

    /**
     * Sets the clip to the panel intersected with the icon rectangle and reports whether any area
     * is left; the clip stays set, so on true the caller's next draw is clipped to the panel.
     */
    private boolean isClipVisible(final Graphics graphics, final int x, final int y, final int width, final int height, final int innerX, final int innerY, final int innerWidth, final int innerHeight) {
        graphics.setClip(x, y, width, height);
        graphics.clipRect(innerX, innerY, innerWidth, innerHeight);
        return graphics.getClipHeight() > 0 && graphics.getClipWidth() > 0;
    }

    /**
     * Draws 5-pixel triangles at x 88: the up arrow on rows 200-202 and the down arrow on rows
     * 204-206.
     */
    private void drawScrollArrows(final Graphics graphics, boolean up, boolean down) {
        final int centerX = 88;
        if (up) {
            int lineY = 200;
            graphics.drawLine(centerX, lineY, centerX, lineY);
            ++lineY;
            graphics.drawLine(centerX - 1, lineY, centerX + 1, lineY);
            ++lineY;
            graphics.drawLine(centerX - 2, lineY, centerX + 2, lineY);
        }
        if (down) {
            int lineY = 204;
            graphics.drawLine(centerX - 2, lineY, centerX + 2, lineY);
            ++lineY;
            graphics.drawLine(centerX - 1, lineY, centerX + 1, lineY);
            ++lineY;
            graphics.drawLine(centerX, lineY, centerX, lineY);
        }
    }

    /**
     * Draws characters 40-59 as glyphs code - 40 from numberImage, so '0'-'9' (48-57) are glyphs
     * 8-17 and '-' (45) is glyph 5; other characters are skipped without advancing. Ends with the
     * full-screen clip.
     */
    private void drawNumberText(final Graphics graphics, int x, final int y, final String s) {
        int penX = x;
        for (int k = 0; k < s.length(); ++k) {
            int charAt = s.charAt(k);
            if (charAt >= 40 && charAt <= 59) {
                charAt -= 40;
                graphics.setClip(penX, y, this.charWidths[charAt + 1] - this.charWidths[charAt], 11);
                graphics.drawImage(this.numberImage, penX - this.charWidths[charAt], y, 0);
                penX += this.charWidths[charAt + 1] - this.charWidths[charAt];
            }
        }
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Repeats a tileWidth × tileHeight piece of numberImage taken at (srcX, srcY) from fromX up to
     * toX on row y, cutting the last copy: 8 to 169 in 38 px steps draws at 8, 46, 84, 122 and
     * 160, the last one 9 px wide.
     */
    private void drawTiledImage(final Graphics graphics, final int fromX, final int toX, final int y, final int srcX, final int srcY, final int tileWidth, final int tileHeight) {
        int width = tileWidth;
        for (int x = fromX; x < toX; x += tileWidth) {
            if (x + tileWidth > toX) {
                width = toX - x;
            }
            graphics.setClip(x, y, width, tileHeight);
            graphics.drawImage(this.numberImage, x - srcX, y - srcY, 0);
        }
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Moves the non-empty slots of each column to the front in order and zeroes the rest, so [A,
     * 0, B] becomes [A, B, 0]. It runs before the bag or the shop is shown, so slot numbers
     * change.
     */
    private void compactInventory() {
        for (int i = 0; i < this.inventory[0].length; ++i) {
            int j = 0;
            int n = 0;
            while (j < this.inventory.length) {
                if (this.inventory[j][i] != 0) {
                    this.inventory[n][i] = this.inventory[j][i];
                    ++n;
                }
                ++j;
            }
            while (n < this.inventory.length) {
                this.inventory[n][i] = 0;
                ++n;
            }
        }
    }

    /**
     * Wraps textBuffer into the box. A line grows one character at a time until its measured width
     * reaches the box width, then gives back one character and breaks after the last space or at
     * the first '~', which is consumed. Lines before scroll are counted but not drawn, and drawing
     * stops once past the box bottom; maxTextScroll and the arrows come from what was reached.
     */
    private void drawWrappedText(final Graphics graphics, final int x, final int y, final int width, final int height, int scroll) {
        if (this.textBuffer.equals("")) {
            return;
        }
        // A negative scroll is treated as 0.
        if (scroll < 0) {
            scroll = 0;
        }
        int lineStart = 0;
        int lineEnd = 0;
        int lineY = y;
        int line = 0;
        // Scratch buffer for one line; a line longer than 100 characters throws inside the try
        // below, which ends the drawing.
        final char[] chars = new char[100];
        boolean more = true;
        this.saveClip(graphics);
        graphics.setClip(x, y, width, height);
        try {
            while (more) {
                int lastSpace = -1;
                int lineBreak = -1;
                // The width is re-measured after each added character, so the loop exits once the
                // line reaches the box width, at a '~', or at the end of the text.
                for (int lineWidth = 0; lineWidth < width && more && lineBreak < 0; lineWidth = this.textRenderer.measureWidth(String.valueOf(chars, 0, lineEnd - lineStart), lineEnd - lineStart)) {
                    if (lineEnd < this.textBuffer.length()) {
                        if (' ' == this.textBuffer.charAt(lineEnd)) {
                            lastSpace = lineEnd;
                        }
                        if ('~' == this.textBuffer.charAt(lineEnd) && lineBreak < 0) {
                            lineBreak = lineEnd;
                        }
                        ++lineEnd;
                    }
                    else {
                        more = false;
                        lastSpace = -1;
                        lineBreak = -1;
                    }
                    this.textBuffer.getChars(lineStart, lineEnd, chars, 0);
                }
                // The last character made the line too wide, so it goes back to the next line.
                if (more) {
                    --lineEnd;
                }
                // Prefer breaking just after the last space seen; a space at index 0 is not used.
                if (lastSpace > 0) {
                    lineEnd = lastSpace + 1;
                }
                // A '~' takes priority over the space and ends the line before it.
                if (lineBreak > 0) {
                    lineEnd = lineBreak;
                }
                if (line >= scroll) {
                    this.textBuffer.getChars(lineStart, lineEnd, chars, 0);
                    this.textRenderer.drawString(graphics, String.valueOf(chars, 0, lineEnd - lineStart), x, lineY, Graphics.TOP | Graphics.LEFT);
                    lineY += this.textRenderer.getTextHeight();
                }
                // Skips the '~' itself so it starts no line.
                if (lineBreak > 0) {
                    ++lineEnd;
                }
                lineStart = lineEnd;
                ++line;
                if (lineY > y + height) {
                    more = false;
                }
            }
        }
        catch (Exception ex) {}
        // Counts only lines reached: with a 173 px box and 13 px lines, 20 reached lines give a
        // limit of 20 - 13 = 7.
        this.maxTextScroll = line - height / this.textRenderer.getTextHeight();
        graphics.setClip(0, 0, 176, 208);
        // The down arrow shows while more lines exist and the view is not yet at the limit.
        this.drawScrollArrows(graphics, scroll != 0, this.maxTextScroll > 0 && scroll != this.maxTextScroll);
        this.restoreClip(graphics);
    }

    /**
     * One saved rectangle only, so saveClip and restoreClip calls do not nest.
     */
    private void saveClip(final Graphics graphics) {
        this.savedClipX = graphics.getClipX();
        this.savedClipY = graphics.getClipY();
        this.savedClipW = graphics.getClipWidth();
        this.savedClipH = graphics.getClipHeight();
    }

    private void restoreClip(final Graphics graphics) {
        graphics.setClip(this.savedClipX, this.savedClipY, this.savedClipW, this.savedClipH);
    }

    /**
     * Drops the old buffer and asks for a collection before allocating an empty one, and rewinds
     * textPos.
     */
    private void clearText() {
        this.textBuffer = null;
        System.gc();
        this.textBuffer = new StringBuffer();
        this.textPos = 0;
    }

    /**
     * Loads the help text, in which each '~' starts a new line, and shows it from the top.
     */
    private void openHelp() {
        this.textScroll = 0;
        this.clearText();
        this.textBuffer.append("Подробное руководство см. на wap.studio.example или на www.studio.example"
                + "~*ЦЕЛЬ*~ Отыщите КНИГУ МЕРТВЫХ." + "~*УПРАВЛЕНИЕ*~ Для перемещения используйте джойстик или клавиши 2,4,6,8. " + "Выбор - \"Вызов\" или клавиша 5. Левая клавиша выбора - информация о персонаже, правая - рюкзак. " + "Для использования предмета или оружия - 5. Продать - 1. Выбросить - 7. Выход в меню - #."
                + "~*ОРУЖИЕ*~ Чтобы взять оружие выделите его в рюкзаке и нажмите 5." + "~*МАГИЯ*~ Клавиша 1 - произнести заклинание, 7 - выбрать заклинание."
                + "~*БОЙ*~ Встаньте рядом с врагом и нажмите клавишу перемещения в его сторону. "
                + "~*РЫЧАГИ*~ Чтобы включить портал на след. уровень, найдите и нажмите 3 рычага на уровне.");
        this.showHelp = true;
        requestRedraw();
    }

    /**
     * Down keys (-2 or 8) add step up to maxTextScroll and up keys (-1 or 2) subtract it down to
     * 0; the limit comes from the last drawWrappedText call, so it reflects the last paint.
     */
    private void scrollText(final int key, final int step) {
        if (key == -2 || key == KEY_NUM8) {
            this.textScroll += step;
            if (this.textScroll >= this.maxTextScroll) {
                this.textScroll = this.maxTextScroll;
            }
        }
        if (key == -1 || key == KEY_NUM2) {
            this.textScroll -= step;
            if (this.textScroll < 0) {
                this.textScroll = 0;
            }
        }
    }

    /**
     * Releasing a direction or fire key stops the hero at once when a tick has already used the
     * press; otherwise it only marks releasePending, and movePlayer stops the hero after he has
     * acted once.
     */
    protected void keyReleased(final int n) {
        if (n == KEY_NUM2 || n == -1 /*UP*/ || n == KEY_NUM8 || n == -2 /*DOWN*/ || n == KEY_NUM4 || n == -3 /*LEFT*/ || n == KEY_NUM6 || n == -4 /*RIGHT*/) {
            if (this.turnReady) {
                this.attackMode = 0;
                this.attackPhase = 0;
                this.animFrame = 0;
                this.moveDy = 0;
                this.moveDx = 0;
            }
            else {
                this.releasePending = true;
            }
        }
        if (n == KEY_NUM5 || n == -5 /*FIRE*/) {
            if (this.turnReady) {
                this.attackPhase = 0;
                this.attackMode = 0;
            }
            else {
                this.releasePending = true;
            }
        }
    }

    /**
     * Handles a key on the screen chosen by the first true flag in this chain. In game, keys only
     * set intent (moveDx, moveDy, facing, attackMode or a spell launch) that the next tick uses;
     * elsewhere they move cursors or switch flags. Keys handled outside the game and the splash
     * end with a redraw request.
     */
    protected void keyPressed(final int n) {
        if (this.inGame) {
            // Key 0 opens the map; the map screen's own 0 returns.
            if (n == KEY_NUM0) {
                this.inGame = false;
                this.showMap = true;
            }
            else if (n == KEY_NUM2 || n == -1 /*UP*/) {
                // Each direction press clears turnReady and releasePending so a new press gets at
                // least one tick.
                this.moveDx = 0;
                this.moveDy = 1;
                this.facing = 1;
                this.releasePending = false;
                this.turnReady = false;
            }
            else if (n == KEY_NUM8 || n == -2 /*DOWN*/) {
                this.moveDx = 0;
                this.moveDy = -1;
                this.facing = 3;
                this.releasePending = false;
                this.turnReady = false;
            }
            else if (n == KEY_NUM4 || n == -3 /*LEFT*/) {
                this.moveDx = -1;
                this.moveDy = 0;
                this.facing = 0;
                this.releasePending = false;
                this.turnReady = false;
            }
            else if (n == KEY_NUM6 || n == -4 /*RIGHT*/) {
                this.moveDx = 1;
                this.moveDy = 0;
                this.facing = 2;
                this.releasePending = false;
                this.turnReady = false;
            }
            else if (n == KEY_NUM5 || n == -5 /*FIRE*/) {
                // Fire stops walking and, on the dungeon layer, starts a swing that continues
                // while it is held.
                this.moveDx = 0;
                this.moveDy = 0;
                this.releasePending = false;
                if (this.layer == 0) {
                    this.attackMode = 1;
                }
            }
            else if (n == KEY_NUM1 && this.projectiles[0][5] < 0 && this.projectiles[0][0] >= 0 && this.layer == 0) {
                // Casting needs an idle spell slot, a selected spell, the dungeon layer and enough
                // mana; otherwise the key does nothing.
                if (this.mana - this.spellTable[4][this.projectiles[0][0]] < 0) {
                    return;
                }
                this.projectiles[0][4] = 0;
                this.projectiles[0][3] = 0;
                // Spells 0-4 fly in the facing direction for 7 ticks; spells 5-7 stay put and last
                // 10 ticks.
                if (this.projectiles[0][0] < 5) {
                    if (this.facing == 0) {
                        this.projectiles[0][3] = -1;
                    }
                    else if (this.facing == 1) {
                        this.projectiles[0][4] = 1;
                    }
                    else if (this.facing == 2) {
                        this.projectiles[0][3] = 1;
                    }
                    else if (this.facing == 3) {
                        this.projectiles[0][4] = -1;
                    }
                    this.projectiles[0][5] = 7;
                }
                else if (this.projectiles[0][0] < 8) {
                    this.projectiles[0][5] = 10;
                }
                // The full-set freeCasting skips the mana cost.
                if (!this.freeCasting) {
                    this.mana -= this.spellTable[4][this.projectiles[0][0]];
                }
                // The shot starts one quarter step ahead of the hero.
                this.projectiles[0][1] = this.playerX + this.projectiles[0][3];
                this.projectiles[0][2] = this.playerY + this.projectiles[0][4];
                // Shows one walking frame for the cast; paint clears spellCast after drawing it.
                this.animFrame = 1;
                this.spellCast = true;
            }
            else if (n == -7 /*RIGHT_SOFT*/) {
                // The bag opens compacted, so the cursor may now point at a different item.
                this.inGame = false;
                this.compactInventory();
                this.showInventory = true;
            }
            else if (n == -6 /*LEFT_SOFT*/) {
                this.scrollY = 0;
                this.inGame = false;
                this.showStats = true;
            }
            else if (n != KEY_STAR) {
                // Key * is ignored; # opens the menu and 7 the magic screen.
                if (n == KEY_POUND && !this.paused) {
                    this.inGame = false;
                    this.showMenu = true;
                }
                else if ((n != KEY_POUND || !this.paused) && (n != KEY_NUM9 || !this.paused) && n == KEY_NUM7) {
                    // While paused is false this condition reduces to n == KEY_NUM7.
                    this.inGame = false;
                    this.showMagic = true;
                }
            }
        }
        else if (this.showStats) {
            // Either soft key leaves the stats screen and ends the level-up blink.
            if (n == -7 /*RIGHT_SOFT*/ || n == -6 /*LEFT_SOFT*/) {
                this.levelUpFlash = false;
                this.showStats = false;
                this.inGame = true;
                System.gc();
            }
            if (n == -1 /*UP*/) {
                // Up scrolls one line back toward 0; down scrolls only while contentEnd + scrollY
                // still exceeds 136.
                this.scrollY += this.lineSpacing;
                if (this.scrollY > 0) {
                    this.scrollY = 0;
                }
            }
            else if (n == -2 /*DOWN*/ && this.contentEnd + this.scrollY > 136) {
                this.scrollY -= this.lineSpacing;
            }
            // Keys 1-4 spend a point on strength, stamina, agility or intellect; derived stats are
            // recomputed on any key while points remain.
            if (this.pendingPoints > 0) {
                if (n == KEY_NUM1) {
                    ++this.strength;
                    --this.pendingPoints;
                }
                else if (n == KEY_NUM2) {
                    ++this.stamina;
                    --this.pendingPoints;
                }
                else if (n == KEY_NUM3) {
                    ++this.agility;
                    --this.pendingPoints;
                }
                else if (n == KEY_NUM4) {
                    ++this.intellect;
                    --this.pendingPoints;
                }
                this.recalcStats();
            }
        }
        else if (this.showInventory) {
            if (n == -7 /*RIGHT_SOFT*/) {
                // Closing the bag recomputes stats for equipment changes and leaves shop mode.
                this.recalcStats();
                this.showInventory = false;
                this.shopMode = false;
                this.buying = false;
                this.inGame = true;
            }
            else if (n == -6 /*LEFT_SOFT*/) {
                // Details open only for a non-empty slot in the column on show.
                int column = 0;
                if (this.shopMode && this.buying) {
                    column = 1;
                }
                if (this.inventory[this.cursorCol + this.cursorRow * 7][column] != 0) {
                    this.showInventory = false;
                    this.textScroll = 0;
                    this.showDetails = true;
                }
            }
            else if ((!this.paused && n == KEY_NUM4) || n == -3 /*LEFT*/) {
                // The cursor wraps within the 7×5 grid.
                --this.cursorCol;
                if (this.cursorCol < 0) {
                    this.cursorCol = 6;
                }
            }
            else if ((!this.paused && n == KEY_NUM6) || n == -4 /*RIGHT*/) {
                ++this.cursorCol;
                if (this.cursorCol > 6) {
                    this.cursorCol = 0;
                }
            }
            else if ((!this.paused && n == KEY_NUM2) || n == -1 /*UP*/) {
                --this.cursorRow;
                if (this.cursorRow < 0) {
                    this.cursorRow = 4;
                }
            }
            else if ((!this.paused && n == KEY_NUM8) || n == -2 /*DOWN*/) {
                ++this.cursorRow;
                if (this.cursorRow > 4) {
                    this.cursorRow = 0;
                }
            }
            else if ((n == KEY_NUM5 || n == -5 /*FIRE*/) && this.shopMode) {
                // Buying needs a stock item, gold for its full price and a free bag slot; the copy
                // drops bits 0-15, so it arrives unequipped with no position, and the stock slot
                // is emptied.
                if (this.buying) {
                    if (this.inventory[this.cursorCol + this.cursorRow * 7][1] != 0 && this.gold >= this.itemPrice(this.inventory[this.cursorCol + this.cursorRow * 7][1])) {
                        for (int k = 0; k < this.inventory.length; ++k) {
                            if (this.inventory[k][0] == 0) {
                                this.inventory[k][0] = (this.inventory[this.cursorCol + this.cursorRow * 7][1] & ~0xFFFF);
                                this.gold -= this.itemPrice(this.inventory[this.cursorCol + this.cursorRow * 7][1]);
                                this.inventory[this.cursorCol + this.cursorRow * 7][1] = 0;
                                break;
                            }
                        }
                    }
                }
                else if (this.inventory[this.cursorCol + this.cursorRow * 7][0] != 0 && (this.inventory[this.cursorCol + this.cursorRow * 7][0] & 0x1) == 0x0) {
                    // Selling pays a quarter of the price, because buying is false here, and
                    // refuses equipped items.
                    this.gold += this.itemPrice(this.inventory[this.cursorCol + this.cursorRow * 7][0]);
                    this.inventory[this.cursorCol + this.cursorRow * 7][0] = 0;
                }
            }
            else if ((n == KEY_NUM5 || n == -5 /*FIRE*/) && !this.shopMode) {
                final int slot = this.cursorCol + this.cursorRow * 7;
                final int itemCategory = this.itemCategory(this.inventory[slot][0]);
                final int kind = this.inventory[slot][0] >>> 19 & 0xF;
                // Kinds 4-12 toggle worn; putting one on takes off every other bag item of the
                // same category, so a new weapon replaces the old one.
                if (kind >= 4 && kind <= 12) {
                    this.inventory[slot][0] ^= 0x1;
                    if ((this.inventory[slot][0] & 0x1) == 0x1) {
                        for (int k = 0; k < this.inventory.length; ++k) {
                            final int otherCategory = this.itemCategory(this.inventory[k][0]);
                            if (k != slot && otherCategory == itemCategory) {
                                this.inventory[k][0] &= ~1;
                            }
                        }
                    }
                }
                else if (kind == 13) {
                    // Rings (kind 13) toggle too, but a ring is put on only while fewer than two
                    // are worn.
                    if ((this.inventory[slot][0] & 0x1) == 0x1) {
                        this.inventory[slot][0] &= ~1;
                    }
                    else {
                        int equipped = 0;
                        for (int k = 0; k < this.inventory.length; ++k) {
                            if ((this.inventory[k][0] >>> 19 & 0xF) == kind && (this.inventory[k][0] & 0x1) == 0x1) {
                                ++equipped;
                            }
                        }
                        if (equipped < 2) {
                            this.inventory[slot][0] |= 0x1;
                        }
                    }
                }
                else if (kind == 14) {
                    // A scroll (kind 14) is used up for one spell point.
                    this.inventory[slot][0] = 0;
                    ++this.spellPoints;
                }
                else if (kind == 1) {
                    this.inventory[slot][0] = 0;
                    this.mana += 50;
                    if (this.mana > this.maxMana) {
                        this.mana = this.maxMana;
                    }
                }
                else if (kind == 0 && this.inventory[slot][0] != 0) {
                    // Kind 0 restores 100 health; the non-zero check matters because an empty slot
                    // also decodes as kind 0.
                    this.inventory[slot][0] = 0;
                    this.health += 100;
                    if (this.health > this.maxHealth) {
                        this.health = this.maxHealth;
                    }
                }
                else if (kind == 2) {
                    this.inventory[slot][0] = 0;
                    // -1 cures poison; paint reads any value not above 0 as healthy.
                    this.poisonTimer = -1;
                }
                else if (kind == 3) {
                    this.inventory[slot][0] = 0;
                    this.health = this.maxHealth;
                    this.mana = this.maxMana;
                    this.poisonTimer = -1;
                }
            }
            else if (n == KEY_NUM1 && this.shopMode) {
                // Key 1 switches the shop between buying and selling and repaints for 8 frames.
                this.buying = !this.buying;
                this.flashTimer = 8;
            }
            else if (n == KEY_NUM7 && !this.shopMode) {
                // Key 7 drops the selected item one quarter step lower in both x and y than the
                // hero, if that spot is free floor and an object slot is free; the object keeps
                // bits 16 up and takes the spot as its position.
                if (this.canStep(this.playerX - 1, this.playerY - 1, -1) && this.inventory[this.cursorCol + this.cursorRow * 7][0] != 0) {
                    for (int k = 0; k < this.mapObjects.length; ++k) {
                        if (this.mapObjects[k][this.layer] == 0) {
                            this.mapObjects[k][this.layer] = ((this.inventory[this.cursorCol + this.cursorRow * 7][0] & ~0xFFFF) | this.playerY - 1 << 8 | this.playerX - 1);
                            this.inventory[this.cursorCol + this.cursorRow * 7][0] = 0;
                            break;
                        }
                    }
                }
            }
        }
        else if (this.showMap) {
            // Either soft key or 0 returns to the game.
            if (n == KEY_NUM0 || n == -6 /*LEFT_SOFT*/ || n == -7 /*RIGHT_SOFT*/) {
                this.showMap = false;
                this.inGame = true;
            }
        }
        else if (this.showHelp) {
            // Right soft returns to the menu; other keys scroll.
            if (n == -7 /*RIGHT_SOFT*/) {
                this.showHelp = false;
                this.showMenu = true;
                this.clearText();
            }
            this.scrollText(n, 1);
        }
        else if (this.showLost || this.showWin) {
            // The game is over, so Continue and Save are skipped in the menu until a new game
            // starts.
            if (n == -7 /*RIGHT_SOFT*/) {
                this.gameStarted = false;
                this.showLost = false;
                this.showWin = false;
                this.showMenu = true;
                this.clearText();
            }
            this.scrollText(n, 1);
        }
        else if (this.showDetails) {
            // Back goes to the bag with the cursor unchanged.
            if (n == -7 /*RIGHT_SOFT*/) {
                this.showDetails = false;
                this.showInventory = true;
            }
            this.scrollText(n, 1);
        }
        else if (this.showMagic) {
            // Back without choosing keeps the current spell.
            if (n == -7 /*RIGHT_SOFT*/) {
                this.showMagic = false;
                this.inGame = true;
            }
            else if (n == KEY_NUM4 || n == -3 /*LEFT*/) {
                // Left and right wrap within the row: from 3, right gives 0; from 5, left gives 4.
                this.selectedSpell = (byte) ((this.selectedSpell & 0x4) | ((this.selectedSpell & 0x3) - 1 & 0x3));
            }
            else if (n == KEY_NUM6 || n == -4 /*RIGHT*/) {
                this.selectedSpell = (byte) ((this.selectedSpell & 0x4) | ((this.selectedSpell & 0x3) + 1 & 0x3));
            }
            else if (n == KEY_NUM2 || n == -1 /*UP*/ || n == KEY_NUM8 || n == -2 /*DOWN*/) {
                // Up and down flip the row: 2 becomes 6 and 6 becomes 2.
                this.selectedSpell ^= 0x4;
            }
            else if (n == -6 /*LEFT_SOFT*/ && this.spellPoints > 0) {
                // A point raises a spell's power only if the hero may already use it.
                if (this.spellTable[1][this.selectedSpell] <= this.heroLevel) {
                    --this.spellPoints;
                    ++this.spellTable[0][this.selectedSpell];
                }
            }
            else if ((n == KEY_NUM5 || n == -5 /*FIRE*/ || n == -6 /*LEFT_SOFT*/ && this.spellPoints <= 0) && this.spellTable[1][this.selectedSpell] <= this.heroLevel) {
                // Selects the spell for key 1 by storing it in slot 0's type.
                this.projectiles[0][0] = this.selectedSpell;
                this.showMagic = false;
                this.inGame = true;
            }
        }
        else if (this.showMenu) {
            // Any of the four select keys runs menuIndex: new game, continue, load, save, help,
            // about, quit.
            if (n == -5 /*FIRE*/ || n == -6 /*LEFT_SOFT*/ || n == -7 /*RIGHT_SOFT*/ || n == KEY_NUM5) {
                if (this.menuIndex == 0) {
                    // The wait box is forced onto the screen before the slow world generation.
                    this.showWait = true;
                    requestRedraw();
                    this.repaint();
                    this.serviceRepaints();
                    this.menuIndex = 1;
                    this.newGame();
                    this.gameStarted = true;
                    this.showWait = false;
                    this.showMenu = false;
                    this.inGame = true;
                }
                else if (this.menuIndex == 1 && this.gameStarted) {
                    // Continue just returns to the running game.
                    this.menuIndex = 1;
                    this.showMenu = false;
                    this.inGame = true;
                }
                else if (this.menuIndex == 2) {
                    // After a load, the art for the saved layer and level is loaded.
                    this.showWait = true;
                    requestRedraw();
                    this.repaint();
                    this.serviceRepaints();
                    if (this.resumeGame()) {
                        this.menuIndex = 1;
                        this.gameStarted = true;
                        if (this.layer == 0) {
                            this.loadLevelImages(this.level);
                        }
                        else {
                            this.loadBaseImages();
                        }
                        this.showWait = false;
                        this.showMenu = false;
                        this.inGame = true;
                    }
                    else {
                        this.showWait = false;
                        requestRedraw();
                    }
                }
                else if (this.menuIndex == 3 && this.gameStarted) {
                    // Save writes the current state and returns to the game on success.
                    this.showWait = true;
                    requestRedraw();
                    this.repaint();
                    this.serviceRepaints();
                    // A failed save keeps the menu, as a failed load does.
                    try {
                        this.writeSave();
                        this.menuIndex = 1;
                        this.showMenu = false;
                        this.inGame = true;
                    }
                    catch (IOException ex) {}
                    this.showWait = false;
                }
                else if (this.menuIndex == 4) {
                    // openHelp already sets showHelp and loads the text.
                    this.showMenu = false;
                    this.openHelp();
                    this.showHelp = true;
                }
                else if (this.menuIndex == 5) {
                    // The about text uses '~' for line breaks.
                    this.showMenu = false;
                    this.textScroll = 0;
                    this.clearText();
                    this.textBuffer.append("\"Аменхотеп: Книга Мертвых\"~Студия \"Sample Games 2006г.\"~www.studio.example~Автор И.Петров");
                    this.showAbout = true;
                }
                else if (this.menuIndex == 6) {
                    MainMidlet.quit();
                }
            }
            if (n == -1 /*UP*/ || n == KEY_NUM2) {
                // Continue (1) and Save (3) are skipped when no game exists: from 2, up goes to 1
                // and on to 0.
                --this.menuIndex;
                if ((this.menuIndex == 1 || this.menuIndex == 3) && !this.gameStarted) {
                    --this.menuIndex;
                }
                if (this.menuIndex < 0) {
                    this.menuIndex = 6;
                }
            }
            if (n == -2 /*DOWN*/ || n == KEY_NUM8) {
                // Down skips the same items: from 0, down goes to 1 and on to 2.
                ++this.menuIndex;
                if ((this.menuIndex == 1 || this.menuIndex == 3) && !this.gameStarted) {
                    ++this.menuIndex;
                }
                if (this.menuIndex > 6) {
                    this.menuIndex = 0;
                }
            }
        }
        else if (this.showAbout) {
            if (n == -7 /*RIGHT_SOFT*/) {
                this.showMenu = true;
                this.showAbout = false;
            }
            this.scrollText(n, 1);
        }
        else if (this.showSplash) {
            // any key skips the splash screen
            this.frameTime = 0L;
        }
        // Outside the game and the splash one repaint is requested; in-game frames are repainted
        // on every tick.
        if (!this.inGame && !this.showSplash) {
            requestRedraw();
        }
    }

    /**
     * Raises heroLevel by one when experience reaches the next threshold, granting 4 stat points
     * and a spell point and refilling health and mana to the current maxima. One call raises at
     * most one level: 1200 experience at level 1 reaches level 2 now and level 3 only at the next
     * kill.
     */
    private void checkLevelUp() {
        if (this.experience >= this.expTable[this.heroLevel + 1]) {
            ++this.heroLevel;
            this.pendingPoints += 4;
            ++this.spellPoints;
            this.health = this.maxHealth;
            this.mana = this.maxMana;
            this.levelUpFlash = true;
        }
    }

    /**
     * Groups items for equipping: 0 for anything without bit 16, 1 for kinds 0-3 and 13-15, 2 for
     * kinds 4-6, 3 for weapons 7-9, and 4, 5, 6 for kinds 10, 11, 12.
     */
    private int itemCategory(final int item) {
        if ((item & 0x10000) == 0x0) {
            return 0;
        }
        final int kind = item >>> 19 & 0xF;
        if (kind >= 0 && kind <= 3) {
            return 1;
        }
        if (kind >= 4 && kind <= 6) {
            return 2;
        }
        if (kind >= 7 && kind <= 9) {
            return 3;
        }
        if (kind == 10) {
            return 4;
        }
        if (kind == 11) {
            return 5;
        }
        if (kind == 12) {
            return 6;
        }
        if (kind >= 13 && kind <= 15) {
            return 1;
        }
        return 0;
    }

    /**
     * Writes an item's description into textBuffer. The short form is name, value and price in
     * brackets; the full form adds the tier's name suffix and '~'-separated lines with the effect,
     * any set bonus, the price and the purse. The numbers use the same formulas as recalcStats.
     */
    private void describeItem(final int item, final boolean full) {
        final int kind = item >>> 19 & 0xF;
        final int tier = item >>> 24 & 0xF;
        this.clearText();
        switch (kind) {
            case 0: {
                this.textBuffer.append("Кровь Осириса");
                if (full) {
                    this.textBuffer.append("~Восстанавливает жизнь +100");
                }
                break;
            }
            case 1: {
                this.textBuffer.append("Чернила Тота");
                if (full) {
                    this.textBuffer.append("~Восстанавливает ману +50");
                }
                break;
            }
            case 2: {
                this.textBuffer.append("Порошок Исиды");
                if (full) {
                    this.textBuffer.append("~Лечит отравление");
                }
                break;
            }
            case 3: {
                this.textBuffer.append("Слезы Ра");
                if (full) {
                    this.textBuffer.append("~Полное лечение");
                }
                break;
            }
            case 4: {
                this.textBuffer.append("Анкх");
                if (full) {
                    this.textBuffer.append(this.creatureName(tier)).append("~Увеличивает жизнь на");
                }
                // Kind 4 shows row 0 of itemData and kind 5 half of it, as recalcStats adds them.
                this.textBuffer.append(" +").append(this.itemData[0][tier]);
                if (full) {
                    this.appendSetBonus(tier);
                }
                break;
            }
            case 5: {
                this.textBuffer.append("Скарабей");
                if (full) {
                    this.textBuffer.append(this.creatureName(tier)).append("~Увеличивает ману на");
                }
                this.textBuffer.append(" +").append(this.itemData[0][tier] / 2);
                if (full) {
                    this.appendSetBonus(tier);
                }
                break;
            }
            case 6: {
                this.textBuffer.append("Джед");
                if (full) {
                    this.textBuffer.append(this.creatureName(tier)).append("~Защита от яда на");
                }
                this.textBuffer.append(" ").append(this.itemData[1][tier]).append("%");
                if (full) {
                    this.appendSetBonus(tier);
                }
                break;
            }
            case 7:
            case 8:
            case 9: {
                if (kind == 7) {
                    this.textBuffer.append("Меч");
                }
                if (kind == 8) {
                    this.textBuffer.append("Топор");
                }
                if (kind == 9) {
                    this.textBuffer.append("Булава");
                }
                if (full) {
                    this.textBuffer.append(this.creatureName(tier)).append("~Удар");
                }
                // Weapon range: low tier + 2 + (7 - kind), high (tier + 1) × 2 + (kind - 7); at
                // tier 3 kind 7 gives 5-8, kind 8 4-9 and kind 9 3-10.
                this.textBuffer.append(" ").append(tier + 2 + (7 - kind)).append("-").append((tier + 1) * 2 + (kind - 7));
                if (full) {
                    this.appendSetBonus(tier);
                }
                break;
            }
            case 10:
            case 11:
            case 12: {
                if (kind == 10) {
                    this.textBuffer.append("Оплечье");
                }
                if (kind == 11) {
                    this.textBuffer.append("Браслеты");
                }
                if (kind == 12) {
                    this.textBuffer.append("Пояс");
                }
                if (full) {
                    this.textBuffer.append(this.creatureName(tier)).append("~Защита");
                }
                // Armour is tier + 13 - kind, so at tier 0 kind 10 gives +3, kind 11 +2 and kind
                // 12 +1, matching recalcStats' tier + 7 - category.
                this.textBuffer.append(" +").append(tier + 13 - kind);
                if (full) {
                    this.appendSetBonus(tier);
                }
                break;
            }
            case 13: {
                this.textBuffer.append("Кольцо");
                if (tier == 1 || tier == 2 || tier == 3 || tier == 5) {
                    if (full) {
                        this.textBuffer.append(this.creatureName(tier)).append("~Удар");
                    }
                    this.textBuffer.append(" +" + tier);
                }
                if (tier == 4) {
                    if (full) {
                        this.textBuffer.append(this.creatureName(tier)).append("~Защита");
                    }
                    this.textBuffer.append(" +2");
                }
                if (tier == 6) {
                    if (full) {
                        this.textBuffer.append(this.creatureName(tier)).append("~Защита");
                    }
                    this.textBuffer.append(" +6");
                }
                if (tier == 7) {
                    if (full) {
                        this.textBuffer.append(this.creatureName(tier)).append("~Удар");
                    }
                    this.textBuffer.append(" +10");
                }
                if (tier == 8) {
                    if (full) {
                        this.textBuffer.append(this.creatureName(tier)).append("~Жизнь +20%");
                    }
                    else {
                        this.textBuffer.append(" Жз+20%");
                    }
                }
                if (tier == 9) {
                    if (full) {
                        this.textBuffer.append(this.creatureName(tier)).append("~Мана +20%");
                    }
                    else {
                        this.textBuffer.append(" Мн+20%");
                    }
                }
                if (tier == 10) {
                    if (full) {
                        this.textBuffer.append(this.creatureName(tier)).append("~Регенерация жизни");
                    }
                    else {
                        this.textBuffer.append(" Рег. Жз");
                    }
                }
                if (tier == 11) {
                    if (full) {
                        this.textBuffer.append(this.creatureName(tier)).append("~Регенерация маны");
                        break;
                    }
                    this.textBuffer.append(" Рег. Мн");
                }
                break;
            }
            case 14: {
                this.textBuffer.append("Свиток");
                if (full) {
                    this.textBuffer.append("~Усиление любого заклинания на 1");
                }
                break;
            }
            default:
                break;
        }
        if (full) {
            this.textBuffer.append("~Цена= ").append(this.itemPrice(item));
            this.textBuffer.append("~В кошельке= ").append(this.gold);
        }
        else {
            this.textBuffer.append(" (").append(this.itemPrice(item)).append(")");
        }
    }

    private void appendSetBonus(final int tier) {
        if (tier >= 8 && tier <= 11) {
            this.textBuffer.append("~В наборе: ");
            if (tier == 8) {
                this.textBuffer.append("Все характеристики +3");
            }
            if (tier == 9) {
                this.textBuffer.append("Все заклинания +3");
            }
            if (tier == 10) {
                this.textBuffer.append("Полная защита от яда");
            }
            if (tier == 11) {
                this.textBuffer.append("Бесконечная мана");
            }
        }
    }

    private int itemPrice(final int item) {
        final int kind = item >>> 19 & 0xF;
        final int tier = item >>> 24 & 0xF;
        final int[][] prices = { { 20, 40, 60, 80, 250, 350, 300, 100, 110, 120, 230, 200, 150, 500, 2100, 20, 0 }, { 0, 0, 0, 0, 70, 78, 66, 60, 47, 53, 57, 62, 52, 85, 0, 10, 0 } };
        int price = prices[0][kind];
        for (int i = 1; i <= tier; ++i) {
            price += prices[1][kind] * i;
        }
        if (kind == 15) {
            price += price / 4 - this.randomBelow(price / 2);
        }
        if (this.buying) {
            return price;
        }
        return price / 4;
    }

    private String creatureName(final int tier) {
        switch (tier) {
            case 0: {
                return " Птаха";
            }
            case 1: {
                return " Гора";
            }
            case 2: {
                return " Бастет";
            }
            case 3: {
                return " Мина";
            }
            case 4: {
                return " Исиды";
            }
            case 5: {
                return " Осириса";
            }
            case 6: {
                return " Анубиса";
            }
            case 7: {
                return " Тота";
            }
            case 8: {
                return " Нут";
            }
            case 9: {
                return " Геба";
            }
            case 10: {
                return " Сета";
            }
            case 11: {
                return " Ра";
            }
            default: {
                return "";
            }
        }
    }

    private void updateProjectiles() {
        for (int i = 0; i < 4; ++i) {
            if (this.projectiles[i][5] >= 0) {
                --this.projectiles[i][5];
                if (this.projectiles[i][5] > 0) {
                    this.projectiles[i][1] += this.projectiles[i][3];
                    if (this.projectiles[i][1] < 1 || this.projectiles[i][1] >= 160) {
                        this.projectiles[i][5] = 0;
                    }
                    this.projectiles[i][2] += this.projectiles[i][4];
                    if (this.projectiles[i][2] < 1 || this.projectiles[i][2] >= 160) {
                        this.projectiles[i][5] = 0;
                    }
                }
            }
            if (this.getCell(this.projectiles[i][1] >> 2, this.projectiles[i][2] >> 2, this.layer) == 2) {
                this.projectiles[i][1] -= this.projectiles[i][3];
                this.projectiles[i][2] -= this.projectiles[i][4];
                this.projectiles[i][5] = 0;
            }
        }
    }

    int sign(final int n) {
        if (n < 0) {
            return -1;
        }
        if (n > 0) {
            return 1;
        }
        return 0;
    }

    private void updateMonsters() {
        if (this.layer == 1) {
            if ((this.frameCounter & 7) == 0x0) {
                this.monsters[0][1] |= 0x10000;
            }
            else {
                this.monsters[0][1] &= ~0x10000;
            }
        }
        else {
            for (int i = 0; i < this.monsterCount; ++i) {
                if (this.randomByte() >= 38) {
                    final int monster = this.monsters[i][0];
                    if ((monster & 0x100000) != 0x0) {
                        final int elite = ((monster & 0x800000) == 0x0) ? 0 : 1;
                        final int type = (elite == 0) ? this.enemyTypeNormal : this.enemyTypeElite;
                        final int oldState = monster >> 16 & 0xFF;
                        int x = monster & 0xFF;
                        int y = monster >> 8 & 0xFF;
                        int state = oldState & 0xDF;
                        int dx = x - this.playerX;
                        int dy = y - this.playerY;
                        final int absX = Math.abs(dx);
                        final int absY = Math.abs(dy);
                        byte moves = 0;
                        if (((absX < 9 && absX > 5 && absY == 0) || (absY < 9 && absY > 5 && absX == 0)) && this.randomByte() < 13) {
                            boolean free = true;
                            for (int k = 1; k < 4; ++k) {
                                if (this.projectiles[k][5] > -1 && this.projectiles[k][6] == i) {
                                    free = false;
                                }
                            }
                            if (free) {
                                for (int k = 1; k < 4; ++k) {
                                    if (this.projectiles[k][5] < 0) {
                                        this.projectiles[k][0] = -1;
                                        if (type == 1) {
                                            this.projectiles[k][0] = 0;
                                        }
                                        else if (type == 3) {
                                            this.projectiles[k][0] = 1;
                                        }
                                        else if (type == 5) {
                                            this.projectiles[k][0] = 2;
                                        }
                                        else if (type == 7 && elite != 0) {
                                            this.projectiles[k][0] = 3;
                                        }
                                        else if (type == 8 && elite != 0) {
                                            this.projectiles[k][0] = 4;
                                        }
                                        if (this.projectiles[k][0] >= 0) {
                                            this.projectiles[k][1] = x;
                                            this.projectiles[k][2] = y;
                                            this.projectiles[k][3] = -this.sign(dx);
                                            this.projectiles[k][4] = -this.sign(dy);
                                            this.projectiles[k][5] = 10;
                                            this.projectiles[k][6] = i;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        else if (absX < 16 && absY < 16) {
                            // at most one retry with a random direction when the monster is stuck
                            byte previous;
                            do {
                                if (dx < 0) {
                                    if (this.canStep(x + 1, y, i)) {
                                        state = state & 0xF9 | 0x4;
                                        ++x;
                                        ++moves;
                                    }
                                }
                                else if (dx > 0 && this.canStep(x - 1, y, i)) {
                                    state &= 0xF9;
                                    --x;
                                    ++moves;
                                }
                                if (dy < 0) {
                                    if (this.canStep(x, y + 1, i)) {
                                        state = state & 0xF9 | 0x2;
                                        ++y;
                                        ++moves;
                                    }
                                }
                                else if (dy > 0 && this.canStep(x, y - 1, i)) {
                                    state = state & 0xF9 | 0x6;
                                    --y;
                                    ++moves;
                                }
                                if (moves == 0) {
                                    final int roll = this.randomBelow(10);
                                    if (roll == 1) {
                                        dx = 1;
                                    }
                                    if (roll == 2) {
                                        dx = -1;
                                    }
                                    if (roll == 3) {
                                        dy = 1;
                                    }
                                    if (roll == 4) {
                                        dy = -1;
                                    }
                                    if (dx == 0 && dy == 0) {
                                        ++moves;
                                    }
                                }
                                previous = moves;
                                ++moves;
                            } while (previous == 0);
                            int animState = state ^ 0x1;
                            if ((absX < 5 && absY < 5)
                                    || (Math.abs(x - this.projectiles[0][1]) < 3 && Math.abs(y - this.projectiles[0][2]) < 3 && this.projectiles[0][5] >= 0)
                                    || (this.projectiles[0][5] >= 0 && this.projectiles[0][0] >= 5)) {
                                animState |= 0x20;
                            }
                            int newState;
                            if ((absX <= 1 && absY == 0) || (absY <= 1 && absX == 0)) {
                                newState = animState ^ 0x8;
                                if ((newState & 0x8) != 0x0) {
                                    this.changeHealth(-this.rollEnemyDamage(newState & 0x80));
                                    final int toPlayerX = x - this.playerX;
                                    final int toPlayerY = y - this.playerY;
                                    if (toPlayerX == -1 && toPlayerY == 0) {
                                        newState = newState & 0xF9 | 0x4;
                                    }
                                    else if (toPlayerX == 1 && toPlayerY == 0) {
                                        newState &= 0xF9;
                                    }
                                    else if (toPlayerY == -1 && toPlayerX == 0) {
                                        newState = newState & 0xF9 | 0x2;
                                    }
                                    else if (toPlayerY == 1 && toPlayerX == 0) {
                                        newState = newState & 0xF9 | 0x6;
                                    }
                                    else {
                                        newState &= 0xF7;
                                    }
                                }
                            }
                            else {
                                newState = animState & 0xF7;
                            }
                            this.monsters[i][0] = monster & ~0xFFFFFF | newState << 16 | (y & 0xFF) << 8 | x & 0xFF;
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks floor, the player's square, living monsters and solid objects in that order. It
     * leaves monsterBlocked, itemBlocked and blockingItemIndex set for movePlayer. ignoreIndex
     * lets a monster skip itself.
     */
    private boolean canStep(int x, int y, final int ignoreIndex) {
        this.itemBlocked = false;
        this.monsterBlocked = false;
        if (this.getCell(x >> 2, y >> 2, this.layer) != 1) {
            return false;
        }
        if (x == this.playerX && y == this.playerY) {
            return false;
        }
        final int monsterKey = x | y << 8 | 0x100000;
        for (int i = 0; i < this.monsterCount; ++i) {
            if ((this.monsters[i][this.layer] & 0x10FFFF) == monsterKey && i != ignoreIndex) {
                this.monsterBlocked = true;
                return false;
            }
        }
        final int objectKey = x | y << 8 | 0x10000;
        for (int j = 0; j < this.mapObjects.length; ++j) {
            if ((this.mapObjects[j][this.layer] & 0x1FFFF) == objectKey) {
                this.itemBlocked = true;
                this.blockingItemIndex = j;
                return false;
            }
        }
        return true;
    }

    private void movePlayer(final int dx, final int dy, final int mode) {
        final boolean canStep = this.canStep(this.playerX + dx, this.playerY + dy, -1);
        if (this.itemBlocked) {
            final int kind = this.mapObjects[this.blockingItemIndex][this.layer] >> 19 & 0x1F;
            if (kind == 16) {
                this.mapObjects[this.blockingItemIndex][this.layer] ^= 0x80000;
                if (this.layer == 0) {
                    ++this.leverCount;
                    if (this.leverCount >= 3) {
                        if (this.level == 15) {
                            this.setCell(this.exitX, this.exitY, 0, 1);
                            this.mapObjects[this.mapObjects.length - 1][0] = 0x910000 | (this.exitY << 10 | 0x200) | (this.exitX << 2 | 2);
                        }
                        else {
                            this.setCell(this.exitX, this.exitY, 0, 3);
                        }
                    }
                }
                else {
                    ++this.upperLeverCount;
                    if (this.upperLeverCount >= 3) {
                        this.setCell(20, 23, 1, 3);
                    }
                }
            }
            else if (kind != 17) {
                if (kind == 15) {
                    this.gold += this.itemPrice(this.mapObjects[this.blockingItemIndex][this.layer]);
                    this.mapObjects[this.blockingItemIndex][this.layer] = 0;
                }
                else if (kind == 18) {
                    this.textScroll = 0;
                    this.clearText();
                    this.textBuffer.append("Силы зла побеждены! Книга Мертвых найдена! Открой ее и прочти, что это только начало...");
                    this.inGame = false;
                    this.showWin = true;
                    this.menuIndex = 0;
                    requestRedraw();
                }
                else {
                    for (int i = 0; i < this.inventory.length; ++i) {
                        if (this.inventory[i][0] == 0) {
                            this.inventory[i][0] = (this.mapObjects[this.blockingItemIndex][this.layer] & ~0xFFFF);
                            this.mapObjects[this.blockingItemIndex][this.layer] = 0;
                        }
                    }
                }
            }
        }
        if (this.getCell(this.playerX + dx >> 2, this.playerY + dy >> 2, this.layer) == 3) {
            if (this.playerX + dx >> 2 == this.exitX && this.playerY + dy >> 2 == this.exitY) {
                if (this.level + 1 < 16) {
                    this.moveDx = 0;
                    this.moveDy = 0;
                    this.showWait = true;
                    this.repaint();
                    this.serviceRepaints();
                    ++this.level;
                    this.setupLevel(this.level);
                    this.loadLevelImages(this.level);
                    this.playerX = this.layer0X;
                    this.playerY = this.layer0Y;
                    this.showWait = false;
                }
            }
            else {
                this.showWait = true;
                this.repaint();
                this.serviceRepaints();
                this.layer ^= 0x1;
                this.moveDx = 0;
                this.moveDy = 0;
                if (this.layer == 1) {
                    this.loadBaseImages();
                    this.layer0X = this.playerX;
                    this.layer0Y = this.playerY;
                    this.playerX = this.layer1X;
                    this.playerY = this.layer1Y;
                }
                else {
                    this.loadLevelImages(this.level);
                    this.layer1X = this.playerX;
                    this.layer1Y = this.playerY;
                    this.playerX = this.layer0X;
                    this.playerY = this.layer0Y;
                }
                this.showWait = false;
            }
        }
        else if (this.monsterBlocked && this.layer == 1) {
            // bumping into the trader opens the shop
            this.inGame = false;
            int offers = 0;
            for (int j = 0; j < this.inventory.length; ++j) {
                if ((this.inventory[j][1] & 0xFF0000) == 0x10000) {
                    ++offers;
                }
            }
            for (int k = 0; k < this.inventory.length && offers < 4; ++k) {
                if (this.inventory[k][1] == 0) {
                    this.inventory[k][1] = 65536;
                    ++offers;
                }
            }
            this.compactInventory();
            this.showInventory = true;
            this.shopMode = true;
            this.buying = true;
            this.flashTimer = 6;
        }
        else if ((mode == 0 && !this.monsterBlocked) || this.paused) {
            if (!canStep && !this.paused) {
                if (!canStep && !this.itemBlocked) {
                    this.attackMode = 0;
                    this.attackPhase = 0;
                    this.animFrame = 0;
                    this.moveDy = 0;
                    this.moveDx = 0;
                }
            }
            else {
                this.playerX += dx;
                this.playerY += dy;
            }
        }
        else {
            if (this.layer == 0) {
                this.attackMode = 1;
            }
            ++this.attackPhase;
            if (this.attackPhase > 2) {
                this.attackPhase = 0;
            }
        }
        this.turnReady = true;
        if (this.releasePending) {
            this.attackMode = 0;
            this.attackPhase = 0;
            this.animFrame = 0;
            this.moveDy = 0;
            this.moveDx = 0;
        }
    }

    /**
     * Death at zero health or below.
     */
    private void changeHealth(final int delta) {
        this.health += delta;
        if (this.health <= 0) {
            this.health = 0;
            this.inGame = false;
            this.showLost = true;
            this.menuIndex = 0;
            requestRedraw();
        }
        if (this.health > this.maxHealth) {
            this.health = this.maxHealth;
        }
    }

    private void setupLevel(final int levelNumber) {
        this.random.setSeed(this.seed + levelNumber);
        this.generateLayout();
        this.leverCount = 0;
        this.random.setSeed(System.currentTimeMillis());
        for (int i = 0; i < 10 + this.randomBelow(20); ++i) {
            int drop;
            do {
                drop = this.rollItemDrop();
            } while ((drop & 0x1F) >= 15);
            this.inventory[i][1] = (0x10000 | drop << 19);
        }
        this.layer0X = 10;
        this.layer0Y = 6;
        this.resetProjectiles();
        System.gc();
    }

    private void loadBaseImages() {
        this.clearText();
        this.floorTile = null;
        this.blockImage = null;
        this.enemyImage = null;
        System.gc();
        try {
            this.floorTile = Image.createImage("/prm/fl4.png");
            this.blockImage = Image.createImage("/prm/i01.png");
            this.enemyImage = Image.createImage("/prm/sl.png");
            this.enemyBaseNormal = this.enemyBaseTable[9];
        }
        catch (IOException ex) {}
    }

    private void loadLevelImages(final int levelNumber) {
        this.clearText();
        this.overlayTile = null;
        this.floorTile = null;
        this.blockImage = null;
        this.enemyImage = null;
        this.enemyImageElite = null;
        System.gc();
        try {
            // Level bits choose the art: bits 2-3 the overlay, 1-2 the block, 0-1 the floor.
            // For example, level 6 uses ufl2, i04, fl3.
            this.overlayTile = Image.createImage("/prm/ufl" + (((levelNumber & 0xC) >> 2) + 1) + ".png");
            this.blockImage = Image.createImage("/prm/i0" + (((levelNumber & 0x6) >> 1) + 1) + ".png");
            this.floorTile = Image.createImage("/prm/fl" + ((levelNumber & 0x3) + 1) + ".png");
            System.gc();
            if (this.level > 13) {
                final int type = levelNumber - 7;
                this.enemyImage = Image.createImage("/prm/e0" + (type + 1) + ".png");
                this.enemyBaseNormal = this.enemyBaseTable[type];
                this.enemyBaseElite = this.enemyBaseTable[type];
                this.enemyTypeNormal = type;
                this.enemyTypeElite = type;
            }
            else {
                final int type = (levelNumber & 0xE) >> 1;
                this.enemyImage = Image.createImage("/prm/e0" + (type + 1) + ".png");
                this.enemyImageElite = Image.createImage("/prm/e0" + (type + 2) + ".png");
                this.enemyBaseNormal = this.enemyBaseTable[type];
                this.enemyBaseElite = this.enemyBaseTable[type + 1];
                this.enemyTypeNormal = type;
                this.enemyTypeElite = type + 1;
            }
        }
        catch (IOException ex) {}
    }

    private void setupStartingWorld() {
        for (int i = 0; i <= 40; ++i) {
            for (int j = 0; j <= 40; ++j) {
                if (i > 10 && i < 30 && j > 10 && j < 30) {
                    if (i == 11 || i == 29 || j == 11 || j == 29) {
                        this.setCell(i, j, 1, 2);
                    }
                    else if ((i == 17 || i == 23) && (j & 0x1) == 0x1) {
                        this.setCell(i, j, 1, 2);
                    }
                    else {
                        this.setCell(i, j, 1, 1);
                    }
                }
                else {
                    this.setCell(i, j, 1, 0);
                }
            }
        }
        this.upperLeverCount = 0;
        this.mapObjects[0][1] = 8477274;
        this.mapObjects[1][1] = 8478298;
        this.mapObjects[2][1] = 8479322;
        this.mapObjects[3][1] = 7951954;
        this.monsters[0][1] = -15708586;
        this.inventory[0][0] = 65536;
        this.inventory[1][0] = 589824;
        this.inventory[2][0] = 4784128;
    }

    private void recalcStats() {
        final byte[] setCounts = { 0, 0, 0, 0 };
        this.setBonus = 0;
        this.spellBonus = 0;
        this.poisonImmune = false;
        this.freeCasting = false;
        this.poisonResist = 0;
        for (int i = 0; i < this.inventory.length; ++i) {
            final int item = this.inventory[i][0];
            if ((item & 0x1) != 0x0) {
                final int tier = item >>> 24;
                final int itemCategory = this.itemCategory(item);
                if (tier >= 8 && tier <= 11 && itemCategory >= 2 && itemCategory <= 6) {
                    ++setCounts[tier & 0x3];
                }
            }
        }
        if (setCounts[0] >= 5) {
            this.setBonus = 3;
        }
        if (setCounts[1] >= 5) {
            this.spellBonus = 3;
        }
        if (setCounts[2] >= 5) {
            this.poisonImmune = true;
        }
        if (setCounts[3] >= 5) {
            this.freeCasting = true;
        }
        this.maxHealth = (this.stamina + this.setBonus) * 25;
        this.maxMana = (this.intellect + this.setBonus) * 10;
        this.armor = (this.agility + this.setBonus) * 1;
        this.damageReduction = 0;
        this.regenMana = false;
        this.regenHealth = false;
        this.damageMin = 0 + (this.strength + this.setBonus);
        this.damageMax = 1 + (this.strength + this.setBonus) * 2;
        for (int j = 0; j < this.inventory.length; ++j) {
            final int item = this.inventory[j][0];
            if ((item & 0x1) != 0x0) {
                final int kind = item >>> 19 & 0xF;
                final int tier = item >>> 24;
                final int itemCategory = this.itemCategory(item);
                if (itemCategory == 3) {
                    this.damageMin += tier + 2 + (7 - kind);
                    this.damageMax += (1 + tier) * 2 + (kind - 7);
                }
                else if (itemCategory == 4 || itemCategory == 5 || itemCategory == 6) {
                    this.armor += tier + (7 - itemCategory);
                }
                else if (itemCategory == 2) {
                    if (kind == 4) {
                        this.maxHealth += this.itemData[0][tier];
                    }
                    else if (kind == 5) {
                        this.maxMana += this.itemData[0][tier] / 2;
                    }
                    else if (kind == 6) {
                        this.poisonResist += this.itemData[1][tier];
                    }
                }
                else if (kind == 13) {
                    if (tier <= 3) {
                        this.damageMin += tier;
                        this.damageMax += tier;
                    }
                    else if (tier == 4) {
                        this.armor += 2;
                    }
                    else if (tier == 5) {
                        this.damageMin += 5;
                        this.damageMax += 5;
                    }
                    else if (tier == 6) {
                        this.armor += 6;
                    }
                    else if (tier == 7) {
                        this.damageMin += 10;
                        this.damageMax += 10;
                    }
                    else if (tier == 8) {
                        this.maxHealth = this.maxHealth * 120 / 100;
                    }
                    else if (tier == 9) {
                        this.maxMana = this.maxMana * 120 / 100;
                    }
                    else if (tier == 10) {
                        this.regenHealth = true;
                    }
                    else if (tier == 11) {
                        this.regenMana = true;
                    }
                }
            }
        }
        if (this.health > this.maxHealth) {
            this.health = this.maxHealth;
        }
        if (this.mana > this.maxMana) {
            this.mana = this.maxMana;
        }
    }

    private void newGame() {
        System.gc();
        this.seed = System.currentTimeMillis();
        this.layer = 1;
        for (int i = 0; i < this.mapObjects.length; ++i) {
            this.mapObjects[i][0] = 0;
            this.mapObjects[i][1] = 0;
        }
        for (int j = 0; j < this.inventory.length; ++j) {
            this.inventory[j][0] = 0;
            this.inventory[j][1] = 0;
        }
        this.level = 1;
        this.setupLevel(this.level);
        this.setupStartingWorld();
        this.loadBaseImages();
        this.projectiles[0][0] = 0;
        this.buying = false;
        this.poisonTimer = 0;
        this.pendingPoints = 0;
        this.spellPoints = 0;
        this.gold = 100;
        this.heroLevel = 1;
        this.strength = 1;
        this.stamina = 1;
        this.agility = 1;
        this.intellect = 1;
        this.experience = 0;
        this.adjustForLevel(this.level);
        this.playerX = 80;
        this.playerY = 80;
        this.recalcStats();
        this.levelUpFlash = false;
        this.health = this.maxHealth;
        this.mana = this.maxMana;
    }

    private void adjustForLevel(final int levelNumber) {
    }

    private int rollEnemyDamage(final int eliteFlag) {
        final int type = (eliteFlag == 0) ? this.enemyTypeNormal : this.enemyTypeElite;
        if (!this.poisonImmune && this.randomByte() < 23 && (type == 0 || type == 2 || type == 4 || type == 6 || type >= 7 && eliteFlag == 0)) {
            if (this.randomBelow(100) > this.poisonResist) {
                this.poisonTimer = this.monsterStats[5][type];
            }
            return 0;
        }
        int damage = 0;
        if (this.randomByte() < this.level * 13) {
            int extra = this.randomBelow(this.monsterStats[2][type] - this.monsterStats[1][type]) - this.armor;
            if (extra < 0) {
                extra = 0;
            }
            damage = this.monsterStats[1][type] + extra;
        }
        return damage;
    }

    private int rollPlayerDamage() {
        int damage = 0;
        if (this.randomBelow(100) <= 1 + this.agility + this.setBonus) {
            return this.damageMax * 3;
        }
        if (this.randomBelow(100) <= 50 + (this.agility + this.setBonus) * 5) {
            damage = this.damageMin + this.randomBelow(this.damageMax - this.damageMin);
        }
        return damage;
    }

    private int rollSpellDamage(final int spell) {
        int extra = this.randomBelow(this.spellTable[3][spell] + 2 * (this.spellTable[0][spell] + this.spellBonus) - (this.spellTable[2][spell] + (this.spellTable[0][spell] + this.spellBonus) - 1));
        if (extra < 0) {
            extra = 0;
        }
        return this.spellTable[2][spell] + (this.spellTable[0][spell] + this.spellBonus) - 1 + extra;
    }

    private int rollProjectileDamage(final int eliteFlag) {
        final int type = ((eliteFlag == 0) ? 0 : 1) + ((this.level & 0xE) >> 1);
        final int damage = this.monsterStats[1][type] + this.randomBelow(this.monsterStats[2][type] - this.monsterStats[1][type]);
        int reduced = damage - damage * this.damageReduction / 100;
        if (reduced < 0) {
            reduced = 0;
        }
        return reduced;
    }

    private int rollItemDrop() {
        final int roll = this.randomByte();
        int kindLimit = this.dropWeights[0][0];
        int kind = 0;
        while (kind < 16 && roll > kindLimit) {
            kindLimit += this.dropWeights[0][kind + 1];
            ++kind;
        }
        int range = 500 + this.level * 50;
        if (range > 1000) {
            range = 1000;
        }
        final int tierRoll = this.randomBelow(range);
        int tierLimit = this.dropWeights[1][0];
        int tier = 0;
        while (tier < 12 && tierRoll > tierLimit) {
            tierLimit += this.dropWeights[1][tier + 1];
            ++tier;
        }
        if (kind == 0 || kind == 1 || kind == 2 || kind == 14) {
            tier = 0;
        }
        return kind | tier << 5;
    }

    // two bits per cell, four cells per byte
    private int getCell(final int x, final int y, final int layerIndex) {
        return this.tileGrid[x >> 2][y][layerIndex] >>> (x & 0x3) * 2 & 0x3;
    }

    private void setCell(final int x, final int y, final int layerIndex, final int value) {
        this.tileGrid[x >> 2][y][layerIndex] = (byte) (this.tileGrid[x >> 2][y][layerIndex] & (0xFFFFFFFF ^ 0x3 << (x & 0x3) * 2) | (value & 0x3) << (x & 0x3) * 2);
    }

    private void generateLayout() {
        int portalX = 0;
        int portalY = 0;
        for (int i = 0; i <= 40; ++i) {
            for (int j = 0; j <= 40; ++j) {
                this.setCell(i, j, 0, 0);
            }
        }
        int walkX = 1 + this.randomBelow(19);
        int walkY = 1 + this.randomBelow(19);
        long remaining = 361L;
        while (remaining > 0L) {
            int dx = 0;
            int dy = 0;
            if ((this.random.nextInt() & 0x1) == 0x1) {
                dx = (this.random.nextInt() & 0x1) * 2 - 1;
            }
            else {
                dy = (this.random.nextInt() & 0x1) * 2 - 1;
            }
            if (this.canCarve(walkX, walkY, dx, dy)) {
                this.setCell(walkX * 2 + dx, walkY * 2 + dy, 0, 1);
                walkX += dx;
                walkY += dy;
                this.setCell(walkX * 2, walkY * 2, 0, 1);
                remaining -= 1L;
            }
            if (this.countWallNeighbors(walkX, walkY, 2) == 0) {
                int jumpX = 0;
                int jumpY = 0;
                if ((this.random.nextInt() & 0x1) == 0x0) {
                    jumpX = (this.random.nextInt() & 0x1) * 2 - 1;
                }
                else {
                    jumpY = (this.random.nextInt() & 0x1) * 2 - 1;
                }
                if (this.canDigWall(walkX, walkY, jumpX, jumpY)) {
                    walkX += jumpX;
                    walkY += jumpY;
                }
            }
        }
        // extend some dead ends into corridors
        for (int x = 3; x < 38; x += 2) {
            for (int y = 3; y < 38; y += 2) {
                int walls = 0;
                int stepY = 0;
                int stepX = 0;
                if (this.getCell(x, y, 0) == 0) {
                    if (this.getCell(x + 1, y, 0) != 0) {
                        ++walls;
                    }
                    else {
                        stepX = 1;
                        stepY = 0;
                    }
                    if (this.getCell(x - 1, y, 0) != 0) {
                        ++walls;
                    }
                    else {
                        stepX = -1;
                        stepY = 0;
                    }
                    if (this.getCell(x, y + 1, 0) != 0) {
                        ++walls;
                    }
                    else {
                        stepX = 0;
                        stepY = 1;
                    }
                    if (this.getCell(x, y - 1, 0) != 0) {
                        ++walls;
                    }
                    else {
                        stepX = 0;
                        stepY = -1;
                    }
                    if (walls == 3 && this.randomByte() > 51) {
                        int digX = x;
                        int digY = y;
                        this.setCell(digX, digY, 0, 1);
                        int blocked;
                        do {
                            blocked = 0;
                            digX += stepX;
                            digY += stepY;
                            if (stepX == 0) {
                                if (this.getCell(digX + 1, digY, 0) == 0) {
                                    ++blocked;
                                }
                                if (this.getCell(digX - 1, digY, 0) == 0) {
                                    ++blocked;
                                }
                            }
                            else if (stepY == 0) {
                                if (this.getCell(digX, digY + 1, 0) == 0) {
                                    ++blocked;
                                }
                                if (this.getCell(digX, digY - 1, 0) == 0) {
                                    ++blocked;
                                }
                            }
                            if (blocked == 0) {
                                this.setCell(digX, digY, 0, 1);
                            }
                        } while (blocked == 0);
                    }
                }
            }
        }
        int pillars = 0;
        for (int x = 2; x < 39; ++x) {
            for (int y = 2; y < 39; ++y) {
                int nonFloor = 0;
                for (int k = -1; k <= 1; ++k) {
                    for (int l = -1; l <= 1; ++l) {
                        if (this.getCell(x + k, y + l, 0) != 1) {
                            ++nonFloor;
                        }
                    }
                }
                if (nonFloor == 0 && this.randomByte() > 26) {
                    this.setCell(x, y, 0, 2);
                    ++pillars;
                }
            }
        }
        final int half = pillars / 2;
        int seen = 0;
        search:
        for (int x = 2; x < 39; ++x) {
            for (int y = 2; y < 39; ++y) {
                if (this.getCell(x, y, 0) == 2 && ++seen >= half) {
                    portalX = x;
                    portalY = y;
                    this.setCell(x, y, 0, 0);
                    break search;
                }
            }
        }
        int objects = 0;
        place:
        for (int cellX = 1; cellX < 20; ++cellX) {
            for (int cellY = 1; cellY < 20; ++cellY) {
                final int x = cellX << 1;
                final int y = cellY << 1;
                if (this.isCarveSpot(cellX, cellY) && this.randomByte() < 115) {
                    this.setCell(x, y, 0, 3);
                    if (objects != 5 && objects != 10 && objects != 15) {
                        this.mapObjects[objects][0] = (0x10000 | this.rollItemDrop() << 19 | (y << 10 | 0x200) | (x << 2 | 2));
                    }
                    else {
                        this.mapObjects[objects][0] = (0x810000 | (y << 10 | 0x200) | (x << 2 | 2));
                    }
                    ++objects;
                }
                if (objects >= 50) {
                    break place;
                }
            }
        }
        for (int k = objects; k < 50; ++k) {
            int x;
            int y;
            do {
                x = this.randomBelow(40);
                y = this.randomBelow(40);
            } while (this.getCell(x, y, 0) != 1);
            this.setCell(x, y, 0, 3);
            if (objects != 5 && objects != 10 && objects != 15) {
                this.mapObjects[objects][0] = (0x10000 | this.rollItemDrop() << 19 | (y << 10 | 0x200) | (x << 2 | 2));
            }
            else {
                this.mapObjects[objects][0] = (0x810000 | (y << 10 | 0x200) | (x << 2 | 2));
            }
            ++objects;
        }
        int count = 0;
        for (int k = 1; k < 75; ++k) {
            int x;
            int y;
            do {
                x = this.randomBelow(40);
                y = this.randomBelow(40);
            } while (this.getCell(x, y, 0) != 1);
            this.setCell(x, y, 0, 3);
            if (k < 50) {
                this.monsters[count][0] = (0x100000 | (this.random.nextInt() & 0x7) << 16 | y << 10 | x << 2 | this.monsterStats[0][(this.level & 0xE) >> 1] << 24);
            }
            else {
                this.monsters[count][0] = (0x900000 | (this.random.nextInt() & 0x7) << 16 | y << 10 | x << 2 | this.monsterStats[0][((this.level & 0xE) >> 1) + 1] << 24);
            }
            ++count;
        }
        for (int x = 0; x <= 40; ++x) {
            for (int y = 0; y <= 40; ++y) {
                if (this.getCell(x, y, 0) == 3) {
                    this.setCell(x, y, 0, 1);
                }
            }
        }
        this.monsterCount = count;
        this.killExpNormal = this.monsterStats[3][(this.level & 0xE) >> 1];
        this.killExpElite = this.monsterStats[3][((this.level & 0xE) >> 1) + 1];
        this.spawnX = 2;
        this.spawnY = 1;
        this.setCell(this.spawnX, this.spawnY, 0, (this.level == 0) ? 3 : 1);
        this.setCell(this.spawnX, this.spawnY + 1, 0, 1);
        this.exitX = 38;
        this.exitY = 39;
        this.setCell(this.exitX, this.exitY, 0, 1);
        this.setCell(this.exitX, this.exitY - 1, 0, 1);
        if (portalX != 0 && portalY != 0) {
            this.setCell(portalX, portalY, 0, 3);
        }
        System.gc();
    }

    private boolean canCarve(final int x, final int y, final int dx, final int dy) {
        boolean b = true;
        if ((x + dx) * 2 < 1 || (x + dx) * 2 > 39) {
            b = false;
        }
        if ((y + dy) * 2 < 1 || (y + dy) * 2 > 39) {
            b = false;
        }
        if (this.getCell((x + dx) * 2, (y + dy) * 2, 0) != 0) {
            b = false;
        }
        return b;
    }

    private int countWallNeighbors(final int x, final int y, final int distance) {
        int count = 0;
        if (x == 0 || y == 0) {
            return 0;
        }
        final int cellX = x * 2;
        final int cellY = y * 2;
        if (this.getCell(cellX - distance, cellY, 0) == 0 && cellX - distance > 1 && cellX - distance < 39) {
            ++count;
        }
        if (this.getCell(cellX + distance, cellY, 0) == 0 && cellX + distance > 1 && cellX + distance < 39) {
            ++count;
        }
        if (this.getCell(cellX, cellY - distance, 0) == 0 && cellY - distance > 1 && cellY - distance < 39) {
            ++count;
        }
        if (this.getCell(cellX, cellY + distance, 0) == 0 && cellY + distance > 1 && cellY + distance < 39) {
            ++count;
        }
        return count;
    }

    private boolean canDigWall(final int x, final int y, final int dx, final int dy) {
        boolean b = true;
        if ((x + dx) * 2 < 1 || (x + dx) * 2 > 39) {
            b = false;
        }
        if ((y + dy) * 2 < 1 || (y + dy) * 2 > 39) {
            b = false;
        }
        if (this.getCell((x + dx) * 2, (y + dy) * 2, 0) == 0) {
            b = false;
        }
        return b;
    }

    private boolean isCarveSpot(final int x, final int y) {
        boolean b = true;
        if (this.getCell(x * 2, y * 2, 0) != 1 || x < 1 || x > 40 || y < 1 || y > 40) {
            b = false;
        }
        if (this.countWallNeighbors(x, y, 1) != 3) {
            b = false;
        }
        return b;
    }

    private int randomByte() {
        return this.random.nextInt() & 0x7F;
    }

    private int randomBelow(final int bound) {
        long value = (this.random.nextInt() & 0xFFFFF) * bound / 1048576;
        if (value < 0L) {
            value = 0L;
        }
        if (value > bound - 1) {
            value = bound - 1;
        }
        return (int) value;
    }

    private boolean resumeGame() {
        if (!this.gameStarted) {
            this.newGame();
        }
        try {
            if (!this.readSave()) {
                return false;
            }
        }
        catch (IOException ex) {}
        this.recalcStats();
        requestRedraw();
        return true;
    }

    private boolean readSave() throws IOException {
        System.gc();
        byte[] record = null;
        try {
            GameCanvas.recordStore = RecordStore.openRecordStore(GameCanvas.recordStoreName, true);
            if (GameCanvas.recordStore.getNumRecords() == 0) {
                GameCanvas.recordStore.closeRecordStore();
                return false;
            }
            record = GameCanvas.recordStore.getRecord(1);
        }
        catch (RecordStoreException ex) {}
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        this.seed = dataInputStream.readLong();
        this.playerX = dataInputStream.readInt();
        this.playerY = dataInputStream.readInt();
        this.level = dataInputStream.readInt();
        for (int i = 0; i < this.tileGrid.length; ++i) {
            for (int j = 0; j < this.tileGrid[i].length; ++j) {
                this.tileGrid[i][j][0] = dataInputStream.readByte();
                this.tileGrid[i][j][1] = dataInputStream.readByte();
            }
        }
        for (int i = 0; i < this.monsters.length; ++i) {
            this.monsters[i][0] = dataInputStream.readInt();
            this.monsters[i][1] = dataInputStream.readInt();
        }
        for (int i = 0; i < this.mapObjects.length; ++i) {
            this.mapObjects[i][0] = dataInputStream.readInt();
            this.mapObjects[i][1] = dataInputStream.readInt();
        }
        for (int i = 0; i < this.inventory.length; ++i) {
            this.inventory[i][0] = dataInputStream.readInt();
            this.inventory[i][1] = dataInputStream.readInt();
        }
        for (int i = 0; i < this.spellTable[0].length; ++i) {
            this.spellTable[0][i] = dataInputStream.readByte();
        }
        this.layer = dataInputStream.readInt();
        this.leverCount = dataInputStream.readByte();
        this.upperLeverCount = dataInputStream.readByte();
        this.layer0X = dataInputStream.readInt();
        this.layer0Y = dataInputStream.readInt();
        this.layer1X = dataInputStream.readInt();
        this.layer1Y = dataInputStream.readInt();
        this.projectiles[0][0] = dataInputStream.readInt();
        this.monsterCount = dataInputStream.readInt();
        this.pendingPoints = dataInputStream.readByte();
        this.spellPoints = dataInputStream.readByte();
        this.heroLevel = dataInputStream.readInt();
        this.strength = dataInputStream.readInt();
        this.stamina = dataInputStream.readInt();
        this.agility = dataInputStream.readInt();
        this.intellect = dataInputStream.readInt();
        this.experience = dataInputStream.readInt();
        this.gold = dataInputStream.readInt();
        this.poisonTimer = dataInputStream.readInt();
        this.health = dataInputStream.readInt();
        this.mana = dataInputStream.readInt();
        try {
            GameCanvas.recordStore.closeRecordStore();
        }
        catch (RecordStoreException ex) {}
        byteArrayInputStream.close();
        System.gc();
        return true;
    }

    private void writeSave() throws IOException {
        try {
            GameCanvas.recordStore = RecordStore.openRecordStore(GameCanvas.recordStoreName, true);
            final int numRecords = GameCanvas.recordStore.getNumRecords();
            GameCanvas.recordStore.closeRecordStore();
            if (numRecords != 0) {
                RecordStore.deleteRecordStore(GameCanvas.recordStoreName);
            }
            GameCanvas.recordStore = RecordStore.openRecordStore(GameCanvas.recordStoreName, true);
        }
        catch (Exception ex) {
            throw new IOException(ex.toString());
        }
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        dataOutputStream.writeLong(this.seed);
        dataOutputStream.writeInt(this.playerX);
        dataOutputStream.writeInt(this.playerY);
        dataOutputStream.writeInt(this.level);
        for (int i = 0; i < this.tileGrid.length; ++i) {
            for (int j = 0; j < this.tileGrid[i].length; ++j) {
                dataOutputStream.writeByte(this.tileGrid[i][j][0]);
                dataOutputStream.writeByte(this.tileGrid[i][j][1]);
            }
        }
        for (int i = 0; i < this.monsters.length; ++i) {
            dataOutputStream.writeInt(this.monsters[i][0]);
            dataOutputStream.writeInt(this.monsters[i][1]);
        }
        for (int i = 0; i < this.mapObjects.length; ++i) {
            dataOutputStream.writeInt(this.mapObjects[i][0]);
            dataOutputStream.writeInt(this.mapObjects[i][1]);
        }
        for (int i = 0; i < this.inventory.length; ++i) {
            dataOutputStream.writeInt(this.inventory[i][0]);
            dataOutputStream.writeInt(this.inventory[i][1]);
        }
        for (int i = 0; i < this.spellTable[0].length; ++i) {
            dataOutputStream.writeByte(this.spellTable[0][i]);
        }
        dataOutputStream.writeInt(this.layer);
        dataOutputStream.writeByte(this.leverCount);
        dataOutputStream.writeByte(this.upperLeverCount);
        dataOutputStream.writeInt(this.layer0X);
        dataOutputStream.writeInt(this.layer0Y);
        dataOutputStream.writeInt(this.layer1X);
        dataOutputStream.writeInt(this.layer1Y);
        dataOutputStream.writeInt(this.projectiles[0][0]);
        dataOutputStream.writeInt(this.monsterCount);
        dataOutputStream.writeByte(this.pendingPoints);
        dataOutputStream.writeByte(this.spellPoints);
        dataOutputStream.writeInt(this.heroLevel);
        dataOutputStream.writeInt(this.strength);
        dataOutputStream.writeInt(this.stamina);
        dataOutputStream.writeInt(this.agility);
        dataOutputStream.writeInt(this.intellect);
        dataOutputStream.writeInt(this.experience);
        dataOutputStream.writeInt(this.gold);
        dataOutputStream.writeInt(this.poisonTimer);
        dataOutputStream.writeInt(this.health);
        dataOutputStream.writeInt(this.mana);
        dataOutputStream.flush();
        final byte[] byteArray = byteArrayOutputStream.toByteArray();
        try {
            GameCanvas.recordStore.addRecord(byteArray, 0, byteArray.length);
            GameCanvas.recordStore.closeRecordStore();
        }
        catch (RecordStoreException ex) {
            throw new IOException(ex.toString());
        }
        byteArrayOutputStream.close();
        System.gc();
    }
}
