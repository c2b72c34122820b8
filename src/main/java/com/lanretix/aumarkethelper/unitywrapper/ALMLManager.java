/*
 * Keeps one shared ALMLClient per Context and builds it lazily on first use, so bind, unbind and
 * receipt checks all reuse the same client. setContext should run first, because the client is
 * built from whatever mContext holds at that moment.
 */
package com.lanretix.aumarkethelper.unitywrapper;

import android.content.Context;

import com.lanretix.market.alml.lib.ALMLClient;

import jp.torrevia.neptune.plugin.billing.Security;

/**
 * au Market 課金クライアントの管理 (シングルトン)
 */
public class ALMLManager {

	/** au Market のアプリ公開鍵 (Base64)。実際の鍵に置き換えるまでレシートの署名検証はすべて失敗する。 */
	private static final String AU_MARKET_PUBLIC_KEY = "<AU_MARKET_PUBLIC_KEY>";

	private static final ALMLManager instance = new ALMLManager();

	private Context mContext;
	private ALMLClient mALMLClient;

	private ALMLManager() {
	}

	public static ALMLManager getInstance() {
		return instance;
	}

	public void setContext(Context context) {
		if (mContext != context) {
			mContext = context;
			// Changing the context drops the old client, so the next getALMLClient builds one for
			// the new context. Passing the same context again keeps the current client.
			mALMLClient = null;
		}
	}

	/** このコンテキストのクライアント (1つ) */
	public ALMLClient getALMLClient() {
		if (mALMLClient == null) {
			mALMLClient = new ALMLClient(mContext);
		}
		return mALMLClient;
	}

	/** @return バインド結果コード */
	public int exeBind() {
		return getALMLClient().bind();
	}

	public void exeUnbind() {
		getALMLClient().unbind();
	}

	/** レシートの署名を au Market の公開鍵で検証する (SHA1withRSA) */
	public boolean checkSignatureReceipt(String receipt, String signature) {
		return Security.verify(AU_MARKET_PUBLIC_KEY, receipt, signature);
	}
}
