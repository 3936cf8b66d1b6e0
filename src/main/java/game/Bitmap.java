/*
 * Loads one image as a grid of equal frames and draws either the whole image or one frame, placed
 * inside a container of fixed size. The constructor raises the grid to at least one column and one
 * row, then calls load, which sets the frame size from the image size. deload drops the image and
 * zeroes that size; after that, both draw methods return without drawing until load runs again.
 * Anchor flags move the given position relative to the container's edges or center before drawing.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Bitmap 
{
	private short frameWidth;
	private short frameHeight;
	private short containerWidth;
	private short containerHeight;
    private String url;
    private Image image;
    private short frameCount;
    private int columns, rows;

	public Bitmap(short containerWidth,short containerHeight,String imageURL, int columnNumber, int rowNumber)
	{
		this.containerWidth = containerWidth;
		this.containerHeight = containerHeight;
		url = imageURL;

		columns = columnNumber;
		if (columns < 1)
		{
			columns = 1;
		}
		rows = rowNumber;
		if (rows < 1)
		{
			rows = 1;
		}
		frameCount = (short) (columnNumber * rowNumber);
		load();
	}
	void deload()
	{
		image = null;
		frameWidth = 0;
		frameHeight = 0;
		System.gc();
	}
	public void draw(Graphics g,int x, int y,int inAnchor)
	{
		if (image == null)
		{
			return;
		}
		if ((inAnchor & Graphics.RIGHT) != 0)
		{
			// Measures x from the right edge: with a 240 container, a 20 frame and x 10, the
			// result is 210. The flags are applied one after another, so a later flag works on the
			// x already changed.
			x = containerWidth - frameWidth - x;
		}
		// ANCHOR BOTTOM
		if ((inAnchor & Graphics.BOTTOM) != 0)
		{
			y = containerHeight - frameHeight - y;
		}
		// ANCHOR HCENTER
		if ((inAnchor & Graphics.HCENTER) != 0)
		{
			x = ((containerWidth-frameWidth) >> 1) + x;
		}
		// ANCHOR VCENTER
		if ((inAnchor & Graphics.VCENTER) != 0)
		{
			y = ((containerHeight-frameHeight) >> 1) + y;
		}
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}
    void drawFrame(Graphics g,int x, int y, int frameID,int inAnchor)
    {
		if (image == null)
		{
			return;
		}
    	int OLD_CLIP_X	= g.getClipX();
    	int OLD_CLIP_Y	= g.getClipY();
    	int OLD_CLIP_W	= g.getClipWidth();
    	int OLD_CLIP_H	= g.getClipHeight();
    	
    	if ((frameID >= frameCount) || (frameID < 0))
    	{
    		System.out.println("Error invalid frameID for " + this.url+ " FRAME:" + frameID );	
    		return;
    	}
		// ANCHOR RIGHT
		if ((inAnchor & Graphics.RIGHT) != 0)
		{
			x = containerWidth - frameWidth - x;
		}
		// ANCHOR BOTTOM
		if ((inAnchor & Graphics.BOTTOM) != 0)
		{
			y = containerHeight - frameHeight - y;
		}
		// ANCHOR HCENTER
		if ((inAnchor & Graphics.HCENTER) != 0)
		{
			x = ((containerWidth-frameWidth) >> 1) + x;
		}
		// ANCHOR VCENTER
		if ((inAnchor & Graphics.VCENTER) != 0)
		{
			y = ((containerHeight-frameHeight) >> 1) + y;
		}
		// clip to the frame and shift the sheet so the wanted frame is shown
		g.setClip(x, y,  frameWidth,frameHeight );
		// Frame 15 in a 13-column grid of 20 by 20 frames sits in column 2, row 1. The sheet is
		// drawn 40 left and 20 up, so only that frame falls inside the clip.
		g.drawImage(image, x-( (frameID % columns) * frameWidth), y-( (frameID / columns) * frameHeight), Graphics.TOP | Graphics.LEFT); 
		// restore clip
		g.setClip(OLD_CLIP_X, OLD_CLIP_Y, OLD_CLIP_W, OLD_CLIP_H);
    }	  
	public short getHeight()
	{
		return(frameHeight);
	}	
	public String getImageURL()
	{
		return(url);
	}
	public short getWidth()
	{
		return(frameWidth);
	}
	void load()
	{
		try
		{
		   image = Image.createImage(url);
		   // Uses integer division, so pixels left over past columns times frameWidth are never
		   // shown.
		   frameWidth = (short) (image.getWidth() / columns);
		   frameHeight = (short) (image.getHeight() / rows);
		}
		catch (Exception e) 
		{
			// When loading fails the image field keeps its prior value, so after construction it
			// stays null and both draw methods skip drawing.
			System.out.println("Error Bitmap Loading : " + url);
		}
	}	
}
