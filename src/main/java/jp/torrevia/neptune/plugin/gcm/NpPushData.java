/*
 * Holds the in-app push payload as one process-wide singleton. GCMIntentService clears it and then
 * sets the push flag and the JSON, and callers of the @NPCallable methods read both back or reset
 * them with clear.
 */
package jp.torrevia.neptune.plugin.gcm;

import jp.torrevia.neptune.utils.NPCallable;

public class NpPushData {
	private static NpPushData instance = new NpPushData();
	private boolean isPushAction = false;
	private String paramJson = "";

	private NpPushData() {}

	public static NpPushData getInstance() {
		return instance;
	}

	@NPCallable
	public boolean isPushAction() {
		return isPushAction;
	}

	public void setPushAction(boolean isPushAction) {
		this.isPushAction = isPushAction;
	}


	@SuppressWarnings("unused")
	@NPCallable
	public String getParamJson() {
		return paramJson;
	}

	public void setParamJson(String paramJson) {
		this.paramJson = paramJson;
	}

	@NPCallable
	public void clear() {
		isPushAction = false;
		paramJson = "";
	}

}
