/*
 * Replaces the prepaid entry of one action type on a job. All rows for that job and action type
 * are deleted first. When a positive amount_of_units is given, one new row is then inserted with
 * the amount, price and cost per unit. The reply is an XML-like element holding the echoed
 * parameters and, on success, an ok element.
 */
package cz.seltanex.navigo.jobsandactions;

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

public class CreateOrUpdatePrePaidAction extends HttpServlet {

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
                sp.out.println("<create_or_update_pre_paid_action>");
                sp.printReceivedParameters();

                PreparedStatement ps;
                String query;
                int jobId = sp.getIdParameter("job_id");
                int actionTypeId = sp.getIdParameter("action_type_id");
                float amount = sp.getFloatParameter("amount_of_units");

                // Only an action type above -1 and account rights on the job are checked; if
                // either fails, the reply contains neither ok nor failed.
                if (actionTypeId > -1 && sp.user.hasAccountRights(jobId)) {

                    // nejprve chci smazat vsechny preplacky k zakazce aktualniho typu
                    query = "delete from db_d_jobs_pre_paid_actions where job_id = ? and action_type_id = ? ";
                    ps = sp.connection.prepareStatement(query);
                    ps.setInt(1, jobId);
                    ps.setInt(2, actionTypeId);
                    ps.executeUpdate();

                    //mam data pro insert podle typu delete nebo pouze insert
                    if (amount > 0) {
                        query = "insert into db_d_jobs_pre_paid_actions (job_id, action_type_id, amount_of_units, price, cost_per_unit) values ( ? , ? , ? , ? , ? )";
                        ps = sp.connection.prepareStatement(query);
                        ps.setInt(1, jobId);
                        ps.setInt(2, actionTypeId);
                        ps.setFloat(3, amount);
                        ps.setFloat(4, sp.getFloatParameter("price"));
                        ps.setFloat(5, sp.getFloatParameter("cost_per_unit"));
                        ps.executeUpdate();
                    }
                    // ok is printed after the delete and the optional insert; an exception skips
                    // it and goes to ExceptionHandler through the outer catch.
                    sp.out.println("<ok/>");
                }

                sp.out.println("</create_or_update_pre_paid_action>");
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
