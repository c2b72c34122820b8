/*
 * Base for the background HTTP tasks: an AsyncTask with no input or progress values and an
 * NPHttpResponse result, plus the callback interface they report through.
 */
package jp.torrevia.neptune.task;

import android.os.AsyncTask;

import jp.torrevia.neptune.task.response.InAppBillingPostResponse;
import jp.torrevia.neptune.task.response.NPHttpResponse;

public abstract class NPTaskBase extends AsyncTask<Void, Void, NPHttpResponse> {

	/**
	 * Each task shown calls exactly one of these from its onPostExecute.
	 */
	public interface NPResponseInterface{
		// 正常通信したときのみコールされる
		abstract void successResponse(NPHttpResponse result);
		
		// 通信エラー時やvenusStatusに応じたエラー時にコールされる。
		abstract void errorResponse(NPHttpResponse result);
	}
	
	protected void onPostExecute(InAppBillingPostResponse result) {  
    }
}
