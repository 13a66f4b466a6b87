package v4;

import o4.d0_2;

public final class k_2 extends i_2 {
    public final Runnable c;

    public k_2(Runnable runnable, long time, j_2 owner) {
        super(time, owner);
        this.c = runnable;
    }

    @Override
    public final void run() {
        // The finally block runs even when the wrapped runnable throws. b.getClass() then throws
        // NullPointerException if b is null.
        try {
            this.c.run();
        } finally {
            this.b.getClass();
        }
    }

    @Override
    public final String toString() {
        Runnable runnable = this.c;
        // The output lists the runnable's simple class name, d0_2.j of the runnable, a and b.
        return "Task[" + runnable.getClass().getSimpleName() + "@" + d0_2.j(runnable) + ", " + this.a + ", " + this.b + "]";
    }
}
