/*
 * Static entry point that makes a texture handle from an image file by handing the file path and
 * activity to one shared helper instance.
 */
package jp.torrevia.neptune.plugin.texture;

import android.app.Activity;

///////////////////////////////////////////////////////////////////////////////////////////////////
/**
//  Neptunプラグイン DLテクスチャ
 *
*
*/
///////////////////////////////////////////////////////////////////////////////////////////////////

public class NpTexture {

	static NpTexture_obj mHelper = new NpTexture_obj();

	// 読み込み対象の画像ファイルからテクスチャハンドルを生成
	public static int CreateTexture (String localFile,Activity mActivity) {

		return mHelper.CreateTexture(localFile,mActivity);
	}
}
