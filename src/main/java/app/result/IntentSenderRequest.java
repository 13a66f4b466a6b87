package app.result;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelableCreator;

/**
 * {@link IntentSender} 실행 요청 — Parcel로 주고받는다.
 */
public final class IntentSenderRequest implements Parcelable {

    /**
     * 실행할 {@link IntentSender}.
     */
    public final IntentSender intentSender;

    /**
     * 함께 담는 {@link Intent}. 이 클래스의 생성자로 만들면 null이다.
     */
    public final Intent fillInIntent;

    public final int flagsMask;

    public final int flagsValues;

    /**
     * 생성자.
     *
     * @param intentSender {@link IntentSender}
     * @param flagsMask 정수 값
     * @param flagsValues 정수 값
     */
    public IntentSenderRequest(IntentSender intentSender, int flagsMask, int flagsValues) {
        this.intentSender = intentSender;
        // This constructor never sets a fill-in intent. It is still written and read, so the
        // parcel layout stays the same.
        this.fillInIntent = null;
        this.flagsMask = flagsMask;
        this.flagsValues = flagsValues;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // writeParcelable records null values, so a null fillInIntent round-trips as null.
        parcel.writeParcelable(intentSender, flags);
        parcel.writeParcelable(fillInIntent, flags);
        parcel.writeInt(flagsMask);
        parcel.writeInt(flagsValues);

    }

    public IntentSenderRequest(Parcel parcel) {
        // The read order must match writeToParcel: the sender, the fill-in intent, the mask, then
        // the values.
        intentSender = parcel.readParcelable(IntentSender.class.getClassLoader());
        // Each object is read with its own class's loader.
        fillInIntent = parcel.readParcelable(Intent.class.getClassLoader());
        flagsMask = parcel.readInt();
        flagsValues = parcel.readInt();
    }


    public final static Creator<IntentSenderRequest> CREATOR =
            new ParcelableCreator(16);


}
