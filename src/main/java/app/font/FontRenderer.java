/*
 * Draws text from a bitmap font strip by clipping to one glyph's rectangle at a time and blitting
 * the whole image, shifted so that glyph lands under the pen. charToIndex maps each char to a
 * glyphTable entry, and drawString and measureWidth both step by width plus one pixel, so measured
 * widths match drawn ones. Both methods keep their working values in shared instance fields, so
 * one renderer must not be used by two threads at once.
 */
package app.font;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FontRenderer {

    Image fontImage;

    FontRenderer() {
        try {
            // If loading throws IOException, the exception is swallowed and fontImage stays null.
            fontImage = Image.createImage("/prm/fnt.png");
        } catch (IOException e) {
        }
    } // FontRenderer constructor

    // char to index in glyphs
    int charToIndex(char ch) {
        // Punctuation and digits map directly, e.g. '0' (48) gives 16; lowercase 'a' (97) gives 34
        // and Cyrillic 'А' (1040) gives 60.
        if (ch >= 32 && ch <= 64)
            return ch - 32; // Space ! " # $ % & ' ( ) * + , - . / 0 1 2 3 4 5 6 7 8 9 : ; < = > ? @
        else if (ch >= 97 && ch <= 122)
            return 34 + (ch - 97); // a b c ... z
        else if (ch >= 1040 && ch <= 1103)
            return 60 + (ch - 1040); // А ... я
        else
            switch (ch) {
            case 68:
                return 33; // D

            case 169:
                return 124; // ©

            // Any other char, including every Latin capital except D, uses glyph 123.
            default:
                return 123; // fallback glyph
            }
    } // charToIndex

    short glyphOffsetX, glyphOffsetY;

    int charAdvance = 0, glyphClipH = 0;

    int glyphIndex = 0, drawPenX = 0;

    short savedClipX, savedClipY, savedClipW, savedClipH;

    // each entry: bits 0-4 glyph width, bits 5-7 row in the font image, bits 8-15 x offset in the font image
    int[] glyphTable = { 6, 1794, 2565, 4104, 6407, 8461, 12041, 14594, 15364, 16644, 17927, 19976, 22275, 23300, 24578,
            25350, 27143, 29190, 30983, 33031, 35079, 37127, 39175, 41223, 39, 2087, 4130, 4899, 5927, 7975, 10023,
            12070, 13868, 17192, 19495, 21543, 23590, 25383, 27431, 29477, 31015, 33063, 35106, 35876, 37158, 38946,
            39722, 42535, 71, 2119, 4167, 6213, 7750, 9541, 11079, 13127, 15178, 17990, 19783, 21829, 23368, 25672,
            27976, 30278, 32073, 34631, 36684, 40007, 42056, 104, 2408, 4713, 7273, 9832, 12136, 14440, 16743, 18791,
            20840, 23143, 25194, 28007, 30057, 32616, 34924, 38253, 137, 2699, 5768, 8071, 10124, 13448, 15751, 17799,
            19846, 21637, 23175, 25223, 27274, 30086, 31879, 33927, 35975, 38023, 40072, 42375, 167, 2215, 4263, 6310,
            8102, 9895, 11946, 14758, 16552, 18855, 20906, 23723, 26792, 29098, 31910, 33702, 35498, 38311, 40364 };

    /**
     * Each glyph row in the image is lineHeight pixels tall; BOTTOM and BASELINE anchors both lift
     * y by baselineOffset.
     */
    short lineHeight = 19, baselineOffset = 16;

    void drawString(Graphics g, String s, int x, int y, int anchor) {
        savedClipX = (short) g.getClipX();
        savedClipY = (short) g.getClipY();
        savedClipW = (short) g.getClipWidth();
        savedClipH = (short) g.getClipHeight();

        // With HCENTER, a 40-pixel string anchored at x=100 starts at 80.
        if ((anchor & Graphics.HCENTER) != 0)
            x = x - (measureWidth(s, s.length()) / 2);
        else if ((anchor & Graphics.RIGHT) != 0)
            x = x - measureWidth(s, s.length());

        // Y axis depends on anchor values
        if (((anchor & Graphics.BOTTOM) != 0) || ((anchor & Graphics.BASELINE) != 0))
            y = y - baselineOffset;

        drawPenX = 0;
        for (int i = 0; i < s.length(); i++) {
            // LOOKUP
            glyphIndex = charToIndex(s.charAt(i));

            glyphOffsetX = (short) ((glyphTable[glyphIndex] >> 8) & 0xFF);
            // The row bits pick a band lineHeight pixels tall, so row 2 starts 38 pixels down and
            // the image is drawn that far above y.
            glyphOffsetY = (short) (lineHeight * ((glyphTable[glyphIndex] >> 5) & 0x7));
            charAdvance = (glyphTable[glyphIndex] & 0x1F);
            glyphClipH = lineHeight;

            // DRAW GLYPH ONLY
            g.setClip(savedClipX, savedClipY, savedClipW, savedClipH); // restore clip before clipping to this glyph
            // clipRect intersects with the current clip, so the saved clip must be restored first;
            // otherwise each glyph's rectangle would be cut against the previous one and later
            // glyphs would not appear.
            g.clipRect(x + drawPenX, y, charAdvance, glyphClipH);
            // Shifting the image left by glyphOffsetX and up by glyphOffsetY puts the glyph's
            // top-left corner at the pen.
            g.drawImage(fontImage, x + drawPenX - glyphOffsetX, y - glyphOffsetY, Graphics.TOP | Graphics.LEFT);

            // next char
            drawPenX = drawPenX + charAdvance + 1;
        }
        // restore Clip
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    int textWidth = 0, lastIndex = 0, loopIndex = 0, reservedA = 0, reservedB = 0, reservedC = 0, reservedD = 0;

    int getTextHeight() {
        return lineHeight - 2;
    }

    int measureWidth(String s, int length) {
        textWidth = 0;
        lastIndex = 0;

        for (loopIndex = 0; loopIndex < length; loopIndex++) {
            lastIndex = charToIndex(s.charAt(loopIndex));
            // Each char adds its width plus a one-pixel gap, even after the last char, matching
            // drawString's pen step.
            textWidth += (glyphTable[lastIndex] & 0x1F) + 1;
        }

        return textWidth;
    }
}
