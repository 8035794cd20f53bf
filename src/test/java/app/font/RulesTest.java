/*
 * Checks the game rules the jobs depend on: equipping limits, stat totals and set bonus, poison
 * resistance, shop prices and room, level generation, blocking, elite projectile damage, and the
 * glyph font and help layout. Each test builds its state from Phone's newGame, menu or dungeon, or
 * only reads the font, and acts through held keys and direct paints as JobsTest does. A bag slot
 * is row times seven plus column.
 */
package app.font;

import static app.font.Phone.*;
import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

/** The rules the jobs rest on. */
public class RulesTest {

    @Test
    public void equippingKeepsOneItemPerCategoryAndTwoRings() {
        GameCanvas c = newGame();
        // Bag slots 0 to 6 hold kinds 7, 8, three 13s at tiers 1 to 3, 4 and 6; the cursor moves
        // along row 0, so each key 5 acts on the slot under it.
        int[] bag = { item(7, 0), item(8, 0), item(13, 1), item(13, 2), item(13, 3), item(4, 0), item(6, 0) };
        hold(() -> {
            for (int slot = 0; slot < bag.length; slot++) {
                c.inventory[slot][0] = bag[slot];
            }
            c.cursorCol = 0;
            c.cursorRow = 0;
        });
        press(RIGHT_SOFT);
        // sword, axe (its category drops the sword), three rings (the third refused), the second
        // ring off, the third on, then the Ankh and the Djed, which share a category
        int[] keys = { 53, RIGHT, 53, RIGHT, 53, RIGHT, 53, RIGHT, 53, LEFT, 53, RIGHT, 53, RIGHT, 53, RIGHT, 53 };
        for (int key : keys) {
            press(key);
        }
        // Expected: the axe replaced the sword, rings stay on slots 2 and 4 after slot 3 came off,
        // and slot 6 replaced slot 5.
        int[] equipped = { 0, 1, 1, 0, 1, 0, 1 };
        for (int slot = 0; slot < equipped.length; slot++) {
            assertEquals("slot " + slot, equipped[slot], c.inventory[slot][0] & 1);
        }
    }

    @Test
    public void statsTotalEquippedItemsAndAFivePieceSetBonus() {
        GameCanvas c = newGame();
        // Five tier-8 pieces of kinds 4, 7, 10, 11 and 12, all equipped, fill slots 0 to 4, and
        // the rest of the bag is emptied.
        int[] set = { item(4, 8), item(7, 8), item(10, 8), item(11, 8), item(12, 8) };
        hold(() -> {
            for (int slot = 0; slot < 35; slot++) {
                c.inventory[slot][0] = slot < set.length ? set[slot] | 1 : 0;
            }
            c.cursorCol = 4;
            c.cursorRow = 0;
        });
        // Opening and closing the bag recounts the stats; the whole set gives setBonus 3.
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        assertEquals(3, c.setBonus);
        assertEquals(4 * 25 + 90, c.maxHealth);
        assertEquals(4 + 11 + 10 + 9, c.armor);
        assertEquals(4 + 10, c.damageMin);
        assertEquals(9 + 18, c.damageMax);

        // Unequipping slot 4 breaks the set: setBonus falls to 0, maxHealth from 190 to 115 and
        // armor from 34 to 22.
        press(RIGHT_SOFT);
        press(53);
        press(RIGHT_SOFT);
        assertEquals(0, c.setBonus);
        assertEquals(25 + 90, c.maxHealth);
        assertEquals(1 + 11 + 10, c.armor);
    }

    @Test
    public void poisonResistanceFollowsTheEquippedDjed() {
        GameCanvas c = newGame();
        hold(() -> {
            c.inventory[3][0] = item(6, 3);
            c.cursorCol = 3;
            c.cursorRow = 0;
        });
        // Each visit opens the bag, sends a key on slot 3 and closes it: equipping gives 20, key
        // code 0 leaves 20, and unequipping gives 0.
        int[][] visits = { { 53, 20 }, { 0, 20 }, { 53, 0 } };
        for (int[] visit : visits) {
            press(RIGHT_SOFT);
            press(visit[0]);
            press(RIGHT_SOFT);
            assertEquals(visit[1], c.poisonResist);
        }
    }

    @Test
    public void shopBuysWithGoldAndRoomAndTakesUnequippedItemsForAQuarter() {
        GameCanvas c = newGame();
        // A tier-2 amulet in shop slot 0 costs 460 gold.
        int amulet = item(4, 2);
        hold(() -> {
            c.inventory[0][1] = amulet;
            c.gold = 459;
            c.cursorCol = 0;
            c.cursorRow = 0;
        });
        step(85, 78, RIGHT);
        press(53);
        // At 459 gold the purchase is refused.
        assertEquals(459, c.gold);
        hold(() -> {
            c.gold = 460;
            // With 460 gold but bag slots 3 to 34 full, it is still refused and stays in the shop.
            for (int slot = 3; slot < 35; slot++) {
                c.inventory[slot][0] = item(0, 0);
            }
        });
        press(53);
        assertEquals(460, c.gold);
        assertEquals(amulet, c.inventory[0][1]);
        // Freeing slot 34 lets the amulet be bought into it, spending all 460.
        hold(() -> c.inventory[34][0] = 0);
        press(53);
        assertEquals(0, c.gold);
        assertEquals(amulet, c.inventory[34][0]);

        press(49);
        hold(() -> {
            c.inventory[34][0] |= 1;
            // Slot 34 is row 4, column 6; it cannot be sold while equipped, and unequipped it
            // fetches 115, a quarter of 460.
            c.cursorCol = 6;
            c.cursorRow = 4;
        });
        press(53);
        assertEquals(0, c.gold);
        hold(() -> c.inventory[34][0] &= ~1);
        press(53);
        assertEquals(115, c.gold);
        assertEquals(0, c.inventory[34][0]);
    }

    @Test
    public void aGeneratedLevelHoldsItsObjectsLeversAndMonstersOnFloor() {
        GameCanvas c = newGame();
        hold(() -> {
            // Layer-0 object slots from 50 on are empty; each used one sits on a floor cell (value
            // 1), its pixel position divided by 4, and only slots 5, 10 and 15 are levers.
            for (int slot = 0; slot < c.mapObjects.length; slot++) {
                int word = c.mapObjects[slot][0];
                if (slot >= 50) {
                    assertEquals(0, word);
                    continue;
                }
                assertEquals(slot == 5 || slot == 10 || slot == 15, (word >>> 19 & 0x1F) == 16);
                assertEquals(1, cell((word & 0xFF) >> 2, (word >> 8 & 0xFF) >> 2, 0));
            }
            assertEquals(74, c.monsterCount);
            // Monsters 0 to 48 are normal and 49 to 73 elite, each starting with the hit points
            // monsterStats[0] gives its sort.
            for (int i = 0; i < c.monsterCount; i++) {
                int word = c.monsters[i][0];
                boolean elite = i >= 49;
                assertEquals(elite ? 0x900000 : 0x100000, word & 0x900000);
                assertEquals(c.monsterStats[0][elite ? 1 : 0], word >>> 24);
                assertEquals(1, cell((word & 0xFF) >> 2, (word >> 8 & 0xFF) >> 2, 0));
            }
            // The entry cell 2,1 (pixel 10,6) and the stairs cell 38,39 are floor too.
            assertEquals(1, cell(2, 1, 0));
            assertEquals(1, cell(38, 39, 0));
        });
    }

    @Test
    public void solidObjectsAndPillarsBlock() {
        GameCanvas c = dungeon();
        // monster 0 chases the hero, but object 0 stands in its way
        hold(() -> {
            // The monster is walled on every side, and the cell west of the hero (x 80 is cell 20)
            // is set to 2.
            alone(monster(84, 80, 100, false));
            pin(84, 80, 0);
            setCell(19, 20, 0, 2);
        });
        ticks(12);
        // After 12 ticks the monster's position bits still read 84,80.
        assertEquals(80 << 8 | 84, c.monsters[0][0] & 0xFFFF);
        // LEFT held for three ticks leaves the hero at 80.
        press(LEFT);
        ticks(3);
        release(LEFT);
        assertEquals(80, c.playerX);
    }

    @Test
    public void eliteProjectilesHitHarder() {
        GameCanvas c = dungeon();
        hold(() -> {
            alone(monster(120, 120, 100, true));
            // Projectile slot 1 is set directly on the hero at 80,80, and the direct paint runs
            // one frame on it.
            c.projectiles[1] = new int[] { 0, 80, 80, 0, 0, 5, 0 };
            c.maxHealth = c.health = 100;
            c.frameCounter = 1;
            paint();
            // an elite of level 1 hits for 2 or 3, a normal one for 1
            assertTrue("life " + c.health, c.health == 98 || c.health == 97);
        });
    }

    @Test
    public void fontIndexesItsRangesAndMeasuresWithTheGap() {
        FontRenderer font = canvas().textRenderer;
        // Expected indexes: space 0, Latin a to z 34 to 59, Cyrillic А to я 60 to 123, and the
        // others as listed.
        char[] chars = { ' ', '@', 'a', 'z', 'А', 'я', 'D', '©', 'E' };
        int[] indexes = { 0, 32, 34, 59, 60, 123, 33, 124, 123 };
        for (int i = 0; i < chars.length; i++) {
            assertEquals("char " + chars[i], indexes[i], font.charToIndex(chars[i]));
        }
        // measureWidth counts only the first n characters, each with its gap: space 7 and a 8, so
        // "a a" is 23 in full and 8 for one character.
        assertEquals(7, font.measureWidth(" ", 1));
        assertEquals(8 + 7 + 8, font.measureWidth("a a", 3));
        assertEquals(8, font.measureWidth("a a", 1));
    }

    @Test
    public void helpTextBreaksAtTildesWithinItsWidth() {
        GameCanvas c = menu();
        choose(4);
        List<String> lines = texts();
        // Help is closed before the checks; its lines are already captured.
        press(RIGHT_SOFT);
        assertTrue(lines.toString(), lines.contains("*ЦЕЛЬ*"));
        assertTrue(lines.contains("*УПРАВЛЕНИЕ*"));
        // Every line has lost its ~ breaks and fits in 172 pixels, inside the 176-pixel-wide
        // screen Phone paints.
        for (String line : lines) {
            assertEquals(line, -1, line.indexOf('~'));
            assertTrue(line, c.textRenderer.measureWidth(line, line.length()) <= 172);
        }
    }
}
