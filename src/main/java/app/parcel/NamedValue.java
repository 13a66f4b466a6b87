package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import s.c_2;
import s1.a_2;

public final class NamedValue extends a_2 {
    public static final Parcelable.Creator<NamedValue> CREATOR;
    public final int id;
    public final String name;
    public final int value;

    /**
     * New values always get id 1.
     */
    public NamedValue(String str, int i) {
        this.id = 1;
        this.name = str;
        this.value = i;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // Field ids 1, 2 and 3 must match case 0 of ParcelCreator, which rebuilds this class.
        int start = c_2.L(20293, parcel);
        c_2.P(parcel, 1, 4);
        parcel.writeInt(this.id);
        c_2.H(parcel, 2, this.name, false);
        c_2.P(parcel, 3, 4);
        parcel.writeInt(this.value);
        c_2.O(start, parcel);
    }

    static {
        CREATOR = new ParcelCreator(0);
    }

    public NamedValue(int i, String str, int value) {
        this.id = i;
        this.name = str;
        this.value = value;
    }
}
