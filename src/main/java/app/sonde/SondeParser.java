/*
 * Picks the most sonde-like record out of arbitrary JSON and turns it into a SondeReading:
 * parseSonde walks the whole tree with collectCandidates, scores each object using the
 * key-matching find helpers, and then extracts the fields from the winning object. The remaining
 * static helpers are unrelated to that path. They throw null-check exceptions whose stack traces
 * have this class's frames trimmed, build index-range error messages, complete a Task from a
 * Status, and write length-prefixed fields into a Parcel. In that Parcel code, each
 * beginVariableData call must be matched by a finishVariableData call with the position it
 * returned.
 */
package app.sonde;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.common.base.Strings;

import eu.cyvano.app.IntObjectPair;
import eu.cyvano.app.SondeReading;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class SondeParser {
    /**
     * Builds the message without throwing for a negative index, even if size is also negative;
     * only a non-negative index with a negative size throws. Example: index 5, size 3, "end index"
     * gives "end index (5) must not be greater than size (3)".
     */
    public static String badPositionIndex(int index, int size, String description) {
        if (index < 0) {
            return Strings.lenientFormat("%s (%s) must not be negative", description, index);
        }
        if (size < 0) {
            throw new IllegalArgumentException("negative size: " + size);
        }
        return Strings.lenientFormat("%s (%s) must not be greater than size (%s)", description, index, size);
    }

    /**
     * Numbers pass through as-is, and NaN or infinite values become null. Anything else is parsed
     * from its string form, and any parse failure yields null rather than an exception.
     */
    public static Double toFiniteDouble(Object value) {
        if (value == null || value == JSONObject.NULL) return null;
        if (value instanceof Number) {
            double n = ((Number) value).doubleValue();
            return Double.isFinite(n) ? n : null;
        }
        try {
            // Every comma becomes a dot, so "433,5" parses as 433.5, but "1,234.5" becomes
            // "1.234.5", fails to parse and returns null.
            String s = String.valueOf(value).trim().replace(",", ".");
            if (s.isEmpty()) return null;
            double n = Double.parseDouble(s);
            return Double.isFinite(n) ? n : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static void checkNotNullExpressionValue(Serializable value, String expression) {
        if (value == null) {
            // The trace is trimmed so that it starts at the code that passed the null value.
            NullPointerException e = new NullPointerException(expression.concat(" must not be null"));
            sanitizeStackTrace(e);
            throw e;
        }
    }

    public static void checkNotNullParameter(Object value, String paramName) {
        if (value == null) {
            // The caller is the first frame after the frames of this class.
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            String className = SondeParser.class.getName();
            // The first loop skips frames above this class, such as getStackTrace itself; the
            // second skips this class's own frames.
            int i = 0;
            while (!stackTrace[i].getClassName().equals(className)) i++;
            while (stackTrace[i].getClassName().equals(className)) i++;
            StackTraceElement caller = stackTrace[i];
            NullPointerException e = new NullPointerException("Parameter specified as non-null is null: method "
                    + caller.getClassName() + "." + caller.getMethodName() + ", parameter " + paramName);
            sanitizeStackTrace(e);
            throw e;
        }
    }

    // Scores every JSON object in the tree by how much it looks like a sonde record.
    public static void collectCandidates(Object node, String path, ArrayList<IntObjectPair> out) {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            // Objects without coordinates in range keep a score of 0, but they are still added and
            // their children are still visited.
            int score = 0;
            Double lat = findCoordinate(object, true);
            Double lon = findCoordinate(object, false);
            boolean validCoordinates = lat != null && lon != null
                    && lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180;
            if (validCoordinates) {
                String serial = findString(object, "serial", "ser", "sonde_id", "sondeid");
                String id = findString(object, "id", "callsign", "name");
                String strongModel = findString(object, "type", "model", "subtype", "sonde_type", "sondetype");
                // These recursive lookups also search nested children, so an object wrapping a
                // record can collect the same points as the record itself.
                Double frequency = findDoubleRecursive(object, "frequency", "freq", "rx_frequency", "frq", "mhz");
                Double altitude = findDoubleRecursive(object, "altitude", "alt", "alt_m", "height");
                Double verticalSpeed = findDoubleRecursive(object, "vel_v", "vspeed", "vertical_speed", "climb_rate");
                Double horizontalSpeed = findDoubleRecursive(object, "vel_h", "speed", "ground_speed");
                Double rssi = findDoubleRecursive(object, "rssi", "snr", "rx_rssi");
                String frame = findString(object, "frame", "frame_id", "datetime", "time", "timestamp");
                // The string and number lookups use the same keys; a hit on either earns only one
                // point.
                Double frameNumber = findDoubleRecursive(object, "frame", "frame_id", "datetime", "time", "timestamp");
                // Valid coordinates alone give 3, or 6 with a serial. Example: lat/lon, serial,
                // type "RS41", frequency and altitude give 6+3+2+1 = 12.
                score += serial != null ? 6 : 3;
                if (id != null && serial == null && !isReceiverName(id)) score += 1;
                if (isKnownSondeModel(strongModel) || isKnownSondeModel(serial) || isKnownSondeModel(id)) score += 3;
                else if (strongModel != null) score += 1;
                if (frequency != null) score += 2;
                if (altitude != null) score += 1;
                if (verticalSpeed != null) score += 1;
                if (horizontalSpeed != null) score += 1;
                if (rssi != null) score += 1;
                if (frameNumber != null || frame != null) score += 1;
                // The path is lowercased and tested by substring, so "sondes/0" earns the +2
                // because it contains "sonde".
                if (containsAny(path, "sonde", "payload", "packet", "frame", "sounding")) score += 2;
                if (containsAny(path, "receiver", "station", "device", "ttgo", "wifi", "gps", "config", "host", "ip")) score -= 6;
                // Example: an object at path "receiver" named "rdz_ttgo" with coordinates scores 3
                // - 6 - 10 = -13, far below the threshold of 6 that parseSonde applies.
                if (isReceiverName(serial) || isReceiverName(id) || isReceiverName(strongModel)) score -= 10;
            }
            // Each object is added before its descendants, so parents come first in the list,
            // which decides ties in parseSonde.
            out.add(new IntObjectPair(score, object));
            for (String key : keyList(object)) {
                Object child = object.opt(key);
                // Paths are slash-joined keys and array indexes, with no leading slash, such as
                // "sondes/0".
                String childPath = path == null || path.isEmpty() ? key : path + "/" + key;
                collectCandidates(child, childPath, out);
            }
        } else if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) {
                Object child = array.opt(i);
                String childPath = path == null || path.isEmpty() ? String.valueOf(i) : path + "/" + i;
                collectCandidates(child, childPath, out);
            }
        }
    }

    public static boolean containsAny(String value, String... needles) {
        // Only the value is lowercased, so every needle must already be lowercase to match.
        String v = value == null ? "" : value.toLowerCase(Locale.ROOT);
        for (String n : needles) if (v.contains(n)) return true;
        return false;
    }

    public static boolean isKnownSondeModel(String value) {
        if (value == null) return false;
        // This is a substring test, so any text containing one of these markers, for example
        // "RS41-SGP" or an id containing "M10", counts as a known model.
        String v = value.toUpperCase(Locale.ROOT);
        return v.contains("RS41") || v.contains("RS92") || v.contains("DFM")
                || v.contains("M10") || v.contains("M20") || v.contains("LMS6")
                || v.contains("IMET") || v.contains("MRZ") || v.contains("MTS")
                || v.contains("C34") || v.contains("C50") || v.contains("PILOT")
                || v.contains("MEISEI") || v.contains("GRAW");
    }

    public static Double findCoordinate(Object node, boolean latitude) {
        // The coordinate is looked up on the object itself first, then only one level down inside
        // children with position-like names. Range checking is left to the caller.
        if (!(node instanceof JSONObject)) return null;
        JSONObject object = (JSONObject) node;
        Double direct = latitude
                ? findDouble(object, "latitude", "lat")
                : findDouble(object, "longitude", "lon", "lng");
        if (direct != null) return direct;

        for (String key : keyList(object)) {
            if (!equalsAnyKey(key, "position", "pos", "gps", "coordinates", "coord", "location")) {
                continue;
            }
            Object child = object.opt(key);
            if (!(child instanceof JSONObject)) continue;
            JSONObject position = (JSONObject) child;
            Double nested = latitude
                    ? findDouble(position, "latitude", "lat")
                    : findDouble(position, "longitude", "lon", "lng");
            if (nested != null) return nested;
        }
        return null;
    }

    public static Double findDouble(JSONObject object, String... keys) {
        // Priority follows the object's key iteration order, not the order of keys. A matching key
        // whose value does not parse is skipped, so {"lat":"n/a","latitude":48.1} yields 48.1.
        for (String key : keyList(object)) {
            if (equalsAnyKey(key, keys)) {
                Double value = toFiniteDouble(object.opt(key));
                if (value != null) return value;
            }
        }
        return null;
    }

    /**
     * Direct keys of an object are checked before any child is descended into. Children are then
     * searched depth-first in key order, and arrays are searched element by element. The first
     * finite value wins.
     */
    public static Double findDoubleRecursive(Object node, String... keys) {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            List<String> names = keyList(object);
            for (String name : names) {
                Object value = object.opt(name);
                if (equalsAnyKey(name, keys)) {
                    Double d = toFiniteDouble(value);
                    if (d != null) return d;
                }
            }
            for (String name : names) {
                Double nested = findDoubleRecursive(object.opt(name), keys);
                if (nested != null) return nested;
            }
        } else if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) {
                Double nested = findDoubleRecursive(array.opt(i), keys);
                if (nested != null) return nested;
            }
        }
        return null;
    }

    public static String findString(Object node, String... keys) {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            List<String> names = keyList(object);
            for (String name : names) {
                Object value = object.opt(name);
                // JSON null, empty strings and the literal text "null" are skipped. Non-string
                // values are stringified, so "id": 42 yields "42".
                if (equalsAnyKey(name, keys) && value != null && value != JSONObject.NULL) {
                    String s = String.valueOf(value).trim();
                    if (!s.isEmpty() && !"null".equalsIgnoreCase(s)) return s;
                }
            }
            for (String name : names) {
                String nested = findString(object.opt(name), keys);
                if (nested != null) return nested;
            }
        } else if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) {
                String nested = findString(array.opt(i), keys);
                if (nested != null) return nested;
            }
        }
        return null;
    }

    public static ArrayList<String> keyList(JSONObject object) {
        // The keys are copied into a list so that both passes over an object see the same order.
        ArrayList<String> out = new ArrayList<>();
        Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) out.add(iterator.next());
        return out;
    }

    public static boolean isReceiverName(String value) {
        return containsAny(value, "rdz", "ttgo", "receiver", "station", "gateway", "device", "wifi", "router", "host", "local");
    }

    public static boolean equalsAnyKey(String key, String... keys) {
        // Only the key has hyphens turned into underscores, so "vel-v" matches "vel_v", and
        // "climbRate" matches after both sides are lowercased.
        String k = key == null ? "" : key.toLowerCase(Locale.ROOT).replace("-", "_");
        for (String candidate : keys) {
            if (k.equals(candidate.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    public static SondeReading parseSonde(String raw) throws JSONException {
        // Malformed input surfaces as a JSONException from the tokener; nothing here catches it.
        Object root = new JSONTokener(raw).nextValue();
        // One timestamp serves both as the reading time and as the suffix of any generated
        // identifier.
        long now = System.currentTimeMillis();

        ArrayList<IntObjectPair> candidates = new ArrayList<>();
        collectCandidates(root, "", candidates);

        // Best candidate with a score of at least 6; earlier ones win ties.
        IntObjectPair best = null;
        for (IntObjectPair candidate : candidates) {
            // The strict greater-than keeps the earliest of equally scored candidates, which is a
            // parent before its children. Example: coordinates, frequency and altitude without a
            // serial give exactly 6 and qualify.
            if (candidate.score >= 6 && (best == null || candidate.score > best.score)) {
                best = candidate;
            }
        }

        if (best == null) {
            // When no candidate qualifies, only the generated identifier, raw and now are filled
            // in.
            return new SondeReading("rdz_ttgo_no_sonde_" + now, null, null, null, null, null, null, null, null, null, null, null, raw, now);
        }

        Object sonde = best.value;
        String type = findString(sonde, "type", "model", "subtype", "sonde_type", "sondetype");
        String serial = findString(sonde, "serial", "ser", "sonde_id", "sondeid");
        // Generic id, callsign or name fields count as a serial only for strong matches. With a
        // score of 6 or 7, a name is ignored.
        if (serial == null && best.score >= 8) serial = findString(sonde, "id", "callsign", "name");
        // A receiver-like serial is dropped, so the record then gets a generated identifier.
        if (isReceiverName(serial)) serial = null;
        Double frequency = findDoubleRecursive(sonde, "frequency", "freq", "rx_frequency", "frq", "mhz");
        Double latitude = findCoordinate(sonde, true);
        Double longitude = findCoordinate(sonde, false);
        Double altitude = findDoubleRecursive(sonde, "altitude", "alt", "alt_m", "height");
        // The extraction keys differ from the scoring keys. For example, heading is read only
        // here, and snr, which scores under the rssi keys, is reported separately.
        Double speed = findDoubleRecursive(sonde, "speed", "vel_h", "speed_mps", "ground_speed");
        Double heading = findDoubleRecursive(sonde, "heading", "direction", "course", "bearing");
        Double climbRate = findDoubleRecursive(sonde, "climbRate", "climb_rate", "vel_v", "vspeed", "vertical_speed");
        Double rssi = findDoubleRecursive(sonde, "rssi", "rx_rssi");
        Double snr = findDoubleRecursive(sonde, "snr");

        // The first argument is the reading's identifier and falls back to a time-based one; the
        // second argument keeps only a real serial.
        return new SondeReading(serial != null && !serial.isEmpty() ? serial : "rdz_ttgo_sonde_" + now,
                serial != null && !serial.trim().isEmpty() ? serial.trim() : null,
                type != null && !type.trim().isEmpty() ? type.trim() : null,
                frequency, latitude, longitude, altitude, speed, heading, climbRate, rssi, snr, raw, now);
    }

    // Drops the frames of this class from the top of the stack trace.
    public static void sanitizeStackTrace(NullPointerException e) {
        String className = SondeParser.class.getName();
        StackTraceElement[] stackTrace = e.getStackTrace();
        int length = stackTrace.length;
        // last ends up as the final frame of this class anywhere in the trace, and everything up
        // to it is cut. If no frame of this class is present, last stays -1 and the full trace is
        // kept.
        int last = -1;
        for (int i = 0; i < length; i++) {
            if (className.equals(stackTrace[i].getClassName())) last = i;
        }
        e.setStackTrace(Arrays.copyOfRange(stackTrace, last + 1, length));
    }

    public static void setResultOrApiException(Status status, Object result, TaskCompletionSource<Object> task) {
        // A status code at or below zero sets the result. Otherwise the task fails, resolvably when
        // the status has a resolution.
        if (status.getStatusCode() <= 0) {
            task.setResult(result);
            return;
        }
        // Only a status that carries a resolution becomes a ResolvableApiException, so callers can
        // tell recoverable failures apart.
        task.setException(status.getResolution() != null ? new ResolvableApiException(status) : new ApiException(status));
    }

    public static void writeIBinder(Parcel parcel, int id, IBinder binder) {
        // Null values write nothing at all, not even a header, so the field is simply absent from
        // the parcel.
        if (binder == null) return;
        int start = beginVariableData(parcel, id);
        parcel.writeStrongBinder(binder);
        finishVariableData(parcel, start);
    }

    public static void writeParcelable(Parcel parcel, int id, Parcelable parcelable, int flags) {
        if (parcelable == null) return;
        int start = beginVariableData(parcel, id);
        parcelable.writeToParcel(parcel, flags);
        finishVariableData(parcel, start);
    }

    public static void writeString(Parcel parcel, int id, String value) {
        if (value == null) return;
        int start = beginVariableData(parcel, id);
        parcel.writeString(value);
        finishVariableData(parcel, start);
    }

    public static void writeTypedArray(Parcel parcel, int id, Parcelable[] values, int flags) {
        if (values == null) return;
        int start = beginVariableData(parcel, id);
        int length = values.length;
        // The element count comes first; then each slot holds 0 for null or the item's byte length
        // followed by its data.
        parcel.writeInt(length);
        for (int i = 0; i < length; i++) {
            Parcelable item = values[i];
            if (item == null) {
                parcel.writeInt(0);
            } else {
                // Size placeholder, patched once the item is written.
                int sizePosition = parcel.dataPosition();
                parcel.writeInt(1);
                int itemStart = parcel.dataPosition();
                item.writeToParcel(parcel, flags);
                int itemEnd = parcel.dataPosition();
                parcel.setDataPosition(sizePosition);
                // Example: an item that writes two ints moves the position by 8, so 8 overwrites
                // the placeholder 1.
                parcel.writeInt(itemEnd - itemStart);
                parcel.setDataPosition(itemEnd);
            }
        }
        finishVariableData(parcel, start);
    }

    public static void writeTypedList(Parcel parcel, int id, List<?> values) {
        if (values == null) return;
        int start = beginVariableData(parcel, id);
        int size = values.size();
        parcel.writeInt(size);
        for (int i = 0; i < size; i++) {
            // Every element is cast to Parcelable, so a non-Parcelable element throws
            // ClassCastException. Items are always written with flags 0, unlike writeTypedArray.
            Parcelable item = (Parcelable) values.get(i);
            if (item == null) {
                parcel.writeInt(0);
            } else {
                // Size placeholder, patched once the item is written.
                int sizePosition = parcel.dataPosition();
                parcel.writeInt(1);
                int itemStart = parcel.dataPosition();
                item.writeToParcel(parcel, 0);
                int itemEnd = parcel.dataPosition();
                parcel.setDataPosition(sizePosition);
                parcel.writeInt(itemEnd - itemStart);
                parcel.setDataPosition(itemEnd);
            }
        }
        finishVariableData(parcel, start);
    }

    // Writes a header with a placeholder length and returns where the data starts.
    public static int beginVariableData(Parcel parcel, int id) {
        // The id sits in the low 16 bits, and all ones in the high 16 bits mark that the length
        // follows in the next int. Example: id 3 gives 0xffff0003.
        parcel.writeInt(id | 0xffff0000);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    // Fills in the length written by beginVariableData.
    public static void finishVariableData(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        // The length slot lies 4 bytes before start, because beginVariableData wrote it
        // immediately before returning. Example: start 108, end 140 writes 32 at 104.
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        // Restoring the end position lets later writes append after this field instead of
        // overwriting it.
        parcel.setDataPosition(end);
    }

    /**
     * Valid indexes are 0 to size-1, so a size of 0 rejects every index. Example: index 0, size 0
     * gives "index (0) must be less than size (0)".
     */
    public static void checkElementIndex(int index, int size) {
        if (index >= 0 && index < size) return;
        String message;
        if (index >= 0) {
            if (size < 0) {
                throw new IllegalArgumentException("negative size: " + size);
            }
            message = Strings.lenientFormat("%s (%s) must be less than size (%s)", "index", index, size);
        } else {
            message = Strings.lenientFormat("%s (%s) must not be negative", "index", index);
        }
        throw new IndexOutOfBoundsException(message);
    }

    public static void writeHeader(Parcel parcel, int id, int size) {
        // The size goes into the high 16 bits and the id into the low bits. Example: id 2 with
        // size 12 gives 0x000c0002.
        parcel.writeInt(id | size << 16);
    }

    /**
     * The range passes only when 0 <= start <= end <= size. A bad start is reported before a bad
     * end. Example: start 2, end 1, size 5 gives "end index (1) must not be less than start index
     * (2)".
     */
    public static void checkPositionIndexes(int start, int end, int size) {
        if (start < 0 || end < start || end > size) {
            String message;
            if (start < 0 || start > size) {
                message = badPositionIndex(start, size, "start index");
            } else if (end < 0 || end > size) {
                message = badPositionIndex(end, size, "end index");
            } else {
                message = Strings.lenientFormat("end index (%s) must not be less than start index (%s)", end, start);
            }
            throw new IndexOutOfBoundsException(message);
        }
    }
}
