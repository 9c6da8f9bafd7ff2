/*
 * Scene holds one tactical grid level and steps its scripted scene actions. loadLevel parses a
 * binary level resource into definition tables, layer and record arrays, and animation key data.
 * The records fill the spawn, dialog, switch, door, event, build and exit lists. update is called
 * once per tick and runs the handler picked by moveDelay. Each handler uses actionDelay as a
 * countdown: -1 starts the step, the value is then set from an animation length and decremented
 * each tick, and at the end both fields go back to -1 so update idles until a new step is chosen.
 * markReachable and markClimbable flood-fill grids of tiles a unit can reach.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class Scene {

    /**
     * Computed once when the class is initialised, so a later change to
     * AngelGameCanvas.screenHeight does not change it; for example a screenHeight of 208 gives
     * 146.
     */
    public static final int TILE_SIZE = AngelGameCanvas.screenHeight - 62;

    /**
     * Passed to GraphicsUtil.wrapText when loadDialog splits dialog text into lines.
     */
    public static final Font menuFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL );
    
    public int introTimer2 = 0;

    public int commandIndex = -1;
    
    public int menuIndex = -1;
    
    public boolean[][] moveRange = null;
    
    /**
     * -1 means the current step has not started; otherwise it counts the update calls left. A
     * handler sets it to an animation's totalTime and decrements it. With totalTime 5, the first
     * call leaves 4 and the step ends on the call that reaches 0, which is the fifth call in all.
     */
    public int actionDelay = -1;
    
    /**
     * Chooses the handler in update; handlers set it to -1 when they finish, and -1 matches no
     * case.
     */
    public int moveDelay;
    
    /**
     * Index into heroSpawns, enemySpawns, dialogEntries or eventList, depending on which handler
     * runs.
     */
    public int eventId;

    /**
     * Offset into cellTypes where runEvent reads its next four values.
     */
    public int bufferPos;

    public int frameCount;

    public int focusIndex = -1;

    public int focusFrame = 0;

    public int scrollOffset = 0;

    public int hintTimer = 0;

    public int targetX = -1;

    public int targetY = -1;

    /**
     * rowCount bounds the first index of every [x][y] grid and colCount bounds the second; cellIds
     * is allocated with these sizes.
     */
    public int rowCount;

    public int colCount;

    /**
     * Half of this value is added to a tile's screenX so that spawned units are centred
     * horizontally.
     */
    public int tileWidth;

    /**
     * Largest absolute height difference that markClimbable allows between neighbouring tiles.
     */
    public int elevation;
        
    /**
     * Static, so all Scene instances share it; markReachable spreads into a neighbour only where
     * this is true.
     */
    public static boolean[][] blockedMask = null;
    /**
     * Static and shared; markClimbable enters a neighbour only where this is true and the height
     * check also passes.
     */
    public static boolean[][] passable = null;
    /** Vector of spawn data (int[]) for enemy units. */
    public Vector enemySpawns = new Vector();
    
    /** Vector of spawn data (int[]) for hero units. */
    public Vector heroSpawns = new Vector();
    
    /**
     * Indexed [x][y] like the other grids; markClimbable compares neighbouring values.
     */
    public int[][] heightMap;
    
    /** Vector of dialog entries (String[]: dialog id, text). */
    public Vector dialogEntries = new Vector();
    
    /** Vector of animation key data (int[]). */
    public Vector animationFrames;
    
    /** List of switch positions (int[]: x, y). */
    public Vector switchList = new Vector();
    /** Vector of door data (int[]: x, y, 8, 4). */
    public Vector doorList = new Vector();
    /** Vector of move events (int[]: unit id, move parameters). */
    public Vector eventList = new Vector();
    /** A list of build option ids (int[]: id). */
    public Vector buildOptions = new Vector();
    /** List of exit entries (int[]: id). */
    public Vector exitList;
    
    public int actionPoints = 0;
    
    public int actionState = -2;
    
    public int keyDelayB = 0;
    
    public int actionTimer = 0;
    
    /**
     * loadDialog resets menuPage to 0 and sets pageCount to the number of three-line pages.
     */
    public int menuPage = -1;
    public int pageCount = -1;
    
    public int arrowFrame = 0;
    
    /**
     * Parsed by loadDialog from the decimal id string that loadLevel stores with each dialog
     * entry.
     */
    public int dialogId = -1;

    public int pendingActions = 0;
    
    /** The current dialog text. */
    public String currentText = null;

    public int actionIntent = 0;
    
    /** Tile X 2D map. */
    public int[][] screenX;
    
    /** Tile Y 2D map. */
    public int[][] screenY;
    
    /**
     * Keys are String.valueOf of the unit id (spawn entry index 0). The spawn handlers add entries
     * and runScript and runEvent look them up, so it must be assigned before any spawn runs.
     */
    public Hashtable unitsById;
    /** ID map grid. */
    public int[][] cellIds;

    /**
     * Flat list of four-int script commands. runScript reads the four values just before
     * animIndex, so an animIndex of 8 reads elements 4 to 7.
     */
    public int[] animData;
    public int animIndex;

    /**
     * The event entry that runEvent is running; it is loaded from eventList only while this field
     * is null.
     */
    public int[] cellTypes;

    /**
     * Shown by runScript command -1 and hidden by command -2.
     */
    public Walker overlay = null;

    /**
     * Maps a hero image number to its Image so that each heroN.png is loaded once per Scene; a
     * failed load caches null.
     */
    public Hashtable heroImageCache = new Hashtable();

    /**
     * Spawns the hero described by heroSpawns[eventId]. The entry holds [0] unit id, [1] type, [2]
     * and [3] tile x and y, [4] and [5] the first two moveAlong arguments, and [6] the base
     * animation. The step then waits out the unit's animation. A totalTime of 0 is decremented to
     * -1, which the next call treats as not started.
     */
    private void spawnHero(){
        
        if ( actionDelay == -1 ) {
            
            // The grid is created lazily on the first spawn and filled with -1; spawnEnemy shares
            // the same grid.
            if (cellIds == null) {
                cellIds = new int[rowCount][colCount];
                for(int i=0;i<rowCount;i++)
                    for(int j=0;j<colCount;j++)
                        cellIds[i][j] = -1;             
            }

            int[] entry = (int[]) heroSpawns.elementAt( eventId );
            
            // The sheet key is the normalised type as a string and must match a key registered by
            // loadLevel.
            Walker unit = new Walker((SpriteData) spriteSheets.get(String.valueOf(Unit.normalizeType( entry[ 1 ]))));
            unit.tileX = entry[ 2 ];
            unit.tileY = entry[ 3 ];
            
            // Because the grid is [x][y], entry[2] must be below rowCount and entry[3] below
            // colCount.
            cellIds[ entry[ 2 ] ][ entry[ 3 ] ] = entry[ 0 ];
            
            // For example, a screenX of 40 and a tileWidth of 24 give posX 52, and posY sits 6
            // pixels above the tile's screenY.
            unit.posX = screenX[ entry[ 2 ] ][ entry[ 3 ] ] + tileWidth / 2;
            unit.posY = screenY[ entry[ 2 ] ][ entry[ 3 ] ] - 6;
            // behaviorCache is static, so a hero id reuses the same NumberedSprite across Scenes
            // and reloads instead of getting a new one.
            if (behaviorCache.containsKey(String.valueOf(entry[0]))) {
                unit.setLevel((NumberedSprite) behaviorCache.get(String.valueOf(entry[0])),entry[0], 1);
            } else {
                NumberedSprite level = new NumberedSprite(entry[0], 0);
                behaviorCache.put(String.valueOf(entry[0]), level);
                unit.setLevel(level, entry[0], 1);
            }
            
            unit.repeat = true;
            unit.hasOffsets = true;
            unit.moveAlong( entry[ 4 ], entry[ 5 ], 1 );
            unit.setBaseAnim( entry[ 6 ] );
            // Waiting out the animation length keeps the next scripted step from starting too
            // early.
            actionDelay = unit.totalTime();
            unitsById.put( String.valueOf( entry[ 0 ] ), unit );
            
            registerUnit(unit);
            
            // With a length of 1 the step ends in this same call.
            if ( actionDelay == 1 ) {
                actionDelay = -1;
                moveDelay = -1;
                
            } else {
                actionDelay--;
            }
        } else {
            // Later calls only count down; reaching 0 ends the step and leaves update idle.
            actionDelay--;
            
            if ( actionDelay == 0 ) {
                actionDelay = -1;
                moveDelay = -1;
                
            }
        }
    }
    
    /**
     * Works like spawnHero but reads enemySpawns. It always builds a new LevelSet from the type
     * and entry[7], and passes 0 as the last setLevel argument where heroes pass 1.
     */
    private void spawnEnemy() {
        
        if ( actionDelay == -1 ) {
            
          if (cellIds == null) {
              cellIds = new int[rowCount][colCount];
              for(int i=0;i<rowCount;i++)
                  for(int j=0;j<colCount;j++)
                      cellIds[i][j] = -1;             
          }
            
                int[] entry = (int[]) enemySpawns.elementAt( eventId );
                
                Walker unit = new Walker((SpriteData) spriteSheets.get(String.valueOf(Unit.normalizeType( entry[ 1 ]))));
                unit.tileX = entry[ 2 ];
                unit.tileY = entry[ 3 ];
     
                cellIds[ entry[ 2 ] ][ entry[ 3 ] ] = entry[ 0 ];
                
                unit.posX = screenX[ entry[ 2 ] ][ entry[ 3 ] ] + tileWidth / 2;
                unit.posY = screenY[ entry[ 2 ] ][ entry[ 3 ] ] - 6;
                
                unit.setLevel(new LevelSet( entry[1] , entry[7]), entry[ 0 ], 0);              
                
                unit.repeat = true;
                unit.hasOffsets = true;
                unit.moveAlong( entry[ 4 ], entry[ 5 ], 1 );
                unit.setBaseAnim( entry[ 6 ] );
                
                actionDelay = unit.totalTime();
                
                unitsById.put( String.valueOf( entry[ 0 ] ), unit );
                
                registerUnit(unit);
                
                if ( actionDelay == 1 ) {
                    actionDelay = -1;
                    moveDelay = -1;
                    
                } else {
                    actionDelay--;
                }
        } else {
            actionDelay--;
            if ( actionDelay == 0 ) {
                actionDelay = -1;
                moveDelay = -1;
                
            }
        }
    }
    
    /**
     * Runs one command from animData. Id -1 shows the overlay with animation data[1] at pixel
     * data[2], data[3]. Id -2 hides it and takes one tick. Any other id is a unit id whose Walker
     * gets moveAlong(data[1..3]). rebuildGrid runs once when the step ends.
     */
    private void runScript(){
        
        if ( actionDelay == -1 ) {
            
                int[] data = new int[ 4 ];
                // animIndex must be at least 4, or arraycopy throws.
                System.arraycopy( animData, animIndex - 4, data, 0, 4 );

                if ( data[ 0 ] == -1 ) {
                    overlay.visible = true;
                    
                    overlay.setAnimation( data[ 1 ], 1 );
                    overlay.posX = data[ 2 ];
                    overlay.posY = data[ 3 ];
                    
                    actionDelay = overlay.totalTime();
                } else if ( data[ 0 ] == -2 ) { 
                   overlay.visible = false;
                   // A value of 1 makes the check below end the step in this same call.
                   actionDelay = 1;
                } else {
                    Walker unit = (Walker) unitsById.get( String.valueOf( data[ 0 ] ) );
                    unit.moveAlong( data[ 1 ], data[ 2 ], data[ 3 ] );
                    
                    actionDelay = unit.totalTime();
                    
                }
                
                if ( actionDelay == 1 ) {
                    actionDelay = -1;
                    moveDelay = -1;
                    // Both ways of finishing call rebuildGrid, so it runs exactly once for each
                    // command.
                    rebuildGrid();
                } else {
                    actionDelay--;
                }
        } else {
            actionDelay--;
            
            if ( actionDelay == 0 ) {
                actionDelay = -1;
                moveDelay = -1;
                rebuildGrid();
            }
        }
    }
    
    /**
     * Moves one unit from the current event entry. An entry from loadLevel holds [0] unit id and
     * [1..3] moveAlong arguments, so bufferPos 0 covers the whole entry. When the move ends,
     * moveDelay is left alone and stepAnimation is called instead.
     */
    private void runEvent() {
        
        if ( cellTypes == null ) {
            // The entry is fetched only while cellTypes is null, so later calls keep using the
            // same array.
            cellTypes = (int[]) eventList.elementAt( eventId );
            
            bufferPos = 0;
        }
        
        if ( actionDelay == -1 ) {
            
            Walker unit = (Walker) unitsById.get( String.valueOf( cellTypes [ bufferPos ] ) );

            unit.hasOffsets = true;
            unit.repeat = true;
            unit.moveAlong( cellTypes [ bufferPos + 1 ], cellTypes [ bufferPos + 2 ], cellTypes [ bufferPos + 3 ] );
            
            actionDelay = unit.totalTime();
            
            if ( actionDelay == 1 ) {
                actionDelay = -1;
                stepAnimation();
               
            } else {
                actionDelay--;
            }
        } else {
            
            actionDelay--;
            
            if ( actionDelay == 0 ) {
                actionDelay = -1;
                
                stepAnimation();
            }
        }
    }

    /**
     * Runs only while actionDelay is -1 and then sets it to 0, so later ticks do nothing here.
     * Lines are grouped three per page and the page count is rounded up: 7 lines give 3 pages, 6
     * lines give 2, and no lines give 0.
     */
    private void loadDialog() {
        
        if ( actionDelay == -1 ) {
          String[] pair = (String[]) dialogEntries.elementAt( eventId );
          
          currentText = pair[1];
          actionDelay = 0;
          
          menuItems = GraphicsUtil.wrapText( currentText, menuFont, 112, "" );
          dialogId = Integer.parseInt(pair[0]);
          menuPage = 0;
          if(menuItems.size() % 3 == 0)
              pageCount = menuItems.size() / 3;
          else
              pageCount = menuItems.size() / 3 + 1;
            
        }
    }

    /**
     * Values with no case, including -1 and 12, make a tick do nothing.
     */
    public final void update() {
        
        switch ( moveDelay ) {
            
            case 0:
                spawnHero();
                return;
            case 1:
                spawnEnemy();
                return;
            case 2:
                loadDialog();
                return;
            case 3:
                setCameraToTile();
                return;
            case 4: 
                scrollCamera();
                return;
            case 5:
                runEvent();
                return;
            case 6: 
                startTrainAnimation();
                return;
            case 7:
                clearMap();
                return;
            case 8:
                endTurn();
                return;
            case 9: 
                removeUnit();
                return;
            case 10:
                runScript();
                return;
            case 11: 
                startAttackAnimation();
                return;
            case 13:
                startSpecialAnimation();
                return;
            case 14:
                startDefendAnimation();
                return;
        }

    }

    /**
     * Marks every cell reachable from the start within distance orthogonal steps through cells
     * where blockedMask is true; reach is indexed [x][y]. Distance 0 marks only the start.
     * Distance 2 from (3,3) marks the qualifying neighbours and then their neighbours. Cells can
     * be visited repeatedly along different paths, which does not change the result because
     * marking only sets true.
     */
    private void markReachable( boolean [][] reach, int startX, int startY, int distance) {

        if ( !reach[ startX ] [ startY ] ) {
            reach[ startX ] [ startY ] = true;
        }
        
        if ( distance == 0 ) {
            return;
        }
        
        boolean[] paths = new boolean [4];
        
        if ( startX > 0 )
            if ( blockedMask[startX - 1] [startY] ) {
                reach[ startX - 1] [ startY ] = true;
                paths[0] = true;
            }

        if ( startX < rowCount - 1 )
            if (blockedMask[startX + 1][startY] ) {
                reach[ startX + 1 ][ startY ] = true;
                paths[1] = true;
            }

        if ( startY > 0 )
            if (blockedMask[startX][startY - 1]) {
                reach[ startX ][ startY - 1] = true;
                paths[2] = true;
            }

        if ( startY < colCount - 1 )
            if (blockedMask[startX][startY + 1]) {
                reach[ startX ] [startY + 1] = true;
                
                paths[3] = true;
            }
          
        // Distance 1 stops after the direct neighbours. A negative distance also marks neighbours
        // and then stops, because neither branch recurses.
        if ( distance == 1 ) return;
        
        if ( distance > 1 ) {
            
            int newDistance = distance - 1;
            
            if ( paths[0] ) markReachable( reach, startX - 1, startY, newDistance);

            if ( paths[1] ) markReachable( reach, startX + 1, startY, newDistance);

            if ( paths[2] ) markReachable( reach, startX, startY - 1, newDistance);

            if ( paths[3] ) markReachable( reach, startX, startY + 1, newDistance);
            
        }
    }
    
    /**
     * Static, so the cache lives across Scene instances; keys are the hero id as a string.
     */
    public static Hashtable behaviorCache = new Hashtable();

    /**
     * Fills the moveRange field with tiles reachable within distance steps. A neighbour counts
     * when it is passable and its height differs from the current tile by at most elevation. There
     * is no distance-0 check, so 0 and 1 both mark the direct neighbours and stop.
     */
    private void markClimbable( int startX, int startY, int distance ) {
        
        if ( !moveRange[startX][startY] ) {
            moveRange[startX][startY] = true;
        }
        
        boolean[] paths = new boolean[4];
        
        if ( startX > 0 ) {
            if ( passable[startX - 1][startY] ) {
                // For example, heights 2 and 5 with an elevation of 2 give a difference of 3, so
                // that neighbour is neither marked nor explored.
                int tileHeight = Math.abs(heightMap[startX-1][startY] - heightMap[startX][startY]);
                                
                if (tileHeight <= elevation) {
                    moveRange[startX - 1][startY] = true;
                    paths[0] = true;
                }
                
            }
        }
        if ( startX < rowCount - 1 ) {
            if ( passable[ startX + 1 ][ startY ] ) {
                int tileHeight = Math.abs(heightMap[startX+1][startY] - heightMap[startX][startY]);
                
                if (tileHeight <= elevation) {
                    moveRange[startX + 1][startY] = true;
                    paths[1] = true;
                }
                
            }
        }
        if ( startY > 0 ) {
            if ( passable[ startX ][ startY - 1 ] ) {
                int tileHeight = Math.abs(heightMap[startX][startY - 1] - heightMap[startX][startY]);
                                
                if (tileHeight <= elevation) {   
                    
                    moveRange[ startX ][ startY - 1 ] = true;
                    paths[2] = true;
                }
                
            }
        }
        if ( startY < colCount - 1 ) {
            if ( passable[ startX ][ startY + 1 ] ) {
                int tileHeight = Math.abs(heightMap[startX][startY + 1] - heightMap[startX][startY]);

                if (tileHeight <= elevation) {
                    
                    moveRange[ startX ][ startY + 1 ] = true;
                    paths[3] = true;
                }
               
            }
        }
        
        if ( distance == 1 ) return;
        
        if ( distance > 1 ) {
            
            // Decremented once, so all four recursive calls get the same remaining distance.
            distance--;
            
            if ( paths[0] )
                markClimbable( startX - 1, startY, distance );
            if ( paths[1] )
                markClimbable( startX + 1, startY, distance );
            if ( paths[2] )
                markClimbable( startX, startY - 1, distance );
            if ( paths[3] )
                markClimbable( startX, startY + 1, distance );
        }
    }

    /**
     * Rectangles are {x, y, width, height}. They do not overlap when one ends at or before the
     * start of the other on either axis, so touching edges do not count: {0,0,4,4} and {4,0,4,4}
     * give 0+4 <= 4, which is false.
     */
    private static boolean overlaps(int[] rectA, int[] rectB) {

        if ( rectA[ 0 ] + rectA[ 2 ] <= rectB[ 0 ] ||
             rectA[ 1 ] + rectA[ 3 ] <= rectB[ 1 ] ||
             rectB[ 0 ] + rectB[ 2 ] <= rectA[ 0 ] ||
             rectB[ 1 ] + rectB[ 3 ] <= rectA[ 1 ] ) {
            return false;
        }

        return true;
    }

    /**
     * Each element is an int[] whose [0] is the column count n, followed by n header values and
     * then rows of n values.
     */
    public Vector layers = new Vector();
    /**
     * Each record uses the same layout as a layer; the element index is the record number that
     * loadLevel switches on.
     */
    public Vector menuOptions = new Vector();
    public Vector menuItems = null;

    public Vector entities = new Vector();
    
    /** Maps "x/y" keys to the entry index (int[]{index}). */
    public Hashtable positionIndex;

    /**
     * Keys are sprite type numbers as strings (player[1] or creature[1]) mapped to SpriteData; the
     * spawn handlers look them up by normalised type.
     */
    public Hashtable spriteSheets;
    
    public Image backgroundImage;
    
    public Image attackIcon;
    
    /**
     * Also used as the image for the type 12 enemy sheet in loadLevel.
     */
    public Image cursorImage;
    /**
     * Only enemy3Image has an explicit initialiser, but fields of reference type default to null
     * in any case.
     */
    public Image enemy2Image, enemy3Image = null;
    
    /**
     * Holds one section kind byte per definition section, in file order.
     */
    public int[] blockTypes;

    /**
     * Definition tables in file order. Records turn their stored bytes into values by looking them
     * up in tables at fixed positions 1 to 9, and only kinds 0 and 1 add an entry. Any other kind
     * shifts every later position.
     */
    public Vector pendingActions2 = new Vector();
    
    /**
     * Reads, in order from the first stream: definition sections, layers, records and animation
     * keys. Strings in kind-1 sections come from the second stream. The repaint and
     * serviceRepaints calls let the screen update while loading. Both streams are closed at the
     * end.
     */
    public final void loadLevel(final String filename, final String collisionFilename){

        final GraphicsUtil gUtil = new GraphicsUtil();
        ((Canvas) GameMidlet.engine).repaint();
        ((Canvas) GameMidlet.engine).serviceRepaints();
        final InputStream aStream = gUtil.openResource(filename);
        final InputStream cStream = gUtil.openResource(collisionFilename);
        
        final DataInputStream filein = new DataInputStream(cStream);
        
        ((Canvas) GameMidlet.engine).repaint();
        ((Canvas) GameMidlet.engine).serviceRepaints();
        
        //DEFINITION SECTION
        byte totalSections = GraphicsUtil.readByte(aStream);

        blockTypes = new int[ totalSections ];

        for ( int type = 0; type < totalSections; type++ ) {

            final byte section = GraphicsUtil.readByte( aStream );            
            blockTypes[ type ] = (int) section;

            // The string count comes from the first stream, but each string is read from the
            // collision stream through filein.
            if ( section == 1 ) {

                // string definition section
                final byte strings = GraphicsUtil.readByte( aStream );

                final String[] labels = new String[ strings ];

                for ( int a = 0; a < labels.length; a++ ) {

                    labels[a] = GraphicsUtil.readString( filein );

                }

                pendingActions2.addElement( labels );

            }

            // byte value definition section
            if ( section == 0 ) {

                // Values are sign-extended, so a stored byte of 200 becomes -56.
                final byte size = GraphicsUtil.readByte( aStream );
                final int[] array = new int[ size ];
                
                byte[] buffer = new byte[size];
                
                GraphicsUtil.readFully(aStream, buffer, 0, buffer.length);
                
                for (int b=0;b<buffer.length;b++)
                        array[b] = buffer[b];

                pendingActions2.addElement( array );
              
            }

        }

        byte layerCount = GraphicsUtil.readByte( aStream );
        
        for ( int ml = 0; ml < layerCount; ml++ ) {
           
            byte sizeItem = GraphicsUtil.readByte( aStream );

            final int[] items = new int[ sizeItem ];

            for ( int a = 0; a < sizeItem; a++ ) {

                items[ a ] = GraphicsUtil.readByte( aStream );

            }
            int[] layer = null;
            byte rSize = GraphicsUtil.readByte( aStream );
            // For example, sizeItem 3 and rSize 2 give a length of 10: index 0 holds 3, indexes 1
            // to 3 hold the header, and the rows start at 4 and 7.
            layer = new int[ sizeItem * ( rSize + 1 ) + 1 ];
            layer[ 0 ] = sizeItem;

            for ( int q = 0; q < sizeItem; q++ ) {

                layer[ q + 1 ] = items[ q ];

            }

            for ( int q = sizeItem + 1; q < layer.length; q += sizeItem ) {

                for (int b = 0; b < sizeItem; b++) {

                    layer[q + b] = GraphicsUtil.readByte( aStream );

                }

            }

            layers.addElement( layer );

        }

        // Records use the same layout as layers, but each row is also turned into a game entry
        // according to the record number.
        byte recordCount = GraphicsUtil.readByte( aStream );
        
        for ( int ml = 0; ml < recordCount; ml++ ) {
           
            byte sizeItem = GraphicsUtil.readByte( aStream );

            final int[] items = new int[ sizeItem ];

            final byte[] itemBuffer = new byte[ sizeItem ];

            GraphicsUtil.readFully(aStream, itemBuffer, 0, itemBuffer.length);

            for ( int a = 0; a < sizeItem; a++ ) {

                items[ a ] = itemBuffer[ a ];

            }
            int[] menuOp = null;
            byte rSize = GraphicsUtil.readByte( aStream );
            menuOp = new int[ sizeItem * ( rSize + 1 ) + 1 ];
            menuOp[ 0 ] = sizeItem;

            // store actions size
            for ( int q = 0; q < sizeItem; q++ ) {

                menuOp[ q + 1 ] = items[ q ];

            }

            // store actions and skip generated area
            for ( int q = sizeItem + 1; q < menuOp.length; q += sizeItem ) {

                final byte[] buffer = new byte[ sizeItem ];
                
                GraphicsUtil.readFully(aStream, buffer, 0, buffer.length);
                
                for (int b=0;b<buffer.length;b++) {

                    menuOp[q + b] = buffer[b];

                }
                
                // level area
                final int levelEntryId = ml;

                // The branch depends on the record's position in the file, not its content. Record
                // 0 gives heroes, 1 enemies, 2 dialogs, 3 switches, 4 doors, 5 events, 6 build
                // options and 9 exits; other records are only stored.
                switch ( levelEntryId ) {
                    case 0: {
                        
                        ((Canvas) GameMidlet.engine).repaint();
                        ((Canvas) GameMidlet.engine).serviceRepaints();
                        // player information. determine the image to load.
                        final int[] player = new int[ 7 ];
                        
                        // The type is the stored byte plus 1. Types 1 to 5 use the same image
                        // number, 6 uses 5, and 7 or 8 use 7; types above 8 leave player[1] at 0.
                        // For example, a stored 5 gives type 6 and loads hero5.
                        player[ 0 ] = menuOp[ q ] + 1;
                        
                        if (player[0] <= 8) {
                            
                            if (player[0] <= 5) player[1] = player[0];
                              else
                                  if (player[0] == 6) player[1] = 5;
                                      else player[1] = 7;                         
                        }

                        final String playerXml = "hero" + player[1]+".bin";
                        Image playerImage = null;
                        
                        // Each hero image number is loaded once and cached; if loading fails, null
                        // is cached and used from then on.
                        if ( heroImageCache.containsKey( String.valueOf( player[ 1 ] ) ) ) {
                            playerImage = (Image) heroImageCache.get( String.valueOf( player[ 1 ] ) );
                        } else {
                            
                            try {
                                playerImage = Image.createImage( "/" + "hero" + player[1]+ ".png" );
                            } catch ( final IOException e ) {
                                
                                e.printStackTrace();
                            }
                            
                            heroImageCache.put( String.valueOf( player[ 1 ] ),
                                                playerImage );
                        }

                        // A sheet is created only when its key is missing, so the first load of a
                        // type wins.
                        if ( !spriteSheets.containsKey( String.valueOf( player[ 1 ] ) ) ) {
                            spriteSheets.put( String.valueOf( player[ 1 ] ),
                            new SpriteData( playerImage, playerXml ) );
                        }

                        // These fields line up with what spawnHero reads: [2] and [3] are tile x
                        // and y, [4] and [5] are the first two moveAlong arguments, and [6] is the
                        // base animation.
                        player[ 2 ] = ((int[]) pendingActions2.elementAt(1))[ menuOp[ q + 2 ] ] ;
                        player[ 3 ] = ((int[]) pendingActions2.elementAt(2))[ menuOp[ q + 3 ] ] ;
                        player[ 4 ] = 0;
                        player[ 5 ] = ((int[]) pendingActions2.elementAt(3))[ menuOp[ q + 4 ] ] ;
                        player[ 6 ] = 0;

                        heroSpawns.addElement( player );
                    }
                    break;
                case 1:

                {
                    
                    ((Canvas) GameMidlet.engine).repaint();
                    ((Canvas) GameMidlet.engine).serviceRepaints();

                    // enemies information. determine the image to load.
                    final int[] creature = new int[ 10 ];
                    
                    // The type is again the stored byte plus 1; creature[7] comes from table 5 and
                    // is later passed to LevelSet in spawnEnemy.
                    creature[ 0 ] = menuOp[ q ] + 1;
                    creature[ 7 ] = ((int[]) pendingActions2.elementAt(5))[ menuOp[ q + 5 ] ] ;
                    
                    // Types below 12 use their own number as the sheet key. Only 9, 10 and 11
                    // register a dedicated sheet here. Types 12 to 21 share key 12, 22 to 31 share
                    // key 22, and 32 to 41 share key 32, except 36, which has its own sheet.
                    if ( creature[ 0 ] < 12 ) {
                        creature[ 1 ] = creature[ 0 ];
                        
                        if (  creature[ 1 ]  == 11 && !spriteSheets.containsKey( String.valueOf(  creature[ 1 ] ) ) ) {
                            Image bossImage = null;
                            
                            try {
                                bossImage = Image.createImage( "/" + "boss.png" );
                            } catch ( final IOException e ) {
                                
                                e.printStackTrace();
                            }
                            
                            spriteSheets.put( String.valueOf( creature[ 1 ] ),
                                              new SpriteData( bossImage, "boss.bin" ) );
                            
                        }
                        
                        if ( creature[ 1 ]  == 10 && !spriteSheets.containsKey( String.valueOf(  creature[ 1 ] ) ) ) {
                            Image memberImage = null;
                            
                            try {
                                memberImage = Image.createImage( "/" + "enemy_mirror.png" );
                            } catch ( final IOException e ) {
                                
                                e.printStackTrace();
                            }
                            
                            spriteSheets.put( String.valueOf( creature[ 1 ] ),
                                              new SpriteData( memberImage, "enemy_mirror.bin" ) );
                            
                        }
                        
                        if ( creature[1] == 9 ) {
                            
                            final String creatureXml = "hero8.bin";
                            Image creatureImage = null;
                                
                                try {
                                    creatureImage = Image.createImage( "/" + "hero8.png" );
                                } catch ( final IOException e ) {
                                    
                                    e.printStackTrace();
                                }
                            
                            if ( !spriteSheets.containsKey( String.valueOf( creature[ 1 ] ) ) ) {
                                spriteSheets.put( String.valueOf( creature[ 1 ] ),
                                                  new SpriteData( creatureImage, creatureXml ) );
                            }
                        }
                    } else {
                       
                    if (creature[ 0 ] >= 12 && creature[ 0 ] < 22) {
                        creature[ 1 ] = 12;
                        final String creatureXml = "enemy1.bin";
                        
                        if ( !spriteSheets.containsKey( String.valueOf( creature[ 1 ] ) ) ) {
                            spriteSheets.put( String.valueOf( creature[ 1 ] ),
                                              new SpriteData( cursorImage, creatureXml ) );
                        }
                        
                    }
                    
                    if (creature[ 0 ] >= 22 && creature[ 0 ] < 32 ) {
                        
                        creature[ 1 ] = 22;
                        
                        final String creatureXml = "enemy2.bin";
                        
                        if ( !spriteSheets.containsKey( String.valueOf( creature[ 1 ] ) ) ) {
                            spriteSheets.put( String.valueOf( creature[ 1 ] ),
                                              new SpriteData( enemy2Image, creatureXml ) );
                        }
                        
                    }
                    
                    if (creature[ 0 ] >= 32 && creature[ 0 ] < 42) {
                        if ( creature[ 0 ] != 36 ) {
                            creature[ 1 ] = 32;
                            
                            final String creatureXml = "enemy3.bin";
                            
                            if ( !spriteSheets.containsKey( String.valueOf( creature[ 1 ] ) ) ) {
                                spriteSheets.put( String.valueOf( creature[ 1 ] ),
                                                  new SpriteData( enemy3Image, creatureXml ) );
                            }
                        }
                    }
                    
                    if (creature[ 0 ] == 36) {
                        creature[ 1 ] = 36;
                        
                        final String creatureXml = "enemy4.bin";
                        Image creatureImage = null;
                            
                            try {
                                creatureImage = Image.createImage( "/" + "enemy4.png" );
                            } catch ( final IOException e ) {
                                
                                e.printStackTrace();
                            }
                        
                        if ( !spriteSheets.containsKey( String.valueOf( creature[ 1 ] ) ) ) {
                            spriteSheets.put( String.valueOf( creature[ 1 ] ),
                                              new SpriteData( creatureImage, creatureXml ) );
                        }
                    }
                    }
                    
                    creature[ 2 ] = ((int[]) pendingActions2.elementAt(1))[ menuOp[ q + 2 ] ] ;
                    creature[ 3 ] = ((int[]) pendingActions2.elementAt(2))[ menuOp[ q + 3 ] ] ;
                    // This becomes the first moveAlong argument in spawnEnemy; for example, a
                    // table value of 2 gives 8.
                    creature[ 4 ] = 4 * ((int[]) pendingActions2.elementAt(6))[ menuOp[ q + 6 ] ] ;
                    creature[ 5 ] = ((int[]) pendingActions2.elementAt(3))[ menuOp[ q + 4 ] ] ;
                    creature[ 6 ] = 0;
                    creature[ 8 ] = 0;
                    creature[ 9 ] = 1;

                    enemySpawns.addElement( creature );
                }

                break;
                case 2:
                {
                    // indicates dialog

                    final String[] data = new String[ 2 ];
                    // The id is the table 7 value plus 1, stored as a decimal string so that
                    // loadDialog can parse it back; the text comes from string table 4.
                    data[ 0 ] = String.valueOf( ((int[]) pendingActions2.elementAt(7))[ menuOp[ q ] ] + 1);
                    
                    data[ 1 ] = ((String[]) pendingActions2.elementAt(4))[ menuOp[ q + 1 ] ];

                    dialogEntries.addElement( data );
                    
                    }
                break;
                case 3:

                {
                    
                    // map switch positions
                    final int[] toggle = new int[ 2 ];
                    toggle[ 0 ] = ((int[]) pendingActions2.elementAt(1))[ menuOp[ q ] ] ;        
                    toggle[ 1 ] = ((int[]) pendingActions2.elementAt(2))[ menuOp[ q + 1] ] ;
                    switchList.addElement( toggle );
                }

                break;
                case 4:

                {
                    
                    // door positions
                    final int[] door = new int[ 4 ];
                    door[ 0 ] = ((int[]) pendingActions2.elementAt(1))[ menuOp[ q ] ] ;        
                    door[ 1 ] = ((int[]) pendingActions2.elementAt(2))[ menuOp[ q + 1] ] ;
                    door[2] = 8;
                    door[3] = 4;
                    doorList.addElement( door );
                }

                break;
                case 5:

                {
                    
                    // events
                    final int[] eventEntry = new int[ 4 ];
                    // The layout matches what runEvent reads: [0] is the unit id key and [1..3]
                    // are moveAlong arguments, with [1] scaled by 4 as in creature[4].
                    eventEntry[ 0 ] = menuOp[ q ] + 1;
                    eventEntry[ 1 ] = 4 * ((int[]) pendingActions2.elementAt(6))[ menuOp[ q + 1] ] ;
                    eventEntry[ 2 ] = ((int[]) pendingActions2.elementAt(3))[ menuOp[ q + 2] ] ;
                    eventEntry[ 3 ] = ((int[]) pendingActions2.elementAt(8))[ menuOp[ q + 3] ] ;
                    
                    eventList.addElement( eventEntry );
                }

                break;
                case 6:

                {
                    
                    // build option id
                    final int[] blueprint = new int[ 1 ];
                    
                    blueprint [ 0 ] = ((int[]) pendingActions2.elementAt(9))[ menuOp[ q ] ] ;      
                    
                    buildOptions.addElement( blueprint );
                }

                break;
                case 9:

                    final int[] escapeCondition = new int[ 1 ];

                    // Here the plus 1 is applied to the index into table 7, not to the value;
                    // exitList must be assigned before loading.
                    escapeCondition[ 0 ] = ((int[]) pendingActions2.elementAt(7))[ menuOp[ q ] + 1 ];

                    exitList.addElement( escapeCondition );

                    break;
                default:
                    break;
                }

            }

            // The whole record, rows included, is kept whatever its record number is.
            menuOptions.addElement( menuOp );

        }        

        //LOAD CHAR ANIM DATA        
        
        final byte animLength = GraphicsUtil.readByte( aStream );
        
        // Each entry holds two key bytes followed by nSize pairs; the key "a/b" maps to the
        // entry's index.
        for ( int a = 0; a < animLength; a++ ) {
            
            final int[] animFrames = new int[ 2 ];
            
            animFrames[ 0 ] = GraphicsUtil.readByte( aStream );
            animFrames[ 1 ] = GraphicsUtil.readByte( aStream );
            
            positionIndex.put( String.valueOf(animFrames[0]) + "/" +String.valueOf(animFrames[1]), new int []{a});
            
            byte nSize = GraphicsUtil.readByte( aStream );
            
            // For example, nSize 3 gives a length of 8: two key values and six pair values.
            final int [] fBuffer = new int[ 2 + (nSize * 2) ];
            
            System.arraycopy( animFrames, 0, fBuffer, 0, 2) ;
            
            byte[] sections = new byte[nSize*2];
            
            GraphicsUtil.readFully(aStream, sections, 0, sections.length);
            
            for(int i=2;i<fBuffer.length;i++) {
                int n = i - 2;
                fBuffer[i] = (int) sections[n];
            }            
                        
            entities.addElement( fBuffer );
            
            // Holds only the pair values, without the key, at the same index as in entities.
            int[] storedKeys = new int[nSize * 2];
            System.arraycopy( fBuffer, 2, storedKeys, 0, storedKeys.length );
            
            animationFrames.addElement( storedKeys );
            
        }        

        // Closes both streams; a failed close is only printed.
        try {
            aStream.close();
            cStream.close();
            
        } catch ( final IOException e ) {
            
            e.printStackTrace();
        }
        
    }
    
}
