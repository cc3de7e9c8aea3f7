/*
 * Deletes one row of db_d_outgoing_invoices_our_data by set_id, for users with "is invoices
 * supervisor" or "can change rights", and reports ok or failed inside an XML envelope that echoes
 * the received and used parameters. Callers without either right get the envelope with no result
 * element at all.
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
 * @input
 *  - "set_id"
 * @output
 *  <delete_set_of_our_data>
 *      THE INPUT DATA
 *      <ok/>
 *      <failed/>
 *  </delete_set_of_our_data>
 */
public class DeleteSetOfOurData extends HttpServlet {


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
                
                sp.out.println("<delete_set_of_our_data>");
                sp.printReceivedParameters();
                sp.out.println("<used_parameters>");
                sp.printUsedIdParameter("set_id");
                sp.out.println("</used_parameters>");

                // Uses the same pair of rights as the create-or-update handler for this table, so
                // whoever can write a set can also remove it.
                if (sp.user.hasRight("is invoices supervisor") || sp.user.hasRight("can change rights")){
                    q = "delete from db_d_outgoing_invoices_our_data where id = ? ";
                    s1 = sp.connection.prepareStatement(q);
                    // If set_id names no row, the delete affects nothing and the response is still
                    // ok, because the row count is ignored.
                    s1.setInt(1, sp.getIdParameter("set_id"));
                    try{
                        // A delete the database rejects is caught here, so the closing tag and the
                        // connection close below still run. The client sees failed and
                        // ExceptionHandler receives the exception.
                        s1.executeUpdate();
                        sp.out.println("<ok/>");
                    } catch (Exception ex){
                        sp.out.println("<failed/>");
                        ExceptionHandler.process(sp, ex);
                    }
                }
                sp.out.println("</delete_set_of_our_data>");
            }
            // Runs for every caller who got past initialization, logged in or not.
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
