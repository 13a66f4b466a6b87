/*
 * Sign-in state carrying the list of people to choose from. Equality and hashing come straight
 * from that list.
 */
package app.call;

import java.util.ArrayList;

public final class PeopleChoice implements ParentSignInState {
    public final java.util.List<Person> people;

    public PeopleChoice(java.util.List<Person> people) {
        this.people = people;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this != obj) {
            // Two instances are equal when their lists hold equal people in the same order.
            return (obj instanceof PeopleChoice) && this.people.equals(((PeopleChoice) obj).people);
        }
        return true;
    }

    @Override
// java.lang.Object
    public final int hashCode() {
        return this.people.hashCode();
    }

    @Override // java.lang.Object
    public final String toString() {
        return "Choose(people=" + this.people + ")";
    }
}
