/*
 * Parcelable wrapper around one KeyMap, written as an id in field 1 and the nested map in field 2.
 * ParcelCreator kind 28 reads it back. The one-argument constructor fixes the id at 1.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class KeyMapHolder extends AbstractSafeParcelable {
    public static final Parcelable.Creator<KeyMapHolder> CREATOR;
    public final int id;
    public final KeyMap keyMap;

    public KeyMapHolder(KeyMap keyMap) {
        this.id = 1;
        this.keyMap = keyMap;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.id);
        // The caller's write flags are passed on to the nested KeyMap.
        SafeParcelWriter.writeParcelable(parcel, 2, this.keyMap, flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }

    static {
        CREATOR = new ParcelCreator(28);
    }

    public KeyMapHolder(int id, KeyMap keyMap) {
        this.id = id;
        this.keyMap = keyMap;
    }
}
