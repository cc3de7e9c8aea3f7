/*
 * Records or edits a work action against a job and answers in an XML-like format on the servlet
 * output. Each request goes through processRequest, which takes the user, the database connection,
 * parameter readers and the output stream from ServletInitializer.initialize. An action_id above
 * -1 selects the update path; anything else inserts a new row. Both paths check the user's rights
 * before writing and store a cost per unit, an overhead cost per unit and a unit type taken from
 * pricing tables. A successful write ends with the action id and <ok/>, and a write that throws
 * ends with <failed/>.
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
 * Has no state of its own; GET and POST are served identically, so each request carries all its
 * data as parameters.
 */
public class CreateOrUpdateAction extends HttpServlet {
    
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }
    
    public void destroy() {
    }

    /**
     * Runs the whole request on one connection. The reply opens with <create_or_update_action>,
     * echoes the received parameters, then takes the update or insert branch and closes the tag.
     * When a rights or existence check fails, the branch writes nothing, so the reply holds only
     * the echoed parameters between the tags.
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ServletProperties sp = null;
        try {
            sp = ServletInitializer.initialize(request, response);
            // Without a logged-in user no tags are written, but the connection is still closed
            // below.
            if(sp.user != null) {
                sp.out.println("<create_or_update_action>");
                
                sp.printReceivedParameters();

                // This value picks the branch: any value above -1 is treated as the id of an
                // existing action row.
                int idParameter = sp.getIdParameter("action_id");
                
                if(idParameter > -1) {
                    // update
                    PreparedStatement statement = sp.connection.prepareStatement("select a.*, j.firm_id, j.id as jid from db_d_actions a, db_d_jobs j where a.id = ? and j.id = a.job_id");
                    // The join puts the action's current job, and that job's firm_id, into the
                    // same row as the action columns, so the rights check below needs no second
                    // query.
                    statement.setInt(1, idParameter);
                    ResultSet rs = statement.executeQuery();
                    
                    // If no action row matches, the update ends with nothing written, not even
                    // <failed/>. If a row matches, the check that follows has four parts. The user
                    // must see the firm and job the action belongs to now, and also the job named
                    // by job_id. A date must be built from day, month and year. For both the
                    // requested performer and the stored performer, the user must be able to
                    // change that person's actions, be that person, or hold account rights on the
                    // current job while the performer stays the same.
                    if(rs.next()) {
                        // update procedure is restricted to such action records to which user 
                        // has access to and when new target job appear to be visible too

                        if(    sp.user.canSeeFirm(rs.getInt("firm_id")) 
                            && sp.user.canSeeJob(rs.getInt("job_id"))   
                            && sp.user.canSeeJob(sp.getIdParameter("job_id"))   
                            && sp.getDateString("day","month","year") != null
                            && (   sp.user.canChangePersonsActions(sp.getIdParameter("performed_by")) 
                                || sp.user.getId() == sp.getIdParameter("performed_by") 
                                || (   sp.user.hasAccountRights(rs.getInt("job_id"))  
                                    && rs.getInt("performed_by") == sp.getIdParameter("performed_by")))
                            && (   sp.user.canChangePersonsActions(rs.getInt("performed_by"))
                                || sp.user.getId() == rs.getInt("performed_by") 
                                || (   sp.user.hasAccountRights(rs.getInt("job_id")) 
                                    && rs.getInt("performed_by") == sp.getIdParameter("performed_by")))
                            ) {
                            
                            // parse the job number (year/number) and check if the job is still open

                            String jobNumber = sp.getStringParameter("job_number").trim();
                            // Stays -1 unless a job with the given year and number exists. It
                            // becomes the job the action is moved to: the update writes this id,
                            // not the job_id parameter.
                            int jobIdFromNumber = -1;
                            boolean jobNumberFound = false;
                                
                            // The text is split at the first "/" and both halves are parsed as
                            // integers, so "12/345" gives year 12 and number 345. Text without "/"
                            // or with non-numeric parts throws, and the outer catch takes over the
                            // request.
                            if(jobNumber != null) {
                                String yearText = jobNumber.substring(0, jobNumber.indexOf("/"));
                                String numberText = jobNumber.substring(jobNumber.indexOf("/") + 1);    
                                
                                int year = Integer.parseInt(yearText); 
                                int number = Integer.parseInt(numberText);
                                
                                // find job id corresponding to sended job number

                                String query = new StringBuffer().append("select job_id from db_h_job_numbers where year = ").append(year).append(" and number = ").append(number).toString();
                                
                                // Only the first matching row is read; any further rows with the
                                // same year and number are ignored.
                                ResultSet rsJobNumber = sp.connection.createStatement().executeQuery(query);
                                
                                if(rsJobNumber.next()) {
                                    jobIdFromNumber = rsJobNumber.getInt("job_id");

                                    // check job if its finished or not

                                    PreparedStatement jobFinishedStatement = sp.connection.prepareStatement("select finished from db_d_jobs where id = ? ");
                                    jobFinishedStatement.setInt(1, rsJobNumber.getInt("job_id"));
                                
                                    ResultSet rsJobFinished = jobFinishedStatement.executeQuery();
                                    if(rsJobFinished.next()) {
                                        // The target job counts only if it exists, is not finished
                                        // and is visible to the user. Otherwise jobNumberFound
                                        // stays false and nothing is updated or reported.
                                        if(!rsJobFinished.getBoolean("finished") && sp.user.canSeeJob(jobIdFromNumber)) {
                                            jobNumberFound = true;
                                        }
                                    }
                                }
                            }
                            
                            if(jobNumberFound) {      
                                // Starts from the prices stored on the action itself. An update
                                // that keeps both type and job therefore preserves the recorded
                                // prices, whatever the action type's row holds now.
                                float costPerUnit = rs.getFloat("cost_per_unit");
                                float overheadCostPerUnit = rs.getFloat("overhead_cost_per_unit");
                                String unitType = rs.getString("unit_type");

                                // Prices are re-derived only when the type or the job changes. The
                                // type's own row sets all three values. A price for the target
                                // job's job type then replaces the cost per unit, and only if
                                // there is none does a firm-specific price replace it. For
                                // example, a type cost of 10 and a job-type cost of 12 give 12;
                                // with no job-type row but a firm cost of 11 the result is 11;
                                // with neither it stays 10.
                                if(sp.getIdParameter("type_id") != rs.getInt("type_id") || jobIdFromNumber != rs.getInt("job_id")) {
                                    PreparedStatement typeStatement = sp.connection.prepareStatement("select * from db_c_action_types where id = ? ");
                                    typeStatement.setInt(1, sp.getIdParameter("type_id"));
                                    ResultSet rsType = typeStatement.executeQuery();

                                    // If the type id has no row, the values read from the action
                                    // remain the base for the overrides below.
                                    if(rsType.next()) {
                                        costPerUnit = rsType.getFloat("cost_per_unit");
                                        overheadCostPerUnit = rsType.getFloat("overhead_cost_per_unit");
                                        unitType = rsType.getString("unit_type");
                                    }      
                                    
                                    // Only the cost per unit is overridden here; overhead cost and
                                    // unit type keep the values from the type or the action.
                                    PreparedStatement jobTypeCostStatement = sp.connection.prepareStatement("select c.cost_per_unit from db_d_job_types_costs_per_unit c, db_d_jobs j where j.id = ? and c.job_type_id = j.type_id and c.type_id = ? ");
                                    jobTypeCostStatement.setInt(1, jobIdFromNumber);
                                    jobTypeCostStatement.setInt(2, sp.getIdParameter("type_id"));
                                    ResultSet rsJobTypeCost = jobTypeCostStatement.executeQuery();
                                    
                                    if(rsJobTypeCost.next()) {
                                        costPerUnit = rsJobTypeCost.getFloat("cost_per_unit");
                                    } else {
                                        // The firm price is found through the firm that owns the
                                        // target job, not the firm of the action's current job.
                                        PreparedStatement firmCostStatement = sp.connection.prepareStatement("select c.cost_per_unit from db_d_firms_costs_per_unit c, db_d_jobs j where c.firm_id = j.firm_id and j.id = ? and c.type_id = ? ");
                                        firmCostStatement.setInt(1, jobIdFromNumber);
                                        firmCostStatement.setInt(2, sp.getIdParameter("type_id"));
                                        ResultSet rsFirmCost = firmCostStatement.executeQuery();
                                        
                                        if(rsFirmCost.next()) {
                                            costPerUnit = rsFirmCost.getFloat("cost_per_unit");
                                        }
                                    }
                                }
                                 
                                // Rewrites every editable column in one statement keyed by the
                                // action id, including the job and the performer.
                                PreparedStatement updateStatement 
                                    = sp.connection.prepareStatement("update db_d_actions set job_id = ? , time = ? , type_id = ? "
                                                                     +", description = ? , comment = ? , amount_of_units = ? "
                                                                     +", performed_by = ? "
                                                                     +", cost_per_unit = ? , overhead_cost_per_unit = ? "
                                                                     +", unit_type = ? "
                                                                     +"where id = ? ");
                                
                                // Setter positions follow the placeholders in the SQL text above;
                                // the job comes from the parsed job number.
                                updateStatement.setInt(1, jobIdFromNumber);
                                updateStatement.setString(2, sp.getDateString("day","month","year"));
                                updateStatement.setInt(3, sp.getIdParameter("type_id"));
                                updateStatement.setString(4, sp.getStringParameter("description"));
                                updateStatement.setString(5, sp.getStringParameter("comment"));
                                updateStatement.setFloat(6, sp.getFloatParameter("amount_of_units"));
                                updateStatement.setInt(7, sp.getIdParameter("performed_by"));
                                updateStatement.setFloat(8, costPerUnit); 
                                updateStatement.setFloat(9, overheadCostPerUnit); 
                                updateStatement.setString(10, unitType); 
                                updateStatement.setInt(11, idParameter);
                                
                                // <ok/> is printed whenever executeUpdate returns without
                                // throwing, whatever the row count. A thrown error writes
                                // <failed/> and is passed to ExceptionHandler, and the reply then
                                // continues to its closing tag.
                                try {
                                    updateStatement.executeUpdate();
                                    sp.out.println(new StringBuffer().append("<action_id>").append(idParameter).append("</action_id>").toString());
                                    sp.out.println("<ok/>");
                                } catch(Exception e) {
                                    sp.out.println("<failed/>");
                                    ExceptionHandler.process(sp, e);
                                }
                            }
                        }
                    }
                } else {
                    // insert
                    if(    sp.user.canSeeJob(sp.getIdParameter("job_id"))   
                            && sp.getDateString("day","month","year") != null
                            && (   sp.user.canChangePersonsActions(sp.getIdParameter("performed_by")) 
                                    || sp.user.getId() == sp.getIdParameter("performed_by"))
                            ) {   
                      
                        // This point is reached only when three conditions hold. The user must see
                        // the requested job, a date must be given, and the user must either be
                        // allowed to change the performer's actions or be the performer. The job
                        // row is then loaded so its firm can be checked too.
                        PreparedStatement statement = sp.connection.prepareStatement("select * from db_d_jobs where id = ? ");
                        statement.setInt(1, sp.getIdParameter("job_id"));
                        ResultSet rs = statement.executeQuery();
                        
                        // A missing job or a firm the user cannot see ends the insert with nothing
                        // written.
                        if(rs.next() && sp.user.canSeeFirm(rs.getInt("firm_id"))) {
                            // These are the defaults stored when the action type has no row: zero
                            // costs and an empty unit type.
                            float costPerUnit = 0;
                            float overheadCostPerUnit = 0;
                            String unitType = "";
                            
                            PreparedStatement typeStatement = sp.connection.prepareStatement("select * from db_c_action_types where id = ? ");
                            typeStatement.setInt(1, sp.getIdParameter("type_id"));
                            ResultSet rsType = typeStatement.executeQuery();

                            if(rsType.next()) {
                                costPerUnit = rsType.getFloat("cost_per_unit");
                                overheadCostPerUnit = rsType.getFloat("overhead_cost_per_unit");
                                unitType = rsType.getString("unit_type");
                            }      
                            
                            // Uses the same order of precedence as the update path. A job-type
                            // price overrides the type's cost per unit; failing that, a firm price
                            // does; otherwise the type's own value stays.
                            PreparedStatement jobTypeCostStatement = sp.connection.prepareStatement("select c.cost_per_unit from db_d_job_types_costs_per_unit c, db_d_jobs j where j.id = ? and c.job_type_id = j.type_id and c.type_id = ? ");
                            jobTypeCostStatement.setInt(1, sp.getIdParameter("job_id"));
                            jobTypeCostStatement.setInt(2, sp.getIdParameter("type_id"));
                            ResultSet rsJobTypeCost = jobTypeCostStatement.executeQuery();
                            
                            if(rsJobTypeCost.next()) {
                                costPerUnit = rsJobTypeCost.getFloat("cost_per_unit");
                            } else {
                                PreparedStatement firmCostStatement = sp.connection.prepareStatement("select c.cost_per_unit from db_d_firms_costs_per_unit c, db_d_jobs j where c.firm_id = j.firm_id and j.id = ? and c.type_id = ? ");
                                firmCostStatement.setInt(1, sp.getIdParameter("job_id"));
                                firmCostStatement.setInt(2, sp.getIdParameter("type_id"));
                                ResultSet rsFirmCost = firmCostStatement.executeQuery();
                                
                                if(rsFirmCost.next()) {
                                    costPerUnit = rsFirmCost.getFloat("cost_per_unit");
                                }
                            }

                            // The column order differs from the update statement: performed_by
                            // comes last, after the price fields, so its setter below uses
                            // position 10.
                            PreparedStatement insertStatement 
                                    = sp.connection.prepareStatement("insert into db_d_actions (job_id, time, type_id, description, comment, amount_of_units, cost_per_unit, overhead_cost_per_unit, unit_type, performed_by ) values ( ? , ? , ? , ? , ? , ? , ? , ? , ? , ?)");
                            
                            insertStatement.setInt(1, sp.getIdParameter("job_id"));
                            insertStatement.setString(2, sp.getDateString("day","month","year"));
                            insertStatement.setInt(3, sp.getIdParameter("type_id"));
                            insertStatement.setString(4, sp.getStringParameter("description"));
                            insertStatement.setString(5, sp.getStringParameter("comment"));
                            insertStatement.setFloat(6, sp.getFloatParameter("amount_of_units"));
                            insertStatement.setFloat(7, costPerUnit); 
                            insertStatement.setFloat(8, overheadCostPerUnit); 
                            insertStatement.setString(9, unitType); 
                            insertStatement.setInt(10, sp.getIdParameter("performed_by"));
                            try {
                                insertStatement.executeUpdate();

                                // PostgreSQL's currval returns the value the sequence last
                                // produced in this session. That is the id given to the row just
                                // inserted, so this must run after executeUpdate and on the same
                                // connection.
                                ResultSet rsCurrval = sp.connection.prepareStatement("select currval('db_d_actions_id_seq'::text)").executeQuery();
                                rsCurrval.next();
                                
                                sp.out.println(new StringBuffer().append("<action_id>").append(rsCurrval.getString("currval")).append("</action_id>").toString());
                                sp.out.println("<ok/>");
                            } catch(Exception e) {
                                sp.out.println("<failed/>");
                                ExceptionHandler.process(sp, e);
                            }
                        }
                    } 
                }            
                // Written after both branches, including those where a check failed and nothing
                // else was printed.
                sp.out.println("</create_or_update_action>");
            }
            // Reached only on the normal path; the outer catch does not pass through here.
            sp.connection.close();
        } catch(Exception e) {
            // Receives any exception not caught by the inner write blocks, such as a malformed job
            // number or a failing lookup query.
            ExceptionHandler.process(sp, e);
        }
        // Closed after the handler has had its chance to write to the output.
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
