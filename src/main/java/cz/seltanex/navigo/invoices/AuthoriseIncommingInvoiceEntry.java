/*
 * Marks one incoming invoice entry as authorised by the current user, sets its job, category and
 * accounting date, and then recomputes whether the parent invoice is fully authorised. Permission
 * and job id come together from canAuthoriseAmountGetJobId. A result of -1 is still accepted for
 * users holding the overhead outcomes supervisor right, and in that case the entry gets no job.
 * Both updates run in one begin/commit batch, and errors outside the inner execution trigger a
 * rollback before they are reported.
 */
package cz.seltanex.navigo.invoices;

import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ServletInitializer;
import cz.seltanex.navigo.helpers.ServletProperties;

import java.io.IOException;
import java.sql.PreparedStatement;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthoriseIncommingInvoiceEntry extends HttpServlet {


    @Override
    public void init(ServletConfig config)
            throws ServletException {
        super.init(config);
    }

    public void destroy() {
    }

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        ServletProperties sp = null;
        try {
            sp = ServletInitializer.initialize(request, response);
            if (sp.user != null) {
                sp.out.println("<authorise_incomming_invoice_entry>");

                sp.printReceivedParameters();

                int entryId = sp.getIdParameter("entry_id");
                int jobId = sp.user.canAuthoriseAmountGetJobId(sp.getStringParameter("job_string"));
                String date = sp.getDateString("accounting_date_day", "accounting_date_month", "accounting_date_year");

                // Job ids below -1 are rejected outright, while -1 passes only with the overhead
                // outcomes supervisor right. For example, jobId 5 passes for any user and jobId -2
                // never does.
                if (entryId > -1 && date!=null && (jobId > -1 || (jobId == -1 && sp.user.hasRight("overhead outcomes supervisor")))) {
                    // After the entry update, the second statement sets the parent invoice's flag
                    // to false if any entry with the same invoice_id is still unauthorised, and to
                    // true otherwise. Placeholders 7 and 8 both find that invoice through the
                    // entry id.
                    String query = "begin;update db_d_incomming_invoice_entries set job_id = ?, job_string = ?, authorised_by = ? , date_of_authorisation = now(), authorised = true, category_id = ?, accounting_date = ? where id = ? ;update db_d_incomming_invoices set   authorised =     case when (select count(id) from db_d_incomming_invoice_entries where invoice_id in (select invoice_id from db_d_incomming_invoice_entries where id = ? ) and authorised = false) > 0 then      false    else       true    end  where id in (select invoice_id from db_d_incomming_invoice_entries where id = ? );commit;";
                    PreparedStatement statement = sp.connection.prepareStatement(query);
                    // A -1 job id is stored as NULL, never as -1.
                    if (jobId == -1) {
                        statement.setString(1, null);
                    } else {
                        statement.setInt(1, jobId);
                    }
                    sp.out.println("jobid: "+jobId);
                    statement.setString(2, sp.getStringParameter("job_string"));
                    // authorised_by records the acting user's id, while date_of_authorisation
                    // comes from the database's now().
                    statement.setInt(3, sp.user.getId());
                    // Any negative category stores NULL here, not only -1.
                    if (sp.getIntParameter("outcome_category") < 0) {
                        statement.setString(4, null);
                    } else {
                        statement.setInt(4, sp.getIntParameter("outcome_category"));
                    }
                    statement.setString(5, date);
                    statement.setInt(6, entryId);
                    statement.setInt(7, entryId);
                    statement.setInt(8, entryId);
                    // Errors from the batch are reported inside the wrapper, so the closing
                    // element is still printed.
                    try {
                        statement.executeUpdate();
                        sp.out.println("<ok/>");
                    } catch (Exception ex) {
                        ExceptionHandler.process(sp, ex);
                    }
                }
                sp.out.println("</authorise_incomming_invoice_entry>");
            }
            sp.connection.close();
        } catch (Exception ex) {
            try {
                // The rollback undoes a begin that was already sent on this connection before the
                // original exception is reported.
                sp.connection.createStatement().executeUpdate("rollback");
            } catch (Exception eex) {
                ExceptionHandler.process(sp, eex);
            }
            ExceptionHandler.process(sp, ex);
        }

        sp.out.close();
    }

    /**
     * GET and POST are handled identically by processRequest.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    public String getServletInfo() {
        return "Short description";
    }
}
