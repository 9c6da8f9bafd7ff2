/*
 * Animated map unit that pairs a sprite sheet with a pixel and grid position, a turn gauge and a
 * Unit that holds its stats and skills. setAnimation or moveAlong picks a sequence, and each
 * advanceFrame call then steps one frame, shifts posX and posY by that frame's deltas and, for
 * step sequences, moves tileX or tileY one square per cycle. paintAt draws the current frame's
 * parts from the sheet's tile table. setLevelData has to run before any stat, skill, health or
 * mana call, and setGaugeRate before advanceGauge, because levelData and gaugeRate start out null.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Walker 
{
    
    /**
     * Source of every frame: headers holds 6 bytes per frame for each sequence, parts holds the
     * drawn pieces per sequence and frame, and table and image give the tile pixels.
     */
    SpriteData sheet;
    /**
     * Sequence block that a repeating timed animation falls back to once it ends. It stays -1
     * until setBaseAnim accepts an in-range value.
     */
    private int baseAnim = -1;
    
    /**
     * 0 moves tileY down by one, 1 moves it up by one, 2 moves tileX down by one and 3 moves it up
     * by one. setAnimation resets it to the sequence number mod 4.
     */
    public int direction = -1;
    
    public int posX;
    
    public int posY;
    
    public int tileX;
    
    public int tileY;
    
    /**
     * Grows by gaugeRate on each advanceGauge call and loses whole units from tens through
     * spendGauge.
     */
    public DecimalPair turnGauge = new DecimalPair(0, 0);
    
    public DecimalPair gaugeRate = null;
    
    /**
     * Four flags that setLevelData sets all true for kind 1 and all false for any other kind.
     */
    public boolean[] commandEnabled;
    
    /**
     * Index into both sheet.headers and sheet.parts. The frame count is the header length divided
     * by 6.
     */
    public int sequence = -1;
    
    /**
     * Number of full frame cycles a timed animation plays. 0 loops forever, and -1 means finished,
     * so advanceFrame then changes nothing.
     */
    private int duration = -1;
    
    /**
     * Stays -1 until setLevelData fills it with maxHp. addHealth keeps it between 0 and maxHp.
     */
    public int health = -1;
    
    public int mana = -1;
    
    /**
     * Position saved by setAnimation. A looping animation jumps back to it whenever frame 0 comes
     * round again.
     */
    public int startX; 
    public int startY;
    public boolean visible = true;
    
    
    /**
     * Only used in the endless duration 0 mode with hasOffsets set, so a walk-in-place cycle does
     * not drift.
     */
    public boolean looping;
    /**
     * When a timed animation ends, true switches to baseAnim + direction with duration 0, and
     * false freezes on the last frame.
     */
    public boolean repeat = true;
    
    //跨格记录
    public boolean crossingTile;
    /**
     * Values 1 to 4 match the direction the step started in, 0 to 3 plus one, and choose when the
     * tile and crossed-tile coordinates shift during the step.
     */
    public int crossingMode = -1;
    /**
     * Normalised by setLevelData to 1 or 0.
     */
    public int kind;
    /**
     * -1 on both axes whenever no step is in progress.
     */
    public int crossedTileX = -1;
    public int crossedTileY = -1;
    /**
     * When false, frame deltas are ignored, so posX, posY and the tile fields stay put during any
     * animation.
     */
    public boolean hasOffsets;

    /**
     * Both commandEnabled arrays are four long from the constructor, so the copy always fits.
     */
    public final void copyFrom(Walker another)
    {
        tileX = another.tileX;
        tileY = another.tileY;
        posX = another.posX;
        posY = another.posY;
        direction = another.direction;
        System.arraycopy( another.commandEnabled, 0, commandEnabled, 0, commandEnabled.length );
    }
    
    /**
     * Copies only position, direction and commandEnabled. The animation state, stats and level data keep
     * the new Walker's defaults.
     */
    public final Walker duplicate()
    {
        // The copy shares the same SpriteData reference.
        Walker another = new Walker( sheet );
        another.tileX = tileX;
        another.tileY = tileY;
        another.posX = posX;
        another.posY = posY;
        System.arraycopy( commandEnabled, 0, another.commandEnabled, 0, commandEnabled.length );
        another.direction = direction;
        return another;
    }
    
    public final void setBaseAnim( int base )
    {
        if( base >= 0 && base < sheet.headers.length )
        {
            baseAnim = base;
        }
    }
    
    public Walker( SpriteData sprite )
    {
        sheet = sprite;
        commandEnabled = new boolean[4];
        visible = true;
    }
    
    /**
     * Set to -1 by setAnimation so that its closing advanceFrame call lands on frame 0 and applies
     * frame 0's deltas.
     */
    private int frameIndex = -1;

    
    /**
     * Counts completed cycles of a timed animation, starting at 1. The animation ends when it
     * equals duration and the last frame has been shown.
     */
    private int stepCount = -1;

    
    /**
     * Number of advanceFrame calls a timed animation shows frames for. Example: duration 2 with an
     * 18-byte header (3 frames) gives 6, and the seventh call ends it.
     */
    public final int totalTime()
    {
        return duration * ( sheet.headers[sequence].length / 6 );
    }
    
    
    /**
     * Base animation numbers that, plus a direction, count as step sequences (see
     * isStepAnimationOf).
     */
    public static final int[] stepAnimations = { 4, 20, 24 };

    
    
    /**
     * Stats and skill list. Every getter, addHealth, addMana and levelUp dereference it, so
     * setLevelData must come first.
     */
    private Unit levelData;

    /**
     * Passed to loadStats by levelUp so the new level's stats can be reloaded.
     */
    public int unitId;

    /**
     * Each skillList entry is an int[] whose element 0 is a skill id that indexes the static Unit
     * tables. The result follows list order.
     */
    public final int[] getSkillCosts()
    {
        int[] costs = new int[this.levelData.skillList.size()];
        for (int i = 0; i < costs.length; ++i)
            costs[i] = Unit.manaCosts[((int[])this.levelData.skillList.elementAt(i))[0]];
        return costs;
    }
    
    public final int getSkillCost(int item)
    {
        // Indexes at or past the end give cost 0 instead of throwing, but a negative index still
        // fails in elementAt.
        if (item >= this.levelData.skillList.size())
        {
            return 0;
        }
        else
        {
            return Unit.manaCosts[((int[])this.levelData.skillList.elementAt(item))[0]];
        }
    }
    
    public final int getSkillRange(int skillIndex)
    {
        // Only an empty list is guarded. A bad index on a non-empty list throws from elementAt.
        if(this.levelData.skillList.size() == 0 )
        {
            return 0;
        }
        return Unit.skillRanges[((int[])this.levelData.skillList.elementAt(skillIndex))[0]];
    }
    
    public final boolean isHostileSkill(int skillIndex)
    {
        // Unlike the range and area lookups, an empty list or too large an index throws here
        // rather than returning a default.
        if(this.levelData.skillList.size() <= skillIndex )
        {
            throw new ArrayIndexOutOfBoundsException();
        }
        return Unit.hostileSkills[((int[])this.levelData.skillList.elementAt(skillIndex))[0]];
    }
    
    public final int getSkillArea(int skillIndex)
    {
        if(this.levelData.skillList.size() == 0 )
        {
            return 0;
        }
        return Unit.skillAreas[((int[])this.levelData.skillList.elementAt(skillIndex))[0]];
    }
    
    public final int getSkillId(int index)
    {
        if( levelData.skillList.size() == 0 )
        {
            return 0;
        }
        return ((int[])this.levelData.skillList.elementAt(index))[0];
    }    
    
    /**
     * Looks up Unit.effectAnimations[skillId - 2] and returns -1 for any skill id below 2.
     */
    public final int getEffectAnimation(int skillId)
    {
        // An empty skill list also gives -1, whatever the skill id is.
        if( levelData.skillList.size()  == 0|| skillId < 2 )
        {
            return -1;
        }
        else
        {
            return Unit.effectAnimations[skillId - 2];
        }
    }

    // 1: the point lies behind the unit's facing, -1: in front of it, 0: to the side
    private static int sideOf(Walker unit, int x, int y)
    {
        // Offsets are taken from the unit to the point. Example: facing 0 at (5,5), the point
        // (5,7) gives dy 2 and dx 0, so it lies behind and returns 1. Exact diagonals such as
        // (7,7) return 0.
        int dx = x - unit.tileX;
        int dy = y - unit.tileY;
        switch( unit.direction )
        {
            case 0:
                if( dy > 0 )
                {
                    if( Math.abs( dx) < dy )
                    {
                        return 1;
                    }
                }
                else if( dy < 0 )
                {
                    if( Math.abs( dx) < -dy )
                    {
                        return -1;
                    }
                }
                return 0;
            case 1:
                if( dy > 0 )
                {
                    if( Math.abs( dx) < dy )
                    {
                        return -1;
                    }
                }
                else if( dy < 0 )
                {
                    if( Math.abs( dx) < -dy )
                    {
                        return 1;
                    }
                }
                return 0;
            case 2:
                if( dx > 0 )
                {
                    if( Math.abs( dy) < dx )
                    {
                        return 1;
                    }
                }
                else if( dx < 0 )
                {
                    if( Math.abs( dy) < -dx )
                    {
                        return -1;
                    }
                }
                return 0;
            case 3:
                if( dx > 0 )
                {
                    if( Math.abs( dy) < dx )
                    {
                        return -1;
                    }
                }
                else if( dx < 0 )
                {
                    if( Math.abs( dy) < -dx )
                    {
                        return 1;
                    }
                }
                return 0;
            default:return 0;
        }
    }
    
    /**
     * Names come out in skillList order, so index i here matches index i in getSkillCosts and the
     * other skill lookups.
     */
    public final Vector getSkillNames()
    {
        Vector vector = new Vector();
        for( int i = 0; i < levelData.skillList.size(); i++ )
        {
            int[] array = (int[]) levelData.skillList.elementAt( i );
            vector.addElement( Unit.skillNames[array[0]] );
        }

        return vector;
    }
        
    private byte getFrameWidth()
    {
        // Record layout: 0 is offset x, 1 is offset y, 2 is width, 3 is height, and 4 and 5 are the
        // per-frame movement deltas.
        return sheet.headers[sequence][frameIndex * 6 + 2];
    } 
    private byte getFrameOffsetX()
    {
        return sheet.headers[sequence][frameIndex * 6 + 0];    
    }
    private byte getFrameOffsetY(){
        return sheet.headers[sequence][frameIndex * 6 + 1];

    }
    
    /**
     * Returns {left, top, width, height}.
     */
    public final int[] getFrameBounds()
    {
        // Subtracting the frame offset turns posX and posY into an anchor inside the frame.
        // Example: posX 50 with offset x 8 gives a left edge of 42.
        return new int[]{
            posX - getFrameOffsetX(),
            posY - getFrameOffsetY(),
            getFrameWidth(),
            getFrameHeight()
        };
    }
    
    public final byte getFrameHeight()
    {
        return sheet.headers[sequence][frameIndex*6 + 3];
    }
    
    /**
     * setAnimation recomputes direction as (base + dir) % 4, so dir only stays as given when base
     * is a multiple of 4.
     */
    public final void moveAlong(int base,int dir,int dura)
    {
        direction = dir;
        setAnimation( base+dir, dura );
    }
    
    public final void setAnimation(int seq,int dura)
    {
        // An out-of-range sequence leaves every field alone, yet the advanceFrame call below still
        // runs on the old sequence.
        if( seq >= 0 && seq < sheet.headers.length )
        {
            direction = seq % 4;
            sequence = seq;
            duration = dura;
            frameIndex = -1;
            stepCount = 1;
            startX = posX;
            startY = posY;
            // For down (1) and right (3) the tile advances at the start. For up (0) and left (2)
            // it changes later in advanceFrame. The crossed tile is the one being entered or left.
            if( hasOffsets && isStepAnimation() )
            {
                // Each cycle of the step moves the tile one square, so a duration of n moves the
                // unit n squares.
                switch( seq % 4 )
                {
                    case 0:
                        crossedTileX = tileX;
                        crossedTileY = tileY - 1;
                        crossingTile = true;
                        crossingMode = 1;
                        break;
                    case 1:
                        crossedTileX = tileX;
                        crossedTileY = tileY;
                        tileY++;
                        crossingTile = true;
                        crossingMode = 2;
                        break;
                    case 2:
                        crossedTileX = tileX - 1;
                        crossedTileY = tileY;
                        crossingTile = true;
                        crossingMode = 3;
                        break;
                    case 3:
                        crossedTileX = tileX;
                        crossedTileY = tileY;
                        tileX++;
                        crossingTile = true;
                        crossingMode = 4;
                        break;
                }
            }
        }
        // Shows frame 0 at once, so the first visible frame does not wait for the next tick.
        advanceFrame();
    }

    public final void advanceFrame()
    {
        // Endless mode wraps the frame index with a modulo and never ends the animation on its
        // own.
        if( duration == 0 )
        {
            frameIndex++;
            frameIndex %= sheet.headers[sequence].length / 6;
            if( hasOffsets )
            {
                posX += sheet.headers[sequence][frameIndex * 6 + 4];
                posY += sheet.headers[sequence][frameIndex * 6 + 5];
                // The reset comes after frame 0's delta has been added, so the start position
                // wins.
                if( frameIndex == 0 && looping )
                {
                    posX = startX;
                    posY = startY;
                }
            }
        }
        if( duration > 0 )
        {
            // Final cycle: on its last frame the next call ends the animation instead of wrapping
            // to frame 0.
            if( stepCount == duration )
            {
                if( isLastFrame() )
                {
                    if( repeat )
                    {
                        frameIndex = 0;
                        // With baseAnim still -1 and direction 0 this would be -1, which is
                        // clamped to sequence 0.
                        sequence = baseAnim + direction;
                        if( sequence < 0 )
                        {
                            sequence = 0;
                        }
                        duration = 0;
                        stepCount = -1;
                    }
                    else
                    {
                        // duration -1 matches neither branch, so later calls leave the last frame
                        // showing.
                        duration = -1;
                    }
                    // The crossed tile is cleared once the move animation ends, whether or not it
                    // repeats.
                    if( crossingTile )
                    {
                        crossingTile = false;
                        crossedTileX = -1;
                        crossedTileY = -1;
                    }
                    // Returning here skips the delta step, so the finishing call does not move the
                    // unit again.
                    return;
                }
                frameIndex++;
                // For up and left the tile moves when a cycle's last frame is reached. Example:
                // going up from tileY 5 gives tileY 4 at the end of the first cycle.
                if( isLastFrame() && crossingTile )
                {
                    switch( crossingMode )
                    {
                        case 1:
                            crossedTileY--;
								tileY--;
                            break;
                        case 3:
                            crossedTileX--;
								tileX--;
                            break;
                    }
                }
            }
            else if( isLastFrame() )
            {
                frameIndex = 0;
                stepCount++;
            }
            else
            {
                // For down and right the first square is entered in setAnimation, so each later
                // cycle steps again when it wraps to frame 0. Example: down from tileY 5 with
                // duration 2 gives 6 at the start and 7 in the second cycle.
                if( frameIndex == 0 && crossingTile )
                {
                    switch( crossingMode )
                    {
                        case 2:
                            crossedTileY++;
								tileY++;
                            break;
                        case 4:
                            crossedTileX++;
								tileX++;
                            break;
                    }
                }
                frameIndex++;
                if( isLastFrame() && crossingTile )
                {
                    switch( crossingMode )
                    {
                        case 1:
                            crossedTileY--;
								tileY--;
                            break;
                        case 3:
                            crossedTileX--;
								tileX--;
                            break;
                    }
                }
            }
            // Applies the delta of the frame just entered, including frame 0 after a wrap.
            if( hasOffsets )
            {
                posX += sheet.headers[sequence][frameIndex * 6 + 4];
                posY += sheet.headers[sequence][frameIndex * 6 + 5];
            }
        }
    }
    
    private boolean isLastFrame()
    {
        if( frameIndex == sheet.headers[sequence].length / 6 - 1 )
        {
            return true;
        }
        return false;
    }
    
    /**
     * paintAt draws relative to posX and posY, while paintInRect ignores them and draws at ox +
     * mx, oy + my.
     */
    public final void paintAt(javax.microedition.lcdui.Graphics screenGraphics, int ox, int oy)
    {
        paintFrame( screenGraphics, posX + ox, posY + oy );
    }
    
    public final void paintInRect(javax.microedition.lcdui.Graphics screenGraphics, int ox, int oy, int mx, int my)
    {
        paintFrame( screenGraphics, ox + mx, oy + my );
    }
    
    /**
     * Indexed by the 0 to 7 transform byte of each part and passed unchanged as the transform
     * argument of drawImageDirect.
     */
    public static final int rotationFlags[] = {
        0, 270, 180, 90, 0x2000, 0x205a, 0x4000, 0x210e
    };
    
    /**
     * Draws the whole image shifted so that the wanted source rectangle falls at (x, y), and clips
     * everything else. Odd rotations swap the clip's width and height. Example, case 0: srcX 16
     * and srcY 8 at x 100, y 100 draw the image at (84, 92). The caller's clip and colour are put
     * back at the end.
     */
    private static void drawRotated(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int rotation, int x, int y)
    {
        int offsetX = 0;
        int offsetY = 0;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int col = graphics.getColor();
        
        switch( rotation )
        {
        case 0: 
            offsetX = -srcX;
            offsetY = -srcY;
            graphics.setClip( x, y, width, height );
            graphics.setColor(0xFF,0,0);
            break;
        case 1: 
            offsetX = (height + srcY) - image.getHeight();
            offsetY = -srcX;
            graphics.setClip( x, y, height, width );
            graphics.setColor(0xFF,0,0);
            break;
        case 2: 
            offsetX = (width + srcX) - image.getWidth();
            offsetY = (height + srcY) - image.getHeight();
            graphics.setClip( x, y, width, height );
            graphics.setColor(0xFF,0,0);

            break;
        case 3: 
            offsetX = -srcY;
            offsetY = (width + srcX) - image.getWidth();
            graphics.setClip( x, y, height, width );
            graphics.setColor(0xFF,0,0);

            break;
        case 4:
            offsetX = (srcX + width) - image.getWidth();
            offsetY = -srcY;
            graphics.setClip( x, y, width, height );
            graphics.setColor(0xFF,0,0);

            break;
        case 5:
            offsetX = (srcY + height) - image.getHeight();
            offsetY = (srcX + width) - image.getWidth();
            graphics.setClip( x, y, height, width );
            graphics.setColor(0xFF,0,0);

            break;
        case 6:
            offsetX = -srcX;
            offsetY = (srcY + height) - image.getHeight();
            graphics.setClip( x, y, width, height );
            graphics.setColor(0xFF,0,0);

            break;
        case 7:
            offsetX = -srcY;
            offsetY = -srcX;
            graphics.setClip( x, y, height, width );
            graphics.setColor(0xFF,0,0);

            break;
        }
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the offsets give the image's top-left
        // corner.
        AngelGameCanvas.drawImageDirect( graphics, image, x + offsetX, y + offsetY, 20, rotationFlags[ rotation ] );
        graphics.setClip( clipX, clipY, clipWidth, clipHeight );
        graphics.setColor( col );
    }
    
    /**
     * Draws nothing when visible is false. sequence and frameIndex must index valid parts.
     */
    private void paintFrame(Graphics graphics, int x, int y)
    {
        if( !visible )
        {
            return;
        }
        // Each part takes 4 bytes: tile index, x offset, y offset and transform. Each tile in
        // table also takes 4 bytes. The caller's clip is put back after the last part.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int length = sheet.parts[sequence][frameIndex].length / 4;
        for( int i = 0; i < length; i++ )
        {
            byte tile = sheet.parts[sequence][frameIndex][i * 4 + 0];
            byte dx = sheet.parts[sequence][frameIndex][i * 4 + 1];
            byte dy = sheet.parts[sequence][frameIndex][i * 4 + 2];
            byte transform = sheet.parts[sequence][frameIndex][i * 4 + 3];
            // source coordinates are stored as unsigned bytes
            int srcX = sheet.table[tile*4 + 0];
            if( srcX < 0 )
            {
                srcX += 256;
            }
            int srcY = sheet.table[tile*4 + 1];
            if( srcY < 0 )
            {
                srcY += 256;
            }
            byte tileWidth = sheet.table[tile*4 + 2];
            byte tileHeight = sheet.table[tile*4 + 3];
            // setClip replaces the clip rather than narrowing it, so each part is bounded by its
            // own tile size only.
            graphics.setClip( x + dx, y + dy, tileWidth, tileHeight );
            // Without an image the parts are skipped, but the clip is still restored below.
            if( sheet.image != null )
            {
                drawRotated( graphics, sheet.image, srcX, srcY, tileWidth, tileHeight, transform, x + dx, y + dy );
            }
        }
        graphics.setClip( clipX, clipY, clipWidth, clipHeight );
    }
    
    
    /**
     * Scales far by the unit's speed plus dura through DecimalPair.multiply, so faster units fill
     * turnGauge sooner.
     */
    public final void setGaugeRate(DecimalPair far, int dura)
    {
        gaugeRate = DecimalPair.multiply( far, getSpeed() + dura );
    }
    
    public final void spendGauge(int i)
    {
        // Only the tens field is reduced, so ones is left as it is.
        turnGauge.tens -= i;
    }
    
    /**
     * gaugeRate must be non-null, so setGaugeRate has to run first. A zero gaugeRate is replaced with
     * tens = 4 after it is added.
     */
    public final void advanceGauge()
    {
        turnGauge.add( gaugeRate );
        if( gaugeRate.tens == 0 && gaugeRate.ones == 0 )
        {
            gaugeRate.tens = 4;
        }
    }
    
    public final int getSideSign()
    {
        // -1 for the two directions that lower a tile coordinate (0 and 2), and 1 otherwise,
        // including direction -1.
        if( direction == 0 || direction == 2 )
        {
            return -1;
        }
        return 1;
    }
    
    public final void faceDirection(int base)
    {
        // Plays baseAnim + base as an endless idle loop. If that sum is out of range, direction is
        // still set but the sequence is kept.
        moveAlong( baseAnim, base, 0 );
    }
    private boolean isStepAnimation()
    {
        // True when the current sequence belongs to any block in stepAnimations.
        for( int i = 0; i < stepAnimations.length; i++ )
        {
            if( isStepAnimationOf( stepAnimations[i] ) )
            {
                return true;
            }
        }
		
        return false;
    }
    
    private boolean isStepAnimationOf(int n)
    {
        // A step sequence is one whose base block, sequence minus direction, is listed in
        // stepAnimations.
        if(sequence-direction==n)
        {
            return true;
        }
        return false;
    }
    
    public final boolean isAtTileChange()
    {
        // Down and right report the change on frame 1, up and left on the last frame.
        if(isStepAnimation() )
        {
            if((direction== 3||direction==1)&&frameIndex==1)
            {
                return true;
            }
            if(((direction==2||direction==0)&&isLastFrame()) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps health between 0 and maxHp. addMana clamps mana the same way against maxMana.
     */
    public final void addHealth(int n)
    {
        health += n;
        if( health < 0 )
        {
            health = 0;
        }
        if( health > levelData.maxHp )
        {
            health = levelData.maxHp;
        }
    }
    
    public final void addMana(int n)
    {
        mana += n;
        if( mana < 0 )
        {
            mana = 0;
        }
        if( mana > levelData.maxMana )
        {
            mana = levelData.maxMana;
        }
    }
    
    /**
     * setLevelData does not copy levelDef, so the Walker works on that same Unit and levelUp and
     * addExperience change it in place.
     */
    public final void setLevelData(Unit levelDef,int unitId,int kind)
    {
        this.unitId = unitId;
        this.kind = kind;
        if(kind ==1)
        {
            this.kind = 1;
            for(int i=0; i<commandEnabled.length; i++)
            {
                commandEnabled[i] = true;
            }
        }
        else
        {
            this.kind = 0;
            for(int i=0; i<commandEnabled.length; i++)
            {
                commandEnabled[i] = false;
            }
        }
        levelData = levelDef;
        // A newly assigned unit starts at full health and mana.
        health = levelDef.maxHp;
        mana = levelDef.maxMana;
    }
    
    /**
     * These stat getters read levelData each time, so they show the new values at once after
     * levelUp.
     */
    public final int getMoveRange()
    {
        return levelData.moveRange;
    }
    
    public final int getSpeed()
    {
        return levelData.speed;
    }
    
    public final int getMaxHp()
    {
        return levelData.maxHp;
    }
    
    
    public final int getMaxMana()
    {
        return levelData.maxMana;
    }

    
    public final int getMagicAttack()
    {
        return levelData.magicAttack;
    }
    
    
    public final int getMagicDefense()
    {
        return levelData.magicDefense;
    }

    
    public final int getAttack()
    {
        return levelData.attack;
    }
    
    public final int getLevel()
    {
        return levelData.level;  
    }
    
    public final int getDefense()
    {
        return levelData.defense;
    }
    
    public final boolean isEvolvable()
    {
        // Only levels 4 and 7 count, so evolving is offered at exactly two points.
        if( levelData.level == 4|| levelData.level == 7)
        {
            return true;
        }
        return false;
    }

    
    public final void levelUp()
    {
        // The level is raised before loadStats so the stats for the new level get loaded. The old
        // maxima are kept to work out the gain.
        levelData.level++;
        int oldMaxHp = levelData.maxHp;
        int oldMaxMana = levelData.maxMana;
        // The skill list is emptied before loadStats is called for the new level.
        levelData.skillList.removeAllElements();
        levelData.loadStats(unitId , levelData.level);
        // Current values rise by the gain in the maxima. Example: 30 of 50 health with a new max
        // of 60 becomes 40.
        health += levelData.maxHp - oldMaxHp;
        mana += levelData.maxMana - oldMaxMana;
    }


    public final boolean addExperience(int exp)
    {
        // Each level needs 100 points. Only one levelUp happens per call, so 90 + 130 leaves 120
        // and one level. At level 8 the total is capped at 99.
        levelData.experience += exp;
        if( levelData.level != 8 )
        {
            if( levelData.experience >= 100 )
            {
                levelData.experience -= 100;
                levelUp();
                return true;
            }
        }
        else if( levelData.experience >= 99 )
        {
            levelData.experience = 99;
        }
			
        return false;
    }

    public final int getType()
    {
        return levelData.displayType;
    }
    public final String getName()
    {
        return levelData.typeName;
    }
    
    public final int getExperience()
    {
        return levelData.experience;
    }
    
    private int getSkillRangeAt(int index)
    {
        // Lets the -1 from the find methods pass through as range -1 instead of reaching
        // elementAt.
        if( index == -1 )
        {
            return -1;
        }
        return Unit.skillRanges[((int[])levelData.skillList.elementAt(index))[0]];
    }

    public final int getUsableAttackRange()
    {
        return getSkillRangeAt(findUsableAttackIndex());
    }
    
    public final int getUsableHealRange()
    {
        return getSkillRangeAt( findUsableHealIndex() );
    }

    
    
    /**
     * Searches down from healSkillIndex for a skill with id 17 or higher that current mana can pay
     * for. Returns -1 if none is found.
     */
    public final int findUsableHealIndex()
    {
        if( levelData.healSkillIndex == -1 )
        {
            return -1;
        }
        // Scanning down from healSkillIndex tries higher-indexed skills first and falls back to
        // cheaper entries below them.
        for( int i = levelData.healSkillIndex; i >= 0; i-- )
        {
            int skillId = ((int[])this.levelData.skillList.elementAt(i))[0];
            if( skillId >= 17 )
            {
                if( Unit.manaCosts[skillId] <= mana )
                {
                    return i;
                }
            }
        }
        return -1;
    }
    
    /**
     * Uses integer division, so 33 health out of 100 gives 33 and 1 out of 3 gives 33. A maxHp of
     * 0 throws.
     */
    public final boolean isBelowPercent(int i)
    {
        if( ( ( health * 100 ) / ( levelData.maxHp ) ) < i )
        {
            return true;
        }
        return false;
    }
    
    public final int calcSkillAmount(int skillIndex, Walker other, int x, int y)
    {
        // Ids below 2 are physical, 2 to 16 are magic damage and 17 and up heal, the same split
        // the find methods use.
        int amount = 0;
        int array[] = (int[])levelData.skillList.elementAt( skillIndex );
        if( array[0] < 2 )
        {
            // The point (x, y) is judged against the target's facing. Example: attack 20 and
            // defense 8 give 12, 18 from behind and 6 from the front, then the result is capped at
            // the target's health.
            switch( sideOf( other, x, y ) )
            {
            case 1: 
                amount = getAttack() - other.getDefense();
                amount = amount * 3 / 2;
                break;

            case -1: 
                amount = getAttack() - other.getDefense();
                amount /= 2;
                break;

            default:
                amount = getAttack() - other.getDefense();
                break;
            }
            if( other.health < amount )
            {
                amount = other.health;
            }
        }
        else if( array[0] < 17 )
        {
            switch( sideOf( other, x, y ) )
            {
            case -1: 
                amount = Unit.damages[array[0]] + getMagicAttack() - other.getMagicDefense();
                // Magic damage is at least 1, and only amounts above 1 are halved or scaled.
                // Example: 10 + 7 - 5 = 12 gives 6 from the front and 18 from behind.
                if( amount <= 1 )
                {
                    amount = 1;
                }
                else
                {
                    amount /= 2;
                }
                break;

            case 1: 
                amount = Unit.damages[array[0]] + getMagicAttack() - other.getMagicDefense();
                if( amount <= 1 )
                {
                    amount = 1;
                }
                else
                {
                    amount = amount * 3 / 2;
                }
                break;

            default:
                amount = Unit.damages[array[0]] + getMagicAttack() - other.getMagicDefense();
                if( amount <= 1 )
                {
                    amount = 1;
                }
                break;
            }
            if( other.health < amount )
            {
                amount = other.health;
            }
        }
        else
        {
            // Healing ignores facing and defence and is capped at missing health. Example: 25 of
            // 40 hp allows at most 15.
            amount = Unit.damages[array[0]] + getMagicAttack();
            if( other.getMaxHp() - other.health < amount )
            {
                amount = other.getMaxHp() - other.health;
            }
        }
        return amount;
    }
	
	
    /**
     * Like findUsableHealIndex, but starts at attackSkillIndex and accepts any skill id.
     */
    public final int findUsableAttackIndex()
    {
        if( levelData.attackSkillIndex == -1 )
        {
            return -1;
        }
        // Any skill id counts, so the highest-indexed skill at or below attackSkillIndex that mana
        // can pay for is chosen.
        for( int i = levelData.attackSkillIndex; i >= 0; i-- )
        {
            int array[] = (int[])levelData.skillList.elementAt( i );
            int skillId = array[0];
            if( Unit.manaCosts[skillId] <= mana )
            {
                return i;
            }
        }
        return -1;
    }
	
}
