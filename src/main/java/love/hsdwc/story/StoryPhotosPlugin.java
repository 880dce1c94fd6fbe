/*
 * Downloads an image from a checked HTTPS address and stores it on the device. On Android 10 and
 * later it goes into the shared Pictures collection; on older releases it goes to a document the
 * user picks. save checks the address and claims the busy flag. The picker path returns through
 * destinationSelected, and both paths end in download, which runs on one background thread.
 * download follows checked redirects and caps the size into a cache file. It then confirms the
 * file decodes as an image and passes it to saveFile. Every exit clears busy, so only one save
 * runs at a time.
 */
package love.hsdwc.story;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "StoryPhotos")
public class StoryPhotosPlugin extends Plugin {

  /**
   * One worker thread runs downloads in order and off the UI thread.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * Claimed in save and released on every exit path of save, destinationSelected and download.
   */
  private final AtomicBoolean busy = new AtomicBoolean(false);

  // Accepts only HTTPS URLs on the known photo hosts.
  static URL imageURL(String value) throws Exception {
    URL url = new URL(value);
    // Lowercased with Locale.ROOT so the host comparisons below don't depend on the device locale.
    String host = url.getHost().toLowerCase(Locale.ROOT);
    boolean trusted =
      "https".equals(url.getProtocol()) &&
      url.getUserInfo() == null &&
      (url.getPort() == -1 || url.getPort() == 443) &&
      (
        host.equals("story.example") ||
        host.equals("photos.supabase.example") ||
        host.matches("[a-z0-9-]+\\.oss-[a-z0-9-]+\\.aliyuncs\\.com")
      );
    if (!trusted) throw new Exception("照片地址无效，请重新打开照片。");
    return url;
  }

  @PluginMethod
  public void save(PluginCall call) {
    // The address is checked before busy is claimed, so a bad address never blocks a later save.
    try { imageURL(call.getString("url", "")); }
    catch (Exception error) {
      call.reject(error.getMessage());
      return;
    }
    if (!busy.compareAndSet(false, true)) {
      call.reject("正在保存照片，请稍候。");
      return;
    }

    // Android 10 and later save through MediaStore with no picker; a null destination selects that
    // path in download and saveFile.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      download(call, null);
      return;
    }

    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("image/*");
    intent.putExtra(Intent.EXTRA_TITLE, call.getString("name", "love-photo.jpg"));
    // If the picker can't start, no callback will arrive to release busy, so it is released here.
    try { startActivityForResult(call, intent, "destinationSelected"); }
    catch (Exception error) {
      busy.set(false);
      call.reject("无法打开保存位置，请稍后重试。");
    }
  }

  @ActivityCallback
  private void destinationSelected(PluginCall call, ActivityResult result) {
    // With no call to answer, only the busy flag needs releasing.
    if (call == null) {
      busy.set(false);
      return;
    }
    Uri destination = result.getData() == null ? null : result.getData().getData();
    // A dismissed picker resolves with cancelled:true rather than rejecting.
    if (result.getResultCode() != Activity.RESULT_OK || destination == null) {
      busy.set(false);
      JSObject response = new JSObject();
      response.put("cancelled", true);
      call.resolve(response);
      return;
    }
    download(call, destination);
  }

  private void download(PluginCall call, Uri destination) {
    io.execute(() -> {
      File cache = null;
      HttpURLConnection source = null;
      try {
        URL url = imageURL(call.getString("url", ""));
        // Follow at most three redirects, checking each target host.
        for (int redirects = 0; ; redirects++) {
          source = (HttpURLConnection) url.openConnection();
          // Redirects are handled by hand so that each Location passes imageURL again.
          source.setInstanceFollowRedirects(false);
          source.setConnectTimeout(20000);
          source.setReadTimeout(30000);
          // Identity encoding keeps Content-Length equal to the bytes read, which the completeness
          // check relies on.
          source.setRequestProperty("Accept-Encoding", "identity");
          int status = source.getResponseCode();
          if (status == HttpURLConnection.HTTP_OK) break;
          String location = source.getHeaderField("Location");
          source.disconnect();
          // The first response is read at redirects 0. A fourth redirect response arrives at
          // redirects 3 and throws, so at most three are followed. Non-3xx codes such as 404 also
          // throw.
          if (redirects >= 3 || status < 300 || status >= 400 || location == null) {
            throw new Exception("照片暂时无法下载，请重试。");
          }
          // Location may be relative and is resolved against the current URL.
          url = imageURL(new URL(url, location).toString());
        }

        // This is -1 when unknown, so an upfront rejection only happens when the advertised size
        // exceeds the limit.
        long expected = source.getContentLengthLong();
        // The limit is 104,857,600 bytes.
        final long maximum = 100L * 1024 * 1024;
        if (expected > maximum) throw new Exception("照片过大，请从网站下载。");
        cache = File.createTempFile("love-photo-", ".image", getContext().getCacheDir());
        long copied = 0;
        try (InputStream input = source.getInputStream();
             FileOutputStream output = new FileOutputStream(cache)) {
          byte[] buffer = new byte[65536];
          for (int read; (read = input.read(buffer)) != -1;) {
            copied += read;
            // The check runs before writing, so the cache file never passes the limit.
            if (copied > maximum) throw new Exception("照片过大，请从网站下载。");
            output.write(buffer, 0, read);
          }
        }
        // An unknown length (-1) skips the comparison, but an empty body still fails.
        if (copied == 0 || (expected > 0 && copied != expected)) {
          throw new Exception("照片下载不完整，请重试。");
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, giving size and MIME type without decoding pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(cache.getPath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0 || options.outMimeType == null) {
          throw new Exception("无法识别这张照片，请从网站下载。");
        }
        String mime = options.outMimeType;
        // For example, "image/png" becomes "png", "image/jpeg" becomes "jpg", and characters
        // outside a-z0-9 are stripped.
        String extension = mime.equals("image/jpeg")
          ? "jpg"
          : mime.substring(mime.indexOf('/') + 1).replaceAll("[^a-z0-9]", "");
        saveFile(getContext(), cache, mime, "love-" + System.currentTimeMillis() + "." + extension, destination);
        JSObject response = new JSObject();
        response.put("location", destination == null ? "photos" : "files");
        call.resolve(response);
      } catch (Exception error) {
        if (destination != null) {
          // The picker created this document before returning, so a failed save removes it; errors
          // from the removal are ignored.
          try { DocumentsContract.deleteDocument(getContext().getContentResolver(), destination); }
          catch (Exception ignored) {}
        }
        // Network and disk failures get one generic message; other exceptions carry their own.
        call.reject(error instanceof IOException ? "保存失败，请检查网络和剩余空间后重试。" : error.getMessage());
      } finally {
        if (cache != null) cache.delete();
        if (source != null) source.disconnect();
        busy.set(false);
      }
    });
  }

  @Override
  protected void handleOnDestroy() {
    // A save already running finishes; the idle worker then ends instead of outliving the plugin.
    io.shutdown();
  }

  static Uri saveFile(Context context, File photo, String mime, String name, Uri destination) throws Exception {
    // A temporary entry is created here, so this method deletes it on failure; a caller-supplied
    // destination is left alone.
    boolean temporary = destination == null;
    try {
      if (temporary) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) throw new Exception("请选择保存位置。");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/love");
        // A pending entry stays hidden from other apps until the flag is cleared after writing.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        destination = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (destination == null) throw new Exception("无法创建照片，请检查剩余空间。");
      }
      try (InputStream input = new FileInputStream(photo);
           OutputStream output = context.getContentResolver().openOutputStream(destination, "w")) {
        // openOutputStream may return null rather than throw.
        if (output == null) throw new Exception("无法写入照片。");
        byte[] buffer = new byte[65536];
        for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
      }
      if (temporary && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        // The update must touch exactly one row, or the save counts as unfinished.
        if (context.getContentResolver().update(destination, values, null, null) != 1) {
          throw new Exception("保存照片未完成，请重试。");
        }
      }
      return destination;
    } catch (Exception error) {
      if (temporary && destination != null) {
        context.getContentResolver().delete(destination, null, null);
      }
      // The error is rethrown after cleanup so the caller's message handling still applies.
      throw error;
    }
  }
}
