/*
 * Builds an XML report of jobs with their financial figures and the reward totals of one account,
 * plus lookup lists for a filter form. processRequest gets a per-request helper from
 * ServletInitializer, then assembles a SQL query from request parameters: date ranges, finished
 * and invoiced flags, account, category, category groups and free-text words. It runs the query
 * and prints one job element for each row the user may see, then sums profit over the account's
 * finished jobs and partial shares. Employees, category groups, possible accounts and job types
 * follow. Output, connection, parameters and user all travel through the helper, and its writer is
 * closed on every path.
 */
package cz.seltanex.navigo.rewards;

import static cz.seltanex.navigo.helpers.ServletProperties.escapeXml;

import cz.seltanex.navigo.helpers.CommonXMLParts;
import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ResultSetHandler;
import cz.seltanex.navigo.helpers.ServletInitializer;
import cz.seltanex.navigo.helpers.ServletProperties;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * GET and POST are handled the same way, both ending in processRequest.
 */
public class ShowRewards extends HttpServlet {
    // init
    public void init(ServletConfig config) throws ServletException {
        // Passing the config to the superclass keeps getServletConfig and related lookups working
        // for this servlet.
        super.init(config);
    }

    // destroy
    public void destroy() {
    }

    // process request
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ServletProperties sp = null;
        try {
            // Every later step reads from this object: its writer, its database connection, its
            // parsed parameters and the logged-in user.
            sp = ServletInitializer.initialize(request, response);
            if (sp.parameters.get("search_string") == null) {
                sp.parameters.remove("search_string");
            }
            if (sp.user != null) {

                sp.out.println("<show_rewards>");

                sp.printSystemDataXML();

                // A value of -1 is how the code below treats an id parameter that was not given.
                int accountId = sp.getIdParameter("account_id");

                if (!sp.user.hasRight("can see rewards of accounts") && !sp.user.hasRight("can edit rewards of accounts")) {
                    accountId = sp.user.getId();
                }

                // set used parameters
                sp.out.println("<used_parameters>");

                // Each filter value is echoed inside used_parameters so the client can redisplay
                // the form as it was submitted.
                sp.printUsedParameter("show_finished");
                sp.printUsedParameter("show_not_finished");
                sp.printUsedParameter("show_invoiced");
                sp.printUsedParameter("show_not_invoiced");
                sp.printUsedParameterDayMonthYear("from_day", "from_month", "from_year");
                sp.printUsedParameterDayMonthYear("to_day", "to_month", "to_year");
                sp.printUsedParameterDayMonthYear("f_from_day", "f_from_month", "f_from_year");
                sp.printUsedParameterDayMonthYear("f_to_day", "f_to_month", "f_to_year");

                // Selecting one category switches the main query to the variant that joins the
                // category link table.
                sp.printUsedIdParameter("category_id");

                // This prints accountId after the rights override, not the raw request value.
                sp.out.println("<account_id>" + accountId + "</account_id>");

                String q = "";

                // main query

                if (sp.getIdParameter("category_id") > -1) {
                    // joined with the job categories
                    q = "select distinct on (year*100000+number)                                             " +
                            "  j.*,                                                                            " +
                            "  n.*,                                                                            " +
                            "  null_to_zero(js.invoices_expense) as invoices_expense,                          " +
                            "  null_to_zero(js.rewards) as rewards,                                            " +
                            "  null_to_zero(js.brigadiers) as brigadiers,                                      " +
                            "  null_to_zero(js.invoices_income) as outgoing_invoices,                          " +
                            "  null_to_zero(js.actions_cost) as actions_cost,                                  " +
                            "  null_to_zero(js.actions_overhead_cost) as actions_overhead_cost,                " +
                            "  null_to_zero(js.cashbook_expense) as cashbook_expense,                          " +
                            "  case when js.account_percents_left is null then 100 else js.account_percents_left end as account_percents, " +
                            "  i.number_of_invoices                                                            " +
                            "from db_d_jobs j,                                                                 " +
                            "db_h_job_numbers n,                                                               " +
                            "db_x_job_categories_jobs x ,                                                      " +
                            "db_h_jobs_invoices i ,                                                            " +
                            "db_h_jobs_statistics js                                                           " +
                            "where                                                                             " +
                            "j.id = n.job_id and                                                               " +
                            "i.job_id = j.id and                                                               " +
                            "js.job_id = j.id                                                                  ";
                } else {
                    q = "select distinct on (year*100000+number)                                             " +
                            "  j.*,                                                                            " +
                            "  n.*,                                                                            " +
                            "  null_to_zero(js.invoices_expense) as invoices_expense,                          " +
                            "  null_to_zero(js.rewards) as rewards,                                            " +
                            "  null_to_zero(js.brigadiers) as brigadiers,                                      " +
                            "  null_to_zero(js.invoices_income) as outgoing_invoices,                          " +
                            "  null_to_zero(js.actions_cost) as actions_cost,                                  " +
                            "  null_to_zero(js.cashbook_expense) as cashbook_expense,                          " +
                            "  null_to_zero(js.actions_overhead_cost) as actions_overhead_cost,                " +
                            "  case when js.account_percents_left is null then 100 else js.account_percents_left end as account_percents " +
                            " from                                                                             " +
                            "db_d_jobs j,                                                                      " +
                            "db_h_job_numbers n ,                                                              " +
                            "db_h_jobs_invoices i ,                                                            " +
                            "db_h_jobs_statistics js                                                           " +
                            "where                                                                             " +
                            "j.id = n.job_id and                                                               " +
                            "i.job_id = j.id and                                                               " +
                            "js.job_id = j.id                                                                  ";
                }

                String dateString = "";

                // date limits
                dateString = sp.getDateString("from_day", "from_month", "from_year");

                // The from and to fields limit set_up_time, while the f_ fields limit finish_time.
                // Both kinds of bound can be active at once.
                String finishedDateString = sp.getDateString("f_from_day", "f_from_month", "f_from_year");
                if (dateString != null) {
                    q = q + " and j.set_up_time >= " + dateString + " ";
                }

                if (finishedDateString != null) {
                    q = q + " and j.finish_time >= " + finishedDateString + " ";
                }

                // The variables are reused for the upper bounds, which use <= so that the end date
                // itself is included.
                dateString = sp.getDateString("to_day", "to_month", "to_year");

                finishedDateString = sp.getDateString("f_to_day", "f_to_month", "f_to_year");
                if (dateString != null) {
                    q = q + " and j.set_up_time <= " + dateString + " ";
                }

                if (finishedDateString != null) {
                    q = q + " and j.finish_time <= " + finishedDateString + " ";
                }


                // finished - not_finished
                if (!sp.getBooleanParameter("show_finished") && sp.getBooleanParameter("show_not_finished")) {
                    // Only show_not_finished is on, so the query keeps unfinished jobs. If both
                    // flags are on, no finished filter is added.
                    q = q + " and j.finished = false " + "";
                } else if (sp.getBooleanParameter("show_finished") && !sp.getBooleanParameter("show_not_finished")) {
                    q = q + " and j.finished = true " + "";
                }

                // With both flags off the query gets "and false", so it returns no rows, yet the
                // rest of the report is still printed.
                if (!sp.getBooleanParameter("show_finished") && !sp.getBooleanParameter("show_not_finished")) {
                    q = q + " and false " + "";
                }

                // invoiced statuses

                if (!sp.getBooleanParameter("show_invoiced") && sp.getBooleanParameter("show_not_invoiced")) {
                    // The invoiced flags follow the same rule as the finished flags: one flag
                    // filters on number_of_invoices being 0 or above 0, both flags apply no
                    // filter, and neither flag yields "and false".
                    q = q + " and i.number_of_invoices = 0 " + "";
                } else if (sp.getBooleanParameter("show_invoiced") && !sp.getBooleanParameter("show_not_invoiced")) {
                    q = q + " and i.number_of_invoices > 0 " + "";
                }

                if (!sp.getBooleanParameter("show_invoiced") && !sp.getBooleanParameter("show_not_invoiced")) {
                    q = q + " and false " + "";
                }

                // account_id
                if (sp.getIdParameter("account_id") > -1) {
                    // The job filter reads account_id from the request again. When the parameter
                    // is absent, jobs of every account are listed.
                    q = q + " and j.account_id = " + sp.getIdParameter("account_id") + " " + "";
                }

                // category
                if (sp.getIdParameter("category_id") > -1) {
                    // This completes the join with the category link table. It is added under the
                    // same condition that chose the query variant with x in its from list.
                    q = q + " and x.job_id = j.id and x.category_id = " + sp.getIdParameter("category_id") + " " + "";
                }

                String sq = "";

                String searchString = sp.getStringParameter("search_string");
                if (searchString.length() > 0) {
                    // The characters @ / : . , ( ) " ' and backslash become spaces. The appended
                    // trailing space guarantees that indexOf(" ", i) below always finds a space,
                    // so substring never receives -1.
                    searchString = searchString.replaceAll("[@/\\:.,\\(\\)\"\\'\\\\]", " ") + " ";
                    searchString = searchString.toLowerCase();

                    int i = 0;
                    String search = "";
                    while (i < searchString.length()) {
                        // Runs of spaces give empty words, which are skipped. For example, "Foo,
                        // Bar.baz" becomes "foo  bar baz " and then the words foo, bar and baz.
                        String word = searchString.substring(i, searchString.indexOf(" ", i));
                        word = word.trim();
                        if (word.length() > 0) {
                            search = search + word + " ";
                        }
                        i = searchString.indexOf(" ", i) + 1;
                    }
                    // The words are rejoined with single spaces and a "+" is appended, giving for
                    // example "foo bar baz+". Input made only of stripped characters gives just
                    // "+".
                    search = (search.length() > 0 ? search.substring(0, search.length() - 1) : search) + "+";

                    // The normalized string, trailing "+" included, is echoed inside
                    // used_parameters with &, < and > escaped.
                    String o = "<search_string>" + escapeXmlText(search) + "</search_string>" + "";
                    sp.out.println(o);

                    ArrayList strings = new ArrayList();

                    i = 0;

                    while (i < search.length()) {
                        // Since the only "+" is the appended one, this loop yields the whole
                        // normalized phrase as one token, for example "foo bar baz". The "+" input
                        // gives an empty token, which is skipped, leaving the list empty.
                        String word = search.substring(i, search.indexOf("+", i));
                        word = word.trim();
                        if (word.length() > 0) {
                            strings.add(word);
                        }
                        i = search.indexOf("+", i) + 1;
                    }

                    // The query keeps only jobs whose fulltext row contains every token as a
                    // substring. The leading "where true" lets each token add "and". With an empty
                    // token list it reduces to jobs that have any fulltext row.
                    sq = sq + "and id in (select job_id from db_h_jobs_dumb_fulltext where true ";

                    Iterator it = strings.iterator();
                    while (it.hasNext()) {
                        sq = sq + " and text like '%" + it.next() + "%' " + "";
                    }

                    sq = sq + " ) ";
                }

                q = q + sq;

                // sq is reset to hold the category-group conditions, and it starts with a space so
                // that appending it keeps the SQL separated.
                sq = " ";

                String q0 = "select id from db_c_job_category_groups";

                PreparedStatement s0 = sp.connection.prepareStatement(q0);
                ResultSet rs0 = s0.executeQuery();

                int count = 0;

                while (rs0.next()) {
                    // Each category group may have a request parameter named category_group_
                    // followed by its id, naming one chosen category. Every chosen category adds
                    // its own "in" condition, so a job must belong to all of them.
                    if (sp.getIdParameter("category_group_" + rs0.getInt("id")) > -1) {
                        sp.out.println("<selected_category>" + sp.getIdParameter("category_group_" + rs0.getInt("id")) + "</selected_category>");
                        sq = sq + "and id in (select job_id from db_x_job_categories_jobs where category_id = " + sp.getIdParameter("category_group_" + rs0.getInt("id")) + " ) " + "";
                        sp.printUsedParameter("category_group_" + rs0.getInt("id"));
                        count++;
                    }
                }

                // This guard means a request with no group selections adds nothing to the query.
                if (count > 0) {
                    q = q + sq;
                }

                if (sp.getBooleanParameter("merge_subjobs")) {
                    q = q + " and j.parent_id is null " + "";
                }

                // Jobs are sorted with the newest first: by year, then by number within a year.
                q = q + " order by year*100000+number desc" + "";

                sp.out.println("</used_parameters>");

                // The complete query text is written to standard output on every request.
                System.out.println("JobsSummary, main query: " + q);

                PreparedStatement s1 = sp.connection.prepareStatement(q);
                ResultSet rs1 = s1.executeQuery();

                HashSet firms = new HashSet();

                // The right is checked before each row. Without "can see statistics" the loop ends
                // at once, so no job and no firm elements are printed.
                while (rs1.next() && sp.user.hasRight("can see statistics")) {
                    if (sp.user.canSeeJobAndItsFirm(rs1.getInt("id"))) {

                        // Profit is income from outgoing invoices minus invoice expenses, cashbook
                        // expenses, rewards and brigadiers. For example, 1000 − 200 − 50 − 300 −
                        // 100 gives 350.
                        float totalProfit =
                                rs1.getFloat("outgoing_invoices")
                                        - rs1.getFloat("invoices_expense")
                                        - rs1.getFloat("cashbook_expense")
                                        - rs1.getFloat("rewards")
                                        - rs1.getFloat("brigadiers");

                        // Rewards and brigadiers are kept out of expenses and are reported
                        // together as employees_data_total.
                        float expences =
                                rs1.getFloat("cashbook_expense")
                                        + rs1.getFloat("invoices_expense");

                        String o = "<job>" +
                                "<id>" + rs1.getString("id") + "</id>" +
                                "<set_up_time>" + rs1.getString("set_up_time") + "</set_up_time>" +
                                "<finish_time>" + rs1.getString("finish_time") + "</finish_time>" +
                                "<firm_id>" + rs1.getString("firm_id") + "</firm_id>" +
                                "<number>" + rs1.getString("year") + "/" + rs1.getString("number") + "</number>" +
                                "<name>" + escapeXml(rs1.getString("name")) + "</name>" +
                                "<account_id>" + rs1.getString("account_id") + "</account_id>" +
                                "<total_cost_of_units>" + escapeXml(rs1.getString("actions_cost")) + "</total_cost_of_units>" +
                                "<overhead_cost_of_units>" + escapeXml(rs1.getString("actions_overhead_cost")) + "</overhead_cost_of_units>" +
                                "<outgoing_invoices>" + escapeXml(rs1.getString("outgoing_invoices")) + "</outgoing_invoices>" +
                                "<expenses>" + expences + "</expenses>" +
                                "<employees_data_total>" + (rs1.getFloat("rewards") + rs1.getFloat("brigadiers")) + "</employees_data_total>" +
                                "<total_profit>" + totalProfit * (rs1.getFloat("account_percents") / 100.0f) + "</total_profit>" +
                                "<total_profit_without_actions>" + (totalProfit - rs1.getFloat("actions_overhead_cost")) * (rs1.getFloat("account_percents") / 100.0f) + "</total_profit_without_actions>" +
                                "<total_profit_percents>" + totalProfit / (rs1.getFloat("outgoing_invoices") / 100.0f) + "</total_profit_percents>" +
                                "" ;

                        sp.out.println(o);

                        // expected_incomes
                        q = "select sum(amount) from db_d_expected_incomes where job_id = ? ";
                        if (sp.getBooleanParameter("merge_subjobs")) {
                            // With merge_subjobs on, the sum also covers every child listed for
                            // this job in db_h_job_families.
                            q = q + " or job_id in (select child from db_h_job_families where parent = " + rs1.getString("id") + ") " + "";
                        }
                        PreparedStatement s4 = sp.connection.prepareStatement(q);
                        s4.setInt(1, rs1.getInt("id"));
                        ResultSet rs4 = s4.executeQuery();

                        float expectedProfit = 0.0f;
                        float incomes = 0.0f;
                        float expenses = 0.0f;

                        // An aggregate without group by returns exactly one row. Its sum is null
                        // when no amounts match, and 0.0 is printed in that case.
                        while (rs4.next()) {
                            if (rs4.getString("sum") != null) {
                                sp.out.println("<expected_incomes>" + escapeXml(rs4.getString("sum")) + "</expected_incomes>");
                                incomes = rs4.getFloat("sum");
                            } else {
                                sp.out.println("<expected_incomes>0.0</expected_incomes>");
                            }
                        }

                        // expected_expenses
                        q = "select sum(amount) from db_d_expected_expencies where job_id = ? ";
                        if (sp.getBooleanParameter("merge_subjobs")) {
                            // Expected expenses follow the same parent-plus-children rule as
                            // expected incomes.
                            q = q + " or job_id in (select child from db_h_job_families where parent = " + rs1.getString("id") + ") " + "";
                        }
                        PreparedStatement s402 = sp.connection.prepareStatement(q);
                        s402.setInt(1, rs1.getInt("id"));
                        ResultSet rs402 = s402.executeQuery();

                        while (rs402.next()) {
                            if (rs402.getString("sum") != null) {
                                sp.out.println("<expected_expenses>" + escapeXml(rs402.getString("sum")) + "</expected_expenses>");
                                expenses = rs402.getFloat("sum");
                            } else {
                                sp.out.println("<expected_expenses>0.0</expected_expenses>");
                            }
                        }

                        // For example, incomes of 2000 and expenses of 500 give 1500. With the
                        // figures above, the difference is (1500 − 300 − 100 − 350) / (350 / 100),
                        // which is about 214.29. Zero profit makes the divisor zero.
                        expectedProfit = incomes - expenses;
                        sp.out.println("<expected_profit>" + expectedProfit + "</expected_profit>");
                        sp.out.println("<expected_profit_difference>" +
                                (expectedProfit - rs1.getFloat("rewards") - rs1.getFloat("brigadiers") - totalProfit) / (totalProfit / 100.0f) +
                                "</expected_profit_difference>");

                        sp.out.println("</job>");

                        firms.add(new Integer(rs1.getInt("firm_id")));
                    }
                }

                Iterator it = firms.iterator();
                while (it.hasNext()) {
                    int id = ((Integer) it.next()).intValue();
                    // Firm elements are printed after all job elements, in the set's iteration
                    // order.
                    sp.out.println("<firm>" + CommonXMLParts.shortFirmData(sp.connection, id) + "</firm>");
                }

                // rewards!!

                // profit of finished jobs owned by the account
                q = "select " +

                        "sum((" +
                        "null_to_zero(invoices_income)" +
                        " - null_to_zero(invoices_expense)" +
                        " - null_to_zero(cashbook_expense)" +
                        " - null_to_zero(rewards)" +
                        " - null_to_zero(brigadiers)" +
                        ")*(null_to_number(account_percents_left, 100)/100)) as total_profit," +

                        "sum(((" +
                        "null_to_zero(invoices_income)" +
                        " - null_to_zero(invoices_expense)" +
                        " - null_to_zero(cashbook_expense)" +
                        " - null_to_zero(rewards)" +
                        " - null_to_zero(brigadiers)" +
                        ")-null_to_zero(actions_overhead_cost))*(null_to_number(account_percents_left, 100)/100)) as total_profit_without_actions" +

                        " from db_d_jobs j, db_h_jobs_statistics s" +
                        " where j.account_id = ? and j.id = s.job_id and j.finished = true ";

                // This sums the scaled profit of the account's own finished jobs. The share comes
                // from account_percents_left, which defaults to 100 when it is null. The date,
                // category and search filters do not apply here.
                PreparedStatement s5 = sp.connection.prepareStatement(q);
                s5.setInt(1, accountId);
                ResultSet rs5 = s5.executeQuery();

                // This sums the account's partial shares in finished jobs, scaling each job's
                // profit by pa.percents from the partial accounts table.
                q = "select " +

                        "sum((" +
                        "null_to_zero(invoices_income)" +
                        " - null_to_zero(invoices_expense)" +
                        " - null_to_zero(cashbook_expense)" +
                        " - null_to_zero(rewards)" +
                        " - null_to_zero(brigadiers)" +
                        ")*(pa.percents/100)) as total_profit," +

                        "sum(((" +
                        "null_to_zero(invoices_income)" +
                        " - null_to_zero(invoices_expense)" +
                        " - null_to_zero(cashbook_expense)" +
                        " - null_to_zero(rewards)" +
                        " - null_to_zero(brigadiers)" +
                        ")-null_to_zero(actions_overhead_cost))*(pa.percents/100)) as total_profit_without_actions" +

                        " from db_d_partial_accounts pa, db_d_jobs j, db_h_jobs_statistics s" +
                        " where j.id = s.job_id and j.id = pa.job_id and pa.account_id = ? and j.finished = true ";

                PreparedStatement s05 = sp.connection.prepareStatement(q);
                s05.setInt(1, accountId);
                ResultSet rs05 = s05.executeQuery();

                // Both aggregate queries return one row. JDBC getFloat gives 0 for an SQL null
                // sum, so the printed total is simply own plus partial. For example, 140 + 60
                // gives 200.
                if (rs5.next()) {

                    if (rs05.next()) {
                        sp.out.println("<job_rewards>");

                        // add them
                        sp.out.println("<total_profit>" + (rs5.getFloat("total_profit") + rs05.getFloat("total_profit")) + "</total_profit>");
                        sp.out.println("<total_profit_without_actions>" + (rs5.getFloat("total_profit_without_actions") + rs05.getFloat("total_profit_without_actions")) + "</total_profit_without_actions>");
                        sp.out.println("</job_rewards>");

                    } else {
                        // These branches apply only if one aggregate query returns no row. They
                        // then print the sums of the other query alone.
                        sp.out.println("<job_rewards>");
                        sp.out.println("<total_profit>" + rs5.getFloat("total_profit") + "</total_profit>");
                        sp.out.println("<total_profit_without_actions>" + rs5.getFloat("total_profit_without_actions") + "</total_profit_without_actions>");
                        sp.out.println("</job_rewards>");
                    }

                } else {
                    if (rs05.next()) {
                        sp.out.println("<job_rewards>");
                        sp.out.println("<total_profit>" + rs05.getFloat("total_profit") + "</total_profit>");
                        sp.out.println("<total_profit_without_actions>" + rs05.getFloat("total_profit_without_actions") + "</total_profit_without_actions>");
                        sp.out.println("</job_rewards>");
                    }
                }

                // rewards
                q = "select * from db_d_account_reward_percents where account_id = ? ";

                PreparedStatement sr2 = sp.connection.prepareStatement(q);
                sr2.setInt(1, accountId);

                ResultSet rr2 = sr2.executeQuery();

                // If the account has no percent row, or its total_profit_percent is null, both
                // percentages are printed as 0.
                if (rr2.next() && rr2.getString("total_profit_percent") != null) {
                    String o = "<total_profit_percent>" + escapeXml(rr2.getString("total_profit_percent")) + "</total_profit_percent>" +
                            "<total_profit_without_actions_percent>" + escapeXml(rr2.getString("total_profit_without_actions_percent")) + "</total_profit_without_actions_percent>" +
                            "";
                    sp.out.println(o);
                } else {
                    String o = "<total_profit_percent>0</total_profit_percent><total_profit_without_actions_percent>0</total_profit_without_actions_percent>";
                    sp.out.println(o);
                }

                String out = "";
                String o = "";

                // employees
                q = "select * from db_d_employees e, db_d_persons p where p.id = e.person_id order by p.surname asc";

                PreparedStatement s11 = sp.connection.prepareStatement(q);
                ResultSet rs11 = s11.executeQuery();

                out = out + "<can_change_actions_of_employees>";

                o = "<employee><id>" + sp.user.getId() + "</id>" +
                        "<name>" + sp.user.getName() + "</name>" +
                        "<second_name>" + sp.user.getSecondName() + "</second_name>" +
                        "<surname>" + sp.user.getSurname() + "</surname>" +
                        "</employee>" +
                        "" ;

                out = out + o;

                while (rs11.next()) {
                    // This keeps only employees whose actions the current user may change, in
                    // surname order.
                    if (sp.user.canChangePersonsActions(rs11.getInt("id"))) {
                        o = "<employee><id>" + rs11.getString("id") + "</id>" +
                                "<name>" + escapeXml(rs11.getString("name")) + "</name>" +
                                "<second_name>" + escapeXml(rs11.getString("second_name")) + "</second_name>" +
                                "<surname>" + escapeXml(rs11.getString("surname")) + "</surname>" +
                                "</employee>" +
                                "" ;
                        out = out + o;
                    }
                }

                out = out + "</can_change_actions_of_employees>";

                // category groups
                q = "select * from db_c_job_category_groups order by name asc";

                out = out + "<category_groups>";

                // Each group runs one extra query for its categories, so categories are nested
                // inside their group and sorted by name.
                ResultSet rs12 = sp.connection.prepareStatement(q).executeQuery();

                while (rs12.next()) {
                    out = out + "<category_group>" +
                            "<id>" + rs12.getString("id") + "</id>" +
                            "<name>" + escapeXml(rs12.getString("name")) + "</name>" +
                            "" ;

                    q = "select * from db_d_job_categories where group_id = ? order by name asc";

                    PreparedStatement s15 = sp.connection.prepareStatement(q);
                    s15.setInt(1, rs12.getInt("id"));
                    ResultSet rs15 = s15.executeQuery();

                    while (rs15.next()) {
                        o = "<category>" +
                                "<id>" + rs15.getString("id") + "</id>" +
                                "<name>" + escapeXml(rs15.getString("name")) + "</name>" +
                                "<comment>" + escapeXml(rs15.getString("comment")) + "</comment>" +
                                "</category>" +
                                "" ;
                        out = out + o;
                    }

                    out = out + "</category_group>";
                }

                out = out + "</category_groups>";

                sp.out.println("<possible_accounts>");

                // Possible accounts are persons who are employees and who are the account of at
                // least one job.
                q = "select p.* from db_d_persons p, db_d_employees e where e.person_id = p.id and p.id in (select account_id from db_d_jobs) order by surname asc";

                ResultSet rs01 = sp.connection.createStatement().executeQuery(q);
                // The handler is built over rs01, and its printNode calls come after each
                // rs01.next(), so they act on the row that next() just moved to.
                ResultSetHandler rsh = new ResultSetHandler(sp, rs01);

                while (rs01.next()) {
                    sp.out.println("<employee>");
                    rsh.printNode("id");
                    rsh.printNode("name");
                    rsh.printNode("surname");
                    rsh.printNode("second_name");
                    sp.out.println("</employee>");
                }

                sp.out.println("</possible_accounts>");

                // Only job types marked active are offered.
                q = "select * from db_c_job_types where active = true order by name asc";

                ResultSet rs16 = sp.connection.prepareStatement(q).executeQuery();

                out = out + "<job_types>";

                while (rs16.next()) {
                    out = out + "<job_type>" +
                            "<id>" + rs16.getString("id") + "</id>" +
                            "<name>" + escapeXml(rs16.getString("name")) + "</name>" +
                            "<comment>" + escapeXml(rs16.getString("comment")) + "</comment>" +
                            "</job_type>" +
                            "" ;
                }

                out = out + "</job_types>";

                sp.out.println(out);

                sp.out.println("</show_rewards>");

                // if not logged do noting
            }

            // The connection is closed here only when no exception occurred. After an exception
            // the helper is handed to ExceptionHandler.process instead.
            sp.connection.close();

        } catch (Exception ex) {
            ExceptionHandler.process(sp, ex);
        }

        // The writer is closed after both the normal path and the exception path.
        sp.out.close();
    }

    // HTTP get
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    // HTTP post
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    // escape text for XML output
    private static String escapeXmlText(String s) {
        // Only &, < and > are replaced, which is enough for element text; quotes pass through
        // unchanged. The input is processed in one pass, so entities already written are not
        // escaped again. For example, "a<b&c" becomes "a&lt;b&amp;c".
        StringBuffer b = new StringBuffer(s.length());
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            if (c == '&') {
                b.append("&amp;");
            } else if (c == '<') {
                b.append("&lt;");
            } else if (c == '>') {
                b.append("&gt;");
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    // get servlet info
    public String getServletInfo() {
        // This fixed text is what getServletInfo reports for this servlet.
        return "Short description";
    }
}
