/*
 * Shares text, optionally with a PNG image file, to other apps from Unity, and reports the outcome
 * to a Unity game object through UnitySendMessage. tweetWithImage restricts the target apps to
 * package names added through setAppWhiteList. To do this, createChooserTwitterCliant resolves the
 * share intent against installed activities, keeps only whitelisted ones, and builds a chooser
 * from explicit copies; when none match it returns null, and a failure message is sent instead.
 * tweetWithImageImplicit skips the whitelist and starts its intent directly. Because this class is
 * not an activity, onActivityResult must be handed the activity's results to turn either request
 * code into a completion message.
 */
package jp.torrevia.neptune.plugin.sns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import jp.torrevia.neptune.constants.NpErrCodeConstant;
import jp.torrevia.neptune.utils.NPCallable;
import jp.torrevia.neptune.utils.NpPermissionManager;

public class NpTwitter {
    private static final String TAG = NpTwitter.class.getSimpleName();
    /**
     * Created eagerly once; all state, including the whitelist and the debug flag, lives on this
     * one instance.
     */
    private static NpTwitter instance = new NpTwitter();
    private boolean isDebug = false;

    private static final String CALLBACK_GAMEOBJ_NAME = "NpTwitterSingleton";
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to pick
     * the callback name.
     */
    public static final int RC_TWITTER = 10002;
    public static final int RC_TWITTER_IMAGE = 10003;

    /**
     * ホワイトリストでツイートを許可するアプリを保持
     */
    private HashSet<String> mAppWhiteList = new HashSet<String>();

    public static NpTwitter getInstance() {
        return instance;
    }

    /**
     * デバックログ表示の設定
     * 
     * @param isDebugLog "true"にするログが表示されます.
     */
    @NPCallable
    public void enableDebugLog(boolean isDebugLog) {
        isDebug = isDebugLog;
    }

    /**
     * ホワイトリストに追加します.
     * ホワイトリストの一致するTWITTERアプリのみ起動します.
     * @param packageName 許可するアプリのパッケージ指定
     */
    @NPCallable
    public void setAppWhiteList(String packageName) {
        debugLog("ホワイトリスト追加 パッケージ : " + packageName);
        // The whitelist is a set, so adding the same package twice has no effect.
        mAppWhiteList.add(packageName);
    }

    /**
     * Twitterツイート
     * 
     * @param activity アクティビティインスタンス
     * @param text 本文テキスト
     * @param imagePath 画像のパス
     */
    @NPCallable
    public void tweetWithImage(final Activity activity, String text, String imagePath) {
        debugLog("imagePath = " + imagePath);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        int requestCode = RC_TWITTER_IMAGE;
        // TextUtils.isEmpty treats null and "" alike; both take the text-only branch with
        // RC_TWITTER.
        if (TextUtils.isEmpty(imagePath)) {
            // ※画像が無い場合
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            requestCode = RC_TWITTER;
        } else {
            // ※画像がある場合
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
        }

        // Needs at least one setAppWhiteList call beforehand; with an empty whitelist no app
        // matches and the chooser is null.
        Intent chooserIntent = createChooserTwitterCliant(activity.getApplicationContext(), intent);
        if (chooserIntent == null) {
            debugLog("ホワイトリストに対応するアプリがインストールされていません。");
            // The error goes to the onTweetWithImageFaild callback and no activity is started, so
            // no onActivityResult follows.
            UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJ_NAME, "onTweetWithImageFaild", NpErrCodeConstant.ERR_NOT_TARGET_APP);
        } else {
            // The request code chosen above decides which completion callback onActivityResult
            // sends.
            activity.startActivityForResult(chooserIntent, requestCode);
        }
    }

    /**
     * Twitterツイート
     * アプリIDを指定しないVer
     * 
     * @param activity アクティビティインスタンス
     * @param text 本文テキスト
     * @param imagePath 画像のパス
     */
    @NPCallable
    public void tweetWithImageImplicit(final Activity activity, String text, String imagePath) {
        debugLog("imagePath = " + imagePath);
        Intent intent = null;
        int requestCode = RC_TWITTER_IMAGE;
        if (TextUtils.isEmpty(imagePath)) {
            // ※画像が無い場合
            requestCode = RC_TWITTER;
            // Without an image, the text is parsed as a URI and opened with ACTION_VIEW, so it is
            // handled by whatever app claims that URI.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(text));
        } else {
            // ※画像がある場合
            intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
        }
        // No chooser and no whitelist apply here; Android throws ActivityNotFoundException if no
        // activity handles the intent.
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * ストレージパーミッション確認
     * @param activity アクティビティ 
     * @return true:チェックOK false:チェックNG
     */
    @NPCallable
    public static boolean isStoragePermission(final Activity activity){
        // パーミッションチェック
        return NpPermissionManager.isCheckPermission(NpPermissionManager.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * ツイートするアプリを選択するアプリチューザー
     * @param context Context
     * @param target ツイートインテント
     * @return TwitterアプリChooser
     */
    private Intent createChooserTwitterCliant(Context context, Intent target) {
        Intent chooserIntent = null;

        /* 端末にインストールされているTwitterアプリの選定 */
        PackageManager pm = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that accept the implicit intent as a default,
        // the ones a plain startActivity could open.
        List<ResolveInfo> existTwitterAppList = pm.queryIntentActivities(target, PackageManager.MATCH_DEFAULT_ONLY);
        // TwitterIntentを扱えるアプリが1つもない場合
        if (existTwitterAppList.isEmpty()) {
            return chooserIntent;
        }

        // Twitterアプリリストの選定
        Collections.sort(existTwitterAppList, new ResolveInfo.DisplayNameComparator(pm));
        // Sorting by display name first fixes the order of the whitelisted entries in the chooser.
        List<Intent> targetIntents = new ArrayList<Intent>();
        for (ResolveInfo existTwitterApp : existTwitterAppList) {

            // Because the whitelist is a set, each resolved activity matches at most one entry and
            // yields at most one intent. For example, whitelist {b, a} against sorted installed
            // activities [a, c, b] gives targets [a, b].
            for (String app : mAppWhiteList) {
                if (!app.equals(existTwitterApp.activityInfo.packageName)) {
                    continue;
                }

                // 元のインテントを複製
                Intent targetIntent = new Intent(target);

                // Twitterアプリのものに差し替え
                targetIntent.setPackage(existTwitterApp.activityInfo.packageName);
                // Setting the exact class makes each copy explicit, so it opens only that app's
                // share activity.
                targetIntent.setClassName(existTwitterApp.activityInfo.packageName, existTwitterApp.activityInfo.name);

                // Intent追加
                targetIntents.add(targetIntent);
            }
            
        }

        // ホワイトリストで許可したTwitterアプリが
        // 一つもインストールされていない場合
        if (targetIntents.isEmpty()) {
            return chooserIntent;
        }

        /* Twitterアプリのチューザーの生成 */
        chooserIntent = Intent.createChooser(targetIntents.remove(0), "");
        // The first match became the chooser's main target and the rest are offered as extra
        // initial entries: with targets [a, b], a is the main target and b the only extra.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntents.toArray(new Parcelable[] {}));

        return chooserIntent;
    }

    /**
     * ツイートインテントの戻りコード受け取り
     * @param requestCode インテントをスタートする時に送ったコード
     * @param responseCode 処理をした側が送ったコード
     * @param intent メソッドを呼び出す時に送ったインテント
     */
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Any other request code is ignored, so results for unrelated activities can be passed in
        // unchanged.
        if (RC_TWITTER_IMAGE == requestCode) { // 画像の場合

            debugLog("responseCode = " + responseCode);
            // All three outcomes send the same message with an empty argument, so the Unity side
            // learns only that the image share ended.
            if (responseCode == Activity.RESULT_OK) {
                // ツイート成功
                UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJ_NAME, "onTweetWithImageComplete", "");
            } else if (responseCode == Activity.RESULT_CANCELED) {
                // ツイートキャンセル
                UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJ_NAME, "onTweetWithImageComplete", "");
            } else {
                // ツイート失敗
                UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJ_NAME, "onTweetWithImageComplete", "");
            }
        } else if (RC_TWITTER == requestCode) { // 画像でない場合
            // Text-only shares follow the same pattern, using the onTweetComplete callback.
            if (responseCode == Activity.RESULT_OK) {
                // ツイート成功
                UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJ_NAME, "onTweetComplete", "");
            } else if (responseCode == Activity.RESULT_CANCELED) {
                // ツイートキャンセル
                UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJ_NAME, "onTweetComplete", "");
            } else {
                // ツイート失敗
                UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJ_NAME, "onTweetComplete", "");
            }
        }
    }
    
    /**
     * デバックログ表示(デバックログ表示設定されている場合のみ出力される)
     * @param logText 表示テキスト
     */
    private void debugLog(String logText) {
        // Off by default; enableDebugLog turns on these prefixed debug lines.
        if(isDebug)
            Log.d(TAG, "#=#=# " + logText);
    }

}
