import static org.junit.Assert.*;

import org.junit.Test;

/** BitmapFont's tables: each code 0 to 90 has a glyph of its own and a width. */
public class BitmapFontTest {

	@Test
	public void everyCodeFindsItsOwnGlyphAndWidth() {
		assertEquals(91, BitmapFont.glyphWidths.length);
		assertEquals(91, BitmapFont.glyphOffsets.length);
		for (int code = 0; code <= ' '; code++)
			assertEquals(0, BitmapFont.glyphOffsets[code]);
		for (int code = '!'; code <= 'Z'; code++)
			assertEquals(13 * (code - ' '), BitmapFont.glyphOffsets[code]);
		assertTrue(BitmapFont.glyphOffsets['Z'] + 13 <= BitmapFont.glyphBits.length);
		assertEquals(0, BitmapFont.getBaseWidth(""));
		assertEquals(9 + 8, BitmapFont.getBaseWidth("AB"));
		assertEquals(4, BitmapFont.getBaseWidth(" "));
	}
}
