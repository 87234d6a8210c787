/*
 * Runs the registrator's security check against this MIDlet at startup. If the check returns an
 * empty error string, a registrator is created and its registration thread starts, unless the
 * registrator reports both registration and an elapsed demo value of 3 or more. Any error instead
 * clears the display and ends the MIDlet.
 */
package unnamed;

import GlomoReg.GlomoRegistrator;

import glomoRegForms.RegThread;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GlomoRegStarter
{
	private static GlomoRegistrator _glomoRegObject  = null;
	private static String _midletData = "R.U.S.H.,/icon.png,boot.CarM";
	
	public static void start(MIDlet midlet)
	{
		boolean registratorCreated = false; 
		String midletCheckingErrors = GlomoRegistrator.CheckMidletsSecutiry(midlet, new String[] {_midletData});
		if (midletCheckingErrors.compareTo("") == 0)
		{
			_glomoRegObject  = new GlomoRegistrator(midlet);
			registratorCreated = true;
		}
		else
			registratorCreated = false;
		
		if (registratorCreated)
		{
			RegThread regThread = new RegThread(midlet, _glomoRegObject);
			int demoModeElapsed = _glomoRegObject.getDemoModeElapsed();
			if ( demoModeElapsed<3 || !_glomoRegObject.isRegistered() )
				regThread.start();
		}
		else
		{
			try { 
				Display.getDisplay( midlet ).setCurrent( null );
				midlet.notifyDestroyed();    
			}
			catch(Exception e) { e.printStackTrace(); }
		}
	}
}
