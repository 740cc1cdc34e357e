package unnamed;

/** Stand-in for the build's hidden string table: it decodes nothing and gives the id written out. */
public class StringDecoder {
    /**
     * Gives the id in decimal, so 42 gives "42" and equal ids give equal strings.
     */
    public static String decode(long id) {
        return Long.toString(id);
    }
}
