/*
 * Checks that each reader turns a small sample into the nested arrays its callers index: comma
 * rows, grouped drop tables, frame tables, text lines with their fields, and named entries of a
 * pak resource.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

/** The data readers on small samples of each format, into the shapes their callers index. */
class ReadersTest {

 @Test
 void numberTablesParseIntoRowsItemsAndGroups() {
  // Both \r\n and \n end a row, a space after a comma is allowed, and an empty line gives an empty
  // row.
  assertArrayEquals(new short[][] {{0, 0, 0, 1, 1}, {2, 3}, {}},
    reader("0,0,0,1,1\r\n2, 3\n\n").readShortRows());
  // In a line, ';' separates groups and '/' the rows inside a group.
  short[][][][] drops= reader("0,1,48/10,10,30;2/100\n").readTables();
  assertArrayEquals(new short[][] {{0, 1, 48}, {10, 10, 30}}, drops[0][0], "ids, then their weights");
  assertArrayEquals(new short[][] {{2}, {100}}, drops[0][1]);
  // ';' separates the poses of an entry and each line is one entry, so the trailing empty line
  // gives an entry with no poses.
  int[][][] poses= Camera3.parseFrameTable("0,-8,-24,0;1,-8,-48,1\n\n".getBytes(UTF_8));
  assertArrayEquals(new int[][] {{0, -8, -24, 0}, {1, -8, -48, 1}}, poses[0]);
  assertEquals(0, poses[1].length);
 }

 @Test
 void textTablesReadLinesAndTheirFields() {
  String[] lines= ResourceReader.lines(ResourceReader.readText(new ByteArrayInputStream("\u4e00|b\r\nc\n".getBytes(UTF_8))));
  assertArrayEquals(new String[] {"\u4e00|b", "c"}, lines);
  assertArrayEquals(new String[] {"\u4e00", "b"}, ResourceReader.split(lines[0], '|'));
  // The whole row comes back as one string, not split at its commas.
  assertArrayEquals(new String[] {"8,7,0,0,0,10,-1,0"}, ResourceReader.readTable("/stages.txt")[8], "a table by its resource path");
 }

 @Test
 void loadPakReturnsTheNamedEntriesInTheOrderAsked() {
  // /Sprite/npctxt.pak holds npc1_2.txt with two animations and npc0_2.txt with one.
  byte[][] entries= AnimationTable.loadPak("/Sprite/npctxt.pak", new String[] {"/npc/npc1_2.txt", "/missing.png", "/npc/npc0_2.txt"});
  assertEquals(2, Camera3.parseFrameTable(entries[0]).length);
  // An asked name the pak lacks comes back as null, in its asked place.
  assertNull(entries[1]);
  assertEquals(1, Camera3.parseFrameTable(entries[2]).length);
 }

 private static ResourceReader reader(String text) {
  return new ResourceReader(new ByteArrayInputStream(text.getBytes(UTF_8)));
 }

}
