/*
 * Serves an XML listing of per-job employee rows that have a value, joined with the person's name,
 * the job's year/number label, job name and firm name. processRequest, shared by GET and POST,
 * echoes the filters and builds one SQL string whose only placeholder is the optional group name.
 * It narrows the rows to the caller's own person unless the caller holds the supervisor right.
 * After the matched rows it appends the data of every employee, ordered by surname, and the
 * distinct group names, which give the client its choice lists.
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
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Keeps no state in fields; each request uses only local variables.
 */
public class ShowExternistsRewards extends HttpServlet {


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
        // Declared before the try so the catch and the final close use the same object.
        ServletProperties sp = null;

        try {
            sp = ServletInitializer.initialize(request, response);

            // remove search string if not set
            if ( sp.parameters.get("search_string") == null ) sp.parameters.remove("search_string");

            // Without a user nothing below runs except closing the connection.
            if (sp.user != null){

                sp.out.println("<show_externists_rewards>");

                sp.printSystemDataXML();

                sp.out.println("<used_parameters>");
                sp.printUsedParameter("show_paid");
                sp.printUsedParameter("show_not_paid");
                sp.printUsedParameter("user_id");
                sp.printUsedParameter("group_name");

                sp.printUsedParameter("show_invoiced");
                sp.printUsedParameter("show_not_invoiced");

                sp.printUsedParameterDayMonthYear ("from_day", "from_month", "from_year");
                sp.printMaxDayMonthYear ("to_day", "to_month", "to_year");
                sp.printUsedIdParameter("category_id");
                sp.printUsedIdParameter("account_id");

                String query = "";
                String query2 ="";
                // The inner joins keep a row only when its person, job number, job and firm all
                // exist, and e.value is not null drops rows with no value recorded.
                query = "select e.*, "
                                + "(p.name || ' ' || p.surname) as name, "
                                + " (n.year || '/' || n.number) as number, "
                                + "j.name as job_name, f.name as firm_name "
                                + " from db_d_employees_per_job_data e, db_d_persons p, db_h_job_numbers n, "
                                + " db_d_jobs j, db_d_firms f "
                                + " where n.job_id=e.job_id and e.person_id=p.id "
                                + " and j.id=e.job_id and e.value is not null"
                                + " and f.id = j.firm_id ";

                String fromDate = sp.getDateString("from_day", "from_month", "from_year");
                String toDate = sp.getMaxDateString("to_day", "to_month", "to_year");
                // Both bounds filter on pay_time; a null string means that side of the range was
                // not given.
                if ( fromDate != null) query += " and e.pay_time >= " + fromDate + " ";
                if ( toDate != null) query += " and e.pay_time <= " + toDate + " ";

                // Only not-paid gives paid = false, only paid gives paid = true, both set adds
                // nothing, and neither set adds and false, so no rows come back.
                if ( sp.getBooleanParameter("show_paid") == false && sp.getBooleanParameter("show_not_paid") == true)
                    query += " and e.paid = false "+ "";
                else if ( sp.getBooleanParameter("show_paid") == true && sp.getBooleanParameter("show_not_paid") == false)
                    query += " and e.paid = true "+ "";

                if ( sp.getBooleanParameter("show_paid") == false && sp.getBooleanParameter("show_not_paid") == false)
                    query += " and false "+ "";

                // Callers without the supervisor right see only their own rows; supervisors
                // instead get an empty marker element inside used_parameters.
                if ( !sp.user.hasRight("employees per job data supervisor") ) {
                    query += " and e.person_id = " + sp.user.getId() + " ";
                } else {
                    sp.out.println("<employees_per_job_data_supervisor/>");
                }

                // group name is bound as a statement parameter
                boolean filterByGroup = !sp.getStringParameter("group_name").equals("-1") && sp.getStringParameter("group_name").length() > 0;
                if ( filterByGroup )
                    query += " and e.group_name = ? " + " ";

                // A user_id of -1 or less adds nothing; for a caller without the supervisor right
                // this joins the own-person filter, so any other id yields no rows.
                if (sp.getIdParameter("user_id") > -1)
                    query += " and e.person_id = " + sp.getIdParameter("user_id") + " " +
                              " ";

                // explore search string
                String parsedString = "";
                String additionalQuery = "";
                String search_string = sp.getStringParameter("search_string");

                if ( search_string.length() > 0){
                    // The listed punctuation becomes spaces and a trailing space is added so every
                    // word ends in a space; e.g. Pump, Kit becomes lowercase pump and kit
                    // separated by spaces.
                    search_string = search_string.replaceAll("[@/\\:.,\\(\\)\"\\'\\\\]", " ") + " ";
                    search_string = search_string.toLowerCase();
                    // Pieces between spaces are kept only when non-empty, so runs of spaces
                    // collapse and the example yields pump kit plus one trailing space.
                    for ( int i = 0; i < search_string.length(); i = search_string.indexOf(" ", i) + 1 ){
                        String string = search_string.substring(i, search_string.indexOf(" ", i)).trim();
                        if ( string.length() > 0 )
                            parsedString = parsedString + string + " ";
                    }

                    //only for printing to client GUI
                    if (parsedString.length() > 0) parsedString = parsedString.substring(0, parsedString.length()-1 ) + "+";
                    // Escaped before printing because it is request text placed inside XML.
                    String htmlParsedString = "<search_string>" + escapeXml(parsedString) + "</search_string>" + "";
                    sp.out.println(htmlParsedString);
                    //end client

                    //split and add to list
                    ArrayList tokens = new ArrayList();

                    // The only plus is the one at the end, so the whole cleaned phrase, pump kit,
                    // becomes one token; an empty parsedString gives no tokens.
                    for ( int i = 0; i < parsedString.length(); i = parsedString.indexOf("+", i) + 1 ){
                        String string = parsedString.substring(i, parsedString.indexOf("+", i)).trim();
                        if ( string.length() > 0 )
                            tokens.add(string);
                    }
                    //end list
                    //query
                    additionalQuery = "and e.job_id in (select job_id from db_h_jobs_dumb_fulltext where true ";
                    for ( Iterator it = tokens.iterator(); it.hasNext(); )
                        additionalQuery +=" and text like '%" + it.next() + "%' " + "";

                    additionalQuery += " ) ";
                    //end query
                }// search_string.length()>0

                // query2 is empty at this point, so only the search subquery is appended.
                query = query + query2   + additionalQuery ;

                query2 = " ";

                // Closed after the search_string element so that it lands inside used_parameters.
                sp.out.println("</used_parameters>");

                PreparedStatement stmt = sp.connection.prepareStatement(query);
                // Binds index 1 only when the group clause was added, since it is the only
                // placeholder.
                if ( filterByGroup )
                    stmt.setString(1, sp.getStringParameter("group_name"));
                ResultSet rs = stmt.executeQuery();

                ResultSetHandler rsh = new ResultSetHandler(sp, rs);
                // Prints each matched row under the employee_reward tag.
                rsh.printAllData("employee_reward");

                //employees
                stmt = sp.connection.prepareStatement("select person_id from db_d_employees e, db_d_persons p where e.person_id=p.id order by p.surname");
                rs = stmt.executeQuery();
                sp.out.println("<employees>");
                while ( rs.next() ) {
                    sp.out.println("<employee>");
                    sp.out.println(CommonXMLParts.employeeData(sp.connection, rs.getInt("person_id")));
                    sp.out.println("</employee>");
                }
                sp.out.println("</employees>");

                //group names
                stmt = sp.connection.prepareStatement("select distinct group_name from db_d_employees_per_job_data order by group_name");
                rs = stmt.executeQuery();
                // The same handler is pointed at the new result set, so these rows go out under
                // group_names.
                rsh.setResultSet(rs);
                rsh.printAllData("group_names");

                sp.out.println("</show_externists_rewards>");
            }
            // Reached whether or not a user was present; an exception above jumps to
            // ExceptionHandler instead.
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
        // GET and POST share one handler.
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
