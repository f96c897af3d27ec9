/*
 * Drives static helpers on SondeParser and the ParcelRecordIndex record walker under Robolectric,
 * so real Parcel, Rect, Binder and PendingIntent objects can be used. Each test calls a helper and
 * then reads back what it produced: exception classes and messages, the raw int words in a parcel,
 * or the outcome of a TaskCompletionSource task.
 */
package eu.cyvano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Binder;
import android.os.Parcel;

import app.parcel.ParcelRecordIndex;
import app.sonde.SondeParser;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * Runs the check and returns the message of the runtime exception it throws, after asserting
     * the exception's exact class rather than a subclass. The AssertionError is not a
     * RuntimeException, so it escapes the catch when nothing is thrown.
     */
    private static String message(Runnable check, Class<? extends RuntimeException> type) {
        try {
            check.run();
        } catch (RuntimeException e) {
            assertEquals(type, e.getClass());
            return e.getMessage();
        }
        throw new AssertionError("no exception");
    }

    @Test
    public void argumentAndIndexChecksGiveTheirMessages() {
        try {
            SondeParser.checkNotNullParameter(null, "host");
            fail();
        } catch (NullPointerException e) {
            // The text names the calling test method and the parameter, not the helper itself.
            assertEquals("Parameter specified as non-null is null: method eu.cyvano.app.LibraryTest"
                    + ".argumentAndIndexChecksGiveTheirMessages, parameter host", e.getMessage());
            // The top stack frame is the test class, so the helper's own frames do not appear in
            // the trace.
            assertEquals(LibraryTest.class.getName(), e.getStackTrace()[0].getClassName());
        }
        assertEquals("reading.serial must not be null", message(() -> SondeParser.checkNotNullExpressionValue(null, "reading.serial"), NullPointerException.class));
        // Index 4 is the last valid element for size 5, so this call must not throw.
        SondeParser.checkElementIndex(4, 5);
        assertEquals("index (-1) must not be negative", message(() -> SondeParser.checkElementIndex(-1, 5), IndexOutOfBoundsException.class));
        assertEquals("index (5) must be less than size (5)", message(() -> SondeParser.checkElementIndex(5, 5), IndexOutOfBoundsException.class));
        assertEquals("negative size: -1", message(() -> SondeParser.checkElementIndex(0, -1), IllegalArgumentException.class));
        // A start and end both equal to the size form an empty range at the end, which is
        // accepted.
        SondeParser.checkPositionIndexes(5, 5, 5);
        assertEquals("start index (-1) must not be negative", message(() -> SondeParser.checkPositionIndexes(-1, 2, 5), IndexOutOfBoundsException.class));
        assertEquals("end index (6) must not be greater than size (5)", message(() -> SondeParser.checkPositionIndexes(0, 6, 5), IndexOutOfBoundsException.class));
        assertEquals("end index (2) must not be less than start index (3)", message(() -> SondeParser.checkPositionIndexes(3, 2, 5), IndexOutOfBoundsException.class));
        assertEquals("negative size: -2", message(() -> SondeParser.badPositionIndex(1, -2, "end index"), IllegalArgumentException.class));
    }

    @Test
    public void parcelFieldsCarryHeadersAndLengths() {
        Parcel parcel = Parcel.obtain();
        SondeParser.writeString(parcel, 2, null);
        SondeParser.writeParcelable(parcel, 3, null, 0);
        SondeParser.writeIBinder(parcel, 4, null);
        // A null string, parcelable or binder writes nothing, so the parcel stays empty.
        assertEquals(0, parcel.dataSize());

        SondeParser.writeHeader(parcel, 3, 4);
        SondeParser.writeString(parcel, 2, "RS41");
        SondeParser.writeParcelable(parcel, 5, new Rect(1, 2, 3, 4), 0);
        SondeParser.writeTypedList(parcel, 6, Arrays.asList(new Rect(5, 6, 7, 8), null));
        Binder binder = new Binder();
        SondeParser.writeIBinder(parcel, 7, binder);
        parcel.setDataPosition(0);
        // The header packs the length into the high 16 bits and the id into the low 16 bits:
        // length 4 and id 3 give 0x00040003.
        assertEquals(0x00040003, parcel.readInt());
        // Here the id sits in the low half with 0xffff above it, and the length follows as a
        // separate int.
        assertEquals(0xffff0002, parcel.readInt());
        int length = parcel.readInt();
        int start = parcel.dataPosition();
        assertEquals("RS41", parcel.readString());
        // The stored length equals the bytes the string actually took up.
        assertEquals(parcel.dataPosition() - start, length);
        assertEquals(0xffff0005, parcel.readInt());
        // 16 bytes are the four int coordinates of the Rect.
        assertEquals(16, parcel.readInt());
        assertEquals(new Rect(1, 2, 3, 4), Rect.CREATOR.createFromParcel(parcel));
        assertEquals(0xffff0006, parcel.readInt());
        // 28 bytes: the count int, the 16 size word, the 16-byte Rect and one zero int standing
        // for the null entry.
        assertEquals(4 + 4 + 16 + 4, parcel.readInt());
        assertEquals(2, parcel.readInt());
        assertEquals(16, parcel.readInt());
        assertEquals(new Rect(5, 6, 7, 8), Rect.CREATOR.createFromParcel(parcel));
        assertEquals(0, parcel.readInt());
        assertEquals(0xffff0007, parcel.readInt());
        // Skips the length word so the binder can be read.
        parcel.readInt();
        assertSame(binder, parcel.readStrongBinder());
        parcel.recycle();
    }

    @Test
    public void statusSetsTheResultOrAnApiException() {
        TaskCompletionSource<Object> task = new TaskCompletionSource<>();
        // Status code 0 completes the task with the given result.
        SondeParser.setResultOrApiException(new Status(0), "done", task);
        assertEquals("done", task.getTask().getResult());
        assertNull(task.getTask().getException());

        task = new TaskCompletionSource<>();
        // Code 8 fails the task with a plain ApiException.
        SondeParser.setResultOrApiException(new Status(8), "done", task);
        assertEquals(ApiException.class, task.getTask().getException().getClass());
        assertFalse(task.getTask().isSuccessful());

        PendingIntent resolution = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        task = new TaskCompletionSource<>();
        // A status carrying a PendingIntent yields a ResolvableApiException that keeps that same
        // intent.
        SondeParser.setResultOrApiException(new Status(6, null, resolution), "done", task);
        assertTrue(task.getTask().getException() instanceof ResolvableApiException);
        assertSame(resolution, ((ApiException) task.getTask().getException()).getStatus().getResolution());
    }

    @Test
    public void recordsAreWrittenWithBackPatchedSizesAndFoundAgain() {
        Parcel parcel = Parcel.obtain();
        ParcelRecordIndex writer = new ParcelRecordIndex(parcel);
        writer.beginRecord(1);
        parcel.writeInt(100);
        writer.beginRecord(2);
        parcel.writeInt(200);
        parcel.writeInt(201);
        writer.beginRecord(3);
        parcel.writeInt(300);

        parcel.setDataPosition(0);
        // A record's first word is its total byte size, filled in once the next record begins: 12
        // is 8 header bytes plus one int.
        assertEquals(12, parcel.readInt());
        parcel.setDataPosition(12);
        // Record 2 starts at byte 12 and takes 16 bytes, 8 for the header plus two ints.
        assertEquals(16, parcel.readInt());

        parcel.setDataPosition(0);
        ParcelRecordIndex reader = new ParcelRecordIndex(parcel);
        assertTrue(reader.seek(2));
        assertEquals(200, parcel.readInt());
        ParcelRecordIndex slice = reader.slice();
        // After 200 is read at byte 20 the position is 24, so the slice runs from there to the end
        // of record 2 at 28.
        assertEquals(24, slice.start);
        assertEquals(28, slice.end);
        assertSame(reader.firstCache, slice.firstCache);
        assertSame(reader.thirdCache, slice.thirdCache);
        // Seeking forward skips the unread 201 and lands on the data of record 3.
        assertTrue(reader.seek(3));
        assertEquals(300, parcel.readInt());

        reader = new ParcelRecordIndex(parcel, 0, parcel.dataSize(), "", null, null, null);
        // No record has id 0, so seek reports false.
        assertFalse(reader.seek(0));
        parcel.recycle();
    }
}
