/*
 * Parcelable pair of a name and an int value, written as id in field 1, name in field 2 and value
 * in field 3. ParcelCreator kind 0 decodes the same field numbers. The two-argument constructor
 * fixes the id at 1, and the three-argument one is what the decoder uses.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class NamedValue extends AbstractSafeParcelable {
    public static final Parcelable.Creator<NamedValue> CREATOR;
    public final int id;
    public final String name;
    public final int value;

    public NamedValue(String name, int value) {
        this.id = 1;
        this.name = name;
        this.value = value;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.id);
        SafeParcelWriter.writeString(parcel, 2, this.name, false);
        SafeParcelWriter.writeInt(parcel, 3, this.value);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }

    static {
        CREATOR = new ParcelCreator(0);
    }

    public NamedValue(int id, String name, int value) {
        this.id = id;
        this.name = name;
        this.value = value;
    }
}
