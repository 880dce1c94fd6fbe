/*
 * Checks that both plugins answer by their registered names: each call gets that plugin's own
 * rejection message rather than the bridge's not-implemented one.
 */
package love.hsdwc.story;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
  @Test
  public void bothPluginsAnswerCallsByName() throws Exception {
    Activity app = Start.launch().get();
    assertEquals("reject 照片地址无效，请重新打开照片。",
      Start.call(app, "StoryPhotos", "save", new JSObject().put("url", "http://story.example/a.png")));
    assertEquals("reject 更新信息无效，请重新检查更新。", Start.call(app, "StoryUpdater", "download", new JSObject()));
  }
}
