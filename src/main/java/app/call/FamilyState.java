/*
 * Immutable value holding the family's members, name, label and friends, with equality, hashing
 * and text all built from these four fields.
 */
package app.call;

import java.util.ArrayList;
import java.util.List;

public final class FamilyState {
    public final List<Member> members;
    public final String familyName;
    public final String familyLabel;
    public final List<FriendInfo> friends;

    public FamilyState(List<Member> members, String familyName, String familyLabel, List<FriendInfo> friends) {
        this.members = members;
        this.familyName = familyName;
        this.familyLabel = familyLabel;
        this.friends = friends;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FamilyState)) return false;
        FamilyState other = (FamilyState) o;
        // Fields are compared with equals directly, so a null field in this instance throws
        // NullPointerException instead of comparing.
        return this.members.equals(other.members) &&
                this.familyName.equals(other.familyName) &&
                this.familyLabel.equals(other.familyLabel) &&
                this.friends.equals(other.friends);
    }

    @Override
    public final int hashCode() {
        // Uses the 31-multiplier scheme over the four fields in declaration order, so states that
        // are equal hash alike.
        int hash = ((members.hashCode() * 31 + familyName.hashCode()) * 31 + familyLabel.hashCode()) * 31;
        return this.friends.hashCode() + hash;
    }

    @Override
    public final String toString() {
        return "State(members=" + members + ", familyName=" + familyName + ", familyLabel=" + familyLabel + ", friends=" + friends + ")";
    }
}
