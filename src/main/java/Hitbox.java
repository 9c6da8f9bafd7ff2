/**
 * Mutable record of one tile's edge mask, tile id, draw position and grid row and column, filled
 * by the seven-argument constructor or field by field.
 */
public final class Hitbox
{
    public Hitbox(){}
    
    public Hitbox(int edgeMask, int tileId, int drawX, int drawY, int layer, int row, int col)
    {
        this.edgeMask = edgeMask;
        this.tileId = tileId;
        this.drawX = drawX;
        this.drawY = drawY;
        this.row = row;
        this.col = col;
    }
    
    public int edgeMask;
    public int tileId;
    public int drawX;
    public int drawY;
    public int row;
    public int col;
}
