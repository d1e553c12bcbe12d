/*
 * The MIDlet entry point. The first startApp starts a background thread that shows a loading
 * screen, builds MusicPlayer, loads the packed data and music, creates the game, loads its
 * resources, frees the packed data, and starts level 17. Later startApp calls resume the game,
 * pauseApp pauses it and destroyApp releases it. The steps in the thread depend on one another's
 * static state, so their order matters.
 */
package unnamed;

import framework.Resources;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class StarGate extends MIDlet
{

	public void launch() throws MIDletStateChangeException {
        // The first time the application is run, it spawns a thread responsible for loading the initial resources.
        if( m_started ) {
            // When the application is relaunched from pause state, the game is resumed.
            if( null != MusicPlayer.game )
                MusicPlayer.game.resume();
        } else {
            // Set before the thread starts, so a second startApp resumes the game instead of
            // loading again.
            m_started = true;
            instance = this;
            
            // Loading runs on its own thread, so startApp returns without waiting for it.
            new Thread() {
                
                public final void run() {
                    try {
                        final LoadingCanvas loading = new LoadingCanvas();
                        Resources.show( Display.getDisplay( instance ), loading );
                        loading.repaint();
                        loading.serviceRepaints();
                        loading.setProgress( 0 );
                        
						// Create the music player.
                        musicPlayer = new MusicPlayer( instance );
                        
                        // Must come before loadPlayers, which uses display to find the loading
                        // canvas.
                        MusicPlayer.display = Display.getDisplay(instance);
						
						// The resources are loaded.
                        MusicPlayer.loadData();
                        
						// The music tracks are loaded.
                        loading.setProgress( 20 );
                        MusicPlayer.loadPlayers();
						
                        loading.setProgress( 40 );
                        BattleScene game = new BattleScene();
                        MusicPlayer.game = game;
                        loading.setProgress( 50 );
                        
                        game.loadResources( MusicPlayer.display );               
                        // After this, openStream reads resources from the file again.
                        MusicPlayer.unloadData();
                        
                        // The game changes to level 17 and its loop is started.
                        game.changeLevel(17, null);
						game.startLoop();
                    } catch( Exception e ) {
                        // The game cannot start: report why and end the MIDlet.
                        e.printStackTrace();
                        // Any failure while loading ends the application.
                        instance.notifyDestroyed();
                    }
                }
            }.start();
        }
    }
	
    public void pauseApp() {
        if( null != MusicPlayer.game )
            MusicPlayer.game.pause();
    }
    
    public void destroyApp( boolean unconditional ) throws MIDletStateChangeException {
		// The game is released and the offsets table cleared before the MIDlet ends.
		MusicPlayer.release();
        instance.notifyDestroyed();
    }

    public void startApp() throws MIDletStateChangeException {
        launch();
    }
    
    public StarGate() {
        Resources.midlet = this;
    }
    
    public MusicPlayer musicPlayer;
    
    private static boolean m_started;
    
    public static MIDlet instance;
}
