/*
 * Shows and hides a small spinning progress bar over the current activity. AddIndicator and
 * RemoveIndicator post indicatorStart and indicatorStop to the UI thread. Start builds a
 * full-screen FrameLayout holding a centred ProgressBar, which can be shifted vertically by a
 * ratio, and keeps both in static fields so stop can remove the bar later.
 */
package jp.torrevia.neptune.plugin.etc;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class NPIndicator {
    /**
     * One indicator at a time: each start replaces these references, so stop only removes the bar
     * from the most recent start.
     */
    private static FrameLayout layout = null;
    private static ProgressBar pb = null;
    private static int mX = 0;
    private static int mY = 0;
    private static int mWidth = 0;
    private static int mHeight = 0;

    public static void AddIndicator( final Activity activity ,final float heightRatio ){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                indicatorStart( activity, heightRatio );
            }
        });

    }

    public static void RemoveIndicator( final Activity activity ){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                indicatorStop();
            }
        });

    }

    public static void indicatorStart(Activity activity,float heightRatio ) {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics( displayMetrics );

        // Taking min and max gives portrait-shaped dimensions in either orientation: a 1920x1080
        // landscape display yields dispW 1080 and dispH 1920.
        int dispW = Math.min( displayMetrics.widthPixels, displayMetrics.heightPixels );
        int dispH = Math.max( displayMetrics.widthPixels, displayMetrics.heightPixels );

        Log.i( "Neptune", "originX=" + dispW + "originY=" + dispH );

        //レイアウト
        layout = new FrameLayout( activity );
        FrameLayout.LayoutParams params =new FrameLayout.LayoutParams( dispW, dispH, Gravity.NO_GRAVITY );

        int dispHMergin = 0;
        // dispH / 2 is integer division done before widening to float.
        float dispHHalf = dispH/2;

        // Any non-zero ratio moves the layout by minus half the height times the ratio: dispH 1920
        // and ratio 0.5 give a top margin of -480, shifting the layout up by 480 px; a negative
        // ratio shifts it down.
        if ( heightRatio != 0.0f ) {
            dispHMergin = (int)( -1.0f * dispHHalf * heightRatio );
        } else if ( heightRatio < 0.0f ){
            dispHMergin = (int)( dispHHalf * heightRatio );
        }

        params.setMargins( 0, dispHMergin, 0, 0 );
        layout.setLayoutParams( params );
        layout.setFocusable( true );
        layout.setFocusableInTouchMode( true );
        // addContentView layers this layout over the existing content; together with the focus
        // settings and requestFocus below, the overlay takes focus.
        activity.addContentView( layout, params );
        Log.d( "indicator", "indicator layout add" );

        pb = new ProgressBar( activity, null, android.R.attr.progressBarStyleSmall );
        pb.setMax( 100 );
        pb.setVisibility( View.VISIBLE );
        layout.addView( pb, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER ) );

        layout.requestFocus();
    }

    public static void indicatorStop() {
        // Only the progress bar is removed; the empty FrameLayout stays in the activity's content
        // view.
        layout.removeView( pb );
    }

    public void setPosition(int x, int y, int width, int height) {
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
    }
}
