package unnamed;

/**
 * Spatial partitioning index for {@link TerrainMap} elements.
 * <p> The terrain is divided into several groups, and each group is partitioned into a grid
 * of <i>cells</i> of constant size. This partitioning allows the engine to query which
 * elements intersect some neighborhood faster than a brute-force approach.
 * <p> The partitioning is <tt>build</tt> all at once, and the index is <i>not</i> updated
 * dynamically.
 * <p> Clients should build the index by calling {@link #build} once, and obtain the indices
 * of all elements intersecting some map region by calling {@link #markItems}; no other
 * functions are part of the public interface.
 *
 * @see TerrainMap
 */
public final class SpatialIndex
{

    /**
     * Builds the index, i.e. partitions its elements in cells.
     * <p> This divides the terrain map in <tt>numGroups</tt> groups, and each group is
     * partitioned in a grid of cells of <tt>cellWidth</tt> by <tt>cellHeight</tt> (each
     * dimension of the grid is obtained by dividing the group dimension by the cell
     * dimension). Large elements may span multiple cells.
     *
     * @param terrainMap the terrain map.
     * @param numGroups  the number of separate groups to partition.
     * @param cellWidth  the width of each cell in the terrain map groups.
     * @param cellHeight the height of each cell in the terrain map groups.
     */
    public final void build( TerrainMap terrainMap, int numGroups, int cellWidth,
                             int cellHeight )
    {
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        groupBounds = new int[ numGroups * 4 ];
        groupGrid = new int[ numGroups * 2 ];
        cellOffsets = new short[ numGroups ][];
        cellIndices = new short[ numGroups ][];
        for( int i = 0; i < numGroups; i++ )
            buildGroup( terrainMap, i );

    }

    /**
     * Creates the grid for a single group. Called internally by the
     * {@link #build} method.
     *
     * @param terrainMap the terrain map.
     * @param groupID    the group ID.
     */
    private void buildGroup( TerrainMap terrainMap, int groupID )
    {
        int start = terrainMap.groupOffsets[ groupID ];
        int end = terrainMap.groupOffsets[ groupID + 1 ];
        bbox[ 0 ] = bbox[ 1 ] = bbox[ 2 ] = bbox[ 3 ] = 0;
        for( int j = start; j < end; j++ )
        {
            terrainMap.getEntryBounds( j, temp );
            GameScreen.unionBounds( bbox, temp );
        }

        groupBounds[ 0 + groupID * 4 ] = bbox[ 0 ];
        groupBounds[ 1 + groupID * 4 ] = bbox[ 1 ];
        groupBounds[ 2 + groupID * 4 ] = bbox[ 2 ];
        groupBounds[ 3 + groupID * 4 ] = bbox[ 3 ];
        int x0 = bbox[ 0 ];
        int y0 = bbox[ 1 ];
        int x1 = bbox[ 2 ];
        int y1 = bbox[ 3 ];
        int width = x1 - x0;
        int height = y1 - y0;
        int cellColumnCount = (width + cellWidth - 1) / cellWidth;
        int cellRowCount = (height + cellHeight - 1) / cellHeight;
        groupGrid[ 0 + groupID * 2 ] = cellColumnCount;
        groupGrid[ 1 + groupID * 2 ] = cellRowCount;
        IntList cells[] = new IntList[ cellColumnCount * cellRowCount ];
        for( int i = 0; i < cells.length; i++ )
            cells[ i ] = new IntList();

        int totalIndices = 0;
        for( int itemID = start; itemID < end; itemID++ )
        {
            terrainMap.getEntryBounds( itemID, temp );
            temp[ 0 ] -= x0;
            temp[ 1 ] -= y0;
            temp[ 2 ] -= x0;
            temp[ 3 ] -= y0;
            for( int column = temp[ 0 ] / cellWidth; column <= (temp[ 2 ] - 1) / cellWidth; column++ )
                for( int row = temp[ 1 ] / cellHeight; row <= (temp[ 3 ] - 1) / cellHeight; row++ )
                {
                    cells[ column + row * cellColumnCount ].add( itemID );
                    totalIndices++;
                }

        }

        cellOffsets[ groupID ] = new short[ cellColumnCount * cellRowCount + 1 ];
        cellIndices[ groupID ] = new short[ totalIndices ];
        int n = 0;
        int usedIndices = 0;
        for( ; n < cells.length; n++ )
        {
            cellOffsets[ groupID ][ n ] = ( short )usedIndices;
            if( cells[ n ].items != null )
            {
                for( int o = 0; o < cells[ n ].size; o++ )
                    cellIndices[ groupID ][ usedIndices++ ] = ( short )cells[ n ].items[ o ];

            }
        }

        cellOffsets[ groupID ][ n ] = ( short )usedIndices;
    }

    /**
     * Sets all items intersecting the given bounding box.
     * <p> This performs the following operations:
     * <p> 1. Find all the grid cells intersecting the bounding box, discarding cells that
     * lay outside the grid.
     * <p> 2. For each such cell, use the stored cell indices to mark each associated
     * item in the terrain map.
     * <p> The horizontal and vertical intervals are <tt>[x0, x1)</tt> and
     * <tt>[y0, y1)</tt> respectively.
     *
     * @param groupID    the group ID.
     * @param x0         the left edge of the bounding box.
     * @param y0         the top edge of the bounding box.
     * @param x1         the right edge of the bounding box (exclusive).
     * @param y1         the bottom edge of the bounding box (exclusive).
     * @param itemMarkup the array that will be maked for all items that intersect the
     *                   given bounding box. The resulting mark is simply <tt>true</tt>, for
     *                   convenience.
     * @see TerrainMap
     */
    public final void markItems( int groupID, int x0, int y0, int x1, int y1, boolean itemMarkup[] )
    {
        int startColumn = GameScreen.floorDivide( x0 - groupBounds[ 0 + groupID * 4 ], cellWidth );
        int endColumn = GameScreen.floorDivide( x1 - 1 - groupBounds[ 0 + groupID * 4 ], cellWidth ) + 1;
        int startRow = GameScreen.floorDivide( y0 - groupBounds[ 1 + groupID * 4 ], cellHeight );
        int endRow = GameScreen.floorDivide( y1 - 1 - groupBounds[ 1 + groupID * 4 ], cellHeight ) + 1;
        int cellColumnCount = groupGrid[ 0 + groupID * 2 ];
        int cellRowCount = groupGrid[ 1 + groupID * 2 ];
        if( startColumn < 0 )
            startColumn = 0;
        if( endColumn >= cellColumnCount )
            endColumn = cellColumnCount;
        if( startRow < 0 )
            startRow = 0;
        if( endRow >= cellRowCount )
            endRow = cellRowCount;
        for( int j = startColumn; j < endColumn; j++ )
            for( int k = startRow; k < endRow; k++ )
            {
                short itemOffset = cellOffsets[ groupID ][ k * cellColumnCount + j ];
                short endIndex = cellOffsets[ groupID ][ k * cellColumnCount + j + 1 ];
                for( short n = itemOffset; n < endIndex; n++ )
                {
                    short itemIndex = cellIndices[ groupID ][ n ];
                    itemMarkup[ itemIndex ] = true;
                }

            }

    }

    public static int bbox[] = new int[ 4 ];
    public static int temp[] = new int[ 5 ];
    public int cellWidth;
    public int cellHeight;
    public int groupBounds[];
    public int groupGrid[];
    public short cellOffsets[][];
    public short cellIndices[][];
 }
