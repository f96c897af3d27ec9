package app.parcel;

import cache.ReadCache;

/**
 * A record index that keeps three read caches and hands them on to its slices.
 */
public abstract class RecordBase {
    public final ReadCache firstCache;
    public final ReadCache secondCache;
    public final ReadCache thirdCache;

    protected RecordBase(ReadCache firstCache, ReadCache secondCache, ReadCache thirdCache) {
        this.firstCache = firstCache;
        this.secondCache = secondCache;
        this.thirdCache = thirdCache;
    }

    public abstract RecordBase slice();

    public abstract boolean seek(int value);

    public abstract void beginRecord(int key);
}
