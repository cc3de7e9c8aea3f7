/*
 * Serves an XML summary of jobs for a logged-in user. It echoes the filter parameters, builds one
 * SQL query from them that picks the matching jobs newest first, and then runs further queries for
 * each job. Those queries total unit costs, invoices, cash-book amounts, rewards, and expected
 * incomes and expenses, and each figure and derived profit is printed. GET and POST both go
 * through processRequest, which gets its connection, writer, user and parameters from the
 * ServletProperties object built by ServletInitializer. After the jobs it prints the firms they
 * belong to, then accounts, employees, category groups and job types for the client to offer as
 * filter choices.
 */
package cz.seltanex.navigo.jobsandactions;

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

public class OldJobsSummary extends HttpServlet {

    /** Initializes the servlet.

     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        // Only the superclass setup is done here; all per-request state is built in
        // processRequest.
        super.init(config);

    }

    /** Destroys the servlet.
     */
    @Override
    public void destroy() {

    }

    /** Processes requests for both HTTP GET and POST methods.
     * @param request servlet request
     * @param response servlet response
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        ServletProperties sp = null;

        // Any exception from parsing, SQL or output jumps to the catch block, so the remaining XML
        // and the connection close are skipped on failure.
        try {
            // Must run first: every later step reads sp, and the writer inside it is where all XML
            // goes.
            sp = ServletInitializer.initialize(request, response);
            // A key whose value is null is dropped from the parameter map.
            if (sp.parameters.get("search_string") == null)
                sp.parameters.remove("search_string");

            // With no logged-in user, nothing is printed and the method goes straight to closing
            // the connection and the writer.
            if (sp.user != null) {
                sp.out.println("<jobs_summary>");

                sp.printSystemDataXML();

                // The used_parameters element stays open until after the search string and the
                // selected categories are printed, so those echoes land inside it.
                sp.out.println("<used_parameters>");
                sp.printUsedParameter("show_finished");
                sp.printUsedParameter("show_not_finished");
                sp.printUsedParameter("show_invoiced");
                sp.printUsedParameter("show_not_invoiced");
                sp.printUsedParameterDayMonthYear("from_day", "from_month", "from_year");
                sp.printUsedParameterDayMonthYear("to_day", "to_month", "to_year");
                sp.printUsedParameterDayMonthYear("f_from_day", "f_from_month", "f_from_year");
                sp.printUsedParameterDayMonthYear("f_to_day", "f_to_month", "f_to_year");
                sp.printUsedIdParameter("category_id");
                sp.printUsedIdParameter("account_id");

                // Both query variants join each job to its number row and its invoice count; the
                // category variant also joins the job-category link table, which the category
                // filter further down ties to the job. "distinct on (year*100000+number)" keeps
                // one row per job number; for example, year 2015 and number 42 give the key
                // 201500042.
                String q = "";
                //query
                if (sp.getIdParameter("category_id") > -1)
                    q = "select distinct on (year*100000+number) j.*, n.*, i.number_of_invoices " +
                            "from db_d_jobs j, db_h_job_numbers n, db_x_job_categories_jobs x , db_h_jobs_invoices i " +
                            "where j.id = n.job_id and i.job_id = j.id ";
                else
                    q = "select distinct on (year*100000+number) * from db_d_jobs j, db_h_job_numbers n , db_h_jobs_invoices i " +
                            "where j.id = n.job_id and i.job_id = j.id ";

                // getDateString is treated as giving null when the date is not supplied, so each
                // missing date simply leaves that bound off the query.
                String dateString = sp.getDateString("from_day", "from_month", "from_year");
                String finishedDateString = sp.getDateString("f_from_day", "f_from_month", "f_from_year");
                if (dateString != null) {
                    // The bounds are inclusive, and set-up dates and finish dates are filtered
                    // independently, so all four can apply together.
                    q += " and j.set_up_time >= " + dateString + " ";
                }
                if (finishedDateString != null) {
                    q += " and j.finish_time >= " + finishedDateString + " ";
                }

                dateString = sp.getDateString("to_day", "to_month", "to_year");
                finishedDateString = sp.getDateString("f_to_day", "f_to_month", "f_to_year");
                if (dateString != null) {
                    q += " and j.set_up_time <= " + dateString + " ";
                }
                if (finishedDateString != null) {
                    q += " and j.finish_time <= " + finishedDateString + " ";
                }

                // Finished-state filter: with only show_not_finished set, just unfinished jobs
                // pass; with only show_finished set, just finished jobs pass; with both set, no
                // condition is added.
                if (sp.getBooleanParameter("show_finished") == false && sp.getBooleanParameter("show_not_finished") == true)
                    q += " and j.finished = false " + "";
                else if (sp.getBooleanParameter("show_finished") == true && sp.getBooleanParameter("show_not_finished") == false)
                    q += " and j.finished = true " + "";
                // When neither box is set, "and false" makes the query return no jobs at all
                // instead of ignoring the filter.
                if (sp.getBooleanParameter("show_finished") == false && sp.getBooleanParameter("show_not_finished") == false)
                    q += " and false " + "";

                // The invoiced filter uses the same four-way table as the finished filter, keyed
                // on whether number_of_invoices is zero.
                if (sp.getBooleanParameter("show_invoiced") == false && sp.getBooleanParameter("show_not_invoiced") == true)
                    q += " and i.number_of_invoices = 0 " + "";
                else if (sp.getBooleanParameter("show_invoiced") == true && sp.getBooleanParameter("show_not_invoiced") == false)
                    q += " and i.number_of_invoices > 0 " + "";
                if (sp.getBooleanParameter("show_invoiced") == false && sp.getBooleanParameter("show_not_invoiced") == false)
                    q += " and false " + "";

                // getIdParameter returns -1 or less when an id is absent, so only a real id
                // narrows the result.
                if (sp.getIdParameter("account_id") > -1)
                    q += " and j.account_id = " + sp.getIdParameter("account_id") + " " + "";
                // Ties the link table x, which is joined only in the category variant of the
                // query, to this job and the chosen category.
                if (sp.getIdParameter("category_id") > -1)
                    q += " and x.job_id = j.id and x.category_id = " + sp.getIdParameter("category_id") + " " + "";

                String sq = "";
                String o = "";
                // The words end up in strings, and each one becomes one "like ?" placeholder in
                // sq. Those are the only placeholders in the main query, which the binding loop
                // further down relies on.
                String searchString = sp.getStringParameter("search_string");
                ArrayList strings = new ArrayList();
                if (searchString.length() > 0) {
                    // The class removes @ / \ : . , ( ) " ' and backslash by turning them into
                    // spaces. The added trailing space lets the word loop below always find a
                    // terminating space.
                    searchString = searchString.replaceAll("[@/\\:.,\\(\\)\"\\'\\\\]"," ") + " ";
                    searchString = searchString.toLowerCase();

                    int i;
                    String search = "";
                    // Splits on single spaces: each step takes the text up to the next space and
                    // restarts just past it. Runs of spaces give empty words, which are skipped.
                    // Example: "foo  bar " yields "foo", "", "bar", leaving search as "foo bar ".
                    for (i = 0; i < searchString.length(); i = searchString.indexOf(" ", i) + 1) {
                        String word =  searchString.substring(i, searchString.indexOf(" ", i));
                        word = word.trim();
                        if (word.length() > 0)
                            search += word + " ";
                    }
                    //remove trailing space and add +
                    if (search.length() > 0) search = search.substring(0, search.length() - 1) + "+";
                    // The normalised string is printed inside used_parameters, so the client sees
                    // exactly what was searched.
                    o = "<search_string>" + escapeXml(search) + "</search_string>" + "";
                    sp.out.println(o);

                    // Splits search on "+". The only "+" is the one just appended at the end, so
                    // "foo bar+" yields a single entry "foo bar", and the words stay together as
                    // one phrase.
                    for (i = 0; i < search.length(); i = search.indexOf("+", i) + 1) {
                        String word =  search.substring(i, search.indexOf("+", i));
                        word = word.trim();
                        if (word.length() > 0)
                            strings.add(word);
                    }

                    // Each entry adds one AND-ed "text like ?" condition on the fulltext helper
                    // table, so a job passes only if its text matches every entry.
                    sq = "and id in (select job_id from db_h_jobs_dumb_fulltext where true ";
                    Iterator it = strings.iterator();
                    while (it.hasNext()) {
                        it.next();
                        sq += " and text like ? " + "";
                    }
                    sq += " ) ";
                }
                // Appended before the category-group conditions, which carry no placeholders, so
                // placeholder numbering still starts at the search words.
                q += sq;

                // selected categories of category groups
                sq = " ";
                // Each category group has a request parameter "category_group_" plus its id
                // holding the selected category in that group.
                PreparedStatement s1 = sp.connection.prepareStatement("select id from db_c_job_category_groups");
                ResultSet rs0 = s1.executeQuery();
                int count = 0;
                while (rs0.next()) {
                    // Each selected category adds its own "id in" subquery, AND-ed together, so a
                    // job must belong to every chosen category, one per group.
                    if (sp.getIdParameter("category_group_" + rs0.getInt("id")) > -1) {
                        sp.out.println("<selected_category>" + sp.getIdParameter("category_group_" + rs0.getInt("id")) + "</selected_category>");
                        sq += "and id in (select job_id from db_x_job_categories_jobs where category_id = " + sp.getIdParameter("category_group_" + rs0.getInt("id")) + " ) " + "";
                        sp.printUsedParameter("category_group_" + rs0.getInt("id"));
                        count++;
                    }
                }
                // sq starts as a single space, so the counter decides whether any category
                // condition was built at all.
                if (count > 0)
                    q += sq;

                // When subjobs are merged, only top-level jobs are listed, and the per-job totals
                // below add in the figures of their child jobs.
                if (sp.getBooleanParameter("merge_subjobs")) {
                    q += " and j.parent_id is null ";
                }

                // Orders by the same expression used in "distinct on", which PostgreSQL requires,
                // putting the highest year and number first.
                q += " order by year*100000+number desc" + "";

                // Closes the echo block; every job element printed after this is a sibling of it.
                sp.out.println("</used_parameters>");
                System.out.println("JobsSummary, main query: " + q);

                PreparedStatement s = sp.connection.prepareStatement(q);
                // Binds each search phrase wrapped in % so "like" matches it anywhere in the text;
                // placeholder n+1 is the n-th "like ?" added above.
                for (int n = 0; n < strings.size(); n++) {
                    s.setString(n + 1, "%" + strings.get(n) + "%");
                }
                ResultSet rs = s.executeQuery();

                HashSet firms = new HashSet();

                // The right is checked before each row, so a user without "can see statistics"
                // gets no job elements at all.
                while (rs.next() && sp.user.hasRight("can see statistics")) {
                    if (sp.user.canSeeJobAndItsFirm(rs.getInt("id"))) {
                        // Opens a job element and prints its identity fields. The year and number
                        // are joined with "/", so year 2015 and number 42 print as "2015/42".
                        o = "<job>" +
                                "<id>" + rs.getString("id") + "</id>" +
                                "<set_up_time>" + rs.getString("set_up_time") + "</set_up_time>" +
                                "<finish_time>" + rs.getString("finish_time") + "</finish_time>" +
                                "<firm_id>" + rs.getString("firm_id") + "</firm_id>" +
                                "<number>" + rs.getString("year") + "/" + rs.getString("number") + "</number>" +
                                "<name>" + escapeXml(rs.getString("name")) + "</name>" +
                                "<account_id>" + rs.getString("account_id") + "</account_id>" +
                                "" + "";
                        sp.out.println(o);
                    PreparedStatement s2;

                    // amount of units and costs
                    q = "select " +
                            "sum(a.amount_of_units) as amounts, " +
                            "sum(a.amount_of_units * a.cost_per_unit) as costs, " +
                            "sum(a.amount_of_units * a.overhead_cost_per_unit) as overhead_costs " +
                            "from db_d_actions a where a.job_id = ? ";

                    // also subjobs
                    if (sp.getBooleanParameter("merge_subjobs"))
                        q += " or a.job_id in (select child from db_h_job_families where parent = " + rs.getString("id") + ") " + "";

                    s2 = sp.connection.prepareStatement(q);
                    s2.setInt(1, rs.getInt("id"));
                    ResultSet rs2 = s2.executeQuery();
                    float overheadCosts = 0f;
                    // A sum over no rows is SQL NULL, so a null "amounts" value means the job has
                    // no actions and zeros are printed instead.
                    if (rs2.next()&&rs2.getString("amounts")!=null) {
                        o = "<amount_of_units>" + escapeXml(rs2.getString("amounts")) + "</amount_of_units>" +
                                "<total_cost_of_units>" + escapeXml(rs2.getString("costs")) + "</total_cost_of_units>" +
                                "<overhead_cost_of_units>" + escapeXml(rs2.getString("overhead_costs")) + "</overhead_cost_of_units>" +
                                "" + "";
                        // Stored in a local variable but not used by any later calculation in this
                        // method.
                        overheadCosts = rs2.getFloat("overhead_costs");
                        sp.out.println(o);
                    } else {
                        o = "<amount_of_units>0.0</amount_of_units>" +
                                "<total_cost_of_units>0.0</total_cost_of_units>" +
                                "<overhead_cost_of_units>0.0</overhead_cost_of_units>";
                        sp.out.println(o);
                    }

                    // incomes and expenses
                    // incomes
                    float invoicesIncome = 0, invoicesExpense = 0;
                    // Invoice income and expenses are computed and printed only when the invoices
                    // module is installed; otherwise both stay 0 and the profit elements further
                    // down are left out.
                    if (sp.isInstalled("invoices")) {
                        // For each outgoing invoice, the sum of its entry prices times its
                        // conversion rate is taken, minus deposit_amount and paid_deposit; the
                        // case branches treat a null deposit as absent. For example, entries 100
                        // and 50 with conversion 1, deposit 30 and no paid deposit give 120. The
                        // per-invoice results are then summed.
                        q = "select " +
                                "sum ( case when i.deposit_amount is null and i.paid_deposit is null then (select (sum(e.price) * i.conversion) from db_d_outgoing_invoice_entries e where e.invoice_id = i.id) " +
                                "when i.deposit_amount is null then (select (sum(e.price) * i.conversion) from db_d_outgoing_invoice_entries e where e.invoice_id = i.id) - i.paid_deposit " +
                                "when i.paid_deposit is null then (select (sum(e.price) * i.conversion) from db_d_outgoing_invoice_entries e where e.invoice_id = i.id) - i.deposit_amount " +
                                "else (select (sum(e.price) * i.conversion) from db_d_outgoing_invoice_entries e where e.invoice_id = i.id) - i.deposit_amount - i.paid_deposit end ) " +
                                "as sum from db_d_outgoing_invoices i where ( i.job_id = ? ";

                        // also subjobs
                        if (sp.getBooleanParameter("merge_subjobs"))
                            q += " or i.job_id in (select child from db_h_job_families where parent = " + rs.getString("id") + ") " + "";

                        // Closes the parenthesis opened after "where", so the subjob OR stays
                        // inside a single condition.
                        q += " ) " + "";
                        s2 = sp.connection.prepareStatement(q);
                        s2.setInt(1, rs.getInt("id"));
                        rs2 = s2.executeQuery();

                        if (rs2.next()&&rs2.getString("sum")!=null) {
                            sp.out.println("<outgoing_invoices>" + escapeXml(rs2.getString("sum")) + "</outgoing_invoices>");
                            invoicesIncome = rs2.getFloat("sum");
                        } else {
                            sp.out.println("<outgoing_invoices>0.0</outgoing_invoices>");
                        }

                        //expenses


                        q = "select sum(amount) from db_d_authorised_cash_book_amounts where job_id = ? ";
                        if (sp.getBooleanParameter("merge_subjobs"))
                            q += " or job_id in (select child from db_h_job_families where parent = " + rs.getString("id") + ") " + "";

                        s2 = sp.connection.prepareStatement(q);
                        s2.setInt(1, rs.getInt("id"));
                        rs2 = s2.executeQuery();

                        // JDBC getFloat returns 0 for SQL NULL, so a job with no authorised
                        // cash-book amounts adds nothing to expenses.
                        if (rs2.next()) {
                            invoicesExpense = rs2.getFloat("sum");
                        }

                        // authorised incoming invoices
                        q = "select sum(price) from db_d_incomming_invoice_entries where authorised = true " +
                                "and ( job_id = ? ";
                        if (sp.getBooleanParameter("merge_subjobs"))
                            q += " or job_id in (select child from db_h_job_families where parent = " + rs.getString("id") + ") " + "";
                        q += " ) ";

                        s2 = sp.connection.prepareStatement(q);
                        s2.setInt(1, rs.getInt("id"));
                        rs2 = s2.executeQuery();

                        if (rs2.next()) {
                            sp.out.println("<incomming_invoices>" + rs2.getFloat("sum") + "</incomming_invoices>");
                            invoicesExpense += rs2.getFloat("sum");
                        } else {
                            sp.out.println("<incomming_invoices>0.0</incomming_invoices>");
                        }

                        // all expenses
                        sp.out.println("<expenses>" + invoicesExpense + "</expenses>");
                    }

                    // employees data
                    q = "select sum(value) as rewards from db_d_employees_per_job_data where job_id = ? ";
                    if (sp.getBooleanParameter("merge_subjobs"))
                        q += " or job_id in (select child from db_h_job_families where parent = " + rs.getString("id") + ") " + "";

                    PreparedStatement s3 = sp.connection.prepareStatement(q);
                    s3.setInt(1, rs.getInt("id"));
                    ResultSet rs3 = s3.executeQuery();

                    //brigadier rewards
                    q = "select sum(units*unit_price) as rewards from db_d_brigadier_rewards where job_id = ? ";
                    if (sp.getBooleanParameter("merge_subjobs"))
                        q += " or job_id in (select child from db_h_job_families where parent = " + rs.getString("id") + ") " + "";

                    PreparedStatement sr3 = sp.connection.prepareStatement(q);
                    sr3.setInt(1, rs.getInt("id"));
                    ResultSet rsr3 = sr3.executeQuery();

                    float employeesDataTotal = 0;
                    // Each part is added only when its sum is not null, so a job with neither kind
                    // of record reports 0.
                    if (rs3.next()&&rs3.getString("rewards")!=null)
                        employeesDataTotal = rs3.getInt("rewards");
                    if (rsr3.next()&&rsr3.getString("rewards")!=null)
                        employeesDataTotal += rsr3.getFloat("rewards");
                    sp.out.println("<employees_data_total>" + employeesDataTotal + "</employees_data_total>");

                    // total profit
                    float totalProfit = 0;
                    if (sp.isInstalled("invoices")) {
                        // Profit is invoice income minus all expenses minus employee cost; for
                        // example, 1000 - 300 - 200 = 500.
                        totalProfit = invoicesIncome - invoicesExpense - employeesDataTotal;
                        o = "<total_profit>" + totalProfit + "</total_profit>" + "";
                        sp.out.println(o);
                    }

                    // expected incomes
                    q = "select sum(amount) from db_d_expected_incomes where job_id = ? ";
                    if (sp.getBooleanParameter("merge_subjobs"))
                        q += " or job_id in (select child from db_h_job_families where parent = " + rs.getString("id") + ") " + "";

                    PreparedStatement s4 = sp.connection.prepareStatement(q);
                    s4.setInt(1, rs.getInt("id"));
                    rs3 = s4.executeQuery();

                    float expectedProfit = 0, incomes = 0, expenses = 0;
                    // An aggregate with no GROUP BY returns exactly one row, so this loop runs
                    // once and prints one element, null or not.
                    while (rs3.next()) {
                        if (rs3.getString("sum")!=null) {
                            sp.out.println("<expected_incomes>" + escapeXml(rs3.getString("sum")) + "</expected_incomes>");
                            incomes = rs3.getFloat("sum");
                        } else {
                            sp.out.println("<expected_incomes>0.0</expected_incomes>");
                        }
                    }

                    // expected expenses
                    q = "select sum(amount) from db_d_expected_expencies where job_id = ? ";
                    if (sp.getBooleanParameter("merge_subjobs"))
                        q += " or job_id in (select child from db_h_job_families where parent = " + rs.getString("id") + ") " + "";

                    s4 = sp.connection.prepareStatement(q);
                    s4.setInt(1, rs.getInt("id"));
                    rs3 = s4.executeQuery();
                    while (rs3.next()) {
                        if (rs3.getString("sum")!=null) {
                            sp.out.println("<expected_expenses>" + escapeXml(rs3.getString("sum")) + "</expected_expenses>");
                            expenses = rs3.getFloat("sum");
                        } else {
                            sp.out.println("<expected_expenses>0.0</expected_expenses>");
                        }
                    }

                    // Incomes and expenses each stay 0 when their sum is null, so a job without
                    // plans has an expected profit of 0.
                    expectedProfit = incomes - expenses;

                    // expected profit
                    sp.out.println("<expected_profit>" + expectedProfit + "</expected_profit>");

                    // profit percents
                    if (sp.isInstalled("invoices")) {
                        // Profit is shown as a percentage of income; 500 out of 1000 gives 500 /
                        // (1000 / 100) = 50.0. Zero income prints 0.0 instead of dividing by zero.
                        if (invoicesIncome != 0)
                            sp.out.println("<total_profit_percents>" + (totalProfit / (invoicesIncome / 100f)) + "</total_profit_percents>");
                        else
                            sp.out.println("<total_profit_percents>0.0</total_profit_percents>");

                        // difference between expected and totalProfit
                        if (totalProfit != 0) {
                            // Expected profit minus employee cost is compared with actual profit
                            // as a percentage of actual profit. For example, expected 800,
                            // employees 200 and total 500 give (800 - 200 - 500) / 5 = 20.0. A
                            // zero profit prints 0.0.
                            sp.out.println("<expected_profit_difference>" + ((expectedProfit - employeesDataTotal - totalProfit) / (totalProfit / 100f)) + "</expected_profit_difference>");
                        } else
                            sp.out.println("<expected_profit_difference>0.0</expected_profit_difference>");
                    }

                    // The set keeps each firm once, however many listed jobs share it.
                    firms.add(new Integer(rs.getInt("firm_id")));

                    // Closes the job element opened above; every total for this job has been
                    // printed by now.
                    sp.out.println("</job>");
                    }
                }

                //print firms
                Iterator it = firms.iterator();
                // Firm elements follow all job elements, one per distinct firm id collected in the
                // loop.
                while (it.hasNext()) {
                    int id = ((Integer) it.next()).intValue();
                    sp.out.println("<firm>" + CommonXMLParts.shortFirmData(sp.connection, id) + "</firm>");
                }

                // The employees, category groups and job types are gathered in out and printed
                // together near the end, so they come after possible_accounts even though they are
                // built before it.
                String out = "";
                o = "";

                ResultSet rs11;
                PreparedStatement s11;

                // Lists every employee with their person data, sorted by surname, as candidates
                // for the list the user may change actions for.
                q = "select * from db_d_employees e, db_d_persons p where p.id = e.person_id order by p.surname asc";
                s11 = sp.connection.prepareStatement(q);
                rs11 = s11.executeQuery();

                // The user's own entry always comes first, ahead of any employee they may change
                // actions for.
                out += "<can_change_actions_of_employees>";
                //own
                o = "<employee>" +
                        "<id>" + sp.user.getId() + "</id>" +
                        "<name>" + sp.user.getName() + "</name>" +
                        "<second_name>" + sp.user.getSecondName() + "</second_name>" +
                        "<surname>" + sp.user.getSurname() + "</surname>" +
                        "</employee>" +
                        "" + "";
                out += o;

                // otherwise
                while (rs11.next()) {
                    // Only employees passing the user's canChangePersonsActions check are added.
                    if (sp.user.canChangePersonsActions(rs11.getInt("id"))) {
                        o = "<employee>" +
                                "<id>" + rs11.getString("id") + "</id>" +
                                "<name>" + escapeXml(rs11.getString("name")) + "</name>" +
                                "<second_name>" + escapeXml(rs11.getString("second_name")) + "</second_name>" +
                                "<surname>" + escapeXml(rs11.getString("surname")) + "</surname>" +
                                "</employee>" +
                                "" + "";
                        out += o;
                    }
                }

                out += "</can_change_actions_of_employees>";

                q = "select * from db_c_job_category_groups order by name asc";

                out += "<category_groups>";
                ResultSet rs15;
                PreparedStatement s15;
                // For each category group, a second query fetches its categories sorted by name
                // and nests them inside that group's element.
                ResultSet rs12 = sp.connection.prepareStatement(q).executeQuery();
                while (rs12.next()) {
                    out += "<category_group>" + "" +
                            "<id>" + rs12.getString("id") + "</id>" +
                            "<name>" + escapeXml(rs12.getString("name")) + "</name>" +
                            "" + "";

                    q = "select * from db_d_job_categories where group_id = ? order by name asc";

                    s15 = sp.connection.prepareStatement(q);
                    s15.setInt(1, rs12.getInt("id"));

                    rs15 = s15.executeQuery();
                    while (rs15.next()) {
                        o = "<category>" +
                                "<id>" + rs15.getString("id") + "</id>" +
                                "<name>" + escapeXml(rs15.getString("name")) + "</name>" +
                                "<comment>" + escapeXml(rs15.getString("comment")) + "</comment>" +
                                "</category>" +
                                "" + "";
                        out += o;
                    }
                    out += "</category_group>";
                }

                out += "</category_groups>";

                // possible accounts
                sp.out.println("<possible_accounts>");
                // Lists only people who are employees and are also the account of at least one
                // job, sorted by surname.
                q = "select p.* from db_d_persons p, db_d_employees e where e.person_id = p.id and p.id in (select account_id from db_d_jobs) order by surname asc";
                ResultSet rs01 = sp.connection.createStatement().executeQuery(q);
                // The handler wraps rs01, so each printNode call runs after rs01.next() has moved
                // to a row.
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

                // possible job types
                q = "select * from db_c_job_types where active = true order by name asc";

                ResultSet rs16 = sp.connection.prepareStatement(q).executeQuery();
                out += "<job_types>";
                while (rs16.next()) {
                    out += "<job_type>" + "" +
                            "<id>" + rs16.getString("id") + "</id>" +
                            "<name>" + escapeXml(rs16.getString("name")) + "</name>" +
                            "<comment>" + escapeXml(rs16.getString("comment")) + "</comment>" +
                            "</job_type>" +
                            "" + "";
                }
                out += "</job_types>";

                // Prints everything gathered in out, after possible_accounts and before the
                // closing jobs_summary tag.
                sp.out.println(out);

                sp.out.println("</jobs_summary>");
            }
            // Reached only when nothing above threw an exception; on failure, control goes to the
            // exception handler instead.
            sp.connection.close();
        } catch (Exception ex) {
            // The handler receives the same context, so it can report through the same writer and
            // connection.
            ExceptionHandler.process(sp, ex);
        }

        // Runs on both paths, so the response is always finished with the writer closed.
        sp.out.close();
    }

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /** Handles the HTTP GET method.
     * @param request servlet request
     * @param response servlet response
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // GET and POST share one handler, so the filters can come from either a query string or a
        // form body.
        processRequest(request, response);
    }

    /** Handles the HTTP POST method.
     * @param request servlet request
     * @param response servlet response
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Same path as GET, so no request method has behaviour of its own.
        processRequest(request, response);
    }

    /** Returns a short description of the servlet.
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }// </editor-fold>
}
