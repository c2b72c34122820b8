/*
 * Opens a mail composer chooser, prefilled with a recipient and with a subject and body that
 * arrive URL-encoded.
 */
package jp.torrevia.neptune.plugin.mail;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class NPMail {
    /**
     * Mailer起動
     * 
     * @param context コンテキスト
     * @param mailAddress 宛先アドレス
     * @param title メールのタイトル
     * @param contents メール本文
     */
    public static void getMailer(Context context,final String mailAddress,final String title,final String contents){
        try {
            // URLエンコードされたタイトル・本文をデコードする
            String decodeTitle = URLDecoder.decode(title,"UTF-8");
            String decodeContents = URLDecoder.decode(contents,"UTF-8");

            Intent mailIntent = new Intent();
            mailIntent.setAction(Intent.ACTION_SENDTO);
            // The address is used as given, without decoding. ACTION_SENDTO with a mailto: URI
            // limits the chooser to apps that handle mail.
            mailIntent.setData(Uri.parse("mailto:" + mailAddress));
            mailIntent.putExtra(Intent.EXTRA_SUBJECT, decodeTitle);
            mailIntent.putExtra(Intent.EXTRA_TEXT, decodeContents);

            context.startActivity(Intent.createChooser(mailIntent, "請選擇要使用的電子郵件信箱。"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
