/*
 * Draws a full-screen game canvas: it shades action ranges on a 16-pixel tile grid, picks attack
 * targets, spreads move distances, and runs a scrollable text menu with an optional description
 * panel. All menu state is static, so only one menu exists at a time. initMenu sets the layout,
 * initItems wraps the items and records each item's height and start offset, and initDescription
 * wraps the descriptions. drawMenu then renders this state, and handleKey maps number keys to
 * cursor moves and description scrolling. wrapText and splitLines serve both the item list and the
 * descriptions.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements CommandListener, Runnable
{
    
/**
 * Chooses the shape that displayMoveRange draws. Values of 100 and above index Unit.weaponRanges
 * after subtracting 100, and getEnemyUnit sets it to 10 or 12 before searching.
 */
private static byte selectedSkill = 0;

	
    /**
     * A 1-based index of which found target getEnemyUnit returns.
     */
    private static int frameCounter2;
	
	
	/**
	 * Set by getEnemyUnit; true when at least one target was found.
	 */
	private static boolean canAttack = false;
	/**
	 * When this is 53, drawDescription checks usableEntries before showing a description.
	 */
	private static int screenState = 0;
	

	
	public static short screenWidth = 128;
	public static short screenHeight = 128;


	/**
	 * Default width of the item box; the description width defaults to this minus 4.
	 */
	private static short halfWidth;
	
	
	
	private static Font font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
    /**
     * Every wrapped line moves down by the font height plus 2 pixels.
     */
    public static int lineHeight = font.getHeight() + 2;
	/**
	 * Depends on font from the line above, since static initializers run in textual order. Adds 6
	 * pixels of padding to the height of all the labels.
	 */
	private static int menuHeight2 = lineHeight*mainMenuLabels.length + 6;
	private static int menuTop;
	
	private static byte menuCursor = 0;
	
	private static boolean autoLoad = false;
	private static boolean canContinue = false;
	private static boolean alignBottom = false;
	private static boolean alignRight = false;
	private static Image cursorImage;
	private static Image fogOfWarImage;
	
	public static String[] labels;
	public static int countK;
	private static int countBc;//the number of items
	
	/**
	 * intTableA[i] is the line count times lineHeight and intTableB[i] is the sum of the earlier
	 * heights, so item i covers the content pixels from B to B+A.
	 */
	private static int[] intTableA;//the height of each item
	private static int[] intTableB;//the starting height of each item
	private static String[][] itemLines;//text split by lines
	/**
	 * Kept only when its length matches the item count.
	 */
	private static byte[] byteTable;//optional number drawn beside each item
	private static int posH;//scroll position
	private static int posI;//the height of all items
	private static int posJ;//width of the item box
	private static int posK;//height of the item box
	
	private static int posL;//Starting x coordinate
	private static int posM;//Starting y coordinate
 	
	
	/**
	 * One wrapped line array per description, chosen by posU.
	 */
	private static String[][] descLines;
	private static int descWidth;//the width of the description
	private static int descHeight;//the height of the description
	private static int descX;
	private static int descY;
	/**
	 * Runs from -descHeight up to descMaxScroll and wraps at either end.
	 */
	private static int descScrollY;
	private static int descMaxScroll;
	
	private static int posU;//index of the selected item
	/**
	 * Read only while screenState is 53; a false entry shows a fixed message instead of the
	 * description.
	 */
	private static boolean[] usableEntries;
	
	

	
	//Highlights the tiles in range and marks the tiles the action would hit
	private static void displayMoveRange(Graphics g){
		// Shifting a tile coordinate left by 4 multiplies it by 16, giving its pixel position.
		Unit p = Unit.selected;
		g.setColor(238,81,63);
		// Skill 105 shades a plus shape three tiles long on each arm. If the focus lies on one arm
		// within three tiles, that whole arm is overlaid; for example, selected (5,5) with focus
		// (3,5) marks (4,5), (3,5) and (2,5).
		if(selectedSkill == 105){
			g.fillRect(((p.tileX-1)<<4),((p.tileY)<<4),16,16);
			g.fillRect(((p.tileX+1)<<4),((p.tileY)<<4),16,16);
			g.fillRect(((p.tileX)<<4),((p.tileY-1)<<4),16,16);
			g.fillRect(((p.tileX)<<4),((p.tileY+1)<<4),16,16);
			g.fillRect(((p.tileX-2)<<4),((p.tileY)<<4),16,16);
			g.fillRect(((p.tileX+2)<<4),((p.tileY)<<4),16,16);
			g.fillRect(((p.tileX)<<4),((p.tileY-2)<<4),16,16);
			g.fillRect(((p.tileX)<<4),((p.tileY+2)<<4),16,16);
			g.fillRect(((p.tileX-3)<<4),((p.tileY)<<4),16,16);
			g.fillRect(((p.tileX+3)<<4),((p.tileY)<<4),16,16);
			g.fillRect(((p.tileX)<<4),((p.tileY-3)<<4),16,16);
			g.fillRect(((p.tileX)<<4),((p.tileY+3)<<4),16,16);
			if(	(p.tileX > Unit.focus.tileX) && (p.tileX-3 <= Unit.focus.tileX)	&& (p.tileY == Unit.focus.tileY)){
				g.drawImage(fogOfWarImage, (p.tileX-1) << 4, p.tileY << 4, 20);
				g.drawImage(fogOfWarImage, (p.tileX-2) << 4, p.tileY << 4, 20);
				g.drawImage(fogOfWarImage, (p.tileX-3) << 4, p.tileY << 4, 20);
			}
			else if((p.tileX < Unit.focus.tileX) && (p.tileX+3 >= Unit.focus.tileX)	&& (p.tileY == Unit.focus.tileY)){
				g.drawImage(fogOfWarImage, (p.tileX+1) << 4, p.tileY << 4, 20);
				g.drawImage(fogOfWarImage, (p.tileX+2) << 4, p.tileY << 4, 20);
				g.drawImage(fogOfWarImage, (p.tileX+3) << 4, p.tileY << 4, 20);
			}
			else if((p.tileY > Unit.focus.tileY) && (p.tileY-3 <= Unit.focus.tileY)	&& (p.tileX == Unit.focus.tileX)){
				g.drawImage(fogOfWarImage, p.tileX << 4, (p.tileY-1) << 4, 20);
				g.drawImage(fogOfWarImage, p.tileX << 4, (p.tileY-2) << 4, 20);
				g.drawImage(fogOfWarImage, p.tileX << 4, (p.tileY-3) << 4, 20);
			}
			else if((p.tileY < Unit.focus.tileY) && (p.tileY+3 >= Unit.focus.tileY)	&& (p.tileX == Unit.focus.tileX)){
				g.drawImage(fogOfWarImage, p.tileX << 4, (p.tileY+1) << 4, 20);
				g.drawImage(fogOfWarImage, p.tileX << 4, (p.tileY+2) << 4, 20);
				g.drawImage(fogOfWarImage, p.tileX << 4, (p.tileY+3) << 4, 20);
			}
			return;
		}
		byte wRange;
		// For example, skill 103 reads Unit.weaponRanges[3]; skills below 100 use the unit's move
		// range.
		if(selectedSkill >= 100){
			int wLevel = selectedSkill - 100;
			wRange = Unit.weaponRanges[wLevel];
		}
		else
			wRange = p.moveRange;
		// Scans a square of side 2*wRange+1 and fills the tiles within Manhattan distance wRange,
		// so range 2 fills 13 tiles.
		for(int a = -wRange; a <= wRange; a++){
			for(int b = -wRange; b <= wRange; b++){
				// For skill 10 with status 0 and rank at least 2, only the 3x3 block around the
				// unit is filled.
				if(selectedSkill == 10 && p.status == 0 && p.rank >= 2){
					if(Math.abs(a)<=1 && Math.abs(b)<=1)
						g.fillRect(((p.tileX+a)<<4),((p.tileY+b)<<4),16,16);
				}
				else if((Math.abs(a)+Math.abs(b)) <= wRange)
					g.fillRect(((p.tileX+a)<<4),((p.tileY+b)<<4),16,16);
			}
		}

		// The target overlay appears only when the focus is within Manhattan distance wRange.
		if(
			(
				(Math.abs(Unit.focus.tileX-p.tileX)+Math.abs(Unit.focus.tileY-p.tileY)) <=
				wRange
			)
		){
			g.drawImage(fogOfWarImage, Unit.focus.tileX << 4, Unit.focus.tileY << 4, 20);
			// Skill 109 overlays the focus tile and its four neighbours.
			if(selectedSkill == 109){
				g.drawImage(fogOfWarImage, (Unit.focus.tileX-1) << 4, Unit.focus.tileY << 4, 20);
				g.drawImage(fogOfWarImage, (Unit.focus.tileX+1) << 4, Unit.focus.tileY << 4, 20);
				g.drawImage(fogOfWarImage, Unit.focus.tileX << 4, (Unit.focus.tileY-1) << 4, 20);
				g.drawImage(fogOfWarImage, Unit.focus.tileX << 4, (Unit.focus.tileY+1) << 4, 20);
				g.drawImage(fogOfWarImage, Unit.focus.tileX << 4, Unit.focus.tileY << 4, 20);
			}
			else if(selectedSkill == 107){
				// Skill 107 overlays the 3x3 block centred on the focus.
				for(int a = -1; a < 2; a++){
					for(int b = -1; b < 2; b++){
						g.drawImage(fogOfWarImage, (Unit.focus.tileX+a) << 4, (Unit.focus.tileY+b) << 4, 20);
					}
				}
			}
		}
	}
	
	/**
	 * Calls findTarget on every offset from -3 to 4 around the selected unit and counts the hits.
	 * It returns the hit whose count equals frameCounter2, or the first hit if none matches.
	 * selectedSkill is set first because findTarget receives it. canAttack records whether any hit
	 * exists.
	 */
	private static Unit getEnemyUnit(){
		Unit u = Unit.selected;
		Unit enemy = null;
		int foundEnemies = 0;
		if(Unit.selected.status != 1)
			selectedSkill = 10;
		else
			selectedSkill = 12;
		search:for(int a = -3; a <= 4; a++){
			for(int b = -3; b <= 4; b++){
				Unit tmp;
				if((tmp = findTarget(u,u.tileX+a, u.tileY+b, selectedSkill)) != null){
					if(++foundEnemies == 1)
						enemy = tmp;

					// A match breaks out of the search, so foundEnemies then equals frameCounter2.
					if(foundEnemies == frameCounter2 ){
						enemy = tmp;
						break search;
					}
				}
			}
		}
		// The reset therefore happens only when nothing matched. For example, a counter of 4 with
		// 3 targets returns the first target and sets the counter to 1.
		if(frameCounter2 != foundEnemies){
			frameCounter2 = 1;
		}
		if(foundEnemies != 0){
			canAttack = true;
		}
		else
			canAttack = false;
		
		return enemy;
	}
	
	//Spreads the remaining move points from (x, y) into Unit.distances
	private static void fillDistance(Unit u, int x, int y, int moveRange, byte mountType){
		// Negative points end the recursion.
		if(moveRange < 0)
			return;
		// Stores the remaining points and then recurses into each neighbour that canStep allows
		// and that holds a lower value. A tile reached again with more points is redone, so it
		// ends up with the largest remainder. Direction bytes are 0 up, 1 right, 2 down, 3 left.
		// With 2 points, neighbours get 1 and their neighbours get 0.
		Unit.distances[x][y] = (byte)moveRange;
		if(canStep(x,y-1,(byte)0) &&(Unit.distances[x][y-1] < moveRange))
			fillDistance(u, x, y-1, moveRange-1, (byte)0);
		if(canStep(x+1,y,(byte)1) &&(Unit.distances[x+1][y] < moveRange))
			fillDistance(u, x+1, y, moveRange-1, (byte)1);
		if(canStep(x,y+1,(byte)2) &&(Unit.distances[x][y+1] < moveRange))
			fillDistance(u, x, y+1, moveRange-1, (byte)2);
		if(canStep(x-1,y,(byte)3) &&(Unit.distances[x-1][y] < moveRange))
			fillDistance(u, x-1, y, moveRange-1, (byte)3);
		return;
	}
	
	/**
	 * Wraps text to max pixels, charging each char its font width plus 1, and restarts the count
	 * at an existing newline. A '\n' is inserted into the buffer before each overflowing char, and
	 * bCount shifts later inserts by the earlier ones. A final '\n' is appended before splitting,
	 * so "" gives one empty line. Returns null for null text or font.
	 */
	private static String[] wrapText(String text, Font font, int max){
		if(text == null)
			return null;
		if(font == null)
			return null;
		char[] ch;
		StringBuffer buf = new StringBuffer(text);
		int curWidth = 0;
		int lineCount = 0;
		for(int a = 0, bCount = 0; a < text.length(); a++){
			if(((ch = text.toCharArray())[a] == '\n')){
				lineCount++;
				curWidth = 0;
			}
			else if((curWidth += (font.charWidth(ch[a]) + 1)) > max){
				buf = buf.insert(a+bCount, '\n');
				lineCount++;
				bCount++;
				// The new line starts with the overflowing char's cost. With max 10 and cost 5 per
				// char, the third char reaches 15, breaks, and resets the width to 5.
				curWidth = (font.charWidth(ch[a]) + 1);
			}
		}
		buf.append('\n');
		lineCount++;
		return splitLines(buf.toString(), '\n', lineCount);
	}
	
	/**
	 * Returns at most lines pieces cut at splitChar; slots beyond the last separator stay null.
	 */
	private static String[] splitLines(String text, char splitChar, int lines){
		String[] out = new String[lines];
		int index = 0;
		for(int a = 0; a < lines; a++){
			if(	(index = text.indexOf(splitChar)) != -1)
				out[a]				= text.substring(0,index);
			else{
				out[a]				= text;
				break;
			}
			text					= text.substring(index+1);
		}
		return out;
	}
	
	
	
	/**
	 * Returns false without doing anything when toRemove is empty. Otherwise it updates each
	 * effect in toRemove whose duration is below 10000. It then drops BattleEffect.finished from
	 * BattleEffect.active, clears finished, and returns true.
	 */
	private static boolean processPending(Vector pending, Vector toRemove){
		if(toRemove.isEmpty())
			return false;
		Enumeration en = toRemove.elements();
		BattleEffect tmp;
		while(en.hasMoreElements()){
			tmp = (BattleEffect)(en.nextElement());
			if(tmp.duration >= 10000)
				continue;
			BattleEffect.update(tmp);
		}
		removeElements(BattleEffect.active, BattleEffect.finished);
		BattleEffect.finished.removeAllElements();
		return true;
	}
	/**
	 * Vector.removeElement drops only the first equal occurrence of each element.
	 */
	private static void removeElements(Vector pending, Vector toRemove){
		Enumeration en = toRemove.elements();
		while(en.hasMoreElements()){
			pending.removeElement(en.nextElement());
		}

	}
	/**
	 * Resets the menu to its defaults: no items, the item box halfWidth wide and centred, and the
	 * description box one third of the screen high in the bottom-left corner. Subtraction binds
	 * tighter than the shift, so a 128 screen with width 64 gives a left edge of 32 and a
	 * description y of 128-42-2 = 84.
	 */
	private static void initMenu(){
		
		countBc						= 0;
		
		intTableA					= null;
		intTableB					= null;
		itemLines					= null;
		byteTable					= null;
		// scroll position
		posH						= 0;
		// height of all items
		posI						= 0;
		// width of the item box
		posJ						= halfWidth;
		// left side
		posL						= screenWidth-posJ >> 1;
		
		descLines					= null;
		descWidth					= halfWidth-4;
		descHeight					= screenHeight/3;
		
		descX						= 2;
		descY						= screenHeight - descHeight - 2;
		descScrollY					= 0;
		descMaxScroll				= 0;
		posU						= 0;
	}
	/**
	 * A negative position or size keeps the default. The default box is 4/5 of the screen high and
	 * centred without descriptions, which is 102 tall at y 13 on a 128 screen. With descriptions
	 * it is 2/3 minus 7 (78) at y 2.
	 */
	private static void initMenu(int xPos, int yPos, int width, int height, String[] items, byte[] newByteTable,
	int descXPos, int descYPos, int descW, int descH, String[] descriptions){
		initMenu();
		
		// current selected item
		posU						= 0;
		
		

		if(descriptions == null){
			posK				= screenHeight * 4 / 5;
			posM	= screenHeight - posK >> 1;
		}
		else{
			posK				= screenHeight * 2 / 3 - 7;
			posM	= 2;
		}
		if(width >= 0)
			posJ				= width;
		if(height >= 0)
			posK				= height;
		if(xPos >= 0)
			posL				= xPos;
		if(yPos >= 0)
			posM	= yPos;
		
		if(descW >= 0)
			descWidth			= descW;
		if(descH >= 0)
			descHeight			= descH;
		if(descXPos >= 0)
			descX				= descXPos;
		if(descYPos >= 0)
			descY				= descYPos;

		
		// initItems wraps to posJ, so the width has to be set first.
		initItems(items, newByteTable);
		int totalHeight = 0;
		for(int i = 0; i < countBc; i++)
			totalHeight += intTableA[i];

		// Shrinks the box to the total item height, so short lists get no empty space.
		if(posK > totalHeight+0){
			posK				= totalHeight+0;
		}
		
		
		// Descriptions wrap to descWidth, which is final only after the overrides above.
		initDescription(descriptions);

		
	
	}
	/**
	 * Null items leave itemLines null, which makes the drawing and cursor methods skip the list.
	 */
	private static void initItems(String[] items, byte[] newByteTable){
		if(items == null){
			itemLines					= null;
			return;
		}
		countBc					= items.length;
		
		intTableB					= new int[countBc];
		intTableA					= new int[countBc];
		itemLines					= new String[countBc][];
		
		int lineCount				= 0;
		posI					= 0;

		// With lineHeight 14 and items wrapping to 1 and 2 lines, A becomes {14,28}, B becomes
		// {0,14}, and posI becomes 42.
		for(int i = 0; i < countBc; i++){
			itemLines[i]				= wrapText(items[i], font, posJ);
			lineCount				= itemLines[i].length;
			intTableA[i]				= lineCount * lineHeight;
			intTableB[i]				= posI;
			posI				+= intTableA[i];
		}
		posH				= 0;

		
		// A byte table whose length differs from the item count is discarded.
		if((newByteTable != null)&&(newByteTable.length != items.length)){
			byteTable					= null;
			return;
		}
		byteTable				= newByteTable;
	}
	/**
	 * Wraps each description to descWidth, resets the selection, and recomputes the scroll limit.
	 */
	private static void initDescription(String[] descriptions){
		
		if(descriptions == null){
			descMaxScroll				= 0;
			descLines					= null;
			
			return;
		}
		descLines	= new String[ descriptions.length][];
		for(int i = 0; i < descriptions.length; i++)
		{
			descLines[i]	= wrapText(descriptions[i], font, descWidth);
		}
		
		posU					= 0;
		updateDescScroll();
	}
	private static void drawMenu(Graphics g){
		if(itemLines != null)
			drawItems(g, posL, posM,
			posJ, posK);

		if(descLines != null){
			int descPos		= 0;
			
			// Falls back to the first description when posU is past the end.
			if(descLines.length > posU)
				descPos		= posU;
			drawDescription(g, descPos,
			descX, descY, descWidth, descHeight);
		}
	}
	private static void drawItems(Graphics g, int xPos, int yPos,
	int width, int height){
		// The border lies just outside the box, so the full-screen clip is set before drawing it.
		g.setClip(0,0,screenWidth,screenHeight);
		drawMainMenuBorder(g,xPos-1,yPos-1,width+1,height+1);

		g.setClip(xPos,yPos,width,height);
		
		// Content starts posH pixels above the box top, so scrolling moves the text up.
		int y				= yPos - posH;
		int offsetH				= height + posH;
		int x				= xPos + 4;

		g.setColor(0xffffff);

		int posC				= 0;
		int posB				= 0;
		int posD				= 0;

		g.setFont(font);


		for(int i = 0; i < countBc; i++){
			int lines				= itemLines[i].length;
			int lineCount				= intTableA[i];

			// Items wholly above the scroll position are skipped, but y still advances by their
			// height.
			if((posC + (lineCount)) < posH){
				y				+= lineCount;
				posC				+= lineCount;
				continue;
			}
			if(posC > offsetH)
				break;

			// The selected row gets a filled bar: yellow with black text when there are several
			// items, another colour with white text when there is only one.
			if(i == posU){
				if(countBc > 1){
					g.setColor(0xfff200);
				}
				else{
					g.setColor(1133525);
				}
				g.fillRect(xPos+1,y,width-2,lineCount);
				if(countBc > 1){
					g.setColor(0);
				}
				else{
					g.setColor(255,255,255);
				}
			}
			else
				g.setColor(0xffffff);
			
			for(int a = 0; a < lines; a++){

				// The item's byte value is drawn right-aligned on its first line, 3 pixels in from
				// the box edge.
				if((a == 0)&&(byteTable != null))
					g.drawString(String.valueOf(byteTable[i]), xPos + width - 3, y, Graphics.TOP | Graphics.RIGHT);
				
				g.drawString(itemLines[i][a], x, y, Graphics.TOP | Graphics.LEFT);
				y += lineHeight;

			}
			
			if (i == posU) {
				g.setColor(0xffffff);
			}
			posC	+= lineCount;
		}



		// The scrollbar appears only when the content is taller than the box.
		if(height < posI)
			drawScrollbar(g, xPos, yPos,
			width, height);
	}
	/**
	 * Draws a 2-pixel track right of the box. The thumb offset is posH*height/posI and its length
	 * is height*height/posI+1. For example, height 78, posI 156 and posH 39 give offset 19 and
	 * length 40. The posI check prevents a division by zero.
	 */
	private static void drawScrollbar(Graphics g, int xPos, int yPos,
	int width, int height){
		if(posI == 0)
			return;

		int x				= (xPos+width+1)+0;
		int y				= yPos;
		
		int iHeight				= 0;
		int rHeight				= height;

		
		g.setClip(x-1,y-2,1+3+1,2+rHeight+2);
		drawMainMenuBorder(g,x-1,y-1,1+1+1,rHeight+1);

		g.setClip(x,y,1+1,rHeight);
		
		
		int w1				= ((posH*rHeight)/posI);
		int w2				= ((height*rHeight)/posI)+1;

		y			+= w1;

		g.setColor(0x6dcff6);
		g.fillRect(x,y,1+1,w2);
	}
	/**
	 * Resets descScrollY and sets the limit to the current description's line count times
	 * lineHeight. It uses posU's description when items exist, there are several descriptions and
	 * posU is in range; otherwise it uses the first.
	 */
	private static void updateDescScroll()
	{
		long millis = System.currentTimeMillis();
		
		if((descLines == null)||(descLines.length <= 0))
			return;
		descScrollY		= 0;
		
		
		int maxScroll	= descLines[0].length;

		
		if((itemLines != null)&&(descLines.length > 1)&&(posU < descLines.length))
			maxScroll	= descLines[posU].length;
		maxScroll	*= lineHeight;
		descMaxScroll	= maxScroll;
	}
	private static void drawDescription(Graphics g, int posD, int xPos, int yPos,
	int width, int height){

		g.setClip(0,0,screenWidth,screenHeight);
		drawMainMenuBorder(g,xPos-1,yPos-1,width+1,height+1);

		g.setClip(xPos,yPos,width,height);
		
		
		int y	= yPos - descScrollY;

		int x	= xPos + 4;

		g.setColor(0xffffff);

		String[] descLines2	= null;

		if((descLines == null)||(posD >= descLines.length)||(posD < 0))
			return;

		// An entry marked unusable shows a fixed message, wrapped to descWidth, instead of its
		// description.
		if(screenState == 53){
			if(usableEntries[posU])
				descLines2	= descLines[posD];
			else
				descLines2	= wrapText("\u6cd5\u529b\u4e0d\u591f\u65e0\u6cd5\u4f7f\u7528", font, descWidth);
		}
		else
			descLines2	= descLines[posD];
		
		if(descLines2 == null)
			return;
		g.setFont(font);
		int lineCount	= descLines2.length;
		

		int posC	= 0;
		
		for(int a = 0; a < lineCount; a++){

			
			g.drawString(descLines2[a], x, y, Graphics.TOP | Graphics.LEFT);
			y		+= lineHeight;
			posC	+= lineHeight;
		}
		// posC is the total text height, which the hint compares with the box.
		drawDescHint(g,xPos, yPos, width, height, posC);
	}
	/**
	 * Only when the text fills or overflows the box, draws '1' top-right and '7' bottom-right in
	 * yellow. These are the keys that scroll the description. The previous colour is restored
	 * afterwards.
	 */
	private static void drawDescHint(Graphics g, int xPos, int yPos,
	int width, int height, int posC){
		
		if(posC < height){
			
			return;
		}
		int prevCl = g.getColor();
		g.setColor(0xfff200);
		
		int anchor	= Graphics.TOP | Graphics.RIGHT;
		
		g.drawString("1",xPos + width,yPos,anchor);
		
		anchor	= Graphics.BOTTOM | Graphics.RIGHT;
		
		g.drawString("7",xPos + width,yPos+height,anchor);
		
		g.setColor(prevCl);
	}
	private static void scrollDescUp(){

		// Moves 3 pixels per press; past -descHeight it wraps to the bottom, so the text cycles.
		descScrollY		-= 3;
		if(descScrollY < -descHeight)
			descScrollY		= descMaxScroll;
	}
	private static void scrollDescDown(){

		descScrollY		+= 3;
		if(descScrollY > descMaxScroll)
			descScrollY		= -descHeight;
	}
	/**
	 * Acts only when there are no items. It advances posU and returns -1, and returns 0 when items
	 * exist or the last description is reached.
	 */
	private static int selectNextDesc(){
			
		if((itemLines != null))
			return 0;
		else if(posU < (descLines.length-1)){
			posU++;
		}
		else 
			return 0;
		
		return -1;
	}
	/**
	 * At the top, wraps to the last item and aligns its bottom with the box bottom. A current item
	 * taller than the box whose top is still below mid-box scrolls up 3 pixels without moving the
	 * cursor. Otherwise posH is adjusted so the previous item shows, and the cursor moves.
	 */
	private static void selectPreviousItem(){
		
		if((itemLines == null))
			return;
		else if(posU <= 0){
			posU			= countBc-1;
			if(countBc > 1)
				posH		= (intTableB[posU]+intTableA[posU])-posK;
			return;
		}
		else if((intTableA[posU] >= posK)&&(intTableB[posU] < posH+(posK>>1))){
			posH -= 3;
			return;
		}
		else if(intTableA[posU-1] > posK){
			if(posH > intTableB[posU-1]-(posK>>1)-3){
				posH = intTableB[posU]-(posK>>1)-3;
			}
			
		}
		else{
			
			if(intTableB[posU-1] < posH)
				posH = intTableB[posU-1];
		}
		posU--;
		updateDescScroll();
	}
	/**
	 * A current item taller than the box scrolls down 3 pixels while its bottom is below mid-box.
	 * The last item wraps to the first at offset 0. Otherwise the next item is brought into view,
	 * and then the cursor moves. For example, box 78 with the next item at B=70, A=28 and posH 0
	 * gives posH 20.
	 */
	private static void selectNextItem(){
		
		if((itemLines == null))
			return;
		else if((intTableA[posU] > posK)&&(
			(intTableB[posU]+intTableA[posU]) > (posH+(posK>>1)))){
			posH += 3;
			return;
		}
		else if(posU >= countBc-1){
			posU			= 0;
			posH			= intTableB[posU];
			return;
		}
		else if(intTableA[posU+1] >= posK){
			if(posH < intTableB[posU+1]-(posK>>1)+3)
				posH = intTableB[posU+1]-(posK>>1)+3;
					
		}
		else{
			if((intTableB[posU+1] + intTableA[posU+1]) > (posH+posK))
				posH = intTableB[posU+1] + intTableA[posU+1]-posK;
		}
		posU++;
		updateDescScroll();
	}
	/**
	 * The codes are the MIDP number keys: 56 is 8, 50 is 2, 55 is 7, 49 is 1 and 53 is 5. Returns
	 * -1 except when key 5 finishes, which returns the selected index.
	 */
	private static int handleKey(int keyCode){
		int result		= -1;

		switch(keyCode){
			case 56:
				selectNextItem();
				break;
			case 50:
				selectPreviousItem();
				break;
			case 55:
				scrollDescDown();
				break;
			case 49:
				scrollDescUp();
				break;
			case 53:
				if(selectNextDesc() == 0)
					return posU;
				break;
		}

		return result;
	}
	
	
	
}
