package eu.cyvano.app;

/**
 * Writes a raw o{...}o command to the receiver. With storeLastStatus the outcome is reported from
 * the write callback; waitingForData picks the text shown when the write fails.
 */
public final class MySondyControlTask implements Runnable {

    public final JsBridge bridge;
    public final String command;
    public final String message;
    public final boolean waitingForData;
    public final boolean storeLastStatus;

    public MySondyControlTask(JsBridge bridge, String command, String message, boolean waitingForData, boolean storeLastStatus) {
        this.bridge = bridge;
        this.command = command;
        this.message = message;
        this.waitingForData = waitingForData;
        this.storeLastStatus = storeLastStatus;
    }

    @Override
    public void run() {
        MainActivity activity = bridge.activity;
        if (activity.ensureBluetoothPermissions() && activity.mySondyGoProvider != null) {
            String errorMessage = waitingForData ? "In attesa dati dalla sonda" : "Errore invio comando";
            activity.mySondyGoProvider.sendCommand(command, message, errorMessage, errorMessage, storeLastStatus);
        }
    }
}
