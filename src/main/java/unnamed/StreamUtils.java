package unnamed;

public class StreamUtils {
    /** Drops a leading byte-order mark and trims, so config text parses. */
    public static String normalize(String text) {
        return (text.startsWith("\uFEFF") ? text.substring(1) : text).trim();
    }
}
