/*
 * Shows one bundled HTML asset (FAQ, About or License) in a WebView, with a matching toolbar
 * title. Callers get a link from the static getters, where FAQ and About pick a Russian page when
 * the default locale's language is "ru". They pass it to getInstance, which stores it in the
 * fragment arguments. onCreateView reads the link back, derives the title and loads the page, and
 * setupNavigationBar shows the title held in the title field.
 */
package com.dorrirel.AsthmaMD.ui.tabs.settings;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.Locale;

public class WebViewFragment extends SettingItemChildFragment implements View.OnClickListener {
    
    
    public static final String FILE_NAME = "HTML_FILE_NAME";
    
    private static final String FAQ_HTML_FILE = "file:///android_asset/FAQ.html";
    private static final String FAQ_RU_HTML_FILE = "file:///android_asset/FAQ_ru.html";
    private static final String ABOUT_HTML_FILE = "file:///android_asset/about.html";
    private static final String ABOUT_RU_HTML_FILE = "file:///android_asset/about_ru.html";
    private static final String LICENCE_HTML_FILE = "file:///android_asset/license.html";
    
    private WebView webView;
    private String title;
    
    /**
     * compareTo returning 0 means equal strings; a ru_RU locale gives language "ru" and the
     * Russian FAQ, and any other language gets the English one.
     */
    public static String getFAQAssetFileLink() {
        return Locale.getDefault().getLanguage().compareTo("ru") == 0 ? FAQ_RU_HTML_FILE : FAQ_HTML_FILE;
    }
    
    public static String getAboutAssetFileLink() {
        return Locale.getDefault().getLanguage().compareTo("ru") == 0 ? ABOUT_RU_HTML_FILE : ABOUT_HTML_FILE;
    }
    
    public static String getLicenceAssetFileLink() {
        return LICENCE_HTML_FILE;
    }
    
    /**
     * The link goes into the arguments Bundle, which Android restores when it recreates the
     * fragment, so the same page reloads afterwards.
     */
    public static Fragment getInstance(final String fileName){
        Fragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(WebViewFragment.FILE_NAME, fileName);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.web_view_fragment,
                container, false);
        // If the fragment was created without getInstance, getArguments returns null and this
        // throws; a missing key gives a null string, and switching on it throws
        // NullPointerException.
        final String fileLink = getArguments().getString(FILE_NAME);
        int titleType;
        // Mapping is two-step: the link becomes a code 0 to 4, then the codes pick the title, so
        // language variants share one; for example ABOUT_RU_HTML_FILE becomes 3 and then the
        // localized "About AsthmaMD".
        switch (fileLink) {
        case FAQ_HTML_FILE:
            titleType = 0;
            break;
        case FAQ_RU_HTML_FILE:
            titleType = 1;
            break;
        case ABOUT_HTML_FILE:
            titleType = 2;
            break;
        case ABOUT_RU_HTML_FILE:
            titleType = 3;
            break;
        case LICENCE_HTML_FILE:
            titleType = 4;
            break;
        // An unknown link still loads, but the toolbar title is empty.
        default:
            titleType = -1;
            break;
        }
        switch (titleType) {
        case 0:
        case 1:
            title = Lang.localizedStringForKey("AsthmaMD FAQs");
            break;
        case 2:
        case 3:
            title = Lang.localizedStringForKey("About AsthmaMD");
            break;
        case 4:
            title = Lang.localizedStringForKey("License agreement");
            break;
        default:
            title = "";
            break;
        }
        setupWebView(rootView, fileLink);
        return rootView;
    }



    @SuppressWarnings("deprecation")
	private void setupWebView(View rootView, final String fileLink){
        
        webView = (WebView) rootView.findViewById(R.id.webViewFrag);
        WebSettings webSettings = webView.getSettings();
        // Plugin state is set only below API level 18; the call is deprecated, which is why
        // warnings are suppressed on this method.
        if (Build.VERSION.SDK_INT < 18) {
        	webSettings.setPluginState(WebSettings.PluginState.ON);
        }
        
        webView.setWebChromeClient(new WebChromeClient());
        // A plain WebViewClient keeps link clicks inside this WebView instead of handing them to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        // JavaScript is enabled so script in the asset pages can run.
        webView.getSettings().setJavaScriptEnabled(true);
        
        webView.loadUrl(fileLink);
    }
    
   
    @Override
    public void onResume() {
        super.onResume();
        // Forwards the fragment's resume to the WebView so it resumes its own processing at the
        // same time.
        webView.onResume();
    }
    
    @Override
    protected void setupNavigationBar() {
        super.setupNavigationBar();
        getNavigationBarController().setToolbarTitle(title);
    }

}
