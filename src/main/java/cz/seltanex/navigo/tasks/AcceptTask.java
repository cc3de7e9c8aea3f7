/*
 * Lets the logged-in user accept a task addressed to them, and answers with an XML-like fragment.
 * processRequest handles both GET and POST. It gets the request state from ServletInitializer and
 * checks that the user holds the task, either directly or through one of their groups. If the task
 * is not yet accepted, it marks it accepted and assigns it to that user. The database connection
 * and the output writer come from the shared ServletProperties object and are closed at the end of
 * each request.
 */
package cz.seltanex.navigo.tasks;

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

public class AcceptTask extends HttpServlet {

    
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    @Override
    public void destroy() {
    }

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        ServletProperties sp = null;
        try {
            sp = ServletInitializer.initialize(request, response);  
            
            if (sp.user != null) {
                int taskId = sp.getIdParameter("task_id");      
                
                sp.out.println("<accept_task>");
                sp.printReceivedParameters();

                //pokud je user prijemcem ukolu
                if (taskId > -1){
                    // Matches when the user is the task's assigned person or belongs to its
                    // assigned group. Because the groups table is joined, several rows may come
                    // back, and only the first one is read.
                    String q = "select t.id, t.accepted from db_d_tasks t, db_x_employees_groups_of_employees x where ((t.assigned_group = x.group_id and x.employee_id = ? ) or t.assigned_person = ? ) and id = ? ";
                    PreparedStatement s1 = sp.connection.prepareStatement(q);
                    s1.setInt(1, sp.user.getId());
                    s1.setInt(2, sp.user.getId());
                    s1.setInt(3, taskId);
                    ResultSet rs1 = s1.executeQuery();                    

                    // If the task is not visible to the user or is already accepted, the response
                    // gets <failed/> and nothing changes.
                    if (rs1.next() && !rs1.getBoolean("accepted")){
                        // Writing the user into assigned_person turns a group task into this
                        // user's own task. The same update clears changed and finished.
                        q = "update db_d_tasks set accepted=true, changed=false, finished=false, assigned_person = ? where id = ? ";
                        PreparedStatement s2 = sp.connection.prepareStatement(q);
                        s2.setInt(1, sp.user.getId());
                        s2.setInt(2, rs1.getInt("id"));
                        try {
                            s2.executeUpdate();
                            sp.out.println("<ok/>");
                        }
                        catch (Exception ex) {
                            sp.out.println("<failed/>");
                            ExceptionHandler.process(sp, ex);
                        }
                    }
                    else sp.out.println("<failed/>");
                }
                    
                // With a negative task_id the element is closed empty, with neither <ok/> nor
                // <failed/>.
                sp.out.println("</accept_task>");
            }
            
            sp.connection.close();
        }
        catch (Exception ex) {  ExceptionHandler.process(sp, ex);  }
        
        // The writer is closed after the catch, so this runs both after normal output and after
        // ExceptionHandler.process.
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

    @Override
    public String getServletInfo() {
        return "Short description";
    }
}
