/*
 * Base for modal fragments. It sizes each modal from the current display and can inflate a layout
 * set through setLayoutId. Subclasses either set a non-zero layout id or override onCreateView, as
 * the share steps do, while still using the width and height helpers. getDisplaySize reads the
 * activity's display while attached, and falls back to the resource display metrics otherwise.
 */
package com.dorrirel.AsthmaMD.ui.modalViews;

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
    private static final float MODAL_FRAGMENT_HEIGHT_COEFICIENT = 0.92f;
    private static final float COEF_WIDHT_TO_HEIGHT_IN_LADSCAPE_MODE = 1.2f;

    private int layoutId;

    protected void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return loadView(inflater, container);
    }

    private View loadView(LayoutInflater inflater, @Nullable ViewGroup container) {
        View v = null;
        // A layoutId of 0 means none was set, and then the method returns null, so the fragment
        // has no view.
        if (layoutId != 0) {
            v = inflater.inflate(layoutId, container, false);
            ViewGroup.LayoutParams newParams = new ViewGroup.LayoutParams(
                    calculateFragmentWidth(),
                    calculateFragmentHeight());
            v.setLayoutParams(newParams);
        }
        return v;
    }

    protected int calculateFragmentHeight() {
        Point screen = this.getDisplaySize();
        int width = screen.x;
        int height = screen.y;
        // In landscape the height is the shorter side, and in portrait it is 0.92 of the longer
        // side. Example: a 1080x1920 portrait screen gives (int)(0.92*1920)=1766, and a 1920x1080
        // landscape screen gives 1080.
        return this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? (width > height) ? height : width
                : (int) (MODAL_FRAGMENT_HEIGHT_COEFICIENT * (width > height ? width : height));
    }

    protected int calculateFragmentWidth() {
        Point screen = this.getDisplaySize();
        int width = screen.x;
        int height = screen.y;

        int resultWidth = width;
        // Only a wide screen is narrowed. Example: 1920x1080 gives (int)(1.2*1080)=1296, while a
        // 1080x1920 screen keeps 1080.
        if (width > height) {
            resultWidth = (int) (COEF_WIDHT_TO_HEIGHT_IN_LADSCAPE_MODE * height);
        }

        return resultWidth;
    }

    public Point getDisplaySize() {
        Point point = null;
        if (getActivity() != null) {
            point = new Point();
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            display.getSize(point);
        } else {
            point = new Point(getResources().getDisplayMetrics().widthPixels,
                    getResources().getDisplayMetrics().heightPixels);
        }
        return point;
    }

    public int getLayoutId() {
        return layoutId;
    }
}
