package cz.seltanex.navigo.cashbook;

import static cz.seltanex.navigo.Navigo.*;
import static org.junit.Assert.*;

import cz.seltanex.navigo.Navigo;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests the cash-book jobs as a supervisor and as a plain account. Entries are created, updated,
 * deleted and numbered. Their amounts are authorised across jobs, then listed and shown. The /test
 * converter splits each entry by its authorised amounts, or moves an entry wholly authorised to
 * one job onto that job. A converter pass that fails must change nothing. Only the supervisor may
 * write entries, and text stays escaped.
 */
public class CashBookTest {

    static final String BOSS = "cashboss", CLERK = "cashclerk", P = "pw";
    static int boss;
    static String firm, other, job, closed;

    @BeforeClass
    public static void data() throws Exception {
        start();
        // BOSS holds the supervisor, account and superuser rights; CLERK only "can be account", so
        // the clerk's refusals come from the missing supervisor right.
        boss = employee(BOSS, P, "is invoices supervisor", "can be account", "superuser");
        employee(CLERK, P, "can be account");
        firm = value("insert into db_d_firms (name, shortcut) values ('Petrol station', 'PET') returning id");
        other = value("insert into db_d_firms (name, shortcut) values ('Shop', 'SHO') returning id");
        job = job(firm, boss, "Drive", 2045, 1);
        // closed is numbered 2045/2 and marked finished at 593, so amounts cannot be authorised to
        // it at 624.
        closed = job(firm, boss, "Done", 2045, 2);
        sql("update db_d_jobs set finished = true where id = " + closed);
    }

    static String as(String login, String path, String... params) throws Exception {
        return ok(path, login, P, params);
    }

    /**
     * Declared in this class, it hides the statically imported Navigo.call of the same name. Every
     * call(...) here posts as BOSS to /cashbook/ and requires a 200 answer.
     */
    static String call(String servlet, String... params) throws Exception {
        return as(BOSS, "/cashbook/" + servlet + ".xml", params);
    }

    /**
     * A cash entry of year 2045 with tax and accounting dates of 3 January 2045, inside the
     * January range that ShowCashBook lists at 630.
     */
    static final String[] DOC = {"year", "2045", "type", "cash", "outcome_category", "-1", "tax_date_day", "3", "tax_date_month", "1",
            "tax_date_year", "2045", "accounting_date_day", "3", "accounting_date_month", "1", "accounting_date_year", "2045"};

    static String doc(String... params) throws Exception {
        // The inner with adds changed_by after DOC's keys, and the outer with lets params override
        // any of them.
        String body = call("CreateOrUpdateCashBookDoc", with(with(DOC, "changed_by", "" + boss), params));
        assertTrue(body, body.contains("<ok/>"));
        return tag(body, "cash_book_doc_id");
    }

    @Test
    public void entriesAreNumberedAuthorisedAndSpreadOverTheirAmounts() throws Exception {
        // The expense of 1000 is authorised below as 600 to job 2045/1 plus 400 to R, adding to
        // the full 1000.
        String fuel = doc("expense", "1000", "expense_with_vat", "1210", "job_string", "2045/1", "text", "Fuel", "supplier", firm);
        String sale = doc("income", "500", "income_with_vat", "605", "job_string", "R", "text", "Old van sold");
        String coffee = doc("expense", "50", "job_string", "R", "text", "Coffee");
        // Updating the entry by id changes its income from 500 to 550, which ShowCashBook must
        // then list.
        assertTrue(call("CreateOrUpdateCashBookDoc", with(DOC, "cash_book_doc_id", sale, "income", "550", "income_with_vat", "665.5",
                "job_string", "R", "text", "Old van sold")).contains("<ok/>"));
        // The deleted flag hides Coffee from the default listing; with_deleted at 634 brings it
        // back.
        assertTrue(call("CreateOrUpdateCashBookDoc", with(DOC, "cash_book_doc_id", coffee, "expense", "50", "job_string", "R",
                "text", "Coffee", "deleted", "on")).contains("<ok/>"));

        assertTrue(call("CreateAuthorisedCashBookDocAmount", "cash_book_doc_id", fuel, "job_string", "2045/1", "amount", "600").contains("<ok/>"));
        // Refused because job 2045/2 is finished.
        assertFalse(call("CreateAuthorisedCashBookDocAmount", "cash_book_doc_id", fuel, "job_string", "2045/2", "amount", "100").contains("<ok/>"));
        assertTrue(call("CreateAuthorisedCashBookDocAmount", "cash_book_doc_id", fuel, "job_string", "R", "amount", "400").contains("<ok/>"));
        String body = call("ShowCashBookDoc", "cash_book_doc_id", fuel);
        // The job is shown as 2045/0001, zero-padded to four digits, while R stays as it is.
        assertTrue(body, body.contains("<supplier_shortcut>PET</supplier_shortcut>") && body.contains("<job_number>2045/0001</job_number>")
                && body.contains("<job_number>R</job_number>") && body.contains("<authorised>t</authorised>"));

        body = call("ShowCashBook", "outcome_category", "-1", "from_day", "1", "from_month", "1", "from_year", "2045",
                "to_day", "31", "to_month", "1", "to_year", "2045");
        // authorised_amount 1000.00 is the sum 600 + 400 of the two accepted authorisations.
        assertTrue(body, body.contains("<number>450001</number>") && body.contains("<authorised_amount>1000.00</authorised_amount>")
                && body.contains("<income>550.00</income>") && !body.contains("Coffee"));
        // The query has no to_ dates and keeps only R entries with deleted ones included, so the
        // deleted R entry Coffee appears.
        assertTrue(call("ShowCashBook", "outcome_category", "-1", "with_deleted", "on", "show_R_only", "on", "from_day", "1",
                "from_month", "1", "from_year", "2045").matches("(?s).*Coffee.*") );

        assertTrue(call("ChangeCashBookDocSupplier", "cash_book_doc_id", sale, "new_supplier", other).contains("<ok/>"));
        assertTrue(call("ShowCashBookDoc", "cash_book_doc_id", sale).contains("<supplier_shortcut>SHO</supplier_shortcut>"));

        // The converter runs over the whole cash book, so it also handles entries left by other
        // tests.
        body = as(BOSS, "/test/CashbookDataConvertor.xml");
        assertTrue(body, body.contains("</change_data>"));
        // The split entry's own row is gone, replaced by rows of the same text.
        assertNull(value("select id from db_d_cash_book where id = " + fuel));
        // Fuel becomes two rows: 600 for the job with overhead false and 400 for R with overhead
        // true, each with its own number row (checked at 645).
        assertEquals("600.00 false, 400.00 true", value("select string_agg(expense || ' ' || overhead, ', ' order by expense desc) from db_d_cash_book "
                + "where text = 'Fuel'"));
        assertEquals("2", value("select count(*) from db_h_cash_book_numbers n, db_d_cash_book c where n.cash_book_id = c.id and c.text = 'Fuel'"));
        // The sale had no authorised amounts and its job is R, and it ends with overhead set.
        assertEquals("t", value("select overhead from db_d_cash_book where id = " + sale));
    }

    @Test
    public void theConverterMovesADocToItsOneJob() throws Exception {
        String tools = doc("expense", "200", "job_string", "R", "text", "Tools");
        assertTrue(call("CreateAuthorisedCashBookDocAmount", "cash_book_doc_id", tools, "job_string", "2045/1", "amount", "200").contains("<ok/>"));
        assertTrue(as(BOSS, "/test/CashbookDataConvertor.xml").contains("</change_data>"));
        // Wholly authorised to 2045/1, Tools keeps its id but moves onto job 2045/1 with overhead
        // false. Its authorised amount rows are removed.
        assertEquals(job + " 2045/1 false", value("select job_id || ' ' || job_string || ' ' || overhead from db_d_cash_book where id = " + tools));
        assertNull(value("select id from db_d_authorised_cash_book_amounts where cash_book_id = " + tools));
    }

    @Test
    public void aConverterPassThatFailsLeavesNoSplitBehind() throws Exception {
        String paint = doc("expense", "300", "job_string", "R", "text", "Paint");
        call("CreateAuthorisedCashBookDocAmount", "cash_book_doc_id", paint, "job_string", "2045/1", "amount", "100");
        call("CreateAuthorisedCashBookDocAmount", "cash_book_doc_id", paint, "job_string", "R", "amount", "200");
        // The entry gets no number row but does get an authorised amount. This makes the converter
        // pass fail while Paint waits to be split.
        String unnumbered = value("insert into db_d_cash_book (expense, job_string, text, type) values (100, 'R', 'Unnumbered', 'cash') returning id");
        sql("insert into db_d_authorised_cash_book_amounts (cash_book_id, amount) values (" + unnumbered + ", 40)");
        try {
            assertFalse(as(BOSS, "/test/CashbookDataConvertor.xml").contains("</change_data>"));
            // Paint is still one row with both authorised amounts, so the whole pass was rolled
            // back, not only the failing entry.
            assertEquals("1", value("select count(*) from db_d_cash_book where text = 'Paint'"));
            assertEquals("2", value("select count(*) from db_d_authorised_cash_book_amounts where cash_book_id = " + paint));
        } finally {
            // The cleanup runs in finally, so later converter runs in other tests do not fail on
            // this entry.
            sql("delete from db_d_authorised_cash_book_amounts where cash_book_id = " + unnumbered + "; delete from db_d_cash_book where id = " + unnumbered);
        }
    }

    @Test
    public void onlyTheSupervisorWritesTheCashBook() throws Exception {
        // The clerk lacks the supervisor right, so no entry may be stored; 679 checks the database
        // directly.
        assertFalse(as(CLERK, "/cashbook/CreateOrUpdateCashBookDoc.xml", "year", "2045", "expense", "10", "job_string", "R",
                "text", "Sneaky", "outcome_category", "-1", "tax_date_day", "3", "tax_date_month", "1", "tax_date_year", "2045",
                "accounting_date_day", "3", "accounting_date_month", "1", "accounting_date_year", "2045").contains("<ok/>"));
        assertNull(value("select id from db_d_cash_book where text = 'Sneaky'"));
        String doc = doc("expense", "20", "job_string", "R", "text", "Stamps", "supplier", firm);
        assertFalse(as(CLERK, "/cashbook/ChangeCashBookDocSupplier.xml", "cash_book_doc_id", doc, "new_supplier", other).contains("<ok/>"));
        assertEquals(firm, value("select supplier from db_d_cash_book where id = " + doc));
        // Even the supervisor is refused a supplier id with no firm behind it.
        assertFalse(call("ChangeCashBookDocSupplier", "cash_book_doc_id", doc, "new_supplier", "999999").contains("<ok/>"));
        String tea = doc("expense", "5", "job_string", "R", "text", "Tea & <cakes>");
        // The markup in the entry text comes back as escaped text.
        assertTrue(call("ShowCashBookDoc", "cash_book_doc_id", tea).contains("<text>Tea &amp; &lt;cakes&gt;</text>"));
    }
}
