package unnamed;

/**
 * Its key must be the same decoded id the config archive uses, or the array lookup misses.
 */
public class DefaultConfig {
    /** The bundled config: no servers until one is stored. */
    public static final String CONFIG_JSON = "{\"" + StringDecoder.decode(3293519752337803551L) + "\": []}";
}
