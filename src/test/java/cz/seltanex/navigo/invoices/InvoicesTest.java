/*
 * Exercises the invoices servlets: outgoing invoices that are numbered, edited, moved and paid;
 * incoming invoices whose entries are added, split, authorised and paid; the import of a year's
 * accounting XML; and refusals for employees without rights. Setup seeds a supervisor with
 * superuser rights, a clerk with only contacts and account rights, and an account holder who can
 * see money. It also creates two firms and two jobs of the first firm. OUTGOING holds one complete
 * outgoing invoice form, and outgoing() fills in the consumer and adds the caller's overrides.
 * upload() writes a multipart body by hand and posts it to the importer.
 */
package cz.seltanex.navigo.invoices;

import static cz.seltanex.navigo.Navigo.*;
import static org.junit.Assert.*;

import cz.seltanex.navigo.Navigo;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import org.junit.BeforeClass;
import org.junit.Test;

public class InvoicesTest {

    static final String BOSS = "invboss", CLERK = "invclerk", ACCOUNT = "invaccount", P = "pw";
    /**
     * Employee ids returned by employee(), used as the owners of the jobs made with job().
     */
    static int boss, account;
    /**
     * Firm ids and the ids of the two jobs. The tests refer to these jobs by the strings 2042/1
     * and 2042/2.
     */
    static String firm, other, job, job2;

    @BeforeClass
    public static void data() throws Exception {
        start();
        boss = employee(BOSS, P, "is invoices supervisor", "can see money in jobs", "can be account", "can see public contacts",
                "can split incomming invoice entry", "superuser");
        employee(CLERK, P, "can see public contacts", "can be account");
        account = employee(ACCOUNT, P, "can see money in jobs", "can be account");
        firm = value("insert into db_d_firms (name, shortcut) values ('Invoiced firm', 'IF') returning id");
        other = value("insert into db_d_firms (name, shortcut) values ('Other customer', 'OC') returning id");
        job = job(firm, boss, "Roof", 2042, 1);
        job2 = job(firm, boss, "Wall", 2042, 2);
    }

    static String call(String servlet, String... params) throws Exception {
        return as(BOSS, servlet, params);
    }

    static String as(String login, String servlet, String... params) throws Exception {
        return ok("/invoices/" + servlet + ".xml", login, P, params);
    }

    /**
     * A full outgoing invoice form. entry_max says how many entry_N groups follow. consumer_id
     * starts as null and is filled by outgoing(). Each entry is taxed: 1000 at 21 gives 1210.0,
     * and 500 gives 605.0.
     */
    static final String[] OUTGOING = {"consumer_id", null, "type_id", "1", "year", "2042", "series_number", "1",
            "our_name", "Our firm", "consumer_name", "Invoiced firm", "due_date_day", "1", "due_date_month", "2", "due_date_year", "2042",
            "tax_date_day", "1", "tax_date_month", "1", "tax_date_year", "2042", "creation_date_day", "1", "creation_date_month", "1",
            "creation_date_year", "2042", "currency_id", "1", "conversion", "1", "language_id", "1", "entry_max", "2",
            "entry_1_description", "Roofing", "entry_1_type_id", "1", "entry_1_price", "1000", "entry_1_vat", "21",
            "entry_2_description", "Tiles", "entry_2_type_id", "2", "entry_2_price", "500", "entry_2_vat", "21"};

    /**
     * with() is applied twice, first to set the consumer to the invoiced firm and then to apply
     * the test's own pairs.
     */
    static String[] outgoing(String... more) {
        return with(with(OUTGOING, "consumer_id", firm), more);
    }

    @Test
    public void outgoingInvoicesAreNumberedShownAndPaid() throws Exception {
        String first = tag(call("CreateOrUpdateOutgoingInvoice", outgoing("job_id", job)), "invoice_id");
        // Two invoices in a row get consecutive numbers. The second shows 420002, and the listing
        // below shows the first as 420001.
        String second = tag(call("CreateOrUpdateOutgoingInvoice", outgoing("job_id", job)), "invoice_id");
        String body = call("ShowOutgoingInvoice", "invoice_id", second);
        assertTrue(body, body.contains("<number>420002</number>") && body.contains("<total>1210.0</total>") && body.contains("<total>605.0</total>"));

        // Saving again with invoice_id and entry_max 1 keeps only the first entry, so Tiles
        // disappears.
        assertTrue(call("CreateOrUpdateOutgoingInvoice", outgoing("job_id", job, "invoice_id", first, "entry_max", "1",
                "comment", "Only roofing")).contains("<ok/>"));
        body = call("ShowOutgoingInvoice", "invoice_id", first);
        assertTrue(body, body.contains("<comment>Only roofing</comment>") && body.contains("<description>Roofing</description>")
                && !body.contains("Tiles"));

        // The second invoice moves to job2 and to the other customer, so job lists and consumer
        // search find it only under those.
        assertTrue(call("ChangeJobOfOutgoingInvoice", "invoice_id", second, "job_id", job2).contains("<ok/>"));
        assertTrue(call("ChangeConsumerOfOutgoingInvoice", "invoice_id", second, "new_consumer", other).contains("<ok/>"));
        assertTrue(call("OutgoingInvoiceSetPaid", "invoice_id", first, "paid", "on", "comment", "paid in cash").contains("<ok/>"));

        // with_paid is needed to list the first invoice once it is paid. Without it the paid
        // invoice is hidden.
        body = call("ShowOutgoingInvoices", "job_id", job, "with_paid", "on");
        assertTrue(body, body.contains("<number>420001</number>") && !body.contains("420002"));
        assertFalse(call("ShowOutgoingInvoices", "job_id", job).contains("420001"));
        // Search matches the consumer name regardless of case.
        body = call("ShowOutgoingInvoices", "with_paid", "on", "search_string", "other customer");
        assertTrue(body, body.contains("<number>420002</number>") && !body.contains("420001"));
        body = call("DeprecatedShowOutgoingInvoices");
        // The older list shows booleans as t and f.
        assertTrue(body, body.matches("(?s).*<id>" + first + "</id>.*<paid>t</paid>.*") && body.contains("<consumer_name>Other customer</consumer_name>"));

        // An empty year leaves no number for the invoice, so the servlet answers failed. The count
        // of 2 shows that nothing was stored.
        body = call("CreateOrUpdateOutgoingInvoice", outgoing("job_id", job, "year", ""));
        assertTrue(body, body.contains("<failed/><!-- invoice id not found in invoice numbers -->"));
        assertEquals("2", value("select count(*) from db_d_outgoing_invoices where job_id in (" + job + ", " + job2 + ")"));
    }

    @Test
    public void incomingInvoiceEntriesAreAddedSplitAuthorisedAndPaid() throws Exception {
        String invoice = tag(call("CreateOrUpdateIncommingInvoice", "firm_id", firm, "year", "2042", "text", "Materials",
                "price", "1000", "price_with_vat", "1210", "job_string", "2042/1", "variable_symbol", "777",
                "tax_date_day", "1", "tax_date_month", "3", "tax_date_year", "2042", "due_date_day", "20", "due_date_month", "3",
                "due_date_year", "2042"), "invoice_id");
        // Accounting date and outcome category are shared by every entry call below.
        String[] date = {"accounting_date_day", "1", "accounting_date_month", "3", "accounting_date_year", "2042", "outcome_category", "-1"};
        assertTrue(call("AddIncommingInvoiceEntry", with(date, "invoice_id", invoice, "text", "boards", "price", "600",
                "price_with_vat", "726", "job_string", "2042/1")).contains("<ok/>"));
        assertTrue(call("AddIncommingInvoiceEntry", with(date, "invoice_id", invoice, "text", "nails", "price", "400",
                "price_with_vat", "484", "job_string", "R")).contains("<ok/>"));
        String nails = value("select id from db_d_incomming_invoice_entries where text = 'nails' and invoice_id = " + invoice);
        // Splits 150 off the 400 nails entry into a new screws entry on job 2042/2, which leaves
        // nails at 250.00.
        assertTrue(call("SplitIncommingInvoiceEntry", with(date, "invoice_id", invoice, "old_invoice_entry_id", nails,
                "old_price", "400", "old_price_with_vat", "484", "text", "screws", "price", "150", "price_with_vat", "181.5",
                "job_string", "2042/2")).contains("<ok/>"));

        String body = call("ShowIncommingInvoice2", "invoice_id", invoice);
        // The invoice carries both its own number and a year/0001 style number.
        assertTrue(body, body.contains("<number>420001</number>") && body.contains("<number>2042/0001</number>"));
        assertTrue(body, body.matches("(?s).*<text>nails</text>\\s*<price>250.00</price>.*")
                && body.matches("(?s).*<text>screws</text>\\s*<price>150.00</price>.*"));

        String boards = value("select id from db_d_incomming_invoice_entries where text = 'boards' and invoice_id = " + invoice);
        // Authorising the boards entry for 2042/1 makes the job list show 600.00 as authorised.
        assertTrue(call("AuthoriseIncommingInvoiceEntry", with(date, "entry_id", boards, "job_string", "2042/1")).contains("<ok/>"));
        String screws = value("select id from db_d_incomming_invoice_entries where text = 'screws' and invoice_id = " + invoice);
        assertTrue(call("DeleteIncommingInvoiceEntry", "entry_id", screws).contains("<ok/>"));
        body = call("ShowJobsIncommingInvoices", "job_id", job);
        assertTrue(body, body.contains("<authorised_amount>600.00</authorised_amount>") && body.contains("<sum_price>850.00</sum_price>"));

        // An authorised amount for the whole invoice sets the invoice's own authorised flag to t.
        assertTrue(call("CreateAuthorisedAmount", "invoice_id", invoice, "job_string", "2042/2", "amount", "1000", "comment", "all").contains("<ok/>"));
        assertEquals("t", value("select authorised from db_d_incomming_invoices where id = " + invoice));
        assertTrue(call("PayIncommingInvoice", "invoice_id", invoice, "paid", "on", "paid_amount", "1210", "paid_comment", "bank").contains("<ok/>"));
        // After the supplier change, filtering by supplier_id must find the invoice under the
        // other firm.
        assertTrue(call("ChangeIncommingInvoiceSupplier", "invoice_id", invoice, "firm_id", other).contains("<ok/>"));
        body = call("ShowIncommingInvoices2", "show_paid", "on", "authorised", "on", "not_authorised", "on", "supplier_id", other);
        assertTrue(body, body.contains("<text>Materials</text>") && body.contains("<paid>t</paid>") && body.contains("<paid_comment>bank</paid_comment>"));
        // show_not_paid leaves out the invoice paid above.
        assertFalse(call("ShowIncommingInvoices2", "show_not_paid", "on", "authorised", "on", "not_authorised", "on",
                "supplier_id", other).contains("<text>Materials</text>"));
    }


    @Test
    public void importRefillsTheYearsIncomingInvoices() throws Exception {
        // The firms file matches an ico to a firm name. A diary row's parico is looked up in it,
        // so the supplier is shown as "Cement works (111)".
        String firms = "<adresarf><adresarf_row><obchnazev>Cement works</obchnazev><ico>111</ico></adresarf_row></adresarf>";
        // Rows of the chosen year are imported, except the ones with an impossible day, an empty
        // amount or a non-numeric amount, which each report a failed insertion. The row from the
        // next year is not stored, and the 601 row is not listed afterwards. zakazka links a row
        // to a job in either number/year or year/number order.
        String diary = "<ucdenik>"
                + "<ucdenik_row><doklad>PF1</doklad><ucmd>501</ucmd><datum>2043-03-15</datum><parico>111</parico>"
                + "<popis>Cement delivery</popis><castka>1500,50</castka><zakazka>1/2042</zakazka></ucdenik_row>"
                + "<ucdenik_row><doklad>V0</doklad><ucmd>518</ucmd><datum>2043-02-30</datum><popis>No such day</popis><castka>1</castka></ucdenik_row>"
                + "<ucdenik_row><doklad>V2</doklad><ucmd>518</ucmd><datum>2043-04-01</datum><popis>Transport</popis><castka>300</castka></ucdenik_row>"
                + "<ucdenik_row><doklad>V6</doklad><ucmd>518</ucmd><datum>2043-04-03</datum><popis></popis><castka>1234567,89</castka><zakazka>2042/2</zakazka></ucdenik_row>"
                + "<ucdenik_row><doklad>V7</doklad><ucmd>518</ucmd><datum>2043-04-04</datum><popis>No amount</popis><castka></castka></ucdenik_row>"
                + "<ucdenik_row><doklad>V3</doklad><ucmd>518</ucmd><datum>2043-04-02</datum><popis>Broken</popis><castka>abc</castka></ucdenik_row>"
                + "<ucdenik_row><doklad>PF4</doklad><ucmd>501</ucmd><datum>2044-01-01</datum><popis>Next year</popis><castka>5</castka></ucdenik_row>"
                + "<ucdenik_row><doklad>FA5</doklad><ucmd>601</ucmd><datum>2043-01-01</datum><popis>Income</popis><castka>9</castka></ucdenik_row>"
                + "</ucdenik>";
        // A row already stored for the same year must be gone after the import, since the later
        // listing lacks Stale.
        sql("insert into db_h_incomming_invoices (money_id, supplier, description, amount, date) values ('OLD', 'x', 'Stale', 1, '2043-01-01')");
        Response r = upload(BOSS, firms, diary, "2043");
        assertTrue(r.body, r.body.contains("database insertion failed for id V3") && r.body.contains("finished..."));
        assertTrue(r.body, r.body.contains("database insertion failed for id V0") && r.body.contains("database insertion failed for id V7"));
        // "2042/2" resolves to job2, and "1234567,89" is stored as 1234567.89.
        assertEquals(job2 + " 1234567.89", value("select job_id || ' ' || amount from db_h_incomming_invoices where money_id = 'V6'"));

        String body = call("ShowIncommingInvoices", "job_id", job, "search_string", "cement", "from_day", "1", "from_month", "1", "from_year", "2043",
                "to_day", "31", "to_month", "12", "to_year", "2043");
        assertTrue(body, body.contains("<supplier>Cement works (111)</supplier>") && body.contains("<amount>1500.50</amount>")
                && body.contains("<job_id>" + job + "</job_id>"));
        // Transport has no job, so the job filter leaves it out even though the search word
        // matches.
        assertFalse(call("ShowIncommingInvoices", "job_id", job, "search_string", "transport").contains("Transport"));
        body = call("ShowIncommingInvoices", "from_day", "1", "from_month", "1", "from_year", "2043", "to_day", "31", "to_month", "12", "to_year", "2043");
        assertTrue(body, body.contains("Transport") && !body.contains("Stale") && !body.contains("Income") && !body.contains("Broken"));
        assertNull(value("select id from db_h_incomming_invoices where description = 'Next year'"));

        // The clerk lacks the supervisor right and gets Access denied from the importer.
        assertTrue(upload(CLERK, firms, diary, "2043").body.contains("Access denied"));
    }

    static Response upload(String login, String firms, String diary, String year) throws Exception {
        // The boundary must not occur inside any part. Each part starts with "--" plus the
        // boundary, and the body ends with the boundary followed by "--".
        String boundary = "----navigo-test-boundary";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String[][] files = {{"firms_xml", firms}, {"diary_xml", diary}};
        // A null file is left out, which lets a test send an upload without the diary part.
        for (String[] f : files)
            if (f[1] != null) out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"; filename=\"" + f[0]
                    + ".xml\"\r\nContent-Type: text/xml\r\n\r\n" + f[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"year\"\r\n\r\n" + year + "\r\n--" + boundary + "--\r\n")
                .getBytes(StandardCharsets.UTF_8));
        // The content type carries the boundary so the server can split the raw bytes into parts.
        return send("/invoices/IncommingInvoicesImporter", login, P, "multipart/form-data; boundary=" + boundary, out.toByteArray());
    }

    @Test
    public void anIncompleteImportChangesNothing() throws Exception {
        String firms = "<adresarf></adresarf>", diary = "<ucdenik><ucdenik_row><doklad>V9</doklad><ucmd>518</ucmd><datum>2087-05-01</datum>"
                + "<popis>Gravel</popis><castka>70</castka></ucdenik_row></ucdenik>";
        assertTrue(upload(BOSS, firms, diary, "2087").body.contains("finished..."));
        // Without the diary the importer answers "not enough data...". The rows imported by the
        // first upload must still be listed afterwards.
        assertTrue(upload(BOSS, firms, null, "2087").body.contains("not enough data..."));
        assertTrue(call("ShowIncommingInvoices", "from_day", "1", "from_month", "1", "from_year", "2087", "to_day", "31", "to_month", "12",
                "to_year", "2087").contains("Gravel"));
    }

    @Test
    public void refusesCallersWithoutTheSupervisorRight() throws Exception {
        // The invoice is inserted directly so the clerk's refused entry call has a real target.
        String invoice = value("insert into db_d_incomming_invoices (firm_id, text, price) values (" + firm + ", 'Guarded', 10) returning id");
        assertFalse(as(CLERK, "CreateOrUpdateIncommingInvoice", "firm_id", firm, "year", "2042", "text", "Sneaky").contains("<ok/>"));
        assertFalse(as(CLERK, "AddIncommingInvoiceEntry", "invoice_id", invoice, "text", "x", "price", "1", "outcome_category", "-1",
                "accounting_date_day", "1", "accounting_date_month", "1", "accounting_date_year", "2042").contains("<ok/>"));
        assertFalse(as(CLERK, "OutgoingInvoiceSetPaid", "invoice_id", "1", "paid", "on").contains("<ok/>"));
        assertFalse(as(CLERK, "CreateAuthorisedAmount", "invoice_id", invoice, "job_string", "R", "amount", "10").contains("<ok/>"));
        // No refused call may leave a row behind: no Sneaky invoice and no entries.
        assertNull(value("select id from db_d_incomming_invoices where text = 'Sneaky'"));
        assertEquals("0", value("select count(*) from db_d_incomming_invoice_entries where invoice_id = " + invoice));
    }

    @Test
    public void anInvoicePaidToTheCentIsPaidAndItsAccountMayChangeIt() throws Exception {
        // This job is owned by ACCOUNT, which is why that employee sees can_be_changed below.
        String own = job(firm, account, "Porch", 2042, 4);
        // One entry of 33.3 at 21 gives 40.293. A deposit of 40.29 paid to the cent is enough for
        // paid to be t.
        String invoice = tag(call("CreateOrUpdateOutgoingInvoice", outgoing("job_id", own, "entry_max", "1", "entry_1_price", "33.3",
                "paid_deposit", "40.29", "comment", "Tom & <Jerry>")), "invoice_id");
        assertEquals("t", value("select paid from db_d_outgoing_invoices where id = " + invoice));
        // The entry 82644.63 at 21 comes to 100000.00. The deposit of 82644.63 is free of VAT, and
        // with 17355.37 paid the two add up to 100000.00, so paid is true.
        String[] large = outgoing("job_id", own, "entry_max", "1", "entry_1_price", "82644.63", "deposit_amount", "82644.63", "deposit_vat", "0",
                "paid_deposit", "17355.37");
        String id = tag(call("CreateOrUpdateOutgoingInvoice", large), "invoice_id");
        String amounts = "select paid || ' ' || price || ' ' || deposit_amount || ' ' || paid_deposit from db_d_outgoing_invoices i, "
                + "db_d_outgoing_invoice_entries e where e.invoice_id = i.id and i.id = " + id;
        assertEquals("true 82644.63 82644.63 17355.37", value(amounts));
        // Saving the same form again must leave the paid flag and all amounts unchanged.
        assertTrue(call("CreateOrUpdateOutgoingInvoice", with(large, "invoice_id", id)).contains("<ok/>"));
        assertEquals("true 82644.63 82644.63 17355.37", value(amounts));
        String body = as(ACCOUNT, "ShowOutgoingInvoice", "invoice_id", invoice);
        assertTrue(body, body.contains("<can_be_changed/>") && body.contains("<comment>Tom &amp; &lt;Jerry&gt;</comment>"));
        assertTrue(call("ShowOutgoingInvoices", "search_string", "a&b").contains("<search_string>a&amp;b+</search_string>"));
        // A lone "." in the search must not surface an exception text in the answer.
        assertFalse(call("ShowOutgoingInvoices", "search_string", ".").contains("Exception"));
        assertTrue(call("ShowIncommingInvoices", "search_string", "a&b").contains("<search_string>a&amp;b+</search_string>"));
    }

    @Test
    public void theOldListSkipsOnlyTheInvoicesOfHiddenJobs() throws Exception {
        String vault = job(firm, boss, "Vault", 2042, 5);
        // The vault job is marked protected by SQL, so its invoices must drop out of the clerk's
        // older list.
        sql("update db_d_jobs set protected = true where id = " + vault);
        sql("insert into db_d_outgoing_invoices (job_id, consumer_id, consumer_name) values (" + vault + ", " + firm + ", 'Hidden buyer')");
        String seen = value("insert into db_d_outgoing_invoices (job_id, consumer_id, consumer_name) values (" + job + ", " + firm
                + ", 'Seen & <buyer>') returning id");
        String body = as(CLERK, "DeprecatedShowOutgoingInvoices");
        assertTrue(body, body.contains("<consumer_name>Seen &amp; &lt;buyer&gt;</consumer_name>") && !body.contains("Hidden buyer"));
        // Both rows are deleted so they do not show up in lists checked by other tests.
        sql("delete from db_d_outgoing_invoices where id = " + seen + " or consumer_name = 'Hidden buyer'");
    }

    @Test
    public void authorisedTotalsCountEveryJob() throws Exception {
        String mine = value("insert into db_d_cash_book (expense, job_id, job_string, text) values (100, " + job + ", '2042/1', 'Ladder') returning id");
        String overhead = value("insert into db_d_cash_book (expense, job_string, text) values (80, 'R', 'Rent') returning id");
        // Each cash book row gets a number and an amount authorised to job2. The totals shown
        // below include these amounts, so the total counts every job the amount went to, not only
        // the listed job.
        sql("insert into db_h_cash_book_numbers (cash_book_id, year, number) values (" + mine + ", 2042, 901), (" + overhead + ", 2042, 902);"
                + "insert into db_d_authorised_cash_book_amounts (cash_book_id, job_id, amount) values (" + mine + ", " + job2 + ", 100), ("
                + overhead + ", " + job2 + ", 80)");
        String body = call("ShowJobsIncommingInvoices", "job_id", job);
        assertTrue(body, body.matches("(?s).*<text>Ladder</text>.*<total_authorised_amount>100.00</total_authorised_amount>.*"));
        // The text "query:" in the answer would mean the listing's query failed.
        assertFalse(body, body.contains("query:"));
        body = call("ShowJobsIncommingInvoices", "job_id", "R");
        assertTrue(body, body.matches("(?s).*<text>Rent</text>.*<total_authorised_amount>80.00</total_authorised_amount>.*"));
    }

    @Test
    public void entriesAndSuppliersChangeOnlyWhereTheyCan() throws Exception {
        String invoice = value("insert into db_d_incomming_invoices (firm_id, text, price, authorised) values (" + firm + ", 'Mixed', 30, false) returning id");
        String done = value("insert into db_d_incomming_invoice_entries (invoice_id, text, price, authorised) values (" + invoice + ", 'checked', 10, true) returning id");
        sql("insert into db_d_incomming_invoice_entries (invoice_id, text, price, authorised) values (" + invoice + ", 'unchecked', 20, false)");
        // Deleting the authorised entry leaves only an unauthorised one, so the invoice stays
        // unauthorised (f).
        assertTrue(call("DeleteIncommingInvoiceEntry", "entry_id", done).contains("<ok/>"));
        assertEquals("f", value("select authorised from db_d_incomming_invoices where id = " + invoice));
        // An unknown firm id is refused, and the supplier stays the original firm.
        assertFalse(call("ChangeIncommingInvoiceSupplier", "invoice_id", invoice, "firm_id", "999999").contains("<ok/>"));
        assertEquals(firm, value("select firm_id from db_d_incomming_invoices where id = " + invoice));
    }
}
