/*
 * Holds the settings a plotter reads for one plot: the x range, zoom, center, which functions to
 * draw, drawing toggles, line sizes and colors. It also holds the variable model and the user
 * functions the plot evaluates. A bundle is built either by letting the Editor fill fresh maps or
 * from maps it is given, and then loads its colors from resources. Most members are plain getters
 * and setters. The one side effect is setUpdated(true), which asks the editor to redraw, so the
 * updated flag is the shared signal that settings changed.
 */
package org.ralririx.plot;

import android.content.Context;
import android.graphics.PointF;

import com.wizzardo.tools.evaluation.UserFunction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ralririx.Editor;
import org.ralririx.JustMath;
import org.ralririx.R;

public class PlotterBundle {
    /**
     * Variable values by name; the second constructor and update replace it with the caller's map
     * itself, not a copy of it.
     */
    private Map<String, Object> model = new HashMap<String, Object>();
    /**
     * User functions by name; after update it is a new HashMap holding whatever clone() returned
     * for each of the caller's entries.
     */
    private Map<String, UserFunction> functions = new HashMap<String, UserFunction>();
    private float from, to;
    private int backgroundColor, numbersColor, axisColor;
    private int[] graphColors;
    private PointF center;
    /**
     * Both zoom factors start at 50.
     */
    private float zoomX = 50, zoomY = 50;
    /**
     * Stays null after the two-argument constructor until setFunctionsToPlot is called.
     */
    private List<String> functionsToPlot;
    private boolean drawNames = true, drawMinimums = false, drawMaximums = false, drawZeros = false, drawAxisNumbers = true;
    /**
     * Defaults come from JustMath.dp2px applied to 2, 2 and 4.
     */
    private float lineWidth = JustMath.dp2px(2), pointLineWidth = JustMath.dp2px(2), pointRadius = JustMath.dp2px(4);
    private boolean updated = false;
    private Editor editor;

    public PlotterBundle(Context context, Editor editor) {
        this.editor = editor;
        // The editor receives the two fresh empty maps to fill.
        editor.prepareModel(model, functions);
        initColors(context);
    }

    public PlotterBundle(Context context, Editor editor, Map<String, Object> model, Map<String, UserFunction> functions, List<String> functionsToPlot) {
        this.editor = editor;
        this.model = model;
        this.functionsToPlot = functionsToPlot;
        // The model map is kept by reference, while the functions go through update into a new map
        // of clones.
        update(model, functions);
        initColors(context);
    }

    public boolean isUpdated() {
        return updated;
    }

    public void invalidateEditor() {
        editor.invalidate();
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
        // Only true triggers an editor redraw; clearing the flag is silent.
        if (updated)
            invalidateEditor();
    }

    public float getFrom() {
        return from;
    }

    public void setFrom(float from) {
        this.from = from;
    }

    public float getTo() {
        return to;
    }

    public void setTo(float to) {
        this.to = to;
    }

    public float getZoomX() {
        return zoomX;
    }

    public void setZoomX(float zoomX) {
        this.zoomX = zoomX;
    }

    public float getZoomY() {
        return zoomY;
    }

    public void setZoomY(float zoomY) {
        this.zoomY = zoomY;
    }

    public List<String> getFunctionsToPlot() {
        return functionsToPlot;
    }

    private void initColors(Context context) {
        backgroundColor = context.getResources().getColor(R.color.background);
        axisColor = context.getResources().getColor(R.color.axis);
        numbersColor = context.getResources().getColor(R.color.traceLabels);

        // Exactly four graph colors are loaded, so getGraphColor accepts indexes 0 to 3 only.
        graphColors = new int[4];
        graphColors[0] = context.getResources().getColor(R.color.graph_1);
        graphColors[1] = context.getResources().getColor(R.color.graph_2);
        graphColors[2] = context.getResources().getColor(R.color.graph_3);
        graphColors[3] = context.getResources().getColor(R.color.graph_4);
    }

    public void setCenter(float x, float y) {
        // Reuses the existing PointF, so a reference obtained earlier from getCenter follows later
        // changes; before the first call getCenter returns null.
        if (center != null)
            center.set(x, y);
        else
            center = new PointF(x, y);
    }

    public PointF getCenter() {
        return center;
    }

    public Map<String, Object> getModel() {
        return model;
    }

    public Map<String, UserFunction> getFunctions() {
        return functions;
    }

    public void update(Map<String, Object> model, Map<String, UserFunction> functions) {
        this.model = model;
        // A new map rather than clearing the old one, so a map handed out earlier by getFunctions
        // is left unchanged.
        this.functions = new HashMap<String, UserFunction>();

        //don't change user's values, copy
        for (Map.Entry<String, UserFunction> entry : functions.entrySet()) {
            this.functions.put(entry.getKey(), entry.getValue().clone());
        }
    }

    public void setFunctionsToPlot(List<String> functionsToPlot) {
        this.functionsToPlot = functionsToPlot;
    }

    public boolean isDrawNames() {
        return drawNames;
    }

    public void setDrawNames(boolean drawNames) {
        this.drawNames = drawNames;
    }

    public boolean isDrawMinimums() {
        return drawMinimums;
    }

    public void setDrawMinimums(boolean drawMinimums) {
        this.drawMinimums = drawMinimums;
    }

    public boolean isDrawMaximums() {
        return drawMaximums;
    }

    public void setDrawMaximums(boolean drawMaximums) {
        this.drawMaximums = drawMaximums;
    }

    public boolean isDrawZeros() {
        return drawZeros;
    }

    public void setDrawZeros(boolean drawZeros) {
        this.drawZeros = drawZeros;
    }

    /**
     * Each switch method flips its flag and returns the new value, e.g. false becomes true and
     * true is returned.
     */
    public boolean switchDrawZeros() {
        drawZeros = !drawZeros;
        return drawZeros;
    }

    public boolean switchDrawMinimums() {
        drawMinimums = !drawMinimums;
        return drawMinimums;
    }

    public boolean switchDrawMaximums() {
        drawMaximums = !drawMaximums;
        return drawMaximums;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public float getPointLineWidth() {
        return pointLineWidth;
    }

    public float getPointRadius() {
        return pointRadius;
    }

    public void setPointLineWidth(float pointLineWidth) {
        this.pointLineWidth = pointLineWidth;
    }

    public void setPointRadius(float pointRadius) {
        this.pointRadius = pointRadius;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getNumbersColor() {
        return numbersColor;
    }

    public int getGraphColor(int i) {
        // There is no wrap-around: any i outside 0..3 throws ArrayIndexOutOfBoundsException.
        return graphColors[i];
    }

    public int getAxisColor() {
        return axisColor;
    }

    public void setAxisColor(int axisColor) {
        this.axisColor = axisColor;
    }

    public void setNumbersColor(int numbersColor) {
        this.numbersColor = numbersColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public boolean isDrawAxisNumbers() {
        return drawAxisNumbers;
    }

    public void setDrawAxisNumbers(boolean drawAxisNumbers) {
        this.drawAxisNumbers = drawAxisNumbers;
    }
}
