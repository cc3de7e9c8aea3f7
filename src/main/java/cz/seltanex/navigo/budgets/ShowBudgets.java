/*
 * Lists every budget of one job with its totals as XML for an XSLT page, then adds main job data
 * when the user may see money. One query computes each budget's internal and external totals and
 * its parent's name in subselects, and the loop prints them together with their sum.
 */
package cz.seltanex.navigo.budgets;

import static cz.seltanex.navigo.helpers.ServletProperties.escapeXml;

import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ServletInitializer;
import cz.seltanex.navigo.helpers.ServletProperties;
import cz.seltanex.navigo.jobsandactions.JobsAndActionsXMLFactory;

import java.io.IOException;
import java.sql.ResultSet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Loads budgets data from db and outputs them as xml document, that is
 * parsed via xslt file
 * 
 */
public class ShowBudgets extends HttpServlet {


    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    public void destroy() {
    }

    /**
     * Shared by GET and POST; nothing is read or printed unless ServletInitializer yields a user.
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ServletProperties sp = null;
        try {
            sp = ServletInitializer.initialize(request, response);

            if (sp.user != null) {
                sp.out.println("<show_budgets>");
                sp.printSystemDataXML();

                sp.out.println("<used_parameters>");
                sp.printUsedIdParameter("job_id");
                sp.out.println("</used_parameters>");

                // load params
                int job_id = sp.getIdParameter("job_id");
                // intern sums final_price of the rows in final internals. extern sums
                // cost_per_unit times number_of_units times a rate over ok rows in final
                // externals, using the external's standard_commision when the row commission is
                // '0' and the row's own rate otherwise. For example, 3 units at 100 with row
                // commission 0 and standard rate 1.2 give 360, while a row commission of 1.1 gives
                // 330.
                String budget_query = new StringBuffer().append("select b.*, ").append("(select sum(final_price) from db_d_budget_internal_rows ir, db_d_budget_internals i where i.budget_id=b.id and i.final=true and ir.internals_id=i.id) as intern, ").append("(select sum(case when er.commision='0' then (er.cost_per_unit * er.number_of_units * e.standard_commision) ").append("else (er.cost_per_unit * er.number_of_units * er.commision) end) from db_d_budget_external_rows er, db_d_budget_externals e ").append("where e.id=er.externals_id and e.budget_id=b.id and er.ok=true and e.final=true) as extern, ").append("(select name from db_d_budgets where id=b.parent_id) as parent_name ").append("from db_d_budgets b where b.job_id=").append(job_id).toString();
                ResultSet rs = sp.connection.createStatement().executeQuery(budget_query);

                while (rs.next()) {

                    // whole price is the sum of final internals and final externals
                    float whole_price = rs.getFloat("intern") + rs.getFloat("extern");
                    sp.out.println("<budget>");
                    sp.out.println(new StringBuffer().append("<id>").append(rs.getInt("id")).append("</id>").toString());
                    sp.out.println(new StringBuffer().append("<job_id>").append(rs.getInt("job_id")).append("</job_id>").toString());
                    sp.out.println(new StringBuffer().append("<name>").append(escapeXml(rs.getString("name"))).append("</name>").toString());
                    // getDate drops the time part, so only the date is printed.
                    sp.out.println(new StringBuffer().append("<creation_date>").append(rs.getDate("creation_date")).append("</creation_date>").toString());
                    sp.out.println(new StringBuffer().append("<final>").append(rs.getBoolean("final")).append("</final>").toString());
                    sp.out.println(new StringBuffer().append("<approved>").append(rs.getBoolean("approved")).append("</approved>").toString());
                    sp.out.println(new StringBuffer().append("<parent_name>").append(escapeXml(rs.getString("parent_name"))).append("</parent_name>").toString());
                    sp.out.println(new StringBuffer().append("<intern>").append(rs.getFloat("intern")).append("</intern>").toString());
                    sp.out.println(new StringBuffer().append("<extern>").append(rs.getFloat("extern")).append("</extern>").toString());
                    sp.out.println(new StringBuffer().append("<whole_price>").append(whole_price).append("</whole_price>").toString());
                    sp.out.println("</budget>");
                }
                // Main job data needs account rights on this job or the general right "can see
                // money in jobs"; the budgets above are listed regardless.
                if (job_id > -1 && (sp.user.hasAccountRights(job_id) || sp.user.hasRight("can see money in jobs"))) {
                    // load jobs main data
                    JobsAndActionsXMLFactory.printMainJobData(sp, job_id);
                }
                sp.out.println("</show_budgets>");
            }
            // Reached only when no exception was thrown.
            sp.connection.close();
        } catch (Exception e) {
            ExceptionHandler.process(sp, e);
        }
        // Ends the response after either path.
        sp.out.close();
    }

    /**
     * GET and POST behave the same.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    public String getServletInfo() {
        return "Short description";
    }
}
