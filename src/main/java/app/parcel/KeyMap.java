/*
 * Parcelable two-way map between names and integer values, built from a list of NamedValue
 * entries. It is written as an id plus a rebuilt entry list, and ParcelCreator kind 29 reads it
 * back through the same constructor.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class KeyMap extends AbstractSafeParcelable {
    public static final Parcelable.Creator<KeyMap> CREATOR;
    public final int id;
    public final HashMap indexByName;
    public final SparseArray nameByIndex;

    public KeyMap(int id, ArrayList entries) {
        this.id = id;
        this.indexByName = new HashMap();
        this.nameByIndex = new SparseArray();
        int size = entries.size();
        for (int index = 0; index < size; index++) {
            NamedValue namedValue = (NamedValue) entries.get(index);
            String name = namedValue.name;
            int value = namedValue.value;
            // With duplicates, the last entry wins in each map separately. For example, entries
            // (a,1) and (b,1) give indexByName {a=1, b=1} but nameByIndex {1=b}.
            this.indexByName.put(name, Integer.valueOf(value));
            this.nameByIndex.put(value, name);
        }
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.id);
        // Entries are rebuilt from indexByName alone, so they come out in HashMap order rather
        // than input order. Names hidden in nameByIndex by a duplicate value are still written.
        ArrayList entries = new ArrayList();
        HashMap hashMap = this.indexByName;
        for (String name : (Set<String>) hashMap.keySet()) {
            entries.add(new NamedValue(name, ((Integer) hashMap.get(name)).intValue()));
        }
        // The id goes in field 1 and the list in field 2, the same field ids that ParcelCreator
        // reads.
        SafeParcelWriter.writeTypedList(parcel, 2, entries, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }

    static {
        CREATOR = new ParcelCreator(29);
    }
}
