/*
 * Scans for Bluetooth LE sonde receivers, connects to one over GATT, sends settings commands and
 * turns notification text into parsed sonde frames. Scan results fill discoveredDevices. Incoming
 * bytes build up in rxBuffer until a whole slash-separated frame ending in 'o' is present;
 * parseCompleteMessage then maps it by its kind digit into a JSON object. Every status change goes
 * through emitState, which packs state, message, timestamp and the current device list and posts
 * the payload to the main thread. resetConnection clears the per-connection fields, so a new
 * connection starts with an empty buffer and fresh discovery flags.
 */
package eu.cyvano.app;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import sonde.SondeMessageParser;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All fields are public and mutable, so the callback objects and handleScanResult and
 * processIncomingBytes, which are static, can read and change the same connection state held by
 * one instance.
 */
public final class MySondyBleClient {
    /**
     * Service and characteristic UUIDs for the receiver's serial-style GATT channel; connection
     * code compares discovered services and characteristics against them.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("53797267-614d-6972-6b6f-44616c6d6f8e");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("53797268-614d-6972-6b6f-44616c6d6f7e");
    /**
     * Standard Bluetooth Client Characteristic Configuration descriptor, the descriptor BLE writes
     * to switch notifications on for a characteristic.
     */
    public static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final Context context;
    /**
     * Main-looper handler: emitState posts every status payload through it and
     * retryServiceDiscovery schedules delayed retries on it, so that work runs on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by device address in first-seen order; a repeat sighting replaces the entry with the
     * newer RSSI but keeps its original position in the list.
     */
    public final LinkedHashMap<String, ScannedDevice> discoveredDevices = new LinkedHashMap<>();
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothLeScanner scanner;
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic commandCharacteristic;
    public BluetoothGattCharacteristic notifyCharacteristic;
    public final MainActivityHolder listener;
    public boolean scanning;
    /**
     * Sonde type echoed in RX payloads; applySettings replaces it with the normalized type once a
     * type change is accepted.
     */
    public String selectedType = "RS41";
    /**
     * Guards startServiceDiscovery against a second request for the same attempt;
     * retryServiceDiscovery and resetConnection clear it.
     */
    public boolean discoveryRequested;
    public boolean notificationsEnabled;
    public boolean firstPacketReceived;
    /**
     * Number of discovery retries made on this connection; retryServiceDiscovery stops once it
     * reaches 2.
     */
    public int retryCount;
    /**
     * Set only when sendCommand is told to wait for the write callback; the pending messages are
     * null whenever the write did not start.
     */
    public boolean lastWriteSucceeded;
    /**
     * Set once any parsed frame has a valid position; resetConnection does not clear it.
     */
    public boolean sondeLocked;
    public String pendingSuccessMessage;
    public String pendingErrorMessage;
    /**
     * Holds notification text between chunks, because one frame can span several notifications.
     */
    public final StringBuilder rxBuffer = new StringBuilder();
    public final BleScanCallback scanCallback = new BleScanCallback(this);
    public final BleGattCallback gattCallback = new BleGattCallback(this);

    public MySondyBleClient(MainActivity activity, MainActivityHolder listener) {
        // Keeps the application context, not the activity; bluetoothAdapter stays null when no
        // BluetoothManager is available.
        this.context = activity.getApplicationContext();
        this.listener = listener;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) {
            bluetoothAdapter = manager.getAdapter();
        }
    }

    @SuppressLint("MissingPermission")
    public final void stopScan() {
        // No-op unless a scan is running and a scanner exists, so a repeated stop emits no second
        // SCAN_DONE.
        if (!scanning || scanner == null) return;
        try {
            scanner.stopScan(scanCallback);
        } catch (Exception ignored) {
        }
        // The flag is cleared and SCAN_DONE sent even if stopScan threw; the message depends on
        // whether any device was accepted.
        scanning = false;
        emitState(
                "SCAN_DONE",
                discoveredDevices.isEmpty() ? "Nessun dispositivo trovato" : "Seleziona dispositivo MySondyGO",
                null
        );
    }

    /**
     * Uses the trimmed advertised name, falling back to "BLE " plus the address when the name is
     * null, blank or unreadable for lack of permission.
     */
    public static String deviceDisplayName(BluetoothDevice device) {
        try {
            String name = device.getName();
            if (name != null && !name.trim().isEmpty()) return name.trim();
        } catch (SecurityException ignored) {
        }
        return "BLE " + device.getAddress();
    }

    public final void log(String message) {
        // Logging only happens in debuggable builds.
        if ((context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Log.d("HunterMySondyBLE", message);
        }
    }

    public static void handleScanResult(MySondyBleClient provider, ScanResult result) {
        if (result == null || result.getDevice() == null) return;
        BluetoothDevice device = result.getDevice();
        String address = device.getAddress();
        String name = deviceDisplayName(device);
        String normalized = name.toLowerCase(Locale.US);
        // Devices whose name contains "mysondy", "ttgo" or "sondy" (any case) are kept at any
        // signal strength; others are dropped below -82 dBm, so an unnamed device at -90 is
        // skipped while one at -70 is listed.
        boolean likelyMySondy = normalized.contains("mysondy") || normalized.contains("ttgo") || normalized.contains("sondy");
        if (!likelyMySondy && result.getRssi() < -82) {
            return;
        }
        // Each accepted result emits SCANNING, so the UI gets the refreshed device list after
        // every sighting.
        provider.discoveredDevices.put(address, new ScannedDevice(name, address, result.getRssi()));
        provider.emitState("SCANNING", "Ricerca sonda attiva", null);
    }

    public static void processIncomingBytes(MySondyBleClient provider, byte[] bytes, String uuid) {
        StringBuilder buffer = provider.rxBuffer;
        // Empty reads, and chunks that become empty after sanitizing, change no state and emit
        // nothing.
        if (bytes == null || bytes.length == 0) {
            return;
        }
        String chunk = SondeMessageParser.sanitize(new String(bytes, StandardCharsets.UTF_8));
        if (chunk.isEmpty()) {
            return;
        }
        provider.log("BLE bytes received uuid=" + uuid + " len=" + bytes.length + " text=" + chunk);
        // Any received data counts as proof that notifications are active.
        if (!provider.notificationsEnabled) {
            provider.notificationsEnabled = true;
        }
        if (!provider.firstPacketReceived) {
            provider.firstPacketReceived = true;
            provider.log("BLE first packet received");
        }
        buffer.append(chunk);
        // Caps memory: past 4096 characters only the newest 2048 are kept, e.g. 4100 characters
        // lose the oldest 2052.
        if (buffer.length() > 4096) {
            buffer.delete(0, buffer.length() - 2048);
        }

        JSONObject rxData = new JSONObject();
        try {
            rxData.put("uuid", uuid);
            rxData.put("chunk", chunk);
            rxData.put("selectedType", provider.selectedType);
        } catch (Exception ignored) {
        }
        // RX is emitted for every non-empty chunk before framing, so raw traffic is visible even
        // when no frame completes.
        provider.emitState("RX", "Ricerca sonda attiva", rxData);

        List<String> completedMessages = new ArrayList<>();
        // Each pass either drops leading junk, cuts out one complete frame or stops; an unfinished
        // frame stays in the buffer for the next chunk.
        while (buffer.length() > 0) {
            int potentialStart = -1;
            for (int i = 0; i + 1 < buffer.length(); i++) {
                char kind = buffer.charAt(i);
                // A frame starts at a digit 0 to 4 followed by '/', the kind prefix.
                if (kind >= '0' && kind <= '4' && buffer.charAt(i + 1) == '/') {
                    potentialStart = i;
                    break;
                }
            }
            if (potentialStart < 0) {
                // Without a start marker, a buffer longer than 256 keeps only its last 16
                // characters, so a start marker split across two chunks can still be found.
                if (buffer.length() > 256) {
                    buffer.delete(0, buffer.length() - 16);
                }
                break;
            }
            // Text before the start marker is dropped, then the search repeats on the now-aligned
            // buffer.
            if (potentialStart > 0) {
                buffer.delete(0, potentialStart);
                continue;
            }

            int markerIndex = -1;
            // The frame ends at the first 'o' from index 2 on, past the kind digit and its slash;
            // with no 'o' yet, the frame waits for more data.
            for (int i = 2; i < buffer.length(); i++) {
                if (buffer.charAt(i) == 'o') {
                    markerIndex = i;
                    break;
                }
            }
            if (markerIndex < 0) {
                break;
            }
            // Example: buffer "xx0/RS41/403.000/o1/" first loses "xx", then yields
            // "0/RS41/403.000/o" and keeps "1/" for later.
            String message = SondeMessageParser.sanitize(buffer.substring(0, markerIndex + 1)).replace("\n", "").trim();
            buffer.delete(0, markerIndex + 1);
            if (!message.isEmpty()) {
                completedMessages.add(message);
            }
        }

        for (String message : completedMessages) {
            provider.log("BLE complete string received=" + message);
            JSONObject parsed = parseCompleteMessage(message);
            // Unparseable frames are logged only; no state is emitted for them.
            if (parsed == null) {
                provider.log("BLE parser returned null for message=" + message);
            } else {
                provider.log("BLE message kind=" + parsed.optInt("kind", -1)
                        + " validPosition=" + parsed.optBoolean("hasValidPosition")
                        + " name=" + parsed.optString("serial", "")
                        + " lat=" + parsed.opt("latitude")
                        + " lon=" + parsed.opt("longitude"));
                if (parsed.optBoolean("hasValidPosition")) {
                    provider.sondeLocked = true;
                }
                // Frames with a valid position emit DATA, all others MESSAGE, using the parser's
                // message text.
                String nextState = parsed.optBoolean("hasValidPosition") ? "DATA" : "MESSAGE";
                provider.emitState(nextState, parsed.optString("message", "Ricerca sonda attiva"), parsed);
            }
        }
    }

    private static JSONObject parseCompleteMessage(String raw) {
        if (raw == null) return null;
        String text = SondeMessageParser.sanitize(raw).replace("\n", "").trim();
        // Only text ending in 'o' is a frame; a trailing "/o" is cut as a whole, otherwise just
        // the 'o'.
        if (!text.endsWith("o")) {
            return null;
        }
        String body = text.endsWith("/o")
                ? text.substring(0, text.length() - 2)
                : text.substring(0, text.length() - 1);
        // Limit -1 keeps trailing empty fields, so field counts match the frame even when the last
        // values are blank.
        String[] parts = body.split("/", -1);
        if (parts.length == 0) return null;
        String kindText = parts[0];
        int kind = -1;
        try {
            // A non-numeric kind stays -1 and falls through to the generic searching result.
            kind = Integer.parseInt(kindText == null ? "" : kindText.trim());
        } catch (Exception ignored) {
        }
        // Every result carries kind, cleaned raw text, receive time and source, whatever its kind.
        JSONObject out = new JSONObject();
        try {
            out.put("kind", kind);
            out.put("raw", text);
            out.put("receivedAt", System.currentTimeMillis());
            out.put("source", "mysondy_go_ble_serial");
        } catch (Exception ignored) {
            return null;
        }

        try {
            // Kind 1 is a full telemetry frame of at least 20 fields: 1 type, 2 frequency, 3
            // serial, 4 latitude, 5 longitude, 6 altitude, 7 speed, 8 climb, 9 signal, 10 battery
            // percent, 11 afc, 12 bk, 13 bkTime, 14 battery mV, 15 buzzer mute, 16 heading, last
            // field version.
            if (kind == 1) {
                if (parts.length < 20) {
                    out.put("hasValidPosition", false);
                    out.put("message", "Ricerca sonda attiva");
                    return out;
                }
                String serial = SondeMessageParser.textOrNull(parts[3]);
                Double latitude = SondeMessageParser.doubleOrNull(parts[4]);
                Double longitude = SondeMessageParser.doubleOrNull(parts[5]);
                Object speed = SondeMessageParser.doubleOrNull(parts[7]);
                Object altitude = SondeMessageParser.doubleOrNull(parts[6]);
                Object climb = SondeMessageParser.doubleOrNull(parts[8]);
                Object sign = SondeMessageParser.doubleOrNull(parts[9]);
                Object batteryPercent = SondeMessageParser.doubleOrNull(parts[10]);
                Object afc = SondeMessageParser.doubleOrNull(parts[11]);
                Object bk = SondeMessageParser.doubleOrNull(parts[12]);
                Object bkTime = SondeMessageParser.doubleOrNull(parts[13]);
                Object batteryMv = SondeMessageParser.doubleOrNull(parts[14]);
                Object buzMute = SondeMessageParser.doubleOrNull(parts[15]);
                Object heading = SondeMessageParser.doubleOrNull(parts[16]);
                Double frequency = SondeMessageParser.doubleOrNull(parts[2]);
                // With no serial the id is built from the current time, so each such frame gets a
                // different id.
                String sondeId = serial != null ? serial : "mysondy_" + System.currentTimeMillis();
                out.put("id", sondeId);
                out.put("serial", serial != null ? serial : JSONObject.NULL);
                out.put("type", SondeMessageParser.normalizeType(parts[1]));
                // Unparseable numbers are stored as JSON null so the keys are still present.
                out.put("frequency", frequency != null ? frequency : JSONObject.NULL);
                out.put("latitude", latitude != null ? latitude : JSONObject.NULL);
                out.put("longitude", longitude != null ? longitude : JSONObject.NULL);
                out.put("altitude", altitude != null ? altitude : JSONObject.NULL);
                out.put("speed", speed != null ? speed : JSONObject.NULL);
                out.put("climbRate", climb != null ? climb : JSONObject.NULL);
                out.put("rssi", sign != null ? sign : JSONObject.NULL);
                out.put("sign", sign != null ? sign : JSONObject.NULL);
                out.put("afc", afc != null ? afc : JSONObject.NULL);
                out.put("bk", bk != null ? bk : JSONObject.NULL);
                out.put("bkTime", bkTime != null ? bkTime : JSONObject.NULL);
                out.put("batteryPercent", batteryPercent != null ? batteryPercent : JSONObject.NULL);
                out.put("batteryMv", batteryMv != null ? batteryMv : JSONObject.NULL);
                out.put("buzMute", buzMute != null ? buzMute : JSONObject.NULL);
                out.put("heading", heading != null ? heading : JSONObject.NULL);
                out.put("version", SondeMessageParser.textOrNull(parts[parts.length - 1]) != null ? SondeMessageParser.textOrNull(parts[parts.length - 1]) : JSONObject.NULL);
                // Position validity is decided by the parser from latitude and longitude and picks
                // between the "coordinates received" and "sonde locked" messages.
                boolean valid = SondeMessageParser.hasValidPosition(latitude, longitude);
                out.put("hasValidPosition", valid);
                out.put("message", valid ? "Coordinate ricevute" : "Sonda agganciata");
            } else if (kind == 2) {
                // Kind 2, a sonde heard without coordinates, needs at least 10 fields: 1 type, 2
                // frequency, 3 serial, 4 signal, 5 battery percent, 6 afc, 7 battery mV, 8 buzzer
                // mute, last version.
                if (parts.length >= 10) {
                    String serialOrError = SondeMessageParser.textOrNull(parts[3]);
                    out.put("id", serialOrError != null ? serialOrError : "mysondy_no_coords");
                    out.put("type", SondeMessageParser.normalizeType(parts[1]));
                    out.put("frequency", SondeMessageParser.numberOrNull(parts[2]));
                    out.put("serial", serialOrError != null ? serialOrError : JSONObject.NULL);
                    out.put("rssi", SondeMessageParser.numberOrNull(parts[4]));
                    out.put("sign", SondeMessageParser.numberOrNull(parts[4]));
                    out.put("batteryPercent", SondeMessageParser.numberOrNull(parts[5]));
                    out.put("afc", SondeMessageParser.numberOrNull(parts[6]));
                    out.put("batteryMv", SondeMessageParser.numberOrNull(parts[7]));
                    out.put("buzMute", SondeMessageParser.numberOrNull(parts[8]));
                    out.put("version", SondeMessageParser.textOrNull(parts[parts.length - 1]) != null ? parts[parts.length - 1] : JSONObject.NULL);
                    out.put("hasValidPosition", false);
                    out.put("message", "Sonda ricevuta, coordinate non disponibili");
                } else {
                    out.put("hasValidPosition", false);
                    out.put("message", "Ricerca sonda attiva");
                }
            } else if (kind == 3) {
                out.put("hasValidPosition", false);
                out.put("message", "Ricerca sonda attiva");
            } else if (kind == 4) {
                out.put("hasValidPosition", false);
                out.put("message", "Ricerca sonda attiva");
            } else if (kind == 0) {
                if (parts.length >= 8) {
                    out.put("type", SondeMessageParser.normalizeType(parts[1]));
                    out.put("frequency", SondeMessageParser.numberOrNull(parts[2]));
                    out.put("rssi", SondeMessageParser.numberOrNull(parts[3]));
                    out.put("sign", SondeMessageParser.numberOrNull(parts[3]));
                    out.put("batteryPercent", SondeMessageParser.numberOrNull(parts[4]));
                    out.put("batteryMv", SondeMessageParser.numberOrNull(parts[5]));
                    out.put("buzMute", SondeMessageParser.numberOrNull(parts[6]));
                    out.put("version", SondeMessageParser.textOrNull(parts[parts.length - 1]) != null ? parts[parts.length - 1] : JSONObject.NULL);
                }
                out.put("hasValidPosition", false);
                out.put("message", "Nessuna sonda ricevuta");
            } else {
                out.put("hasValidPosition", false);
                out.put("message", "Ricerca sonda attiva");
            }
        } catch (Exception ignored) {
            // Any failure while filling fields discards the whole frame, and processIncomingBytes
            // then only logs it.
            return null;
        }

        return out;
    }

    /**
     * Requests GATT service discovery once per attempt and schedules a retry
     * when the request is refused.
     */
    @SuppressLint("MissingPermission")
    public final void startServiceDiscovery(BluetoothGatt gatt) {
        if (discoveryRequested) {
            return;
        }
        // Set before the request, so a failing call or thrown exception still blocks a duplicate
        // request until a retry or reset clears it.
        discoveryRequested = true;
        try {
            log("BLE discoverServices requested");
            if (!gatt.discoverServices()) {
                log("BLE discoverServices returned false");
                retryServiceDiscovery(gatt);
            }
        } catch (SecurityException error) {
            if ((context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                Log.d("HunterMySondyBLE", "BLE discoverServices permission error", error);
            }
            // On a permission error no retry is scheduled; only PERMISSION is emitted.
            emitState("PERMISSION", "Permessi Bluetooth necessari", null);
        }
    }

    public final void retryServiceDiscovery(BluetoothGatt gatt) {
        // Ignores callbacks for a GATT object that is no longer the current connection.
        if (gatt != this.gatt) {
            return;
        }
        // After two retries the client stops asking and reports it is connected and waiting for
        // data.
        if (retryCount >= 2) {
            log("BLE discoverServices retries exhausted");
            emitState("CONNECTED", "In attesa dati dalla sonda", null);
            return;
        }
        retryCount += 1;
        // Clearing the flag lets the delayed task's next discovery request pass the guard in
        // startServiceDiscovery.
        discoveryRequested = false;
        emitState("CONNECTED", "TTGO connesso", null);
        // The retry runs 650 ms later on the main thread; the count was raised first, so at most
        // two are scheduled per connection.
        mainHandler.postDelayed(new BleRetryTask(this, gatt, 0), 650L);
    }

    @SuppressLint("MissingPermission")
    public final void sendCommand(String command, String successMessage, String errorMessage, String invalidMessage, boolean waitForWriteCallback) {
        if (gatt == null || commandCharacteristic == null) {
            // Without a connection it reports DISCONNECTED; connected but with no command
            // characteristic, it reports CONNECTED with the caller's error text.
            emitState(gatt == null ? "DISCONNECTED" : "CONNECTED", gatt == null ? "TTGO non connesso" : errorMessage, null);
            return;
        }

        try {
            // Commands the parser rejects are never written; the caller's invalid-input message is
            // shown instead.
            if (!SondeMessageParser.isValidCommand(command)) {
                log("BLE command rejected=" + command);
                emitState("CONNECTED", invalidMessage, null);
                return;
            }
            byte[] bytes = command.getBytes(StandardCharsets.UTF_8);
            commandCharacteristic.setValue(bytes);
            log("Write characteristic UUID=" + commandCharacteristic.getUuid());
            log("Write type=" + commandCharacteristic.getWriteType() + " props=" + commandCharacteristic.getProperties());
            log("BLE command write command=" + command + " bytes=" + bytes.length);
            log("command sent while sonde locked=" + sondeLocked);
            // The boolean only says whether the write was started, not whether the device accepted
            // it.
            boolean started = gatt.writeCharacteristic(commandCharacteristic);
            log("writeCharacteristic result=" + started + " notificationsEnabled=" + notificationsEnabled);
            // In wait mode, success is not reported here; only a refused write is reported at
            // once.
            if (waitForWriteCallback) {
                lastWriteSucceeded = started;
                pendingSuccessMessage = started ? successMessage : null;
                pendingErrorMessage = started ? errorMessage : null;
                if (!started) {
                    emitState("CONNECTED", errorMessage, null);
                }
                return;
            }

            // Otherwise the outcome is reported at once: COMMAND with the success text, or
            // CONNECTED with the error text.
            emitState(started ? "COMMAND" : "CONNECTED", started ? successMessage : errorMessage, null);
        } catch (SecurityException error) {
            emitState("PERMISSION", "Permessi Bluetooth necessari", null);
        }
    }

    public final void applySettings(String frequencyInput, String typeInput, boolean hasFrequency, boolean hasType) {
        String normalizedFrequency = null;
        String normalizedType = null;

        log("Frequency input raw=" + frequencyInput);
        if (hasFrequency && frequencyInput != null) {
            try {
                // Accepts a comma as the decimal mark and keeps values from 137.2 to 524.8 MHz
                // inclusive; "403,5" becomes "403.500".
                String compact = frequencyInput.trim().replace(',', '.');
                double number = Double.parseDouble(compact);
                if (!Double.isInfinite(number) && !Double.isNaN(number) && number >= 137.2 && number <= 524.8) {
                    normalizedFrequency = String.format(Locale.US, "%.3f", number);
                }
            } catch (Exception ignored) {
            }
        }

        if (hasType) {
            try {
                String compact = typeInput == null ? "" : typeInput.trim();
                int typeCode = Integer.parseInt(compact);
                // Type codes 1 to 5 are accepted; anything else, or text that is not an integer,
                // marks the type invalid.
                if (typeCode >= 1 && typeCode <= 5) {
                    normalizedType = String.valueOf(typeCode);
                }
            } catch (Exception ignored) {
            }
        }
        log("Frequency normalized=" + normalizedFrequency);
        log("Frequency valid=" + (!hasFrequency || normalizedFrequency != null));
        log("Type raw=" + typeInput + " normalized=" + normalizedType + " valid=" + (!hasType || normalizedType != null));

        boolean frequencyValid = !hasFrequency || normalizedFrequency != null;
        boolean typeValid = !hasType || normalizedType != null;
        String command = null;
        // A command is built only when something was requested and every requested part is valid,
        // e.g. "o{f=403.500/tipo=1}o", or "o{tipo=3}o" for a type alone.
        if ((hasFrequency || hasType) && frequencyValid && typeValid) {
            StringBuilder builder = new StringBuilder("o{");
            if (hasFrequency) {
                builder.append("f=").append(normalizedFrequency);
            }
            if (hasType) {
                if (hasFrequency) {
                    builder.append('/');
                }
                builder.append("tipo=").append(normalizedType);
            }
            builder.append("}o");
            command = builder.toString();
        }

        // A rejected frequency takes priority in the error message over a rejected type.
        if (command == null) {
            if (hasFrequency && normalizedFrequency == null) {
                emitState("READY", "Frequenza non valida", null);
            } else {
                emitState("READY", "Tipo sonda non valido", null);
            }
            return;
        }

        // selectedType is updated before the write, so it changes even if sending then fails.
        if (normalizedType != null) {
            selectedType = SondeMessageParser.normalizeType(normalizedType);
        }
        log("MySondy command to send: " + command);
        String successMessage;
        if (hasFrequency && hasType) {
            successMessage = "Comando inviato al TTGO";
        } else if (hasType) {
            successMessage = "Tipo sonda inviato al TTGO";
        } else {
            successMessage = "Frequenza inviata al TTGO";
        }
        String invalidMessage = hasFrequency && normalizedFrequency == null ? "Frequenza non valida" : "Tipo sonda non valido";
        // Waits for the write callback, so success is reported only later through the pending
        // messages.
        sendCommand(
                command,
                successMessage,
                "Errore invio comando",
                invalidMessage,
                true
        );
    }

    public final JSONArray buildDevicesArray() {
        JSONArray array = new JSONArray();
        // One entry per known device in first-seen order; a failed put leaves that entry partial
        // rather than dropping it.
        for (ScannedDevice device : discoveredDevices.values()) {
            JSONObject item = new JSONObject();
            try {
                item.put("name", device.name);
                item.put("address", device.address);
                item.put("rssi", device.rssi);
            } catch (Exception ignored) {
            }
            array.put(item);
        }
        return array;
    }

    @SuppressLint("MissingPermission")
    public final void resetConnection() {
        try {
            // Disconnects before closing so the link is torn down before the GATT object is
            // released.
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
        } catch (SecurityException ignored) {
        } finally {
            // Runs even after a SecurityException, so the next connection never sees a stale
            // buffer, flags or retry count; the device list, selected type and sondeLocked are
            // kept.
            gatt = null;
            commandCharacteristic = null;
            notifyCharacteristic = null;
            rxBuffer.setLength(0);
            discoveryRequested = false;
            notificationsEnabled = false;
            firstPacketReceived = false;
            retryCount = 0;
        }
    }

    public final void emitState(String state, String message, JSONObject data) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("state", state);
            payload.put("message", message);
            payload.put("receivedAt", System.currentTimeMillis());
            // Every payload repeats the full device list, so each state message alone is enough to
            // redraw the device list.
            payload.put("devices", buildDevicesArray());
            if (data != null) {
                payload.put("data", data);
            }
        } catch (Exception ignored) {
        }
        // Posted to the main thread even when building the payload failed part-way.
        mainHandler.post(new TaskRunnable(this, payload, 2));
    }
}
