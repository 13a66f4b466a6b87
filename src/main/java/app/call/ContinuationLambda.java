package app.call;

import b4.d_2;
import d4.h_2;
import j4.l_2;
import x3.i_2;

public final class ContinuationLambda extends h_2 implements l_2 {
    @Override
    public final d_2 create(d_2 completion) {
        return new ContinuationLambda(1, (d_2) completion);
    }

    /**
     * Each call builds a fresh instance around the given completion.
     */
    @Override
    public final Object invoke(Object obj) {
        return ((ContinuationLambda) create((d_2) obj)).invokeSuspend(i_2.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        c4.a_2 suspended = c4.a_2.COROUTINE_SUSPENDED;
        a2.a_2.n(obj);
        return i_2.a;
    }

    public ContinuationLambda(int arity, d_2 completion) {
        super(arity, completion);
    }
}
