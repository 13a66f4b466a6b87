package app.listeners

import android.content.Context
import android.content.SharedPreferences
import app.call.EventLog
import app.dispatch.TaskRunnable
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.elvevex.myhomephone.EnrollActivity

/**
 * Install-referrer listener of the enroll screen ([kind] 7). Once the store's referrer can be read,
 * it marks "referrerRead" in [prefs] so it is read only once, and hands an invite token found in it
 * (64 lowercase hex characters, as in an invite link) to [EnrollActivity.handleInviteLink].
 */
class MissedCall(
    private val prefs: SharedPreferences,
    private val activity: EnrollActivity,
    private val context: Context,
    private val client: InstallReferrerClient,
    private val kind: Int,
) : InstallReferrerStateListener {
    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        // Any other answer leaves the flag unset, so the next start tries again.
        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
            val referrer = runCatching { client.installReferrer.installReferrer }.getOrNull()
            prefs.edit().putBoolean("referrerRead", true).apply()
            val token = referrer?.let { Regex("[a-f0-9]{64}").find(it)?.value }
            if (token != null) {
                EventLog.log(context, "설치 리퍼러로 받은 초대")
                activity.runOnUiThread(TaskRunnable(11, activity, token))
            }
        }
        client.endConnection()
    }

    override fun onInstallReferrerServiceDisconnected() {}
}
