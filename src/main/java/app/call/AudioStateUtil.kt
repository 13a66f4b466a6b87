/*
 * Turns AudioManager and AudioDeviceInfo constants into readable names and Korean labels, and
 * reads one stream's audio state into a CallInfo. readAudioState is the only method that touches
 * the system: it reads volume, mute, mode and devices and formats the devices through
 * deviceTypeName. The other methods are pure lookups from an int to a string. streamTypes fixes
 * which streams the sound test offers.
 */
package app.call

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

object AudioStateUtil {
	@JvmField
	val streamTypes: List<Int>

	init {
		// The streams the sound test offers, in the order of its stream buttons.
		val array = arrayOf(
			AudioManager.STREAM_VOICE_CALL,
			AudioManager.STREAM_MUSIC,
			AudioManager.STREAM_RING,
			AudioManager.STREAM_ALARM,
		)
		// The spread copies the array into a read-only list that keeps the button order.
		val elements = listOf(*array)
		streamTypes = elements
	}

	@JvmStatic
	fun modeName(audioMode: Int): String {
		// Any mode not listed, including -1 from readAudioState when no AudioManager exists, maps
		// to the fallback label.
		return when (audioMode) {
			AudioManager.MODE_NORMAL -> "NORMAL"
			AudioManager.MODE_RINGTONE -> "RINGTONE"
			AudioManager.MODE_IN_CALL -> "IN_CALL"
			AudioManager.MODE_IN_COMMUNICATION -> "IN_COMMUNICATION"
			AudioManager.MODE_CALL_SCREENING -> "CALL_SCREENING"
			else -> "정의되지 않음"
		}
	}

	@JvmStatic
	fun deviceTypeName(deviceType: Int): String {
		val label = when (deviceType) {
			AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "이어피스"
			AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "스피커"
			AudioDeviceInfo.TYPE_WIRED_HEADSET -> "유선이어폰(마이크 있음)"
			AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "유선이어폰"
			AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "블루투스(통화)"
			AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "블루투스(음악)"
			AudioDeviceInfo.TYPE_HDMI -> "HDMI"
			AudioDeviceInfo.TYPE_USB_DEVICE -> "USB 기기"
			AudioDeviceInfo.TYPE_USB_HEADSET -> "USB 이어폰"
			AudioDeviceInfo.TYPE_BLE_HEADSET -> "블루투스LE"
			AudioDeviceInfo.TYPE_TELEPHONY -> "통신망"
			else -> "알 수 없음"
		}
		// The raw type number is always appended, so TYPE_BUILTIN_SPEAKER (2) becomes "스피커(2)" and
		// an unknown type still shows its number.
		return "$label($deviceType)"
	}

	@JvmStatic
	fun readAudioState(context: Context, streamType: Int): CallInfo {
		val am = context.getSystemService(AudioManager::class.java)

		// Without an AudioManager, volumes and mode fall back to -1, mute to false and the device
		// list to empty.
		val volume = am?.getStreamVolume(streamType) ?: -1
        val maxVolume = am?.getStreamMaxVolume(streamType) ?: -1
        val muted = am?.isStreamMute(streamType) ?: false
        val audioMode = am?.mode ?: -1
        // Below Android 12 (S) this is always null, so the "none" label is shown.
        val communicationDevice =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am?.communicationDevice
            else null
        val communicationDeviceName =
            if (communicationDevice == null) "없음 (통화 중이 아님)"
            else "${deviceTypeName(communicationDevice.type)} [기기 이름: ${communicationDevice.productName}]"
        // Two devices of the same type yield identical labels; toSet drops the repeat and keeps
        // the first-seen order.
        val outputDevices =
            am?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)?.map { deviceTypeName(it.type) }
                ?.toSet()?.toList() ?: emptyList()

        return CallInfo(
            streamType,
            volume,
            maxVolume,
            muted,
            audioMode,
            communicationDeviceName,
            outputDevices,
        )
    }

	@JvmStatic
	fun streamName(streamType: Int): String {
		// An unlisted value such as 99 yields "STREAM_99".
		return when (streamType) {
			AudioManager.STREAM_VOICE_CALL -> "STREAM_VOICE_CALL"
			AudioManager.STREAM_SYSTEM -> "STREAM_SYSTEM"
			AudioManager.STREAM_RING -> "STREAM_RING"
			AudioManager.STREAM_MUSIC -> "STREAM_MUSIC"
			AudioManager.STREAM_ALARM -> "STREAM_ALARM"
			AudioManager.STREAM_NOTIFICATION -> "STREAM_NOTIFICATION"
			AudioManager.STREAM_DTMF -> "STREAM_DTMF"
			else -> "STREAM_$streamType"
		}
	}

	@JvmStatic
	fun streamLabel(streamType: Int): String {
		return when (streamType) {
			AudioManager.STREAM_MUSIC -> "미디어"
			AudioManager.STREAM_NOTIFICATION -> "알림"
			AudioManager.STREAM_ALARM -> "알람"
			AudioManager.STREAM_RING -> "벨"
			AudioManager.STREAM_VOICE_CALL -> "통화"
			AudioManager.STREAM_SYSTEM -> "시스템"
			AudioManager.STREAM_DTMF -> "버튼음"
			else -> "알 수 없음"
		}
	}
}
