import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Rules a level rests on: small and big items score 1 and 5 and count towards the level's total; the random helper
 * stays in its range; a level's palette spliced into the tileset recolours the floor. One phone, left in the main
 * menu.
 */
public class PlayRulesTest {
    private static Board board;

    private static synchronized Board phone() throws Exception {
        if (board == null) {
            board = Phone.toMainMenu();
        }
        return board;
    }

    @Test
    public void itemsScoreOneAndFiveOnceAndCountTowardsTheTotal() throws Exception {
        Board board = phone();
        // five rows, the top one first: a big item in row 1, a small one in row 3, both in the runner's column
        byte[] map = new byte[2 + 5 * 6 + 2];
        // 2 + 6 + 3 is row 1, column 3; 2 + 18 + 3 is row 3, column 3.
        map[2 + 6 + 3] = 9;
        map[2 + 18 + 3] = 8;
        Sprite.loadMap(map);
        // 6 = 5 for the big item + 1 for the small one: the total counts points, not items.
        assertEquals(6, board.totalCollectibles);
        // A fresh, empty sprite list, so the runner is the only sprite.
        Board.spriteList = new Sprite[1];
        Board.spriteCount = 0;
        Sprite runner = new Sprite(1);
        runner.setState(3);
        // 3 * 16 puts the runner in row 3, the small item's row.
        runner.setPosition(-5, 3 * 16, 0);
        runner.updateTiles();
        runner.update();
        assertEquals(1, runner.stats[6]);
        // A second update on the same spot must not score again, because the tile was cleared.
        runner.update();
        assertEquals(1, runner.stats[6]);
        runner.setPosition(-5, 16, 0);
        runner.updateTiles();
        runner.update();
        assertEquals(6, runner.stats[6]);
        // mapData holds the tiles without the 2-byte header: row 1, column 3 is 6 + 3.
        assertEquals(0, Sprite.mapData[6 + 3]);
        assertEquals(0, Sprite.mapData[18 + 3]);
    }

    @Test
    public void randomValuesStayBelowTheirBound() throws Exception {
        Board board = phone();
        for (int bound : new int[] {1, 2, 6, 20, 256}) {
            boolean[] seen = new boolean[bound];
            for (int i = 0; i < 3000; i++) {
                int value = board.nextRandom(bound);
                assertTrue(bound + ": " + value, value >= 0 && value < bound);
                seen[value] = true;
            }
            // Full coverage is checked only for small bounds; with 3000 draws, 150 per value are
            // expected at 20.
            if (bound <= 20) {
                for (int value = 0; value < bound; value++) {
                    assertTrue(bound + ": never " + value, seen[value]);
                }
            }
        }
    }

    @Test
    public void levelPaletteRecoloursTheTileset() throws Exception {
        phone();
        Method create = Board.class.getDeclaredMethod("createImage", byte[].class, byte[].class);
        create.setAccessible(true);
        byte[] tileset = GameView.readResource(65550);
        // level 2's palette: an int, then the PLTE chunk from its type on; the tileset's own colours follow its PLTE type
        byte[] palette = GameView.readResource(65554);
        // Each call gets its own copy, so the first cannot change what the second reads.
        Image plain = (Image) create.invoke(null, tileset.clone(), null);
        Image level = (Image) create.invoke(null, tileset.clone(), palette);
        assertNotNull(level);
        int width = plain.getWidth();
        int height = plain.getHeight();
        int[] before = new int[width * height];
        int[] after = new int[width * height];
        plain.getRGB(before, 0, width, 0, 0, width, height);
        level.getRGB(after, 0, width, 0, 0, width, height);
        boolean changed = false;
        for (int i = 0; i < before.length; i++) {
            // Colours start at byte 41: 8 signature bytes + 25 for IHDR + 4 length + 4 type. In
            // the level palette, 4 for the int + 4 for the type gives 8.
            int index = colourIndex(tileset, 41, before[i]);
            // Every pixel takes the level's colour at the same palette index; alpha is masked off.
            assertEquals(colour(palette, 8, index), after[i] & 0xffffff);
            changed |= after[i] != before[i];
        }
        // At least one pixel must differ, or an unchanged palette would pass.
        assertTrue(changed);
    }

    private static int colour(byte[] data, int offset, int index) {
        int at = offset + 3 * index;
        return (data[at] & 0xff) << 16 | (data[at + 1] & 0xff) << 8 | data[at + 2] & 0xff;
    }

    /** The index of the colour in the PNG's palette, whose length is the int before the chunk type. */
    private static int colourIndex(byte[] png, int offset, int argb) {
        // The low two bytes of the chunk length, 8 and 7 bytes before the type ends; 48 bytes, for
        // example, make 16 colours.
        int count = ((png[offset - 6] & 0xff) << 8 | png[offset - 5] & 0xff) / 3;
        for (int index = 0; index < count; index++) {
            if (colour(png, offset, index) == (argb & 0xffffff)) {
                return index;
            }
        }
        throw new AssertionError("not in the palette: " + Integer.toHexString(argb));
    }
}
