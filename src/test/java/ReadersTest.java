import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The data readers on small samples of each format, into the shapes their callers index. */
class ReadersTest {

 @Test
 void numberTablesParseIntoRowsItemsAndGroups() {
  assertArrayEquals(new short[][] {{0, 0, 0, 1, 1}, {2, 3}, {}},
    reader("0,0,0,1,1\r\n2, 3\n\n").readShortRows());
  assertArrayEquals(new short[][][] {{{1, 0}, {1, 0}}, {}}, reader("1,0;1,0\n\n").readFrameSets());
  short[][][][] drops= reader("0,1,48/10,10,30;2/100\n").readTables();
  assertArrayEquals(new short[][] {{0, 1, 48}, {10, 10, 30}}, drops[0][0], "ids, then their weights");
  assertArrayEquals(new short[][] {{2}, {100}}, drops[0][1]);
 }

 @Test
 void textTablesReadLinesAndTheirFields() throws Exception {
  String path= resource("sample.txt", "\u4e00|b\r\nc\n".getBytes(UTF_8));
  assertArrayEquals(new String[] {"\u4e00|b", "c"}, ResourceReader.readLines(path));
  assertArrayEquals(new String[][] {{"\u4e00", "b"}, {"c"}}, ResourceReader.readTable(path));
 }

 @Test
 void loadPakReturnsTheNamedEntries() throws Exception {
  ByteArrayOutputStream bytes= new ByteArrayOutputStream();
  DataOutputStream pak= new DataOutputStream(bytes);
  for(String name : new String[] {"/map4/0.png", "/npc/npc0_1.txt"}) {
   pak.writeUTF(name);
   pak.writeInt(name.length());
   pak.write(name.getBytes(UTF_8));
  }
  byte[][] entries= AnimationTable.loadPak(resource("sample.pak", bytes.toByteArray()),
    new String[] {"/npc/npc0_1.txt", "/missing.png", "/map4/0.png"});
  assertArrayEquals("/npc/npc0_1.txt".getBytes(UTF_8), entries[0]);
  assertNull(entries[1]);
  assertArrayEquals("/map4/0.png".getBytes(UTF_8), entries[2]);
 }

 @Test
 void npcTextsParseIntoFramesAndPoses() {
  int[][] frames= Camera3.parseFrames("0,0,0,16,24\n1,16,0,16,24\n".getBytes(UTF_8));
  assertArrayEquals(new int[] {1, 16, 0, 16, 24}, frames[1]);
  int[][][] poses= Camera3.parseFrameTable("0,-8,-24,0;1,-8,-48,1\n\n".getBytes(UTF_8));
  assertArrayEquals(new int[][] {{0, -8, -24, 0}, {1, -8, -48, 1}}, poses[0]);
  assertEquals(0, poses[1].length);
 }

 private static ResourceReader reader(String text) {
  return new ResourceReader(new ByteArrayInputStream(text.getBytes(UTF_8)));
 }

 /** Writes a file at the root of the test class path and returns its resource path. */
 private static String resource(String name, byte[] content) throws Exception {
  Files.write(Path.of(ReadersTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve(name), content);
  return "/" + name;
 }

}
