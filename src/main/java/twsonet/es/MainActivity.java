/*
 * Hosts the Unity player and forwards Android callbacks to the plugins. Resume and pause write a
 * foreground flag to shared preferences, activity results go to each plugin that may own the
 * request code, and permission results are reduced to one state sent back through
 * NpPermissionManager.
 */
package twsonet.es;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayerActivity;

import jp.torrevia.neptune.constants.NeptuneConstants;
import jp.torrevia.neptune.helper.game.GameHelper;
import jp.torrevia.neptune.plugin.billing.NPInAppBilling;
import jp.torrevia.neptune.plugin.gcm.NpPushUtil;
import jp.torrevia.neptune.plugin.googlegames.NpGoogleGames;
import jp.torrevia.neptune.plugin.sns.NpTwitter;
import jp.torrevia.neptune.utils.NpPermissionManager;

/**
 * ゲームの起動アクティビティ。プラグインへ Android 側のイベントを渡す。
 */
public class MainActivity extends UnityPlayerActivity {

    /** プッシュ OnMessage を受け取る Unity オブジェクト */
    private static final String ON_MESSAGE_OBJ_NAME = "Neptune.Push.NpPushSingleton";

    public String getOnMessageObjName() {
        return ON_MESSAGE_OBJ_NAME;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set after super.onResume and cleared before super.onPause, so it is already
        // false when the activity pauses.
        setAppForeground(true);
    }

    @Override
    protected void onPause() {
        setAppForeground(false);
        super.onPause();
    }

    private void setAppForeground(boolean foreground) {
        // commit writes synchronously, so the flag is stored before the lifecycle call continues.
        NpPushUtil.getSharedPreferences(this, NeptuneConstants.APP_MANAGER_SP_NAME).edit()
                .putBoolean(NeptuneConstants.APP_FOREGROUND_KEY, foreground).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each handler gets every result and is left to pick out its own request codes. GameHelper
        // ignores all codes except RC_RESOLVE, and it may be null, so it is checked first.
        NPInAppBilling.onActivityResult(requestCode, resultCode, data);
        NpTwitter.getInstance().onActivityResult(requestCode, resultCode, data);
        NpGoogleGames.getInstance().onActivityResult(requestCode, resultCode, data);
        GameHelper gameHelper = NpGoogleGames.getInstance().getmGameHelper();
        if (gameHelper != null) {
            gameHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int state;
        // Only the first permission decides. Granted gives OK; denied but still askable gives NG;
        // denied with no rationale, such as when "don't ask again" was checked, gives DO_NOT_ASK.
        // DO_NOT_ASK is also the result when both arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            state = NpPermissionManager.PERMISSION_OK;
        } else if (permissions.length > 0 && shouldShowRequestPermissionRationale(permissions[0])) {
            state = NpPermissionManager.PERMISSION_NG;
        } else {
            state = NpPermissionManager.PERMISSION_DO_NOT_ASK;
        }
        NpPermissionManager.unitySendMessage(requestCode, state, NpPermissionManager.CALLBACK_METHOD_NAME);
    }
}
