/*
 * Runs deferred work whose target and extra types depend on kind. Kind 0 applies MySondyGO
 * settings JSON with a unit from JavaScript, and any other kind fetches TTGO status for a host on
 * a one-shot executor and publishes it. The casts rely on each caller pairing kind with matching
 * objects.
 */
package eu.cyvano.app;

import java.util.concurrent.ScheduledExecutorService;

public final class DeferredActionTask implements Runnable {

    public final Object target;
    public final String text;
    public final Object extra;
    public final int kind;

    public DeferredActionTask(Object target, String text, Object extra, int kind) {
        this.target = target;
        this.text = text;
        this.extra = extra;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                JsBridge owner = (JsBridge) target;
                String unit = (String) extra;
                MainActivity activity = owner.activity;
                if (activity.ensureBluetoothPermissions() && activity.mySondyGoProvider != null) {
                    activity.mySondyGoProvider.applySettings(text, unit, true, true);
                }
                return;
            default:
                SondeStatePublisher provider = (SondeStatePublisher) target;
                ScheduledExecutorService scheduler = (ScheduledExecutorService) extra;
                // fetchStatus runs on the executor thread, off the UI thread; the executor is shut
                // down after publishing, so it serves this single probe.
                StatusMessage result = provider.connection.fetchStatus(text);
                provider.publish(result.code, result.message, result.rawJson, result.data);
                scheduler.shutdownNow();
        }
    }
}
