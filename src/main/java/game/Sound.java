/*
 * Keeps a fixed-size table of media players, filled in load order. loadSound returns the new slot
 * or -1. startSound plays one slot and remembers it, and stopSound stops that one. clear stops it,
 * closes every loaded player and empties the table.
 */
package game;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class Sound 
{
	byte	_maxSounds;
	byte	_nbrSounds;
 	Player[] _libSound;
 	byte	_curSound;
	public Sound(byte maxSound)
	{
	 _maxSounds = maxSound;
	 _nbrSounds = 0;
	 // -1 means no sound has been started, or the last one was stopped.
	 _curSound = -1;
	 _libSound = new Player[_maxSounds];
	}
	public void clear()
	{
		stopSound();
		
		for(byte i = 0; i <_nbrSounds ; i++)
		{
			_libSound[i].close();
			_libSound[i] = null;
		}
		_nbrSounds = 0;
		System.gc();
	}
	public byte loadSound(String url,boolean repeat)
	{
		//Max nbr of sound
		if( _nbrSounds >= _maxSounds)
		{
			System.out.println("Sound Error - Loading Failed !");
			System.out.println("There is no much place for another sound");
			return (-1);
		}
		//Check if its a wav or mid
		String ext = "";
		
		// At least five characters are needed: four for the extension and one before it.
		if(url.length() < 5)
		{
			System.out.println("Sound Error - Loading Failed !");
			System.out.println("Incorrect URL");
			return (-1);
		}
		// Takes the last four characters in order, so "/music.mid" gives ".mid".
		for(int i = 4; i>0;i--)
		{
			 ext += url.charAt(url.length() - i);
		}
		
		try 
		{
			if(ext.compareTo(".mid") == 0)
			{
				_libSound[_nbrSounds] = Manager.createPlayer(getClass().getResourceAsStream(url),"audio/midi");
				_libSound[_nbrSounds].realize();
			}
			else if(ext.compareTo(".wav") == 0)
			{
				_libSound[_nbrSounds] = Manager.createPlayer(getClass().getResourceAsStream(url), "audio/x-wav");
				_libSound[_nbrSounds].realize();
				// Only wav players are also prefetched, and that happens here at load time.
				_libSound[_nbrSounds].prefetch();
			}
			else
			{
				System.out.println("Sound Error - Loading Failed !");
				System.out.println("Currently Sound class support :");
				System.out.println(".Midi files");
				System.out.println(".Wav files");
				return (-1);
			}
		}
		catch (MediaException e) 
		{
			System.out.println("Sound Error - Loading Failed !");
			e.printStackTrace();
			return (-1);
		}
		catch (IOException e) 
		{
			System.out.println("Sound Error - Loading Failed !");
			e.printStackTrace();
			return (-1);
		}
		//Sound looping is set
		if(repeat)
		{
			// A loop count of -1 repeats without end; 1 plays the sound once.
			_libSound[_nbrSounds].setLoopCount(-1);
		}
		else
		{
			_libSound[_nbrSounds].setLoopCount(1);
		}
		// The post-increment returns the slot just filled, so the first sound is 0 and the count
		// then becomes 1.
		return (_nbrSounds++);
	}
	public void startSound(byte curSound)
	{
		if(curSound < 0 || curSound >= _nbrSounds || _libSound[curSound] == null)
		{
			return;
		}
		try 
		{
			// The slot is recorded before start, so stopSound targets it even if start throws.
			_curSound = curSound;
			_libSound[curSound].start();
		} 
		catch (MediaException e) 
		{
			System.out.println("Sound Error - Play Failed !");
			e.printStackTrace();
		} 

	}
	public void stopSound()
	{
		if(_curSound == -1)
		{
			return;
		}
		try 
		{
			_libSound[_curSound].stop();
			// Only a successful stop clears the current slot.
			_curSound = -1;
		} 
		catch (MediaException e) 
		{
			System.out.println("Sound Error - Stop Failed !");
			e.printStackTrace();
		} 
	}
}
