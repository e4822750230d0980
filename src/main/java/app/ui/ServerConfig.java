package app.ui;

/** The one server setting: the system property app.server (e.g. https://localhost:8443) replaces every server host. */
public final class ServerConfig {
    /** Returns the literal with its scheme, host and port swapped for app.server when that is set, else the literal. */
    public static String url(String literal) {
        String server = System.getProperty("app.server", "");
        if (server.isEmpty()) {
            return literal;
        }
        int path = literal.indexOf('/', literal.indexOf("://") + 3);
        return server.replaceAll("/+$", "") + (path < 0 ? "" : literal.substring(path));
    }
}
