/*
 * Handles a GET or POST that sets the cost per unit for one pairing of an action or product id
 * with a job type. processRequest gets the request context from ServletInitializer and writes an
 * XML reply that echoes system data and the parameters it uses. If the user holds the
 * job-types-costs right, it deletes any stored row for the pair and optionally inserts a new value
 * inside one transaction. doGet and doPost both route to processRequest.
 */
package cz.seltanex.navigo.system;

import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ServletInitializer;
import cz.seltanex.navigo.helpers.ServletProperties;

import java.io.IOException;
import java.sql.PreparedStatement;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Adds or updates cost per unit in job type
 *
 * Parameters:
 *  - type_id: action or product id
 *  - job_type_id: id of job type
 *  - cost_per_unit: cost of unit in this job type
 *
 */
public class AddOrUpdateJobTypeCostPerUnit extends HttpServlet {


    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
    }

    public void destroy()
    {
    }

    /**
     * When initialization finds no logged-in user, no XML is written. The connection is closed
     * after the reply, and the writer after the outer catch, so an exception in the body still
     * ends the response.
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        ServletProperties sp = null;

        try
        {
            sp = ServletInitializer.initialize(request, response);

            if (sp.user != null)
            {
                sp.out.println("<add_or_update_job_type_cost_per_unit>");
                sp.printSystemDataXML();
                sp.out.println("<used_parameters>");
                sp.printUsedIdParameter("type_id"); // action or product id
                sp.printUsedIdParameter("job_type_id");
                sp.printUsedParameter("cost_per_unit");
                sp.out.println("</used_parameters>");

                // Without this right the reply carries access_denied and the table is not touched.
                if (sp.user.hasRight("can change job types costs per unit"))
                {
                    // delete existing or null value
                    String q = "begin;"
                            + "delete from db_d_job_types_costs_per_unit where type_id = ? and job_type_id = ? ";

                    // The delete is sent with begin in front, so it opens the transaction that the
                    // later commit or rollback closes, and the delete and insert succeed or fail
                    // together.
                    PreparedStatement deleteStatement = sp.connection.prepareStatement(q);
                    // Binding order differs between the two statements: the delete binds type_id
                    // first, while the insert binds job_type_id first to match its column list.
                    deleteStatement.setInt(1, sp.getIdParameter("type_id"));
                    deleteStatement.setInt(2, sp.getIdParameter("job_type_id"));

                    try
                    {
                        deleteStatement.executeUpdate();

                        // only if non null is send, insert new value
                        if (sp.getStringParameter("cost_per_unit").length() > 0)
                        {
                            q = "insert into db_d_job_types_costs_per_unit (job_type_id, type_id, cost_per_unit) "
                                    + "values ( ? , ? , ? )";
                            PreparedStatement insertStatement = sp.connection.prepareStatement(q);
                            insertStatement.setInt(1, sp.getIdParameter("job_type_id"));
                            insertStatement.setInt(2, sp.getIdParameter("type_id"));
                            insertStatement.setFloat(3, sp.getFloatParameter("cost_per_unit"));
                            insertStatement.executeUpdate();
                        }

                        sp.out.println("<ok/>");
                        sp.connection.createStatement().executeUpdate("commit;");
                    }
                    catch (Exception ex)
                    {
                        // A failure in either the delete or the insert rolls both back, reports
                        // failed, and hands the exception to ExceptionHandler.
                        sp.out.println("<failed/>");
                        sp.connection.createStatement().executeUpdate("rollback;");
                        ExceptionHandler.process(sp, ex);
                    }
                }
                else
                {
                    sp.out.println("<access_denied/>");
                }

                sp.out.println("</add_or_update_job_type_cost_per_unit>");
            }

            sp.connection.close();
        }
        catch(Exception ex)
        {
            ExceptionHandler.process(sp, ex);
        }

        sp.out.close();
    }

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        // GET and POST share one handler.
        processRequest(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        processRequest(request, response);
    }

    public String getServletInfo()
    {
        return "Short description";
    }// </editor-fold>

}
