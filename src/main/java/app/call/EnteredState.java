/*
 * Immutable sign-in state holding two flags, with equality, hashing and text output based on
 * exactly those two fields.
 */
package app.call;

public final class EnteredState implements ParentSignInState {
    public final boolean created;
    public final boolean self;

    public EnteredState(boolean created, boolean self) {
        this.created = created;
        this.self = self;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EnteredState)) {
            return false;
        }
        EnteredState enteredState = (EnteredState) obj;
        return this.created == enteredState.created && this.self == enteredState.self;
    }

    @Override
// java.lang.Object
    public final int hashCode() {
        // The hash is created's hash times 31 plus self's hash, which matches equals. For example,
        // created=true and self=false give 1231*31+1237 = 39398.
        return Boolean.hashCode(this.self) + (Boolean.hashCode(this.created) * 31);
    }

    @Override // java.lang.Object
    public final String toString() {
        return "Entered(created=" + this.created + ", self=" + this.self + ")";
    }
}
