/*
 * Marks one worker reward as paid. It records the logged-in user as the payer and the database's
 * current time as the pay time. Users without the right "can pay rewards of brigadiers" get only a
 * comment in the response.
 */
package cz.seltanex.navigo.rewards;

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

public class PayBrigadierReward extends HttpServlet {


    /**
     * Initializes the servlet.
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    /**
     * Destroys the servlet.
     */
    @Override
    public void destroy() {
    }

    protected void processRequest(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        ServletProperties sp = null;
        try {
            PreparedStatement statement;
            sp = ServletInitializer.initialize(request, response);
            if (sp.user != null) {
                sp.out.println("<pay_reward>");
                sp.printReceivedParameters();
                if (sp.user.hasRight("can pay rewards of brigadiers")) {
                    // The where clause checks only the id, not paid, so paying a reward that is
                    // already paid overwrites paid_by_id and pay_time.
                    statement = sp.connection
                            .prepareStatement("begin; update db_d_brigadier_rewards set "
                                    + " paid = ?,  paid_by_id = ?, "
                                    + " pay_time = 'now' " + " where id = ? ; commit;");
                    statement.setBoolean(1, true);
                    // The payer is always the logged-in user, never a request value.
                    statement.setInt(2, sp.user.getId());
                    statement.setInt(3, sp.getIntParameter("reward_id"));

                    // The row count is not checked, so a reward_id that matches no row still gets
                    // ok.
                    statement.executeUpdate();
                    sp.out.println("<ok/>");
                }else{
                    sp.out.println("<!-- not enough rights -->");
                }
                sp.out.println("</pay_reward>");
            }
            sp.connection.close();
        } catch (Exception e) {
            ExceptionHandler.process(sp, e);
        }
        sp.out.close();
    }

    /**
     * Handles the HTTP <code>GET</code> method.
     * 
     * @param request
     *            servlet request
     * @param response
     *            servlet response
     */
    @Override
    protected void doGet(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     * 
     * @param request
     *            servlet request
     * @param response
     *            servlet response
     */
    @Override
    protected void doPost(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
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
    }
}
