/*
 * Starts the game by showing a MainCanvas, and reads two setting bytes from the record store
 * "SETTING", writing defaults on the first run. A crowd sound plays only while the first setting
 * is positive. The player is built and prefetched on the first start, then closed and dropped on
 * stop. Exiting releases the player and closes the record store before the MIDlet tells the
 * platform it is done.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class CartoonFootBallMidlet extends MIDlet
{
	MainCanvas view;
	Display display;
	public byte settings[];
	Player crowdPlayer;

	private RecordStore recordStore;

	public CartoonFootBallMidlet()
	{
		settings = new byte[2];
		view = new MainCanvas(this);

		display = Display.getDisplay(this);

		try
		{
			// If opening or reading the store fails, the exception is swallowed and settings stay
			// at zero, which leaves the crowd sound off.
			recordStore = RecordStore.openRecordStore("SETTING", true);

			// First run: store the default settings
			if(recordStore.getNumRecords() == 0)
			{
				byte [] defaults = {2, 1};
				// Writes settings.length (2) bytes, which makes it record 1, the record that later
				// runs read back with getRecord(1).
				recordStore.addRecord(defaults, 0, settings.length);
				settings[0] = defaults[0];
				settings[1] = defaults[1];
			}
			else
				settings = recordStore.getRecord(1);
		}
		catch(Exception e){}
	}

	public final void pauseApp()
	{
	}

	public final void startApp()
	{
		if (view == null)
			view = new MainCanvas(this);
		display.setCurrent(view);
   }

	public final void exitGame()
	{
		crowdPlayer = null;
		// Closes the record store before notifyDestroyed hands control back to the platform.
		destroyApp(true);
        notifyDestroyed();
	}

	public final void destroyApp(boolean unconditional)
	{
		try
		{
			recordStore.closeRecordStore();
		}
		catch(Exception e){}
	}




    public final void startCrowdSound(int num)
    {
        if (settings[0] <= 0) return;        
        
		try
		{
			if (crowdPlayer == null)
			{
				crowdPlayer = Manager.createPlayer(getClass().getResourceAsStream("/elastic soccer/crowd.wav"), "audio/x-wav");
				// Prefetching here means later starts do not wait for the sound to load.
				crowdPlayer.prefetch();
			}
            crowdPlayer.start();     
		}
		catch(Exception e){}        
    }
    
    public final void stopCrowdSound(int num)
    {
		try
		{
			if (crowdPlayer != null && crowdPlayer.getState() == Player.STARTED)
			{
                crowdPlayer.stop();
			}
            // The player is closed and dropped, so the next startCrowdSound builds a new one.
            if (crowdPlayer != null)
            {
                crowdPlayer.close();
                crowdPlayer = null;
            }
		}
		catch(Exception e){}
    }

    
    
}
