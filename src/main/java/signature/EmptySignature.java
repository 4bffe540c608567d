package signature;

import java.security.MessageDigest;

import com.bumptech.glide.load.Key;

/** A signature that adds no value to the id. */
public final class EmptySignature implements Key {
  private static final EmptySignature INSTANCE = new EmptySignature();

  public static EmptySignature getInstance() {
    return INSTANCE;
  }

  /**
   * Adds no bytes, so a key carrying this signature digests the same as one with no signature.
   */
  @Override
  public void updateDiskCacheKey(MessageDigest messageDigest) {
    // Do nothing.
  }

  @Override
  public String toString() {
    return "EmptySignature";
  }

  private EmptySignature() {
    // Private constructor.
  }
}
