/*
 * Runs an external service's connection flow in a WebView and reads the result from the callback
 * page. onCreate resolves the ServiceType from the provider extra and loads its auth URL. If the
 * provider is unknown, it only asks BVolley to refresh service types. When navigation reaches the
 * callback URL a progress dialog appears. Once that page loads, injected JavaScript sends its HTML
 * to processHTML through the HTMLOUT bridge. The JSON found there is stored as the user, a pending
 * connection is recorded, and the activity finishes.
 */
package com.evvania.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvania.android.EvvaniaApplication;
import com.evvania.android.Log;
import com.evvania.android.R;
import com.evvania.android.helper.GsonHelper;
import com.evvania.android.http.BVolley;
import com.evvania.android.http.MeResponse;
import com.evvania.android.http.ServicesResponse;
import com.evvania.android.model.Service;
import com.evvania.android.model.ServiceType;
import com.evvania.android.utils.Analytics;

@SuppressLint("SetJavaScriptEnabled")
public class ServiceAuthActivity extends BaseActivity{

    public static final String EXTRA_PROVIDER = "ServiceProvider";

    private WebView webView;
    private ServiceType serviceType;


    @Override
    protected void onStart() {
        super.onStart();
        Analytics.USAGE.ACCOUNTS_AUTH_PAGE_START.trackEvent(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.USAGE.ACCOUNTS_AUTH_PAGE_FINISH.trackEvent(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_auth);
        getActionBar().hide();
        webView = (WebView) findViewById(R.id.service_auth_view);
        // JavaScript must be on so the script injected in onPageFinished can call processHTML
        // through the HTMLOUT name registered below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
        // Stores the basic-auth credentials for the web host under the realm "Application" in the
        // WebView's credential store.
        webView.setHttpAuthUsernamePassword(BVolley.getWebHost(),
                "Application", BVolley.getBasicAuthUsername(), BVolley.getBasicAuthPassword());
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Only the callback page has its HTML pulled out. Every finished page makes the
                // view visible again, undoing hideLoader.
                if(url.startsWith(serviceType.getAuthUrlCallback())){
                    view.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document" +
                            ".getElementsByTagName('html')[0].innerHTML+'</head>');");
                }
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every URL itself; reaching the callback
                // URL only adds the progress dialog.
                if(url.startsWith(serviceType.getAuthUrlCallback())){
                    showLoader();
                }
                return false;
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host,
                                                  String realm) {
                // The app's credentials go only to the app's own web host; other hosts are refused.
                if (Uri.parse(BVolley.getWebHost()).getHost().equals(host)) {
                    handler.proceed(BVolley.getBasicAuthUsername(), BVolley.getBasicAuthPassword());
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }

        });
        serviceType = ServiceType.withProvider(getIntent().getStringExtra(EXTRA_PROVIDER));
        // With no matching provider, nothing is loaded and the title stays unset; only a refresh
        // of service types is requested.
        if(serviceType != null){
            webView.loadUrl(getServiceTypeUrl());
            setTitle(serviceType.getHumanName());
        }else{
            BVolley.i().updateServiceTypes();
        }
    }

    private void showLoader(){
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        AuthDialogFragment newFragment = new AuthDialogFragment();
        newFragment.setStyle(DialogFragment.STYLE_NO_INPUT, R.style.EvvaniaAppTheme);
        newFragment.show(ft, "dialog");
    }

    private void hideLoader(){
        webView.setVisibility(View.GONE);
    }

    private String getServiceTypeUrl() {
        final String userAccessToken = BVolley.i().getAccessToken();
        final String url;
        if(userAccessToken != null){
            url = serviceType.getAuthUrl() + "?mobile=1&access_token=" + userAccessToken;
        }else{
            url = serviceType.getAuthUrl() + "?mobile=1";
        }
        return url;
    }

    private class MyJavaScriptInterface{
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void processHTML(final String html) {
            // JavaScript bridge calls arrive off the UI thread, so the work is posted to it. The
            // current URL is checked again there, so HTML from any other page is logged and
            // dropped.
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    final String currentUrl = webView.getUrl();
                    if (serviceType == null || currentUrl == null
                            || !currentUrl.startsWith(serviceType.getAuthUrlCallback())) {
                        Log.e("Ignoring html from unexpected page", new IllegalStateException(String.valueOf(currentUrl)));
                        return;
                    }
                    try{
                        // A page with no JSON braces throws here and ends like any other bad page.
                        final String json = html.substring(html.indexOf("{"), html.lastIndexOf("}") + 1);
                        final MeResponse.User user = GsonHelper.defaultGson().fromJson(json, MeResponse.User.class);

                        // Store the returned user
                        EvvaniaApplication.getPrefsHelper().handleUserResponse(user);

                        //update user service
                        ServicesResponse response = EvvaniaApplication.getPrefsHelper().getServicesResponse();
                        // Records a pending connection for this service in the cached services
                        // list before asking BVolley to refresh services.
                        response.getServices().add(Service.createPendingAPIConnection(serviceType));
                        EvvaniaApplication.getPrefsHelper().updateServicesResponse(response);
                        BVolley.i().updateServices();
                        // RESULT_OK is set only on this path; the error path finishes without
                        // setting a result.
                        setResult(Activity.RESULT_OK);
                        finish();
                        hideLoader();
                    }catch (Throwable e){
                        Log.e("Error in html", e);
                        hideLoader();
                        finish();
                    }
                }
            });
        }
    }

    /**
     * Shows a plain ProgressDialog; showLoader gives it STYLE_NO_INPUT, so the dialog takes no
     * input focus or touches.
     */
    private static class AuthDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new ProgressDialog(getActivity());
        }
    }
}
