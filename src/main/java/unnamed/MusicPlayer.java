/*
 * Serves packed resources and plays MIDI music tracks. The constructor reads a table of offsets.
 * loadData may copy the packed file into memory, and openStream then returns a resource's bytes
 * either from that copy or by skipping into the file. loadPlayers builds one Player for each track
 * ID from 50 to 64 out of those bytes, and play, stopAll and setPaused drive them. Without mixing,
 * only one track plays at a time, and a track cannot interrupt a higher-numbered one. All state is
 * static, so the constructor must run before loadData, openStream and loadPlayers.
 */
package unnamed;

import framework.Resources;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class MusicPlayer implements PlayerListener
{

    /**
     * Without mixing, the end of any track stops every player; with mixing, events are ignored.
     */
    public final void playerUpdate( Player player, String event, Object eventData )
    {
        if( !mixing )
        {
            if( PlayerListener.END_OF_MEDIA == event )
                stopAll();
        }
    }

    public static void loadPlayers()
    {
        System.gc();
        // mixing stays false unless the property is present and equals "true".
        String mix = System.getProperty( "supports.mixing" );
        if( null != mix )
            mixing = mix.equals( "true" );
        // The current screen is cast to LoadingCanvas, so this must run while the loading screen
        // is shown and after display is set.
        LoadingCanvas loading = ( LoadingCanvas )Resources.current( display );
        // Players are built only once; later calls do nothing.
        if( null == players )
        {
            players = new Player[ TRACK_LAST - TRACK_FIRST + 1 ];
            for( int i = TRACK_FIRST; i <= TRACK_LAST; i++ )
            {
                // A track that fails is reported and left out; its slot stays null.
                try
                {
                    // Progress runs from 20 toward 40 over the 15 tracks: track 50 gives 20, and
                    // track 64 gives 20 + 280/15 = 38.
                    loading.setProgress( 20 + 20 * (i - TRACK_FIRST) / (TRACK_LAST - TRACK_FIRST + 1) );
                    Player p = Manager.createPlayer( new ByteArrayInputStream( readTrack( i ) ), "audio/midi" );
                    p.addPlayerListener( instance );
                    // The player is stored before realize, so if realize fails the slot holds an
                    // unrealized player; play skips players below REALIZED.
                    players[ i - TRACK_FIRST ] = p;
                    p.realize();
                    VolumeControl volumeControl = ( VolumeControl )p.getControl( "javax.microedition.media.control.VolumeControl" );
                    if( null != volumeControl )
                        volumeControl.setLevel( 100 );
                }
                catch( Exception ex )
                {
                    ex.printStackTrace();
                }
            }
            prefetchAll( true );
        }
    }

    /**
     * true prefetches players that are still only realized; false stops each player. A
     * MediaException ends the loop and leaves the later players untouched.
     */
    public static void prefetchAll( boolean prefetch )
    {
        try
        {
            for( int i = TRACK_FIRST; i <= TRACK_LAST; i++ )
            {
                Player p = players[ i - TRACK_FIRST ];
                if( null == p )
                    continue;
                if( prefetch )
                {
                    if( p.getState() == Player.REALIZED )
                        p.prefetch();
                } else
                {
                    p.stop();
                }
            }

        }
        catch( MediaException ex ) { }
    }

    public static void play( int trackID )
    {
        if( paused || !isEnabled() )
            return;
        if( trackID < TRACK_FIRST || trackID > TRACK_LAST )
            return;
        // Without mixing, a track starts only if its ID is higher than the playing one, and
        // findPlaying gives -1 when nothing plays. With 55 playing, play(52) and play(55) are
        // ignored, while play(58) stops 55 and starts 58.
        if( !mixing )
            if( trackID <= findPlaying() )
                return;
        try
        {
            Player p = players[ trackID - TRACK_FIRST ];
            if( null == p || p.getState() < Player.REALIZED )
                return;
            if( !mixing )
                for( int i = 0; i < players.length; i++ )
                {
                    Player p2 = players[ i ];
                    if( p2 != p && null != p2 )
                        p2.stop();
                }

            // Every start plays the track once from the beginning.
            p.setLoopCount( 1 );
            p.setMediaTime( 0L );
            p.start();
        }
        catch( Throwable e ) { }
    }

    public static void stopAll()
    {
        try
        {
            for( int i = 0; i < players.length; i++ )
            {
                Player p = players[ i ];
                if( null != p )
                    p.stop();
            }

        }
        catch( MediaException ex ) { }
    }

    /**
     * Pausing stores the highest-numbered playing track and stops everything; unpausing replays
     * it. playingTrack of -1 means nothing is stored.
     */
    public static void setPaused( boolean value )
    {
        if( paused == value )
            return;
        // paused is assigned before the branch; the play call below relies on it already being
        // false, or it would return at once.
        if( (paused = value) )
        {
            if( -1 == playingTrack )
            {
                playingTrack = findPlaying();
                stopAll();
            }
        } else
        if( -1 != playingTrack )
        {
            play( playingTrack );
            playingTrack = -1;
        }
    }

    private static int findPlaying()
    {
        // Scanning from the top returns the highest-numbered started track as a track ID, not as
        // an array index.
        for( int i = players.length - 1; i >= 0; i-- )
        {
            Player p = players[ i ];
            if( null != p && p.getState() == Player.STARTED )
                return i + TRACK_FIRST;
        }

        return -1;
    }

    public static boolean isStarted( int trackID )
    {
        // trackID must be between TRACK_FIRST and TRACK_LAST, or the array index is out of range.
        Player p = players[ trackID - TRACK_FIRST ];
        if( null != p && p.getState() == Player.STARTED )
            return true;
        else
            return false;
    }

    public MusicPlayer( MIDlet midlet )
    {
        instance = this;
        MusicPlayer.midlet = midlet;
        try
        {
            Thread.sleep( 1000L );
        }
        catch( Throwable e ) { }
        System.gc();
        // The table is read only once, until release clears it.
        if( null == offsets )
        {
            try
            {
                // Offsets of the resources packed in /0.res.
                InputStream is = getClass().getResourceAsStream( "/restable.res"  );
                // If the table resource is absent, offsets stays null.
                if( null == is )
                    return;
                DataInputStream dis = new DataInputStream( is );
                // The format is an unsigned short count followed by that many ints; resource i
                // spans offsets[i] up to offsets[i + 1].
                offsets = new int[ dis.readUnsignedShort() ];
                for( int i = 0; i < offsets.length; i++ )
                    offsets[ i ] = dis.readInt();

                is.close();
            }
            catch( Exception ex ) { }
        }
    }

    public static void loadData()
    {
        try {
            // All packed resources are read into memory at once.
            InputStream is = instance.getClass().getResourceAsStream( "/0.res" );
            DataInputStream dis = new DataInputStream( is );
            // /0.res begins with a 4-byte length. data holds only the bytes after it, so offsets
            // index data directly, while openStream adds 4 when reading the file.
            int len = dis.readInt();
            data = new byte[ len ];
            dis.readFully( data );
            dis.close();
        }
        catch( Exception ex ) { }
        // Any failure is swallowed and leaves data null, so openStream falls back to reading the
        // file.
        System.gc();
    }

    public static void unloadData()
    {
        data = null;
        System.gc();
    }

    public static InputStream openStream( int resourceID )
    {
        InputStream is = null;
        // resourceID + 1 must be in the table. The length is left in a static field that the
        // caller reads afterwards, so each openStream call overwrites it for the caller before it.
        resourceLength = offsets[ resourceID + 1 ] - offsets[ resourceID ];
        if( null == data )
        {
            is = instance.getClass().getResourceAsStream("/0.res");
            try
            {
                // skip may skip fewer bytes than asked; at the end of the stream read gives -1.
                for( long left = 4 + offsets[ resourceID ]; left > 0; )
                {
                    long skipped = is.skip( left );
                    // When skip moves nothing, one byte is read instead: -1 means end of stream
                    // and clears left, otherwise it counts as one byte.
                    left -= skipped > 0 ? skipped : is.read() < 0 ? left : 1;
                }
            }
            catch( IOException ex )
            {
                is = null;
            }
        } else
        {
            is = new ByteArrayInputStream( data, offsets[ resourceID ], resourceLength );
        }
        // The in-memory stream stops at the resource's end, but the file stream does not; callers
        // read only resourceLength bytes.
        return is;
    }

    private static byte[] readTrack( int trackID )
    {
        byte trackData[] = null;
        // Track IDs are used directly as resource IDs, so 50 to 64 must exist in the table.
        DataInputStream dis = new DataInputStream( openStream( trackID ) );
        try
        {
            // resourceLength was set by the openStream call above. Any failure gives null.
            dis.readFully( trackData = new byte[ resourceLength ] );
            dis.close();
        }
        catch( Exception ex )
        {
            trackData = null;
        }
        return trackData;
    }

    // called upon exiting the game
    public static void release()
    {
        game.stop();
        game.onInit();
        // Clearing offsets makes a later constructor read the table again.
        offsets = null;
    }

    public static Image loadImage( int imageID )
    {
        Image image = null;
        try
        {
            InputStream is = openStream( imageID );
            image = Image.createImage( is );
            is.close();
        }
        catch( Exception ex ) { }
        return image;
    }

    public static void setReady()
    {
        ready = true;
    }

    public static boolean isReady()
    {
        return ready;
    }

    public static void setEnabled( boolean value )
    {
        // Players are prefetched or stopped before the flag changes; disabling stops all music.
        prefetchAll( value );
        enabled = value;
    }

    public static boolean isEnabled()
    {
        return enabled;
    }

    // The music is turned on-off.
    public static void toggleEnabled()
    {
        setEnabled( !isEnabled() );
    }

    public static boolean isSupported()
    {
        return true;
    }

    public static String[] readStrings( DataInputStream dis )
        throws IOException
    {
        // The format is a signed short count followed by modified UTF-8 strings, matching
        // writeStrings.
        String as[] = new String[ dis.readShort() ];
        for( int i = 0; i < as.length; i++ )
            as[ i ] = dis.readUTF();

        return as;
    }

    public static void writeStrings( DataOutputStream dos, String as[] )
        throws IOException
    {
        dos.writeShort( as.length );
        for( int i = 0; i < as.length; i++ )
            dos.writeUTF( as[ i ] );

    }

    private static short[] readShortArray( DataInputStream dis )
        throws IOException
    {
        short as[] = new short[ dis.readShort() ];
        for( int i = 0; i < as.length; i++ )
            as[ i ] = dis.readShort();

        return as;
    }

    private static short[][] readShortArray2D( DataInputStream dis )
        throws IOException
    {
        // Each inner array carries its own count, so rows may differ in length.
        short as[][] = new short[ dis.readShort() ][];
        for( int i = 0; i < as.length; i++ )
            as[ i ] = readShortArray( dis );

        return as;
    }

    public static short[][][] readShortArray3D( DataInputStream dis )
        throws IOException
    {
        short as[][][] = new short[ dis.readShort() ][][];
        for( int i = 0; i < as.length; i++ )
            as[ i ] = readShortArray2D( dis );

        return as;
    }

    public static int[] readIntArray( DataInputStream dis )
        throws IOException
    {
        int is[] = new int[ dis.readShort() ];
        for( int i = 0; i < is.length; i++ )
            is[ i ] = dis.readInt();

        return is;
    }

    public static void writeIntArray( DataOutputStream dos, int is[] )
        throws IOException
    {
        dos.writeShort( is.length );
        for( int i = 0; i < is.length; i++ )
            dos.writeInt( is[ i ] );

    }

    public static int[][] readIntArray2D( DataInputStream dis )
        throws IOException
    {
        int is[][] = new int[ dis.readShort() ][];
        for( int i = 0; i < is.length; i++ )
            is[ i ] = readIntArray( dis );

        return is;
    }

    public static void writeIntArray2D( DataOutputStream dos, int is[][] )
        throws IOException
    {
        dos.writeShort( is.length );
        for( int i = 0; i < is.length; i++ )
            writeIntArray( dos, is[ i ] );

    }

    public static long nowMillis()
    {
        return System.currentTimeMillis();
    }

    /**
     * enabled gates play; paused blocks play while a stored track waits in playingTrack.
     */
    public static boolean enabled = true;
    private static boolean ready = true;
    private static int offsets[] = null;
    private static byte data[];
    private static Player players[];
    private static int playingTrack = -1;
    private static boolean paused;
    private static boolean mixing = false;
    public static BattleScene game;
    public static MusicPlayer instance;
    public static Display display;
    public static MIDlet midlet;
    public static int resourceLength;
    /**
     * The 15 music tracks use resource IDs 50 to 64 in the shared table.
     */
    public static final int TRACK_FIRST = 50;
    public static final int TRACK_LAST = 64;

}
