/*
 * Either updates an existing task or creates a new one from the request parameters. It answers
 * with an XML-like fragment holding the task id and <ok/>, or <failed/> when the database write
 * throws. A non-negative task_id selects the update path and a negative one the create path, so
 * exactly one path runs for a logged-in user. Both paths check that the user may see the given job
 * and firm, and that the user holds and has accepted any named parent task; a failed check writes
 * nothing inside the element. Both paths derive the default assignee and the accepted and changed
 * flags the same way.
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

public class CreateOrUpdateTask extends HttpServlet {

    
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
                sp.out.println("<create_or_update_task>");
                sp.printReceivedParameters();
                int taskId = sp.getIdParameter("task_id");
                
                
                //jedna se o update stavajiciho tasku
                if (taskId > -1){
                    //pokud je user zadavatelem
                    String q = "select assigned_by from db_d_tasks where id = ? ";
                    // Only the task's assigner may edit it; the owner check below compares the
                    // user against the assigned_by value from this query.
                    PreparedStatement s1 = sp.connection.prepareStatement(q);
                    s1.setInt(1, taskId);
                    ResultSet rs1 = s1.executeQuery();
                    
                    int firmId = sp.getIdParameter("firm_id");
                    int jobId = sp.getIdParameter("job_id");
                    int parentId = sp.getIdParameter("parent_id");
                    
                    // A superuser passes on the right side of the or and skips the assigner, job
                    // and firm checks. Anyone else needs an existing row where they are the
                    // assigner, and job_id and firm_id must each be negative or visible to them.
                    if ((rs1.next() && sp.user.getId() == rs1.getInt("assigned_by") && (jobId < 0 || sp.user.canSeeJob(jobId)) && (firmId < 0 || sp.user.canSeeFirm(firmId)) ) || sp.user.isSuperUser()){
                        //pokud je user vlastnikem nadrizeneho tasku
                        q = "select assigned_person, accepted from db_d_tasks where id = ? ";
                        // This lookup runs even when no parent is given. Its result is read only
                        // when parent_id is non-negative, because the next condition
                        // short-circuits.
                        PreparedStatement s2 = sp.connection.prepareStatement(q);
                        s2.setInt(1, sp.getIdParameter("parent_id"));
                        ResultSet rs2 = s2.executeQuery();
                        // A subtask may only sit under a task whose assigned person is this user
                        // and which that user has already accepted.
                        if (parentId < 0 || (rs2.next() && sp.user.getId() == rs2.getInt("assigned_person") && rs2.getBoolean("accepted")) ){                            
                            // All fifteen placeholders are bound below. Optional numeric columns
                            // get SQL NULL through setString with a null value whenever their
                            // parameter is negative.
                            q = "update db_d_tasks set deadline = ? , expected_amount_of_units = ? , expected_type = ? , name = ? , comment = ? , firm_id = ? , assigned_group = ? , assigned_person = ? , job_id = ? , parent_id = ? , priority = ? , accepted = ? , changed = ? , finished = ? where id = ? ";
                            PreparedStatement s3 = sp.connection.prepareStatement(q);
                            
                            // The deadline is bound as a single string that getDateString builds
                            // from the day, month and year parameters.
                            s3.setString(1, sp.getDateString("deadline_day", "deadline_month", "deadline_year"));
                            float amount = sp.getFloatParameter("expected_amount_of_units");
                            // Any amount above -1, including 0, is stored; -1 or lower becomes
                            // NULL.
                            if (amount > -1) s3.setFloat(2, amount);
                            else s3.setString(2,null);
                            int typeId = sp.getIdParameter("expected_type");
                            if (typeId > -1) s3.setInt(3, sp.getIdParameter("expected_type"));
                            else s3.setString(3,null);
                            s3.setString(4, sp.getStringParameter("name"));
                            s3.setString(5, sp.getStringParameter("comment"));
                            if (firmId > -1) s3.setInt(6, firmId);
                            else s3.setString(6,null);
                            int assignedGroup = sp.getIdParameter("assigned_group");
                            if (assignedGroup > -1) s3.setInt(7, assignedGroup);
                            else s3.setString(7,null);
                            int assignedPerson = sp.getIdParameter("assigned_person");
                            // With neither a person nor a group given, the task defaults to the
                            // current user, and assignedPerson is updated so the flag choice below
                            // sees it. With a group but no person, assigned_person is NULL.
                            if (assignedPerson > -1) s3.setInt(8, assignedPerson);
                            else {
                                if (assignedGroup < 0) {
                                    s3.setInt(8, sp.user.getId());
                                    assignedPerson = sp.user.getId();
                                }
                                else s3.setString(8,null);
                            }
                            if (jobId > -1) s3.setInt(9, jobId);
                            else s3.setString(9,null);
                            if (parentId > -1) s3.setInt(10, parentId);
                            else s3.setString(10,null);
                            // Priority is bound as read, with no NULL substitution.
                            s3.setInt(11, sp.getIdParameter("priority"));
                            // Example: user 7 saving with assigned_group 3 and no assigned_person
                            // leaves assignedPerson negative, so accepted becomes false and
                            // changed true. Saving with neither a group nor a person makes 7 the
                            // assignee, with accepted true and changed false.
                            if (assignedPerson == sp.user.getId()) {
                                s3.setBoolean(12, true);
                                s3.setBoolean(13, false);
                            }
                            else {
                                s3.setBoolean(12, false);
                                s3.setBoolean(13, true);
                            }
                            // Every update clears finished, so saving reopens a finished task.
                            s3.setBoolean(14, false);
                            s3.setInt(15, taskId);

                            try {
                                s3.executeUpdate();
                                // The existing id is echoed back, so callers get the same
                                // <task_id> element as on create.
                                sp.out.println("<task_id>" + taskId + "</task_id>");
                                sp.out.println("<ok/>");
                            }
                            catch (Exception ex) {
                                sp.out.println("<failed/>");
                                ExceptionHandler.process(sp, ex);
                            }
                        }
                    }
                }
                
                
                //jedna se o vytvoreni noveho tasku
                if (taskId < 0){                                            
                    int firmId = sp.getIdParameter("firm_id");
                    int jobId = sp.getIdParameter("job_id");
                    int parentId = sp.getIdParameter("parent_id");
                                                    
                    //pokud je user pravomocny k vytvoreni ukolu nad danou firmou a pripadne joborderem
                    if ( (jobId < 0 || sp.user.canSeeJob(jobId)) && (firmId < 0 || sp.user.canSeeFirm(firmId))  ){
                        //pokud je user vlastnikem nadrizeneho tasku nebo neni zadan nadrizeny task
                        String q = "select assigned_person, accepted from db_d_tasks where id = ? ";
                        PreparedStatement s4 = sp.connection.prepareStatement(q);
                        s4.setInt(1, sp.getIdParameter("parent_id"));
                        ResultSet rs4 = s4.executeQuery();
                        if (parentId < 0 || (rs4.next() && sp.user.getId() == rs4.getInt("assigned_person") && rs4.getBoolean("accepted")) ){                            

                            // The literal 'now' is turned into the current timestamp by PostgreSQL
                            // and is not a bound parameter, so the fourteenth placeholder is
                            // accepted.
                            q = "insert into db_d_tasks (deadline, expected_amount_of_units, expected_type, name, comment, firm_id, assigned_group, assigned_person, job_id, parent_id, changed, assigned_by, priority, time_of_assignment , accepted ) values ( ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , 'now', ? )";
                            PreparedStatement s5 = sp.connection.prepareStatement(q);

                            s5.setString(1, sp.getDateString("deadline_day", "deadline_month", "deadline_year"));
                            float amount = sp.getFloatParameter("expected_amount_of_units");
                            if (amount > -1) s5.setFloat(2, amount);
                            else s5.setString(2,null);
                            int typeId = sp.getIdParameter("expected_type");
                            if (typeId > -1) s5.setInt(3, typeId);
                            else s5.setString(3,null);
                            s5.setString(4, sp.getStringParameter("name"));
                            s5.setString(5, sp.getStringParameter("comment"));
                            if (firmId > -1) s5.setInt(6, firmId);
                            else s5.setString(6,null);
                            int assignedGroup = sp.getIdParameter("assigned_group");
                            if (assignedGroup > -1) s5.setInt(7, assignedGroup);
                            else s5.setString(7,null);
                            int assignedPerson = sp.getIdParameter("assigned_person");
                            if (assignedPerson > -1) s5.setInt(8, assignedPerson);
                            else {
                                if (assignedGroup < 0) {
                                    s5.setInt(8, sp.user.getId());
                                    assignedPerson = sp.user.getId();
                                }
                                else s5.setString(8,null);
                            }
                            if (jobId > -1) s5.setInt(9, jobId);
                            else s5.setString(9,null);
                            if (parentId > -1) s5.setInt(10, parentId);
                            else s5.setString(10,null);
                            // Indices 11 to 14 are bound out of textual order and follow the
                            // column list: 11 is changed, 12 is assigned_by, 13 is priority and 14
                            // is accepted.
                            s5.setInt(12, sp.user.getId());
                            s5.setInt(13, sp.getIdParameter("priority"));
                            // Accepted and changed are opposites, as on update. A self-assigned
                            // task is accepted at once; one given to someone else or to a group
                            // stays unaccepted and is flagged changed.
                            if (assignedPerson == sp.user.getId()) {
                                s5.setBoolean(11, false);
                                s5.setBoolean(14, true);
                            }
                            else {
                                s5.setBoolean(11, true);
                                s5.setBoolean(14, false);
                            }

                            try {
                                s5.executeUpdate();
                                // currval returns the value last drawn from the sequence in this
                                // same database session. So it must run after the insert on the
                                // same connection, and inserts from other sessions do not affect
                                // it.
                                q = "select currval('db_d_tasks_id_seq'::text)";
                                PreparedStatement s6 = sp.connection.prepareStatement(q);
                                ResultSet rs6 = s6.executeQuery();
                                rs6.next();
                                sp.out.println("<task_id>" + rs6.getString("currval") + "</task_id>");
                                sp.out.println("<ok/>");
                            }
                            catch (Exception ex) {
                                sp.out.println("<failed/>");
                                ExceptionHandler.process(sp, ex);
                            }
                        }                        
                    }
                }

                // Reached after either path. When a permission check fails, the element holds only
                // the echoed request parameters.
                sp.out.println("</create_or_update_task>");
            }
            sp.connection.close();
        }
        catch (Exception ex) {  ExceptionHandler.process(sp, ex);  }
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
