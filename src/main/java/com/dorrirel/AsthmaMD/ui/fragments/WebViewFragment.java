/*
 * Shows a web page in a WebView with JavaScript and plugins enabled, loading the URL passed in the
 * arguments under FILE_NAME. The FAQ and about asset URLs are swapped for Russian files when the
 * default locale's language is "ru". The asset passed also picks the title, and any other URL gets
 * the title "Video Tutorials". On each resume the host TabHostActivity's nav bar gets a Settings
 * back button and the title, and the user icon and right button are hidden.
 */
package com.dorrirel.AsthmaMD.ui.fragments;

import android.annotation.SuppressLint;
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.Locale;

public class WebViewFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * Argument key; being package-private, only classes in this package can use it to build the
	 * arguments.
	 */
	static final String FILE_NAME = "file name";
	private Button settingsButton;
	private String data;
	private Button saveButton;
	private View view;
	private WebView webView;
	private String title;
	private View mCustomView;
    private FrameLayout mCustomViewContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private ViewGroup customViewContainer;
    private RelativeLayout mContentView;
    private WebChromeClient mWebChromeClient = null;
    WebChromeClient.CustomViewCallback customViewCallback;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.web_view_fragment, null);
		
		webView = (WebView) view.findViewById(R.id.webViewFrag);
		
		WebSettings webSettings = webView.getSettings();	
		webSettings.setPluginState(WebSettings.PluginState.ON);
	    
	    new WebViewClient();
		mWebChromeClient = new WebChromeClient();
		webView.setWebChromeClient(mWebChromeClient);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		
		// Requires arguments carrying FILE_NAME to be set before the view is created.
		data = getArguments().getString(FILE_NAME);
		// Example: with about.html passed and the language "ru", the title becomes "About
		// AsthmaMD" and about_ru.html is loaded. The license page has no localized variant and
		// loads as given.
		if("file:///android_asset/FAQ.html".equals(data)){
			title = "AsthmaMD FAQs";
			data = getFAQLink();
		}
		else if("file:///android_asset/about.html".equals(data)){
			title = "About AsthmaMD";
			data = getAboutLink();
		}
		else if("file:///android_asset/license.html".equals(data))
			title = "License agreement";
		else
			title = "Video Tutorials";
		
		webView.loadUrl(data);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setupNavigationButtons();
		// Resumes the WebView's own processing along with the fragment.
		webView.onResume();
	}
	
	@SuppressLint("NewApi")
	private void setupNavigationButtons(){	
		// setup top navigation buttons
		TabHostActivity activity = (TabHostActivity) getActivity();
		
		// settings button
		settingsButton = activity.leftNavBarButton;
		settingsButton.setText(Lang.localizedStringForKey("Settings"));
		
		settingsButton.setTextColor(getResources().getColor(R.color.white_button_color));
		
		// setBackground exists only from API 16; older devices fall back to setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
			settingsButton.setBackground(getResources().getDrawable(R.drawable.cancel_button_selector)); 
		else
			settingsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.cancel_button_selector));

		settingsButton.setOnClickListener(this);
		settingsButton.setVisibility(View.VISIBLE);
		
		// Shows the title chosen in onCreateView, which has always run before onResume reaches
		// here.
		getActivity().findViewById(R.id.navigationUsernameText).setVisibility(View.VISIBLE);
		((TextView)getActivity().findViewById(R.id.navigationUsernameText)).setText(title);
		((TextView)getActivity().findViewById(R.id.navigationUsernameText)).setTextSize(20);
		getActivity().findViewById(R.id.userIconId).setVisibility(View.GONE);
		
		// done button
		saveButton = activity.rightNavBarButton;
		saveButton.setVisibility(View.GONE);
	}
	
	@Override
	public void onClick(View v) {
		// Only the Settings button is registered with this listener, so a match pops back to the
		// previous screen.
		if(v.getId() == settingsButton.getId())
			getFragmentManager().popBackStack();
	}
	
	public String getFAQLink(){
		// getLanguage returns just the language code, so ru_RU matches too; every other language
		// gets the English file.
		if(Locale.getDefault().getLanguage().compareTo("ru") == 0)
			return "file:///android_asset/FAQ_ru.html";
		return "file:///android_asset/FAQ.html";
	}
	
	public String getAboutLink(){
		if(Locale.getDefault().getLanguage().compareTo("ru") == 0)
			return "file:///android_asset/about_ru.html";
		return "file:///android_asset/about.html";
	}	
}
