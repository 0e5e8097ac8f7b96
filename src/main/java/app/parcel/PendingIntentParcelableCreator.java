package app.parcel;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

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
        int validate = n0.b_2.v(parcel);
        // Stays null if field 1 never appears in the parcel.
        PendingIntent pendingIntent = null;
        while (parcel.dataPosition() < validate) {
            int header = n0.b_2.p(parcel);
            // Only field 1 is read, with PendingIntent.CREATOR. Any other field number is not
            // stored.
            if (n0.b_2.l(header) != 1) {
                n0.b_2.u(parcel, header);
            } else {
                pendingIntent = (PendingIntent) n0.b_2.e(parcel, header, PendingIntent.CREATOR);
            }
        }
        n0.b_2.k(parcel, validate);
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
