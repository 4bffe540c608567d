package r4;

/** Argument checks for keys. */
public final class Preconditions {
  private Preconditions() {
  }

  /** Returns {@code arg}, or throws a NullPointerException when it is null. */
  public static <T> T checkNotNull(T arg) {
    if (arg == null) {
      throw new NullPointerException("Argument must not be null");
    }
    return arg;
  }
}
