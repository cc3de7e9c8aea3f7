/*
 * Serves an XML reward summary for one account, given by the account_id parameter, which is also
 * looked up as a person id. processRequest, shared by GET and POST, first echoes the request
 * filters. It then adds up profit from finished jobs the account owns and from finished jobs where
 * it holds a partial share, and sums the rewards already recorded against that profit. Next it
 * lists the reward entries within an optional date range and ends with the person's name and the
 * account's reward percentages. Each query binds account_id as its single placeholder, and the
 * output elements come in that order.
 */
package cz.seltanex.navigo.rewards;

import static cz.seltanex.navigo.helpers.ServletProperties.escapeXml;

import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ResultSetHandler;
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

public class ShowRewardDetail extends HttpServlet {


    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    public void destroy() {
    }

    /**
     * Processes requests for both HTTP <code>GET</code> and <code>POST</code> methods.
     * @param request servlet request
     * @param response servlet response
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        // Declared before the try so the catch and the final close can use it.
        ServletProperties sp = null;

        try {
            sp = ServletInitializer.initialize(request, response);
            // With no user nothing is printed, though the connection is still closed below.
            if (sp.user != null){
                sp.out.println("<show_reward_detail>");
                sp.printSystemDataXML();

                // The echoed filters are closed right away, before any query runs.
                sp.out.println("<used_parameters>");
                sp.printUsedParameter("with_authorised");
                sp.printUsedParameter("with_deleted");

                sp.printUsedParameter("search_type");
                sp.printUsedParameter("supplier_id");
                sp.printUsedIdParameter("account_id");
                sp.printUsedParameter("firm_id");
                sp.printUsedParameter("sort_by");

                sp.printUsedParameterDayMonthYear ("from_day", "from_month", "from_year");
                sp.printMaxDayMonthYear ("to_day", "to_month", "to_year");

                sp.printUsedParameter("show_R_only");

                sp.out.println("</used_parameters>");

                ResultSet result = null;
                String q="";

                // profit of finished jobs belonging to the account
                q = "select " +
                        "     sum((null_to_zero(invoices_income) - " +
                                "null_to_zero(invoices_expense) - " +
                                "null_to_zero(cashbook_expense) - " +
                                "null_to_zero(rewards) - " +
                                "null_to_zero(brigadiers))*(null_to_number(account_percents_left, 100)/100)) as total_profit, " +
                        "     sum(((null_to_zero(invoices_income) - " +
                                "null_to_zero(invoices_expense) - " +
                                "null_to_zero(cashbook_expense) - " +
                                "null_to_zero(rewards) - " +
                                "null_to_zero(brigadiers))-null_to_zero(actions_overhead_cost))*(null_to_number(account_percents_left, 100)/100)) as total_profit_without_actions " +
                "from db_d_jobs j, db_h_jobs_statistics s " +
                "where j.account_id = ? "+
                "and j.id = s.job_id and j.finished = true ";

                PreparedStatement stmt = sp.connection.prepareStatement(q);
                stmt.setInt(1, sp.getIdParameter("account_id"));
                ResultSet jobs = stmt.executeQuery();

                // profit share of finished jobs where the account has a partial share
                q = "select " +
                        "     sum((null_to_zero(invoices_income) - " +
                                "null_to_zero(invoices_expense) - " +
                                "null_to_zero(cashbook_expense) - " +
                                "null_to_zero(rewards) - " +
                                "null_to_zero(brigadiers))*(pa.percents/100)) as total_profit, " +
                        "     sum(((null_to_zero(invoices_income) - " +
                                "null_to_zero(invoices_expense) - " +
                                "null_to_zero(cashbook_expense) - " +
                                "null_to_zero(rewards) - " +
                                "null_to_zero(brigadiers))-null_to_zero(actions_overhead_cost))*(pa.percents/100)) as total_profit_without_actions " +
                "from db_d_partial_accounts pa, db_d_jobs j, db_h_jobs_statistics s " +
                "where j.id = s.job_id and j.id = pa.job_id and pa.account_id = ? and j.finished = true ";

                stmt = sp.connection.prepareStatement(q);
                stmt.setInt(1, sp.getIdParameter("account_id"));
                ResultSet partial_acc_jobs = stmt.executeQuery();

                // An aggregate without GROUP BY returns one row even when nothing matches, with
                // null sums, and getFloat reads SQL null as 0. So normally the first branch runs
                // and adds both totals, e.g. 2000 plus 1000 prints 3000.0; the other branches
                // cover a result set that yields no row.
                if (jobs.next()){
                    if (partial_acc_jobs.next()) {
                        sp.out.println("<job_rewards>");
                            sp.out.println("<total_profit>"+ (jobs.getFloat("total_profit")+partial_acc_jobs.getFloat("total_profit")) + "</total_profit>");
                            sp.out.println("<total_profit_without_actions>"+ (jobs.getFloat("total_profit_without_actions")+partial_acc_jobs.getFloat("total_profit_without_actions")) + "</total_profit_without_actions>");
                        sp.out.println("</job_rewards>");

                    }  else {
                        sp.out.println("<job_rewards>");
                            sp.out.println("<total_profit>"+  jobs.getFloat("total_profit") + "</total_profit>");
                            sp.out.println("<total_profit_without_actions>"+ jobs.getFloat("total_profit_without_actions") + "</total_profit_without_actions>");
                        sp.out.println("</job_rewards>");
                    }

                }   else if (partial_acc_jobs.next()) {

                    sp.out.println("<job_rewards>");
                        sp.out.println("<total_profit>"+  partial_acc_jobs.getFloat("total_profit") + "</total_profit>");
                        sp.out.println("<total_profit_without_actions>"+ partial_acc_jobs.getFloat("total_profit_without_actions") + "</total_profit_without_actions>");
                    sp.out.println("</job_rewards>");
                }

                // Totals of consumed profit and of money across this account's reward records;
                // with no records the sums are null.
                q = "select sum(total_profit_consumed) as total_profit_consumed, sum(total_profit_without_actions_consumed) as total_profit_without_actions_consumed, sum(amount_of_money) as amount_of_money from db_d_account_rewards where account_id = ? ";

                stmt = sp.connection.prepareStatement(q);
                stmt.setInt(1, sp.getIdParameter("account_id"));

                result = stmt.executeQuery();
                // A null consumed total falls to the else branch, so either branch prints all
                // three elements, with zeros when nothing was found.
                if (result.next() && result.getString("total_profit_consumed") != null ){

                    q = "<total_profit_consumed1>"+ escapeXml(result.getString("total_profit_consumed")) + "</total_profit_consumed1>" +
                                "<total_profit_without_actions_consumed1>"+ escapeXml(result.getString("total_profit_without_actions_consumed")) + "</total_profit_without_actions_consumed1>" +
                                "<amount_sum1>"+ escapeXml(result.getString("amount_of_money")) + "</amount_sum1>" +
                                "";

                    sp.out.println(q);
                } else {
                    q = "<total_profit_consumed1>0</total_profit_consumed1><total_profit_without_actions_consumed1>0</total_profit_without_actions_consumed1><amount_sum1>0</amount_sum1>";
                    sp.out.println(q);
                }

                ResultSetHandler rsh;

                // The inner join on approved_by keeps only entries whose approver exists as a
                // person, and adds that person's name and surname to each entry.
                q = "select r.*, p.name, p.surname from db_d_account_rewards r, db_d_persons p where r.account_id = ? and r.approved_by = p.id";

                String fromDate = sp.getDateString("from_day", "from_month", "from_year");
                String toDate = sp.getMaxDateString("to_day", "to_month", "to_year");
                // The date strings are concatenated and add no placeholder, so account_id stays at
                // index 1; a null leaves that side of the range open.
                if ( fromDate != null) q += " and r.date_of_reward >= " + fromDate + "";
                if ( toDate != null) q += " and r.date_of_reward <= " + toDate + "";

                stmt = sp.connection.prepareStatement(q);
                stmt.setInt(1, sp.getIdParameter("account_id"));

                result = stmt.executeQuery();
                rsh = new ResultSetHandler(sp, result);
                rsh.setResultSet(result);
                // Prints each entry under the reward_entry tag.
                rsh.printAllData("reward_entry");

                // The account id is looked up in the persons table, and the matching row is
                // printed under account_info.
                q = "select id, name, surname from db_d_persons where id = ? ";

                stmt = sp.connection.prepareStatement(q);
                stmt.setInt(1, sp.getIdParameter("account_id"));

                result = stmt.executeQuery();
                rsh = new ResultSetHandler(sp, result);
                rsh.setResultSet(result);
                rsh.printAllData("account_info");

                // Only the first row is read; if there is no row or total_profit_percent is null,
                // zeros are printed for both percentages.
                q = "select * from db_d_account_reward_percents where account_id = ? ";

                stmt = sp.connection.prepareStatement(q);
                stmt.setInt(1, sp.getIdParameter("account_id"));

                result = stmt.executeQuery();

                if (result.next() && result.getString("total_profit_percent") != null ){

                    q = "<total_profit_percent>"+ escapeXml(result.getString("total_profit_percent")) + "</total_profit_percent>" +
                                "<total_profit_without_actions_percent>"+ escapeXml(result.getString("total_profit_without_actions_percent")) + "</total_profit_without_actions_percent>" +
                                "";

                    sp.out.println(q);
                } else {
                    q = "<total_profit_percent>0</total_profit_percent><total_profit_without_actions_percent>0</total_profit_without_actions_percent>";
                    sp.out.println(q);
                }

                sp.out.println("</show_reward_detail>");
            }
            // Closed once the output is built, with or without a user; an exception skips it and
            // goes to ExceptionHandler.
            sp.connection.close();
        } catch (Exception e) {
            ExceptionHandler.process(sp, e);
        }
        sp.out.close();
    }

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /**
     * Handles the HTTP <code>GET</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        // GET and POST are handled the same way.
        processRequest(request, response);
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Returns a short description of the servlet.
     */
    public String getServletInfo() {
        return "Short description";
    }// </editor-fold>
}
