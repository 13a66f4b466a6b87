package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import l1.t_2;
import s.c_2;
import s1.a_2;

/**
 * Two-way lookup between names and int values, filled from NamedValue entries.
 */
public final class KeyMap extends a_2 {
    public static final Parcelable.Creator<KeyMap> CREATOR;
    public final int id;
    public final HashMap indexByName;
    public final SparseArray nameByIndex;

    /**
     * A repeated name or value keeps the last entry, so the two maps can differ in size.
     */
    public KeyMap(int i, ArrayList arrayList) {
        this.id = i;
        this.indexByName = new HashMap();
        this.nameByIndex = new SparseArray();
        int size = arrayList.size();
        for (int index = 0; index < size; index++) {
            NamedValue namedValue = (NamedValue) arrayList.get(index);
            String str = namedValue.name;
            int value = namedValue.value;
            this.indexByName.put(str, Integer.valueOf(value));
            this.nameByIndex.put(value, str);
        }
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int start = c_2.L(20293, parcel);
        c_2.P(parcel, 1, 4);
        parcel.writeInt(this.id);
        // Only indexByName is written, and the list follows HashMap order rather than the
        // constructor's input order.
        ArrayList arrayList = new ArrayList();
        HashMap hashMap = this.indexByName;
        for (String str : (Set<String>) hashMap.keySet()) {
            arrayList.add(new NamedValue(str, ((Integer) hashMap.get(str)).intValue()));
        }
        c_2.K(parcel, 2, arrayList, false);
        c_2.O(start, parcel);
    }

    static {
        CREATOR = new t_2(29);
    }
}
