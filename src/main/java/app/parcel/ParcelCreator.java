package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import n2.b_2;
import w1.f_2;
import w1.g_2;
import w1.h_2;

/**
 * One creator for five types, picked by kind: 0 NamedValue, 1 g_2, 2 h_2, 3 f_2, any other value
 * w1.d_2. newArray must keep the same mapping.
 */
public final class ParcelCreator implements Parcelable.Creator {
    public final int kind;

    public ParcelCreator(int i) {
        this.kind = i;
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        Parcel payload = null;
        int i = 0;
        switch (this.kind) {
            case 0: {
                int end = b_2.J(parcel);
                int version = 0;
                int value = 0;
                String str = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    // Casting to char keeps the low 16 bits of the header as the field id. Fields
                    // may come in any order; a repeated id overwrites the earlier value, and a
                    // missing one leaves 0 or null.
                    switch ((char) header) {
                        case 1:
                            version = b_2.x(header, parcel);
                            break;
                        case 2:
                            str = b_2.i(header, parcel);
                            break;
                        case 3:
                            value = b_2.x(header, parcel);
                            break;
                        // Ids other than 1 to 3 are not kept in any result field.
                        default:
                            b_2.F(header, parcel);
                            break;
                    }
                }
                b_2.o(end, parcel);
                return new NamedValue(version, str, value);
            }
            case 1: {
                int end = b_2.J(parcel);
                int version = 0;
                String str = null;
                w1.a_2 item = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            version = b_2.x(header, parcel);
                            break;
                        case 2:
                            str = b_2.i(header, parcel);
                            break;
                        case 3:
                            item = (w1.a_2) b_2.h(parcel, header, w1.a_2.CREATOR);
                            break;
                        default:
                            b_2.F(header, parcel);
                            break;
                    }
                }
                b_2.o(end, parcel);
                return new g_2(item, str, version);
            }
            case 2: {
                int end = b_2.J(parcel);
                // i is shared by cases 2 and 3 but starts at 0 on every call, since each call runs
                // only one case.
                ArrayList arrayList = null;
                String str = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            i = b_2.x(header, parcel);
                            break;
                        case 2:
                            arrayList = b_2.l(parcel, header, f_2.CREATOR);
                            break;
                        case 3:
                            str = b_2.i(header, parcel);
                            break;
                        default:
                            b_2.F(header, parcel);
                            break;
                    }
                }
                b_2.o(end, parcel);
                return new h_2(i, str, arrayList);
            }
            case 3: {
                int end = b_2.J(parcel);
                String str = null;
                ArrayList arrayList = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            i = b_2.x(header, parcel);
                            break;
                        case 2:
                            str = b_2.i(header, parcel);
                            break;
                        case 3:
                            arrayList = b_2.l(parcel, header, g_2.CREATOR);
                            break;
                        default:
                            b_2.F(header, parcel);
                            break;
                    }
                }
                b_2.o(end, parcel);
                return new f_2(i, str, arrayList);
            }
            default: {
                int end = b_2.J(parcel);
                int version = 0;
                h_2 mapping = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char field = (char) header;
                    if (field == 1) {
                        version = b_2.x(header, parcel);
                    } else if (field == 2) {
                        // Field 2 is kept as a separate Parcel holding a copy of size bytes.
                        int size = b_2.B(header, parcel);
                        int dataPosition = parcel.dataPosition();
                        if (size != 0) {
                            Parcel copy = Parcel.obtain();
                            copy.appendFrom(parcel, dataPosition, size);
                            // Moving past the copied bytes puts the loop at the next header;
                            // without it those bytes would be read as headers.
                            parcel.setDataPosition(dataPosition + size);
                            payload = copy;
                        } else {
                            // A zero size gives null, not an empty Parcel.
                            payload = null;
                        }
                    } else if (field != 3) {
                        b_2.F(header, parcel);
                    } else {
                        mapping = (h_2) b_2.h(parcel, header, h_2.CREATOR);
                    }
                }
                b_2.o(end, parcel);
                return new w1.d_2(version, payload, mapping);
            }
        }
    }

    /**
     * Array types follow the same kind order as createFromParcel.
     */
    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int i) {
        switch (this.kind) {
            case 0:
                return new NamedValue[i];
            case 1:
                return new g_2[i];
            case 2:
                return new h_2[i];
            case 3:
                return new f_2[i];
            default:
                return new w1.d_2[i];
        }
    }
}
