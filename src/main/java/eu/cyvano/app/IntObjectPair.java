package eu.cyvano.app;

/**
 * Both fields are final. Value may be null; index is unchecked.
 */
public final class IntObjectPair {
	public final int index;
	public final Object value;

	public IntObjectPair(int index, Object value) {
		this.value = value;
		this.index = index;
	}
}
