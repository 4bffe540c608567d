/*
 * Wraps any non-null object as a Glide Key. The disk-cache digest is fed the UTF-8 bytes of the
 * object's toString, while equals and hashCode delegate to the object, so the two stay consistent
 * only if its toString agrees with its equality.
 */
package signature;

import java.security.MessageDigest;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.Preconditions;

/** Basic wrapper for an {@code Object} that is used as a key. */
public final class ObjectKey implements Key {
  private final Object object;

  public ObjectKey(Object object) {
    // A null object throws here, so later methods never dereference null.
    this.object = Preconditions.checkNotNull(object);
  }

  @Override
  public void updateDiskCacheKey(MessageDigest messageDigest) {
    messageDigest.update(object.toString().getBytes(Key.CHARSET));
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof ObjectKey) {
      ObjectKey other = (ObjectKey) o;
      return object.equals(other.object);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return object.hashCode();
  }

  @Override
  public String toString() {
    return "ObjectKey{" + "object=" + object + '}';
  }
}
