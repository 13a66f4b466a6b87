package v4;

import java.util.concurrent.atomic.AtomicLongFieldUpdater;

import o4.w0_2;

public abstract class h_2 extends w0_2 {
    public c_2 c;

    @Override
    public final void t(b4.i_2 context, Runnable runnable) {
        // Every runnable goes to c.p with l_2.g, and the context argument is not used.
        c_2 scheduler = this.c;
        AtomicLongFieldUpdater updater = c_2.i;
        scheduler.p(runnable, l_2.g);
    }
}
