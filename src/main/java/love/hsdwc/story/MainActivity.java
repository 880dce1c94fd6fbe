/*
 * Starts the Capacitor web bridge and registers the updater and photo plugins before the bridge is
 * built.
 */
package love.hsdwc.story;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(StoryUpdaterPlugin.class);
    registerPlugin(StoryPhotosPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
