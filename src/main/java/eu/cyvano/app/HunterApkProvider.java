/*
 * Serves one downloaded APK from the app cache directory as a read-only file; every other provider
 * operation returns null or 0 and changes nothing. openFile accepts only URIs whose last path
 * segment equals APK_FILE_NAME. It throws FileNotFoundException when the name differs, the context
 * is gone, or the file is not there yet.
 */
package eu.cyvano.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class HunterApkProvider extends ContentProvider {
    static final String APK_FILE_NAME = "CyvaNo.v.1.apk";

    /**
     * Turns a missing context into the FileNotFoundException that openFile is allowed to throw.
     */
    private Context providerContext() throws FileNotFoundException {
        Context context = getContext();
        if (context == null) throw new FileNotFoundException("Context unavailable");
        return context;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Returned for every URI, including ones openFile would reject.
        return "application/vnd.android.package-archive";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!APK_FILE_NAME.equals(uri.getLastPathSegment())) throw new FileNotFoundException("Unsupported APK path");
        File apk = new File(providerContext().getCacheDir(), APK_FILE_NAME);
        if (!apk.isFile()) throw new FileNotFoundException("APK not downloaded");
        return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
