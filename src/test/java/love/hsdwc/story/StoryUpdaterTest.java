/*
 * Drives StoryUpdater's download, install and openInstallSettings through the bridge. A local
 * HTTPS server serves the update, and the built target/app-1.0.1.apk is the package. request
 * builds options that describe that file correctly: its size, its SHA-256, a URL whose file name
 * carries the version, and the app's package id. Each test then changes one field, or the bytes
 * served, to reach one outcome. The listener records progress, and the controller is kept so a
 * test can destroy the activity while a download runs.
 */
package love.hsdwc.story;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StoryUpdaterTest {
  /**
   * One entry per event: the percent for downloadProgress, null for any other event.
   */
  private final List<Integer> percents = new ArrayList<>();
  private MockWebServer server;
  private ActivityController<MainActivity> controller;
  private Activity app;
  private byte[] update;

  @Before
  public void setUp() throws Exception {
    server = Start.serve(new QueueDispatcher());
    controller = Start.launch();
    app = controller.get();
    controller.get().listener = (event, data) ->
      percents.add(event.equals("downloadProgress") ? data.optInt("percent") : null);
    // Replaced in rejectsBadRequestsAndPackages by a package signed with a different certificate.
    update = Files.readAllBytes(Paths.get("target/app-1.0.1.apk"));
  }

  @After
  public void tearDown() throws Exception {
    server.shutdown();
  }

  private static String sha256(byte[] bytes) throws Exception {
    StringBuilder hash = new StringBuilder();
    // value & 255 makes the byte unsigned, so byte -1 prints as "ff" and not "ffffffff"; %02x pads
    // byte 10 to "0a".
    for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) hash.append(String.format("%02x", value & 255));
    return hash.toString();
  }

  private JSObject request(String version, int build) throws Exception {
    return new JSObject()
      .put("version", version)
      .put("build", build)
      .put("bytes", update.length)
      .put("sha256", sha256(update))
      .put("url", "https://app.example/downloads/story-" + version + ".apk")
      .put("packageId", "love.hsdwc.story");
  }

  private String call(String method, JSObject options) throws Exception {
    return Start.call(app, "StoryUpdater", method, options);
  }

  /**
   * Enqueues exactly one response, so each download reads one body.
   */
  private String download(byte[] served, JSObject options) throws Exception {
    server.enqueue(new MockResponse().setBody(new Buffer().write(served)));
    return call("download", options);
  }

  @Test
  public void downloadsVerifiesAndKeepsOnlyTheNewPackage() throws Exception {
    File folder = new File(app.getCacheDir(), "app-updates");
    // A leftover file in app-updates lets the test check that a new download removes it.
    assertTrue(folder.mkdirs() && new File(folder, "old.apk").createNewFile());
    assertEquals("resolve {}", download(update, request("1.0.1", 2)));
    assertEquals(100, (int) percents.get(percents.size() - 1));
    // Percents rise strictly and end at 100, so no value repeats.
    for (int i = 1; i < percents.size(); i += 1) assertTrue(percents.get(i) > percents.get(i - 1));
    File[] kept = folder.listFiles();
    assertEquals(1, kept.length);
    assertArrayEquals(update, Files.readAllBytes(kept[0].toPath()));
    // The same request resolves again while the server still counts one request, so the already
    // verified file is reused.
    assertEquals("resolve {}", call("download", request("1.0.1", 2)));
    assertEquals(1, server.getRequestCount());
  }

  @Test
  public void downloadsOneAtATime() throws Exception {
    // The body delay keeps the first download running during the second call.
    server.enqueue(new MockResponse().setBody(new Buffer().write(update)).setBodyDelay(500, TimeUnit.MILLISECONDS));
    AtomicReference<String> first = Start.send(app, "StoryUpdater", "download", request("1.0.1", 2));
    assertEquals("reject 正在下载，请稍候。", call("download", request("1.0.1", 2)));
    assertEquals("resolve {}", Start.settle(app, first));
  }

  @Test
  public void rejectsBadRequestsAndPackages() throws Exception {
    String invalid = "reject 更新信息无效，请重新检查更新。";
    // Nothing is queued until the 404 below, so these six requests are refused without reading
    // from the server. They are a URL outside downloads/story-<version>.apk, a two-part version,
    // another package id, a three-character digest, build 0 and a size of 1023 bytes.
    assertEquals(invalid, call("download", request("1.0.1", 2).put("url", "https://app.example/story.apk")));
    assertEquals(invalid, call("download", request("1.0", 2).put("url", "https://app.example/downloads/story-1.0.apk")));
    assertEquals(invalid, call("download", request("1.0.1", 2).put("packageId", "love.hsdwc.other")));
    assertEquals(invalid, call("download", request("1.0.1", 2).put("sha256", "ABC")));
    assertEquals(invalid, call("download", request("1.0.1", 0)));
    assertEquals(invalid, call("download", request("1.0.1", 2).put("bytes", 1023)));
    server.enqueue(new MockResponse().setResponseCode(404));
    assertEquals("reject 下载暂时不可用，请稍后重试。", call("download", request("1.0.1", 2)));
    // The declared size is one byte more than the served package.
    assertEquals("reject 安装包大小不匹配，请重新检查更新。", download(update, request("1.0.1", 2).put("bytes", update.length + 1)));
    // The digest of a single zero byte cannot match the served package.
    assertEquals("reject 安装包校验失败，请重新下载。", download(update, request("1.0.1", 2).put("sha256", sha256(new byte[1]))));
    String version = "reject 安装包版本不匹配，请重新检查更新。";
    // Builds 3 and 1.0.2 disagree with what the served 1.0.1 package declares.
    assertEquals(version, download(update, request("1.0.1", 3)));
    assertEquals(version, download(update, request("1.0.2", 2)));
    // With the installed version code raised to 2, the same build-2 package is refused; it is then
    // set back to 1 so that only the signature differs next.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("love.hsdwc.story").setLongVersionCode(2);
    assertEquals(version, download(update, request("1.0.1", 2)));
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("love.hsdwc.story").setLongVersionCode(1);
    update = Files.readAllBytes(Paths.get("target/other-1.0.1.apk"));
    assertEquals("reject 安装包签名不匹配，已停止更新。", download(update, request("1.0.1", 2)));
    // None of the rejected downloads left a file behind.
    assertEquals(0, new File(app.getCacheDir(), "app-updates").list().length);
  }

  @Test
  public void installsTheVerifiedPackageOnceAllowed() throws Exception {
    // Install before any download finds no verified package.
    assertEquals("reject 安装包不完整，请重新下载。", call("install", request("1.0.1", 2)));
    assertEquals("resolve {}", download(update, request("1.0.1", 2)));
    // Installs are not allowed yet, so the call resolves with the permission status instead of
    // opening the installer.
    assertEquals("resolve {\"status\":\"permission\"}", call("install", request("1.0.1", 2)));
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    assertEquals("resolve {\"status\":\"installer\"}", call("install", request("1.0.1", 2)));
    Intent installer = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    // The package is offered through the file provider under its SHA-256 name.
    assertEquals("content://love.hsdwc.story.fileprovider/app-updates/" + sha256(update) + ".apk", installer.getDataString());
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
  }

  @Test
  public void opensInstallSettings() throws Exception {
    assertEquals("resolve {}", call("openInstallSettings", new JSObject()));
    Intent settings = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:love.hsdwc.story", settings.getDataString());
  }

  @Test
  public void destroyingTheActivityCutsOffADownload() throws Exception {
    // At 1024 bytes per 100 ms the download is still running when the activity goes away.
    server.enqueue(new MockResponse().setBody(new Buffer().write(update)).throttleBody(1024, 100, TimeUnit.MILLISECONDS));
    AtomicReference<String> answer = Start.send(app, "StoryUpdater", "download", request("1.0.1", 2));
    // takeRequest blocks until the request arrives, so destroy happens mid-download.
    server.takeRequest();
    controller.pause().stop().destroy();
    // The cut read ends in an error or early, so the call rejects as broken off or incomplete.
    assertTrue(Start.settle(app, answer).startsWith("reject "));
  }
}
