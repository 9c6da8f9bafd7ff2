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
	 * @param tens
	 *            the tens.
	 * @param ones
	 *            the ones.
	 */
	public DecimalPair(final int tens, final int ones) {
		this.tens = tens;
		this.ones = ones;
	}

	/**
	 * Constructor.
	 * 
	 * @param value
	 *            the unit value to decode.
	 */
	public DecimalPair(final int value) {
		tens = value / 10;
		ones = value % 10;
	}

	/**
	 * Add a pair to the current pair object.
	 * 
	 * @param other
	 *            the pair to add.
	 */
	public final void add(final DecimalPair other) {
		boolean carry = false;

		// When either tens value is negative, ones are subtracted and a borrow adjusts the tens.
		if (tens < 0 || other.tens < 0) {
			if (ones - other.ones < 0) {
				carry = true;
				// Borrow case, e.g. ones 2 and 5 give 10 + 2 - 5 = 7.
				ones = 10 + ones - other.ones;
			} else {
				ones = ones - other.ones;
			}
			if (tens + other.tens < 0) {
				tens = tens + other.tens + (carry ? 1 : 0);
			} else {
				tens = tens + other.tens - (carry ? 1 : 0);
			}
		} else {
			if (ones + other.ones > 9) {
				carry = true;
			}
			// The carry moves into the tens, e.g. 1|7 plus 0|5 gives 2|2.
			tens = tens + other.tens + (carry ? 1 : 0);
			ones = (other.ones + ones) % 10;
		}
	}

	/**
	 * Multiply a pair and obtain the pair corresponding to the resulting value.
	 * 
	 * @param other
	 *            the pair to multiply.
	 * @param factor
	 *            the factor.
	 * @return the result, as a pair.
	 */
	public static DecimalPair multiply(final DecimalPair other, final int factor) {
		// The pair is converted to a plain value, e.g. 2|3 times 4 gives 92, then split into 9|2.
		return new DecimalPair(((other.tens * 10) + other.ones) * factor);
	}
}
