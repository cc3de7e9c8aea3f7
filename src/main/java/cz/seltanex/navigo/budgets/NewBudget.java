/*
 * Builds the XML for one budget of a job together with the lists around it, which an XSLT file
 * then turns into the page. After the root element, system data and the used parameters, a
 * logged-in user gets the full budget tree when budget_id is positive. Then come the action types,
 * the job's name and comment, and, with enough rights, main job data and the firm's default
 * commission. The job row read first supplies the firm_id that the commission lookup needs, so the
 * job query must come before it. Nested rows are printed by ResultSetHandler.printAllData;
 * everything else is printed element by element, with text fields passed through escapeXml.
 */
package cz.seltanex.navigo.budgets;

import static cz.seltanex.navigo.helpers.ServletProperties.escapeXml;

import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ResultSetHandler;
import cz.seltanex.navigo.helpers.ServletInitializer;
import cz.seltanex.navigo.helpers.ServletProperties;
import cz.seltanex.navigo.jobsandactions.JobsAndActionsXMLFactory;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Loads budget detail, action types, job data and firm commision
 * and outputs them as xml document, that is parsed via xslt file
 * 
 */
public class NewBudget extends HttpServlet {


    /**
     * Only delegates to HttpServlet.
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    /**
     * Empty, since the servlet keeps no fields.
     */
    public void destroy() {
    }

    /**
     * Shared by GET and POST. The root element and used parameters are written before the user
     * check, while every database read sits inside it.
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ServletProperties sp = null;
        try {
            sp = ServletInitializer.initialize(request, response);

            sp.out.println("<budget>");
            sp.printSystemDataXML();
            sp.out.println("<used_parameters>");
            sp.printUsedIdParameter("parent_id");
            sp.printUsedIdParameter("job_id");
            sp.printUsedIdParameter("budget_id");
            sp.out.println("</used_parameters>");
            // Read before the user check because it drives both the job query and the rights test
            // below.
            int job_id = sp.getIntParameter("job_id");


            if (sp.user != null) {
                int budget_id = sp.getIntParameter("budget_id");
                // Only a positive budget_id loads an existing budget; otherwise budget_detail is
                // left out and only the action types, job data and commission follow.
                if (budget_id > 0) {
                    // load budget data
                    String budget_query = new StringBuffer().append("select *, (select name from db_d_budgets where id=b.parent_id) as parent_name from db_d_budgets b where b.id=").append(budget_id).toString();
                    ResultSet rsBudget = sp.connection.createStatement().executeQuery(budget_query);
                    // No matching row means no budget_detail element at all, not an empty one.
                    if (rsBudget.next()) {
                        sp.out.println("<budget_detail>");
                        sp.out.println(new StringBuffer().append("<id>").append(rsBudget.getInt("id")).append("</id>").toString());
                        sp.out.println(new StringBuffer().append("<parent_id>").append(rsBudget.getInt("parent_id")).append("</parent_id>").toString());
                        sp.out.println(new StringBuffer().append("<parent_name>").append(escapeXml(rsBudget.getString("parent_name"))).append("</parent_name>").toString());
                        // creation_date is printed in the driver's string form, without
                        // formatting.
                        sp.out.println(new StringBuffer().append("<creation_date>").append(rsBudget.getString("creation_date")).append("</creation_date>").toString());
                        sp.out.println(new StringBuffer().append("<name>").append(escapeXml(rsBudget.getString("name"))).append("</name>").toString());
                        sp.out.println(new StringBuffer().append("<comment>").append(escapeXml(rsBudget.getString("comment"))).append("</comment>").toString());
                        sp.out.println(new StringBuffer().append("<final>").append(rsBudget.getBoolean("final")).append("</final>").toString());
                        sp.out.println(new StringBuffer().append("<approved>").append(rsBudget.getBoolean("approved")).append("</approved>").toString());
                        sp.out.println(new StringBuffer().append("<print_sums>").append(rsBudget.getBoolean("print_sums")).append("</print_sums>").toString());
                        sp.out.println(new StringBuffer().append("<job_id>").append(rsBudget.getInt("job_id")).append("</job_id>").toString());
                        sp.out.println(new StringBuffer().append("<customer_comment>").append(escapeXml(rsBudget.getString("customer_comment"))).append("</customer_comment>").toString());

                        // load budget internals
                        String internal_query = new StringBuffer().append("select * from db_d_budget_internals where budget_id=").append(budget_id).append(" order by position").toString();
                        ResultSet rsInternal = sp.connection.createStatement().executeQuery(internal_query);
                        // Each internals element nests its own rows, so the row query runs once
                        // per internal, keyed by the id saved on the next line.
                        while (rsInternal.next()) {
                            int internals_id = rsInternal.getInt("id");
                            sp.out.println("<internals>");
                            sp.out.println(new StringBuffer().append("<id>").append(rsInternal.getInt("id")).append("</id>").toString());
                            sp.out.println(new StringBuffer().append("<position>").append(rsInternal.getInt("position")).append("</position>").toString());
                            sp.out.println(new StringBuffer().append("<final>").append(rsInternal.getBoolean("final")).append("</final>").toString());
                            sp.out.println(new StringBuffer().append("<description>").append(escapeXml(rsInternal.getString("description"))).append("</description>").toString());
                            sp.out.println(new StringBuffer().append("<comment>").append(escapeXml(rsInternal.getString("comment"))).append("</comment>").toString());

                            // load budget internals rows
                            String ir_query = new StringBuffer().append("select * from db_d_budget_internal_rows where internals_id=").append(internals_id).append(" order by position").toString();
                            ResultSet rsInternalRows = sp.connection.createStatement().executeQuery(ir_query);
                            // The internal rows are handed whole to ResultSetHandler.printAllData
                            // under the tag name internal_rows, so their columns are not listed
                            // here.
                            new ResultSetHandler(sp, rsInternalRows).printAllData("internal_rows");

                            sp.out.println("</internals>");
                        }

                        // load budget externals
                        String external_query = new StringBuffer().append("select * from db_d_budget_externals where budget_id=").append(budget_id).append(" order by position").toString();
                        ResultSet rsExternal = sp.connection.createStatement().executeQuery(external_query);
                        // Externals follow all internals inside budget_detail. They carry
                        // standard_commision, the rate ShowBudgets falls back to when a row's
                        // commission is 0.
                        while (rsExternal.next()) {
                            int external_id = rsExternal.getInt("id");
                            sp.out.println("<externals>");
                            sp.out.println(new StringBuffer().append("<id>").append(rsExternal.getInt("id")).append("</id>").toString());
                            sp.out.println(new StringBuffer().append("<position>").append(rsExternal.getInt("position")).append("</position>").toString());
                            sp.out.println(new StringBuffer().append("<final>").append(rsExternal.getBoolean("final")).append("</final>").toString());
                            sp.out.println(new StringBuffer().append("<description>").append(escapeXml(rsExternal.getString("description"))).append("</description>").toString());
                            sp.out.println(new StringBuffer().append("<comment>").append(escapeXml(rsExternal.getString("comment"))).append("</comment>").toString());
                            sp.out.println(new StringBuffer().append("<standard_commision>").append(rsExternal.getFloat("standard_commision")).append("</standard_commision>").toString());

                            // load budget external rows
                            String er_query = new StringBuffer().append("select * from db_d_budget_external_rows where externals_id=").append(external_id).append(" order by position").toString();
                            ResultSet rsExternalRows = sp.connection.createStatement().executeQuery(er_query);
                            // Printed with the tag name external_rows, one query per external.
                            new ResultSetHandler(sp, rsExternalRows).printAllData("external_rows");

                            sp.out.println("</externals>");
                        }
                        sp.out.println("</budget_detail>");
                    }
                }

                // load action types
                ResultSet rs = sp.connection.createStatement().executeQuery("select * from db_c_action_types order by sort");
                new ResultSetHandler(sp, rs).printAllData("b_action_types");

                // load job data
                String job_query = new StringBuffer().append("select name, comment, firm_id from db_d_jobs where id=").append(job_id).toString();

                rs = sp.connection.createStatement().executeQuery(job_query);
                // firm_id stays -1 when job_id matches no job row, and the commission lookup below
                // then runs with -1.
                int firm_id = -1;
                if (rs.next()) {

                // job_info is written only when the job row exists.
                sp.out.println("<job_info>");
                sp.out.println(new StringBuffer().append("<name>").append(escapeXml(rs.getString("name"))).append("</name>").toString());
                sp.out.println(new StringBuffer().append("<comment>").append(escapeXml(rs.getString("comment"))).append("</comment>").toString());
                sp.out.println("</job_info>");

                firm_id = rs.getInt("firm_id");
                }

                // Money data needs either account rights on this job or the general right "can see
                // money in jobs". Without them the XML has no main job data and no firm_commision.
                if (job_id > -1 && (sp.user.hasAccountRights(job_id) || sp.user.hasRight("can see money in jobs"))) {
                    // load jobs main data
                    JobsAndActionsXMLFactory.printMainJobData(sp, job_id);

                    PreparedStatement ps = sp.connection.prepareStatement("select * from db_d_budget_commisions where firm_id = ?");
                    ps.setInt(1, firm_id);
                    ResultSet rsCommission = ps.executeQuery();

                    // Only the first commission row for the firm is used. A firm with none gets 0,
                    // so the element is always present once this block runs.
                    if (rsCommission.next()) {
                        sp.out.println(new StringBuffer().append("<firm_commision>").append(rsCommission.getFloat("commision")).append("</firm_commision>").toString());
                    } else {
                        sp.out.println(new StringBuffer().append("<firm_commision>").append(0).append("</firm_commision>").toString());
                    }
                }
                // Closed only inside the user check, after every section above.
                sp.out.println("</budget>");
            }

            // Reached only without an exception; otherwise ExceptionHandler.process takes over.
            sp.connection.close();
        } catch (Exception e) {
            ExceptionHandler.process(sp, e);
        }
        // Ends the response on both paths.
        sp.out.close();
    }

    /**
     * GET and POST share processRequest.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Fixed text returned to the container.
     */
    public String getServletInfo() {
        return "Short description";
    }
}
