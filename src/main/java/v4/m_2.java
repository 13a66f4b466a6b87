package v4;

import o4.z_2;

public final class m_2 extends z_2 {
    /**
     * There is one shared instance. Unlike h_2, t sends runnables to e_2.d with l_2.h and ignores
     * the context.
     */
    public static final m_2 c = new m_2();

    @Override
    public final void t(b4.i_2 context, Runnable runnable) {
        h_2 dispatcher = e_2.d;
        j_2 taskContext = l_2.h;
        dispatcher.c.p(runnable, taskContext);
    }
}
