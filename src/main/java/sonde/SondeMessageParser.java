package sonde;

import app.sonde.SondeParser;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Field helpers for the MySondyGO receiver's text frames.
 */
public final class SondeMessageParser {
    /**
     * The receiver's type codes 1 to 5, in the order that applySettings stores them.
     */
    private static final String[] TYPE_NAMES = {"RS41", "M20", "M10", "PIL", "DFM"};

    private SondeMessageParser() {}

    // Drops control characters; the newline stays, since callers strip it themselves.
    public static String sanitize(String text) {
        if (text == null) return "";
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n' || !Character.isISOControl(c)) out.append(c);
        }
        return out.toString();
    }

    public static String textOrNull(String field) {
        if (field == null || field.trim().isEmpty()) return null;
        return field.trim();
    }

    public static Double doubleOrNull(String field) {
        return SondeParser.toFiniteDouble(field);
    }

    // JSONObject.NULL keeps the key in the JSON when the field is missing.
    public static Object numberOrNull(String field) {
        Double value = doubleOrNull(field);
        return value != null ? value : JSONObject.NULL;
    }

    public static String normalizeType(String text) {
        String type = textOrNull(text);
        if (type == null) return null;
        if (type.length() == 1 && type.charAt(0) >= '1' && type.charAt(0) <= '5') {
            return TYPE_NAMES[type.charAt(0) - '1'];
        }
        return type.toUpperCase(Locale.ROOT);
    }

    // The receiver sends 0/0 while it has no fix.
    public static boolean hasValidPosition(Double latitude, Double longitude) {
        return latitude != null && longitude != null
                && latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180
                && !(latitude == 0 && longitude == 0);
    }

    public static boolean isValidCommand(String command) {
        return command != null && command.length() > 4 && command.startsWith("o{") && command.endsWith("}o");
    }
}
