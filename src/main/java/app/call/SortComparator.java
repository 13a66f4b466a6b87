/*
 * Comparator whose mode picks the ordering. Mode 0 sorts files with the newest modified first,
 * modes 1 and 2 sort chat messages by at ascending, and other modes sort them descending.
 */
package app.call;

import java.io.File;
import java.util.Comparator;

public final class SortComparator implements Comparator {
    public final int mode;

    public SortComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (mode) {
            case 0:
                // The arguments are swapped to reverse the order, and Long.compare avoids the
                // overflow that subtraction could hit.
                return Long.compare(((File) second).lastModified(), ((File) first).lastModified());
            case 1:
                return Long.compare(((ChatMessage) first).at, ((ChatMessage) second).at);
            case 2:
                return Long.compare(((ChatMessage) first).at, ((ChatMessage) second).at);
            default:
                return Long.compare(((ChatMessage) second).at, ((ChatMessage) first).at);
        }
    }
}
