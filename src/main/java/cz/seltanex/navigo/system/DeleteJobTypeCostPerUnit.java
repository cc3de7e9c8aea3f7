/*
 * Removes the rows of db_d_job_types_costs_per_unit that match both a type_id and a job_type_id,
 * for users holding "can change job types costs per unit", and reports ok or access_denied in an
 * XML envelope. The delete has no inner try, so a database error goes straight to the outer
 * handler.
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
 *  - "type_id"
 *  - "job_type_id"
 * @output
 *  <delete_job_type_cost_per_unit>
 *      THE INPUT DATA
 *      <ok/>
 *      <access_denied/>
 *  </delete_job_type_cost_per_unit>
 */
public class DeleteJobTypeCostPerUnit extends HttpServlet {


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
                
                sp.out.println("<delete_job_type_cost_per_unit>");
                // Writes the system data block rather than the full list of received parameters;
                // only the two ids are echoed in used_parameters.
                sp.printSystemDataXML();
                sp.out.println("<used_parameters>");
                sp.printUsedIdParameter("type_id");
                sp.printUsedIdParameter("job_type_id");
                sp.out.println("</used_parameters>");

                if (sp.user.hasRight("can change job types costs per unit")){
                    // Both ids must match, so one call removes the rows for a single pair: with
                    // type_id 3 and job_type_id 5, only rows carrying exactly those two values are
                    // deleted.
                    q = "delete from db_d_job_types_costs_per_unit where type_id = ? and job_type_id = ? ";
                    s1 = sp.connection.prepareStatement(q);
                    s1.setInt(1, sp.getIdParameter("type_id"));
                    s1.setInt(2, sp.getIdParameter("job_type_id"));
                    // The affected row count is not checked, so a pair with no stored rows still
                    // answers ok. A failure here jumps to the outer catch, and then ok, the
                    // closing tag and the connection close do not run.
                    s1.executeUpdate();
                    sp.out.println("<ok/>");
                } else {
                    // Denied users receive an explicit access_denied element, still inside a
                    // properly closed envelope.
                    sp.out.println("<access_denied/>");
                }
                sp.out.println("</delete_job_type_cost_per_unit>");
            }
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
        // GET and POST both end up in processRequest, so the handler does not depend on the HTTP
        // method.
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
