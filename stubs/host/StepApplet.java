/*
 * Stand-in for the big applet that a ProgressApplet waits for. Built on JSApplet, it reports each
 * step of its "steps" page param (comma-separated) as its load message in turn, then reports itself
 * loaded.
 */
package host;

import org.seldalio.applet.JSApplet;

public class StepApplet extends JSApplet {
    private static final int STEP_PERIOD = 1000; // long enough for ProgressApplet's 200 ms poll

    public void init() {
        for (String step : getParameter("steps").split(",")) {
            setLoadMessage(step.trim());
            try {
                Thread.sleep(STEP_PERIOD);
            } catch (InterruptedException e) {
                return;
            }
        }
        setLoaded(true);
    }
}
