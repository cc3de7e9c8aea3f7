/*
 * Reassigns an outgoing invoice to another job and answers ok or failed inside a
 * change_job_of_outgoing_invoice element. The invoice's current job is read first. The update is
 * allowed when the user has account rights on both the old and the new job, or holds the invoices
 * supervisor right.
 */
package cz.seltanex.navigo.invoices;

import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ServletInitializer;
import cz.seltanex.navigo.helpers.ServletProperties;

import java.io.IOException;
import java.sql.ResultSet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ChangeJobOfOutgoingInvoice extends HttpServlet {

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
                sp.out.println("<change_job_of_outgoing_invoice>");

                sp.printReceivedParameters();

                int invoiceId = sp.getIdParameter("invoice_id");
                int jobId = sp.getIdParameter("job_id");

                String query = new StringBuffer().append("select job_id from db_d_outgoing_invoices where id = ").
                        append(invoiceId).toString();
                ResultSet invoiceResult = sp.connection.createStatement().executeQuery(query);
                // Because && binds tighter than ||, the test is next() && ((rights on old job &&
                // rights on new job) || supervisor). A user with rights on the old job alone gets
                // failed, and a missing invoice always gives failed.
                if (invoiceResult.next()&&(sp.user.hasAccountRights(invoiceResult.getInt("job_id"))
                        &&sp.user.hasAccountRights(jobId)
                        || sp.user.hasRight("is invoices supervisor"))) {
                    query = new StringBuffer().
                            append("update db_d_outgoing_invoices set job_id = ").append(jobId).
                            append(" where id = ").append(invoiceId).toString();
                    // The update has no inner try, so if it fails control jumps to the outer
                    // handler and neither a failed marker nor the closing element is printed.
                    sp.connection.createStatement().executeUpdate(query);
                    sp.out.println("<ok/>");
                } else {
                    sp.out.println("<failed/>");
                }

                sp.out.println("</change_job_of_outgoing_invoice>");
            }

            sp.connection.close();
        } catch (Exception ex) {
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
