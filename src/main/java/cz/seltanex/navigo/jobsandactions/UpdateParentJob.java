/*
 * Sets or clears the parent of a job in db_d_jobs. The job_id and parent_id request parameters are
 * read as ints. A parent_id above -1 becomes the job's new parent_id, and any other value sets the
 * column to null. The change runs only when the user has account rights for the job and, when a
 * parent is given, for the parent as well. Results are XML inside an update_parent_job element: ok
 * after the update, or failed with the exception passed to ExceptionHandler.
 */
package cz.seltanex.navigo.jobsandactions;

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

public class UpdateParentJob extends HttpServlet {
    
    
    /** 
     * Initializes the servlet.
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }
    
    /** 
     * Destroys the servlet.
     */
    public void destroy() {
        
    }
    
    /** 
     * Processes requests for both HTTP <code>GET</code> and <code>POST</code> methods.
     * @param request servlet request
     * @param response servlet response
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        ServletProperties sp = null;
        
        try{
            sp = ServletInitializer.initialize(request, response);
            if (sp.user != null){
                sp.out.println("<update_parent_job>");
                // Called before the rights check, so its output appears even when nothing is
                // changed.
                sp.printReceivedParameters();
                
                int jobId = sp.getIdParameter("job_id");
                int parentId = sp.getIdParameter("parent_id");

                // Rights on the parent are checked only when parentId is above -1, so clearing the
                // parent needs rights on the job alone. For example, job 8 with parent_id -1
                // passes whenever the user may access job 8.
                if ( (! sp.user.hasAccountRights(jobId))
                    ||( (! sp.user.hasAccountRights(parentId) )
                        && (parentId > -1) ) ){
                }else{
                    // Update errors are caught here so that failed is printed inside the
                    // update_parent_job element, which is then still closed normally.
                    try{

                        if (parentId > -1){
                            String query = "update db_d_jobs set parent_id = ? where id = ? ";
                            PreparedStatement statement = sp.connection.prepareStatement(query);
                            statement.setInt(1, parentId);
                            statement.setInt(2, jobId);
                            statement.executeUpdate();
                            sp.out.println("<ok/>");
                        }else{
                            // Any parent_id of -1 or below detaches the job by writing null, so
                            // only the job id is bound.
                            String query = "update db_d_jobs set parent_id = null where id = ? ";
                            PreparedStatement statement = sp.connection.prepareStatement(query);
                            statement.setInt(1, jobId);                            
                            statement.executeUpdate();
                            sp.out.println("<ok/>");
                        }

                    }catch(Exception exception){
                        sp.out.println("<failed/>");

                        ExceptionHandler.process(sp, exception);
                    }
                }
                sp.out.println("</update_parent_job>");
            }
            sp.connection.close();
        }catch(Exception exception){
            sp.out.println("<failed/>");
            ExceptionHandler.process(sp, exception);
        }

        sp.out.close();
    }

   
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
    public String getServletInfo() {
        return "Short description";
    }
}
