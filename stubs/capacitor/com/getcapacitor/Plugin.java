/* Stand-in for the Capacitor bridge's plugin base: bound to the bridge's activity when it is created. */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Plugin {
  BridgeActivity bridge;

  public Context getContext() {
    return bridge;
  }

  public Activity getActivity() {
    return bridge;
  }

  protected void notifyListeners(String eventName, JSObject data) {
    bridge.runOnUiThread(() -> bridge.listener.accept(eventName, data));
  }

  /** Starts intent and hands its result to this plugin's @ActivityCallback method named callbackName. */
  protected void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
    bridge.startActivityForResult(this, call, intent, callbackName);
  }

  protected void handleOnDestroy() {}
}
