/*
 * Removes one partial account from a job, given account_id and job_id. The caller must be able to
 * see the job and the firm, person and address from the request, and must hold the "can set
 * partial accounts" right. The reply echoes the parameters and the job id, then ok or failed for
 * the delete; if a check fails, only the wrapper is returned.
 */
package cz.seltanex.navigo.jobsandactions;

import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ServletInitializer;
import cz.seltanex.navigo.helpers.ServletProperties;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeletePartialAccount extends HttpServlet {


    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    @Override
    public void destroy() {
    }

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        ServletProperties sp = null;

        try {

            sp = ServletInitializer.initialize(request, response);
            if (sp.user != null) {
                sp.out.println("<delete_partial_account>");
                sp.printReceivedParameters();

                int accountId = sp.getIdParameter("account_id");
                int jobId = sp.getIdParameter("job_id");
                int firmId = sp.getIdParameter("firm_id");
                // The date string is computed, but its result is not used.
                sp.getDateString("end_date_day", "end_date_month", "end_date_year");
                // The job id is echoed before any check, so it appears even when job_id is missing
                // and reads -1.
                sp.out.println("<job_id>" + jobId + "</job_id>");

                // Both ids must be above -1; the firm, person and address ids are also taken from
                // request parameters.
                if (accountId > -1 && jobId > -1 && sp.user.canSeeJob(jobId) && sp.user.canSeeFirm(firmId)
                        && sp.user.canSeePerson(sp.getIdParameter("person_id"))
                        && sp.user.canSeeAddress(sp.getIdParameter("address_id"))) {

                    //musi mit rights na partial accounts
                    if (sp.user.hasRight("can set partial accounts")) {

                        String query;

                        // A pair with no matching row still prints ok, because the count of
                        // deleted rows is not checked.
                        query = "delete from db_d_partial_accounts where account_id = " + accountId + " and job_id = " + jobId;
                        try {
                            sp.connection.createStatement().executeUpdate(query);
                            sp.out.println("<ok/>");
                        } catch (Exception ex) {
                            // A failed delete is reported inside the wrapper; the closing tag and
                            // the connection close still follow.
                            sp.out.println("<failed/>");
                            ExceptionHandler.process(sp, ex);
                        }
                    }
                }
                sp.out.println("</delete_partial_account>");
            }
            // The connection is closed whether or not a user was found.
            sp.connection.close();
        } catch (Exception ex) {
            ExceptionHandler.process(sp, ex);
        }
        sp.out.close();
    }

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /**
     * Handles the HTTP <code>GET</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // GET and POST requests are handled identically.
        processRequest(request, response);
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Returns a short description of the servlet.
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }// </editor-fold>
}
