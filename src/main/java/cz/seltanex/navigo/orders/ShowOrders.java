/*
 * Lists the purchase orders the logged-in user may see, as one XML document written to the
 * response. processRequest first echoes the filters it received inside a used_parameters element.
 * It then builds a single SQL query from those filters and an optional full-text search and prints
 * each matching order. After the orders it prints everyone who has created an order, the chosen
 * supplier and, when the user's rights allow, the main data of the chosen job. GET and POST are
 * handled the same way through processRequest.
 */
package cz.seltanex.navigo.orders;

import static cz.seltanex.navigo.helpers.ServletProperties.escapeXml;

import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ResultSetHandler;
import cz.seltanex.navigo.helpers.ServletInitializer;
import cz.seltanex.navigo.helpers.ServletProperties;
import cz.seltanex.navigo.jobsandactions.JobsAndActionsXMLFactory;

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

public class ShowOrders extends HttpServlet {


    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    @Override
    public void destroy() {
    }

    /**
     * The XML is written in a fixed order: system data, used_parameters (with an optional
     * search_string), the order rows, created_by_people, selected_supplier and the job data.
     * Clients that read this output rely on that order.
     */
    protected void processRequest(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        ServletProperties sp = null;
        try {
            sp = ServletInitializer.initialize(request, response);
            // Without a logged-in user nothing is written, but the connection is still closed
            // below.
            if (sp.user != null) {
                sp.out.println("<show_orders>");
                // If the parameters hold search_string with a null value, the key is removed so
                // that no null-valued search_string entry is left.
                if (sp.parameters.get("search_string") == null) {
                    sp.parameters.remove("search_string");
                }
                sp.printSystemDataXML();

                String query;
                // display all used parameters
                sp.out.println("<used_parameters>");
                sp.printUsedIdParameter("supplier_id");
                sp.printUsedParameterDayMonthYear("from_day", "from_month",
                        "from_year");
                sp.printUsedParameterDayMonthYear("to_day", "to_month",
                        "to_year");
                sp.printUsedIdParameter("created_by");
                sp.printUsedIdParameter("job_id");
                // Order and job numbers are padded to four digits with the substring of '0000'.
                // Substring from position 0 yields one character fewer than the length given, so
                // number 7 gets "000" and number 123 gets "0". For year 2014 this gives order
                // number 140007 (the third and fourth characters of the year) and job number
                // 2014/0007. can_see limits the view rows to those the current user may see.
                query = "select o.*, "
                        + "  (substring(n.year,3,2) || substring('0000',0,5-char_length(n.number)) || n.number) as number, "
                        + "  (jn.year ||'/'|| substring('0000',0,5-char_length(jn.number)) || jn.number) as job_number, "
                        + "  p.name, p.surname, f.shortcut, f.email from db_h_job_numbers jn, db_h_order_numbers n, "
                        + "w_see_orders o, db_d_firms f, db_d_persons p where jn.job_id = o.job_id and n.order_id = o.id "
                        + "and p.id = o.created_by and f.id = o.supplier_id and can_see = "
                        + sp.user.getId() + " ";
                // add query parameters
                int supplierId = sp.getIdParameter("supplier_id");
                int createdBy = sp.getIdParameter("created_by");
                int jobId = sp.getIdParameter("job_id");
                String from = sp.getDateString("from_day", "from_month",
                        "from_year");
                String to = sp.getDateString("to_day", "to_month", "to_year");
                // Only an id above -1 adds a filter. These ids and the dates are written into the
                // SQL as literals, so the only placeholders are the ones the search clause adds
                // later.
                if (supplierId > -1) {
                    query += " and supplier_id = " + supplierId + " ";
                }
                if (createdBy > -1) {
                    query += " and created_by = " + createdBy + " ";
                }
                // The date string goes into the SQL exactly as returned, so it must already be a
                // complete SQL value. When it is null, no filter is added on that side.
                if (from != null) {
                    query += " and creation_date >= " + from + " ";
                }
                if (to != null) {
                    query += " and creation_date <= " + to + " ";
                }
                if (jobId > -1) {
                    query += " and o.job_id = " + jobId + " ";
                }

                String searchClause = "";
                ArrayList words = new ArrayList();
                String searchString = sp.getStringParameter("search_string");
                // length() is called directly, so getStringParameter must return an empty string,
                // not null, when the parameter is missing. The characters @ / \ : . , ( ) " ' are
                // replaced by spaces. A trailing space is added so that indexOf always finds a
                // space after the last word.
                if (searchString.length() > 0) {
                    // first, remove unwanted symbols
                    searchString = searchString.replaceAll(
                            "[@/\\:.,\\(\\)\"\\'\\\\]", " ")
                            + " ";
                    searchString = searchString.toLowerCase();
                    // split the string into words and join them again with
                    // single spaces
                    int pos = 0;
                    String search = "";
                    // Collapses runs of spaces. For "Pipe, 20mm": cleaning gives "pipe  20mm ",
                    // the loop takes "pipe", skips the empty piece between the two spaces, then
                    // takes "20mm", and search becomes "pipe 20mm ".
                    while (pos < searchString.length()) {
                        String word = searchString.substring(pos,
                                searchString.indexOf(" ", pos));
                        word = word.trim();
                        if (word.length() > 0) {
                            search += word + " ";
                        }
                        pos = searchString.indexOf(" ", pos) + 1;
                    }
                    // remove last white space, add last +
                    if (search.length() > 0) search = search.substring(0, search.length() - 1) + "+";
                    String searchXml = "<search_string>" + escapeXml(search)
                            + "</search_string>" + "";
                    sp.out.println(searchXml);
                    // create words Java list to use iterator
                    pos = 0;
                    // The phrase is split only at "+" characters, which the cleaning leaves in
                    // place. "pipe 20mm+" therefore gives one entry, "pipe 20mm", while an input
                    // of "pipe+20mm" gives two entries, "pipe" and "20mm". With an empty search no
                    // entries are made.
                    while (pos < search.length()) {
                        String word = search.substring(pos, search.indexOf("+",
                                pos));
                        word = word.trim();
                        if (word.length() > 0) {
                            words.add(word);
                        }
                        pos = search.indexOf("+", pos) + 1;
                    }
                    // create part of SQL query that searches the fulltext table
                    searchClause = " and o.id in (select order_id from db_h_orders_dumb_fulltext where true ";
                    // The clause starts with "where true" so that each entry can add its own "and
                    // text like ?". With no entries the clause still limits results to orders that
                    // have at least one full-text row.
                    Iterator it = words.iterator();
                    while (it.hasNext()) {
                        it.next();
                        searchClause += " and text like ? ";
                    }
                    searchClause += " ) ";
                }
                sp.out.println("</used_parameters>");
                // add search conditions to the standard query
                query += searchClause;
                // The search clause is appended last and holds the only "?" marks, so placeholder
                // i + 1 matches entry i.
                PreparedStatement searchStatement = sp.connection
                        .prepareStatement(query);
                for (int i = 0; i < words.size(); i++) {
                    // Each entry is wrapped in % so that it matches anywhere in the text; "20mm"
                    // becomes "%20mm%".
                    searchStatement.setString(i + 1, "%" + words.get(i) + "%");
                }
                ResultSet rs1 = searchStatement.executeQuery();

                ResultSetHandler rsh = new ResultSetHandler(sp, rs1);
                // output all selected stuff
                rsh.printAllData("order");

                // now get all who have created orders
                query = "select p.id, p.name, p.surname from db_d_persons p where id in "
                        + "(select distinct created_by from db_d_orders) order by p.surname||p.name";
                // This list covers every creator in db_d_orders and is not limited by can_see or
                // by the filters. It is sorted by surname followed by name.
                rsh.setResultSet(sp.connection.createStatement().executeQuery(
                        query));
                sp.out.println("<created_by_people>");
                rsh.printAllData("employee");
                sp.out.println("</created_by_people>");

                // The supplier's shortcut is printed only when a supplier filter is active.
                if (supplierId > -1) {
                    query = "select shortcut, id from db_d_firms where id = "
                            + supplierId;
                    rsh.printAllData(sp.connection.createStatement()
                            .executeQuery(query), "selected_supplier");
                }
                // Job data is printed only for a chosen job, and only if the user has account
                // rights on that job or the right "can see money in jobs".
                if (jobId > -1
                        && (sp.user.hasAccountRights(jobId) || sp.user
                                .hasRight("can see money in jobs"))) {
                    JobsAndActionsXMLFactory.printMainJobData(sp, jobId);
                }

                sp.out.println("</show_orders>");
            }
            // The connection is closed inside the try, so after an exception it is left to
            // ExceptionHandler.
            sp.connection.close();
        } catch (Exception ex) {
            ExceptionHandler.process(sp, ex);
        }
        // The writer is closed on every path, after any error output.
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
