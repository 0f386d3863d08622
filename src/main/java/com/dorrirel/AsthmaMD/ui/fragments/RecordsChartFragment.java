/*
 * Draws a chart of daily peak-flow readings: a white line for each day's highest reading and a
 * black line for its lowest, over filled red and yellow zone bands, with symptom entries shown as
 * dots placed inside the zone their symptoms fall into. onStart builds the axes, sets
 * canProcessData and calls processData. processData reads the day lists from the data source into
 * chartDataCache and chartSymptomsCache, sets the axis ranges and yMax, then gives every series a
 * fresh adapter filled through dataPointAtIndexForSeriesAtIndex. setDataSource has to come before
 * onStart for the first render. Later, notifyDataChanged rebuilds the caches, and
 * renderModeChanged narrows the visible dates to the chosen filter.
 */
package com.dorrirel.AsthmaMD.ui.fragments;

import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;

import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.formulas.PeakFlowColor;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDRecord;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.utils.AsthmaColor;
import com.dorrirel.AsthmaMD.utils.Utils;
import com.shinobicontrols.charts.AxisStyle;
import com.shinobicontrols.charts.ChartStyle;
import com.shinobicontrols.charts.DataAdapter;
import com.shinobicontrols.charts.DataPoint;
import com.shinobicontrols.charts.DateTimeAxis;
import com.shinobicontrols.charts.DefaultTooltipView;
import com.shinobicontrols.charts.LineSeries;
import com.shinobicontrols.charts.LineSeriesStyle;
import com.shinobicontrols.charts.NumberAxis;
import com.shinobicontrols.charts.SeriesStyle;
import com.shinobicontrols.charts.ShinobiChart;
import com.shinobicontrols.charts.SimpleDataAdapter;
import com.shinobicontrols.charts.SupportChartFragment;
import com.shinobicontrols.charts.TickStyle;
import com.shinobicontrols.charts.Tooltip;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RecordsChartFragment extends SupportChartFragment implements ShinobiChart.OnTrackingInfoChangedForTooltipListener  {

	/**
	 * Series indices passed to seriesAtIndex, getChartDataAdapter and the point methods;
	 * processData adds the series in the order yellow, red, min, max, symptoms, not in numeric
	 * order.
	 */
	public static final int kChartSeriesYellowZone = 0;
	public static final int kChartSeriesRedZone = 1;
	public static final int kChartSeriesSymptoms = 2;
	public static final int kChartSeriesPeakFlowMin = 3;
	public static final int kChartSeriesPeakFlowMax = 4;

	/**
	 * Only getAllDataForRenderer is called here; each inner list is one day, and its first record
	 * supplies that day's date and maxPf.
	 */
	public interface IChartDataSource {
		public List<List<MDRecord>> getChartDataForRenderer();
		public List<List<MDRecord>> getAllDataForRenderer();
	}
	
	/**
	 * Per-day summary; -1 marks a value not yet set, and only days with at least one peak-flow
	 * reading reach chartDataCache.
	 */
	public class ChartDate {
		public Date date;
		public int minPF = -1;
		public int maxPF = -1;
		public int averagePF = -1;
		/**
		 * Comes from the day's first record only and is the input for the zone thresholds drawn
		 * for that day.
		 */
		public int recordMaxPf = -1;
	}

	/**
	 * One entry per record that has symptoms, so a day can hold several; at most one zone flag is
	 * set, taken from PeakFlowColor.colorSymptoms.
	 */
	public class SymptomsDate {
		public Date date;
		public int recordMaxPf;
		public boolean greenZone = false;
		public boolean yellowZone = false;
		public boolean redZone = false;
		public String symptompsString = "";
	}

    private ShinobiChart chart;

    private IChartDataSource dataSource;

    private DateTimeAxis xAxis;
    private NumberAxis yAxis;

    /**
     * Lowest and highest peak flow across all cached days, reset at the start of each processData
     * run.
     */
    private int minPF;
    private int maxPF;
    /**
     * Top of the y range computed by processData; symptom dots in the green zone are placed
     * relative to it.
     */
    private int yMax;
    
    private static final int numberOfSeriesInChart = 5;

    private ArrayList<ChartDate> chartDataCache;
    private ArrayList<SymptomsDate> chartSymptomsCache;

    /**
     * Makes sure the five series are added to the chart only once, on the first processData run
     * that gets data.
     */
    private boolean isSeriesSet;
    /**
     * True between onResume and onPause; while false, notifyDataChanged only stores the filter,
     * and onResume applies it later.
     */
    private boolean isChartShows;
    
    private int selectedFilter;
    
    /**
     * Stays false until onStart has built the chart and axes, so an earlier notifyDataChanged
     * cannot reach processData.
     */
    private boolean canProcessData;
    
    private LineSeries lineSeriesYellowZone;
    private LineSeries lineSeriesRedZone;
    private LineSeries lineSeriesPeakFlowMin;
    private LineSeries lineSeriesPeakFlowMax;
    private LineSeries symptomSeries;
    
	@Override
	public void onStart() {
		super.onStart();

        // Empty caches exist before any processing, so onResume's call to renderModeChanged works
        // even when processData returns early.
        chartDataCache = new ArrayList<ChartDate>();
        chartSymptomsCache = new ArrayList<SymptomsDate>();

        chart = getShinobiChart();
        ChartStyle chartStyle = chart.getStyle();
        chartStyle.setPlotAreaBackgroundColor(AsthmaColor.GREEN);
        chartStyle.setBackgroundColor(Color.BLACK);
    	
        // Removes the first axis of each kind left by an earlier onStart before the new axes are
        // set.
        if(getShinobiChart().getAllXAxes().size() > 0)
            getShinobiChart().removeXAxis(getShinobiChart().getAllXAxes().get(0));
        if(getShinobiChart().getAllYAxes().size() > 0)
            getShinobiChart().removeYAxis(getShinobiChart().getAllYAxes().get(0));
        
        xAxis = new DateTimeAxis();
        // The axis uses the resource configuration locale and a four-digit year, while the tooltip
        // uses Locale.getDefault and a two-digit year.
        xAxis.setLabelFormat(new SimpleDateFormat("MM/dd/yyyy", getResources().getConfiguration().locale));
        AxisStyle xStyle = xAxis.getStyle();
        TickStyle xTickStyle = xStyle.getTickStyle();
		xTickStyle.setMajorTicksShown(true);
		xTickStyle.setLabelsShown(true);
		xTickStyle.setLabelColor(Color.WHITE);
		xTickStyle.setLineWidth(2);
		xTickStyle.setLineColor(Color.WHITE);
		xTickStyle.setTickGap(1);
		xTickStyle.setLineLength(10);
		xStyle.setLineWidth(2);
		xStyle.setLineColor(Color.WHITE);

		// Dates can be panned and zoomed, but never beyond the maximum range; the y axis is fixed
		// below because processData sets its range.
		xAxis.enableGesturePanning(true);
		xAxis.enableGestureZooming(true);
		xAxis.allowPanningOutOfDefaultRange(true);
		xAxis.allowPanningOutOfMaxRange(false);
        chart.setXAxis(xAxis);
        
        yAxis = new NumberAxis();
        yAxis.setRangePaddingHigh(30d);
        yAxis.setRangePaddingLow(30d);
        AxisStyle yStyle = yAxis.getStyle();
        TickStyle yTickStyle = yStyle.getTickStyle();
        yTickStyle.setMajorTicksShown(true);
        yTickStyle.setLabelsShown(true);
        yTickStyle.setLabelColor(Color.WHITE);
        yTickStyle.setLineWidth(2);
        yTickStyle.setLineColor(Color.WHITE);
        yTickStyle.setTickGap(1);
        yTickStyle.setLineLength(10);
        yStyle.setLineWidth(2);
        yStyle.setLineColor(Color.WHITE);
        yAxis.enableGesturePanning(false);
        yAxis.enableGestureZooming(false);
        chart.setYAxis(yAxis);
        // Without interpolation, the crosshair tracks real points, so the tooltip listener always
        // gets a stored date to look up.
        chart.getCrosshair().setLineSeriesInterpolationEnabled(false);
        
        chart.setOnTrackingInfoChangedForTooltipListener(this);

        // In portrait the chart view is hidden, but data is still processed, so it is ready when
        // the orientation changes.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
            getView().setVisibility(View.GONE);

        canProcessData = true;
        processData();
	}
	
    /**
     * Sets the visible dates from one day before the earliest cached date to one day after now,
     * clamped by the filter. Example: earliest record 60 days ago with MONTH_FILTER gives minDate
     * 61 days ago, which is raised to now minus 31 days. Nothing happens while chartDataCache is
     * empty, even if symptoms exist.
     */
    private void renderModeChanged(int filter)
    {
        if(chartDataCache.size() > 0)
        {
            // After the reversal in processData, index 0 of each cache is treated as the earliest
            // date, and the earlier of the two is kept.
            Date firstDate = chartDataCache.get(0).date;

            if(chartSymptomsCache.size() > 0) {
                if(firstDate.after(chartSymptomsCache.get(0).date))
                    firstDate = chartSymptomsCache.get(0).date;
            }

        	Date minDate = new Date(firstDate.getTime() - 24 * 60 * 60 * 1000);
        	// Limit the visible range to the last week, month or quarter
        	switch (filter) {
        		case DiaryChartFragment.WEEK_FILTER: {
        			Date minAllowed = new Date(System.currentTimeMillis() - 7L*24*60*60*1000);
        			if((minDate.before(minAllowed)))
        				minDate = minAllowed;
        		} break;
        		case DiaryChartFragment.MONTH_FILTER: {
        			Date minAllowed = new Date(System.currentTimeMillis() - 31L*24*60*60*1000);
        			if((minDate.before(minAllowed)))
        				minDate = minAllowed;
        		} break;
        		case DiaryChartFragment.THREE_MONTH_FILTER: {
        			Date minAllowed = new Date(System.currentTimeMillis() - 93L*24*60*60*1000);
        			if((minDate.before(minAllowed)))
        				minDate = minAllowed;
        		} break;
        		// Any other filter keeps the full range back to the earliest date.
        		default: break;
        	}
            xAxis.requestCurrentDisplayedRange(minDate, new Date(System.currentTimeMillis() + 24 * 60 * 60 * 1000));
        }
    }


	/**
	 * Only the visible date range is refreshed here; the caches are rebuilt by processData, which
	 * notifyDataChanged calls first.
	 */
	private void updateCharts(int filter, boolean processData)
	{
		renderModeChanged(filter);
	}

	/**
	 * Builds both caches into local lists, then swaps them in, so the fields always hold a
	 * complete set. It then sets the axis ranges and yMax, and gives every series a fresh adapter.
	 * It returns early, leaving the old caches and series untouched, when onStart has not run or
	 * no data source is set.
	 */
	private void processData() {
		
		if(!canProcessData)
			return;
			
		minPF = -1;
		maxPF = -1;
		
	    ArrayList<ChartDate> _chartDataCache = new ArrayList<ChartDate>();
	    ArrayList<SymptomsDate> _chartSymptomsCache = new ArrayList<SymptomsDate>();

		List<List<MDRecord>> days = getAllDataForRender();

		if(days == null)
			return;

		for (List<MDRecord> day : days) {

			// Each day list must hold at least one record, because the first one supplies the date
			// and recordMaxPf.
			MDRecord firstRecord = day.get(0);
			SymptomsDate symptomsDate = new SymptomsDate();
			ChartDate chartDate = new ChartDate();
			chartDate.date = firstRecord.date;

			// recordMaxPf starts at -1, so any non-negative maxPf from the first record replaces
			// it.
			if (chartDate.recordMaxPf < firstRecord.maxPf)
				chartDate.recordMaxPf = firstRecord.maxPf;

			symptomsDate.date = firstRecord.date;

			int pFlow = 0;
			int pfCount = 0;
			
			for (MDRecord record : day) {
				if (record.isSetSymptoms()) {

					// Each symptom entry keeps its own record's maxPf, which sets the zone
					// thresholds used to place its dot.
					symptomsDate.recordMaxPf = record.maxPf;
					symptomsDate.symptompsString = Utils.createSymptomsString(record.symptoms, ";");

					MDUser user = MDModel.getInstance(AppClass.applicationContext).user;
					PeakFlowColor pfc = new PeakFlowColor(user);
					
					int value = pfc.colorSymptoms(record.symptoms);
					
					// A color other than these three leaves every flag false, and the dot is then
					// placed like a red one, at half the yellow threshold.
					if (value == AsthmaColor.RED) {
						symptomsDate.redZone = true;
					} else if (value == AsthmaColor.YELLOW) {
						symptomsDate.yellowZone = true;
					} else if (value == AsthmaColor.GREEN) {
						symptomsDate.greenZone = true;
					}
					
					_chartSymptomsCache.add(symptomsDate);
					
					// A fresh entry with the same day date is prepared, so a later symptom record
					// in the same day gets its own dot.
					symptomsDate = new SymptomsDate();
					symptomsDate.date = chartDate.date;
				}
						

				// Tracks the global and per-day minimum and maximum, using -1 as "unset". Example:
				// readings 300, 250 and 320 give min 250, max 320 and average 870/3 = 290 (integer
				// division).
				if (record.isSetPeakflow()) {
					pFlow += record.peakFlow;
					pfCount++;

					if (minPF < 0)
						minPF = record.peakFlow;
					if (maxPF < 0)
						maxPF = record.peakFlow;
					
					if (minPF > record.peakFlow)
						minPF = record.peakFlow;
					if (maxPF < record.peakFlow)
						maxPF = record.peakFlow;
					
					if (chartDate.minPF < 0)
						chartDate.minPF = record.peakFlow;

					if (chartDate.maxPF < 0)
						chartDate.maxPF = record.peakFlow;
					
					if (chartDate.minPF > record.peakFlow) 
						chartDate.minPF = record.peakFlow;					

					if (chartDate.maxPF < record.peakFlow)
						chartDate.maxPF = record.peakFlow;	
				}
				
			}

			// Days without a peak-flow reading are left out of chartDataCache, but their symptom
			// entries were already cached above.
			if (chartDate.minPF >= 0 && chartDate.maxPF >= 0 && pfCount != 0) {
				chartDate.averagePF = pFlow / pfCount;
				_chartDataCache.add(chartDate);
			}
			
		}

        chartDataCache = _chartDataCache;
        Collections.reverse(chartDataCache);

        chartSymptomsCache = _chartSymptomsCache;
        Collections.reverse(chartSymptomsCache);

        if(chartDataCache.size() > 0) {
            Date firstDate = chartDataCache.get(0).date;

            if(chartSymptomsCache.size() > 0){
                if(firstDate.after(chartSymptomsCache.get(0).date))
                    firstDate = chartSymptomsCache.get(0).date;
            }
            // Same one-day lead as renderModeChanged, but with no filter clamp; the filter is
            // applied later through updateCharts.
            Date minDate = new Date(firstDate.getTime() - 24*60*60*1000);

            // Starts 50 below and above the readings (floored at 0), then grows in steps of 10 so
            // the green and yellow thresholds of the latest day stay 50 inside the range. Example:
            // maxPF 400 and green threshold 480 push maxY from 450 to 530; minPF 400 and yellow
            // threshold 300 lower minY from 350 to 250.
            int minY = 0;
            if(minPF - 50 > 0)
                minY = minPF - 50;

            int maxY = maxPF + 50;

            int pfMax = chartDataCache.get(chartDataCache.size() - 1).recordMaxPf;
            MDUser user = MDModel.getInstance(AppClass.applicationContext).user;
            PeakFlowColor pfc = new PeakFlowColor(user);
            // Widen the y range so the zone boundaries stay visible
            int maxAxis = pfc.pfGreenZoneForMaxPF(pfMax) + 50;

            while (maxY < maxAxis)
            {
                maxY+= 10;
            }

            maxAxis = pfc.pfYellowZoneForMaxPF(pfMax) - 50;

            while (minY > maxAxis)
            {
                minY-=10;
            }
            xAxis.requestCurrentDisplayedRange(minDate, new Date(System.currentTimeMillis() + 24 * 60 * 60 * 1000));
            yAxis.requestCurrentDisplayedRange(Double.valueOf(minY), Double.valueOf(maxY));

            // Stored before the adapters below are built, because symptom dots in the green zone
            // are placed relative to it.
            yMax = maxY;
        }
        
        if(!isSeriesSet) {
			// seriesAtIndex also assigns the series fields used right below, so they are set only
			// once this block has run.
			chart.addSeries(seriesAtIndex(kChartSeriesYellowZone));
			chart.addSeries(seriesAtIndex(kChartSeriesRedZone));
			chart.addSeries(seriesAtIndex(kChartSeriesPeakFlowMin));
			chart.addSeries(seriesAtIndex(kChartSeriesPeakFlowMax));
			chart.addSeries(seriesAtIndex(kChartSeriesSymptoms));
			isSeriesSet = true;
        }
        
        // Adapters are rebuilt on every run, because they copy points from the caches as they are
        // now.
        lineSeriesPeakFlowMax.setDataAdapter(getChartDataAdapter(kChartSeriesPeakFlowMax));
        lineSeriesPeakFlowMin.setDataAdapter(getChartDataAdapter(kChartSeriesPeakFlowMin));
        lineSeriesRedZone.setDataAdapter(getChartDataAdapter(kChartSeriesRedZone));
        lineSeriesYellowZone.setDataAdapter(getChartDataAdapter(kChartSeriesYellowZone));
        symptomSeries.setDataAdapter(getChartDataAdapter(kChartSeriesSymptoms));
       	// Zone series are not tracked by the crosshair, so the tooltip only follows the peak-flow
       	// lines and the symptom dots.
       	lineSeriesRedZone.setCrosshairEnabled(false);
    	lineSeriesYellowZone.setCrosshairEnabled(false);
        lineSeriesRedZone.setSelected(false);
        lineSeriesYellowZone.setSelected(false);
        lineSeriesPeakFlowMax.setSelected(false);
        lineSeriesPeakFlowMin.setSelected(false);

        symptomSeries.setSelected(false);
	}

	/**
	 * Returns null when no data source is set, which makes processData stop early.
	 */
	private List<List<MDRecord>> getAllDataForRender() {
		
		if(dataSource != null) {
            return dataSource.getAllDataForRenderer();
        }
        return null;
	
	}

    /**
     * Whole days from date1 to date2, truncated toward zero, and negative when date2 is earlier:
     * 36 hours gives 1, and -36 hours gives -1. Returns 0 if either date is null.
     */
    private int daysBetweenDate(Date date1, Date date2)
    {
        int result = 0;
        if(date1 != null && date2 != null) {
            long time1 = date1.getTime();
            long time2 = date2.getTime();
            long dDiff = time2 - time1;
            long day = (dDiff / (1000 * 60 * 60 * 24));
            result =  (int) day;
        }
        return result;
    }


	public int numberOfSeriesInChart() {
		return numberOfSeriesInChart;
	}

	/**
	 * Creates a new series and stores it in the matching field, replacing any earlier one. An
	 * unknown index returns null. The zone series use a flat fill with transparent lines, so only
	 * the colored area shows.
	 */
	public LineSeries seriesAtIndex(int seriesIndex) {
		LineSeries series = null;
		
        if(seriesIndex == kChartSeriesPeakFlowMax)
        {
            lineSeriesPeakFlowMax = new LineSeries();
            ((LineSeriesStyle)lineSeriesPeakFlowMax.getStyle()).setFillStyle(SeriesStyle.FillStyle.NONE);
            ((LineSeriesStyle)lineSeriesPeakFlowMax.getStyle()).setLineColor(Color.WHITE);
            ((LineSeriesStyle)lineSeriesPeakFlowMax.getStyle()).setLineWidth(2);

            lineSeriesPeakFlowMax.setCrosshairEnabled(true);
            ((LineSeriesStyle) lineSeriesPeakFlowMax.getStyle()).getPointStyle().setPointsShown(true);
            ((LineSeriesStyle) lineSeriesPeakFlowMax.getStyle()).getPointStyle().setColor(Color.WHITE);
            series = lineSeriesPeakFlowMax;
        }
        else if(seriesIndex == kChartSeriesPeakFlowMin)
        {
        	lineSeriesPeakFlowMin = new LineSeries();
            ((LineSeriesStyle)lineSeriesPeakFlowMin.getStyle()).setFillStyle(SeriesStyle.FillStyle.NONE);
            ((LineSeriesStyle)lineSeriesPeakFlowMin.getStyle()).setLineColor(Color.BLACK);
            ((LineSeriesStyle)lineSeriesPeakFlowMin.getStyle()).setLineWidth(2);

            lineSeriesPeakFlowMin.setCrosshairEnabled(true);
            ((LineSeriesStyle) lineSeriesPeakFlowMin.getStyle()).getPointStyle().setPointsShown(true);
            ((LineSeriesStyle) lineSeriesPeakFlowMin.getStyle()).getPointStyle().setColor(Color.BLACK);
            series = lineSeriesPeakFlowMin;
        }
        else if(seriesIndex == kChartSeriesRedZone)
        {
        	lineSeriesRedZone = new LineSeries();
            ((LineSeriesStyle)lineSeriesRedZone.getStyle()).setFillStyle(SeriesStyle.FillStyle.FLAT);
            ((LineSeriesStyle)lineSeriesRedZone.getStyle()).setAreaColor(AsthmaColor.RED);
            
            ((LineSeriesStyle)lineSeriesRedZone.getStyle()).setLineColor(Color.TRANSPARENT);
            ((LineSeriesStyle)lineSeriesRedZone.getStyle()).setAreaLineColor(Color.TRANSPARENT);
            
            series = lineSeriesRedZone;
        }
        else if(seriesIndex == kChartSeriesYellowZone)
        {
        	lineSeriesYellowZone = new LineSeries();
            ((LineSeriesStyle)lineSeriesYellowZone.getStyle()).setFillStyle(SeriesStyle.FillStyle.FLAT);
            ((LineSeriesStyle)lineSeriesYellowZone.getStyle()).setAreaColor(AsthmaColor.YELLOW);
            ((LineSeriesStyle)lineSeriesYellowZone.getStyle()).setLineColor(Color.TRANSPARENT);
            ((LineSeriesStyle)lineSeriesYellowZone.getStyle()).setAreaLineColor(Color.TRANSPARENT);
            
            series = lineSeriesYellowZone;
        }
        else if (seriesIndex == kChartSeriesSymptoms)
        {
        	// The symptom series draws only dots of radius 5; its connecting line is transparent.
        	symptomSeries = new LineSeries();
        	symptomSeries.setCrosshairEnabled(true);
            ((LineSeriesStyle) symptomSeries.getStyle()).getPointStyle().setPointsShown(true);
            ((LineSeriesStyle)symptomSeries.getStyle()).setLineColor(Color.TRANSPARENT);
            ((LineSeriesStyle) symptomSeries.getStyle()).getPointStyle().setColor(Color.WHITE);
            ((LineSeriesStyle) symptomSeries.getStyle()).getPointStyle().setRadius(5);
            series = symptomSeries;
        }
        
        return series;
	}
	
    /**
     * Copies every non-null point for the series into a new adapter. Example: with an empty
     * chartDataCache, a zone series asks for 2 points, and both are null, so the adapter is empty.
     */
    private DataAdapter<Date, Integer> getChartDataAdapter(int seriesNumber) {
    	
        SimpleDataAdapter<Date, Integer> chartDataAdapter = new SimpleDataAdapter<Date, Integer>();
        int count = numberOfDataPointsForSeriesAtIndex(seriesNumber);
        for (int i = 0; i < count; i++) {
            DataPoint<Date, Integer> dataPoint = dataPointAtIndexForSeriesAtIndex(i, seriesNumber);
            if (dataPoint != null) {
                chartDataAdapter.add(dataPoint);
            }
        }
        return chartDataAdapter;
    }
    

	/**
	 * Each zone series has two extra points: one a day before the earliest date, and one a day
	 * after now.
	 */
	public int numberOfDataPointsForSeriesAtIndex(int seriesIndex) {
            
            if(seriesIndex == kChartSeriesPeakFlowMax)
                return chartDataCache.size();
            else if(seriesIndex == kChartSeriesPeakFlowMin)
                return chartDataCache.size();
            else if(seriesIndex == kChartSeriesRedZone)
                return chartDataCache.size() + 2;
            else if(seriesIndex == kChartSeriesYellowZone)
                return chartDataCache.size() + 2;
            else if(seriesIndex == kChartSeriesSymptoms)
                return chartSymptomsCache.size();
            
            return 0;
	}

	@Override
	public void onResume() {
        super.onResume();

        isChartShows = true;
        // Reapplies the last filter, since notifyDataChanged skips updateCharts while the chart is
        // paused.
        updateCharts(selectedFilter, false);
	}
	
    @Override
    public void onPause() {
    	super.onPause();
    	isChartShows = false;
    }
    
	/**
	 * Computes a single point on request. Peak-flow series read chartDataCache[index] directly.
	 * For zone series, index 0 is the leading point, indices 1..size map to
	 * chartDataCache[index-1], and size+1 is the trailing point. Example: with 3 cached days,
	 * indices 0..4 give lead, days 0..2, trail. The red area's top edge follows
	 * pfYellowZoneForMaxPF, the yellow area's top edge follows pfGreenZoneForMaxPF, and the green
	 * plot background shows above.
	 */
	public DataPoint<Date, Integer> dataPointAtIndexForSeriesAtIndex(int index, int seriesIndex) {
        DataPoint<Date, Integer> datapoint = null;

        MDUser user = MDModel.getInstance(AppClass.applicationContext).user;
        PeakFlowColor pfc = new PeakFlowColor(user);
            
        if(seriesIndex == kChartSeriesPeakFlowMax){
            if (chartDataCache.size() <= index) {
                return null;
            }
            datapoint = new DataPoint<Date, Integer>(chartDataCache.get(index).date, chartDataCache.get(index).maxPF);
        }
        else if(seriesIndex == kChartSeriesPeakFlowMin){
            if (chartDataCache.size() <= index) {
                return null;
            }
            datapoint = new DataPoint<Date, Integer>(chartDataCache.get(index).date, chartDataCache.get(index).minPF);
        }
        else if(seriesIndex == kChartSeriesRedZone)
        {
            // Zone series get an extra point a day before the first record and a day after today
            if(index == 0)
            {
                Date minDate = new Date(System.currentTimeMillis());
                if(chartDataCache.size() > 0 && chartDataCache.get(0) != null)
                    minDate = chartDataCache.get(0).date;
                
                if(chartSymptomsCache.size() > 0 && chartSymptomsCache.get(0) != null)
                {
                    int days = daysBetweenDate(minDate, chartSymptomsCache.get(0).date);
                    
                    // The symptom date is only used when it lies at least one whole day earlier; a
                    // gap of under a day does not move the lead point.
                    if(days < 0)
                        minDate = chartSymptomsCache.get(0).date;
                }
                
                if(minDate == null)
                    minDate = new Date(System.currentTimeMillis());
                
                // The lead point is only made when peak-flow data exists; otherwise it stays null
                // and is skipped by the adapter.
                if(chartDataCache.size() > 0 && chartDataCache.get(0) != null)
                    datapoint = new DataPoint<Date, Integer>(new Date(minDate.getTime() + -24 *60*60*1000), pfc.pfYellowZoneForMaxPF(chartDataCache.get(0).recordMaxPf));
            }
            else if (index == chartDataCache.size() + 1) {
                if(chartDataCache.size() > 0 && chartDataCache.get(chartDataCache.size() - 1) != null) {
                    // The trailing point uses the thresholds of the last cached day.
                    int pfMax = chartDataCache.get(chartDataCache.size() - 1).recordMaxPf;
                    datapoint = new DataPoint<Date, Integer>(new Date(System.currentTimeMillis() + 24 *60*60*1000), pfc.pfYellowZoneForMaxPF(pfMax));
                }
            }
            else {
                datapoint = new DataPoint<Date, Integer>(chartDataCache.get(index - 1).date, pfc.pfYellowZoneForMaxPF(chartDataCache.get(index - 1).recordMaxPf));
            }
        }
        else if(seriesIndex == kChartSeriesYellowZone)
        {
            if(index == 0)
            {
                Date minDate = new Date(System.currentTimeMillis());
                if(chartDataCache.size() > 0 && chartDataCache.get(0) != null)
                    minDate = chartDataCache.get(0).date;
                
                if(chartSymptomsCache.size() > 0 && chartSymptomsCache.get(0) != null)
                {
                    int days = daysBetweenDate(minDate, chartSymptomsCache.get(0).date);
                    
                    if(days < 0)
                        minDate = chartSymptomsCache.get(0).date;
                }
                
                if(minDate == null)
                    minDate = new Date(System.currentTimeMillis());
                
                if(chartDataCache.size() > 0 && chartDataCache.get(0) != null)
                    datapoint = new DataPoint<Date, Integer>(new Date(minDate.getTime() + -24 *60*60*1000), pfc.pfGreenZoneForMaxPF(chartDataCache.get(0).recordMaxPf));
            }
            else if (index == chartDataCache.size() + 1) {
                if(chartDataCache.size() > 0 && chartDataCache.get(chartDataCache.size() - 1) != null) {
                    int pfMax = chartDataCache.get(chartDataCache.size() - 1).recordMaxPf;
                    datapoint = new DataPoint<Date, Integer>(new Date(System.currentTimeMillis() + 24 *60*60*1000), pfc.pfGreenZoneForMaxPF(pfMax));
                }
            }
            else {
                datapoint = new DataPoint<Date, Integer>(chartDataCache.get(index - 1).date, pfc.pfGreenZoneForMaxPF(chartDataCache.get(index - 1).recordMaxPf));
            }
        }
        else if (seriesIndex == kChartSeriesSymptoms)
        {
        	if(chartSymptomsCache.size() <= index) {
                return null;
            }
        	
        	SymptomsDate date = chartSymptomsCache.get(index);
        	
        	int pfMax = date.recordMaxPf;
        	int greenPF = pfc.pfGreenZoneForMaxPF(pfMax);

        	int val = pfc.pfYellowZoneForMaxPF(pfMax);
        	
        	// Place the symptom point in the middle of its zone
        	if(date.greenZone) {
        		val = greenPF + (yMax - greenPF) / 2;
        	}
        	else if (date.yellowZone) {
        		// val already holds the yellow threshold, so this gives the point midway between
        		// the yellow and green thresholds.
        		val += (greenPF - pfc.pfYellowZoneForMaxPF(pfMax)) / 2;
        	}
        	else {
        		val /= 2;
        	}
        	
            datapoint = new DataPoint<Date, Integer>(date.date, val);
        }
        
        return datapoint;
	}
	
	/**
	 * Has to be set before onStart, or the first processData call finds no data and adds no
	 * series.
	 */
	public void setDataSource(IChartDataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Rebuilds the caches first when asked, so the range set by updateCharts is based on the new
	 * data. The filter is stored either way, for onResume.
	 */
	public void notifyDataChanged(int filter, boolean needRefreshData) {
		if(needRefreshData)
            processData();

        selectedFilter = filter;
        if(isChartShows)
            updateCharts(filter, needRefreshData);

	}

	@Override
	public void onTrackingInfoChanged(Tooltip tooltip, DataPoint<?, ?> dataPoint, DataPoint<?, ?> currentDataPointPosition, DataPoint<?, ?> interpolatedDataPointPosition) {

		// Centers the tooltip on the tracked point, then replaces its text with the date and
		// either the symptom text or the y value.
		tooltip.setCenter(currentDataPointPosition);
		
		DefaultTooltipView view = (DefaultTooltipView)tooltip.getView();
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy",  Locale.getDefault());
		if(tooltip.getTrackedSeries() == symptomSeries)
		{
			Date mDate = (Date)dataPoint.getX();
			
			for (SymptomsDate date : chartSymptomsCache) {

				// Matched on exact time; several symptom entries on one day share a date, so the
				// first match in the cache supplies the text. If nothing matches, the text is left
				// as it was.
				if(date.date.getTime() == mDate.getTime()) {
					
					view.setText(sdf.format(date.date) + ", " + date.symptompsString);
					break;
				}
			}
		}
		else {
			view.setText(sdf.format((Date)dataPoint.getX()) + ", " + dataPoint.getY());
		}
		
	}
}
