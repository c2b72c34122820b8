/*
 * Sends the same form-encoded POST with the same headers as InAppBillingPostTask and reports
 * through an NPResponseInterface. Its InAppBillingRetryResponse holds only the HTTP code,
 * venus_status, the raw first line and the JSON error flag, with no purchase, parameters or
 * Authorization value. onPostExecute chooses the callback by the same rule of HTTP OK plus
 * RESULT_OK.
 */
package jp.torrevia.neptune.task;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import jp.torrevia.neptune.constants.NeptuneConstants;
import jp.torrevia.neptune.plugin.etc.NPDevice;
import jp.torrevia.neptune.task.response.InAppBillingRetryResponse;
import jp.torrevia.neptune.task.response.NPHttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingRetryTask extends NPTaskBase {

	private static String TAG = InAppBillingRetryTask.class.getSimpleName();
	private Activity mActivity = null;
	private String mUrl = null;
	private String mParams= null;
	private String mHeader = null;
	private NPResponseInterface mResponseInterface = null;
	private String mUuid = null;
	private String mGuid = null;
	private String mDeviceModel = null;
	
	/**
	 * Only stores the arguments; the request is made when the task is executed.
	 */
	public InAppBillingRetryTask(Activity activity ,  String url ,String params, String header , String uuid , String guid , String deviceModel, NPResponseInterface responseInterface){
		this.mActivity = activity;
		this.mUrl = url;
		this.mParams = params;
		this.mHeader = header;
		this.mUuid = uuid;
		this.mGuid = guid;
		this.mDeviceModel = deviceModel;
		this.mResponseInterface = responseInterface;
	}

    @Override
     protected NPHttpResponse doInBackground(Void... params) {
    	URL url = null;
        try {
            url = new URL(mUrl);
        } catch (MalformedURLException e) {
            // Escapes doInBackground, so no callback runs for a malformed URL.
            throw new IllegalArgumentException("invalid url: " + mUrl);
        }

        // Encoded once so the length given to setFixedLengthStreamingMode equals what is written;
        // mParams must be non-null.
        byte[] bytes = mParams.getBytes();
        HttpURLConnection conn = null;
        InAppBillingRetryResponse retryResponse = new InAppBillingRetryResponse(); 
        try {
        	conn = (HttpURLConnection) url.openConnection();
        	conn.setDoOutput(true);
        	conn.setUseCaches(false);
        	conn.setFixedLengthStreamingMode(bytes.length);
        	conn.setRequestMethod("POST");
        	conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Authorization" , mHeader);
    		conn.setRequestProperty("X-AppVer", NPDevice.getVersion(mActivity.getApplicationContext()));
    		conn.setRequestProperty("country-code", NPDevice.getLocaleLanguageAndCountry());
    		conn.setRequestProperty("x-uuid", mUuid);
    		conn.setRequestProperty("x-guid", mGuid);
    		conn.setRequestProperty("X-OSType", String.valueOf(NeptuneConstants.OS_TYPE_ANDROID));
    		conn.setRequestProperty("X-OSVer", NPDevice.getDeviceOSVersion());
    		conn.setRequestProperty("X-Device", mDeviceModel);
        	
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            // An error HTTP status makes this call throw, and the IOException branch returns the
            // response without code or status.
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            // Only the first line is parsed and must be a JSON object with an int "venus_status".
            // An empty body has no line and is parsed as "", a bad body like any other.
            String line =br.readLine();
            JSONObject response = new JSONObject(line == null ? "" : line);
            // Reached only when the first line parsed and held an int venus_status; otherwise only
            // the error flag below is set.
            retryResponse.setHttpCode(conn.getResponseCode());
            retryResponse.setVenusStatus(response.getInt("venus_status"));
            retryResponse.setResponseDetail(line);
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (JSONException e) {
        	// Marks a reply that could not be read, as distinct from a network failure.
        	retryResponse.setJsonErr(true);
			e.printStackTrace();
		} finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return retryResponse;
    }

    @Override
    protected void onPostExecute(NPHttpResponse result) {
    	Log.i(TAG, "onPostExecute");
    	// Success needs both HTTP OK and RESULT_OK; every other result, including the partly
    	// filled ones from the catch branches, goes to errorResponse.
    	if (result.getHttpCode() == NeptuneConstants.HTTP_CODE_OK && result.getVenusStatus() == NeptuneConstants.RESULT_OK) {
    		// 通信成功
    		mResponseInterface.successResponse(result);
    	} else {
    		// 通信失敗
        	mResponseInterface.errorResponse(result);

    	}
    }
}
