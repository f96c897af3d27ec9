/*
 * Runs a bridge command that carries a string argument on the UI thread, chosen by the kind code
 * from JsBridge. Kind 0 probes a TTGO host once, kind 1 connects to it, kind 2 connects MySondyGO
 * to a device address, and kind 3 starts native tracking with a token. Any other kind, which
 * JsBridge sends as 4 for a frequency, is forwarded to applySettings. The TTGO connect keeps its
 * executor and periodic task on the SondeStatePublisher.
 */
package eu.cyvano.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class BridgeCommandTask implements Runnable {

    public final JsBridge owner;
    public final String argument;
    public final int kind;

    public BridgeCommandTask(JsBridge owner, String argument, int kind) {
        this.owner = owner;
        this.argument = argument;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                MainActivity activity = owner.activity;
                if (activity.rdzTtgoProvider != null) {
                    SondeStatePublisher provider = activity.rdzTtgoProvider;
                    // One-shot probe on its own executor, shut down by the task itself
                    Executor executor = Executors.newSingleThreadScheduledExecutor();
                    // Publishes state 2 before the probe starts, so the search message is shown
                    // while fetchStatus runs off the UI thread.
                    provider.publish(2, "Ricerca sonda attiva", null, null);
                    executor.execute(new DeferredActionTask(provider, argument, executor, 1));
                }
                return;
            }
            case 1: {
                if (owner.activity.rdzTtgoProvider != null) {
                    SondeStatePublisher provider = owner.activity.rdzTtgoProvider;
                    // Locks the publisher so that host, executor and pendingTask change together.
                    synchronized (provider) {
                        // A null host becomes an empty string and whitespace is trimmed; the
                        // result is stored and saved as last_host, which getLastTtgoHost reads
                        // back.
                        provider.host = argument == null ? "" : argument.trim();
                        owner.activity.getSharedPreferences("hunter_rdz_ttgo", Context.MODE_PRIVATE)
                                .edit().putString("last_host", provider.host).apply();
                        // Disconnect is called before the executor field is replaced with a fresh
                        // one.
                        provider.disconnect();
                        provider.executor = Executors.newSingleThreadScheduledExecutor();
                        provider.publish(2, "Connessione TTGO...", null, null);
                        // ActionTask code 2 runs at once and then every second on that executor;
                        // its ScheduledFuture is kept in pendingTask.
                        provider.pendingTask = provider.executor.scheduleAtFixedRate(new ActionTask(2, provider), 0L, 1L, TimeUnit.SECONDS);
                    }
                }
                return;
            }
            case 2: {
                MainActivity activity = owner.activity;
                if (activity.ensureBluetoothPermissions() && activity.mySondyGoProvider != null) {
                    MySondyBleClient client = activity.mySondyGoProvider;
                    // Any running scan is stopped before connecting.
                    client.stopScan();
                    BluetoothAdapter adapter = client.bluetoothAdapter;
                    if (adapter != null && argument != null && !argument.trim().isEmpty()) {
                        try {
                            // getRemoteDevice throws IllegalArgumentException for a malformed
                            // address such as AB:CD, which the catch turns into an ERROR state.
                            BluetoothDevice device = adapter.getRemoteDevice(argument.trim());
                            // The previous connection is reset before the new GATT is opened. The
                            // new one is stored in client.gatt, which BleRetryTask compares
                            // against, and autoConnect is false, so a direct connection is
                            // attempted.
                            client.resetConnection();
                            client.log("BLE device connect requested address=" + argument + " label=" + MySondyBleClient.deviceDisplayName(device));
                            client.emitState("CONNECTING", "Connessione in corso...", null);
                            client.gatt = device.connectGatt(client.context, false, client.gattCallback);
                        } catch (Exception e) {
                            client.emitState("ERROR", "Connessione BLE non riuscita", null);
                        }
                    } else {
                        client.emitState("ERROR", "Dispositivo MySondyGO non valido", null);
                    }
                }
                return;
            }
            case 3:
                owner.activity.startNativeTracking(argument);
                return;
            default: {
                MainActivity activity = owner.activity;
                if (activity.ensureBluetoothPermissions() && activity.mySondyGoProvider != null) {
                    // An empty unit and false as the last flag set this call apart from the
                    // settings path in DeferredActionTask, which passes the unit from JavaScript
                    // and true.
                    activity.mySondyGoProvider.applySettings(argument, "", true, false);
                }
            }
        }
    }
}
