/*
 * Forwards BLE scan results to MySondyBleClient.handleScanResult and reports a scanner failure as
 * an ERROR state.
 */
package eu.cyvano.app;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.List;

public final class BleScanCallback extends ScanCallback {

    public final MySondyBleClient provider;

    public BleScanCallback(MySondyBleClient provider) {
        this.provider = provider;
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        // Batched results are fed one by one through the same handler as single results, so both
        // delivery modes behave alike.
        for (ScanResult result : results) MySondyBleClient.handleScanResult(provider, result);
    }

    @Override
    public void onScanFailed(int errorCode) {
        // Clears the scanning flag first, so the client no longer treats a scan as running after
        // the failure.
        provider.scanning = false;
        provider.log("BLE scan failed errorCode=" + errorCode);
        provider.emitState("ERROR", "Scanner BLE non disponibile", null);
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        MySondyBleClient.handleScanResult(provider, result);
    }
}
