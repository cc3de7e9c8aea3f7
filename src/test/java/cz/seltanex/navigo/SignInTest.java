/*
 * Tests sign-in and rights on the contact-group listing. Callers with no, wrong or inactive
 * credentials get 401 with a challenge and no exception text. An employee lacking the right gets a
 * 200 answer marked access_denied. Concurrent callers each get their own complete answer, and
 * use_history brings back the previous call's parameters. A job that fails leaks no stack trace
 * and leaves no database connection behind.
 */
package cz.seltanex.navigo;

import static cz.seltanex.navigo.Navigo.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class SignInTest {

    static final String URL = "/system/ShowContactGroups.xml";

    @BeforeClass
    public static void data() throws Exception {
        start();
        employee("signin", "secret", "can change contact groups");
        // Signs in but has no rights, which deniesEmployeeWithoutTheRight relies on.
        employee("norights", "secret");
        employee("gone", "secret", "can change contact groups");
        // 'gone' keeps its password and right, so its refusal can come only from the inactive
        // flag.
        sql("update db_d_employees set active = false where login = 'gone'");
        sql("insert into db_d_contact_groups (name, comment) values ('Suppliers', 'who sells to us'), ('Customers', 'who buys')");
    }

    private static void assertRefused(Response r) {
        assertEquals(401, r.status);
        assertNotNull(r.header("WWW-Authenticate"));
        // The refusal must not expose exception text from the server.
        assertFalse(r.body, r.body.contains("Exception"));
    }

    @Test
    public void refusesCallersWithoutValidSignIn() throws Exception {
        assertRefused(call(URL, null, null));
        assertRefused(call(URL, "signin", "wrong"));
        // The right password for an inactive employee is refused like a wrong one.
        assertRefused(call(URL, "gone", "secret"));
    }

    @Test
    public void showsContactGroupsToSignedInEmployee() throws Exception {
        Response r = call(URL, "signin", "secret");
        assertEquals(200, r.status);
        assertTrue(r.body, r.body.contains("<system_data>"));
        assertTrue(r.body, r.body.contains("<login>signin</login>"));
        assertTrue(r.body, r.body.contains("<name>Suppliers</name>"));
        assertTrue(r.body, r.body.contains("<name>Customers</name>"));
        assertFalse(r.body, r.body.contains("access_denied"));
    }

    @Test
    public void deniesEmployeeWithoutTheRight() throws Exception {
        Response r = call(URL, "norights", "secret");
        // A missing right is not an HTTP error: the answer is still 200, with the denial carried
        // in the XML.
        assertEquals(200, r.status);
        assertTrue(r.body, r.body.contains("<access_denied/>"));
        assertFalse(r.body, r.body.contains("Suppliers"));
    }

    @Test
    public void callersAtTheSameTimeEachGetTheirOwnWholeAnswer() throws Exception {
        java.util.List<java.util.concurrent.Future<Response>> answers = new java.util.ArrayList<>();
        java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(8);
        for (int i = 0; i < 40; i++) {
            // Logins alternate by index, so answer i can be checked against the login it was sent
            // with.
            String login = i % 2 == 0 ? "signin" : "norights";
            answers.add(pool.submit(() -> call(URL, login, "secret")));
        }
        for (int i = 0; i < 40; i++) {
            String body = answers.get(i).get().body;
            // The login check catches answers swapped between callers. The closing root tag
            // catches answers that are cut short or interleaved.
            assertTrue(body, body.contains("<login>" + (i % 2 == 0 ? "signin" : "norights") + "</login>")
                    && body.trim().endsWith("</show_contact_groups>"));
        }
        pool.shutdown();
    }

    @Test
    public void historyBringsBackTheLastCallsParameters() throws Exception {
        call(URL, "signin", "secret", "remembered", "yes");
        // The second call sends only use_history, so <remembered> can come only from the stored
        // parameters of the first call.
        Response r = call(URL, "signin", "secret", "use_history", "on");
        assertTrue(r.body, r.body.contains("<remembered>yes</remembered>"));
    }

    @Test
    public void aJobThatFailsTellsNoDetailsAndLeavesNoConnectionOpen() throws Exception {
        // Counts server sessions on the test database. The count includes the harness's own
        // connection, so only the change against before matters.
        String count = "select count(*) from pg_stat_activity where datname = '" + DB + "'";
        int before = Integer.parseInt(value(count));
        for (int i = 0; i < 5; i++) {
            // No credentials are sent; the answer must still carry no stack frame or
            // NullPointerException.
            Response r = call("/budgets/NewBudget.xml", null, null);
            assertFalse(r.body, r.body.contains("\tat ") || r.body.contains("NullPointerException"));
        }
        // Polls for up to 50 × 100 ms = 5 s, because connections are closed only as each request
        // ends.
        for (int i = 0; i < 50 && Integer.parseInt(value(count)) > before; i++) Thread.sleep(100);
        assertTrue(value(count) + " > " + before, Integer.parseInt(value(count)) <= before);
    }
}
