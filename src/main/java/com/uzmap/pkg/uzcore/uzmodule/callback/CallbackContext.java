/*
 * Where a module's results go: the caller of SensorHandler.startSensor implements it and hands it
 * in. success delivers one result, with more to follow while isLast is false; interrupt ends it.
 */
package com.uzmap.pkg.uzcore.uzmodule.callback;

import org.json.JSONObject;

public interface CallbackContext {

	void success(JSONObject result, boolean isLast);

	void interrupt();
}
