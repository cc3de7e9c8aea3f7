/*
 * Returns an XML listing of employees for a logged-in user, filtered by the show_active and
 * show_passive flags and optionally by group_id. ServletInitializer.initialize supplies sp, which
 * carries the output writer, the database connection, the current user and the request parameters.
 * processRequest echoes the used parameters and builds a SQL string from them. It then prints each
 * matching person through CommonXMLParts.employeeData and adds the full list of employee groups.
 * GET and POST are handled the same way.
 */
package cz.seltanex.navigo.system;

import cz.seltanex.navigo.helpers.CommonXMLParts;
import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ServletInitializer;
import cz.seltanex.navigo.helpers.ServletProperties;

import java.io.IOException;
import java.sql.ResultSet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ShowEmployees extends HttpServlet {


    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    public void destroy(){

    }

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        ServletProperties sp = null;
        try {
            sp = ServletInitializer.initialize(request, response);
            // XML is written only when initialization produced a user; without one the method just
            // closes the connection and the writer.
            if (sp.user != null){
                sp.out.println("<show_employees>");
                sp.printSystemDataXML();
                sp.out.println("<used_parameters>");
                sp.printUsedParameter("show_active");
                sp.printUsedParameter("show_passive");
                sp.printUsedIdParameter("group_id");
                // The "where true" base lets each later filter be appended as " and ..." whatever
                // precedes it.
                String q = "select distinct e.person_id from db_d_employees e where true ";
                // The two flags map to four cases: active only adds active = true, passive only
                // adds active = false, neither adds "and false" so no rows match, and both add
                // nothing so every employee is listed.
                if ( sp.getBooleanParameter("show_active") && ! sp.getBooleanParameter("show_passive") ){
                    q = q + " and e.active = true " ;
                }
                else if ( ! sp.getBooleanParameter("show_active") && sp.getBooleanParameter("show_passive") ){
                    q = q + " and e.active = false " ;
                }
                else if ( ! sp.getBooleanParameter("show_active") && ! sp.getBooleanParameter("show_passive") ){
                    q = q + " and false " ;
                }
                int groupId = sp.getIdParameter("group_id");
                // Only a group_id of 0 or more adds the group filter. For example, 5 appends a
                // subquery keeping persons whose x.group_id = 5.
                if (groupId > -1){
                    q = q + " and e.person_id in (select x.employee_id from db_x_employees_groups_of_employees x where x.group_id = " + groupId + ")" ;
                }
                sp.out.println("</used_parameters>");
                // Each row holds one distinct person_id. Only the id is read here; the rest of the
                // data comes from the per-person lookup below.
                ResultSet employeeRows = sp.connection.prepareStatement(q).executeQuery();
                while (employeeRows.next()){
                    sp.out.println("<employee>");
                    // The person's XML body comes from a separate call on the same connection,
                    // made once per row.
                    sp.out.println( CommonXMLParts.employeeData(sp.connection, employeeRows.getInt("person_id") ));
                    sp.out.println("</employee>");
                }
                sp.out.println("<groups_of_employees>");
                // The group list is printed whatever the filters are, so the client always
                // receives every group.
                sp.out.println( CommonXMLParts.getGOEsXML(sp, -1 ));
                sp.out.println("</groups_of_employees>");
                sp.out.println("</show_employees>");
            }
            // The connection is closed on the normal path, including when there is no user.
            sp.connection.close();
        }
        catch (Exception ex){
            // Failures go to ExceptionHandler with whatever sp holds. The writer is still closed
            // after this.
            ExceptionHandler.process(sp, ex);
        }
        sp.out.close();
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    public String getServletInfo() {
        return "Short description";
    }

}
