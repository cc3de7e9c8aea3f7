/*
 * Prints every row of db_d_contact_groups as a contact_group element for users with "can change
 * contact groups". ResultSetHandler writes the plain columns, while parent_id and protected are
 * written only when they apply. Other users get access_denied inside the same envelope.
 */
package cz.seltanex.navigo.system;

import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ResultSetHandler;
import cz.seltanex.navigo.helpers.ServletInitializer;
import cz.seltanex.navigo.helpers.ServletProperties;

import java.io.IOException;
import java.sql.ResultSet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * @output
 *  <show_contact_groups>
 *  for each group <contact_group>:
 *      <id>
 *      <name>
 *      <comment>
 *      <parent_id>
 *      <!--<protected/>-->
 *  </show_contact_groups>
 */

public class ShowContactGroups extends HttpServlet {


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
            
                sp.out.println("<show_contact_groups>");
                sp.printSystemDataXML();
                
                if (sp.user.hasRight("can change contact groups")){
                    // No parameters are read and no filter or order is applied, so groups come out
                    // in whatever order the database returns them.
                    String q = "select * from db_d_contact_groups";
                    ResultSet rs1 = sp.connection.createStatement().executeQuery(q);
                    // The handler is created once over rs1 before iteration, and each printNode
                    // call below works on the row rs1 currently points at.
                    ResultSetHandler rsh = new ResultSetHandler(sp, rs1);
                    while(rs1.next()){
                        sp.out.println("<contact_group>");
                            rsh.printNode("id");
                            rsh.printNode("name");
                            rsh.printNode("comment");
                            // parent_id is left out entirely for top-level groups whose parent is
                            // null, rather than written as an empty element.
                            if (rs1.getString("parent_id") != null){
                                rsh.printNode("parent_id");
                            }
                            // getBoolean returns false for a null column, so groups with no
                            // protected value print nothing here.
                            if (rs1.getBoolean("protected")){
                                sp.out.println("<protected/><!-- not used yet... -->");
                            }
                        sp.out.println("</contact_group>");
                    }
                } else {
                    // The XML comment travels to the client as part of the response.
                    sp.out.println("<access_denied/><!-- applies only to changes... -->");
                }
                sp.out.println("</show_contact_groups>");
            }
            // Closed for every caller who got past initialization, including anonymous ones who
            // received no output.
            sp.connection.close();
        } catch (Exception ex) {
            ExceptionHandler.process(sp, ex);
        }
        sp.out.close();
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
