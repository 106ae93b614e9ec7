/*
 * Maps a raw scanned string to a Kind by trying the recognisers in a fixed order, so a value
 * matched by an earlier check is never tested against later ones.
 */
package app.weldarix.game;

/** Clasifica los códigos escaneados. */
public final class ScanCode {
    public static String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Null becomes empty and input is trimmed first; anything over 2048 characters is INVALID. A
     * join prefix gives INVITATION only if JoinCode.decode succeeds, and otherwise INVALID without
     * trying the pattern below.
     */
    public static Kind kind(String value) {
        value = normalize(value);
        if (value.length() > 2048) return Kind.INVALID;
        if (GenericCodes.user(value) != null) return Kind.PLAYER;
        if (GenericCodes.baseTeam(value) != null) return Kind.BASE;
        if (GameModes.boxCode(value) != null) return Kind.BOX;
        if (value.equals("shield:1")) return Kind.SHIELD;
        if (value.startsWith("QRAJOIN1:")
                || value.startsWith("qra:")
                || value.startsWith("qrat:")) {
            try {
                JoinCode.decode(value);
                return Kind.INVITATION;
            } catch (Exception ignored) {
                return Kind.INVALID;
            }
        }
        // The pattern limits the third colon-separated field to PLAYER, BASE or SHIELD, so valueOf
        // always finds a Kind.
        if (value.matches("QRA1:[A-F0-9]{6}:(PLAYER|BASE|SHIELD):[A-Za-z0-9_-]{32}")) {
            return Kind.valueOf(value.split(":")[2]);
        }
        return Kind.INVALID;
    }

    public enum Kind {
        INVITATION,
        PLAYER,
        BASE,
        SHIELD,
        BOX,
        INVALID
    }
}
