/*
 * Builds an XML worksheet for the logged-in user, listing the work actions one employee performed
 * in a date range. processRequest reads the employee, date range and sort settings from the
 * request (falling back to defaults) and echoes the values it used. It then lists the persons
 * whose worksheets the user's rights allow and collects their ids. Only if the requested employee
 * is among those ids does it query and print the actions, and optionally append an hours figure
 * fetched over HTTP from an attendance service. The ServletProperties object returned by
 * ServletInitializer supplies the user, the parameters, the JDBC connection and the output writer
 * for the whole request; doGet and doPost both delegate to processRequest.
 */
package cz.seltanex.navigo.worksheet;

import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ParametersChecker;
import cz.seltanex.navigo.helpers.ServletInitializer;
import cz.seltanex.navigo.helpers.ServletProperties;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Keeps no per-request state in fields; everything a request needs lives in the local
 * ServletProperties, so concurrent requests share nothing through the servlet instance.
 */
public class WorkSheet extends HttpServlet {


    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    /**
     * Nothing to release here, because the database connection is opened per request by
     * ServletInitializer and closed at the end of processRequest.
     */
    @Override
    public void destroy() {
    }

    /**
     * Replaces the five XML-special characters with entity references and copies every other
     * character unchanged; for example a<b & 'c' becomes a&lt;b &amp; &apos;c&apos;. A null input
     * returns null, and string concatenation then writes it as the text null.
     */
    private static String escapeXml(String s) {
        if (s == null) {
            return null;
        }
        // The initial capacity equals the input length; the buffer grows on its own when entities
        // make the result longer.
        StringBuffer b = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * Writes the worksheet in a fixed order: user data, used parameters, system data, available
     * worksheets, actions, attendance. The permission set is filled while the available worksheets
     * are written, so that section has to come before the actions and attendance sections, which
     * depend on it.
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ServletProperties sp = null;

        try {

            sp = ServletInitializer.initialize(request, response);
            // With no logged-in user nothing is written inside the worksheet, but the connection
            // and the writer are still closed below.
            if (sp.user == null) {
            } else {

                String o = "<worksheet>\n";
                sp.out.println(o);
                sp.out.println(sp.user.getUserDataXML());

                ResultSet rs = null;

                int eid = 0;
                // A non-numeric employee_id throws NumberFormatException, which the outer catch
                // passes to ExceptionHandler; without the parameter the worksheet is for the user
                // themself.
                if (sp.parameters.get("employee_id") != null) {
                    eid = (new Integer(sp.parameters.get("employee_id").toString())).intValue();
                } else {
                    eid = sp.user.getId();
                }

                String orderBy = null;
                {
                    if (sp.parameters.get("order_by") == null) {
                        orderBy = "action_time";
                    } else {
                        // orderBy is concatenated straight into the ORDER BY clause of the actions
                        // query, so only these column aliases from that query are accepted;
                        // order_by=job_name is kept, while order_by=foo falls back to action_time.
                        HashSet allowedOrders = new HashSet();
                        allowedOrders.add("firm_name");
                        allowedOrders.add("action_time");
                        allowedOrders.add("job_number");
                        allowedOrders.add("job_year");
                        allowedOrders.add("job_name");
                        allowedOrders.add("action_type_name");
                        allowedOrders.add("action_description");
                        allowedOrders.add("account_surname");
                        allowedOrders.add("amount_of_units");
                        allowedOrders.add("action_type_id");
                        allowedOrders.add("action_type_description");
                        allowedOrders.add("firm_shortcut");
                        allowedOrders.add("action_name");
                        allowedOrders.add("account_name");
                        allowedOrders.add("account_second_name");
                        allowedOrders.add("account_title_before");
                        allowedOrders.add("account_title_after");
                        orderBy = (String) sp.parameters.get("order_by");
                        if (!allowedOrders.contains(orderBy)) {
                            orderBy = "action_time";
                        }
                    }
                }
                String orderType = "asc";
                {
                    if (sp.parameters.get("order_type") != null) {
                        orderType = (String) sp.parameters.get("order_type");
                    }
                    // The comparison ignores case, so DESC is kept as given, while any other word
                    // such as down becomes asc.
                    if ((orderType.compareToIgnoreCase("asc") != 0) &&
                            (orderType.compareToIgnoreCase("desc") != 0)) {
                        orderType = "asc";
                    }
                }

                int fromDay = 0;
                int fromMonth = 0;
                int fromYear = 0;

                int toDay = 0;
                int toMonth = 0;
                int toYear = 0;
                {
                    // Each of the six date parts defaults to today's value, so a request with no
                    // date parameters covers today only.
                    GregorianCalendar gd = new GregorianCalendar();
                    gd.setTime(new Date());

                    fromDay = gd.get(Calendar.DAY_OF_MONTH);
                    {
                        String p = "from_day";
                        // A parameter replaces the default only when ParametersChecker accepts it;
                        // a missing or rejected value keeps today's part. The parts are checked
                        // one by one, so nothing compares the from date with the to date, and a
                        // from date after the to date simply matches no actions.
                        if (ParametersChecker.checkDay((String) sp.parameters.get(p))) {
                            fromDay = new Integer((String) sp.parameters.get(p)).intValue();
                        }
                    }
                    // Calendar.MONTH counts from zero, so January (0) becomes 1 to match the month
                    // numbers the parameters use.
                    fromMonth = gd.get(Calendar.MONTH) + 1;
                    {
                        String p = "from_month";
                        if (ParametersChecker.checkMonth((String) sp.parameters.get(p))) {
                            fromMonth = new Integer((String) sp.parameters.get(p)).intValue();
                        }
                    }
                    fromYear = gd.get(Calendar.YEAR);
                    {
                        String p = "from_year";
                        if (ParametersChecker.checkYear((String) sp.parameters.get(p))) {
                            fromYear = new Integer((String) sp.parameters.get(p)).intValue();
                        }
                    }

                    toDay = gd.get(Calendar.DAY_OF_MONTH);
                    {
                        String p = "to_day";
                        if (ParametersChecker.checkDay((String) sp.parameters.get(p))) {
                            toDay = new Integer((String) sp.parameters.get(p)).intValue();
                        }
                    }

                    toMonth = gd.get(Calendar.MONTH) + 1;
                    {
                        String p = "to_month";
                        if (ParametersChecker.checkMonth((String) sp.parameters.get(p))) {
                            toMonth = new Integer((String) sp.parameters.get(p)).intValue();
                        }
                    }

                    toYear = gd.get(Calendar.YEAR);
                    {
                        String p = "to_year";
                        if (ParametersChecker.checkYear((String) sp.parameters.get(p))) {
                            toYear = new Integer((String) sp.parameters.get(p)).intValue();
                        }
                    }
                }

                // Echoes the effective values, defaults included, so the client can see which
                // filter and sort produced the list.
                o = "<used_parameters>" +
                        "<from_year>" + fromYear + "</from_year>" +
                        "<from_month>" + fromMonth + "</from_month>" +
                        "<from_day>" + fromDay + "</from_day>" +
                        "<to_year>" + toYear + "</to_year>" +
                        "<to_month>" + toMonth + "</to_month>" +
                        "<to_day>" + toDay + "</to_day>" +
                        "<employee_id>" + eid + "</employee_id>" +
                        "<order_by>" + orderBy + "</order_by>" +
                        "<order_type>" + orderType + "</order_type>" +
                        "</used_parameters>" +
                        "";
                sp.out.println(o);

                sp.printSystemDataXML();

                o = "<available_worksheets>";
                sp.out.println(o);

                // Pro overovani opravneni zobrazovat ci nezobrazovat vybranou kartu
                HashSet can_see_ids = new HashSet();
                {
                    // The user's own id is always permitted, whatever rights they hold.
                    can_see_ids.add(new Integer(sp.user.getId()));

                    // Three tiers of visibility: every active employee, members of subordinate
                    // groups, or only the user. In the first tier the user's own entry is printed
                    // only if the query returns it.
                    if (sp.user.hasRight("can see all worksheets")) {
                        rs = sp.connection.createStatement().executeQuery(
                                "select * from db_d_persons " +
                                "where id in (select person_id from db_d_employees where active=true) " +
                                "order by surname asc");
                    } else if (sp.user.hasRight("can see worksheets of subalterns")) {

                        // In the subalterns tier the user's own entry is printed first, because
                        // the query below returns only members of the child groups.
                        o = "<person>" +
                                "<id>" + sp.user.getId() + "</id>" +
                                "<name>" + escapeXml(sp.user.getName()) + "</name>" +
                                "<second_name>" + escapeXml(sp.user.getSecondName()) + "</second_name>" +
                                "<surname>" + escapeXml(sp.user.getSurname()) + "</surname>" +
                                "<title_before>" + escapeXml(sp.user.getTitleBefore()) + "</title_before>" +
                                "<title_after>" + escapeXml(sp.user.getTitleAfter()) + "</title_after>" +
                                "</person>" +
                                "";
                        sp.out.println(o);

                        // Finds every group the user belongs to, takes the child groups of those
                        // via db_h_group_families, and returns the persons who are members of
                        // those child groups, sorted by surname.
                        PreparedStatement wss = sp.connection.prepareStatement(
                                "select * from db_d_persons " +
                                "where id in (" +
                                "select l.employee_id from db_x_employees_groups_of_employees as l, db_h_group_families as gf where l.group_id = gf.child and gf.parent in (" +
                                "select group_id from db_x_employees_groups_of_employees where employee_id = ? )) " +
                                "order by surname asc");
                        wss.setInt(1, sp.user.getId());
                        rs = wss.executeQuery();
                    } else {

                        // Without either right only the user's own entry is written; rs stays
                        // null, so the loop below adds nothing more.
                        o = "<person>" +
                                "<id>" + sp.user.getId() + "</id>" +
                                "<name>" + escapeXml(sp.user.getName()) + "</name>" +
                                "<second_name>" + escapeXml(sp.user.getSecondName()) + "</second_name>" +
                                "<surname>" + escapeXml(sp.user.getSurname()) + "</surname>" +
                                "<title_before>" + escapeXml(sp.user.getTitleBefore()) + "</title_before>" +
                                "<title_after>" + escapeXml(sp.user.getTitleAfter()) + "</title_after>" +
                                "</person>" +
                                "";
                        sp.out.println(o);
                    }
                }


                // The null check covers the branch that runs no query. Each listed person is both
                // printed and added to the permitted ids, so the list shown and the set checked
                // below stay consistent.
                while ((rs != null) && rs.next()) {
                    o = "<person>" +
                            "<id>" + rs.getInt("id") + "</id>" +
                            "<name>" + escapeXml(ParametersChecker.checkNull(rs.getString("name"))) + "</name>" +
                            "<second_name>" + escapeXml(ParametersChecker.checkNull(rs.getString("second_name"))) + "</second_name>" +
                            "<surname>" + escapeXml(rs.getString("surname")) + "</surname>" +
                            "<title_before>" + escapeXml(ParametersChecker.checkNull(rs.getString("title_before"))) + "</title_before>" +
                            "<title_after>" + escapeXml(ParametersChecker.checkNull(rs.getString("title_after"))) + "</title_after>" +
                            "</person>" +
                            "";
                    sp.out.println(o);
                    can_see_ids.add(new Integer(rs.getInt("id")));
                }

                o = "</available_worksheets>";
                sp.out.println(o);

                // If the requested employee is not permitted, the actions list is left out
                // entirely, with no error element.
                if (can_see_ids.contains(new Integer(eid))) {

                    o = "<actions_list>";
                    sp.out.println(o);

                    // Joins each action to its job, the job's number and year, the firm, the
                    // action type and the job's account person. Only performed_by is bound as a
                    // parameter; the dates are concatenated without zero padding (month 3, day 5
                    // give -3-5), and the upper bound is extended to 23:59:59.999999 so actions
                    // from anywhere in the last day are included.
                    String q = "select " +
                            "db_c_action_types.id as action_type_id, " +
                            "db_c_action_types.description as action_type_description, " +
                            "db_d_jobs.name as job_name, " +
                            "db_d_jobs.id as job_id, " +
                            "db_h_job_numbers.number as job_number, " +
                            "db_h_job_numbers.year as job_year, " +
                            "db_d_actions.time as action_time, " +
                            "db_d_firms.id as firm_id, " +
                            "db_d_firms.name as firm_name, " +
                            "db_d_firms.shortcut as firm_shortcut, " +
                            "db_d_actions.comment as action_comment, " +
                            "db_c_action_types.name as action_type_name, " +
                            "db_d_actions.description as action_description, " +
                            "db_d_actions.amount_of_units as amount_of_units, " +
                            "db_d_actions.unit_type as unit_type, " +
                            "db_d_persons.name as account_name, " +
                            "db_d_persons.second_name as account_second_name, " +
                            "db_d_persons.title_before as account_title_before, " +
                            "db_d_persons.surname as account_surname, " +
                            "db_d_persons.title_after as account_title_after " +
                            "from db_d_jobs,db_d_actions,db_d_firms,db_c_action_types,db_d_persons,db_h_job_numbers " +
                            "where db_h_job_numbers.job_id = db_d_jobs.id and " +
                            "db_d_jobs.id = db_d_actions.job_id and " +
                            "db_d_jobs.firm_id = db_d_firms.id and " +
                            "db_c_action_types.id = db_d_actions.type_id and " +
                            "db_d_persons.id = db_d_jobs.account_id and " +
                            "db_d_actions.performed_by = ? and " +
                            "db_d_actions.time>='" + fromYear + "-" + fromMonth + "-" + fromDay + "' and " +
                            "db_d_actions.time<='" + toYear + "-" + toMonth + "-" + toDay + " 23:59:59.999999' " +
                            "order by " + orderBy + " " + orderType + "";

                    PreparedStatement s = sp.connection.prepareStatement(q);
                    // Binds the requested employee, not the logged-in user, to performed_by.
                    s.setInt(1, eid);

                    // A failure while running the query or reading its rows is reported inside the
                    // list: rows already printed stay, <failed/> follows, and the closing
                    // actions_list tag is still written.
                    try {
                        rs = s.executeQuery();
                        while (rs.next()) {
                            // The job number is shown as year/number, for example 7 of year 2
                            // gives 2/7. The id columns and the time are written without escaping.
                            o = "<action>" +
                                    "<time>" + rs.getString("action_time") + "</time>" +
                                    "<firm>" +
                                    "<id>" + rs.getString("firm_id") + "</id>" +
                                    "<name>" + escapeXml(rs.getString("firm_name")) + "</name>" +
                                    "<shortcut>" + escapeXml(rs.getString("firm_shortcut")) + "</shortcut>" +
                                    "</firm>" +
                                    "<job>" +
                                    "<id>" + rs.getString("job_id") + "</id>" +
                                    "<number>" + rs.getString("job_year") + "/" + rs.getString("job_number") + "</number>" +
                                    "<name>" + escapeXml(rs.getString("job_name")) + "</name>" +
                                    "</job>" +
                                    "<comment>" + escapeXml(rs.getString("action_comment")) + "</comment>" +
                                    "<type>" +
                                    "<id>" + rs.getString("action_type_id") + "</id>" +
                                    "<details>" + escapeXml(rs.getString("action_type_description")) + "</details>" +
                                    "<name>" + escapeXml(rs.getString("action_type_name")) + "</name>" +
                                    "</type>" +
                                    "<description>" + escapeXml(rs.getString("action_description")) + "</description>" +
                                    "<units>" + escapeXml(rs.getString("amount_of_units")) + "</units>" +
                                    "<unit_type>" + escapeXml(rs.getString("unit_type")) + "</unit_type>" +
                                    "<account>" +
                                    "<name>" + escapeXml(ParametersChecker.checkNull(rs.getString("account_name"))) + "</name>" +
                                    "<second_name>" + escapeXml(ParametersChecker.checkNull(rs.getString("account_second_name"))) + "</second_name>" +
                                    "<surname>" + escapeXml(rs.getString("account_surname")) + "</surname>" +
                                    "<title_before>" + escapeXml(ParametersChecker.checkNull(rs.getString("account_title_before"))) + "</title_before>" +
                                    "<title_after>" + escapeXml(ParametersChecker.checkNull(rs.getString("account_title_after"))) + "</title_after>" +
                                    "</account>" +
                                    "</action>" +
                                    "";
                            sp.out.println(o);
                        }

                    } catch (Exception ex) {
                        sp.out.println("<failed/>");
                        ExceptionHandler.process(sp, ex);
                    }

                    sp.out.println("</actions_list>");
                }

                // Runs only when the attendance feature is installed and the same permission check
                // as the actions list passes.
                if (sp.isInstalled("attendance") && can_see_ids.contains(new Integer(eid))) {
                    try {
                        HttpClient httpClient = new HttpClient();
                        // Sends the employee id and both dates in day.month.year form as query
                        // parameters of a plain GET request.
                        GetMethod gm = new GetMethod("http://attendance.example/scripts/dochazka/hodiny.asp?OSCISLO=" + eid + "&OD=" + fromDay + "." + fromMonth + "." + fromYear + "&DO=" + toDay + "." + toMonth + "." + toYear + "");
                        httpClient.executeMethod(gm);
                        String output = gm.getResponseBodyAsString();
                        // The whole raw response body is echoed, escaped, in a debug element
                        // before it is parsed.
                        sp.out.println("<debug>" + escapeXml(output) + "</debug>");
                        sp.out.print("<attendance>");
                        // skip the leading "<HTML>" of the response
                        output = output.substring(6, output.indexOf("</HTML>"));
                        output = output.trim();
                        // A decimal comma becomes a dot, then every character other than a digit
                        // or a dot is dropped; for example a body of 7,5 h yields 7.5.
                        output = output.replace(',', '.');
                        output = output.replaceAll("[^1234567890.]", "");
                        sp.out.print(output);
                        sp.out.println("</attendance>");
                    } catch (Exception ex) {
                        // povazovat za neexistujici
                        sp.out.println("<attendance>N/A</attendance>");
                        // Any failure of the request or of the parsing is also passed to
                        // ExceptionHandler after the N/A element is written.
                        ExceptionHandler.process(sp, ex);
                    }
                }

                sp.out.println("</worksheet>");
            }

            // Closes the per-request connection obtained from ServletInitializer once all queries
            // have finished.
            sp.connection.close();
        } catch (Exception ex) {
            // Any exception not caught by the inner handlers, such as a bad employee_id or a
            // failed permission query, ends the document here and is handed to ExceptionHandler
            // with the current properties.
            ExceptionHandler.process(sp, ex);
        }
        // The writer is closed after the try block, so it is closed both after a normal run and
        // after a handled exception.
        sp.out.close();
    }

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // GET and POST are handled identically, so the same parameters work with either method.
        processRequest(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    public String getServletInfo() {
        return "Short description";
    }
// </editor-fold>
}
