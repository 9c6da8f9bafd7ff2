public final class Hitbox
{
    public Hitbox(){}
    
    /**
     * The fifth argument is accepted but never stored, so callers can pass any value in that
     * position.
     */
    public Hitbox(int type, int x, int y, int width, int dummy, int height, int flags)
    {
        this.type = type;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.flags = flags;
    }
    
    public int type;
    public int x;
    public int y;
    public int width;
    public int height;
    public int flags;
}
