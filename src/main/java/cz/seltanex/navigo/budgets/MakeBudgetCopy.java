/*
 * Copies one budget of a job into a new budget row, then walks its tree in two passes: first each
 * internal with its internal rows, then each external with its external rows. Every child is
 * inserted under the id just generated for its new parent. Each new id is read back with
 * PostgreSQL currval right after its insert, so a parent insert must come before the child inserts
 * that use it. The result is an XML fragment that carries the new budget id followed by <ok/> only
 * when the copy ran to the end, and any exception goes to ExceptionHandler.process.
 */
package cz.seltanex.navigo.budgets;

import cz.seltanex.navigo.helpers.ExceptionHandler;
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

/**
 * Copies a budget with its internals, externals and their rows under a new name
 * and outputs the id of the copy as xml document
 * 
 */
public class MakeBudgetCopy extends HttpServlet {


    /**
     * Only delegates to HttpServlet so the container keeps the servlet config.
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    /**
     * Empty, because the servlet has no fields; every connection and output is set up per call in
     * processRequest.
     */
    public void destroy() {
    }

    /**
     * Shared by GET and POST. The make_budget_copy element is written only when ServletInitializer
     * yields a user. The copy itself runs only when budget_id is above -1, the user has account
     * rights on job_id, and the stored budget belongs to that job.
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ServletProperties sp = null;
        try {
            sp = ServletInitializer.initialize(request, response);

            if (sp.user != null) {
                sp.out.println("<make_budget_copy>");
                sp.printReceivedParameters();


                // get params
                int budget_id = sp.getIdParameter("budget_id");
                int job_id = sp.getIdParameter("job_id");
                String budget_copy_name = sp.getStringParameter("budget_copy_name");
                sp.printUsedParameter("budget_id");
                sp.printUsedParameter("job_id");
                sp.printUsedIdParameter("close");


                // Rights are checked against the job_id from the request, which is why the stored
                // budget's job_id is compared with it below before anything is copied.
                if (budget_id > -1 && sp.user.hasAccountRights(job_id)) {

                    // transfer records from original budget to copied budget
                    int insertedBudgetId = 0;
                    String budget_query = new StringBuffer().append("select * from db_d_budgets where id=").append(budget_id).toString();
                    ResultSet rsBudget = sp.connection.createStatement().executeQuery(budget_query);
                    // An unknown budget id or a budget from another job skips the whole copy, so
                    // the response holds only the empty make_budget_copy element without <ok/>.
                    if (rsBudget.next() && rsBudget.getInt("job_id") == job_id) {
                        // copy budget headers
                        PreparedStatement pstmt2 = sp.connection.prepareStatement("insert into db_d_budgets (  parent_id, name, comment, final, job_id, creation_date, print_sums, customer_comment, approved ) values ( ? , ? , ? , ? , ? , 'now', ? , ? , ? ); ");
                        pstmt2.setInt(1, budget_id);
                        pstmt2.setString(2, budget_copy_name);
                        pstmt2.setString(3, rsBudget.getString("comment"));
                        pstmt2.setBoolean(4, rsBudget.getBoolean("final"));
                        pstmt2.setInt(5, rsBudget.getInt("job_id"));
                        pstmt2.setBoolean(6, rsBudget.getBoolean("print_sums"));
                        pstmt2.setString(7, rsBudget.getString("customer_comment"));
                        pstmt2.setBoolean(8, false);
                        pstmt2.executeUpdate();
                        // get last inserted id
                        ResultSet lastval = sp.connection.prepareStatement("select currval('db_d_budgets_id_seq'::text);").executeQuery();
                        lastval.next();
                        insertedBudgetId = lastval.getInt("currval");
                        // Positions are copied as they are, so the new internals keep the original
                        // order; order by position only fixes the order of insertion.
                        String internal_query = new StringBuffer().append("select * from db_d_budget_internals where budget_id=").append(budget_id).append(" order by position").toString();
                        ResultSet rsInternal = sp.connection.createStatement().executeQuery(internal_query);
                        while (rsInternal.next()) {
                            // copy internal headers
                            pstmt2 = sp.connection.prepareStatement("insert into db_d_budget_internals (  position, budget_id, final, description, comment, changed_by ) values ( ? , ? , ? , ? , ? , ? );");
                            pstmt2.setInt(1, rsInternal.getInt("position"));
                            pstmt2.setInt(2, insertedBudgetId);
                            pstmt2.setBoolean(3, rsInternal.getBoolean("final"));
                            pstmt2.setString(4, rsInternal.getString("description"));
                            pstmt2.setString(5, rsInternal.getString("comment"));
                            // changed_by is set to the user making the copy, not copied from the
                            // source row.
                            pstmt2.setInt(6, sp.user.getId());
                            pstmt2.executeUpdate();
                            // get last inserted id
                            lastval = sp.connection.prepareStatement("select currval('db_d_budget_internals_id_seq'::text);").executeQuery();
                            lastval.next();
                            int insertedInternalId = lastval.getInt("currval");
                            int originalInternalId = rsInternal.getInt("id");

                            String ir_query = new StringBuffer().append("select * from db_d_budget_internal_rows where internals_id=").append(originalInternalId).append(" order by position").toString();
                            ResultSet rsInternalRows = sp.connection.createStatement().executeQuery(ir_query);
                            while (rsInternalRows.next()) {
                                // copy internal rows
                                pstmt2 = sp.connection.prepareStatement("insert into db_d_budget_internal_rows (  position, internals_id, action_type_id, description, amount_of_units, cost_per_unit, final_price, comment, changed_by ) values ( ? , ? , ? , ? , ? , ? , ? , ? , ? );");
                                pstmt2.setInt(1, rsInternalRows.getInt("position"));
                                pstmt2.setInt(2, insertedInternalId);
                                pstmt2.setInt(3, rsInternalRows.getInt("action_type_id"));
                                pstmt2.setString(4, rsInternalRows.getString("description"));
                                pstmt2.setFloat(5, rsInternalRows.getFloat("amount_of_units"));
                                pstmt2.setFloat(6, rsInternalRows.getFloat("cost_per_unit"));
                                pstmt2.setFloat(7, rsInternalRows.getFloat("final_price"));
                                pstmt2.setString(8, rsInternalRows.getString("comment"));
                                pstmt2.setInt(9, sp.user.getId());
                                pstmt2.executeUpdate();
                            }
                        }

                        // Externals are copied only after every internal and its rows are done,
                        // still under the new budget id kept in insertedBudgetId.
                        String external_query = new StringBuffer().append("select * from db_d_budget_externals where budget_id=").append(budget_id).append(" order by position").toString();
                        ResultSet rsExternal = sp.connection.createStatement().executeQuery(external_query);
                        while (rsExternal.next()) {
                            // copy externals
                            pstmt2 = sp.connection.prepareStatement("insert into db_d_budget_externals (  position, budget_id, final, description, comment, changed_by, standard_commision ) values ( ? , ? , ? , ? , ? , ? , ? );");
                            pstmt2.setInt(1, rsExternal.getInt("position"));
                            pstmt2.setInt(2, insertedBudgetId);
                            pstmt2.setBoolean(3, rsExternal.getBoolean("final"));
                            pstmt2.setString(4, rsExternal.getString("description"));
                            pstmt2.setString(5, rsExternal.getString("comment"));
                            pstmt2.setInt(6, sp.user.getId());
                            pstmt2.setFloat(7, rsExternal.getFloat("standard_commision"));
                            pstmt2.executeUpdate();
                            // get last inserted id
                            lastval = sp.connection.prepareStatement("select currval('db_d_budget_externals_id_seq'::text);").executeQuery();
                            lastval.next();
                            int insertedExternalId = lastval.getInt("currval");
                            int originalExternalId = rsExternal.getInt("id");
                            String er_query = new StringBuffer().append("select * from db_d_budget_external_rows where externals_id=").append(originalExternalId).append(" order by position").toString();
                            ResultSet rsExternalRows = sp.connection.createStatement().executeQuery(er_query);
                            while (rsExternalRows.next()) {
                                // copy external rows
                                pstmt2 = sp.connection.prepareStatement("insert into db_d_budget_external_rows (  position, externals_id, description, ok, cost_per_unit, number_of_units, commision, comment, changed_by ) values ( ? , ? , ? , ? , ? , ? , ? , ? , ? );");
                                pstmt2.setInt(1, rsExternalRows.getInt("position"));
                                pstmt2.setInt(2, insertedExternalId);
                                pstmt2.setString(3, rsExternalRows.getString("description"));
                                pstmt2.setBoolean(4, rsExternalRows.getBoolean("ok"));
                                pstmt2.setFloat(5, rsExternalRows.getFloat("cost_per_unit"));
                                pstmt2.setInt(6, rsExternalRows.getInt("number_of_units"));
                                pstmt2.setFloat(7, rsExternalRows.getFloat("commision"));
                                pstmt2.setString(8, rsExternalRows.getString("comment"));
                                pstmt2.setInt(9, sp.user.getId());
                                pstmt2.executeUpdate();
                            }
                        }

                        // Written only after every insert has returned. For example, if the new
                        // budget row took id 57, the fragment is <budget_id>57</budget_id><ok/>.
                        sp.out.println(new StringBuffer().append("<budget_id>").append(insertedBudgetId).append("</budget_id><ok/>").toString());
                    }
                }

                // Closed whether or not the copy ran, as long as a user was present.
                sp.out.println("</make_budget_copy>");
            }
            // Reached only when no exception was thrown; on failure, control jumps to
            // ExceptionHandler.process instead.
            sp.connection.close();
        } catch (Exception e) {
            ExceptionHandler.process(sp, e);
        }
        // Runs after both the normal path and exception handling, ending the response body.
        sp.out.close();
    }

    /**
     * GET and POST are handled the same way.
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
