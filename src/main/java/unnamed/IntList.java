/*
 * A growable list of ints, kept in a public array with public size and capacity fields. All
 * insertions go through insertSpace, which grows the array in steps of 20 and shifts the tail up.
 * Removals shift the tail down and only lower size. addSorted keeps the list ascending and free of
 * duplicates, as long as every insertion goes through it.
 */
package unnamed;

public final class IntList
{

    public IntList()
    {
        items = null;
    }

    private final void ensureCapacity( int spaceNeeded )
    {
        if( capacity < spaceNeeded )
        {
            // Capacity grows in steps of 20 until it covers the need: capacity 20 with a need of
            // 45 becomes 60. Only the first size entries are copied into the new array.
            for( ; capacity < spaceNeeded; capacity += 20 );
            int[] tmp = new int[ capacity ];
            if( items != null )
                System.arraycopy( items, 0, tmp, 0, size );
            items = tmp;
        }
    }

    public final void expand( int amount )
    {
        insertSpace( amount, size );
    }

    public final void insertSpace( int amount, int index )
    {
        int itemCount = size;
        if( index >= 0 && index <= itemCount )
        {
            ensureCapacity( itemCount + amount );
            // Moves the tail up by amount to open a gap at index; the gap keeps stale values until
            // the caller writes it. An index outside 0..size leaves the list unchanged without any
            // signal.
            System.arraycopy( items, index, items, amount + index, itemCount - index );
            size += amount;
        }
    }

    public final void add( int item )
    {
        insertAt( item, size );
    }

    private void insertAt( int item, int index )
    {
        if( index >= 0 && index <= size )
        {
            insertSpace( 1, index );
            items[ index ] = item;
        }
    }

    public final void removeRange( int amount, int index )
    {
        int itemCount = size;
        // The whole range must lie inside the list: with size 5 and amount 2, index may be 0 to 3.
        // Otherwise nothing changes.
        if( amount > 0 && index >= 0 && index <= itemCount - amount )
        {
            System.arraycopy( items, amount + index, items, index, (itemCount - index) - amount );
            // Neither the array nor capacity shrinks.
            size = itemCount - amount;
        }
    }

    private void removeAt( int i )
    {
        removeRange( 1, i );
    }

    public final void clear()
    {
        // The array and capacity are kept for reuse.
        size = 0;
    }

    public final boolean addSorted( int item )
    {
        int i;
        // Stops at the first element not below item; an equal element means a duplicate and
        // nothing is inserted.
        for( i = 0; i < size; i++ )
        {
            if( items[ i ] < item )
                continue;
            if( items[ i ] == item )
            {
                return false;
            } else
            {
                break;
            }
        }
        // i equals size when every element is smaller, so the item is appended. For [2,5,9],
        // adding 6 stops at i=2 and gives [2,5,6,9].
        insertAt( item, i );
        return true;
    }

    public final int indexOf( int item )
    {
        for( int i = 0; i < size; i++ )
            if( item == items[ i ] )
                return i;

        // Only the first match is found; -1 means absent.
        return -1;
    }

    public final boolean remove( int item )
    {
        int idx = indexOf( item );
        if( -1 == idx )
        {
            return false;
        } else
        {
            removeAt( idx );
            return true;
        }
    }

    public int items[];
    public int size;
    public int capacity;

}
