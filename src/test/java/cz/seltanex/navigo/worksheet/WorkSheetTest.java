/*
 * Checks the worksheet endpoint. Setup seeds four actions by one worker on one job, three in March
 * 2041 and one in April, and each call asks for the worker's March. Visibility is tested as the
 * worker, a superior, an employee who may see all worksheets and one without rights. The hours
 * worked come from an HTTP attendance server that the test starts as a separate Java process,
 * reading a temporary CSV file.
 */
package cz.seltanex.navigo.worksheet;

import static cz.seltanex.navigo.Navigo.*;
import static org.junit.Assert.*;

import cz.seltanex.navigo.Navigo;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;

public class WorkSheetTest {

    static final String P = "pw";
    static int worker;

    @BeforeClass
    public static void data() throws Exception {
        start();
        worker = employee("wsworker", P);
        // May see the worksheets of subalterns; subaltern() then makes the worker a subaltern of
        // this employee.
        int boss = employee("wsboss", P, "can see worksheets of subalterns");
        employee("wsall", P, "can see all worksheets");
        employee("wsnobody", P);
        subaltern(boss, worker);
        String firm = value("insert into db_d_firms (name, shortcut) values ('Worksheet firm', 'WSF') returning id");
        String job = job(firm, boss, "Mill", 2041, 7);
        String type = value("insert into db_c_action_types (name, sort) values ('Grinding', 1) returning id");
        // The times fall on 2, 10 and 20 March and on 1 April; the last action carries markup to
        // check escaping.
        String[][] actions = {{"2041-03-02 08:00", "first shift"}, {"2041-03-10 09:00", "second shift"}, {"2041-04-01 08:00", "april shift"},
                {"2041-03-20 10:00", "oil & <filters>"}};
        for (String[] a : actions)
            sql("insert into db_d_actions (job_id, time, type_id, description, amount_of_units, performed_by) values (" + job + ", '"
                    + a[0] + "', " + type + ", '" + a[1] + "', 8, " + worker + ")");
    }

    /**
     * Asks for the worker's sheet from 1 to 31 March 2041, with any extra name/value pairs
     * appended.
     */
    static String worksheet(String login, String... more) throws Exception {
        String[] period = {"employee_id", "" + worker, "from_day", "1", "from_month", "3", "from_year", "2041",
                "to_day", "31", "to_month", "3", "to_year", "2041"};
        return ok("/worksheet/WorkSheet.xml", login, P, with(period, more));
    }

    @Test
    public void showsTheActionsOfThePeriodToWhoMaySeeThem() throws Exception {
        for (String login : new String[] {"wsworker", "wsboss", "wsall"}) {
            String body = worksheet(login, "order_by", "action_time", "order_type", "desc");
            // In descending time order, the 10 March action must come before the 2 March one.
            assertTrue(login + body, body.matches("(?s).*<description>second shift</description>.*<description>first shift</description>.*"));
            assertTrue(body, body.contains("<number>2041/7</number><name>Mill</name>"));
            assertFalse(body, body.contains("april shift"));
            assertTrue(body, body.contains("<description>oil &amp; &lt;filters&gt;</description>"));
        }
        String body = worksheet("wsnobody");
        // Without rights, no actions list is returned.
        assertFalse(body, body.contains("<actions_list>") || body.contains("shift"));
    }

    @Test
    public void asksTheAttendanceServerForTheHoursWorked() throws Exception {
        // With no attendance server reachable, the hours show as N/A.
        assertTrue(worksheet("wsworker").contains("<attendance>N/A</attendance>"));

        File records = File.createTempFile("attendance", ".csv");
        // Only the worker's two March rows count, 8 + 7.5 = 15.5; the April row and the other
        // employee id are skipped, and both ends of the range are inclusive.
        Files.write(records.toPath(), Arrays.asList(worker + ",2041-03-01,8", worker + ",2041-03-31,7.5",
                worker + ",2041-04-01,6", (worker + 1000) + ",2041-03-05,8"));
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AttendanceServer.java",
                "127.0.0.7", "80", records.getPath()).redirectErrorStream(true).start();
        try {
            // Blocks until the startup line appears, so the worksheet is not requested before the
            // server is listening.
            assertTrue(new java.io.BufferedReader(new java.io.InputStreamReader(server.getInputStream())).readLine().startsWith("attendance server"));
            String body = worksheet("wsworker");
            // The server answers 15,5 with a decimal comma, and the worksheet shows it as 15.5.
            assertTrue(body, body.contains("<attendance>15.5</attendance>"));
            // An employee without rights gets no attendance element.
            assertFalse(worksheet("wsnobody").contains("<attendance>"));
        } finally {
            // Calling waitFor after destroy lets the process end before the test returns.
            server.destroy();
            server.waitFor();
        }
    }
}
