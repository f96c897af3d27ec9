/*
 * Mutable holder pairing an int status code with a message, raw JSON text and an optional reading.
 */
package eu.cyvano.app;

public final class StatusMessage {
	public int code;
	public String message;
	public String rawJson;
	public SondeReading data;

	public StatusMessage(int code, String message, String rawJson, SondeReading data) {
		this.code = code;
		this.message = message;
		this.rawJson = rawJson;
		this.data = data;
	}

	public StatusMessage() {}
}
