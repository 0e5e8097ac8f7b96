package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Parcelable holding an enabled flag and a count.
 */
public class StatusParcelable extends AbstractSafeParcelable {

    @NonNull
    public static final Parcelable.Creator<StatusParcelable> CREATOR = new StatusParcelableCreator();
    /**
     * Both fields are final, so an instance never changes after it is built or read.
     */
    public final boolean enabled;
    public final int count;

    /**
     * Creates a {@code StatusParcelable} to parcel.
     *
     * @param isEnabled
     *         the enabled flag
     * @param theCount
     *         the count
     */
    public StatusParcelable(boolean isEnabled, int theCount) {
        this.enabled = isEnabled;
        this.count = theCount;
    }

    /**
     * Returns {@code enabled}.
     *
     * @return {@code enabled}
     */
    public boolean getEnabled() {
        return this.enabled;
    }

    /**
     * Returns {@code count}.
     *
     * @return {@code count}
     */
    public int getCount() {
        return this.count;
    }

    /**
     * Writes the flag as field 1 and the count as field 2.
     *
     * @param out
     *         the parcel to write to
     * @param flags
     *         write flags
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        int headerStartPos = SafeParcelWriter.beginObjectHeader(out);
        // Field numbers 1 and 2 must match the cases in StatusParcelableCreator; changing one side
        // only drops values or swaps them.
        SafeParcelWriter.writeBoolean(out, 1, getEnabled());
        SafeParcelWriter.writeInt(out, 2, getCount());
        SafeParcelWriter.finishObjectHeader(out, headerStartPos);
    }
}
