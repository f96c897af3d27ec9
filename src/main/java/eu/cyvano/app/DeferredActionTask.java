package eu.cyvano.app;

import java.util.concurrent.ScheduledExecutorService;

import protocol.SondeProtocol;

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
                    activity.mySondyGoProvider.sendCommand(text, unit, true, true);
                }
                return;
            default:
                SondeStatePublisher provider = (SondeStatePublisher) target;
                ScheduledExecutorService scheduler = (ScheduledExecutorService) extra;
                ParseResult result = SondeProtocol.fallbackResult(text);
                provider.publish(result.code, (String) result.message, (String) result.rawJson, (SondeData) result.data);
                scheduler.shutdownNow();
        }
    }
}
