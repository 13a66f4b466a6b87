/*
 * Sorts ChatEntry objects by the time of each member's last ChatMessage, looked up by memberId in
 * the map it is given.
 */
package app.call;

import java.util.Comparator;
import java.util.LinkedHashMap;

public final class LinkedMapComparator implements Comparator {
    public final LinkedHashMap map;

    public LinkedMapComparator(LinkedHashMap map) {
        this.map = map;
    }

    // Orders entries by the time of their last message, newest first
    @Override
    public final int compare(Object a, Object b) {
        ChatEntry entryA = (ChatEntry) a;
        ChatEntry entryB = (ChatEntry) b;
        LinkedHashMap lastMessages = map;
        ChatMessage lastB = (ChatMessage) lastMessages.get(entryB.memberId);
        // A member with no entry in the map counts as time 0, so it sorts after any member with a
        // positive time.
        Long timeB = lastB != null ? lastB.at : 0L;
        ChatMessage lastA = (ChatMessage) lastMessages.get(entryA.memberId);
        Long timeA = lastA != null ? lastA.at : 0L;
        // The arguments are swapped: with A at 100 and B at 200, compareValues(200, 100) is
        // positive, so B comes first.
        int result = kotlin.comparisons.ComparisonsKt.compareValues(timeB, timeA);
        return result;
    }
}
