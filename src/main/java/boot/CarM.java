/*
 * MIDlet lifecycle: the constructor shows a new GameScreen and publishes display, canvas, instance
 * and the SiteURL property, with a fallback, in statics. Pausing pauses a running game (state 1)
 * or marks the menu pending, startApp clears that mark, and destroyApp closes MIDI.
 */
package boot;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GlomoRegStarter;

public class CarM extends MIDlet {

    public static CarM instance;
    public static String url;
    public static Display display;
    public static GameScreen canvas;

    public CarM() {
        display = Display.getDisplay(this);
        canvas = new GameScreen();
        display.setCurrent(canvas);
        instance = this;
        url = getAppProperty( "SiteURL" );
        if (url == null) {
            url = "http://www.site.example";
        }
    }

    public void startApp() {
        GlomoRegStarter.start(this);
        GameMenu.pending = false;
    }

    public void pauseApp() {

        
            if (GameScreen.gameState == 1)
                Profile.paused = true;
            else
                GameMenu.pending = true;

        
        notifyPaused();
    }

    public void destroyApp( boolean param ) {
        MidiPlayer.close();
        notifyDestroyed();
    }
}
