package app.parcel;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Creates {@link PendingIntentParcelable} instances.
 */
public final class PendingIntentParcelableCreator implements Parcelable.Creator {

    /**
     * Creates the {@code PendingIntentParcelable} from {@link Parcel}.
     *
     * @param parcel
     *         the parcel to read from
     */
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Stays null if field 1 never appears in the parcel.
        PendingIntent pendingIntent = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            // Only field 1 is read, with PendingIntent.CREATOR. Any other field number is not
            // stored.
            if (SafeParcelReader.getFieldId(header) != 1) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                pendingIntent = SafeParcelReader.createParcelable(parcel, header, PendingIntent.CREATOR);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new PendingIntentParcelable(pendingIntent);
    }

    /**
     * Returns a new array.
     *
     * @param size
     *         size of the array
     *
     * @return the new array
     */
    @Override
    public final Object[] newArray(int size) {
        return new PendingIntentParcelable[size];
    }
}
