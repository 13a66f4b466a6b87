package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import l1.t_2;
import s.c_2;
import s1.a_2;

public final class KeyMapHolder extends a_2 {
    public static final Parcelable.Creator<KeyMapHolder> CREATOR;
    public final int id;
    public final KeyMap keyMap;

    /**
     * New holders get id 1; the two-argument constructor keeps whatever id was read back.
     */
    public KeyMapHolder(KeyMap keyMap) {
        this.id = 1;
        this.keyMap = keyMap;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int start = c_2.L(20293, parcel);
        c_2.P(parcel, 1, 4);
        parcel.writeInt(this.id);
        // The write flags are passed on to the nested keyMap.
        c_2.G(parcel, 2, this.keyMap, i, false);
        c_2.O(start, parcel);
    }

    static {
        CREATOR = new t_2(28);
    }

    public KeyMapHolder(int i, KeyMap keyMap) {
        this.id = i;
        this.keyMap = keyMap;
    }
}
