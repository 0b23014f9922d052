/*
 * Shows the privacy policy as a web page and lets the user move on to the feature summary screen.
 * The page is loaded from a URL in the string resources. A loading dialog that cannot be cancelled
 * covers the screen until the WebView reports that the page has finished.
 */
package au.gov.sa.addinsight.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import au.gov.sa.addinsight.R;

public class PrivacyPolicyFragment extends BaseFragment {
    public static PrivacyPolicyFragment newInstance() {
        return new PrivacyPolicyFragment();
    }

    @Override protected int getLayoutId() {
        return R.layout.fragment_privacy_policy;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView next = view.findViewById(R.id.tv__next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Opens the feature summary fragment, with no arguments, through the base class's
                // navigation helper.
                showFragment(R.id.frag__feature_summary, null, true, true);
            }
        });

        WebView webView = view.findViewById(R.id.wv__privacy__body);
        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptEnabled(true);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        final AlertDialog progressDialog = new AlertDialog.Builder(getContext())
                .setCancelable(false)
                .setMessage(R.string.privacy_policy__loading)
                .show();
        webView.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                // onPageFinished can fire more than once for one load, for example after a
                // redirect, so the dialog is dismissed only if it is still showing.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                super.onPageFinished(view, url);
            }
        });
        webView.loadUrl(getString(R.string.privacy_policy__url));
    }

    @Override public void onResume() {
        super.onResume();
    }
}
