package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Creates {@link LevelParcelable} instances.
 */
public final class LevelParcelableCreator implements Parcelable.Creator {

    /**
     * Creates new instance from parcel.
     *
     * @param parcel
     *         the parcel to read from
     */
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Missing fields give level 0 and verbose false, the same as the one-argument constructor.
        int level = 0;
        boolean verbose = false;
        while (parcel.dataPosition() < end) {
            int h = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(h)) {
                // Case numbers must match LevelParcelable.writeToParcel, or the level and the flag
                // are swapped.
                case 1 -> level = SafeParcelReader.readInt(parcel, h);
                case 2 -> verbose = SafeParcelReader.readBoolean(parcel, h);
                default -> SafeParcelReader.skipUnknownField(parcel, h);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new LevelParcelable(level, verbose);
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
        return new LevelParcelable[size];
    }
}
