package eu.cyvano.app;

/**
 * Both fields are final. Value may be null.
 */
public final class IntObjectPair {
	public final int score;
	public final Object value;

	public IntObjectPair(int score, Object value) {
		this.value = value;
		this.score = score;
	}
}
