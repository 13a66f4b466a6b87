/*
 * Immutable value describing one linked friend family, including its members, the set offered from
 * this side and its paired entries. equals, hashCode and toString cover all seven fields.
 */
package app.call;

import java.util.ArrayList;
import java.util.Set;

public final class FriendInfo {
    public final String inviteCode;
    public final boolean joined;
    public final String linkId;
    public final ArrayList<FriendMember> members;
    public final String name;
    public final Set myOffered;
    public final ArrayList<SidedPair> pairs;

    public FriendInfo(String linkId, String name, boolean joined, String inviteCode, ArrayList members, Set myOffered, ArrayList pairs) {
        this.linkId = linkId;
        this.name = name;
        this.joined = joined;
        this.inviteCode = inviteCode;
        this.members = members;
        this.myOffered = myOffered;
        this.pairs = pairs;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof FriendInfo) {
                FriendInfo other = (FriendInfo) obj;
                // Each reference field is dereferenced here, so these fields are expected to be
                // non-null. members and pairs compare element by element in order.
                return this.linkId.equals(other.linkId) && this.name.equals(other.name) && this.joined == other.joined
                        && this.inviteCode.equals(other.inviteCode) && this.members.equals(other.members)
                        && this.myOffered.equals(other.myOffered) && this.pairs.equals(other.pairs);
            }
            return false;
        }
        return true;
    }

    @Override
// java.lang.Object
    public final int hashCode() {
        // Folds the fields in the order linkId, name, joined, inviteCode, members, myOffered,
        // pairs. At each step the running value is multiplied by 31 and the next field's hash is
        // added.
        return this.pairs.hashCode() + ((this.myOffered.hashCode() + ((this.members.hashCode() + ((Boolean.hashCode(this.joined) + (this.linkId.hashCode() * 31 + this.name.hashCode()) * 31) * 31 + this.inviteCode.hashCode()) * 31) * 31)) * 31);
    }

    @Override // java.lang.Object
    public final String toString() {
        return "Friend(linkId=" + this.linkId + ", name=" + this.name + ", joined=" + this.joined + ", inviteCode=" + this.inviteCode + ", members=" + this.members + ", myOffered=" + this.myOffered + ", pairs=" + this.pairs + ")";
    }
}
