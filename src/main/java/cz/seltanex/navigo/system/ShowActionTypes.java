/*
 * Lists rows of db_c_action_types as action_type XML elements, filtered by their active flag and
 * ordered by sort, for users with "can change rights". The two boolean parameters together choose
 * the filter, and text columns are escaped before output. Users without the right get
 * access_denied.
 */
package cz.seltanex.navigo.system;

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
 *  - "show_active" - boolean, which active actions to put
 *  - "show_passive" - boolean, which passive actions to put
 * @output
 *  <show_action_types>
 *      THE INPUT DATA
 *      <action_type> - for each action type
 *          <id>
 *          <name>
 *          <description>
 *          <parent_id>
 *          <unit_type>
 *          <active>
 *          <sort> - radici
 *          <cost_per_unit>
 *          <overhead_cost_per_unit>
 *      </action_type>
 *  </show_action_types>
 */
public class ShowActionTypes extends HttpServlet {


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
            
                PreparedStatement s1;
                ResultSet rs1;
                String q, o;
                sp.out.println("<show_action_types>");
                sp.printSystemDataXML();
                sp.out.println("<used_parameters>");
                sp.printUsedParameter("show_active");
                sp.printUsedParameter("show_passive");
                sp.out.println("</used_parameters>");

                if (sp.user.hasRight("can change rights")){
                    // where true lets each filter be appended with a plain and, whether or not one
                    // is added.
                    q = "select * from db_c_action_types where true ";
                    // Active only gives active = true, passive only gives active = false, and
                    // neither gives and false, so no rows come back. Both flags add no filter and
                    // return every row; for example, show_active=true with show_passive=false
                    // lists only active types.
                    if (sp.getBooleanParameter("show_active") && !sp.getBooleanParameter("show_passive")){
                        q += " and active = true " + "";
                    } else if (!sp.getBooleanParameter("show_active") && sp.getBooleanParameter("show_passive")){
                        q += " and active = false " + "";
                    } else if (!sp.getBooleanParameter("show_active") && !sp.getBooleanParameter("show_passive")){
                        q += " and false " + "";
                    }
                    // else true
                    q += " order by sort asc "+"";
                    // The statement has no placeholders, and the query text is built only from the
                    // fixed fragments above, never from parameter values.
                    s1 = sp.connection.prepareStatement(q);
                    rs1 = s1.executeQuery();
                    while (rs1.next()){
                        // id and parent_id are written as the driver's string form, and the
                        // other columns go through escapeXml. A null column, escaped or not, is
                        // concatenated as the text null.
                        o = "<action_type><id>"+rs1.getString("id")+"</id>"
                                +"<name>"+escapeXml(rs1.getString("name"))+"</name>"
                                +"<description>"+escapeXml(rs1.getString("description"))+"</description>"
                                +"<parent_id>"+rs1.getString("parent_id")+"</parent_id>"
                                +"<unit_type>"+escapeXml(rs1.getString("unit_type"))+"</unit_type>"
                                +"<active>"+escapeXml(rs1.getString("active"))+"</active>"
                                +"<sort>"+escapeXml(rs1.getString("sort"))+"</sort>"
                                +"<cost_per_unit>"+escapeXml(rs1.getString("cost_per_unit"))+"</cost_per_unit>"
                                +"<overhead_cost_per_unit>"+escapeXml(rs1.getString("overhead_cost_per_unit"))+"</overhead_cost_per_unit>"
                                +"</action_type>"+"";
                        sp.out.println(o);
                    }
                } else {
                    // The envelope is still closed for denied users, so the response stays
                    // well-formed.
                    sp.out.println("<access_denied/>");
                }
                sp.out.println("</show_action_types>");
            }
            sp.connection.close();
        } catch (Exception ex) {
            ExceptionHandler.process(sp, ex);
        }
        sp.out.close();
    }

    /**
     * Replaces the five XML-special characters with entities and returns null for null input. The
     * ampersand is replaced first so that entities made by later steps are not escaped again: a&<b
     * becomes a&amp;&lt;b, whereas replacing < first would end as a&amp;&amp;lt;b.
     */
    private static String escapeXml(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /** 
     * Handles the HTTP <code>GET</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        // GET and POST both route here, so the filter flags can arrive either way.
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
    }
}
