package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Parcelable holding a level and a verbose flag.
 */
public class LevelParcelable extends AbstractSafeParcelable {

    @NonNull
    public static final Parcelable.Creator<LevelParcelable> CREATOR = new LevelParcelableCreator();
    public final int level;
    public final boolean verbose;

    /**
     * Creates an instance with verbose set to false.
     */
    public LevelParcelable(int theLevel) {
        // A one-argument instance always parcels verbose as false.
        this(theLevel, false);
    }

    /**
     * Returns the level.
     *
     * @return the level
     */
    public int getLevel() {
        return level;
    }

    /**
     * Writes the level as field 1 and the verbose flag as field 2.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        int headerStartPos = SafeParcelWriter.beginObjectHeader(out);
        // Field numbers must match LevelParcelableCreator: 1 is the level and 2 the flag.
        // StatusParcelable writes its boolean first instead.
        SafeParcelWriter.writeInt(out, 1, getLevel());
        SafeParcelWriter.writeBoolean(out, 2, verbose);
        SafeParcelWriter.finishObjectHeader(out, headerStartPos);
    }

    /**
     * Creates new instance with level and verbose flag.
     *
     * @param theLevel
     *         the level
     * @param theVerbose
     *         the verbose flag
     */
    public LevelParcelable(int theLevel, boolean theVerbose) {
        this.level = theLevel;
        this.verbose = theVerbose;
    }
}
