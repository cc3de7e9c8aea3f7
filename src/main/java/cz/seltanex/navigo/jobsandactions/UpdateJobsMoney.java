/*
 * Saves a job's money-related data in one database transaction: expected expenses, expected
 * incomes, numeric job attribute values and, for users with a specific right, per-employee values.
 * For each section it first selects the rows already stored for the job. It then looks up request
 * parameters named after each row's id to decide whether to update, delete or leave that row, and
 * uses parameters keyed with -1 for a new row. Output is XML written through the ServletProperties
 * returned by ServletInitializer, wrapped in an update_jobs_money element. GET and POST requests
 * are handled identically.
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

public class UpdateJobsMoney extends HttpServlet {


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
    @Override
    public void destroy() {
    }

    /**
     * The body is written only when sp.user is set. The database work runs only when the user has
     * account rights for job_id; without them the element is closed with neither ok nor failed
     * inside it.
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ServletProperties sp = null;
        
        try {
            sp = ServletInitializer.initialize(request, response);
            if (sp.user != null){
                sp.out.println("<update_jobs_money>");
                sp.printSystemDataXML();
                int jobId = sp.getIdParameter("job_id");

                // prava
                if ( ! sp.user.hasAccountRights(jobId)){
                }else{

                    String query;
                    PreparedStatement statement;
                    
                // ee
                    sp.connection.prepareStatement("begin").executeUpdate();
                    query = "select id from db_d_expected_expencies where job_id = ? ";
                    statement = sp.connection.prepareStatement(query);
                    statement.setInt(1, jobId);
                    ResultSet expectedExpencies = statement.executeQuery();
                    // The update statement is prepared once and reused for every matching row. All
                    // five parameters are bound again on each iteration, so no value carries over
                    // from the previous row.
                    statement = sp.connection.prepareStatement(
                          "update db_d_expected_expencies set "
                        +" amount = ? "
                        +", description = ? "
                        +", comment = ? "
                        +", date = ? "
                        +" where id = ? ");
                    while (expectedExpencies.next()){
                        String id = expectedExpencies.getString("id");
                        // Parameter names are built from the row id. For row 17 the code reads
                        // ee_17_amount, ee_17_description, ee_17_comment and ee_17_day,
                        // ee_17_month and ee_17_year. An amount above zero updates the row and
                        // exactly zero deletes it. A negative amount, or no ee_17_amount parameter
                        // at all, leaves the row untouched.
                        if (   sp.parameters.containsKey("ee_"+id+"_amount")
                            && sp.getFloatParameter("ee_"+id+"_amount") > 0f){
                            statement.setFloat(1, sp.getFloatParameter("ee_"+id+"_amount"));
                            statement.setString(2, sp.getStringParameter("ee_"+id+"_description"));
                            statement.setString(3, sp.getStringParameter("ee_"+id+"_comment"));
                            // The date column gets the string that getDateString returns for the
                            // three day, month and year parameter names.
                            statement.setString(4, sp.getDateString("ee_"+id+"_day","ee_"+id+"_month","ee_"+id+"_year"));
                            statement.setInt(5, expectedExpencies.getInt("id"));
                            statement.executeUpdate();
                        }else if (   sp.parameters.containsKey("ee_"+id+"_amount")
                                  && sp.getFloatParameter("ee_"+id+"_amount") == 0f){
                            // The delete uses its own statement, so the reused update statement
                            // keeps its prepared SQL for later rows.
                            PreparedStatement statement2 = sp.connection.prepareStatement(
                                  "delete from db_d_expected_expencies where id = ? ");
                            statement2.setInt(1, expectedExpencies.getInt("id"));
                            statement2.executeUpdate();
                        }
                    }//while

                    // The id -1 stands for a new expense. It is inserted only when ee_-1_amount is
                    // present and above zero, so a zero or negative amount adds nothing.
                    if (    sp.parameters.containsKey("ee_-1_amount")
                         && sp.getFloatParameter("ee_-1_amount") > 0f
                        ){
                        statement = sp.connection.prepareStatement(
                              "insert into db_d_expected_expencies (job_id, amount, description, comment, date) values ( ? , ? , ? , ? , ? ) ");
                        statement.setInt(1, jobId);
                        statement.setFloat(2, sp.getFloatParameter("ee_-1_amount"));
                        statement.setString(3, sp.getStringParameter("ee_-1_description"));
                        statement.setString(4, sp.getStringParameter("ee_-1_comment"));
                        statement.setString(5, sp.getDateString("ee_-1_day","ee_-1_month","ee_-1_year"));
                        statement.executeUpdate();
                    }

                // ei
                    query = "select id from db_d_expected_incomes where job_id = ? ";
                    statement = sp.connection.prepareStatement(query);
                    statement.setInt(1, jobId);
                    ResultSet expectedIncomes = statement.executeQuery();
                    statement = sp.connection.prepareStatement(
                          "update db_d_expected_incomes set "
                        +" amount = ? "
                        +", description = ? "
                        +", comment = ? "
                        +", date = ? "
                        +" where id = ? ");
                    while (expectedIncomes.next()){
                        String id = expectedIncomes.getString("id");
                        if (   sp.parameters.containsKey("ei_"+id+"_amount")
                            && sp.getFloatParameter("ei_"+id+"_amount") > 0f){
                            statement.setFloat(1, sp.getFloatParameter("ei_"+id+"_amount"));
                            statement.setString(2, sp.getStringParameter("ei_"+id+"_description"));
                            statement.setString(3, sp.getStringParameter("ei_"+id+"_comment"));
                            statement.setString(4, sp.getDateString("ei_"+id+"_day","ei_"+id+"_month","ei_"+id+"_year"));
                            statement.setInt(5, expectedIncomes.getInt("id"));
                            statement.executeUpdate();
                        }else if (   sp.parameters.containsKey("ei_"+id+"_amount")
                                  && sp.getFloatParameter("ei_"+id+"_amount") == 0f){
                            PreparedStatement statement2 = sp.connection.prepareStatement(
                                  "delete from db_d_expected_incomes where id = ? ");
                            statement2.setInt(1, expectedIncomes.getInt("id"));
                            statement2.executeUpdate();
                        }
                    }//while

                    if (    sp.parameters.containsKey("ei_-1_amount")
                         && sp.getFloatParameter("ei_-1_amount") > 0f
                        ){
                        statement = sp.connection.prepareStatement(
                              "insert into db_d_expected_incomes (job_id, amount, description, comment, date) values ( ? , ? , ? , ? , ? ) ");
                        statement.setInt(1, jobId);
                        statement.setFloat(2, sp.getFloatParameter("ei_-1_amount"));
                        statement.setString(3, sp.getStringParameter("ei_-1_description"));
                        statement.setString(4, sp.getStringParameter("ei_-1_comment"));
                        statement.setString(5, sp.getDateString("ei_-1_day","ei_-1_month","ei_-1_year"));
                        statement.executeUpdate();
                    }


                // jobs attributes
                    query = "select attribute_id from db_x_job_attributes_data where job_id = ? ";
                    statement = sp.connection.prepareStatement(query);
                    statement.setInt(1, jobId);
                    ResultSet jobAttributes = statement.executeQuery();
                    statement = sp.connection.prepareStatement("update db_x_job_attributes_data set data = ? "
                                                             + " where job_id = ? and attribute_id = ? ");
                    // job_id is bound once before the loop because it is the same for every
                    // attribute row. Only attribute_id and data change per iteration.
                    statement.setInt(2, jobId);
                    while (jobAttributes.next()){
                        statement.setInt(3, jobAttributes.getInt("attribute_id"));
                        // Each stored attribute reads the parameter attribute_<attribute_id>. A
                        // negative value writes SQL NULL into data, and any other value, including
                        // zero, is stored as a float. For example, attribute_5 = -1 clears
                        // attribute 5, while attribute_5 = 0 stores 0.
                        float value = sp.getFloatParameter("attribute_"+jobAttributes.getString("attribute_id"));
                        if (value < 0f){
                            statement.setString(1, null);
                        }else{
                            statement.setFloat(1, value);
                        }
                        statement.executeUpdate();
                    }

                // employees_per_job_data
                    if (sp.user.hasRight("employees per job data supervisor")) {
                    query = "select * " +
                            "from db_d_employees_per_job_data " +
                            "where job_id = ? ";
                    statement = sp.connection.prepareStatement(query);

                    statement.setInt(1, jobId);
                    ResultSet employeesPerJobData = statement.executeQuery();

                    statement = sp.connection.prepareStatement("update db_d_employees_per_job_data set " +
                                                               "value = ? " +
                                                               "where id = ? ");
                    while (employeesPerJobData.next()){
                        // For row id N the value is read as an int from ed_value_N. Only values
                        // above -1 are written, so 0 or 3 update the row while -1 leaves it
                        // unchanged.
                        int val = sp.getIdParameter("ed_value_"+employeesPerJobData.getString("id"));
                        if (val > -1){
                            statement.setInt(1, val);
                            statement.setInt(2, employeesPerJobData.getInt("id"));
                            statement.executeUpdate();
                        }
                    }
                    }

                    // Reached only after every section above finished without an exception. The
                    // job id and ok are printed only after the commit succeeds.
                    statement = sp.connection.prepareStatement("commit");
                    statement.executeUpdate();
                    sp.out.println("<job_id>"+jobId+"</job_id><ok/>");
                }

                sp.out.println("</update_jobs_money>");
            }

        sp.connection.close();

        }catch(Exception exception){
            // A rollback is attempted to undo whatever ran since begin. If the rollback itself
            // fails, failed and that error are reported first, followed by failed and the original
            // exception.
            try{
                PreparedStatement statement = sp.connection.prepareStatement("rollback");
                statement.executeUpdate();
            }catch(Exception ex){
                sp.out.println("<failed/>");
                ExceptionHandler.process(sp, ex);
            }
            sp.out.println("<failed/>");
            ExceptionHandler.process(sp, exception);
        }
        
        // Reached after both the normal and the exception path, so the response output is closed
        // either way.
        sp.out.close();
        return;
    }

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /** 
     * Handles the HTTP <code>GET</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET and POST share processRequest, so both methods behave identically.
        processRequest(request, response);
    } 

    /** 
     * Handles the HTTP <code>POST</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    /** 
     * Returns a short description of the servlet.
     * @return a String containing servlet description
     */
    public String getServletInfo() {
        return "Short description";
    }// </editor-fold>
}
