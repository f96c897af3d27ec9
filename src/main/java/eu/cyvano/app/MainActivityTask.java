/*
 * Forwards a string argument to one of six static MainActivity handlers, chosen by kind. Kinds 0
 * to 4 select location, location unavailable, compass, upgrade error and recovery; any other kind
 * downloads the upgrade APK.
 */
package eu.cyvano.app;

public final class MainActivityTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String argument;

    public MainActivityTask(int kind, MainActivity activity, String argument) {
        this.kind = kind;
        this.activity = activity;
        this.argument = argument;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                MainActivity.forwardMySondyLocation(activity, argument);
                return;
            case 1:
                MainActivity.forwardMySondyLocationUnavailable(activity, argument);
                return;
            case 2:
                MainActivity.forwardMySondyCompass(activity, argument);
                return;
            case 3:
                MainActivity.forwardUpgradeError(activity, argument);
                return;
            case 4:
                MainActivity.forwardSondeHubRecovery(activity, argument);
                return;
            // Any kind outside 0 to 4, negatives included, ends here.
            default:
                MainActivity.forwardDownloadUpgradeApk(activity, argument);
        }
    }
}
