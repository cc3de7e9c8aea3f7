/*
 * Creates or edits an expected expense tied to a job and replies in an XML-like format on the
 * output from ServletInitializer.initialize. Nothing is written unless that call yields a user. An
 * expected_expence_id above -1 updates that row; otherwise a new row is inserted for job_id. Each
 * branch checks rights first and ends with the id and <ok/>, or with <failed/>.
 */
package cz.seltanex.navigo.jobsandactions;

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
 * Holds no state; GET and POST both go to processRequest.
 */
public class CreateOrUpdateExpectedExpence extends HttpServlet {
    
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }
    
    public void destroy() {
    }

    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ServletProperties sp = null;
        try {
            sp = ServletInitializer.initialize(request, response);
            if(sp.user != null) {
                sp.out.println("<create_or_update_expected_expence>");
                
                sp.printReceivedParameters();

                int eeId = sp.getIdParameter("expected_expence_id");
                // Only the insert branch uses this; an update leaves the record on the job already
                // stored with it.
                int jobId = sp.getIdParameter("job_id");
                
                // Any id above -1 is taken to name an existing row.
                if(eeId > -1) {
                    // update
                    String query = "select job_id from db_d_expected_expencies where id = ? ";
                    PreparedStatement selectStatement = sp.connection.prepareStatement(query);
                    selectStatement.setInt(1, eeId);
                    // Who may update is decided by the stored job_id, not by the job_id in the
                    // request.
                    ResultSet rs1 = selectStatement.executeQuery();
                    
                    // A missing row, or a user without account rights on its job, ends the update
                    // with only the surrounding tags written.
                    if(rs1.next()) {
                        // only users with account rights for the record's job may update it
                        if(sp.user.hasAccountRights(rs1.getInt("job_id"))) { 
                            
                            // update row
                            query = "update db_d_expected_expencies set amount = ? , description = ? , comment = ? , date = ?  where id = ? ";

                            // Amount, description, comment and date are overwritten together; the
                            // job link is not touched.
                            PreparedStatement updateStatement = sp.connection.prepareStatement(query);
                            updateStatement.setFloat(1, sp.getFloatParameter("amount"));
                            updateStatement.setString(2, sp.getStringParameter("description"));
                            updateStatement.setString(3, sp.getStringParameter("comment"));
                            updateStatement.setString(4, sp.getDateString("day","month","year"));
                            updateStatement.setInt(5, eeId);
                            
                            try {
                                // executeUpdate returns the number of rows changed. Zero produces
                                // <failed/> without a call to ExceptionHandler, while a thrown
                                // error produces both.
                                int success = updateStatement.executeUpdate();
                                if(success > 0) {
                                    sp.out.println(new StringBuffer().append("<expected_expence_id>").append(eeId).append("</expected_expence_id>").toString());
                                    sp.out.println("<ok/>");
                                } else {
                                    sp.out.println("<failed/>");
                                }
                            } catch(Exception ex) {
                                sp.out.println("<failed/>");
                                ExceptionHandler.process(sp, ex);
                            }
                        }
                    }
                } else {
                    // insert                    
                    if(sp.user.canSeeJobAndItsFirm(jobId)) { 
                        // Reached only when canSeeJobAndItsFirm accepts the requested job;
                        // otherwise nothing is inserted or printed.
                        String query = "insert into db_d_expected_expencies (job_id, amount, description, comment, date ) values ( ? , ? , ? , ? , ? )";
                        
                        PreparedStatement insertStatement = sp.connection.prepareStatement(query);
                        insertStatement.setInt(1, jobId);
                        insertStatement.setFloat(2, sp.getFloatParameter("amount"));
                        insertStatement.setString(3, sp.getStringParameter("description"));
                        insertStatement.setString(4, sp.getStringParameter("comment"));
                        insertStatement.setString(5, sp.getDateString("day","month","year"));
                        
                        try {
                            insertStatement.executeUpdate();
                            // currval returns the id the sequence gave the row just inserted in
                            // this session, so it must follow the insert on the same connection.
                            query = "select currval('db_d_expected_expencies_id_seq'::text)";
                            PreparedStatement currvalStatement = sp.connection.prepareStatement(query);
                            ResultSet rs4 = currvalStatement.executeQuery();
                            rs4.next();
                            sp.out.println(new StringBuffer().append("<expected_expence_id>").append(rs4.getString("currval")).append("</expected_expence_id>").toString());
                            sp.out.println("<ok/>");
                        } catch(Exception ex) {
                            sp.out.println("<failed/>");
                            ExceptionHandler.process(sp, ex);
                        }
                    } 
                }            
                // Closing tag printed after both branches, even when a check failed.
                sp.out.println("</create_or_update_expected_expence>");
            }
            // Reached only on the normal path; the outer catch skips this close.
            sp.connection.close();
        } catch(Exception ex) {
            // Receives failures outside the inner write blocks, such as a failing select.
            ExceptionHandler.process(sp, ex);
        }
        // The output is closed after any error report has been written.
        sp.out.close();  
    }
    
    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click the + sign on the left to edit the code.">
    
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    public String getServletInfo() {
        return "Short description";
    }

    // </editor-fold>
}
