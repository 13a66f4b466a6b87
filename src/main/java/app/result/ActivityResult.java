/*
 * Holds an activity's result code and optional data Intent and carries both through a Parcel.
 * writeToParcel writes the code, then a 0/1 presence flag, then the Intent only when there is one.
 * The Parcel constructor reads the fields back in that same order, so the two methods must always
 * change together. toString prints the two standard codes by name.
 */
package app.result;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelableCreator;

/**
 * 액티비티 결과 — 결과 코드와 데이터 {@link Intent}를 담아 Parcel로 주고받는다.
 */
public final class ActivityResult implements Parcelable {

    /**
     * 활동 결과 코드.
     */
    public final int resultCode;

    /**
     * 활동 데이터 {@link Intent}. 없으면 null.
     */
    public final Intent data;

    @Override
    public String toString() {
        // Activity.RESULT_OK (-1) prints as "RESULT_OK" and RESULT_CANCELED (0) as
        // "RESULT_CANCELED". Any other code prints as a number, so 5 shows as "5".
        return
                new StringBuilder("ActivityResult{")
                .append("resultCode=")
                .append(resultCode == Activity.RESULT_OK ? "RESULT_OK" : resultCode == Activity.RESULT_CANCELED ? "RESULT_CANCELED" :
                        String.valueOf(resultCode))
                .append(", data=")
                .append(data)
                .append('}')
                .toString();

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(resultCode);
        // The flag tells the reader whether Intent data follows, which is how a null data survives
        // the round trip.
        parcel.writeInt(data == null ? 0 : 1);
        if (data != null) {
            data.writeToParcel(parcel, flags);
        }
    }

    public ActivityResult(Parcel parcel) {
        resultCode = parcel.readInt();
        // The flag is read first. A nonzero flag means Intent bytes follow, and Intent.CREATOR
        // rebuilds the Intent from them.
        data = parcel.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(parcel);
    }

    /**
     * @param resultCode 활동 결과 코드
     * @param data 활동 데이터 {@link Intent}
     */
    public ActivityResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;

    }


    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Creator<ActivityResult> CREATOR = new ParcelableCreator(15);

}
