/**
 * The story's progress: which stage events have fired and which are done, and the table of those
 * events that GameView.checkLevelTriggers walks once per gameplay frame.
 *
 * stageState[i] is 0 or 1 while event i is pending, 2 once it has fired and 3 once it is done (the
 * next pass over a fired row sets 3). The save holds entries 0..55 in slots 422..477, so the array
 * has the 57 entries that block leaves room for.
 *
 * The table is /stages.txt, read with ResourceReader.readShortRows: one row per event, its index in
 * the file its stageState slot, with the columns slot, the event that must be done first (-1 for
 * none), the level it fires on (-1 for a slot no event uses), its condition code (100..199 the
 * player near town NPC code % 100, 201..299 the first character of group code % 100 beaten,
 * 300..399 the licence bought, anything else no test), its kind and the kind's parameter (0 and 1 a
 * delay, 2 a timer, 3 a sub-mode of the screen it opens), and a cutscene flag index (-1 for none)
 * with the value that flag must have.
 */
public final class ProgressState {
    int[] stageState = new int[57];
    int[][] stageTable;
    /**
     * The row checkLevelTriggers is looking at.
     */
    int index;
    /**
     * The town NPC of a row with a code of 100..199, else -1.
     */
    int target;
    /**
     * The kind of the last event fired.
     */
    int kind;
    /**
     * Cleared on every change of level.
     */
    int counter;

    public ProgressState() {
        short[][] rows = new ResourceReader(this.getClass().getResourceAsStream("/stages.txt")).readShortRows();
        this.stageTable = new int[rows.length][];
        for (int i = 0; i < rows.length; ++i) {
            this.stageTable[i] = new int[rows[i].length];
            for (int j = 0; j < rows[i].length; ++j) {
                this.stageTable[i][j] = rows[i][j];
            }
        }
    }
}
