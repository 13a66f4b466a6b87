package app.dispatch

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

/**
 * Runs [action] once a task has completed, whatever its outcome. [kind] 18 is the one use: after
 * the sign-in user's delete, when the family and account are gone.
 */
class HttpResult<T>(
    private val action: () -> Unit,
    private val kind: Int,
) : OnCompleteListener<T> {
    override fun onComplete(task: Task<T>) {
        action.invoke()
    }
}
