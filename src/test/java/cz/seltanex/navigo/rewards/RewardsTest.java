/*
 * Exercises the rewards endpoints end to end against a seeded database. A class-level fixture
 * creates four employees with different rights and two finished jobs for one client, then each
 * test posts form parameters through the shared Navigo helpers and checks fragments of the
 * returned XML. Account rewards are derived from the invoices, authorised costs, externist amounts
 * and partial account stored in setup. Brigadier rewards are created and paid through the
 * endpoints themselves. All tests share one database and some add rows, so the checks look for
 * specific fragments rather than whole documents.
 */
package cz.seltanex.navigo.rewards;

import static cz.seltanex.navigo.Navigo.*;
import static org.junit.Assert.*;

import cz.seltanex.navigo.Navigo;
import org.junit.BeforeClass;
import org.junit.Test;

public class RewardsTest {

    /**
     * Logins for a full-rights employee, the account whose rewards are computed, an account holder
     * without reward rights, and a viewer limited to reading rewards and statistics; all of them
     * log in with the same password P.
     */
    static final String BOSS = "rewardboss", ACC = "rewardacc", NONE = "rewardnone", STAT = "rewardstat", P = "pw";
    /**
     * Person ids returned by employee(): acc is the account of both jobs and is sent as
     * account_id, while boss owns the externist and partial-account rows.
     */
    static int boss, acc;

    @BeforeClass
    public static void data() throws Exception {
        start();
        // Boss holds every reward right plus superuser, so the requests expected to succeed are
        // made as boss.
        boss = employee(BOSS, P, "can see rewards of accounts", "can edit rewards of accounts", "can pay rewards of brigadiers",
                "employees per job data supervisor", "can see statistics", "superuser");
        acc = employee(ACC, P, "can be account");
        // Same role as acc but with no reward rights; the denial checks in the tests rely on this
        // employee.
        employee(NONE, P, "can be account");
        // Can read rewards but is not superuser, which is what the protected-job test needs.
        employee(STAT, P, "can see rewards of accounts", "can see statistics");
        String firm = value("insert into db_d_firms (name, shortcut) values ('Reward client', 'RC') returning id");
        // These become jobs 2047/1 and 2047/2; the number is what later lookups and the brigadier
        // job_string refer to.
        String bridge = finishedJob(firm, "Bridge", 1);
        String tower = finishedJob(firm, "Tower", 2);
        // the bridge: 10000 invoiced, 2000 of incoming invoices and 1000 of the cash book spent on it
        String out = value("insert into db_d_outgoing_invoices (job_id, consumer_id, paid) values (" + bridge + ", " + firm + ", true) returning id");
        // Entry prices exclude the 21 % VAT, and the two entries make the 10000 that
        // OldShowRewards reports as outgoing invoices.
        sql("insert into db_d_outgoing_invoice_entries (invoice_id, description, price, vat) values (" + out + ", 'work', 8000, 21), ("
                + out + ", 'material', 2000, 21)");
        String in = value("insert into db_d_incomming_invoices (firm_id, text, price) values (" + firm + ", 'steel', 2000) returning id");
        sql("insert into db_d_incomming_invoice_entries (invoice_id, text, price, job_id, authorised) values (" + in + ", 'steel', 2000, "
                + bridge + ", true)");
        String cash = value("insert into db_d_cash_book (expense, text) values (1000, 'fuel') returning id");
        // The cash-book expense reaches the job only through this authorised amount row, which
        // leaves the bridge with 10000 - 2000 - 1000 = 7000.
        sql("insert into db_d_authorised_cash_book_amounts (cash_book_id, job_id, amount) values (" + cash + ", " + bridge + ", 1000)");
        // the tower: 5000 invoiced, 1000 spent, 500 to an externist; a partial account takes 30 %
        out = value("insert into db_d_outgoing_invoices (job_id, consumer_id, paid) values (" + tower + ", " + firm + ", true) returning id");
        sql("insert into db_d_outgoing_invoice_entries (invoice_id, description, price, vat) values (" + out + ", 'work', 5000, 21)");
        sql("insert into db_d_incomming_invoice_entries (invoice_id, text, price, job_id, authorised) values (" + in + ", 'glass', 1000, "
                + tower + ", true)");
        // The externist amount for group glaziers is booked to boss on the tower;
        // ShowExternistsRewards lists it as 500.00 under job 2047/2.
        sql("insert into db_d_employees_per_job_data (job_id, person_id, group_name, value) values (" + tower + ", " + boss + ", 'glaziers', 500)");
        // After this 30 % is taken, 70 % of the tower's 5000 - 1000 - 500 = 3500 goes to acc,
        // which is 2450; with the bridge's 7000 that makes the expected 9450.
        sql("insert into db_d_partial_accounts (account_id, job_id, percents) values (" + boss + ", " + tower + ", 30)");
    }

    /**
     * Creates a job for the client with acc as its account and marks it finished so it appears
     * under show_finished; returns the job id as text.
     */
    static String finishedJob(String firm, String name, int number) throws Exception {
        String id = job(firm, acc, name, 2047, number);
        sql("update db_d_jobs set finished = true, finish_time = '2047-06-01' where id = " + id);
        return id;
    }

    /**
     * Sends the params to /rewards/<servlet>.xml, logged in as the given user with the shared
     * password, and returns the body that ok yields.
     */
    static String as(String login, String servlet, String... params) throws Exception {
        return ok("/rewards/" + servlet + ".xml", login, P, params);
    }

    /**
     * Switches on all four job filters so that finished and unfinished, invoiced and uninvoiced
     * jobs are all listed; with() appends further name/value pairs.
     */
    static final String[] ALL_JOBS = {"show_finished", "on", "show_not_finished", "on", "show_invoiced", "on", "show_not_invoiced", "on"};

    @Test
    public void accountRewardComesOutOfItsJobsAndStoredPercents() throws Exception {
        // The first save sets 10/5 and the second overwrites it with 12/6; the later checks show
        // that only the latest pair is kept.
        assertTrue(as(BOSS, "SaveRewardPercents", "account_id", "" + acc, "profit_percents", "10", "profit_without_actions_percents", "5")
                .contains("<ok/>"));
        as(BOSS, "SaveRewardPercents", "account_id", "" + acc, "profit_percents", "12", "profit_without_actions_percents", "6");
        String body = as(BOSS, "ShowRewards", with(ALL_JOBS, "account_id", "" + acc));
        assertTrue(body, body.contains("<name>Bridge</name>") && body.contains("<name>Tower</name>"));
        // 9450.0 is 7000 from the bridge plus 2450, the part of the tower left after the partial
        // account.
        assertTrue(body, body.contains("<job_rewards>\n<total_profit>9450.0</total_profit>"));
        assertTrue(body, body.contains("<total_profit_percent>12.00</total_profit_percent><total_profit_without_actions_percent>6.00"));

        body = as(BOSS, "OldShowRewards", with(ALL_JOBS, "account_id", "" + acc));
        assertTrue(body, body.matches("(?s).*<name>Bridge</name>.*<outgoing_invoices>10000.00</outgoing_invoices>.*"));

        // Records a payout of 900, which ShowRewardDetail then reports as amount_sum1 beside the
        // unchanged 9450 profit.
        assertTrue(as(BOSS, "CreateReward", "account_id", "" + acc, "amount", "900", "total_profit", "7500", "profit", "7500",
                "total_profit_without_actions", "7500", "profit_without_actions", "7500", "total_amount", "900", "comment", "spring").contains("<ok/>"));
        body = as(BOSS, "ShowRewardDetail", "account_id", "" + acc);
        assertTrue(body, body.contains("<total_profit>9450.0</total_profit>") && body.contains("<amount_sum1>900.00</amount_sum1>"));

        // An account holder without reward rights gets no <ok/> for saving or creating and no jobs
        // in the listing; the final query confirms the stored percent is still 12.00, not 99.
        assertFalse(as(NONE, "SaveRewardPercents", "account_id", "" + acc, "profit_percents", "99").contains("<ok/>"));
        assertFalse(as(NONE, "CreateReward", "account_id", "" + acc, "amount", "1").contains("<ok/>"));
        assertFalse(as(NONE, "ShowRewards", with(ALL_JOBS, "account_id", "" + acc)).contains("Bridge"));
        assertEquals("12.00", value("select total_profit_percent from db_d_account_reward_percents where account_id = " + acc));
    }

    @Test
    public void brigadiersAreRewardedAndPaid() throws Exception {
        String[] reward = {"job_string", "2047/1", "name", "Karel", "surname", "Tesar", "units", "10", "unit_price", "150", "comment", "scaffold"};
        assertTrue(as(BOSS, "CreateBrigadierReward", with(reward, "pin", "800101/0006")).contains("<ok/>"));
        // Same person and pin again, with units replaced by 2: 2 × 150 gives the 300.0000 listed
        // beside 1500.0000, so one brigadier can hold several rewards.
        as(BOSS, "CreateBrigadierReward", with(reward, "pin", "800101/0006", "units", "2", "comment", "ladder"));
        // A pin differing only in its last digit is refused, even for boss.
        assertFalse(as(BOSS, "CreateBrigadierReward", with(reward, "pin", "800101/0007")).contains("<ok/>"));
        assertFalse(as(NONE, "CreateBrigadierReward", with(reward, "pin", "800101/0006")).contains("<ok/>"));

        // Searching for 'bridge' finds the rewards booked to job 2047/1.
        String body = as(BOSS, "ShowBrigadierRewards", "show_not_paid", "on", "search_string", "bridge");
        assertTrue(body, body.contains("<reward>1500.0000</reward>") && body.contains("<reward>300.0000</reward>")
                && body.contains("<value>800101/0006</value>"));
        // Only the scaffold reward is paid, so the ladder reward must stay out of the show_paid
        // list.
        String id = value("select id from db_d_brigadier_rewards where comment = 'scaffold'");
        assertFalse(as(NONE, "PayBrigadierReward", "reward_id", id, "paid", "on").contains("<ok/>"));
        assertTrue(as(BOSS, "PayBrigadierReward", "reward_id", id, "paid", "on").contains("<ok/>"));
        body = as(BOSS, "ShowBrigadierRewards", "show_paid", "on");
        assertTrue(body, body.contains("<comment>scaffold</comment>") && !body.contains("ladder") && body.contains("<paid_by>Nrewardboss Srewardboss</paid_by>"));
    }

    @Test
    public void brigadierRewardsAreFilteredByPin() throws Exception {
        String[] reward = {"job_string", "2047/2", "name", "Josef", "surname", "Zednik", "units", "1", "unit_price", "0"};
        assertTrue(as(BOSS, "CreateBrigadierReward", with(reward, "pin", "800101/0006", "comment", "mortar")).contains("<ok/>"));
        assertTrue(as(BOSS, "CreateBrigadierReward", with(reward, "pin", "755512/0001", "comment", "bricks")).contains("<ok/>"));
        // Filtering by the second pin returns only bricks, although mortar was created in the same
        // test.
        String body = as(BOSS, "ShowBrigadierRewards", "show_paid", "on", "show_not_paid", "on", "pin", "755512/0001");
        assertTrue(body, body.contains("<comment>bricks</comment>") && !body.contains("mortar"));
    }

    @Test
    public void externistsRewardsAreListedByGroup() throws Exception {
        // Finds the 500 externist row seeded for the tower by its group name, with both paid and
        // unpaid rows shown.
        String body = as(BOSS, "ShowExternistsRewards", "show_paid", "on", "show_not_paid", "on", "group_name", "glaziers");
        assertTrue(body, body.contains("<value>500.00</value>") && body.contains("<number>2047/2</number>")
                && body.contains("<group_name>glaziers</group_name>"));
        assertFalse(as(NONE, "ShowExternistsRewards", "show_paid", "on", "show_not_paid", "on").contains("<value>500.00</value>"));
    }

    @Test
    public void aHiddenJobShowsNeitherItselfNorItsFirm() throws Exception {
        // A separate client whose only job is protected; neither the job nor the firm name may
        // show up in the listing.
        String hidden = value("insert into db_d_firms (name, shortcut) values ('Hidden client', 'HC') returning id");
        String secret = job(hidden, acc, "Secret", 2047, 90);
        sql("update db_d_jobs set protected = true where id = " + secret);
        // STAT can read rewards but is not superuser; the visible bridge proves the listing
        // worked, which makes the negative check meaningful.
        String body = as(STAT, "ShowRewards", with(ALL_JOBS, "account_id", "" + acc));
        assertTrue(body, body.contains("<name>Bridge</name>"));
        assertFalse(body, body.contains("Secret") || body.contains("Hidden client"));
    }

    @Test
    public void mergedSubJobsAddOnlyAuthorisedIncomingEntries() throws Exception {
        // Looks up the bridge by year and number, because its id is local to the fixture.
        String bridge = value("select job_id from db_h_job_numbers where year = 2047 and number = 1");
        String annex = job(value("select firm_id from db_d_jobs where id = " + bridge), acc, "Annex", 2047, 91);
        // Making the annex a sub-job of the bridge lets merge_subjobs fold the annex's costs into
        // the bridge.
        sql("update db_d_jobs set parent_id = " + bridge + " where id = " + annex);
        // The annex gets only an unauthorised 700 entry, so the merged incoming sum must stay
        // 2000.0 and not become 2700.0.
        String in = value("insert into db_d_incomming_invoices (firm_id, text, price) values (null, 'unchecked', 700) returning id");
        sql("insert into db_d_incomming_invoice_entries (invoice_id, text, price, job_id, authorised) values (" + in + ", 'unchecked', 700, "
                + annex + ", false)");
        String body = as(BOSS, "OldShowRewards", with(ALL_JOBS, "account_id", "" + acc, "merge_subjobs", "on"));
        assertTrue(body, body.contains("<incomming_invoices>2000.0</incomming_invoices>") && !body.contains("2700.0"));
    }

    @Test
    public void searchWordsStayTextAndPunctuationAloneFindsNoFault() throws Exception {
        String[] lists = {"ShowExternistsRewards", "OldShowRewards"};
        for (String list : lists) {
            String[] params = with(ALL_JOBS, "account_id", "" + acc, "show_paid", "on", "show_not_paid", "on");
            // Both listings echo the search string, with '&' escaped as &amp; and a trailing '+'
            // appended.
            assertTrue(list, as(BOSS, list, with(params, "search_string", "a&b")).contains("<search_string>a&amp;b+</search_string>"));
            // A lone punctuation mark as the search must not produce an error text that mentions
            // Exception.
            assertFalse(list, as(BOSS, list, with(params, "search_string", ".")).contains("Exception"));
        }
    }
}
