/*
 * Stand-in for the GlomoReg registration thread: it shows nothing and ends.
 */
package glomoRegForms;

import GlomoReg.GlomoRegistrator;

import javax.microedition.midlet.MIDlet;

public class RegThread extends Thread
{
    public RegThread(MIDlet midlet, GlomoRegistrator registrator)
    {
    }

    public void run()
    {
    }
}
