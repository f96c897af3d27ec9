package cache;

/**
 * A cache that a record index and its slices share; it holds nothing yet.
 */
public final class ReadCache {}
