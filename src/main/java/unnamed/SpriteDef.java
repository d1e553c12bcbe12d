package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteDef
{

	public SpriteDef()
	{
		type = -1;
	}

	public static void readTables( DataInputStream dis )
		throws IOException
	{
		keys = new int[ dis.readShort() ];
		values = new int[ keys.length ];
		for( int i = 0; i < keys.length; i++ )
		{
			keys[ i ] = dis.readInt();
			values[ i ] = dis.readInt();
		}

	}

	public final void read( DataInputStream dis )
		throws IOException
	{
		type = ( byte )dis.readInt();
		weight = dis.readShort();
		mode = dis.readInt();
		flags = dis.readInt();
		category = ( byte )dis.readInt();
		radius = dis.readInt();
		int numSections = dis.readShort();
		for( int i = 0; i < numSections; i++ )
		{
			int sectionID = dis.readUnsignedByte();
			readSection( dis, sectionID );
		}

	}

	private void readSection( DataInputStream dis, int sectionID )
		throws IOException
	{
		switch( sectionID )
		{
		default:
			break;

		case 0:
			layer = ( byte )dis.readInt();
			hitBoxes = new int[ dis.readShort() ][];
			for( int i = 0; i < hitBoxes.length; i++ )
			{
				hitBoxes[ i ] = new int[ 3 ];
				for( int j = 0; j < 3; j++ )
					hitBoxes[ i ][ j ] = dis.readInt();

				if( 0 == hitBoxes[ i ][ 2 ] )
					hitBoxes[ i ][ 2 ] = 0x7fffffff;
			}

			break;

		case 3:
			position = new int[ 2 ];
			position[ 0 ] = dis.readUnsignedByte();
			position[ 1 ] = dis.readUnsignedByte();

		case 2:
			delay = dis.readInt();
			break;

		case 4:
			velocity = new int[ 3 ];
			velocity[ 0 ] = dis.readInt();
			velocity[ 1 ] = dis.readInt();
			velocity[ 2 ] = dis.readShort();
			break;

		case 5:
			bounds = new int[ 6 ];
			for( int i = 0; i < 6; i++ )
				bounds[ i ] = dis.readInt();

			break;

		case 6:
			colors = new int[ 4 ];
			for( int i = 0; i < 4; i++ )
				colors[ i ] = dis.readInt();

			break;

		case 8:
			offset = new int[ 3 ];
			for( int i = 0; i < 3; i++ )
				offset[ i ] = dis.readInt();

			break;
		}
		sectionMask |= 1 << sectionID;
	}

	public final boolean isGroundType()
	{
		return 0 == type || 16 == type || 34 == type;
	}

	public final boolean isAirType()
	{
		return 14 == type || 17 == type || 27 == type || 30 == type || 32 == type || 31 == type;
	}

	public byte type;
	public byte layer;
	public short weight;
	public byte category;
	public int radius;
	public int mode;
	public int flags;
	public int sectionMask;
	public int hitBoxes[][];
	public int bounds[];
	public int position[];
	public int delay;
	public int velocity[];
	public int offset[];
	public int colors[];
	public static int keys[];
	public static int values[];
}
