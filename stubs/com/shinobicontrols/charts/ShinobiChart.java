/*
 * Stands in for com.shinobicontrols.charts.ShinobiChart (ShinobiCharts, not served): a plain chart
 * view that keeps the axes and line series it is given and draws each series as lines between its
 * points, scaled to the axes' displayed ranges (or to the data where no range was asked for). A
 * tap tracks the nearest point of a series with the crosshair on and shows the tooltip for it.
 */
package com.shinobicontrols.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws line series in a view. Each redraw recomputes the plot area from the view size and screen
 * density. It takes each dimension's range from the first axis's requested range, or else from the
 * span of all series' values, and stops after the background when a range is missing or zero-wide.
 * Series are drawn clipped to the plot area, then the first axis of each dimension with labels at
 * both ends, then the tooltip text once a series is tracked and a center is set. On release of a
 * tap, the pixel-nearest point of a crosshair-enabled series becomes tracked and goes to the
 * listener. Taps before a successful draw, or without a listener, are ignored.
 */
public class ShinobiChart extends View {

    public interface OnTrackingInfoChangedForTooltipListener {
        void onTrackingInfoChanged(Tooltip tooltip, DataPoint<?, ?> dataPoint, DataPoint<?, ?> currentDataPointPosition,
                DataPoint<?, ?> interpolatedDataPointPosition);
    }

    private final ChartStyle style = new ChartStyle();
    private final Crosshair crosshair = new Crosshair();
    private final List<Axis<?>> xAxes = new ArrayList<Axis<?>>();
    private final List<Axis<?>> yAxes = new ArrayList<Axis<?>>();
    private final List<LineSeries> series = new ArrayList<LineSeries>();
    private final Tooltip tooltip;
    private OnTrackingInfoChangedForTooltipListener trackingListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    // The plot area and the ranges drawn last, also used to find the point a tap is near.
    private float left, top, right, bottom;
    private double[] xRange, yRange;

    public ShinobiChart(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        tooltip = new Tooltip(new DefaultTooltipView(context));
    }

    public ChartStyle getStyle() {
        return style;
    }

    public Crosshair getCrosshair() {
        return crosshair;
    }

    public List<Axis<?>> getAllXAxes() {
        return xAxes;
    }

    public List<Axis<?>> getAllYAxes() {
        return yAxes;
    }

    public void setXAxis(Axis<?> axis) {
        xAxes.clear();
        xAxes.add(axis);
        invalidate();
    }

    public void setYAxis(Axis<?> axis) {
        yAxes.clear();
        yAxes.add(axis);
        invalidate();
    }

    public void removeXAxis(Axis<?> axis) {
        xAxes.remove(axis);
        invalidate();
    }

    public void removeYAxis(Axis<?> axis) {
        yAxes.remove(axis);
        invalidate();
    }

    public void addSeries(LineSeries lineSeries) {
        series.add(lineSeries);
        invalidate();
    }

    public void setOnTrackingInfoChangedForTooltipListener(OnTrackingInfoChangedForTooltipListener listener) {
        trackingListener = listener;
    }

    /** The axis's displayed range if one was asked for, else the span of all series' values. */
    private double[] range(List<Axis<?>> axes, boolean x) {
        if (!axes.isEmpty() && axes.get(0).rangeMin != null && axes.get(0).rangeMax != null)
            return new double[] {Axis.value(axes.get(0).rangeMin), Axis.value(axes.get(0).rangeMax)};
        double[] r = null;
        for (LineSeries s : series) {
            DataAdapter<?, ?> adapter = s.getDataAdapter();
            for (int i = 0; adapter != null && i < adapter.size(); i++) {
                double v = Axis.value(x ? adapter.get(i).getX() : adapter.get(i).getY());
                r = r == null ? new double[] {v, v} : new double[] {Math.min(r[0], v), Math.max(r[1], v)};
            }
        }
        return r;
    }

    private float px(double x) {
        return (float) (left + (x - xRange[0]) / (xRange[1] - xRange[0]) * (right - left));
    }

    private float py(double y) {
        return (float) (bottom - (y - yRange[0]) / (yRange[1] - yRange[0]) * (bottom - top));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(style.backgroundColor);
        left = 60 * density;
        top = 10 * density;
        right = getWidth() - 10 * density;
        bottom = getHeight() - 24 * density;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(style.plotAreaBackgroundColor);
        canvas.drawRect(left, top, right, bottom, paint);

        xRange = range(xAxes, true);
        yRange = range(yAxes, false);
        if (xRange == null || yRange == null || xRange[0] == xRange[1] || yRange[0] == yRange[1]) {
            xRange = null;
            return;
        }
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (LineSeries s : series)
            drawSeries(canvas, s);
        canvas.restore();
        if (!xAxes.isEmpty())
            drawAxis(canvas, xAxes.get(0), left, bottom, right, bottom, xRange, true);
        if (!yAxes.isEmpty())
            drawAxis(canvas, yAxes.get(0), left, top, left, bottom, yRange, false);

        if (tooltip.trackedSeries != null && tooltip.center != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(tooltip.getView().getCurrentTextColor());
            paint.setTextSize(tooltip.getView().getTextSize());
            canvas.drawText(tooltip.getView().getText().toString(), px(Axis.value(tooltip.center.getX())),
                    py(Axis.value(tooltip.center.getY())) - 8 * density, paint);
        }
    }

    private void drawSeries(Canvas canvas, LineSeries s) {
        DataAdapter<?, ?> adapter = s.getDataAdapter();
        if (adapter == null || adapter.size() == 0)
            return;
        LineSeriesStyle st = s.getStyle();
        Path line = new Path();
        for (int i = 0; i < adapter.size(); i++) {
            float x = px(Axis.value(adapter.get(i).getX()));
            float y = py(Axis.value(adapter.get(i).getY()));
            if (i == 0)
                line.moveTo(x, y);
            else
                line.lineTo(x, y);
        }
        boolean filled = st.fillStyle == SeriesStyle.FillStyle.FLAT;
        if (filled) {
            Path area = new Path(line);
            area.lineTo(px(Axis.value(adapter.get(adapter.size() - 1).getX())), bottom);
            area.lineTo(px(Axis.value(adapter.get(0).getX())), bottom);
            area.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(st.areaColor);
            canvas.drawPath(area, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(st.lineWidth * density);
        paint.setColor(filled ? st.areaLineColor : st.lineColor);
        canvas.drawPath(line, paint);
        if (st.getPointStyle().pointsShown) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(st.getPointStyle().color);
            for (int i = 0; i < adapter.size(); i++)
                canvas.drawCircle(px(Axis.value(adapter.get(i).getX())), py(Axis.value(adapter.get(i).getY())),
                        st.getPointStyle().radius * density, paint);
        }
    }

    /** The axis line, and its labels at both ends of the range. */
    private void drawAxis(Canvas canvas, Axis<?> axis, float x0, float y0, float x1, float y1, double[] r, boolean x) {
        AxisStyle st = axis.getStyle();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(st.lineWidth * density);
        paint.setColor(st.lineColor);
        canvas.drawLine(x0, y0, x1, y1, paint);
        if (!st.getTickStyle().labelsShown)
            return;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(st.getTickStyle().labelColor);
        paint.setTextSize(12 * density);
        if (x) {
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(axis.label(r[0]), x0, y0 + 16 * density, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(axis.label(r[1]), x1, y0 + 16 * density, paint);
        } else {
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(axis.label(r[1]), x0 - 4 * density, y0 + 12 * density, paint);
            canvas.drawText(axis.label(r[0]), x0 - 4 * density, y1, paint);
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
            return true;
        if (event.getActionMasked() != MotionEvent.ACTION_UP || xRange == null || trackingListener == null)
            return false;
        LineSeries nearestSeries = null;
        DataPoint<?, ?> nearest = null;
        double best = Double.MAX_VALUE;
        for (LineSeries s : series) {
            DataAdapter<?, ?> adapter = s.getDataAdapter();
            for (int i = 0; s.crosshairEnabled && adapter != null && i < adapter.size(); i++) {
                DataPoint<?, ?> p = adapter.get(i);
                double d = Math.hypot(px(Axis.value(p.getX())) - event.getX(), py(Axis.value(p.getY())) - event.getY());
                if (d < best) {
                    best = d;
                    nearest = p;
                    nearestSeries = s;
                }
            }
        }
        if (nearest == null)
            return false;
        tooltip.trackedSeries = nearestSeries;
        trackingListener.onTrackingInfoChanged(tooltip, nearest, nearest, nearest);
        invalidate();
        return true;
    }
}
