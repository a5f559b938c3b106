import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    GameCanvas canvas;
    private GameData gameData;
    SequenceTables inputHandler;
    private Image[] effects;
    int state;
    Image[] backgroundImages;
    private int[] buttonLayoutA = new int[]{27, 213, 2, 203, 213, 0, 27, 286, 3, 203, 286, 1};
    int[][] cells;
    private int[] buttonLayoutB = new int[]{45, 79, 0, 177, 79, 2, 45, 188, 1, 177, 188, 3};
    private int[] buttonLayoutC = new int[]{71, 53, 2, 157, 53, 0, 71, 89, 3, 157, 89, 1};
    private int[] armorBonus = new int[]{64, 72, 0, 155, 72, 2, 64, 257, 1, 155, 257, 3};
    // full-width glyph used to measure text width
    private char selfChar = (char)25105;
    private String[] hintTexts2 = new String[]{"按④,⑥键左右移动", "按⑤键攻击", "每把神器都有其特有的神技，按右软键在‘神器’菜单里，按可以自定义神器技能", "按0键查看小地图，了解当前位置", "↖①↑②③↗跳跃", "按4、6选择神器，2、8选择技能，5键选择自定义按键", "按右软键在物品菜单里，选择药品按5键可以选择使用和自定义按键", "按左软键，在随身商店中你可以购买到一些常用物品", "按右软键选择‘物品’菜单，按5键选择使用装备"};
    private int charUnit;
    private int charHeight;
    private int menuX;
    private int lineIndex;
    private int[] colors = new int[]{68, 259, 108, 18, 9406590, 5657161, 16742164};
    short dialogIndex;
    private int cursorX;
    private int cursorY;
    private int[][] levelTable = new int[][]{{1}, {3, 4, 5, 6}, {7, 8, 9, 10}, {11, 12, 13, 14}, {15, 16, 17, 18}};
    private int[] colorTable = new int[]{49, 64, 145, 172, 2763047, 9537918, 14999764, 9342349};
    private int[] buttonLayoutE = new int[]{45, 62, 0, 177, 62, 2, 45, 213, 1, 177, 213, 3};
    private int[] buttonLayoutD = new int[]{11, 131, 92, 107};
    private int[] buttonLayoutF = new int[]{9, 129, 2, 94, 129, 0, 9, 229, 3, 94, 229, 1};
    int[] dropIds;
    private int itemSlot;
    private int menuSize;
    byte direction;
    private int frameCounter;
    int mapWidth;
    int mapHeight;
    int mapLayer;
    private int slotChoice;
    private int detailIndex;
    private int confirmChoice;
    private int[] paletteC = new int[]{57, 98, 127, 76, 2762791, 5722441, 9537662, 16777215};
    private int[] paletteD = new int[]{53, 96, 0, 167, 96, 2, 53, 149, 1, 167, 149, 3};
    private int[] mapRects = new int[]{2, 34, 73, 111, 94, 23, 9867130, 13683907};
    private int selectedRow = 0;
    private int timeLimit = 500;
    private int animTimer;
    private int heroState = 0;
    private int enemyState = 0;
    private short[][] simpleAnim;
    private int seqGroup = 0;
    private int frameIndex;
    private int seqTicks = 0;
    private int seqStep = 0;
    private int battleRound;
    private short[][][] actionFrames;
    private short[][] collisionMap;
    private short[][][] frameData;
    private int[] fontColors;
    private int[] borderColors;
    private int[] shadowColors;
    private int[] highlightColors;
    private int cameraX;
    private int cameraY;
    private int cameraWidth;
    private int cameraHeight;
    private int[] gaugeColors;
    private int[] barRects;
    private int[] barColors;
    private int[] labelColors;
    private int pinCode;
    private int[] digitValues;
    private int digitCursor;
    private int[] cardRects;
    private int[] cardColors;
    private int[] cardBounds;
    int buttonIndex;
    int shopY;
    private int phase;
    int gold2;
    private byte cycle;
    private byte fadeDirection;
    int[] priceList;
    private int[] weaponRects;
    private int[] weaponDamage;
    private int[] weaponSpeed;
    private int[] weaponRange;
    private int[] armorRects;
    private int[] armorValues;
    int scrollOffset;
    private int[] skillRects;
    private int[] skillCosts;
    private int[] rowCounts;
    private int[] skillColors;
    private int[] itemRects;
    private int[] columnCounts;
    private int[] statusRects;
    private int[] statusColors;
    int[] lootIds;
    private int[] questRects;
    private int[] questColors;
    private int[] questFlags;
    private int[] mailRects;
    private int[] mailColors;
    private int[] mailFlags;
    int[][] dialogFlags;
    private Random random;
    int bossPhase;
    int bossTimer2;
    int hitCount;
    short bossTimer;
    short[][] attackPatterns;
    int enemyCount;
    private int hpRegen;
    int defense;
    int attackCount;
    private int level;
    private int mana;
    private byte currentMenu;
    int menuPage;
    int activeSlots;
    boolean soundOn;
    private String[] smsPromptTexts;
    private String[][] productDescriptions;
    private String[] helpTexts2;
    private String[] stageCodes;
    private String channelCode;
    private String areaCode;
    private String operatorCode;
    private int priceYuan;
    private String serviceName;
    private String rankLabel;
    private String rankDesc;
    private String rankIcon;
    private int spriteSlot;
    private int pageIndex2;
    private int pageSize;
    private int pageCount;
    private int saveSlot;
    private int lastKey2;
    private int digitTotal;
    private int powerOfTen;
    private int[][] skillData;
    private byte activeRow;
    private boolean comboBonus;

    public GameScreen(GameCanvas canvas, GameData data) {
        short[][] frameRects = {{6, 0, 0, 60, 83}, {6, 60, 0, 61, 83}, {6, 121, 0, 75, 90}};
        short[][][] frameOffsets = {{{1, -29, -56, 0}}, {{0, -30, -56, 0}}, {{2, -36, -60, 0}}};
        this.simpleAnim = new short[][]{{2, 0}, {2, 1}, {3, 2}, {2, 1}};
        this.fontColors = new int[]{130, 169, 297, 25, 11656959, 16770239, 10653074};
        this.borderColors = new int[]{149, 296, 72, -1, 101, 28, 942, 869};
        this.shadowColors = new int[]{6, 29, 149, 16777215, 3814967};
        this.highlightColors = new int[]{110, 182};
        this.cameraX = 0;
        this.cameraY = 0;
        this.cameraWidth = 0;
        this.cameraHeight = 0;
        this.gaugeColors = new int[]{47, 47, 147, 193, 2763047, 9472125, 2763047, 7763313};
        this.barRects = new int[]{43, 45, 0, 177, 45, 2, 43, 218, 1, 177, 218, 3};
        this.barColors = new int[]{66, 159, 233};
        this.labelColors = new int[]{47, 47, 147, 94};
        // Three digit slots start at zero, with the cursor on the first slot. digitTotal and
        // powerOfTen both start at 1 further down.
        this.digitValues = new int[]{0, 0, 0};
        this.digitCursor = 0;
        this.cardRects = new int[]{43, 45, 0, 177, 45, 2, 43, 119, 1, 177, 119, 3};
        this.cardColors = new int[]{66, 159, 134};
        this.cardBounds = new int[]{3, 23, 90, 91, 16, 16, 12631225, 5855064};
        this.gold2 = 0;
        this.priceList = new int[]{16106024, 5447991, 8299951, 10979174, 15560562, 14558464, 15070974, 15261644,
                16774874, 5129790};
        this.weaponRects = new int[]{39, 6, 72, 7};
        this.weaponDamage = new int[]{39, 14, 72, 7};
        this.weaponSpeed = new int[]{39, 22, 72, 3};
        this.weaponRange = new int[]{212, 24, 20, 19};
        this.armorRects = new int[]{168, 44, 76, 136};
        this.armorValues = new int[]{16646146, 14313, 15385925, 4081211};
        this.skillRects = new int[]{57, 42, 127, 218, 2762791, 5722441, 9537662, 16777215};
        this.skillCosts = new int[]{53, 42, 0, 167, 42, 2, 53, 234, 1, 167, 234, 3};
        this.rowCounts = new int[]{6, 34, 73, 55, 94, 23, 9867130, 13683907};
        this.skillColors = new int[]{72, 75, 94, 148, 4077877, 10063749, 14540746};
        this.itemRects = new int[]{68, 72, 0, 149, 72, 2, 68, 202, 1, 149, 202, 3};
        this.columnCounts = new int[]{5, 27, 94, 85, 50, 21, 6578263, 4012342, 9867386, 13683914};
        this.statusRects = new int[]{29, 45, 75, 97, 11183003, 4013112, 14012353};
        this.statusColors = new int[]{27, 43, 2, 95, 43, 0, 27, 133, 3, 95, 133, 1};
        this.lootIds = new int[]{1, 196, 199};
        this.questRects = new int[]{4, 26, 63, 188, 26, 135, 188};
        this.questColors = new int[]{3, 26, 114, 69, 26, 159, 69};
        this.questFlags = new int[]{48, 61, 146, 181, 15041071, 16310386, 5854286};
        this.mailRects = new int[]{36, 54, 0, 135, 54, 2, 47, 233, 0, 185, 233, 2};
        this.mailColors = new int[]{78, 122, 147, 171, 196};
        this.mailFlags = new int[]{120, 166, 122, 147, 171, 196};
        this.dialogFlags = new int[][]{{0, 0, 0, 0}, {0, 0, 0, 0}};
        this.random = new Random();
        this.attackPatterns = new short[][]{{0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2},
                {0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2}};
        int[] panelLayout = new int[]{200, 53, 1, 200, 12036486, 196, 45, 250, 54};
        this.currentMenu = 0;
        this.menuPage = 0;
        this.activeSlots = 1;
        this.soundOn = false;
        // These prompt strings are indexed by position, so keep their order when editing.
        this.smsPromptTexts = new String[]{"是否发送", "短信购买成功", "(已成功发送一条)", "短信发送中.....", "短信发送失败,重新发送短信", "该短信功能已购买", "短信功能未开启", "您消费已达到上限本次免费"};
        // Each row is a {title, description} pair, and rows 4 and 9 are empty strings. The row
        // position is what pairs a product with its entry in stageCodes, so inserting or removing
        // a row shifts every later pairing.
        this.productDescriptions = new String[][]{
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
        this.helpTexts2 = new String[]{"没有通行证无法出城，想要进入异域的世界需要购买通行证",
                "感谢您的支持，剧情和关卡已开启，可以继续游戏，祝您游戏愉快"};
        // This table has 11 entries, one per row of productDescriptions. Keep both the same length
        // and order. Rows 4 and 9 of productDescriptions are blank, and their codes here repeat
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
        this.skillData = new int[][]{{0, 1, 15, 0, 0, 0}, {1, 1, 15, 0, 0, 0}, {2, 1, 9, 0, 0, 0},
                {3, 1, 15, 0, 0, 0}, {4, 1, 7, 0, 0, 0}, {2, 1, 13, 3, 1, 22}, {2, 1, 13, 4, 1, 10},
                {3, 1, 22, 4, 1, 10}, {1, 1, 5, 0, 0, 0}, {1, 5, 10, 0, 0, 0}, {1, 10, 20, 0, 0, 0},
                {1, 20, 40, 0, 0, 0}, {1, 40, 70, 0, 0, 0}, {1, 150, 150, 0, 0, 0}, {1, 5, 10, 0, 0, 0},
                {1, 10, 20, 0, 0, 0}, {1, 20, 40, 0, 0, 0}, {1, 40, 70, 0, 0, 0}, {1, 150, 150, 0, 0, 0},
                {1, 5, 10, 0, 0, 0}, {1, 10, 20, 0, 0, 0}, {1, 20, 40, 0, 0, 0}, {1, 40, 70, 0, 0, 0},
                {1, 150, 150, 0, 0, 0}};
        this.canvas = canvas;
        this.gameData = data;
        // The new instance is not kept, so only what its constructor does takes effect.
        new SoundPlayer();
        this.inputHandler = new SequenceTables();
        // The screen starts in state -2, set only after canvas, gameData and inputHandler are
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
            // effects has no initializer and is not assigned earlier in the constructor, so this
            // check always passes during construction and the resources load once here.
            if (this.effects == null) {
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
        // charHeight is the font's line height.
        this.charUnit = canvas.font.charWidth(this.selfChar);
        this.charHeight = canvas.font.getHeight();
    }

}
