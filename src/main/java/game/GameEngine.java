package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameEngine extends MIDlet 
{
	static final int FPS = 25;
	/**
	 * 1000/25 = 40 ms per frame.
	 */
	static final int FRAME_DELAY = 1000/(FPS);
	private long nextFrameTime;
	private long now;
	private GameScreen screen;
	private boolean stopped;

	public GameEngine()
	{
		screen = new GameScreen(this);
		Display.getDisplay(this).setCurrent(screen);
		stopped = false; 
		nextFrameTime = 0;
		now = 0;
	}
	/**
	 * Polls the clock without sleeping and runs one game cycle once more than 40 ms have passed.
	 * It stops when init or gameCycle returns false, then destroys the application.
	 */
	public Thread gameLoop = new Thread() 
	{
	  public void run() 
	  {
	    stopped = !screen.init();
	    
	    while (!stopped) 
	    {
	      now = System.currentTimeMillis();
	      if (now > nextFrameTime) 
	      {
	        nextFrameTime = now + GameEngine.FRAME_DELAY;
	        stopped = !screen.gameCycle();
	      }
	    } 
	    
	    destroyApp(false);
	  }
	};
	public void destroyApp(boolean arg0) 
	{
		screen.exit();
		// free memory resources
		System.gc();

		notifyDestroyed();
	}
	public void pauseApp() 
	{
		try 
		{
			gameLoop.wait();
		} 
		catch (InterruptedException e) {}
		
	}
	public void startApp() 
	{
		gameLoop.start();		
	}


}
