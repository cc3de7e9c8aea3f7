/*
 * Moves a job to another firm and recalculates the cost per unit of every action on that job
 * inside one database transaction. processRequest gets a ServletProperties from
 * ServletInitializer, checks the job id and the user's account rights, and updates the job's firm.
 * It then prices each action from the first source that applies and commits, while any failure
 * during that work writes failed and rolls back. The reply echoes the received parameters,
 * followed by the job id and ok, or by failed.
 */
package cz.seltanex.navigo.jobsandactions;

import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ServletInitializer;
import cz.seltanex.navigo.helpers.ServletProperties;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ChangeJobsFirm extends HttpServlet {

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    @Override
    public void destroy() {
    }

    /** Processes requests for both HTTP <code>GET</code> and <code>POST</code> methods.
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ServletProperties sp = null;
        try {
            sp = ServletInitializer.initialize( request, response );
            if (sp.user != null) {
                sp.out.println("<change_jobs_firm>");
                sp.printReceivedParameters();

                int jobId = sp.getIdParameter("job_id");
                int firmId = sp.getIdParameter("firm_id");

                // A missing job id (-1 or less) or no account rights on the job gives failed
                // without touching the database.
                if (jobId <= -1 || sp.user.hasAccountRights(jobId) == false) {
                    sp.out.println("<failed/>");
                } else {
                    String q = "select account_id, firm_id from db_d_jobs where id = ? ";

                    PreparedStatement s1 = sp.connection.prepareStatement(q);
                    s1.setInt(1, jobId);
                    ResultSet rs1 = s1.executeQuery();

                    // If no job has that id, neither ok nor failed is written, only the closing
                    // element.
                    if (rs1.next() && sp.user.hasAccountRights(jobId)) {
                        // The begin prefix opens a transaction that the commit or rollback
                        // statements below close, so the firm update and the action repricing are
                        // issued as one unit.
                        q = "begin;update db_d_jobs set firm_id = ? where id = ? ";
                        PreparedStatement s2 = sp.connection.prepareStatement(q);
                        s2.setInt(1, firmId);
                        s2.setInt(2, jobId);

                        try {
                            s2.executeUpdate();

                            q = "select id, type_id from db_d_actions where job_id = ? ";
                            PreparedStatement s3 = sp.connection.prepareStatement(q);
                            s3.setInt(1, jobId);
                            ResultSet rs3 = s3.executeQuery();

                            q = "select cost_per_unit from db_d_firms_costs_per_unit where type_id = ? and firm_id = ? ";
                            PreparedStatement s4 = sp.connection.prepareStatement(q);
                            // The firm id is bound once here; only the action type placeholder
                            // changes per action in the loop.
                            s4.setInt(2, firmId);

                            q = "select c.cost_per_unit from db_d_job_types_costs_per_unit c, db_d_jobs j where c.type_id = ? and c.job_type_id = j.type_id and j.id = ? ";
                            PreparedStatement s5 = sp.connection.prepareStatement(q);
                            // Likewise, the job id is bound once and the action type is bound per
                            // action.
                            s5.setInt(2, jobId);

                            q = "update db_d_actions set cost_per_unit = ? where id = ? ";
                            PreparedStatement s6 = sp.connection.prepareStatement(q);

                            q = "select cost_per_unit from db_c_action_types where id = ? ";
                            PreparedStatement s7 = sp.connection.prepareStatement(q);

                            // Every action of the job is repriced, whatever its previous cost.
                            while (rs3.next()) {
                                s4.setInt(1, rs3.getInt("type_id"));
                                ResultSet rs4 = s4.executeQuery();

                                s5.setInt(1, rs3.getInt("type_id"));
                                ResultSet rs5 = s5.executeQuery();

                                // isBeforeFirst is false when rs5 has no rows, so the firm's price
                                // is used only when the firm has one and the job type has none for
                                // this action type. Example: a firm price of 120 and no job type
                                // price gives 120; with a job type price of 100, the next branch
                                // gives 100.
                                if (rs4.next() && rs5.isBeforeFirst() == false) { // nejdrive primo firma
                                    s6.setFloat(1, rs4.getFloat("cost_per_unit"));
                                    s6.setInt(2, rs3.getInt("id"));
                                    s6.executeUpdate();
                                } else if (rs5.next()) { // pak typ zakazky
                                    s6.setFloat(1, rs5.getFloat("cost_per_unit"));
                                    s6.setInt(2, rs3.getInt("id"));
                                    s6.executeUpdate();
                                } else { // pak generalni ceny za akce
                                    // When neither the firm nor the job type has a price, the
                                    // action type's own cost_per_unit is used.
                                    s7.setInt(1, rs3.getInt("type_id"));
                                    ResultSet rs7 = s7.executeQuery();
                                    // The result of next() is not checked; if the action type row
                                    // were missing, getFloat would throw and the catch would roll
                                    // back.
                                    rs7.next();
                                    s6.setFloat(1, rs7.getFloat("cost_per_unit"));
                                    s6.setInt(2, rs3.getInt("id"));
                                    s6.executeUpdate();
                                }
                            }

                            // Commit happens only after all actions are updated, and ok is written
                            // after it.
                            sp.connection.createStatement().executeUpdate("commit;");
                            sp.out.println("<job_id>" + jobId + "</job_id><ok/>");
                        } catch (Exception ex) {
                            // Any failure in the update or the loop writes failed, rolls back the
                            // firm change and the repricing, then hands the exception to the
                            // handler; the closing element is still written afterwards.
                            sp.out.println("<failed/>");
                            sp.connection.createStatement().executeUpdate("rollback;");
                            ExceptionHandler.process(sp, ex);
                        }

                    } 
                }

                sp.out.println("</change_jobs_firm>");
            }

            sp.connection.close();
        } catch (Exception ex) {
            ExceptionHandler.process(sp, ex);
        }

        // Closed after both the normal and the error paths.
        sp.out.close();
    }

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /** Handles the HTTP <code>GET</code> method.
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    /** Handles the HTTP <code>POST</code> method.
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    /** Returns a short description of the servlet.
     * @return a String containing servlet description
     */
    public String getServletInfo() {
        return "Short description";
    }// </editor-fold>
}
