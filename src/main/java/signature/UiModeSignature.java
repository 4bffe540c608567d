/*
 * Builds a Glide Key that combines the app-version signature with the current night-mode bits, so
 * cached resources differ between day and night mode and between app versions. The digest receives
 * the wrapped key's bytes first, then the mode as four bytes; equals and hashCode compare both
 * parts.
 */
package signature;

import android.content.Context;
import android.content.res.Configuration;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.Util;

/** UI mode signature. */
public final class UiModeSignature implements Key {

  private final int uiMode;
  private final Key key;

  private UiModeSignature(int uiMode, Key key) {
    this.uiMode = uiMode;
    this.key = key;
  }

  /**
   * Obtain a UI mode related signature to identify a set of resources organized around a
   * particular UI mode.
   */
  public static Key create(Context context) {
    Key key = AppVersionSignatures.getAppVersionSignature(context);
    // The mask keeps only the night bits and drops other uiMode bits such as the device type, so
    // only a change in night mode alters the key.
    int uiMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    return new UiModeSignature(uiMode, key);
  }

  @Override
  public void updateDiskCacheKey(MessageDigest messageDigest) {
    key.updateDiskCacheKey(messageDigest);
    // ByteBuffer is big-endian by default, so UI_MODE_NIGHT_YES (0x20) adds the bytes 00 00 00 20
    // after the version key's bytes.
    messageDigest.update(ByteBuffer.allocate(Integer.BYTES).putInt(uiMode).array());
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof UiModeSignature) {
      final UiModeSignature other = (UiModeSignature) o;
      return this.uiMode == other.uiMode && key.equals(other.key);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Util.hashCode(key, uiMode);
  }
}
