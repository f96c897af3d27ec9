/*
 * Runs one of three actions on target, chosen by kind: 0 hides a MainActivity splash, 1 stops a
 * BLE client's scan, and any other kind fetches and publishes a sonde status. target must match
 * the cast for its kind.
 */
package eu.cyvano.app;

public final class ActionTask implements Runnable {
    public final int kind;
    public final Object target;

    public ActionTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                MainActivity.runHideSplash((MainActivity) target);
                return;
            case 1:
                ((MySondyBleClient) target).stopScan();
                return;
            default:
                // Calls fetchStatus on whatever thread runs this task, then publishes the result.
                SondeStatePublisher publisher = (SondeStatePublisher) target;
                StatusMessage result = publisher.connection.fetchStatus(publisher.host);
                publisher.publish(result.code, result.message, result.rawJson, result.data);
        }
    }
}
