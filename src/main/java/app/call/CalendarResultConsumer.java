/*
 * Receives an Integer result and appends it to the EventLog of the HomeActivity it was built with,
 * and does nothing else.
 */
package app.call;

import com.elvevex.myhomephone.HomeActivity;

import java.text.SimpleDateFormat;
import java.util.function.Consumer;

public final class CalendarResultConsumer implements Consumer {
    public final HomeActivity activity;

    public CalendarResultConsumer(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void accept(Object o) {
        HomeActivity activity = this.activity;
        // Any non-Integer argument throws ClassCastException, while null passes the cast and is
        // logged as the text null.
        Integer result = (Integer) o;
        boolean loggedState = HomeActivity.loggedKeyguardState;
        SimpleDateFormat format = EventLog.timestampFormat;
        EventLog.log(activity, "\ud0c0\uc77c \ucd94\uac00 \uc694\uccad \uacb0\uacfc=" + result);
    }
}
