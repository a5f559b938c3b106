import java.io.DataInputStream;
import java.io.EOFException;

/**
 * Pak reader and holder of the NPC tables that EnemyManager builds from /Sprite/npctxt.pak.
 *
 * Pak format: entries one after another up to the end of the stream. Each entry is written with
 * java.io.DataOutputStream as writeUTF(name), writeInt(length), then length bytes. Names are the
 * paths the callers ask for, e.g. "/map4/27.png" in /mapimg4.pak or "/npc/npc0_1.txt" in
 * /Sprite/npctxt.pak.
 */
public final class AnimationTable {
    /**
     * The loaded npc{t}_{k}.txt bytes at t * 3 + k, dropped once parsed.
     */
    byte[][] textData;
    /**
     * Per NPC type: frame rectangles (Camera3.parseFrames of npc{t}_0.txt).
     */
    int[][][] npcFrames;
    /**
     * Per NPC type: poses (Camera3.parseFrameTable of npc{t}_1.txt).
     */
    int[][][][] npcPoses;
    /**
     * Per NPC type: animation timings (Camera3.parseFrameTable of npc{t}_2.txt).
     */
    int[][][][] npcAnimations;

    /**
     * The Camera3 parsers are static, so the loader is not kept.
     */
    public AnimationTable(Camera3 loader) {
    }

    /**
     * Reads the pak and returns the bytes of each named entry at the index of its name. An entry
     * the pak does not hold stays null; a missing pak leaves every entry null. The pak is read
     * again on every call.
     */
    public static byte[][] loadPak(String pak, String[] names) {
        byte[][] entries = new byte[names.length][];
        try {
            DataInputStream in = new DataInputStream(AnimationTable.class.getResourceAsStream(pak));
            try {
                while (true) {
                    String name = in.readUTF();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    for (int n = 0; n < names.length; n++) {
                        if (name.equals(names[n])) {
                            entries[n] = data;
                        }
                    }
                }
            } catch (EOFException e) {
                // The entries run to the end of the stream, so running out of bytes ends the pak.
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entries;
    }
}
