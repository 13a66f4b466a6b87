/*
 * A suspend lambda that takes only a continuation. Its body rethrows a failed resume value and
 * otherwise completes with Unit, without ever suspending. invoke builds a fresh instance through
 * create and runs invokeSuspend on it, so each call gets its own coroutine frame.
 */
package app.call;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;

public final class ContinuationLambda extends SuspendLambda implements Function1<Object, Object> {
    @Override
    public final Continuation create(Continuation completion) {
        return new ContinuationLambda(1, completion);
    }

    @Override
    public final Object invoke(Object obj) {
        return ((ContinuationLambda) create((Continuation) obj)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        kotlin.coroutines.intrinsics.CoroutineSingletons suspended = kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED;
        // If the value the coroutine was resumed with carries a failure, throwOnFailure rethrows
        // it here. Otherwise the body finishes at once.
        kotlin.ResultKt.throwOnFailure(obj);
        return Unit.INSTANCE;
    }

    public ContinuationLambda(int arity, Continuation completion) {
        super(arity, completion);
    }
}
