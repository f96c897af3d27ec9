/*
 * Delayed BLE step for a MySondyBleClient: mode 0 retries service discovery, and any other mode
 * falls back to discovery when the MTU callback times out.
 */
package eu.cyvano.app;

import android.bluetooth.BluetoothGatt;

public final class BleRetryTask implements Runnable {

    public final MySondyBleClient provider;
    public final BluetoothGatt gatt;
    public final int mode;

    public BleRetryTask(MySondyBleClient provider, BluetoothGatt gatt, int mode) {
        this.provider = provider;
        this.gatt = gatt;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == 0) {
            // Identity check on the GATT: a task queued before a reset or reconnect finds a
            // different instance and does nothing.
            if (provider.gatt == gatt) {
                provider.log("BLE retrying discoverServices attempt=" + provider.retryCount);
                provider.startServiceDiscovery(gatt);
            }
            return;
        }
        // Also skipped once discoveryRequested is set, so discovery is not started twice.
        if (!provider.discoveryRequested && provider.gatt == gatt) {
            provider.log("BLE MTU callback timeout, discovering services fallback");
            provider.startServiceDiscovery(gatt);
        }
    }
}
