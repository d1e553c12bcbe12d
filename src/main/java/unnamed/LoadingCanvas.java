package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class LoadingCanvas extends Canvas
{

    public LoadingCanvas()
    {
        setFullScreenMode( true );
    }

    /**
     * Sets the current progress indication.
     *
     * @param p the new progress indication, from 0 to 100.
     */
    public final void setProgress( int p )
    {
        progress = p;
        if( progress >= 0 && progress <= 100 )
        {
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Paints the current progress indication.
     *
     * @param g the target graphics context.
     */
    public final void paint( Graphics g )
    {
        int w = g.getClipWidth();
        int h = g.getClipHeight();
        g.setColor( 0 );
        g.fillRect( g.getClipX(), g.getClipY(), w, h );
        String s =  "Loading...";
        g.setColor( 0xffffff );
        g.drawString( s, g.getClipX() + (w >> 1), g.getClipY() + (h >> 1), Graphics.HCENTER | Graphics.BASELINE );
        if( progress >= 0 && progress <= 100 )
        {
            g.setColor( 0xffffff );
            int marginX =   (w - 84) / 2;
            int marginY = h - 20;
            g.drawRect( marginX - 2, marginY - 2, 87, 7 );
            g.fillRect( marginX, marginY, 84 * progress / 100, 4 );
        }
    }

    /**
     * Current progress indication.
     */
    public int progress;

}
