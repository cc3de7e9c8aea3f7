/*
 * Stores one reward for an account in db_d_account_rewards. Only users with the right "can edit
 * rewards of accounts" can do this. The profit taken by the reward and the account totals before
 * it are all copied from request parameters. On success the account id is sent back with ok.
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

public class CreateReward extends HttpServlet {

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
                sp.out.println("<create_reward>");
                sp.printReceivedParameters();
                // Without the right, only a comment is written inside the envelope and nothing is
                // stored.
                if (sp.user.hasRight("can edit rewards of accounts")) {
                    // Request parameters map to columns as follows: profit to
                    // total_profit_consumed, profit_without_actions to
                    // total_profit_without_actions_consumed, amount to amount_of_money,
                    // total_amount to total_money_before, total_profit to total_profit_before and
                    // total_profit_without_actions to total_profit_without_actions_before.
                    // date_of_reward is set from the database's 'now'. The begin and commit are
                    // part of the statement text.
                    statement = sp.connection
                            .prepareStatement("begin; insert into db_d_account_rewards (  account_id, "
                                    + "total_profit_consumed, total_profit_without_actions_consumed, "
                                    + "amount_of_money, total_money_before, total_profit_before, "
                                    + "total_profit_without_actions_before, comment, date_of_reward, "
                                    + "approved_by ) values ( ? ,  ? , ? , ? , ? , ? , ? , ? , 'now' , ? );commit;");
                    statement.setInt(1, sp.getIdParameter("account_id"));
                    statement.setFloat(2, sp.getFloatParameter("profit"));
                    statement.setFloat(3,
                            sp.getFloatParameter("profit_without_actions"));
                    statement.setFloat(4, sp.getFloatParameter("amount"));
                    statement.setFloat(5,
                            sp.getFloatParameter("total_amount"));
                    statement.setFloat(6,
                            sp.getFloatParameter("total_profit"));
                    statement.setFloat(7, sp
                            .getFloatParameter("total_profit_without_actions"));
                    statement.setString(8, sp.getStringParameter("comment"));
                    // approved_by comes from the request parameter, not from the logged-in user.
                    statement.setInt(9, sp.getIdParameter("approved_by"));
                    statement.executeUpdate();
                    // account_id is read again for the reply, which gives the same value that was
                    // stored.
                    sp.out.println("<account_id>"
                            + sp.getIdParameter("account_id") + "</account_id>"
                            + "<ok/>");
                } else {
                    sp.out.println("<!-- not enough rights -->");
                }
                sp.out.println("</create_reward>");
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
