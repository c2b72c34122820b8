/*
 * Checks a SHA1withRSA signature over the UTF-8 bytes of the signed data, using an RSA public key
 * given as Base64-encoded X.509 bytes.
 */
package jp.torrevia.neptune.plugin.billing;

import android.text.TextUtils;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * 購入データの署名検証 (Base64 の X.509 RSA 公開鍵, SHA1withRSA)
 */
public class Security {
	private static final String TAG = Security.class.getSimpleName();

	/**
	 * @return 署名が公開鍵で検証できた場合のみ true
	 */
	public static boolean verify(String base64PublicKey, String signedData, String signature) {
		// Any empty argument returns false without logging. Any exception from key decoding, bad
		// Base64 or the signature step is logged and also returns false, so callers only handle a
		// boolean.
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature));
		} catch (Exception e) {
			Log.e(TAG, "signature verification failed: " + e);
			return false;
		}
	}
}
