/*
 * Closes a task on behalf of the logged-in user and answers with an XML-like fragment.
 * processRequest, reached from both GET and POST, loads the task by task_id and lets only its
 * assigner or its assigned person through. It then marks the task finished, recording the user as
 * finisher, the success flag from the request and the current time. The same update sets accepted,
 * so finishing works whether or not the task was accepted earlier.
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

public class FinishTask extends HttpServlet {
    
    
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
                sp.out.println("<finish_task>");
                sp.printReceivedParameters();
                int taskId = sp.getIdParameter("task_id");                
                
                //pokud je user zadavatelem nebo vlastnikem tasku
                if (taskId > -1){
                    String q = "select accepted, assigned_by, assigned_person from db_d_tasks where id = ? ";
                    PreparedStatement s1 = sp.connection.prepareStatement(q);
                    s1.setInt(1, taskId);
                    ResultSet rs1 = s1.executeQuery();                    

                    // Membership in the assigned group is not enough here: the user id must equal
                    // assigned_by or assigned_person.
                    if (rs1.next() && (rs1.getInt("assigned_by") == sp.user.getId() || rs1.getInt("assigned_person") == sp.user.getId())  ){
                        // The literal 'now' is turned into the current timestamp by PostgreSQL for
                        // completion_time.
                        q = "update db_d_tasks set finished = true , finished_by = ? , finished_succesfully = ? , accepted = true, completion_time = 'now' where id = ? ";
                        PreparedStatement s2 = sp.connection.prepareStatement(q);
                        s2.setInt(1, sp.user.getId());
                        // finished_succesfully takes whatever getBooleanParameter yields for the
                        // request parameter of the same name.
                        s2.setBoolean(2, sp.getBooleanParameter("finished_succesfully"));
                        s2.setInt(3, taskId);
                        try {
                            s2.executeUpdate();
                            // The task id is echoed before <ok/>, in the same shape the
                            // create-or-update response uses.
                            sp.out.println("<task_id>" + taskId + "</task_id>");
                            sp.out.println("<ok/>");
                        }
                        catch (Exception ex) {
                            sp.out.println("<failed/>");
                            ExceptionHandler.process(sp, ex);
                        }
                    }
                }
                    
                // When the task is missing or the user is neither its assigner nor its assignee,
                // the element is closed with neither <ok/> nor <failed/>.
                sp.out.println("</finish_task>");
            }
            
            sp.connection.close();
        }
        catch (Exception ex) {  ExceptionHandler.process(sp, ex);  }
        
        // Closed after the catch, so the writer is closed both after normal output and after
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
