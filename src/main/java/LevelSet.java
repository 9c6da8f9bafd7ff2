/**
 * A Unit subtype that only passes its index and level on to Unit.
 */
public final class LevelSet extends Unit
{

    public LevelSet(int index, int level)
    {
        super(index, level);
    }
}
