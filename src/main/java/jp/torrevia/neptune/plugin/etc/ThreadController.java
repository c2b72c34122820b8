/*
 * Starts one ZipDownloadTask for each URL in a JSON object whose urlArray property lists the URLs,
 * all running independently. Each successful download sends the same fixed message to a Unity
 * receiver object; failures are only logged, so the script side learns of successes and not which
 * URL finished.
 */
package jp.torrevia.neptune.plugin.etc;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.torrevia.neptune.task.NPTaskBase;
import jp.torrevia.neptune.task.ZipDownloadTask;
import jp.torrevia.neptune.task.response.NPHttpResponse;
import jp.torrevia.neptune.utils.NPCallable;

import net.arnx.jsonic.JSON;

public class ThreadController {
    private static final String TAG = ThreadController.class.getSimpleName();

    @NPCallable
    public static void asyncDownload(String urlJsonString, final Activity activity) {

        // The JSON must contain urlArray, since the loop below iterates over it directly; an array
        // of three URLs starts three tasks.
        JsonData jsonData = JSON.decode(urlJsonString, JsonData.class);
        for(final String url : jsonData.getUrlArray()) {
            Log.d(TAG, "url : " + url);

            ZipDownloadTask zipDownloadTask = new ZipDownloadTask(activity.getApplicationContext());
            // Each task gets its own listener, and completions can arrive in any order.
            zipDownloadTask.setResultCallBackListener(new NPTaskBase.NPResponseInterface() {
                @Override
                public void successResponse(NPHttpResponse result) {
                    Log.d(TAG, "successResponse");
                    // The message carries no URL or result data, so the receiver can only count
                    // completions.
                    UnityPlayer.UnitySendMessage("NpThreadReciever", "_reciever", "hogehoge");
                }
                @Override
                public void errorResponse(NPHttpResponse result) {
                    Log.d(TAG, "errorResponse");
                }
            });
            zipDownloadTask.execute(url);
        }
    }

    class JsonData {
        private String[] urlArray;

        public String[] getUrlArray() {
            return urlArray;
        }

        public void setUrlArray(String[] urlArray) {
            this.urlArray = urlArray;
        }
    }
}
