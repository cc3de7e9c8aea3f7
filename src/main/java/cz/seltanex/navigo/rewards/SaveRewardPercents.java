/*
 * Saves the two reward percentages of an account, updating the existing row or inserting a new
 * one. A select on account_id decides which of the two statements runs. Both percentages must be
 * above -1 and the user must have the right "can edit rewards of accounts". On success the account
 * id is echoed with ok.
 */
package cz.seltanex.navigo.rewards;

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

public class SaveRewardPercents extends HttpServlet {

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
                sp.out.println("<save_reward_percents>");
                // The save runs only if both percentages are above -1: 0 and -0.5 pass, while -1
                // fails. If a check fails, the envelope is returned empty, without a rights
                // comment.
                sp.printReceivedParameters();
                // check if the parameters are good, if yes try to write them
                // into database
                if ((sp.getFloatParameter("profit_percents") > -1)
                        && (sp.getFloatParameter("profit_without_actions_percents") > -1)
                        && sp.user
                                .hasRight("can edit rewards of accounts")) {
                    // first check if the account has a record in the
                    // percentages table
                    statement = sp.connection
                            .prepareStatement("select * from db_d_account_reward_percents where account_id = ? ");
                    statement.setInt(1, sp.getIdParameter("account_id"));
                    ResultSet existing = statement.executeQuery();
                    // A row found with a non-null account_id is updated; in every other case a new
                    // row is inserted.
                    if (existing.next()
                            && (existing.getString("account_id") != null)) {
                        // Only the two percentage columns change; account_id stays as it was.
                        statement = sp.connection
                                .prepareStatement("begin; update db_d_account_reward_percents set "
                                        + "total_profit_percent = ? ,"
                                        + "total_profit_without_actions_percent = ?"
                                        + " where account_id = ? ;commit;");
                        statement.setFloat(1,
                                sp.getFloatParameter("profit_percents"));
                        statement.setFloat(2, sp
                                .getFloatParameter("profit_without_actions_percents"));
                        statement.setInt(3, sp.getIdParameter("account_id"));
                        statement.executeUpdate();
                    } else {
                        // The insert uses the same values as the update, in column order
                        // account_id, total_profit_percent, total_profit_without_actions_percent.
                        statement = sp.connection
                                .prepareStatement("begin; insert into db_d_account_reward_percents (  account_id, "
                                        + "total_profit_percent, total_profit_without_actions_percent "
                                        + ") values ( ? ,  ? , ? );commit;");
                        statement.setInt(1, sp.getIdParameter("account_id"));
                        statement.setFloat(2,
                                sp.getFloatParameter("profit_percents"));
                        statement.setFloat(3, sp
                                .getFloatParameter("profit_without_actions_percents"));
                        statement.executeUpdate();
                    }

                    // The same reply is printed whether the row was updated or inserted.
                    sp.out.println("<account_id>"
                            + sp.getIdParameter("account_id") + "</account_id>"
                            + "<ok/>");
                }
                sp.out.println("</save_reward_percents>");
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
