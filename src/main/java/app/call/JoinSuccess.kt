/*
 * A JoinResult for a successful join that carries the member id and two flags. toString prints
 * them as Success.
 */
package app.call

// === JoinSuccess ===
// 합류에 성공한 결과다.
data class JoinSuccess(val memberId: String, val reusedMember: Boolean, val promoted: Boolean) : JoinResult {
    override fun toString(): String =
        "Success(memberId=$memberId, reusedMember=$reusedMember, promoted=$promoted)"
}
