/*
 * Lets page JavaScript reveal the close button passed in at construction. JavaScript-interface
 * calls arrive off the UI thread, so the visibility change is posted to a handler on the context's
 * main looper.
 */
package com.privivik.player;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Button;

public class AdWebViewJSInterface {
    Button btnClose;
    Context mContext;

    AdWebViewJSInterface(Context c, Button btnClose) {
        this.mContext = c;
        this.btnClose = btnClose;
    }

    @JavascriptInterface
    public void jsAdWillRender() {
        new Handler(this.mContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.d("CIRRUSDEBUG", "foo this");
                btnClose.setVisibility(View.VISIBLE);
            }
        });
    }
}
