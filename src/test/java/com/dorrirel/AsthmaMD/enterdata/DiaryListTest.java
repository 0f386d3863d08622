/*
 * Checks the Diary list on the Diary-chart tab. Records from 0, 10, 60 and 200 days ago are
 * narrowed by the 1 W, 1 M, 3 M and All buttons. shownRecords flattens the laid-out rows into
 * strings of row index, zone label and arrow drawable name. The test also compares window
 * positions to place the rotate hint above the filter buttons.
 */
package com.dorrirel.AsthmaMD.enterdata;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Diary list on the Diary-chart tab, by day, with the zone of each record and its filters. */
@RunWith(RobolectricTestRunner.class)
public class DiaryListTest {

    @Before
    public void setUp() throws Exception {
        AppHost.freshInstall();
    }

    /** Each shown record as its zone label and the arrow drawn behind it, day by day. */
    private static List<String> shownRecords(Activity tabs) {
        // Reads only the rows currently laid out as list children, not every adapter item. Each
        // row keeps its records inside recordsLayout.
        ListView list = (ListView) tabs.findViewById(R.id.recordsListView);
        List<String> shown = new ArrayList<>();
        for (int day = 0; day < list.getChildCount(); day++) {
            ViewGroup records = (ViewGroup) list.getChildAt(day).findViewById(R.id.recordsLayout);
            for (int i = 0; i < records.getChildCount(); i++) {
                TextView label = (TextView) records.getChildAt(i).findViewById(R.id.severityLabel);
                // The arrow is read back as the resource id its background drawable was created
                // from, then named, giving strings such as 0 Well icon_severity_arrow_green.
                int arrow = shadowOf(label.getBackground()).getCreatedFromResId();
                shown.add(day + " " + label.getText() + " " + tabs.getResources().getResourceEntryName(arrow));
            }
        }
        return shown;
    }

    @Test
    public void daysAreListedWithTheirZonesWithinTheChosenPeriod() throws Exception {
        Activity tabs = Screens.launchWithMaxPef();
        // Two readings today and one each at 10, 60 and 200 days ago, so each wider filter adds a
        // known day.
        Screens.record(0, 450, null);
        Screens.record(0, 300, null);
        Screens.record(10, 200, null);
        Screens.record(60, 460, null);
        Screens.record(200, 420, "Cough");
        Screens.tap(tabs, "Diary-chart");
        View hint = tabs.findViewById(R.id.rotateView);
        int[] at = new int[2];
        hint.getLocationInWindow(at);
        // Bottom edge of the hint in window coordinates. The top of the 1 W button must be at or
        // below it.
        int hintBottom = at[1] + hint.getHeight();
        AppHost.findText(tabs.getWindow().getDecorView(), "1 W").getLocationInWindow(at);
        assertTrue("the rotate hint is a bar above the filters", hint.isShown() && hintBottom <= at[1]);

        Screens.tap(tabs, "1 W");
        // A week shows only today's row: 450 as Well with a green arrow, then 300 as Worse with a
        // yellow one.
        assertEquals(Arrays.asList("0 Well icon_severity_arrow_green", "0 Worse icon_severity_arrow_yellow"),
                shownRecords(tabs));
        Screens.tap(tabs, "1 M");
        // A month adds the 200 reading from 10 days ago as row 1, the third record overall,
        // labelled Critical in red.
        assertEquals("1 Critical icon_severity_arrow_red", shownRecords(tabs).get(2));
        Screens.tap(tabs, "3 M");
        // The adapter counts days, including rows not laid out. Three months gives today, 10 and
        // 60 days ago; All adds the day 200 days ago for four.
        assertEquals(3, ((ListView) tabs.findViewById(R.id.recordsListView)).getAdapter().getCount());
        Screens.tap(tabs, "All");
        assertEquals(4, ((ListView) tabs.findViewById(R.id.recordsListView)).getAdapter().getCount());
    }
}
