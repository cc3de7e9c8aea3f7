/*
 * Adds one line item to an incoming invoice and marks the whole invoice as unauthorised again,
 * answering with an XML fragment wrapped in an add_incomming_invoice_entry element. processRequest
 * gets a ServletProperties bundle from ServletInitializer that supplies the user, the request
 * parameters, the database connection and the output writer, and it writes nothing when there is
 * no user. The insert and the invoice update go to the database as one begin/commit batch through
 * a single prepared statement, so the new entry and the reset flag are stored together. An
 * exception outside the inner execution block sends a rollback before the error is reported.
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

public class AddIncommingInvoiceEntry extends HttpServlet {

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
                sp.out.println("<add_incomming_invoice_entry>");

                sp.printReceivedParameters();

                int invoice_id = sp.getIdParameter("invoice_id");
                String date = sp.getDateString("accounting_date_day", "accounting_date_month", "accounting_date_year");

                // All three conditions must hold before anything is written: an id above -1, the
                // invoices supervisor right, and a non-null date assembled from the day, month and
                // year parameters. Otherwise only the empty wrapper element is returned.
                if (invoice_id > -1 && sp.user.hasRight("is invoices supervisor") && date != null) {

                    // The invoice id is appended into the trailing update, and the entry values
                    // use the eight placeholders. A new entry always starts with authorised false,
                    // and the parent invoice's flag is cleared in the same transaction.
                    String query = new StringBuffer().append(
                            "begin;insert into db_d_incomming_invoice_entries (invoice_id, text, price, price_with_vat, job_string, job_id, authorised, category_id, accounting_date) values ( ? , ? , ? , ? , ? , ? , false, ?, ?);update db_d_incomming_invoices set authorised = false where id = ").append(invoice_id).append(";").append("commit;").append("").toString();
                    PreparedStatement statement = sp.connection.prepareStatement(query);
                    statement.setInt(1, invoice_id);
                    statement.setString(2, sp.getStringParameter("text"));
                    statement.setFloat(3, sp.getFloatParameter("price"));
                    statement.setFloat(4, sp.getFloatParameter("price_with_vat"));
                    statement.setString(5, sp.getStringParameter("job_string"));

                    // The job string is resolved to a job id. When that succeeds, the id fills
                    // placeholder 6. Otherwise job_id is bound as NULL and only the text is kept.
                    int jobId = sp.commonDataHelper.getIdFromJobString(sp.getStringParameter("job_string"));
                    if (jobId > -1) {
                        statement.setString(5, sp.getStringParameter("job_string"));
                        statement.setInt(6, jobId);
                    } else {
                        // An unresolved string other than the literal R is wrapped in markers, so
                        // an input of abc is stored as " ?? abc ?? ".
                        String jobString = sp.getStringParameter("job_string").trim();
                        if (jobString.equals("R")) {
                            statement.setString(5, "R");
                        } else {
                            statement.setString(5, new StringBuffer().append(" ?? ").append(jobString).append(" ?? ").toString());
                        }
                        statement.setString(6, null);
                    }
                    // Only exactly -1 stores a NULL category, and any other value, including other
                    // negatives, is bound as the category id.
                    if (sp.getIntParameter("outcome_category") == -1) {
                        statement.setString(7, null);
                    } else {
                        statement.setInt(7, sp.getIntParameter("outcome_category"));
                    }

                    statement.setString(8, date);

                    // Failures of the batch itself are reported inside the wrapper by
                    // ExceptionHandler, so they never reach the outer rollback path.
                    try {
                        statement.executeUpdate();
                        sp.out.println("<ok/>");
                    } catch (Exception ex) {
                        ExceptionHandler.process(sp, ex);
                    }

                }
                sp.out.println("</add_incomming_invoice_entry>");
            }
            sp.connection.close();
        } catch (Exception ex) {
            // The rollback runs on the same connection so that a begin already sent is undone. A
            // failure of the rollback itself is reported before the original exception.
            try {
                sp.connection.createStatement().executeUpdate("rollback");
            } catch (Exception eex) {
                ExceptionHandler.process(sp, eex);
            }
            ExceptionHandler.process(sp, ex);
        }

        // The writer is closed after either path, which ends the response.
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
