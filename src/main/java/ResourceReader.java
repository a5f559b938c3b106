import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the text tables under /uinum and /read.
 *
 * Format: UTF-8 text, one row per line. Lines end with '\n'; '\r' is ignored, and a '\n' at the
 * end of the file does not start another row. Numbers are decimal and may have spaces around
 * them.
 * - readShortRows, readWeights: numbers separated by ','. Example "0,0,0,1,1".
 * - readFrameSets: items separated by ';', numbers in an item by ','. Example "1,0;1,0".
 * - readTables: groups separated by ';'; a group is its ids, '/', then their weights, each list
 *   separated by ','. Example "0,1,48/10,10,30;2/100".
 * - readLines: each line is one string.
 * - readTable: strings in a line separated by '|'.
 * In the number tables a blank line, item or list holds no numbers.
 *
 * A missing file (a null stream) gives null.
 */
public final class ResourceReader {
    private InputStream in;

    /**
     * in may be null; the read methods then return null.
     */
    public ResourceReader(InputStream in) {
        this.in = in;
    }

    public final short[][] readShortRows() {
        String[] lines = lines(readText(this.in));
        if (lines == null) {
            return null;
        }
        short[][] rows = new short[lines.length][];
        for (int row = 0; row < lines.length; row++) {
            rows[row] = parseShorts(lines[row]);
        }
        return rows;
    }

    /**
     * /uinum/randporplist.txt: one row per drop row, the percent weight of each group.
     */
    public final short[][] readWeights() {
        return this.readShortRows();
    }

    public final short[][][] readFrameSets() {
        String[] lines = lines(readText(this.in));
        if (lines == null) {
            return null;
        }
        short[][][] sets = new short[lines.length][][];
        for (int row = 0; row < lines.length; row++) {
            String[] items = fields(lines[row], ';');
            sets[row] = new short[items.length][];
            for (int item = 0; item < items.length; item++) {
                sets[row][item] = parseShorts(items[item]);
            }
        }
        return sets;
    }

    /**
     * /uinum/randporpid.txt: [row][group][0] are the item ids and [row][group][1] their percent
     * weights.
     */
    public final short[][][][] readTables() {
        String[] lines = lines(readText(this.in));
        if (lines == null) {
            return null;
        }
        short[][][][] tables = new short[lines.length][][][];
        for (int row = 0; row < lines.length; row++) {
            String[] groups = fields(lines[row], ';');
            tables[row] = new short[groups.length][][];
            for (int group = 0; group < groups.length; group++) {
                String[] lists = fields(groups[group], '/');
                tables[row][group] = new short[lists.length][];
                for (int list = 0; list < lists.length; list++) {
                    tables[row][group][list] = parseShorts(lists[list]);
                }
            }
        }
        return tables;
    }

    public static String[] readLines(String path) {
        return lines(readText(ResourceReader.class.getResourceAsStream(path)));
    }

    public static String[][] readTable(String path) {
        String[] lines = readLines(path);
        if (lines == null) {
            return null;
        }
        String[][] table = new String[lines.length][];
        for (int row = 0; row < lines.length; row++) {
            table[row] = split(lines[row], '|');
        }
        return table;
    }

    /**
     * The whole stream as UTF-8 text, or null when in is null or cannot be read. Closes in.
     */
    static String readText(InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Splits text at '\n' with every '\r' removed; a final '\n' adds no empty line. Null stays
     * null.
     */
    static String[] lines(String text) {
        if (text == null) {
            return null;
        }
        StringBuffer plain = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != '\r') {
                plain.append(text.charAt(i));
            }
        }
        text = plain.toString();
        if (text.endsWith("\n")) {
            text = text.substring(0, text.length() - 1);
        }
        return split(text, '\n');
    }

    /**
     * The parts of s between separators: one more than the number of separators.
     */
    static String[] split(String s, char separator) {
        int count = 1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == separator) {
                count++;
            }
        }
        String[] parts = new String[count];
        int start = 0;
        for (int part = 0; part < count; part++) {
            int end = s.indexOf(separator, start);
            if (end < 0) {
                end = s.length();
            }
            parts[part] = s.substring(start, end);
            start = end + 1;
        }
        return parts;
    }

    /**
     * Like split, but a blank s has no fields.
     */
    static String[] fields(String s, char separator) {
        if (s.trim().length() == 0) {
            return new String[0];
        }
        return split(s, separator);
    }

    private static short[] parseShorts(String s) {
        String[] numbers = fields(s, ',');
        short[] values = new short[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            values[i] = Short.parseShort(numbers[i].trim());
        }
        return values;
    }
}
