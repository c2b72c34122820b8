/*
 * Serializable holder for the result of one HTTP call: the HTTP status, a venus status, the
 * response detail text and a flag for JSON parsing of that detail. Fields never set keep 0, null
 * and false, so a response that never received a status reports a code of 0.
 */
package jp.torrevia.neptune.task.response;

import java.io.Serializable;

public class NPHttpResponse implements Serializable {

	public boolean isJsonErr() {
		return jsonErr;
	}

	public void setJsonErr(boolean jsonErr) {
		this.jsonErr = jsonErr;
	}

	private int		httpCode;		// http status
	private int		venusStatus;	// venusステータス
	private String	responseDetail;	// レスポンス詳細
	private boolean jsonErr = false;    //レスポンス詳細をjsonでパースしたかチェック用

	public int getHttpCode() {
		return httpCode;
	}

	public void setHttpCode(int httpCode) {
		this.httpCode = httpCode;
	}

	public int getVenusStatus() {
		return venusStatus;
	}

	public void setVenusStatus(int venusStatus) {
		this.venusStatus = venusStatus;
	}

	public String getResponseDetail() {
		return responseDetail;
	}

	public void setResponseDetail(String responseDetail) {
		this.responseDetail = responseDetail;
	}


}
