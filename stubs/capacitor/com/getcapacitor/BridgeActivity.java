/*
 * Stand-in for the Capacitor bridge's activity, which here also stands for the web layer's side of
 * the bridge: it creates the registered plugins, passes each call to the named plugin's
 * @PluginMethod, returns activity results to @ActivityCallback methods and tells the plugins when it
 * is destroyed.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONObject;

public class BridgeActivity extends Activity {
  private final List<Class<? extends Plugin>> registered = new ArrayList<>();
  private final Map<String, Plugin> plugins = new HashMap<>();
  private final Map<Integer, Consumer<ActivityResult>> pendingResults = new HashMap<>();
  private int lastRequestCode;
  /** The web layer's listener: takes each event name and data that a plugin sends, on the UI thread. */
  public BiConsumer<String, JSObject> listener = (eventName, data) -> {};

  public void registerPlugin(Class<? extends Plugin> plugin) {
    registered.add(plugin);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    for (Class<? extends Plugin> type : registered) {
      try {
        Plugin plugin = type.getDeclaredConstructor().newInstance();
        plugin.bridge = this;
        plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
      } catch (ReflectiveOperationException error) {
        throw new IllegalStateException(error);
      }
    }
  }

  /**
   * The web layer's call: answer takes the resolved data, or null and the rejection message, on the
   * UI thread, as the web layer hears it.
   */
  public void call(String pluginName, String methodName, JSONObject options, BiConsumer<JSObject, String> answer) {
    PluginCall call = new PluginCall(options, (data, error) -> runOnUiThread(() -> answer.accept(data, error)));
    Plugin plugin = plugins.get(pluginName);
    try {
      Method method = plugin == null ? null : plugin.getClass().getMethod(methodName, PluginCall.class);
      if (method == null || !method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException();
      method.invoke(plugin, call);
    } catch (ReflectiveOperationException error) {
      call.reject(pluginName + "." + methodName + "() is not implemented");
    }
  }

  void startActivityForResult(Plugin plugin, PluginCall call, Intent intent, String callbackName) {
    try {
      Method callback = plugin.getClass().getDeclaredMethod(callbackName, PluginCall.class, ActivityResult.class);
      if (!callback.isAnnotationPresent(ActivityCallback.class)) throw new NoSuchMethodException(callbackName);
      callback.setAccessible(true);
      int requestCode = ++lastRequestCode;
      pendingResults.put(requestCode, result -> {
        try {
          callback.invoke(plugin, call, result);
        } catch (ReflectiveOperationException error) {
          throw new IllegalStateException(error);
        }
      });
      startActivityForResult(intent, requestCode);
    } catch (NoSuchMethodException error) {
      throw new IllegalArgumentException(error);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Consumer<ActivityResult> callback = pendingResults.remove(requestCode);
    if (callback != null) callback.accept(new ActivityResult(resultCode, data));
  }

  @Override
  public void onDestroy() {
    for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    super.onDestroy();
  }
}
