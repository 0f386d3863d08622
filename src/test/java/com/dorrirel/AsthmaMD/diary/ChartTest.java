package com.dorrirel.AsthmaMD.diary;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.host.AppHost;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDRecord;
import com.shinobicontrols.charts.DataAdapter;
import com.shinobicontrols.charts.LineSeries;
import com.shinobicontrols.charts.ShinobiChart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The Diary-chart tab turned to landscape shows the recorded days as a chart. */
@RunWith(RobolectricTestRunner.class)
public class ChartTest {

    @Before
    public void setUp() throws Exception {
        AppHost.freshInstall();
    }

    /** A record as the Enter Data Save adds it (personal best 500, so the zones are 400 and 250). */
    private static void record(long daysAgo, int peakFlow, String symptom) throws Exception {
        MDRecord record = new MDRecord();
        record.date = new Date(System.currentTimeMillis() - daysAgo * 24 * 60 * 60 * 1000);
        record.peakFlow = peakFlow;
        record.maxPf = 500;
        if (symptom != null)
            record.symptoms.add(symptom);
        MDModel.getInstance(RuntimeEnvironment.getApplication()).addRecord(record);
    }

    /** The y values of each series the chart holds, in the order they were added. */
    private static List<String> seriesValues(ShinobiChart chart) throws Exception {
        Field field = ShinobiChart.class.getDeclaredField("series");
        field.setAccessible(true);
        List<String> values = new ArrayList<>();
        for (Object series : (List<?>) field.get(chart)) {
            DataAdapter<?, ?> points = ((LineSeries) series).getDataAdapter();
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < points.size(); i++)
                text.append(i > 0 ? " " : "").append(points.get(i).getY());
            values.add(text.toString());
        }
        return values;
    }

    @Test
    public void landscapeDiaryShowsTheChart() throws Exception {
        AppHost.signedUp("Dora");
        Activity tabs = AppHost.launch();
        AppHost.waitFor(() -> AppHost.texts(tabs).contains("Dora"));
        record(2, 300, null);
        record(2, 420, "Cough");
        record(1, 380, null);
        TabHost tabHost = (TabHost) tabs.findViewById(android.R.id.tabhost);
        tabHost.getTabWidget().getChildAt(1).performClick();
        AppHost.idle();

        RuntimeEnvironment.setQualifiers("+land");
        tabs.onConfigurationChanged(tabs.getResources().getConfiguration());
        AppHost.idle();

        ShinobiChart chart = (ShinobiChart) ((ViewGroup) tabs.findViewById(R.id.chart)).getChildAt(0);
        assertEquals(View.VISIBLE, chart.getVisibility());
        assertEquals(View.GONE, tabs.findViewById(R.id.recordsListView).getVisibility());
        assertEquals(View.GONE, tabs.findViewById(R.id.navigationBar).getVisibility());
        assertEquals(View.GONE, tabHost.getTabWidget().getChildAt(0).getVisibility());
        // Yellow and red zone bounds (with a point before the first day and after today), the
        // daily lowest and highest peak flow, and the cough in the middle of the yellow zone.
        List<String> series = seriesValues(chart);
        assertEquals("400 400 400 400", series.get(0));
        assertEquals("250 250 250 250", series.get(1));
        assertEquals("300 380", series.get(2));
        assertEquals("420 380", series.get(3));
        assertEquals("325", series.get(4));
    }
}
