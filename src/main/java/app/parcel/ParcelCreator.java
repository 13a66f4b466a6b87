/*
 * Decodes the three parcel types from a SafeParcel stream. Each read gets the object's end offset
 * from its header, reads field headers until it reaches that offset, keeps known field ids and
 * skips the rest, then checks that it stopped exactly at the end. Kinds 28 and 29 share one loop
 * and differ only in what field 2 holds and which object is built.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * The creator picked by kind: 0 NamedValue, 28 KeyMapHolder, 29 KeyMap. newArray must keep the
 * same mapping.
 */
public final class ParcelCreator implements Parcelable.Creator {
    public final int kind;

    public ParcelCreator(int kind) {
        this.kind = kind;
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        switch (this.kind) {
            case 0: {
                int end = SafeParcelReader.validateObjectHeader(parcel);
                // These defaults stay when a field is absent: version 0, value 0, name null.
                int version = 0;
                int value = 0;
                String name = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    // Casting to char keeps the low 16 bits of the header, which is the field id;
                    // the other branch gets the same id with getFieldId.
                    switch ((char) header) {
                        case 1:
                            version = SafeParcelReader.readInt(parcel, header);
                            break;
                        case 2:
                            name = SafeParcelReader.createString(parcel, header);
                            break;
                        case 3:
                            value = SafeParcelReader.readInt(parcel, header);
                            break;
                        default:
                            // Unknown field ids are skipped using their encoded size, so extra
                            // fields do not stop decoding.
                            SafeParcelReader.skipUnknownField(parcel, header);
                            break;
                    }
                }
                // Throws if reading went past end, which means the parcel is malformed.
                SafeParcelReader.ensureAtEnd(parcel, end);
                return new NamedValue(version, name, value);
            }
            case 28:
            case 29: {
                int end = SafeParcelReader.validateObjectHeader(parcel);
                int version = 0;
                Object content = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch (SafeParcelReader.getFieldId(header)) {
                        case 1:
                            version = SafeParcelReader.readInt(parcel, header);
                            break;
                        case 2:
                            // Field 2 holds a nested KeyMap for kind 28 and a typed NamedValue
                            // list for kind 29, matching what each writeToParcel writes.
                            content = this.kind == 28
                                    ? SafeParcelReader.createParcelable(parcel, header, KeyMap.CREATOR)
                                    : SafeParcelReader.createTypedList(parcel, header, NamedValue.CREATOR);
                            break;
                        default:
                            SafeParcelReader.skipUnknownField(parcel, header);
                            break;
                    }
                }
                SafeParcelReader.ensureAtEnd(parcel, end);
                // A parcel without field 2 leaves content null. KeyMapHolder then holds a null
                // map, and the KeyMap constructor throws on entries.size().
                return this.kind == 28
                        ? new KeyMapHolder(version, (KeyMap) content)
                        : new KeyMap(version, (ArrayList) content);
            }
            default:
                // Kinds other than 0, 28 and 29 are rejected here and in newArray.
                throw new IllegalArgumentException("no creator of kind " + this.kind);
        }
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        switch (this.kind) {
            case 0:
                return new NamedValue[size];
            case 28:
                return new KeyMapHolder[size];
            case 29:
                return new KeyMap[size];
            default:
                throw new IllegalArgumentException("no creator of kind " + this.kind);
        }
    }
}
