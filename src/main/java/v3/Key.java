package v3;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * A key that identifies some data; equal keys digest alike. Implementations must override
 * {@link #equals(Object)} and {@link #hashCode()}.
 */
public interface Key {
  /** Charset used to turn strings into digest bytes. */
  Charset CHARSET = Charset.forName("UTF-8");

  /** Adds all identifying information of this key to the given digest. */
  void updateDiskCacheKey(MessageDigest messageDigest);

  @Override
  boolean equals(Object o);

  @Override
  int hashCode();
}
