/*
 * Fetches /live.json from a TTGO receiver and turns every outcome, success or failure, into a
 * StatusMessage instead of throwing. fetchStatus checks the host, opens the connection, rejects
 * non-2xx answers, reads the body through readText, checks that it is a JSON object or array, and
 * hands it to SondeParser. The catch blocks then sort failures by exception type. readText is also
 * used elsewhere to read assets and HTTP bodies.
 */
package api;

import app.sonde.SondeParser;

import eu.cyvano.app.SondeReading;
import eu.cyvano.app.StatusMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads a TTGO receiver's live JSON over HTTP and maps the outcome to SondeStatePublisher's codes:
 * 3 CONNECTED, 4 NO_SONDE, 5 INVALID_RESPONSE, 6 UNREACHABLE, 7 TIMEOUT, 8 ERROR.
 */
public final class ApiParser {
    public static final String LIVE_PATH = "/live.json";
    /**
     * Applied to connect and to read separately, so one slow answer can take longer than 2500 ms
     * in total.
     */
    private static final int TIMEOUT_MS = 2500;

    // host is a name or an address, with an optional port.
    public StatusMessage fetchStatus(String host) {
        // A null or blank host returns 6 without touching the network.
        String target = host == null ? "" : host.trim();
        if (target.isEmpty()) return new StatusMessage(6, "Indirizzo TTGO mancante", null, null);
        HttpURLConnection connection = null;
        String body = null;
        try {
            connection = (HttpURLConnection) new URL("http://" + target + LIVE_PATH).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) return new StatusMessage(8, "Errore TTGO: HTTP " + status, null, null);
            body = readText(connection.getInputStream());
            Object root = new JSONTokener(body).nextValue();
            // A bare string or number is valid JSON but not a receiver document, so it goes to the
            // invalid-response branch with the body attached.
            if (!(root instanceof JSONObject) && !(root instanceof JSONArray)) throw new JSONException("Not a JSON document");
            SondeReading reading = SondeParser.parseSonde(body);
            // parseSonde only picks a sonde with a valid position; anything else is its no-sonde reading.
            return reading.hasValidPosition()
                    ? new StatusMessage(3, "Sonda ricevuta", body, reading)
                    : new StatusMessage(4, "Nessuna sonda ricevuta", body, null);
        } catch (JSONException e) {
            return new StatusMessage(5, "Risposta TTGO non valida", body, null);
        } catch (SocketTimeoutException e) {
            return new StatusMessage(7, "Timeout TTGO", null, null);
        } catch (UnknownHostException | ConnectException | NoRouteToHostException e) {
            return new StatusMessage(6, "TTGO non raggiungibile", null, null);
        } catch (Exception e) {
            return new StatusMessage(8, "Errore TTGO: " + e.getMessage(), body, null);
        } finally {
            // Runs on every path, including the early returns inside the try.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Closes the given stream, even on failure, and decodes the collected bytes as UTF-8.
     */
    public static String readText(InputStream input) throws IOException {
        try (InputStream in = input) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
