/*
 * Wraps one MainActivity reference in an immutable field.
 */
package eu.cyvano.app;

public final class MainActivityHolder {
    public final MainActivity activity;

    public MainActivityHolder(MainActivity activity) {
        this.activity = activity;
    }
}
