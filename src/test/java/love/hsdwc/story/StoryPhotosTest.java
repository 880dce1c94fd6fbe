/*
 * Drives StoryPhotos.save through the bridge against a local HTTPS server whose responses are
 * queued in order, then checks three things: where each photo is stored, which redirects and
 * downloads are refused, and that saves never overlap. setUp starts the server before launching
 * the activity. tearDown shuts it down so port 443 is free for the next test. One save can read
 * several queued responses, since each redirect is a response of its own, so every test enqueues
 * exactly what its saves will read.
 */
package love.hsdwc.story;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StoryPhotosTest {
  /**
   * Every save uses this address; the name ends in .png, yet the JPEG case below is stored as
   * love-N.jpg, so the stored extension follows the bytes served.
   */
  private static final JSObject PHOTO = new JSObject().put("url", "https://story.example/photo").put("name", "我们.png");
  private MockWebServer server;
  private Activity app;

  @Before
  public void setUp() throws Exception {
    // QueueDispatcher answers requests strictly in the order responses were enqueued.
    server = Start.serve(new QueueDispatcher());
    app = Start.launch().get();
  }

  @After
  public void tearDown() throws Exception {
    server.shutdown();
  }

  /**
   * Encodes a blank 4×3 bitmap at quality 90, so the plugin is given a real image of the requested
   * format.
   */
  private static byte[] image(Bitmap.CompressFormat format) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(format, 90, bytes);
    return bytes.toByteArray();
  }

  private void serve(byte[] body) {
    server.enqueue(new MockResponse().setBody(new Buffer().write(body)));
  }

  private String save() throws Exception {
    return Start.call(app, "StoryPhotos", "save", PHOTO);
  }

  @Test
  public void savesIntoPicturesLoveOnAndroid10AndLater() throws Exception {
    // Each row holds a compress format, the expected file extension and the expected MIME type.
    String[][] formats = {{"PNG", "png", "image/png"}, {"JPEG", "jpg", "image/jpeg"}};
    for (int i = 0; i < formats.length; i += 1) {
      byte[] photo = image(Bitmap.CompressFormat.valueOf(formats[i][0]));
      serve(photo);
      assertEquals("resolve {\"location\":\"photos\"}", save());
      ShadowContentResolver resolver = shadowOf(app.getContentResolver());
      // Insert and update statements pile up across the loop, so the i-th save is the i-th entry
      // of each list.
      ContentValues inserted = resolver.getInsertStatements().get(i).getContentValues();
      assertTrue(inserted.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("love-[0-9]+\\." + formats[i][1]));
      assertEquals(formats[i][2], inserted.getAsString(MediaStore.MediaColumns.MIME_TYPE));
      assertEquals("Pictures/love", inserted.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
      // The row is inserted pending (1) and only the later update sets it to 0, publishing it.
      assertEquals(1, (int) inserted.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
      ShadowContentResolver.UpdateStatement published = resolver.getUpdateStatements().get(i);
      assertEquals(0, (int) published.getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
      // Reading back through the published URI shows the stored bytes are exactly the served ones.
      try (InputStream saved = app.getContentResolver().openInputStream(published.getUri())) {
        assertArrayEquals(photo, saved.readAllBytes());
      }
    }
  }

  @Test
  public void savesToThePickedDocumentBeforeAndroid10() throws Exception {
    // SDK_INT 28 is Android 9, where saving goes through the document picker.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    // With picked null, settle answers the picker with RESULT_CANCELED; nothing is queued yet, so
    // this save ends without reading from the server.
    Start.picked = null;
    assertEquals("resolve {\"cancelled\":true}", save());
    File document = new File(app.getFilesDir(), "picked.png");
    // settle now answers the picker with RESULT_OK and this file URI.
    Start.picked = Uri.fromFile(document);
    byte[] photo = image(Bitmap.CompressFormat.PNG);
    serve(photo);
    assertEquals("resolve {\"location\":\"files\"}", save());
    assertArrayEquals(photo, Files.readAllBytes(document.toPath()));
  }

  @Test
  public void followsThreeCheckedRedirectsAndRejectsBadDownloads() throws Exception {
    // Three 302 hops to /next followed by the image succeed, so three redirects are accepted.
    for (int i = 0; i < 3; i += 1) server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/next"));
    serve(image(Bitmap.CompressFormat.PNG));
    assertEquals("resolve {\"location\":\"photos\"}", save());
    List<MockResponse> failures = new ArrayList<>();
    // The six saves below read these responses in order: the first save consumes all four 301s and
    // gives up on the fourth hop.
    for (int i = 0; i < 4; i += 1) failures.add(new MockResponse().setResponseCode(301).setHeader("Location", "/next"));
    // A redirect to plain http gets the same message as the http address in BridgeTest.
    failures.add(new MockResponse().setResponseCode(302).setHeader("Location", "http://story.example/photo"));
    failures.add(new MockResponse().setResponseCode(404));
    // 100 × 1024 × 1024 + 1 = 104,857,601 bytes, one byte over 100 MiB.
    failures.add(new MockResponse().setHeader("Content-Length", 100L * 1024 * 1024 + 1));
    // The header promises 100 bytes but only 5 arrive before the disconnect.
    failures.add(new MockResponse().setBody("short").setHeader("Content-Length", 100)
      .setSocketPolicy(SocketPolicy.DISCONNECT_AT_END));
    failures.add(new MockResponse().setBody("not an image"));
    for (MockResponse failure : failures) server.enqueue(failure);
    // Rejections in order: too many redirects, http redirect, 404, too large, incomplete, not an
    // image.
    assertEquals("reject 照片暂时无法下载，请重试。", save());
    assertEquals("reject 照片地址无效，请重新打开照片。", save());
    assertEquals("reject 照片暂时无法下载，请重试。", save());
    assertEquals("reject 照片过大，请从网站下载。", save());
    assertEquals("reject 照片下载不完整，请重试。", save());
    assertEquals("reject 无法识别这张照片，请从网站下载。", save());
  }

  @Test
  public void savesOnePhotoAtATime() throws Exception {
    // The 500 ms body delay keeps the first save in flight while the second call is made.
    server.enqueue(new MockResponse().setBody(new Buffer().write(image(Bitmap.CompressFormat.PNG)))
      .setBodyDelay(500, TimeUnit.MILLISECONDS));
    // send does not settle, so this save stays pending.
    AtomicReference<String> first = Start.send(app, "StoryPhotos", "save", PHOTO);
    // The overlapping save is rejected at once and reads nothing from the queue.
    assertEquals("reject 正在保存照片，请稍候。", save());
    assertEquals("resolve {\"location\":\"photos\"}", Start.settle(app, first));
    // Once the first save has settled, a new save succeeds again.
    serve(image(Bitmap.CompressFormat.PNG));
    assertEquals("resolve {\"location\":\"photos\"}", save());
  }
}
