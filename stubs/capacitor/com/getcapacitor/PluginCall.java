/*
 * Stand-in for the Capacitor bridge's plugin call: the options of one call from the web layer and
 * the way its answer goes back.
 */
package com.getcapacitor;

import java.util.function.BiConsumer;

import org.json.JSONObject;

public class PluginCall {
  private final JSONObject options;
  /** Takes the resolved data, or null and the rejection message. */
  private final BiConsumer<JSObject, String> answer;

  PluginCall(JSONObject options, BiConsumer<JSObject, String> answer) {
    this.options = options;
    this.answer = answer;
  }

  public String getString(String key) {
    return getString(key, null);
  }

  public String getString(String key, String defaultValue) {
    Object value = options.opt(key);
    return value instanceof String ? (String) value : defaultValue;
  }

  public Integer getInt(String key, Integer defaultValue) {
    Object value = options.opt(key);
    return value instanceof Integer ? (Integer) value : defaultValue;
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject data) {
    answer.accept(data, null);
  }

  public void reject(String message) {
    answer.accept(null, message);
  }
}
