/*
 * Serves an XML listing of brigadier reward rows, each joined with the payer's name, the job's
 * year/number label, the job name and the firm name, filtered by request parameters.
 * processRequest does the work for both GET and POST. It echoes the filters under used_parameters
 * and builds one SQL string whose pin placeholder is bound only when a pin was given. It then
 * prints the matched rows and appends every distinct pin for the client's choice list. When the
 * request has no user, no show_brigadier_rewards element is printed.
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
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Keeps no state in fields, so each request works only with local variables.
 */
public class ShowBrigadierRewards extends HttpServlet {


    /**
     * Only calls the superclass, so the ServletConfig stays reachable through the inherited
     * getters.
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    @Override
    public void destroy() {
    }

    /**
     * Processes requests for both HTTP <code>GET</code> and <code>POST</code> methods.
     * @param request servlet request
     * @param response servlet response
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        // Declared before the try so the catch block and the final close below can reach the same
        // output and connection.
        ServletProperties sp = null;

        try {
            sp = ServletInitializer.initialize(request, response);

            // remove search string if not set
            if ( sp.parameters.get("search_string") == null ) sp.parameters.remove("search_string");

            // Without a user the whole XML body is skipped, but the connection is still closed
            // below.
            if (sp.user != null){

                sp.out.println("<show_brigadier_rewards>");

                sp.printSystemDataXML();

                // Each filter is echoed back to the client; the element stays open until the
                // search string, if any, has also been printed into it.
                sp.out.println("<used_parameters>");
                sp.printUsedParameter("show_paid");
                sp.printUsedParameter("show_not_paid");
                sp.printUsedParameter("pin");

                sp.printUsedParameterDayMonthYear ("from_day_inserted", "from_month_inserted", "from_year_inserted");
                sp.printMaxDayMonthYear ("to_day_inserted", "to_month_inserted", "to_year_inserted");

                sp.printUsedParameterDayMonthYear ("from_day_paid", "from_month_paid", "from_year_paid");
                sp.printMaxDayMonthYear ("to_day_paid", "to_month_paid", "to_year_paid");

                sp.printUsedIdParameter("account_id");

                String query = "";
                String query2 ="";
                // The payer is left-outer-joined, so rows with no matching paid_by_id still appear
                // with a null paid_by; reward is unit_price times units, e.g. 150 times 8 gives
                // 1200.
                query = "select b.*, (b.unit_price*b.units) as reward, "
                        + "(p.name || ' ' || p.surname) as paid_by, "
                        + " (n.year || '/' || n.number) as number, "
                        + "j.name as job_name, f.name as firm_name "
                        + " from db_d_brigadier_rewards b left outer join db_d_persons p on (b.paid_by_id=p.id), db_h_job_numbers n, "
                        + " db_d_jobs j, db_d_firms f "
                        + " where n.job_id=b.job_id "
                        + " and j.id=b.job_id "
                        + " and f.id = j.firm_id ";

                // The pin condition and its placeholder are appended only for a non-empty pin, and
                // it is the query's only placeholder.
                String pin = sp.getStringParameter("pin");
                if (pin.length() > 0)
                    query += " and b.pin = ? " +
                              " ";

                String fromDate = sp.getDateString("from_day_inserted", "from_month_inserted", "from_year_inserted");
                String toDate = sp.getMaxDateString("to_day_inserted", "to_month_inserted", "to_year_inserted");
                // The helper strings are spliced into the SQL as they come; a null means that
                // bound was not given, leaving the range open on that side.
                if ( fromDate != null) query += " and b.creation_date >= " + fromDate + " ";
                if ( toDate != null) query += " and b.creation_date <= " + toDate + " ";

                fromDate = sp.getDateString("from_day_paid", "from_month_paid", "from_year_paid");
                toDate = sp.getMaxDateString("to_day_paid", "to_month_paid", "to_year_paid");
                if ( fromDate != null) query += " and b.pay_time >= " + fromDate + " ";
                if ( toDate != null) query += " and b.pay_time <= " + toDate + " ";

                // The two flags combine as follows: only not-paid gives paid = false, only paid
                // gives paid = true, both set adds nothing, and neither set appends and false, so
                // no rows are returned.
                if ( sp.getBooleanParameter("show_paid") == false && sp.getBooleanParameter("show_not_paid") == true)
                    query += " and b.paid = false "+ " ";
                else if ( sp.getBooleanParameter("show_paid") == true && sp.getBooleanParameter("show_not_paid") == false)
                    query += " and b.paid = true "+ " ";

                if ( sp.getBooleanParameter("show_paid") == false && sp.getBooleanParameter("show_not_paid") == false)
                    query += " and false "+ " ";

                // explore search string
                String parsedString = "";
                String additionalQuery = "";
                String search_string = sp.getStringParameter("search_string");

                if ( search_string.length() > 0){
                    // The listed punctuation becomes spaces and a trailing space is added, so
                    // every word, the last included, is followed by a space for indexOf to find;
                    // e.g. Foo, (Bar) becomes foo and bar separated by a run of spaces.
                    search_string = search_string.replaceAll("[@/\\:.,\\(\\)\"\\'\\\\]", " ") + " ";
                    search_string = search_string.toLowerCase();
                    // Steps from one space to the next, dropping the empty pieces between repeated
                    // spaces, so the example collapses to foo bar with one trailing space; the
                    // loop ends once the step past the final space reaches the length.
                    for ( int i = 0; i < search_string.length(); i = search_string.indexOf(" ", i) + 1 ){
                        String string = search_string.substring(i, search_string.indexOf(" ", i)).trim();
                        if ( string.length() > 0 )
                            parsedString = parsedString + string + " ";
                    }

                    //only for printing to client GUI
                    parsedString = parsedString.substring(0, parsedString.length()-1 ) + "+";
                    // By now the last space has become a plus, giving foo bar+, and this is
                    // printed inside used_parameters.
                    String htmlParsedString = "<search_string>" + parsedString + "</search_string>" + "";
                    sp.out.println(htmlParsedString);
                    //end client

                    //split and add to list
                    ArrayList tokens = new ArrayList();

                    // Splits on plus signs, and the only plus is the one added at the end, so the
                    // whole cleaned phrase, e.g. foo bar, becomes a single token.
                    for ( int i = 0; i < parsedString.length(); i = parsedString.indexOf("+", i) + 1 ){
                        String string = parsedString.substring(i, parsedString.indexOf("+", i)).trim();
                        if ( string.length() > 0 )
                            tokens.add(string);
                    }
                    //end list
                    //query
                    additionalQuery = "and b.job_id in (select job_id from db_h_jobs_dumb_fulltext where true ";
                    // The subquery begins with where true so each token can add another and text
                    // like clause; a job matches only when its fulltext contains every token.
                    for ( Iterator it = tokens.iterator(); it.hasNext(); )
                        additionalQuery +=" and text like '%" + it.next() + "%' " + "";

                    additionalQuery += " ) ";
                    //end query
                }// search_string.length()>0

                // query2 is still empty here, so the search subquery follows the other filters
                // directly.
                query = query + query2   + additionalQuery ;

                query2 = " ";

                // Closed only now, so the search_string element, when printed, sits inside
                // used_parameters.
                sp.out.println("</used_parameters>");

                PreparedStatement stmt = sp.connection.prepareStatement(query);
                // Index 1 is bound only when the pin clause was added; without a pin the statement
                // has no placeholders.
                if (pin.length() > 0) stmt.setString(1, pin);
                ResultSet rs = stmt.executeQuery();

                ResultSetHandler rsh = new ResultSetHandler(sp, rs);
                // Prints each matched row under the brigadier_reward tag.
                rsh.printAllData("brigadier_reward");

                //pins
                stmt = sp.connection.prepareStatement("select distinct pin from db_d_brigadier_rewards order by pin");
                rs = stmt.executeQuery();

                sp.out.println("<pins>");
                while (rs.next())
                {
                    sp.out.println("<pin>");
                    sp.out.println("<value>"+escapeXml(rs.getString("pin"))+"</value>");
                    sp.out.println("</pin>");
                }
                sp.out.println("</pins>");

                sp.out.println("</show_brigadier_rewards>");
            }
            // Runs whether or not a user was found; if any step above throws, control skips this
            // and goes to ExceptionHandler instead.
            sp.connection.close();
        } catch(Exception e) {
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
        // GET and POST are handled identically.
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
    @Override
    public String getServletInfo() {
        return "Short description";
    }// </editor-fold>
}
