package jp.torrevia.neptune.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.torrevia.neptune.constants.NeptuneConstants;
import jp.torrevia.neptune.task.response.NPHttpResponse;

public class ZipDownloadTask extends AsyncTask<String, Void, NPHttpResponse> {
	private static String TAG = ZipDownloadTask.class.getSimpleName();

	private Context mContet;

	// コンストラクタ
	public ZipDownloadTask(Context context) {
		mContet = context;
	}

	// 返り値のコールバック
	private NPTaskBase.NPResponseInterface mResponseInterface;

	public void setResultCallBackListener(NPTaskBase.NPResponseInterface responseInterface) {
		mResponseInterface = responseInterface;
	}

	@Override
	protected NPHttpResponse doInBackground(String... fileUrl) {
		Log.d(TAG, "doInBackground call");
		try {

			URL url = new URL(fileUrl[0]);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.connect();

			File outputFile = new File(mContet.getExternalFilesDir(null), String.valueOf(fileUrl[0].hashCode()) + ".zip");
			// Both streams are closed however the copy ends. The input is opened first, so an HTTP
			// error leaves an earlier file of the same URL as it was.
			try (InputStream is = connection.getInputStream();
				 FileOutputStream fos = new FileOutputStream(outputFile)) {
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = is.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
				}
			}

			NPHttpResponse response = new NPHttpResponse();
			response.setHttpCode(connection.getResponseCode());
			return response;

		} catch (IOException e) {
			e.printStackTrace();
		}
		// A failed download (network error or HTTP error status) goes to errorResponse.
		return new NPHttpResponse();
	}

	@Override
	protected void onPostExecute(NPHttpResponse result) {

		Log.d(TAG, "onPostExecute call");

		if (result != null) {

			if (result.getHttpCode() == NeptuneConstants.HTTP_CODE_OK) {
				mResponseInterface.successResponse(result);
			} else {
				mResponseInterface.errorResponse(result);
			}
		}
	}

}
