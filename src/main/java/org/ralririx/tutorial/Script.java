/*
 * Plays a list of events on a Handler, one every pause milliseconds, and wraps back to the first
 * after the last until cancel is called. Each step posts the next only after its event has run, so
 * an exception or a cancel ends the loop.
 */
package org.ralririx.tutorial;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

class Script {
    private List<Event> events = new ArrayList<>();
    private boolean canceled = false;
    private int pause;

    Script(int pause) {
        this.pause = pause;
    }

    Script append(Event event) {
        events.add(event);
        return this;
    }

    Script schedule(TutorialFragment fragment, Handler handler) {
        schedule(0, fragment, handler);
        return this;
    }

    private void schedule(int step, TutorialFragment f, Handler handler) {
        // Past the last event the script starts over at step 0.
        if (step >= events.size()) {
            schedule(0, f, handler);
            return;
        }
        Event e = events.get(step);
        handler.postDelayed(() -> {
            if (!canceled) {
                try {
                    e.execute(f);
                    schedule(step + 1, f, handler);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, pause);
    }

    public void cancel() {
        canceled = true;
    }

    interface Event {
        void execute(TutorialFragment f);
    }
}
