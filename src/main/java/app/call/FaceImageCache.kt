/*
 * Supplies process-wide avatar drawables. getAvatarDrawable first tries loadFaceDrawable, which
 * checks the memory cache by face id and size and then decodes faces/<id>.jpg into a circular
 * bitmap. If neither works, it starts one FaceImageLoader thread per face id and returns null.
 * Without a face, the avatar is a rounded square in a background colour with an animal grid on
 * top, both chosen by IconRenderer.slotFor(seed). That icon is cached per seed and size. Every
 * cache here is a concurrent collection.
 */
package app.call

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import okhttp3.OkHttpClient
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

object FaceImageCache {
    /**
     * Connect timeout is 15 seconds; read and write timeouts keep OkHttp's builder defaults.
     */
    @JvmField
    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .build()

    @JvmField
    val drawableCache = ConcurrentHashMap<String, Drawable>()

    /** A face drawable's key in [drawableCache]: size is part of it, as for the letter icons, e.g. "f1@96". */
    @JvmStatic
    fun faceKey(faceId: String, sizePx: Int): String = "$faceId@$sizePx"

    /**
     * Keyed by the bare face id, not by size. Once an id is here, every size returns null without
     * touching the disk, unless a drawable for that size is already in drawableCache.
     */
    @JvmField
    val failedFaces = ConcurrentHashMap.newKeySet<String>()

    /**
     * Keyed by face id only, so one download thread serves all sizes of a face.
     */
    @JvmField
    val loadingFaces = ConcurrentHashMap.newKeySet<String>()

    @JvmField
    val letterIconCache = ConcurrentHashMap<String, Drawable>()

    @JvmStatic
    fun getAvatarDrawable(
        context: Context,
        name: String,
        faceId: String,
        sizePx: Int,
        key: String,
    ): Drawable {
        loadFaceDrawable(sizePx, context, faceId)?.let {
            return it
        }
        // 얼굴 사진이 없으면 색 배경에 그림을 얹은 아이콘을 만든다.
        val seed = key.ifEmpty { name }
        // For example, an empty key, the name "Mina" and size 96 give "Mina@96". Equal seeds
        // always get the same colour and animal.
        val cacheKey = "$seed@$sizePx"
        // putIfAbsent 로 동시 호출에도 같은 인스턴스를 돌려준다.
        return letterIconCache[cacheKey] ?: run {
            val drawable = run {
                val resources = context.resources
                // The corner radius is 30% of the side, so a 96-px icon gets 28.8-px corners.
                val cornerRadius = sizePx * 0.3f
                val output = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(output)
                val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = IconRenderer.backgroundColors[IconRenderer.slotFor(seed)]
                }
                canvas.drawRoundRect(
                    0f, 0f, sizePx.toFloat(), sizePx.toFloat(),
                    cornerRadius, cornerRadius, bgPaint,
                )
                val grid = IconRenderer.renderGrid(
                    IconRenderer.animalGrids[IconRenderer.slotFor(seed)],
                    (sizePx * 0.72f).toInt(),
                    emptyMap(),
                )
                canvas.drawBitmap(
                    grid,
                    (sizePx - grid.getWidth()) / 2f,
                    (sizePx - grid.getHeight()) / 2f,
                    null,
                )
                BitmapDrawable(resources, output).apply {
                    setBounds(0, 0, sizePx, sizePx)
                    // Turning off filtering keeps the grid's pixel edges hard when the drawable is
                    // scaled.
                    isFilterBitmap = false
                }
            }
            // Two racing callers may both render a bitmap. The loser's copy is thrown away.
            letterIconCache.putIfAbsent(cacheKey, drawable) ?: drawable
        }
    }

    @JvmStatic
    fun getFaceFile(context: Context, faceId: String): File {
        val facesDir = File(context.filesDir, "faces")
        facesDir.mkdirs()
        return File(facesDir, "$faceId.jpg")
    }

    @JvmStatic
    fun makeCircleDrawable(context: Context, bitmap: Bitmap, sizePx: Int): BitmapDrawable {
        // This is a centred square crop. For example, a 400x300 photo gives dim 300 and a source
        // rect of (50,0)-(350,300).
        val dim = minOf(bitmap.width, bitmap.height)
        val srcRect = Rect(
            (bitmap.width - dim) / 2,
            (bitmap.height - dim) / 2,
            (bitmap.width + dim) / 2,
            (bitmap.height + dim) / 2,
        )
        val output = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)

        // The oval is drawn first as an opaque mask. SRC_IN then keeps photo pixels only inside
        // it, so the corners stay transparent; swapping the two draws would lose the mask.
        canvas.drawOval(RectF(0f, 0f, sizePx.toFloat(), sizePx.toFloat()), Paint(Paint.ANTI_ALIAS_FLAG))
        canvas.drawBitmap(
            bitmap,
            srcRect,
            RectF(0f, 0f, sizePx.toFloat(), sizePx.toFloat()),
            Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN) },
        )

        return BitmapDrawable(context.resources, output).apply {
            setBounds(0, 0, sizePx, sizePx)
        }
    }

    @JvmStatic
    fun loadFaceDrawable(sizePx: Int, context: Context, faceId: String): Drawable? {
        // A blank id returns null, so getAvatarDrawable falls back to the generated icon.
        if (faceId.isBlank()) return null

        drawableCache[faceKey(faceId, sizePx)]?.let { return it }
        if (failedFaces.contains(faceId)) return null

        val appContext = context.applicationContext
        val file = getFaceFile(appContext, faceId)
        // A missing file, a failed decode or a thrown exception all leave cached as null, and each
        // one falls through to the download path below.
        val cached = if (file.exists()) {
            runCatching {
                BitmapFactory.decodeFile(file.absolutePath)?.let {
                    makeCircleDrawable(appContext, it, sizePx)
                }
            }.getOrNull()
        } else {
            null
        }

        if (cached != null) {
            drawableCache[faceKey(faceId, sizePx)] = cached
            return cached
        }

        // add() returns true only for the first caller of an id, so later calls while it is
        // loading start no second thread.
        if (loadingFaces.add(faceId)) {
            thread(
                name = "face-$faceId",
                block = FaceImageLoader(sizePx, appContext, faceId),
            )
        }
        // Null only means no face drawable is ready yet; the caller shows its fallback meanwhile.
        return null
    }
}
