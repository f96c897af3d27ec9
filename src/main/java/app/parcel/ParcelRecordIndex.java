/*
 * Indexes keyed records in a Parcel, where each record starts with a two-int header holding its
 * size and then its key. Writers call beginRecord before each record's data, and that call
 * back-patches the size in the previous header. Readers call seek, which hops from header to
 * header until a key matches. slice opens a nested index that starts where the Parcel currently
 * points and shares the three caches.
 */
package app.parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import cache.ReadCache;

public final class ParcelRecordIndex extends RecordBase {
    public final Parcel parcel;
    public final String prefix;
    public final int start;
    public final int end;
    public int position;
    /**
     * Maps each key to the Parcel offset of its header; a repeated key overwrites the earlier
     * offset.
     */
    public final SparseIntArray offsets = new SparseIntArray();
    /**
     * -1 means no record has begun yet, so there is no header to back-patch.
     */
    public int lastKey = -1;
    public int currentValue = -1;

    public ParcelRecordIndex(Parcel in) {
        this(in, in.dataPosition(), in.dataSize(), "", new ReadCache(), new ReadCache(), new ReadCache());
    }

    public ParcelRecordIndex(
            Parcel parcel,
            int start,
            int end,
            String prefix,
            ReadCache firstCache,
            ReadCache secondCache,
            ReadCache thirdCache
    ) {
        super(firstCache, secondCache, thirdCache);
        this.parcel = parcel;
        this.start = start;
        this.end = end;
        this.position = start;
        this.prefix = prefix;
    }

    @Override
    public final ParcelRecordIndex slice() {
        return new ParcelRecordIndex(
                parcel,
                parcel.dataPosition(),
                position == start ? end : position,
                prefix + "  ",
                firstCache,
                secondCache,
                thirdCache
        );
    }

    // Walks the record headers (size, key) until the requested key is reached.
    @Override
    public final boolean seek(int value) {
        while (position < end) {
            if (currentValue == value) return true;
            if (String.valueOf(currentValue).compareTo(String.valueOf(value)) > 0) return false;
            parcel.setDataPosition(position);
            int size = parcel.readInt();
            // After this read the Parcel points at this record's data, and position moves to the
            // next header.
            currentValue = parcel.readInt();
            position += size;
        }
        return currentValue == value;
    }

    // Back-patches the size of the previous record, then writes a placeholder header for the new one.
    @Override
    public final void beginRecord(int key) {
        if (lastKey >= 0) {
            int previousOffset = offsets.get(lastKey);
            int currentOffset = parcel.dataPosition();
            parcel.setDataPosition(previousOffset);
            // Example: a record whose header is at offset 0 and whose data ends at 20 gets size
            // 20, which counts its 8-byte header.
            parcel.writeInt(currentOffset - previousOffset);
            parcel.setDataPosition(currentOffset);
        }
        lastKey = key;
        offsets.put(key, parcel.dataPosition());
        parcel.writeInt(0);
        parcel.writeInt(key);
    }

}
