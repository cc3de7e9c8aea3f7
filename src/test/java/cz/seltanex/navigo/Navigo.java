package cz.seltanex.navigo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test harness: a fresh database made from schema.sql, the webapp in embedded Jetty with its own
 * web.xml and jetty-env.xml, and HTTP calls made as a caller makes them.
 */
public class Navigo {

    static final String DB = "navigo_test";
    static Server server;
    static int port;
    static Connection db;

    public static synchronized void start() throws Exception {
        if (server != null) return;
        try (Connection admin = DriverManager.getConnection("jdbc:postgresql://localhost:5432/postgres", "postgres", "")) {
            admin.createStatement().execute("drop database if exists " + DB + " with (force)");
            admin.createStatement().execute("create database " + DB);
        }
        db = DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + DB, "postgres", "");
        db.createStatement().execute(new String(Files.readAllBytes(Paths.get("src/main/sql/schema.sql")), StandardCharsets.UTF_8));
        System.setProperty("navigo.db.name", DB);

        server = new Server(0);
        Configuration.ClassList.setServerDefault(server).addAfter("org.eclipse.jetty.webapp.FragmentConfiguration",
                "org.eclipse.jetty.plus.webapp.EnvConfiguration", "org.eclipse.jetty.plus.webapp.PlusConfiguration");
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        webapp.setParentLoaderPriority(true);
        server.setHandler(webapp);
        server.start();
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** Runs SQL on the test database. */
    public static void sql(String q) throws Exception {
        db.createStatement().execute(q);
    }

    /** The first column of the first row of a query, or null. */
    public static String value(String q) throws Exception {
        ResultSet rs = db.createStatement().executeQuery(q);
        return rs.next() ? rs.getString(1) : null;
    }

    /** Creates an active employee with its own group holding the given rights; returns its id. */
    public static int employee(String login, String password, String... rights) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        String hash = Base64.getEncoder().encodeToString(md.digest(password.getBytes(StandardCharsets.UTF_8)));
        int id = Integer.parseInt(value("insert into db_d_persons (name, surname) values ('N" + login + "', 'S" + login + "') returning id"));
        sql("insert into db_d_employees (person_id, login, password) values (" + id + ", '" + login + "', '" + hash + "')");
        int group = Integer.parseInt(value("insert into db_d_groups_of_employees (name, shortcut) values ('g" + login + "', '" + login + "') returning id"));
        sql("insert into db_x_employees_groups_of_employees (employee_id, group_id) values (" + id + ", " + group + ")");
        for (String right : rights)
            sql("insert into db_x_rights_groups_of_employees (right_id, group_id) select id, " + group
                    + " from db_c_rights_descriptions where description = '" + right + "'");
        return id;
    }

    /** Makes the subaltern's group a child of the superior's group; both are employee() ids. */
    public static void subaltern(int superior, int subaltern) throws Exception {
        sql("update db_d_groups_of_employees set parent_id = (select group_id from db_x_employees_groups_of_employees where employee_id = "
                + superior + ") where id = (select group_id from db_x_employees_groups_of_employees where employee_id = " + subaltern + ")");
    }

    /** Stores a job of the firm and account, numbered year/number as CreateOrUpdateJob numbers it; returns its id. */
    public static String job(String firm, int account, String name, int year, int number) throws Exception {
        String id = value("insert into db_d_jobs (firm_id, account_id, name, comment) values (" + firm + ", " + account + ", '" + name
                + "', '') returning id");
        sql("insert into db_h_job_numbers (job_id, year, number) values (" + id + ", " + year + ", " + number + ")");
        return id;
    }

    /** Request parameters (name, value pairs): base with each of more's names set to its value. */
    public static String[] with(String[] base, String... more) {
        java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
        for (int i = 0; i < base.length; i += 2) params.put(base[i], base[i + 1]);
        for (int i = 0; i < more.length; i += 2) params.put(more[i], more[i + 1]);
        java.util.List<String> all = new java.util.ArrayList<>();
        params.forEach((name, value) -> { all.add(name); all.add(value); });
        return all.toArray(new String[0]);
    }

    /** The text of the first element of that name in an XML answer, or null. */
    public static String tag(String xml, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    public static class Response {
        public int status;
        public String body;
        public HttpURLConnection connection;

        public String header(String name) {
            return connection.getHeaderField(name);
        }
    }

    /** Calls a job as user:password (no Authorization header when user is null) with name, value pairs. */
    public static Response call(String path, String user, String password, String... params) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < params.length; i += 2)
            form.append(i == 0 ? "" : "&").append(URLEncoder.encode(params[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(params[i + 1], "UTF-8"));
        return send(path, user, password, "application/x-www-form-urlencoded", form.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The body of a job's answer, which must be 200. */
    public static String ok(String path, String user, String password, String... params) throws Exception {
        Response r = call(path, user, password, params);
        org.junit.Assert.assertEquals(r.body, 200, r.status);
        return r.body;
    }

    public static Response send(String path, String user, String password, String contentType, byte[] content) throws Exception {
        start();
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        if (user != null)
            c.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = c.getOutputStream()) {
            out.write(content);
        }
        Response r = new Response();
        r.connection = c;
        r.status = c.getResponseCode();
        InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        }
        String type = c.getContentType();
        r.body = new String(bytes.toByteArray(), type != null && type.contains("1250") ? "windows-1250" : "UTF-8");
        return r;
    }
}
