/*
 * The start: launches MainActivity under Robolectric, which stands for Android here, and plays the
 * web layer's part. It reads the calls from the JSON file named by -Dcalls (an array of {plugin,
 * method, options}), passes each through the bridge in turn, waits until it settles, prints each
 * answer and event, and destroys the activity at the end. -Dserve=<folder> serves that folder over
 * HTTPS at the photo hosts and app.example; -DinstallPermission=true turns on the "install unknown
 * apps" setting; -Dsdk=28 runs as Android 9, where -Dpicked=<file> is the document that the picker
 * gives (without it the picker is dismissed). The tests launch and call through it too.
 */
package love.hsdwc.story;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Start {
  /** The document that the picker gives, or null when a person dismisses it. */
  static Uri picked;

  /** The HTTPS stand-in for the photo hosts and the update server, on this machine's port 443. */
  static MockWebServer serve(Dispatcher dispatcher) throws Exception {
    MockWebServer server = new MockWebServer();
    server.setDispatcher(dispatcher);
    server.useHttps(SSLContext.getDefault().getSocketFactory(), false);
    server.start(InetAddress.getByName("localhost"), 443);
    return server;
  }

  /** Launches MainActivity on a device whose installed app carries the app's signing certificate. */
  static ActivityController<MainActivity> launch() throws IOException {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
      .getInternalMutablePackageInfo("love.hsdwc.story")
      .signatures = new Signature[] {new Signature(Files.readAllBytes(Paths.get("target/app.cer")))};
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  /** Passes one call through the bridge; the answer is set once the call settles. */
  static AtomicReference<String> send(Activity activity, String plugin, String method, JSONObject options) {
    AtomicReference<String> answer = new AtomicReference<>();
    ((MainActivity) activity).call(plugin, method, options, (data, error) ->
      answer.set(error == null ? "resolve " + data : "reject " + error));
    return answer;
  }

  /** Runs the UI thread and answers the picker until the call settles; returns its answer. */
  static String settle(Activity activity, AtomicReference<String> answer) throws InterruptedException {
    while (answer.get() == null) {
      IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
      if (picker != null) {
        shadowOf(activity).receiveResult(
          picker.intent,
          picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
          picked == null ? null : new Intent().setData(picked));
      }
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    return answer.get();
  }

  static String call(Activity activity, String plugin, String method, JSONObject options) throws InterruptedException {
    return settle(activity, send(activity, plugin, method, options));
  }

  @Test
  public void start() throws Exception {
    String folder = System.getProperty("serve");
    MockWebServer server = folder == null ? null : serve(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        try {
          byte[] body = Files.readAllBytes(Paths.get(folder, request.getRequestUrl().encodedPath()));
          return new MockResponse().setBody(new Buffer().write(body));
        } catch (IOException error) {
          return new MockResponse().setResponseCode(404);
        }
      }
    });
    if (System.getProperty("sdk") != null) {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Integer.getInteger("sdk"));
    }
    if (System.getProperty("picked") != null) picked = Uri.fromFile(new File(System.getProperty("picked")).getAbsoluteFile());
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
      .setCanRequestPackageInstalls(Boolean.getBoolean("installPermission"));
    ActivityController<MainActivity> app = launch();
    app.get().listener = (event, data) -> System.out.println("event " + event + " " + data);
    JSONArray calls = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls"))), UTF_8));
    for (int i = 0; i < calls.length(); i += 1) {
      JSONObject call = calls.getJSONObject(i);
      JSONObject options = call.optJSONObject("options");
      String plugin = call.getString("plugin");
      String method = call.getString("method");
      System.out.println(plugin + "." + method + " " + call(app.get(), plugin, method, options == null ? new JSONObject() : options));
    }
    app.pause().stop().destroy();
    if (server != null) server.shutdown();
  }
}
