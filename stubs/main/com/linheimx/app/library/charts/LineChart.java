/*
 * Replacement for the LChart line chart library (served by no registry here): only what
 * CharacterActivity calls. A View that draws both axes with their labels and units, each line in
 * the current viewport, and the touched point's x and y when the highlight is enabled.
 */
package com.linheimx.app.library.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.linheimx.app.library.data.Entry;
import com.linheimx.app.library.data.Line;
import com.linheimx.app.library.data.Lines;
import com.linheimx.app.library.model.HighLight;
import com.linheimx.app.library.model.XAxis;
import com.linheimx.app.library.model.YAxis;
import com.linheimx.app.library.utils.RectD;

public class LineChart extends View {

    private static final int LABELS = 5;

    private final HighLight highLight = new HighLight();
    private final XAxis xAxis = new XAxis();
    private final YAxis yAxis = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private Lines lines;
    /** The x range set by the caller; null shows the whole range of the lines. */
    private RectD viewPort;
    /** Where the chart was last touched, in pixels; -1 before any touch. */
    private float touchX = -1;
    private float left, top, right, bottom;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        paint.setTextSize(11 * density);
    }

    public HighLight get_HighLight1() {
        return highLight;
    }

    public XAxis get_XAxis() {
        return xAxis;
    }

    public YAxis get_YAxis() {
        return yAxis;
    }

    public Lines getlines() {
        return lines;
    }

    public void setLines(Lines lines) {
        this.lines = lines;
        notifyDataChanged();
        invalidate();
    }

    public void clearData() {
        lines = null;
        viewPort = null;
        invalidate();
    }

    public void notifyDataChanged() {
        if (lines != null) lines.calMinMax();
    }

    /** The visible range: x from the viewport (or the data), y from the data. */
    public RectD get_currentViewPort() {
        double xMin = 0, xMax = 1, yMin = 0, yMax = 1;
        if (lines != null) {
            xMin = lines.getmXMin();
            xMax = lines.getmXMax();
            yMin = lines.getmYMin();
            yMax = lines.getmYMax();
        }
        if (viewPort != null) {
            xMin = viewPort.left;
            xMax = viewPort.right;
        }
        if (xMax - xMin < 1e-6) xMax = xMin + 1;
        if (yMax - yMin < 1e-6) {
            yMin -= 1;
            yMax += 1;
        }
        return new RectD(xMin, yMax, xMax, yMin);
    }

    public void set_currentViewPort(RectD rect) {
        viewPort = rect;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!highLight.isEnable()) return super.onTouchEvent(event);
        touchX = event.getX();
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        left = 48 * density;
        top = 20 * density;
        right = getWidth() - 16 * density;
        bottom = getHeight() - 24 * density;
        if (right <= left || bottom <= top) return;
        RectD vp = get_currentViewPort();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(xAxis.getAxisColor());
        canvas.drawLine(left, bottom, right, bottom, paint);
        paint.setColor(yAxis.getAxisColor());
        canvas.drawLine(left, top, left, bottom, paint);

        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < LABELS; i++) {
            double x = vp.left + (vp.right - vp.left) * i / (LABELS - 1);
            double y = vp.bottom + (vp.top - vp.bottom) * i / (LABELS - 1);
            paint.setColor(xAxis.getLabelColor());
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(xAxis.get_ValueAdapter().value2String(x), toX(vp, x), bottom + paint.getTextSize() + 2 * density, paint);
            paint.setColor(yAxis.getLabelColor());
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(yAxis.get_ValueAdapter().value2String(y), left - 4 * density, toY(vp, y), paint);
        }
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setColor(xAxis.getUnitColor());
        canvas.drawText(xAxis.get_unit(), right, bottom - 4 * density, paint);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(yAxis.getUnitColor());
        canvas.drawText(yAxis.get_unit(), left + 4 * density, top - 6 * density, paint);

        if (lines == null) return;
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (Line line : lines.getLines()) {
            Path path = new Path();
            for (int i = 0; i < line.getEntries().size(); i++) {
                Entry entry = line.getEntries().get(i);
                float px = toX(vp, entry.getX()), py = toY(vp, entry.getY());
                if (i == 0) path.moveTo(px, py);
                else path.lineTo(px, py);
                if (line.isDrawCircle()) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(line.getLineColor());
                    canvas.drawCircle(px, py, line.getCircleR() * density, paint);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(line.getLineColor());
            paint.setStrokeWidth(line.getLineWidth() * density);
            canvas.drawPath(path, paint);
        }
        canvas.restore();
        drawHighLight(canvas, vp);
    }

    /** Marks the point nearest to the touch on the first line that has points. */
    private void drawHighLight(Canvas canvas, RectD vp) {
        if (!highLight.isEnable() || touchX < 0) return;
        double x = vp.left + (touchX - left) / (right - left) * (vp.right - vp.left);
        Entry nearest = null;
        for (Line line : lines.getLines()) {
            for (Entry entry : line.getEntries()) {
                if (nearest == null || Math.abs(entry.getX() - x) < Math.abs(nearest.getX() - x)) nearest = entry;
            }
            if (nearest != null) break;
        }
        if (nearest == null) return;
        float px = toX(vp, nearest.getX()), py = toY(vp, nearest.getY());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(highLight.getHighLightColor());
        canvas.drawLine(px, top, px, bottom, paint);
        canvas.drawLine(left, py, right, py, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(highLight.getHintColor());
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(highLight.getxValueAdapter().value2String(nearest.getX()), left + 4 * density, top + paint.getTextSize(), paint);
        canvas.drawText(highLight.getyValueAdapter().value2String(nearest.getY()), left + 4 * density, top + 2 * paint.getTextSize(), paint);
    }

    private float toX(RectD vp, double x) {
        return (float) (left + (x - vp.left) / (vp.right - vp.left) * (right - left));
    }

    private float toY(RectD vp, double y) {
        return (float) (bottom - (y - vp.bottom) / (vp.top - vp.bottom) * (bottom - top));
    }
}
