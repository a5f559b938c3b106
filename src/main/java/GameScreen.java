import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Screen controller: rendering and screen state.
// Loads and releases images and text tables, sets up the dialogue and prologue
// text, runs the frame and sequence animations, and updates the game model each tick.
//游戏场景
/**
 * Holds the images, texts and cursors of every screen and paints the one named by state; shopY
 * picks the popup or page within it.
 * <p>
 * Handles screen input. state selects the screen and shopY the sub-state within it; most screens
 * return right after the first key they handle.
 */
public final class GameScreen {
    GameView canvas;
    private Camera2 viewport;
    Layout layout;
    Image[] frameImages;
    private Image[] iconImages;
    Image[] labelImages;
    private Image[] skillImages;
    private Image[] titleImages;
    private Image storyImage;
    private Image[] digitImages;
    private Image[] tabImages;
    /** Width and height of one digit for each digit image set. */
    private int[][] digitSizes = {{9, 9}, {8, 9}, {8, 8}, {7, 10}, {27, 43}, {5, 7}, {24, 28}};
    int state;
    Image[] backgroundImages;
    private int splashTimer;
    /** Corner pieces of the info box: x, y, transform for each corner. */
    private int[] infoCorners = new int[]{27, 213, 2, 203, 213, 0, 27, 286, 3, 203, 286, 1};
    /**
     * In the bag, cursor is a cell index row * 5 + column, so 12 is row 2, column 2. In list
     * screens it is an absolute row, and firstRow is the first visible row.
     */
    int cursor;
    /**
     * Holds the cart amount for each itemIds entry, 0 to 99. It is null until the shop opens and
     * after back leaves it.
     */
    int[] counters;
    /**
     * These ids index itemNames and the icon atlas. counters and costTable run in parallel
     * with this array.
     */
    int[] itemIds = {0, 1, 47, 7, 16, 17, 18, 19, 20, 22, 23, 24, 25, 27, 28, 29, 30};
    int[] costTable;
    private int[] costs = {50, 50, 30, 10000, 60, 600, 1100, 2200, 3300, 600, 1100, 2200, 3300, 600, 1100, 2200, 3300};
    /**
     * Sell price of one unit, indexed by item id 0 to 47. Ids the shop stocks sell for half their
     * costs entry. Ids 2 to 6 and 32 to 46 are never sold from the bag and stay 0.
     */
    private int[] sellPrices = {25, 25, 0, 0, 0, 0, 0, 5000, 200, 200, 200, 200, 200, 400, 400, 400, 30, 300, 550, 1100,
            1650, 2500, 300, 550, 1100, 1650, 2500, 300, 550, 1100, 1650, 2500, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            15};
    private int cellsNeeded;
    private int bonus;
    private int idleFrames = 0;
    int potionRate = 3;
    /**
     * Each row holds the item id (-1 when empty), a bonusLabels index and value, then a second
     * bonusLabels index and value that counts only when above zero.
     */
    int[][] cells;
    /**
     * Four equipment slots laid out like a bag row; an id of 0 or below means the slot is empty.
     */
    int[][] equipRows;
    /**
     * Scratch copy of the row being replaced when equipping; its five entries are copied back into
     * the cell.
     */
    private int[] replacedRow = {0, 0, 0, 0, 0};
    /**
     * Indexed by item id minus 16.
     */
    private int[] requiredLevels = {1, 10, 20, 30, 40, 1, 10, 20, 30, 40, 1, 10, 20, 30, 40, 1};
    private int equipSlot;
    private int currentItem = 0;
    private int bagMessageIndex;
    int usedCells = 0;
    int bagCapacity = 60;
    private int setStep = 5;
    int firstRow;
    /**
     * Only row 1 is shown: its entries 0 and 1 drive the first two stat rows, and entry 0 also
     * drives the third.
     */
    private int[][] deltas = {{0, 0}, {0, 0}};
    int[] statValues = {0, 0, 0, 0};
    /**
     * Crafting products, one for each recipes row at the same index.
     */
    private int[] craftProducts = {17, 22, 27, 18, 23, 28, 19, 24, 29, 20, 25, 30, 8, 9, 11, 12, 10, 7};
    /**
     * Ingredients of craftProducts[k]: {material id, amount} or {material id, amount, material id,
     * amount}. The materials are ids 32 to 46, whose counts sit in the world's item counts.
     */
    private int[][] recipes = {{32, 2}, {33, 2}, {34, 2}, {35, 4}, {36, 4}, {37, 4}, {38, 6}, {39, 6}, {40, 6},
            {41, 8, 32, 4}, {42, 8, 33, 4}, {43, 8, 34, 4}, {44, 3}, {45, 3}, {46, 3}, {44, 2, 45, 2}, {45, 2, 46, 2},
            {44, 5, 46, 5}};
    private byte forgeMode = 0;
    private int[] tradeMenuCorners = new int[]{45, 79, 0, 177, 79, 2, 45, 188, 1, 177, 188, 3};
    private byte slotBlink = 0;
    private byte forgeMessage = 0;
    /**
     * Each slot holds -1 for empty, 100 for the equipped weapon, or otherwise a bag index.
     */
    private int[] forgeSlots = {-1, -1};
    private int[] tradeCorners = new int[]{71, 53, 2, 157, 53, 0, 71, 89, 3, 157, 89, 1};
    private int[] forgeBases;
    /**
     * Only the first baseCount entries of forgeBases are drawn.
     */
    private byte baseCount;
    private int[] forgeMaterials;
    /**
     * Only the first materialCount entries of forgeMaterials are drawn.
     */
    private byte materialCount;
    byte[] flags = {0, 0};
    int effectType;
    int effectTimer;
    int cameraY2;
    int promptFrame = 0;
    /** Dialog box: x, y, width, height, border colour, inner colour. */
    private int[] dialogBox = {9, 175, 222, 99, 11052187, 3947067};
    private int[] dialogCorners = {7, 172, 2, 224, 172, 0, 7, 267, 3, 224, 267, 1};
    /**
     * One portrait index per dialog line of each scene: 0 draws at the left, 1..11 at the right,
     * and other values draw none.
     */
    private short[][] dialogPortraits;
    private Image[] portraitImages;
    private int dialogLine;
    int dialogScene;
    private int textOffset;
    private boolean confirmPending = false;
    private int softKeyY = 312;
    private int heroIndex = 0;
    private byte skillCursor = 0;
    private int hotkeySlot = 0;
    private int[] optionCorners = new int[]{64, 72, 0, 155, 72, 2, 64, 257, 1, 155, 257, 3};
    int hintLine;
    private int helpPage;
    private int[] skillInfoCorners = {46, 201, 2, 187, 201, 0, 46, 288, 3, 187, 288, 1};
    private String[][] helpPages;
    /**
     * Entries 0..4 name the bonus kinds indexed by item rows; entry 5 heads the stats[9] line.
     */
    private String[] bonusLabels = {"\u653b\u51fb +", "\u9632\u5fa1 +", "\u7834\u9632 +", "\u5e78\u8fd0 +", "\u5438\u8840 +",
            "\u7b49\u7ea7  "};
    private String[] actionLabels = {"\u67e5\u770b", "\u66ff\u6362", "\u4f7f\u7528", "\u5356\u51fa", "\u6309\u952e"};
    /**
     * One label per hotkey slot, shown beside the skill of the same index.
     */
    private String[] hotkeyLabels = {"\u6309#\u952e", "\u6309*\u952e", "\u63097\u952e", "\u63099\u952e"};
    private String bonusText;
    // full-width glyph used to measure text width
    private char selfChar = (char)25105;
    private String[] buttonLabels = {"\u786e\u5b9a", "\u53d6\u6d88", "\u53d1\u9001", "\u660e\u7ec6", "\u9886\u53d6",
            "\u5df2\u9886\u53d6"};
    private String[] loadingTips = new String[]{"按④,⑥键左右移动", "按⑤键攻击", "每把神器都有其特有的神技，按右软键在‘神器’菜单里，按可以自定义神器技能", "按0键查看小地图，了解当前位置", "↖①↑②③↗跳跃", "按4、6选择神器，2、8选择技能，5键选择自定义按键", "按右软键在物品菜单里，选择药品按5键可以选择使用和自定义按键", "按左软键，在随身商店中你可以购买到一些常用物品", "按右软键选择‘物品’菜单，按5键选择使用装备"};
    private String[] storyTexts;
    /**
     * Item menu messages. 0 and 1 precede the current/maximum of the restored value, 4 and 5 the
     * same when it is already full, and 7 and 8 go either side of the sell price.
     */
    private String[] bagMessages = {"生命恢复：", "魔法恢复：", "更换神器成功", "装备成功", "生命已满：", "魔法已满：",
            "暂时无法使用", "出售可得", "金币，确定出售吗？", "出售成功", "设置成功", "现在还不能回城"};
    /** 0 asks before overwriting a save; 1 and 2 are the yes and no labels under a question. */
    private String[] promptTexts = {"已有存档，是否覆盖？", "是", "否", "确定要这样做吗？", "请稍候……", "已经完成",
            "请选择一把神器作为你的武器", "按2、8键选择神器，按5键确定"};
    /** 0 heads the forge menu and 1 to 3 name its modes; 7 to 11 are the results forgeMessage picks. */
    private String[] tradeTexts = {"铁匠铺", "强化神器", "强化装备", "宝石合成", "请选择物品", "确定要锻造吗？",
            "锻造成功", "锻造失败，材料损毁了", "没有可选的物品", "尚未拥有这把神器", "不能选择同类的物品",
            "这种材料只能用于特定的神器"};
    private String[] shopTexts = {"背包已满", "购买成功", "合成：", "所需材料：", "确定要合成吗？", "合成成功", "材料不足",
            "运气不错，额外获得一件道具"};
    /** Four skills for each of the four weapon pages, in page order. */
    private String[] skillNames = {"技能一", "技能二", "技能三", "技能四", "技能五", "技能六", "技能七", "技能八",
            "技能九", "技能十", "技能十一", "技能十二", "技能十三", "技能十四", "技能十五", "技能十六"};
    private String[] skillDescriptions = {"技能一的说明", "技能二的说明", "技能三的说明", "技能四的说明", "技能五的说明", "技能六的说明",
            "技能七的说明", "技能八的说明", "技能九的说明", "技能十的说明", "技能十一的说明", "技能十二的说明",
            "技能十三的说明", "技能十四的说明", "技能十五的说明", "技能十六的说明"};
    /**
     * Entries 0, 1, 3 and 4 are drawn over the player while the world shows a bubble of that type,
     * and 4 also above type 1; 2 and 6 to 8 are the texts of hint steps 5 to 8.
     */
    private String[] bubbleTexts = {"魔法不足", "物品已用完", "这个键没有技能，按右软键在神器菜单里设置", "",
            "请到商店购买", "战斗中按设好的键放技能", "生命低，在物品菜单里用药品",
            "药品用完了，按左软键在菜单的商店里买", "得到新装备，按右软键在物品菜单里装备"};
    /** 4 and 5 go either side of the number of revives left. */
    private String[] systemTexts = {"现在还不能设置这个技能", "尚未拥有这把神器", "神器达到4级后开启", "金币不足，是否购买4万金币？",
            "是否使用复活十字章？剩余", "个"};
    /** Texts of hint steps 9, 2, 3 and 4, by index; entry 3 is not shown. */
    private String[] eventTexts = {"按1、2、3键可以跳跃", "打倒前方的敌人", "继续向前走吧", "", "你获得了神器！"};
    private String[] aboutLines = {"关于第一行", "关于第二行"};
    /** Five stage names, then the heading of the stage menu. */
    private String[] stageNames = {"第一章", "第二章", "第三章", "第四章", "第五章", "选择关卡"};
    /** One help text for each entry of the item menu. */
    private String[] menuHelpTexts = {"人物", "神器：设置技能按键", "物品", "材料", "特殊道具"};
    private String noticeText = "按4、6键选神器，2、8键选技能，5键把技能设到#、*、7、9键上，战斗中按这些键放技能";
    int loadingTipIndex = 0;
    String[][] dialogs;
    String[][] dialogTable;
    String[] itemNames;
    private String[] itemDescriptions;
    private String[] floorNames = {"\u7b2c\u4e00\u5c42", "\u7b2c\u4e8c\u5c42", "\u7b2c\u4e09\u5c42", "\u7b2c\u56db\u5c42"};
    private int charUnit;
    private int fontHeight;
    private int messageLineCount;
    private int lineIndex;
    private int[] loadingBarBox = new int[]{68, 259, 108, 18, 9406590, 5657161, 16742164};
    short progressLevel;
    private int cursorX;
    private int cursorY;
    /**
     * Stage ids for the stage picker, one row for each cursorX.
     */
    private int[][] levelTable = new int[][]{{1}, {3, 4, 5, 6}, {7, 8, 9, 10}, {11, 12, 13, 14}, {15, 16, 17, 18}};
    /**
     * [4] colours open entries and [7] colours floors still locked. [4..6] also fill the three
     * layers of the floor box.
     */
    private int[] stageMenuBox = new int[]{49, 64, 145, 172, 2763047, 9537918, 14999764, 9342349};
    private int[] stageMenuCorners = new int[]{45, 62, 0, 177, 62, 2, 45, 213, 1, 177, 213, 3};
    /**
     * x, y, width and height of the floor list, drawn as three layers each inset 1 px.
     */
    private int[] floorBox = new int[]{11, 131, 92, 107};
    private int[] floorCorners = new int[]{9, 129, 2, 94, 129, 0, 9, 229, 3, 94, 229, 1};
    int[] itemSlots;
    private int titleChoice;
    private int menuSize;
    byte continuing;
    private int menuOrigin;
    int mapWidth;
    int mapHeight;
    int mapLayer;
    private int slotChoice;
    private int detailIndex;
    private int confirmChoice;
    /**
     * [0..3] are x, y, width and height. [4..7] colour four layers, each inset 1 px and 2 px
     * smaller.
     */
    private int[] modeMenuBox = new int[]{57, 98, 127, 76, 2762791, 5722441, 9537662, 16777215};
    private int[] modeMenuCorners = new int[]{53, 96, 0, 167, 96, 2, 53, 149, 1, 167, 149, 3};
    /**
     * [0] entry count, [1] spacing, [2..5] x, y, width and height of the first entry, [6] normal
     * colour, [7] highlight colour. Entry 1 sits at y 111 + 34 = 145.
     */
    private int[] modeMenuList = new int[]{2, 34, 73, 111, 94, 23, 9867130, 13683907};
    private int storyTimer = 0;
    /** Frame counter that blinks the continue prompt of state 12. */
    private int frameCount;
    private int storyDelay = 500;
    private int animTimer;
    private int heroState = 0;
    private int enemyState = 0;
    private short[][] simpleAnim;
    private int seqGroup = 0;
    private int frameIndex;
    private int seqTicks = 0;
    private int seqStep = 0;
    private int introStage;
    private short[][][] actionFrames;
    private short[][] titleModules;
    private short[][][] frameData;
    private int[] raceBackground;
    private int[] trackLines;
    private int[] trackStripes;
    private int[] countdownPos;
    private int countdown;
    private int raceScroll;
    private int raceWinner;
    private int pickedRunner;
    private int[] raceIntroBox;
    private int[] raceIntroCorners;
    private int[] raceKeyPos;
    private int[] betBox;
    private int stake;
    /**
     * The three stake digits, hundreds first.
     */
    private int[] digitValues;
    private int digitCursor;
    private int[] betCorners;
    private int[] betKeyPos;
    private int[] betButtons;
    int buttonIndex;
    int shopY;
    private int phase;
    int gold2;
    private byte blinkPhase;
    private byte fadeDirection;
    int[] textColors;
    private int[] hpBar;
    private int[] mpBar;
    private int[] expBar;
    private int[] portraitFrame;
    private int[] hotkeyX;
    private int[] barColors;
    int menuCursor;
    private int[] pauseMenuBox;
    private int[] pauseMenuCorners;
    private int[] pauseMenuList;
    private int[] systemMenuBox;
    private int[] systemMenuCorners;
    private int[] systemMenuList;
    private int[] statusBox;
    private int[] statusCorners;
    int[] softKeyFrame;
    private int[] attributeRows;
    private int[] summaryRows;
    private int[] levelUpBox;
    private int[] levelUpCorners;
    private int[] levelUpRows;
    private int[] levelUpColumns;
    int[][] levelUpStats;
    private Random random;
    int bossPhase;
    int bossTimer2;
    int hitCount;
    short bossTimer;
    short[][] attackPatterns;
    int enemyCount;
    private int pInc;
    int defense;
    int attackCount;
    private int level;
    private int mana;
    private byte currentMenu;
    int menuPage;
    int listTop;
    boolean soundOn;
    int tutorialStep;
    int jumpVel;
    int savedFlag = 1;
    int savedLevel;
    int sendStep;
    /** GameView shows 3 to 5 in the ending. */
    String[] texts = {"", "", "", "结局第一段", "结局第二段", "全剧终"};
    private String[] serviceTexts;
    private String[][] chargeItems;
    private String[] chargeNotices;
    private String[] stageCodes;
    private String channelCode;
    private String areaCode;
    private String operatorCode;
    private int priceYuan;
    private String serviceName;
    private String rankLabel;
    private String rankDesc;
    private String rankIcon;
    /** The SMS billing service the purchase screen sends through (a stand-in, see stubs/). */
    SmsBilling billing = new SmsBilling();
    private int transform;
    private int srcX;
    private int srcY;
    private int srcWidth;
    private int srcHeight;
    private int imageIndex;
    private int digitTotal;
    private int powerOfTen;
    private int[][] affixRanges;
    /**
     * Fixed affixes for types 8 to 31, row type - 8, laid out like bag columns 1 to 4. Each value is
     * the top of the affixRanges range of the same row.
     */
    private int[][] defaultSkills = {{0, 15, 0, 0}, {1, 15, 0, 0}, {2, 9, 0, 0}, {3, 15, 0, 0}, {4, 7, 0, 0},
            {2, 13, 3, 22}, {2, 13, 4, 10}, {3, 22, 4, 10}, {1, 5, 0, 0}, {1, 10, 0, 0}, {1, 20, 0, 0}, {1, 40, 0, 0},
            {1, 70, 0, 0}, {1, 150, 0, 0}, {1, 10, 0, 0}, {1, 20, 0, 0}, {1, 40, 0, 0}, {1, 70, 0, 0}, {1, 150, 0, 0},
            {1, 10, 0, 0}, {1, 20, 0, 0}, {1, 40, 0, 0}, {1, 70, 0, 0}, {1, 150, 0, 0}};
    private byte previewRow;
    private boolean setBonus;

    public GameScreen(GameView canvas, Camera2 viewport) {
        this.simpleAnim = new short[][]{{2, 0}, {2, 1}, {3, 2}, {2, 1}};
        this.raceBackground = new int[]{130, 169, 297, 25, 11656959, 16770239, 10653074};
        this.trackLines = new int[]{149, 296, 72, -1, 101, 28, 942, 869};
        this.trackStripes = new int[]{6, 29, 149, 16777215, 3814967};
        this.countdownPos = new int[]{110, 182};
        this.countdown = 0;
        this.raceScroll = 0;
        this.raceWinner = 0;
        this.pickedRunner = 0;
        this.raceIntroBox = new int[]{47, 47, 147, 193, 2763047, 9472125, 2763047, 7763313};
        this.raceIntroCorners = new int[]{43, 45, 0, 177, 45, 2, 43, 218, 1, 177, 218, 3};
        this.raceKeyPos = new int[]{66, 159, 233};
        this.betBox = new int[]{47, 47, 147, 94};
        // Three digit slots start at zero, with the cursor on the first slot. digitTotal and
        // powerOfTen both start at 1 further down.
        this.digitValues = new int[]{0, 0, 0};
        this.digitCursor = 0;
        this.betCorners = new int[]{43, 45, 0, 177, 45, 2, 43, 119, 1, 177, 119, 3};
        this.betKeyPos = new int[]{66, 159, 134};
        this.betButtons = new int[]{3, 23, 90, 91, 16, 16, 12631225, 5855064};
        this.gold2 = 0;
        this.textColors = new int[]{16106024, 5447991, 8299951, 10979174, 15560562, 14558464, 15070974, 15261644,
                16774874, 5129790};
        this.hpBar = new int[]{39, 6, 72, 7};
        this.mpBar = new int[]{39, 14, 72, 7};
        this.expBar = new int[]{39, 22, 72, 3};
        this.portraitFrame = new int[]{212, 24, 20, 19};
        this.hotkeyX = new int[]{168, 44, 76, 136};
        this.barColors = new int[]{16646146, 14313, 15385925, 4081211};
        this.pauseMenuBox = new int[]{57, 42, 127, 218, 2762791, 5722441, 9537662, 16777215};
        this.pauseMenuCorners = new int[]{53, 42, 0, 167, 42, 2, 53, 234, 1, 167, 234, 3};
        this.pauseMenuList = new int[]{6, 34, 73, 55, 94, 23, 9867130, 13683907};
        this.systemMenuBox = new int[]{72, 75, 94, 148, 4077877, 10063749, 14540746};
        this.systemMenuCorners = new int[]{68, 72, 0, 149, 72, 2, 68, 202, 1, 149, 202, 3};
        this.systemMenuList = new int[]{5, 27, 94, 85, 50, 21, 6578263, 4012342, 9867386, 13683914};
        this.statusBox = new int[]{29, 45, 75, 97, 11183003, 4013112, 14012353};
        this.statusCorners = new int[]{27, 43, 2, 95, 43, 0, 27, 133, 3, 95, 133, 1};
        this.softKeyFrame = new int[]{1, 196, 199};
        this.attributeRows = new int[]{4, 26, 63, 188, 26, 135, 188};
        this.summaryRows = new int[]{3, 26, 114, 69, 26, 159, 69};
        this.levelUpBox = new int[]{48, 61, 146, 181, 15041071, 16310386, 5854286};
        this.levelUpCorners = new int[]{36, 54, 0, 135, 54, 2, 47, 233, 0, 185, 233, 2};
        this.levelUpRows = new int[]{78, 122, 147, 171, 196};
        this.levelUpColumns = new int[]{120, 166, 122, 147, 171, 196};
        this.levelUpStats = new int[][]{{0, 0, 0, 0}, {0, 0, 0, 0}};
        this.random = new Random();
        this.attackPatterns = new short[][]{{0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2},
                {0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2}};
        this.currentMenu = 0;
        this.menuPage = 0;
        this.listTop = 1;
        this.soundOn = false;
        // These prompt strings are indexed by position, so keep their order when editing.
        this.serviceTexts = new String[]{"是否发送", "短信购买成功", "(已成功发送一条)", "短信发送中.....", "短信发送失败,重新发送短信", "该短信功能已购买", "短信功能未开启", "您消费已达到上限本次免费"};
        // Each row is a {title, description} pair, and rows 4 and 9 are empty strings. The row
        // position is what pairs a product with its entry in stageCodes, so inserting or removing
        // a row shifts every later pairing.
        this.chargeItems = new String[][]{
                {"正版验证",
                        "您只需要支付2元，发送1条短信，2元/条，不含通信费。就可以获得通行证，获得通行证后，您可以随时进入本城。届时您将进入真正的异域世界，感谢您对正版事业的支持。"},
                {"黄金披风",
                        "您只需要支付2元，发送1条短信，2元/条，不含通信费。就可以获得黄金披风，拥有至高无上的防御。"},
                {"黄金战靴",
                        "您只需要支付2元，发送1条短信，2元/条，不含通信费。就可以获得黄金战靴，只有武装好自己，才能更有力的出击。"},
                {"黄金手镯",
                        "您只需要支付2元，发送1条短信，2元/条，不含通信费。就可以获得黄金手镯，只有武装好自己，才能更有力的出击。"},
                {"", ""},
                {"寒冰亮银枪",
                        "此器只应天上有，人间曾有几回闻？您只需要支付2元，发送1条短信，2元/条，不含通信费。就可以拥有属于每个战士一生梦想的神器。"},
                {"疾风斩月刀",
                        "您只需要支付2元，发送1条短信，2元/条，不含通信费。就可以获得上古神器--奥汀之枪炼化所得的疾风斩月刀，其性属风，为快不破，风卷残云，便由此而出。"},
                {"怒光震影斧",
                        "您只需要支付2元，发送1条短信，2元/条，不含通信费。就可以获得一把集成所有闪电怒气的神器--怒光震影斧，此器威力之大，无之匹及，可谓利无不破，战无不胜。"},
                {"4万金币",
                        "人在道上走，缺啥都行，就是不能缺钱。您只需要支付2元，发送1条短信，2元/条，不含通信费。就可以获得4万金币。"},
                {"", ""}, {"复活十字章",
                "您只需要支付2元，发送1条短信，2元/条，不含通信费。就可以原地复活5次，有了复活十字章，死亡就是遥远的传说。"}};
        this.chargeNotices = new String[]{"没有通行证无法出城，想要进入异域的世界需要购买通行证",
                "感谢您的支持，剧情和关卡已开启，可以继续游戏，祝您游戏愉快"};
        // This table has 11 entries, one per row of chargeItems. Keep both the same length
        // and order. Rows 4 and 9 of chargeItems are blank, and their codes here repeat
        // the next row's code ("05" twice, "09" twice).
        this.stageCodes = new String[]{"01", "02", "03", "04", "05", "05", "06", "07", "08", "09", "09"};
        this.channelCode = "168";
        this.areaCode = "002";
        this.operatorCode = "108";
        this.priceYuan = 2;
        this.rankIcon = "010-00000000";
        this.digitTotal = 1;
        this.powerOfTen = 1;
        // Each row holds six ints. In every row the third value is not below the second. Rows
        // 9–13, 14–18 and 19–23 repeat the same five-step ladder: 5/10, 10/20, 20/40, 40/70 and
        // 150/150.
        this.affixRanges = new int[][]{{0, 1, 15, 0, 0, 0}, {1, 1, 15, 0, 0, 0}, {2, 1, 9, 0, 0, 0},
                {3, 1, 15, 0, 0, 0}, {4, 1, 7, 0, 0, 0}, {2, 1, 13, 3, 1, 22}, {2, 1, 13, 4, 1, 10},
                {3, 1, 22, 4, 1, 10}, {1, 1, 5, 0, 0, 0}, {1, 5, 10, 0, 0, 0}, {1, 10, 20, 0, 0, 0},
                {1, 20, 40, 0, 0, 0}, {1, 40, 70, 0, 0, 0}, {1, 150, 150, 0, 0, 0}, {1, 5, 10, 0, 0, 0},
                {1, 10, 20, 0, 0, 0}, {1, 20, 40, 0, 0, 0}, {1, 40, 70, 0, 0, 0}, {1, 150, 150, 0, 0, 0},
                {1, 5, 10, 0, 0, 0}, {1, 10, 20, 0, 0, 0}, {1, 20, 40, 0, 0, 0}, {1, 40, 70, 0, 0, 0},
                {1, 150, 150, 0, 0, 0}};
        this.canvas = canvas;
        this.viewport = viewport;
        // The new instance is not kept, so only what its constructor does takes effect.
        new MusicPlayer();
        this.layout = new Layout();
        // The screen starts in state -2, set only after canvas, viewport and layout are
        // assigned.
        this.state = -2;
        // An IOException from either logo skips the rest of this block, so loadFmResources is not
        // reached, and any later backgroundImages slot stays null. Construction still completes.
        try {
            this.backgroundImages = new Image[2];
            // Image.createImage decodes the resource bytes by their content, so the .txt names
            // work as long as the data is an image format the device accepts.
            this.backgroundImages[0] = Image.createImage("/logo0.txt");
            this.backgroundImages[1] = Image.createImage("/logo.txt");
            // titleImages has no initializer and is not assigned earlier in the constructor, so
            // this check always passes during construction and the resources load once here.
            if (this.titleImages == null) {
                this.loadFmResources();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This runs even when image loading failed, because the catch above only prints the trace
        // and does not rethrow.
        this.initTables();
        // canvas.font must already be set when this constructor runs, or these calls throw
        // NullPointerException. charUnit is the width of the full-width character in selfChar, and
        // fontHeight is the font's line height.
        this.charUnit = canvas.font.charWidth(this.selfChar);
        this.fontHeight = canvas.font.getHeight();
    }

    private void resetLayout(int defense, int attackCount, int level, int mana,
            int shopY, int extra, int enemyCount) {
        this.defense = defense;
        this.attackCount = attackCount;
        this.level = level;
        this.mana = mana;
        canvas.state = 3;
        this.shopY = shopY;
        phase = 0;
        this.enemyCount = enemyCount;
        pInc = 1;
        // This always switches to state 4 with canvas mode 3 and restarts phase at 0 with a step
        // of 1.
        state = 4;
    }

    public final void loadDioImages() {
        if (portraitImages == null) {
            portraitImages = new Image[12];
            for (int i = 0; i < portraitImages.length; i++) {
                try {
                    // A failed load leaves that slot null.
                    portraitImages[i] = Image.createImage("/Dioimage/" + i + ".png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void loadFmResources() {
        if (titleImages == null) {
            titleImages = new Image[12];
        }
        // Only missing entries are loaded, so calling again reuses images already present.
        for (int i = 0; i < titleImages.length; i++) {
            if (titleImages[i] == null) {
                try {
                    titleImages[i] = Image.createImage("/fmloading/" + i + ".png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (actionFrames == null) {
            actionFrames = new ResourceReader(
                    getClass()
                            .getResourceAsStream("/uinum/fmaction.txt"))
                    .readFrameSets();
        }
        if (titleModules == null) {
            titleModules = new ResourceReader(
                    getClass()
                            .getResourceAsStream("/uinum/fmmodule.txt"))
                    .readShortRows();
        }
        if (frameData == null) {
            frameData = new ResourceReader(
                    getClass()
                            .getResourceAsStream("/uinum/fmframes.txt"))
                    .readFrameSets();
        }
        if (tabImages == null) {
            tabImages = new Image[7];
            for (int i = 0; i < tabImages.length; i++) {
                try {
                    tabImages[i] = Image.createImage("/UItxt/" + (i + 100)
                            + ".png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The sequence restarts on every call, even when nothing had to be loaded.
        seqGroup = 0;
        frameIndex = 0;
        seqTicks = 0;
        seqStep = 0;
        introStage = 0;
    }

    private void advanceSimpleAnim() {
        heroState++;
        // simpleAnim[row][0] is the number of ticks for that row. Rows wrap back to 0 after the
        // last one.
        if (heroState >= simpleAnim[enemyState][0]) {
            heroState = 0;
            enemyState++;
            if (enemyState >= simpleAnim.length) {
                enemyState = 0;
            }
        }
    }

    private void advanceSequence() {
        seqTicks++;
        // Each step holds a tick count in [0] and a frame index in [1].
        if (seqTicks >= actionFrames[seqGroup][seqStep][0]) {
            seqTicks = 0;
            seqStep++;
            if (seqStep >= actionFrames[seqGroup].length) {
                seqStep = 0;
                // Group 1 repeats forever, so the groups before it play once. Past the last group
                // the index is clamped there.
                if (seqGroup != 1) {
                    seqGroup++;
                }
                if (seqGroup >= actionFrames.length) {
                    seqGroup = actionFrames.length - 1;
                }
            }
        }
        if (seqStep >= actionFrames[seqGroup].length) {
            frameIndex = actionFrames[seqGroup][0][1];
            return;
        }
        frameIndex = actionFrames[seqGroup][seqStep][1];
    }

    private void drawTitleAnimation() {
        // Only titleImages is checked; frameData and titleModules are assumed to have been loaded
        // with it. After releaseImages this draws nothing.
        if (titleImages != null) {
            for (int i = 0; i < frameData[frameIndex].length; i++) {
                // Map the frame's transform code to the sprite transform slot
                switch (frameData[frameIndex][i][3]) {
                    case 0:
                        transform = 0;
                        break;
                    case 1:
                        transform = 5;
                        break;
                    case 2:
                        transform = 3;
                        break;
                    case 3:
                        transform = 6;
                        break;
                    case 4:
                        transform = 2;
                        break;
                    case 5:
                        transform = 7;
                        break;
                    case 6:
                        transform = 1;
                        break;
                    case 7:
                        transform = 4;
                        break;
                }
                // Frame part: [0] selects a titleModules row, [1] and [2] are the draw position,
                // and [3] is the transform code. Row [0] names the image in titleImages, and [1..4]
                // give the source region.
                short[] spec = titleModules[frameData[frameIndex][i][0]];
                srcX = spec[1];
                srcY = spec[2];
                srcWidth = spec[3];

                srcHeight = spec[4];
                imageIndex = titleModules[frameData[frameIndex][i][0]][0];
                // Images that failed to load stay null and their parts are skipped.
                if (titleImages[imageIndex] != null) {
                    canvas.drawRegion(titleImages[imageIndex], srcX, srcY,
                            srcWidth, srcHeight,
                            frameData[frameIndex][i][1],
                            frameData[frameIndex][i][2], 0, transform, 0,
                            0);
                }
            }
        }
    }

    private void drawLoadingBar(int percent, int style) {
        if (style == 0 || frameImages == null) {
            fillRect(0, 0, 240, 320, 199983);
        } else {
            canvas.drawImage(frameImages[8], 0, 0, 0, 0, 0);
        }
        if (percent > 0) {
            // Bar fill scales with percent: a width of 108 at 50 percent fills 54 pixels.
            fillRect(loadingBarBox[0], loadingBarBox[1], loadingBarBox[2] * percent / 100,
                    loadingBarBox[3], loadingBarBox[6]);
        }

        drawRect(loadingBarBox[0], loadingBarBox[1], loadingBarBox[2], loadingBarBox[3],
                loadingBarBox[4]);
        // The second outline is inset by one pixel on every side.
        drawRect(loadingBarBox[0] + 1, loadingBarBox[1] + 1, loadingBarBox[2] - 2,
                loadingBarBox[3] - 2, loadingBarBox[5]);
    }

    /**
     * Dropped resources are reloaded on demand by loadDioImages and loadFmResources.
     */
    public final void releaseImages() {
        titleImages = null;
        portraitImages = null;
        titleModules = null;
        frameData = null;
        actionFrames = null;
        introStage = 0;
    }

    public final void initTables() {
        if (canvas.saveVersion == 1) {
            titleChoice = 1;
        }
        menuSize = 5;
        if (cells == null) {
            // Tables are built only on the first call. A -1 in column 0 marks a row as empty.
            cells = new int[60][5];
            equipRows = new int[4][5];
            for (int i = 0; i < cells.length; i++) {
                cells[i][0] = -1;
                if (i < equipRows.length) {
                    equipRows[i][0] = -1;
                }
            }
            addSlot(3, false);
            addSlot(4, false);
            addSlot(5, false);
            addSlot(6, false);
            // The starting potions of World.newGame.
            addSlot(0, false);
            addSlot(1, false);
            equipRows[0][0] = 2;
        }
        if (itemSlots == null) {
            itemSlots = new int[15];
        }
    }

    private void drawPrologueLine(int index) {
        if (storyTexts == null) {
            new ResourceReader(getClass()
                    .getResourceAsStream("/read/prologuestr.txt"));
            storyTexts = ResourceReader.readLines("/read/prologuestr.txt");
        }
        countLines(storyTexts[index], 220);
    }

    private void loadHelpText() {
        if (helpPages == null) {
            new ResourceReader(getClass()
                    .getResourceAsStream("/read/helpstr.txt"));
            helpPages = ResourceReader.readTable("/read/helpstr.txt");
        }
    }

    public final void setMessage(String text) {
        // The same width argument as in resetDialog, dialogBox[2] - 8.
        messageLineCount = countLines(text, dialogBox[2] - 8);
        lineIndex = 0;
    }

    public final void loadNpcText() {
        // Clearing dialogs first means the file is read again on every call.
        dialogs = null;
        lineIndex = 0;
        if (dialogs == null) {
            new ResourceReader(getClass()
                    .getResourceAsStream("/read/dionpc.txt"));
            dialogs = ResourceReader.readTable("/read/dionpc.txt");
        }
    }

    /**
     * A town NPC's service, opened from World.stop() by its npcTable type. Types 0 to 5 open their
     * screen on one of the NPC's lines in row type of /read/dionpc.txt (shopY -2): 0 talk (23), 1
     * the race (30), 2 the shop (7), 3 crafting (19), 4 the forge (18), 5 the weapon trial (22).
     * Type 6, the town gate, closes the letterbox onto the stage select (28), which first gives the
     * king's message while quest stage 8 is below 3.
     */
    public final void openService(int type) {
        canvas.world.setAction(0, 2);
        if (type == 6) {
            canvas.nextLevel = -1;
            canvas.state = 5;
            canvas.fadingIn = false;
            shopY = canvas.progress.stageState[8] < 3 ? -2 : 0;
            cursorX = 0;
            cursorY = 0;
            return;
        }
        canvas.state = 3;
        switch (type) {
            case 0:
                state = 23;
                break;
            case 1:
                state = 30;
                break;
            case 2:
                // Back from the shop returns to play.
                defense = 2;
                attackCount = 0;
                state = 7;
                costTable = costs;
                if (counters == null) {
                    counters = new int[itemIds.length];
                }
                break;
            case 3:
                state = 19;
                break;
            case 4:
                state = 18;
                forgeMode = 0;
                forgeSlots[0] = -1;
                forgeSlots[1] = -1;
                break;
            case 5:
                state = 22;
                break;
        }
        shopY = -2;
        phase = 0;
        cursor = 0;
        firstRow = 0;
        countFilled();
        loadDioImages();
        loadNpcText();
        hintLine = randomRange(0, dialogs[type].length);
        setMessage(dialogs[type][hintLine]);
    }

    /**
     * The right soft key in the weapon trial (GameView state 7), from World.stop(): the weapon and
     * the place kept when the trial began (mapWidth, mapHeight and mapLayer) come back, and play
     * goes on.
     */
    public final void endTrial() {
        canvas.world.hero = (byte) mapWidth;
        canvas.world.characters[0][0].setPosition(mapHeight, mapLayer, true);
        canvas.world.characters[0][0].state[16] = 0;
        canvas.world.characters[0][0].state[17] = 0;
        canvas.world.setPlayerAnim(0);
        canvas.world.applyHero();
        canvas.state = 2;
    }

    public final void resetDialog() {
        loadDioImages();
        dialogLine = 0;
        lineIndex = 0;
        textOffset = 0;
        confirmPending = false;
        if (dialogTable == null) {
            new ResourceReader(getClass().getResourceAsStream("/read/dios.txt"));
            dialogTable = ResourceReader.readTable("/read/dios.txt");

            lineIndex = 0;
        }
        if (dialogPortraits == null) {
            dialogPortraits = new ResourceReader(getClass()
                    .getResourceAsStream("/uinum/diot.txt")).readShortRows();
        }
        if (dialogTable != null) {
            // dialogScene picks the dialog row, starting from page 0. The width argument is dialogBox[2] -
            // 8, i.e. 214.
            messageLineCount = countLines(dialogTable[dialogScene][dialogLine],
                    dialogBox[2] - 8);
        }
    }

    public final void update(World gameModel) {
        switch (state) {
            case 0: {
                blinkPhase++;
                // blinkPhase cycles 0 to 4.
                blinkPhase %= 5;

                if (!canvas.ready) {
                    canvas.ready = true;
                }

                canvas.world.updateStats();
                World player;
                // Level up once enough experience has been gathered
                if ((player = canvas.world).nextExp >= 100 && player.exp >= player.nextExp) {
                    player.canvas.state = 3;
                    player.setAction(0, 2);
                    player.canvas.hero.state = 8;
                    player.canvas.hero.shopY = 0;
                    player.exp -= player.nextExp;
                    if (player.characters[0][0].state[9] >= 98) {
                        player.nextExp = 1;
                        player.exp = 1;
                    } else {
                        // Next threshold grows with level: at level 5 with expFactor 10 it is
                        // (5+2)*(5+1)*10 = 420.
                        player.nextExp = (player.characters[0][0].state[9] + 2)
                                * (player.characters[0][0].state[9] + 1) * player.expFactor;
                    }

                    // Row 0 keeps the values before the level-up and row 1 the values after, so
                    // both can be shown side by side.
                    player.canvas.hero.levelUpStats[0][0] = player.characters[0][0].state[6];
                    player.canvas.hero.levelUpStats[0][1] = player.characters[0][0].state[8];
                    player.canvas.hero.levelUpStats[0][2] = player.canvas.hero.statValues[0];
                    player.canvas.hero.levelUpStats[0][3] = player.canvas.hero.statValues[1];
                    // Tier is 1 for levels 0-9, 2 for 10-19, 3 for 20-29 and 4 from 30 on, so
                    // gains[2] is 3, 6, 9 or 12.
                    if (player.characters[0][0].state[9] <= 30) {
                        player.levelTier = player.characters[0][0].state[9] / 10 + 1;
                    } else {
                        player.levelTier = 4;
                    }
                    // nextInt() % 2 can be -1, so abs is needed to keep the roll at 0 or 1, giving
                    // a gain of 1 or 2.
                    player.roll = Math.abs(player.random.nextInt() % 2);

                    player.gains[0] = player.roll + 1;
                    player.roll = Math.abs(player.random.nextInt() % 2);

                    player.gains[1] = player.roll + 1;
                    player.gains[2] = player.levelTier * 3;

                    player.characters[0][0].timers[1] += player.gains[0];
                    player.characters[0][0].timers[2] += player.gains[1];
                    player.characters[0][0].state[8] += player.gains[2];
                    // Shift binds looser than +, so the whole sum is multiplied by 8: 10 + 5 + 0
                    // gives 120. The result is capped at 9999 below.
                    player.characters[0][0].state[6] = player.characters[0][0].timers[1]
                            + player.characters[40 + player.hero][0].timers[1] + player.tally[0] << 3;
                    if (player.characters[0][0].state[6] >= 10000) {
                        player.characters[0][0].state[6] = 9999;
                    }
                    player.characters[0][0].state[9]++;
                    player.applyStats();

                    player.updateStats();
                    player.canvas.hero.levelUpStats[1][0] = player.characters[0][0].state[6];
                    player.canvas.hero.levelUpStats[1][1] = player.characters[0][0].state[8];
                    player.canvas.hero.levelUpStats[1][2] = player.canvas.hero.statValues[0];
                    player.canvas.hero.levelUpStats[1][3] = player.canvas.hero.statValues[1];
                }
                // Auto-use potions when the values at stats[5] or stats[7] run low
                if (canvas.autoPotion != 0) {
                    World owner;
                    // Fires only while stats[5] is above zero and at most a fifth of stats[6].
                    // With potionRate 3 and stats[6] 500, one potion adds 150.
                    if ((owner = canvas.world).characters[0][0].state[5] > 0
                            && owner.characters[0][0].state[5]
                                    <= owner.characters[0][0].state[6] / 5) {
                        if (owner.items[0] > 0) {

                            owner.characters[0][0].state[5] += owner.canvas.hero.potionRate
                                    * owner.characters[0][0].state[6] / 10;

                            owner.items[0]--;
                            // Popup x is offset by half of stats[3], and y is raised by stats[4]
                            // plus 15.
                            owner.canvas.enemyManager.addFloatingIcon(0,
                                    owner.characters[0][0].state[11]
                                            + owner.characters[0][0].state[3]
                                            / 2,
                                    owner.characters[0][0].state[12]
                                            - owner.characters[0][0].state[4]
                                            - 15);
                        }
                        // Runs whenever the threshold is met, even if no potion was left.
                        owner.canvas.hero.compactSlots();
                    }
                    // This check has no above-zero condition, and its threshold is a tenth of
                    // stats[8].
                    if (owner.characters[0][0].state[7] <= owner.characters[0][0].state[8] / 10) {
                        if (owner.items[1] > 0) {
                            owner.characters[0][0].state[7] += owner.canvas.hero.potionRate
                                    * owner.characters[0][0].state[8] / 10;
                            owner.items[1]--;
                            owner.canvas.enemyManager.addFloatingIcon(1,
                                    owner.characters[0][0].state[11]
                                            + owner.characters[0][0].state[3] / 2,
                                    owner.characters[0][0].state[12]
                                            - owner.characters[0][0].state[4] - 15);
                        }
                        owner.canvas.hero.compactSlots();
                    }
                }
                break;
            }
            default:
                break;
        }
        gameModel.tick();
    }

    /**
     * Keys are tested with else-if in a fixed order, so only the first matching mask acts in a
     * frame. Across the screens, 327712 acts as confirm and 131072 as back.
     */
    public final void update(gameMIDlet midlet) {
        switch (state) {
            case 0:
                // The menus open only while actor 0's stats[5] is above zero. Both set the world
                // to action (0, 2) and reset the menu cursors.
                if (canvas.world.characters[0][0].state[5] > 0) {
                    if (KeyState.wasPressed(65536)) {
                        canvas.state = 3;
                        state = 11;
                        menuCursor = 0;
                        shopY = 0;
                        phase = 0;
                        enemyCount = 0;
                        canvas.world.setAction(0, 2);
                        return;
                    } else if (KeyState.wasPressed(131072)) {
                        canvas.state = 3;
                        state = 6;
                        menuCursor = 0;
                        shopY = 0;
                        phase = 0;
                        enemyCount = 0;
                        canvas.world.setAction(0, 2);
                        return;
                    }
                }
                break;
            case 1:
                // In sub-state 0 these keys pick the column (0 to 3). In sub-state 1 they pick the
                // hotkey slot kept in hotkeySlot (0 to 3).
                if (KeyState.wasPressed(4100)) {
                    switch (shopY) {
                        case 0:
                            if (skillCursor > 0) {
                                skillCursor--;
                            }
                            break;
                        case 1:
                            if (hotkeySlot > 0) {
                                hotkeySlot--;
                            }
                            break;
                    }
                    return;
                } else if (KeyState.wasPressed(8448)) {
                    switch (shopY) {
                        case 0:
                            if (skillCursor < 3) {
                                skillCursor++;
                            }
                            break;
                        case 1:
                            if (hotkeySlot < 3) {
                                hotkeySlot++;
                            }
                            break;
                    }
                    return;
                } else if (KeyState.wasPressed(16400)) {
                    switch (shopY) {
                        case 0:
                            // heroIndex wraps over 0 to 3, and every change returns the column to
                            // 0.
                            heroIndex--;
                            if (heroIndex < 0) {
                                heroIndex = 3;
                            }
                            skillCursor = 0;
                            break;
                    }
                    return;
                } else if (KeyState.wasPressed(32832)) {
                    switch (shopY) {
                        case 0:
                            heroIndex++;
                            if (heroIndex > 3) {
                                heroIndex = 0;
                            }
                            skillCursor = 0;
                            break;
                    }
                    return;
                } else if (KeyState.wasPressed(327712)) {
                    switch (shopY) {
                        // Sub-state -1 is the entry view. Confirm or back only settles it at 0.
                        case -1:
                            shopY = 0;
                            break;
                        case 0:
                            // Order matters. The active hero with stageState[9] below 3 goes
                            // straight to slot choice for columns 0 to 2. Only after that do the
                            // blocks below apply: hero 0, heroes not owned, and a locked column 3.
                            if (canvas.world.hero == heroIndex + 1 && canvas.progress.stageState[9] < 3 && skillCursor < 3) {
                                shopY = 1;
                                hotkeySlot = 0;
                                phase = 0;
                                enemyCount = 0;
                                break;
                            }
                            if (heroIndex == 0 && canvas.progress.stageState[9] < 3) {
                                shopY = 3;
                                break;
                            }
                            // heroIndex + 3 is the hero's item id (hero + 2, with hero = heroIndex
                            // + 1). A count below 1 means the hero is not owned.
                            if (heroIndex > 0 && canvas.world.items[heroIndex + 3] < 1) {
                                shopY = 4;
                                break;
                            }
                            // Column 3 stays locked until the hero's actor (41 + heroIndex, which
                            // equals 40 + hero) has stats[9] of 4 or more.
                            if (skillCursor == 3 && canvas.world.characters[41 + heroIndex][0].state[9] < 4) {
                                shopY = 5;
                                break;
                            }
                            shopY = 1;
                            hotkeySlot = 0;
                            phase = 0;
                            enemyCount = 0;
                            break;
                        case 1:
                            // A skill may sit in only one hotkey slot. Every slot already holding
                            // skillCursor is cleared before the chosen slot is written.
                            for (int i = 0; i < canvas.world.hotkeys[heroIndex + 1].length; i++) {
                                if (canvas.world.hotkeys[heroIndex + 1][i] == skillCursor) {
                                    canvas.world.hotkeys[heroIndex + 1][i] = -1;
                                }
                            }
                            canvas.world.hotkeys[heroIndex + 1][hotkeySlot] = skillCursor;
                            shopY = 2;
                            break;
                        case 3:
                            shopY = 0;
                            break;
                        case 4:
                            resetLayout(canvas.state, state, 0, phase, 0, 0, 4 + heroIndex);
                            break;
                        case 5:
                            shopY = 0;
                            break;
                        case 6:
                            shopY = 0;
                            break;
                    }
                    return;
                } else if (KeyState.wasPressed(131072)) {
                    switch (shopY) {
                        case -1:
                            shopY = 0;
                            break;
                        case 0:
                            // currentMenu 1 marks arrival from the hero switch, so back returns to
                            // state 3 instead of the menu in state 6. The mark is cleared on use.
                            if (currentMenu == 1) {
                                state = 3;
                                // The hero switch released the dialog's portraits.
                                loadDioImages();
                                currentMenu = 0;
                            } else {
                                state = 6;
                            }
                            phase = 0;
                            enemyCount = 0;
                            break;
                        case 1:
                            shopY = 0;
                            phase = 0;
                            enemyCount = 0;
                            hotkeySlot = 0;
                            break;
                        case 3:
                            shopY = 0;
                            break;
                        case 4:
                            resetLayout(canvas.state, state, 0, phase, 0, 0, 4 + heroIndex);
                            break;
                        case 5:
                            shopY = 0;
                            break;
                        case 6:
                            shopY = 0;
                            break;
                    }
                    return;
                }
                break;
            case 2:
                if (KeyState.wasPressed(16400)) {
                    switch (shopY) {
                        case 0:
                            // equipSlot is a 2 by 2 grid, with 0 and 1 on top and 2 and 3 below.
                            // Left and right step within a row; up and down step by 2. Right from
                            // 3, or down from the bottom row, enters the list.
                            if (equipSlot == 1 || equipSlot == 3) {
                                equipSlot--;
                            }
                            break;
                        case 1:
                            if (cursor > 0) {
                                cursor--;
                                // first visible row of the page holding the cursor
                                firstRow = cursor < 20 ? 0 : cursor / 20 << 2;
                            } else {
                                shopY = 0;
                                equipSlot = 3;
                                cursor = 0;
                                firstRow = 0;
                            }
                            break;
                    }
                    return;
                } else if (KeyState.wasPressed(32832)) {
                    switch (shopY) {
                        case 0:
                            switch (equipSlot) {
                                case 0:
                                case 2:
                                    equipSlot++;
                                    return;
                                case 3:
                                    shopY = 1;
                                    cursor = 0;
                                    firstRow = 0;
                                    break;
                            }
                            break;
                        case 1:
                            if (cursor < cells.length - 1) {
                                cursor++;
                                // Division binds before the shift. Cursor 45 gives 45 / 20 = 2,
                                // and 2 << 2 = 8.
                                firstRow = cursor < 20 ? 0 : cursor / 20 << 2;
                            }
                            break;
                    }
                    return;
                } else if (KeyState.wasPressed(4100)) {
                    switch (shopY) {
                        case 0:
                            if (equipSlot > 1) {
                                equipSlot -= 2;
                            }
                            break;
                        case 1:
                            // The list has five entries per row. Up from the top row returns to
                            // the grid: entries 0 and 1 go to focus 2, entries 2 to 4 go to focus
                            // 3.
                            if (cursor > 4) {
                                cursor -= 5;
                                firstRow = cursor < 20 ? 0 : cursor / 20 << 2;
                            } else if (cursor < 2) {
                                shopY = 0;
                                equipSlot = 2;
                            } else {
                                shopY = 0;
                                equipSlot = 3;
                            }
                            break;
                        case 2:
                            phase = 0;
                            break;
                        case 4:
                            if (phase > 0) {
                                phase--;
                            }
                            break;
                        case 10:
                            if (hotkeySlot > 0) {
                                hotkeySlot--;
                            }
                            break;
                    }
                    return;
                } else if (KeyState.wasPressed(8448)) {
                    switch (shopY) {
                        case 0:
                            if (equipSlot < 2) {
                                equipSlot += 2;
                            } else {
                                shopY = 1;
                                cursor = 0;
                                firstRow = 0;
                            }
                            break;
                        case 1:
                            // Moving down needs an entry five places ahead. Otherwise the cursor
                            // stays.
                            if (cells.length > cursor + 5) {
                                cursor += 5;
                                firstRow = cursor < 20 ? 0 : cursor / 20 << 2;
                            }
                            break;
                        case 2:
                            phase = 1;
                            break;
                        case 4:
                            if (phase < 2) {
                                phase++;
                                // Phase 2 is skipped for ids 2 to 15. Phase 3 opens only from
                                // phase 2 for ids 0 to 2, so in practice only ids 0 and 1 reach
                                // it.
                                if (phase == 2 && cells[cursor][0] >= 2 && cells[cursor][0] < 16) {
                                    phase = 1;
                                }
                            } else if (phase == 2 && cells[cursor][0] >= 0 && cells[cursor][0] <= 2) {
                                phase = 3;
                            }
                            break;
                        case 10:
                            if (hotkeySlot < 3) {
                                hotkeySlot++;
                            }
                            break;
                    }
                    return;
                } else if (KeyState.wasPressed(327712)) {
                    switch (shopY) {
                        case 0:
                            // An empty row (-1) in equipRows can't be opened.
                            if (equipRows[equipSlot][0] != -1) {
                                shopY = 2;
                                phase = 0;
                            }
                            break;
                        case 1:
                            if (cells[cursor][0] != -1) {
                                shopY = 4;
                                phase = 0;
                            }
                            break;
                        case 2:
                            switch (phase) {
                                case 0:
                                    shopY = 3;
                                    break;
                                case 1:
                                    shopY = 1;
                                    phase = 0;
                                    cursor = 0;
                                    firstRow = 0;
                                    break;
                            }
                            break;
                        case 3:
                            shopY = 0;
                            break;
                        case 4:
                            switch (phase) {
                                case 0:
                                    shopY = 5;
                                    return;
                                case 1:
                                    if (cells[cursor][0] <= 1) {
                                        // bagMessageIndex selects what sub-states 6 and 7 report.
                                        // Here it is the id that was used.
                                        bagMessageIndex = cells[cursor][0];
                                        // Ids 0 and 1 act on actor 0's stats[5]/[6] and
                                        // stats[7]/[8] as current value and limit. The gain is
                                        // potionRate tenths of the limit, clamped to the limit. For
                                        // example, potionRate 3 with limit 200 adds 60. At or above
                                        // the limit nothing is used and sub-state 7 shows.
                                        if (canvas.world.characters[0][0].state[5 + (cells[cursor][0] << 1)] < canvas.world.characters[0][0].state[6 + (cells[cursor][0] << 1)]) {
                                            canvas.world.characters[0][0].state[5 + (cells[cursor][0] << 1)] += potionRate * canvas.world.characters[0][0].state[6 + (cells[cursor][0] << 1)] / 10;
                                            if (canvas.world.characters[0][0].state[5 + (cells[cursor][0] << 1)] > canvas.world.characters[0][0].state[6 + (cells[cursor][0] << 1)]) {
                                                canvas.world.characters[0][0].state[5 + (cells[cursor][0] << 1)] = canvas.world.characters[0][0].state[6 + (cells[cursor][0] << 1)];
                                            }

                                            --canvas.world.items[cells[cursor][0]];
                                            compactSlots();
                                            countFilled();
                                            shopY = 6;
                                        } else {
                                            shopY = 7;
                                        }
                                        return;
                                    }
                                    // Branch order matters: ids 0 and 1 are handled above, 47
                                    // here, then 2 to 6 below, then 16 to 32, then 7 to 15.
                                    if (47 == cells[cursor][0]) {
                                        if (canvas.progress.stageState[6] < 3) {
                                            shopY = 7;
                                            bagMessageIndex = 47;
                                        } else {
                                            --canvas.world.items[cells[cursor][0]];
                                            compactSlots();
                                            countFilled();
                                            // Using id 47 needs stageState[6] at 3 or more. It
                                            // consumes one, moves to stage 0 through mode 5, and
                                            // marks the stage as not yet loaded.
                                            canvas.nextLevel = 0;
                                            canvas.progress.counter = 0;
                                            canvas.state = 5;
                                            canvas.fadingIn = false;
                                            this.releaseImages();
                                        }
                                        return;
                                    }
                                    if (cells[cursor][0] <= 6) {
                                        // Ids 2 to 6 need stageState[6] at 3 or more and at least
                                        // one owned.
                                        if (canvas.progress.stageState[6] < 3) {
                                            shopY = 7;
                                            bagMessageIndex = 11;
                                        } else if (canvas.world.items[cells[cursor][0]] < 1) {
                                            shopY = 12;
                                        } else {
                                            canvas.world.characters[40 + canvas.world.hero][0].state[1] = 6;
                                            canvas.world.characters[40 + canvas.world.hero][0].state[20] = 0;
                                            replacedRow[0] = equipRows[0][0];
                                            equipRows[0][0] = cells[cursor][0];
                                            // hero is the item id minus 2, so actor 40 + hero is
                                            // the same actor as 38 + id.
                                            canvas.world.hero = (byte) (equipRows[0][0] - 2);
                                            // The previous hero's id goes back into this cell.
                                            // When the previous id is below 2, the cell is emptied
                                            // and the list repacked.
                                            if (replacedRow[0] >= 2) {
                                                cells[cursor][0] = replacedRow[0];
                                            } else {
                                                cells[cursor][0] = -1;
                                                this.compactSlots();
                                                this.countFilled();
                                            }

                                            // Actor 0's stats[1] is reset and copied to the new
                                            // hero's actor. This happens after the outgoing hero's
                                            // actor was set aside above.
                                            canvas.world.characters[0][0].state[1] = 0;
                                            canvas.world.characters[40 + canvas.world.hero][0].state[1] = canvas.world.characters[0][0].state[1];
                                            bagMessageIndex = 2;
                                            shopY = 6;
                                        }
                                        return;
                                    }
                                    if (cells[cursor][0] >= 16 && cells[cursor][0] <= 32) {
                                        bagMessageIndex = 3;
                                        // requiredLevels is indexed by id minus 16. An entry above
                                        // actor 0's stats[9] blocks equipping with sub-state 7.
                                        if (requiredLevels[cells[cursor][0] - 16] > canvas.world.characters[0][0].state[9]) {
                                            shopY = 7;
                                        } else {
                                            // Ids 27 and up go to equipRows[3], 22 to 26 to row 2,
                                            // and 16 to 21 to row 1. The replaced row is kept in
                                            // replacedRow while the new one is copied in.
                                            if (cells[cursor][0] >= 27) {
                                                for (int i = 0; i < equipRows[3].length; i++) {
                                                    replacedRow[i] = equipRows[3][i];
                                                    equipRows[3][i] = cells[cursor][i];
                                                }
                                            } else if (cells[cursor][0] >= 22) {
                                                for (int i = 0; i < equipRows[2].length; i++) {
                                                    replacedRow[i] = equipRows[2][i];
                                                    equipRows[2][i] = cells[cursor][i];
                                                }
                                            } else {
                                                for (int i = 0; i < equipRows[1].length; i++) {
                                                    replacedRow[i] = equipRows[1][i];
                                                    equipRows[1][i] = cells[cursor][i];
                                                }
                                            }

                                            // If something was equipped before, it moves back into
                                            // this cell. Otherwise the cell is emptied and the
                                            // list repacked.
                                            if (replacedRow[0] > 0) {
                                                for (int i = 0; i < replacedRow.length; i++) {
                                                    cells[cursor][i] = replacedRow[i];
                                                }
                                            } else {
                                                cells[cursor][0] = -1;
                                                compactSlots();
                                                countFilled();
                                            }

                                            shopY = 6;
                                        }
                                        return;
                                    }
                                    // Ids 7 to 15 can't be used. Confirming goes to the sell
                                    // prompt at the item's price.
                                    if (cells[cursor][0] >= 7 && cells[cursor][0] <= 15) {
                                        bonus = sellPrices[cells[cursor][0]];
                                        break;
                                    }
                                    return;
                                case 2:
                                    // For ids 0 and 1, phase 2 assigns a hotkey instead of
                                    // selling.
                                    if (cells[cursor][0] <= 1) {
                                        hotkeySlot = 0;
                                        shopY = 10;
                                        return;
                                    }
                                    bonus = sellPrices[cells[cursor][0]];
                                    if (cells[cursor][0] == 47) {
                                        bonus *= canvas.world.items[cells[cursor][0]];
                                    }
                                    break;
                                case 3:
                                    // Phase 3 prices ids 0, 1 and 47 as a whole stack: the unit
                                    // price times the count held.
                                    bonus = sellPrices[cells[cursor][0]];
                                    if (cells[cursor][0] <= 1 || cells[cursor][0] == 47) {
                                        bonus *= canvas.world.items[cells[cursor][0]];
                                    }
                                    break;
                                default:
                                    return;
                            }

                            shopY = 8;
                            break;
                        case 5:
                        case 6:
                        case 7:
                        case 9:
                            gold2 = 0;
                            shopY = 1;
                            phase = 0;
                            break;
                        case 8:
                            // The price in bonus is added to the balance. Stacking ids leave
                            // entirely, matching the stack price. Other ids lose one unit, never
                            // going below zero.
                            canvas.world.items[48] += bonus;
                            if (cells[cursor][0] <= 1) {
                                canvas.world.items[cells[cursor][0]] = 0;
                            } else if (cells[cursor][0] == 47) {
                                canvas.world.items[cells[cursor][0]] = 0;
                            } else if (canvas.world.items[cells[cursor][0]] > 0) {
                                --canvas.world.items[cells[cursor][0]];
                            }

                            cells[cursor][0] = -1;
                            shopY = 9;
                            compactSlots();
                            countFilled();
                            break;
                        case 10:
                            // Item hotkeys are stored as id + 10, which keeps them apart from
                            // skill values 0 to 3. Any slot already holding the item is cleared
                            // first, so it sits in one slot only.
                            for (int i = 0; i < canvas.world.hotkeys[canvas.world.hero].length; i++) {
                                if (canvas.world.hotkeys[canvas.world.hero][i] == cells[cursor][0] + 10) {
                                    canvas.world.hotkeys[canvas.world.hero][i] = -1;
                                }
                            }

                            canvas.world.hotkeys[canvas.world.hero][hotkeySlot] = (byte) (cells[cursor][0] + 10);
                            shopY = 11;
                            break;
                        case 12:
                            resetLayout(canvas.state, state, 1, phase, 0, 0, 1 + cells[cursor][0]);
                            break;
                    }
                    return;
                } else {
                    if (KeyState.wasPressed(131072)) {
                        switch (shopY) {
                            case 0:
                            case 1:
                                state = 6;
                                phase = 0;
                                shopY = 0;
                                enemyCount = 0;
                                cursor = 0;
                                firstRow = 0;
                                break;
                            case 2:
                            case 3:
                                shopY = 0;
                                break;
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 9:
                            case 10:
                                gold2 = 0;
                                shopY = 1;
                                phase = 0;
                                hotkeySlot = 0;
                                break;
                            case 8:
                                shopY = 4;
                                break;
                            case 12:
                                resetLayout(canvas.state, state, 1, phase, 0, 0, 1 + cells[cursor][0]);
                        }
                        return;
                    }
                }
                break;
            case 3:
                if (KeyState.wasPressed(327712) && !confirmPending) {
                    // Text advances four lines per step. With messageLineCount 10, lineIndex goes
                    // 0, 4, 8, and then the page ends because 8 >= 6.
                    if (lineIndex >= messageLineCount - 4) {
                        lineIndex = 0;
                        // After the last page, confirmPending is set, and the guard above ignores
                        // confirm until it is cleared.
                        if (dialogLine >= dialogTable[dialogScene].length - 1) {
                            confirmPending = true;
                            dialogLine = 0;
                            return;
                        }
                        dialogLine++;
                    } else {
                        lineIndex += 4;
                    }
                    return;
                }
                break;
            case 4:
                if (KeyState.wasPressed(4100)) {
                    switch (shopY) {
                        case 0:
                            if (enemyCount > 1) {
                                enemyCount--;
                                // enemyCount runs from 1 to 10 and steps over 4 and 9. Moving down
                                // from 5 lands on 3; moving up from 8 lands on 10.
                                if (enemyCount == 4 || enemyCount == 9) {
                                    enemyCount--;
                                }
                            }
                            break;
                    }
                    return;
                } else if (KeyState.wasPressed(8448)) {
                    switch (shopY) {
                        case 0:
                            if (enemyCount < 10) {
                                enemyCount++;
                                if (enemyCount == 4 || enemyCount == 9) {
                                    enemyCount++;
                                }
                            }
                            break;
                    }
                    return;
                } else if (KeyState.wasPressed(327712)) {
                    switch (shopY) {
                        case 0:
                            if (attackPatterns[enemyCount][0] < attackPatterns[enemyCount][1]) {
                                shopY = 1;
                            } else {
                                shopY = 7;
                            }
                            break;
                        case 1:
                        case 4:
                            // Send (again): "sending" (3) stands while the billing service answers
                            // through the callback, which sets the pay state bossTimer from 1 to 3
                            // (paid, the product granted) or 2 (not paid).
                            shopY = 3;
                            phase = 0;
                            bossTimer = 1;
                            billing.pay(stageCodes[enemyCount], channelCode, areaCode, operatorCode, priceYuan,
                                    new PaymentCallback(canvas, this));
                            break;
                        case 7:
                            shopY = 0;
                            break;
                        case 8:
                            // Sub-states 2, 8 and 10 restore the screen held in defense, attackCount,
                            // level and mana, as mode, state, sub-state and phase.
                            canvas.state = defense;
                            state = attackCount;
                            shopY = level;
                            phase = mana;
                            enemyCount = 0;
                            break;
                        case 9:
                            shopY = 1;
                            break;
                        case 2:
                        case 10:
                            canvas.state = defense;
                            state = attackCount;
                            shopY = level;
                            phase = mana;
                            enemyCount = 0;
                    }
                    return;
                } else if (KeyState.wasPressed(131072)) {
                    switch (shopY) {
                        case 0:
                            state = 6;
                            phase = 0;
                            enemyCount = 0;
                            break;
                        case 7:
                            shopY = 0;
                            break;
                        case 8:
                            canvas.state = defense;
                            state = attackCount;
                            shopY = level;
                            phase = mana;
                            enemyCount = 0;
                            break;
                        // Back from the send prompt or the resend prompt sends nothing.
                        case 1:
                        case 2:
                        case 4:
                        case 9:
                        case 10:
                            canvas.state = defense;
                            state = attackCount;
                            shopY = level;
                            phase = mana;
                            enemyCount = 0;
                    }
                    return;
                }
                break;
            case 5:
                if (KeyState.wasPressed(32832)) {
                    switch (shopY) {
                        case 0:
                            ++titleChoice;
                            // Entry 1 is skipped in both directions while saveState is 0. The
                            // index wraps over 0 to menuSize.
                            if (titleChoice == 1 && canvas.saveVersion == 0) {
                                ++titleChoice;
                            }

                            if (titleChoice > menuSize) {
                                titleChoice = 0;
                            }
                    }
                    return;
                } else if (KeyState.wasPressed(16400)) {
                    switch (shopY) {
                        case 0:
                            --titleChoice;
                            if (titleChoice == 1 && canvas.saveVersion == 0) {
                                --titleChoice;
                            }

                            if (titleChoice < 0) {
                                titleChoice = menuSize;
                            }
                    }
                    return;
                } else if (KeyState.wasPressed(327712)) {
                    if (shopY == 0) {
                        switch (titleChoice) {
                            case 0:
                                // With saveState 1, overwriting is confirmed first via sub-state
                                // 2. Other values do nothing here.
                                if (canvas.saveVersion == 0) {
                                    state = 13;
                                    canvas.startingNewGame = true;
                                    canvas.nextLevel = 24;
                                    canvas.level = 24;
                                    dialogScene = 0;
                                    canvas.world.hero = 0;
                                    canvas.tick = 0;
                                    if (canvas.saveStore != null) {
                                        try {
                                            // A failed delete is only printed; the new game starts
                                            // anyway.
                                            canvas.saveSnapshot();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else if (canvas.saveVersion == 1) {
                                    shopY = 2;
                                }
                                break;
                            case 1:
                                continuing = 1;
                                // Continue starts the state-13 counter at storyDelay, which is 500
                                // unless changed.
                                storyTimer = storyDelay;
                                canvas.startingNewGame = false;
                                canvas.tick = 0;
                                state = 13;
                                break;
                            case 2:
                                state = 17;
                                // menuOrigin records where states 16 and 17 were opened from: 0
                                // for this title menu, 1 for the in-game menu in state 11. Back
                                // uses it to choose where to return.
                                menuOrigin = 0;
                                break;
                            case 3:
                                state = 16;
                                loadHelpText();
                                menuOrigin = 0;
                                break;
                            case 4:
                                state = 15;
                                menuOrigin = 0;
                                break;
                            case 5:
                                canvas.running = false;
                                midlet.destroy();
                        }
                        return;
                    } else if (shopY == 2) {
                        state = 13;
                        shopY = 0;
                        canvas.startingNewGame = true;
                        canvas.nextLevel = 24;
                        canvas.level = 24;
                        dialogScene = 0;
                        canvas.world.hero = 0;
                        canvas.tick = 0;
                        if (canvas.saveStore != null) {
                            try {
                                canvas.saveSnapshot();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return;
                } else if (KeyState.wasPressed(131072) && shopY == 2) {
                    this.resetCounters();
                    return;
                }
                break;
            case 6:
                if (KeyState.wasPressed(4100)) {
                    switch (shopY) {
                        case 0:
                            if (menuCursor > 0) {
                                menuCursor--;
                            }
                            break;
                    }
                    return;
                } else if (KeyState.wasPressed(8448)) {
                    switch (shopY) {
                        case 0:
                            // menuCursor is bounded by systemMenuList[0] here and by
                            // pauseMenuList[0] in state 11.
                            if (menuCursor < systemMenuList[0] - 1) {
                                menuCursor++;
                            }
                            break;
                    }
                    return;
                } else if (KeyState.wasPressed(327712)) {
                    switch (shopY) {
                        case 0:
                            switch (menuCursor) {
                                case 0:
                                    state = 20;
                                    shopY = 0;
                                    cursor = 0;
                                    canvas.world.updateStats();
                                    break;
                                case 1:
                                    state = 1;
                                    shopY = -1;
                                    skillCursor = 0;
                                    // heroIndex is hero - 1, clamped to 0 when hero is 0.
                                    heroIndex = canvas.world.hero - 1;
                                    if (heroIndex < 0) {
                                        heroIndex = 0;
                                    }
                                    break;
                                case 2:
                                    state = 2;
                                    shopY = 1;
                                    equipSlot = 0;
                                    cursor = 0;
                                    firstRow = 0;
                                    canvas.world.updateStats();
                                    break;
                                case 3:
                                    state = 50;
                                    cursor = 0;
                                    firstRow = 0;
                                    break;
                                case 4:
                                    if (attackPatterns[0][0] < attackPatterns[0][1]) {
                                        shopY = 1;
                                    } else {
                                        resetLayout(canvas.state, state, shopY, phase, 0, 0, 1);
                                    }
                                    break;
                            }
                            break;
                        case 1:
                            shopY = 0;
                            break;
                    }
                    return;
                } else if (KeyState.wasPressed(131072)) {
                    switch (shopY) {
                        case 0:
                            canvas.state = 2;
                            state = 0;
                            break;
                        case 1:
                            shopY = 0;
                    }
                    return;
                }
                break;
            case 7:
                // These key branches don't return, so the held-key repeat below also runs this
                // frame. idleFrames must pass 10 first, so a single press changes the amount only
                // once.
                if (KeyState.wasPressed(16400)) {
                    switch (shopY) {
                        case 0:
                            if (counters[cursor] > 0) {
                                counters[cursor]--;
                            }
                            break;
                    }
                } else if (KeyState.wasPressed(32832)) {
                    switch (shopY) {
                        case 0:
                            if (counters[cursor] < 99) {
                                // bonus is compared as the amount already committed in the cart.
                                // One more unit is allowed only if the balance in items[48] minus
                                // that amount still covers the unit's cost.
                                if (canvas.world.items[48] - bonus >= costTable[cursor]) {
                                    // Ids 0, 1 and 47 stack in one slot. So only the first unit of
                                    // a kind not yet owned needs free room. Every other id needs
                                    // room for each unit.
                                    if (itemIds[cursor] < 2 || itemIds[cursor] == 47) {
                                        // Room check: usedCells + cellsNeeded + 1 must not
                                        // exceed bagCapacity, which is 60 unless changed. For
                                        // example, 55 + 4 + 1 = 60 still fits, but 56 + 4 + 1 does
                                        // not.
                                        if (counters[cursor] < 1
                                                && canvas.world.items[itemIds[cursor]] < 1
                                                && usedCells + cellsNeeded + 1 > bagCapacity) {
                                            shopY = 1;
                                            break;
                                        }
                                        counters[cursor]++;
                                        break;
                                    }
                                    if (usedCells + cellsNeeded + 1 > bagCapacity) {
                                        shopY = 1;
                                        break;
                                    }
                                    counters[cursor]++;
                                } else if (costTable[cursor] == 0) {
                                    shopY = 3;
                                    break;
                                }
                            }
                            break;
                    }
                } else if (KeyState.wasPressed(4100)) {
                    switch (shopY) {
                        case 0:
                            if (cursor > 0) {
                                --cursor;
                                if (firstRow > cursor) {
                                    firstRow = cursor;
                                }
                            }
                    }
                } else if (KeyState.wasPressed(8448)) {
                    switch (shopY) {
                        case 0:
                            if (cursor < itemIds.length - 1) {
                                ++cursor;
                                // The list shows five rows, firstRow to firstRow + 4. Moving to
                                // row 7 while rows 2 to 6 are shown sets firstRow to 3.
                                if (firstRow + 4 < cursor) {
                                    firstRow = cursor - 4;
                                }
                            }
                    }
                } else if (KeyState.wasPressed(327712)) {
                    switch (shopY) {
                        case -2:
                            // This uses the same four-line paging. When the text ends it is
                            // released and the shop list starts at the top.
                            if (lineIndex >= messageLineCount - 4) {
                                lineIndex = 0;
                                shopY = 0;
                                firstRow = 0;
                                cursor = 0;
                                this.dialogs = null;
                            } else {
                                lineIndex += 4;
                            }
                            break;
                        case 0:
                            // Checkout runs only with a positive total. The whole total leaves the
                            // balance before the items are delivered.
                            if (bonus > 0) {
                                canvas.world.items[48] -= bonus;

                                for (int i = 0; i < itemIds.length; i++) {
                                    if (counters[i] > 0) {
                                        // Stacking ids get one slot whatever the amount. Other ids
                                        // get one slot per unit, matching the room check made
                                        // while choosing.
                                        if (itemIds[i] <= 1 || itemIds[i] == 47) {
                                            this.addSlot(itemIds[i], false);
                                        } else {
                                            for (int j = 0; j < counters[i]; j++) {
                                                this.addSlot(itemIds[i], false);
                                            }
                                        }

                                        this.addItemCount(itemIds[i], counters[i]);
                                        // Each cart line is cleared once its items and amount are
                                        // delivered.
                                        counters[i] = 0;
                                    }
                                }

                                shopY = 2;
                                this.countFilled();
                            }
                            break;
                        case 1:
                        case 2:
                            shopY = 0;
                            break;
                        case 3:
                            resetLayout(canvas.state, state, 0, phase, 1, 0, 8);
                            break;
                    }
                } else if (KeyState.wasPressed(131072)) {
                    switch (shopY) {
                        case -2:
                            if (lineIndex >= messageLineCount - 4) {
                                lineIndex = 0;
                                shopY = 0;
                                firstRow = 0;
                                cursor = 0;
                                this.dialogs = null;
                            } else {
                                lineIndex += 4;
                            }
                            break;
                        case 0:
                            canvas.state = defense;
                            state = attackCount;
                            gold2 = 0;
                            phase = 0;
                            enemyCount = 0;
                            cursor = 0;
                            firstRow = 0;
                            // Dropping the cart makes the next visit create a fresh, empty one.
                            counters = null;
                            break;
                        case 1:
                        case 2:
                            shopY = 0;
                            break;
                        case 3:
                            resetLayout(canvas.state, state, 0, phase, 1, 0, 8);
                    }
                }

                // holding a direction keeps changing the amount after a short delay
                if (KeyState.isHeld(32832)) {
                    switch (shopY) {
                        case 0:
                            // idleFrames stops at 20. Repeat starts once it passes 10, which is
                            // the eleventh consecutive held frame.
                            if (idleFrames < 20) {
                                ++idleFrames;
                            }

                            if (counters[cursor] < 99
                                    && idleFrames > 10
                                    && canvas.world.items[48] - bonus >= costTable[cursor]) {
                                if (itemIds[cursor] < 2 || itemIds[cursor] == 47) {
                                    if (counters[cursor] < 1
                                            && canvas.world.items[itemIds[cursor]] < 1
                                            && usedCells + cellsNeeded + 1 > bagCapacity) {
                                        return;
                                    }

                                    ++counters[cursor];
                                    break;
                                }

                                // Non-stacking ids repeat only while another slot still fits the
                                // room check.
                                if (usedCells + cellsNeeded + 1 <= bagCapacity) {
                                    ++counters[cursor];
                                }
                            }
                    }
                    return;
                } else if (KeyState.isHeld(16400)) {
                    if (idleFrames < 20) {
                        ++idleFrames;
                    }

                    switch (shopY) {
                        case 0:
                            if (counters[cursor] > 0 && idleFrames > 10) {
                                counters[cursor]--;
                            }
                            break;
                    }
                    return;
                } else {
                    // Releasing both directions restarts the repeat delay from 0.
                    idleFrames = 0;
                }
                return;
            case 8:
                if (KeyState.wasPressed(131072)) {
                    switch (shopY) {
                        case 0:
                            // Every exit from state 8 saves once if needed, then returns to mode 2
                            // with view and counters reset.
                            if (!canvas.world.saved) {
                                canvas.world.save();
                            }

                            canvas.state = 2;
                            state = 0;
                            this.releaseImages();
                            this.resetCounters();
                            break;
                        case 1:
                            if (!canvas.world.saved) {
                                canvas.world.save();
                            }

                            canvas.state = 2;
                            state = 0;
                            this.releaseImages();
                            this.resetCounters();
                    }
                    return;
                } else if (KeyState.wasPressed(327712)) {
                    switch (shopY) {
                        case 0:
                            if (!canvas.world.saved) {
                                canvas.world.save();
                            }

                            canvas.state = 2;
                            state = 0;
                            this.releaseImages();
                            this.resetCounters();
                            break;
                        case 1:
                            if (!canvas.world.saved) {
                                canvas.world.save();
                            }

                            canvas.state = 2;
                            state = 0;
                            this.releaseImages();
                            this.resetCounters();
                    }
                    return;
                }
                break;
            case 10:
                if (KeyState.wasPressed(4100)) {
                    blinkPhase = 0;
                    switch (shopY) {
                        case 2:
                            if (slotChoice > 0) {
                                slotChoice--;
                            }
                            break;
                    }
                    return;
                } else if (KeyState.wasPressed(8448)) {
                    blinkPhase = 0;
                    switch (shopY) {
                        case 2:
                            // slotChoice 0 to 3 selects hero slotChoice + 1.
                            if (slotChoice < 3) {
                                slotChoice++;
                            }
                            break;
                    }
                    return;
                } else if (KeyState.wasPressed(327712) || KeyState.wasPressed(131072)) {
                    switch (shopY) {
                        case 0:
                            shopY = 1;
                            break;
                        case 1:
                            shopY = 2;
                            break;
                        case 2:
                            promptFrame = 0;
                            mapWidth = canvas.world.hero;
                            // Unless the same hero is picked again, the outgoing hero's actor gets
                            // stats[1] 6 and stats[20] 0. mapWidth keeps the previous hero.
                            if (canvas.world.hero != slotChoice + 1) {
                                canvas.world.characters[40 + canvas.world.hero][0].state[1] = 6;
                                canvas.world.characters[40 + canvas.world.hero][0].state[20] = 0;
                            }

                            canvas.world.hero = (byte) (slotChoice + 1);
                            canvas.world.characters[0][0].state[1] = 0;
                            canvas.world.characters[40 + canvas.world.hero][0].state[1] = canvas.world.characters[0][0].state[1];
                            // The new hero is marked owned. A cell among the first five holding
                            // its id takes the old hero's id, so the two swap places.
                            canvas.world.items[canvas.world.hero + 2] = 1;

                            for (int i = 0; i < 5; i++) {
                                if (cells[i][0] == canvas.world.hero + 2) {
                                    cells[i][0] = equipRows[0][0];
                                    break;
                                }
                            }

                            // equipRows[0][0] always holds the active hero's id, hero + 2.
                            equipRows[0][0] = canvas.world.hero + 2;
                            canvas.world.applyHero();
                            canvas.state = 3;
                            state = 1;
                            shopY = -1;
                            heroIndex = canvas.world.hero - 1;
                            attackCount = 0;
                            // Marks this entry so back from state 1 returns to state 3.
                            currentMenu = 1;
                            this.releaseImages();
                    }
                    return;
                }
                break;
            case 11:
                if (KeyState.wasPressed(4100)) {
                    if (menuCursor > 0) {
                        --menuCursor;
                        return;
                    }
                } else if (KeyState.wasPressed(8448)) {
                    if (menuCursor < pauseMenuList[0] - 1) {
                        ++menuCursor;
                        return;
                    }
                } else if (KeyState.wasPressed(327712)) {
                    switch (menuCursor) {
                        case 0:
                            canvas.state = 2;
                            state = 0;
                            break;
                        case 1:
                            // Mode and state are kept in defense and attackCount so that mode 6 or
                            // the shop can restore this menu later.
                            defense = canvas.state;
                            attackCount = state;
                            canvas.state = 6;
                            canvas.camera.centerOn(canvas.level);
                            break;
                        case 2:
                            defense = canvas.state;
                            attackCount = state;
                            state = 7;
                            cursor = 0;
                            firstRow = 0;
                            // costTable points at costs, which lines up entry by entry with
                            // itemIds.
                            costTable = costs;
                            this.countFilled();
                            // An existing cart is kept. It is dropped only when the shop is left
                            // with back.
                            if (counters == null) {
                                counters = new int[itemIds.length];
                            }
                            break;
                        case 3:
                            state = 17;
                            menuOrigin = 1;
                            break;
                        case 4:
                            state = 16;
                            this.loadHelpText();
                            menuOrigin = 1;
                            break;
                        case 5:
                            this.reset();
                    }

                    return;
                } else if (KeyState.wasPressed(131072)) {
                    canvas.state = 2;
                    state = 0;
                    return;
                }
                break;
            case 12:
                // This advances only from round 1 in sequence group 1, and restarts the sequence
                // counters.
                if (KeyState.wasPressed(1) && introStage == 1 && seqGroup == 1) {
                    introStage = 2;
                    seqGroup = 2;
                    seqStep = 0;
                    seqTicks = 0;
                    return;
                }
                break;
            case 13:
                if (KeyState.wasPressed(262176)) {
                    switch (shopY) {
                        case 0:
                            // Skipping only moves storyTimer forward, to 390 or 90, and never
                            // back.
                            if (storyTimer < 390) {
                                storyTimer = 390;
                            }
                            break;
                        case 1:
                            shopY = 2;
                            storyTimer = 0;
                            break;
                        case 3:
                        case 5:
                        case 7:
                            if (storyTimer < 90) {
                                storyTimer = 90;
                            }
                            break;
                    }
                    return;
                }
                break;
            case 14:
                if (KeyState.isHeld(16400)) {
                    // Each step accepts only its own key, at the expected cameraY2 and
                    // promptFrame. It then bumps promptFrame so the action fires once.
                    if (cameraY2 == 1 && promptFrame == 20) {
                        canvas.world.setAction(4, 0);
                        promptFrame++;
                    }
                } else if (KeyState.isHeld(32832)) {
                    if (cameraY2 == 1 && promptFrame == 10) {
                        canvas.world.setAction(6, 1);
                        promptFrame++;
                    }
                } else if (KeyState.wasPressed(327712)) {
                    if (cameraY2 == 11 && promptFrame == 0) {
                        canvas.world.setAction(5, 2);
                        promptFrame++;
                    }
                } else if (KeyState.wasPressed(4100)) {
                    if (cameraY2 == 9 && promptFrame == 0) {
                        canvas.world.setAction(2, 2);
                        promptFrame++;
                    }
                } else if (KeyState.wasPressed(2)) {
                    if (cameraY2 == 9 && promptFrame == 0) {
                        canvas.world.setAction(1, 0);
                        promptFrame++;
                    }
                } else if (KeyState.wasPressed(8)) {
                    if (cameraY2 == 9 && promptFrame == 0) {
                        canvas.world.setAction(3, 1);
                        promptFrame++;
                    }
                }

                // Releasing a held direction at step 1 returns the world to action (0, 2).
                if ((KeyState.wasReleased(32832) || KeyState.wasReleased(16400)) && cameraY2 == 1) {
                    canvas.world.setAction(0, 2);
                    return;
                }
                break;
            case 15:
                if (!KeyState.wasPressed(262176) && KeyState.wasPressed(131072)) {
                    state = 5;
                    return;
                }
                break;
            case 16:
                if (KeyState.wasPressed(16400)) {
                    if (helpPage > 0) {
                        --helpPage;
                        return;
                    }
                } else if (KeyState.wasPressed(32832)) {
                    if (helpPage < helpPages.length - 1) {
                        ++helpPage;
                        return;
                    }
                } else if (KeyState.wasPressed(131072)) {
                    // Help returns to the title (state 5) when menuOrigin is 0, or to the
                    // in-game menu (state 11) when it is 1. The text is released either way.
                    if (menuOrigin == 0) {
                        state = 5;
                    } else if (menuOrigin == 1) {
                        state = 11;
                    }

                    this.helpPages = null;
                    return;
                }
                break;
            case 17:
                if (KeyState.wasPressed(16400)) {
                    if (buttonIndex > 0) {
                        --buttonIndex;
                        return;
                    }
                } else if (KeyState.wasPressed(32832)) {
                    if (buttonIndex < 3) {
                        ++buttonIndex;
                        return;
                    }
                } else if (KeyState.wasPressed(131072)) {
                    if (menuOrigin == 0) {
                        state = 5;
                        return;
                    }

                    if (menuOrigin == 1) {
                        state = 11;
                        return;
                    }
                }
                break;
            case 18:
                if (KeyState.wasPressed(4100)) {
                    switch (shopY) {
                        case -3:
                            if (forgeMode > 0) {
                                forgeMode--;
                            }
                            break;
                        case 0:
                        case 1:
                            if (cursor > 0) {
                                --cursor;
                                if (firstRow > cursor) {
                                    firstRow = cursor;
                                }
                            }
                    }
                    return;
                } else if (KeyState.wasPressed(8448)) {
                    switch (shopY) {
                        case -3:
                            if (forgeMode < 2) {
                                forgeMode++;
                            }
                            break;
                        case 0:
                            // baseCount and materialCount hold how many bases and materials are
                            // listed. Both stop the cursor at the last entry.
                            if (baseCount > cursor + 1) {
                                ++cursor;
                                if (firstRow + 4 < cursor) {
                                    firstRow = cursor - 4;
                                }
                            }
                            break;
                        case 1:
                            if (materialCount > cursor + 1) {
                                ++cursor;
                                if (firstRow + 4 < cursor) {
                                    firstRow = cursor - 4;
                                }
                            }
                            break;
                    }
                    return;
                } else if (KeyState.wasPressed(327712)) {
                    switch (shopY) {
                        case -3:
                            // collectSlots runs for the chosen mode (0 to 2) before the base list
                            // opens at the top.
                            this.collectSlots(forgeMode);
                            cursor = 0;
                            firstRow = 0;
                            this.resetCounters();
                            break;
                        case -2:
                            if (lineIndex >= messageLineCount - 4) {
                                lineIndex = 0;
                                this.dialogs = null;
                                shopY = -3;
                                break;
                            }
                            lineIndex += 4;
                            break;
                        case 0:
                            // The cursor must be below baseCount, the number of listed bases,
                            // and the entry must not be negative. Otherwise sub-state 4 shows
                            // forgeMessage 8.
                            if (forgeBases[cursor] >= 0 && cursor < baseCount) {
                                if (forgeMode == 0 && forgeBases[cursor] < 100 && canvas.world.items[cells[forgeBases[cursor]][0]] <= 0) {
                                    forgeMessage = 9;
                                    shopY = 4;
                                    break;
                                }
                                // The chosen base is stored in forgeSlots[0], and the cursor
                                // restarts for the material list.
                                shopY = 1;
                                forgeSlots[0] = forgeBases[cursor];
                                cursor = 0;
                                firstRow = 0;
                                break;
                            }

                            forgeMessage = 8;
                            shopY = 4;
                            break;
                        case 1:
                            // materialCount bounds the material list the same way baseCount bounds
                            // the base list.
                            if (forgeMaterials[cursor] >= 0 && cursor < materialCount) {
                                // A material of the same kind as the base is refused with
                                // forgeMessage 10. The check is skipped when the base is the active
                                // hero (100).
                                if (forgeSlots[0] != 100 && cells[forgeMaterials[cursor]][0] == cells[forgeSlots[0]][0]) {
                                    forgeMessage = 10;
                                    shopY = 4;
                                    break;
                                }
                                // In mode 0, materials with ids 12, 14 and 15 need a base whose id
                                // is 5. That id is equipRows[0][0] when the base is the active
                                // hero, otherwise the chosen cell's id. Id 13 is exempt.
                                if (forgeMode == 0
                                        && cells[forgeMaterials[cursor]][0] >= 12
                                        && cells[forgeMaterials[cursor]][0] <= 15
                                        && cells[forgeMaterials[cursor]][0] != 13
                                        && (forgeSlots[0] == 100 && equipRows[0][0] != 5 || forgeSlots[0] < 100 && cells[forgeSlots[0]][0] != 5)) {
                                    forgeMessage = 11;
                                    shopY = 4;
                                    break;
                                }
                                shopY = 2;
                                forgeSlots[1] = forgeMaterials[cursor];
                                break;
                            }
                            forgeMessage = 8;
                            shopY = 4;
                            break;
                        case 2:
                            // A roll above 50 destroys the material with no effect. Its count
                            // drops (never below zero), its cell is cleared, the list is repacked
                            // and recounted, and the candidate lists restart at the top.
                            if (randomRange(0, 100) > 50) {
                                forgeMessage = 7;
                                shopY = 4;
                                if (canvas.world.items[cells[forgeSlots[1]][0]] > 0) {
                                    --canvas.world.items[cells[forgeSlots[1]][0]];
                                }

                                cells[forgeSlots[1]][0] = -1;
                                forgeSlots[1] = -1;
                                // compactSlots and countFilled follow every change to cells in
                                // this method. collectSlots is called again so the candidate lists
                                // match the repacked cells.
                                this.compactSlots();
                                this.countFilled();
                                this.collectSlots(forgeMode);
                                cursor = 0;
                                firstRow = 0;
                                break;
                            }
                            switch (forgeMode) {
                                case 0:
                                    // Id 7 as a material ignores its affixes. Instead it adds a
                                    // flat 15 to equipStats[1] and raises stats[9] by one.
                                    if (cells[forgeSlots[1]][0] == 7) {
                                        if (forgeSlots[0] == 100) {
                                            canvas.world.characters[40 + canvas.world.hero][0].timers[1] += 15;
                                            canvas.world.characters[40 + canvas.world.hero][0].state[9]++;
                                        } else {
                                            // Actor 38 plus the base's id is the same actor as 40
                                            // plus hero, because equipping a hero id sets hero to
                                            // that id minus 2. A forgeSlots[0] of 100 stands for
                                            // the active hero itself.
                                            canvas.world.characters[38 + cells[forgeSlots[0]][0]][0].timers[1] += 15;
                                            canvas.world.characters[38 + cells[forgeSlots[0]][0]][0].state[9]++;
                                        }
                                    } else if (forgeSlots[0] == 100) {
                                        // Affix types are stored from 0 but applied one slot up in
                                        // equipStats, so type 0 adds its value to equipStats[1].
                                        // Both affixes are applied; a second value of 0 adds
                                        // nothing.
                                        canvas.world.characters[40 + canvas.world.hero][0].timers[cells[forgeSlots[1]][1] + 1] += cells[forgeSlots[1]][2];
                                        canvas.world.characters[40 + canvas.world.hero][0].timers[cells[forgeSlots[1]][3] + 1] += cells[forgeSlots[1]][4];
                                    } else {
                                        canvas.world.characters[38 + cells[forgeSlots[0]][0]][0].timers[cells[forgeSlots[1]][1] + 1] += cells[forgeSlots[1]][2];
                                        canvas.world.characters[38 + cells[forgeSlots[0]][0]][0].timers[cells[forgeSlots[1]][3] + 1] += cells[forgeSlots[1]][4];
                                    }

                                    if (canvas.world.items[cells[forgeSlots[1]][0]] > 0) {
                                        --canvas.world.items[cells[forgeSlots[1]][0]];
                                    }

                                    cells[forgeSlots[1]][0] = -1;
                                    forgeSlots[1] = -1;
                                    this.compactSlots();
                                    this.countFilled();
                                    this.collectSlots(forgeMode);
                                    shopY = 3;
                                    break;
                                case 1:
                                    // The material's first affix (type in [1], value in [2]) is
                                    // merged into the base. It adds to a matching type in the
                                    // base's [1]/[2] pair, or else in its [3]/[4] pair. If neither
                                    // matches and the base's second value [4] is 0, it fills that
                                    // second pair. Otherwise it is dropped.
                                    if (cells[forgeSlots[0]][1] == cells[forgeSlots[1]][1]) {
                                        cells[forgeSlots[0]][2] += cells[forgeSlots[1]][2];
                                    } else if (cells[forgeSlots[0]][3] == cells[forgeSlots[1]][1]) {
                                        cells[forgeSlots[0]][4] += cells[forgeSlots[1]][2];
                                    } else if (cells[forgeSlots[0]][4] == 0) {
                                        cells[forgeSlots[0]][3] = cells[forgeSlots[1]][1];
                                        cells[forgeSlots[0]][4] += cells[forgeSlots[1]][2];
                                    }

                                    // The material's second affix counts only when its value is
                                    // above zero. It follows the same order: match the first pair,
                                    // match the second pair, or fill an empty second pair.
                                    if (cells[forgeSlots[1]][4] > 0) {
                                        if (cells[forgeSlots[0]][1] == cells[forgeSlots[1]][3]) {
                                            cells[forgeSlots[0]][2] += cells[forgeSlots[1]][4];
                                        } else if (cells[forgeSlots[0]][3] == cells[forgeSlots[1]][3]) {
                                            cells[forgeSlots[0]][4] += cells[forgeSlots[1]][4];
                                        } else if (cells[forgeSlots[0]][4] == 0) {
                                            cells[forgeSlots[0]][3] = cells[forgeSlots[1]][3];
                                            cells[forgeSlots[0]][4] += cells[forgeSlots[1]][4];
                                        }
                                    }

                                    if (canvas.world.items[cells[forgeSlots[1]][0]] > 0) {
                                        --canvas.world.items[cells[forgeSlots[1]][0]];
                                    }

                                    cells[forgeSlots[1]][0] = -1;
                                    forgeSlots[1] = -1;
                                    this.compactSlots();
                                    this.countFilled();
                                    this.collectSlots(forgeMode);
                                    shopY = 3;
                                    break;
                                // This mode merges exactly like mode 1. Afterwards the base is
                                // scaled up and changes to a new kind.
                                case 2:
                                    if (cells[forgeSlots[0]][1] == cells[forgeSlots[1]][1]) {
                                        cells[forgeSlots[0]][2] += cells[forgeSlots[1]][2];
                                    } else if (cells[forgeSlots[0]][3] == cells[forgeSlots[1]][1]) {
                                        cells[forgeSlots[0]][4] += cells[forgeSlots[1]][2];
                                    } else if (cells[forgeSlots[0]][4] == 0) {
                                        cells[forgeSlots[0]][3] = cells[forgeSlots[1]][1];
                                        cells[forgeSlots[0]][4] += cells[forgeSlots[1]][2];
                                    }

                                    if (cells[forgeSlots[1]][4] > 0) {
                                        if (cells[forgeSlots[0]][1] == cells[forgeSlots[1]][3]) {
                                            cells[forgeSlots[0]][2] += cells[forgeSlots[1]][4];
                                        } else if (cells[forgeSlots[0]][3] == cells[forgeSlots[1]][3]) {
                                            cells[forgeSlots[0]][4] += cells[forgeSlots[1]][4];
                                        } else if (cells[forgeSlots[0]][4] == 0) {
                                            cells[forgeSlots[0]][3] = cells[forgeSlots[1]][3];
                                            cells[forgeSlots[0]][4] += cells[forgeSlots[1]][4];
                                        }
                                    }

                                    // Both affix values grow by half with integer math.
                                    // Multiplying before dividing keeps the fraction until the
                                    // end, so 7 becomes 105 / 10 = 10, and 3 becomes 45 / 10 = 4.
                                    cells[forgeSlots[0]][2] = cells[forgeSlots[0]][2] * 15 / 10;
                                    cells[forgeSlots[0]][4] = cells[forgeSlots[0]][4] * 15 / 10;
                                    // The base's old kind loses one count here, before its id is
                                    // overwritten below. The new kind gains one once the id is
                                    // set. Swapping these two steps would adjust the wrong kind's
                                    // count.
                                    if (canvas.world.items[cells[forgeSlots[0]][0]] > 0) {
                                        --canvas.world.items[cells[forgeSlots[0]][0]];
                                    }

                                    // The new id depends on which of 10, 11 and 12 neither input
                                    // is. It is 15 when neither is 10, else 14 when neither is 11,
                                    // else 13 when neither is 12. So inputs 10 and 11 give 13, 10
                                    // and 12 give 14, and 11 and 12 give 15. When no test passes,
                                    // the base keeps its id.
                                    if (cells[forgeSlots[0]][0] != 10 && cells[forgeSlots[1]][0] != 10) {
                                        cells[forgeSlots[0]][0] = 15;
                                    } else if (cells[forgeSlots[0]][0] != 11 && cells[forgeSlots[1]][0] != 11) {
                                        cells[forgeSlots[0]][0] = 14;
                                    } else if (cells[forgeSlots[0]][0] != 12 && cells[forgeSlots[1]][0] != 12) {
                                        cells[forgeSlots[0]][0] = 13;
                                    }

                                    ++canvas.world.items[cells[forgeSlots[0]][0]];
                                    // The base marker is cleared only after the new kind is
                                    // counted. forgeSlots[1] must stay set because the material's
                                    // count and cell are still read below.
                                    forgeSlots[0] = -1;
                                    if (canvas.world.items[cells[forgeSlots[1]][0]] > 0) {
                                        --canvas.world.items[cells[forgeSlots[1]][0]];
                                    }

                                    cells[forgeSlots[1]][0] = -1;
                                    forgeSlots[1] = -1;
                                    this.compactSlots();
                                    this.countFilled();
                                    this.collectSlots(forgeMode);
                                    shopY = 3;
                            }
                            break;
                        case 3:
                            gold2 = 0;
                            shopY = 0;
                            phase = 0;
                            cursor = 0;
                            firstRow = 0;
                            break;
                        case 4:
                            gold2 = 0;
                            shopY = 0;
                            phase = 0;
                            cursor = 0;
                            firstRow = 0;
                    }
                    return;
                } else if (KeyState.wasPressed(131072)) {
                    switch (shopY) {
                        case -3:
                            cursor = 0;
                            firstRow = 0;
                            this.resetCounters();
                            canvas.state = 2;
                            state = 0;
                            break;
                        case -2:
                            if (lineIndex >= messageLineCount - 4) {
                                lineIndex = 0;
                                this.dialogs = null;
                                shopY = -3;
                                break;
                            }
                            lineIndex += 4;
                            break;
                        case 0:
                            shopY = -3;
                            forgeSlots[0] = -1;
                            cursor = 0;
                            firstRow = 0;
                            break;
                        case 1:
                            forgeSlots[1] = -1;
                            shopY = 0;
                            cursor = 0;
                            firstRow = 0;
                            break;
                        case 2:
                            shopY = 1;
                            break;
                        case 3:
                            gold2 = 0;
                            shopY = 0;
                            phase = 0;
                            cursor = 0;
                            firstRow = 0;
                            break;
                        case 4:
                            gold2 = 0;
                            shopY = 0;
                            phase = 0;
                            cursor = 0;
                            firstRow = 0;
                    }
                    return;
                }
                break;
            case 19:
                if (KeyState.wasPressed(4100)) {
                    switch (shopY) {
                        case 0:
                            if (0 < cursor) {
                                --cursor;
                                if (firstRow > cursor) {
                                    firstRow = cursor;
                                }
                            }
                    }
                    return;
                } else if (KeyState.wasPressed(8448)) {
                    switch (shopY) {
                        case 0:
                            if (craftProducts.length - 1 > cursor) {
                                ++cursor;
                                if (firstRow + 4 < cursor) {
                                    firstRow = cursor - 4;
                                }
                            }
                    }
                    return;
                } else if (KeyState.wasPressed(327712)) {
                    switch (shopY) {
                        case -2:
                            if (lineIndex >= messageLineCount - 4) {
                                lineIndex = 0;
                                shopY = 0;
                                cursor = 0;
                                firstRow = 0;
                                this.dialogs = null;
                                break;
                            }
                            lineIndex += 4;
                            break;
                        case 0:
                            shopY = 1;
                            break;
                        case 1:
                            // Crafting needs room for one more slot: usedCells + 1 must not
                            // exceed bagCapacity.
                            if (usedCells + 1 > bagCapacity) {
                                shopY = 4;
                                break;
                            }
                            // Recipes with more than two entries need two ingredient pairs (id,
                            // amount). Both are checked before either is taken, so a shortfall
                            // costs nothing.
                            if (recipes[cursor].length > 2) {
                                if (canvas.world.items[recipes[cursor][0]] < recipes[cursor][1]
                                        || canvas.world.items[recipes[cursor][2]] < recipes[cursor][3]) {
                                    shopY = 3;
                                    break;
                                }
                                shopY = 2;
                                canvas.world.items[recipes[cursor][0]] -= recipes[cursor][1];
                                canvas.world.items[recipes[cursor][2]] -= recipes[cursor][3];
                                this.addSlot(craftProducts[cursor], false);
                                this.addItemCount(craftProducts[cursor], 1);
                                this.compactSlots();
                                this.countFilled();
                                break;
                            }

                            if (canvas.world.items[recipes[cursor][0]] < recipes[cursor][1]) {
                                shopY = 3;
                                break;
                            }

                            canvas.world.items[recipes[cursor][0]] -= recipes[cursor][1];
                            this.addSlot(craftProducts[cursor], false);
                            this.addItemCount(craftProducts[cursor], 1);
                            this.compactSlots();
                            this.countFilled();
                            shopY = 2;
                            break;
                        case 2:
                            // After crafting, a roll of 5 or less adds a bonus item 7.
                            if (this.randomRange(0, 100) <= 5) {
                                shopY = 5;
                                this.addSlot(7, false);
                                this.addItemCount(7, 1);
                                this.compactSlots();
                                this.countFilled();
                                break;
                            }

                            shopY = 0;
                            break;
                        case 3:
                        case 4:
                        case 5:
                            shopY = 0;
                    }
                    return;
                } else if (KeyState.wasPressed(131072)) {
                    switch (shopY) {
                        case -2:
                            if (lineIndex >= messageLineCount - 4) {
                                lineIndex = 0;
                                shopY = 0;
                                cursor = 0;
                                firstRow = 0;
                                this.dialogs = null;
                            } else {
                                lineIndex += 4;
                            }
                            break;
                        case 0:
                            canvas.state = 2;
                            state = 0;
                            cursor = 0;
                            firstRow = 0;
                            break;
                        case 1:
                        case 3:
                        case 4:
                        case 5:
                            shopY = 0;
                            break;
                        case 2:
                            // Back from this sub-state rolls too, so leaving the result screen
                            // either way gets the same chance.
                            if (this.randomRange(0, 100) <= 5) {
                                shopY = 5;
                                this.addSlot(7, false);
                                this.addItemCount(7, 1);
                                this.compactSlots();
                                this.countFilled();
                                break;
                            }

                            shopY = 0;
                    }
                    return;
                }
                break;
            case 20:
                // Confirm or back leaves, but not in a frame where 16400 or 32832 also reports a
                // press.
                if (!KeyState.wasPressed(16400) && !KeyState.wasPressed(32832)) {
                    if (KeyState.wasPressed(327712)) {
                        state = 6;
                        phase = 0;
                        enemyCount = 0;
                        return;
                    } else if (KeyState.wasPressed(131072)) {
                        state = 6;
                        phase = 0;
                        enemyCount = 0;
                        return;
                    }
                }
                break;
            case 22:
                if (KeyState.wasPressed(16400)) {
                    switch (shopY) {
                        case 4:
                            slotChoice--;
                            if (slotChoice < 0) {
                                slotChoice = 3;
                            }

                            detailIndex = 0;
                            break;
                    }
                    return;
                } else if (KeyState.wasPressed(32832)) {
                    switch (shopY) {
                        case 4:
                            slotChoice++;
                            if (slotChoice > 3) {
                                slotChoice = 0;
                            }

                            detailIndex = 0;
                            break;
                    }
                    return;
                } else if (KeyState.wasPressed(4100)) {
                    switch (shopY) {
                        case 0:
                            // confirmChoice 0 or 1 picks between the two options of sub-state 0.
                            confirmChoice = 0;
                            break;
                        case 4:
                            if (detailIndex > 0) {
                                detailIndex--;
                            }
                            break;
                    }
                    return;
                } else if (KeyState.wasPressed(8448)) {
                    switch (shopY) {
                        case 0:
                            confirmChoice = 1;
                            break;
                        case 4:
                            if (detailIndex < 3) {
                                detailIndex++;
                            }
                            break;
                    }
                    return;
                } else if (KeyState.wasPressed(327712)) {
                    switch (shopY) {
                        case -2:
                            // This uses the same four-line paging. Finishing it opens the two-way
                            // prompt with both choices reset.
                            if (lineIndex >= messageLineCount - 4) {
                                lineIndex = 0;
                                shopY = 0;
                                confirmChoice = 0;
                                slotChoice = 0;
                                break;
                            }
                            lineIndex += 4;
                            break;
                        case 0:
                            switch (confirmChoice) {
                                case 0:
                                    shopY = 1;
                                    break;
                                case 1:
                                    shopY = 4;
                                    slotChoice = 0;
                                    detailIndex = 0;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                            shopY = 2;
                            break;
                        case 3:
                            canvas.state = 2;
                            state = 0;
                            attackCount = 0;
                            shopY = 0;
                            break;
                        case 4:
                            canvas.state = 7;
                            state = 0;
                            attackCount = 0;
                            shopY = 0;
                            mapWidth = canvas.world.hero;
                            if (canvas.world.hero != slotChoice + 1) {
                                canvas.world.characters[40 + canvas.world.hero][0].state[1] = 6;
                                canvas.world.characters[40 + canvas.world.hero][0].state[20] = 0;
                            }

                            // Actor 0's stats[11] and stats[12] are kept alongside the previous
                            // hero before hero changes.
                            mapHeight = canvas.world.characters[0][0].state[11];
                            mapLayer = canvas.world.characters[0][0].state[12];
                            canvas.world.hero = (byte) (slotChoice + 1);
                            canvas.world.characters[0][0].state[1] = 0;
                            canvas.world.characters[40 + canvas.world.hero][0].state[1] = canvas.world.characters[0][0].state[1];
                            break;
                    }
                    return;
                } else if (KeyState.wasPressed(131072)) {
                    switch (shopY) {
                        case -2:
                            if (lineIndex >= messageLineCount - 4) {
                                lineIndex = 0;
                                shopY = 0;
                                confirmChoice = 0;
                                slotChoice = 0;
                                return;
                            }
                            lineIndex += 4;
                            return;
                        case 0:
                        case 3:
                            canvas.state = 2;
                            state = 0;
                            attackCount = 0;
                            // falls through to clear the sub-state
                        case 1:
                        case 4:
                            shopY = 0;
                    }
                    return;
                }
                break;
            case 23:
                if (KeyState.wasPressed(327712)) {
                    if (shopY == -2) {
                        if (lineIndex >= messageLineCount - 4) {
                            lineIndex = 0;
                            canvas.state = 2;
                            state = 0;
                            attackCount = 0;
                            gold2 = 0;
                            this.dialogs = null;
                            this.resetCounters();
                            return;
                        }

                        lineIndex += 4;
                    }
                    return;
                } else if (KeyState.wasPressed(131072)) {
                    if (shopY == -2) {
                        if (lineIndex >= messageLineCount - 4) {
                            lineIndex = 0;
                            gold2 = 0;
                            canvas.state = 2;
                            state = 0;
                            attackCount = 0;
                            this.dialogs = null;
                            this.resetCounters();
                            return;
                        }

                        lineIndex += 4;
                    }
                    return;
                }
                break;
            case 26:
                // Only bossPhase 2 reacts. Confirm decrements hitCount, calls useBossItem and
                // returns to mode 2; back moves to phase 4.
                if (KeyState.wasPressed(327712)) {
                    switch (bossPhase) {
                        case 2:
                            hitCount--;
                            canvas.world.useBossItem();
                            bossPhase = 0;
                            canvas.state = 2;
                            state = 0;
                            break;
                    }
                    return;
                } else if (KeyState.wasPressed(131072)) {
                    switch (bossPhase) {
                        case 2:
                            bossPhase = 4;
                            break;
                    }
                    return;
                }
                break;
            case 27:
                if (KeyState.wasPressed(327712)) {
                    // buttonIndex records the answer for state 12 (2 for confirm, 0 for back), and
                    // its timer restarts.
                    buttonIndex = 2;
                    state = 12;
                    animTimer = 0;
                    return;
                } else if (KeyState.wasPressed(131072)) {
                    buttonIndex = 0;
                    state = 12;
                    animTimer = 0;
                    return;
                }
                break;
            case 28:
                if (KeyState.wasPressed(4100)) {
                    switch (shopY) {
                        case 0:
                            if (cursorX > 0) {
                                --cursorX;
                            }
                            break;
                        case 1:
                            if (cursorY > 0) {
                                --cursorY;
                            }
                            break;
                    }
                    return;
                } else if (KeyState.wasPressed(8448)) {
                    switch (shopY) {
                        case 0:
                            // cursorX spans the five rows of levelTable. cursorY stops at 3, the
                            // last entry of the four-stage rows.
                            if (cursorX < 4) {
                                ++cursorX;
                            }
                            break;
                        case 1:
                            if (cursorY < 3) {
                                ++cursorY;
                            }
                            break;
                    }
                    return;
                } else if (KeyState.wasPressed(327712)) {
                    switch (shopY) {
                        case -2:
                            canvas.state = 2;
                            state = 0;
                            attackCount = 0;
                            gold2 = 0;
                            this.dialogs = null;
                            this.resetCounters();
                            break;
                        case 0:
                            // Only rows with more than two stages open the second column.
                            if (levelTable[cursorX].length > 2) {
                                shopY = 1;
                                cursorY = 0;
                            } else if (attackPatterns[0][0] < attackPatterns[0][1]) {
                                resetLayout(2, 0, 0, 0, 9, 0, 0);
                            } else if (levelTable[cursorX][0] == 2 && canvas.progress.stageState[16] < 3) {
                                shopY = 2;
                                fadeDirection = 0;
                            } else {
                                canvas.nextLevel = levelTable[cursorX][0];
                                canvas.state = 5;
                                this.releaseImages();
                                shopY = 0;
                                canvas.fadingIn = false;
                            }
                            break;
                        case 1:
                            if (attackPatterns[0][0] < attackPatterns[0][1]) {
                                resetLayout(2, 0, 0, 0, 9, 0, 0);
                            } else if (progressLevel < levelTable[cursorX][cursorY]) {
                                shopY = 2;
                                fadeDirection = 1;
                            } else {
                                canvas.nextLevel = levelTable[cursorX][cursorY];
                                canvas.state = 5;
                                this.releaseImages();
                                shopY = 0;
                                canvas.fadingIn = false;
                            }
                            break;
                        case 2:
                            shopY = fadeDirection;
                            break;
                        case 4:
                            canvas.state = 2;
                            state = 0;
                            attackCount = 0;
                            gold2 = 0;
                            this.dialogs = null;
                            this.resetCounters();
                            break;
                    }
                    return;
                } else if (KeyState.wasPressed(131072)) {
                    switch (shopY) {
                        case -2:
                        case 0:
                        case 3:
                            canvas.state = 2;
                            state = 0;
                            attackCount = 0;
                            gold2 = 0;
                            this.dialogs = null;
                            this.resetCounters();
                            break;
                        case 1:
                            shopY = 0;
                            cursorY = 0;
                            break;
                        case 2:
                            shopY = fadeDirection;
                            break;
                        case 4:
                            canvas.state = 2;
                            state = 0;
                            attackCount = 0;
                            gold2 = 0;
                            this.dialogs = null;
                            this.resetCounters();
                            break;
                    }
                    return;
                }
                break;
            case 30:
                if (KeyState.wasPressed(4100)) {
                    switch (shopY) {
                        case 1:
                            if (digitValues[digitCursor] < 9) {
                                digitValues[digitCursor]++;
                                // The stake is the three digits read as one number, so 1, 2, 5
                                // gives 125. A raise that would exceed the balance in items[48] is
                                // undone immediately.
                                stake = digitValues[0] * 100 + digitValues[1] * 10 + digitValues[2];
                                if (canvas.world.items[48] < stake) {
                                    digitValues[digitCursor]--;
                                }
                            } else {
                                digitValues[digitCursor] = 0;
                            }
                            return;
                        case 2:
                            if (pickedRunner > 0) {
                                pickedRunner--;
                            }
                            break;
                    }
                    return;
                } else if (KeyState.wasPressed(8448)) {
                    switch (shopY) {
                        case 1:
                            if (digitValues[digitCursor] > 0) {
                                digitValues[digitCursor]--;
                            } else {
                                // Wrapping a digit from 0 to 9 is kept only if the new stake still
                                // fits the balance. Otherwise the digit goes back to 0.
                                digitValues[digitCursor] = 9;
                                stake = digitValues[0] * 100 + digitValues[1] * 10 + digitValues[2];
                                if (canvas.world.items[48] < stake) {
                                    digitValues[digitCursor] = 0;
                                }
                            }
                            return;
                        case 2:
                            if (pickedRunner < 4) {
                                pickedRunner++;
                            }
                            break;
                    }
                    return;
                } else if (KeyState.wasPressed(16400)) {
                    switch (shopY) {
                        case 1:
                            if (digitCursor > 0) {
                                digitCursor--;
                            }
                            break;
                    }
                    return;
                } else if (KeyState.wasPressed(32832)) {
                    switch (shopY) {
                        case 1:
                            if (digitCursor < 2) {
                                digitCursor++;
                            }
                            break;
                    }
                    return;
                } else if (KeyState.wasPressed(327712)) {
                    switch (shopY) {
                        case -2:
                            if (lineIndex >= messageLineCount - 4) {
                                lineIndex = 0;
                                shopY = 0;
                                dialogs = null;
                            } else {
                                lineIndex += 4;
                            }
                            return;
                        case 0:
                            shopY = 1;
                            canvas.world.startRace(49, 0);
                            canvas.camera.releaseImages();
                            raceScroll = 0;
                            digitValues[0] = 0;
                            digitValues[2] = 0;
                            // The stake starts at 10 (digits 0, 1, 0) when the balance is above 9.
                            // Otherwise it starts at 0, which confirm rejects.
                            if (canvas.world.items[48] > 9) {
                                digitValues[1] = 1;
                                stake = 10;
                            } else {
                                digitValues[1] = 0;
                                stake = 0;
                            }
                            digitCursor = 0;
                            return;
                        case 1:
                            // A stake must be at least 10. Lower stakes lead to sub-state 7, whose
                            // confirm returns to the digits.
                            if (stake > 9) {
                                shopY = 2;
                                countdown = 29;
                            } else {
                                shopY = 7;
                            }
                            return;
                        case 2:
                            // The stake is taken when the round starts. The fall-through into the
                            // cases below only returns.
                            canvas.world.items[48] -= stake;
                            shopY = 3;
                        case 3:
                        case 4:
                        case 5:
                            return;
                        case 6:
                            // A match between raceWinner and the player's pick in pickedRunner (0
                            // to 4) pays ten times the stake. With 10 staked, the balance gains
                            // 100, a net 90 after the earlier deduction. Both keys settle the
                            // round the same way.
                            if (raceWinner == pickedRunner) {
                                canvas.world.items[48] += 10 * stake;
                            }
                            shopY = 0;
                            return;
                        case 7:
                            shopY = 1;
                    }
                    return;
                } else if (KeyState.wasPressed(131072)) {
                    switch (shopY) {
                        case -2:
                            if (lineIndex >= messageLineCount - 4) {
                                lineIndex = 0;
                                shopY = 0;
                                dialogs = null;
                            } else {
                                lineIndex += 4;
                            }
                            return;
                        case 0:
                            // Leaving reloads the map images released on entry and drops
                            // casinoState before returning to mode 2.
                            canvas.camera.loadImages(canvas.level);
                            canvas.state = 2;
                            state = 0;
                            canvas.world.raceUnits = null;
                            this.resetCounters();
                            return;
                        case 1:
                            shopY = 0;
                            return;
                        case 2:
                            // Back from sub-state 2 returns to the digits before any stake is
                            // taken. The fall-through only returns.
                            shopY = 1;
                        case 3:
                        case 4:
                        case 5:
                            return;
                        case 6:
                            if (raceWinner == pickedRunner) {
                                canvas.world.items[48] += 10 * stake;
                            }
                            shopY = 0;
                            return;
                        case 7:
                            shopY = 1;
                            break;
                    }
                    return;
                }
                break;
            case 50:
                if (KeyState.wasPressed(4100)) {
                    switch (shopY) {
                        case 0:
                            if (cursor > 0) {
                                --cursor;
                                if (firstRow > cursor) {
                                    firstRow = cursor;
                                }
                            }
                            break;
                    }
                    return;
                } else if (KeyState.wasPressed(8448)) {
                    switch (shopY) {
                        case 0:
                            if (cursor + 1 < itemSlots.length) {
                                ++cursor;
                                if (firstRow + 4 < cursor) {
                                    firstRow = cursor - 4;
                                }
                            }
                            break;
                    }
                    return;
                } else if (!KeyState.wasPressed(327712) && KeyState.wasPressed(131072)) {
                    state = 6;
                    phase = 0;
                    shopY = 0;
                    enemyCount = 0;
                    cursor = 0;
                    firstRow = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }

    //清除数量已用完的格子
    public final void compactSlots()
    {
        for (int i = 0; i < cells.length; i++)
        {
            if (cells[i][0] == -1)
            {
                removeRow(cells, i);
            }
            else if (cells[i][0] >= 0 && cells[i][0] <= 1 && canvas.world.items[cells[i][0]] <= 0)
            {
                cells[i][0] = -1;
                removeRow(cells, i);
            }
            else if (cells[i][0] == 47 && canvas.world.items[cells[i][0]] <= 0)
            {
                cells[i][0] = -1;
                removeRow(cells, i);
            }
        }
        // Item slots use 0 or less for empty. A slot whose stock ran out is cleared and later
        // slots are shifted down one.
        for (int i = 0; i < itemSlots.length; i++)
        {
            if (itemSlots[i] > 0 && canvas.world.items[itemSlots[i]] <= 0)
            {
                itemSlots[i] = 0;
                int[] slots = itemSlots;
                for (int j = i; j < slots.length && j < slots.length - 1 && slots[j + 1] > 0; j++)
                {
                    if (slots[j] <= 0)
                    {
                        if (j < slots.length - 1)
                        {
                            slots[j] = slots[j + 1];
                            slots[j + 1] = 0;
                        }
                        else
                        {
                            slots[j] = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Mode 0 lists rows of types 2 to 6 in forgeBases and 7 to 15, except 9, in forgeMaterials,
     * then appends 100 as an end mark. forgeBases has room for 5, so at most 4 such rows fit. Mode
     * 1 collects types 16 to 31 and type 9. Mode 2 puts types 10 to 12 in both. baseCount and
     * materialCount hold the counts.
     */
    private void collectSlots(final int mode)
    {
        forgeBases = null;
        baseCount=0;
        forgeMaterials = null;
        materialCount = 0;
        switch(mode)
        {
            case 0:
			forgeBases = new int[5];
			forgeMaterials = new int[60];
			for(int i = 0; i < cells.length;i++)
			{
				if(cells[i][0] >= 2 && cells[i][0] < 7)
				{
					forgeBases[baseCount] = i;
					baseCount++;
				}else if(cells[i][0] >= 7 && cells[i][0] < 16)
				{
					if (cells[i][0] == 9)
					continue;
					forgeMaterials[materialCount] = i;
					materialCount++;
				}
			}
			forgeBases[baseCount] = 100;
			baseCount++;
			break;
            case 1:
            forgeBases = new int[60];
			forgeMaterials = new int[60];
			for(int i = 0; i < cells.length;i++)
			{
				if(cells[i][0] >= 16 && cells[i][0] < 32)
				{
					forgeBases[baseCount] = i;
					baseCount++;
				}else if(cells[i][0] == 9)
				{
					forgeMaterials[materialCount] = i;
					materialCount++;
				}
			}
			break;
            case 2:
            forgeBases = new int[60];
			forgeMaterials = new int[60];
			for(int i = 0; i < cells.length;i++)
			{
				if (cells[i][0] > 9 && cells[i][0] < 13)
				{
					forgeBases[baseCount] = i;
					baseCount++;
					forgeMaterials[materialCount] = i;
					materialCount++;
				}
			}
			break;
        }
    }

    private void resetCounters()
    {
        shopY = 0;
        phase = 0;
    }

    public final void drawLine(final int x1, final int y1, final int x2, final int y2, final int color)
    {
        canvas.graphics.setColor(color);
        canvas.graphics.drawLine(x1,y1,x2,y2);
    }

    public final void fillRect(final int x, final int y, final int w, final int h,final int color)
    {
        canvas.graphics.setColor(color);
        canvas.graphics.fillRect(x,y,w,h);
    }

    /**
     * Three nested fills, each inset one pixel per side. Layer i uses colour box[i + 4], or box[7]
     * for the selected layer.
     */
    public final void drawBox(final int[] box,final int offsetY,final int selected,final int unused)
    {
        for (int i = 0; i < 3; i++)
        {
            if (i == selected)
            {
                fillRect(box[0] + i, box[1] + i + offsetY, box[2] - i * 2,
                        box[3] - i * 2, box[7]);
            }
            else
            {
                fillRect(box[0] + i, box[1] + i + offsetY, box[2] - i * 2,
                        box[3] - i * 2, box[i + 4]);
            }
        }
    }

    public final void drawRect(final int x,final int y, final int w, final int h, final int color)
    {
        canvas.graphics.setColor(color);
        canvas.graphics.drawRect(x,y,w,h);
    }

    public final void drawText(final String text, final int x, final int y, final int color, final int anchor)
    {
        canvas.graphics.setColor(color);
        canvas.graphics.drawString(text,x,y,anchor);
    }

    /**
     * Closes the gap left by a row whose column 0 is -1 by walking it toward the end of the used
     * run, so filled rows stay contiguous and -1 marks the end. Example: types [A,-1,B,C,-1] from
     * start 1 become [A,B,C,-1,-1]. Only columns 0 to 4 are moved.
     */
    private static void removeRow(final int[][] rows, final int start)
    {
        for (int i = start; i < rows.length && i < rows.length - 1 &&
                rows[i + 1][0] != -1; i++)
        {
            if (rows[i][0] == -1)
            {
                if (i < rows.length - 1)
                {
                    rows[i][0] = rows[i + 1][0];
                    rows[i][1] = rows[i + 1][1];
                    rows[i][2] = rows[i + 1][2];
                    rows[i][3] = rows[i + 1][3];
                    rows[i][4] = rows[i + 1][4];
                    rows[i + 1][0] = -1;
                }
                else
                {
                    rows[i][0] = -1;
                }
            }
        }
    }

    //闪烁的标记图标
    public final void drawMarker(final int type, final int x, final int y)
    {
        switch(type)
        {
            case 19:
                if (blinkPhase < 3)
                {
                    canvas.drawImage(iconImages[19], x, y, 33, 0, 0);
                    canvas.drawImage(iconImages[21], x, y - 20, 33, -6, 0);
                    return;
                }
                canvas.drawImage(iconImages[20], x, y, 33, 0, 0);
                canvas.drawImage(iconImages[21], x, y - 17, 33, -6, 0);
                return;
            default:
                if (blinkPhase < 3)
                {
                    canvas.drawImage(iconImages[type + 21], x, y, 33, 0, 0);
                    canvas.drawImage(iconImages[29], x, y - 32, 33, -10, 0);
                    return;
                }
                canvas.drawImage(iconImages[28], x, y, 33, 0, 0);
                canvas.drawImage(iconImages[29], x, y - 29, 33, -10, 0);
                return;
        }
    }

    //白字红边
    public final void drawLabel(final String text, final int x, final int y, final int anchor)
    {
        drawText(text, x - 1, y + 1, 16725044, anchor);
        drawText(text, x - 1, y - 1, 16725044, anchor);
        drawText(text, x + 1, y + 1, 16725044, anchor);
        drawText(text, x + 1, y - 1, 16725044, anchor);
        drawText(text, x, y, 16777215, anchor);
    }

    private void drawRightSoftKey(final int unused1, final int y, final int unused2)
    {
        drawLabel(buttonLabels[1], 230, y, 40);
    }

    /**
     * Type 0 draws only the left button, 1 only the right, and any other value both.
     */
    public final void drawSoftKeys(final int type)
    {
        switch(type){
		case 0:
		canvas.drawImage(iconImages[30],5,315,36,0,0);
		break;
		case 1:
		canvas.drawImage(iconImages[31],235,315,40,0,0);
		break;
		default:
        canvas.drawImage(iconImages[30],5,315,36,0,0);
		canvas.drawImage(iconImages[31],235,315,40,0,0);
        }
    }

    /**
     * Row -1 draws the panel with no highlight. Otherwise the highlight source starts at row * 18.
     */
    private void drawBackground(final int row)
    {
        canvas.drawImage(frameImages[8],0,0,0,0,0);
			canvas.drawImage(frameImages[27],3,8,0,0,0);
			if(row == -1)return;
				canvas.drawRegion(labelImages[25],0,row * 18,37,18,120,14,0,0,-18,0);
    }

    /**
     * stat[0] and stat[2] index bonusLabels. The second pair is left out when stat[3] is 0.
     */
    private void buildDescription(final int[] stat,final int unused)
    {
        bonusText = null;
		if (stat[3] == 0)
		{	bonusText  = new StringBuffer().
            	append(bonusLabels[stat[0]]).append(stat[1]).toString();
            return;
               }
       bonusText = new StringBuffer().
            append(bonusLabels[stat[0]]).append(stat[1]).append(" ").append(bonusLabels[stat[2]]).append(stat[3]).toString();
    }

    /**
     * Ceiling division, e.g. 25 chars at 10 per line gives 3 lines. width must be at least
     * charUnit.
     */
    private int countLines(final String text,final int width)
    {
        final int charsPerLine = width / charUnit;
        int lines;
        if (text.length() % charsPerLine == 0)
        {
            lines = text.length() / charsPerLine;
        }
        else
        {
            lines = text.length() / charsPerLine + 1;
        }
        return lines;
    }

    /**
     * Draws lineCount lines from the start of text, stopping after limit characters so text can be
     * revealed gradually. Example: 10 per line and limit 15 draws one full line, then 5 chars,
     * then nothing more. Lines are fontHeight + 1 apart.
     */
    public final void drawWrappedText(final Graphics graphics, final String text,final int x,final int y,final int width,final int startLine,final int lineCount, final int color,final int firstLen,final int limit)
    {
        graphics.setColor(color);
        final int charsPerLine = width / charUnit;
        for (int line = 0; line < lineCount; line++)
        {
            if (charsPerLine * line + charsPerLine > text.length())
            {
                if (text.length() - charsPerLine * line <= 0)
                {
                    return;
                }
                if (limit < text.length())
                {
                    if (charsPerLine * line < limit)
                    {
                        graphics.drawSubstring(text, charsPerLine * line,
                                limit - charsPerLine * line,
                                x, y + (fontHeight + 1) * line, 0);
                    }
                }
                else
                {
                    graphics.drawSubstring(text, charsPerLine * line,
                            text.length() - charsPerLine * line,
                            x, y + (fontHeight + 1) * line, 0);
                }
            }
            else
            {
                if (limit < text.length())
                {
                    if (charsPerLine > limit - charsPerLine * line)
                    {
                        if (limit - charsPerLine * line <= 0)
                        {
                            continue;
                        }
                        graphics.drawSubstring(text, charsPerLine * line,
                                limit - charsPerLine * line,
                                x, y + (fontHeight + 1) * line, 0);
                        continue;
                    }
                }
                graphics.drawSubstring(text, charsPerLine * line,
                        charsPerLine, x,
                        y + (fontHeight + 1) * line, 0);
            }
        }
    }

    /**
     * Starts at line startLine of the text for scrolling, while y stays the position of the first
     * drawn line.
     */
    private void drawWrappedText(final Graphics graphics, final String text,final int x,final int y,final int width,final int startLine,final int lineCount, final int color,final int anchor)
    {
        graphics.setColor(color);
        final int charsPerLine = width / charUnit;
        for (int line = 0; line < lineCount; line++)
        {
            if (charsPerLine * (line + startLine) + charsPerLine > text.length())
            {
                if (text.length() - charsPerLine * (line + startLine) <= 0)
                {
                    return;
                }
                graphics.
                        drawSubstring(text, charsPerLine * (line + startLine),
                        text.length() - charsPerLine * (line + startLine),
                        x, y + (fontHeight + 1) * line, anchor);
            }
            else
            {
                graphics.
                        drawSubstring(text, charsPerLine * (line + startLine),
                        charsPerLine, x, y + (fontHeight + 1) * line, anchor);
            }
        }
    }

    /**
     * Draws value with a horizontal strip of digit glyphs, each cellW wide, by clipping to one
     * cell and shifting the strip left. Example: 352 gives digitTotal 3, and its first digit is
     * 352 % 1000 / 100 = 3, drawn 3 * cellW to the left. At most 7 digits are counted.
     */
    private void drawNumber(final Graphics graphics, final int value,final int x,final int y,final int cellW,final int cellH,final Image digits){
    		digitTotal = 1;
	    	powerOfTen = 1;
	    	for(int i = 0; i < 6; i ++)
	    	{
	    		powerOfTen=powerOfTen * 10;
	    		if(value < powerOfTen)break;
	    			digitTotal = digitTotal +1;
    		}
    		for (int pos=0;pos< digitTotal;pos++)
				{
					int digitsLeft = digitTotal - pos;
						int lowerDigits = digitTotal - pos - 1;
							int rest= value % power(10,digitsLeft);
						graphics.setClip(x + (cellW +1)*pos,y,cellW,cellH);
					if(digitTotal - 1 != 0)
						graphics.drawImage(digits, 0-cellW*(rest/power(10,lowerDigits)) + x + (cellW + 1) * pos,y,0);
					else
						graphics.drawImage(digits, 0-cellW*rest + x + cellW * pos,y,0);
				}
				// Puts the clip back to the full 240x320 screen so later drawing is not cut to the
				// last digit cell.
				graphics.setClip(0,0,240,320);
    }

    public final void update()
    {
	 	// A failed refresh is printed and swallowed, so the caller cannot see it.
	 	try
 		{
            canvas.saveProgress();
		}
        catch (final Exception e)
        {
			e.printStackTrace();
            return;
        }
    }

    private static int power(final int base,final int exponent)
    {
        if (exponent == 0)
        {
            return 1;
        }
        int result = 1;
        if (exponent >= 1)
        {
            for (int i = 0; i < exponent; i++)
            {
                result *= base;
            }
        }
        return result;
    }

    /**
     * menuNext 1 to 23 sends the menu back to 0, and any other value to 24. Model data and cells
     * are cleared before resources load again.
     */
    public final void reset()
    {
        animTimer = 0;
        state = -1;
        initTables();

        if (canvas.nextLevel >= 1 && canvas.nextLevel <= 23)
        {
            canvas.level = 0;
            canvas.nextLevel = 0;
        }
        else
        {
            canvas.level = 24;
            canvas.nextLevel = 24;
        }

        canvas.world.characters = null;
        cells = null;
        loadFmResources();
    }

    /**
     * Types 48 and up are ignored. Types 32 to 46 go to the first free item slot unless already
     * present.
     */
    public final void addSlot(final int type,final boolean rollAffixes)
    {
        if (type >= 48)
        {
            return;
        }
        if (type >= 32 && type != 47)
        {
            for (int j = 0; j < itemSlots.length && itemSlots[j] != type; j++)
            {
                if (itemSlots[j] <= 0)
                {
                    itemSlots[j] = type;
                    break;
                }
            }
        }
        else
        {
            // Types 0, 1 and 47 stop at an existing row so they are never listed twice. Every
            // other type takes the first empty row. When no row is free, nothing is added.
            for (int j = 0; j < cells.length &&
                    (type > 1 && type != 47 ||
                    cells[j][0] != type); j++)
            {
                if (cells[j][0] == -1)
                {
                    cells[j][0] = type;
                    if (type > 7 && type < 32)
                    {
                        // With rollAffixes set, columns 2 and 4 are rolled from affixRanges ranges.
                        // Otherwise they come fixed from defaultSkills.
                        if (rollAffixes)
                        {
                            cells[j][1] = affixRanges[type - 8][0];
                            cells[j][2] = randomRange(affixRanges[type - 8][1],
                                    affixRanges[type - 8][2]);
                            cells[j][3] = affixRanges[type - 8][3];
                            if (affixRanges[type - 8][5] > 0)
                            {
                                cells[j][4] = randomRange(
                                        affixRanges[type - 8][4],
                                        affixRanges[type - 8][5]);
                            }
                            else
                            {
                                cells[j][4] = 0;
                            }
                        }
                        else
                        {
                            cells[j][1] = defaultSkills[type - 8][0];
                            cells[j][2] = defaultSkills[type - 8][1];
                            cells[j][3] = defaultSkills[type - 8][2];
                            cells[j][4] = defaultSkills[type - 8][3];
                        }
                    }
                    break;
                }
            }
        }
        if (type >= 16 && type < 32)
        {
            // When no combo row is filled yet, adding type 16 to 31 switches canvas.state to 3 and
            // state to 14 and restarts the action counters.
            if (equipRows[1][0] == -1 && equipRows[2][0] == -1 &&
                    equipRows[3][0] == -1)
            {
                canvas.state = 3;
                state = 14;
                attackCount = 0;
                promptFrame = 0;
                effectTimer = 0;
                cameraY2 = 8;
            }
        }
    }
    //如果数据有冲突的话，插入选项

    public final void insertSlot(final int type,final boolean flag)
    {
        if (type < 32 || type == 47)
        {
            int j;
            int k;
            for (j = 0; j < cells.length &&
                    (type > 1 && type != 47 ||
                    cells[j][0] != type); j++)
            {
                if (cells[j][0] == -1)
                {
                    cells[j][0] = type;
                    if (type > 7 && type < 32)
                    {
                        cells[j][1] = defaultSkills[type - 8][0];
                        cells[j][2] = defaultSkills[type - 8][1];
                        cells[j][3] = defaultSkills[type - 8][2];
                        cells[j][4] = defaultSkills[type - 8][3];
                    }
                    return;
                }
                if (j >= cells.length - 1 && cells[j][0] != -1)
                {
                    for (k = j; k > 10; k--)
                    {
                        if (cells[k][0] != 21 && cells[k][0] != 26 &&
                                cells[k][0] != 31)
                        {
                            cells[k][0] = type;
                            if (type > 7 && type < 32)
                            {
                                cells[k][1] = defaultSkills[type - 8][0];
                                cells[k][2] = defaultSkills[type - 8][1];
                                cells[k][3] = defaultSkills[type - 8][2];
                                cells[k][4] = defaultSkills[type - 8][3];
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a value from min up to max - 1. max must be greater than min or the modulo divides
     * by zero.
     */
    public final int randomRange(final int min,final int max)
    {
        int remainder= Math.abs(random.nextInt()) % (max - min);
        return remainder + min;
    }

    /**
     * No bound is checked, so a negative amount can take the count below zero.
     */
    public final void addItemCount(final int index, final int amount)
    {
        canvas.world.items[index] = canvas.world.items[index] + amount;
    }
       //填充格子的数量

    public final void countFilled()
    {
        // Counts rows up to the first -1. This relies on removeRow keeping filled rows contiguous.
        usedCells = 0;
        for(int i = 0;i<cells.length;i++){
    		if (cells[i][0] != -1)
			{
				usedCells = usedCells+1;
			}else{
				break;
			}
    	}
    }

    /**
     * Sums, over combo rows 1 to 3, each pair whose stat index is 0 or 1 into tally. Row 0 is
     * never counted.
     */
    public final void recalcStats()
    {
        for (int i = 0; i < canvas.world.tally.length; i++)
        {
            canvas.world.tally[i] = 0;
        }
        for (int i = 1; i < equipRows.length; i++)
        {
            if (equipRows[i][0] > 0)
            {
                for (int j = 1; j < equipRows[i].length; j += 2)
                {
                    if (equipRows[i][j] < 2 && equipRows[i][j] >= 0)
                    {
                        canvas.world.tally[equipRows[i][j]] += equipRows[i][j + 1];
                    }
                }
            }
        }
        // Set bonus applies only when the three row types step up by exactly setStep, e.g. 17,
        // 22, 27 with setStep 5. It adds a fifth by integer division, so a tally of 23 becomes
        // 27.
        if (equipRows[1][0] > 0 && equipRows[2][0] > 0 && equipRows[3][0] > 0 &&
                equipRows[1][0] + setStep == equipRows[2][0] &&
                equipRows[2][0] + setStep == equipRows[3][0])
        {
            for (int i = 0; i < canvas.world.tally.length; i++)
            {
                if (canvas.world.tally[i] > 0)
                {
                    canvas.world.tally[i] = canvas.world.tally[i] +
                            (canvas.world.tally[i] == 0 ? 0 : canvas.world.tally[i] / 5);
                }
            }
        }
    }

    /**
     * Previews equipping cells[index]. For types 16 to 31, deltas[0] gets the tally with that row
     * swapped in, and deltas[1] gets the current tally minus that preview.
     */
    private void computeDiffs(final int index)
    {
        for (int i = 0; i < deltas[0].length; i++)
        {
            deltas[0][i] = 0;
            deltas[1][i] = 0;
            setBonus = false;
        }
        // Types 2 to 6 compare timers[1] and timers[2] of two characters entries at offset 38. This
        // gives deltas[1] only and leaves deltas[0] at zero.
        if (cells[index][0] >= 2 && cells[index][0] < 7)
        {
            if (cells[index][0] != equipRows[0][0])
            {
                deltas[1][0] = canvas.world.characters[38 + equipRows[0][0]][0].timers[1] -
                canvas.world.characters[38 + cells[index][0]][0].timers[1];
                deltas[1][1] = canvas.world.characters[38 + equipRows[0][0]][0].timers[2] -
                canvas.world.characters[38 + cells[index][0]][0].timers[2];
            }
        }
        else
        {
            if (cells[index][0] >= 16 && cells[index][0] < 32)
            {
                // Types 27 and up go to combo row 3, 22 to 26 to row 2, and 16 to 21 to row 1. The
                // bonus test mirrors recalcStats with the candidate in its own row.
                if (cells[index][0] >= 27)
                {
                    previewRow = 3;
                    if (equipRows[1][0] > 0 && equipRows[2][0] > 0 &&
                            equipRows[1][0] + setStep == equipRows[2][0] &&
                            equipRows[2][0] + setStep == cells[index][0])
                    {
                        setBonus = true;
                    }
                }
                else
                {
                    if (cells[index][0] >= 22)
                    {
                        previewRow = 2;
                        if (equipRows[1][0] > 0 && equipRows[3][0] > 0 &&
                                equipRows[1][0] + setStep ==
                                cells[index][0] &&
                                cells[index][0] + setStep ==
                                equipRows[3][0])
                        {
                            setBonus = true;
                        }
                    }
                    else
                    {
                        previewRow = 1;
                        if (equipRows[2][0] > 0 && equipRows[3][0] > 0 &&
                                cells[index][0] + setStep ==
                                equipRows[2][0] &&
                                equipRows[2][0] + setStep ==
                                equipRows[3][0])
                        {
                            setBonus = true;
                        }
                    }
                }
                for (int i = 1; i < equipRows.length; i++)
                {
                    if (i == previewRow)
                    {
                        for (int j = 1; j < cells[index].length; j += 2)
                        {
                            if (cells[index][j] < 2 && cells[index][j] >= 0)
                            {
                                deltas[0][cells[index][j]] += cells[index][j + 1];
                            }
                        }
                    }
                    else
                    {
                        if (equipRows[i][0] > 0)
                        {
                            for (int j = 1; j < equipRows[i].length; j += 2)
                            {
                                if (equipRows[i][j] < 2 && equipRows[i][j] >= 0)
                                {
                                    deltas[0][equipRows[i][j]] += equipRows[i][j + 1];
                                }
                            }
                        }
                    }
                }
                if (setBonus)
                {
                    deltas[0][0] = deltas[0][0] + (deltas[0][0] == 0 ? 0 : deltas[0][0] / 5);
                    deltas[0][1] = deltas[0][1] + (deltas[0][1] == 0 ? 0 : deltas[0][1] / 5);
                }
                for (int i = 0; i < deltas[0].length; i++)
                {
                    deltas[1][i] = canvas.world.tally[i] - deltas[0][i];
                }
            }
        }
    }

    /**
     * The timed steps of the screens, once per frame in GameView states 3 and 4, after the input.
     */
    public final void lateUpdate(World world) {
        switch (state) {
            case -2:
                // The second logo follows the first after 12 frames; loading starts after 24.
                if (++splashTimer > 24) {
                    state = -1;
                    animTimer = 0;
                }
                break;
            case -1:
                // The UI images load half way; the texts load last, and only the first loading
                // goes on to the sound prompt. A loading after reset() returns to the title.
                animTimer += 10;
                if (animTimer == 50 && frameImages == null) {
                    frameImages = loadImages("/UIframe/", 28);
                    iconImages = loadImages("/UIicon/", 32);
                    labelImages = loadImages("/UIlabel/", 53);
                    skillImages = loadImages("/UIskill/", 20);
                    digitImages = loadImages("/uinum/", 7);
                }
                if (animTimer >= 100) {
                    if (itemNames == null) {
                        itemNames = ResourceReader.readLines("/read/propname.txt");
                        itemDescriptions = ResourceReader.readLines("/read/propdesc.txt");
                        state = 27;
                    } else {
                        initTables();
                        state = 5;
                        shopY = 0;
                    }
                }
                break;
            case 5:
                advanceSequence();
                break;
            case 12:
                advanceSequence();
                frameCount++;
                // Group 1 waits for key 0; after it, group 2 plays once and the title opens.
                if (introStage == 0 && seqGroup == 1) {
                    introStage = 1;
                } else if (introStage == 2 && ++animTimer > 1 && seqStep == 0 && seqTicks == 0) {
                    initTables();
                    state = 5;
                    shopY = 0;
                }
                break;
            case 13:
                if (canvas.startingNewGame && storyTimer < storyDelay) {
                    // A new game tells the prologue first: its scroll, the wait for key 5, then the
                    // captions 3, 5 and 7 and the chapter title, each for a while or until skipped.
                    if (storyTexts == null) {
                        storyTexts = ResourceReader.readLines("/read/prologuestr.txt");
                    }
                    storyTimer++;
                    if (shopY == 0 && storyTimer > 400) {
                        shopY = 1;
                    } else if ((shopY == 2 || shopY == 8) && storyTimer > 30 || shopY > 2 && shopY < 8 && storyTimer > 100) {
                        shopY = shopY == 2 ? 3 : shopY + 2;
                        storyTimer = shopY > 8 ? storyDelay : 0;
                    }
                    break;
                }
                loadLevel(world);
                break;
            case 25:
                canvas.state = 2;
                state = 0;
                break;
            case 3:
                // The dialog's last page sets confirmPending: the row's kind decides what follows.
                // A dialog over a cutscene closes and leaves the scene running; kind 1 starts the
                // scene named by the row's cutscene flag once its delay has passed.
                if (confirmPending) {
                    if (canvas.state == 4) {
                        state = 0;
                    } else if (canvas.progress.kind == 3) {
                        state = 14;
                        promptFrame = 0;
                        effectTimer = 0;
                    } else if (canvas.progress.kind == 2 ? --effectTimer <= 0 : ++effectTimer >= effectType) {
                        canvas.state = 2;
                        state = 0;
                        int scene = canvas.progress.stageTable[canvas.progress.index][6];
                        if (canvas.progress.kind == 1 && scene >= 0) {
                            canvas.cutscene.scene = scene;
                            canvas.cutscene.sceneFlags[scene] = 1;
                            canvas.cutscene.step = 0;
                            canvas.cutscene.stepTick = 0;
                            canvas.state = 4;
                        }
                    }
                }
                break;
            case 14:
                lateTutorial();
                break;
            case 1:
                // The "set" notice of a hotkey closes by itself.
                if (shopY == 2 && ++phase > 10) {
                    shopY = 0;
                    phase = 0;
                }
            case 8:
            case 10:
            case 11:
            case 6:
            case 19:
            case 50:
                blinkPhase = (byte) ((blinkPhase + 1) % 5);
                break;
            case 2:
                lateBag();
                blinkPhase = (byte) ((blinkPhase + 1) % 5);
                break;
            case 7:
                lateShop();
                blinkPhase = (byte) ((blinkPhase + 1) % 5);
                break;
            case 18:
                slotBlink = (byte) ((slotBlink + 1) % 5);
                blinkPhase = (byte) ((blinkPhase + 1) % 5);
                break;
            case 22:
                lateGuardian();
                blinkPhase = (byte) ((blinkPhase + 1) % 5);
                break;
            case 30:
                lateRace(world);
                blinkPhase = (byte) ((blinkPhase + 1) % 5);
                break;
            case 26:
                // The revive asks while a cross is left; without one, or when refused, the game
                // returns to the title.
                if (bossPhase == 0) {
                    bossPhase = hitCount > 0 ? 2 : 4;
                } else if (bossPhase == 4) {
                    bossPhase = 0;
                    reset();
                }
                break;
            case 4:
                lateSending();
                break;
            default:
                break;
        }
    }

    /**
     * Purchase sub-state 3: "sending" stands for 20 frames, then the pay state set by the
     * callback picks the result: 3 (paid) the thanks for the licence (10) or the bought notice
     * (2), 2 (not paid) the resend prompt (4). While it stays 1 the screen waits.
     */
    private void lateSending() {
        if (shopY == 3 && ++phase > 20) {
            if (bossTimer == 3) {
                shopY = enemyCount == 0 ? 10 : 2;
            } else if (bossTimer == 2) {
                shopY = 4;
            }
        }
    }

    private Image[] loadImages(String folder, int count) {
        Image[] images = new Image[count];
        for (int i = 0; i < count; i++) {
            try {
                images[i] = Image.createImage(folder + i + ".png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return images;
    }

    /**
     * Mode 13 after the story: one loading step a frame while canvas.tick runs to 25 (100%), then
     * the opening letterbox. A continued game takes its level from the save.
     */
    private void loadLevel(World world) {
        switch (canvas.tick) {
            case 0:
                initTables();
                // continuing 1 marks a Continue from the title: the level comes from the save.
                if (continuing == 1) {
                    canvas.level = canvas.nextLevel = canvas.saveData[529];
                } else if (canvas.startingNewGame) {
                    world.characters = null;
                    canvas.progress.stageState = new int[canvas.progress.stageState.length];
                    canvas.cutscene.sceneFlags = new int[canvas.cutscene.sceneFlags.length];
                }
                savedLevel = canvas.level;
                loadingTipIndex = random.nextInt(loadingTips.length);
                break;
            case 2:
                canvas.camera.clearAll();
                canvas.camera.loadStage(canvas.level);
                canvas.camera.selectMap(canvas.level);
                break;
            case 4:
                canvas.enemyManager.loadImages();
                canvas.enemyManager.loadResources();
                canvas.enemyManager.initSprites(canvas.camera.portals);
                canvas.enemyManager.loadNpcs(canvas.camera.warps);
                break;
            case 6:
                world.loadMap(canvas.camera.entities[canvas.camera.curMapIndex], canvas.level >= 19 && canvas.level <= 23
                        ? world.spawnOffsets[canvas.level - 13] : world.spawnOffsets[canvas.camera.stageType[canvas.level]], true);
                if (continuing == 1) {
                    canvas.applySavedData();
                }
                continuing = 0;
                canvas.startingNewGame = false;
                break;
            case 25:
                canvas.tick = 0;
                storyTimer = 0;
                shopY = 0;
                canvas.camera.visited[canvas.level][0] = 1;
                canvas.state = 5;
                canvas.fadingIn = true;
                canvas.fadeOffset = 0;
                return;
            default:
                break;
        }
        canvas.tick++;
    }

    /**
     * Mode 14, the tutorial prompts: promptFrame counts the prompt's frames. Prompts 1, 9 and 11
     * stop counting where their input waits for its key, and end by themselves; the others close
     * on confirm once shown.
     */
    private void lateTutorial() {
        effectTimer++;
        boolean acted = cameraY2 == 1 || cameraY2 == 9 || cameraY2 == 11;
        if (!(cameraY2 == 1 ? promptFrame == 10 || promptFrame == 20 : acted && promptFrame == 0)) {
            promptFrame++;
        }
        if (acted ? promptFrame > 40 : promptFrame > 30 && KeyState.wasPressed(327712)) {
            canvas.state = 2;
            state = 0;
        }
    }

    /**
     * Mode 2, the bag: the worn equipment's sums (recalcStats) follow every change, and the stat
     * rows compare the cell under the cursor with what is worn (computeDiffs); on the equipment
     * slots they show no change. The "set" notice of an item hotkey (shopY 11) closes by itself.
     */
    private void lateBag() {
        if (shopY == 11 && ++phase > 10) {
            shopY = 1;
            phase = 0;
        }
        recalcStats();
        if (shopY == 0) {
            deltas[1][0] = 0;
            deltas[1][1] = 0;
        } else {
            computeDiffs(cursor);
        }
    }

    /**
     * Mode 7, the shop: bonus is what the cart costs, and cellsNeeded the bag cells it will take on
     * paying (one a unit, and one for a stacking id 0, 1 or 47 not held yet), as the input's gold
     * and room checks read them.
     */
    private void lateShop() {
        bonus = 0;
        cellsNeeded = 0;
        for (int i = 0; i < itemIds.length; i++) {
            bonus += counters[i] * costTable[i];
            if (itemIds[i] <= 1 || itemIds[i] == 47) {
                if (counters[i] > 0 && canvas.world.items[itemIds[i]] < 1) {
                    cellsNeeded++;
                }
            } else {
                cellsNeeded += counters[i];
            }
        }
    }

    /**
     * Mode 22, the guardian: its first choice, once confirmed, saves the progress while "please
     * wait" shows (shopY 2), then reports it done (shopY 3).
     */
    private void lateGuardian() {
        if (shopY == 2) {
            canvas.world.save();
            shopY = 3;
        }
    }

    /**
     * Mode 30, the race, with the runners of group 49 that GameView steps: they stand on the start
     * line until the countdown of shopY 3 runs out, then run (shopY 4) with the track following
     * the leader. The first whose front crosses the slanted finish line (trackLines[6..7]) at its
     * lane wins (raceWinner); 20 frames later (shopY 5) the result shows (shopY 6).
     */
    private void lateRace(World world) {
        if (shopY == 1) {
            // The stake confirm reads: the digits as they stand, once a raise the gold did not
            // cover has been undone.
            stake = digitValues[0] * 100 + digitValues[1] * 10 + digitValues[2];
        }
        if (world.raceUnits == null) {
            return;
        }
        Character[] runners = world.raceUnits;
        switch (shopY) {
            case 3:
                if (--countdown <= 0) {
                    shopY = 4;
                    for (int i = 0; i < runners.length; i++) {
                        runners[i].state[1] = 1;
                        runners[i].state[18] = 0;
                        runners[i].state[19] = 0;
                    }
                }
                break;
            case 4:
            case 5:
                int lead = 0;
                int best = -1;
                int bestPast = -1;
                for (int i = 0; i < runners.length; i++) {
                    if (runners[i].state[11] > runners[lead].state[11]) {
                        lead = i;
                    }
                    int past = pastFinish(runners[i]);
                    if (past > bestPast) {
                        best = i;
                        bestPast = past;
                    }
                }
                // The leader's front stays at x 120 until the finish line comes into view.
                raceScroll = runners[lead].state[11] + runners[lead].state[3] - 120;
                if (raceScroll < 0) {
                    raceScroll = 0;
                } else if (raceScroll > trackLines[6] - 200) {
                    raceScroll = trackLines[6] - 200;
                }
                if (shopY == 4 && best >= 0) {
                    raceWinner = best;
                    countdown = 20;
                    shopY = 5;
                } else if (shopY == 5 && --countdown <= 0) {
                    shopY = 6;
                }
                break;
            default:
                for (int i = 0; i < runners.length; i++) {
                    runners[i].state[1] = 0;
                }
                break;
        }
    }

    /**
     * How far the runner's front is past the finish line where it crosses the runner's lane (the
     * line runs from x trackLines[6] at y trackLines[0] to x trackLines[7] at y trackLines[1]).
     */
    private int pastFinish(Character runner) {
        return runner.state[11] + runner.state[3] - (trackLines[6] + (trackLines[7] - trackLines[6])
                * (runner.state[12] - trackLines[0]) / (trackLines[1] - trackLines[0]));
    }

    /** Draws the screen that belongs to the current state. */
    public final void paint(Graphics graphics) {
        // Nothing follows this switch, so return, plain break and break screen all end painting in
        // the same way. Code added after the switch would run only for the states that break
        // instead of returning.
        screen: switch (state) {
            case -2: // startup splash (logo)
                fillRect(0, 0, 240, 320, 0xFFFFFF);
                // The splash switches to the second image once splashTimer passes 12.
                if (splashTimer > 12) {
                    canvas.drawImage(backgroundImages[1], 120, 160, 3, 0, 0);
                } else {
                    canvas.drawImage(backgroundImages[0], 120, 160, 3, 0, 0);
                }
                // The full-screen clip is set again here because this state returns before
                // reaching any other clip reset.
                graphics.setClip(0, 0, 240, 320);
                return;
            case -1: // startup loading bar
                drawLoadingBar(animTimer, 0);
                drawText(new StringBuffer().append("\u8bfb\u53d6\uff1a").append(animTimer).append("%").toString(), 120,
                        loadingBarBox[1] - 8, textColors[6], 33);
                return;
            case 0:
                fillRect(hpBar[0], hpBar[1], hpBar[2], 20, barColors[3]);
                // Each bar width is current times width over max, with the multiply first so
                // integer division keeps the fraction. For example, 30 of 120 on an 80 px bar
                // fills 20 px. A zero current value skips the bar, so the max only matters when
                // the current value is positive.
                if (canvas.world.characters[0][0].state[5] > 0) {
                    fillRect(hpBar[0], hpBar[1], canvas.world.characters[0][0].state[5] * hpBar[2] / canvas.world.characters[0][0].state[6],
                            hpBar[3], barColors[0]);
                }
                if (canvas.world.characters[0][0].state[7] > 0) {
                    fillRect(mpBar[0], mpBar[1], canvas.world.characters[0][0].state[7] * mpBar[2] / canvas.world.characters[0][0].state[8],
                            mpBar[3], barColors[1]);
                }
                if (canvas.world.exp > 0) {
                    fillRect(expBar[0], expBar[1], canvas.world.exp * expBar[2] / canvas.world.nextExp, expBar[3],
                            barColors[2]);
                }
                canvas.drawImage(frameImages[0], 0, 0, 0, 0, 0);
                canvas.drawImage(frameImages[1], 240, 0, 24, 0, 0);
                drawNumber(graphics, canvas.world.items[48], 186, 8, digitSizes[1][0], digitSizes[1][1], digitImages[1]);
                fillRect(portraitFrame[0], portraitFrame[1], portraitFrame[2], portraitFrame[3], barColors[3]);
                canvas.drawImage(canvas.enemyManager.propImages[canvas.world.hero + 2], portraitFrame[0], portraitFrame[1], 0, 0, 0);
                canvas.drawImage(frameImages[2], 0, 320, 36, 0, 0);
                canvas.drawImage(frameImages[2], 240, 320, 40, 0, 0);
                canvas.drawImage(labelImages[0], 9, 313, 36, 0, 0);
                canvas.drawImage(labelImages[1], 231, 313, 40, 0, 0);
                for (int i = 0; i < 4; i++) {
                    canvas.drawImage(frameImages[3], hotkeyX[i], 320, 36, 0, 0);
                    // Hotkey values 0..9 are skill numbers. Values of 10 and up are an item id
                    // plus 10, drawn only while that item's count is above zero, so 57 shows item
                    // 47. A negative value leaves the slot empty.
                    if (canvas.world.hotkeys[canvas.world.hero][i] >= 0 && canvas.world.hotkeys[canvas.world.hero][i] < 10) {
                        // The shift binds looser than the minus, so this is (heroIndex - 1) << 2:
                        // four skill images per hero, with heroIndex counting from 1. For example,
                        // heroIndex 2 with hotkey 1 picks skillImages[5].
                        canvas.drawImage(skillImages[canvas.world.hotkeys[canvas.world.hero][i] + (canvas.world.hero - 1 << 2)],
                                hotkeyX[i], 320, 36, 4, -4);
                    } else if (canvas.world.hotkeys[canvas.world.hero][i] >= 10
                            && canvas.world.items[canvas.world.hotkeys[canvas.world.hero][i] - 10] > 0) {
                        canvas.drawImage(canvas.enemyManager.propImages[canvas.world.hotkeys[canvas.world.hero][i] - 10], hotkeyX[i], 320,
                                36, 4, -4);
                    }
                    // Slot numbers 1 and 2 sit at the frame's left edge (x - 1); numbers 0 and 3
                    // sit 20 px to the right.
                    if (i > 0 && i < 3) {
                        drawNumber(graphics, i, hotkeyX[i] - 1, 291, digitSizes[0][0], digitSizes[0][1], digitImages[0]);
                    } else {
                        drawNumber(graphics, i, hotkeyX[i] + 20, 291, digitSizes[0][0], digitSizes[0][1], digitImages[0]);
                    }
                }
                // stats[9] of units[0][0] is shown in the HUD only once quest stage 9 reaches 3.
                if (canvas.progress.stageState[9] >= 3) {
                    drawNumber(graphics, canvas.world.characters[0][0].state[9], hpBar[0] - 9, mpBar[1] + 23, digitSizes[2][0],
                            digitSizes[2][1], digitImages[2]);
                }
                if (canvas.world.bubbleTimer > 0
                        && (canvas.world.bubbleType <= 1 || canvas.world.bubbleType == 3 || canvas.world.bubbleType == 4)) {
                    // The bubble sits 12 px right of and 60 px above the unit's
                    // stats[11]/stats[12] position, less the camera offset. Only bubble types 0,
                    // 1, 3 and 4 are drawn here.
                    drawLabel(bubbleTexts[canvas.world.bubbleType], canvas.world.characters[0][0].state[11] + 12 - canvas.viewport.cameraX,
                            canvas.world.characters[0][0].state[12] - 60 - canvas.viewport.cameraY, 33);
                    // Type 1 adds bubbleTexts[4] 25 px higher, then returns.
                    if (canvas.world.bubbleType == 1) {
                        drawLabel(bubbleTexts[4], canvas.world.characters[0][0].state[11] + 12 - canvas.viewport.cameraX,
                                canvas.world.characters[0][0].state[12] - 85 - canvas.viewport.cameraY, 33);
                        return;
                    }
                }
                break;
            case 1:
                drawBackground(3);
                drawBox(layout.heroPanel, 0, 5, 7);
                canvas.drawImage(frameImages[4], layout.heroCorners[0], layout.heroCorners[1], 0, 0, 0);
                canvas.drawRegion(frameImages[4], 0, 0, 21, 27, layout.heroCorners[2], layout.heroCorners[3], 0, 2, 0, 0);
                canvas.drawImage(labelImages[26 + heroIndex], 120, layout.heroPanel[1], 17, 0, 5);
                canvas.drawImage(iconImages[0], layout.pageArrows[0], layout.pageArrows[2], 0, 0, 0);
                canvas.drawImage(iconImages[1], layout.pageArrows[1], layout.pageArrows[2], 0, 0, 0);
                for (int i = 0; i < layout.heroStatList[0]; i++) {
                    if (i == 0) {
                        canvas.drawImage(labelImages[13], layout.heroStatList[2], layout.heroStatList[3], 0, 0,
                                layout.heroStatList[1] * i);
                        // heroIndex counts from 0 where hero counts from 1. So units[41 +
                        // heroIndex] and units[40 + hero] are the same unit whenever heroIndex
                        // + 1 == hero.
                        drawNumber(graphics, canvas.world.characters[41 + heroIndex][0].state[9], layout.heroStatList[4],
                                layout.heroStatList[3] + 2, digitSizes[2][0], digitSizes[2][1], digitImages[2]);
                    } else {
                        canvas.drawImage(labelImages[i + 29], layout.heroStatList[2], layout.heroStatList[3], 0, 0,
                                layout.heroStatList[1] * i);
                        // Rows 1 to 3 read bonuses 1, 3 and 4 in turn; bonuses[2] is not listed on
                        // this page.
                        drawNumber(graphics, canvas.world.characters[41 + heroIndex][0].timers[i == 1 ? 1 : i + 1],
                                layout.heroStatList[4], layout.heroStatList[3] + layout.heroStatList[1] * i + 2,
                                digitSizes[2][0], digitSizes[2][1], digitImages[2]);
                    }
                }
                for (int i = 0; i < layout.skillList[0]; i++) {
                    canvas.drawImage(frameImages[11], layout.skillList[2], layout.skillList[3], 0, 0, layout.skillList[1] * i);
                    canvas.drawImage(skillImages[i + (heroIndex << 2)], layout.skillList[2], layout.skillList[3], 0, 1,
                            layout.skillList[1] * i + 1);
                    // The lock overlay is skipped only for the first three skills of the hero in
                    // play while quest stage 9 is below 3. Otherwise page 0 is covered until that
                    // stage reaches 3, and other pages are covered while items[heroIndex + 3] is
                    // below 1. The fourth skill is also covered while the unit's stats[9] is below
                    // 4.
                    if (canvas.world.hero != heroIndex + 1 || canvas.progress.stageState[9] >= 3 || i >= 3) {
                        if (heroIndex == 0 && canvas.progress.stageState[9] < 3) {
                            canvas.drawImage(iconImages[18], layout.skillList[2], layout.skillList[3], 0, 10,
                                    layout.skillList[1] * i + 9);
                        } else if (heroIndex > 0 && canvas.world.items[heroIndex + 3] < 1) {
                            canvas.drawImage(iconImages[18], layout.skillList[2], layout.skillList[3], 0, 10,
                                    layout.skillList[1] * i + 9);
                        } else if (i == 3 && canvas.world.characters[41 + heroIndex][0].state[9] < 4) {
                            canvas.drawImage(iconImages[18], layout.skillList[2], layout.skillList[3], 0, 10,
                                    layout.skillList[1] * i + 9);
                        }
                    }
                    drawText(skillNames[i + (heroIndex << 2)], layout.skillList[4],
                            layout.skillList[3] + layout.skillList[1] * i + 21, layout.skillLabelStyle[0], 36);
                }
                if (blinkPhase < 2) {
                    canvas.drawImage(frameImages[12], layout.skillList[2], layout.skillList[3] + skillCursor * layout.skillList[1],
                            0, -2, -2);
                }
                drawRect(layout.skillInfoBox[0], layout.skillInfoBox[1], layout.skillInfoBox[2], layout.skillInfoBox[3],
                        layout.skillInfoBox[4]);
                fillRect(layout.skillInfoBox[0] + 1, layout.skillInfoBox[1] + 1, layout.skillInfoBox[2] - 2,
                        layout.skillInfoBox[3] - 2, layout.skillInfoBox[5]);
                for (int i = 0; i < skillInfoCorners.length; i += 3) {
                    canvas.drawRegion(frameImages[10], 0, 0, 11, 11, skillInfoCorners[i], skillInfoCorners[i + 1], 0,
                            skillInfoCorners[i + 2], 0, 0);
                }
                drawWrappedText(graphics, skillDescriptions[(heroIndex << 2) + skillCursor], layout.skillInfoBox[0] + 4,
                        layout.skillInfoBox[1] + 4, layout.skillInfoBox[2] - 8, 0, 4, 13946291, 0);
                canvas.drawImage(frameImages[9], softKeyFrame[0], softKeyFrame[2], 0, 0, 0);
                canvas.drawRegion(frameImages[9], 0, 0, 43, 117, softKeyFrame[1], softKeyFrame[2], 0, 2, 0, 0);
                drawSoftKeys(2);
                switch (shopY) {
                    case -1:
                        drawBox(layout.noticeBox, -80, 2, 7);
                        drawWrappedText(graphics, noticeText, layout.noticeBox[0] + 4, layout.noticeBox[1] - 76,
                                layout.noticeBox[2] - 8, 0, 8, textColors[8], 0);
                        break screen;
                    case 1:
                        drawBox(layout.optionBox, 0, 5, 7);
                        drawLine(layout.optionDivider[0], layout.optionDivider[1], layout.optionDivider[2],
                                layout.optionDivider[3], layout.optionDivider[4]);
                        for (int i = 0; i < optionCorners.length; i += 3) {
                            canvas.drawRegion(frameImages[4], 0, 0, 21, 27, optionCorners[i], optionCorners[i + 1], 0,
                                    optionCorners[i + 2], 0, 0);
                        }
                        canvas.drawImage(labelImages[49], 120, layout.optionDivider[1], 33, 0, -7);
                        for (int i = 0; i < layout.optionList[0]; i++) {
                            if (hotkeySlot == i && blinkPhase < 2) {
                                fillRect(layout.optionList[2], layout.optionList[3] + layout.optionList[1] * i,
                                        layout.optionList[4], layout.optionList[5], layout.optionList[7]);
                                fillRect(layout.optionList[2] + 1, layout.optionList[3] + layout.optionList[1] * i + 1,
                                        layout.optionList[4] - 2, layout.optionList[5] - 2, layout.optionList[8]);
                                fillRect(layout.optionList[2] + 2, layout.optionList[3] + layout.optionList[1] * i + 2,
                                        layout.optionList[4] - 4, layout.optionList[5] - 4, layout.optionList[9]);
                            } else {
                                fillRect(layout.optionList[2], layout.optionList[3] + layout.optionList[1] * i,
                                        layout.optionList[4], layout.optionList[5], layout.optionList[6]);
                            }
                            drawNumber(graphics, i, layout.optionList[2] + 22, layout.optionList[3] + layout.optionList[1] * i + 3,
                                    digitSizes[6][0], digitSizes[6][1], digitImages[6]);
                        }
                        break screen;
                    case 2:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawText(bagMessages[10], 120, layout.infoBox[1] - 50, textColors[8], 17);
                        break screen;
                    case 3:
                    case 4:
                    case 5:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawText(systemTexts[shopY - 3], 120, layout.infoBox[1] - 50, textColors[8], 17);
                        break screen;
                    case 6:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawWrappedText(graphics, bubbleTexts[5], layout.infoBox[0] + 4, layout.infoBox[1] - 76,
                                layout.infoBox[2] - 8, 0, 4, textColors[8], 0);
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                drawBackground(1);
                // Indices 0..2 place frameImages[13] at y panelDividers[i], and indices 3 and 4
                // place frameImages[14] at x panelDividers[i].
                for (int i = 0; i < 5; i++) {
                    if (i < 3) {
                        canvas.drawImage(frameImages[13], layout.panelDividers[3], layout.panelDividers[i], 0, 0, 0);
                    } else {
                        canvas.drawImage(frameImages[14], layout.panelDividers[i], layout.panelDividers[0], 0, 0, 4);
                    }
                }
                canvas.drawImage(frameImages[20], layout.equipSlots[8], layout.equipSlots[9], 0, 0, 0);
                canvas.drawImage(frameImages[22 + canvas.world.hero], layout.heroPortraitPos[canvas.world.hero << 1],
                        layout.heroPortraitPos[(canvas.world.hero << 1) + 1], 0, 0, 0);
                for (int i = 0; i < 4; i++) {
                    canvas.drawImage(frameImages[i + 15], layout.equipSlots[i << 1], layout.equipSlots[(i << 1) + 1], 0, 0, 0);
                    // Equipment slots count id 0 as empty (the test is > 0), whereas bag cells
                    // mark empty with -1.
                    if (equipRows[i][0] > 0) {
                        canvas.drawImage(canvas.enemyManager.propImages[equipRows[i][0]], layout.equipSlots[i << 1],
                                layout.equipSlots[(i << 1) + 1], 0, 1, 1);
                    }
                }
                for (int i = 0; i < layout.statRows[0]; i++) {
                    canvas.drawImage(labelImages[i + 21], layout.statRows[2], layout.statRows[6], 0, 0, layout.statRows[1] * i);
                    drawNumber(graphics, statValues[i], layout.statRows[3], layout.statRows[6] + layout.statRows[1] * i + 1,
                            digitSizes[3][0], digitSizes[3][1], digitImages[3]);
                    switch (i) {
                        case 0:
                        case 1:
                            // Gains draw iconImages[9] and losses draw iconImages[8], each
                            // followed by the magnitude. A zero delta draws neither.
                            if (deltas[1][i] > 0) {
                                canvas.drawImage(iconImages[9], layout.statRows[4], layout.statRows[6], 0, 0,
                                        layout.statRows[1] * i + 1);
                                drawNumber(graphics, deltas[1][i], layout.statRows[5],
                                        layout.statRows[6] + layout.statRows[1] * i + 1, digitSizes[3][0], digitSizes[3][1],
                                        digitImages[3]);
                                break;
                            }
                            if (deltas[1][i] < 0) {
                                canvas.drawImage(iconImages[8], layout.statRows[4], layout.statRows[6], 0, 0,
                                        layout.statRows[1] * i + 1);
                                drawNumber(graphics, -deltas[1][i], layout.statRows[5],
                                        layout.statRows[6] + layout.statRows[1] * i + 1, digitSizes[3][0], digitSizes[3][1],
                                        digitImages[3]);
                            }
                            break;
                        case 2:
                            if (deltas[1][0] > 0) {
                                canvas.drawImage(iconImages[9], layout.statRows[4], layout.statRows[6], 0, 0,
                                        layout.statRows[1] * i + 1);
                                // This row shows eight times the row-0 delta, so a
                                // deltas[1][0] of 3 reads as 24.
                                drawNumber(graphics, deltas[1][0] << 3, layout.statRows[5],
                                        layout.statRows[6] + layout.statRows[1] * i + 1, digitSizes[3][0], digitSizes[3][1],
                                        digitImages[3]);
                                break;
                            }
                            if (deltas[1][0] < 0) {
                                canvas.drawImage(iconImages[8], layout.statRows[4], layout.statRows[6], 0, 0,
                                        layout.statRows[1] * i + 1);
                                drawNumber(graphics, -(deltas[1][0] << 3), layout.statRows[5],
                                        layout.statRows[6] + layout.statRows[1] * i + 1, digitSizes[3][0], digitSizes[3][1],
                                        digitImages[3]);
                            }
                            break;
                        default:
                            break;
                    }
                }
                for (int i = 0; i < layout.bagGrid[1]; i++) {
                    for (int j = 0; j < layout.bagGrid[0]; j++) {
                        canvas.drawImage(frameImages[11], layout.bagGrid[4], layout.bagGrid[5], 0, layout.bagGrid[2] * j,
                                layout.bagGrid[3] * i);
                        // The bag is five cells wide. Scrolled to firstRow 2, the cell at i 1, j 3
                        // is bag index 2 * 5 + 1 * 5 + 3 = 18. currentItem is then reused to hold
                        // that cell's item id, which is -1 for an empty cell.
                        currentItem = firstRow * 5 + i * 5 + j;
                        currentItem = cells[currentItem][0];
                        if (currentItem >= 0) {
                            canvas.drawImage(canvas.enemyManager.propImages[currentItem], layout.bagGrid[4], layout.bagGrid[5], 0,
                                    layout.bagGrid[2] * j + 1, layout.bagGrid[3] * i + 1);
                            if (currentItem >= 3 && currentItem <= 6 && canvas.world.items[currentItem] < 1) {
                                canvas.drawImage(iconImages[18], layout.bagGrid[4], layout.bagGrid[5], 0,
                                        layout.bagGrid[2] * j + 10, layout.bagGrid[3] * i + 9);
                            }
                        }
                        // Only ids 0, 1 and 47 show a stack count; an empty cell with -1 fails
                        // both tests.
                        if (currentItem < 2 && currentItem >= 0 || currentItem == 47) {
                            drawNumber(graphics, canvas.world.items[currentItem], layout.bagGrid[4] + layout.bagGrid[2] * j + 11,
                                    layout.bagGrid[5] + layout.bagGrid[3] * i + 15, digitSizes[5][0], digitSizes[5][1],
                                    digitImages[5]);
                        }
                    }
                }
                fillRect(layout.scrollBar[0], layout.scrollBar[1], layout.scrollBar[2], layout.scrollBar[3], layout.scrollBar[4]);
                canvas.drawImage(iconImages[11], layout.scrollBar[5], layout.scrollBar[6], 0, 0, 0);
                canvas.drawRegion(iconImages[11], 0, 0, 9, 9, layout.scrollBar[5], layout.scrollBar[7], 0, 1, 0, 0);
                // cursor / 5 is the cursor's bag row; the zero test gives the same result. The
                // thumb moves 8 px per row, so cursor 12 puts it 16 px down.
                canvas.drawImage(iconImages[10], layout.scrollBar[5], layout.scrollBar[8], 0, 0,
                        (cursor == 0 ? 0 : cursor / 5) << 3);
                drawBox(layout.nameBox, 0, 5, 7);
                canvas.drawImage(frameImages[9], softKeyFrame[0], softKeyFrame[2], 0, 0, 0);
                canvas.drawRegion(frameImages[9], 0, 0, 43, 117, softKeyFrame[1], softKeyFrame[2], 0, 2, 0, 0);
                drawSoftKeys(2);
                popup: switch (shopY) {
                    case 0:
                        if (blinkPhase < 2) {
                            canvas.drawImage(frameImages[12], layout.equipSlots[equipSlot << 1],
                                    layout.equipSlots[(equipSlot << 1) + 1], 0, -2, -2);
                        }
                        if (equipRows[equipSlot][0] > 0) {
                            drawText(itemNames[equipRows[equipSlot][0]], 120, layout.nameBox[1] + 4, textColors[1], 17);
                            break screen;
                        }
                        break;
                    case 1:
                        if (blinkPhase < 2) {
                            // The frame sits at column cursor % 5, and at the cursor's row minus
                            // firstRow. The cursor therefore has to lie within the visible rows
                            // for the frame to land on the grid.
                            canvas.drawImage(frameImages[12], layout.bagGrid[4] + layout.bagGrid[2] * (cursor % 5),
                                    layout.bagGrid[5] + layout.bagGrid[3] * ((cursor == 0 ? 0 : cursor / 5) - firstRow), 0,
                                    -2, -2);
                        }
                        if (cells[cursor][0] != -1) {
                            drawText(itemNames[cells[cursor][0]], 120, layout.nameBox[1] + 4, textColors[1], 17);
                            break screen;
                        }
                        break;
                    case 2:
                        fillRect(layout.equipSlots[equipSlot << 1] + 22, layout.equipSlots[(equipSlot << 1) + 1],
                                layout.contextMenu[0], layout.contextMenu[1] << 1, layout.contextMenu[2]);
                        fillRect(layout.equipSlots[equipSlot << 1] + 23, layout.equipSlots[(equipSlot << 1) + 1] + 1,
                                layout.contextMenu[0] - 2, (layout.contextMenu[1] << 1) - 2, layout.contextMenu[3]);
                        fillRect(layout.equipSlots[equipSlot << 1] + 24,
                                layout.equipSlots[(equipSlot << 1) + 1] + 2 + phase * layout.contextMenu[1],
                                layout.contextMenu[0] - 4, layout.contextMenu[1] - 4, layout.contextMenu[2]);
                        drawText(actionLabels[0], layout.equipSlots[equipSlot << 1] + 47,
                                layout.equipSlots[(equipSlot << 1) + 1] + 3, textColors[9], 17);
                        drawText(actionLabels[1], layout.equipSlots[equipSlot << 1] + 47,
                                layout.equipSlots[(equipSlot << 1) + 1] + 3 + layout.contextMenu[1], textColors[9], 17);
                        break screen;
                    case 3:
                        // Slot 0 opens the full view of units[40 + heroIndex]: stats[9] plus four
                        // bonuses. Other slots list the item's one or two bonuses.
                        switch (equipSlot) {
                            case 0:
                                for (int i = 0; i < 3; i++) {
                                    if (i == 2) {
                                        // Three fills, each inset 1 px, form a panel twice the
                                        // info box height plus 10, lifted 100 px. The two outer
                                        // layers use colours [4] and [5] and the innermost uses
                                        // [7].
                                        fillRect(layout.infoBox[0] + i, layout.infoBox[1] + i - 100, layout.infoBox[2] - i * 2,
                                                (layout.infoBox[3] << 1) - i * 2 + 10, layout.infoBox[7]);
                                    } else {
                                        fillRect(layout.infoBox[0] + i, layout.infoBox[1] + i - 100, layout.infoBox[2] - i * 2,
                                                (layout.infoBox[3] << 1) - i * 2 + 10, layout.infoBox[i + 4]);
                                    }
                                }
                                drawText(itemNames[equipRows[equipSlot][0]], 120, layout.infoBox[1] - 90, textColors[8], 17);
                                drawText(new StringBuffer().append(bonusLabels[5])
                                        .append(canvas.world.characters[40 + canvas.world.hero][0].state[9]).toString(),
                                        layout.infoBox[0] + 5, layout.infoBox[1] - 67, textColors[8], 20);
                                // bonusLabels[k] pairs with bonuses[k + 1], and bonusLabels[5]
                                // pairs with stats[9]. The five lines step 23 px, from infoBox[1]
                                // - 67 to infoBox[1] + 25.
                                drawText(new StringBuffer().append(bonusLabels[0])
                                        .append(canvas.world.characters[40 + canvas.world.hero][0].timers[1]).toString(),
                                        layout.infoBox[0] + 5, layout.infoBox[1] - 44, textColors[8], 20);
                                drawText(new StringBuffer().append(bonusLabels[2])
                                        .append(canvas.world.characters[40 + canvas.world.hero][0].timers[3]).toString(),
                                        layout.infoBox[0] + 5, layout.infoBox[1] - 21, textColors[8], 20);
                                drawText(new StringBuffer().append(bonusLabels[3])
                                        .append(canvas.world.characters[40 + canvas.world.hero][0].timers[4]).toString(),
                                        layout.infoBox[0] + 5, layout.infoBox[1] + 2, textColors[8], 20);
                                drawText(new StringBuffer().append(bonusLabels[4])
                                        .append(canvas.world.characters[40 + canvas.world.hero][0].timers[5]).toString(),
                                        layout.infoBox[0] + 5, layout.infoBox[1] + 25, textColors[8], 20);
                                break screen;
                            default:
                                drawBox(layout.infoBox, -80, 2, 7);
                                drawText(itemNames[equipRows[equipSlot][0]], 120, layout.infoBox[1] - 70, textColors[8], 17);
                                // Columns [1] and [3] of an item row index bonusLabels, and
                                // columns [2] and [4] hold the matching values. The second bonus
                                // is shown only when [4] is above zero.
                                drawText(new StringBuffer().append(bonusLabels[equipRows[equipSlot][1]])
                                        .append(equipRows[equipSlot][2]).toString(), layout.infoBox[0] + 5,
                                        layout.infoBox[1] - 45, textColors[8], 20);
                                if (equipRows[equipSlot][4] > 0) {
                                    drawText(new StringBuffer().append(bonusLabels[equipRows[equipSlot][3]])
                                            .append(equipRows[equipSlot][4]).toString(), 125, layout.infoBox[1] - 45,
                                            textColors[8], 20);
                                    break screen;
                                }
                                break popup;
                        }
                    case 4:
                        // The context menu's size follows the item id: ids 0 and 1 get four rows,
                        // ids 2..15 get two, and all others get three. contextMenu[1] is one row's
                        // height, and phase picks the highlighted row.
                        if (cells[cursor][0] >= 0 && cells[cursor][0] < 2) {
                            fillRect(layout.bagGrid[4] + 22 + layout.bagGrid[2] * (cursor % 5),
                                    layout.bagGrid[5] + layout.bagGrid[3] * ((cursor == 0 ? 0 : cursor / 5) - firstRow),
                                    layout.contextMenu[0], layout.contextMenu[1] << 2, layout.contextMenu[2]);
                            fillRect(layout.bagGrid[4] + 23 + layout.bagGrid[2] * (cursor % 5),
                                    layout.bagGrid[5] + layout.bagGrid[3] * ((cursor == 0 ? 0 : cursor / 5) - firstRow) + 1,
                                    layout.contextMenu[0] - 2, (layout.contextMenu[1] << 2) - 2, layout.contextMenu[3]);
                            fillRect(layout.bagGrid[4] + 24 + layout.bagGrid[2] * (cursor % 5),
                                    layout.bagGrid[5] + layout.bagGrid[3] * ((cursor == 0 ? 0 : cursor / 5) - firstRow) + 2
                                            + phase * layout.contextMenu[1],
                                    layout.contextMenu[0] - 4, layout.contextMenu[1] - 4, layout.contextMenu[2]);
                            drawText(actionLabels[0], layout.bagGrid[4] + 47 + layout.bagGrid[2] * (cursor % 5),
                                    layout.bagGrid[5] + layout.bagGrid[3] * ((cursor == 0 ? 0 : cursor / 5) - firstRow) + 3,
                                    textColors[9], 17);
                            drawText(actionLabels[2], layout.bagGrid[4] + 47 + layout.bagGrid[2] * (cursor % 5),
                                    layout.bagGrid[5] + layout.bagGrid[3] * ((cursor == 0 ? 0 : cursor / 5) - firstRow) + 3
                                            + layout.contextMenu[1], textColors[9], 17);
                            drawText(actionLabels[4], layout.bagGrid[4] + 47 + layout.bagGrid[2] * (cursor % 5),
                                    layout.bagGrid[5] + layout.bagGrid[3] * ((cursor == 0 ? 0 : cursor / 5) - firstRow) + 3
                                            + (layout.contextMenu[1] << 1), textColors[9], 17);
                            drawText(actionLabels[3], layout.bagGrid[4] + 47 + layout.bagGrid[2] * (cursor % 5),
                                    layout.bagGrid[5] + layout.bagGrid[3] * ((cursor == 0 ? 0 : cursor / 5) - firstRow) + 3
                                            + layout.contextMenu[1] * 3, textColors[9], 17);
                            break screen;
                        }
                        if (cells[cursor][0] >= 2 && cells[cursor][0] <= 15) {
                            fillRect(layout.bagGrid[4] + 22 + layout.bagGrid[2] * (cursor % 5),
                                    layout.bagGrid[5] + layout.bagGrid[3] * ((cursor == 0 ? 0 : cursor / 5) - firstRow),
                                    layout.contextMenu[0], layout.contextMenu[1] << 1, layout.contextMenu[2]);
                            fillRect(layout.bagGrid[4] + 23 + layout.bagGrid[2] * (cursor % 5),
                                    layout.bagGrid[5] + layout.bagGrid[3] * ((cursor == 0 ? 0 : cursor / 5) - firstRow) + 1,
                                    layout.contextMenu[0] - 2, (layout.contextMenu[1] << 1) - 2, layout.contextMenu[3]);
                            fillRect(layout.bagGrid[4] + 24 + layout.bagGrid[2] * (cursor % 5),
                                    layout.bagGrid[5] + layout.bagGrid[3] * ((cursor == 0 ? 0 : cursor / 5) - firstRow) + 2
                                            + phase * layout.contextMenu[1],
                                    layout.contextMenu[0] - 4, layout.contextMenu[1] - 4, layout.contextMenu[2]);
                            drawText(actionLabels[0], layout.bagGrid[4] + 47 + layout.bagGrid[2] * (cursor % 5),
                                    layout.bagGrid[5] + layout.bagGrid[3] * ((cursor == 0 ? 0 : cursor / 5) - firstRow) + 3,
                                    textColors[9], 17);
                            // Ids 7..15 offer actionLabels[3] as their second entry; ids 2..6
                            // offer actionLabels[2].
                            if (cells[cursor][0] >= 7) {
                                drawText(actionLabels[3], layout.bagGrid[4] + 47 + layout.bagGrid[2] * (cursor % 5),
                                        layout.bagGrid[5] + layout.bagGrid[3] * ((cursor == 0 ? 0 : cursor / 5) - firstRow) + 3
                                                + layout.contextMenu[1], textColors[9], 17);
                                break screen;
                            }
                            drawText(actionLabels[2], layout.bagGrid[4] + 47 + layout.bagGrid[2] * (cursor % 5),
                                    layout.bagGrid[5] + layout.bagGrid[3] * ((cursor == 0 ? 0 : cursor / 5) - firstRow) + 3
                                            + layout.contextMenu[1], textColors[9], 17);
                            break screen;
                        }
                        fillRect(layout.bagGrid[4] + 22 + layout.bagGrid[2] * (cursor % 5),
                                layout.bagGrid[5] + layout.bagGrid[3] * ((cursor == 0 ? 0 : cursor / 5) - firstRow),
                                layout.contextMenu[0], layout.contextMenu[1] * 3, layout.contextMenu[2]);
                        fillRect(layout.bagGrid[4] + 23 + layout.bagGrid[2] * (cursor % 5),
                                layout.bagGrid[5] + layout.bagGrid[3] * ((cursor == 0 ? 0 : cursor / 5) - firstRow) + 1,
                                layout.contextMenu[0] - 2, layout.contextMenu[1] * 3 - 2, layout.contextMenu[3]);
                        fillRect(layout.bagGrid[4] + 24 + layout.bagGrid[2] * (cursor % 5),
                                layout.bagGrid[5] + layout.bagGrid[3] * ((cursor == 0 ? 0 : cursor / 5) - firstRow) + 2
                                        + phase * layout.contextMenu[1],
                                layout.contextMenu[0] - 4, layout.contextMenu[1] - 4, layout.contextMenu[2]);
                        drawText(actionLabels[0], layout.bagGrid[4] + 47 + layout.bagGrid[2] * (cursor % 5),
                                layout.bagGrid[5] + layout.bagGrid[3] * ((cursor == 0 ? 0 : cursor / 5) - firstRow) + 3,
                                textColors[9], 17);
                        drawText(actionLabels[2], layout.bagGrid[4] + 47 + layout.bagGrid[2] * (cursor % 5),
                                layout.bagGrid[5] + layout.bagGrid[3] * ((cursor == 0 ? 0 : cursor / 5) - firstRow) + 3
                                        + layout.contextMenu[1], textColors[9], 17);
                        drawText(actionLabels[3], layout.bagGrid[4] + 47 + layout.bagGrid[2] * (cursor % 5),
                                layout.bagGrid[5] + layout.bagGrid[3] * ((cursor == 0 ? 0 : cursor / 5) - firstRow) + 3
                                        + (layout.contextMenu[1] << 1), textColors[9], 17);
                        break screen;
                    case 5:
                        if (cells[cursor][0] >= 2 && cells[cursor][0] <= 6) {
                            for (int i = 0; i < 3; i++) {
                                if (i == 2) {
                                    fillRect(layout.infoBox[0] + i, layout.infoBox[1] + i - 100, layout.infoBox[2] - i * 2,
                                            (layout.infoBox[3] << 1) - i * 2 + 10, layout.infoBox[7]);
                                } else {
                                    fillRect(layout.infoBox[0] + i, layout.infoBox[1] + i - 100, layout.infoBox[2] - i * 2,
                                            (layout.infoBox[3] << 1) - i * 2 + 10, layout.infoBox[i + 4]);
                                }
                            }
                            drawText(itemNames[cells[cursor][0]], 120, layout.infoBox[1] - 90, textColors[8], 17);
                            // Bag ids 2..6 map to units[38 + id], so id 3 shows units[41], the
                            // same unit as hero page 0.
                            drawText(new StringBuffer().append(bonusLabels[5])
                                    .append(canvas.world.characters[38 + cells[cursor][0]][0].state[9]).toString(),
                                    layout.infoBox[0] + 5, layout.infoBox[1] - 67, textColors[8], 20);
                            drawText(new StringBuffer().append(bonusLabels[0])
                                    .append(canvas.world.characters[38 + cells[cursor][0]][0].timers[1]).toString(),
                                    layout.infoBox[0] + 5, layout.infoBox[1] - 44, textColors[8], 20);
                            drawText(new StringBuffer().append(bonusLabels[2])
                                    .append(canvas.world.characters[38 + cells[cursor][0]][0].timers[3]).toString(),
                                    layout.infoBox[0] + 5, layout.infoBox[1] - 21, textColors[8], 20);
                            drawText(new StringBuffer().append(bonusLabels[3])
                                    .append(canvas.world.characters[38 + cells[cursor][0]][0].timers[4]).toString(),
                                    layout.infoBox[0] + 5, layout.infoBox[1] + 2, textColors[8], 20);
                            drawText(new StringBuffer().append(bonusLabels[4])
                                    .append(canvas.world.characters[38 + cells[cursor][0]][0].timers[5]).toString(),
                                    layout.infoBox[0] + 5, layout.infoBox[1] + 25, textColors[8], 20);
                            break screen;
                        }
                        if (cells[cursor][0] >= 7 && cells[cursor][0] <= 15) {
                            for (int i = 0; i < 3; i++) {
                                if (i == 2) {
                                    fillRect(layout.infoBox[0] + i, layout.infoBox[1] + i - 80, layout.infoBox[2] - i * 2,
                                            layout.infoBox[3] + 35 - i * 2, layout.infoBox[7]);
                                } else {
                                    fillRect(layout.infoBox[0] + i, layout.infoBox[1] + i - 80, layout.infoBox[2] - i * 2,
                                            layout.infoBox[3] + 35 - i * 2, layout.infoBox[i + 4]);
                                }
                            }
                            drawText(itemNames[cells[cursor][0]], 120, layout.infoBox[1] - 70, textColors[8], 17);
                            // Id 7 shows its description alone. Ids 8..15 append their bonus
                            // labels and values to the description.
                            if (cells[cursor][0] == 7) {
                                drawWrappedText(graphics, itemDescriptions[cells[cursor][0]], layout.infoBox[0] + 5,
                                        layout.infoBox[1] - 45, layout.infoBox[2] - 10, 0, 3, textColors[8], 20);
                                break screen;
                            }
                            if (cells[cursor][4] > 0) {
                                drawWrappedText(graphics,
                                        new StringBuffer().append(itemDescriptions[cells[cursor][0]])
                                        .append(bonusLabels[cells[cursor][1]]).append(cells[cursor][2])
                                        .append(bonusLabels[cells[cursor][3]]).append(cells[cursor][4]).toString(),
                                        layout.infoBox[0] + 5, layout.infoBox[1] - 45, layout.infoBox[2] - 10, 0, 3,
                                        textColors[8], 20);
                                break screen;
                            }
                            drawWrappedText(graphics,
                                    new StringBuffer().append(itemDescriptions[cells[cursor][0]])
                                    .append(bonusLabels[cells[cursor][1]]).append(cells[cursor][2]).toString(),
                                    layout.infoBox[0] + 5, layout.infoBox[1] - 45, layout.infoBox[2] - 10, 0, 3,
                                    textColors[8], 20);
                            break screen;
                        }
                        // Other ids except 0, 1 and 47 get a description title with bonus lines.
                        // Ids 0, 1 and 47 reach the plain name-and-description box below.
                        if (cells[cursor][0] > 1 && cells[cursor][0] != 47) {
                            drawBox(layout.infoBox, -80, 2, 7);
                            drawText(itemDescriptions[cells[cursor][0]], 120, layout.infoBox[1] - 70, textColors[8], 17);
                            drawText(new StringBuffer().append(bonusLabels[cells[cursor][1]]).append(cells[cursor][2])
                                    .toString(), layout.infoBox[0] + 5, layout.infoBox[1] - 45, textColors[8], 20);
                            if (cells[cursor][4] > 0) {
                                drawText(new StringBuffer().append(bonusLabels[cells[cursor][3]]).append(cells[cursor][4])
                                        .toString(), 125, layout.infoBox[1] - 45, textColors[8], 20);
                                break screen;
                            }
                            break;
                        }
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawText(itemNames[cells[cursor][0]], 120, layout.infoBox[1] - 70, textColors[8], 17);
                        drawText(itemDescriptions[cells[cursor][0]], layout.infoBox[0] + 5, layout.infoBox[1] - 45,
                                textColors[8], 20);
                        break screen;
                    case 6:
                        drawBox(layout.infoBox, -80, 2, 7);
                        // bagMessageIndex 0 appends stats[5]/stats[6] of units[0][0], and
                        // bagMessageIndex 1 appends stats[7]/stats[8]. Values 2, 3 and 11 show
                        // their message alone. Any other value leaves only the empty box.
                        switch (bagMessageIndex) {
                            case 0:
                                drawWrappedText(graphics,
                                        new StringBuffer().append(bagMessages[bagMessageIndex]).append(canvas.world.characters[0][0].state[5])
                                        .append("/").append(canvas.world.characters[0][0].state[6]).toString(),
                                        layout.infoBox[0] + 5, layout.infoBox[1] - 70, layout.infoBox[2] - 10, 0, 2,
                                        textColors[8], 20);
                                break popup;
                            case 1:
                                drawWrappedText(graphics,
                                        new StringBuffer().append(bagMessages[bagMessageIndex]).append(canvas.world.characters[0][0].state[7])
                                        .append("/").append(canvas.world.characters[0][0].state[8]).toString(),
                                        layout.infoBox[0] + 5, layout.infoBox[1] - 70, layout.infoBox[2] - 10, 0, 2,
                                        textColors[8], 20);
                                break popup;
                            case 2:
                            case 3:
                                drawWrappedText(graphics, bagMessages[bagMessageIndex], layout.infoBox[0] + 5, layout.infoBox[1] - 70,
                                        layout.infoBox[2] - 10, 0, 2, textColors[8], 20);
                                break popup;
                            case 11:
                                drawWrappedText(graphics, bagMessages[bagMessageIndex], layout.infoBox[0] + 5, layout.infoBox[1] - 70,
                                        layout.infoBox[2] - 10, 0, 2, textColors[8], 20);
                                break screen;
                            default:
                                break screen;
                        }
                    case 7:
                        drawBox(layout.infoBox, -80, 2, 7);
                        // In this popup bagMessageIndex 0 and 1 use messages 4 and 5, and 47 uses
                        // message 11. Every other value falls back to message 6.
                        switch (bagMessageIndex) {
                            case 0:
                                drawWrappedText(graphics,
                                        new StringBuffer().append(bagMessages[bagMessageIndex + 4])
                                        .append(canvas.world.characters[0][0].state[5]).append("/")
                                        .append(canvas.world.characters[0][0].state[6]).toString(), layout.infoBox[0] + 5,
                                        layout.infoBox[1] - 70, layout.infoBox[2] - 10, 0, 2, textColors[8], 20);
                                break screen;
                            case 1:
                                drawWrappedText(graphics,
                                        new StringBuffer().append(bagMessages[bagMessageIndex + 4])
                                        .append(canvas.world.characters[0][0].state[7]).append("/")
                                        .append(canvas.world.characters[0][0].state[8]).toString(), layout.infoBox[0] + 5,
                                        layout.infoBox[1] - 70, layout.infoBox[2] - 10, 0, 2, textColors[8], 20);
                                break screen;
                            case 47:
                                drawWrappedText(graphics, bagMessages[11], layout.infoBox[0] + 5, layout.infoBox[1] - 70,
                                        layout.infoBox[2] - 10, 0, 2, textColors[8], 20);
                                break screen;
                            default:
                                drawWrappedText(graphics, bagMessages[6], layout.infoBox[0] + 5, layout.infoBox[1] - 70,
                                        layout.infoBox[2] - 10, 0, 2, textColors[8], 20);
                                break screen;
                        }
                    case 8:
                        drawBox(layout.infoBox, -80, 2, 7);
                        // bonus is placed between messages 7 and 8 to form one sentence.
                        drawWrappedText(graphics, new StringBuffer().append(bagMessages[7]).append(bonus).append(bagMessages[8])
                                .toString(), layout.infoBox[0] + 5, layout.infoBox[1] - 65, layout.infoBox[2] - 10, 0, 2,
                                textColors[8], 20);
                        break screen;
                    case 9:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawWrappedText(graphics, bagMessages[9], layout.infoBox[0] + 5, layout.infoBox[1] - 45,
                                layout.infoBox[2] - 10, 0, 2, textColors[8], 20);
                        break screen;
                    case 10:
                        drawBox(layout.optionBox, 0, 5, 7);
                        drawLine(layout.optionDivider[0], layout.optionDivider[1], layout.optionDivider[2],
                                layout.optionDivider[3], layout.optionDivider[4]);
                        for (int i = 0; i < optionCorners.length; i += 3) {
                            canvas.drawRegion(frameImages[4], 0, 0, 21, 27, optionCorners[i], optionCorners[i + 1], 0,
                                    optionCorners[i + 2], 0, 0);
                        }
                        canvas.drawImage(labelImages[49], 120, layout.optionDivider[1], 33, 0, -7);
                        for (int i = 0; i < layout.optionList[0]; i++) {
                            if (hotkeySlot == i && blinkPhase < 2) {
                                fillRect(layout.optionList[2], layout.optionList[3] + layout.optionList[1] * i,
                                        layout.optionList[4], layout.optionList[5], layout.optionList[7]);
                                fillRect(layout.optionList[2] + 1, layout.optionList[3] + layout.optionList[1] * i + 1,
                                        layout.optionList[4] - 2, layout.optionList[5] - 2, layout.optionList[8]);
                                fillRect(layout.optionList[2] + 2, layout.optionList[3] + layout.optionList[1] * i + 2,
                                        layout.optionList[4] - 4, layout.optionList[5] - 4, layout.optionList[9]);
                            } else {
                                fillRect(layout.optionList[2], layout.optionList[3] + layout.optionList[1] * i,
                                        layout.optionList[4], layout.optionList[5], layout.optionList[6]);
                            }
                            drawNumber(graphics, i, layout.optionList[2] + 22, layout.optionList[3] + layout.optionList[1] * i + 3,
                                    digitSizes[6][0], digitSizes[6][1], digitImages[6]);
                        }
                        break screen;
                    case 11:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawText(bagMessages[10], 120, layout.infoBox[1] - 50, textColors[8], 17);
                        break screen;
                    case 12:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawText(systemTexts[1], 120, layout.infoBox[1] - 50, textColors[8], 17);
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                // While confirmPending is set, this state draws nothing.
                if (!confirmPending) {
                    drawRect(dialogBox[0], dialogBox[1], dialogBox[2], dialogBox[3], dialogBox[4]);
                    drawRect(dialogBox[0] + 1, dialogBox[1] + 1, dialogBox[2] - 2, dialogBox[3] - 2, dialogBox[5]);
                    for (int i = 0; i < 5; i++) {
                        canvas.drawImage(frameImages[21], dialogBox[0], dialogBox[1], 0, 2 + i * 44, 2);
                    }
                    for (int i = 0; i < dialogCorners.length; i += 3) {
                        canvas.drawRegion(frameImages[10], 0, 0, 11, 11, dialogCorners[i], dialogCorners[i + 1], 0,
                                dialogCorners[i + 2], 0, 0);
                    }
                    // A scene or line outside the text table draws no text.
                    if (dialogScene < dialogTable.length && dialogLine < dialogTable[dialogScene].length) {
                        drawWrappedText(graphics, dialogTable[dialogScene][dialogLine], dialogBox[0] + 4, dialogBox[1] + 4,
                                dialogBox[2] - 8, lineIndex, 4, textColors[7], 0);
                    }
                    if (dialogScene < dialogPortraits.length && dialogLine < dialogPortraits[dialogScene].length) {
                        // Portrait 0 is anchored at the box's left edge, and portraits 1..11 at
                        // its right edge less 4 px. Any other value draws no portrait.
                        if (dialogPortraits[dialogScene][dialogLine] == 0) {
                            canvas.drawImage(portraitImages[dialogPortraits[dialogScene][dialogLine]], dialogBox[0], dialogBox[1],
                                    36, 0, 0);
                        } else if (dialogPortraits[dialogScene][dialogLine] < 12 && dialogPortraits[dialogScene][dialogLine] > 0) {
                            canvas.drawImage(portraitImages[dialogPortraits[dialogScene][dialogLine]], dialogBox[0], dialogBox[1],
                                    40, dialogBox[2] - 4, 4);
                        }
                    }
                    drawMarker(19, 120, 318);
                    return;
                }
                break;
            case 4:
                drawBackground(4);
                switch (shopY) {
                    case 0:
                    case 7:
                        // Rows 4 and 9 take no screen line, so rows past 9 move up two lines and
                        // rows 5..8 move up one. With listTop 0, row 6 sits at 66 + 5 * 26 = 196
                        // and row 11 at 66 + 9 * 26 = 300.
                        if (enemyCount > 9) {
                            // The bar runs from fontHeight + 1 above the row's y to 1 px below it.
                            fillRect(30, 66 - fontHeight - 1 + (enemyCount - this.listTop - 2) * 26, 180, fontHeight + 2,
                                    8299951);
                            canvas.drawImage(iconImages[6], 45, 62 - fontHeight / 2 + (enemyCount - this.listTop - 2) * 26, 24,
                                    0, 0);
                        } else if (enemyCount > 4) {
                            fillRect(30, 66 - fontHeight - 1 + (enemyCount - this.listTop - 1) * 26, 180, fontHeight + 2,
                                    8299951);
                            canvas.drawImage(iconImages[6], 45, 62 - fontHeight / 2 + (enemyCount - this.listTop - 1) * 26, 24,
                                    0, 0);
                        } else {
                            fillRect(30, 66 - fontHeight - 1 + (enemyCount - this.listTop) * 26, 180, fontHeight + 2, 8299951);
                            canvas.drawImage(iconImages[6], 45, 62 - fontHeight / 2 + (enemyCount - this.listTop) * 26, 24, 0,
                                    0);
                        }
                        // rows 4 and 9 are separators and take no line
                        for (int row = this.listTop; row < stageCodes.length; row++) {
                            if (row != 4 && row != 9) {
                                if (row > 9) {
                                    drawLabel(new StringBuffer().append(chargeItems[row][0]).append("  (2\u5143)").toString(), 50,
                                            66 + (row - this.listTop - 2) * 26, 36);
                                } else if (row > 4) {
                                    drawLabel(new StringBuffer().append(chargeItems[row][0]).append("  (2\u5143)").toString(), 50,
                                            66 + (row - this.listTop - 1) * 26, 36);
                                } else {
                                    drawLabel(new StringBuffer().append(chargeItems[row][0]).append("  (2\u5143)").toString(), 50,
                                            66 + (row - this.listTop) * 26, 36);
                                }
                            }
                        }
                        drawLabel(buttonLabels[3], 10, softKeyY, 36);
                        drawRightSoftKey(230, softKeyY, 40);
                        if (shopY == 7) {
                            drawBox(layout.infoBox, -80, 2, 7);
                            drawText(serviceTexts[5], 120, layout.infoBox[1] - 50, textColors[8], 17);
                            break screen;
                        }
                        break;
                    case 1:
                        // The send prompt: the question, the product's text, send and cancel.
                        drawText(serviceTexts[0], 120, 70, textColors[7], 17);
                        drawWrappedText(graphics, chargeItems[enemyCount][1], 20, 95, 200, 0, 50, textColors[7], 36);
                        drawLabel(buttonLabels[2], 10, softKeyY, 36);
                        drawRightSoftKey(230, softKeyY, 40);
                        break screen;
                    case 2:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawText(serviceTexts[1], 120, layout.infoBox[1] - 60, textColors[8], 17);
                        drawText(serviceTexts[2], 120, layout.infoBox[1] - 38, textColors[8], 17);
                        break screen;
                    case 3:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawText(serviceTexts[3], 120, layout.infoBox[1] - 50, textColors[8], 17);
                        break screen;
                    case 4:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawText(serviceTexts[4], 120, layout.infoBox[1] - 50, textColors[8], 17);
                        drawLabel(buttonLabels[2], 10, softKeyY, 36);
                        drawRightSoftKey(230, softKeyY, 40);
                        break screen;
                    case 8:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawText(serviceTexts[6], 120, layout.infoBox[1] - 50, textColors[8], 17);
                        break screen;
                    case 9:
                        drawWrappedText(graphics, chargeNotices[0], 20, 95, 200, 0, 50, textColors[7], 36);
                        drawLabel(buttonLabels[3], 10, softKeyY, 36);
                        drawRightSoftKey(230, softKeyY, 40);
                        break screen;
                    case 10:
                        drawWrappedText(graphics, chargeNotices[1], 20, 95, 200, 0, 50, textColors[7], 36);
                        drawLabel(buttonLabels[0], 10, softKeyY, 36);
                        drawRightSoftKey(230, softKeyY, 40);
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                drawTitleAnimation();
                canvas.drawImage(tabImages[6], 120, 281, 17, 0, 0);
                canvas.drawImage(tabImages[titleChoice], 120, 281, 17, 0, 5);
                if (shopY == 2) {
                    drawBox(layout.infoBox, -80, 2, 7);
                    drawText(promptTexts[0], 120, layout.infoBox[1] - 70, textColors[8], 17);
                    drawText(promptTexts[1], layout.infoBox[0] + 5, layout.infoBox[1] - 40, textColors[8], 20);
                    drawText(promptTexts[2], layout.infoBox[0] + layout.infoBox[2] - 5, layout.infoBox[1] - 40, textColors[8], 24);
                    return;
                }
                break;
            case 6:
                drawBox(systemMenuBox, 0, 5, 7);
                for (int i = 0; i < systemMenuCorners.length; i += 3) {
                    canvas.drawRegion(frameImages[4], 0, 0, 21, 27, systemMenuCorners[i], systemMenuCorners[i + 1], 0,
                            systemMenuCorners[i + 2], 0, 0);
                }
                for (int i = 0; i < systemMenuList[0]; i++) {
                    fillRect(systemMenuList[2], systemMenuList[3] + i * systemMenuList[1], systemMenuList[4], systemMenuList[5],
                            systemMenuList[6]);
                    fillRect(systemMenuList[2] + 1, systemMenuList[3] + i * systemMenuList[1] + 1, systemMenuList[4] - 2,
                            systemMenuList[5] - 2, systemMenuList[7]);
                    if (menuCursor == i && blinkPhase < 3) {
                        fillRect(systemMenuList[2] + 2, systemMenuList[3] + i * systemMenuList[1] + 2, systemMenuList[4] - 4,
                                systemMenuList[5] - 4, systemMenuList[9]);
                    } else {
                        fillRect(systemMenuList[2] + 2, systemMenuList[3] + i * systemMenuList[1] + 2, systemMenuList[4] - 4,
                                systemMenuList[5] - 4, systemMenuList[8]);
                    }
                    canvas.drawImage(labelImages[i + 44], 120, systemMenuList[3] + 4, 17, 0, i * systemMenuList[1]);
                }
                if (shopY == 1) {
                    drawBox(layout.infoBox, -80, 2, 7);
                    drawText(serviceTexts[6], 120, layout.infoBox[1] - 50, textColors[8], 17);
                } else {
                    drawBox(layout.helpBox, 0, 2, 7);
                    drawWrappedText(graphics, menuHelpTexts[menuCursor], layout.helpBox[0] + 5, layout.helpBox[1] + 8,
                            layout.helpBox[2] - 10, 0, 5, textColors[6], 0);
                }
                drawSoftKeys(2);
                return;
            case 7:
                if (shopY < 0) {
                    drawRect(dialogBox[0], dialogBox[1], dialogBox[2], dialogBox[3], dialogBox[4]);
                    drawRect(dialogBox[0] + 1, dialogBox[1] + 1, dialogBox[2] - 2, dialogBox[3] - 2, dialogBox[5]);
                    for (int i = 0; i < 5; i++) {
                        canvas.drawImage(frameImages[21], dialogBox[0], dialogBox[1], 0, 2 + i * 44, 2);
                    }
                    for (int i = 0; i < dialogCorners.length; i += 3) {
                        canvas.drawRegion(frameImages[10], 0, 0, 11, 11, dialogCorners[i], dialogCorners[i + 1], 0,
                                dialogCorners[i + 2], 0, 0);
                    }
                    canvas.drawImage(portraitImages[3], dialogBox[0], dialogBox[1], 40, dialogBox[2] - 4, 4);
                    drawWrappedText(graphics, dialogs[2][hintLine], dialogBox[0] + 4, dialogBox[1] + 4, dialogBox[2] - 8,
                            lineIndex, 4, textColors[7], 0);
                    return;
                }
                drawBackground(4);
                canvas.drawImage(iconImages[17], 175, 21, 0, 0, 0);
                // The balance shown is items[48] minus the pending cost, so it previews what
                // remains after the purchase.
                drawNumber(graphics, canvas.world.items[48] - bonus, 185, 20, digitSizes[1][0], digitSizes[1][1], digitImages[1]);
                canvas.drawImage(labelImages[34], layout.shopHeaders[0], layout.shopHeaders[1], 0, 0, 0);
                canvas.drawImage(labelImages[35], layout.shopHeaders[2], layout.shopHeaders[3], 0, 0, 0);
                for (int i = 0; i < layout.shopList[0]; i++) {
                    canvas.drawImage(frameImages[11], layout.shopList[2], layout.shopList[3], 0, 0, layout.shopList[1] * i);
                    // itemIds, costTable and counters run in parallel and are indexed by
                    // the absolute row i + firstRow.
                    canvas.drawImage(canvas.enemyManager.propImages[itemIds[i + firstRow]], layout.shopList[2], layout.shopList[3], 0,
                            1, layout.shopList[1] * i + 1);
                    drawText(itemNames[itemIds[i + firstRow]], layout.shopList[4],
                            layout.shopList[3] + layout.shopList[1] * i + 20, textColors[2], 36);
                    drawNumber(graphics, costTable[i + firstRow], layout.shopList[5],
                            layout.shopList[3] + layout.shopList[1] * i + 6, digitSizes[3][0], digitSizes[3][1], digitImages[3]);
                    canvas.drawImage(iconImages[2], layout.shopList[6], layout.shopList[3] + layout.shopList[1] * i + 7, 0, 0, 0);
                    canvas.drawImage(iconImages[3], layout.shopList[7], layout.shopList[3] + layout.shopList[1] * i + 7, 0, 0, 0);
                    drawNumber(graphics, counters[i + firstRow], layout.shopList[8],
                            layout.shopList[3] + layout.shopList[1] * i + 6, digitSizes[1][0], digitSizes[1][1], digitImages[1]);
                }
                if (blinkPhase < 3) {
                    // The selection frame moves down one list row for each step of cursor past
                    // firstRow.
                    drawRect(layout.selectionFrame[0], layout.selectionFrame[1] + (cursor - firstRow) * layout.shopList[1],
                            layout.selectionFrame[2], layout.selectionFrame[3], layout.selectionFrame[4]);
                    drawRect(layout.selectionFrame[0] + 1, layout.selectionFrame[1] + 1 + (cursor - firstRow) * layout.shopList[1],
                            layout.selectionFrame[2] - 2, layout.selectionFrame[3] - 2, layout.selectionFrame[5]);
                }
                drawBox(layout.infoBox, 0, 5, 7);
                for (int i = 0; i < infoCorners.length; i += 3) {
                    canvas.drawRegion(frameImages[10], 0, 0, 11, 11, infoCorners[i], infoCorners[i + 1], 0, infoCorners[i + 2],
                            0, 0);
                }
                // Ids 8..31 take their detail line from defaultSkills[id - 8], so id 16 uses entry
                // 8. Other ids wrap the description over three lines instead.
                if (itemIds[cursor] > 7 && itemIds[cursor] < 32) {
                    buildDescription(defaultSkills[itemIds[cursor] - 8], 0);
                    drawText(itemDescriptions[itemIds[cursor]], 120, layout.infoBox[1] + 4, textColors[1], 17);
                    drawText(bonusText, layout.infoBox[0] + 4, layout.infoBox[1] + 30, textColors[1], 20);
                } else {
                    drawWrappedText(graphics, itemDescriptions[itemIds[cursor]], layout.infoBox[0] + 4,
                            layout.infoBox[1] + 4, layout.infoBox[2] - 8, 0, 3, textColors[1], 20);
                }
                drawSoftKeys(2);
                switch (shopY) {
                    case 1:
                    case 2:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawText(shopTexts[shopY - 1], 120, layout.infoBox[1] - 70, textColors[8], 17);
                        break screen;
                    case 3:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawWrappedText(graphics, systemTexts[3], layout.infoBox[0] + 5, layout.infoBox[1] - 75,
                                layout.infoBox[2] - 10, 0, 3, textColors[8], 20);
                        break;
                    default:
                        break;
                }
                return;
            case 8:
                drawBox(levelUpBox, 0, 5, 7);
                for (int i = 0; i < levelUpCorners.length; i += 3) {
                    // Corner triples start at i 0, 3, 6 and 9. Only the first two corners use the
                    // 71 by 64 piece of frameImages[6]; the last two use the 10 by 10 piece of
                    // frameImages[7].
                    if (i < 5) {
                        canvas.drawRegion(frameImages[6], 0, 0, 71, 64, levelUpCorners[i], levelUpCorners[i + 1], 0,
                                levelUpCorners[i + 2], 0, 0);
                    } else {
                        canvas.drawRegion(frameImages[7], 0, 0, 10, 10, levelUpCorners[i], levelUpCorners[i + 1], 0,
                                levelUpCorners[i + 2], 0, 0);
                    }
                }
                canvas.drawImage(labelImages[12], 120, 81, 17, 0, 0);
                canvas.drawImage(labelImages[13], 85, 102, 0, 0, 0);
                // stats[9] - 1 is drawn beside stats[9], so the view shows the value before and
                // after a rise of one.
                drawNumber(graphics, canvas.world.characters[0][0].state[9] - 1, 111, 103, digitSizes[2][0], digitSizes[2][1],
                        digitImages[2]);
                canvas.drawImage(iconImages[7], 130, 105, 0, 0, 0);
                drawNumber(graphics, canvas.world.characters[0][0].state[9], 141, 103, digitSizes[2][0], digitSizes[2][1],
                        digitImages[2]);
                // levelUpRows[0] is the label x, so the rows start at 1. Row i uses labelImages[i
                // + 13] and the values levelUpStats[0][i - 1] and levelUpStats[1][i - 1].
                for (int i = 1; i < levelUpRows.length; i++) {
                    canvas.drawImage(labelImages[i + 13], levelUpRows[0], levelUpRows[i], 17, 0, 0);
                    drawText(new StringBuffer().append("").append(levelUpStats[0][i - 1]).toString(), levelUpColumns[0],
                            levelUpColumns[i + 1], 16643472, 17);
                    canvas.drawImage(iconImages[7], levelUpRows[0] + 60, levelUpRows[i] + 5, 0, 0, 0);
                    drawText(new StringBuffer().append("").append(levelUpStats[1][i - 1]).toString(), levelUpColumns[1],
                            levelUpColumns[i + 1], 16643472, 17);
                }
                drawSoftKeys(2);
                return;
            case 10:
                if (shopY == 0) {
                    drawBox(layout.infoBox, -80, 2, 7);
                    drawWrappedText(graphics, promptTexts[6], layout.infoBox[0] + 5, layout.infoBox[1] - 75,
                            layout.infoBox[2] - 10, 0, 3, textColors[8], 20);
                    return;
                }
                drawBackground(3);
                for (int i = 0; i < 4; i++) {
                    // Only the hovered panel gets the frame. In shopY 2 it also lists that
                    // hero's four skill names, skillNames[i << 2] through skillNames[(i << 2) +
                    // 3].
                    if (slotChoice == i && shopY > 0) {
                        if (blinkPhase < 2) {
                            drawRect(layout.heroPanel[0] - 2, layout.heroPanel[1] + 30 - 2 + i * 40, layout.heroPanel[2] + 4,
                                    layout.heroPanel[3] + 4, 16767744);
                        }
                        if (shopY == 2) {
                            drawBox(layout.infoBox, 10, 2, 7);
                            drawWrappedText(graphics,
                                    new StringBuffer().append("\u7279\u6b8a\u6280\u80fd\uff1a").append(skillNames[i << 2])
                                    .append("\uff0c").append(skillNames[(i << 2) + 1]).append("\uff0c")
                                    .append(skillNames[(i << 2) + 2]).append("\uff0c").append(skillNames[(i << 2) + 3])
                                    .toString(), layout.infoBox[0] + 5, layout.infoBox[1] + 15, layout.infoBox[2] - 10, 0, 4,
                                    textColors[8], 20);
                        }
                    }
                    // Panels stack 40 px apart, starting 30 px below heroPanel's y, so panel 2
                    // sits 110 px down.
                    drawBox(layout.heroPanel, i * 40 + 30, 5, 7);
                    canvas.drawImage(labelImages[i + 26], 120, layout.heroPanel[1] + i * 40 + 30, 17, 0, 5);
                }
                if (shopY == 1) {
                    drawBox(layout.infoBox, -80, 2, 7);
                    drawWrappedText(graphics, promptTexts[7], layout.infoBox[0] + 5, layout.infoBox[1] - 75,
                            layout.infoBox[2] - 10, 0, 3, textColors[8], 20);
                }
                drawSoftKeys(2);
                return;
            case 11:
                for (int i = 0; i < 4; i++) {
                    fillRect(pauseMenuBox[0] + i, pauseMenuBox[1] + i, pauseMenuBox[2] - (i << 1), pauseMenuBox[3] - (i << 1),
                            pauseMenuBox[i + 4]);
                }
                for (int i = 0; i < pauseMenuCorners.length; i += 3) {
                    canvas.drawRegion(frameImages[4], 0, 0, 21, 27, pauseMenuCorners[i], pauseMenuCorners[i + 1], 0,
                            pauseMenuCorners[i + 2], 0, 0);
                }
                for (int i = 0; i < pauseMenuList[0]; i++) {
                    if (menuCursor == i && blinkPhase < 3) {
                        fillRect(pauseMenuList[2], pauseMenuList[3] + i * pauseMenuList[1], pauseMenuList[4], pauseMenuList[5],
                                pauseMenuList[7]);
                    } else {
                        fillRect(pauseMenuList[2], pauseMenuList[3] + i * pauseMenuList[1], pauseMenuList[4], pauseMenuList[5],
                                pauseMenuList[6]);
                    }
                    canvas.drawImage(frameImages[5], pauseMenuList[2], pauseMenuList[3], 0, 0, i * pauseMenuList[1]);
                    canvas.drawImage(labelImages[i + 5], 120, pauseMenuList[3] + 4, 17, 0, i * pauseMenuList[1]);
                }
                drawSoftKeys(2);
                return;
            case 12:
                drawTitleAnimation();
                // The prompt is drawn on one frame in three (frameCount % 3 == 1), which makes it
                // blink.
                if (introStage == 1 && seqGroup == 1 && frameCount % 3 == 1) {
                    drawText("\u63090\u952e\u7ee7\u7eed", 120, 315, textColors[6], 33);
                    return;
                }
                break;
            case 13:
                if (storyTimer >= storyDelay) {
                    // tick is scaled by four to give the percentage, so 25 reads as 100%.
                    drawLoadingBar(canvas.tick << 2, 1);
                    drawText(new StringBuffer().append("\u8bfb\u53d6\uff1a").append(canvas.tick << 2).append("%")
                            .toString(), 120, 220, textColors[6], 17);
                    // A tip appears only once tick passes 1, the tip table is loaded, and
                    // the index lies inside it.
                    if (canvas.tick > 1 && loadingTips != null && loadingTipIndex < loadingTips.length) {
                        drawWrappedText(graphics, loadingTips[loadingTipIndex], 30, 100, 180, 0, 5, textColors[6], 0);
                        return;
                    }
                    break;
                }
                fillRect(0, 0, 240, 320, 0);
                switch (shopY) {
                    case 0:
                        if (storyTexts != null && storyTimer > 2) {
                            // The text holds still until storyTimer reaches 250, then rises one
                            // pixel per tick; at 300 its top is at -30. The last argument grows by
                            // one every two ticks, so timer 10 gives 4.
                            if (storyTimer > 250) {
                                drawWrappedText(graphics, storyTexts[0], 10, 20 - (storyTimer - 250), 220, 0, 25, 16777215, 0,
                                        storyTimer / 2 - 1);
                            } else {
                                drawWrappedText(graphics, storyTexts[0], 10, 20, 220, 0, 25, 16777215, 0, storyTimer / 2 - 1);
                            }
                            // The skip hint stays visible while storyTimer is below 390.
                            if (storyTimer < 390) {
                                drawText("\u63095\u952e\u8df3\u8fc7", 120, 315, textColors[6], 33);
                            }
                        }
                        break;
                    case 1:
                        if (storyTexts != null) {
                            drawWrappedText(graphics, storyTexts[0], 10, -130, 220, 0, 20, 16777215, 0);
                        }
                        drawText("\u63095\u952e\u7ee7\u7eed", 120, 315, textColors[6], 33);
                        break;
                    case 2:
                        drawText("500\u5e74\u4e4b\u540e", 120, 160, textColors[6], 33);
                        break;
                    case 3:
                    case 5:
                    case 7:
                        if (storyImage != null) {
                            canvas.drawImage(storyImage, 0, 0, 0, 0, 0);
                        }
                        // This clip keeps the caption in the strip from y 172 down, below the
                        // picture.
                        graphics.setClip(0, 172, 240, 150);
                        if (storyTexts != null && storyTimer > 2) {
                            // shopY 3, 5 and 7 pick storyTexts[1], storyTexts[2] and
                            // storyTexts[3].
                            drawWrappedText(graphics, storyTexts[shopY / 2], 10, 178, 220, 0, 20, 16777215, 0,
                                    storyTimer / 2 - 1);
                        }
                        if (storyTimer < 90) {
                            drawText("\u63095\u952e\u8df3\u8fc7", 120, 315, textColors[6], 33);
                        }
                        break;
                    case 8:
                        drawText("\u5e8f\u7ae0---\u9ed1\u6697\u6765\u4e34", 120, 160, textColors[6], 33);
                        break;
                    default:
                        break;
                }
                // This restores the full clip; without it, the narrowed clip from cases 3, 5 and 7
                // would stay on this Graphics for any drawing that follows.
                graphics.setClip(0, 0, 240, 320);
                return;
            case 14:
                eventView: switch (cameraY2) {
                    case 1:
                        // From tick 20, marker 4 replaces marker 6, which shows on ticks 5..19.
                        if (promptFrame >= 20) {
                            drawMarker(4, 20, 260);
                            break;
                        }
                        if (promptFrame >= 5) {
                            drawMarker(6, 80, 260);
                        }
                        break;
                    case 2:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawWrappedText(graphics, eventTexts[1], layout.infoBox[0] + 5, layout.infoBox[1] - 70,
                                layout.infoBox[2] - 10, 0, 2, textColors[8], 20);
                        break;
                    case 3:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawWrappedText(graphics, eventTexts[2], layout.infoBox[0] + 5, layout.infoBox[1] - 70,
                                layout.infoBox[2] - 10, 0, 2, textColors[8], 20);
                        break;
                    case 4:
                        // For the first 10 ticks the screen flashes: red (0xFF0000) when
                        // promptFrame % 3 == 2 and white otherwise. Ticks 10..29 show
                        // eventTexts[4]. From tick 30 on, the stat panel of units[40 + heroIndex]
                        // is shown under the title itemNames[3].
                        if (promptFrame < 10) {
                            if (promptFrame % 3 == 2) {
                                fillRect(0, 0, 240, 320, 16711680);
                                break;
                            }
                            fillRect(0, 0, 240, 320, 16777215);
                            break;
                        }
                        if (promptFrame < 30) {
                            drawBox(layout.infoBox, -80, 2, 7);
                            drawWrappedText(graphics, eventTexts[cameraY2], layout.infoBox[0] + 5, layout.infoBox[1] - 65,
                                    layout.infoBox[2] - 10, 0, 2, textColors[8], 20);
                            break;
                        }
                        for (int i = 0; i < 3; i++) {
                            if (i == 2) {
                                fillRect(layout.infoBox[0] + 2, layout.infoBox[1] + 2 - 100, layout.infoBox[2] - 4,
                                        (layout.infoBox[3] << 1) - 4 + 10, layout.infoBox[7]);
                            } else {
                                fillRect(layout.infoBox[0] + i, layout.infoBox[1] + i - 100, layout.infoBox[2] - i * 2,
                                        (layout.infoBox[3] << 1) - i * 2 + 10, layout.infoBox[i + 4]);
                            }
                        }
                        drawText(itemNames[3], 120, layout.infoBox[1] - 90, textColors[8], 17);
                        drawText(new StringBuffer().append(bonusLabels[5])
                                .append(canvas.world.characters[40 + canvas.world.hero][0].state[9]).toString(),
                                layout.infoBox[0] + 5, layout.infoBox[1] - 67, textColors[8], 20);
                        drawText(new StringBuffer().append(bonusLabels[0])
                                .append(canvas.world.characters[40 + canvas.world.hero][0].timers[1]).toString(),
                                layout.infoBox[0] + 5, layout.infoBox[1] - 44, textColors[8], 20);
                        drawText(new StringBuffer().append(bonusLabels[2])
                                .append(canvas.world.characters[40 + canvas.world.hero][0].timers[3]).toString(),
                                layout.infoBox[0] + 5, layout.infoBox[1] - 21, textColors[8], 20);
                        drawText(new StringBuffer().append(bonusLabels[3])
                                .append(canvas.world.characters[40 + canvas.world.hero][0].timers[4]).toString(),
                                layout.infoBox[0] + 5, layout.infoBox[1] + 2, textColors[8], 20);
                        drawText(new StringBuffer().append(bonusLabels[4])
                                .append(canvas.world.characters[40 + canvas.world.hero][0].timers[5]).toString(),
                                layout.infoBox[0] + 5, layout.infoBox[1] + 25, textColors[8], 20);
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        drawRect(dialogBox[0], dialogBox[1], dialogBox[2], dialogBox[3], dialogBox[4]);
                        drawRect(dialogBox[0] + 1, dialogBox[1] + 1, dialogBox[2] - 2, dialogBox[3] - 2, dialogBox[5]);
                        for (int i = 0; i < 5; i++) {
                            canvas.drawImage(frameImages[21], dialogBox[0], dialogBox[1], 0, 2 + i * 44, 2);
                        }
                        for (int i = 0; i < dialogCorners.length; i += 3) {
                            canvas.drawRegion(frameImages[10], 0, 0, 11, 11, dialogCorners[i], dialogCorners[i + 1], 0,
                                    dialogCorners[i + 2], 0, 0);
                        }
                        // Step 5 shows bubbleTexts[2]; steps 6..8 show the bubble text with their
                        // own number.
                        switch (cameraY2) {
                            case 5:
                                drawWrappedText(graphics, bubbleTexts[2], dialogBox[0] + 4, dialogBox[1] + 4, dialogBox[2] - 8,
                                        0, 4, textColors[7], 0);
                                break eventView;
                            default:
                                drawWrappedText(graphics, bubbleTexts[cameraY2], dialogBox[0] + 4, dialogBox[1] + 4,
                                        dialogBox[2] - 8, 0, 4, textColors[7], 0);
                                break eventView;
                        }
                    case 9:
                        // The three markers show only for the first three ticks, and the text box
                        // appears from tick 10.
                        if (promptFrame <= 2) {
                            drawMarker(1, 60, 200);
                            drawMarker(2, 100, 200);
                            drawMarker(3, 140, 200);
                        }
                        if (promptFrame >= 10) {
                            drawBox(layout.infoBox, -80, 2, 7);
                            drawWrappedText(graphics, eventTexts[0], layout.infoBox[0] + 5, layout.infoBox[1] - 70,
                                    layout.infoBox[2] - 10, 0, 2, textColors[8], 20);
                        }
                        break;
                    case 10:
                        // The flash follows the same pattern as step 4, then the screen turns
                        // black from tick 10.
                        if (promptFrame < 10) {
                            if (promptFrame % 3 == 2) {
                                fillRect(0, 0, 240, 320, 16711680);
                                break;
                            }
                            fillRect(0, 0, 240, 320, 16777215);
                            break;
                        }
                        fillRect(0, 0, 240, 320, 0);
                        break;
                    case 11:
                        if (promptFrame <= 2) {
                            drawMarker(5, 80, 150);
                        }
                        break;
                    default:
                        break;
                }
                // This flash is painted after the event content, so on every fourth tick
                // (effectTimer % 4 == 3) white covers everything drawn above.
                switch (effectType) {
                    case 7:
                        if (effectTimer % 4 == 3) {
                            fillRect(0, 0, 240, 320, 16777215);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 15:
                drawBackground(-1);
                canvas.drawImage(labelImages[42], 120, 14, 17, 0, 0);
                for (int i = 0; i < aboutLines.length; i++) {
                    drawText(aboutLines[i], 20, 50 + i * (fontHeight + 1), 16777215, 0);
                }
                drawSoftKeys(1);
                return;
            case 16:
                drawBackground(-1);
                canvas.drawImage(labelImages[41], 120, 14, 17, 0, 0);
                for (int i = 0; i < helpPages[helpPage].length; i++) {
                    drawText(helpPages[helpPage][i], 20, 50 + i * (fontHeight + 1), 16777215, 0);
                }
                // Each arrow appears only when a neighbouring page exists on that side.
                if (helpPage > 0) {
                    canvas.drawImage(iconImages[0], 2, 139, 0, 0, 0);
                }
                if (helpPage < helpPages.length - 1) {
                    canvas.drawImage(iconImages[1], 222, 139, 0, 0, 0);
                }
                // The page counter is one-based, so page 0 of three reads 1/3.
                drawText(new StringBuffer().append(helpPage + 1).append("/").append(helpPages.length).toString(), 120, 316,
                        16777215, 33);
                drawSoftKeys(1);
                return;
            case 17:
                drawBackground(-1);
                canvas.drawImage(labelImages[40], 120, 14, 17, 0, 0);
                drawText("\u97f3\u91cf\u8bbe\u7f6e", 120, 118, 16777215, 17);
                // Each bar sits 22 px right of the previous one and is 10 px taller with its top
                // 10 px higher, so every bottom lands at 184. For example, bar 2 has y 153 and
                // height 31. Bars below the volume use the first colour.
                for (int i = 0; i < 3; i++) {
                    if (buttonIndex > i) {
                        fillRect(94 + i * 22, 173 - i * 10, 8, 11 + i * 10, 13072699);
                    } else {
                        fillRect(94 + i * 22, 173 - i * 10, 8, 11 + i * 10, 16643662);
                    }
                }
                drawSoftKeys(1);
                return;
            case 18:
                if (shopY < 0) {
                    if (shopY == -3) {
                        drawBox(layout.tradeMenuBox, 0, 5, 7);
                        for (int i = 0; i < tradeMenuCorners.length; i += 3) {
                            canvas.drawRegion(frameImages[4], 0, 0, 21, 27, tradeMenuCorners[i], tradeMenuCorners[i + 1], 0,
                                    tradeMenuCorners[i + 2], 0, 0);
                        }
                        drawText(tradeTexts[0], 120, layout.tradeMenuBox[1] + 8, 0, 17);
                        drawText(tradeTexts[1], 120, layout.tradeMenuBox[1] + 47, 0, 17);
                        drawText(tradeTexts[2], 120, layout.tradeMenuBox[1] + 71, 0, 17);
                        drawText(tradeTexts[3], 120, layout.tradeMenuBox[1] + 95, 0, 17);
                        // The choice arrow starts 47 px below the box top and steps 24 px per
                        // forgeMode.
                        canvas.drawImage(iconImages[15], 159, layout.tradeMenuBox[1], 0, 0, 47 + forgeMode * 24);
                        drawSoftKeys(2);
                        return;
                    }
                    drawRect(dialogBox[0], dialogBox[1], dialogBox[2], dialogBox[3], dialogBox[4]);
                    drawRect(dialogBox[0] + 1, dialogBox[1] + 1, dialogBox[2] - 2, dialogBox[3] - 2, dialogBox[5]);
                    for (int i = 0; i < 5; i++) {
                        canvas.drawImage(frameImages[21], dialogBox[0], dialogBox[1], 0, 2 + i * 44, 2);
                    }
                    for (int i = 0; i < dialogCorners.length; i += 3) {
                        canvas.drawRegion(frameImages[10], 0, 0, 11, 11, dialogCorners[i], dialogCorners[i + 1], 0,
                                dialogCorners[i + 2], 0, 0);
                    }
                    canvas.drawImage(portraitImages[5], dialogBox[0], dialogBox[1], 40, dialogBox[2] - 4, 4);
                    drawWrappedText(graphics, dialogs[4][hintLine], dialogBox[0] + 4, dialogBox[1] + 4, dialogBox[2] - 8,
                            lineIndex, 4, textColors[7], 0);
                    return;
                }
                drawBackground(5);
                for (int i = 0; i < 5; i++) {
                    // Divider 1 is left out in this screen.
                    if (i < 3) {
                        if (i != 1) {
                            canvas.drawImage(frameImages[13], layout.panelDividers[3], layout.panelDividers[i], 0, 0, 0);
                        }
                    } else {
                        canvas.drawImage(frameImages[14], layout.panelDividers[i], layout.panelDividers[0], 0, 0, 4);
                    }
                }
                drawBox(layout.tradeBox, 0, 5, 7);
                for (int i = 0; i < tradeCorners.length; i += 3) {
                    canvas.drawRegion(frameImages[10], 0, 0, 11, 11, tradeCorners[i], tradeCorners[i + 1], 0, tradeCorners[i + 2],
                            0, 0);
                }
                canvas.drawImage(frameImages[11], layout.tradeSlotPos[0], layout.tradeSlotPos[2], 0, 0, 0);
                // slot value 100 stands for the equipped weapon
                if (forgeSlots[0] == 100 && equipRows[0][0] >= 0) {
                    canvas.drawImage(canvas.enemyManager.propImages[equipRows[0][0]], layout.tradeSlotPos[0], layout.tradeSlotPos[2],
                            0, 1, 1);
                } else if (forgeSlots[0] >= 0 && cells[forgeSlots[0]][0] >= 0) {
                    canvas.drawImage(canvas.enemyManager.propImages[cells[forgeSlots[0]][0]], layout.tradeSlotPos[0],
                            layout.tradeSlotPos[2], 0, 1, 1);
                }
                canvas.drawImage(frameImages[11], layout.tradeSlotPos[1], layout.tradeSlotPos[2], 0, 0, 0);
                // Slot 1 holds only bag indices. A value of -1 leaves either slot empty.
                if (forgeSlots[1] >= 0 && cells[forgeSlots[1]][0] >= 0) {
                    canvas.drawImage(canvas.enemyManager.propImages[cells[forgeSlots[1]][0]], layout.tradeSlotPos[1],
                            layout.tradeSlotPos[2], 0, 1, 1);
                }
                for (int i = 0; i < layout.itemList[0]; i++) {
                    // In this screen the list is drawn 70 px below where layout.itemList places
                    // it; the highlight and the scroll bar carry the same offset.
                    canvas.drawImage(frameImages[11], layout.itemList[2], layout.itemList[3] + 70, 0, 0, layout.itemList[1] * i);
                    // shopY 0 lists forgeBases, which holds bag indices or 100 for the equipped
                    // weapon. Higher subStates list forgeMaterials. Rows past the list size stay as
                    // empty frames.
                    if (shopY == 0) {
                        if (i + firstRow < baseCount) {
                            if (forgeBases[i + firstRow] == 100) {
                                canvas.drawImage(canvas.enemyManager.propImages[equipRows[0][0]], layout.itemList[2],
                                        layout.itemList[3] + 70, 0, 1, layout.itemList[1] * i + 1);
                                drawText(itemNames[equipRows[0][0]], layout.itemList[4],
                                        layout.itemList[3] + layout.itemList[1] * i + 20 + 70, 16777215, 36);
                            } else {
                                canvas.drawImage(canvas.enemyManager.propImages[cells[forgeBases[i + firstRow]][0]], layout.itemList[2],
                                        layout.itemList[3] + 70, 0, 1, layout.itemList[1] * i + 1);
                                drawText(itemNames[cells[forgeBases[i + firstRow]][0]], layout.itemList[4],
                                        layout.itemList[3] + layout.itemList[1] * i + 20 + 70, 16777215, 36);
                            }
                        }
                    } else if (shopY > 0 && i + firstRow < materialCount) {
                        canvas.drawImage(canvas.enemyManager.propImages[cells[forgeMaterials[i + firstRow]][0]], layout.itemList[2],
                                layout.itemList[3] + 70, 0, 1, layout.itemList[1] * i + 1);
                        drawText(itemNames[cells[forgeMaterials[i + firstRow]][0]], layout.itemList[4],
                                layout.itemList[3] + layout.itemList[1] * i + 20 + 70, 16777215, 36);
                    }
                }
                if (blinkPhase < 2) {
                    canvas.drawImage(frameImages[12], layout.itemList[2], layout.itemList[3] + 70, 0, -2,
                            -2 + layout.itemList[1] * (cursor - firstRow));
                }
                fillRect(layout.listScrollBar[0], layout.listScrollBar[1] + 70, layout.listScrollBar[2], layout.listScrollBar[3],
                        layout.listScrollBar[4]);
                canvas.drawImage(iconImages[11], layout.listScrollBar[5], layout.listScrollBar[6], 0, 0, 70);
                canvas.drawRegion(iconImages[11], 0, 0, 9, 9, layout.listScrollBar[5], layout.listScrollBar[7] + 70, 0, 1, 0, 0);
                if (cursor == 0) {
                    canvas.drawImage(iconImages[10], layout.listScrollBar[5], layout.listScrollBar[8], 0, 0, 70);
                } else if (shopY == 0) {
                    canvas.drawImage(iconImages[10], layout.listScrollBar[5], layout.listScrollBar[8], 0, 0,
                            70 + cursor * (110 / (baseCount - 1)));
                } else if (shopY > 0 && shopY < 3) {
                    canvas.drawImage(iconImages[10], layout.listScrollBar[5], layout.listScrollBar[8], 0, 0,
                            70 + cursor * (110 / (materialCount - 1)));
                }
                drawSoftKeys(2);
                switch (shopY) {
                    case 0:
                        drawText(tradeTexts[4], 120, layout.itemList[3] + 65, 12310271, 33);
                        if (slotBlink < 2) {
                            canvas.drawImage(frameImages[12], layout.tradeSlotPos[0], layout.tradeSlotPos[2], 0, -2, -2);
                            break screen;
                        }
                        break;
                    case 1:
                        drawText(tradeTexts[4], 120, layout.itemList[3] + 65, 12310271, 33);
                        if (slotBlink < 2) {
                            canvas.drawImage(frameImages[12], layout.tradeSlotPos[1], layout.tradeSlotPos[2], 0, -2, -2);
                            break screen;
                        }
                        break;
                    case 2:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawText(tradeTexts[5], 120, layout.infoBox[1] - 70, textColors[8], 17);
                        drawText(promptTexts[1], layout.infoBox[0] + 5, layout.infoBox[1] - 40, textColors[8], 20);
                        drawText(promptTexts[2], layout.infoBox[0] + layout.infoBox[2] - 5, layout.infoBox[1] - 40,
                                textColors[8], 24);
                        break screen;
                    case 3:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawText(tradeTexts[6], 120, layout.infoBox[1] - 60, textColors[8], 17);
                        break screen;
                    case 4:
                        drawBox(layout.infoBox, -80, 2, 7);
                        // forgeMessage selects which trade text the result box shows.
                        drawText(tradeTexts[forgeMessage], 120, layout.infoBox[1] - 60, 16728355, 17);
                        break;
                    default:
                        break;
                }
                return;
            case 19:
                if (shopY < 0) {
                    drawRect(dialogBox[0], dialogBox[1], dialogBox[2], dialogBox[3], dialogBox[4]);
                    drawRect(dialogBox[0] + 1, dialogBox[1] + 1, dialogBox[2] - 2, dialogBox[3] - 2, dialogBox[5]);
                    for (int i = 0; i < 5; i++) {
                        canvas.drawImage(frameImages[21], dialogBox[0], dialogBox[1], 0, 2 + i * 44, 2);
                    }
                    for (int i = 0; i < dialogCorners.length; i += 3) {
                        canvas.drawRegion(frameImages[10], 0, 0, 11, 11, dialogCorners[i], dialogCorners[i + 1], 0,
                                dialogCorners[i + 2], 0, 0);
                    }
                    canvas.drawImage(portraitImages[2], dialogBox[0], dialogBox[1], 40, dialogBox[2] - 4, 4);
                    drawWrappedText(graphics, dialogs[3][hintLine], dialogBox[0] + 4, dialogBox[1] + 4, dialogBox[2] - 8,
                            lineIndex, 4, textColors[7], 0);
                    return;
                }
                drawBackground(6);
                canvas.drawImage(labelImages[37], layout.craftTitlePos[0], layout.craftTitlePos[1], 0, 0, 0);
                for (int i = 0; i < layout.craftList[0]; i++) {
                    canvas.drawImage(frameImages[11], layout.craftList[2], layout.craftList[3], 0, 0, layout.craftList[1] * i);
                    canvas.drawImage(canvas.enemyManager.propImages[craftProducts[i + firstRow]], layout.craftList[2], layout.craftList[3],
                            0, 1, 1 + layout.craftList[1] * i);
                    drawText(itemNames[craftProducts[i + firstRow]], layout.craftList[4],
                            layout.craftList[3] + layout.craftList[1] * i + 20, textColors[2], 36);
                    // A recipe row is {item, count} or {item, count, item, count}. The second
                    // ingredient's icon is drawn only for four-entry rows. recipes and
                    // craftProducts share the index i + firstRow.
                    if (recipes[i + firstRow].length > 2) {
                        canvas.drawImage(frameImages[11], layout.craftList[5], layout.craftList[3] + layout.craftList[1] * i, 0,
                                0, 0);
                        canvas.drawImage(canvas.enemyManager.propImages[recipes[i + firstRow][2]], layout.craftList[5],
                                layout.craftList[3] + layout.craftList[1] * i, 0, 1, 1);
                    }
                    canvas.drawImage(frameImages[11], layout.craftList[6], layout.craftList[3] + layout.craftList[1] * i, 0, 0,
                            0);
                    canvas.drawImage(canvas.enemyManager.propImages[recipes[i + firstRow][0]], layout.craftList[6],
                            layout.craftList[3] + layout.craftList[1] * i, 0, 1, 1);
                }
                if (blinkPhase < 3) {
                    drawRect(layout.selectionFrame[0], layout.selectionFrame[1] + (cursor - firstRow) * layout.craftList[1],
                            layout.selectionFrame[2], layout.selectionFrame[3], layout.selectionFrame[4]);
                    drawRect(layout.selectionFrame[0] + 1,
                            layout.selectionFrame[1] + 1 + (cursor - firstRow) * layout.craftList[1],
                            layout.selectionFrame[2] - 2, layout.selectionFrame[3] - 2, layout.selectionFrame[5]);
                }
                drawBox(layout.infoBox, 0, 5, 7);
                for (int i = 0; i < infoCorners.length; i += 3) {
                    canvas.drawRegion(frameImages[10], 0, 0, 11, 11, infoCorners[i], infoCorners[i + 1], 0, infoCorners[i + 2],
                            0, 0);
                }
                drawText(new StringBuffer().append(shopTexts[2]).append(itemNames[craftProducts[cursor]]).toString(), 120,
                        layout.infoBox[1] + 4, textColors[1], 17);
                drawText(shopTexts[3], layout.infoBox[0] + 4, layout.infoBox[1] + 30, textColors[1], 20);
                // With two ingredients, the second is listed on the upper line (+28) and the first
                // below it (+51).
                if (recipes[cursor].length > 2) {
                    drawText(new StringBuffer().append(itemNames[recipes[cursor][0]]).append("\u00d7").append(recipes[cursor][1])
                            .toString(), 110, layout.infoBox[1] + 51, textColors[1], 20);
                    drawText(new StringBuffer().append(itemNames[recipes[cursor][2]]).append("\u00d7").append(recipes[cursor][3])
                            .toString(), 110, layout.infoBox[1] + 28, textColors[1], 20);
                } else {
                    drawText(new StringBuffer().append(itemNames[recipes[cursor][0]]).append("\u00d7").append(recipes[cursor][1])
                            .toString(), 110, layout.infoBox[1] + 30, textColors[1], 20);
                }
                drawSoftKeys(2);
                switch (shopY) {
                    case 1:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawText(shopTexts[4], 120, layout.infoBox[1] - 70, textColors[8], 17);
                        drawText(promptTexts[1], layout.infoBox[0] + 5, layout.infoBox[1] - 40, textColors[8], 20);
                        drawText(promptTexts[2], layout.infoBox[0] + layout.infoBox[2] - 5, layout.infoBox[1] - 40,
                                textColors[8], 24);
                        break screen;
                    case 2:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawText(shopTexts[5], 120, layout.infoBox[1] - 60, textColors[8], 17);
                        break screen;
                    case 3:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawText(shopTexts[6], 120, layout.infoBox[1] - 60, textColors[8], 17);
                        break screen;
                    case 4:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawText(shopTexts[0], 120, layout.infoBox[1] - 60, textColors[8], 17);
                        break screen;
                    case 5:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawText(shopTexts[7], 120, layout.infoBox[1] - 60, textColors[8], 17);
                        break;
                    default:
                        break;
                }
                return;
            case 20:
                drawBackground(0);
                drawBox(statusBox, 0, 5, 7);
                for (int i = 0; i < statusCorners.length; i += 3) {
                    canvas.drawRegion(frameImages[10], 0, 0, 11, 11, statusCorners[i], statusCorners[i + 1], 0,
                            statusCorners[i + 2], 0, 0);
                }
                canvas.drawImage(portraitImages[0], statusCorners[0] + 5, statusCorners[1] + 5, 0, 0, 0);
                // Labels in the summary rows step by summaryRows[1], and their values step by
                // summaryRows[4].
                canvas.drawImage(labelImages[13], summaryRows[2], summaryRows[3], 0, 0, 0);
                drawText(new StringBuffer().append("").append(canvas.world.characters[0][0].state[9]).toString(), summaryRows[5],
                        summaryRows[6], textColors[2], 0);
                canvas.drawImage(labelImages[18], summaryRows[2], summaryRows[3], 0, 0, summaryRows[1]);
                drawText(new StringBuffer().append("").append(canvas.world.items[48]).toString(), summaryRows[5],
                        summaryRows[6] + summaryRows[4], textColors[2], 0);
                canvas.drawImage(labelImages[19], summaryRows[2], summaryRows[3], 0, 0, summaryRows[1] << 1);
                drawText(new StringBuffer().append("").append(canvas.world.exp).toString(), summaryRows[5],
                        summaryRows[6] + (summaryRows[4] << 1), textColors[2], 0);
                // world.nextExp is drawn one row above the first attribute row.
                canvas.drawImage(labelImages[11], attributeRows[2], attributeRows[3] - attributeRows[1], 0, 0, 0);
                drawText(new StringBuffer().append("").append(canvas.world.nextExp).toString(), attributeRows[5],
                        attributeRows[6] - attributeRows[4], textColors[2], 0);
                // Attribute rows 0..3 show statValues 2, 3, 0 and 1 in that order.
                for (int i = 0; i < attributeRows[0]; i++) {
                    canvas.drawImage(labelImages[i + 14], attributeRows[2], attributeRows[3], 0, 0, attributeRows[1] * i);
                    switch (i) {
                        case 0:
                            drawText(new StringBuffer().append("").append(statValues[2]).toString(), attributeRows[5],
                                    attributeRows[6] + attributeRows[4] * i, textColors[2], 0);
                            break;
                        case 1:
                            drawText(new StringBuffer().append("").append(statValues[3]).toString(), attributeRows[5],
                                    attributeRows[6] + attributeRows[4] * i, textColors[2], 0);
                            break;
                        case 2:
                            drawText(new StringBuffer().append("").append(statValues[0]).toString(), attributeRows[5],
                                    attributeRows[6] + attributeRows[4] * i, textColors[2], 0);
                            break;
                        case 3:
                            drawText(new StringBuffer().append("").append(statValues[1]).toString(), attributeRows[5],
                                    attributeRows[6] + attributeRows[4] * i, textColors[2], 0);
                            break;
                        default:
                            break;
                    }
                }
                canvas.drawImage(frameImages[9], softKeyFrame[0], softKeyFrame[2], 0, 0, 0);
                canvas.drawRegion(frameImages[9], 0, 0, 43, 117, softKeyFrame[1], softKeyFrame[2], 0, 2, 0, 0);
                drawSoftKeys(2);
                return;
            case 22:
                switch (shopY) {
                    case -2:
                    case -1:
                        drawRect(dialogBox[0], dialogBox[1], dialogBox[2], dialogBox[3], dialogBox[4]);
                        drawRect(dialogBox[0] + 1, dialogBox[1] + 1, dialogBox[2] - 2, dialogBox[3] - 2, dialogBox[5]);
                        for (int i = 0; i < 5; i++) {
                            canvas.drawImage(frameImages[21], dialogBox[0], dialogBox[1], 0, 2 + i * 44, 2);
                        }
                        for (int i = 0; i < dialogCorners.length; i += 3) {
                            canvas.drawRegion(frameImages[10], 0, 0, 11, 11, dialogCorners[i], dialogCorners[i + 1], 0,
                                    dialogCorners[i + 2], 0, 0);
                        }
                        canvas.drawImage(portraitImages[1], dialogBox[0], dialogBox[1], 40, dialogBox[2] - 4, 4);
                        drawWrappedText(graphics, dialogs[5][hintLine], dialogBox[0] + 4, dialogBox[1] + 4, dialogBox[2] - 8,
                                lineIndex, 4, textColors[7], 0);
                        break screen;
                    case 0:
                        for (int i = 0; i < 4; i++) {
                            fillRect(modeMenuBox[0] + i, modeMenuBox[1] + i, modeMenuBox[2] - (i << 1), modeMenuBox[3] - (i << 1),
                                    modeMenuBox[i + 4]);
                        }
                        for (int i = 0; i < modeMenuCorners.length; i += 3) {
                            canvas.drawRegion(frameImages[4], 0, 0, 21, 27, modeMenuCorners[i], modeMenuCorners[i + 1], 0,
                                    modeMenuCorners[i + 2], 0, 0);
                        }
                        for (int i = 0; i < modeMenuList[0]; i++) {
                            if (confirmChoice == i && blinkPhase < 3) {
                                fillRect(modeMenuList[2], modeMenuList[3] + i * modeMenuList[1], modeMenuList[4], modeMenuList[5],
                                        modeMenuList[7]);
                            } else {
                                fillRect(modeMenuList[2], modeMenuList[3] + i * modeMenuList[1], modeMenuList[4], modeMenuList[5],
                                        modeMenuList[6]);
                            }
                            canvas.drawImage(frameImages[5], modeMenuList[2], modeMenuList[3], 0, 0, i * modeMenuList[1]);
                            canvas.drawImage(labelImages[i + 51], 120, modeMenuList[3] + 4, 17, 0, i * modeMenuList[1]);
                        }
                        drawSoftKeys(2);
                        break screen;
                    case 1:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawText(promptTexts[3], 120, layout.infoBox[1] - 70, textColors[8], 17);
                        drawText(promptTexts[1], layout.infoBox[0] + 5, layout.infoBox[1] - 33, textColors[8], 20);
                        drawText(promptTexts[2], layout.infoBox[0] + layout.infoBox[2] - 5, layout.infoBox[1] - 33,
                                textColors[8], 24);
                        break screen;
                    case 2:
                    case 3:
                        drawBox(layout.infoBox, -80, 2, 7);
                        // shopY 2 and 3 show promptTexts[4] and promptTexts[5].
                        drawText(promptTexts[2 + shopY], 120, layout.infoBox[1] - 50, textColors[8], 17);
                        break screen;
                    case 4:
                        drawBackground(3);
                        drawBox(layout.heroPanel, 0, 5, 7);
                        canvas.drawImage(frameImages[4], layout.heroCorners[0], layout.heroCorners[1], 0, 0, 0);
                        canvas.drawRegion(frameImages[4], 0, 0, 21, 27, layout.heroCorners[2], layout.heroCorners[3], 0, 2, 0, 0);
                        canvas.drawImage(labelImages[26 + slotChoice], 120, layout.heroPanel[1], 17, 0, 5);
                        canvas.drawImage(iconImages[0], layout.pageArrows[0], layout.pageArrows[2], 0, 0, 0);
                        canvas.drawImage(iconImages[1], layout.pageArrows[1], layout.pageArrows[2], 0, 0, 0);
                        for (int i = 0; i < layout.skillList[0]; i++) {
                            canvas.drawImage(frameImages[11], layout.skillList[2], layout.skillList[3], 0, 0,
                                    layout.skillList[1] * i);
                            canvas.drawImage(skillImages[i + (slotChoice << 2)], layout.skillList[2], layout.skillList[3], 0, 1,
                                    layout.skillList[1] * i + 1);
                            drawText(skillNames[i + (slotChoice << 2)], layout.skillList[4],
                                    layout.skillList[3] + layout.skillList[1] * i + 21, layout.skillLabelStyle[0], 36);
                            // Each skill row is paired with the hotkey label of the same index.
                            drawText(hotkeyLabels[i], layout.heroStatList[2], layout.skillList[3] + layout.skillList[1] * i + 21,
                                    layout.skillLabelStyle[0], 36);
                        }
                        if (blinkPhase < 2) {
                            canvas.drawImage(frameImages[12], layout.skillList[2],
                                    layout.skillList[3] + detailIndex * layout.skillList[1], 0, -2, -2);
                        }
                        drawRect(layout.skillInfoBox[0], layout.skillInfoBox[1], layout.skillInfoBox[2], layout.skillInfoBox[3],
                                layout.skillInfoBox[4]);
                        fillRect(layout.skillInfoBox[0] + 1, layout.skillInfoBox[1] + 1, layout.skillInfoBox[2] - 2,
                                layout.skillInfoBox[3] - 2, layout.skillInfoBox[5]);
                        for (int i = 0; i < skillInfoCorners.length; i += 3) {
                            canvas.drawRegion(frameImages[10], 0, 0, 11, 11, skillInfoCorners[i], skillInfoCorners[i + 1], 0,
                                    skillInfoCorners[i + 2], 0, 0);
                        }
                        drawWrappedText(graphics, skillDescriptions[(slotChoice << 2) + detailIndex],
                                layout.skillInfoBox[0] + 4, layout.skillInfoBox[1] + 4, layout.skillInfoBox[2] - 8, 0, 4,
                                13946291, 0);
                        canvas.drawImage(frameImages[9], softKeyFrame[0], softKeyFrame[2], 0, 0, 0);
                        canvas.drawRegion(frameImages[9], 0, 0, 43, 117, softKeyFrame[1], softKeyFrame[2], 0, 2, 0, 0);
                        drawSoftKeys(2);
                        break;
                    default:
                        break;
                }
                return;
            case 23:
                if (shopY < 0) {
                    drawRect(dialogBox[0], dialogBox[1], dialogBox[2], dialogBox[3], dialogBox[4]);
                    drawRect(dialogBox[0] + 1, dialogBox[1] + 1, dialogBox[2] - 2, dialogBox[3] - 2, dialogBox[5]);
                    for (int i = 0; i < 5; i++) {
                        canvas.drawImage(frameImages[21], dialogBox[0], dialogBox[1], 0, 2 + i * 44, 2);
                    }
                    for (int i = 0; i < dialogCorners.length; i += 3) {
                        canvas.drawRegion(frameImages[10], 0, 0, 11, 11, dialogCorners[i], dialogCorners[i + 1], 0,
                                dialogCorners[i + 2], 0, 0);
                    }
                    canvas.drawImage(portraitImages[6], dialogBox[0], dialogBox[1], 40, dialogBox[2] - 4, 4);
                    drawWrappedText(graphics, dialogs[0][hintLine], dialogBox[0] + 4, dialogBox[1] + 4, dialogBox[2] - 8,
                            lineIndex, 4, textColors[7], 0);
                    return;
                }
                break;
            case 25:
                return;
            case 26:
                switch (bossPhase) {
                    case 2:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawText(new StringBuffer().append(systemTexts[4]).append(hitCount).append(systemTexts[5]).toString(),
                                120, layout.infoBox[1] - 70, textColors[8], 17);
                        drawText(buttonLabels[0], layout.infoBox[0] + 5, layout.infoBox[1] - 40, textColors[8], 20);
                        drawText(buttonLabels[1], layout.infoBox[0] + layout.infoBox[2] - 5, layout.infoBox[1] - 40,
                                textColors[8], 24);
                        break screen;
                    default:
                        break screen;
                }
            case 27:
                fillRect(0, 0, 240, 320, 0);
                drawText("\u662f\u5426\u6253\u5f00\u58f0\u97f3", 120, 160, 9795096, 17);
                drawText("\u662f", 10, 298, 9795096, 17);
                drawText("\u5426", 230, 298, 9795096, 17);
                return;
            case 28:
                // Until quest stage 8 reaches 3, a negative shopY shows only the message box.
                // Otherwise any shopY below 3 draws the stage menu, with stageNames[5] as its
                // heading.
                if (canvas.progress.stageState[8] < 3 && shopY <= -1) {
                    drawBox(layout.infoBox, -80, 2, 7);
                    drawWrappedText(graphics, "\u6bbf\u4e0b\uff0c\u56fd\u738b\u965b\u4e0b\u8ba9\u60a8\u53bb\u4ed6\u90a3\u4e00\u8d9f",
                            layout.infoBox[0] + 5, layout.infoBox[1] - 70, layout.infoBox[2] - 10, 0, 2, textColors[8], 20);
                } else if (shopY < 3) {
                    drawBox(stageMenuBox, 0, 5, 7);
                    for (int i = 0; i < stageMenuCorners.length; i += 3) {
                        canvas.drawRegion(frameImages[4], 0, 0, 21, 27, stageMenuCorners[i], stageMenuCorners[i + 1], 0,
                                stageMenuCorners[i + 2], 0, 0);
                    }
                    drawText(stageNames[5], 120, 83, stageMenuBox[4], 17);
                    for (int i = 0; i < 5; i++) {
                        drawText(stageNames[i], 120, 107 + i * 24, stageMenuBox[4], 17);
                    }
                    drawSoftKeys(2);
                }
                switch (shopY) {
                    case 0:
                        // The arrow steps 24 px per stage, matching the text rows drawn from y
                        // 107.
                        canvas.drawImage(iconImages[15], 159, 105, 0, 0, cursorX * 24);
                        break screen;
                    case 1:
                        for (int i = 0; i < 3; i++) {
                            fillRect(floorBox[0] + i, floorBox[1] + i, floorBox[2] - (i << 1), floorBox[3] - (i << 1),
                                    stageMenuBox[i + 4]);
                        }
                        for (int i = 0; i < floorCorners.length; i += 3) {
                            canvas.drawRegion(frameImages[10], 0, 0, 11, 11, floorCorners[i], floorCorners[i + 1], 0,
                                    floorCorners[i + 2], 0, 0);
                        }
                        for (int i = 0; i < 4; i++) {
                            // A floor is drawn in stageMenuBox[7] while progressLevel is below its
                            // requirement, and in stageMenuBox[4] once it is met.
                            if (progressLevel < levelTable[cursorX][i]) {
                                drawText(floorNames[i], 27, 138 + i * 24, stageMenuBox[7], 20);
                            } else {
                                drawText(floorNames[i], 27, 138 + i * 24, stageMenuBox[4], 20);
                            }
                        }
                        canvas.drawImage(iconImages[15], 79, 136, 0, 0, cursorY * 24);
                        break screen;
                    case 2:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawText("\u9700\u8981\u5f00\u542f\u4e0a\u4e00\u5173\u5361", 120, layout.infoBox[1] - 50, textColors[8],
                                17);
                        break screen;
                    case 3:
                    case 4:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawText("\u9700\u8981\u5f00\u542f\u4e0b\u9762\u7684\u5173\u5361", 120, layout.infoBox[1] - 50,
                                textColors[8], 17);
                        break;
                    default:
                        break;
                }
                return;
            case 30:
                if (shopY < 0) {
                    drawRect(dialogBox[0], dialogBox[1], dialogBox[2], dialogBox[3], dialogBox[4]);
                    drawRect(dialogBox[0] + 1, dialogBox[1] + 1, dialogBox[2] - 2, dialogBox[3] - 2, dialogBox[5]);
                    for (int i = 0; i < 5; i++) {
                        canvas.drawImage(frameImages[21], dialogBox[0], dialogBox[1], 0, 2 + i * 44, 2);
                    }
                    for (int i = 0; i < dialogCorners.length; i += 3) {
                        canvas.drawRegion(frameImages[10], 0, 0, 11, 11, dialogCorners[i], dialogCorners[i + 1], 0,
                                dialogCorners[i + 2], 0, 0);
                    }
                    canvas.drawImage(portraitImages[4], dialogBox[0], dialogBox[1], 40, dialogBox[2] - 4, 4);
                    drawWrappedText(graphics, dialogs[1][hintLine], dialogBox[0] + 4, dialogBox[1] + 4, dialogBox[2] - 8,
                            lineIndex, 4, textColors[7], 0);
                    return;
                }
                fillRect(0, 0, 240, 320, raceBackground[4]);
                for (int i = 0; i < 2; i++) {
                    fillRect(0, raceBackground[i << 1], 240, raceBackground[(i << 1) + 1], raceBackground[i + 5]);
                }
                for (int i = 1; i < 4; i++) {
                    // Each line is drawn three times, 1 px apart: twice in trackStripes[3] and
                    // once in trackStripes[4]. It runs from x trackLines[2i] at y trackLines[0] to
                    // x trackLines[2i + 1] at y trackLines[1], and shifts left as raceScroll
                    // grows.
                    drawLine(trackLines[i << 1] - raceScroll, trackLines[0], trackLines[(i << 1) + 1] - raceScroll, trackLines[1],
                            trackStripes[3]);
                    drawLine(trackLines[i << 1] + 1 - raceScroll, trackLines[0], trackLines[(i << 1) + 1] + 1 - raceScroll,
                            trackLines[1], trackStripes[3]);
                    drawLine(trackLines[i << 1] + 2 - raceScroll, trackLines[0], trackLines[(i << 1) + 1] + 2 - raceScroll,
                            trackLines[1], trackStripes[4]);
                }
                for (int i = 0; i < trackStripes[0]; i++) {
                    fillRect(0, trackStripes[2] + trackStripes[1] * i, 240, 2, trackStripes[3]);
                    drawLine(0, trackStripes[2] + 2 + trackStripes[1] * i, 240, trackStripes[2] + 2 + trackStripes[1] * i,
                            trackStripes[4]);
                }
                // distance markers along the track
                for (int i = 8; i > 1; i -= 2) {
                    canvas.drawImage(iconImages[16], 930 - i * 84 - raceScroll, 110, 0, 0, 0);
                    drawNumber(graphics, i * 10, 936 - i * 84 - raceScroll, 118, digitSizes[3][0], digitSizes[3][1],
                            digitImages[3]);
                }
                canvas.drawImage(labelImages[36], 4, 4, 0, 0, 0);
                drawNumber(graphics, stake, 33, 6, digitSizes[3][0], digitSizes[3][1], digitImages[3]);
                drawNumber(graphics, canvas.world.items[48], 200, 5, digitSizes[3][0], digitSizes[3][1], digitImages[3]);
                canvas.world.drawRace(canvas.world.raceUnits, raceScroll);
                switch (shopY) {
                    case 0:
                        for (int i = 0; i < 4; i++) {
                            fillRect(raceIntroBox[0] + i, raceIntroBox[1] + i, raceIntroBox[2] - i * 2, raceIntroBox[3] - i * 2,
                                    raceIntroBox[i + 4]);
                        }
                        for (int i = 0; i < raceIntroCorners.length; i += 3) {
                            canvas.drawRegion(frameImages[4], 0, 0, 21, 27, raceIntroCorners[i], raceIntroCorners[i + 1], 0,
                                    raceIntroCorners[i + 2], 0, 0);
                        }
                        drawWrappedText(graphics,
                                "\u6e38\u620f\u603b\u662f\u8ba9\u4eba\u4eec\u6b23\u559c\u82e5\u72c2 \u6709\u65f6\u5019\u4e5f\u6709\u5fe7\u6101 \u4e0d\u8fc7\u6ca1\u5173\u7cfb\u53ea\u8981\u6ca1\u6709\u8f93\u6389\u5185\u88e4\u5c31\u597d",
                                raceIntroBox[0] + 4, raceIntroBox[1] + 4, raceIntroBox[2] - 8, 0, 7, textColors[7], 0);
                        drawText("\u4f60\u786e\u5b9a\u8981\u73a9\u5417\uff1f", 120, raceKeyPos[2] - 4, 16777215, 33);
                        canvas.drawImage(iconImages[13], raceKeyPos[0], raceKeyPos[2], 0, 0, 0);
                        canvas.drawImage(iconImages[14], raceKeyPos[1], raceKeyPos[2], 0, 0, 0);
                        break screen;
                    case 1:
                        for (int i = 0; i < 4; i++) {
                            fillRect(betBox[0] + i, betBox[1] + i, betBox[2] - i * 2, betBox[3] - i * 2, raceIntroBox[i + 4]);
                        }
                        for (int i = 0; i < betCorners.length; i += 3) {
                            canvas.drawRegion(frameImages[4], 0, 0, 21, 27, betCorners[i], betCorners[i + 1], 0,
                                    betCorners[i + 2], 0, 0);
                        }
                        drawText("\u8bf7\u4e0b\u6ce8", 120, betBox[1] + 4, 16777215, 17);
                        for (int i = 0; i < betButtons[0]; i++) {
                            fillRect(betButtons[2] + betButtons[1] * i, betButtons[3], betButtons[4], betButtons[5],
                                    betButtons[6]);
                            fillRect(betButtons[2] + 1 + betButtons[1] * i, betButtons[3] + 1, betButtons[4] - 2,
                                    betButtons[5] - 2, betButtons[7]);
                            drawNumber(graphics, digitValues[i], betButtons[2] + betButtons[1] * i + 4, betButtons[3] + 4,
                                    digitSizes[2][0], digitSizes[2][1], digitImages[2]);
                        }
                        if (blinkPhase < 2) {
                            canvas.drawImage(frameImages[12], betButtons[2], betButtons[3], 0, digitCursor * betButtons[1] - 5, -5);
                        }
                        canvas.drawRegion(iconImages[2], 0, 0, 7, 8, betButtons[2] + 4 + digitCursor * betButtons[1],
                                betButtons[3] - 15, 0, 5, 0, 0);
                        canvas.drawRegion(iconImages[2], 0, 0, 7, 8, betButtons[2] + 4 + digitCursor * betButtons[1],
                                betButtons[3] + 23, 0, 6, 0, 0);
                        canvas.drawImage(iconImages[13], betKeyPos[0], betKeyPos[2], 0, 0, 0);
                        canvas.drawImage(iconImages[14], betKeyPos[1], betKeyPos[2], 0, 0, 0);
                        break screen;
                    case 2:
                        drawText("\u8bf7\u9009\u62e9\u4e0b\u6ce8\u9009\u624b", 120, betBox[1] + 4, 16777215, 17);
                        // The pointer follows units[49][pickedRunner]: 30 px right of and 22 px
                        // above its stats[11]/stats[12] position, shifted by raceScroll.
                        canvas.drawImage(iconImages[15], canvas.world.characters[49][pickedRunner].state[11] + 30 - raceScroll,
                                canvas.world.characters[49][pickedRunner].state[12] - 22, 0, 0, 0);
                        break screen;
                    case 3:
                        // countdown is shown in tenths, so 25 displays 2. The digit is hidden once
                        // countdown falls to 1 or below.
                        if (countdown > 1) {
                            drawNumber(graphics, countdown / 10, countdownPos[0], countdownPos[1], digitSizes[4][0],
                                    digitSizes[4][1], digitImages[4]);
                            break screen;
                        }
                        break;
                    case 6:
                        for (int i = 0; i < 4; i++) {
                            fillRect(betBox[0] + i, betBox[1] + i, betBox[2] - i * 2, betBox[3] - i * 2, raceIntroBox[i + 4]);
                        }
                        for (int i = 0; i < betCorners.length; i += 3) {
                            canvas.drawRegion(frameImages[4], 0, 0, 21, 27, betCorners[i], betCorners[i + 1], 0,
                                    betCorners[i + 2], 0, 0);
                        }
                        // A win reports ten times stake.
                        if (raceWinner == pickedRunner) {
                            drawWrappedText(graphics,
                                    new StringBuffer().append("\u606d\u559c\u4f60\uff01\u4f60\u8d62\u4e86")
                                    .append(stake * 10).append("\u4e2a\u91d1\u5e01").toString(), betBox[0] + 5,
                                    betBox[1] + 5, betBox[2] - 10, 0, 4, textColors[7], 0);
                            break screen;
                        }
                        drawWrappedText(graphics, "\u5b8c\u4e86\uff0c\u8f93\u5f97\u5c31\u5269\u5185\u88e4\u4e86", betBox[0] + 5,
                                betBox[1] + 5, betBox[2] - 10, 0, 4, textColors[7], 0);
                        break screen;
                    case 7:
                        for (int i = 0; i < 4; i++) {
                            fillRect(betBox[0] + i, betBox[1] + i, betBox[2] - i * 2, betBox[3] - i * 2, raceIntroBox[i + 4]);
                        }
                        for (int i = 0; i < betCorners.length; i += 3) {
                            canvas.drawRegion(frameImages[4], 0, 0, 21, 27, betCorners[i], betCorners[i + 1], 0,
                                    betCorners[i + 2], 0, 0);
                        }
                        drawWrappedText(graphics, "\u6700\u4f4e\u4e0b\u6ce810\u4e2a\u91d1\u5e01", betBox[0] + 5, betBox[1] + 5,
                                betBox[2] - 10, 0, 4, textColors[7], 0);
                        break;
                    default:
                        break;
                }
                return;
            case 50:
                drawBackground(2);
                for (int i = 0; i < 5; i++) {
                    if (i < 3) {
                        if (i != 1) {
                            canvas.drawImage(frameImages[13], layout.panelDividers[3], layout.panelDividers[i], 0, 0, 0);
                        }
                    } else {
                        canvas.drawImage(frameImages[14], layout.panelDividers[i], layout.panelDividers[0], 0, 0, 4);
                    }
                }
                for (int i = 0; i < layout.itemList[0]; i++) {
                    canvas.drawImage(frameImages[11], layout.itemList[2], layout.itemList[3], 0, 0, layout.itemList[1] * i);
                    // An id of zero or below leaves a material row blank.
                    if (itemSlots[i + firstRow] > 0) {
                        canvas.drawImage(canvas.enemyManager.propImages[itemSlots[i + firstRow]], layout.itemList[2], layout.itemList[3],
                                0, 1, 1 + layout.itemList[1] * i);
                        drawText(itemNames[itemSlots[i + firstRow]], layout.itemList[4],
                                layout.itemList[3] + layout.itemList[1] * i + 22, 16777215, 36);
                        drawText(new StringBuffer().append("\u00d7 ").append(canvas.world.items[itemSlots[i + firstRow]])
                                .toString(), layout.itemList[5], layout.itemList[3] + layout.itemList[1] * i + 22, 16777215,
                                36);
                    }
                }
                if (blinkPhase < 2) {
                    canvas.drawImage(frameImages[12], layout.itemList[2], layout.itemList[3], 0, -2,
                            -2 + layout.itemList[1] * (cursor - firstRow));
                }
                fillRect(layout.listScrollBar[0], layout.listScrollBar[1], layout.listScrollBar[2], layout.listScrollBar[3],
                        layout.listScrollBar[4]);
                canvas.drawImage(iconImages[11], layout.listScrollBar[5], layout.listScrollBar[6], 0, 0, 0);
                canvas.drawRegion(iconImages[11], 0, 0, 9, 9, layout.listScrollBar[5], layout.listScrollBar[7], 0, 1, 0, 0);
                // The thumb moves 7 px per cursor step, starting 2 px down.
                canvas.drawImage(iconImages[10], layout.listScrollBar[5], layout.listScrollBar[8] + 7 * cursor, 0, 0, 2);
                // Only ids 32 and up show a description for the row under the cursor.
                if (itemSlots[cursor] >= 32) {
                    drawWrappedText(graphics, itemDescriptions[itemSlots[cursor]], layout.descriptionArea[0],
                            layout.descriptionArea[1], layout.descriptionArea[2], 0, 3, 16777215, 36);
                }
                canvas.drawImage(frameImages[9], softKeyFrame[0], softKeyFrame[2], 0, 0, 0);
                canvas.drawRegion(frameImages[9], 0, 0, 43, 117, softKeyFrame[1], softKeyFrame[2], 0, 2, 0, 0);
                drawSoftKeys(1);
                return;
            default:
                break;
        }
    }

}
