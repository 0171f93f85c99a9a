package app.support;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import ani.appworld.AppUtils;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads a cover into an ImageView off the main thread. Params: cover URL, file name, cache
 * folder (AppUtils.coverPath) and "1" to keep a downloaded cover in that folder. A cover already
 * in the folder is read from disk; otherwise it is fetched over OkHttp (the client for the URL's
 * host). When the view's tag is a String (a recycled list row), the bitmap is only set while the
 * tag still names the same URL.
 */
public class CoverImageLoader extends AsyncTask<String, Void, Bitmap> {

    private final WeakReference<ImageView> imageRef;
    private final Object tag;

    public CoverImageLoader(ImageView imageView) {
        imageRef = new WeakReference<>(imageView);
        tag = imageView == null ? null : imageView.getTag();
    }

    /** The cached cover file for fileName in folder (characters a file name can't hold become '_'). */
    public static File coverFile(String folder, String fileName) {
        return new File(folder, fileName.replaceAll("[\\\\/:*?\"<>|]", "_"));
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        String url = params.length > 0 ? params[0] : null;
        String fileName = params.length > 1 ? params[1] : null;
        String folder = params.length > 2 ? params[2] : null;
        boolean keep = params.length > 3 && "1".equals(params[3]);
        File file = (AppUtils.isBlank(folder) || AppUtils.isBlank(fileName)) ? null : coverFile(folder, fileName);
        try {
            if (file != null && file.length() > 0) {
                Bitmap cached = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (cached != null) {
                    return cached;
                }
            }
            if (AppUtils.isBlank(url) || isCancelled()) {
                return null;
            }
            Request request = new Request.Builder().url(url).build();
            try (Response response = AppUtils.webViewPool().httpClientFor(url).newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    return null;
                }
                byte[] bytes = response.body().bytes();
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap != null && keep && file != null) {
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        out.write(bytes);
                    }
                }
                return bitmap;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ImageView imageView = imageRef.get();
        if (bitmap == null || imageView == null) {
            return;
        }
        // A recycled row now showing another anime keeps its own cover.
        if (tag instanceof String && !tag.equals(imageView.getTag())) {
            return;
        }
        imageView.setImageBitmap(bitmap);
    }
}
