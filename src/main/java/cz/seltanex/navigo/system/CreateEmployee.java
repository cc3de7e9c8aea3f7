/*
 * Creates a new employee account under a given login, for a user holding the right to change
 * rights, and replies with XML. processRequest opens a transaction and checks that no employee
 * already uses the login. It then inserts a placeholder person row, marked deleted with empty name
 * and surname, together with an employee row pointing to it. The new person id, read back from the
 * persons sequence, is returned as employee_id. The duplicate and success paths commit, and an
 * insert failure rolls back.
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
 * Creates new employee with given login.
 * Needs system right "can change rights"
 * 
 * Parameters:
 * - login 
 */

public class CreateEmployee extends HttpServlet {
   
    
    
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
                sp.out.println("<create_employee>");
                sp.printReceivedParameters();
                
                // Without the right, create_employee holds only the echoed parameters; no
                // access_denied element is written.
                if ( sp.user.hasRight("can change rights") )
                {
                    // Opens the transaction, so the login check and both inserts are committed or
                    // rolled back together.
                    sp.connection.prepareStatement("begin").executeUpdate();
                    String q = "select person_id from db_d_employees where login= ? ";
                    
                    PreparedStatement loginStatement = sp.connection.prepareStatement(q);
                    loginStatement.setString(1, sp.getStringParameter("login"));
                    ResultSet existing = loginStatement.executeQuery();
                    
                    // login je jiz od nekoho pouzit
                    if (existing.next())
                    {
                        // A row with this login means the name is taken. The transaction has made
                        // no changes and is committed only to close it.
                        sp.out.println("<duplicate_login/>");
                        sp.connection.prepareStatement("commit").executeUpdate();
                    }
                    else
                    {
                        // Both inserts go in one statement. currval gives the value the persons
                        // sequence last handed out in this session, which links the employee to
                        // the person just inserted even if other sessions insert persons at the
                        // same time.
                        q = "insert into db_d_persons (deleted, name, surname) values (true, '', '');"
                          + "insert into db_d_employees (login, person_id ) values ( ? , currval('db_d_persons_id_seq'));";

                        PreparedStatement insertStatement = sp.connection.prepareStatement(q);
                        insertStatement.setString(1, sp.getStringParameter("login"));
                     
                        try
                        {
                            insertStatement.executeUpdate();

                            // Reads the same sequence value again to report the new id. For
                            // example, if the person insert drew 42, the reply contains
                            // <employee_id>42</employee_id> followed by <ok/>.
                            q = "select currval('db_d_persons_id_seq'::text)";
                            PreparedStatement currvalStatement = sp.connection.prepareStatement(q);
                            ResultSet currval = currvalStatement.executeQuery();

                            currval.next();
                            sp.out.println("<employee_id>" + currval.getString("currval") + "</employee_id>");

                            sp.out.println("<ok/>");

                            sp.connection.prepareStatement("commit").executeUpdate();
                        }
                        catch (Exception e)
                        {
                            // An insert failure undoes both rows before the exception is handed to
                            // ExceptionHandler.
                            sp.out.println("<failed/>");
                            sp.connection.prepareStatement("rollback").executeUpdate();
                            
                            ExceptionHandler.process(sp, e);   
                        }
                    }
                }                    
                
                // The closing tag is written on every path where a user is logged in, including
                // duplicate, failure and missing right.
                sp.out.println("</create_employee>");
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
