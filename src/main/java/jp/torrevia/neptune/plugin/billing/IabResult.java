/*
 * Immutable pair of a response code and a message, where the message always has the code appended:
 * new IabResult(-1005, "User canceled.") reads "User canceled. (response: -1005)". Only code 0
 * counts as success.
 */
package jp.torrevia.neptune.plugin.billing;

/**
 * 課金処理の結果。response は Google Play のレスポンスコード (0:成功, 7:購入済み ...) か IabHelper 独自の負のコード。
 */
public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message + " (response: " + response + ")";
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage;
	}
}
