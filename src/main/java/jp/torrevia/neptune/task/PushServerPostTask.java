/*
 * Posts form-encoded parameters with Authorization and X-AppVer headers in the background and
 * reports through an NPResponseInterface. doInBackground fills a plain NPHttpResponse from the
 * first line of the reply, and onPostExecute picks the callback. Unlike the billing tasks, an
 * empty reply counts as success and a JSON failure sets no error flag.
 */
package jp.torrevia.neptune.task;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import jp.torrevia.neptune.constants.NeptuneConstants;
import jp.torrevia.neptune.task.response.NPHttpResponse;
import jp.torrevia.neptune.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PushServerPostTask extends NPTaskBase {

	private static String TAG = PushServerPostTask.class.getSimpleName();
	private String mUrl = null;
	private String mParams= null;
	private String mHeader = null;
	private String mAppVer = null;
	private NPResponseInterface mResponseInterface = null;
	
	/**
	 * The app version is passed in rather than looked up, so this task needs no Activity.
	 */
	public PushServerPostTask(String url ,String params, String header , String appVer, NPResponseInterface responseInterface){
		this.mUrl = url;
		this.mParams = params;
		this.mHeader = header;
		this.mAppVer = appVer;
		this.mResponseInterface = responseInterface;
	}

    @Override
     protected NPHttpResponse doInBackground(Void... params) {
    	URL url = null;
        try {
            url = new URL(mUrl);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url: " + mUrl);
        }

        // Encoded once so the fixed-length streaming mode matches the written body; mParams must
        // be non-null.
        byte[] bytes = mParams.getBytes();
        HttpURLConnection conn = null;
        NPHttpResponse postResponse = new NPHttpResponse(); 
        try {
        	conn = (HttpURLConnection) url.openConnection();
        	conn.setDoOutput(true);
        	conn.setUseCaches(false);
        	conn.setFixedLengthStreamingMode(bytes.length);
        	conn.setRequestMethod("POST");
        	conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Authorization" , mHeader);
            conn.setRequestProperty("X-AppVer" , mAppVer);
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String line =br.readLine();
            // An empty reply skips parsing: the HTTP code is recorded and venus_status is set to
            // RESULT_OK, so HTTP OK then reaches successResponse.
            if (StringUtils.isEmpty(line)) {
            	postResponse.setHttpCode(conn.getResponseCode());
            	postResponse.setVenusStatus(NeptuneConstants.RESULT_OK);
            } else {
	            JSONObject response = new JSONObject(line);
	            // On RESULT_ERROR the reply's "message" is logged; a missing "message" throws
	            // JSONException before any setter below runs.
	            if (response.getInt("venus_status") == NeptuneConstants.RESULT_ERROR) {
	            	Log.i(TAG, response.getString("message"));
	            }
	            postResponse.setHttpCode(conn.getResponseCode());
	            postResponse.setVenusStatus(response.getInt("venus_status"));
	            postResponse.setResponseDetail(line);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (JSONException e) {
			// Only logged: unlike the billing tasks, no JSON error flag is set.
			e.printStackTrace();
		} finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return postResponse;
    }

    @Override
    protected void onPostExecute(NPHttpResponse result) {
    	Log.i(TAG, "onPostExecute");
    	// HTTP OK with RESULT_OK, including the value set for an empty reply, goes to
    	// successResponse; anything else goes to errorResponse.
    	if (result.getHttpCode() == NeptuneConstants.HTTP_CODE_OK && result.getVenusStatus() == NeptuneConstants.RESULT_OK) {
    		// 通信成功
    		mResponseInterface.successResponse(result);
    	} else {
    		// 通信失敗
        	mResponseInterface.errorResponse(result);

    	}
    }
}
