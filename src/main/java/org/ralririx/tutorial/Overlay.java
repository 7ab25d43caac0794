/*
 * A translucent SurfaceView drawn above other windows that consumes every touch on it and animates
 * queued TouchEvents. Callers add events with addTouchEvent, possibly from another thread; a
 * daemon thread started in surfaceCreated locks the canvas, clears it, draws each pending event
 * and drops finished ones, looping until surfaceDestroyed clears the volatile drawing flag. The
 * concurrent queue lets the adding thread and the render thread use the queue at the same time.
 */
package org.ralririx.tutorial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.ralririx.Logger;

class Overlay extends SurfaceView implements SurfaceHolder.Callback {
    private Queue<TouchEvent> events = new ConcurrentLinkedQueue<>();
    private volatile boolean drawing = true;

    public Overlay(Context context) {
        super(context);
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        getHolder().addCallback(this);
        // Returning true marks each touch on this view as handled.
        setOnTouchListener((view, motionEvent) -> true);
    }

    public Overlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        getHolder().addCallback(this);
        setOnTouchListener((view, motionEvent) -> true);
    }

    public Overlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        getHolder().addCallback(this);
        setOnTouchListener((view, motionEvent) -> true);
    }

    public void addTouchEvent(TouchEvent e) {
        Logger.log("Overlay.addTouchEvent: " + e.x + "x" + e.y);
        events.add(e);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Renders roughly every 30 ms until the surface is destroyed.
        drawing = true;
        // A new render thread starts each time the surface is created; it stops at the next check
        // of drawing after surfaceDestroyed.
        Thread t = new Thread(() -> {
            while (drawing) {
                SurfaceHolder holder = getHolder();
                Canvas canvas = null;
                try {
                    canvas = holder.lockCanvas();
                    // lockCanvas can return null when the surface isn't ready, so that frame is
                    // skipped.
                    if (canvas != null) {
                        drawEvents(canvas);
                    }
                } catch (Exception ex) {
                    Logger.log(ex.getMessage(), ex);
                } finally {
                    // Posts only a canvas that was actually locked.
                    if (canvas != null)
                        holder.unlockCanvasAndPost(canvas);
                }
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                }
            }
        });
        // Daemon, so this thread doesn't keep the process from exiting.
        t.setDaemon(true);
        t.start();
    }

    public void drawEvents(Canvas c) {
        // Wipes the last frame to full transparency before the remaining events are redrawn.
        c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Iterator<TouchEvent> iterator = events.iterator();
        while (iterator.hasNext()) {
            TouchEvent e = iterator.next();
            // Each draw advances an event by one step, so it is drawn 24 times (steps 0 to 23),
            // about 720 ms at one frame per 30 ms, then removed.
            if (e.isComplete())
                iterator.remove();
            else
                e.draw(c);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        drawing = false;
        Logger.log("Overlay.surfaceDestroyed");
    }
}
