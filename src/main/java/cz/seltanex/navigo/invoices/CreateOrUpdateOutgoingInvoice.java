/*
 * Creates or updates an outgoing invoice and its line entries from request parameters, and replies
 * with an XML-like element naming the invoice id or a failure marker. processRequest gets a
 * per-request ServletProperties from ServletInitializer, which supplies the user, the connection,
 * the output writer and the parameter readers. An invoice_id above -1 selects the update path and
 * any lower value selects the create path; both require the consumer firm to be visible and
 * account rights on the job or the supervisor right. Each path opens a transaction with "begin;"
 * in its first statement, writes the entries, recomputes the paid flag, and then commits or rolls
 * back. canEditStoredInvoice repeats the rights check against the stored row before an update.
 */
package cz.seltanex.navigo.invoices;

import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ServletInitializer;
import cz.seltanex.navigo.helpers.ServletProperties;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds no instance fields; all state lives in local variables and in the per-request
 * ServletProperties.
 */
public class CreateOrUpdateOutgoingInvoice extends HttpServlet {


    /**
     * Only delegates to HttpServlet.init so the servlet config is stored; no connection is opened
     * here, because each request obtains its own.
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    /**
     * Empty because nothing is held across requests; each request closes its own connection in
     * processRequest.
     */
    public void destroy() {
    }

    /**
     * Writes one create_or_update_outgoing_invoice element when a user is resolved. A failure
     * inside a branch prints failed with a branch marker, rolls back the open transaction and
     * passes the exception to ExceptionHandler.
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Declared before the try so that the catch block and the closing of sp.out after it can
        // refer to it.
        ServletProperties sp = null;
        try {
            sp = ServletInitializer.initialize(request, response);
            // Without a resolved user no element is written at all, but the connection is still
            // closed below.
            if (sp.user != null) {
                sp.out.println("<create_or_update_outgoing_invoice>");

                sp.printReceivedParameters();

                // The branch choice below treats any invoice_id above -1 as an existing invoice,
                // and -1 or lower as a request to create one.
                int job_id = sp.getIdParameter("job_id");
                sp.getIdParameter("firm_id");
                int type_id = sp.getIdParameter("type_id");
                int invoice_id = sp.getIdParameter("invoice_id");
                int consumer_id = sp.getIdParameter("consumer_id");

                // Update path. The consumer and job rights are checked on the submitted values
                // first, and canEditStoredInvoice then checks the same rule against the stored
                // row, so both the old and the new owner must be allowed. Because the check comes
                // last, its extra query runs only when the cheaper checks pass. If any check
                // fails, neither branch runs and only the empty element is written.
                if (invoice_id > -1 && sp.user.canSeeFirm(consumer_id) && (sp.user.hasAccountRights(job_id) || sp.user.hasRight("is invoices supervisor")) && canEditStoredInvoice(sp, invoice_id)) {
                    // Starting with "begin;" opens a transaction that stays open across the later
                    // statements until the commit or rollback below. The placeholder order must
                    // match setter indexes 1 to 44, with the row id last at 44.
                    String q = "begin;update db_d_outgoing_invoices set"
                            + " our_name = ? , "
                            + " our_info = ? , "
                            + " our_vat_number = ? , "
                            + " our_company_id = ? , "
                            + " our_bank_account = ? , "
                            + " our_street = ? , "
                            + " our_number = ? , "
                            + " our_city = ? , "
                            + " our_zip_code = ? , "
                            + " our_state = ? , "
                            + " consumer_name = ? , "
                            + " consumer_company_id = ? , "
                            + " consumer_vat_number = ? , "
                            + " consumer_bank_account = ? , "
                            + " consumer_id = ? , "
                            + " due_date = ? , "
                            + " tax_date = ? , "
                            + " creation_date = ? , "
                            + " type_id = ? , "
                            + " job_id = ? , "
                            + " comment = ? , "
                            + " consumer_registered_street = ? , "
                            + " consumer_registered_number = ? , "
                            + " consumer_registered_zip_code = ? , "
                            + " consumer_registered_city = ? , "
                            + " consumer_registered_state = ? , "
                            + " consumer_mail_street = ? , "
                            + " consumer_mail_number = ? , "
                            + " consumer_mail_zip_code = ? , "
                            + " consumer_mail_city = ? , "
                            + " consumer_mail_state = ? , "
                            + " ending_comment = ? , "
                            + " deposit_description = ? , "
                            + " deposit_amount = ? , "
                            + " deposit_vat = ? , "
                            + " created_by = ? , "
                            + " our_iban = ? , "
                            + " consumer_iban = ? , "
                            + " paid_deposit = ? , "
                            + " payed_with_cash = ? , "
                            + " currency_id = ? , "
                            + " conversion = ? , "
                            + " language_id = ? "
                            + " where id = ? ;";
                    PreparedStatement s = sp.connection.prepareStatement(q);
                    s.setString(1, sp.getStringParameter("our_name"));
                    s.setString(2, sp.getStringParameter("our_info"));
                    s.setString(3, sp.getStringParameter("our_vat_number"));
                    s.setString(4, sp.getStringParameter("our_company_id"));
                    s.setString(5, sp.getStringParameter("our_bank_account"));
                    s.setString(6, sp.getStringParameter("our_street"));
                    s.setString(7, sp.getStringParameter("our_number"));
                    s.setString(8, sp.getStringParameter("our_city"));
                    s.setString(9, sp.getStringParameter("our_zip_code"));
                    s.setString(10, sp.getStringParameter("our_state"));
                    s.setString(11, sp.getStringParameter("consumer_name"));
                    s.setString(12, sp.getStringParameter("consumer_company_id"));
                    s.setString(13, sp.getStringParameter("consumer_vat_number"));
                    s.setString(14, sp.getStringParameter("consumer_bank_account"));
                    s.setInt(15, consumer_id);
                    // Each date is built from separate day, month and year parameters and is bound
                    // as text.
                    s.setString(16, sp.getDateString("due_date_day", "due_date_month", "due_date_year"));
                    s.setString(17, sp.getDateString("tax_date_day", "tax_date_month", "tax_date_year"));
                    s.setString(18, sp.getDateString("creation_date_day", "creation_date_month", "creation_date_year"));
                    s.setInt(19, type_id);
                    s.setInt(20, job_id);
                    s.setString(21, sp.getStringParameter("comment"));
                    s.setString(22, sp.getStringParameter("consumer_registered_street"));
                    s.setString(23, sp.getStringParameter("consumer_registered_number"));
                    s.setString(24, sp.getStringParameter("consumer_registered_zip_code"));
                    s.setString(25, sp.getStringParameter("consumer_registered_city"));
                    s.setString(26, sp.getStringParameter("consumer_registered_state"));
                    s.setString(27, sp.getStringParameter("consumer_mail_street"));
                    s.setString(28, sp.getStringParameter("consumer_mail_number"));
                    s.setString(29, sp.getStringParameter("consumer_mail_zip_code"));
                    s.setString(30, sp.getStringParameter("consumer_mail_city"));
                    s.setString(31, sp.getStringParameter("consumer_mail_state"));
                    s.setString(32, sp.getStringParameter("ending_comment"));
                    s.setString(33, sp.getStringParameter("deposit_description"));
                    // Stays 0 when no deposit is given, so the paid check below subtracts nothing
                    // for it.
                    double depositAmountWithVat = 0;
                    // An empty deposit_amount stores null in both deposit_amount and deposit_vat
                    // rather than zero.
                    if (!sp.getStringParameter("deposit_amount").equals("")) {
                        double depositAmount = sp.getDoubleParameter("deposit_amount");
                        // Deposits are stored as absolute values, so -500 becomes 500.
                        if (depositAmount < 0) {
                            depositAmount = 0 - depositAmount;
                        }
                        s.setDouble(34, depositAmount);
                        // Gross deposit = net × (1 + VAT/100): 1000 at VAT 21 gives 1000 × 1.21 =
                        // 1210. The cast to double keeps 21 / 100 from being integer division,
                        // which would yield 0.
                        depositAmountWithVat = depositAmount * (((double) sp.getIdParameter("deposit_vat") / 100) + 1);
                        // VAT is read as an integer percentage and bound with setFloat.
                        s.setFloat(35, sp.getIdParameter("deposit_vat"));
                    } else {
                        s.setString(34, null);
                        s.setString(35, null);
                    }
                    // created_by is set to the current user on every update, not only on creation.
                    s.setInt(36, sp.user.getId());
                    s.setString(37, sp.getStringParameter("our_iban"));
                    s.setString(38, sp.getStringParameter("consumer_iban"));
                    double paidDeposit = 0;
                    // An empty or zero paid_deposit stores null and leaves paidDeposit at 0. The
                    // || short-circuits, so getDoubleParameter is not reached for an empty string.
                    if (sp.getStringParameter("paid_deposit").equals("") || sp.getDoubleParameter("paid_deposit") == 0) {
                        s.setString(39, null);
                    } else {
                        paidDeposit = sp.getDoubleParameter("paid_deposit");
                        // Same sign rule as the deposit: a negative amount is flipped to positive.
                        if (paidDeposit < 0) {
                            paidDeposit = 0 - paidDeposit;
                        }
                        s.setDouble(39, paidDeposit);
                    }
                    // A payed_with_cash value of 0 stores true, and any other value stores false.
                    if (sp.getIntParameter("payed_with_cash") == 0) {
                        s.setBoolean(40, true);
                    } else {
                        s.setBoolean(40, false);
                    }
                    s.setInt(41, sp.getIdParameter("currency_id"));
                    // The conversion rate is bound with setFloat, so it carries only single
                    // precision.
                    s.setFloat(42, sp.getFloatParameter("conversion"));
                    s.setInt(43, sp.getIdParameter("language_id"));
                    // The row key is bound last to match the trailing where id = ?.
                    s.setInt(44, invoice_id);
                    // Everything from here to the commit runs in the transaction opened by begin.
                    // Any exception prints failed with marker 2, rolls back and reports the
                    // exception.
                    try {
                        s.executeUpdate();

                        /* delete all entries for this invoice */
                        q = "delete from db_d_outgoing_invoice_entries where invoice_id = ? ";
                        // Entries are replaced as a whole: all stored rows for the invoice are
                        // deleted and the submitted ones are reinserted, so any entry absent from
                        // the request is dropped.
                        PreparedStatement s2 = sp.connection.prepareStatement(q);
                        s2.setInt(1, invoice_id);
                        s2.executeUpdate();

                        /* insert all entries from request */
                        int max_i = sp.getIdParameter("entry_max");
                        /* check if added and calculate price in same time */
                        double totalPriceWithVat = 0;
                        // Walks entry indexes from entry_max down to 1, so index 0 is never read.
                        // Each kept entry stores its index as order_number, which means gaps in
                        // the numbering are kept.
                        for (int i = max_i; i > 0; i--) {
                            // An entry is kept only if its description is non-empty and its type
                            // id is above -1. Skipped entries add nothing to the total.
                            if (sp.getStringParameter("entry_" + i + "_description").length() > 0 && sp.getIdParameter("entry_" + i + "_type_id") > -1) {
                                // Adds the gross price using the same formula as the deposit:
                                // price 100 at VAT 21 adds 121.
                                totalPriceWithVat = totalPriceWithVat + (sp.getDoubleParameter("entry_" + i + "_price") * (((double) sp.getIdParameter("entry_" + i + "_vat") / 100) + 1));
                                q = "insert into db_d_outgoing_invoice_entries (type_id, invoice_id, description, price, vat, order_number) values ( ? , ? , ? , ? , ? , ? );";
                                // A new statement is prepared for each entry here, whereas the
                                // create path prepares once and rebinds.
                                s2 = sp.connection.prepareStatement(q);
                                // Indexes follow the column list, not the binding order:
                                // invoice_id is 2 and type_id is 1.
                                s2.setInt(2, invoice_id);
                                s2.setInt(1, sp.getIdParameter("entry_" + i + "_type_id"));
                                s2.setString(3, sp.getStringParameter("entry_" + i + "_description"));
                                s2.setDouble(4, sp.getDoubleParameter("entry_" + i + "_price"));
                                s2.setInt(5, sp.getIdParameter("entry_" + i + "_vat"));
                                s2.setInt(6, i);
                                s2.executeUpdate();
                            }
                        }
                        // if paied to the cent, set paid = true
                        totalPriceWithVat = totalPriceWithVat - paidDeposit - depositAmountWithVat;
                        // The invoice counts as paid when the entries' gross total minus the paid
                        // deposit minus the gross deposit lies within half a cent of zero in
                        // either direction. For example, entries of 1210, a deposit of 1000 at 21%
                        // (1210) and no paid deposit give 0, so the flag is true; a remainder of
                        // 0.01 leaves it false. The tolerance absorbs floating-point rounding in
                        // the sums.
                        boolean paied = false;
                        if (Math.abs(totalPriceWithVat) < 0.005) {
                            paied = true;
                        }
                        // The flag is recomputed on every save, so a paid invoice becomes unpaid
                        // if new entries raise the total.
                        q = "update db_d_outgoing_invoices set paid = ? where id = ? ";
                        s2 = sp.connection.prepareStatement(q);
                        s2.setBoolean(1, paied);
                        s2.setInt(2, invoice_id);
                        s2.executeUpdate();

                        // Commits the transaction opened by begin; only after this are the id and
                        // ok written.
                        sp.connection.prepareStatement("commit;").executeUpdate();
                        sp.out.println("<invoice_id>" + invoice_id + "</invoice_id><ok/>");
                    } catch (Exception ex) {
                        // Marker 2 identifies a failure on the update path; the create path uses
                        // marker 1.
                        sp.out.println("<failed/><!-- 2 -->");
                        /* roll back all database changes */
                        sp.connection.prepareStatement("rollback;").executeUpdate();
                        ExceptionHandler.process(sp, ex);
                    }
                } else if (!(invoice_id > -1) && sp.user.canSeeFirm(consumer_id) && (sp.user.hasAccountRights(job_id) || sp.user.hasRight("is invoices supervisor"))) {
                    // finishing_comment is filled with an empty literal, so the 43 placeholders
                    // start at our_name. Their order differs from the update (created_by is 22
                    // here and 36 there), so setter indexes cannot be copied between the two
                    // branches.
                    String q = "begin;insert into db_d_outgoing_invoices (finishing_comment , our_name , our_info , our_vat_number , our_company_id , our_bank_account , our_street , "
                            + " our_number , our_city , our_zip_code , our_state , consumer_name, consumer_company_id, consumer_vat_number, consumer_bank_account, consumer_id, due_date,"
                            + " tax_date, creation_date, type_id, job_id, comment, created_by , consumer_registered_street , consumer_registered_number , consumer_registered_zip_code ,"
                            + " consumer_registered_city , consumer_registered_state , consumer_mail_street , consumer_mail_number , consumer_mail_zip_code , consumer_mail_city , "
                            + " consumer_mail_state , ending_comment , deposit_description , deposit_amount , deposit_vat , our_iban , consumer_iban , paid_deposit ,"
                            + " payed_with_cash , currency_id,  conversion,  language_id ) values ( '', ? , ? , ? , ? , ? , ? , ? , ? ,"
                            + " ? , ? , ? , ? , ? , ? , ? , ? , ? , ? ,"
                            + " ? , ? , ? , ? , ? , ? , ? , ? , ? , ? ,"
                            + " ? , ? , ? , ? , ? , ? , ? , ? , ? , ? ,"
                            + " ? , ? , ? , ? , ?);";
                    PreparedStatement s = sp.connection.prepareStatement(q);
                    // The try begins before binding, so a failure while reading parameters is also
                    // rolled back and reported with marker 1.
                    try {
                        s.setString(1, sp.getStringParameter("our_name"));
                        s.setString(2, sp.getStringParameter("our_info"));
                        s.setString(3, sp.getStringParameter("our_vat_number"));
                        s.setString(4, sp.getStringParameter("our_company_id"));
                        s.setString(5, sp.getStringParameter("our_bank_account"));
                        s.setString(6, sp.getStringParameter("our_street"));
                        s.setString(7, sp.getStringParameter("our_number"));
                        s.setString(8, sp.getStringParameter("our_city"));
                        s.setString(9, sp.getStringParameter("our_zip_code"));
                        s.setString(10, sp.getStringParameter("our_state"));
                        s.setString(11, sp.getStringParameter("consumer_name"));
                        s.setString(12, sp.getStringParameter("consumer_company_id"));
                        s.setString(13, sp.getStringParameter("consumer_vat_number"));
                        s.setString(14, sp.getStringParameter("consumer_bank_account"));
                        s.setInt(15, consumer_id);
                        s.setString(16, sp.getDateString("due_date_day", "due_date_month", "due_date_year"));
                        s.setString(17, sp.getDateString("tax_date_day", "tax_date_month", "tax_date_year"));
                        s.setString(18, sp.getDateString("creation_date_day", "creation_date_month", "creation_date_year"));
                        s.setInt(19, type_id);
                        s.setInt(20, job_id);
                        s.setString(21, sp.getStringParameter("comment"));
                        s.setInt(22, sp.user.getId());
                        s.setString(23, sp.getStringParameter("consumer_registered_street"));
                        s.setString(24, sp.getStringParameter("consumer_registered_number"));
                        s.setString(25, sp.getStringParameter("consumer_registered_zip_code"));
                        s.setString(26, sp.getStringParameter("consumer_registered_city"));
                        s.setString(27, sp.getStringParameter("consumer_registered_state"));
                        s.setString(28, sp.getStringParameter("consumer_mail_street"));
                        s.setString(29, sp.getStringParameter("consumer_mail_number"));
                        s.setString(30, sp.getStringParameter("consumer_mail_zip_code"));
                        s.setString(31, sp.getStringParameter("consumer_mail_city"));
                        s.setString(32, sp.getStringParameter("consumer_mail_state"));
                        s.setString(33, sp.getStringParameter("ending_comment"));
                        s.setString(34, sp.getStringParameter("deposit_description"));
                        double depositAmountWithVat = 0;
                        if (!sp.getStringParameter("deposit_amount").equals("")) {
                            double depositAmount = sp.getDoubleParameter("deposit_amount");
                            if (depositAmount < 0) {
                                depositAmount = 0 - depositAmount;
                            }
                            depositAmountWithVat = depositAmount * (((double) sp.getIdParameter("deposit_vat") / 100) + 1);
                            s.setDouble(35, depositAmount);
                            s.setFloat(36, sp.getIdParameter("deposit_vat"));
                        } else {
                            s.setString(35, null);
                            s.setString(36, null);
                        }
                        s.setString(37, sp.getStringParameter("our_iban"));
                        s.setString(38, sp.getStringParameter("consumer_iban"));
                        double paidDeposit = 0;
                        if (sp.getStringParameter("paid_deposit").equals("") || sp.getDoubleParameter("paid_deposit") == 0) {
                            s.setString(39, null);
                        } else {
                            paidDeposit = sp.getDoubleParameter("paid_deposit");
                            if (paidDeposit < 0) {
                                paidDeposit = 0 - paidDeposit;
                            }
                            s.setDouble(39, paidDeposit);
                        }
                        // Same cash rule as the update: a value of 0 stores true.
                        if (sp.getIdParameter("payed_with_cash") == 0) {
                            s.setBoolean(40, true);
                        } else {
                            s.setBoolean(40, false);
                        }
                        s.setInt(41, sp.getIdParameter("currency_id"));
                        s.setFloat(42, sp.getFloatParameter("conversion"));
                        s.setInt(43, sp.getIdParameter("language_id"));
                        s.executeUpdate();

                        /* get current invoice number id */
                        q = "select currval('db_d_outgoing_invoices_id_seq'::text);";
                        // PostgreSQL's currval returns the value that the id sequence last
                        // produced in this session. Because the insert just ran on this same
                        // connection, that value is the new row's id. This must run before
                        // anything else on the connection draws from that sequence.
                        PreparedStatement s3 = sp.connection.prepareStatement(q);
                        ResultSet r3 = s3.executeQuery();
                        // Moves to the single result row, whose value is read by the column name
                        // currval.
                        r3.next();

                        /* set current id to invoice variable */
                        invoice_id = r3.getInt("currval");

                        /* assign number to invoice */
                        q = "select assign_number_to_outgoing_invoice( ? , ? , ? );";
                        // The database function receives the new id, the year and the series
                        // number. Whether a number was actually recorded is checked later against
                        // db_h_outgoing_invoice_numbers rather than taken from this call.
                        PreparedStatement assignNumberStatement = sp.connection.prepareStatement(q);
                        assignNumberStatement.setInt(1, invoice_id);
                        assignNumberStatement.setInt(2, sp.getIdParameter("year"));
                        assignNumberStatement.setInt(3, sp.getIdParameter("series_number"));
                        assignNumberStatement.executeQuery();

                        /* insert all entries from request */
                        int max_i = sp.getIdParameter("entry_max");
                        // One statement is prepared and rebound for every entry. invoice_id at
                        // index 5 is bound once and reused for each execution.
                        q = "insert into db_d_outgoing_invoice_entries (type_id, description, price, vat, invoice_id, order_number) values ( ? , ? , ? , ? , ? , ? );";
                        PreparedStatement s2 = sp.connection.prepareStatement(q);
                        s2.setInt(5, invoice_id);
                        double totalPriceWithVat = 0;
                        // Indexes run upward from 1 to entry_max here, with the same keep rule and
                        // order_number as in the update path.
                        for (int i = 1; i <= max_i; i++) {
                            if (sp.getStringParameter("entry_" + i + "_description").length() > 0 && sp.getIdParameter("entry_" + i + "_type_id") > -1) {
                                totalPriceWithVat = totalPriceWithVat + (sp.getDoubleParameter("entry_" + i + "_price") * (((double) sp.getIdParameter("entry_" + i + "_vat") / 100) + 1));
                                s2.setInt(1, sp.getIdParameter("entry_" + i + "_type_id"));
                                s2.setString(2, sp.getStringParameter("entry_" + i + "_description"));
                                s2.setDouble(3, sp.getDoubleParameter("entry_" + i + "_price"));
                                s2.setInt(4, sp.getIdParameter("entry_" + i + "_vat"));
                                s2.setInt(6, i);
                                s2.executeUpdate();
                            }
                        }

                        /* check that a number was assigned to the invoice */
                        q = "select invoice_id from db_h_outgoing_invoice_numbers where invoice_id = ? ";
                        // The lookup result is kept in r3 and read only after the paid flag is
                        // written. This way, a missing number rolls back the flag update together
                        // with everything else.
                        s2 = sp.connection.prepareStatement(q);
                        s2.setInt(1, invoice_id);
                        r3 = s2.executeQuery();

                        // if paied to the cent, set paid = true
                        totalPriceWithVat = totalPriceWithVat - paidDeposit - depositAmountWithVat;
                        // Same half-cent paid rule as the update path.
                        boolean paied = false;
                        if (Math.abs(totalPriceWithVat) < 0.005) {
                            paied = true;
                        }
                        q = "update db_d_outgoing_invoices set paid = ? where id = ? ";
                        s2 = sp.connection.prepareStatement(q);
                        s2.setBoolean(1, paied);
                        s2.setInt(2, invoice_id);
                        s2.executeUpdate();

                        // A row means a number exists, so the transaction commits and the new id
                        // is returned. With no row, the invoice, its entries and the numbering
                        // call are all rolled back together.
                        if (r3.next()) {
                            sp.connection.prepareStatement("commit;").executeUpdate();
                            sp.out.println("<invoice_id>" + invoice_id + "</invoice_id><ok/>");
                        } else {
                            /* roll back all database changes, no number was assigned */
                            sp.connection.prepareStatement("rollback;").executeUpdate();
                            // Reports the failure without calling ExceptionHandler, because no
                            // exception was raised.
                            sp.out.println("<failed/><!-- invoice id not found in invoice numbers -->");
                        }
                    } catch (Exception ex) {
                        // Marker 1 identifies a failure on the create path.
                        sp.out.println("<failed/><!-- 1 -->");
                        /* roll back all database changes */
                        sp.connection.prepareStatement("rollback;").executeUpdate();
                        ExceptionHandler.process(sp, ex);
                    }
                }
                // The closing tag is written whether a branch succeeded, failed or did not run at
                // all. It is skipped only when there is no user or when an exception escaped to
                // the outer catch.
                sp.out.println("</create_or_update_outgoing_invoice>");
            }
            sp.connection.close();
        } catch (Exception ex) {
            // Catches anything not handled inside the branches, including failures from
            // initialize, the rights checks or canEditStoredInvoice.
            ExceptionHandler.process(sp, ex);
        }
        // The writer is closed after both normal and exceptional completion of the try.
        sp.out.close();
    }

    /**
     * Returns whether the current user may edit the invoice as it is stored. The stored consumer
     * firm must be visible, and the user needs account rights on the stored job or the supervisor
     * right. When no row has the id, the method returns true, and the update that follows then
     * matches no invoice row.
     */
    private boolean canEditStoredInvoice(ServletProperties sp, int invoiceId) throws Exception {
        PreparedStatement s = sp.connection.prepareStatement("select consumer_id, job_id from db_d_outgoing_invoices where id = ? ");
        s.setInt(1, invoiceId);
        ResultSet r = s.executeQuery();
        if (!r.next()) {
            return true;
        }
        // Applies the same rule used on the request values in processRequest, but to the stored
        // consumer and job ids.
        return sp.user.canSeeFirm(r.getInt("consumer_id"))
                && (sp.user.hasAccountRights(r.getInt("job_id")) || sp.user.hasRight("is invoices supervisor"));
    }

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /**
     * Handles the HTTP <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // GET and POST are handled identically, so the parameters may arrive either in the query
        // string or in the body.
        processRequest(request, response);
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Same handling as GET; both methods run the full create or update logic.
        processRequest(request, response);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }// </editor-fold>
}
