/*
 * Draws text made of character codes up to 'Z' from a built-in bitmap font by stamping a 1x1 image
 * once for each lit pixel, so the color last set through setColor is the color of all text drawn
 * after it. Each character code indexes glyphOffsets for its first row in glyphBits and
 * glyphWidths for how many columns to read, and every glyph has charHeight rows. drawPlainText
 * draws at native size, drawText stretches each row to two pixels tall, and drawBoldText widens
 * each pixel to two columns and leaves a 2-pixel gap between characters. getBaseWidth and
 * getTextWidth measure strings without drawing, and getLineHeight gives the height of drawText's
 * doubled rows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    
    public Graphics graphics;
    /**
     * This one-pixel mutable image is the only brush. Every lit glyph pixel is a drawImage of it,
     * so it must hold the wanted color before any draw call.
     */
    public Image glyphBuffer = Image.createImage(1,1);
    
    /**
     * Rows per glyph. glyphOffsets steps by 13, so this value must match the table layout or rows
     * belonging to neighbouring glyphs get read.
     */
    public int charHeight = 13;

    public BitmapFont() {
        // Keeps the image's own Graphics so setColor can repaint the brush pixel. It is separate
        // from the Graphics passed to the draw methods, which is where glyphs land.
        graphics = glyphBuffer.getGraphics();
    }
    // Paints the 1x1 pixel image used to draw every glyph point
    public final void setColor(int color) {
        graphics.setColor(color);
        graphics.fillRect(0,0,1,1);
    }
    public final int getLineHeight() {
        // Matches drawText, which emits two screen rows for each glyph row, so 13 rows give 26.
        return (charHeight<<1);
    }

    // One row per entry (13 per glyph), pixels from the high bit 0x8000 leftwards
    public static int[] glyphBits = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8192, 8192, 8192, 8192, 8192, 0, 8192, 0, 0, 0, 0, 0, 0, 20480, 20480, 20480, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4608, 5120, 65280, 9216, 65280, 18432, 18432, 0, 0, 0, 0, 0, 0, 31744, 37376, 61440, 7168, 4608, 37376, 31744, 4096, 0, 0, 0, 0, 0, 12416, 18688, 18944, 12992, 1312, 2336, 4288, 0, 0, 0, 0, 0, 0, 7168, 8704, 5120, 14336, 17664, 16896, 15744, 0, 0, 0, 0, 0, 0, 16384, 16384, 16384, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4096, 8192, 16384, 16384, 16384, 16384, 16384, 8192, 4096, 0, 0, 0, 0, 16384, 8192, 4096, 4096, 4096, 4096, 4096, 8192, 16384, 0, 0, 0, 0, 43008, 28672, 20480, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2048, 2048, 32512, 2048, 2048, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8192, 8192, 0, 0, 0, 0, 0, 0, 0, 0, 0, 61440, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8192, 0, 0, 0, 0, 0, 0, 4096, 8192, 8192, 16384, 16384, 16384, 32768, 0, 0, 0, 0, 0, 0, 15360, 16896, 16896, 16896, 16896, 16896, 15360, 0, 0, 0, 0, 0, 0, 2048, 6144, 10240, 2048, 2048, 2048, 2048, 0, 0, 0, 0, 0, 0, 15360, 16896, 512, 1024, 2048, 12288, 32256, 0, 0, 0, 0, 0, 0, 15360, 16896, 512, 7168, 512, 16896, 15360, 0, 0, 0, 0, 0, 0, 3072, 5120, 9216, 17408, 65024, 1024, 1024, 0, 0, 0, 0, 0, 0, 15872, 8192, 31744, 16896, 512, 16896, 15360, 0, 0, 0, 0, 0, 0, 15360, 16384, 16384, 23552, 16896, 16896, 15360, 0, 0, 0, 0, 0, 0, 32256, 1024, 1024, 2048, 2048, 4096, 4096, 0, 0, 0, 0, 0, 0, 15360, 16896, 16896, 15360, 16896, 16896, 15360, 0, 0, 0, 0, 0, 0, 15360, 16896, 16896, 15872, 512, 512, 15360, 0, 0, 0, 0, 0, 0, 0, 0, 16384, 0, 0, 0, 16384, 0, 0, 0, 0, 0, 0, 0, 0, 16384, 0, 0, 0, 16384, 16384, 0, 0, 0, 0, 0, 0, 1536, 14336, 16384, 14336, 1536, 0, 0, 0, 0, 0, 0, 0, 0, 0, 32256, 0, 32256, 0, 0, 0, 0, 0, 0, 0, 0, 0, 24576, 7168, 512, 7168, 24576, 0, 0, 0, 0, 0, 0, 0, 15360, 16896, 512, 3072, 4096, 0, 4096, 0, 0, 0, 0, 0, 0, 16128, 24960, 40512, 41024, 40512, 24960, 16128, 0, 0, 0, 0, 0, 0, 2048, 5120, 5120, 8704, 32512, 16640, 32896, 0, 0, 0, 0, 0, 0, 32256, 16640, 16640, 32512, 16640, 16640, 32256, 0, 0, 0, 0, 0, 0, 7936, 8576, 16384, 16384, 16384, 8576, 7680, 0, 0, 0, 0, 0, 0, 32256, 16640, 16512, 16512, 16512, 16640, 32256, 0, 0, 0, 0, 0, 0, 32512, 16384, 16384, 32512, 16384, 16384, 32512, 0, 0, 0, 0, 0, 0, 32512, 16384, 16384, 32256, 16384, 16384, 16384, 0, 0, 0, 0, 0, 0, 8064, 8256, 16384, 17344, 16448, 8256, 8064, 0, 0, 0, 0, 0, 0, 16640, 16640, 16640, 32512, 16640, 16640, 16640, 0, 0, 0, 0, 0, 0, 16384, 16384, 16384, 16384, 16384, 16384, 16384, 0, 0, 0, 0, 0, 0, 2048, 2048, 2048, 2048, 2048, 34816, 28672, 0, 0, 0, 0, 0, 0, 16640, 17920, 18432, 21504, 25088, 16640, 16512, 0, 0, 0, 0, 0, 0, 16384, 16384, 16384, 16384, 16384, 16384, 32512, 0, 0, 0, 0, 0, 0, 24768, 24768, 20800, 20800, 19008, 19008, 17472, 0, 0, 0, 0, 0, 0, 16640, 24832, 20736, 18688, 17664, 17152, 16640, 0, 0, 0, 0, 0, 0, 7936, 8320, 16448, 16448, 16448, 8320, 7936, 0, 0, 0, 0, 0, 0, 32256, 16640, 16640, 32256, 16384, 16384, 16384, 0, 0, 0, 0, 0, 0, 7936, 8320, 16448, 16448, 16448, 8832, 8128, 0, 0, 0, 0, 0, 0, 32512, 16512, 16512, 32512, 17408, 17152, 16512, 0, 0, 0, 0, 0, 0, 15872, 16640, 16384, 15872, 256, 16640, 15872, 0, 0, 0, 0, 0, 0, 32512, 2048, 2048, 2048, 2048, 2048, 2048, 0, 0, 0, 0, 0, 0, 16640, 16640, 16640, 16640, 16640, 25344, 15872, 0, 0, 0, 0, 0, 0, 32896, 16640, 16640, 8704, 9216, 5120, 2048, 0, 0, 0, 0, 0, 0, 33288, 17680, 17680, 18592, 10400, 10400, 4160, 0, 0, 0, 0, 0, 0, 33024, 16896, 9216, 6144, 9216, 16896, 33024, 0, 0, 0, 0, 0, 0, 32896, 16640, 8704, 5120, 2048, 2048, 2048, 0, 0, 0, 0, 0, 0, 32512, 512, 1024, 6144, 8192, 16384, 65280, 0, 0, 0
    };
    // Start index in glyphBits for each character code
    public static short[] glyphOffsets = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 13, 26, 39, 52, 65, 78, 91, 104, 117, 130, 143, 156, 169, 182, 195, 208, 221, 234, 247, 260, 273, 286, 299, 312, 325, 338, 351, 364, 377, 390, 403, 416, 429, 442, 455, 468, 481, 494, 507, 520, 533, 546, 559, 572, 585, 598, 611, 624, 637, 650, 663, 676, 689, 702, 715, 728, 741, 754};
    // Pixel width of each character code
    public static byte[] glyphWidths = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 5, 8, 8, 12, 9, 3, 5, 5, 5, 8, 4, 5, 4, 4, 7, 5, 7, 7, 7, 7, 7, 7, 7, 7, 4, 4, 8, 8, 8, 8, 10, 9, 8, 8, 9, 7, 7, 10, 8, 2, 5, 9, 8, 10, 8, 10, 8, 10, 9, 8, 8, 8, 9, 13, 8, 9, 8};


    /**
     * Sums per-character widths with no spacing. Every character must be below glyphWidths.length
     * (91, up to 'Z'); a lowercase letter or any higher code throws
     * ArrayIndexOutOfBoundsException, and control codes below 32 add 0. Example: two characters of
     * widths 8 and 7 give 15.
     */
    public static int getBaseWidth(String text) {
        int width = 0;

        for (int i = 0, len = text.length(); i < len; i++) {
            width += glyphWidths[text.charAt(i)];
        }

        return width;
    }

    public final int getTextWidth(String text) {
        // Adds 2 pixels for each gap between characters, the spacing drawBoldText uses. With
        // widths 8 and 7 this gives 15 + 2 = 17.
        return getBaseWidth(text) + (((text.length()-1)<<1));
    }

    public final void drawText(Graphics g, int x, int y, String text) {
        
    // OX and OY hold the pen position for the current character. x and y are scratch coordinates
    // moved across its pixels and reset to OX/OY before each character.
    for (int i = 0, len = text.length(),OX=x,OY=y; i < len; i++,x=OX,y=OY) {
        char c = text.charAt(i);
        byte glyphWidth = glyphWidths[c];
        short glyphOffset = glyphOffsets[c];

            // Each row restarts at the glyph's left edge (x=OX) while y keeps growing, so the
            // glyph is scanned top to bottom.
            for (int row = 0; row < charHeight; row++,x=OX) {
                // The leftmost column is bit 0x8000 and each column shifts one bit right, so a row
                // value of 0x4000 lights only column 1. Only the top glyphWidth bits are read.
                int rowMask = 0x8000;
                int rowData = glyphBits[glyphOffset+row];
 
                    for (int col = 0; col < glyphWidth; col++) {
                        // The mask holds a single bit, so this test is true exactly when that bit
                        // is set in the row.
                        if ((rowData & rowMask) == rowMask) {
                            // Double height
                            g.drawImage(glyphBuffer,x,y,Graphics.LEFT|Graphics.TOP);
                            g.drawImage(glyphBuffer,x,y+1,Graphics.LEFT|Graphics.TOP);
                        }
                        rowMask >>= 1;
                        x++;
                    }
                // Rows step by two because each was drawn at y and y+1. This makes the glyph 26
                // pixels tall without widening it.
                y+=2;
            }
        // Advances by the glyph width only, so characters touch with no extra gap.
        OX+=glyphWidth;
        x=OX;
        y=OY;
        }
    }
    public final void drawBoldText(Graphics g, int x, int y, String text) {
        
    for (int i = 0, len = text.length(),OX=x,OY=y; i < len; i++,x=OX,y=OY) {
        char c = text.charAt(i);
        byte glyphWidth = glyphWidths[c];
        short glyphOffset = glyphOffsets[c];

            for (int row = 0; row < charHeight; row++,x=OX) {
                int rowMask = 0x8000;
                int rowData = glyphBits[glyphOffset+row];
 
                    for (int col = 0; col < glyphWidth; col++) {
                        if ((rowData & rowMask) == rowMask) {
                            // Bold
                            g.drawImage(glyphBuffer,x,y,Graphics.LEFT|Graphics.TOP);
                            // The second copy one column to the right thickens vertical strokes,
                            // and the glyph's rightmost column spills one pixel past its width.
                            g.drawImage(glyphBuffer,x+1,y,Graphics.LEFT|Graphics.TOP);
                        }
                        rowMask >>= 1;
                        x++;
                    }
                y++;
            }
        // The extra 2 pixels leave room for the widened last column plus a gap, and match the
        // spacing getTextWidth counts.
        OX+=glyphWidth+2;
        x=OX;
        y=OY;
        }
    }
    /**
     * Uses the same scan as drawText but draws one screen pixel for each lit bit, so a glyph is
     * charHeight (13) pixels tall. The advance has no gap, matching getBaseWidth.
     */
    public final void drawPlainText(Graphics g, int x, int y, String text) {
        
    for (int i = 0, len = text.length(),OX=x,OY=y; i < len; i++,x=OX,y=OY) {
        char c = text.charAt(i);
        byte glyphWidth = glyphWidths[c];
        short glyphOffset = glyphOffsets[c];

            for (int row = 0; row < charHeight; row++,x=OX) {
                int rowMask = 0x8000;
                int rowData = glyphBits[glyphOffset+row];
 
                    for (int col = 0; col < glyphWidth; col++) {
                        if ((rowData & rowMask) == rowMask) {
                            g.drawImage(glyphBuffer,x,y,Graphics.LEFT|Graphics.TOP);
                        }
                        rowMask >>= 1;
                        x++;
                    }
                y++;
            }
        OX+=glyphWidth;
        x=OX;
        y=OY;
        }
    }




}
