package com.dorrirel.AsthmaMD.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/**
 * Host part: lets the real TabHost.TabSpec keep its indicator, so that the real addTab can build
 * the tab's view (see RealTabHostShadow).
 */
@Implements(TabHost.TabSpec.class)
public class RealTabSpecShadow {
}
