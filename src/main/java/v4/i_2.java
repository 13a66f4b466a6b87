package v4;

/**
 * Subclasses get a and b set at construction. Both fields are left non-final.
 */
public abstract class i_2 implements Runnable {
    public long a;
    public j_2 b;

    public i_2(long time, j_2 owner) {
        this.a = time;
        this.b = owner;
    }
}
