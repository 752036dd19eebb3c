/*
 * Pairs a text form with a parser for one licence decision. serialize writes six key=value lines,
 * and parse reads them back in any order, ignoring lines without '=' and unknown keys. parse then
 * rejects any decision whose user or device differs from the caller's.
 */
package com.norderia.iOnRoad.stats;

/**
 * The licence server's decision for one user on one device. The same text form is the server's
 * answer and, scrambled, the cached file: one "key=value" line per field.
 */
public final class PermissionData {

    /** Whether use is permitted. */
    public boolean granted;

    /** When the permission ends, in epoch millis; zero or less means it has no expiry. */
    public long expiryTime;

    /** When the server last answered, in epoch millis. */
    public long verifiedTime;

    /** Days between update requests; zero or less asks for none. */
    public int updateIntervalDays;

    /** The user the decision was made for. */
    public String userId;

    /** The device the decision was made for. */
    public String deviceId;

    public String serialize() {
        // Uses the same key names parse reads. A null userId or deviceId is written as the text
        // null.
        return "user=" + userId + "\ndevice=" + deviceId + "\ngranted=" + granted + "\nexpiry="
                + expiryTime + "\nverified=" + verifiedTime + "\nupdate=" + updateIntervalDays
                + "\n";
    }

    /**
     * Reads the first length bytes. Returns null when the text names another user or device, or
     * none, so a decision never carries over to someone else.
     */
    public static PermissionData parse(byte[] bytes, int length, String userId, String deviceId) {
        PermissionData pd = new PermissionData();

        // The bytes are decoded with the platform default charset. The trailing newline yields no
        // empty last entry, because split drops trailing empty strings.
        for (String line : new String(bytes, 0, length).split("\n")) {
            int eq = line.indexOf('=');

            // Lines without '=' are skipped, so blank lines are harmless.
            if (eq < 0) {
                continue;
            }

            String key = line.substring(0, eq);
            // The value starts after the first '=', so it may itself contain '='. When a key
            // repeats, the later line wins.
            String value = line.substring(eq + 1);

            if (key.equals("user")) {
                pd.userId = value;
            } else if (key.equals("device")) {
                pd.deviceId = value;
            } else if (key.equals("granted")) {
                // Only the exact text true grants. Any other value, including True, leaves granted
                // false.
                pd.granted = value.equals("true");
            } else if (key.equals("expiry")) {
                // A non-numeric value throws NumberFormatException out of parse, with no result.
                pd.expiryTime = Long.parseLong(value);
            } else if (key.equals("verified")) {
                pd.verifiedTime = Long.parseLong(value);
            } else if (key.equals("update")) {
                pd.updateIntervalDays = Integer.parseInt(value);
            }
        }

        // A missing user or device line fails this check just as a mismatch does.
        if (pd.userId == null || !pd.userId.equals(userId) || pd.deviceId == null
                || !pd.deviceId.equals(deviceId)) {
            return null;
        }

        return pd;
    }
}
