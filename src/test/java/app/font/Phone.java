package app.font;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM as MicroEmulator does, and drives its canvas: keys, waits
 * for the game thread, paints, and state arranged while the game loop is held.
 */
final class Phone {

    interface Condition {
        boolean holds();
    }

    /**
     * Negative codes for arrows, fire and soft keys. Digits use their character codes, 48 for 0 to
     * 57 for 9, and # is 35.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static GameCanvas canvas;

    private Phone() {
    }

    /**
     * Synchronized so only one caller starts the emulator.
     */
    static synchronized GameCanvas canvas() {
        if (canvas == null) {
            // The system class loader makes MainMidlet and GameCanvas the classes the tests read.
            Headless.main(new String[] { "--usesystemclassloader", "app.font.MainMidlet" });
            waitFor("the canvas is current", () -> MainMidlet.instance != null
                    && Display.getDisplay(MainMidlet.instance).getCurrent() instanceof GameCanvas);
            canvas = (GameCanvas) Display.getDisplay(MainMidlet.instance).getCurrent();
        }
        return canvas;
    }

    /** Polls the condition, between the game loop's ticks once the canvas is up. */
    static void waitFor(String what, Condition condition) {
        // A 20 s limit per wait.
        long end = System.currentTimeMillis() + 20000L;
        while (true) {
            // Before the canvas exists there is no game lock to take.
            synchronized (canvas != null ? canvas : Phone.class) {
                if (condition.holds()) {
                    return;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Holds the game loop: runs the action under the canvas lock once no paint is under way. */
    static void hold(Runnable action) {
        GameCanvas c = canvas();
        synchronized (c) {
            // the tick that just ended may still be repainting; wait until it has counted its frame
            int frame = c.frameCounter;
            long end = System.currentTimeMillis() + 250L;
            while (c.frameCounter == frame && System.currentTimeMillis() < end) {
                Thread.yield();
            }
            // A paint half done would mix its state with the action.
            while (c.painting) {
                Thread.yield();
            }
            action.run();
        }
    }

    static void press(int key) {
        hold(() -> canvas.keyPressed(key));
    }

    static void release(int key) {
        hold(() -> canvas.keyReleased(key));
    }

    /** A tap: press and release before the next tick, so the game takes exactly one step. */
    static void tap(int key) {
        hold(() -> {
            canvas.keyPressed(key);
            canvas.keyReleased(key);
        });
        // Two frames make sure a whole tick has seen the tapped key.
        ticks(2);
    }

    /** Puts the hero at x,y and taps a key there. */
    static void step(int x, int y, int key) {
        hold(() -> {
            canvas.playerX = x;
            canvas.playerY = y;
        });
        tap(key);
    }

    /** Waits until the game loop has counted that many more frames. */
    static void ticks(int count) {
        int from = canvas().frameCounter;
        waitFor(count + " frames", () -> canvas.frameCounter - from >= count);
    }

    static Image paint() {
        // 176 by 208 is the screen the map pixels and text widths assume.
        Image image = Image.createImage(176, 208);
        canvas().paint(image.getGraphics());
        return image;
    }

    /** Paints once, held, and returns the strings the screen draws with its glyph font. */
    static List<String> texts() {
        List<String> lines = new ArrayList<String>();
        hold(() -> {
            FontRenderer font = canvas.textRenderer;
            canvas.textRenderer = new FontRenderer() {
                void drawString(Graphics g, String s, int x, int y, int anchor) {
                    lines.add(s);
                }
            };
            paint();
            // Restored inside the hold, so the game never draws with the capturing renderer.
            canvas.textRenderer = font;
        });
        return lines;
    }

    /** Out of whatever screen is up and into the main menu. */
    static GameCanvas menu() {
        GameCanvas c = canvas();
        if (c.showSplash) {
            press(FIRE);
        }
        waitFor("the splash ends", () -> !c.showSplash);
        hold(() -> {
            // Clears every screen flag, so only the menu is up.
            c.inGame = c.showMap = c.showStats = c.showInventory = c.showDetails = c.showMagic = false;
            c.showLost = c.showWin = c.showHelp = c.showAbout = c.shopMode = false;
            c.showMenu = true;
        });
        return c;
    }

    /** Chooses a menu item as the player does: cursor on it, then 5. */
    static void choose(int item) {
        hold(() -> {
            canvas.menuIndex = item;
            canvas.keyPressed(53);
        });
    }

    static GameCanvas newGame() {
        GameCanvas c = menu();
        choose(0);
        return c;
    }

    /**
     * A new game taken down the town stairs into the first dungeon, emptied of monsters and
     * objects and laid with floor, the hero at 80,80 with plenty of life.
     */
    static GameCanvas dungeon() {
        GameCanvas c = newGame();
        // One lever short, so the step below opens the town stairs.
        hold(() -> c.upperLeverCount = 2);
        step(89, 90, RIGHT);
        step(82, 91, UP);
        hold(() -> {
            c.monsterCount = 0;
            for (int i = 0; i < c.mapObjects.length; i++) {
                c.mapObjects[i][0] = 0;
            }
            for (int x = 0; x <= 40; x++) {
                for (int y = 0; y <= 40; y++) {
                    // Every cell in 0 to 40 becomes floor, value 1.
                    setCell(x, y, 0, 1);
                }
            }
            c.playerX = 80;
            c.playerY = 80;
            c.maxHealth = c.health = 10000;
        });
        return c;
    }

    static int cell(int x, int y, int layer) {
        // Four 2-bit cells per byte. x 5 reads byte 1, bits 2 and 3.
        return canvas.tileGrid[x >> 2][y][layer] >> (x & 3) * 2 & 3;
    }

    static void setCell(int x, int y, int layer, int value) {
        canvas.tileGrid[x >> 2][y][layer] = (byte) (canvas.tileGrid[x >> 2][y][layer] & ~(3 << (x & 3) * 2) | value << (x & 3) * 2);
    }

    /** A bag or shop item: solid bit, kind and tier. */
    static int item(int kind, int tier) {
        // Example: item(7,2) is 0x02390000.
        return 0x10000 | kind << 19 | tier << 24;
    }

    static int object(int kind, int x, int y) {
        return item(kind, 0) | y << 8 | x;
    }

    /** A living monster word with its hit points. */
    static int monster(int x, int y, int hp, boolean elite) {
        // Elite adds bit 23 to the living bit. 100 hit points are 0x64000000.
        return hp << 24 | (elite ? 0x900000 : 0x100000) | y << 8 | x;
    }

    /** Makes the monster the level's only one. */
    static void alone(int monster) {
        canvas.monsters[0][0] = monster;
        canvas.monsterCount = 1;
    }

    /**
     * Walls a monster in with inert objects (kind 17) from slot 0 on, west side first, on all sides
     * but openDx's (0: none).
     */
    static void pin(int x, int y, int openDx) {
        int[][] sides = { { -1, 0 }, { 1, 0 }, { 0, -1 }, { 0, 1 } };
        int slot = 0;
        for (int[] side : sides) {
            // openDx 0 matches no side, so all four are walled. Otherwise three objects are
            // placed.
            if (side[0] != openDx || side[1] != 0) {
                canvas.mapObjects[slot++][0] = object(17, x + side[0], y + side[1]);
            }
        }
    }
}
