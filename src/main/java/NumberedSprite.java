/**
 * A hero's stats: a Unit that also carries the experience read from the save record.
 * 
 */
public final class NumberedSprite extends Unit {

	/**
	 * Construct a hero at its type's default level.
	 * 
	 * @param type
	 *            the unit type.
	 * @param exp
	 *            the experience toward the next level.
	 */
	public NumberedSprite(final int type, final int exp) {
		// The experience is stored in the experience field inherited from Unit.
		super(type);
		experience = exp;
	}

	/**
	 * Construct a hero at a given level.
	 * 
	 * @param type
	 *            the unit type.
	 * @param level
	 *            the level.
	 * @param exp
	 *            the experience toward the next level.
	 */
	public NumberedSprite(final int type, final int level, final int exp) {
		// The type and the level are both passed to Unit.
		super(type, level);
		experience = exp;
	}
}
