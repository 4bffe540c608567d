package math;

import com.google.common.base.Preconditions;

/**
 * Provides static methods to manipulate {@code double} values using their integer encoding.
 */
abstract class DoubleBits {

  /**
   * Returns the significand bits of {@code d}. For a value with the minimum exponent the stored
   * fraction is shifted left by one; otherwise the implicit leading bit is added.
   *
   * @param d a finite {@code double} value.
   */
  static long getSignificand(double d) {
    Preconditions.checkArgument(isFinite(d), "not a normal value");
    int exponent = Math.getExponent(d);
    long bits = Double.doubleToRawLongBits(d);
    long significand = bits & 0x000fffffffffffffL;
    // Exponent -1023 marks zero and subnormals, which lack the implicit bit; for example, 1.0
    // gives 0x0010000000000000.
    return (exponent == -1023) ? (significand << 1) : (significand | 0x0010000000000000L);
  }

  /**
   * Returns {@code true} if the binary exponent of {@code d} is at most {@code 1023}, that is, if
   * {@code d} is neither infinite nor NaN.
   */
  static boolean isFinite(double d) {
    // Infinity and NaN report exponent 1024, so only they fail this test.
    return Math.getExponent(d) <= Double.MAX_EXPONENT;
  }
}
