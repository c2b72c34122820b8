/*
 * Hosts PushDialogFragment and passes its own launch extras to the fragment as arguments. It also
 * sets window flags so the dialog can appear over the lock screen and wake the display.
 */
package jp.torrevia.neptune.plugin.gcm;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

public class PushDialogActivity extends FragmentActivity {
	private final String DIALOG_FRAGMENT_TAG = "dialogTag";

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // アプリ内Push表示
        // After a configuration change the fragment manager restores the dialog itself.
        if (savedInstanceState == null) {
            Bundle extras = this.getIntent().getExtras();
            DialogFragment newFragment = new PushDialogFragment();
            newFragment.setArguments(extras);
            newFragment.show(getSupportFragmentManager(), DIALOG_FRAGMENT_TAG);
        }
    }

    @Override
    public void onAttachedToWindow() {
        Window window = getWindow();
        // These flags are added once the window is attached. They dismiss a non-secure keyguard,
        // show the window over the lock screen and turn the screen on.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
        		WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
        		WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
}
