/*
 * Lists the tasks of one chosen person or group as an XML-like fragment. It writes the system data
 * and echoes the filters inside <used_parameters>. It then calls TasksXMLFactory.printTasks with
 * either a user id or a group id, plus the shared job, firm, finished and deadline filters. The
 * choice is made here, so printTasks receives at most one of the two as a non-negative id.
 */
package cz.seltanex.navigo.tasks;

import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ServletInitializer;
import cz.seltanex.navigo.helpers.ServletProperties;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ShowTasks extends HttpServlet {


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
                sp.out.println("<show_tasks>");
                // System data comes before the parameter echo, the same order ShowPersonsTasks
                // uses.
                sp.printSystemDataXML();

                sp.out.println("<used_parameters>");
                sp.printUsedParameterDayMonthYear("deadline_from_day", "deadline_from_month", "deadline_from_year");
                sp.printUsedParameterDayMonthYear("deadline_to_day", "deadline_to_month", "deadline_to_year");
                sp.printUsedParameter("show_finished");
                sp.printUsedParameter("firm_id");
                sp.printUsedParameter("job_id");
                sp.printUsedParameter("user_id");
                sp.printUsedParameter("group_id");
                sp.out.println("</used_parameters>");

                int userId = sp.getIdParameter("user_id");
                int groupId = sp.getIdParameter("group_id");
             
                // user_id takes precedence: with user_id 5 and group_id 2, the call gets group -1
                // and user 5, and group_id is ignored. With a negative user_id, the group branch
                // runs even if group_id is negative too. All remaining arguments are identical in
                // both calls.
                if (userId > -1) //TASK FOR PERSON ################################
                    TasksXMLFactory.printTasks(sp, -1, userId, sp.getBooleanParameter("assigned_by_user"), sp.getBooleanParameter("assigned_to_user"), sp.getIdParameter("job_id"), sp.getIdParameter("firm_id"), sp.getBooleanParameter("show_finished"), sp.getStringParameter("deadline_from_day"), sp.getStringParameter("deadline_from_month"), sp.getStringParameter("deadline_from_year"), sp.getStringParameter("deadline_to_day"), sp.getStringParameter("deadline_to_month"), sp.getStringParameter("deadline_to_year"));
                else
                    TasksXMLFactory.printTasks(sp, groupId, -1, sp.getBooleanParameter("assigned_by_user"), sp.getBooleanParameter("assigned_to_user"), sp.getIdParameter("job_id"), sp.getIdParameter("firm_id"), sp.getBooleanParameter("show_finished"), sp.getStringParameter("deadline_from_day"), sp.getStringParameter("deadline_from_month"), sp.getStringParameter("deadline_from_year"), sp.getStringParameter("deadline_to_day"), sp.getStringParameter("deadline_to_month"), sp.getStringParameter("deadline_to_year"));
                    
                sp.out.println("</show_tasks>");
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
