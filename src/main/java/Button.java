/*
 * A tappable button that draws one of two images, picked by its state (0 normal, 1 pressed), or a
 * filled rectangle with a label when it has no image array. A caller sends the press point to
 * hitTest, which marks the button pressed, then sends the release point to handleClick, which
 * reports a click only if the release also lands on the button.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Button
{
	private int left;
	int top;
	private int width;
	private int height;
	/**
	 * Used as an index into images and colors, so it must stay 0 or 1.
	 */
	byte state = 0;
	/**
	 * Mode 2 tests pixel collision with the image; any other value uses a bounding box widened by
	 * 5 pixels.
	 */
	private byte mode = 1;
	private Image images[];
	private Sprite rect;
	private int colors[] = {0, 0xff0000};
	private String label = "button";
	/**
	 * Shared by all buttons, so the third button built from images is labelled "button3".
	 */
	private static byte buttonCount;

    public final void setPosition(int x, int y)
    {
        left = x;
        top = y;
    }

    public Button()
    {
        images = new Image[2];
    }

    public Button(int x, int y, String normalImagePath, String pressedImagePath)
    {
        left=x;
        top=y;
        if(images==null) images=new Image[2];        
        
        
		try
		{  
		   images[0] = Image.createImage(normalImagePath);
		}
        catch(Exception e){}
		try
		{
		   images[1] = Image.createImage(pressedImagePath);
        }
		catch(Exception e){}
        // Reusing the normal image keeps paint from drawing nothing while pressed.
        if(images[1]==null&&images[0]!=null) images[1]=images[0];
        if(images[0]!=null) {width=images[0].getWidth();height=images[0].getHeight();}
        else if(images[1]!=null) {width=images[1].getWidth();height=images[1].getHeight();}
        
        mode=1;
        buttonCount++;
        label="button"+buttonCount;
    }




   
    
	// Marks the button as pressed if the point lies on it
	public final boolean hitTest(int x, int y)
	{
		boolean hit = false;
		// A button that is already pressed is not tested again, and the call returns false.
		if(state == 0)
		{
			if(mode == 2 && images != null)
			{
				if(rect == null)
					rect = new Sprite(Image.createImage(2, 2));        
				rect.setPosition(x, y);
				if(images[0] != null)
					hit = rect.collidesWith(images[0], left, top, false);
				else
					hit = rect.collidesWith(images[1], left, top, false);
			} 
            else
                hit = x > left - 5 && x < left + width + 5 && y > top - 5 && y < top + height + 5;
			// With left 10 and width 20 in box mode, x from 6 to 34 counts as a hit.
			if(hit)
				state = 1;
		}
		return hit;
	}

    // Returns true when a pressed button is released while still over it
    public final boolean handleClick(int x, int y)
    {
        if(state==1)
        {
            // Clearing the state lets hitTest judge the release point afresh.
            state=0;
            hitTest(x, y);
            if(state==1)
            {
                // The click is consumed and the button returns to its normal look.
                state=0;
                return true;
            }
            return false;
        }
        return false;
    }


	public final void paint(Graphics g)
	{
		if(images == null)
		{
			if(colors[state] != -1)
			{
				g.setColor(colors[state]);
				g.fillRect(left, top, width, height);
			}
			g.setColor(0);
			g.drawString(label, 0, 0, Graphics.TOP | Graphics.LEFT);
		} 
        else
			if(images[state] != null)
				g.drawImage(images[state], left, top, Graphics.TOP | Graphics.LEFT);
	}
}
