package r4;

/** Small helpers for keys. */
public final class Util {
  private static final int HASH_MULTIPLIER = 31;

  private Util() {
  }

  /** Folds the hash code of {@code object} (0 for null) into {@code accumulator}. */
  public static int hashCode(Object object, int accumulator) {
    return accumulator * HASH_MULTIPLIER + (object == null ? 0 : object.hashCode());
  }
}
