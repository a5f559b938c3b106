import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//游戏场景
public final class GameScreen
{
    GameCanvas canvas;
    private GameData gameData;
    Image[] buttonImages;
    private Image[] effectImages;
    Image[] cursorImages;
    private Image[] avatars;
    private Image[] backgroundImages;
    private Image[] buttonImages2;
    private Image[] frameImages;
    int state;
    Image[] iconImages;
    private int[] buttonLayout = {27, 213, 2, 203, 213, 0, 27, 286, 3, 203, 286, 1};
    int shopY;
    /**
     * Each row holds a type in column 0, where -1 means empty, then pairs read as (stat index,
     * amount) in columns 1-2 and 3-4.
     */
    int[][] cells;
    int[][] comboRows;
    int animationTick = 0;
    private int levelCap = 5;
    private int[][] deltas = {{0, 0}, {0, 0}};
    private int[] selectedPair = {-1, -1};
    private int[] resource;
    private byte cycle;
    private int[] model;
    private byte direction2;
    int actionStep;
    int cameraY2;
    int animFrame2 = 0;
    private String[] statLabels = {"\u653b\u51fb +", "\u9632\u5fa1 +", "\u7834\u9632 +", "\u5e78\u8fd0 +", "\u5438\u8840 +",
            "\u7b49\u7ea7  "};
    private String bonusText;
    private String[] buttonLabels = {"\u786e\u5b9a", "\u53d6\u6d88", "\u53d1\u9001", "\u660e\u7ec6", "\u9886\u53d6",
            "\u5df2\u9886\u53d6"};
    private int charUnit;
    private int charHeight;
    int[] itemSlots;
    private int animTimer;
    private short[][][] frameData;
    int stepCounter;
    private int phase;
    private byte blinkFrame;
    private Random random;
    int attackCount;
    private int digitTotal;
    private int powerOfTen;
    private int[][] skillData;
    private byte activeRow;
    private boolean comboBonus;

    //清除数量已用完的格子
    public final void pruneEmpty()
    {
        for (int i = 0; i < cells.length; i++)
        {
            if (cells[i][0] == -1)
            {
                removeRow(cells, i);
            }
            else if (cells[i][0] >= 0 && cells[i][0] <= 1 && canvas.model.counts[cells[i][0]] <= 0)
            {
                cells[i][0] = -1;
                removeRow(cells, i);
            }
            else if (cells[i][0] == 47 && canvas.model.counts[cells[i][0]] <= 0)
            {
                cells[i][0] = -1;
                removeRow(cells, i);
            }
        }
        // Item slots use 0 or less for empty. A slot whose stock ran out is cleared and later
        // slots are shifted down one.
        for (int i = 0; i < itemSlots.length; i++)
        {
            if (itemSlots[i] > 0 && canvas.model.counts[itemSlots[i]] <= 0)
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
     * Mode 0 lists rows of types 2 to 6 in resource and 7 to 15, except 9, in model, then appends
     * 100 as an end mark. resource has room for 5, so at most 4 such rows fit. Mode 1 collects
     * types 16 to 31 and type 9. Mode 2 puts types 10 to 12 in both. cycle and direction2 hold the
     * counts.
     */
    private void collectSlots(final int mode)
    {
        resource = null;
        cycle=0;
        model = null;
        direction2 = 0;
        switch(mode)
        {
            case 0:
			resource = new int[5];
			model = new int[60];
			for(int i = 0; i < cells.length;i++)
			{
				if(cells[i][0] >= 2 && cells[i][0] < 7)
				{
					resource[cycle] = i;
					cycle++;
				}else if(cells[i][0] >= 7 && cells[i][0] < 16)
				{
					if (cells[i][0] == 9)
					continue;
					model[direction2] = i;
					direction2++;
				}
			}
			resource[cycle] = 100;
			cycle++;
			break;
            case 1:
            resource = new int[60];
			model = new int[60];
			for(int i = 0; i < cells.length;i++)
			{
				if(cells[i][0] >= 16 && cells[i][0] < 32)
				{
					resource[cycle] = i;
					cycle++;
				}else if(cells[i][0] == 9)
				{
					model[direction2] = i;
					direction2++;
				}
			}
			break;
            case 2:
            resource = new int[60];
			model = new int[60];
			for(int i = 0; i < cells.length;i++)
			{
				if (cells[i][0] > 9 && cells[i][0] < 13)
				{
					resource[cycle] = i;
					cycle++;
					model[direction2] = i;
					direction2++;
				}
			}
			break;
        }
    }

    private void switchState()
    {
        stepCounter = 0;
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
    public final void drawBorder(final int[] box,final int offsetY,final int selected,final int unused)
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
                if (blinkFrame < 3)
                {
                    canvas.drawFrame(effectImages[19], x, y, 33, 0, 0);
                    canvas.drawFrame(effectImages[21], x, y - 20, 33, -6, 0);
                    return;
                }
                canvas.drawFrame(effectImages[20], x, y, 33, 0, 0);
                canvas.drawFrame(effectImages[21], x, y - 17, 33, -6, 0);
                return;
            default:
                if (blinkFrame < 3)
                {
                    canvas.drawFrame(effectImages[type + 21], x, y, 33, 0, 0);
                    canvas.drawFrame(effectImages[29], x, y - 32, 33, -10, 0);
                    return;
                }
                canvas.drawFrame(effectImages[28], x, y, 33, 0, 0);
                canvas.drawFrame(effectImages[29], x, y - 29, 33, -10, 0);
                return;
        }
    }

    //白字红边
    public final void drawOutlinedText(final String text, final int x, final int y, final int anchor)
    {
        drawText(text, x - 1, y + 1, 16725044, anchor);
        drawText(text, x - 1, y - 1, 16725044, anchor);
        drawText(text, x + 1, y + 1, 16725044, anchor);
        drawText(text, x + 1, y - 1, 16725044, anchor);
        drawText(text, x, y, 16777215, anchor);
    }

    private void drawCancelButton(final int unused1, final int y, final int unused2)
    {
        drawOutlinedText(buttonLabels[1], 230, y, 40);
    }

    /**
     * Type 0 draws only the left button, 1 only the right, and any other value both.
     */
    public final void drawButtons(final int type)
    {
        switch(type){
		case 0:
		canvas.drawFrame(effectImages[30],5,315,36,0,0);
		break;
		case 1:
		canvas.drawFrame(effectImages[31],235,315,40,0,0);
		break;
		default:
        canvas.drawFrame(effectImages[30],5,315,36,0,0);
		canvas.drawFrame(effectImages[31],235,315,40,0,0);
        }
    }

    /**
     * Row -1 draws the panel with no highlight. Otherwise the highlight source starts at row * 18.
     */
    private void drawPanel(final int row)
    {
        canvas.drawFrame(buttonImages[8],0,0,0,0,0);
			canvas.drawFrame(buttonImages[27],3,8,0,0,0);
			if(row == -1)return;
				canvas.drawImageRegion(cursorImages[25],0,row * 18,37,18,120,14,0,0,-18,0);
    }

    /**
     * stat[0] and stat[2] index statLabels. The second pair is left out when stat[3] is 0.
     */
    private void buildDescription(final int[] stat,final int unused)
    {
        bonusText = null;
		if (stat[3] == 0)
		{	bonusText  = new StringBuffer().
            	append(statLabels[stat[0]]).append(stat[1]).toString();
            return;
               }
       bonusText = new StringBuffer().
            append(statLabels[stat[0]]).append(stat[1]).append(" ").append(statLabels[stat[2]]).append(stat[3]).toString();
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
     * then nothing more. Lines are charHeight + 1 apart.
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
                                x, y + (charHeight + 1) * line, 0);
                    }
                }
                else
                {
                    graphics.drawSubstring(text, charsPerLine * line,
                            text.length() - charsPerLine * line,
                            x, y + (charHeight + 1) * line, 0);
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
                                x, y + (charHeight + 1) * line, 0);
                        continue;
                    }
                }
                graphics.drawSubstring(text, charsPerLine * line,
                        charsPerLine, x,
                        y + (charHeight + 1) * line, 0);
            }
        }
    }

    /**
     * Starts at line startLine of the text for scrolling, while y stays the position of the first
     * drawn line.
     */
    private void drawWrappedLines(final Graphics graphics, final String text,final int x,final int y,final int width,final int startLine,final int lineCount, final int color,final int anchor)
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
                        x, y + (charHeight + 1) * line, anchor);
            }
            else
            {
                graphics.
                        drawSubstring(text, charsPerLine * (line + startLine),
                        charsPerLine, x, y + (charHeight + 1) * line, anchor);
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
            canvas.refresh();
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
                result *= 10;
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

        if (canvas.menuNext >= 1 && canvas.menuNext <= 23)
        {
            canvas.menuState = 0;
            canvas.menuNext = 0;
        }
        else
        {
            canvas.menuState = 24;
            canvas.menuNext = 24;
        }

        canvas.model.data = null;
        cells = null;
        loadFmResources();
    }

    /**
     * Types 48 and up are ignored. Types 32 to 46 go to the first free item slot unless already
     * present.
     */
    public final void addSlot(final int type,final boolean flag)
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
                        // With flag set, columns 2 and 4 are rolled from skillData ranges.
                        // Otherwise they come fixed from defaultSkills.
                        if (flag)
                        {
                            cells[j][1] = skillData[type - 8][0];
                            cells[j][2] = randomRange(skillData[type - 8][1],
                                    skillData[type - 8][2]);
                            cells[j][3] = skillData[type - 8][3];
                            if (skillData[type - 8][5] > 0)
                            {
                                cells[j][4] = randomRange(
                                        skillData[type - 8][4],
                                        skillData[type - 8][5]);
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
            // When no combo row is filled yet, adding type 16 to 31 switches canvas.scene to 3 and
            // state to 14 and restarts the action counters.
            if (comboRows[1][0] == -1 && comboRows[2][0] == -1 &&
                    comboRows[3][0] == -1)
            {
                canvas.scene = 3;
                state = 14;
                attackCount = 0;
                animFrame2 = 0;
                actionStep = 0;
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
        int abs= Math.abs(random.nextInt());
        int remainder=abs % (max - min);
        int result=remainder+min;
        return result;
    }

    /**
     * No bound is checked, so a negative amount can take the count below zero.
     */
    public final void addResource(final int index, final int amount)
    {
        canvas.model.counts[index] = canvas.model.counts[index] + amount;
    }
       //填充格子的数量

    public final void countFilled()
    {
        // Counts rows up to the first -1. This relies on removeRow keeping filled rows contiguous.
        animationTick = 0;
        for(int i = 0;i<cells.length;i++){
    		if (cells[i][0] != -1)
			{
				animationTick = animationTick+1;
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
        for (int i = 0; i < canvas.model.tally.length; i++)
        {
            canvas.model.tally[i] = 0;
        }
        for (int i = 1; i < comboRows.length; i++)
        {
            if (comboRows[i][0] > 0)
            {
                for (int j = 1; j < comboRows[i].length; j += 2)
                {
                    if (comboRows[i][j] < 2 && comboRows[i][j] >= 0)
                    {
                        canvas.model.tally[comboRows[i][j]] += comboRows[i][j + 1];
                    }
                }
            }
        }
        // Set bonus applies only when the three row types step up by exactly levelCap, e.g. 17,
        // 22, 27 with levelCap 5. It adds a fifth by integer division, so a tally of 23 becomes
        // 27.
        if (comboRows[1][0] > 0 && comboRows[2][0] > 0 && comboRows[3][0] > 0 &&
                comboRows[1][0] + levelCap == comboRows[2][0] &&
                comboRows[2][0] + levelCap == comboRows[3][0])
        {
            for (int i = 0; i < canvas.model.tally.length; i++)
            {
                if (canvas.model.tally[i] > 0)
                {
                    canvas.model.tally[i] = canvas.model.tally[i] +
                            (canvas.model.tally[i] == 0 ? 0 : canvas.model.tally[i] / 5);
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
            comboBonus = false;
        }
        // Types 2 to 6 compare stats[1] and stats[2] of two model.data entries at offset 38. This
        // gives deltas[1] only and leaves deltas[0] at zero.
        if (cells[index][0] >= 2 && cells[index][0] < 7)
        {
            if (index != comboRows[0][0])
            {
                deltas[1][0] = canvas.model.data[38 + comboRows[0][0]][0].stats[1] -
                canvas.model.data[38 + cells[index][0]][0].stats[1];
                deltas[1][1] = canvas.model.data[38 + comboRows[0][0]][0].stats[2] -
                canvas.model.data[38 + cells[index][0]][0].stats[2];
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
                    activeRow = 3;
                    if (comboRows[1][0] > 0 && comboRows[2][0] > 0 &&
                            comboRows[1][0] + levelCap == comboRows[2][0] &&
                            comboRows[2][0] + levelCap == cells[index][0])
                    {
                        comboBonus = true;
                    }
                }
                else
                {
                    if (cells[index][0] >= 22)
                    {
                        activeRow = 2;
                        if (comboRows[1][0] > 0 && comboRows[3][0] > 0 &&
                                comboRows[1][0] + levelCap ==
                                cells[index][0] &&
                                cells[index][0] + levelCap ==
                                comboRows[3][0])
                        {
                            comboBonus = true;
                        }
                    }
                    else
                    {
                        activeRow = 1;
                        if (comboRows[2][0] > 0 && comboRows[3][0] > 0 &&
                                cells[index][0] + levelCap ==
                                comboRows[2][0] &&
                                comboRows[2][0] + levelCap ==
                                comboRows[3][0])
                        {
                            comboBonus = true;
                        }
                    }
                }
                for (int i = 1; i < comboRows.length; i++)
                {
                    if (i == activeRow)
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
                        if (comboRows[i][0] > 0)
                        {
                            for (int j = 1; j < comboRows[i].length; j += 2)
                            {
                                if (comboRows[i][j] < 2 && comboRows[i][j] >= 0)
                                {
                                    deltas[0][comboRows[i][j]] += comboRows[i][j + 1];
                                }
                            }
                        }
                    }
                }
                if (comboBonus)
                {
                    deltas[0][0] = deltas[0][0] + (deltas[0][0] == 0 ? 0 : deltas[0][0] / 5);
                    deltas[0][1] = deltas[0][1] + (deltas[0][1] == 0 ? 0 : deltas[0][1] / 5);
                }
                for (int i = 0; i < deltas[0].length; i++)
                {
                    deltas[1][i] = canvas.model.tally[i] - deltas[0][i];
                }
            }
        }
    }
}
