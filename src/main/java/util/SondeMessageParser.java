package util;

/**
 * Message formatting for SondeParser's index checks.
 */
public final class SondeMessageParser {
    private SondeMessageParser() {}

    /**
     * Replaces each %s with the next argument in turn. Arguments left over are appended as
     * " [a, b]"; placeholders left over stay as they are.
     */
    public static String format(String template, Object... args) {
        Object[] values = args == null ? new Object[0] : args;
        StringBuilder out = new StringBuilder(template.length() + 16 * values.length);
        int start = 0;
        int used = 0;
        while (used < values.length) {
            int placeholder = template.indexOf("%s", start);
            if (placeholder < 0) break;
            out.append(template, start, placeholder).append(values[used++]);
            start = placeholder + 2;
        }
        out.append(template, start, template.length());
        if (used < values.length) {
            out.append(" [").append(values[used++]);
            while (used < values.length) out.append(", ").append(values[used++]);
            out.append(']');
        }
        return out.toString();
    }
}
