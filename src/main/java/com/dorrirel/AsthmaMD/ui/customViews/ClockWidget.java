/*
 * ProgressBar that every constructor sets to the circular progress drawable, rotated and reset to
 * zero.
 */
package com.dorrirel.AsthmaMD.ui.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.dorrirel.AsthmaMD.R;

public class ClockWidget extends ProgressBar {

	public ClockWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init();
	}
	
	public ClockWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}
	
	public ClockWidget(Context context) {
		super(context);
		
		init();
	}
	
	private void init() {
		this.setProgressDrawable(getResources().getDrawable(R.drawable.circular_progress_bar));
		
		// A quarter turn counterclockwise moves where the drawing starts from the right-hand side
		// to the top.
		this.setRotation(-90f);
		this.setProgress(0);
	}

}
