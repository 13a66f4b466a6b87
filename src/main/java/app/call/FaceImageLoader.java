/*
 * Downloads one face photo over HTTP on the calling thread, writes the bytes to that face's file
 * and, if they decode, caches a round drawable keyed by faceId and size. It shares state held in
 * FaceImageCache: the HTTP client, the drawable cache, the failed set and the loading set. Every
 * outcome is written to EventLog, and invoke removes faceId from the loading set on each exit.
 */
package app.call;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Downloads one face image by faceId, stores the bytes on disk and caches a circular drawable of the
 * given size.
 */
public final class FaceImageLoader implements Function0<Unit> {
    public final String faceId;
    public final Context context;
    public final int sizePx;

    public FaceImageLoader(int sizePx, Context context, String faceId) {
        this.faceId = faceId;
        this.context = context;
        this.sizePx = sizePx;
    }

    @Override
    public final Unit invoke() {
        String faceId = this.faceId;
        Context context = this.context;
        int sizePx = this.sizePx;
        ConcurrentHashMap.KeySetView loadingFaces = FaceImageCache.loadingFaces;
        try {
            try {
                Request.Builder builder = new Request.Builder();
                // Base address with any trailing '/' removed
                String baseUrl = CallHelper.INSTANCE.getBaseUrl();
                // Steps back over trailing slashes. For example, a base of "host/api//" leaves end
                // on 'i', so the address becomes "host/api/faces/<id>.jpg". A base made only of
                // slashes leaves end at -1 and an empty prefix.
                int end = baseUrl.length() - 1;
                while (end >= 0 && baseUrl.charAt(end) == '/') {
                    end--;
                }
                builder.url(baseUrl.substring(0, end + 1) + "/faces/" + faceId + ".jpg");
                // execute is synchronous and blocks until the server answers, so invoke has to run
                // off the main thread.
                Response response = FaceImageCache.httpClient.newCall(builder.build()).execute();
                try {
                    if (response.isSuccessful()) {
                        ResponseBody responseBody = response.body();
                        if (responseBody != null) {
                            byte[] bytes = responseBody.bytes();
                            File faceFile = FaceImageCache.getFaceFile(context, faceId);
                            // The file is written before decoding, so bytes that do not decode are
                            // still stored on disk but get no cache entry.
                            kotlin.io.FilesKt.writeBytes(faceFile, bytes);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            if (bitmap != null) {
                                // The key combines faceId and sizePx, so the same face requested
                                // at two sizes is cached as two separate drawables.
                                FaceImageCache.drawableCache.put(FaceImageCache.faceKey(faceId, sizePx), FaceImageCache.makeCircleDrawable(context, bitmap, sizePx));
                                SimpleDateFormat simpleDateFormat = EventLog.timestampFormat;
                                EventLog.log(context, "얼굴 사진 받음: " + faceId);
                            }
                        }
                    } else {
                        // Only a non-success status marks the faceId failed; exceptions are logged
                        // but leave failedFaces unchanged.
                        FaceImageCache.failedFaces.add(faceId);
                        SimpleDateFormat simpleDateFormat2 = EventLog.timestampFormat;
                        EventLog.log(context, "얼굴 사진 없음: " + faceId + " (" + response.code() + ")");
                    }
                } catch (Throwable t) {
                    // closeFinally closes the response while keeping t as the primary error. t
                    // then goes to the outer handlers.
                    kotlin.io.CloseableKt.closeFinally(response, t);
                    throw t;
                }
                // Only the normal path reaches this close; the catch above closes the response
                // when an error is thrown.
                response.close();
            } catch (Exception e) {
                SimpleDateFormat simpleDateFormat3 = EventLog.timestampFormat;
                EventLog.log(context, "얼굴 사진 실패: " + faceId + " (" + e.getMessage() + ")");
            }
            // faceId leaves loadingFaces on every path, including a rethrow, so a later load for it
            // can start.
            loadingFaces.remove(faceId);
            return Unit.INSTANCE;
        } catch (Throwable th) {
            // Errors that are not Exceptions skip the logging catch and arrive here.
            loadingFaces.remove(faceId);
            throw th;
        }
    }
}
