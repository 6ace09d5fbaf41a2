// Stands in for a browser's applet container: gives an applet its parameters, its document base and, as
// code base, the document's folder.
package host;

import java.net.URL;
import java.util.Map;

public class AppletHost implements java.applet.AppletStub {
    private final URL codeBase, documentBase;
    private final Map<String, String> params;

    public AppletHost(URL documentBase, Map<String, String> params) throws java.net.MalformedURLException {
        this.codeBase = new URL(documentBase, ".");
        this.documentBase = documentBase;
        this.params = params;
    }

    public boolean isActive() {
        // Unlike a real applet container, which reports active only between start and stop, this
        // always reports active.
        return true;
    }

    public URL getDocumentBase() {
        return documentBase;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        return params.get(name);
    }

    public java.applet.AppletContext getAppletContext() {
        return null;
    }

    public void appletResize(int width, int height) {
    }
}
