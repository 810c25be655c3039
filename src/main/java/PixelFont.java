/*
 * Renders text from a built-in bitmap font on MIDP Graphics by stamping a 1x1 image once for each
 * lit pixel. setColor paints that one-pixel buffer, so it sets the color for every later draw
 * call. Each character code indexes glyphWidths and glyphOffsets, and the offset picks the glyph's
 * rows in glyphBits. drawPlain draws at 1:1, drawTall doubles each pixel vertically, and drawWide
 * doubles it horizontally with a 2-pixel gap after each glyph. getLineHeight and getTextWidth give
 * the sizes of the tall and wide layouts.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PixelFont { 
   
   /**
    * Rows drawn per glyph. glyphOffsets are spaced 13 apart, so a larger value reads rows
    * belonging to the following glyph.
    */
   public int height = 13; 
   public Graphics bufferGraphics; 
   /**
    * One-pixel mutable image used as the brush. MIDP fills a new mutable image with white, so text
    * draws white until setColor is called.
    */
   public Image buffer = Image.createImage(1, 1); 
      
   public PixelFont() {
      // Runs after the field initializers, so buffer already exists here.
      bufferGraphics = buffer.getGraphics(); 
   } 
   
   /**
    * Fills the buffer's single pixel, so every later drawImage of it stamps this color; the color
    * of the Graphics passed to the draw methods plays no part.
    */
   public final void setColor(int color) { 
      bufferGraphics.setColor(color); 
      bufferGraphics.fillRect(0, 0, 1, 1); 
   }
   
   
   /**
    * Doubled because drawTall spends two screen rows on each glyph row, so 13 rows give 26 pixels.
    */
   public final int getLineHeight() { 
      return (height << 1); 
   } 
		// 13 rows per glyph; each row is 16 bits with the leftmost pixel in the top bit
		public static int[] glyphBits={
	0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8192, 8192, 8192, 8192, 8192, 0, 8192, 0,
            0, 0, 0, 0, 0, 20480, 20480, 20480, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4608, 5120, 65280, 9216, 65280, 18432,
            18432, 0, 0, 0, 0, 0, 0, 31744, 37376, 61440, 7168, 4608, 37376, 31744, 4096, 0, 0, 0, 0, 0, 12416, 18688,
            18944, 12992, 1312, 2336, 4288, 0, 0, 0, 0, 0, 0, 7168, 8704, 5120, 14336, 17664, 16896, 15744, 0, 0, 0, 0,
            0, 0, 16384, 16384, 16384, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4096, 8192, 16384, 16384, 16384, 16384, 16384,
            8192, 4096, 0, 0, 0, 0, 16384, 8192, 4096, 4096, 4096, 4096, 4096, 8192, 16384, 0, 0, 0, 0, 43008, 28672,
            20480, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2048, 2048, 32512, 2048, 2048, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 8192, 8192, 0, 0, 0, 0, 0, 0, 0, 0, 0, 61440, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8192, 0, 0, 0, 0,
            0, 0, 4096, 8192, 8192, 16384, 16384, 16384, 32768, 0, 0, 0, 0, 0, 0, 15360, 16896, 16896, 16896, 16896,
            16896, 15360, 0, 0, 0, 0, 0, 0, 2048, 6144, 10240, 2048, 2048, 2048, 2048, 0, 0, 0, 0, 0, 0, 15360, 16896,
            512, 1024, 2048, 12288, 32256, 0, 0, 0, 0, 0, 0, 15360, 16896, 512, 7168, 512, 16896, 15360, 0, 0, 0, 0, 0,
            0, 3072, 5120, 9216, 17408, 65024, 1024, 1024, 0, 0, 0, 0, 0, 0, 15872, 8192, 31744, 16896, 512, 16896,
            15360, 0, 0, 0, 0, 0, 0, 15360, 16384, 16384, 23552, 16896, 16896, 15360, 0, 0, 0, 0, 0, 0, 32256, 1024,
            1024, 2048, 2048, 4096, 4096, 0, 0, 0, 0, 0, 0, 15360, 16896, 16896, 15360, 16896, 16896, 15360, 0, 0, 0, 0,
            0, 0, 15360, 16896, 16896, 15872, 512, 512, 15360, 0, 0, 0, 0, 0, 0, 0, 0, 16384, 0, 0, 0, 16384, 0, 0, 0,
            0, 0, 0, 0, 0, 16384, 0, 0, 0, 16384, 16384, 0, 0, 0, 0, 0, 0, 1536, 14336, 16384, 14336, 1536, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 32256, 0, 32256, 0, 0, 0, 0, 0, 0, 0, 0, 0, 24576, 7168, 512, 7168, 24576, 0, 0, 0, 0, 0, 0,
            0, 15360, 16896, 512, 3072, 4096, 0, 4096, 0, 0, 0, 0, 0, 0, 16128, 24960, 40512, 41024, 40512, 24960,
            16128, 0, 0, 0, 0, 0, 0, 4096, 10240, 17408, 17408, 31744, 17408, 17408, 0, 0, 0, 0, 0, 0, 28672, 18432,
            18432, 28672, 18432, 18432, 28672, 0, 0, 0, 0, 0, 0, 6144, 8192, 16384, 16384, 16384, 8192, 6144, 0, 0, 0,
            0, 0, 0, 24576, 20480, 18432, 18432, 18432, 20480, 24576, 0, 0, 0, 0, 0, 0, 30720, 16384, 16384, 28672,
            16384, 16384, 30720, 0, 0, 0, 0, 0, 0, 30720, 16384, 16384, 28672, 16384, 16384, 16384, 0, 0, 0, 0, 0, 0,
            28672, 16384, 16384, 22528, 18432, 18432, 14336, 0, 0, 0, 0, 0, 0, 18432, 18432, 18432, 30720, 18432, 18432,
            18432, 0, 0, 0, 0, 0, 0, 16384, 16384, 16384, 16384, 16384, 16384, 16384, 0, 0, 0, 0, 0, 0, 2048, 2048,
            2048, 2048, 2048, 34816, 28672, 0, 0, 0, 0, 0, 0, 18432, 20480, 24576, 24576, 24576, 20480, 18432, 0, 0, 0,
            0, 0, 0, 16384, 16384, 16384, 16384, 16384, 16384, 30720, 0, 0, 0, 0, 0, 0, 16640, 25344, 21760, 21760,
            21760, 21760, 18688, 0, 0, 0, 0, 0, 0, 17408, 25600, 21504, 21504, 21504, 21504, 19456, 0, 0, 0, 0, 0, 0,
            6144, 9216, 16896, 16896, 16896, 9216, 6144, 0, 0, 0, 0, 0, 0, 28672, 18432, 18432, 28672, 16384, 16384,
            16384, 0, 0, 0, 0, 0, 0, 6144, 9216, 16896, 16896, 16896, 15360, 7936, 0, 0, 0, 0, 0, 0, 24576, 20480,
            20480, 24576, 24576, 20480, 18432, 0, 0, 0, 0, 0, 0, 12288, 18432, 16384, 12288, 2048, 18432, 12288, 0, 0,
            0, 0, 0, 0, 31744, 4096, 4096, 4096, 4096, 4096, 4096, 0, 0, 0, 0, 0, 0, 17408, 17408, 17408, 17408, 17408,
            17408, 14336, 0, 0, 0, 0, 0, 0, 17408, 17408, 17408, 17408, 17408, 10240, 4096, 0, 0, 0, 0, 0, 0, 18688,
            18688, 18688, 18688, 18688, 21760, 25344, 0, 0, 0, 0, 0, 0, 18432, 18432, 12288, 12288, 12288, 18432, 18432,
            0, 0, 0, 0, 0, 0, 17408, 17408, 10240, 4096, 4096, 4096, 4096, 0, 0, 0, 0, 0, 0, 15360, 1024, 2048, 4096,
            8192, 16384, 31744, 0, 0, 0}; 
     
	/**
	 * Start index into glyphBits for each character code, 13 apart from space (32) onward; codes
	 * below 32 share offset 0. The table ends at code 90 ('Z'), so any higher code, lowercase
	 * included, throws ArrayIndexOutOfBoundsException in every draw and measure method.
	 */
	public static short[] glyphOffsets={
	0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
	0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
	0,13,26,39,52,65,78,91,104,117,130,143,156,169,182,195,
	208,221,234,247,260,273,286,299,312,325,338,351,364,377,390,403,
	416,429,442,455,468,481,494,507,520,533,546,559,572,585,598,611,
	624,637,650,663,676,689,702,715,728,741,754}; 

		/**
		 * Advance width in pixels for each character code, covering the same codes 0 to 90 as
		 * glyphOffsets. Codes below 32 have width 0 and draw nothing, and 'A' is 6 and 'B' is 5.
		 */
		public static byte[] glyphWidths={
	0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
	0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
	4,4,5,8,8,12,9,3,5,5,5,8,4,5,4,4,7,5,7,7,7,7,7,7,7,7,4,4,8,8,8,8,10,6,5,
	5,5,5,5,5,5,2,5,5,5,8,6,7,5,8,5,5,6,6,6,8,5,6,6}; 
		
   /**
    * Sums the raw glyph widths with no spacing, which matches the advance used by drawPlain and
    * drawTall; "AB" gives 6 + 5 = 11.
    */
   public final static int measureWidth(String text) { 
      int length = text.length(); 
      int i = 0; 
      int width = 0; 
      
      while (i < length) {
         width += glyphWidths[text.charAt(i++)]; 
      }
      return width; 
   }
   
   
   public final int getTextWidth(String text) { 
      // Adds 2 pixels between each pair of glyphs, matching the gap drawWide inserts: "AB" gives
      // 11 + 2 = 13. An empty string gives -2.
      return (measureWidth(text) + ((text.length() - 1) << 1)); 
   }
   
   
   /**
    * Draws text at twice the font height with no gaps between glyphs; x and y are the top-left
    * corner of the first glyph.
    */
   public final void drawTall(Graphics g, int x, int y, String text) {

      int length = text.length(); 
      int initialX = x; 
      int initialY = y; 
      
      for (int i = 0; i < length; ++i) {
         char c = text.charAt(i); 
         byte width = glyphWidths[c]; 
         int offset = glyphOffsets[c]; 
         
         for (int row = 0; row < height; ++row) {
            // Starts at the top bit of the 16-bit row, which holds the glyph's leftmost pixel.
            int mask = 32768; 
            int bits = glyphBits[offset + row]; 
            
            for (int col = 0; col < width; ++col) {
               if ((bits & mask) == mask) {
                  // Two stamps, plus y stepping by 2 per row, make each font pixel 1 wide and 2
                  // tall.
                  g.drawImage(buffer, x, y, Graphics.TOP | Graphics.LEFT); 
                  g.drawImage(buffer, x, y + 1, Graphics.TOP | Graphics.LEFT); 
               }
               mask >>= 1; 
               ++x; 
            }
            // Returns to the glyph's left edge for the next row.
            x = initialX; 
            y += 2; 
         }
         // Restores the top line and moves the pen right by the glyph width, so the next glyph
         // starts flush against this one.
         y = initialY; 
         x = initialX + width; 
         initialX += width; 
      }
   }
   
   
   /**
    * Draws text at normal height with each lit pixel stamped twice side by side, thickening
    * strokes by one pixel, and leaves 2 pixels after every glyph.
    */
   public final void drawWide(Graphics g, int x, int y, String text) {
      int length = text.length(); 
      int initialX = x; 
      int initialY = y; 
      
      for (int i = 0; i < length; ++i) {
         char c = text.charAt(i); 
         byte width = glyphWidths[c]; 
         int offset = glyphOffsets[c]; 
         
         for (int row = 0; row < height; ++row) {
            int mask = 32768; 
            int bits = glyphBits[offset + row]; 
            
            for (int col = 0; col < width; ++col) {
               if ((bits & mask) == mask) {
                  g.drawImage(buffer, x, y, Graphics.TOP | Graphics.LEFT); 
                  // Columns still advance by 1, so the second stamp overlaps the next column and a
                  // glyph covers width + 1 pixels.
                  g.drawImage(buffer, x + 1, y, Graphics.TOP | Graphics.LEFT); 
               }
               mask >>= 1; 
               ++x; 
            }
            y += 1; 
            x = initialX; 
         }
         y = initialY; 
         // The advance is width + 2, so with 'A' drawn at x = 0, the following 'B' starts at 8.
         x = initialX + width + 2; 
         initialX += (width + 2); 
      }
   }
   
   
   /**
    * Draws text at its stored 1:1 size, placing each glyph directly after the previous one by its
    * width, which is the layout measureWidth describes.
    */
   public final void drawPlain(Graphics g, int x, int y, String text) {
      int length = text.length(); 
      int initialX = x; 
      int initialY = y; 
      
      for (int i = 0; i < length; ++i) {
         char c = text.charAt(i); 
         byte width = glyphWidths[c]; 
         int offset = glyphOffsets[c]; 
         
         for (int row = 0; row < height; ++row) {
            int mask = 32768; 
            int bits = glyphBits[offset + row]; 
            
            // The largest width in glyphWidths is 12, so the mask stays within the 16 bits of each
            // row.
            for (int col = 0; col < width; ++col) {
               if ((bits & mask) == mask) {
                  g.drawImage(buffer, x, y, Graphics.TOP | Graphics.LEFT); 
               }
               mask >>= 1; 
               ++x; 
            }
            y += 1; 
            x = initialX; 
         }
         y = initialY; 
         x = initialX + width; 
         initialX += (width); 
      }
   }
}
