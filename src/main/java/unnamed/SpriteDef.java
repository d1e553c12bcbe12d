/*
 * Holds one sprite definition read from a binary stream: a fixed header, then a count of sections,
 * each tagged with a byte ID that selects which optional fields it fills. sectionMask records the
 * IDs seen. readTables fills static per-state tables that every definition shares. isGroundType
 * and isAirType sort type codes into groups.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteDef
{

	public SpriteDef()
	{
		// -1 stays until read assigns a type.
		type = -1;
	}

	public static void readTables( DataInputStream dis )
		throws IOException
	{
		// A short count, then interleaved pairs of timing and flags ints.
		stateTiming = new int[ dis.readShort() ];
		stateFlags = new int[ stateTiming.length ];
		for( int i = 0; i < stateTiming.length; i++ )
		{
			stateTiming[ i ] = dis.readInt();
			stateFlags[ i ] = dis.readInt();
		}

	}

	public final void read( DataInputStream dis )
		throws IOException
	{
		// Stored as an int but narrowed to its low 8 bits.
		type = ( byte )dis.readInt();
		health = dis.readShort();
		startFlags = dis.readInt();
		flags = dis.readInt();
		shape = ( byte )dis.readInt();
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
		// IDs without a case read no bytes but are still recorded in sectionMask.
		default:
			break;

		case 0:
			layer = ( byte )dis.readInt();
			stateAnimations = new int[ dis.readShort() ][];
			for( int i = 0; i < stateAnimations.length; i++ )
			{
				stateAnimations[ i ] = new int[ 3 ];
				for( int j = 0; j < 3; j++ )
					stateAnimations[ i ][ j ] = dis.readInt();

				// A stored 0 in the third entry becomes Integer.MAX_VALUE.
				if( 0 == stateAnimations[ i ][ 2 ] )
					stateAnimations[ i ][ 2 ] = 0x7fffffff;
			}

			break;

		// Falls through into case 2, so a size section holds two unsigned bytes and then the speed
		// int.
		case 3:
			size = new int[ 2 ];
			size[ 0 ] = dis.readUnsignedByte();
			size[ 1 ] = dis.readUnsignedByte();

		case 2:
			speed = dis.readInt();
			break;

		case 4:
			link = new int[ 3 ];
			link[ 0 ] = dis.readInt();
			link[ 1 ] = dis.readInt();
			link[ 2 ] = dis.readShort();
			break;

		case 5:
			shot = new int[ 6 ];
			for( int i = 0; i < 6; i++ )
				shot[ i ] = dis.readInt();

			break;

		case 6:
			scan = new int[ 4 ];
			for( int i = 0; i < 4; i++ )
				scan[ i ] = dis.readInt();

			break;

		case 8:
			offset = new int[ 3 ];
			for( int i = 0; i < 3; i++ )
				offset[ i ] = dis.readInt();

			break;
		}
		// Java uses the shift count modulo 32, so IDs of 32 and above share bits with lower ones.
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
	public short health;
	public byte shape;
	public int radius;
	public int startFlags;
	public int flags;
	public int sectionMask;
	public int stateAnimations[][];
	public int shot[];
	public int size[];
	public int speed;
	public int link[];
	public int offset[];
	public int scan[];
	public static int stateTiming[];
	public static int stateFlags[];
}
