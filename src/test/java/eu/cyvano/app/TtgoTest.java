/*
 * Checks the TTGO receiver path: the page bridge probes or polls a receiver address, the provider
 * fetches /live.json from a local HTTP server whose answer each step sets, and each outcome
 * reaches the page as an onTtgoState call whose JSON argument the test pulls from the evaluated
 * JavaScript. The last test calls SondeParser.parseSonde directly on receiver payloads.
 */
package eu.cyvano.app;

import static eu.cyvano.app.TestSupport.awaitJs;
import static eu.cyvano.app.TestSupport.bridge;
import static eu.cyvano.app.TestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.sonde.SondeParser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.HttpStandIn;

@RunWith(RobolectricTestRunner.class)
public class TtgoTest {
    /**
     * Sonde coordinates come as strings with a decimal comma and must read as 45.123 and 9.456;
     * the receiver and gps blocks carry their own 45.0/9.0 position, which must not be taken for
     * the sonde.
     */
    private static final String RECEIVER_WITH_SONDE = "{\"receiver\":{\"name\":\"rdz_ttgo\",\"lat\":45.0,\"lon\":9.0},"
            + "\"gps\":{\"lat\":45.0,\"lon\":9.0,\"alt\":120},"
            + "\"sonde\":{\"type\":\"RS41\",\"serial\":\"S1234567\",\"freq\":403.5,\"lat\":\"45,123\",\"lon\":\"9,456\",\"alt\":12000,\"rssi\":-80}}";

    private HttpStandIn receiver;
    private MainActivity activity;

    @Before
    public void startReceiverAndApp() throws Exception {
        receiver = new HttpStandIn(0);
        activity = start();
    }

    @After
    public void stop() {
        // Disconnecting first stops any polling before its server goes away.
        activity.rdzTtgoProvider.disconnect();
        receiver.close();
    }

    /**
     * Pulls the JSON argument of the onTtgoState call out of the evaluated script.
     */
    private static JSONObject state(String js) throws Exception {
        return TestSupport.pageArgument(js, "onTtgoState");
    }

    @Test
    public void probeReportsEachReceiverOutcome() throws Exception {
        receiver.answer("/live.json", 200, RECEIVER_WITH_SONDE);
        bridge(activity).testTtgo(receiver.host());
        JSONObject state = state(awaitJs(activity, "\"state\":\"CONNECTED\""));
        assertEquals("S1234567", state.getJSONObject("data").getString("serial"));
        assertEquals(45.123, state.getJSONObject("data").getDouble("latitude"), 0);
        assertEquals(9.456, state.getJSONObject("data").getDouble("longitude"), 0);

        // A receiver with an empty sonde object counts as reached but with no sonde.
        receiver.answer("/live.json", 200, "{\"receiver\":{\"name\":\"rdz_ttgo\"},\"sonde\":{}}");
        bridge(activity).testTtgo(receiver.host());
        awaitJs(activity, "\"state\":\"NO_SONDE\"");

        // A 200 answer that is not JSON gives INVALID_RESPONSE, while a 500 gives ERROR.
        receiver.answer("/live.json", 200, "<html>no</html>");
        bridge(activity).testTtgo(receiver.host());
        awaitJs(activity, "\"state\":\"INVALID_RESPONSE\"");

        receiver.answer("/live.json", 500, "{}");
        bridge(activity).testTtgo(receiver.host());
        awaitJs(activity, "\"state\":\"ERROR\"");

        // A port with nothing listening gives UNREACHABLE, apart from the cases where the server
        // answers.
        bridge(activity).testTtgo("127.0.0.1:" + TestSupport.deadPort());
        awaitJs(activity, "\"state\":\"UNREACHABLE\"");
    }

    @Test
    public void pollRemembersTheHostAndStopsIdle() throws Exception {
        receiver.answer("/live.json", 200, RECEIVER_WITH_SONDE);
        // Surrounding spaces are trimmed before the host is stored.
        bridge(activity).startTtgo(" " + receiver.host() + " ");
        assertEquals(receiver.host(), bridge(activity).getLastTtgoHost());
        awaitJs(activity, "\"state\":\"CONNECTED\"");
        // The poll goes on each second: a sonde lost at the receiver reaches the page.
        receiver.answer("/live.json", 200, "{\"receiver\":{\"name\":\"rdz_ttgo\"}}");
        awaitJs(activity, "\"state\":\"NO_SONDE\"");

        bridge(activity).stopTtgo();
        JSONObject state = state(awaitJs(activity, "\"state\":\"IDLE\""));
        assertEquals(receiver.host(), state.getString("host"));
        // Stopping clears the scheduled poll as well as reporting IDLE with the host kept.
        assertNull(activity.rdzTtgoProvider.pendingTask);
    }

    @Test
    public void parseSondePicksTheSondeAndDropsReceiverNames() throws Exception {
        SondeReading reading = SondeParser.parseSonde(RECEIVER_WITH_SONDE);
        assertEquals("S1234567", reading.serial);
        assertEquals("RS41", reading.type);
        assertEquals(403.5, reading.frequency, 0);
        assertEquals(12000, reading.altitude, 0);

        // A rich record whose serial names a receiver still wins, without that serial.
        reading = SondeParser.parseSonde("[{\"sonde\":{\"serial\":\"ttgo-local\",\"type\":\"RS41\",\"lat\":46.5,\"lon\":7.25,"
                + "\"freq\":\"404,1\",\"alt\":900,\"vel_v\":5,\"vel_h\":10,\"rssi\":-90,\"frame\":1234}}]");
        assertNull(reading.serial);
        assertTrue(reading.sondeId.startsWith("rdz_ttgo_sonde_"));
        assertEquals(404.1, reading.frequency, 0);
        assertEquals(46.5, reading.latitude, 0);

        // Bare coordinates, as a receiver reports its own position, are no sonde.
        reading = SondeParser.parseSonde("{\"lat\":45.0,\"lon\":9.0}");
        // Without a sonde, the id takes the no-sonde prefix and no coordinates are filled in.
        assertTrue(reading.sondeId.startsWith("rdz_ttgo_no_sonde_"));
        assertNull(reading.latitude);
    }
}
