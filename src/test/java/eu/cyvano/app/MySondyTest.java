/*
 * Plays the Bluetooth LE receiver against the activity's provider, then reads back the state
 * objects the page receives through onMySondyState. Before each test, scan and connect permissions
 * are granted and the adapter shadow is switched on. connect() must run before receive() or
 * written(), because those call the provider's GATT callback with the characteristics it stored
 * during connection. Notifications arrive as text chunks that may split a frame. Commands are read
 * back from the bytes last written to the GATT shadow.
 */
package eu.cyvano.app;

import static eu.cyvano.app.TestSupport.bridge;
import static eu.cyvano.app.TestSupport.lastJs;
import static eu.cyvano.app.TestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The receiver's part is played here: scan results, GATT answers and frames as byte chunks. */
@RunWith(RobolectricTestRunner.class)
public class MySondyTest {
    /**
     * One address serves as the scanned device and as the GATT peer that connect() announces.
     */
    private static final String ADDRESS = "24:0A:C4:00:11:22";

    private MainActivity activity;
    private BluetoothAdapter adapter;

    @Before
    public void bluetoothOnWithPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        activity = start();
        // The adapter is taken from the provider, so the shadow state set below is exactly what
        // the provider sees.
        adapter = activity.mySondyGoProvider.bluetoothAdapter;
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setEnabled(true);
    }

    /**
     * lastJs drains the main looper first. Parsing fails if the last call to the page was not
     * onMySondyState.
     */
    private JSONObject state() throws Exception {
        return TestSupport.pageArgument(lastJs(activity), "onMySondyState");
    }

    private BluetoothGatt connect() throws Exception {
        bridge(activity).connectMySondy(ADDRESS);
        // connectMySondy sets up the gatt synchronously, so the service can be added to its shadow
        // before the connection is announced.
        BluetoothGatt gatt = activity.mySondyGoProvider.gatt;
        BluetoothGattService service = new BluetoothGattService(MySondyBleClient.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The characteristic both notifies and accepts writes, and it carries the client-config
        // descriptor, so the provider can subscribe and send commands through it.
        BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(MySondyBleClient.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        serial.addDescriptor(new BluetoothGattDescriptor(MySondyBleClient.CLIENT_CONFIG_DESCRIPTOR_UUID, 0));
        service.addCharacteristic(serial);
        shadowOf(gatt).addDiscoverableService(service);
        // Without this the shadow would refuse setCharacteristicNotification and
        // notificationsEnabled would stay false.
        shadowOf(gatt).allowCharacteristicNotification(serial);
        // Announcing the connection sets off discovery and subscription, after which the state
        // reads READY.
        shadowOf(gatt).notifyConnection(ADDRESS);
        return gatt;
    }

    private void receive(BluetoothGatt gatt, String... chunks) {
        for (String chunk : chunks) {
            // Chunks go straight to the provider's callback, using the characteristic it kept for
            // notifications, in the form that passes the value as bytes.
            activity.mySondyGoProvider.gattCallback.onCharacteristicChanged(gatt,
                    activity.mySondyGoProvider.notifyCharacteristic, chunk.getBytes(StandardCharsets.UTF_8));
        }
    }

    // The receiver acknowledges the write, as a device does once writeCharacteristic has returned
    // (Robolectric's gatt calls back inside it, before the client stores what it waits for).
    private String written(BluetoothGatt gatt) {
        activity.mySondyGoProvider.gattCallback.onCharacteristicWrite(gatt,
                activity.mySondyGoProvider.commandCharacteristic, BluetoothGatt.GATT_SUCCESS);
        // This returns the last bytes written, whether or not the latest command reached the gatt.
        return new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void scanListsReceiversAndDropsWeakUnnamedDevices() throws Exception {
        BluetoothDevice receiver = adapter.getRemoteDevice(ADDRESS);
        shadowOf(receiver).setName("MySondyGO-A1");
        // Both results have RSSI -95. The named one is kept, so a weak signal alone does not drop
        // a device; the unnamed one is dropped.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(receiver, null, -95, 0L));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice("11:22:33:44:55:66"), null, -95, 0L));
        bridge(activity).scanMySondy();
        JSONObject state = state();
        assertEquals("SCANNING", state.getString("state"));
        assertEquals(1, state.getJSONArray("devices").length());
        assertEquals("MySondyGO-A1", state.getJSONArray("devices").getJSONObject(0).getString("name"));
        assertEquals(ADDRESS, state.getJSONArray("devices").getJSONObject(0).getString("address"));

        // Nine seconds of looper time pass the scan's end, which reports SCAN_DONE and clears the
        // scanning flag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals("SCAN_DONE", state().getString("state"));
        assertFalse(activity.mySondyGoProvider.scanning);
    }

    @Test
    public void connectSetsUpNotificationsAndFramesBecomeData() throws Exception {
        BluetoothGatt gatt = connect();
        assertEquals("READY", state().getString("state"));
        assertTrue(activity.mySondyGoProvider.notificationsEnabled);

        // The frame is split mid-number: "9.5" plus "4321" gives longitude 9.54321, so chunks are
        // joined before fields are split on '/'. The leading "xx" does not stop it being read as a
        // type 1 data frame.
        receive(gatt, "xx1/RS41/403.500/S1234567/45.12345/9.5", "4321/1500/12.5/5.2/-80/90/0/0/0/3700/0/180/a/b/2.1/o");
        JSONObject state = state();
        assertEquals("DATA", state.getString("state"));
        assertEquals("S1234567", state.getJSONObject("data").getString("serial"));
        assertEquals(45.12345, state.getJSONObject("data").getDouble("latitude"), 0);
        assertEquals(9.54321, state.getJSONObject("data").getDouble("longitude"), 0);

        // A type 0 frame carries no sonde and becomes a MESSAGE with the no-sonde text.
        receive(gatt, "0/RS41/403.500/-90/80/3700/0/2.1/o");
        assertEquals("MESSAGE", state().getString("state"));
        assertEquals("Nessuna sonda ricevuta", state().getString("message"));
        // Type field 3 maps to M10. The all-zero coordinates leave hasValidPosition false, so the
        // state is MESSAGE rather than DATA.
        receive(gatt, "1/3/403.500/S1/0/0/0/0/0/-80/90/0/0/0/3700/0/0/a/b/2.1/o");
        assertEquals("MESSAGE", state().getString("state"));
        assertEquals("M10", state().getJSONObject("data").getString("type"));
        assertFalse(state().getJSONObject("data").getBoolean("hasValidPosition"));
    }

    @Test
    public void commandsAreWrittenToTheReceiver() throws Exception {
        BluetoothGatt gatt = connect();
        JsBridge bridge = bridge(activity);
        // A comma decimal is accepted and the value is sent with three decimals: "403,5" becomes
        // o{f=403.500}o.
        bridge.sendMySondyFrequency("403,5");
        assertEquals("o{f=403.500}o", written(gatt));
        assertEquals("COMMAND", state().getString("state"));
        assertEquals("Frequenza inviata al TTGO", state().getString("message"));

        // 600 is refused before any write, so written() still returns the previous 403.500
        // command.
        bridge.sendMySondyFrequency("600");
        assertEquals("Frequenza non valida", state().getString("message"));
        assertEquals("o{f=403.500}o", written(gatt));

        // Type 2 maps to M20 and is remembered as the selected type; both settings go in one frame
        // separated by '/'.
        bridge.sendMySondySettings("404.1", "2");
        assertEquals("o{f=404.100/tipo=2}o", written(gatt));
        assertEquals("M20", activity.mySondyGoProvider.selectedType);
        assertEquals("Comando inviato al TTGO", state().getString("message"));

        bridge.requestMySondySettings();
        assertEquals("o{?}o", written(gatt));

        // A command already wrapped as o{…}o is written unchanged. The bare "mute" below is
        // rejected with the send-error message.
        bridge.sendMySondyControl("o{mute=1}o", "Buzzer muto", false, true);
        assertEquals("o{mute=1}o", written(gatt));
        assertEquals("Buzzer muto", state().getString("message"));
        bridge.sendMySondyControl("mute", "Buzzer muto", false, true);
        assertEquals("Errore invio comando", state().getString("message"));
        // With writes failing and an empty label, this call shows the waiting-for-data message
        // instead of an error.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        bridge.sendMySondyControl("o{?}o", "", true, true);
        assertEquals("In attesa dati dalla sonda", state().getString("message"));

        // Disconnecting clears the gatt, so later commands only report DISCONNECTED.
        bridge.disconnectMySondy();
        assertNull(activity.mySondyGoProvider.gatt);
        bridge.sendMySondyFrequency("403");
        assertEquals("DISCONNECTED", state().getString("state"));
    }

    @Test
    public void bluetoothOffOrNotPermittedStopsTheScan() throws Exception {
        // Without the scan permission, scanMySondy asks for it and does not start scanning.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        bridge(activity).scanMySondy();
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(activity.mySondyGoProvider.scanning);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // The permission is held but the adapter is off, so the scan ends in ERROR with the
        // Bluetooth-off message.
        shadowOf(adapter).setEnabled(false);
        bridge(activity).scanMySondy();
        assertEquals("ERROR", state().getString("state"));
        assertEquals("Bluetooth non attivo", state().getString("message"));
    }
}
