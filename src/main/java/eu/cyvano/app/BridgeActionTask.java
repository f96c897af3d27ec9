/*
 * Runs a bridge action on the UI thread, chosen by the integer code that JsBridge passes in. Each
 * code maps to one activity or provider call: TTGO disconnect, MySondy location or compass start
 * and stop, tracking service stop, battery optimisation settings, the MySondyGO status request,
 * connection reset, or a BLE scan. Several codes share a target: 1 and 11 both start location, and
 * 6 and every unmatched code, such as 13, stop the compass. A new code therefore lands in the
 * default branch unless a case is added for it.
 */
package eu.cyvano.app;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public final class BridgeActionTask implements Runnable {

    public final JsBridge owner;
    public final int action;

    public BridgeActionTask(JsBridge owner, int action) {
        this.owner = owner;
        this.action = action;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                // The TTGO provider may be absent, so a stop request without one does nothing.
                if (owner.activity.rdzTtgoProvider != null) {
                    owner.activity.rdzTtgoProvider.disconnect();
                }
                return;
            case 1:
                owner.activity.startMySondyLocation();
                return;
            case 2: {
                Context context = owner.activity;
                // Stopping goes through an ACTION_STOP intent delivered to TrackingService via
                // startService.
                context.startService(new Intent(context, TrackingService.class).setAction(TrackingService.ACTION_STOP));
                return;
            }
            case 3: {
                Context context = owner.activity;
                try {
                    // Asks the system to exempt this package from battery optimisation; this
                    // settings action needs the data URI in the form package:<name>.
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + context.getPackageName()));
                    context.startActivity(intent);
                } catch (Exception e) {
                    // Fall back to the app details screen
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + context.getPackageName()));
                    context.startActivity(intent);
                }
                return;
            }
            case 4:
                owner.activity.startMySondyCompass();
                return;
            case 5:
                owner.activity.stopMySondyLocation();
                return;
            case 6:
                owner.activity.stopMySondyCompass();
                return;
            case 7: {
                MainActivity activity = owner.activity;
                // Nothing is sent without Bluetooth permission or a MySondyGO client;
                // ensureBluetoothPermissions is evaluated first.
                if (activity.ensureBluetoothPermissions() && activity.mySondyGoProvider != null) {
                    activity.mySondyGoProvider.sendCommand("o{?}o", "Ricerca sonda attiva", "In attesa dati dalla sonda",
                            "In attesa dati dalla sonda", false);
                }
                return;
            }
            case 8: {
                MainActivity activity = owner.activity;
                if (activity.mySondyGoProvider != null) {
                    activity.mySondyGoProvider.resetConnection();
                }
                return;
            }
            case 9:
                owner.activity.startMySondyCompass();
                return;
            case 10: {
                MainActivity activity = owner.activity;
                if (activity.ensureBluetoothPermissions() && activity.mySondyGoProvider != null) {
                    MySondyBleClient client = activity.mySondyGoProvider;
                    BluetoothAdapter adapter = client.bluetoothAdapter;
                    if (adapter != null && adapter.isEnabled()) {
                        // The scanner is fetched anew on each scan and stored on the client; if
                        // the adapter returns none, the scan ends in an ERROR state.
                        if ((client.scanner = adapter.getBluetoothLeScanner()) == null) {
                            client.emitState("ERROR", "Scanner BLE non disponibile", null);
                        } else {
                            // Old results are cleared and scanning is set before startScan, so the
                            // devices from this scan start from an empty list.
                            client.discoveredDevices.clear();
                            client.scanning = true;
                            client.emitState("SCANNING", "Ricerca sonda attiva", null);
                            try {
                                client.scanner.startScan(client.scanCallback);
                                // Posts ActionTask code 1 for this client on its main handler, to
                                // run 9000 ms after the scan starts.
                                client.mainHandler.postDelayed(new ActionTask(1, client), 9000L);
                            } catch (SecurityException e) {
                                // A missing runtime permission surfaces as a SecurityException
                                // from startScan and becomes a PERMISSION state; the delayed task
                                // is then never posted, and the scanning flag set above is left as
                                // it is.
                                client.emitState("PERMISSION", "Permessi Bluetooth necessari", null);
                            }
                        }
                    } else {
                        // Reached both when there is no adapter and when Bluetooth is switched
                        // off.
                        client.emitState("ERROR", "Bluetooth non attivo", null);
                    }
                }
                return;
            }
            case 11:
                owner.activity.startMySondyLocation();
                return;
            case 12:
                owner.activity.stopMySondyLocation();
                return;
            default:
                owner.activity.stopMySondyCompass();
        }
    }
}
