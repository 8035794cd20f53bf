/*
 * Drives the shared MIDlet through each job in turn, one test per job, using key presses sent
 * through Phone and checks on the canvas's public fields. The canvas and its game persist from
 * test to test, so the NAME_ASCENDING order matters: job01 must still see the splash, and job16
 * deletes the "data" store that job15 wrote. State is arranged inside Phone.hold, under the canvas
 * lock between game ticks, so no tick sees a half-set world. Key codes are MIDP's: 48 to 57 are
 * the digits 0 to 9, 35 is #, and the negative constants come from Phone.
 */
package app.font;

import static app.font.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One test a job of JOBS.md, each driving the MIDlet as MicroEmulator runs it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

    /**
     * Runs first by name, so the splash from Phone starting the MIDlet is still up; key 53 (digit
     * 5) ends it.
     */
    @Test
    public void job01Start() {
        // The first canvas() call starts MicroEmulator headless and waits until this GameCanvas is
        // current.
        GameCanvas c = canvas();
        assertSame(c, Display.getDisplay(MainMidlet.instance).getCurrent());
        assertTrue(c.showSplash);
        // Taken before the press, so the bound covers the key and the wait for the menu together.
        long pressed = System.currentTimeMillis();
        press(53);
        waitFor("the menu shows", () -> c.showMenu);
        assertFalse(c.showSplash);
        assertTrue("a key ends the splash before its 5 s", System.currentTimeMillis() - pressed < 2000);
    }

    /**
     * With no game started the cursor skips items 1 and 3; traced from 0: DOWN gives 2, key 8
     * gives 4, UP gives 2, key 2 gives 0, UP wraps to 6 and DOWN wraps back to 0.
     */
    @Test
    public void job02MainMenu() {
        GameCanvas c = menu();
        hold(() -> {
            c.gameStarted = false;
            c.menuIndex = 0;
        });
        int[][] steps = { { DOWN, 2 }, { 56, 4 }, { UP, 2 }, { 50, 0 }, { UP, 6 }, { DOWN, 0 } };
        for (int[] step : steps) {
            press(step[0]);
            assertEquals(step[1], c.menuIndex);
        }
        // Once a game is under way item 1 is offered, so DOWN from 0 lands on it.
        hold(() -> c.gameStarted = true);
        press(DOWN);
        assertEquals(1, c.menuIndex);
    }

    @Test
    public void job03NewGame() {
        // Menu item 0 starts a fresh game on layer 1 at level 1, with 100 gold and full health.
        GameCanvas c = newGame();
        assertTrue(c.inGame);
        assertFalse(c.showMenu);
        assertTrue(c.gameStarted);
        assertEquals(1, c.layer);
        assertEquals(1, c.level);
        assertEquals(1, c.heroLevel);
        assertEquals(100, c.gold);
        assertEquals(c.maxHealth, c.health);
        // Object words keep their kind in bits 19 to 23, as Phone.item packs it; layer-1 objects 0
        // to 2 are the kind-16 levers that job06 walks into.
        for (int lever = 0; lever < 3; lever++) {
            assertEquals(16, c.mapObjects[lever][1] >>> 19 & 0x1F);
        }
        // Slot 3 holds another kind; job05 collects it and gold rises.
        assertEquals(15, c.mapObjects[3][1] >>> 19 & 0x1F);
        // Bit 0x100000 of a monster word marks it alive, as Phone.monster sets it.
        assertEquals(0x100000, c.monsters[0][1] & 0x100000);
        // Bag kinds are read with mask 0xF; the starting bag holds kinds 0, 1 and 9, so slot 3 is
        // the first free one.
        int[] bagKinds = { 0, 1, 9 };
        for (int slot = 0; slot < 3; slot++) {
            assertEquals(bagKinds[slot], c.inventory[slot][0] >>> 19 & 0xF);
        }
        assertEquals(0, c.inventory[3][0]);
        assertEquals(74, c.monsterCount);
    }

    @Test
    public void job04Move() {
        // Holding RIGHT walks the hero tick after tick; three ticks after release with no change
        // show that it stops.
        GameCanvas c = newGame();
        hold(() -> c.playerX = 100);
        press(RIGHT);
        waitFor("the hero walks", () -> c.playerX >= 102);
        release(RIGHT);
        int stopped = c.playerX;
        ticks(3);
        assertEquals(stopped, c.playerX);
        // Walking sideways leaves y at the starting 80.
        assertEquals(80, c.playerY);

        // From 110 the hero halts at x 115 against the east wall and stays there while RIGHT is
        // still held.
        hold(() -> c.playerX = 110);
        press(RIGHT);
        waitFor("the hero reaches the east wall", () -> c.playerX == 115);
        ticks(3);
        assertEquals(115, c.playerX);
        release(RIGHT);
    }

    @Test
    public void job05PickUp() {
        GameCanvas c = newGame();
        // A tier-2 sword (kind 7) is laid in layer-1 object slot 4 at 82,86, just right of the
        // hero at 81,86.
        int sword = item(7, 2);
        hold(() -> {
            c.playerX = 81;
            c.playerY = 86;
            c.mapObjects[4][1] = sword | 86 << 8 | 82;
        });
        // Each tap is one game step, so one pickup happens per tap: first object 3 with its gold,
        // then the sword.
        tap(RIGHT);
        assertTrue(c.gold > 100);
        assertEquals(0, c.mapObjects[3][1]);
        tap(RIGHT);
        // The sword goes into bag slot 3, the first empty one, and nowhere else.
        assertEquals(sword, c.inventory[3][0]);
        assertEquals(0, c.mapObjects[4][1]);
        assertEquals(0, c.inventory[4][0]);
    }

    @Test
    public void job06LeversStairsLevels() {
        GameCanvas c = newGame();
        for (int lever = 0; lever < 3; lever++) {
            int word = c.mapObjects[lever][1];
            // Lever words carry x in the low byte and y in bits 8 to 15; the hero is put one pixel
            // west of each lever and taps RIGHT into it.
            step((word & 0xFF) - 1, word >> 8 & 0xFF, RIGHT);
        }
        assertEquals(3, c.upperLeverCount);
        // Cells are two bits each, four to a tileGrid byte, as Phone.cell reads them; the third
        // lever turns cell 20,23 of layer 1 to 3.
        assertEquals(3, cell(20, 23, 1));

        // Tapping UP on the opened stairs goes to layer 0 at its entry point 10,6.
        step(82, 91, UP);
        assertEquals(0, c.layer);
        assertEquals(10, c.playerX);
        assertEquals(6, c.playerY);
        // Cell 3,1 of layer 0 is set to 3, so one step right from x 11 (cell 2) crosses into it,
        // and a value-3 cell takes the hero up to 82,91 on layer 1.
        hold(() -> {
            c.monsterCount = 0;
            c.playerX = 11;
            setCell(3, 1, 0, 3);
        });
        tap(RIGHT);
        assertEquals(1, c.layer);
        assertEquals(82, c.playerX);
        assertEquals(91, c.playerY);
        // Going back down returns the hero to the spot left on layer 0, x 11, not to the entry 10.
        tap(UP);
        assertEquals(0, c.layer);
        assertEquals(11, c.playerX);

        // The level's own three levers set leverCount to 3 and turn its stairs cell 38,39 to 3.
        pressLevers(c);
        assertEquals(3, c.leverCount);
        assertEquals(3, cell(38, 39, 0));
        // Climbing there starts level 2, resets leverCount and puts the hero at the entry 10,6
        // again.
        step(154, 155, UP);
        assertEquals(2, c.level);
        assertEquals(0, c.leverCount);
        assertEquals(10, c.playerX);
        assertEquals(6, c.playerY);
    }

    @Test
    public void job07Melee() {
        GameCanvas c = dungeon();
        hold(() -> {
            // The monster at 79,80 is walled by pin on every side but east, where the hero stands
            // at 80,80; 5000 health and poison immunity keep its blows harmless, and experience
            // one normal kill short of expTable[2] makes the kill level the hero up.
            alone(monster(79, 80, 100, false));
            pin(79, 80, 1);
            c.facing = 0;
            c.agility = 10;
            c.poisonImmune = true;
            c.health = 5000;
            c.experience = c.expTable[2] - c.killExpNormal;
            // FIRE stays pressed, so the hero keeps swinging until it is released after the kill.
            c.keyPressed(FIRE);
        });
        // Hit points sit in the monster word's top byte.
        waitFor("the swing lands", () -> c.monsters[0][0] >>> 24 < 100);
        assertEquals(1, c.heroLevel);
        assertEquals(0x100000, c.monsters[0][0] & 0x100000);

        // With the monster down to 1 hit point, the next swing kills it and clears the alive bit
        // and the top byte.
        hold(() -> c.monsters[0][0] = c.monsters[0][0] & 0xFFFFFF | 1 << 24);
        waitFor("the monster dies", () -> (c.monsters[0][0] & 0x100000) == 0);
        release(FIRE);
        assertEquals(0, c.monsters[0][0] >>> 24);
        assertEquals(c.expTable[2], c.experience);
        // Level 2 brings 4 stat points and 1 spell point, and refills health and mana.
        assertEquals(2, c.heroLevel);
        assertEquals(4, c.pendingPoints);
        assertEquals(1, c.spellPoints);
        assertEquals(c.maxHealth, c.health);
        assertEquals(c.maxMana, c.mana);
    }

    @Test
    public void job08Monsters() {
        GameCanvas c = dungeon();
        hold(() -> {
            // An unpinned monster 10 pixels east of the hero closes in and either strikes or
            // poisons.
            alone(monster(90, 80, 100, false));
        });
        waitFor("the monster hits or poisons the hero", () -> c.health < c.maxHealth || c.poisonTimer > 0);
        // Its x, in the low byte, has fallen below 90, so it moved toward the hero.
        assertTrue((c.monsters[0][0] & 0xFF) < 90);

        // poison takes the last point of life: at zero the game is lost
        hold(() -> {
            c.health = 1;
            c.poisonTimer = 10;
            c.frameCounter = 8;
            // paint() runs directly inside the hold, so exactly one frame runs with these values.
            paint();
        });
        assertEquals(0, c.health);
        assertTrue(c.showLost);
        assertFalse(c.inGame);
        // RIGHT_SOFT leaves the lost screen for the menu and clears gameStarted, so item 1 is no
        // longer offered.
        press(RIGHT_SOFT);
        assertTrue(c.showMenu);
        assertFalse(c.gameStarted);
    }

    @Test
    public void job09Cast() {
        GameCanvas c = dungeon();
        hold(() -> {
            alone(monster(84, 80, 100, false));
            // openDx 0 walls all four sides, so only the spell can reach the monster.
            pin(84, 80, 0);
            c.facing = 2;
            c.maxMana = c.mana = 100;
            // Key 49 (digit 1) casts the spell held in projectiles[0][0], here spell 0;
            // spellTable[4] holds each spell's mana cost.
            c.keyPressed(49);
            assertEquals(100 - c.spellTable[4][0], c.mana);
        });
        waitFor("the bolt hits", () -> c.monsters[0][0] >>> 24 < 100);

        // an area spell hurts the monsters in view, not one off the bottom of the screen
        hold(() -> {
            c.resetProjectiles();
            // Spell 5 is put on key 1; the elite at 80,86 and the monster at 84,80 lie close to
            // the hero at 80,80, and the third lies at 64,64.
            c.projectiles[0][0] = 5;
            c.monsters[0][0] = monster(84, 80, 100, false);
            c.monsters[1][0] = monster(80, 86, 100, true);
            c.monsters[2][0] = monster(64, 64, 100, false);
            c.monsterCount = 3;
            c.mana = 100;
            c.keyPressed(49);
            assertEquals(100 - c.spellTable[4][5], c.mana);
            // This frame applies the area spell before any tick can move the monsters.
            paint();
            assertTrue(c.monsters[0][0] >>> 24 < 100);
            assertTrue(c.monsters[1][0] >>> 24 < 100);
            assertEquals(100, c.monsters[2][0] >>> 24);
        });
    }

    @Test
    public void job10MagicScreen() {
        GameCanvas c = newGame();
        hold(() -> {
            c.selectedSpell = 0;
            c.heroLevel = 2;
            c.spellPoints = 1;
            c.spellTable[0][1] = 1;
        });
        // Key 55 (digit 7) opens the magic screen.
        press(55);
        assertTrue(c.showMagic);
        // Spells sit in rows of four: RIGHT and LEFT step by one, key 4 wraps 0 to 3, DOWN adds
        // four (3 to 7) and key 2 takes four off.
        int[][] steps = { { RIGHT, 1 }, { LEFT, 0 }, { 52, 3 }, { DOWN, 7 }, { 50, 3 } };
        for (int[] step : steps) {
            press(step[0]);
            assertEquals(step[1], c.selectedSpell);
        }
        // Key 5 takes the selected spell onto key 1 only if the hero knows it; spell 3 is refused
        // and the screen stays up.
        press(53);
        assertTrue("spell 3 is not known at hero level 2", c.showMagic);
        // Key 6 steps right with the same wrap: 3 to 0, then 1.
        press(54);
        press(54);
        assertEquals(1, c.selectedSpell);
        // LEFT_SOFT spends the spell point to raise spell 1's entry in spellTable[0] from 1 to 2.
        press(LEFT_SOFT);
        assertEquals(2, c.spellTable[0][1]);
        assertEquals(0, c.spellPoints);
        // Key 5 now puts spell 1 on key 1 and returns to the game.
        press(53);
        assertTrue(c.inGame);
        assertEquals(1, c.projectiles[0][0]);
        // Reopened, the screen closes on RIGHT_SOFT without a choice.
        press(55);
        press(RIGHT_SOFT);
        assertTrue(c.inGame);
        assertFalse(c.showMagic);
    }

    @Test
    public void job11Bag() {
        GameCanvas c = newGame();
        hold(() -> {
            c.cursorCol = 0;
            c.cursorRow = 0;
            c.health = 1;
        });
        press(RIGHT_SOFT);
        assertTrue(c.showInventory);
        // Key 5 on slot 0, the kind-0 item, drinks it: health refills and the slot empties.
        press(53);
        assertEquals(c.maxHealth, c.health);
        assertEquals(0, c.inventory[0][0]);
        // an empty slot is no potion
        hold(() -> c.health = 1);
        press(53);
        assertEquals(1, c.health);
        // The bag is seven columns wide: LEFT from 0 wraps to 6 and key 6 wraps back to 0.
        int[][] steps = { { LEFT, 6 }, { 54, 0 }, { RIGHT, 1 }, { RIGHT, 2 } };
        for (int[] step : steps) {
            press(step[0]);
            assertEquals(step[1], c.cursorCol);
        }
        // Key 5 on the kind-9 item in slot 2 equips it, setting bit 0 of its word.
        press(53);
        assertEquals(1, c.inventory[2][0] & 1);
        press(LEFT_SOFT);
        assertTrue(c.showDetails);
        press(RIGHT_SOFT);
        assertTrue(c.showInventory);

        // Key 7 on slot 1 drops its item: the bag slot empties, and the same word with 79,79 in
        // its low bits becomes layer-1 object 4.
        int ink = c.inventory[1][0];
        press(LEFT);
        press(55);
        assertEquals(0, c.inventory[1][0]);
        assertEquals(ink | 79 << 8 | 79, c.mapObjects[4][1]);

        // Leaving the bag counts the equipped item, giving damage 1 to 7.
        press(RIGHT_SOFT);
        assertTrue(c.inGame);
        assertEquals(1, c.damageMin);
        assertEquals(7, c.damageMax);
    }

    @Test
    public void job12Shop() {
        GameCanvas c = newGame();
        // Shop stock lives in column 1 of inventory; a tier-0 sword goes in shop slot 0, and the
        // hero stands beside the trader at 85,78.
        int sword = item(7, 0);
        hold(() -> {
            c.cursorCol = 0;
            c.cursorRow = 0;
            c.inventory[0][1] = sword;
            c.playerX = 85;
            c.playerY = 78;
        });
        // Walking into the trader opens the bag in shop mode, buying first.
        tap(RIGHT);
        assertTrue(c.showInventory);
        assertTrue(c.shopMode);
        assertTrue(c.buying);
        // The sword costs all 100 gold, lands in bag slot 3 and leaves its shop slot empty.
        press(53);
        assertEquals(0, c.gold);
        assertEquals(sword, c.inventory[3][0]);
        assertNotEquals(sword, c.inventory[0][1]);
        // Key 1 switches between buying and selling.
        press(49);
        assertFalse(c.buying);
        hold(() -> c.cursorCol = 3);
        // Selling bag slot 3 pays a quarter of the price, 25.
        press(53);
        assertEquals(25, c.gold);
        assertEquals(0, c.inventory[3][0]);
        // an empty slot neither sells nor buys
        press(53);
        assertEquals(25, c.gold);
        press(49);
        // Back in buying mode, the emptied shop slot 0 buys nothing.
        hold(() -> c.cursorCol = 0);
        assertEquals(0, c.inventory[0][1]);
        press(53);
        assertEquals(25, c.gold);
        press(RIGHT_SOFT);
        assertTrue(c.inGame);
        assertFalse(c.shopMode);
    }

    @Test
    public void job13Stats() {
        GameCanvas c = newGame();
        hold(() -> c.pendingPoints = 4);
        press(LEFT_SOFT);
        assertTrue(c.showStats);
        // Keys 1 to 4 spend all four points, and every stat line reads 2 afterwards.
        for (int key = 49; key <= 52; key++) {
            press(key);
        }
        assertEquals(0, c.pendingPoints);
        assertEquals(50, c.maxHealth);
        assertEquals(20, c.maxMana);
        assertEquals(2, c.armor);
        // texts() records the strings drawn in one held paint, so the stat screen's labels can be
        // matched.
        List<String> lines = texts();
        assertTrue(lines.toString(), lines.containsAll(Arrays.asList("Уровень:1", "Опыт:0(500)", "Сила:2", "Выносливость:2",
                "Ловкость:2", "Интеллект:2", "Удар:2-5", "Защита:2")));
        // DOWN scrolls the text up by one lineSpacing, and UP brings it back to 0.
        press(DOWN);
        assertEquals(-c.lineSpacing, c.scrollY);
        press(UP);
        assertEquals(0, c.scrollY);
        press(RIGHT_SOFT);
        assertTrue(c.inGame);
    }

    @Test
    public void job14Map() {
        GameCanvas c = newGame();
        // Key 48 (digit 0) toggles the map on and off.
        press(48);
        assertTrue(c.showMap);
        Image[] map = new Image[1];
        // The map is painted into an image of the 176 by 208 size Phone uses, so its pixels can be
        // read.
        hold(() -> map[0] = paint());
        // hero, floor, wall, pillar, lever, gold, trader
        int[][] pixels = { { 87, 99, 0xFF00FF }, { 72, 114, 0xFFFFFF }, { 42, 144, 0x8C6239 }, { 78, 120, 0x00FF00 },
                { 93, 93, 0xFFC800 }, { 87, 95, 0x0000FF }, { 91, 103, 0xFF0000 } };
        for (int[] pixel : pixels) {
            int[] rgb = new int[1];
            map[0].getRGB(rgb, 0, 1, pixel[0], pixel[1], 1, 1);
            // Only the low 24 bits are compared, since getRGB also returns alpha.
            assertEquals("pixel " + pixel[0] + "," + pixel[1], pixel[2], rgb[0] & 0xFFFFFF);
        }
        press(48);
        assertTrue(c.inGame);
    }

    @Test
    public void job15Save() throws Exception {
        GameCanvas c = newGame();
        hold(() -> c.playerX = 81);
        // Key 35 (#) pauses to the menu, and item 3 saves and returns to the game.
        press(35);
        assertTrue(c.showMenu);
        choose(3);
        assertTrue(c.inGame);
        // The save is one record in store "data", 2440 bytes, starting with the seed as a long and
        // playerX as an int.
        RecordStore store = RecordStore.openRecordStore("data", false);
        assertEquals(1, store.getNumRecords());
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(2440, record.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        assertEquals(c.seed, in.readLong());
        assertEquals(81, in.readInt());
    }

    @Test
    public void job16Load() throws Exception {
        GameCanvas c = menu();
        try {
            RecordStore.deleteRecordStore("data");
        } catch (RecordStoreNotFoundException e) {
            // no save yet
        }
        // With no store, loading (item 2) leaves the menu up and no game running.
        choose(2);
        assertTrue(c.showMenu);
        assertFalse(c.inGame);

        newGame();
        hold(() -> {
            // Fields across hero, spells, bag and levers are changed before #, so the save has to
            // carry each of them.
            c.gold = 777;
            c.playerX = 83;
            c.heroLevel = 3;
            c.experience = 1200;
            c.strength = 5;
            c.pendingPoints = 2;
            c.spellPoints = 1;
            c.upperLeverCount = 2;
            c.projectiles[0][0] = 2;
            c.spellTable[0][2] = 4;
            c.inventory[5][0] = item(13, 4) | 1;
            c.keyPressed(35);
        });
        String[] saved = new String[1];
        hold(() -> {
            // The snapshot is taken while paused, so it matches what item 3 then writes.
            saved[0] = saved(c);
            c.menuIndex = 3;
            c.keyPressed(53);
        });
        hold(() -> {
            // Each field is spoiled, a tileGrid byte and a monster word among them, before pausing
            // again.
            c.seed = 1;
            c.gold = 1;
            c.playerX = 80;
            c.heroLevel = 1;
            c.strength = 1;
            c.projectiles[0][0] = 0;
            c.spellTable[0][2] = 1;
            c.inventory[5][0] = 0;
            c.tileGrid[5][5][0] ^= 0x55;
            c.monsters[10][0] = 0;
            c.keyPressed(35);
        });
        hold(() -> {
            // Loading must restore every field in the snapshot and resume the game.
            c.menuIndex = 2;
            c.keyPressed(53);
            assertTrue(c.inGame);
            assertEquals(saved[0], saved(c));
        });
    }

    /** Every field the save holds, in one string. */
    private static String saved(GameCanvas c) {
        // Joining the fields into one string lets a single assertEquals compare them all and show
        // any difference.
        return Arrays.asList(c.seed, c.playerX, c.playerY, c.level, Arrays.deepToString(c.tileGrid), Arrays.deepToString(c.monsters),
                Arrays.deepToString(c.mapObjects), Arrays.deepToString(c.inventory), Arrays.toString(c.spellTable[0]), c.layer,
                c.leverCount, c.upperLeverCount, c.layer0X, c.layer0Y, c.layer1X, c.layer1Y, c.projectiles[0][0], c.monsterCount,
                c.pendingPoints, c.spellPoints, c.heroLevel, c.strength, c.stamina, c.agility, c.intellect, c.experience, c.gold,
                c.poisonTimer, c.health, c.mana).toString();
    }

    @Test
    public void job17ContinueAndPause() {
        GameCanvas c = newGame();
        // RIGHT stays held through the pause.
        press(RIGHT);
        press(35);
        assertTrue(c.showMenu);
        assertFalse(c.inGame);
        // a tick already waiting for the lock when # came still runs
        ticks(2);
        int x = c.playerX;
        // Three more ticks without movement show that the paused game no longer walks.
        ticks(3);
        assertEquals(x, c.playerX);
        // The pause menu's cursor starts on item 1, and key 5 there resumes.
        assertEquals(1, c.menuIndex);
        press(53);
        assertTrue(c.inGame);
        // The still-held RIGHT walks the hero on without a new press.
        waitFor("the hero walks on", () -> c.playerX > x);
        release(RIGHT);
    }

    @Test
    public void job18HelpAndAbout() {
        GameCanvas c = menu();
        // Item 4 opens help, which is longer than the screen, so DOWN scrolls it by one line.
        choose(4);
        assertTrue(c.showHelp);
        assertTrue(texts().get(0).startsWith("Подробное руководство"));
        assertTrue(c.maxTextScroll > 0);
        press(DOWN);
        assertEquals(1, c.textScroll);
        press(RIGHT_SOFT);
        assertTrue(c.showMenu);
        // Item 5 opens About; RIGHT_SOFT closes either screen back to the menu.
        choose(5);
        assertTrue(c.showAbout);
        assertTrue(texts().contains("Автор И.Петров"));
        press(RIGHT_SOFT);
        assertTrue(c.showMenu);
        assertFalse(c.showAbout);
    }

    @Test
    public void job19Win() {
        GameCanvas c = dungeon();
        // On level 14 with two levers pulled, a lever at 82,80 in slot 5 is the third; stepping
        // into it and then up the stairs reaches level 15.
        hold(() -> {
            c.level = 14;
            c.leverCount = 2;
            c.mapObjects[5][0] = object(16, 82, 80);
        });
        step(81, 80, RIGHT);
        step(154, 155, UP);
        assertEquals(15, c.level);
        pressLevers(c);
        // Level 15's levers put a kind-18 object in slot 64 and leave cell 38,39 as floor (1)
        // rather than stairs.
        assertEquals(18, c.mapObjects[64][0] >>> 19 & 0x1F);
        assertEquals(1, cell(38, 39, 0));
        // Going UP at 154,157 on level 15 shows the win screen and ends the game.
        step(154, 157, UP);
        assertTrue(c.showWin);
        assertFalse(c.inGame);
        assertTrue(texts().get(0).startsWith("Силы зла побеждены!"));
        // RIGHT_SOFT returns to the menu with gameStarted cleared.
        press(RIGHT_SOFT);
        assertTrue(c.showMenu);
        assertFalse(c.gameStarted);
    }

    /** Clears the level of monsters and walks into its three levers, slots 5, 10 and 15. */
    private static void pressLevers(GameCanvas c) {
        // Monsters are cleared first, so none blocks or hurts the hero on the way.
        hold(() -> c.monsterCount = 0);
        // Steps of 5 visit slots 5, 10 and 15, the slots RulesTest finds levers in.
        for (int lever = 5; lever <= 15; lever += 5) {
            int word = c.mapObjects[lever][0];
            assertEquals(16, word >>> 19 & 0x1F);
            step((word & 0xFF) - 1, word >> 8 & 0xFF, RIGHT);
        }
    }
}
