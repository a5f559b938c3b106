/*
* 数值序列表
*/

public final class SequenceTables {
        /**
         * These fields are package-private and non-final, so each instance holds its own arrays,
         * and other code in the package can read them or overwrite them in place.
         */
        int[] shopHeaders = { 145, 48, 190, 48 };

        int[] shopList = {5, 29, 26, 63, 55, 139, 182, 211, 192};

        int[] selectionFrame = {24, 61, 200, 26, 10983545, 14735529};

        /**
         * infoBox, noticeBox and helpBox end with the same four entries. The first two differ only
         * at index 3 (78 against 106), so an edit to one does not carry over to the others.
         */
        int[] infoBox = {30, 216, 181, 78, 7761765, 11183003, 14999764, 4736576};

        int[] noticeBox  = {30, 216, 181, 106, 7761765, 11183003, 14999764, 4736576};

        int[] helpBox = {20, 246, 201, 72, 7761765, 11183003, 14999764, 4736576};

        int[] panelDividers = {41, 135, 296, 23, 213};

        int[] equipSlots = {31, 56, 102, 56, 31, 105, 102, 105, 60, 66};

        int[] heroPortraitPos = {45, 85, 22, 74, 13, 69, 49, 84, 22, 64};

        int[] statRows = {4, 21, 130, 143, 175, 184, 55};

        int[] bagGrid = {5, 4, 28, 29, 48, 147};

        int[] scrollBar = {192, 154, 1, 100, 12036486, 188, 147, 250, 156};

        int[] nameBox = {46, 267, 147, 25, 11048827, 7034951, 14999764};

        int[] contextMenu = {50, 27, 10590086, 14603721};

        /**
         * Begins with the same five values as shopList but has seven entries instead of nine.
         */
        int[] craftList = {5, 29, 26, 63, 55, 161, 194};

        int[] craftTitlePos = {164, 48};

        int[] tradeBox = {74, 56, 93, 43, 3947319, 11183003, 8615272};

        int[] tradeSlotPos = {84, 134, 66};

        int[] tradeMenuBox = {49, 81, 145, 130, 2763047, 5787977, 14999764};

        int[] heroPanel = {71, 41, 98, 29, 2697254, 5787977, 13814966};

        int[] heroCorners = {67, 41, 152, 41};

        int[] pageArrows = {50, 174, 37};

        int[] optionDivider = {71, 102, 169, 102, 4077877};

        int[] optionList = {4, 42, 87, 108, 68, 34, 9407613, 9537662, 2696999, 11510942};

        int[] heroStatList = {5, 21, 44, 88, 75};

        int[] skillList = {4, 27, 130, 83, 157};

        int[] skillInfoBox = {48, 203, 147, 93, 11314076, 0};

        int[] skillLabelStyle = {16237673, 16731950};

        int[] optionBox = {69, 75, 102, 203, 9537662, 2696999, 13880249};

        /**
         * Declared without an initializer, so this field and the next two stay null until the
         * constructor body runs.
         */
        int[] itemList;

        int[] listScrollBar;

        int[] descriptionArea;

        // 后三个表在构造时赋值
        public SequenceTables() {
                // The array is built inside the constructor, so each new instance gets its own
                // array, just as with the field initializers above.
                itemList = new int[]{5, 29, 45, 69, 70, 152};
                listScrollBar = new int[]{198, 77, 1, 122, 12036486, 194, 69, 200, 78};
                descriptionArea = new int[]{48, 239, 144};
        }
}
