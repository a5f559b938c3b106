import java.io.ByteArrayInputStream;

/**
 * Parses the NPC text entries of /Sprite/npctxt.pak into the int tables EnemyManager indexes.
 *
 * Format: the one ResourceReader reads (UTF-8, one row per line, '\r' ignored, numbers
 * separated by ',').
 * - npc{t}_0.txt, parseFrames: one frame rectangle per line, "id,x,y,w,h" (the id is not read).
 * - npc{t}_1.txt, parseFrameTable: one pose per line, parts separated by ';', each part
 *   "rectangle,dx,dy,facing".
 * - npc{t}_2.txt, parseFrameTable: one animation per line, steps separated by ';', each step
 *   "ticks,pose".
 * A blank line, or a blank part, holds no numbers.
 */
public final class Camera3 {

    public static int[][] parseFrames(byte[] text) {
        String[] lines = ResourceReader.lines(ResourceReader.readText(new ByteArrayInputStream(text)));
        int[][] rows = new int[lines.length][];
        for (int row = 0; row < lines.length; row++) {
            rows[row] = parseInts(lines[row]);
        }
        return rows;
    }

    public static int[][][] parseFrameTable(byte[] text) {
        String[] lines = ResourceReader.lines(ResourceReader.readText(new ByteArrayInputStream(text)));
        int[][][] table = new int[lines.length][][];
        for (int row = 0; row < lines.length; row++) {
            String[] parts = ResourceReader.fields(lines[row], ';');
            table[row] = new int[parts.length][];
            for (int part = 0; part < parts.length; part++) {
                table[row][part] = parseInts(parts[part]);
            }
        }
        return table;
    }

    private static int[] parseInts(String s) {
        String[] numbers = ResourceReader.fields(s, ',');
        int[] values = new int[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            values[i] = Integer.parseInt(numbers[i].trim());
        }
        return values;
    }
}
