/*
 * Deletes a contact group, together with every row in the firm, person and address link tables
 * that points at it, as one database transaction, and reports ok or failed in an XML envelope.
 * Only users with "can change rights" reach the SQL. Others receive the envelope with the echoed
 * and used parameters and nothing else.
 */
package cz.seltanex.navigo.system;

import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ServletInitializer;
import cz.seltanex.navigo.helpers.ServletProperties;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.Statement;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * @input
 *  - "group_id" - ID of the deleted contact group
 * @output
 *  <delete_contact_group>
 *      THE INPUT DATA
 *      <ok/>
 *      <failed/>
 *  </delete_contact_group>
 */
public class DeleteContactGroup extends HttpServlet {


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
                String q;
                sp.out.println("<delete_contact_group>");
                sp.printReceivedParameters();
                sp.out.println("<used_parameters>");
                // Echoes group_id as the code reads it, which is the value bound to all four
                // placeholders below.
                sp.printUsedIdParameter("group_id");
                sp.out.println("</used_parameters>");

                // delete contact group
                // also delete all its mentions in x_ relations
                
                if (sp.user.hasRight("can change rights")){
                    // begin opens the transaction inside the same string. The three link tables
                    // are cleared of this group before the group row itself goes, so no link row
                    // is left pointing at a removed id.
                    q = "begin;delete from db_x_firms_contact_groups where group_id = ? ;delete from db_x_persons_contact_groups where group_id = ? ;delete from db_x_addresses_contact_groups where group_id = ? ;delete from db_d_contact_groups where id = ? ;";
                    s1 = sp.connection.prepareStatement(q);
                    // The same group id fills all four placeholders and each delete filters on it,
                    // so an unknown id simply deletes nothing and still ends in ok.
                    s1.setInt(1, sp.getIdParameter("group_id"));
                    s1.setInt(2, sp.getIdParameter("group_id"));
                    s1.setInt(3, sp.getIdParameter("group_id"));
                    s1.setInt(4, sp.getIdParameter("group_id"));
                    try{
                        s1.executeUpdate();
                        Statement s2 = sp.connection.createStatement();
                        // The commit is sent as a separate statement after the multi-statement
                        // update returns, which makes all four deletes take effect together.
                        s2.executeUpdate("commit;");
                        sp.out.println("<ok/>");
                    } catch (Exception ex){
                        Statement s2 = sp.connection.createStatement();
                        // Rolling back discards whichever deletes already ran, so the group and
                        // its links either all disappear or all stay. If the rollback itself
                        // throws, the outer catch takes over and the closing tag is not written.
                        s2.executeUpdate("rollback;");
                        sp.out.println("<failed/>");
                        ExceptionHandler.process(sp, ex);
                    }
                }
                sp.out.println("</delete_contact_group>");
            }
            // This close sits outside the right check, so it also runs for users without the
            // right.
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
