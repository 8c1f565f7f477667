/*
 * Stand-in for an applet's host (a browser, or the JDK's old appletviewer), neither of which is
 * on these machines. It shows the applets of one HTML page in a window, gives each its page
 * params and one shared applet context, and starts and stops them as a browser does.
 */
package host;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletHost extends Frame implements AppletContext {
    private static final Pattern APPLET =
        Pattern.compile("<applet\\b([^>]*)>(.*?)</applet>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern PARAM = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*\"([^\"]*)\"");

    private final List<Applet> applets = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        open(Path.of(args[0]));
    }

    /** Shows the page's applets in a window, then initialises and starts each on a thread of its own. */
    public static AppletHost open(Path page) throws Exception {
        AppletHost host = new AppletHost(page);
        host.setVisible(true);
        for (Applet applet : host.applets) {
            new Thread(() -> {
                applet.init();
                applet.start();
            }).start();
        }
        return host;
    }

    private AppletHost(Path page) throws Exception {
        super(page.getFileName().toString());
        setLayout(new FlowLayout());
        URL base = page.toUri().toURL();
        Matcher tag = APPLET.matcher(Files.readString(page));
        while (tag.find()) {
            // As in the appletviewer, the tag's attributes are read through getParameter too.
            Map<String, String> params = attributes(tag.group(1));
            Matcher param = PARAM.matcher(tag.group(2));
            while (param.find()) {
                Map<String, String> p = attributes(param.group(1));
                params.put(p.get("name"), p.get("value"));
            }
            Applet applet = (Applet) Class.forName(params.get("code")).getDeclaredConstructor().newInstance();
            applet.setStub(new Stub(params, base));
            applet.setPreferredSize(new Dimension(Integer.parseInt(params.get("width")),
                                                  Integer.parseInt(params.get("height"))));
            applets.add(applet);
            add(applet);
        }
        pack();
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Off the event thread: an applet's stop() may wait for a thread that needs it.
                new Thread(AppletHost.this::close).start();
            }
        });
    }

    private static Map<String, String> attributes(String tag) {
        Map<String, String> attributes = new HashMap<>();
        Matcher m = ATTRIBUTE.matcher(tag);
        while (m.find()) {
            attributes.put(m.group(1).toLowerCase(), m.group(2));
        }
        return attributes;
    }

    private void close() {
        for (Applet applet : applets) {
            applet.stop();
            applet.destroy();
        }
        dispose();
    }

    private class Stub implements AppletStub {
        private final Map<String, String> params;
        private final URL base;

        Stub(Map<String, String> params, URL base) {
            this.params = params;
            this.base = base;
        }

        /**
         * Follows the window, not start and stop; a real host's stub turns active just before
         * start and inactive just before stop.
         */
        public boolean isActive() { return isDisplayable(); }
        public URL getDocumentBase() { return base; }
        public URL getCodeBase() { return base; }
        public String getParameter(String name) { return params.get(name); }
        public AppletContext getAppletContext() { return AppletHost.this; }
        /**
         * Ignored here; the appletviewer resizes the applet when asked.
         */
        public void appletResize(int width, int height) { }
    }

    public Applet getApplet(String name) {
        for (Applet applet : applets) {
            if (name.equals(applet.getParameter("name"))) {
                return applet;
            }
        }
        return null;
    }

    public Enumeration<Applet> getApplets() { return Collections.enumeration(applets); }

    // Nothing on the pages calls these.
    public AudioClip getAudioClip(URL url) { return null; }
    /**
     * Gives null here, where the appletviewer loads the image.
     */
    public Image getImage(URL url) { return null; }
    public void showDocument(URL url) { }
    public void showDocument(URL url, String target) { }
    public void showStatus(String status) { }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
