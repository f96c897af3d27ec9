package eu.cyvano.app;

/**
 * Fields are typed Object, but the constructor stores a String, a String and a SondeReading.
 */
public final class StatusMessage {
	public int code;
	public Object message;
	public Object rawJson;
	public Object data;

	public StatusMessage(int code, String message, String rawJson, SondeReading data) {
		this.code = code;
		this.message = message;
		this.rawJson = rawJson;
		this.data = data;
	}

	public StatusMessage() {}
}
