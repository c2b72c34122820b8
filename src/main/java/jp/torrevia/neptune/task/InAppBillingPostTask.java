/*
 * Posts form-encoded parameters to a server in the background and passes the outcome to an
 * NPResponseInterface. doInBackground sends mParams with device and user headers, reads the first
 * line of the reply as JSON, and fills an InAppBillingPostResponse that also carries the purchase,
 * the request parameters and the Authorization value. onPostExecute then calls successResponse
 * only for HTTP OK with venus_status RESULT_OK, and errorResponse otherwise.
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

import jp.torrevia.neptune.plugin.billing.Purchase;
import jp.torrevia.neptune.constants.NeptuneConstants;
import jp.torrevia.neptune.plugin.etc.NPDevice;
import jp.torrevia.neptune.task.response.InAppBillingPostResponse;
import jp.torrevia.neptune.task.response.NPHttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingPostTask extends NPTaskBase{

	private static String TAG = InAppBillingPostTask.class.getSimpleName();
	private Activity mActivity = null;
	private String mUrl = null;
	private String mParams= null;
	private NPResponseInterface mResponseInterface = null;
	private Purchase mPurchaseInfo = null;
	private String mHeader = null;
	private String mUuid = null;
	private String mGuid = null;
	private String mDeviceModel = null;
	
	/**
	 * Only stores the arguments; nothing is sent until the task is executed, and the purchase is
	 * never sent, only copied into the response.
	 */
	public InAppBillingPostTask(Activity activity , Purchase purchaseInfo , String url ,String params, String header , String uuid , String guid , String deviceModel, NPResponseInterface responseInterface){
		this.mActivity = activity;
		this.mParams = params;
		this.mUrl = url;
		this.mResponseInterface = responseInterface;
		this.mPurchaseInfo = purchaseInfo;
		this.mHeader = header;
		this.mUuid = uuid;
		this.mGuid = guid;
		this.mDeviceModel = deviceModel;
	}

    @Override
     protected NPHttpResponse doInBackground(Void... params) {
    	URL url = null;
        try {
            url = new URL(mUrl);
        } catch (MalformedURLException e) {
            // Thrown out of doInBackground, so onPostExecute does not run and neither callback is
            // reached.
            throw new IllegalArgumentException("invalid url: " + mUrl);
        }

        // The body is encoded once so the fixed-length streaming mode below matches the bytes
        // actually written; mParams must be non-null.
        byte[] bytes = mParams.getBytes();
        HttpURLConnection conn = null;
        InAppBillingPostResponse postResponse = new InAppBillingPostResponse(); 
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
            // For an error HTTP status HttpURLConnection throws here, so the IOException branch
            // returns the response without setting the HTTP code or status.
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            // Only the first line is parsed. The body must be a one-line JSON object with an int
            // "venus_status", or a JSONException follows; an empty body has no line and is parsed as "".
            String line =br.readLine();
            JSONObject response = new JSONObject(line == null ? "" : line);
            // These setters run only after parsing and the venus_status lookup succeed, so a JSON
            // failure leaves them all unset apart from the error flag.
            postResponse.setHttpCode(conn.getResponseCode());
            postResponse.setVenusStatus(response.getInt("venus_status"));
            postResponse.setResponseDetail(line);
            postResponse.setPurchase(mPurchaseInfo);
            postResponse.setRequestParams(mParams);
            postResponse.setHeader(mHeader);
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (JSONException e) {
        	// Marks a reply that arrived but could not be read, so callers can tell it from a
        	// network failure, which leaves the flag unset.
        	postResponse.setJsonErr(true);
			e.printStackTrace();
		} finally {
            // Runs on every path, the JSON failure included.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return postResponse;
    }

    @Override
    protected void onPostExecute(NPHttpResponse result) {
    	Log.i(TAG, "onPostExecute");
    	// Runs on the UI thread. A failed request goes to errorResponse, and so does an HTTP OK
    	// with any venus_status other than RESULT_OK.
    	if (result.getHttpCode() == NeptuneConstants.HTTP_CODE_OK && result.getVenusStatus() == NeptuneConstants.RESULT_OK) {
    		// 通信成功
    		mResponseInterface.successResponse(result);
    	} else {
    		// 通信失敗
        	mResponseInterface.errorResponse(result);

    	}
    }
}
