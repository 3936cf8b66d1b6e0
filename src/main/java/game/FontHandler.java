/*
 * Draws text with either bitmap fonts or the system font, and loads translated strings from a
 * resource file. A non-empty font list creates one 13 by 6 glyph sheet per font number, and inID
 * selects the sheet. An empty list leaves bitmaps null, and every method then falls back to a
 * large bold grey system font. loadTexts must run before getText or the index-based print, since
 * it creates the texts array. The anchored print methods work out a container-relative offset from
 * an estimated width and the font height, then hand off to the five-argument print, which draws
 * glyph by glyph.
 */
package game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class FontHandler
{
	/**
	 * The language byte becomes the resource name in loadTexts, so LANG_EN reads /txt/2.txt.
	 */
	public static final byte LANG_FR = 0;
	public static final byte LANG_DE = 1;
	public static final byte LANG_EN = 2;	
	public static final byte LANG_SP = 3;
	public static final byte LANG_IT = 4;	
	public static final byte LANG_PT = 5;
	public static final byte LANG_RU = 6;	
	public static final byte LANG_UK = 7;
	
	/**
	 * 13 columns by 6 rows give 78 glyph frames, indices 0 to 77, which hold the characters mapped
	 * in the five-argument print.
	 */
	private static final byte FRAME_COLUMNS = 13;
	private static final byte FRAME_ROWS = 6;
	private short 	containerWidth;
	private short 	containerHeight;
	
	private Bitmap []	bitmaps;
	private Font		font;
	private int 		color;
	/**
	 * Sets how many strings loadTexts keeps; lines past this count are not read.
	 */
	private int			textCount;
	private String 		texts[];
	private boolean		unicode;

	public FontHandler(short containerWidth,short containerHeight,int [] fontArray, int count)
	{
		this.containerWidth 	= containerWidth;
		this.containerHeight 	= containerHeight;
		textCount = count;
		
		if(fontArray.length!= 0)
		{
			bitmaps = new Bitmap[fontArray.length];
			for(int i=0;i<fontArray.length;i++)
			{
				bitmaps[i] = new Bitmap(this.containerWidth,this.containerHeight, "/gfx/font"+fontArray[i]+".png", FRAME_COLUMNS, FRAME_ROWS);
			}	
		}
		else
		{
			bitmaps = null;
			color = 0x00AAAAAA;
			font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_LARGE);
		}
	}
	public short getHeight(int fontID)
	{
		if(bitmaps == null)
		{
			return( (short) font.getHeight() );
		}
		else
		{
			return( bitmaps[fontID].getHeight());
		}
	}
	public String getText(int index)
	{
		return(texts[index]);
	}
	public short getWidth(int fontID)
	{
		if(bitmaps == null)
		{
			return( (short) font.charWidth('X'));
		}
		else
		{
			// Each bitmap glyph advances three pixels less than its frame, so a 20-pixel frame
			// steps 17 pixels.
			return( (short)(bitmaps[fontID].getWidth()-3) );
		}
	}
	public void loadTexts(byte lang)
	{
	    //Initializ the string array
		texts = new String[textCount];
		
		// Every entry starts empty so characters can be appended to it; entries with no line in
		// the file stay empty.
		for(int i=0;i<textCount;i++)
		{
			texts[i] ="";
		}
		int txtIndex = 0;
		InputStream is = this.getClass().getResourceAsStream("/txt/" + lang + ".txt");
    	try
    	{
			byte []bHeader = new byte[3];
			// The first three bytes decide the encoding, and the stream is then reopened so
			// reading starts again from the first byte.
			is.read(bHeader);
			//UTF-8 byte order mark: EF BB BF
			unicode = (bHeader[0]==(byte)0xEF && bHeader[1]==(byte)0xBB && bHeader[2]==(byte)0xBF);
			is.close();
			is = this.getClass().getResourceAsStream("/txt/" + lang + ".txt");

			byte []b = new byte[1];//We only read one byte.
    		int c;
    		if(unicode)
    		{
	    		//Remove the beginning of the unicode file
    			is.read(b);
    			is.read(b);
    			is.read(b);
    			
	    		// Decodes one code point per pass. Byte 13 ends the current string, and reading
	    		// stops at end of file or once textCount strings are complete.
	    		while ((is.read(b)!= -1) && (txtIndex < textCount))
	            {
	                c = b[0] & 0xff;
	                // The high four bits pick the sequence length; values below 8 are single ASCII
	                // bytes used as they are.
	                switch (c >> 4) 
	                {
	                	case 0: 
	                	case 1: 
	                	case 2: 
	                	case 3: 
	                	case 4: 
	                	case 5: 
	                	case 6: 
	                	case 7:
	                	{
	                		// 0xxxxxxx
	                		break;
	                	}
	                	case 8: 
	                	case 9: 
	                	case 10: 
	                	case 11: 
	                	case 12: 
	                	case 13: 
	                	{
	                		// 110x xxxx   10xx xxxx
	                		int char2;
	                		// For C3 A9 this gives (0x03 << 6) | 0x29 = 0xE9, the character é.
	                		char2 = (c & 0x1F) << 6;
	                		is.read(b);
	                		char2 = (char2 | (b[0] & 0x3F));
	                		c = char2;
	                		break;
	                	}
	                	case 14:
	                	case 15:
		                {
		                	// 1110 xxxx  10xx xxxx  10xx xxxx
		                	int char2;
		                	int char3;
		                	// For E2 82 AC this gives 0x2000 | (0x02 << 6) | 0x2C = 0x20AC, the
		                	// euro sign.
		                	char2 = (c & 0x0F) << 12;
		                	is.read(b);
		                	char3 = (b[0] & 0x3F) << 6;
		                	char2 = (char2 | char3);

		                	is.read(b);
		                	char3 = (b[0] & 0x3F);
		                	char2 = char2 | char3;
		                	c = char2;
		                	// a byte order mark, U+FEFF, inside the text is skipped
		                	if(c == 65279)
		                	{
		                		// Skips both the string-end check and the append, so the mark adds
		                		// nothing to the text.
		                		continue;
		                	}
		                	break; 
		                }
	                }
					if(c == 13)
					{
						//Next txt
						txtIndex++;
					}
					else
					{
						texts[txtIndex] = texts[txtIndex] + (char) c;
					}
	            }
    		}
    		else
    		{
	    		// Each byte is taken as one character in the range 0 to 255.
	    		while ((is.read(b)!= -1) && (txtIndex < textCount))
	            {
	                c = b[0] & 0xff;
	                if(c == 13)
	                {
	                	// The byte after a 13 is read and dropped, so a CR LF pair ends one string
	                	// without adding the line feed.
	                	is.read(b);
	                	txtIndex++;
	                }
	                else
	                {
	                	texts[txtIndex] += (char) c;
	                }
	            }
    		}
    		is.close();
    	}
    	catch(IOException ie)
    	{
    		// An IOException ends loading; strings read so far stay, and later ones remain empty.
    		System.out.println("ERROR: Invalide traduction file");
    	}
	}
	public void print(Graphics graphic, int Xpos, int Ypos, String text, int inAnchor, int inID )
	{
		int width;
		int x = 0;
		int y = 0;
		
		if(bitmaps == null)
		{
			width	= font.stringWidth(text);
		}
		else
		{
			// Bitmap width is estimated as the number of characters times the advance, with spaces
			// included.
			width	= text.length() * getWidth(inID);
		}

		// ANCHOR RIGHT
		if ((inAnchor & Graphics.RIGHT) != 0)
		{
			// x and y start at 0, so with no anchor flag the text is placed at Xpos, Ypos
			// directly.
			x = containerWidth - width;
		}
		// ANCHOR BOTTOM
		if ((inAnchor & Graphics.BOTTOM) != 0)
		{
			y = containerHeight - getHeight(inID);
		}
		// ANCHOR HCENTER
		if ((inAnchor & Graphics.HCENTER) != 0)
		{
			// With a 240 container and 10 characters at 17 pixels, the width is 170 and x = (240 -
			// 170) >> 1 = 35, which is added to Xpos.
			x = (containerWidth-width) >> 1;
		}
		// ANCHOR VCENTER
		if ((inAnchor & Graphics.VCENTER) != 0)
		{
			y = (containerHeight-getHeight(inID)) >> 1;
		}		
		// The short casts select the five-argument overload, whose positions are short; Java does
		// not narrow int to short implicitly.
		print(graphic, ((short)(Xpos + x)), ((short)(Ypos + y)), text, inID);
	}		
	public void print(Graphics graphic, int Xpos, int Ypos, int index, int inAnchor, int inID )
	{
		// An index at or above textCount prints an error and draws nothing.
		if(index >= textCount)
		{
			System.out.println("ERROR: Invalide text index");
			return;
		}

		int width;
		int x = 0;
		int y = 0;
		
		if(bitmaps == null)
		{
			width	= font.stringWidth(texts[index]);
		}
		else
		{
			width	= texts[index].length() * getWidth(inID);
		}

		// ANCHOR RIGHT
		if ((inAnchor & Graphics.RIGHT) != 0)
		{
			x = containerWidth - width;
		}
		// ANCHOR BOTTOM
		if ((inAnchor & Graphics.BOTTOM) != 0)
		{
			y = containerHeight - getHeight(inID);
		}
		// ANCHOR HCENTER
		if ((inAnchor & Graphics.HCENTER) != 0)
		{
			x = (containerWidth-width) >> 1;
		}
		// ANCHOR VCENTER
		if ((inAnchor & Graphics.VCENTER) != 0)
		{
			y = (containerHeight-getHeight(inID)) >> 1;
		}		
		print(graphic, ((short)(Xpos + x)), ((short)(Ypos + y)), texts[index], inID);
	}		
	public void print(Graphics graphic, short Xpos, short Ypos, String phrase, int inID)
	{
		if(bitmaps == null)
		{
			graphic.setFont(font);
			graphic.setColor(color);
			// In the platform's drawString an anchor of 0 is treated as top left.
			graphic.drawString(phrase, Xpos, Ypos, 0);
		}
		else
		{
			int seekCount;
			int index= 0; 
			int length = phrase.length();
			int indice;
	
			for(seekCount = 0; seekCount < length; seekCount++ ) 
			{
				indice = phrase.charAt(seekCount);	
	
				// find the correct frame index for bitmap characters
				if ( indice == 0x20 ) // code for space
				{
					// A space draws nothing but still advances the pen by one glyph width.
					Xpos = (short) (Xpos + getWidth(inID));
				}
				else
				{
					// Glyph order in the sheet is 'a' to 'z' at 0–25, 'A' to 'Z' at 26–51, '0' to
					// '9' at 52–61, then punctuation from 62. 'C' gives 28, which is drawn from
					// column 2, row 2.
					if ( (indice >= 'a') && (indice <= 'z') ) // small alphabetic characters
					{
						indice = indice - 'a'; // 'a' becomes index 0
					}
					else if ( (indice >= 'A') && (indice <= 'Z') ) // capital alphabetic characters
					{
						indice = indice - 'A' + 26; // capitals follow the 26 small characters
	
					}
					else if ( (indice >= '0') && (indice <= '9') )// numeric characters
					{
						indice = indice - '0' + 52; // digits follow the 52 letters
					}
					else // special characters
					{
						if ( indice == '!' )
						{
							indice = 62;
							
						}
						else if ( indice == '?' )
						{
							indice = 63;
						}
						else if (indice == ',')
						{
							indice = 64;
						}
						else if ( indice == '.' )
						{
							indice =  65;
	
						}
						else if ( indice == ':' )
						{
							indice = 66;
						}								
						else if (indice == '\'')
						{
							indice = 67;
						}
						else if (indice == '`')
						{
							indice = 68;
						}								
						else if (indice == '\"')
						{
							indice = 69;
						}						
						else if (indice == '/')
						{
							indice = 70;
						}
						else if (indice == '+')
						{
							indice = 71;
						}	
						else if (indice == '-')
						{
							indice = 72;
						}	
						else if (indice == '&')
						{
							indice = 73;
						}							
						else if (indice == '(')
						{
							indice = 74;
						}	
						else if (indice == ')')
						{
							indice = 75;
						}	
						else if (indice == '=')
						{
							// '=' uses frame 77, the last of the 78 frames; this mapping never
							// selects frame 76.
							indice = 77;
						}	
						else
						{
							System.out.println((char) (indice) + " is not supported.");
							indice = -1; // drawFrame refuses it, so nothing is drawn
						}
					}
					//Check if accentued character is needed
					bitmaps[inID].drawFrame(graphic, Xpos, Ypos, indice, Graphics.LEFT | Graphics.TOP);
					if(index != 0)
					{
						bitmaps[inID].drawFrame(graphic, Xpos, Ypos, index, Graphics.LEFT | Graphics.TOP);
					}
					// Every glyph, whether drawn or refused, advances the pen by the same width,
					// so an unsupported character leaves a gap.
					Xpos = (short) (Xpos + getWidth(inID));
				}
			}
		}
	}
}
