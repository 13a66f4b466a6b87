/*
 * Logs profile-installer diagnostics and results, with its behaviour picked by the kind value
 * fixed at construction. Kind 12 logs nothing in either callback. Results map to named strings:
 * codes 6, 7 and 8 go to the error log with the operation as a throwable, and all other codes go
 * to the debug log. currentTime picks its clock by kind.
 */
package app.profile

import android.os.SystemClock
import android.util.Log
import androidx.profileinstaller.ProfileInstaller

class ProfileInstallSupport(val kind: Int) : ProfileInstaller.DiagnosticsCallback {
    override fun onDiagnosticReceived(code: Int, data: Any?) {
        // Kind 12 stays silent here and in onResultReceived. All other kinds log.
        when (this.kind) {
            12 -> {
            }
            else -> Log.d(
                "ProfileInstaller",
                "DIAGNOSTIC_PROFILE_IS_COMPRESSED"
            )
        }
    }

    private fun clearState() {
    }

    private fun discardResult(resultCode: Int, operation: Any?) {
    }

    override fun onResultReceived(resultCode: Int, operation: Any?) {
        when (this.kind) {
            12 -> {
            }
            else -> {
                val resultMessage: String?
                resultMessage = when (resultCode) {
                    1 -> "RESULT_INSTALL_SUCCESS"
                    2 -> "RESULT_ALREADY_INSTALLED"
                    3 -> "RESULT_UNSUPPORTED_ART_VERSION"
                    4 -> "RESULT_NOT_WRITABLE"
                    5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
                    6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
                    7 -> "RESULT_IO_EXCEPTION"
                    8 -> "RESULT_PARSE_EXCEPTION"
                    10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
                    11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
                    else -> ""
                }
                // Only codes 6, 7 and 8 reach Log.e. For example, code 2 logs at debug and
                // returns, while code 7 skips the debug branch. Unnamed codes such as 9 log an
                // empty message.
                if (resultCode != 6 && resultCode != 7) {
                    if (resultCode != 8) {
                        Log.d("ProfileInstaller", resultMessage)
                        return
                    }
                }
                // The cast requires operation to be null or a Throwable.
                Log.e("ProfileInstaller", resultMessage, operation as Throwable?)
            }
        }
    }

    fun currentTime(): Long {
        // Kind 9 returns time since boot, which does not jump when the wall clock is changed.
        // Every other kind returns wall-clock milliseconds.
        if (this.kind != 9) {
            return System.currentTimeMillis()
        }
        return SystemClock.elapsedRealtime()
    }

    companion object {
        @JvmField
        var instance: ProfileInstallSupport? = null
    }
}
