/*
 * Plots user functions on a SurfaceView and runs two background threads. When the surface is
 * created, named functions from a PlotterBundle are cloned and each is bound to its own argument
 * Variable. A Solver thread samples them into PathHolder snapshots, and a FunctionDrawer thread
 * repaints about 20 times a second from those snapshots. The UI thread writes the drawer's center,
 * zoom and trace point from touch input, and the drawer thread reads them on each frame. Math and
 * screen coordinates are related by screen = (math - center) * zoom + half size, with y inverted.
 * The static plot method renders one frame into a Bitmap on the calling thread.
 */
package org.ralririx.plot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.wizzardo.tools.collections.CollectionTools;
import com.wizzardo.tools.collections.Pair;
import com.wizzardo.tools.evaluation.UserFunction;
import com.wizzardo.tools.evaluation.Variable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ralririx.FunctionHelper;
import org.ralririx.JustMath;
import org.ralririx.Logger;
import org.ralririx.R;

public class Plotter extends SurfaceView implements SurfaceHolder.Callback{

	private static final String TAG = "Touch";

	/**
	 * Values given to the setters before surfaceCreated has built a drawer. When any setter has
	 * run, restore is set, and surfaceCreated then applies all five saved values in place of the
	 * bundle's center and zoom.
	 */
	private PointF savedTracePoint;
	private float savedZoomX;
	private float savedZoomY;
	private float savedCenterX;
	private float savedCenterY;
	private boolean restore;
	
	/**
	 * MOVE makes a one-finger drag pan the view. TRACE makes the finger place a trace point, and
	 * the drawer marks the function values at that point.
	 */
	enum TouchMode{
		MOVE,
		TRACE;
	}
	
	private Drawer drawer;
	
	/**
	 * Pinch state captured when the second finger lands. Zoom is set to oldZoom * (current spacing
	 * / oldDist), so it follows the ratio to the starting spacing rather than accumulating per
	 * move.
	 */
	private float oldDist;
	private float oldZoomX;
	private float oldZoomY;
	/**
	 * Time a pinch ended. Drags are ignored for 100 ms after it so that lifting one finger does
	 * not jump the view.
	 */
	private long lastZoom;
    private PointF start = new PointF();
    private PointF mid = new PointF();

	/**
	 * Gesture state: DRAG after a single finger lands or after one of two fingers lifts, ZOOM
	 * while two fingers are down.
	 */
	static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    private int mode = NONE;
    /**
     * Set once a drag has begun, so later moves of the same drag skip the 100 ms check.
     */
    private boolean dragging = false;
    
    private ZoomMode zoomMode = ZoomMode.NORMAL;
    private TouchMode touchMode = TouchMode.MOVE;
    
    /**
     * Selects which axes a pinch scales: both for NORMAL, otherwise only the one named.
     */
    private enum ZoomMode{
    	NORMAL,
    	X,
    	Y
    }
    
	/**
	 * Each constructor ends in init, which only registers the surface callback. Nothing is built
	 * until surfaceCreated.
	 */
	public Plotter(Context context) {
		super(context);
		init(context);
	}

	public Plotter(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public Plotter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Cycles NORMAL to X to Y and back to NORMAL, and returns the drawable id that shows the new
	 * mode.
	 */
	public int changeZoomMode(){
		switch (zoomMode) {
		case X:
			zoomMode = ZoomMode.Y;
			return R.drawable.ic_action_zoom_y;
		case NORMAL:
			zoomMode = ZoomMode.X;
			return R.drawable.ic_action_zoom_x;
		case Y:
			zoomMode = ZoomMode.NORMAL;
			return R.drawable.ic_action_zoom;
		}
		return -1;
	}
	
	/**
	 * Reads drawer, so it needs a drawer built by surfaceCreated. Leaving TRACE removes the trace
	 * point so it stops being drawn.
	 */
	public void setTouchMode(TouchMode mode){
		touchMode = mode;
		if(mode!=TouchMode.TRACE)
			drawer.clearTracePoint();
	}
	
	public TouchMode getTouchMode(){
		return touchMode;
	}

	/**
	 * These getters read the drawer's live fields directly, so they also need a drawer to exist.
	 */
	public float getZoomX(){
		return drawer.zoomX;
	}
	public float getZoomY(){
		return drawer.zoomY;
	}
	public float getCenterX(){
		return drawer.center.x;
	}
	public float getCenterY(){
		return drawer.center.y;
	}
	
	/**
	 * The draw flags live in the bundle, and FunctionDrawer checks them on every frame, so a
	 * change shows on the next frame.
	 */
	public boolean switchDrawZeros(){
		return drawer.bundle.switchDrawZeros();
	}
	
	public boolean switchDrawMinimums(){
		return drawer.bundle.switchDrawMinimums();
	}
	
	public boolean switchDrawMaximums(){
		return drawer.bundle.switchDrawMaximums();
	}
	
	public boolean isDrawMinimums() {
		return drawer.bundle.isDrawMinimums();
	}

	public boolean isDrawMaximums() {
		return drawer.bundle.isDrawMaximums();
	}

	public boolean isDrawZeros() {
		return drawer.bundle.isDrawZeros();
	}

	/**
	 * The drawer keeps the trace point in screen pixels, and this converts it back to math units.
	 * With width 400, center.x 0 and zoomX 20, a screen x of 300 gives (300 - 200) / 20 + 0 = 5.
	 */
	public PointF getTracePoint() {
		return drawer == null || drawer.tracePoint == null ? null: new PointF(
				convertXscreenToMath(drawer.tracePoint.x, drawer.center.x,
						getWidth() / 2, drawer.zoomX), convertYscreenToMath(
						drawer.tracePoint.y, drawer.center.y, getHeight() / 2,
						drawer.zoomY));
	}

	/**
	 * With no drawer yet, the value is stashed for surfaceCreated. Otherwise it is written
	 * straight into the drawer, whose thread picks it up on its next frame.
	 */
	public void setZoomX(float zoomX){
		if(drawer==null){
			restore = true;
			savedZoomX = zoomX;
		}else
			drawer.zoomX = zoomX;
	}
	
	public void setZoomY(float zoomY){
		if(drawer==null){
			restore = true;
			savedZoomY = zoomY;
		}else
			drawer.zoomY = zoomY;
	}
	
	public void setCenterX(float centerX){
		if(drawer==null){
			restore = true;
			savedCenterX = centerX;
		}else
			drawer.center.x = centerX;
	}
	
	public void setCenterY(float centerY){
		if(drawer==null){
			restore = true;
			savedCenterY = centerY;
		}else
			drawer.center.y = centerY;
	}
	
	/**
	 * Takes math coordinates and stores screen ones, the inverse of getTracePoint: x 5 with center
	 * 0, zoom 20 and width 400 gives (5 - 0) * 20 + 200 = 300. Before a drawer exists, the math
	 * point is kept and converted later with the saved center and zoom.
	 */
	public void setTracePoint(PointF p){
		if(drawer==null){
			restore = true;
			savedTracePoint = p;
		}else
			drawer.tracePoint = p == null ? null : new PointF( 
					convertXmathToScreen( p.x, drawer.center.x, getWidth() / 2, drawer.zoomX), 
					convertYmathToScreen( p.y, drawer.center.y, getHeight() / 2, drawer.zoomY)
				);
	}

	
	/**
	 * FunctionDrawer's onDestroy tells its Solver thread to stop.
	 */
	public void destroy(){
		if(drawer!=null)
			drawer.onDestroy();
	}
	
	/**
	 * setZOrderOnTop places this surface above the window. The callback registration is what
	 * triggers surfaceCreated, where the drawer and solver are built.
	 */
	private void init(Context context){
		this.setZOrderOnTop(true);
	    SurfaceHolder holder = getHolder();
	    holder.addCallback(this);
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	/**
	 * The view size read here is passed to both Solver and drawer, and surfaceChanged does not
	 * update it. Any exception during setup is logged, and the drawer is started only if it was
	 * assigned.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
        try {
            final PlotterBundle plotterBundle = JustMath.getPlotterBundle();
            Map<String, UserFunction> functions = plotterBundle.getFunctions();
            Map<String, Object> model = plotterBundle.getModel();
            List<Pair<UserFunction, Variable>> functionsToPlot = CollectionTools.collect(
                plotterBundle.getFunctionsToPlot(),
                o -> createPlotFunction(functions, model, o)
            );
			Solver solver = new Solver(getWidth(), getHeight(), model, functionsToPlot);
			drawer = new FunctionDrawer(getHolder(), solver, plotterBundle, getWidth(), getHeight());
			// The trace point is converted with the saved center and zoom, which are the same
			// values just put into the drawer. setTouchMode runs only after drawer is assigned,
			// because it reads it.
			if(restore){
				drawer.zoomX = savedZoomX;
				drawer.zoomY = savedZoomY;
				drawer.setCenter(savedCenterX, savedCenterY);
				if(savedTracePoint!=null){
					drawer.tracePoint = new PointF( 
							convertXmathToScreen( savedTracePoint.x, savedCenterX, getWidth() / 2, savedZoomX), 
							convertYmathToScreen( savedTracePoint.y, savedCenterY, getHeight() / 2, savedZoomY)
						);
					setTouchMode(TouchMode.TRACE);
				}
				
				restore = false;
			}else{
				// Without saved state, the bundle's zoom is doubled for the live view, whereas
				// plot uses it unchanged.
				drawer.setCenter(plotterBundle.getCenter());
				drawer.zoomX = plotterBundle.getZoomX() * 2f;
				drawer.zoomY = plotterBundle.getZoomY() * 2f;
			}
		} catch (Exception e) {
			Logger.log(e.getMessage(), e);
		}
		// If setup threw, drawer is still null and nothing is drawn.
		if(drawer!=null)
			drawer.start();
	}

    /**
     * Clones the named function so each plot evaluates its own instance against the shared model,
     * lets it call the other user functions, and binds a fresh Variable named after its first
     * argument, starting at 0. Solver sets that Variable to x and then evaluates the function, so
     * the pair must stay together.
     */
    private static Pair<UserFunction, Variable> createPlotFunction(Map<String, UserFunction> functions, Map<String, Object> model, String name) {
        UserFunction function = functions.get(name).clone();
        function.setNotCreateOwnModel(true);
        function.setUserFunctions(functions);
        function.prepare(model);
        Variable v = new Variable(function.getArgumentName(0), 0);
        function.setVariable(v);
        return new Pair<>(function, v);
    }

    /**
     * Clears the drawer's run flag, so its loop ends after the current frame.
     */
    @Override
	public void surfaceDestroyed(SurfaceHolder sh) {
		if(drawer!=null)
			drawer.stopDrawing();
	}
	
	/**
	 * The pause flag is checked at the top of each frame. resume notifies the drawer's monitor to
	 * wake a waiting loop.
	 */
	public void pause(){
		if(drawer!=null)
			drawer.pauseDrawing();
	}
	
	public void resume(){
		if(drawer!=null)
			drawer.resumeDrawing();
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
		
		// Masking removes the pointer index bits, so a second finger arrives as
		// ACTION_POINTER_DOWN.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
        	// event.getX() is the first pointer, so in TRACE a second finger landing still places
        	// the trace point at the first finger.
        	if(touchMode == TouchMode.TRACE)
        		drawer.setTracePoint(event.getX(), event.getY());
        	
        	// One finger starts a drag from its position. Two fingers start a pinch and capture
        	// the spacing and current zoom. Three or more change nothing.
        	switch (event.getPointerCount()) {
            case 1:
            	start.set(event.getX(), event.getY());
                mode = DRAG;
				break;
            case 2:
                dragging = false;
                oldDist = spacing(event);
                oldZoomX = drawer.zoomX();
                oldZoomY = drawer.zoomY();
                midPoint(mid, event);
                mode = ZOOM;
				break;
			}
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_CANCEL:
        	// When one of two fingers lifts, the gesture becomes a drag from the finger that
        	// stays. With two pointers the index is 0 or 1, so anotherId is the other one.
        	// Stamping lastZoom holds the drag off for 100 ms.
        	if(event.getPointerCount()==2){
            	int id = (event.getAction()& MotionEvent.ACTION_POINTER_ID_MASK)>> MotionEvent.ACTION_POINTER_ID_SHIFT;
            	int anotherId = id == 1 ? 0 : 1;
            	
            	lastZoom = System.currentTimeMillis();
            	start.set(event.getX(anotherId), event.getY(anotherId));
            	mode = DRAG;				            		
        	}
			break;
        case MotionEvent.ACTION_MOVE:
        	// In MOVE, the finger's offset since the last event is passed to drag and start is
        	// reset, so each event applies only its own increment. Moving from x 100 to 80 gives
        	// drag(20, ...), which shifts center.x by 20 / zoom and makes the content follow the
        	// finger. Y is negated because screen y grows downward.
        	if(mode == DRAG && (dragging ||(System.currentTimeMillis()-lastZoom)>100)){
        		dragging = true;
        		switch (touchMode) {
        		case MOVE:
    				drawer.drag(start.x - event.getX(), -(start.y - event.getY()));
    				start.set(event.getX(), event.getY());
				break;
				case TRACE:
					drawer.setTracePoint(event.getX(), event.getY());
					break;
				}
        	}else if (mode == ZOOM) {
            	// A spacing of 30 px or less is ignored. Fingers that started 200 px apart at zoom
            	// 20 and are now 300 px apart give a scale of 1.5 and a zoom of 30.
            	float newDist = spacing(event);
                if (newDist > 30f) {
                    float scale = newDist / oldDist;
                	switch (zoomMode) {
					case X:
						drawer.zoomX(oldZoomX * scale);
						break;
						
					case Y:
						drawer.zoomY(oldZoomY * scale);
						break;
						
					case NORMAL:
	                    drawer.zoomX(oldZoomX * scale);
	                    drawer.zoomY(oldZoomY * scale);
						break;
					}
                }
            }
			break;
		}
         return true;
    }

    /**
     * Midpoint of the first two pointers.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Euclidean distance between the first two pointers, in pixels.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }
    
    /**
     * w and h in these four conversions are half the view size, so center maps to the middle of
     * the view. Each x pair and each y pair are inverses. The y versions flip sign so that larger
     * math y is higher on the screen.
     */
    static private float convertXscreenToMath(float xScreen, float centerX, float w, float zoomX){
		return (xScreen - w )/ zoomX + centerX;
	}
	
    static private float convertYscreenToMath(float yScreen, float centerY, float h, float zoomY){
		return -(yScreen - h ) / zoomY + centerY;
	}
    
    static private float convertYmathToScreen(float yMath, float centerY, float h, float zoomY){
		return h - (yMath - centerY) * zoomY;
	}
    
    static private float convertXmathToScreen(float xMath, float centerX, float w, float zoomX){
		return ( xMath - centerX ) * zoomX + w;
	}
	
    /**
     * Returns a tick step of 1, 2 or 5 times a power of ten, at most (to - from) / degree. It
     * expects to > from. For -10 to 10 with degree 4 the share is 5: lengthFactor goes 10, stops,
     * drops to 1, and 5 / 1 gives step 5. For a share of 37.5: factor 100 then 10, (int) 37.5 / 10
     * = 3, which rounds down to 2, giving 20. For 0.3: factor 10, mul 3, giving 0.2.
     */
    static float getLowerDegree(float from, float to, int degree) {
        float difference = to - from;
        float difPerDegree = difference / degree; // длина отрезка равна
        int lengthFactor;

        // получаем нужное значение
        float result;
        if (difPerDegree > 1) {
            lengthFactor = 10;
            while (difPerDegree / lengthFactor > 1) {
                lengthFactor *= 10;
            }
            lengthFactor /= 10;

            // The cast applies before the division, so this is integer division on the truncated
            // share.
            int divResult  = (int) difPerDegree / lengthFactor;
            int test = divResult;

            if (divResult >= 5) {
                test = 5;
            } else if (divResult >= 2) {
                test = 2;
            }
            result = test * lengthFactor;
        } else {
            lengthFactor = 10;
            while (difPerDegree * lengthFactor < 1) {
                lengthFactor *= 10;
            }
            int mul = (int) (difPerDegree * lengthFactor);
            int test = mul;
            if (mul >= 5)
                test = 5;
            else if (mul >= 2)
                test = 2;
            // Casting test to float first keeps the division fractional: 2 with factor 10 gives
            // 0.2.
            result = (float) test * 1 / lengthFactor;
        }
        return result;
    }
    
    /**
     * Background sampler. The drawer thread posts the wanted center and zoom through getPath. run
     * recomputes and publishes pathHolder, a volatile field the drawer reads. Until run starts,
     * async is false and getPath computes inline, which is how plot works without a thread.
     * updated marks a pending view request.
     */
    public static class Solver extends Thread{
		
		private volatile PathHolder pathHolder;
		private Map<String, Object> model = new HashMap<String, Object>();
		private float zoomX= 1;
		private float zoomY = 1;
		private volatile boolean updated = false;
		private float centerX = -1;
		private float centerY = -1;
		private boolean async = false;
		private List<Pair<UserFunction, Variable>> functions;
		private boolean running = true;
		private int width, height;
		
		/**
		 * A daemon thread does not keep the process alive. The model entries are copied into this
		 * Solver's own HashMap.
		 */
		public Solver(int width, int height, Map<String, Object> model, List<Pair<UserFunction, Variable>> functions) throws Exception{
			setDaemon(true);
			this.width = width;
			this.height = height;
			this.model.putAll(model);
			this.functions = functions;
		}
		
		@Override
		public synchronized void start() {
			super.start();
		}
		
		/**
		 * Evaluates every function at math x, giving each evaluation a new HashMap copy of the
		 * model. Results come in the same order as functions.
		 */
		public float[] solve(float x){
			float f[] = new float[functions.size()];
			for (int i = 0; i < f.length; i++) 
				f[i] = solve(functions.get(i), x, new HashMap<String, Object>(model) );
			return f;
		}
		
		public float solve(int i, float x){
			return solve(functions.get(i), x, new HashMap<String, Object>(model));
		}
		
		/**
		 * value is the argument Variable and key is the UserFunction. The result is read as a
		 * Number and narrowed to float.
		 */
		public float solve(Pair<UserFunction, Variable> function, float x, Map<String, Object>model){
			// The drawer and the solver thread share the argument variable, so setting it and
			// evaluating go together.
			synchronized (function) {
				function.value.set(x);
				return ((Number) function.key.get(model)).floatValue();
			}
		}
		
		/**
		 * Converts a screen x to math using the given center, half width and zoom, then evaluates.
		 */
		public float solve(Pair<UserFunction, Variable> function, float xScreen, float centerX, float w, float zoomX){
			return solve(function, convertXscreenToMath(xScreen, centerX, w, zoomX), model);
		}
		
		/**
		 * Samples every function over the current view and builds a new PathHolder. Work is
		 * skipped while the cached holder's center is within a quarter screen of the requested one
		 * and the zoom ratios fall inside [0.2, 1.2]; otherwise it recomputes.
		 */
		private void solve() throws Exception{
			// The view fields are copied once so a concurrent getPath cannot change them partway
			// through sampling.
			int w = width;
			int h = height;
			Path path = new Path();
			float centerX = this.centerX;
			float centerY = this.centerY;
			float zoomX = this.zoomX;
			float zoomY = this.zoomY;
			if(pathHolder == null || !(Math.abs(pathHolder.x - centerX)<0.25f*w/zoomX) || !(Math.abs(pathHolder.y - centerY)<0.25f*h/zoomY) 
					|| (pathHolder.zoomX/zoomX < 0.2f || pathHolder.zoomX/zoomX > 1.2f) 
					|| (pathHolder.zoomY/zoomY < 0.2f || pathHolder.zoomY/zoomY > 1.2f)){
				updated = false;
				// w / 2 samples spaced 3 px apart, starting at -w/4, cover about 1.5 screen widths
				// centred on the view. With w 400 that is 200 samples from x -100 to 497. That
				// slack is what lets the cache serve drags of up to a quarter screen.
				int samples = w/2;
				float step = 1.5f *w / samples;
				float wh = w / 2f;
				float hh = h / 2f;
				// One array per function holding interleaved math pairs [x0, y0, x1, y1, ...].
				// Extremum searches and PathHolder.getLines both read it.
				float data[][] = new float[functions.size()][];
				for (int j = 0; j < functions.size(); j++) {
					float block[] = new float[samples*2];
					data[j] = block;
					float x = -wh  / 2;
					Pair<UserFunction, Variable> func = functions.get(j);
					for (int i = 0; i < block.length; i+=2) {
						block[i] = convertXscreenToMath(x, centerX, wh, zoomX);
						float y = solve(func, block[i], model);
						block[i+1] = y;
						y = convertYmathToScreen(y, centerY, hh, zoomY);
						// moveTo runs only for the very first point, so the Path joins all
						// functions into one stroke.
						if(path.isEmpty())
							path.moveTo(x, y);
						path.lineTo(x, y);
						x+=step;
					}
				}
				// The first holder is published before its zero and extremum lists are filled.
				// notifyAll then wakes a getPath blocked on a null holder.
				if(pathHolder == null){
					pathHolder = new PathHolder(path, centerX, centerY, zoomX, zoomY, data);
					for (int j = 0; j < functions.size(); j++) {
						// The search covers the first to the last sampled x (index length - 2 is
						// the last x) and splits it into w / 5 parts, so at least two samples and
						// a width of 5 px or more are needed.
						if(w/5>0 && data[j].length>=4){
							FunctionHelper fh= new FunctionHelper(functions.get(j), model);
							pathHolder.zeros[j] = fh.findZeros(data[j][0], data[j][data[j].length-2], w/5);
							pathHolder.maximums[j] = fh.findMaximums(data[j][0], data[j][data[j].length-2], w/5);
							pathHolder.minimums[j] = fh.findMinimums(data[j][0], data[j][data[j].length-2], w/5);
						}
					}
					
					synchronized (this) {
						notifyAll();
					}
				}else{
					// Later holders are filled locally and published by one volatile write, so the
					// drawer sees either the old snapshot or the complete new one.
					PathHolder pathHolder = new PathHolder(path, centerX, centerY, zoomX, zoomY, data);
					for (int j = 0; j < functions.size(); j++) {
						
						if(w/5>0 && data[j].length>=4){
							FunctionHelper fh= new FunctionHelper(functions.get(j), model);
							pathHolder.zeros[j] = fh.findZeros(data[j][0], data[j][data[j].length-2], w/5);
							pathHolder.maximums[j] = fh.findMaximums(data[j][0], data[j][data[j].length-2], w/5);
							pathHolder.minimums[j] = fh.findMinimums(data[j][0], data[j][data[j].length-2], w/5);
						}
					}
					this.pathHolder = pathHolder;
				}
			}
		}
		
    	@Override
    	public void run() {
    		// From here on, getPath signals this thread instead of solving on the caller.
    		async = true;
    		while (running){
    			// With no pending request, the thread waits for one, clears the flag and sleeps a
    			// second. solve reads the latest view fields, so views posted during that second
    			// are covered by one recompute. A request already pending when the loop comes
    			// round is solved at once, 330 ms after the last.
    			if(!updated){
	    			synchronized (this) {
	    				while (!updated){
	        				if(!running)
	        					return;
	    					try {
	    						wait();
							} catch (InterruptedException e) {}
	    				}
	    				updated = false;
					}
	    			try {
						Thread.sleep(1000);
	    			} catch (Exception e) {}
    			}
    			try {
					solve();
					Thread.sleep(330);
        		} catch (Exception e) {
        			Logger.log(e.getMessage(), e);
        		}
    		}
		}
    	
    	/**
    	 * Called by the drawer every frame. A changed view is recorded and either signalled to the
    	 * thread or solved inline. The holder returned may belong to an older view, and
    	 * FunctionDrawer shifts its lines to compensate. It blocks only until the first holder
    	 * exists.
    	 */
    	public PathHolder getPath(float centerX, float centerY, float zoomX, float zoomY) throws Exception{
    		if(this.centerX!=centerX || this.centerY!=centerY || this.zoomX!=zoomX || this.zoomY!=zoomY){
    			this.centerY = centerY;
    			this.centerX  = centerX;
    			this.zoomX = zoomX;
    			this.zoomY = zoomY;
    			if(async)
        			synchronized (this) {
        				updated = true;
        				notifyAll();
    				}
    			else
    				solve();
    		}
    		if(pathHolder == null)
    			synchronized (this) {
        			while (pathHolder == null){
						try {
							Logger.log("waiting...");
							wait();
						} catch (InterruptedException e) {
						}
        			}
				}
    		return pathHolder;
    	}

		/**
		 * notifyAll wakes a run loop waiting for a request, so it sees running false and returns.
		 */
		public void setRunning(boolean running) {
			this.running  = running;
			synchronized (this) {
				notifyAll();
			}
		}
		
		public List<PointF> findZeros(Pair<UserFunction, Variable> function, float from, float to){
			return findZeros(function, from, to, 25);
		}
		
		/**
		 * Splits [from, to] into n equal steps and bisects each step whose ends differ in sign or
		 * touch zero. With from 0, to 10 and n 5, it checks x = 2, 4, 6, 8, 10 against the
		 * previous value.
		 */
		public List<PointF> findZeros(Pair<UserFunction, Variable> function, float from, float to, int n){
			if(to<=from)
				throw new IllegalArgumentException("from must be <  to");
			if(n<=0)
				throw new IllegalArgumentException("n must be > 0");
			
			List<PointF> l = new ArrayList<PointF>();
			float k = (to - from) / n;
			float last = solve(function, from, model);
			
			for(float x = from + k; x <= to; x+= k){
				float current = solve(function, x, model);
				if((last>=0 && current<=0) || (last<=0 && current>=0)){
					l.add(findZero(function, x - k, last, x, current));
				}
				last = current;
			}
			
			return l;
		}
		
		/**
		 * Recursive bisection. An end that is exactly zero is returned at once. Otherwise it keeps
		 * the half whose ends differ in sign: a midpoint with the left end's sign means the root
		 * lies in [center, right]. It stops when |f| falls below 1e-5 or the midpoint equals an
		 * end, which happens once float precision runs out and bounds the depth. Any x within 1e-4
		 * of 0 is reported as 0.
		 */
		private PointF findZero(Pair<UserFunction, Variable> function, float left, float leftR, float right, float rightR){
			PointF f;
			
			if(leftR ==0)
				f = new PointF(Math.abs(left)<0.0001f ? 0 : left, 0);
			else if(rightR==0)
				f = new PointF(Math.abs(right)<0.0001f ? 0 : right, 0);
			else{
				float center = (left + right) /2f;
				float centerR = solve(function, center, model);
				if(centerR==0 || Math.abs(centerR)<0.00001f || center == left || center == right)
					f = new PointF(Math.abs(center)<0.0001f ? 0 : center, 0);
				else if((leftR > 0 && centerR>0) || (leftR<0 && centerR<0))
					f = findZero(function, center, centerR, right, rightR);
				else
					f = findZero(function, left, leftR, center, centerR);
			}
			
			return f;
		}

		public List<Pair<UserFunction, Variable>> getFunctions() {
			return functions;
		}
    }
    
    /**
     * Result of one solve: the center and zoom it was sampled for, the math samples, the
     * per-function x lists of zeros and extrema, and cached screen segments.
     */
    private static class PathHolder{
    	private Path path;
    	float x, y, zoomX, zoomY;
    	float data[][];
    	List<Float> crosses;
    	List<Float> maximums[];
    	List<Float> minimums[];
    	List<Float> zeros[];
    	float[][] lines;

		/**
		 * The list arrays have one slot per function and stay null unless solve fills them.
		 */
		private PathHolder(Path path, float x, float y, float zoomX, float zoomY,
				float[][] data) {
			this.path = path;
			this.x = x;
			this.y = y;
			this.zoomX = zoomX;
			this.zoomY = zoomY;
			this.data = data;
			zeros = new List[data.length];
			maximums = new List[data.length];
			minimums = new List[data.length];
			crosses = new ArrayList<Float>();
		}
		
		/**
		 * Builds segments in the layout Canvas.drawLines wants, 4 floats per segment with
		 * neighbours sharing endpoints: i = 0 writes p0 and p1 into [0..3], and i = 2 writes p1
		 * and p2 into [4..7]. It rebuilds only on a zoom change. When only the center differs, the
		 * cached lines stay relative to the stored x and y, which the caller offsets. w and h are
		 * half sizes.
		 */
		public float[][] getLines(float x, float y, float zoomX, float zoomY, float w, float h){
			if(zoomX!=this.zoomX || zoomY != this.zoomY || lines == null){
				float lines[][] = new float[data.length][];
				
				for (int j = 0; j < lines.length; j++) {
					lines[j] = new float[data[j].length*2];
					
					float xLast = convertXmathToScreen(data[j][0], x, w, zoomX);
					float yLast = convertYmathToScreen(data[j][1], y, h, zoomY);
					
					for (int i = 0; i < data[j].length-2; i+=2) {
						lines[j][i*2] = xLast;
						lines[j][i*2+1] = yLast ;
						xLast = convertXmathToScreen(data[j][i+2], x, w, zoomX);
						yLast = convertYmathToScreen(data[j][i+3], y, h, zoomY);
						lines[j][i*2+2] = xLast;
						lines[j][i*2+3] = yLast ; 
					}
				}
				// Storing the center used for this build is what lets FunctionDrawer compute the
				// offset to the current center.
				this.lines = lines;
				this.x = x;
				this.y = y;
				this.zoomX = zoomX;
				this.zoomY = zoomY;
			}
			return lines;
		}
		
		/**
		 * Shifts every point in place. The array is the cached one, so a caller that translates
		 * must translate back.
		 */
		public static void translateLines(float[] p, float x, float y){
			for (int i = 0; i < p.length; i+=2) {
				p[i] += x;
				p[i+1] += y;
			}
		}

    }
    
    /**
     * Render thread. center, zoomX, zoomY and tracePoint are written by the UI thread. c, w, h,
     * wh, hh, zx and zy are copied at the start of each draw so one frame uses consistent values.
     */
    private abstract static class Drawer extends Thread {

		private int framerate = 20;
        private volatile boolean run = true;
        private volatile boolean pause = false;
		protected PointF c;
		protected int w;
		protected int h;
		protected float wh;
		protected float hh;
		protected float zx;
		protected float zy;

		protected PointF center = new PointF(0, 0);
		protected PointF tracePoint = null;
        protected float zoomX = 1;
        protected float zoomY = 1;
		private SurfaceHolder sh;
		protected int width;
		protected int height;
		protected PlotterBundle bundle;
		
	    public Drawer(SurfaceHolder sh, PlotterBundle bundle){
	        this.sh = sh;
			this.bundle = bundle;
	        setDaemon(true);
	    }

        /**
         * Checked once per frame, so the loop exits after the frame in progress.
         */
        public void stopDrawing(){
            run = false;
        }
        
        public void pauseDrawing(){
            pause = true;
        }

        public void resumeDrawing(){
        	pause = false;
            synchronized (this) {
    			notify();
			}	
        }

		/**
		 * 20 frames a second gives a 50 ms budget: a frame that took 30 ms sleeps 20 ms. An
		 * exception while drawing is logged and the loop goes on to the next frame. The canvas is
		 * posted only when one was obtained.
		 */
		@Override
		public void run() {
			Canvas c = null;
			float delay = 1000f / framerate;
			while (run) {
				while (pause) {
					synchronized (this) {
						while (pause)
							try {
								wait();
							} catch (InterruptedException e) {}
					}
				}
				long time = System.currentTimeMillis();
				try {
					c = sh.lockCanvas();
					clear(c);
					draw(c);
				} catch (Exception e) {
					Logger.log(e.getMessage(), e);
				} finally {
					if (c != null)
						sh.unlockCanvasAndPost(c);
				}
				time = System.currentTimeMillis() - time;
				if (time < delay)
					try {
						sleep((long) (delay - time));
					} catch (InterruptedException e) {}
			}
		}
		
		public void zoomX(float f){
			zoomX = f;
		}
		
		public void zoomY(float f){
			zoomY = f;
		}
		
		public float zoomX(){
			return zoomX;
		}
		
		public float zoomY(){
			return zoomY;
		}
		
		/**
		 * Both overloads replace the PointF instead of mutating it, so a frame that has already
		 * copied the old reference into c keeps it. drag, by contrast, mutates center in place.
		 */
		public void setCenter(float x, float y){
			center = new PointF(x, y);
		}
		
		public void setCenter(PointF c){
			center = new PointF(c.x, c.y);
		}
		
		public void setTracePoint(float x, float y){
			if(tracePoint == null)
				tracePoint = new PointF(x, y);
			else
				tracePoint.set(x, y);
		}
		
		public void clearTracePoint(){
			tracePoint = null;
		}
		
		/**
		 * Screen pixels divided by zoom give math units: 20 px at zoom 20 moves the center by 1.
		 */
		public void drag(float x, float y){
			center.x += x  / zoomX;
			center.y += y / zoomY;
		}
		
		protected void clear(Canvas c){
			c.drawColor(bundle.getBackgroundColor());
		}

		/**
		 * Draws the axes only when they fall inside the view, then ticks and labels on both axes.
		 * The step comes from getLowerDegree over the visible range with 4 divisions. The origin
		 * is skipped, and the end of the range is excluded by from < to.
		 */
		protected void draw(Canvas canvas) throws Exception {
			w = width;
			h = height;
			wh = w / 2f;
			hh = h / 2f;
			c = center;
			zx = zoomX;
			zy = zoomY;
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setStyle(Paint.Style.STROKE);
            float axisX = convertXmathToScreen(0, c.x, wh, zx);
            if(axisX>=0 && axisX<=w){
            	p.setColor(bundle.getAxisColor());
            	canvas.drawLine(axisX, 0, axisX, h, p);
            }
            float axisY = convertYmathToScreen(0, c.y, hh, zy);
            if(axisY>=0 && axisY<=h){
            	p.setColor(bundle.getAxisColor());
            	canvas.drawLine(0, axisY, w, axisY, p);
            }
            
            float numbersOffsetY = JustMath.dp2px(12);
            float shortLineUp = JustMath.dp2px(3);
            float shortLineDown = JustMath.dp2px(1);
            float textOffsetX = JustMath.dp2px(2);
            
            float from = convertXscreenToMath(0, c.x, wh, zx);
            float to = convertXscreenToMath(w, c.x, wh, zx);
            float step = getLowerDegree(from, to, 4);
            // Truncation toward zero starts on a multiple of step. A visible range starting at
            // -12.3 with step 5 starts at -10, and one starting at 7.2 starts at 5, which is just
            // left of the screen.
            from = ((int)(from / step)) * step;
            p.setColor(Color.LTGRAY);
            while (from <to) {
            	if(from == 0){
            		from+=step;
            		continue;
            	}
				float currentNumber = from;
				float x = convertXmathToScreen(currentNumber, c.x, wh, zx);
				
				// Labels follow the x axis but are clamped into the view: to the top edge when the
				// axis is above it, and lifted near the bottom so the text still fits.
				float y = axisY;
				if(y<0)
					y = 0;
				else if(y > h - 1.3f * numbersOffsetY)
					y = h - 1.3f * numbersOffsetY;
				
				canvas.drawLine(x, axisY - shortLineUp, x, axisY + shortLineDown, p);
				if(bundle.isDrawAxisNumbers()){
					p.setTextSize(numbersOffsetY);
					p.setStyle(Paint.Style.FILL);
					String text = String.valueOf(currentNumber);
					canvas.drawText(text, x - p.measureText(text) / 2, y + numbersOffsetY, p);
				}
				// The next multiple of step, not a running sum, so the origin comes out as exactly 0.
				from = Math.round(from / step + 1) * step;
			}

			from = convertYscreenToMath(h, c.y, hh, zy);
			to = convertYscreenToMath(0, c.y, hh, zy);
			step = getLowerDegree(from, to, 4);
			from = ((int)(from / step)) * step;
			while (from <to) {
            	if(from == 0){
            		from+=step;
            		continue;
            	}
				float currentNumber = from;
				float y = convertYmathToScreen(currentNumber, c.y, hh, zy);
				p.setStyle(Paint.Style.STROKE);
				canvas.drawLine(axisX - shortLineDown, y, axisX + shortLineUp, y, p);

				if(bundle.isDrawAxisNumbers()){
					p.setTextSize(numbersOffsetY);
					p.setStyle(Paint.Style.FILL);
					String text = String.valueOf(currentNumber);
					float textWidth = p.measureText(text);
					// Y labels sit left of the axis and are clamped between the left and right
					// edges.
					float x = axisX - textOffsetX - textWidth;
					if(x<2)
						x = textOffsetX;
					else if(x>w-textWidth-textOffsetX)
						x =  w-textWidth-textOffsetX;
					canvas.drawText(text, x, y + numbersOffsetY  / 2f, p);
				}
				from = Math.round(from / step + 1) * step;
			}
		}

		/**
		 * Hook for subclasses. FunctionDrawer uses it to stop its Solver.
		 */
		protected void onDestroy() {
		
		}
    }
    
    /**
     * Adds the curves, the marked zeros and extrema, the trace overlay and the function names on
     * top of the base axes. points is reused on every frame.
     */
    private static class FunctionDrawer extends Drawer {
		private Solver solver;
		private List<Float> points = new ArrayList<Float>();
		
    	/**
    	 * Used by plot. The Solver is not started here, so its async flag stays false and getPath
    	 * solves on the calling thread.
    	 */
    	public FunctionDrawer(Solver solver, PlotterBundle bundle, int width, int height) throws Exception {
			super(null, bundle);
			this.width = width;
			this.height = height;
	    	this.solver = solver;
		}

	    /**
	     * Starts the Solver thread, so from then on getPath only posts the view and returns the
	     * latest snapshot.
	     */
	    public FunctionDrawer(SurfaceHolder sh, Solver solver, PlotterBundle bundle, int width, int height) throws Exception {
			super(sh, bundle);
			this.width = width;
			this.height = height;
	    	this.solver = solver;
	    	solver.start();
		}
	    
	    @Override
	    protected void onDestroy() {
	    	super.onDestroy();
	    	solver.setRunning(false);
	    }
		
		/**
		 * Draws every enabled zero, maximum and minimum of every function and collects their math
		 * x values into the reused list, which the trace overlay snaps to.
		 */
		private List<Float> drawPoints(PathHolder pathHolder, Canvas canvas, Paint p){
	    	points.clear();
			p.setColor(bundle.getNumbersColor());
			p.setStrokeWidth(bundle.getPointLineWidth());
			for (int f = 0; f < pathHolder.zeros.length; f++) {
				if(bundle.isDrawZeros())
					points.addAll(drawPoints(pathHolder.zeros[f], f, canvas, p));
				if(bundle.isDrawMaximums())
					points.addAll(drawPoints(pathHolder.maximums[f], f, canvas, p));
				if(bundle.isDrawMinimums())
					points.addAll(drawPoints(pathHolder.minimums[f], f, canvas, p));
			}
			p.setStrokeWidth(0);
			return points;
		}

		/**
		 * Each marker's y is found by evaluating function fun at that x again, with a fresh model
		 * copy.
		 */
		private List<Float> drawPoints(List<Float> l, int fun, Canvas canvas, Paint p) {
			for(float xMath: l){
				float x = convertXmathToScreen(xMath, c.x, wh, zx);
				float y = convertYmathToScreen(solver.solve(fun, xMath), c.y, hh, zy);
				canvas.drawCircle(x, y, bundle.getPointRadius(), p);
			}
			return l;
		}
		
		@Override
		public void draw(Canvas canvas) throws Exception {
			super.draw(canvas);
			
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setDither(true);
            p.setStrokeJoin(Paint.Join.ROUND);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStyle(Paint.Style.STROKE);
			// The holder may have been sampled for another center. Lines built for the holder's
			// center are offset by the difference times zoom, with y negated, and moved back after
			// drawing because the array is cached. Holder x 0, view center 1 and zoom 20 give dx
			// -20, moving the curve 20 px left.
			PathHolder pathHolder = solver.getPath(c.x, c.y, zx, zy);
			if(pathHolder!=null){
				float[][] p1 = pathHolder.getLines(c.x, c.y, zx, zy, wh, hh);
				for (int i = 0; i < p1.length; i++) {
					p.setColor(bundle.getGraphColor(i));
					float dx = (pathHolder.x - c.x) * zx;
					float dy = (pathHolder.y - c.y) * zy;
					PathHolder.translateLines(p1[i], dx, -dy);
					p.setStrokeWidth(bundle.getLineWidth());
					canvas.drawLines(p1[i], p);
					PathHolder.translateLines(p1[i], -dx, dy);
					p.setStrokeWidth(0);
				}
				
				
				List<Float> markedPoints = drawPoints(pathHolder, canvas, p);

				// The shared field is read once, so a concurrent clearTracePoint cannot null it
				// mid-frame. A match within 10 px snaps to the first marked x, using a new PointF
				// so the shared point is not moved.
				PointF tracePoint = this.tracePoint;
				if(tracePoint!=null){
					float x = convertXscreenToMath(tracePoint.x, c.x, wh, zx);
					float xScreen = tracePoint.x;
					float tolerance = 10;
					// snap the trace line to a marked point close to it
					for (Float f: markedPoints) {
						float difScreen = convertXmathToScreen(f, c.x, wh, zx);
						if(Math.abs(tracePoint.x - difScreen)<=tolerance){
							xScreen = difScreen;
							x = f;
							tracePoint = new PointF(xScreen,  0);
							break;
						}
					}
					
					// Cross-hair lines are drawn for each function value. The values are labelled
					// left of the vertical line, with magnitudes below 1e-5 shown as 0. The x
					// value is labelled below the largest screen y found.
					float[] ys = solver.solve(x);

					p.setColor(Color.LTGRAY);
					for (int i = 0; i < ys.length; i++) {
						float y = convertYmathToScreen(ys[i], c.y, hh, zy);
						
						canvas.drawLine(tracePoint.x, 0, tracePoint.x, h, p);
						canvas.drawLine(0, y, w, y, p);
					}
					
		            p.setStrokeWidth(3);
		            p.setStyle(Paint.Style.FILL);
		            p.setColor(bundle.getNumbersColor());
		            float textSize = JustMath.dp2px(20);
		            p.setTextSize(textSize);
					float maxY = Float.MIN_VALUE;
					for (int i = 0; i < ys.length; i++) {
						float y = convertYmathToScreen(ys[i], c.y, hh, zy);
						if(y>maxY)
							maxY = y;
						
						String text = String.valueOf(Math.abs(ys[i])<0.00001f ? 0 : ys[i]);
						float textWidth = p.measureText(text);
						canvas.drawText(text, xScreen - textWidth - 10, y - 5, p);
					}
					String text = String.valueOf(x);
					canvas.drawText(text, xScreen + 5, maxY + 21, p);
					
		            p.setStrokeWidth(0);
		            p.setStyle(Paint.Style.STROKE);
				}
			}
            // Names are stacked upward from the bottom: the last function sits at h - textSize and
            // each earlier one 25 dp higher. With three functions, the first is at h - textSize -
            // 50 dp.
            if(bundle.isDrawNames()){
            	List<Pair<UserFunction, Variable>> l = solver.getFunctions();	

                p.setStrokeWidth(3);
                p.setStyle(Paint.Style.FILL);
                float textSize = JustMath.dp2px(20);
                p.setTextSize(textSize);
                for (int i = 0; i < l.size(); i++) {
                	p.setColor(bundle.getGraphColor(i));
                	String text = l.get(i).key.getName();
                	canvas.drawText(text, textSize, h - textSize - JustMath.dp2px(25) * (l.size() - i - 1), p);
				}
            }
            
		}
		
	}

	/**
	 * Renders one frame on the calling thread. Neither thread is started, so getPath solves
	 * inline. Only draw is called, not clear, so the background stays the new bitmap's transparent
	 * pixels. The bundle's zoom is used unscaled, unlike the doubled live view.
	 */
	public static Bitmap plot(int width, int height, PlotterBundle bundle) throws Exception {
		Bitmap graph = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(graph);
		Logger.log(bundle.getFunctions());
		Logger.log(bundle.getFunctionsToPlot());
        List<Pair<UserFunction, Variable>> functionsToPlot = CollectionTools.collect(bundle.getFunctionsToPlot(), o -> createBundleFunction(bundle, o));
        Solver solver = new Solver(width, height, bundle.getModel(), functionsToPlot);
		FunctionDrawer drawer = new FunctionDrawer(solver, bundle, width, height);
		drawer.center = bundle.getCenter();
		drawer.zoomX = bundle.getZoomX();
		drawer.zoomY = bundle.getZoomY();
		drawer.draw(canvas);
		return graph;
	}

    /**
     * Same binding steps as createPlotFunction, with the function table and model taken from the
     * bundle.
     */
    private static Pair<UserFunction, Variable> createBundleFunction(PlotterBundle bundle, String o) {
        UserFunction f = bundle.getFunctions().get(o).clone();
        f.setNotCreateOwnModel(true);
        f.setUserFunctions(bundle.getFunctions());
        f.prepare(bundle.getModel());
        Variable v = new Variable(f.getArgumentName(0), 0);
        f.setVariable(v);
        return new Pair<>(f, v);
    }
}
