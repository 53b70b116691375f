package com.privivik.player;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Button;

public class AdWebViewJSInterface {
    Button btnClose;
    Context mContext;

    AdWebViewJSInterface(Context c, Button pbtnClose) {
        this.mContext = c;
        this.btnClose = pbtnClose;
    }

    @JavascriptInterface
    public void jsAdWillRender() {
        new Handler(this.mContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.d("CIRRUSDEBUG", "foo this");
                AdWebViewJSInterface.this.btnClose.setVisibility(0);
            }
        });
    }
}
