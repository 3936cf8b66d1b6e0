package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameEngine extends MIDlet 
{
	static final int FPS = 25;
	/**
	 * 1000/25 = 40 ms per frame.
	 */
	static final int FRAME_DELAY = 1000 / FPS;
	private long nextFrameTime;
	private long now;
	private GameScreen screen;
	private volatile boolean stopped;
	private volatile boolean paused;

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
	 * It stops when init or gameCycle returns false, then destroys the application. While the
	 * phone has paused the application, it waits on itself until startApp wakes it.
	 */
	public Thread gameLoop = new Thread() 
	{
	  public void run() 
	  {
	    stopped = !screen.init();
	    
	    while (!stopped) 
	    {
	      synchronized (this)
	      {
	        while (paused)
	        {
	          try { wait(); } catch (InterruptedException e) {}
	        }
	      }
	      now = System.currentTimeMillis();
	      if (now > nextFrameTime) 
	      {
	        nextFrameTime = now + GameEngine.FRAME_DELAY;
	        stopped = !screen.gameCycle() || stopped;
	      }
	    } 
	    
	    destroyApp(false);
	  }
	};
	public synchronized void destroyApp(boolean unconditional) 
	{
		// The phone may end the application while the loop runs: the loop then stops, and its own
		// call finds the screen already released.
		stopped = true;
		if (screen == null)
			return;
		screen.exit();
		screen = null;
		// free memory resources
		System.gc();

		notifyDestroyed();
	}
	public void pauseApp() 
	{
		paused = true;
	}
	public void startApp() 
	{
		synchronized (gameLoop)
		{
			paused = false;
			gameLoop.notify();
		}
		if (!gameLoop.isAlive())
		{
			gameLoop.start();
		}
	}


}
