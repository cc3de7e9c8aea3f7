/*
 * Exercises the /jobsandactions servlets end to end. A one-time setup creates three employees with
 * different rights, a firm, a job type and an action type priced 100 per hour plus 10 overhead.
 * Each test then calls the servlets as one of those employees and checks the XML reply or reads
 * database rows directly. Jobs come from newJob, which asserts success and returns the new id, and
 * most other calls go through call as the boss. Each test uses its own year, so per-year job
 * numbering in one test cannot shift the numbers another test asserts.
 */
package cz.seltanex.navigo.jobsandactions;

import static cz.seltanex.navigo.Navigo.*;
import static org.junit.Assert.*;

import cz.seltanex.navigo.Navigo;
import org.junit.BeforeClass;
import org.junit.Test;

public class JobsTest {

    /**
     * Logins of the three employees; all of them use the password P.
     */
    static final String BOSS = "jobboss", ACC = "jobacc", OUT = "jobout", P = "pw";
    /**
     * Employee ids returned by employee for those logins; newJob maps a login back to one of them
     * to use as the job's account.
     */
    static int boss, acc, out;
    /**
     * Ids of rows inserted once in data and shared by all tests: the firm, the action type (type)
     * and the job type (jobType).
     */
    static String firm, type, jobType;

    @BeforeClass
    public static void data() throws Exception {
        start();
        // The boss gets the broadest rights, including per-job employee data supervision, changing
        // finishing dates, reopening jobs and changing subalterns' actions; ACC gets only basic
        // job rights, and OUT adds statistics to those.
        boss = employee(BOSS, P, "can create jobs", "can be account", "can see money in jobs", "can set partial accounts",
                "can see public contacts", "can see statistics", "employees per job data supervisor",
                "can change actions of subalterns", "can open job", "can change finishing date of job",
                "can be account of jobs managed by this group");
        acc = employee(ACC, P, "can create jobs", "can be account", "can see public contacts");
        out = employee(OUT, P, "can create jobs", "can be account", "can see public contacts", "can see statistics");
        // Makes ACC the boss's subaltern; the pricing test relies on this when the boss records
        // actions performed by ACC, which OUT is refused.
        subaltern(boss, acc);
        firm = value("insert into db_d_firms (name, shortcut) values ('Jobs firm', 'JF') returning id");
        jobType = value("insert into db_c_job_types (name) values ('Building') returning id");
        // Base price 100 per hour: with no firm-specific price, 3 units cost 300 and 1.5 units
        // cost 150 in the pricing test.
        type = value("insert into db_c_action_types (name, unit_type, sort, cost_per_unit, overhead_cost_per_unit) "
                + "values ('Jobs work', 'hour', 1, 100, 10) returning id");
    }

    /**
     * Requests the path as the given login with the shared password through ok and returns the
     * reply body.
     */
    static String as(String login, String path, String... params) throws Exception {
        return ok(path, login, P, params);
    }

    /**
     * Calls a /jobsandactions servlet by name as the boss, whose rights let most calls succeed.
     */
    static String call(String job, String... params) throws Exception {
        return as(BOSS, "/jobsandactions/" + job + ".xml", params);
    }

    /**
     * Creates a job through CreateOrUpdateJob with the login as its account, the shared firm and
     * job type, and any extra name-value pairs appended. It asserts the <ok/> reply and returns
     * the job_id tag.
     */
    static String newJob(String login, String name, String year, String... more) throws Exception {
        // Maps the login to its employee id; any login other than BOSS or ACC falls through to
        // OUT's id.
        String[] params = {"firm_id", firm, "account_id", "" + (login.equals(BOSS) ? boss : login.equals(ACC) ? acc : out),
                "name", name, "year", year, "type_id", jobType};
        String body = as(login, "/jobsandactions/CreateOrUpdateJob.xml", with(params, more));
        // The body is the assertion message, so a failed creation shows the servlet's reply.
        assertTrue(body, body.contains("<ok/>"));
        return tag(body, "job_id");
    }

    @Test
    public void newJobGetsTheNextNumberOfItsYearAndIsFoundByIt() throws Exception {
        String a = newJob(BOSS, "Bridge", "2031");
        String b = newJob(BOSS, "Tunnel", "2031");
        String c = newJob(BOSS, "Road", "2032");
        // Numbering restarts each year: the two 2031 jobs get 1 and 2, and the first 2032 job gets
        // 1 again.
        assertEquals("1", value("select number from db_h_job_numbers where job_id = " + a));
        assertEquals("2", value("select number from db_h_job_numbers where job_id = " + b));
        assertEquals("1", value("select number from db_h_job_numbers where job_id = " + c));
        // All four show flags are on, so no finished or invoiced filter hides a job; the search
        // uses the year/number form.
        String body = call("ShowAllJobs", "show_finished", "on", "show_not_finished", "on", "show_invoiced", "on",
                "show_not_invoiced", "on", "search_string", "2031/2");
        assertTrue(body, body.contains("<number>2031/2</number><name>Tunnel</name>"));
        // The search narrows the list to Tunnel alone, so Bridge, numbered 2031/1, must be absent.
        assertFalse(body, body.contains("Bridge"));

        // An action is created on Bridge and then saved again with job_number 2031/2 in place of
        // job_id. This moves it to Tunnel, as the two listings below confirm.
        String action = tag(call("CreateOrUpdateAction", "job_id", a, "type_id", type, "amount_of_units", "2",
                "description", "moved", "day", "3", "month", "3", "year", "2031", "performed_by", "" + boss), "action_id");
        assertTrue(call("CreateOrUpdateAction", "action_id", action, "job_number", "2031/2", "type_id", type, "amount_of_units", "2",
                "description", "moved", "day", "3", "month", "3", "year", "2031", "performed_by", "" + boss).contains("<ok/>"));
        assertTrue(call("ShowActionsOnJob", "job_id", b).contains("<description>moved</description>"));
        assertFalse(call("ShowActionsOnJob", "job_id", a).contains("<description>moved</description>"));
    }

    @Test
    public void finishingReopeningAndItsDateNeedTheirRights() throws Exception {
        String job = newJob(ACC, "Fence", "2033");
        String[] base = {"job_id", job, "firm_id", firm, "account_id", "" + acc, "name", "Fence", "year", "2033", "type_id", jobType};
        // ACC may set an end date on its own unfinished job.
        assertTrue(as(ACC, "/jobsandactions/CreateOrUpdateJob.xml", with(base, "end_date_day", "2", "end_date_month", "2",
                "end_date_year", "2033")).contains("<ok/>"));
        // ACC can finish its own job, and ShowJobDetails then names ACC as finished_by.
        String body = as(ACC, "/jobsandactions/CreateOrUpdateJob.xml", with(base, "finished", "on"));
        assertTrue(body, body.contains("<ok/>"));
        body = call("ShowJobDetails", "job_id", job);
        assertTrue(body, body.contains("<finished/>") && body.contains("<finished_by>\n<id>" + acc + "</id>"));
        // Reads back the stored finish date, so the reopen attempt below sends exactly that date
        // and differs only by leaving finished off.
        String day = value("select extract(day from finish_time)::int from db_d_jobs where id = " + job);
        String month = value("select extract(month from finish_time)::int from db_d_jobs where id = " + job);
        String year = value("select extract(year from finish_time)::int from db_d_jobs where id = " + job);

        String[] reopen = with(base, "end_date_day", day, "end_date_month", month, "end_date_year", year);
        // ACC lacks the right to open a job, so dropping finished is rejected and the row keeps
        // finished true (t is PostgreSQL's text for true).
        assertFalse(as(ACC, "/jobsandactions/CreateOrUpdateJob.xml", reopen).contains("<ok/>"));
        assertEquals("t", value("select finished from db_d_jobs where id = " + job));
        // Keeps finished on but changes the date: ACC is refused with a message about the
        // finishing date, while the boss succeeds and the time is stored as 2033-01-01 midnight.
        String[] otherDate = with(base, "finished", "on", "end_date_day", "1", "end_date_month", "1", "end_date_year", "2033");
        assertTrue(as(ACC, "/jobsandactions/CreateOrUpdateJob.xml", otherDate).contains("cannot change finishing date"));
        assertTrue(call("CreateOrUpdateJob", otherDate).contains("<ok/>"));
        assertTrue(call("ShowJobDetails", "job_id", job).contains("<finish_time>2033-01-01 00:00:00</finish_time>"));

        // The boss leaves finished off and so reopens the job; the date equals the stored one, so
        // only the reopening right is tested.
        assertTrue(call("CreateOrUpdateJob", with(base, "end_date_day", "1", "end_date_month", "1", "end_date_year", "2033")).contains("<ok/>"));
        body = call("ShowJobDetails", "job_id", job);
        assertFalse(body, body.contains("<finished/>"));
    }


    @Test
    public void protectedJobIsHiddenFromEmployeesOutsideItsGroups() throws Exception {
        String job = newJob(BOSS, "Classified", "2034", "protected", "on");
        // Links the job to every group the boss belongs to, which keeps it visible to the boss.
        sql("insert into db_x_groups_of_employees_jobs (group_id, job_id) select group_id, " + job
                + " from db_x_employees_groups_of_employees where employee_id = " + boss);
        String[] all = {"show_finished", "on", "show_not_finished", "on", "show_invoiced", "on", "show_not_invoiced", "on"};
        String shown = call("ShowAllJobs", all);
        assertTrue(shown, shown.contains("Classified"));
        // OUT must not find the protected job in the list, in its details or in the summary.
        assertFalse(as(OUT, "/jobsandactions/ShowAllJobs.xml", all).contains("Classified"));
        assertFalse(as(OUT, "/jobsandactions/ShowJobDetails.xml", "job_id", job).contains("Classified"));
        String summary = as(OUT, "/jobsandactions/OldJobsSummary.xml", all);
        assertFalse(summary, summary.contains("Classified"));
        // Splitting with -1 keeps trailing empty pieces, so equal piece counts mean equal numbers
        // of <job> and </job>, i.e. removing the job left no element unclosed.
        assertEquals(summary, summary.split("<job>", -1).length, summary.split("</job>", -1).length);
    }

    @Test
    public void actionsArePricedBySubalternsAndSummed() throws Exception {
        String job = newJob(BOSS, "Garage", "2035");
        // A second firm with its own price of 150 for the shared action type; the job is moved to
        // it below.
        String other = value("insert into db_d_firms (name, shortcut) values ('Pricey', 'PR') returning id");
        sql("insert into db_d_firms_costs_per_unit (firm_id, type_id, cost_per_unit) values (" + other + ", " + type + ", 150)");
        String[] action = {"job_id", job, "type_id", type, "day", "5", "month", "5", "year", "2035", "performed_by", "" + acc};
        // The boss records actions performed by its subaltern ACC; 1,5 uses a decimal comma and is
        // priced as 1.5 units.
        assertTrue(call("CreateOrUpdateAction", with(action, "amount_of_units", "3", "description", "bricklaying")).contains("<ok/>"));
        assertTrue(call("CreateOrUpdateAction", with(action, "amount_of_units", "1,5", "description", "plastering")).contains("<ok/>"));
        // OUT may not record an action performed by ACC.
        assertFalse(as(OUT, "/jobsandactions/CreateOrUpdateAction.xml", with(action, "amount_of_units", "1")).contains("<ok/>"));

        String body = call("ShowActionsOnJob", "job_id", job);
        // Under the job's own firm the base price applies: 3 × 100 = 300 and 1.5 × 100 = 150.
        assertTrue(body, body.contains("<description>bricklaying</description>") && body.contains("<total_cost>300.0</total_cost>"));
        assertTrue(body, body.contains("<total_cost>150.0</total_cost>"));

        // Changing the job's firm reprices its actions: bricklaying becomes 3 × 150 = 450.
        assertTrue(call("ChangeJobsFirm", "job_id", job, "firm_id", other).contains("<ok/>"));
        body = call("ShowActionsOnJob", "job_id", job);
        assertTrue(body, body.contains("<total_cost>450.0</total_cost>") && body.contains("<firm><name>Pricey</name>"));

        // Filters by performer and a May 2035 date range, then search_string narrows the result to
        // the plastering action.
        body = call("ActionsSummary", "show_finished", "on", "show_not_finished", "on", "performed_by", "" + acc,
                "from_day", "1", "from_month", "5", "from_year", "2035", "to_day", "31", "to_month", "5", "to_year", "2035",
                "search_string", "plaster");
        assertTrue(body, body.contains("<description>plastering</description>") && !body.contains("bricklaying"));

        body = call("OldJobsSummary", "show_finished", "on", "show_not_finished", "on", "show_invoiced", "on",
                "show_not_invoiced", "on", "search_string", "garage");
        // The summary totals both actions: 3 + 1.5 = 4.50 units at 150 gives 675; the search
        // garage also matches the name Garage.
        assertTrue(body, body.contains("<name>Garage</name>") && body.contains("<amount_of_units>4.50</amount_of_units>")
                && body.contains("<total_cost_of_units>675.0000</total_cost_of_units>"));
    }

    @Test
    public void keepsExpectedMoneyPrePaidActionsAndPartialAccounts() throws Exception {
        String job = newJob(BOSS, "Hall", "2036");
        // Keeps the first income's id so that UpdateJobsMoney can edit that row through the ei_
        // fields that carry the id.
        String income = tag(call("CreateOrUpdateExpectedIncome", "job_id", job, "amount", "1000", "description", "advance",
                "day", "1", "month", "2", "year", "2036"), "expected_income_id");
        call("CreateOrUpdateExpectedIncome", "job_id", job, "amount", "500", "description", "rest", "day", "1", "month", "3", "year", "2036");
        call("CreateOrUpdateExpectedExpence", "job_id", job, "amount", "300", "description", "material", "day", "1", "month", "2", "year", "2036");
        String body = call("ShowJobsMoney", "job_id", job);
        assertTrue(body, body.contains("<description>advance</description>") && body.contains("<description>rest</description>")
                && body.contains("<amount>300.00</amount>"));

        // Row fields are prefixed ei_ for expected income and ee_ for expected expense, followed
        // by the row id; id -1 adds the new transport expense of 50.
        assertTrue(call("UpdateJobsMoney", "job_id", job, "ei_" + income + "_amount", "1200", "ei_" + income + "_description", "bigger advance",
                "ei_" + income + "_day", "1", "ei_" + income + "_month", "2", "ei_" + income + "_year", "2036",
                "ee_-1_amount", "50", "ee_-1_description", "transport", "ee_-1_day", "2", "ee_-1_month", "2", "ee_-1_year", "2036").contains("<ok/>"));
        body = call("ShowJobsMoney", "job_id", job);
        assertTrue(body, body.contains("<description>bigger advance</description>") && body.contains("<amount>1200.00</amount>")
                && body.contains("<description>transport</description>"));

        // Records a prepaid block of 10 units of the action type, which ShowActionsOnJob then
        // lists under pre_paid_actions.
        assertTrue(call("CreateOrUpdatePrePaidAction", "job_id", job, "action_type_id", type, "amount_of_units", "10",
                "price", "900", "cost_per_unit", "80").contains("<ok/>"));
        assertTrue(call("ShowActionsOnJob", "job_id", job).contains("<pre_paid_actions>\n<action_type_id>" + type
                + "</action_type_id>\n<amount_of_units>10.00</amount_of_units>"));

        String[] update = {"job_id", job, "firm_id", firm, "account_id", "" + boss, "name", "Hall", "year", "2036", "type_id", jobType};
        // Adds ACC as a 30 percent partial account. Raising it to 120 percent is rejected with
        // <failed/>, and the details still show 30.
        assertTrue(call("CreateOrUpdateJob", with(update, "new_partial_account_id", "" + acc, "new_partial_account_percents", "30")).contains("<ok/>"));
        assertTrue(call("CreateOrUpdateJob", with(update, "partial_account_" + acc + "_percents", "120")).contains("<failed/>"));
        body = call("ShowJobDetails", "job_id", job);
        assertTrue(body, body.contains("<percents>30.00</percents>") && body.contains("<account_id>" + acc + "</account_id>"));
        // Deleting the partial account removes the partial_account element from the details.
        assertTrue(call("DeletePartialAccount", "job_id", job, "account_id", "" + acc).contains("<ok/>"));
        assertFalse(call("ShowJobDetails", "job_id", job).contains("<partial_account>"));
    }

    @Test
    public void subJobsAreCountedWithTheirParent() throws Exception {
        String parent = newJob(BOSS, "Estate", "2037");
        String child = newJob(BOSS, "House", "2037");
        assertTrue(call("UpdateParentJob", "job_id", child, "parent_id", parent).contains("<ok/>"));
        // The child's details show its parent with number 2037/1, the first job of that year.
        assertTrue(call("ShowJobDetails", "job_id", child).contains("<parent_job><id>" + parent + "</id><number>2037/1</number>"));
        call("CreateOrUpdateAction", "job_id", child, "type_id", type, "amount_of_units", "2", "description", "child work",
                "day", "1", "month", "1", "year", "2037", "performed_by", "" + boss);
        // Child actions appear in the parent's listing only when show_child_jobs is on.
        assertTrue(call("ShowActionsOnJob", "job_id", parent, "show_child_jobs", "on").contains("child work"));
        assertFalse(call("ShowActionsOnJob", "job_id", parent).contains("child work"));

        // parent_id -1 detaches the child, after which its actions no longer appear under the
        // parent.
        assertTrue(call("UpdateParentJob", "job_id", child, "parent_id", "-1").contains("<ok/>"));
        assertFalse(call("ShowActionsOnJob", "job_id", parent, "show_child_jobs", "on").contains("child work"));
    }

    @Test
    public void employeesDataNeedTheSupervisorRight() throws Exception {
        String job = newJob(ACC, "Shed", "2038");
        String data = value("insert into db_d_employees_per_job_data (job_id, person_id, value) values (" + job + ", " + acc + ", 10) returning id");
        // ACC's call succeeds, but without the supervisor right its ed_value_ change is not
        // stored; the boss's identical call stores 99.
        assertTrue(as(ACC, "/jobsandactions/UpdateJobsMoney.xml", "job_id", job, "ed_value_" + data, "99").contains("<ok/>"));
        assertEquals("10.00", value("select value from db_d_employees_per_job_data where id = " + data));
        assertTrue(call("UpdateJobsMoney", "job_id", job, "ed_value_" + data, "99").contains("<ok/>"));
        assertEquals("99.00", value("select value from db_d_employees_per_job_data where id = " + data));
    }

    @Test
    public void aFormerPartialAccountKeepsOneRowWhenItsAccountShipEnds() throws Exception {
        String job = newJob(BOSS, "Pier", "2039");
        String[] update = {"job_id", job, "firm_id", firm, "name", "Pier", "year", "2039", "type_id", jobType};
        // ACC starts as a 20 percent partial account, then becomes the main account, and then the
        // boss takes the main account back.
        assertTrue(call("CreateOrUpdateJob", with(update, "account_id", "" + boss, "new_partial_account_id", "" + acc,
                "new_partial_account_percents", "20")).contains("<ok/>"));
        assertTrue(call("CreateOrUpdateJob", with(update, "account_id", "" + acc)).contains("<ok/>"));
        assertTrue(call("CreateOrUpdateJob", with(update, "account_id", "" + boss, "name", "Long pier")).contains("<ok/>"));
        // Confirms that the last save applied its other fields as well: the new name and the boss
        // as account.
        assertEquals("Long pier " + boss, value("select name || ' ' || account_id from db_d_jobs where id = " + job));
        // After these changes exactly one partial-account row for ACC remains on the job.
        assertEquals("1", value("select count(*) from db_d_partial_accounts where job_id = " + job + " and account_id = " + acc));
    }

    @Test
    public void anActionMovedToAnotherFirmsJobTakesThatFirmsPrice() throws Exception {
        String from = newJob(BOSS, "Dock", "2040");
        String dear = value("insert into db_d_firms (name, shortcut) values ('Dear', 'DE') returning id");
        sql("insert into db_d_firms_costs_per_unit (firm_id, type_id, cost_per_unit) values (" + dear + ", " + type + ", 170)");
        // The job helper creates the target job for firm Dear in 2040 with 50, and the action is
        // later moved to it by job_number 2040/50.
        job(dear, boss, "Yard", 2040, 50);
        String[] action = {"job_id", from, "type_id", type, "amount_of_units", "2", "description", "crane", "day", "4", "month", "4",
                "year", "2040", "performed_by", "" + boss};
        String id = tag(call("CreateOrUpdateAction", action), "action_id");
        assertTrue(call("CreateOrUpdateAction", with(action, "action_id", id, "job_number", "2040/50")).contains("<ok/>"));
        // Moving the action reprices it from the base 100 to Dear's 170 per unit.
        assertEquals("170.00", value("select cost_per_unit from db_d_actions where id = " + id));
    }

    @Test
    public void jobDetailsSkipOnlyTheHiddenContactsOfTheFirm() throws Exception {
        String client = value("insert into db_d_firms (name, shortcut) values ('Split client', 'SC') returning id");
        // A protected contact group; one address and one person of the client are placed in it,
        // while the other address and person stay outside.
        String secret = value("insert into db_d_contact_groups (name, protected) values ('Jobs secret', true) returning id");
        String hiddenAddress = value("insert into db_d_addresses (firm_id, name) values (" + client + ", 'Hidden yard') returning id");
        sql("insert into db_d_addresses (firm_id, name) values (" + client + ", 'Open yard')");
        String hiddenPerson = value("insert into db_d_persons (name, surname) values ('Hana', 'Skryta') returning id");
        String person = value("insert into db_d_persons (name, surname) values ('Otto', 'Videt') returning id");
        sql("insert into db_x_persons_firms (person_id, firm_id) values (" + hiddenPerson + ", " + client + "), (" + person + ", " + client + ")");
        sql("insert into db_x_addresses_contact_groups (address_id, group_id) values (" + hiddenAddress + ", " + secret + ")");
        sql("insert into db_x_persons_contact_groups (person_id, group_id) values (" + hiddenPerson + ", " + secret + ")");
        String job = job(client, out, "Split", 2041, 60);
        // OUT must see the firm's unprotected address and person but neither of the ones in the
        // protected group.
        String body = as(OUT, "/jobsandactions/ShowJobDetails.xml", "job_id", job);
        assertTrue(body, body.contains("<name>Open yard</name>") && body.contains("<surname>Videt</surname>"));
        assertFalse(body, body.contains("Hidden yard") || body.contains("Skryta"));
    }

    @Test
    public void markupAndPunctuationInNamesAndSearchesStayText() throws Exception {
        newJob(BOSS, "R&D <lab>", "2042");
        String[] all = {"show_finished", "on", "show_not_finished", "on", "show_invoiced", "on", "show_not_invoiced", "on"};
        String body = call("ShowAllJobs", with(all, "search_string", "r&d"));
        // The echoed search string comes back XML-escaped with a trailing +, and the job name is
        // escaped as text.
        assertTrue(body, body.contains("<search_string>r&amp;d+</search_string>") && body.contains("<name>R&amp;D &lt;lab&gt;</name>"));
        assertTrue(call("ActionsSummary", with(all, "search_string", "a&b")).contains("<search_string>a&amp;b+</search_string>"));
        assertTrue(call("OldJobsSummary", with(all, "search_string", "a&b")).contains("<search_string>a&amp;b+</search_string>"));
        // A lone dot is sent to each search servlet, and no reply may contain exception text.
        for (String job : new String[] {"ShowAllJobs", "ActionsSummary", "OldJobsSummary"}) {
            body = call(job, with(all, "search_string", "."));
            assertFalse(job + body, body.contains("Exception"));
        }
    }

    @Test
    public void mergedSubJobsAddOnlyAuthorisedIncomingEntries() throws Exception {
        String parent = newJob(BOSS, "Campus", "2043");
        String child = newJob(BOSS, "Lab", "2043");
        call("UpdateParentJob", "job_id", child, "parent_id", parent);
        // One incoming invoice split into 100 on the parent, authorised, and 500 on the child, not
        // authorised.
        String in = value("insert into db_d_incomming_invoices (firm_id, text, price) values (" + firm + ", 'bricks', 600) returning id");
        sql("insert into db_d_incomming_invoice_entries (invoice_id, price, job_id, authorised) values (" + in + ", 100, " + parent
                + ", true), (" + in + ", 500, " + child + ", false)");
        String body = call("OldJobsSummary", "show_finished", "on", "show_not_finished", "on", "show_invoiced", "on",
                "show_not_invoiced", "on", "merge_subjobs", "on", "search_string", "campus");
        // With merge_subjobs on, the parent's row counts only the authorised 100 and not the
        // child's unauthorised 500.
        assertTrue(body, body.contains("<incomming_invoices>100.0</incomming_invoices>"));
    }
}
