/*
 * Serves as a base for modal fragments that size their root view to the screen. A subclass calls
 * `setLayoutId` before `onCreateView`. The view is then inflated with the display width and an
 * orientation-dependent height. If the layout id is still 0, no layout is inflated and a null view
 * is returned.
 */
package com.dorrirel.AsthmaMD.ui.modalViews.fragments;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorrirel.AsthmaMD.ui.ContractFragment;

public class ModalFragment<T> extends ContractFragment<T> {
	
	private static final float COEF_WIDHT_TO_HEIGHT_IN_LADSCAPE_MODE = 1.2f;
	private static final float MODAL_FRAGMENT_HEIGHT_COEFICIENT = 1.0f;
	private int layoutId;
	
	protected void setLayoutId(int layoutId) {
		this.layoutId = layoutId;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return loadView(inflater, container);
	}

	private View loadView(LayoutInflater inflater, @Nullable ViewGroup container) {
		View view = null;
		// A layout id of 0 means none was set, so no view is created.
		if (layoutId != 0) {
			view = inflater.inflate(layoutId, container, false);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(calculateFragmentWidth(), calculateFragmentHeight());
			
			view.setLayoutParams(params);
		}
		return view;
	}
	
	protected int calculateFragmentHeight() {
		Point size = getDisplaySize();
		int screenWidth = size.x;
		int screenHeight = size.y;
		int currentScreenOrientation = getResources().getConfiguration().orientation;
		
		// In landscape the shorter side is used, so 1920x1080 gives 1080; otherwise the longer
		// side times 1.0 is used, so 1080x1920 gives 1920.
		if (currentScreenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (screenWidth > screenHeight) {
				return screenHeight;
			} else {
				return screenWidth;
			}
		} else {
			int bigSide = 0;
			if (screenWidth > screenHeight) {
				bigSide = screenWidth;
			} else{
				bigSide = screenHeight;
			}
			return (int)(bigSide * MODAL_FRAGMENT_HEIGHT_COEFICIENT);
		}
	}
	
	protected int calculateFragmentWidth() {
		return getDisplaySize().x;
	}

	/**
	 * Uses the activity's default display when attached, and falls back to the resource display
	 * metrics when there is no activity.
	 */
	public Point getDisplaySize() {
    	Point result = null;
    	if (getActivity() != null) {
    		result = new Point();
    		Display display = getActivity().getWindowManager().getDefaultDisplay();
    		display.getSize(result);
    	} else {
    		result = new Point(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
    	}
    	
    	return result;
    }

	public int getLayoutId() {
		return layoutId;
	}

}
