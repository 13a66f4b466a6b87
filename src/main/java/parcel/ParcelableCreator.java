/*
 * Rebuilds ActivityResult or IntentSenderRequest objects from a Parcel, so each type gets its own
 * instance of this creator and createFromParcel and newArray always agree on the type.
 */
package parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.result.ActivityResult;
import app.result.IntentSenderRequest;

/**
 * One creator for two types, picked by kind: 15 ActivityResult, 16 IntentSenderRequest.
 */
public final class ParcelableCreator implements Parcelable.Creator {
    public final int kind;

    public ParcelableCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        // Any kind other than 15, not only 16, reads an IntentSenderRequest.
        return kind == 15 ? new ActivityResult(parcel) : new IntentSenderRequest(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return kind == 15 ? new ActivityResult[size] : new IntentSenderRequest[size];
    }
}
