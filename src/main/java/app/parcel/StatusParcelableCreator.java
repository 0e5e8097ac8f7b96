package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Creates {@link StatusParcelable} instances.
 */
public final class StatusParcelableCreator implements Parcelable.Creator {

    /**
     * Creates status from Parcel.
     *
     * @param parcel
     *         the parcel to read from
     */
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Fields absent from the parcel keep these starting values, false and 0.
        boolean enabled = false;
        int count = 0;
        while (parcel.dataPosition() < end) {
            int h = SafeParcelReader.readHeader(parcel);
            // Any field number other than 1 or 2 takes the default branch and is not stored.
            switch (SafeParcelReader.getFieldId(h)) {
                case 1 -> enabled = SafeParcelReader.readBoolean(parcel, h);
                case 2 -> count = SafeParcelReader.readInt(parcel, h);
                default -> SafeParcelReader.skipUnknownField(parcel, h);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new StatusParcelable(enabled, count);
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
        return new StatusParcelable[size];
    }
}
