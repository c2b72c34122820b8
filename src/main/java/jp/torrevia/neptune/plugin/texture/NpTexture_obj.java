/*
 * Decodes an image file into a Bitmap and uploads it as a new GL_TEXTURE_2D with linear filtering,
 * returning the generated texture name. The GL calls need a current OpenGL ES context on the
 * calling thread.
 */
package jp.torrevia.neptune.plugin.texture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * 画像ファイルから OpenGL ES テクスチャを生成する (Unity の GL スレッドから呼ばれる)
 */
public class NpTexture_obj {

	/**
	 * @return 生成したテクスチャ名。画像をデコードできない場合は 0
	 */
	public int CreateTexture(String localFile, Activity activity) {
		Bitmap bitmap = BitmapFactory.decodeFile(localFile);
		if (bitmap == null) {
			return 0;
		}
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		// The bitmap is recycled right after the upload, since texImage2D has already copied its
		// pixels into GL.
		bitmap.recycle();
		return textures[0];
	}
}
