/*
 * Serves an XML report of job actions filtered by request parameters, followed by the reference
 * lists that a filter form needs. processRequest gets a ServletProperties from ServletInitializer.
 * It echoes each filter under used_parameters while building the action query in step, then runs
 * the query and writes every action the user may see. Jobs and performers met in those rows are
 * collected and written once each after the actions. Action types, editable employees, category
 * groups, accounts, job types and employee groups follow, and GET and POST both route to
 * processRequest.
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
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ActionsSummary extends HttpServlet {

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
            // Must run first, because the user, parameter map, database connection and writer used
            // below all come from the returned object.
            sp = ServletInitializer.initialize( request, response );


            // A key present with a null value is removed, so later lookups of search_string see
            // the parameter as absent rather than as a stored null.
            if( sp.parameters.get("search_string") == null ) {
                sp.parameters.remove("search_string");
            }

            // Without a user nothing is written, but the connection is still closed and the writer
            // is still closed below.
            if( sp.user != null ) {
                sp.out.println("<actions_summary>");
                sp.printSystemDataXML();

                // The used_parameters element stays open until the query is complete, because the
                // search string and selected categories are echoed inside it while the filters are
                // built.
                sp.out.println("<used_parameters>");
                sp.printUsedParameter("show_finished");
                sp.printUsedParameter("show_not_finished");
                sp.printUsedParameterDayMonthYear("from_day", "from_month", "from_year");
                sp.printUsedParameterDayMonthYear("to_day", "to_month", "to_year");
                sp.printUsedIdParameter("account_id");
                sp.printUsedIdParameter("action_type_id");
                sp.printUsedParameter("show_zero_amounts_only");
                sp.printUsedIdParameter("performed_by");

                // The join on job_id lets later filters test job columns (finished, account_id,
                // category membership) while only action columns are selected.
                String q = "select a.* from db_d_actions a, db_d_jobs j where a.job_id = j.id ";
                String o = "";

                // Id parameters use -1 or less for "not given", so each id filter below is added
                // only for a value above -1.
                int performedBy = sp.getIdParameter("performed_by");
                if( performedBy > -1 ) {
                    q += " and a.performed_by = " + performedBy + " ";
                }

                String dateString = null;
                // Only the from date is read here; it is applied further down after the type and
                // zero-amount filters, and dateString is then reused for the to date.
                dateString = sp.getDateString("from_day", "from_month", "from_year");
                
                if (sp.getIdParameter("action_type_id") > -1) {
                    q += " and a.type_id = " + sp.getIdParameter("action_type_id") + " ";
                }

                if( sp.getBooleanParameter("show_zero_amounts_only") ) {
                    q += " and a.amount_of_units = 0 ";
                }

                if( dateString != null ) {
                    q += " and a.time >= " + dateString + " ";
                }
                dateString = sp.getDateString("to_day", "to_month", "to_year");
                if( dateString != null ) {
                    q += " and a.time <= " + dateString + " ";
                }

                // With both flags set no condition is added, so finished and unfinished jobs are
                // both returned; with exactly one set, only that kind of job is kept.
                if (sp.getBooleanParameter("show_finished") == false && sp.getBooleanParameter("show_not_finished")) {
                    q += " and j.finished = false ";
                } else if (sp.getBooleanParameter("show_finished") && sp.getBooleanParameter("show_not_finished") == false) {
                    q += " and j.finished = true ";
                }

                // With neither flag set, "and false" is appended, so the query returns no actions
                // while the rest of the page is still written.
                if (sp.getBooleanParameter("show_finished") == false && sp.getBooleanParameter("show_not_finished") == false) {
                    q += " and false ";
                }

                if( sp.getIdParameter("account_id") > -1 ) {
                    q += " and j.account_id = " + sp.getIdParameter("account_id") + " ";
                }

                
                String sq = "";
                // Holds the LIKE patterns in the order their placeholders are appended, which is
                // also the order in which they are bound at execution.
                ArrayList strings = new ArrayList();

                String searchString = sp.getStringParameter("search_string");
                if( searchString.length() > 0 ) {
                    // Punctuation and quotes become spaces, and a trailing space is added so that
                    // every word, the last one included, is followed by a space the loop below can
                    // find; a plus sign is left in place and later splits terms.
                    searchString = searchString.replaceAll("[@/\\:.,\\(\\)\"\\'\\\\]", " ") + " ";
                    searchString = searchString.toLowerCase();

                    String search = "";
                    // Each pass takes the text up to the next space and jumps past it; runs of
                    // spaces give empty words, which are dropped, so the words are rejoined by
                    // single spaces.
                    for( int i = 0; i < searchString.length(); i = searchString.indexOf(" ", i) + 1 ) {
                        String word = searchString.substring(i, searchString.indexOf(" ", i));
                        word = word.trim();
                        if( word.length() > 0 )
                            search += word + " ";
                    }
                    // The trailing space is swapped for a plus, which ends the last term for the
                    // split below. Example: "Foo, Bar+baz" becomes "foo  bar+baz ", then "foo
                    // bar+baz+", giving the terms "foo bar" and "baz".
                    if (search.length() > 0) search = search.substring(0, search.length()-1) + "+";
                    o = "<search_string>" + escapeXml(search) + "</search_string>";
                    sp.out.println(o);

                    // Splits only on plus signs, so words separated by spaces stay together as one
                    // phrase pattern.
                    for( int i = 0; i < search.length(); i = search.indexOf("+", i) + 1 ) {
                        String word = search.substring(i, search.indexOf("+", i));
                        word = word.trim();
                        if( word.length() > 0 )
                            strings.add(word);
                    }

                    // Each term adds its own "text like ?", all joined with and, so an action
                    // matches only if its fulltext rows include every term; "where true" lets each
                    // condition start with and.
                    sq = "and a.id in (select action_id from db_h_actions_dumb_fulltext where true ";
                    for (Iterator it = strings.iterator(); it.hasNext();) {
                        it.next();
                        sq += " and text like ? ";
                     }
                    sq += " ) ";
                }

                
                // The search clause goes before the category clauses, so its placeholders are the
                // first in the statement, matching the binding loop below.
                q += sq;


                // sq is reused to gather one clause per category group.
                sq = " ";
                PreparedStatement s0 = sp.connection.prepareStatement("select id from db_c_job_category_groups");
                ResultSet rs0 = s0.executeQuery();
                int count = 0;
                while (rs0.next()) {
                    // A group is filtered only if a category_group_<id> parameter was sent for it;
                    // with several groups selected, a job must belong to the chosen category of
                    // each group.
                    if (sp.getIdParameter("category_group_" + rs0.getInt("id")) > -1) {
                        sp.out.println("<selected_category>" + sp.getIdParameter("category_group_" + rs0.getInt("id")) + "</selected_category>");
                        sq += "and j.id in (select job_id from db_x_job_categories_jobs where category_id = " + sp.getIdParameter("category_group_" + rs0.getInt("id")) + " ) ";
                        sp.printUsedParameter("category_group_" + rs0.getInt("id"));
                        count++;
                    }
                }
                // When no group is selected, the query gets no category conditions.
                if (count > 0) {
                    q += sq;
                }

                q += " order by a.time desc";

                // Closing here keeps the search string and selected categories inside
                // used_parameters, ahead of the action rows.
                sp.out.println("</used_parameters>");

                PreparedStatement s1 = sp.connection.prepareStatement(q);
                int paramIndex = 1;
                // Placeholders are bound 1, 2, ... in list order, each term wrapped in % so it may
                // appear anywhere in the text.
                for (Iterator it = strings.iterator(); it.hasNext();) {
                    String s = (String) it.next();
                    s1.setString(paramIndex++, "%" + s + "%");
                }
                ResultSet rs1 = s1.executeQuery();
                HashSet jobs = new HashSet();
                HashSet persons = new HashSet();
                // The right is tested with each row; without it the loop ends at once, no action
                // is written and the job and person sets stay empty.
                while( rs1.next() && sp.user.hasRight("can see statistics") ) {
                    // Rows for jobs the user may not see are skipped and add nothing to jobs or
                    // persons.
                    if( sp.user.canSeeJobAndItsFirm( rs1.getInt("job_id") ) ) {
                        // total_cost is computed here from the two columns rather than read from
                        // the row. Example: cost_per_unit 12.5 and amount_of_units 4 give 50.0.
                        o = "<action><id>" + rs1.getString("id") + "</id>"
                            + "<type_id>" + rs1.getString("type_id") + "</type_id>"
                            + "<time>" + rs1.getString("time") + "</time>"
                            + "<performed_by>" + escapeXml(rs1.getString("performed_by")) + "</performed_by>"
                            + "<description>" + escapeXml(rs1.getString("description")) + "</description>"
                            + "<job_id>" + rs1.getString("job_id") + "</job_id>"
                            + "<amount_of_units>" + escapeXml(rs1.getString("amount_of_units")) + "</amount_of_units>"
                            + "<cost_per_unit>" + escapeXml(rs1.getString("cost_per_unit")) + "</cost_per_unit>"
                            + "<total_cost>" + (rs1.getFloat("cost_per_unit") * rs1.getFloat("amount_of_units")) + "</total_cost>"
                            + "</action>";

                        sp.out.println(o);

                        // The sets keep each job and performer once however many actions refer to
                        // them; their iteration order is not the query order.
                        jobs.add(new Integer(rs1.getInt("job_id")));
                        persons.add(new Integer(rs1.getInt("performed_by")));
                    }
                }

                for (Iterator it = jobs.iterator(); it.hasNext();) {
                    sp.out.println("<job>");
                    JobsAndActionsXMLFactory.printShortJobData( sp, (Integer) it.next() );
                    sp.out.println("</job>");
                }

                for (Iterator it = persons.iterator(); it.hasNext();) {
                    sp.out.println("<person>");
                    sp.out.println( CommonXMLParts.employeeData(sp.connection, ((Integer) it.next()).intValue() ) );
                    sp.out.println("</person>");
                }

                // The reference lists below are gathered in out and written in one println after
                // the job types.
                String out = "";
                o = "";
                q = "select * from db_c_action_types order by sort asc";
                PreparedStatement s10 = sp.connection.prepareStatement(q);
                ResultSet rs10 = s10.executeQuery();
                out += "<action_types>";

                while( rs10.next() ) {
                    o = "<action_type>"
                        + "<id>" + rs10.getString("id") + "</id>"
                        + "<name>" + escapeXml(rs10.getString("name")) + "</name>"
                        + "<description>" + escapeXml(rs10.getString("description")) + "</description>"
                        + "<unit_type>" + escapeXml(rs10.getString("unit_type")) + "</unit_type>"
                        + "";
                    if( rs10.getBoolean("active") )
                        o += "<active/>";
                    o += "</action_type>";
                    out += o;
                }
                out += "</action_types>";


               q = "select * from db_d_employees e, db_d_persons p where p.id = e.person_id and e.active=true order by p.surname asc";
                PreparedStatement s11 = sp.connection.prepareStatement(q);
                ResultSet rs11 = s11.executeQuery();
                out += "<can_change_actions_of_employees>";

                // The current user is always written first, independently of the employee query.
                o = "<employee><id>" + sp.user.getId() + "</id>"
                    + "<name>" + sp.user.getName() + "</name>"
                    + "<second_name>" + sp.user.getSecondName() + "</second_name>"
                    + "<surname>" + sp.user.getSurname() + "</surname>"
                    + "</employee>";
                out += o;

                // Only active employees, sorted by surname, for whom canChangePersonsActions
                // returns true are added.
                while( rs11.next() ) {
                    if( sp.user.canChangePersonsActions(rs11.getInt("id")) ) {
                        o = "<employee><id>" + rs11.getString("id") + "</id>"
                            + "<name>" + escapeXml(rs11.getString("name")) + "</name>"
                            + "<second_name>" + escapeXml(rs11.getString("second_name")) + "</second_name>"
                            + "<surname>" + escapeXml(rs11.getString("surname")) + "</surname>"
                            + "</employee>";
                        out += o;
                    }
                }
                out += "</can_change_actions_of_employees>";


                q = "select * from db_c_job_category_groups order by name asc";
                out += "<category_groups>";
                PreparedStatement s12 = sp.connection.prepareStatement(q);
                ResultSet rs12 = s12.executeQuery();
                while (rs12.next()) {
                    out += "<category_group>" + "<id>" + rs12.getString("id") + "</id>" + "<name>" + escapeXml(rs12.getString("name")) + "</name>";

                    // A statement is prepared for each group, listing that group's categories
                    // nested inside its category_group element.
                    q = "select * from db_d_job_categories where group_id = ? order by name asc";
                    PreparedStatement s15 = sp.connection.prepareStatement(q);
                    s15.setInt(1, rs12.getInt("id"));
                    ResultSet rs15 = s15.executeQuery();
                    while (rs15.next()) {
                        o = "<category>"
                                + "<id>" + rs15.getString("id") + "</id>"
                                + "<name>" + escapeXml(rs15.getString("name")) + "</name>"
                                + "<comment>" + escapeXml(rs15.getString("comment")) + "</comment>"
                                + "</category>";

                        out += o;
                    }

                    out += "</category_group>";
                }
                out += "</category_groups>";

               // The account list from CommonXMLParts goes into out between the category groups
               // and the job types.
               out += CommonXMLParts.possibleAccounts(sp);


                // typy zakazek
                q = "select * from db_c_job_types where active = true order by name asc";
                PreparedStatement s16 = sp.connection.prepareStatement(q);
                ResultSet rs16 = s16.executeQuery();
                out += "<job_types>";
                while (rs16.next()) {
                    out += "<job_type>"
                            + "<id>" + rs16.getString("id") + "</id>"
                            + "<name>" + escapeXml(rs16.getString("name")) + "</name>"
                            + "<comment>" + escapeXml(rs16.getString("comment")) + "</comment>"
                            + "</job_type>";
                }
                out += "</job_types>";
                // Everything gathered in out since the action types is written here.
                sp.out.println(out);

                // skupiny zamestnancu
                q = " select * from db_d_groups_of_employees order by name asc ";
                Statement s17 = sp.connection.createStatement();
                ResultSet rs17 = s17.executeQuery(q);
                // rsh wraps rs17, so each printNode call works on the row that the loop's next()
                // has moved to.
                ResultSetHandler rsh = new ResultSetHandler(sp , rs17);
                sp.out.println("<groups_of_employees>");
                while (rs17.next()) {
                    sp.out.println("<group_of_employees>");

                    rsh.printNode("id");
                    rsh.printNode("parent_id");
                    rsh.printNode("name");
                    rsh.printNode("shortcut");
                    rsh.printNode("comment");

                    sp.out.println("</group_of_employees>");
                }
                sp.out.println("</groups_of_employees>");



                sp.out.println("</actions_summary>");
            }

            // Reached only when no exception was thrown; otherwise the handler in the catch takes
            // over.
            sp.connection.close();
        } catch( Exception ex ) {
            ExceptionHandler.process(sp, ex);
        }

        // Runs after both the normal path and the exception path, so the response writer is closed
        // for every request.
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
        // GET and POST are served the same way.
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
