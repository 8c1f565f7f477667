/*
 * Tests drive a ProgressApplet through AppletHost: each writes an HTML page into a temporary
 * directory, opens it, then finds the indicator frame by its title, the watched applet's name
 * followed by "loading...". The follow helper samples the indicator's label and its getProg value
 * every 20 ms until the frame is disposed, so tests can check the order of messages and the
 * highest progress. After each test, tearDown closes the host and waits for its window to go.
 */
package org.seldalio.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.AppletHost;
import java.applet.Applet;
import java.awt.Frame;
import java.awt.Label;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProgressAppletTest {
    /**
     * The %s takes the ProgressApplet's own param tags; any other applets are appended after the
     * closing tag.
     */
    private static final String PROGRESS = "<applet code=\"org.seldalio.applet.ProgressApplet\" name=\"progress\""
        + " width=\"20\" height=\"20\">%s</applet>";

    @TempDir
    Path dir;
    private AppletHost host;

    /** Opens a page of ProgressApplet, with the given params, beside the given applets. */
    private void open(String params, String others) throws Exception {
        Path page = dir.resolve("page.html");
        Files.writeString(page, String.format(PROGRESS, params) + others);
        host = AppletHost.open(page);
    }

    private static Frame find(String title, long millis) throws Exception {
        // Checks every 20 ms until the deadline and returns null if nothing matches; requiring
        // isDisplayable skips a disposed frame that has the same title.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (Frame f : Frame.getFrames()) {
                if (f.getTitle().equals(title) && f.isDisplayable()) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Follows the indicator until it is disposed: the messages it showed, in turn, and its highest progress. */
    private static float follow(Frame indicator, List<String> messages) throws Exception {
        // getMethod finds only public methods, and setAccessible lets invoke succeed even when the
        // indicator's class is not public.
        Method getProg = indicator.getClass().getMethod("getProg");
        getProg.setAccessible(true);
        float most = 0;
        for (long end = System.currentTimeMillis() + 20000; indicator.isDisplayable(); Thread.sleep(20)) {
            // Fails the test if the indicator is still open 20 s after following began.
            assertTrue(System.currentTimeMillis() < end, "indicator still open");
            String msg = ((Label) indicator.getComponent(0)).getText();
            // A message is added only when it differs from the last one kept, so the label sampled
            // as one, one, two gives [one, two].
            if (messages.isEmpty() || !messages.get(messages.size() - 1).equals(msg)) {
                messages.add(msg);
            }
            most = Math.max(most, (Float) getProg.invoke(indicator));
        }
        return most;
    }

    private void closeHost() {
        // The host's listener runs close on a new thread, so this returns before the applets are
        // stopped.
        host.dispatchEvent(new WindowEvent(host, WindowEvent.WINDOW_CLOSING));
    }

    private static boolean disposedWithin(Frame frame, long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; frame.isDisplayable() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        return !frame.isDisplayable();
    }

    @AfterEach
    void tearDown() throws Exception {
        closeHost();
        // Waits up to five seconds for the host to be disposed; the result is not checked.
        disposedWithin(host, 5000);
    }

    @Test
    void showsTheLoadingAppletsMessagesThenRunsToFullAndCloses() throws Exception {
        open("<param name=\"loadApplet\" value=\"loader\">",
             "<applet code=\"host.StepApplet\" name=\"loader\" width=\"100\" height=\"50\">"
             + "<param name=\"steps\" value=\"one, two, three\"></applet>");
        List<String> messages = new ArrayList<>();
        float most = follow(find("loader loading...", 5000), messages);
        // Labels shown before the loader's first step are dropped, so only the order of the steps
        // is compared.
        assertEquals(List.of("one", "two", "three"), messages.subList(messages.indexOf("one"), messages.size()));
        assertTrue(most >= 100.0f);
    }

    @Test
    void anAppletNotBuiltOnJSAppletIsOnlyReportedLoaded() throws Exception {
        open("<param name=\"loadApplet\" value=\"plain\">",
             "<applet code=\"java.applet.Applet\" name=\"plain\" width=\"100\" height=\"50\"></applet>");
        List<String> messages = new ArrayList<>();
        float most = follow(find("plain loading...", 5000), messages);
        // A plain Applet gives no load messages, so the last label must be the loaded message.
        assertEquals("Applet plain loaded", messages.get(messages.size() - 1));
        assertTrue(most >= 100.0f);
    }

    @Test
    void noIndicatorWithoutLoadAppletParam() throws Exception {
        open("", "");
        // This test never creates a frame with this title, so a null result means no indicator
        // appeared within 1.5 s.
        assertNull(find("null loading...", 1500));
    }

    @Test
    void waitsForAMissingAppletUntilStopped() throws Exception {
        open("<param name=\"loadApplet\" value=\"missing\">", "");
        Frame indicator = find("missing loading...", 5000);
        // After a second with no applet named missing, the indicator must still be showing its
        // first message.
        Thread.sleep(1000);
        assertTrue(indicator.isShowing());
        assertEquals("Loading required classes", ((Label) indicator.getComponent(0)).getText());
        // Started again while off screen, the applet still opens its indicator.
        Applet progress = host.getApplet("progress");
        progress.stop();
        // Removing the applet from the host takes it off screen before it is started again.
        host.remove(progress);
        progress.start();
        indicator = find("missing loading...", 5000);
        assertTrue(indicator != null && indicator.isShowing(), "no indicator for an applet off screen");
        closeHost();
        // Closing the host calls stop on the applet, which must dispose the indicator within a
        // second.
        assertTrue(disposedWithin(indicator, 1000), "indicator not disposed within a second of stop()");
    }

    @Test
    void closingTheIndicatorWindowHidesIt() throws Exception {
        open("<param name=\"loadApplet\" value=\"closed\">", "");
        Frame indicator = find("closed loading...", 5000);
        indicator.dispatchEvent(new WindowEvent(indicator, WindowEvent.WINDOW_CLOSING));
        assertFalse(indicator.isVisible());
    }
}
