/*
 * Stand-in for the GlomoReg registration service, which can't be had. The descriptor check is
 * real; registration always answers unregistered.
 */
package GlomoReg;

import javax.microedition.midlet.MIDlet;

public class GlomoRegistrator
{
    private final MIDlet midlet;

    public GlomoRegistrator(MIDlet midlet)
    {
        this.midlet = midlet;
    }

    /**
     * Returns "" when every entry equals one of the MIDlet's MIDlet-<n> attributes, else the
     * entries that did not.
     */
    public static String CheckMidletsSecutiry(MIDlet midlet, String[] entries)
    {
        StringBuffer errors = new StringBuffer();
        for (int i = 0; i < entries.length; i++)
        {
            boolean found = false;
            String value;
            for (int n = 1; !found && (value = midlet.getAppProperty("MIDlet-" + n)) != null; n++)
            {
                found = entries[i].equals(value);
            }
            if (!found)
            {
                errors.append("MIDlet entry not found: ").append(entries[i]).append('\n');
            }
        }
        return errors.toString();
    }

    public boolean isRegistered()
    {
        return false;
    }

    /**
     * Nothing counts demo time here.
     */
    public int getDemoModeElapsed()
    {
        return 0;
    }
}
