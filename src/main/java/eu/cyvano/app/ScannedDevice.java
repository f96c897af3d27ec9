package eu.cyvano.app;

/**
 * One Bluetooth LE device seen by a scan, as listed to the page.
 */
public final class ScannedDevice {
    public final String name;
    public final String address;
    public final int rssi;

    public ScannedDevice(String name, String address, int rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
    }
}
