package app.parcel;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * Parcelable wrapping a {@link PendingIntent}.
 */
public class PendingIntentParcelable extends n0.a_2 {

    @NonNull
    public static final Parcelable.Creator<PendingIntentParcelable> CREATOR = new PendingIntentParcelableCreator();
    /**
     * May be null: the creator builds an instance with null when field 1 is absent.
     */
    public final PendingIntent pendingIntent;
    public PendingIntentParcelable(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    /**
     * Returns the pending intent.
     *
     * @return The pending intent.
     */
    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    /**
     * Writes the pending intent as field 1.
     *
     * @param out
     *         the parcel to write to
     * @param flags
     *         Additional flags.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        int headerStartPos = n0.c_2.a(out);
        // Field 1 must match the number PendingIntentParcelableCreator reads. The write flags are
        // passed through unchanged.
        n0.c_2.m(out, 1, getPendingIntent(), flags, false);
        n0.c_2.b(out, headerStartPos);
    }
}
