/*
 * Holds one immutable decoded sonde reading and converts it to JSON. Measurements are boxed
 * Doubles, so a missing value stays null rather than zero. toJson writes each null as
 * JSONObject.NULL, keeping the key present. hasValidPosition needs both coordinates present and in
 * range, and toJson embeds that result so consumers need not recheck it.
 */
package eu.cyvano.app;

import org.json.JSONObject;

public final class SondeReading {
	public final String sondeId;
	public final String serial;
	public final String type;
	public final Double frequency;
	public final Double latitude;
	public final Double longitude;
	public final Double altitude;
	public final Double speed;
	public final Double heading;
	public final Double climbRate;
	public final Double rssi;
	public final Double snr;
	public final String rawJson;
	public final long receivedAt;

	public SondeReading(
		String sondeId,
		String serial,
		String type,
		Double frequency,
		Double latitude,
		Double longitude,
		Double altitude,
		Double speed,
		Double heading,
		Double climbRate,
		Double rssi,
		Double snr,
		String rawJson,
		long receivedAt
	) {
		this.sondeId = sondeId;
		this.serial = serial;
		this.type = type;
		this.frequency = frequency;
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.speed = speed;
		this.heading = heading;
		this.climbRate = climbRate;
		this.rssi = rssi;
		this.snr = snr;
		this.rawJson = rawJson;
		this.receivedAt = receivedAt;
	}

	/**
	 * The bounds are inclusive: latitude 90 with longitude -180 passes, while latitude 90.5 fails.
	 * NaN fails every comparison, so it yields false.
	 */
	public boolean hasValidPosition() {
		return latitude != null
			&& longitude != null
			&& latitude >= -90
			&& latitude <= 90
			&& longitude >= -180
			&& longitude <= 180;
	}

	public JSONObject toJson() {
		JSONObject object = new JSONObject();
		try {
			// id and rawJson go in without a NULL substitute; org.json's put removes the key when
			// the value is null, so these two keys can be absent.
			object.put("id", sondeId);
			object.put("serial", serial == null ? JSONObject.NULL : serial);
			object.put("type", type == null ? JSONObject.NULL : type);
			// A NaN or infinite Double makes put throw. The catch below then returns only the keys
			// added before that field.
			object.put("frequency", frequency == null ? JSONObject.NULL : frequency);
			object.put("latitude", latitude == null ? JSONObject.NULL : latitude);
			object.put("longitude", longitude == null ? JSONObject.NULL : longitude);
			object.put("altitude", altitude == null ? JSONObject.NULL : altitude);
			object.put("speed", speed == null ? JSONObject.NULL : speed);
			object.put("heading", heading == null ? JSONObject.NULL : heading);
			object.put("climbRate", climbRate == null ? JSONObject.NULL : climbRate);
			object.put("rssi", rssi == null ? JSONObject.NULL : rssi);
			object.put("snr", snr == null ? JSONObject.NULL : snr);
			object.put("rawJson", rawJson);
			object.put("receivedAt", receivedAt);
			object.put("source", "rdz_ttgo_sonde");
			object.put("hasValidPosition", hasValidPosition());
		} catch (Exception ignored) {}
		return object;
	}
}
