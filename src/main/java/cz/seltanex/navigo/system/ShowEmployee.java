/*
 * Builds the detail view of one employee for users with "can change rights": basic person data, an
 * active flag, the ids of the employee groups they belong to, and the descriptions of rights
 * granted through those groups. The employee_id parameter drives all three queries. After the
 * employee part, the groups-of-employees XML from CommonXMLParts is appended for every logged-in
 * caller, whether or not they hold the right.
 */
package cz.seltanex.navigo.system;

import cz.seltanex.navigo.helpers.CommonXMLParts;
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
 * @input
 *  - "employee_id"
 * @output
 *  <show_employee>
 *      "THE INPUT DATA" (shallow -- without rights descriptions)
 *      <employee>
 *          <id>
 *          <name>
 *          <surname>
 *          <login>
 *          <active> -- probably always at least a default
 *          <relevant_groups> - for each group_id of group which is relevant for this employee
 *          <right> - for each right that this employee has
 *              <description>
 *          </right>
 *      </employee>
 *      <groups_of_employees> -- for building the employee groups table
 *          "BEHAVIOUR OF CommonXMLParts.getGOEsXML"
 *      </groups_of_employees>
 *  </show_employee>
 */
public class ShowEmployee extends HttpServlet {


    /**
     * Initializes the servlet. 
     * Nothing happens here.
     */
    
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    /** 
     * Destroys the servlet.
     */
    
    @Override
    public void destroy(){
    }
    
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        ServletProperties sp = null;
        try{
            sp = ServletInitializer.initialize(request, response);
            if (sp.user != null){ // user logged in
            
                PreparedStatement s1, s2, s3;
                ResultSet rs1, rs2, rs3;
                String q, o;
                
                sp.out.println("<show_employee>");
                sp.printSystemDataXML();
                sp.out.println("<used_parameters>");
                    sp.printUsedIdParameter("employee_id");
                sp.out.println("</used_parameters>");

                if (sp.user.hasRight("can change rights")){
                    // The parameter is compared with the persons table id, which is joined to the
                    // employee through person_id. A person with no employee row, or an id matching
                    // nothing, produces no employee element at all.
                    q = "select * from db_d_employees e, db_d_persons p where p.id = e.person_id and p.id = ? ";
                    s1 = sp.connection.prepareStatement(q);
                    s1.setInt(1, sp.getIdParameter("employee_id"));
                    rs1 = s1.executeQuery();
                    // Each matching row opens an employee element that stays open while groups and
                    // rights are added, and is closed only at the end of the loop body.
                    while(rs1.next()){
                        o = "<employee><id>"+rs1.getString("id")+"</id>"
                             +"<name>"+escapeXml(rs1.getString("name"))+"</name>"
                             +"<surname>"+escapeXml(rs1.getString("surname"))+"</surname>"
                             +"<login>"+escapeXml(rs1.getString("login"))+"</login>"
                             +""
                             ;
                        sp.out.println(o);
                        // active appears as an empty element only when the column is true; false
                        // or null leaves it out.
                        if (rs1.getBoolean("active")){
                            sp.out.println("<active/>");
                        }
                        
                        // Run once per employee row, this query binds the same employee_id
                        // parameter, this time against the employee_id column of the membership
                        // table.
                        q = "select group_id from db_x_employees_groups_of_employees where employee_id = ? ";
                        s2 = sp.connection.prepareStatement(q);
                        s2.setInt(1, sp.getIdParameter("employee_id"));
                        rs2 = s2.executeQuery();
                        sp.out.println("<relevant_groups>");
                        while(rs2.next()){
                            sp.out.println("<group_id>"+rs2.getString("group_id")+"</group_id>");
                        }
                        sp.out.println("</relevant_groups>");

                        // Rights are reached through group membership, from the right description
                        // to the right-group link to the employee-group link. distinct lists a
                        // right once even when several of the employee's groups grant it, so two
                        // groups granting one right yield a single right element.
                        q = "select distinct d.* from db_c_rights_descriptions d, db_x_rights_groups_of_employees rg, db_x_employees_groups_of_employees eg where d.id = rg.right_id and rg.group_id = eg.group_id and eg.employee_id = ? ";
                        s3 = sp.connection.prepareStatement(q);
                        s3.setInt(1, sp.getIdParameter("employee_id"));
                        rs3 = s3.executeQuery();
                        while(rs3.next()){
                            // Only displayed_description is written, escaped; a null description
                            // comes out as the text null.
                            o = "<right><description>"+escapeXml(rs3.getString("displayed_description"))+"</description>"
                                 +"</right>"
                                 +""
                                 ;
                            sp.out.println(o);
                        }
                        sp.out.println("</employee>");
                    }
                }
                // This block sits outside the right check, so callers without "can change rights"
                // still receive the groups of employees; -1 is passed to getGOEsXML as it stands.
                sp.out.println("<groups_of_employees>");
                sp.out.println(CommonXMLParts.getGOEsXML(sp, -1));
                sp.out.println("</groups_of_employees>");
                sp.out.println("</show_employee>");
            }
            sp.connection.close();
        } catch (Exception ex) {
            ExceptionHandler.process(sp, ex);
        }
        sp.out.close();
    }

    /**
     * Same escaping as in the other listing handlers: the ampersand is replaced first so that
     * entities produced later are not escaped twice, and null passes through as null.
     */
    private static String escapeXml(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /** 
     * Handles the HTTP <code>GET</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        // GET and POST share processRequest, so employee_id is read the same way for both.
        processRequest(request, response);
    } 

    /** 
     * Handles the HTTP <code>POST</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        processRequest(request, response);
    }

    /** 
     * Returns a short description of the servlet.
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }// </editor-fold>
}
