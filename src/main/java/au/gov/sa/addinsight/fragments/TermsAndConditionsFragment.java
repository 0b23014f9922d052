/*
 * Shows the terms and conditions as a web page during onboarding and asks the user to confirm
 * agreement. Tapping agree opens a confirmation dialog. Yes calls startApp on the host, which must
 * be an OnboardingActivity; no closes the dialog and finishes the activity. The page loads from a
 * URL in the string resources, behind a loading dialog that cannot be cancelled and is dismissed
 * when the WebView finishes.
 */
package au.gov.sa.addinsight.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import au.gov.sa.addinsight.R;
import au.gov.sa.addinsight.activities.OnboardingActivity;

public class TermsAndConditionsFragment extends BaseFragment {

   public static TermsAndConditionsFragment newInstance() {
      return new TermsAndConditionsFragment();
   }

   public TermsAndConditionsFragment() {
   }

   @Override protected int getLayoutId() {
      return R.layout.fragment_terms_cond;
   }

   @Override public void onViewCreated(View view, Bundle savedInstanceState) {
       super.onViewCreated(view, savedInstanceState);
       View agree = view.findViewById(R.id.tv__terms_cond__agree);
       agree.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
	      new AlertDialog.Builder(getActivity())
                      .setTitle(R.string.onboarding__confirm_agree_title)
                      .setMessage(R.string.onboarding__confirm_agree_description)
                      .setPositiveButton(
                              R.string.all__yes,
                              new DialogInterface.OnClickListener() {
                                 public void onClick(DialogInterface dialog, int id) {
                                    ((OnboardingActivity) getActivity()).startApp();
                                 }
                              })
                      .setNegativeButton(
                              R.string.all__no,
                              new DialogInterface.OnClickListener() {
                                 public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    // Declining finishes the host activity rather than returning
                                    // the user to the terms.
                                    getActivity().finish();
                                 }
                              })
                      .create()
                      .show();
	   }
       });

       WebView webView = view.findViewById(R.id.wv__terms_cond__body);
       WebSettings webSettings = webView.getSettings();
       webSettings.setDefaultTextEncodingName("utf-8");
       webSettings.setJavaScriptEnabled(true);
       webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

       // The user cannot cancel this dialog, so it stays until the first page-finished event. That
       // event may fire more than once, which is why the handler below checks isShowing before
       // dismissing.
       final AlertDialog progressDialog = new AlertDialog.Builder(getContext())
               .setCancelable(false)
               .setMessage(R.string.t_and_c__loading)
               .show();
       webView.setWebViewClient(new WebViewClient() {
           @Override public void onPageFinished(WebView view, String url) {
               if (progressDialog.isShowing()) {
                   progressDialog.dismiss();
               }
               super.onPageFinished(view, url);
           }
       });
       webView.loadUrl(getString(R.string.t_and_c__url));
   }

   @Override public void onResume() {
       super.onResume();
   }
}
