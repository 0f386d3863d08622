package com.dorrirel.AsthmaMD.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host part: Robolectric's own TabHost shadow makes no tab indicator views, which the app reads
 * through getTabWidget().getChildAt(i). This shadow takes its place and lets the real TabHost
 * code run.
 */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {
}
