/*
 * Turns the plain sources into the binary resources the game loads, checking each as it goes. main
 * reads sizes.txt once and runs the stages in an order they rely on. texts comes first, because
 * every label it writes is appended to chars, which fonts scans to choose glyphs. fonts comes
 * next, so its sheets are in pngs before images adds the art, and an id clash fails. Then main
 * writes the image pack, palette, sound and levels. Every PNG passes through png, which indexes
 * its colours and fails on a file above MAX_PNG bytes or one that does not decode again.
 */
import java.awt.*;
import java.awt.image.*;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Build tool: writes every resource the game reads into one directory, from the plain sources in
 * src/res (text/*.txt, sizes.txt, levels.txt). Formats as parsed by BoardCanvas (fonts /f, string
 * tables /t /en.., image pack /i, palette /p, sound pack /s, levels /mb, loading-screen PNGs).
 * Usage: java src/res/Generate.java <src/res> <output dir>
 */
public class Generate {
    /**
     * The pack holds ids 0..IMAGES-1; png rejects any file larger than MAX_PNG bytes.
     */
    static final int IMAGES = 165, MAX_PNG = 6796;
    static Path src, out;
    /**
     * Colours from the sizes.txt line starting "tiles", in file order; image k of a line whose
     * colour is "tile" takes tiles[k].
     */
    static int[] tiles;
    /**
     * PNG bytes keyed by image id as a decimal string ("12") or by file name ("l.png"); fonts and
     * images fill it, main reads it, and images fails on a key already present.
     */
    static final Map<String, byte[]> pngs = new HashMap<>();
    /**
     * Every label text passed to utf, in order; fonts takes from it the characters beyond
     * printable ASCII that the glyph sheets must hold.
     */
    static final StringBuilder chars = new StringBuilder();

    public static void main(String[] args) throws Exception {
        // Lets Font and Graphics2D render without a display.
        System.setProperty("java.awt.headless", "true");
        src = Paths.get(args[0]);
        out = Paths.get(args[1]);
        Files.createDirectories(out);
        texts();
        List<String[]> sizes = new ArrayList<>();
        for (String line : lines("sizes.txt")) {
            sizes.add(line.trim().split("\\s+"));
        }
        // A separate pass, so the tiles line may sit anywhere in sizes.txt and still be read
        // before images draws with it.
        for (String[] t : sizes) {
            if (t[0].equals("tiles")) {
                tiles = new int[t.length - 1];
                for (int i = 1; i < t.length; i++) tiles[i - 1] = hex(t[i]);
            }
        }
        fonts(sizes);
        for (String[] t : sizes) {
            // A first token that is a list of ids and ranges such as "3,5-7", or a name ending in
            // .png, marks placeholder art; font, digits, sysfont and tiles lines don't match.
            if (t[0].matches("[0-9,\\-]+") || t[0].endsWith(".png")) images(t);
        }
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(pack);
        byte[] last = null;
        // An id with no image gets a 1x1 transparent PNG, so the pack always has IMAGES entries;
        // last is only the entry just before, so only equal neighbours share bytes (ids 7 and 8
        // equal: 8 writes -1 and a size of 0).
        for (int id = 0; id < IMAGES; id++) {
            byte[] png = pngs.get("" + id);
            if (png == null) png = png(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
            d.writeInt(-1);
            if (Arrays.equals(png, last)) {
                d.writeShort(0); // size 0: the bytes of the image before, read again
                continue;
            }
            // png caps every file at MAX_PNG bytes, so the length fits a signed short.
            d.writeShort(png.length);
            d.writeInt(-1);
            d.write(png);
            last = png;
        }
        write("i", pack.toByteArray());
        // The loading-screen PNGs come from images lines whose ids are these file names.
        for (String name : new String[] {"l.png", "l1.png", "l2.png", "l3.png"}) {
            write(name, pngs.get(name));
        }
        // The palette file is one zero byte.
        write("p", new byte[1]);
        write("s", sounds());
        levels();
    }

    // ---------------------------------------------------------------- files

    /** Non-blank lines; in tables (not texts) "#" starts a comment. */
    static List<String> lines(String name) throws IOException {
        List<String> r = new ArrayList<>();
        boolean table = !name.startsWith("text/");
        for (String s : Files.readAllLines(src.resolve(name), StandardCharsets.UTF_8)) {
            // A leading byte-order mark is dropped so the first number or keyword still parses.
            if (s.startsWith("\uFEFF")) s = s.substring(1);
            // Texts keep "#" as ordinary text; tables cut from the first "#", so a comment-only
            // line becomes blank and is skipped.
            if (table && s.contains("#")) s = s.substring(0, s.indexOf('#'));
            if (!s.isBlank()) r.add(s);
        }
        return r;
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(out.resolve(name), data);
    }

    static void fail(String msg) {
        throw new IllegalStateException(msg);
    }

    static int hex(String s) {
        // Parsed as a long and narrowed, so eight-digit ARGB values with the top bit set work:
        // "ffffffff" gives -1, where Integer.parseInt would throw.
        return (int) Long.parseLong(s, 16);
    }

    // ---------------------------------------------------------------- string tables

    /**
     * /t: labels 0..9 (language names, then the language file names) from text/base.txt; one file
     * per language, named by labels 5..9, with labels 10..174 from text/<name>.txt. Lines are
     * "NNN<TAB>text" (NNN = label index); "\n" in a text is a line break.
     */
    static void texts() throws IOException {
        List<String> base = labels("base", 0, 10);
        write("t", utf(base));
        // Labels 5..9 of base name the language files, read from text/<name>.txt and written out
        // under that same name.
        for (String lang : base.subList(5, 10)) {
            write(lang, utf(labels(lang, 10, 165)));
        }
    }

    static List<String> labels(String file, int first, int count) throws IOException {
        String[] labels = new String[count];
        for (String line : lines("text/" + file + ".txt")) {
            int tab = line.indexOf('\t');
            // n is the label number minus first; a line with no tab, a tab at its start or a
            // non-numeric prefix gets -1 and fails below. With first 10, "12<TAB>Play" gives n =
            // 2.
            int n = tab > 0 && line.substring(0, tab).trim().matches("\\d+") ? Integer.parseInt(line.substring(0, tab).trim()) - first : -1;
            // Out-of-range and repeated numbers both fail, so each label is defined exactly once.
            if (n < 0 || n >= count || labels[n] != null) fail(file + ".txt: bad line " + line);
            // The text is everything after the first tab, so later tabs stay in it; the two
            // characters backslash and n become a real newline.
            labels[n] = line.substring(tab + 1).replace("\\n", "\n");
        }
        // Every slot must be filled; a gap fails with the label's real number.
        for (int i = 0; i < count; i++) {
            if (labels[i] == null) fail(file + ".txt: label " + (i + first) + " missing");
        }
        return Arrays.asList(labels);
    }

    static byte[] utf(List<String> strings) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        for (String s : strings) {
            // writeUTF puts a two-byte length before each string, so the reader steps through them
            // in order.
            d.writeUTF(s);
            chars.append(s);
        }
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- fonts

    /** /f: bitmap fonts 0..4 (glyph sheets drawn here), then the system fonts. */
    static void fonts(List<String[]> sizes) throws IOException {
        TreeSet<Character> set = new TreeSet<>();
        // Printable ASCII is always included, and characters below 32, such as label newlines,
        // never get a glyph. The TreeSet keeps them sorted and unique, which the ranges in
        // glyphSheet rely on.
        for (char c = 32; c < 127; c++) set.add(c);
        for (char c : chars.toString().toCharArray()) if (c >= 32) set.add(c);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        List<String[]> sys = new ArrayList<>();
        int count = 0;
        for (String[] t : sizes) count += t[0].equals("font") || t[0].equals("digits") ? 1 : 0;
        // The number of bitmap fonts leads the file, followed by one record per font or digits
        // line.
        d.writeByte(count);
        int n = 0;
        for (String[] t : sizes) {
            // && skips n++ on other lines, so n counts only bitmap lines. Font lines must carry 0,
            // 1, 2, 3 in file order, and digits must follow as number 4.
            if ((t[0].equals("font") || t[0].equals("digits")) && (t[0].equals("font") ? Integer.parseInt(t[1]) : 4) != n++) {
                fail("sizes.txt: bitmap fonts must come in order 0..3, then digits (font 4)");
            }
            if (t[0].equals("font")) {
                // Font tokens: number, image id, "bold" or another style word, point size, RGB,
                // and any sixth token to size the cell on the digits alone.
                Font f = new Font("DejaVu Sans", t[3].equals("bold") ? Font.BOLD : Font.PLAIN, Integer.parseInt(t[4]));
                glyphSheet(d, Integer.parseInt(t[2]), f, hex(t[5]), set, t.length > 6);
            } else if (t[0].equals("digits")) {
                digitSheet(d, t);
            } else if (t[0].equals("sysfont")) {
                sys.add(t);
            }
        }
        // The system fonts follow, each as three bytes and a colour, with -1 kept as -1 and any
        // other colour going through hex.
        d.writeByte(sys.size());
        for (String[] t : sys) {
            for (int i = 1; i <= 3; i++) d.writeByte(Integer.parseInt(t[i]));
            d.writeInt(t[4].equals("-1") ? -1 : hex(t[4]));
        }
        write("f", b.toByteArray());
    }

    static void glyphSheet(DataOutputStream d, int id, Font font, int rgb, TreeSet<Character> set, boolean digitsOnly)
            throws IOException {
        Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics fm = probe.getFontMetrics(font);
        List<Character> glyphs = new ArrayList<>();
        // Glyphs the font can't show are left out, which also splits the ranges built below.
        for (char c : set) if (font.canDisplay(c)) glyphs.add(c);
        // the cell spans the ink of all glyphs (or of the digits), so lines pack tightly
        int asc = fm.getAscent(), top = 99, bottom = -1;
        // Each glyph is drawn alone with a 2 px margin and its baseline at asc + 2. Rows with
        // alpha above 60 count as ink, and subtracting the margin gives rows measured from the
        // ascent line. With digitsOnly, other glyphs don't widen the cell and are cut by the clip
        // later.
        for (char c : glyphs) {
            if (digitsOnly && !Character.isDigit(c)) continue;
            BufferedImage one = new BufferedImage(fm.charWidth(c) + 4, asc + fm.getDescent() + 4, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = text(one, font, 0xffffff);
            g.drawString("" + c, 2, asc + 2);
            for (int y = 0; y < one.getHeight(); y++) {
                for (int x = 0; x < one.getWidth(); x++) {
                    if ((one.getRGB(x, y) >>> 24) > 60) {
                        top = Math.min(top, y - 2);
                        bottom = Math.max(bottom, y - 2);
                    }
                }
            }
        }
        // Sheets are 128 px wide; a glyph that would cross the right edge starts a new row h
        // lower.
        int h = bottom - top + 1, width = 128, x = 0, y = 0;
        StringBuilder metrics = new StringBuilder(), ranges = new StringBuilder();
        for (char c : glyphs) {
            int w = fm.charWidth(c);
            if (x + w > width) {
                x = 0;
                y += h;
            }
            // Three chars per glyph, its x, y and width as pixel values, in the same order as
            // glyphs.
            metrics.append((char) x).append((char) y).append((char) w);
            x += w;
            // Runs of consecutive characters share one pair of first and last: glyphs A, B, C, E
            // give "ACEE".
            if (ranges.length() > 0 && ranges.charAt(ranges.length() - 1) == c - 1) {
                ranges.setCharAt(ranges.length() - 1, c);
            } else {
                ranges.append(c).append(c);
            }
        }
        // y + h takes in the last row of glyphs.
        BufferedImage sheet = new BufferedImage(width, y + h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = text(sheet, font, rgb);
        for (int i = 0; i < glyphs.size(); i++) {
            int gx = metrics.charAt(3 * i), gy = metrics.charAt(3 * i + 1);
            // The clip keeps overhang out of neighbouring cells, and drawing at gy + asc - top
            // puts the topmost ink row found above at gy.
            g.setClip(gx, gy, metrics.charAt(3 * i + 2), h);
            g.drawString("" + glyphs.get(i), gx, gy + asc - top);
        }
        quantizeAlpha(sheet);
        byte[] png = png(sheet);
        // Two font lines may share a sheet id only if they render identical bytes; otherwise one
        // sheet would serve metrics that don't match it.
        if (pngs.containsKey("" + id) && !Arrays.equals(png, pngs.get("" + id))) fail("sizes.txt: fonts differ on sheet " + id);
        pngs.put("" + id, png);
        d.writeShort(id);
        d.writeByte(h);
        d.writeByte(0);
        d.writeUTF(metrics.toString());
        d.writeUTF(ranges.toString());
    }

    /** Font 4: image id, 11 columns ('0'..'9', sign) x 4 rows (one colour per popup fade step). */
    static void digitSheet(DataOutputStream d, String[] t) throws IOException {
        // Digits tokens: image id, cell width, cell height, point size, then four RGB colours, one
        // per row.
        int id = Integer.parseInt(t[1]), cw = Integer.parseInt(t[2]), ch = Integer.parseInt(t[3]);
        Font font = new Font("DejaVu Sans", Font.BOLD, Integer.parseInt(t[4]));
        BufferedImage sheet = new BufferedImage(cw * 11, ch * 4, BufferedImage.TYPE_INT_ARGB);
        StringBuilder metrics = new StringBuilder();
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 11; col++) {
                BufferedImage cell = new BufferedImage(cw, ch, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = text(cell, font, hex(t[5 + row]));
                int base = ch - 2;
                if (col < 10) {
                    g.drawString("" + col, 1, base);
                } else {
                    g.setStroke(new BasicStroke(1.6f));
                    g.drawLine(2, base - 6, cw - 3, base - 1);
                    g.drawLine(2, base - 1, cw - 3, base - 6);
                }
                // Quantizing first leaves alpha at 0, 85, 170 or 255, so outline's test of above
                // 150 picks the top two levels and only fully transparent pixels can turn black.
                quantizeAlpha(cell);
                outline(cell);
                sheet.createGraphics().drawImage(cell, col * cw, row * ch, null);
                metrics.append((char) (col * cw)).append((char) (row * ch)).append((char) cw);
            }
        }
        pngs.put("" + id, png(sheet));
        d.writeShort(id);
        d.writeByte(ch);
        d.writeByte(0);
        d.writeUTF(metrics.toString());
        // One range from '0' to '[', 44 consecutive characters, one per cell in the row-by-row
        // order of metrics: 11 columns times 4 rows.
        d.writeUTF("0[");
    }

    static Graphics2D text(BufferedImage im, Font f, int rgb) {
        Graphics2D g = im.createGraphics();
        // Antialiasing leaves partial alpha at the glyph edges, which quantizeAlpha then rounds.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setFont(f);
        g.setColor(new Color(rgb));
        return g;
    }

    /** Four alpha levels keep the sheets at 2 bits per pixel. */
    static void quantizeAlpha(BufferedImage im) {
        for (int y = 0; y < im.getHeight(); y++) {
            for (int x = 0; x < im.getWidth(); x++) {
                // a rounds alpha * 3 / 255 to the nearest of 0..3: alpha 128 gives 384 / 255 = 1
                // with remainder 129 > 127, so a = 2 and the new alpha is 170.
                int p = im.getRGB(x, y), a = (p >>> 24) * 3 / 255 + ((p >>> 24) * 3 % 255 > 127 ? 1 : 0);
                // A pixel that rounds to 0 becomes 0 entirely, dropping its colour, so every
                // transparent pixel shares palette entry 0 in png.
                im.setRGB(x, y, a == 0 ? 0 : (a * 85) << 24 | p & 0xffffff);
            }
        }
    }

    /** A black 1 px outline around the ink, so digits read on any tile colour. */
    static void outline(BufferedImage im) {
        int w = im.getWidth(), h = im.getHeight();
        // The tests below read this snapshot, not the image, so new black pixels never seed more
        // outline and it stays 1 px wide.
        int[] a = im.getRGB(0, 0, w, h, null, 0, w);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (a[y * w + x] != 0) continue;
                // k walks the 3x3 neighbourhood with dx = k % 3 - 1 and dy = k / 3 - 1; the centre
                // is itself 0 and never triggers.
                for (int k = 0; k < 9; k++) {
                    int nx = x + k % 3 - 1, ny = y + k / 3 - 1;
                    if (nx >= 0 && ny >= 0 && nx < w && ny < h && (a[ny * w + nx] >>> 24) > 150) {
                        im.setRGB(x, y, 0xff000000);
                        break;
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------- PNG

    /** Smallest indexed PNG of an image (at most 256 distinct ARGB values). */
    static byte[] png(BufferedImage im) throws IOException {
        int w = im.getWidth(), h = im.getHeight();
        List<Integer> pal = new ArrayList<>();
        pal.add(0);
        int[] px = im.getRGB(0, 0, w, h, null, 0, w);
        for (int i = 0; i < px.length; i++) {
            // Every alpha-0 pixel becomes 0, so all of them map to the transparent entry 0 added
            // first.
            if ((px[i] >>> 24) == 0) px[i] = 0;
            if (!pal.contains(px[i])) pal.add(px[i]);
        }
        if (pal.size() > 256) fail("too many colours: " + pal.size());
        // The depth follows the palette size: 3 colours need 2 bits, 17 need 8.
        int bits = pal.size() <= 2 ? 1 : pal.size() <= 4 ? 2 : pal.size() <= 16 ? 4 : 8;
        byte[] r = new byte[pal.size()], g = new byte[r.length], b = new byte[r.length], a = new byte[r.length];
        for (int i = 0; i < r.length; i++) {
            int c = pal.get(i);
            a[i] = (byte) (c >>> 24);
            r[i] = (byte) (c >> 16);
            g[i] = (byte) (c >> 8);
            b[i] = (byte) c;
        }
        IndexColorModel cm = new IndexColorModel(bits, r.length, r, g, b, a);
        // Depths under 8 need TYPE_BYTE_BINARY, which packs several pixels per byte through the
        // given IndexColorModel.
        BufferedImage ix = new BufferedImage(w, h, bits == 8 ? BufferedImage.TYPE_BYTE_INDEXED
                : BufferedImage.TYPE_BYTE_BINARY, cm);
        WritableRaster raster = ix.getRaster();
        for (int i = 0; i < px.length; i++) raster.setSample(i % w, i / w, 0, pal.indexOf(px[i]));
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(ix, "png", o);
        byte[] data = o.toByteArray();
        if (data.length > MAX_PNG) fail("PNG " + w + "x" + h + " is " + data.length + " bytes > " + MAX_PNG);
        // Reading the bytes back proves ImageIO can decode what it wrote.
        if (ImageIO.read(new ByteArrayInputStream(data)) == null) fail("PNG does not decode");
        return data;
    }

    // ---------------------------------------------------------------- placeholder art

    static void images(String[] t) throws IOException {
        List<String> ids = new ArrayList<>();
        // t[0] is a comma list of ids, inclusive ranges or file names: "3,5-7,l.png" yields 3, 5,
        // 6, 7 and l.png, and k is each one's position in that list.
        for (String part : t[0].split(",")) {
            if (part.matches("\\d+-\\d+")) {
                String[] ab = part.split("-");
                for (int i = Integer.parseInt(ab[0]); i <= Integer.parseInt(ab[1]); i++) ids.add("" + i);
            } else {
                ids.add(part);
            }
        }
        // Then come the width and height, followed by the shape, the colour and the options that
        // draw reads.
        int w = Integer.parseInt(t[1]), h = Integer.parseInt(t[2]);
        for (int k = 0; k < ids.size(); k++) {
            BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            draw(im.createGraphics(), w, h, k, t);
            // put returns the earlier value, so any id already present fails, a font sheet's id
            // included.
            if (pngs.put(ids.get(k), png(im)) != null) fail("image " + ids.get(k) + " listed twice");
        }
    }

    static Color col(int rgb, double f) {
        // A factor up to 1 scales each channel toward black; above 1 it moves by f - 1 of the gap
        // to white. 0x804020 at 0.5 gives (64, 32, 16); at 1.5 red becomes 128 + (int) (127 * 0.5)
        // = 191.
        int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
        return f <= 1 ? new Color((int) (r * f), (int) (g * f), (int) (b * f))
                : new Color(r + (int) ((255 - r) * (f - 1)), g + (int) ((255 - g) * (f - 1)), b + (int) ((255 - b) * (f - 1)));
    }

    /**
     * One flat shape per frame: "rect", "oval" or "box" (a 2 px outline), in the line's colour or, for
     * "tile", in tile colour k. Options: frames "<cols>x<rows>" (counted row by row), the shape's place
     * "x,y,w,h" inside each frame, a shade step "+.1"/"-.1" per frame and "rev" (shades counted from
     * the last frame).
     */
    static void draw(Graphics2D g, int w, int h, int k, String[] t) {
        int rgb = t[4].equals("tile") ? tiles[k] : hex(t[4]), cols = 1, rows = 1;
        int[] box = null;
        double step = 0;
        boolean rev = false;
        for (int i = 5; i < t.length; i++) {
            // Splitting on x or comma serves both the frame grid and the box option.
            String[] n = t[i].split("[x,]");
            if (t[i].matches("\\d+x\\d+")) {
                cols = Integer.parseInt(n[0]);
                rows = Integer.parseInt(n[1]);
            } else if (t[i].matches("-?\\d+,-?\\d+,\\d+,\\d+")) {
                box = new int[4];
                for (int j = 0; j < 4; j++) box[j] = Integer.parseInt(n[j]);
            } else if (t[i].matches("[+-]\\.\\d+")) {
                step = Double.parseDouble(t[i]);
            } else if (t[i].equals("rev")) {
                rev = true;
            } else {
                fail("sizes.txt: bad option " + t[i]);
            }
        }
        // Frames are w / cols by h / rows, numbered row by row: with 3x2, frame 4 sits at column
        // 1, row 1. With no box option the shape fills its frame.
        int fw = w / cols, fh = h / rows, n = cols * rows;
        if (box == null) box = new int[] {0, 0, fw, fh};
        g.setStroke(new BasicStroke(2));
        for (int f = 0; f < n; f++) {
            int x = f % cols * fw + box[0], y = f / cols * fh + box[1];
            // The clip keeps a shape, even one with a negative offset, inside its own frame.
            g.setClip(f % cols * fw, f / cols * fh, fw, fh);
            // Frame f is shaded by 1 + step * f, or counted from the last frame with rev: 3 frames
            // at -.1 give 1, 0.9, 0.8, and with rev 0.8, 0.9, 1.
            g.setColor(col(rgb, 1 + step * (rev ? n - 1 - f : f)));
            switch (t[3]) {
                case "rect": g.fillRect(x, y, box[2], box[3]); break;
                case "oval": g.fillOval(x, y, box[2], box[3]); break;
                // The 2 px stroke is centred on its path, so insetting by 1 and shrinking by 2
                // keeps it inside box[2] x box[3].
                case "box": g.drawRect(x + 1, y + 1, box[2] - 2, box[3] - 2); break;
                default: fail("unknown shape " + t[3]);
            }
        }
    }

    // ---------------------------------------------------------------- sound

    /**
     * /s: one MIDI entry, channel 0 = menu loop (0..4 s), channel 1 = game loop (4.5..8.5 s). A rest of
     * a quarter (0.5 s) lies between them: updateSound wraps a loop only once the time has passed its end.
     */
    static byte[] sounds() throws IOException {
        ByteArrayOutputStream trk = new ByteArrayOutputStream();
        int[] menu = {60, 64, 67, 72, 67, 64, 62, 59}, game = {57, 60, 64, 60, 62, 65, 69, 65};
        trk.write(new byte[] {0, (byte) 0xff, 0x51, 3, 0x07, (byte) 0xa1, 0x20, 0, (byte) 0xc0, 12});
        // quarter is in ticks and is also written as the header's ticks per quarter.
        int quarter = 96, pending = 0;
        // 24 notes: 8 menu quarters, then the 8-note game line twice in eighths. Each note sounds
        // 3/4 of its length and the rest becomes the next delta: a quarter sounds 72 ticks and
        // leaves 24, an eighth 36 and 12. Each loop spans 768 ticks, and note 8 waits one more
        // quarter, so the game line starts at tick 864.
        for (int i = 0; i < 24; i++) {
            int note = i < 8 ? menu[i] : game[i % 8];
            int len = i < 8 ? quarter : quarter / 2;
            varLen(trk, pending + (i == 8 ? quarter : 0));
            trk.write(new byte[] {(byte) 0x90, (byte) note, 90});
            varLen(trk, len * 3 / 4);
            trk.write(new byte[] {(byte) 0x80, (byte) note, 0});
            pending = len - len * 3 / 4;
        }
        // A final rest of the leftover plus one quarter, then the end-of-track event.
        varLen(trk, pending + quarter);
        trk.write(new byte[] {(byte) 0xff, 0x2f, 0});
        ByteArrayOutputStream midi = new ByteArrayOutputStream();
        DataOutputStream m = new DataOutputStream(midi);
        // Standard MIDI file header: length 6, format 0, one track, 96 ticks per quarter.
        m.writeBytes("MThd");
        m.writeInt(6);
        m.writeShort(0);
        m.writeShort(1);
        m.writeShort(quarter);
        m.writeBytes("MTrk");
        m.writeInt(trk.size());
        m.write(trk.toByteArray());
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(1);
        d.writeShort(0);
        d.writeInt(0);
        d.write(new byte[] {2, 1, 8});
        // The loops' start and end follow as ints: 0 to 4000000 for channel 0 and 4500000 to
        // 8500000 for channel 1, the seconds above in microseconds.
        d.writeByte(0);
        d.writeInt(0);
        d.writeInt(4000000);
        d.writeByte(1);
        d.writeInt(4500000);
        d.writeInt(8500000);
        // The MIDI length is written as a short.
        d.writeShort(midi.size());
        d.write(midi.toByteArray());
        return b.toByteArray();
    }

    static void varLen(OutputStream o, int v) throws IOException {
        // MIDI variable length: a value from 128 to 16383 takes two bytes, the first with its top
        // bit set. Every delta here is under 128, the largest being 120 (24 left over plus the
        // 96-tick rest), so each takes one byte.
        if (v >= 128) o.write(0x80 | v >> 7);
        o.write(v & 127);
    }

    // ---------------------------------------------------------------- puzzle levels

    /**
     * /mb: levels.txt holds 100 levels (20 sets x 5), each a target board of colour letters a..h
     * (upper case = the 2x2 block) and the slides that scramble it into the start board. Each level:
     * 8 start masks, 8 target masks (3 chars each), block start cell, block target cell (0xFFFF none).
     */
    static void levels() throws IOException {
        List<String> rows = lines("levels.txt");
        if (rows.size() != 100) fail("levels.txt: " + rows.size() + " levels, want 100");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // The set count leads, then one writeUTF string per set of 5 levels.
        d.writeShort(20);
        StringBuilder set = new StringBuilder();
        for (int n = 0; n < 100; n++) {
            String[] t = rows.get(n).trim().split("\\s+");
            // The first six tokens are the rows, joined into 36 cells indexed row * 6 + column;
            // the tokens after them are slides.
            String board = String.join("", Arrays.copyOf(t, 6));
            if (!board.matches("[a-hA-H]{36}")) fail("level " + (n + 1) + ": bad board");
            int[] target = new int[36];
            int block = -1;
            for (int i = 0; i < 36; i++) {
                target[i] = Character.toLowerCase(board.charAt(i)) - 'a';
                // The first upper-case cell in reading order is the block's top-left.
                if (Character.isUpperCase(board.charAt(i)) && block < 0) block = i;
            }
            if (block >= 0) {
                String q = "" + board.charAt(block) + board.charAt(block + 1) + board.charAt(block + 6) + board.charAt(block + 7);
                // The top-left must leave room for a second column and row (column at most 4,
                // index at most 29), the four cells must share one letter, and no other upper-case
                // letter may appear.
                if (block % 6 > 4 || block > 29 || !q.matches("(.)\\1\\1\\1") || board.replaceAll("[a-h]", "").length() != 4) {
                    fail("level " + (n + 1) + ": the block must be 4 upper-case cells of one colour in a 2x2 square");
                }
            }
            int[] start = target.clone();
            int[] pos = {block};
            // Applying the slides in order to a copy of the target gives the start board, and pos
            // follows the block.
            for (int i = 6; i < t.length; i++) slide(start, pos, t[i], false, n);
            // replay: the inverse slides in reverse order must lead from the start to the target
            int[] check = start.clone();
            int[] cpos = {pos[0]};
            for (int i = t.length - 1; i >= 6; i--) slide(check, cpos, t[i], true, n);
            if (!Arrays.equals(check, target) || cpos[0] != block) fail("level " + (n + 1) + ": target not reached");
            if (Arrays.equals(start, target) && pos[0] == block) fail("level " + (n + 1) + ": start equals target");
            masks(set, start);
            masks(set, target);
            // A board without a block stores -1, which as a char is 0xFFFF.
            set.append((char) pos[0]).append((char) block);
            // Every fifth level closes a set: 5 levels x (24 + 24 + 2) chars = 250 chars.
            if (n % 5 == 4) {
                d.writeUTF(set.toString());
                set.setLength(0);
            }
        }
        write("mb", b.toByteArray());
    }

    static void masks(StringBuilder s, int[] board) {
        for (int c = 0; c < 8; c++) {
            long m = 0;
            for (int i = 0; i < 36; i++) if (board[i] == c) m |= 1L << i;
            // The 36-bit mask is written as three chars of 16, 16 and 4 bits: cell 17 sets bit 1
            // of the second char.
            s.append((char) m).append((char) (m >> 16)).append((char) (m >> 32));
        }
    }

    /**
     * One slide as BoardCanvas.shiftRow/shiftColumn do it: "r2+" turns row 2 right, "c0-" turns
     * column 0 up, with wrap-around. A row or column holding the block turns its paired one too;
     * the game refuses a slide that would wrap the block, and so does this.
     */
    static void slide(int[] b, int[] block, String move, boolean inverse, int level) {
        if (!move.matches("[rc][0-5][+-]")) fail("level " + (level + 1) + ": bad slide " + move);
        // inverse flips the direction, so replaying a slide with inverse set undoes it.
        boolean row = move.charAt(0) == 'r', fwd = (move.charAt(2) == '+') != inverse;
        int line = move.charAt(1) - '0', other = -1;
        if (block[0] >= 0) {
            // at is the block's first row for a row slide or its first column otherwise, and along
            // is its place along the slide; the block covers at and at + 1.
            int at = row ? block[0] / 6 : block[0] % 6, along = row ? block[0] % 6 : block[0] / 6;
            if (line == at || line == at + 1) {
                // Forward from along 4 would push the block's second cell past index 5 and wrap
                // it, as would backward from 0, so both fail.
                if (fwd ? along >= 4 : along <= 0) fail("level " + (level + 1) + ": slide " + move + " refused by the block");
                other = line == at ? at + 1 : at;
                block[0] += (fwd ? 1 : -1) * (row ? 1 : 6);
            }
        }
        // other stays -1 unless the block pairs a second line, and then both turn.
        for (int l : new int[] {line, other}) {
            if (l < 0) continue;
            int[] cells = new int[6];
            // Row l covers cells l * 6 to l * 6 + 5; column l covers l, l + 6, up to l + 30.
            for (int i = 0; i < 6; i++) cells[i] = row ? l * 6 + i : i * 6 + l;
            int[] old = new int[6];
            for (int i = 0; i < 6; i++) old[i] = b[cells[i]];
            // Forward sends each cell to the next index, backward to the one before (+5 mod 6);
            // forward on row 2 moves cell 17's colour to cell 12.
            for (int i = 0; i < 6; i++) b[cells[(i + (fwd ? 1 : 5)) % 6]] = old[i];
        }
    }
}
