package app.call

/**
 * Result of redeeming an invite (code or link) at /api/invites/redeem: [DeviceMemberSuccess] with
 * the new device and member ids, or [SignInFailure] with the message to show.
 */
sealed interface SignalMarker
