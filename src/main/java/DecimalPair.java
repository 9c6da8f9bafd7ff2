/**
 * A number held as a pair of tens and ones.
 * 
 */
public final class DecimalPair {
	public int tens;
	public int ones;

	/**
	 * Constructor
	 * 
	 * @param r
	 *            the tens.
	 * @param n
	 *            the ones.
	 */
	public DecimalPair(final int r, final int n) {
		tens = r;
		ones = n;
	}

	/**
	 * Constructor.
	 * 
	 * @param u
	 *            the unit value to decode.
	 */
	public DecimalPair(final int u) {
		tens = u / 10;
		ones = u % 10;
	}

	/**
	 * Add a pair to the current pair object.
	 * 
	 * @param a
	 *            the pair to add.
	 */
	public final void add(final DecimalPair a) {
		boolean c = false;

		// When either tens value is negative, ones are subtracted and a borrow adjusts the tens.
		if (tens < 0 || a.tens < 0) {
			if (ones - a.ones < 0) {
				c = true;
				// Borrow case, e.g. ones 2 and 5 give 10 + 2 - 5 = 7.
				ones = 10 + ones - a.ones;
			} else {
				ones = ones - a.ones;
			}
			if (tens + a.tens < 0) {
				tens = tens + a.tens + (c ? 1 : 0);
			} else {
				tens = tens + a.tens - (c ? 1 : 0);
			}
		} else {
			if (ones + a.ones > 9) {
				c = true;
			}
			// The carry moves into the tens, e.g. 1|7 plus 0|5 gives 2|2.
			tens = tens + a.tens + (c ? 1 : 0);
			ones = (a.ones + ones) % 10;
		}
	}

	/**
	 * Multiply a pair and obtain the pair corresponding to the resulting value.
	 * 
	 * @param a
	 *            the pair to multiply.
	 * @param b
	 *            the factor.
	 * @return the result, as a pair.
	 */
	public static DecimalPair multiply(final DecimalPair a, final int b) {
		// The pair is converted to a plain value, e.g. 2|3 times 4 gives 92, then split into 9|2.
		return new DecimalPair(((a.tens * 10) + a.ones) * b);
	}
}
