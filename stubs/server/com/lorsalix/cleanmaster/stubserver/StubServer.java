// Stand-in for the app's servers, which can't be had here: the object store that Cmn reads
// objects from and uploads files to by key, the feedback gateway (dbgatequery) and the hosts of
// More functions' downloads. One HTTP server on 127.0.0.1 serving a data folder:
//   GET /<key>        the file <dataDir>/<key> (404 when missing)
//   PUT /<key>        stores the body as <dataDir>/<key>
//   GET /dbgatequery?db=feedback&resultfmt=html&sql=<SQL>
//                     runs the SQL on an embedded H2 database (<dataDir>/dbgate/feedback) with the
//                     table feedback(app, ver, type, caption, content); answers the rows or the
//                     update count as an HTML page.
// Start from a command line: StubServer [port [dataDir]] (default 48010 and stubs/server/data).
package com.lorsalix.cleanmaster.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class StubServer {
    public static final int DEFAULT_PORT = 48010;

    private static HttpServer s_server;
    private static Connection s_feedbackDb;
    private static Path s_dataDir;

    /** Starts the server on 127.0.0.1 (port 0 picks a free one) and returns its port. */
    public static synchronized int start(int port, File dataDir) throws IOException, SQLException {
        stop();
        s_dataDir = dataDir.getAbsoluteFile().toPath().normalize();
        s_feedbackDb = new org.h2.Driver().connect("jdbc:h2:" + s_dataDir.resolve("dbgate/feedback"), new Properties());
        try (Statement st = s_feedbackDb.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS feedback(app VARCHAR, ver VARCHAR, type VARCHAR, caption VARCHAR, content VARCHAR)");
        }
        s_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s_server.createContext("/", StubServer::handle);
        s_server.start();
        return s_server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (s_server != null) {
            s_server.stop(0);
            s_server = null;
        }
        if (s_feedbackDb != null) {
            try {
                s_feedbackDb.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            s_feedbackDb = null;
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            // One request per connection: the server is restarted between runs, and a client's
            // pooled connection to the old one would fail the next upload (PUT is not retried).
            ex.getResponseHeaders().set("Connection", "close");
            String key = ex.getRequestURI().getPath().substring(1);
            String method = ex.getRequestMethod();
            if (key.equals("dbgatequery") && method.equals("GET")) {
                dbgate(ex);
                return;
            }
            Path file = s_dataDir.resolve(key).normalize();
            if (key.isEmpty() || !file.startsWith(s_dataDir)) {
                send(ex, 404, "text/plain", "not found");
            } else if (method.equals("GET")) {
                if (!Files.isRegularFile(file)) {
                    send(ex, 404, "text/plain", "not found");
                    return;
                }
                String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
                ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
                ex.sendResponseHeaders(200, Files.size(file));
                try (OutputStream out = ex.getResponseBody()) {
                    Files.copy(file, out);
                }
            } else if (method.equals("PUT")) {
                Files.createDirectories(file.getParent());
                Path tmp = Files.createTempFile(file.getParent(), ".upload", null);
                try (InputStream in = ex.getRequestBody()) {
                    Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
                }
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
                send(ex, 200, "text/plain", "ok");
            } else {
                send(ex, 405, "text/plain", "method not allowed");
            }
        } finally {
            ex.close();
        }
    }

    private static synchronized void dbgate(HttpExchange ex) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        if (!"feedback".equals(query.get("db")) || query.get("sql") == null) {
            send(ex, 404, "text/html", "<html><body><p>no such database or no sql</p></body></html>");
            return;
        }
        StringBuilder html = new StringBuilder("<html><body>");
        try (Statement st = s_feedbackDb.createStatement()) {
            if (st.execute(query.get("sql"))) {
                ResultSet rs = st.getResultSet();
                ResultSetMetaData md = rs.getMetaData();
                html.append("<table><tr>");
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    html.append("<th>").append(escape(md.getColumnLabel(i))).append("</th>");
                }
                html.append("</tr>");
                while (rs.next()) {
                    html.append("<tr>");
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        html.append("<td>").append(escape(rs.getString(i))).append("</td>");
                    }
                    html.append("</tr>");
                }
                html.append("</table>");
            } else {
                html.append("<p>").append(st.getUpdateCount()).append(" row(s) affected</p>");
            }
        } catch (SQLException e) {
            send(ex, 400, "text/html", "<html><body><p>" + escape(e.getMessage()) + "</p></body></html>");
            return;
        }
        send(ex, 200, "text/html", html.append("</body></html>").toString());
    }

    private static String escape(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/server/data");
        port = start(port, dataDir);
        System.out.println("StubServer on http://127.0.0.1:" + port + "/ serving " + dataDir.getAbsolutePath());
    }
}
