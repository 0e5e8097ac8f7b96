package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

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
        int enabled1 = n0.b_2.v(parcel);
        // Fields absent from the parcel keep these starting values, false and 0.
        boolean enabled = false;
        int count = 0;
        while (parcel.dataPosition() < enabled1) {
            int h = n0.b_2.p(parcel);
            // Any field number other than 1 or 2 takes the default branch and is not stored.
            switch (n0.b_2.l(h)) {
                case 1 -> enabled = n0.b_2.m(parcel, h);
                case 2 -> count = n0.b_2.r(parcel, h);
                default -> n0.b_2.u(parcel, h);
            }
        }
        n0.b_2.k(parcel, enabled1);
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
