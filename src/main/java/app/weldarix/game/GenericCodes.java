/*
 * Normalises scanned user and base codes, returning null when a code does not match.
 */
package app.weldarix.game;

import java.util.Locale;

public final class GenericCodes {
  /**
   * Trims and lowercases, so "USER:012" becomes "user:12"; zero is rejected.
   */
  public static String user(String raw) {
    if (raw == null) return null;
    String code = raw.trim().toLowerCase(Locale.ROOT);
    if (!code.matches("user:[0-9]{1,9}")) return null;
    int number = Integer.parseInt(code.substring(5));
    return number > 0 ? "user:" + number : null;
  }

  public static String baseTeam(String raw) {
    // Unlike the others, the input is neither trimmed nor case-folded here.
    if (raw == null || !raw.matches("base:[A-Z0-9_-]{1,24}")) return null;
    return raw.substring(5);
  }

  /**
   * Numeric bases are normalised like users; otherwise only base:T1 to base:T6 pass.
   */
  public static String base(String raw) {
    if (raw == null) return null;
    String code = raw.trim();
    if (code.matches("base:[0-9]{1,9}")) {
      int number = Integer.parseInt(code.substring(5));
      return number > 0 ? "base:" + number : null;
    }
    return code.matches("base:T[1-6]") ? code : null;
  }
}
