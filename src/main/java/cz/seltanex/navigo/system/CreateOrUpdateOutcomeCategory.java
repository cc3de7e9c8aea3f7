/*
 * Renames, deletes or inserts outcome categories depending on action_id, for users holding the
 * right to change outcome categories, and replies in XML. outcome_category_id names the category
 * for rename and delete, and the parent for insert. The hierarchy is recorded in
 * db_h_outcome_category_families as parent and child rows. Delete proceeds only when the category
 * is no row's parent, and then removes its own family row and the category together. Any other
 * action_id changes nothing and writes neither ok nor fail.
 */
package cz.seltanex.navigo.system;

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

/**
 * Create, rename and delete outcome categories.
 *
 * Parameters:
 * - outcome_category_id: if action id is 1 or 2, this id is id of category being renamed or deleted
 *   if action_id is 3, this is parent id of category being inserted
 * - action_id: 1 -- rename category, 2 -- delete category, 3 -- insert category
 * - new_name
 *
 */

public class CreateOrUpdateOutcomeCategory extends HttpServlet {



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
                sp.out.println("<create_or_update_outcome_category>");
                sp.printReceivedParameters();
                sp.printUsedParameter("from");
                
                // Both ids come from getIdParameter and are compared with the literal action codes
                // 1, 2 and 3 below.
                int outcomeCategoryId = sp.getIdParameter("outcome_category_id");
                int actionId = sp.getIdParameter("action_id");
                
                if ( sp.user.hasRight("can change outcome categories") )
                {
                    // rename
                    if (actionId == 1)
                    {
                        // Rename sets name to new_name. An exception here is not caught locally;
                        // it goes to the outer handler, so no ok is written.
                        PreparedStatement statement = 
                                sp.connection.prepareStatement("update db_d_outcome_categories set name = ? where id = ? ");
                                statement.setString(1, sp.getStringParameter("new_name"));
                                statement.setInt(2, outcomeCategoryId);
                                statement.executeUpdate();
                               
                        sp.out.println("<ok/>");
                    }
                    else if (actionId == 2)
                    {
                        // Checks for children first. For example, if category 4 is the parent in
                        // any family row, the query returns a row and nothing is deleted or
                        // reported.
                        PreparedStatement statement = sp.connection.prepareStatement("select * from db_h_outcome_category_families where parent = ? ");
                        statement.setInt(1, outcomeCategoryId);
                        // there are no children of deleted cateogry
                        if (!statement.executeQuery().next())
                        {
                            // The begin and commit inside this statement make both deletes one
                            // transaction. The category's link to its own parent is removed before
                            // the category itself.
                            PreparedStatement deleteStatement =
                                    sp.connection.prepareStatement("begin;"
                                                                 + "delete from db_h_outcome_category_families where child = ?; "
                                                                 + "delete from db_d_outcome_categories where id = ?;"
                                                                 + "commit; ");
                            deleteStatement.setInt(1, outcomeCategoryId);
                            deleteStatement.setInt(2, outcomeCategoryId);

                            try
                            {
                                deleteStatement.executeUpdate();
                                sp.out.println("<ok/>");
                            }
                            catch (Exception e)
                            {
                                // A failed delete writes fail, and the exception is not passed to
                                // ExceptionHandler here.
                                sp.out.println("<fail/>");
                            }
                        }
                    }
                    else if (actionId == 3)
                    {
                        // Insert adds a category named new_name whose parent_id is
                        // outcome_category_id. As with rename, errors go to the outer handler.
                        PreparedStatement statement = sp.connection.prepareStatement("insert into db_d_outcome_categories (name, parent_id) values ( ? , ? ) ");
                                statement.setString(1, sp.getStringParameter("new_name"));
                                statement.setInt(2, outcomeCategoryId);
                                statement.executeUpdate();
                               
                        sp.out.println("<ok/>");
                    }                    
                }
                                
                // The closing tag is written for every logged-in request, including a missing
                // right, a blocked delete or an unknown action_id.
                sp.out.println("</create_or_update_outcome_category>");
            }
            
            sp.connection.close();
        }
        catch(Exception e)
        {
            ExceptionHandler.process(sp, e);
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
