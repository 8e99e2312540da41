/*
 * Draws text in a bitmap font by clipping single glyphs out of one sheet image. load reads the
 * glyph metrics and merges two sorted character lists, drawn glyphs and advance-only glyphs, into
 * one table that findIndex searches. Measuring and drawing both resolve each character through
 * that table, and drawChars positions and clips every glyph in turn. drawText maps listed accented
 * letters and uppercases the rest before drawing, while drawWrappedText first splits text into
 * lines in the shared static wrappedLines and then draws them centred.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont
{
    private Sprite renderer;

    int lineHeight;
    private int letterSpacing;
    private int glyphCount;

    private int[] charCodes;
    private int[] charIndices;

    private short[] offsetX;
    private short[] offsetY;
    private byte[] glyphWidths;
    private byte[] glyphHeights;
    private byte[] originX;
    private byte[] originY;
    private byte[] advances;
    private byte[] altOffsets;
    private byte[] altAdvances;

    /**
     * Pairs: a character at an even index is replaced by the one after it, so 'é' becomes 'É'; odd
     * entries are never matched.
     */
    private static final char[] accentMap = {
    	'č', 'Č', 'ž', 'Ž', 'ů', 'Ů', 'ř', 'Ř',
        'é', 'É', 'à', 'À', 'ó', 'Ó', 'ç', 'Ç',
        'ã', 'Ã', 'á', 'Á', 'ú', 'Ú', 'í', 'Í',
        'ñ', 'Ñ', 'â', 'Â', 'ê', 'Ê', 'î', 'Î',
        'ô', 'Ô', 'û', 'Û', 'ö', 'Ö', 'è', 'È',
        'ò', 'Ò', 'ü', 'Ü', 'ä', 'Ä', 'õ', 'Õ',
        'ù', 'Ù', 'ì', 'Ì'
    };

    /**
     * Rows: the text's chars, then each line's start, length and pixel width, stored as chars.
     */
    private static char[][] wrappedLines;
    private static int visibleLines;

	public BitmapFont(int spriteIndex, int dataIndex)
	{
		load(spriteIndex, dataIndex);
	}

	/**
	 * Reads the stream in a fixed order; any exception stops loading silently and leaves the
	 * remaining arrays unset.
	 */
	private void load(int spriteIndex, int dataIndex)
	{
		try
		{
			renderer = new Sprite(Sprite.loadData(spriteIndex));

			DataInputStream stream = Sprite.openStream(dataIndex);

			stream.readUnsignedByte();
			stream.readUnsignedByte();
			stream.readUnsignedByte();
			stream.readUnsignedByte();
			stream.readUnsignedByte();
			lineHeight = stream.readUnsignedByte();
			letterSpacing = stream.readByte();
			stream.readByte();

			// Main glyphs have drawable cells; alternate glyphs only advance the pen.
			int mainCount = stream.readUnsignedShort();
			int altCount = stream.readUnsignedShort();
			glyphCount = mainCount + altCount;

			charCodes = new int[glyphCount];
			charIndices = new int[glyphCount];

			offsetX = new short[mainCount];
			offsetY = new short[mainCount];
			glyphWidths = new byte[mainCount];
			glyphHeights = new byte[mainCount];
			originX = new byte[mainCount];
			originY = new byte[mainCount];
			advances = new byte[mainCount];
			altOffsets = new byte[altCount];
			altAdvances = new byte[altCount];

			char[] mainChars = stream.readUTF().toCharArray();

			// Ten bytes per main glyph: sheet x and y, width, height, draw origin x and y,
			// advance, and one ignored byte.
			for (int i = 0; i < mainCount; i++)
			{
				offsetX[i] = stream.readShort();
				offsetY[i] = stream.readShort();
				glyphWidths[i] = stream.readByte();
				glyphHeights[i] = stream.readByte();
				originX[i] = stream.readByte();
				originY[i] = stream.readByte();
				advances[i] = stream.readByte();
				stream.readByte();
			}

			char[] altChars = stream.readUTF().toCharArray();

			for (int i = 0; i < altCount; i++)
			{
				altOffsets[i] = stream.readByte();
				altAdvances[i] = stream.readByte();
			}

			int write = 0;
			int mainIndex = 0;
			int altIndex = 0;

			// Merges the two ascending character lists into ascending charCodes. Main glyphs get
			// index+1 and alternates get -(index+1); main "AC" with alternate "B" yields codes
			// A,B,C and indices 1,-1,2.
			while (write < glyphCount)
			{
				if ((altIndex == altCount) || ((mainIndex < mainCount) && (mainChars[mainIndex] < altChars[altIndex])))
				{
					charIndices[write] = mainIndex + 1;
					charCodes[write++] = mainChars[mainIndex++];
				}
				else
				{
					charIndices[write] = -altIndex - 1;
					charCodes[write++] = altChars[altIndex++];
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	private int findIndex(char c)
	{
		// A non-negative result is the character's position in charCodes; otherwise 0 is returned,
		// meaning the font has no such glyph.
		int index = Sprite.binarySearch(charCodes, c, -1, glyphCount - 1);
		
		if (index >= 0)
		{
			return charIndices[index];
		}

		return 0;
	}

    public final int measureWidth(String s)
    {
    	// A null string measures 0.
    	int count = s != null ? s.length() : 0;
    	int width = 0;
    	
        if (s != null)
        {
 	        for (int i = 0 ; i < count; i++){
	           width += glyphAdvance(s.charAt(i));
 	        }
        }
        
        return width;
    }
    
    /**
     * Code 1 is zero width and code 2 one pixel. Main glyphs add letterSpacing to their advance,
     * alternate glyphs use their advance alone, and unknown characters add nothing.
     */
    private int glyphAdvance(char c){
     int advance = 0;
     if (c == 1) return 0;
     if (c == 2) return 1;

       int search;


        if ( (search = findIndex(c)) > 0 ) advance = advances[search-1] + letterSpacing;
           else
              if (search < 0 ) advance = altAdvances[-search-1];
       return advance;
    }

    public final int measureChars(char[] chars, int offset, int count)
    {
        int width = 0;
        
	    int end = offset + count;

        for (int i = offset; i < end; i++)
        {
            width += glyphAdvance(chars[i]);
        }

        return width;
    }


    public final void drawText(Graphics g, String text, int x, int y, int c1, int c2, int c3, int c4, int alignment)
    {

   // text must not be null. Only the copy is changed: listed accents are mapped, and everything
   // else is uppercased.
   char[] chars = text.toCharArray();
   for (int i = 0; i < chars.length; i++)
   {

	   int j = 0;
	   while (j < accentMap.length)
       {
           if (chars[i] == accentMap[j])
           {
               break;
           }

           j += 2;
       }
	   
	   int index = j;
       if (index >= accentMap.length)
       {
          index = -1;
       }

       if (index != -1)
       {
           chars[i] = accentMap[index + 1];
       }
       else
       {
          char c = Character.toUpperCase(chars[i]);

          if (c != '?')
          {
              chars[i] = c;
          }
       }
   }

   // Clipped to 240 pixels wide by the full screen height.
   this.drawChars(g, chars, 0, text.length(), x, y, 0, 0, 240, ScreenMetrics.screenHeight, alignment);

    }


    public final void drawChars(Graphics g, char[] chars, int offset, int count, int x, int y, int cx, int cy, int cw, int ch, int alignment)
    {

        try
        {
            // HCENTER and RIGHT shift the start by half or all of the measured width. BOTTOM
            // raises the text by lineHeight, and VCENTER by (lineHeight>>1)-1, which is 5 for a
            // height of 12.
            if ((alignment & Graphics.HCENTER) != 0)
            {
                x -= measureChars(chars, offset, count) / 2;
            }

            if ((alignment & Graphics.RIGHT) != 0)
            {
                x -= measureChars(chars, offset, count);
            }

            if ((alignment & Graphics.BOTTOM) != 0)
            {
                y -= lineHeight;
            }

            if ((alignment & Graphics.VCENTER) != 0)
            {
                y -= (lineHeight >> 1) - 1;
            }

            int end = offset + count;
        
            for (int i = offset; i < end; i++)
            {
                if (chars[i] == 1)
                {
                    continue;
                }

                if (chars[i] == 2)
                {
                    x++;
                    continue;
                }

                int search = this.findIndex(chars[i]);

                if (search > 0)
                {

                    search--;

                    int width = glyphWidths[search];
                    int height = glyphHeights[search];
                    int drawX = originX[search];
                    int drawY = originY[search];
                    int advance = advances[search];
                    drawX += x; drawY += y;

                    // The clip is the glyph's box intersected with the cx,cy,cw,ch area; a
                    // negative cw or ch removes the right or bottom limit.
                    int clipX = Math.max(drawX, cx);
                    int clipY = Math.max(drawY, cy);

                    int clipW = 0;

                    if (cw < 0)
                    {
                        clipW = drawX + width;
                    }
                    else
                    {
                        clipW = Math.min(drawX + width, cx + cw);
                    }

                    clipW -= clipX;

                    int clipH = 0;

                    if (ch < 0)
                    {
                        clipH = drawY + height;
                    }
                    else
                    {
                        clipH = Math.min(drawY + height, cy + ch);
                    }

                    clipH -= clipY;

                    if ((clipW > 0) && (clipH > 0))
                    {
                        g.setClip(clipX, clipY, clipW, clipH);
                        // The whole sheet is drawn shifted so the glyph's cell lands on
                        // drawX,drawY. For a cell at sheet x 40 drawn at x 100, the sheet goes to
                        // x 60 and the clip shows only that cell.
                        renderer.draw(g, drawX - offsetX[search], drawY - offsetY[search]);
                    }

                    x += advance + letterSpacing;

                }
                else if (search < 0)
                {
                    // Alternate glyphs draw nothing and only move the pen.
                    search = -search - 1;
                    x += altAdvances[search];
                }
            }

            // Leaves the clip set to the caller's area rather than the last glyph's box.
            g.setClip(cx, cy, cw, ch);
        }
        catch (Exception e)
        {
        }

    }
    
    
    
    final void drawWrappedText(Graphics g, String text, int x, int y, int boxWidth, int boxSize, int anchor) 
    {
    	if (text == null) return;
        
        // Ten pixels of the box are kept as margin before counting lines.
        boxSize -= 10;
  
        int lineStart = 0, lineWidth = 0, i = 0, length = text.length();
        int lastSpace = 0, width = 0;
        char[] chars;
        
        StringBuffer lines = new StringBuffer(200);
        StringBuffer lens    = new StringBuffer(200);
        StringBuffer widths = new StringBuffer(200);
        
        chars = text.toCharArray();
       
        // split into lines narrower than 206 pixels, breaking at spaces where possible
        while (i < length)
        {
        	// Each char is measured in turn; a line is cut once its width reaches 206 pixels.
        	char c = chars[i];
        	
        	switch (c)
        	{
        	// A newline ends the line without being counted in it.
        	case '\n':
        		lines.append((char) lineStart);
                lens.append((char) (i - lineStart));
                widths.append((char) lineWidth);
                lineWidth = 0;
                lastSpace = ++i;
                lineStart = i;
                continue;
        	// Codes 11 and 12 are dropped at the start of a line; elsewhere they fall through and
        	// mark a break point like a space.
        	case 11:
            case 12:
            	if (lineWidth == 0)
            	{
            		++i;
            		continue;
            	}
         	case ' ':
                lastSpace = i;
                break;
        	
            default:
            	break;    
        	
        	}
        	
        	int advance = glyphAdvance(c);
        	width = lineWidth;
        	// The recorded width is the line's width before this char was added.
        	if ((lineWidth += advance) >= 206)
        	{
        		lines.append((char) lineStart);
                widths.append((char) width);

                // With no break point since the line start, the line is cut before this char, and
                // this char begins the next line.
                if (lineStart == lastSpace)
                {
                    lens.append((char) (i - lineStart));
                    lastSpace = i;       
                    lineWidth = advance;
                }
                else
                {
                    // The line is cut at the last break point; a space there is skipped, and the
                    // new line's width is re-measured from after it through this char.
                    lens.append((char) (lastSpace - lineStart));

                    if (chars[lastSpace] == ' ')
                    {
                        ++lastSpace;
                    }
                    lineWidth = measureChars(chars, lastSpace, (i + 1) - lastSpace);
                }
        		
                lineStart = lastSpace;
        	}
        	++i;
        }
        
        // The unfinished tail becomes the last line.
        if ((length - lineStart) > 0) 
        {
            lines.append((char) lineStart);
            lens.append((char) (text.length() - lineStart));
            widths.append((char) measureChars(chars, lineStart, text.length() - lineStart));
        }
        wrappedLines = new char[][] { chars, lines.toString().toCharArray(), lens.toString().toCharArray(), widths.toString().toCharArray() };

        // Shows as many lines as fit at lineHeight+5 each: a box of 110 leaves 100, and a
        // lineHeight of 15 fits 5 lines.
        visibleLines = Math.min(wrappedLines[1].length, (boxSize / (lineHeight + 5)));

        if (wrappedLines == null) return;
        y += 5;

        // Each line is centred on x 125, one pixel below y, and y moves down by lineHeight+5.
        for (i = 0; i < visibleLines; ++i)
        {
     drawChars(g, wrappedLines[0], wrappedLines[1][i], wrappedLines[2][i], 125, y + 1, 0, 0, 240, ScreenMetrics.screenHeight, Graphics.HCENTER | Graphics.TOP);
        		
      y += lineHeight + 5;
        }
     
    }
}
