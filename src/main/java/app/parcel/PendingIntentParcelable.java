package app.parcel;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Parcelable wrapping a {@link PendingIntent}.
 */
public class PendingIntentParcelable extends AbstractSafeParcelable {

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
        int headerStartPos = SafeParcelWriter.beginObjectHeader(out);
        // Field 1 must match the number PendingIntentParcelableCreator reads. The write flags are
        // passed through unchanged.
        SafeParcelWriter.writeParcelable(out, 1, getPendingIntent(), flags, false);
        SafeParcelWriter.finishObjectHeader(out, headerStartPos);
    }
}
