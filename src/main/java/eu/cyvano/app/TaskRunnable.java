/*
 * Runs one of five static calls chosen by kind and casts target and argument to the types that
 * kind expects. Kinds 2 and 3 reach MainActivity through the listener of a BLE client or a status
 * publisher; TrackingService posts its sends with kind 4.
 */
package eu.cyvano.app;

import java.io.File;

import org.json.JSONObject;

public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    /**
     * The parameters come in the order target, argument, kind, which differs from the field order.
     */
    public TaskRunnable(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                MainActivity.runRecoveryResultCallback((MainActivity) target, (JSONObject) argument);
                return;
            case 1:
                MainActivity.forwardInstallUpgradeApk((MainActivity) target, (File) argument);
                return;
            case 2:
                MainActivity.forwardMySondyState(((MySondyBleClient) target).listener.activity, (JSONObject) argument);
                return;
            case 3:
                MainActivity.forwardTtgoState(((SondeStatePublisher) target).listener.activity, (JSONObject) argument);
                return;
            default:
                TrackingService.deliverPosition((TrackingService) target, (String) argument);
        }
    }
}
