/*
 * Hosts a function plotter screen with a toolbar, a side menu and toggles for drawing minimums,
 * maximums and zeros. The toggles flip Plotter flags and start from the shared PlotterBundle.
 * Zoom, center and any trace point are saved to the Bundle as a JSON string and restored when the
 * screen is recreated. The menu's save action writes the halved zoom and the center back to
 * PlotterBundle and closes the screen; the other actions switch zoom, trace or move mode. pause,
 * resume and destroy are passed on to the plotter.
 */
package org.ralririx.plot;

import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import chrisrenke.drawerarrowdrawable.DrawerArrowDrawable;

import com.wizzardo.tools.json.JsonObject;
import com.wizzardo.tools.json.JsonTools;

import org.ralririx.JustMath;
import org.ralririx.Logger;
import org.ralririx.R;

public class PlotterActivity extends ActionBarActivity {

	/**
	 * Set to the activity most recently created by onCreate.
	 */
	static PlotterActivity instance;

	private DrawerArrowDrawable drawerArrowDrawable;
	private SideMenu sideMenu;
	private Plotter plotter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so it applies to the inflated views.
		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);
		instance = this;

		setContentView(R.layout.plotter);

		drawerArrowDrawable = new DrawerArrowDrawable(getResources());
		drawerArrowDrawable.setStrokeColor(getResources().getColor(R.color.light_gray));

		plotter = (Plotter) findViewById(R.id.surfaceView);
		sideMenu = (SideMenu) findViewById(R.id.menu);

		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(drawerArrowDrawable);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		LinearLayout menu = (LinearLayout) findViewById(R.id.plotter_menu);
		// Each listener toggles the plotter flag and marks the button selected with the returned
		// state.
		menu.findViewById(R.id.plotter_menu_min).setOnClickListener(v -> v.setSelected(plotter.switchDrawMinimums()));
		menu.findViewById(R.id.plotter_menu_max).setOnClickListener(v -> v.setSelected(plotter.switchDrawMaximums()));
		menu.findViewById(R.id.plotter_menu_zeros).setOnClickListener(v -> v.setSelected(plotter.switchDrawZeros()));
		menu.findViewById(R.id.plotter_menu_min).setSelected(JustMath.getPlotterBundle().isDrawMinimums());
		menu.findViewById(R.id.plotter_menu_max).setSelected(JustMath.getPlotterBundle().isDrawMaximums());
		menu.findViewById(R.id.plotter_menu_zeros).setSelected(JustMath.getPlotterBundle().isDrawZeros());

		sideMenu.setOpeningListener(percent -> {
			// The arrow flips only near the fully open or fully closed ends; for example, 0.5 just
			// updates the animation parameter.
			if (percent >= 0.995) {
				drawerArrowDrawable.setFlip(true);
			} else if (percent <= 0.005) {
				drawerArrowDrawable.setFlip(false);
			}
			drawerArrowDrawable.setParameter(percent);
		});

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
		// The side menu handles key-up first; the default handling runs only if it does not
		// consume the event.
		return sideMenu.onKeyUp(keyCode, keyEvent) || super.onKeyUp(keyCode, keyEvent);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		JsonObject json = new JsonObject()
				.append("zoomX", plotter.getZoomX())
				.append("zoomY", plotter.getZoomY())
				.append("centerX", plotter.getCenterX())
				.append("centerY", plotter.getCenterY());

		// Trace keys are written only when a trace point exists; restore checks for traceX before
		// reading them.
		if (plotter.getTracePoint() != null)
			json
					.append("traceX", plotter.getTracePoint().x)
					.append("traceY", plotter.getTracePoint().y);

		outState.putString("plotterState", json.toString());

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.containsKey("plotterState")) {
			// Reads the keys written in onSaveInstanceState, so both methods must use the same
			// names.
			JsonObject json = JsonTools.parse(savedInstanceState.getString("plotterState")).asJsonObject();
			plotter.setZoomX(json.get("zoomX").asFloat());
			plotter.setZoomY(json.get("zoomY").asFloat());
			plotter.setCenterX(json.get("centerX").asFloat());
			plotter.setCenterY(json.get("centerY").asFloat());
			if (json.containsKey("traceX")) {
				plotter.setTracePoint(new PointF(
						json.get("traceX").asFloat(),
						json.get("traceY").asFloat()
						)
				);
				// The menu may not be built yet; then onCreateOptionsMenu shows trace mode.
				onTraceClick(trace);
			}

		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		plotter.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		plotter.resume();
	}

	/**
	 * Both are assigned in onCreateOptionsMenu and stay null before it runs; only onTraceClick
	 * checks for null.
	 */
	private MenuItem trace;
	private MenuItem move;

	private void onTraceClick(MenuItem item) {
		// The touch mode is set before the null check, so trace mode takes effect even before the
		// menu exists.
		plotter.setTouchMode(Plotter.TouchMode.TRACE);
		if (item == null)
			return;
		// The solid icon marks the active mode, and the transparent one marks the inactive mode.
		item.setIcon(R.drawable.ic_action_target);
		move.setIcon(R.drawable.ic_action_move_transparent);
	}

	private void onMoveClick(MenuItem item) {
		plotter.setTouchMode(Plotter.TouchMode.MOVE);
		item.setIcon(R.drawable.ic_action_move);
		trace.setIcon(R.drawable.ic_action_target_transparent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items added in onCreateOptionsMenu return true from their own listeners, which ends
		// dispatch before this method; the navigation icon's home item arrives with order 0 and
		// toggles the side menu.
		if (item.getOrder() == 0) {
			sideMenu.toggle();
		}
		Logger.log("PlotterActivity", "onOptionsItemSelected " + item.getOrder() + " " + item.getItemId() + " " + item.getTitle());
		Logger.log("PlotterActivity", "onOptionsItemSelected super");
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItemCompat.setShowAsAction(
				menu.add(getResources().getString(R.string.save))
						.setIcon(R.drawable.save)
						.setOnMenuItemClickListener(item -> {
							PlotterBundle plotterBundle = JustMath.getPlotterBundle();
							// Zoom is halved before storing, so a plotter zoomX of 4 is saved as
							// 2.
							plotterBundle.setZoomX(plotter.getZoomX() / 2);
							plotterBundle.setZoomY(plotter.getZoomY() / 2);
							plotterBundle.setCenter(plotter.getCenterX(), plotter.getCenterY());
							plotterBundle.setUpdated(true);
							finish();
							return true;
						}),
				MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

		MenuItemCompat.setShowAsAction(
				menu.add(getResources().getString(R.string.zoom))
						.setIcon(R.drawable.ic_action_zoom)
						.setOnMenuItemClickListener(item -> {
							// changeZoomMode returns the icon for the new zoom mode.
							item.setIcon(plotter.changeZoomMode());
							return true;
						}),
				MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

		MenuItemCompat.setShowAsAction(
				trace = menu.add(getResources().getString(R.string.trace))
						.setIcon(R.drawable.ic_action_target_transparent)
						.setOnMenuItemClickListener(item -> {
							onTraceClick(item);
							return true;
						}),
				MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

		MenuItemCompat.setShowAsAction(
				move = menu.add(getResources().getString(R.string.move))
						.setIcon(R.drawable.ic_action_move)
						.setOnMenuItemClickListener(item -> {
							onMoveClick(item);
							return true;
						}),

				MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		// Brings the icons into line with a trace mode that was set before the menu existed, such
		// as during restore.
		if (plotter.getTouchMode() == Plotter.TouchMode.TRACE)
			onTraceClick(trace);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		plotter.destroy();
	}
}
