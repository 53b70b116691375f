/*
 * Shows the station's info and contact page from urls.infoContact in an embedded WebView. The page
 * is loaded again each time the view is created.
 */
package com.privivik.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

public class FragmentInfoContact extends Fragment {
    private GlobalAppClass appConfig;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_info_contact, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        appConfig = (GlobalAppClass) getActivity().getApplicationContext();

        WebView webView = view.findViewById(R.id.webview_info);
        // keep links inside the WebView
        webView.setWebViewClient(new WebViewClient());
        // A null infoContact would reach loadUrl unchanged, since nothing here checks it.
        webView.loadUrl(appConfig.urls.infoContact);
    }
}
