package boot;

import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class StartCheckTest
{
    @Test
    public void anotherMidletEntryEndsTheMidlet() throws Exception
    {
        // The descriptor's only MIDlet-1 entry gives another name than boot.CarM. The test passes
        // once boot.CarM is gone or replaced, within 10 s.
        Headless.main(new String[] { "--propertiesjad", Game.descriptor("MIDlet-1: Other,/icon.png,boot.CarM").getPath(), "boot.CarM" });
        assertTrue(Game.waitFor(() -> {
            MIDlet current = MIDletBridge.getCurrentMIDlet();
            return current == null || !current.getClass().getName().equals("boot.CarM");
        }, 10000));
    }
}
