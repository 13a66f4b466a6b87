package app.call

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 이벤트 로그. 형식은 "MM-dd HH:mm:ss  메시지" 한 가지이며, 같은 줄을 Logcat(태그 MyHomePhone)과
 * `files/events.log`(시간순, 오래된 것부터) 두 곳에 남긴다. 파일이 4MB 를 넘으면 events.1.log 로
 * 넘기고 새로 시작한다.
 */
object EventLog {
    private const val TAG = "MyHomePhone"

    private const val MAX_LOG_BYTES = 4_194_304L

    private const val MAX_TAIL_BYTES = 2_097_152L

    @JvmField
    val timestampFormat: SimpleDateFormat = SimpleDateFormat("MM-dd HH:mm:ss", Locale.US)

    val logLock = Any()

    @JvmStatic
    fun log(context: Context, message: String) {
        Log.i(TAG, message)
        // The lock orders appends against rotation and readRecentLog. Logcat output stays outside
        // it, and write errors are swallowed so logging never throws to the caller.
        synchronized(logLock) {
            // The shared timestampFormat is only used under the lock.
            val line = "${timestampFormat.format(Date())}  $message\n"
            runCatching {
                val dir = context.applicationContext.filesDir
                val current = File(dir, "events.log")
                // The size is checked before appending, so the file can exceed 4MB by one line
                // before it rotates.
                if (current.length() > MAX_LOG_BYTES) {
                    rotateLog(context)
                }
                current.appendText(line)
            }
        }
    }

    /**
     * events.log 에서 최근 [maxLines]줄을 읽고, 모자라면 events.1.log 에서 채워 최신 줄이 맨 위가 되게
     * 돌려준다. 기록이 없거나 읽기에 실패하면 그 사실을 알리는 문구를 돌려준다.
     */
    fun readRecentLog(context: Context, maxLines: Int): String = synchronized(logLock) {
        runCatching {
            val dir = context.applicationContext.filesDir
            val recent = readTail(File(dir, "events.log"), maxLines)
            val combined = if (recent.size < maxLines) {
                // Older lines come first so the list stays chronological before it is reversed to
                // put the newest line on top.
                readTail(File(dir, "events.1.log"), maxLines - recent.size) + recent
            } else {
                recent
            }
            if (combined.isEmpty()) "(아직 기록 없음)" else combined.reversed().joinToString("\n")
        }.getOrElse { "(로그 읽기 실패: ${it.message})" }
    }

    /**
     * events.log 를 events.1.log 로 넘기고(이전 events.1.log 는 지운다) 새 파일 첫 줄에 안내를 남긴다.
     */
    fun rotateLog(context: Context) {
        val dir = context.applicationContext.filesDir
        val current = File(dir, "events.log")
        val previous = File(dir, "events.1.log")
        runCatching {
            if (previous.exists()) previous.delete()
            // If the rename fails, the notice is appended to the oversized file, and the check
            // below then deletes it.
            current.renameTo(previous)
            current.appendText(
                "${timestampFormat.format(Date())}  === 로그가 넘쳐서 이 파일을 새로 시작했습니다. " +
                    "이전 기록은 events.1.log 에 있습니다 (진단 화면과 업로드는 둘 다 읽습니다) ===\n",
            )
        }
        // 회전이 실패해 파일이 여전히 상한을 넘으면 지워서 다시 쌓이게 한다.
        if (current.exists() && current.length() > MAX_LOG_BYTES) {
            runCatching { current.delete() }
        }
    }

    /**
     * [file] 끝에서 빈 줄을 뺀 마지막 [maxLines]줄을 읽는다. 줄당 256바이트로 어림해 최대 2MB 까지만
     * 읽고, 파일 중간부터 읽었으면 잘렸을 수 있는 첫 줄은 버린다.
     */
    @Throws(IOException::class)
    fun readTail(file: File, maxLines: Int): List<String> {
        if (maxLines <= 0 || !file.exists()) return emptyList()
        val bytesPerLine = 256L
        val fileSize = file.length()
        // The estimate is 256 bytes per line. For example, 100 lines reads 25600 bytes; 8192 lines
        // or more hits the 2MB cap.
        val tailBytes = (maxLines * bytesPerLine).coerceAtMost(MAX_TAIL_BYTES)
        val start = (fileSize - tailBytes).coerceAtLeast(0L)
        val buffer = ByteArray((fileSize - start).toInt())
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(start)
            raf.readFully(buffer)
        }
        val raw = String(buffer, Charsets.UTF_8)
        // With no newline in the chunk, nothing is returned rather than a partial line.
        val body = if (start > 0) raw.substringAfter('\n', "") else raw
        return body.split('\n').filter { it.isNotEmpty() }.takeLast(maxLines)
    }
}
