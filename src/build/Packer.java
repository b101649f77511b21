/*
 * Turns text tables from a source directory into binary resource packs, string packs and a
 * property file, drawing placeholder art with Java2D in headless mode. main reads each table,
 * hands its lines to one builder per resource kind, and appends the returned byte arrays to three
 * lists in a fixed order, because a resource's id is its position in its pack. writePack then puts
 * a size and offset header in front of each list. The only shared state is sourceDir and
 * outputDir, which main sets before any reading or writing. Every image goes through one
 * indexed-PNG encoder, and each sprite sheet comes with a frame table of rectangles placed by a
 * simple row packer.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Builds the files the game reads from its jar: the packs r1, r2, r3, the string packs l0_0 and
 * l1_0, and the property file p. Everything is made from the text sources in the source
 * directory (src/main/res); the art is flat-coloured placeholders drawn here.
 *
 * Run as a single-file program: java src/build/Packer.java src/main/res target/classes
 *
 * Pack layout (GameView.readResource): int total size, int entry count, int offset per entry
 * (from the start of the file), then the entries. Resource id = file number << 16 | entry.
 */
public class Packer {

	/**
	 * Set from args[0] before any table is read; lines() resolves every source name against it, so
	 * nested names such as levels/legend.txt are relative to it.
	 */
	static Path sourceDir;
	/**
	 * Created with any missing parents in main; pack files and p are written directly under it,
	 * replacing files of the same name.
	 */
	static Path outputDir;

	public static void main(String[] args) throws Exception {
		// Set before any AWT class is used, because the graphics environment reads this property
		// when it starts; images and fonts can then be built without a display.
		System.setProperty("java.awt.headless", "true");
		sourceDir = Paths.get(args[0]);
		outputDir = Paths.get(args[1]);
		Files.createDirectories(outputDir);

		// Later keys with the same name replace earlier values.
		Map<String, String> art = keyValues(tableLines("art.txt"));
		Font font = makeFont(art);
		// A one-element array used as an out parameter: the glyph builder stores the cut glyph
		// height in it, and the ui sheet needs that height for frames whose height is written as
		// "font".
		int[] fontGlyphHeight = new int[1];
		byte[][] fontFiles = makeFont(art, font, fontGlyphHeight);
		Map<String, byte[]> parts = makeAnimationParts(tableLines("anims.txt"));
		Tileset tileset = new Tileset(tableLines("tileset.txt"));
		Map<String, byte[]> songs = makeSongs(tableLines("songs.txt"));
		// One shared 1x1 transparent PNG fills every slot that must exist but is not read, so the
		// entries after it keep their ids.
		byte[] blank = blankPng();

		List<byte[]> r1 = new ArrayList<>();
		r1.add(makeSplash(art, font));                                     // 65536
		r1.add(makeListArrows(art));                                       // 65537
		r1.add(makeArrow(art, "linkArrows", "arrowL"));                    // 65538
		r1.add(makeArrow(art, "linkArrows", "arrowR"));                    // 65539
		// Six slots, indexes 4 to 9, so that the first dots entry lands at index 10, which is
		// 65546.
		for (int i = 4; i <= 9; i++) {
			r1.add(blank);                                                 // 65540..65545, not read
		}
		byte[][] dots = makeDots(tableLines("dots.txt"));
		r1.add(dots[0]);                                                   // 65546
		r1.add(dots[1]);                                                   // 65547
		byte[][] tiles = makeTiles(tableLines("tiles.txt"));
		r1.add(tiles[0]);                                                  // 65548
		r1.add(tiles[1]);                                                  // 65549
		r1.add(tileset.image());                                           // 65550
		r1.add(tileset.index);                                             // 65551
		for (int level = 0; level <= 9; level++) {
			r1.add(tileset.palettePatch(level));                           // 65552..65561
		}
		r1.add(makeFlat(art, "frameSheet"));                               // 65562
		// Ids double as part numbers: part() looks up the decimal text of the id among the "part"
		// blocks of anims.txt.
		for (int id = 65563; id <= 65574; id++) {
			r1.add(part(parts, id));                                       // 65563..65574
		}

		List<byte[]> r2 = new ArrayList<>();
		r2.add(part(parts, 131072));                                       // 131072
		r2.add(makePortraits(art));                                        // 131073
		byte[][] ui = makeUi(tableLines("ui.txt"), fontGlyphHeight[0]);
		// makeUi returns {sheet, table}, but the table takes the lower id, so the two are added in
		// reverse order.
		r2.add(ui[1]);                                                     // 131074
		r2.add(ui[0]);                                                     // 131075
		r2.add(makeMenuBackground(art));                                   // 131076
		r2.add(makeTitle(art, font));                                      // 131077
		r2.add(fontFiles[0]);                                              // 131078
		r2.add(fontFiles[1]);                                              // 131079
		r2.add(blank);                                                     // 131080, not read
		r2.add(blank);                                                     // 131081, not read
		for (int id = 131082; id <= 131088; id++) {
			// Songs are keyed by the first field of their songs.txt line, so that field must be
			// the decimal resource id.
			byte[] song = songs.get(Integer.toString(id));
			check(song != null, "songs.txt: no song " + id);
			r2.add(song);                                                  // 131082..131088
		}
		// Maps each single character used in the level files to the byte value stored for that
		// cell.
		Map<Character, Integer> legend = legend(tableLines("levels/legend.txt"));
		for (int level = 0; level <= 9; level++) {
			r2.add(makeLevel(level, legend));                              // 131089..131098
		}

		List<byte[]> r3 = new ArrayList<>();
		// r3 ids start at 3 << 16 = 196608.
		r3.add(tileset.map());                                             // 196608
		r3.add(tileset.attrs);                                             // 196609
		ByteArrayOutputStream overrides = new ByteArrayOutputStream();
		// writeUTF writes a two-byte length and then the bytes, so this entry is 00 04 followed by
		// "void".
		new DataOutputStream(overrides).writeUTF("void");                  // no per-language overrides
		r3.add(overrides.toByteArray());                                   // 196610

		// Guards against an added or dropped entry shifting later ids. r1 is 4 images, 6 blanks, 2
		// dots, 2 tiles, the tileset image and index, 10 palette patches, the frame sheet and 12
		// parts, which makes 39. r2 is 1 part, the portraits, 2 ui, the menu, the title, 2 font, 2
		// blanks, 7 songs and 10 levels, which makes 27.
		check(r1.size() == 39 && r2.size() == 27 && r3.size() == 3, "entry counts");
		writePack("r1", r1);
		writePack("r2", r2);
		writePack("r3", r3);
		// Each language pack holds exactly 128 strings, so string id n is entry n of l0_0 or l1_0.
		for (int language = 0; language <= 1; language++) {
			writePack("l" + language + "_0", strings("lang" + language + ".txt"));
		}
		// p.txt is read with lines() rather than tableLines(), because properties() skips only
		// whole-line ';' comments, so a ';' inside a value is kept.
		Files.write(outputDir.resolve("p"), properties(lines("p.txt")));
	}

	// ------------------------------------------------------------------------------------------
	// text sources

	static List<String> lines(String name) throws IOException {
		// Reads the whole file as UTF-8; a missing file throws NoSuchFileException, which ends the
		// build.
		return Files.readAllLines(sourceDir.resolve(name), StandardCharsets.UTF_8);
	}

	/** Lines without comments (from ';') and blank lines, trimmed. */
	static List<String> tableLines(String name) throws IOException {
		// A ';' anywhere cuts off the rest of the line, so no table value can contain a semicolon;
		// for example "a = 1 ; note" becomes "a = 1".
		List<String> result = new ArrayList<>();
		for (String line : lines(name)) {
			int comment = line.indexOf(';');
			if (comment >= 0) {
				line = line.substring(0, comment);
			}
			line = line.trim();
			if (!line.isEmpty()) {
				result.add(line);
			}
		}
		return result;
	}

	static Map<String, String> keyValues(List<String> lines) {
		Map<String, String> map = new LinkedHashMap<>();
		for (String line : lines) {
			// Splits at the first '=', so a value may itself contain '=' ("x = a=b" gives key x
			// and value a=b); eq > 0 rejects a line that starts with '='.
			int eq = line.indexOf('=');
			check(eq > 0, "expected key = value: " + line);
			// LinkedHashMap keeps the first-seen order even when a repeated key replaces a value.
			map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
		}
		return map;
	}

	static String get(Map<String, String> map, String key) {
		String value = map.get(key);
		check(value != null, "missing " + key);
		return value;
	}

	static int[] size(String text) {
		// Only a lower-case x separates the numbers; "36 x 56" gives {36, 56}, and text with no x
		// throws ArrayIndexOutOfBoundsException.
		String[] wh = text.split("x");
		return new int[] { Integer.parseInt(wh[0].trim()), Integer.parseInt(wh[1].trim()) };
	}

	static Color colour(String hex) {
		// Six hex digits RRGGBB; Color(int) ignores the top byte and always gives an opaque
		// colour.
		return new Color(Integer.parseInt(hex, 16));
	}

	static Color shade(Color c, double factor) {
		// Casts truncate, so 255 * 0.6 gives 153; the factor must keep every channel within
		// 0..255, which factors below 1 always do, or Color throws.
		return new Color((int) (c.getRed() * factor), (int) (c.getGreen() * factor), (int) (c.getBlue() * factor));
	}

	static void check(boolean condition, String message) {
		// Every validation failure ends the run with this exception and its message.
		if (!condition) {
			throw new IllegalStateException(message);
		}
	}

	// ------------------------------------------------------------------------------------------
	// containers

	static void writePack(String name, List<byte[]> entries) throws IOException {
		// 8 bytes for the total and the count, plus 4 per offset; with 3 entries the header is 20
		// bytes and the first entry starts at offset 20.
		int headerSize = 8 + 4 * entries.size();
		int total = headerSize;
		for (byte[] entry : entries) {
			total += entry.length;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(total);
		out.writeInt(entries.size());
		// Offsets count from the start of the file, because they begin after the header.
		int offset = headerSize;
		for (byte[] entry : entries) {
			out.writeInt(offset);
			offset += entry.length;
		}
		for (byte[] entry : entries) {
			out.write(entry);
		}
		// Cross-checks the computed total against the bytes actually written.
		check(bytes.size() == total, name + ": size");
		Files.write(outputDir.resolve(name), bytes.toByteArray());
	}

	/** lang<n>.txt: "id<TAB>text" lines, ids 0..127, each packed as one writeUTF entry. */
	static List<byte[]> strings(String name) throws IOException {
		// A null slot means the id has not been seen yet, which is how repeats and gaps are found.
		String[] texts = new String[128];
		for (String line : lines(name)) {
			// Lines are raw: no trimming and no ';' comments, so text after the tab keeps its
			// spaces and semicolons.
			if (line.isEmpty()) {
				continue;
			}
			int tab = line.indexOf('\t');
			// tab > 0 requires at least one character of id before the tab.
			check(tab > 0, name + ": expected id<TAB>text: " + line);
			int id = Integer.parseInt(line.substring(0, tab).trim());
			check(id >= 0 && id < 128 && texts[id] == null, name + ": bad or repeated id " + id);
			// Everything after the first tab is taken as written, including further tabs and
			// trailing spaces.
			texts[id] = line.substring(tab + 1);
		}
		List<byte[]> entries = new ArrayList<>();
		for (int id = 0; id < 128; id++) {
			// Every id from 0 to 127 must be present, so the pack always has exactly 128 entries.
			check(texts[id] != null, name + ": missing id " + id);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// writeUTF throws UTFDataFormatException when the encoded text is longer than 65535
			// bytes.
			new DataOutputStream(bytes).writeUTF(texts[id]);
			entries.add(bytes.toByteArray());
		}
		return entries;
	}

	/** p: byte index, writeUTF value, repeated. */
	static byte[] properties(List<String> lines) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (String line : lines) {
			// Only lines whose first non-blank character is ';' are skipped; a ';' later in the
			// line stays in the value.
			if (line.trim().isEmpty() || line.trim().startsWith(";")) {
				continue;
			}
			int eq = line.indexOf('=');
			check(eq > 0, "p.txt: expected index = value: " + line);
			int index = Integer.parseInt(line.substring(0, eq).trim());
			// The index is written as a single byte; lines keep their file order, and a repeated
			// index is not rejected.
			check(index >= 1 && index <= 22, "p.txt: index 1..22: " + line);
			out.writeByte(index);
			out.writeUTF(line.substring(eq + 1).trim());
		}
		return bytes.toByteArray();
	}

	/** Frame table: u16 count, then s16 x, y, width, height per frame. */
	static byte[] frameTable(List<int[]> rects) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// writeShort keeps only the low 16 bits, so counts and coordinates must fit in 16 bits.
		out.writeShort(rects.size());
		for (int[] r : rects) {
			// Each rect is written as x, y, width, height, in the order layout() builds it.
			for (int v : r) {
				out.writeShort(v);
			}
		}
		return bytes.toByteArray();
	}

	// ------------------------------------------------------------------------------------------
	// PNG

	/** An indexed PNG (colour type 3): IHDR, PLTE, tRNS when a colour is transparent, IDAT, IEND. */
	static byte[] png(int width, int height, int[] palette, byte[] pixels) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The fixed 8-byte PNG signature.
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(header);
		h.writeInt(width);
		h.writeInt(height);
		// Bit depth 8, colour type 3 (palette), then compression, filter and interlace method 0.
		h.write(new byte[] { 8, 3, 0, 0, 0 });
		chunk(out, "IHDR", header.toByteArray());
		// PLTE takes only the RGB bytes; alpha goes to tRNS.
		byte[] plte = new byte[palette.length * 3];
		int lastTransparent = -1;
		for (int i = 0; i < palette.length; i++) {
			plte[3 * i] = (byte) (palette[i] >> 16);
			plte[3 * i + 1] = (byte) (palette[i] >> 8);
			plte[3 * i + 2] = (byte) palette[i];
			// Records the highest index whose alpha is not 255. tRNS needs entries only up to that
			// index, and PNG treats later entries as opaque; the palette {0x00000000, 0xff112233}
			// gives a one-byte tRNS holding 0.
			if ((palette[i] >>> 24) != 0xff) {
				lastTransparent = i;
			}
		}
		chunk(out, "PLTE", plte);
		if (lastTransparent >= 0) {
			byte[] alpha = new byte[lastTransparent + 1];
			for (int i = 0; i <= lastTransparent; i++) {
				alpha[i] = (byte) (palette[i] >>> 24);
			}
			chunk(out, "tRNS", alpha);
		}
		// Each scanline starts with filter type 0 (none). Array initialisation leaves that byte 0,
		// so a row takes width + 1 bytes.
		byte[] raw = new byte[height * (width + 1)];
		for (int y = 0; y < height; y++) {
			System.arraycopy(pixels, y * width, raw, y * (width + 1) + 1, width);
		}
		// Level 9 gives the smallest output; deflate is drained 8 KB at a time until it reports
		// finished.
		Deflater deflater = new Deflater(9);
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		while (!deflater.finished()) {
			packed.write(buffer, 0, deflater.deflate(buffer));
		}
		// Frees the deflater's native memory straight away instead of waiting for collection.
		deflater.end();
		chunk(out, "IDAT", packed.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return bytes.toByteArray();
	}

	/**
	 * The length field counts only the data, and the CRC covers the type and the data but not the
	 * length, as PNG requires.
	 */
	static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		out.writeInt(data.length);
		out.write(typeBytes);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		out.writeInt((int) crc.getValue());
	}

	/**
	 * The image as an indexed PNG. Fully transparent pixels become colour 0 (transparent); the
	 * other colours follow in the order they are first met. Drawing is done without
	 * anti-aliasing, so there are few colours.
	 */
	static byte[] png(BufferedImage image) throws IOException {
		int width = image.getWidth();
		int height = image.getHeight();
		Map<Integer, Integer> indexes = new LinkedHashMap<>();
		// getRGB returns non-premultiplied ARGB values in row order.
		int[] argb = image.getRGB(0, 0, width, height, null, 0, width);
		boolean transparent = false;
		for (int i = 0; i < argb.length; i++) {
			// Every fully transparent pixel becomes 0, so all of them share one palette entry;
			// partly transparent pixels are made opaque, so the output has opaque colours plus at
			// most one clear colour.
			if ((argb[i] >>> 24) == 0) {
				argb[i] = 0;
				transparent = true;
			} else {
				argb[i] |= 0xff000000;
			}
		}
		// When any transparent pixel exists, value 0 claims index 0; otherwise index 0 goes to the
		// first opaque colour met.
		if (transparent) {
			indexes.put(0, 0);
		}
		byte[] pixels = new byte[argb.length];
		for (int i = 0; i < argb.length; i++) {
			Integer index = indexes.get(argb[i]);
			if (index == null) {
				// The next index is the current map size, which hands out indexes in first-seen
				// order.
				index = indexes.size();
				indexes.put(argb[i], index);
			}
			// The cast keeps the low 8 bits, so indexes 128 to 255 are stored as negative bytes
			// with the right unsigned value.
			pixels[i] = (byte) (int) index;
		}
		check(indexes.size() <= 256, "more than 256 colours");
		int[] palette = new int[indexes.size()];
		for (Map.Entry<Integer, Integer> e : indexes.entrySet()) {
			// Entry 0 has alpha 0 when present, which makes png() write a tRNS chunk.
			palette[e.getValue()] = e.getKey();
		}
		return png(width, height, palette, pixels);
	}

	static byte[] blankPng() throws IOException {
		// One palette entry, fully transparent black, and a single pixel using it.
		return png(1, 1, new int[] { 0 }, new byte[1]);
	}

	static BufferedImage image(int width, int height) {
		return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	}

	static Graphics2D graphics(BufferedImage image) {
		Graphics2D g = image.createGraphics();
		// Anti-aliasing is off so edges add no blended colours, which keeps each sheet within the
		// 256-colour limit of png(BufferedImage).
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		return g;
	}

	// ------------------------------------------------------------------------------------------
	// shapes

	static Polygon polygon(int... xy) {
		Polygon p = new Polygon();
		// Takes x, y pairs; an odd count throws ArrayIndexOutOfBoundsException on the last x.
		for (int i = 0; i < xy.length; i += 2) {
			p.addPoint(xy[i], xy[i + 1]);
		}
		return p;
	}

	/**
	 * Draws one named shape filling the box (x, y, w, h). The colour may be "fill/second".
	 */
	static void shape(Graphics2D g, String shape, int x, int y, int w, int h, String colours) {
		String[] c = colours.split("/");
		Color main = colour(c[0]);
		// With no second colour, the main colour darkened to 60% is used.
		Color second = c.length > 1 ? colour(c[1]) : shade(main, 0.6);
		g.setColor(main);
		// r and b are the right and bottom edges, one past the last pixel column and row of the
		// box.
		int r = x + w;
		int b = y + h;
		// For "panel:TL", kind is "panel" and arg is "TL"; a shape with no ':' gets an empty arg.
		String kind = shape.contains(":") ? shape.substring(0, shape.indexOf(':')) : shape;
		String arg = shape.contains(":") ? shape.substring(shape.indexOf(':') + 1) : "";
		switch (kind) {
			case "rect":
				g.fillRect(x, y, w, h);
				break;
			case "frame":
				// A 2-pixel border drawn inside the box, with nothing filled in the middle.
				g.fillRect(x, y, w, 2);
				g.fillRect(x, b - 2, w, 2);
				g.fillRect(x, y, 2, h);
				g.fillRect(r - 2, y, 2, h);
				break;
			case "disc":
				// a disc in the second colour with the main colour inside it: a 1-pixel rim
				g.setColor(second);
				g.fillOval(x, y, w, h);
				g.setColor(main);
				g.fillOval(x + 1, y + 1, w - 2, h - 2);
				break;
			case "ring":
				// A 2-pixel stroke on an oval inset by one pixel keeps the ring inside the box;
				// the stroke stays set on g for later drawing with the same Graphics.
				g.setStroke(new BasicStroke(2));
				g.drawOval(x + 1, y + 1, w - 3, h - 3);
				break;
			case "diamond":
				g.fillPolygon(polygon(x + w / 2, y, r, y + h / 2, x + w / 2, b, x, y + h / 2));
				break;
			case "arrowL":
				g.fillPolygon(polygon(r, y, r, b, x, y + h / 2));
				break;
			case "arrowR":
				g.fillPolygon(polygon(x, y, x, b, r, y + h / 2));
				break;
			case "arrowU":
				g.fillPolygon(polygon(x, b, r, b, x + w / 2, y));
				break;
			case "arrowD":
				g.fillPolygon(polygon(x, y, r, y, x + w / 2, b));
				break;
			case "capL":
				// The round rect is h wider than the box, with a corner diameter of h. The clip
				// cuts away its right end, so only the left end shows rounded, as a half-disc.
				g.setClip(x, y, w, h);
				g.fillRoundRect(x, y, w + h, h, h, h);
				// Removes the clip so later shapes on the same Graphics are not cut.
				g.setClip(null);
				break;
			case "capR":
				g.setClip(x, y, w, h);
				g.fillRoundRect(x - h, y, w + h, h, h, h);
				g.setClip(null);
				break;
			case "panel":
				// a piece of the message panel: fill, with a 2-pixel line along the named sides
				g.fillRect(x, y, w, h);
				g.setColor(second);
				// Each letter of the argument adds a line one pixel in from that side; for example
				// "TB" gives lines along the top and bottom only.
				if (arg.contains("T")) {
					g.fillRect(x, y + 1, w, 2);
				}
				if (arg.contains("B")) {
					g.fillRect(x, b - 3, w, 2);
				}
				if (arg.contains("L")) {
					g.fillRect(x + 1, y, 2, h);
				}
				if (arg.contains("R")) {
					g.fillRect(r - 3, y, 2, h);
				}
				break;
			case "person":
				// The body fills the lower 7/12 of the box and the middle half of its width, and
				// the head is a circle centred at the top. With w 12 and h 24, the body is at
				// (x+3, y+10), 6 by 14, and the head diameter is 9.
				g.fillRect(x + w / 4, y + h * 5 / 12, w - 2 * (w / 4), h - h * 5 / 12);
				g.setColor(new Color(0xF0C090));
				g.fillOval(x + w / 2 - h / 5, y, 2 * (h / 5) + 1, 2 * (h / 5) + 1);
				break;
			case "speaker":
				g.fillRect(x + w / 8, y + h * 3 / 8, w / 4, h / 4);
				g.fillPolygon(polygon(x + w / 8, y + h / 2, x + w / 2, y + h / 8, x + w / 2, y + h * 7 / 8));
				g.setColor(second);
				g.setStroke(new BasicStroke(2));
				// Both arcs run from -45 to +45 degrees, so they open to the right of the speaker
				// at two radii.
				g.drawArc(x + w / 4, y + h / 4, w / 2, h / 2, -45, 90);
				g.drawArc(x + w / 8, y + h / 8, w * 3 / 4, h * 3 / 4, -45, 90);
				break;
			default:
				throw new IllegalStateException("unknown shape " + shape);
		}
	}

	/** Lays frames of the given sizes out in rows of at most maxWidth pixels; returns {x, y, w, h}. */
	static List<int[]> layout(List<int[]> sizes, int maxWidth, int[] sheetSize) {
		List<int[]> rects = new ArrayList<>();
		int x = 0;
		int y = 0;
		int rowHeight = 0;
		int width = 0;
		for (int[] s : sizes) {
			// A row wraps only when it already holds a frame, so a frame wider than maxWidth still
			// gets a row of its own. With 36-wide frames and maxWidth 288, eight fit per row and
			// the ninth goes to (0, 56) when the height is 56.
			if (x > 0 && x + s[0] > maxWidth) {
				x = 0;
				y += rowHeight;
				rowHeight = 0;
			}
			rects.add(new int[] { x, y, s[0], s[1] });
			x += s[0];
			width = Math.max(width, x);
			rowHeight = Math.max(rowHeight, s[1]);
		}
		// The sheet is at least 1x1, so an empty list still gives a valid image size.
		sheetSize[0] = Math.max(width, 1);
		sheetSize[1] = Math.max(y + rowHeight, 1);
		return rects;
	}

	// ------------------------------------------------------------------------------------------
	// single images

	static byte[] makeFlat(Map<String, String> art, String name) throws IOException {
		int[] s = size(get(art, name + ".size"));
		BufferedImage image = image(s[0], s[1]);
		Graphics2D g = graphics(image);
		shape(g, "rect", 0, 0, s[0], s[1], get(art, name + ".colour"));
		return png(image);
	}

	static byte[] makeArrow(Map<String, String> art, String name, String shape) throws IOException {
		int[] s = size(get(art, name + ".size"));
		BufferedImage image = image(s[0], s[1]);
		// With the box one pixel smaller, the tip lands on the image's last column or row.
		shape(graphics(image), shape, 0, 0, s[0] - 1, s[1] - 1, get(art, name + ".colour"));
		return png(image);
	}

	/** The up arrow in the top half, the down arrow in the bottom half. */
	static byte[] makeListArrows(Map<String, String> art) throws IOException {
		int[] s = size(get(art, "listArrows.size"));
		// An even height gives two halves of equal size, and each arrow is drawn in a box one
		// pixel smaller than its half.
		check(s[1] % 2 == 0, "listArrows: even height");
		int half = s[1] / 2;
		BufferedImage image = image(s[0], s[1]);
		Graphics2D g = graphics(image);
		String c = get(art, "listArrows.colour");
		shape(g, "arrowU", 0, 0, s[0] - 1, half - 1, c);
		shape(g, "arrowD", 0, half, s[0] - 1, half - 1, c);
		return png(image);
	}

	static void centredText(Graphics2D g, Font font, String text, int width, int height, Color colour) {
		g.setFont(font);
		FontMetrics m = g.getFontMetrics();
		g.setColor(colour);
		// x centres the advance width, so a 40-pixel string in width 100 starts at 30; y centres
		// the line height and then moves down by the ascent to reach the baseline.
		g.drawString(text, (width - m.stringWidth(text)) / 2, (height - m.getHeight()) / 2 + m.getAscent());
	}

	static byte[] makeSplash(Map<String, String> art, Font font) throws IOException {
		int[] s = size(get(art, "splash.size"));
		BufferedImage image = image(s[0], s[1]);
		Graphics2D g = graphics(image);
		shape(g, "rect", 0, 0, s[0], s[1], get(art, "splash.colour"));
		// deriveFont keeps the family and style and sets a 20-point size.
		centredText(g, font.deriveFont(20f), get(art, "splash.text"), s[0], s[1], colour(get(art, "splash.textColour")));
		return png(image);
	}

	static byte[] makeTitle(Map<String, String> art, Font font) throws IOException {
		int[] s = size(get(art, "title.size"));
		BufferedImage image = image(s[0], s[1]);
		Graphics2D g = graphics(image);
		g.setColor(colour(get(art, "title.colour")));
		g.fillRoundRect(0, 0, s[0], s[1], 12, 12);
		centredText(g, font.deriveFont(16f), get(art, "title.text"), s[0], s[1], colour(get(art, "title.textColour")));
		return png(image);
	}

	static byte[] makeMenuBackground(Map<String, String> art) throws IOException {
		int[] s = size(get(art, "menu.size"));
		// Rows above groundTop are sky and rows from groundTop down are ground; a groundTop
		// outside 0..height gives one rect a negative height, and it then draws nothing.
		int groundTop = Integer.parseInt(get(art, "menu.groundTop"));
		BufferedImage image = image(s[0], s[1]);
		Graphics2D g = graphics(image);
		shape(g, "rect", 0, 0, s[0], groundTop, get(art, "menu.sky"));
		shape(g, "rect", 0, groundTop, s[0], s[1] - groundTop, get(art, "menu.ground"));
		return png(image);
	}

	/**
	 * 131073: portrait p at (75p, 0, 75, 75) for p = 0..3 (three runners, then locked); frame
	 * strips (0, 75, 93, 9) and (93, 75, 93, 9); side pieces (300, 0, 9, 75) and (309, 0, 9, 75).
	 */
	static byte[] makePortraits(Map<String, String> art) throws IOException {
		// 318 = 4 * 75 + 2 * 9 and 84 = 75 + 9, one 9-pixel strip below the portraits.
		BufferedImage image = image(318, 84);
		Graphics2D g = graphics(image);
		Color background = colour(get(art, "portrait.background"));
		Color frame = colour(get(art, "portrait.frame"));
		Color skin = colour(get(art, "portrait.skin"));
		String[] who = { "runner0", "runner1", "runner2", "locked" };
		for (int p = 0; p < 4; p++) {
			int x = 75 * p;
			g.setColor(background);
			g.fillRect(x, 0, 75, 75);
			Color body = colour(get(art, "portrait." + who[p]));
			g.setColor(body);
			g.fillRoundRect(x + 17, 42, 41, 40, 16, 16);
			// The locked portrait's head is drawn in the body colour, and a "?" goes over it.
			g.setColor(p == 3 ? body : skin);
			g.fillOval(x + 24, 12, 27, 30);
			if (p == 3) {
				// centredText centres within (0, 0, width, height), so a translation moves it into
				// this portrait's column; the height of 54 centres the mark on the upper part, and
				// the translation is undone afterwards.
				g.translate(x, 0);
				centredText(g, new Font("DejaVu Sans", Font.BOLD, 20), "?", 75, 54, background);
				g.translate(-x, 0);
			}
		}
		g.setColor(frame);
		// One fill covers both 93-wide strips and another covers both 9-wide side pieces; the
		// darker lines that follow sit at different places in each piece, so the pieces differ.
		g.fillRect(0, 75, 186, 9);
		g.fillRect(300, 0, 18, 75);
		g.setColor(shade(frame, 0.6));
		g.fillRect(0, 81, 93, 2);
		g.fillRect(93, 76, 93, 2);
		g.fillRect(306, 0, 2, 75);
		g.fillRect(310, 0, 2, 75);
		return png(image);
	}

	// ------------------------------------------------------------------------------------------
	// sheets with frame tables

	/** ui.txt -> {sheet 131075, table 131074}. */
	static byte[][] makeUi(List<String> lines, int fontGlyphHeight) throws IOException {
		List<int[]> sizes = new ArrayList<>();
		List<String[]> specs = new ArrayList<>();
		for (String line : lines) {
			// Fields: frame number, width, height (a number or "font"), shape, colour.
			String[] f = line.split("\\s+");
			// Frame numbers must run 0, 1, 2 … in file order, so table index i is ui.txt frame i.
			check(Integer.parseInt(f[0]) == specs.size(), "ui.txt: frames in order: " + line);
			int h = f[2].equals("font") ? fontGlyphHeight : Integer.parseInt(f[2]);
			sizes.add(new int[] { Integer.parseInt(f[1]), h });
			specs.add(f);
		}
		check(specs.size() >= 46, "ui.txt: at least 46 frames");
		int[] sheet = new int[2];
		// Packs the frames into rows at most 256 pixels wide.
		List<int[]> rects = layout(sizes, 256, sheet);
		BufferedImage image = image(sheet[0], sheet[1]);
		Graphics2D g = graphics(image);
		for (int i = 0; i < rects.size(); i++) {
			int[] r = rects.get(i);
			String shape = specs.get(i)[3];
			boolean filled = shape.startsWith("arrow");
			// arrows use their last row and column as the tip, so they are drawn one pixel smaller
			shape(g, shape, r[0], r[1], r[2] - (filled ? 1 : 0), r[3] - (filled ? 1 : 0), specs.get(i)[4]);
		}
		return new byte[][] { png(image), frameTable(rects) };
	}

	/** tiles.txt -> {sheet 65548, table 65549}; 36x56 frames, floor diamond at x 2..34, y 39..55. */
	static byte[][] makeTiles(List<String> lines) throws IOException {
		List<int[]> sizes = new ArrayList<>();
		for (int i = 0; i < lines.size(); i++) {
			// Every tile frame is 36x56, so rows of 288 hold eight tiles.
			sizes.add(new int[] { 36, 56 });
		}
		check(lines.size() >= 43, "tiles.txt: at least 43 frames");
		int[] sheet = new int[2];
		List<int[]> rects = layout(sizes, 36 * 8, sheet);
		BufferedImage image = image(sheet[0], sheet[1]);
		Graphics2D g = graphics(image);
		for (int i = 0; i < lines.size(); i++) {
			// Fields: frame number, shape (with an optional ":arg"), colour.
			String[] f = lines.get(i).split("\\s+");
			check(Integer.parseInt(f[0]) == i, "tiles.txt: frames in order: " + lines.get(i));
			int[] r = rects.get(i);
			tile(g, r[0], r[1], f[1], colour(f[2]));
		}
		return new byte[][] { png(image), frameTable(rects) };
	}

	static Polygon diamond(int ox, int oy, int lift) {
		// Points top (18, 39), right (34, 47), bottom (18, 55), left (2, 47) within the frame, all
		// raised by lift; with lift 10 the top is at y 29.
		return polygon(ox + 18, oy + 39 - lift, ox + 34, oy + 47 - lift, ox + 18, oy + 55 - lift, ox + 2, oy + 47 - lift);
	}

	static void tile(Graphics2D g, int ox, int oy, String shape, Color c) {
		String kind = shape.contains(":") ? shape.substring(0, shape.indexOf(':')) : shape;
		String arg = shape.contains(":") ? shape.substring(shape.indexOf(':') + 1) : "";
		switch (kind) {
			case "none":
				break;
			case "floor":
				g.setColor(c);
				g.fillPolygon(diamond(ox, oy, 0));
				break;
			case "slope": {
				g.setColor(c);
				g.fillPolygon(diamond(ox, oy, 0));
				g.setColor(shade(c, 0.7));
				int cx = ox + 18;
				int cy = oy + 47;
				// The floor is drawn first, and then the darker half named by the argument: L
				// left, R right, T top, and anything else the bottom.
				switch (arg) {
					case "L":
						g.fillPolygon(polygon(cx, oy + 39, cx, oy + 55, ox + 2, cy));
						break;
					case "R":
						g.fillPolygon(polygon(cx, oy + 39, ox + 34, cy, cx, oy + 55));
						break;
					case "T":
						g.fillPolygon(polygon(ox + 2, cy, cx, oy + 39, ox + 34, cy));
						break;
					default:
						g.fillPolygon(polygon(ox + 2, cy, ox + 34, cy, cx, oy + 55));
						break;
				}
				break;
			}
			case "block": {
				// The argument is the block height. The left face uses 75% of the colour and the
				// right face 55%, and the top diamond, raised by that height, is drawn last so it
				// lies over the faces.
				int lift = Integer.parseInt(arg);
				g.setColor(shade(c, 0.75));
				g.fillPolygon(polygon(ox + 2, oy + 47 - lift, ox + 18, oy + 55 - lift, ox + 18, oy + 55, ox + 2, oy + 47));
				g.setColor(shade(c, 0.55));
				g.fillPolygon(polygon(ox + 18, oy + 55 - lift, ox + 34, oy + 47 - lift, ox + 34, oy + 47, ox + 18, oy + 55));
				g.setColor(c);
				g.fillPolygon(diamond(ox, oy, lift));
				break;
			}
			case "item": {
				int d = Integer.parseInt(arg);
				// The colour goes back to hex text because shape() parses colours from text. The
				// disc sits centred at x 18 with its bottom at y 49; with d 10 its box is (ox+13,
				// oy+39, 10, 10).
				shape(g, "disc", ox + 18 - d / 2, oy + 49 - d, d, d, String.format("%06X", c.getRGB() & 0xffffff));
				break;
			}
			case "gem": {
				int d = Integer.parseInt(arg);
				g.setColor(c);
				// A diamond d pixels tall and wide, with its bottom point at y 49.
				g.fillPolygon(polygon(ox + 18, oy + 49 - d, ox + 18 + d / 2, oy + 49 - d / 2, ox + 18, oy + 49, ox + 18 - d / 2, oy + 49 - d / 2));
				break;
			}
			case "post": {
				int h = Integer.parseInt(arg);
				g.setColor(shade(c, 0.6));
				// A 4-pixel-wide pole of height h standing on y 47, with a 12x6 oval cap at its
				// top.
				g.fillRect(ox + 16, oy + 47 - h, 4, h);
				g.setColor(c);
				g.fillOval(ox + 12, oy + 44 - h, 12, 6);
				break;
			}
			default:
				throw new IllegalStateException("tiles.txt: unknown shape " + shape);
		}
	}

	/** dots.txt -> {sheet 65546, table 65547}; 92 frames of 44x44, shape centred. */
	static byte[][] makeDots(List<String> lines) throws IOException {
		// The frame count is fixed whatever dots.txt holds; frames that no line covers stay
		// transparent.
		int count = 92;
		List<int[]> sizes = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			sizes.add(new int[] { 44, 44 });
		}
		int[] sheet = new int[2];
		// Eight frames per row gives 12 rows for 92 frames, a 352x528 sheet.
		List<int[]> rects = layout(sizes, 44 * 8, sheet);
		BufferedImage image = image(sheet[0], sheet[1]);
		Graphics2D g = graphics(image);
		// Lines are drawn in order, so a frame covered by two ranges gets both shapes, the later
		// one on top.
		for (String line : lines) {
			String[] f = line.split("\\s+");
			// Fields: range "first-last", shape, size at first, size at last, colour; the range
			// needs a '-' even for a single frame.
			String[] range = f[0].split("-");
			int first = Integer.parseInt(range[0]);
			int last = Integer.parseInt(range[1]);
			check(first >= 0 && last < count && first <= last, "dots.txt: range " + f[0]);
			int size0 = Integer.parseInt(f[2]);
			int size1 = Integer.parseInt(f[3]);
			for (int i = first; i <= last; i++) {
				// Linear interpolation with truncating division: range 0-4 from 8 to 16 gives
				// sizes 8, 10, 12, 14, 16; a one-frame range uses the first size.
				int s = last == first ? size0 : size0 + (size1 - size0) * (i - first) / (last - first);
				int[] r = rects.get(i);
				boolean filled = f[1].startsWith("arrow");
				// Centres each shape on (22, 22) within its 44x44 frame.
				shape(g, f[1], r[0] + 22 - s / 2, r[1] + 22 - s / 2, s - (filled ? 1 : 0), s - (filled ? 1 : 0), f[4]);
			}
		}
		return new byte[][] { png(image), frameTable(rects) };
	}

	// ------------------------------------------------------------------------------------------
	// animation parts

	/**
	 * anims.txt -> one resource per part: u16 animCount, per animation u16 frameCount and
	 * frameCount x (s16 sheetFrame, dx, dy); u16 rectCount, rectCount x (s16 x, y, w, h); the
	 * sheet PNG.
	 */
	static Map<String, byte[]> makeAnimationParts(List<String> lines) throws IOException {
		Map<String, byte[]> parts = new HashMap<>();
		List<List<String>> blocks = new ArrayList<>();
		// Lines are grouped into blocks, each starting at a "part <id>" line; a line before the
		// first part fails.
		for (String line : lines) {
			if (line.startsWith("part ")) {
				blocks.add(new ArrayList<>());
			}
			check(!blocks.isEmpty(), "anims.txt: part first");
			blocks.get(blocks.size() - 1).add(line);
		}
		for (List<String> block : blocks) {
			// The id stays text and keys the map; a repeated part id replaces the earlier one.
			String id = block.get(0).split("\\s+")[1];
			List<int[]> sizes = new ArrayList<>();
			List<Color> colours = new ArrayList<>();
			Map<Integer, int[][]> anims = new HashMap<>();
			for (String line : block.subList(1, block.size())) {
				String[] f = line.split("\\s+");
				if (f[0].equals("rect")) {
					sizes.add(size(f[1]));
					colours.add(colour(f[2]));
				} else if (f[0].equals("anim")) {
					String[] range = f[1].split("-");
					int first = Integer.parseInt(range[0]);
					int last = Integer.parseInt(range[range.length - 1]);
					int[][] frames = new int[f.length - 2][];
					check(frames.length >= 1, "anims.txt: no frames: " + line);
					for (int k = 0; k < frames.length; k++) {
						String[] v = f[k + 2].split(",");
						frames[k] = new int[] { Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]) };
					}
					for (int n = first; n <= last; n++) {
						// put returns the previous value, so a second definition of the same
						// animation number fails.
						check(anims.put(n, frames) == null, "anims.txt: animation " + n + " twice in " + id);
					}
				} else {
					throw new IllegalStateException("anims.txt: " + line);
				}
			}
			int[] sheet = new int[2];
			// one pixel between the rects
			List<int[]> padded = new ArrayList<>();
			for (int[] s : sizes) {
				padded.add(new int[] { s[0] + 1, s[1] });
			}
			List<int[]> rects = layout(padded, 4096, sheet);
			BufferedImage image = image(sheet[0], sheet[1]);
			Graphics2D g = graphics(image);
			for (int i = 0; i < rects.size(); i++) {
				int[] r = rects.get(i);
				r[2] = sizes.get(i)[0];
				g.setColor(colours.get(i));
				g.fillRect(r[0], r[1], r[2], r[3]);
				g.setColor(shade(colours.get(i), 0.6));
				// drawRect with w-1 and h-1 traces the rect's own edge pixels, a darker 1-pixel
				// outline inside the fill.
				g.drawRect(r[0], r[1], r[2] - 1, r[3] - 1);
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeShort(anims.size());
			// The count comes from the map size, and each number below it is looked up, so
			// animations must be numbered 0 to count-1 with no gaps; numbers 0, 1 and 3 give a
			// count of 3, and animation 2 fails as missing.
			for (int n = 0; n < anims.size(); n++) {
				int[][] frames = anims.get(n);
				check(frames != null, "anims.txt: animation " + n + " missing in " + id);
				out.writeShort(frames.length);
				for (int[] frame : frames) {
					// A frame's first value must name one of this part's rects.
					check(frame[0] >= 0 && frame[0] < rects.size(), "anims.txt: no rect " + frame[0] + " in " + id);
					out.writeShort(frame[0]);
					out.writeShort(frame[1]);
					out.writeShort(frame[2]);
				}
			}
			// The frame table and the PNG follow the animation data with no length in between, and
			// the PNG runs to the end of the entry.
			out.write(frameTable(rects));
			out.write(png(image));
			parts.put(id, bytes.toByteArray());
		}
		return parts;
	}

	static byte[] part(Map<String, byte[]> parts, int id) {
		byte[] part = parts.get(Integer.toString(id));
		check(part != null, "anims.txt: no part " + id);
		return part;
	}

	// ------------------------------------------------------------------------------------------
	// background

	static class Tileset {
		/**
		 * One palette per level, 0 to 9.
		 */
		int[][] palettes = new int[10][];
		List<byte[]> tiles = new ArrayList<>();
		int mapWidth;
		int mapHeight;
		byte[] mapCells;
		byte[] attrs;
		byte[] index;

		Tileset(List<String> lines) {
			for (int i = 0; i < lines.size(); i++) {
				String line = lines.get(i);
				String[] f = line.split("\\s+");
				if (f[0].equals("palette")) {
					// Colours start at the fourth field and are made opaque.
					int level = Integer.parseInt(f[1]);
					int[] palette = new int[f.length - 3];
					for (int k = 0; k < palette.length; k++) {
						palette[k] = 0xff000000 | Integer.parseInt(f[k + 3], 16);
					}
					palettes[level] = palette;
				} else if (f[0].equals("tile")) {
					// A tile line is followed by 16 rows of 16 hex digits; ++i consumes them, so
					// the outer loop resumes after the tile.
					check(Integer.parseInt(f[1]) == tiles.size(), "tileset.txt: tiles in order");
					byte[] pixels = new byte[256];
					for (int y = 0; y < 16; y++) {
						String row = lines.get(++i);
						check(row.length() == 16, "tileset.txt: tile rows are 16 wide");
						for (int x = 0; x < 16; x++) {
							pixels[16 * y + x] = (byte) Character.digit(row.charAt(x), 16);
						}
					}
					tiles.add(pixels);
				} else if (f[0].equals("map")) {
					int[] s = size(f[1]);
					mapWidth = s[0];
					mapHeight = s[1];
					mapCells = new byte[mapWidth * mapHeight];
					for (int y = 0; y < mapHeight; y++) {
						String row = lines.get(++i);
						check(row.length() == mapWidth, "tileset.txt: map rows are " + mapWidth + " wide");
						for (int x = 0; x < mapWidth; x++) {
							// Cells are one base-36 digit each, 0-9 then a-z in either case; their
							// range is checked after parsing.
							mapCells[mapWidth * y + x] = (byte) Character.digit(row.charAt(x), 36);
						}
					}
				} else if (f[0].equals("attrs")) {
					// Attrs and index lines are read as numbers after the '='; each is cast to a
					// byte, so values above 127 wrap.
					attrs = bytes(line);
				} else if (f[0].equals("index")) {
					index = bytes(line);
				} else {
					throw new IllegalStateException("tileset.txt: " + line);
				}
			}
			// All ten palettes must exist with palette 0's length, so any patch can replace the
			// PLTE chunk without changing its size.
			for (int[] p : palettes) {
				check(p != null && p.length == palettes[0].length, "tileset.txt: ten palettes of the same size");
			}
			check(mapCells != null && attrs != null && attrs.length >= 3 && index != null, "tileset.txt: map, attrs, index");
			for (byte v : mapCells) {
				// Each map value must index the index table, and each index entry must name an
				// existing tile.
				check(v >= 0 && v < index.length, "tileset.txt: map value without an index entry");
			}
			for (byte t : index) {
				check(t >= 0 && t < tiles.size(), "tileset.txt: index names a missing tile");
			}
			check(attrs[1] == tiles.size() && attrs[2] == 1, "tileset.txt: attrs: the tiles stand in one row");
		}

		static byte[] bytes(String line) {
			// Without an '=', indexOf gives -1 and the whole line is parsed, so the keyword itself
			// fails with NumberFormatException.
			String[] f = line.substring(line.indexOf('=') + 1).trim().split("\\s+");
			byte[] b = new byte[f.length];
			for (int i = 0; i < f.length; i++) {
				b[i] = (byte) Integer.parseInt(f[i]);
			}
			return b;
		}

		/** 65550: the tiles side by side, coloured by palette 0. PLTE follows IHDR (offset 33). */
		byte[] image() throws IOException {
			// Tiles sit side by side in a single 16-pixel-high row.
			int width = 16 * tiles.size();
			byte[] pixels = new byte[width * 16];
			for (int t = 0; t < tiles.size(); t++) {
				for (int y = 0; y < 16; y++) {
					System.arraycopy(tiles.get(t), 16 * y, pixels, width * y + 16 * t, 16);
				}
			}
			byte[] png = png(width, 16, palettes[0], pixels);
			// PLTE begins at byte 33: 8 signature bytes plus the 25-byte IHDR chunk (4 length, 4
			// type, 13 data, 4 CRC). Its type name is at 37, after the 4-byte length.
			check(new String(png, 37, 4, StandardCharsets.US_ASCII).equals("PLTE"), "65550: PLTE at 33");
			return png;
		}

		/** A level palette: int 33, then "PLTE", the colours and the chunk CRC, copied to image[37..]. */
		byte[] palettePatch(int level) throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The offset checked in image(). Because every palette has palette 0's length, the
			// chunk length stored before byte 37 stays valid when the rest is replaced.
			out.writeInt(33);
			byte[] chunk = new byte[4 + 3 * palettes[level].length];
			System.arraycopy("PLTE".getBytes(StandardCharsets.US_ASCII), 0, chunk, 0, 4);
			for (int i = 0; i < palettes[level].length; i++) {
				// Only RGB is stored, as in png().
				chunk[4 + 3 * i] = (byte) (palettes[level][i] >> 16);
				chunk[5 + 3 * i] = (byte) (palettes[level][i] >> 8);
				chunk[6 + 3 * i] = (byte) palettes[level][i];
			}
			CRC32 crc = new CRC32();
			// The CRC covers the type and the colours, the same bytes chunk() covers.
			crc.update(chunk);
			out.write(chunk);
			out.writeInt((int) crc.getValue());
			return bytes.toByteArray();
		}

		/** 196608: columns, rows, then one value per cell, row by row (65551 maps values to tiles). */
		byte[] map() {
			byte[] b = new byte[2 + mapCells.length];
			// The width and height must each be below 256 to survive the byte cast.
			b[0] = (byte) mapWidth;
			b[1] = (byte) mapHeight;
			System.arraycopy(mapCells, 0, b, 2, mapCells.length);
			return b;
		}
	}

	// ------------------------------------------------------------------------------------------
	// levels

	static Map<Character, Integer> legend(List<String> lines) {
		Map<Character, Integer> legend = new HashMap<>();
		for (String line : lines) {
			String[] f = line.split("\\s+");
			// The key must be exactly one character; a repeated character replaces the earlier
			// value.
			check(f[0].length() == 1, "legend.txt: " + line);
			legend.put(f[0].charAt(0), Integer.parseInt(f[1]));
		}
		return legend;
	}

	/**
	 * A level map: 2 header bytes (columns, rows; the game skips them), the grid of 6 columns
	 * row by row, then 2 bytes of padding (Sprite.loadMap counts rows as (length - 2) / 6).
	 */
	static byte[] makeLevel(int level, Map<Character, Integer> legend) throws IOException {
		List<String> rows = tableLines("levels/level" + level + ".txt");
		// 2 header bytes, 6 per row and 2 trailing zero bytes; 20 rows give 124 bytes.
		byte[] b = new byte[2 + 6 * rows.size() + 2];
		b[0] = 6;
		b[1] = (byte) rows.size();
		int secrets = 0;
		for (int r = 0; r < rows.size(); r++) {
			String row = rows.get(r);
			check(row.length() == 6, "level" + level + ": rows are 6 wide: " + row);
			for (int c = 0; c < 6; c++) {
				Integer value = legend.get(row.charAt(c));
				check(value != null, "level" + level + ": unknown cell " + row.charAt(c));
				b[2 + 6 * r + c] = (byte) (int) value;
				// Counts cells of value 26: levels 1 to 8 need exactly one, and levels 0 and 9
				// need none.
				if (value == 26) {
					secrets++;
				}
				// Level 0 must not contain value 14.
				check(level > 0 || value != 14, "level 0: no guards (14)");
			}
		}
		check((level >= 1 && level <= 8) ? secrets == 1 : secrets == 0, "level" + level + ": secret items");
		// 4 + 6 * rows >= 1202 means level 9 needs at least 200 rows; 199 rows give only 1198
		// bytes.
		check(level != 9 || b.length >= 1202, "level 9: at least 1202 bytes");
		return b;
	}

	// ------------------------------------------------------------------------------------------
	// music

	static final String NOTE_NAMES = "C D EF G A B";

	/** songs.txt -> MIDI files (format 0, one track, 96 ticks per quarter note). */
	static Map<String, byte[]> makeSongs(List<String> lines) throws IOException {
		Map<String, byte[]> songs = new HashMap<>();
		for (String line : lines) {
			// Fields: song id, program number, beats per minute, then notes written as
			// name/length, or R/length for a rest.
			String[] f = line.split("\\s+");
			int program = Integer.parseInt(f[1]);
			int bpm = Integer.parseInt(f[2]);
			ByteArrayOutputStream track = new ByteArrayOutputStream();
			// Tempo is microseconds per quarter note: 120 bpm gives 500000, which must fit the 3
			// bytes written next.
			int tempo = 60000000 / bpm;
			// Delta 0, then meta event FF 51 of length 3, holding the tempo.
			track.write(new byte[] { 0, (byte) 0xff, 0x51, 3, (byte) (tempo >> 16), (byte) (tempo >> 8), (byte) tempo });
			// Program change on channel 0 at delta 0.
			track.write(new byte[] { 0, (byte) 0xc0, (byte) program });
			int rest = 0;
			for (int k = 3; k < f.length; k++) {
				String[] nl = f[k].split("/");
				// The length unit is 24 ticks, a sixteenth note at 96 per quarter; "4" gives 96
				// ticks, one quarter note.
				int ticks = 24 * Integer.parseInt(nl[1]);
				if (nl[0].equals("R")) {
					// Rests add up and become the delta time before the next note-on.
					rest += ticks;
					continue;
				}
				String name = nl[0];
				// The position in NOTE_NAMES is the number of semitones above C (C 0, D 2, E 4, F
				// 5, G 7, A 9, B 11). "A#3" gives 12 * (3 + 1) + 9 + 1 = 58, and "C4" gives 60.
				int semitone = NOTE_NAMES.indexOf(name.charAt(0));
				int pos = 1;
				// The octave must follow the letter; a name with only one character throws here.
				if (name.charAt(pos) == '#') {
					semitone++;
					pos++;
				}
				int note = 12 * (Integer.parseInt(name.substring(pos)) + 1) + semitone;
				variableLength(track, rest);
				// Note-on at velocity 100 after any rest, then note-off after the note's length,
				// so notes never overlap.
				track.write(new byte[] { (byte) 0x90, (byte) note, 100 });
				variableLength(track, ticks);
				track.write(new byte[] { (byte) 0x80, (byte) note, 0 });
				rest = 0;
			}
			// A trailing rest becomes the delta before the end-of-track event.
			variableLength(track, rest);
			track.write(new byte[] { (byte) 0xff, 0x2f, 0 });
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// A header of length 6, format 0, one track, 96 ticks per quarter note.
			out.writeBytes("MThd");
			out.writeInt(6);
			out.writeShort(0);
			out.writeShort(1);
			out.writeShort(96);
			out.writeBytes("MTrk");
			out.writeInt(track.size());
			out.write(track.toByteArray());
			songs.put(f[0], bytes.toByteArray());
		}
		return songs;
	}

	static void variableLength(ByteArrayOutputStream out, int value) {
		// A MIDI variable-length number holds 7 bits per byte, most significant group first, with
		// the high bit set on every byte but the last. The groups are stacked low byte first in
		// buffer and then written from the low end. For 200, buffer becomes 0x4881 and 81 48 is
		// written; 0 gives a single 0 byte. An int buffer holds only four groups, so values must
		// be below 2^28.
		int buffer = value & 0x7f;
		while ((value >>= 7) > 0) {
			buffer <<= 8;
			buffer |= (value & 0x7f) | 0x80;
		}
		while (true) {
			out.write(buffer & 0xff);
			if ((buffer & 0x80) == 0) {
				break;
			}
			buffer >>= 8;
		}
	}

	// ------------------------------------------------------------------------------------------
	// font

	static Font makeFont(Map<String, String> art) {
		// "true" in any case gives bold, and any other text gives plain.
		int style = Boolean.parseBoolean(get(art, "font.bold")) ? Font.BOLD : Font.PLAIN;
		Font font = new Font(get(art, "font.name"), style, Integer.parseInt(get(art, "font.size")));
		// AWT quietly substitutes a default font for a missing one
		check(font.getFamily().equals(get(art, "font.name")), "font " + get(art, "font.name") + " is not installed");
		return font;
	}

	/**
	 * 131078: one strip of glyphs (indexed PNG: 0 transparent, 1 body, 2 outline), each glyph the
	 * character's pixels with a 1-pixel outline around them. 131079: u8 glyph height, u8 spacing,
	 * u8 space width, u16 count, count x u16 character (ascending), count x u8 width.
	 */
	static byte[][] makeFont(Map<String, String> art, Font font, int[] glyphHeight) throws IOException {
		// TreeSet removes duplicates and sorts by char value, which gives the ascending order the
		// table needs.
		TreeSet<Character> chars = new TreeSet<>();
		for (char c : get(art, "font.chars").toCharArray()) {
			chars.add(c);
		}
		for (int language = 0; language <= 1; language++) {
			for (String line : lines("lang" + language + ".txt")) {
				int tab = line.indexOf('\t');
				// The two-character "\n" escape is removed so its backslash and n get no glyphs; a
				// line with no tab adds nothing.
				String text = tab < 0 ? "" : line.substring(tab + 1).replace("\\n", "");
				for (char c : text.toCharArray()) {
					chars.add(c);
				}
			}
		}
		// Space has no ink and would fail the empty-glyph check; its width is stored as font.space
		// instead.
		chars.remove(' ');
		for (char c : chars) {
			check(font.canDisplay(c), "font cannot show U+" + Integer.toHexString(c));
		}
		// every glyph is drawn at the same baseline in a tall cell, then the rows holding no
		// pixel of any glyph are cut away
		int cell = font.getSize() * 3;
		int baseline = font.getSize() * 2;
		List<boolean[][]> inks = new ArrayList<>();
		// top and bottom are shared by all glyphs, so every glyph gets the same height and
		// baseline row.
		int top = cell;
		int bottom = -1;
		for (char c : chars) {
			BufferedImage img = image(cell, cell);
			Graphics2D g = graphics(img);
			g.setFont(font);
			g.setColor(Color.WHITE);
			g.drawString(String.valueOf(c), font.getSize() / 2, baseline);
			boolean[][] ink = new boolean[cell][cell];
			for (int y = 0; y < cell; y++) {
				for (int x = 0; x < cell; x++) {
					ink[y][x] = (img.getRGB(x, y) >>> 24) != 0;
					if (ink[y][x]) {
						top = Math.min(top, y);
						bottom = Math.max(bottom, y);
					}
				}
			}
			inks.add(ink);
		}
		// The ink rows plus one outline row above and one below: ink from row 10 to row 25 gives
		// 18.
		int height = bottom - top + 3;
		glyphHeight[0] = height;
		int[] widths = new int[chars.size()];
		int[] lefts = new int[chars.size()];
		int total = 0;
		for (int i = 0; i < inks.size(); i++) {
			boolean[][] ink = inks.get(i);
			int left = cell;
			int right = -1;
			for (int y = 0; y < cell; y++) {
				for (int x = 0; x < cell; x++) {
					if (ink[y][x]) {
						left = Math.min(left, x);
						right = Math.max(right, x);
					}
				}
			}
			// A character that draws no pixel fails.
			check(right >= 0, "empty glyph");
			// The glyph starts one column before its ink, and its width adds one outline column on
			// each side.
			lefts[i] = left - 1;
			widths[i] = right - left + 3;
			total += widths[i];
		}
		byte[] pixels = new byte[total * height];
		int x0 = 0;
		for (int i = 0; i < inks.size(); i++) {
			boolean[][] ink = inks.get(i);
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < widths[i]; x++) {
					int sx = lefts[i] + x;
					// Row 0 of the strip is one row above the topmost ink of any glyph.
					int sy = top - 1 + y;
					byte value = 0;
					if (ink[sy][sx]) {
						value = 1;
					} else {
						// A pixel with no ink becomes outline when any of its eight neighbours has
						// ink; the search stops at the first hit.
						for (int dy = -1; dy <= 1 && value == 0; dy++) {
							for (int dx = -1; dx <= 1; dx++) {
								if (ink[sy + dy][sx + dx]) {
									value = 2;
									break;
								}
							}
						}
					}
					// Glyphs are placed left to right in char order, so glyph i starts at the sum
					// of the widths before it.
					pixels[y * total + x0 + x] = value;
				}
			}
			x0 += widths[i];
		}
		int body = 0xff000000 | Integer.parseInt(get(art, "font.body"), 16);
		int outline = 0xff000000 | Integer.parseInt(get(art, "font.outline"), 16);
		// Index 0 is fully transparent, so png() adds a one-entry tRNS.
		byte[] image = png(total, height, new int[] { 0, body, outline }, pixels);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The height is written as one byte, so it must be below 256.
		out.writeByte(height);
		out.writeByte(Integer.parseInt(get(art, "font.spacing")));
		out.writeByte(Integer.parseInt(get(art, "font.space")));
		out.writeShort(chars.size());
		for (char c : chars) {
			out.writeShort(c);
		}
		for (int w : widths) {
			// Widths are written as one byte each, in the same order as the characters.
			check(w < 256, "glyph width");
			out.writeByte(w);
		}
		return new byte[][] { image, bytes.toByteArray() };
	}
}
