/*
 * Builds an alert dialog for an in-app push, titled with the app name and showing the app icon.
 * Its message comes from the arguments and falls back to an empty string. The open button starts
 * MainActivity as a new task and finishes the host itself; the close button goes through onCancel,
 * which also finishes the host.
 */
package jp.torrevia.neptune.plugin.gcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import jp.torrevia.neptune.constants.NeptuneConstants;

import twsonet.es.MainActivity;

/**
 * Shows the "key2" message. The positive button opens MainActivity; the negative button cancels
 * the dialog, which also finishes the host activity.
 */
public class PushDialogFragment extends  DialogFragment {

    @Override
    // アプリ内Push表示
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity act = getActivity();
        // The arguments are the host activity's launch extras, which PushDialogActivity sets
        // before it shows this fragment.
        Bundle extras = getArguments();
        // dialog表示

        Context context = act.getApplicationContext();
        String pname = context.getPackageName();
        int stringID = context.getResources().getIdentifier("app_name", "string", pname);

        String title = context.getString(stringID);
        String pushMsg = extras.getString(NeptuneConstants.EX_PUSH_MSG_KEY, "");
        int iconID = context.getResources().getIdentifier("app_icon", "drawable", pname);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(title);
        builder.setIcon(iconID);
        builder.setMessage(pushMsg);
        builder.setPositiveButton("開啟",new DialogInterface.OnClickListener(){
        	 @Override
        	 public void onClick(DialogInterface dialog, int which) {
        		// アプリを起動する
         		Intent i = new Intent(getActivity().getApplicationContext(), MainActivity.class);
 				// NEW_TASK is required because the start goes through the application context
 				// rather than an activity.
 				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP	| Intent.FLAG_ACTIVITY_NEW_TASK);
 				getActivity().getApplicationContext().startActivity(i);
 				// Dialog 消す
				dismiss();
				// The host is finished here directly, because dismiss does not go through
				// onCancel.
				getActivity().finish();

        	 }
		});
        builder.setNegativeButton("關閉",new DialogInterface.OnClickListener(){
        	 @Override
        	 public void onClick(DialogInterface dialog, int which) {
        		 dialog.cancel();
        	 }
        });
        return builder.create();
    }
    @Override
    public void onCancel(DialogInterface dialog) {
    	// Cancel reaches here from the close button and from the back key, and in each case the
    	// host is finished so it does not stay open without its dialog.
    	dialog.cancel();
	    getActivity().finish();
    	super.onCancel(dialog);
    }
}
