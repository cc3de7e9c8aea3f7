/*
 * Creates or updates one row of the action type catalogue from request parameters and replies with
 * XML. processRequest reads type_id: a value above -1 updates that row, and anything else inserts
 * a new row. Both cases require the right to change rights. The same seven fields are bound in the
 * same order for both statements: name, description, unit type, active flag, sort, cost per unit
 * and overhead cost per unit. The reply carries the affected type_id followed by ok, or just
 * failed.
 */
package cz.seltanex.navigo.system;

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
 * Create or update action type
 * <create_or_update_action_type>
 * <type_id>I</type_id>
 * <name>N</name>
 * <description>D</description>
 * <unit_type>U</unit_type>
 * <active>A</active>
 * <sort>S</sort>
 * <cost_per_unit>0.00</cost_per_unit>
 * <overhead_cost_per_unit>0.00</overhead_cost_per_unit>
 *
 * <type_id>I|-1 if new</type_id>
 * <ok/> | <failed/>
 * </create_or_update_action_type>
 * |
 * </user_menu>
 */
public class CreateOrUpdateActionType extends HttpServlet {
   
    
    
    /** 
     * Initializes the servlet.
     */
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
    }
    
    /** 
     * Destroys the servlet.
     */
    public void destroy() 
    {
        
    }
    
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
    {
        ServletProperties sp = null;
        
        try
        {
            sp = ServletInitializer.initialize(request, response);
            
            if (sp.user != null)
            {
                sp.out.println("<create_or_update_action_type>");
                sp.printReceivedParameters();
                
                // typeId selects the branch. For example, 7 updates row 7, while -1 falls through
                // to the insert.
                int typeId = sp.getIdParameter("type_id");
                
                // update
                if ( typeId > -1 && sp.user.hasRight("can change rights") )
                {
                    // Parameters 1 to 7 follow the column order of the insert below, with the row
                    // id as parameter 8, so both statements share one binding sequence.
                    String q = "update db_c_action_types set name = ? , description = ? , unit_type = ? , active = ? , sort = ? , cost_per_unit = ? , overhead_cost_per_unit = ?  where id = ? ";

                    PreparedStatement updateStatement = sp.connection.prepareStatement(q);
                    updateStatement.setString(1, sp.getStringParameter("name"));
                    updateStatement.setString(2, sp.getStringParameter("description"));
                    updateStatement.setString(3, sp.getStringParameter("unit_type"));
                    updateStatement.setBoolean(4, sp.getBooleanParameter("active"));
                    // sort is bound as the received string, not parsed into a number.
                    updateStatement.setString(5, sp.getStringParameter("sort"));
                    // Both costs are read as floats; for example, "0.00" binds 0.0.
                    updateStatement.setFloat(6, sp.getFloatParameter("cost_per_unit"));
                    updateStatement.setFloat(7, sp.getFloatParameter("overhead_cost_per_unit"));
                    updateStatement.setInt(8, typeId);

                    try
                    {
                        updateStatement.executeUpdate();
                        // Echoes the requested id, since an update keeps the row's id.
                        sp.out.println("<type_id>" + typeId + "</type_id><ok/>");
                    }
                    catch (Exception ex)
                    {
                        sp.out.println("<failed/>");
                        ExceptionHandler.process(sp, ex);
                    }
                }
                // insert
                else if ( sp.user.hasRight("can change rights") )
                {
                    String q = "insert into db_c_action_types ( name , description , unit_type , active , sort , cost_per_unit , overhead_cost_per_unit ) "
                            + " values ( ? , ? , ? , ? , ? , ? , ? )";

                    PreparedStatement insertStatement = sp.connection.prepareStatement(q);
                    insertStatement.setString(1, sp.getStringParameter("name"));
                    insertStatement.setString(2, sp.getStringParameter("description"));
                    insertStatement.setString(3, sp.getStringParameter("unit_type"));
                    insertStatement.setBoolean(4, sp.getBooleanParameter("active"));
                    insertStatement.setString(5, sp.getStringParameter("sort"));
                    insertStatement.setFloat(6, sp.getFloatParameter("cost_per_unit"));
                    insertStatement.setFloat(7, sp.getFloatParameter("overhead_cost_per_unit"));

                    try
                    {
                        insertStatement.executeUpdate();

                        // currval reads the value the action types sequence last gave out in this
                        // session, which is the new row's id, so inserts from other sessions do
                        // not change it.
                        q = "select currval('db_c_action_types_id_seq'::text)";
                        PreparedStatement currvalStatement = sp.connection.prepareStatement(q);
                        ResultSet currval = currvalStatement.executeQuery();

                        currval.next();
                        // For example, if the insert drew id 15, the reply holds
                        // <type_id>15</type_id> followed by <ok/>.
                        sp.out.println("<type_id>" + currval.getString("currval") + "</type_id>");

                        sp.out.println("<ok/>");
                    }
                    catch (Exception ex)
                    {
                        // On failure no type_id is written; the reply carries failed, and
                        // ExceptionHandler receives the exception.
                        sp.out.println("<failed/>");
                        
                        ExceptionHandler.process(sp, ex);
                    }
                }
                
                // The closing tag is written whether the update, the insert or neither ran.
                sp.out.println("</create_or_update_action_type>");
            }
            
            sp.connection.close();
        }
        catch(Exception ex)
        {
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
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
    {
        processRequest(request, response);
    }
    
    /** 
     * Handles the HTTP <code>POST</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
    {
        processRequest(request, response);
    }
    
    /** 
     * Returns a short description of the servlet.
     */
    public String getServletInfo()
    {
        return "Short description";
    }// </editor-fold>
   
}
