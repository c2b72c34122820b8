/*
 * Finds resources by name at run time, using the activity Unity reports as current: ids through
 * Resources.getIdentifier, and styleable int arrays by reflection over the package's R$styleable
 * class.
 */
package jp.torrevia.neptune.utils;

import android.app.Activity;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;

public class NPResource {

    /**
     * Read once, when the class is initialised; every later call uses that same activity.
     */
    private static Activity currentActivity = UnityPlayer.currentActivity;

    /**
     * 引数で受け取ったR.jarの参照情報からResourceIdを取得する
     *
     * @param resourceName
     * @param type
     * @return
     */
    public static int getResourceId(String resourceName , String type) {
        // Returns 0 when no resource has that name and type.
        return currentActivity.getResources().getIdentifier(
                resourceName, type, currentActivity.getPackageName());
    }

    /**
     * R$styleableにあるint配列の抜き取りをするメソッド
     *
     * @param name
     * @return
     */
    public static int[] getStyleableIntArray(String name) {
        return getResourceDeclareStyleableIntArray(
                currentActivity, name);
    }

    /**
     * R$styleableにあるint配列の抜き取りメソッド本体
     *
     * @param context
     * @param name
     * @return
     */
    public static final int[] getResourceDeclareStyleableIntArray(
            Context context, String name) {
        try {
            final Field[] fields = Class.forName(
                    context.getPackageName() + ".R$styleable").getFields();
            for (Field f : fields) {
                if (f.getName().equals(name)) {
                    return (int[]) f.get(null);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // null when the R$styleable class or a field of that exact name is missing, or when
        // reading the field fails.
        return null;
    }
}
