/**
 * This is a sprite that is populated with the index of the animation it
 * represents.
 * 
 */
public final class NumberedSprite extends Unit {

	/**
	 * Construct a new abstract sprite.
	 * 
	 * @param animationIndex
	 *            the index of the animation showing.
	 * @param reserve
	 *            a reserve index we can do with.
	 */
	public NumberedSprite(final int animationIndex, final int reserve) {
		// The reserve index is stored in the reserved field inherited from Unit.
		super(animationIndex);
		reserved = reserve;
	}

	/**
	 * Construct a new two-index sprite.
	 * 
	 * @param buffIndex
	 *            the index of the anim buffer to show.
	 * @param animationIndex
	 *            the index of the animation showing.
	 * @param reserve
	 *            a reserve index we can do with.
	 */
	public NumberedSprite(final int buffIndex, final int animationIndex, final int reserve) {
		// The buffer index and the animation index are both passed to Unit.
		super(buffIndex, animationIndex);
		reserved = reserve;
	}
}
