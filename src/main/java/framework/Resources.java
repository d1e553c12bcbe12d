package framework;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Display and lifetime helpers shared by the MIDlet, the music player and the game loop.
 */
public final class Resources
{

    // Showing what is already current changes nothing; MicroEmulator would hide and show it again,
    // and the game would pause on the hide.
    public static void show( Display display, Displayable displayable )
    {
        if( display.getCurrent() != displayable )
            display.setCurrent( displayable );
    }

    public static Displayable current( Display display )
    {
        return display.getCurrent();
    }

    // Ends the MIDlet once the game loop has quit.
    public static void release( int reason )
    {
        midlet.notifyDestroyed();
    }

    public static MIDlet midlet;
}
