/*
 * Holds key state in public static fields for polling. keyPressed sets the flag of a matched key
 * plus the summary flags pressed, moved or validated; keyReleased clears them, and resetKeys
 * clears everything. Because the state is static, constructing a Keyboard resets it for every
 * reader.
 */
package game;

public class Keyboard 
{
	/**
	 * Each key code appears twice. The index pairs are 0–1 up, 2–3 down, 4–5 left, 6–7 right, 8–9
	 * middle, 10–11 menuLeft and 12–13 menuRight.
	 */
	private static final int [] keyCodes = new int [] {-1,-1,-2,-2,-3,-3,-4,-4,-5,-5,-6,-6,-7,-7};
	
	public static boolean 	up;
	public static boolean 	left;
	public static boolean 	right;
	public static boolean 	down;
	public static boolean 	middle;
	public static boolean 	menuLeft;
	public static boolean 	menuRight;
	public static int 		nbrPress;
	public static boolean	pressed;
	public static boolean	moved;
	public static boolean	validated;
	
	public Keyboard()
	{
		resetKeys();
	}
	public static void keyPressed(int keyCode)
	{
		if (keyCode == keyCodes[12] || keyCode == keyCodes[13])
		{
			menuRight = true;
		}
		if (keyCode == keyCodes[10] || keyCode == keyCodes[11])
		{
			menuLeft = true;	
			// menuLeft and middle both set validated, while menuRight does not.
			validated = true;
		}
		if (keyCode == keyCodes[8] || keyCode == keyCodes[9])
		{
			middle = true;	
			validated = true;
		}		
		if (keyCode == keyCodes[0] || keyCode == keyCodes[1])
		{
			up = true;
			moved = true;	
		}
		if (keyCode == keyCodes[4] || keyCode == keyCodes[5])
		{
			left = true;
			moved = true;	
		}
		if (keyCode == keyCodes[6] || keyCode == keyCodes[7])
		{
			right = true;
			moved = true;	
		}
		if (keyCode == keyCodes[2] || keyCode == keyCodes[3])
		{
			down = true;
			moved = true;	
		}
		
		// Codes 0x30 to 0x39 give nbrPress 0 to 9; for example, 0x35 gives 5.
		if (keyCode >=  0x30 && keyCode <= 0x39 )
		{
			nbrPress = keyCode - 0x30;	
		}
			
		pressed = true;
	}
	public static void keyReleased(int keyCode)
	{
		if (keyCode == keyCodes[10] || keyCode == keyCodes[11])
		{
			menuLeft = false;	
		}	
		if (keyCode == keyCodes[12] || keyCode == keyCodes[13])
		{
			menuRight = false;	
		}
		if (keyCode == keyCodes[0] || keyCode == keyCodes[1])
		{
			up = false;
		}
		if (keyCode == keyCodes[4] || keyCode == keyCodes[5])
		{
			left = false;	
		}
		if (keyCode == keyCodes[6] || keyCode == keyCodes[7])
		{
			right = false;	
		}
		if (keyCode == keyCodes[2] || keyCode == keyCodes[3])
		{
			down = false;	
		}
		if (keyCode == keyCodes[8] || keyCode == keyCodes[9])
		{
			middle = false;	
		}	
		if (keyCode >= 0x30 && keyCode <= 0x39 )
		{
			nbrPress = -1;	
		}
		// These three flags clear on any release, even while another key is still held.
		pressed = false;
		moved = false;
		validated = false;
	}

	public static void resetKeys()
	{
		up = false;
		left = false;
		right = false;
		down = false;
		middle = false;
		menuLeft = false;
		menuRight = false;
		pressed = false;
		moved = false;
		validated = false;
		// -1 means no digit key is held.
		nbrPress = -1;
	}
}
