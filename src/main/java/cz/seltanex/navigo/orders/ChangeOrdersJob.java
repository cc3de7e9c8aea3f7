/*
 * Moves an order to another job. For a logged-in user it echoes the received parameters inside a
 * change_orders_job XML element. It then checks that the user has account rights to the target job
 * and may edit the order, and rewrites the order's job_id in db_d_orders. GET and POST both run
 * processRequest, which takes its connection and output writer from ServletInitializer and closes
 * both before it returns.
 */
package cz.seltanex.navigo.orders;

import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ServletInitializer;
import cz.seltanex.navigo.helpers.ServletProperties;

import java.io.IOException;
import java.sql.Statement;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ChangeOrdersJob extends HttpServlet {
  
  
  public void init (ServletConfig config) throws ServletException {
    super.init(config);
  }

  public void destroy() {
  }
  
 protected void processRequest ( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
    ServletProperties sp = null;
    try {
      // ServletInitializer builds the per-request state that every later step reads from sp: the
      // user, the database connection, the output writer and parameter access.
      sp = ServletInitializer.initialize(request, response);
      
      // only if user exist
      if (sp.user != null) {
        sp.out.println("<change_orders_job>");
        
        // send back all received parameters
        sp.printReceivedParameters();
        
        int jobId   = sp.getIdParameter("job_id");
        int orderId = sp.getIdParameter("order_id");
        
        // Both checks must pass. If either fails, nothing is written and the response holds only
        // the echoed parameters with no ok element, so the caller can tell the change did not
        // happen.
        if (sp.user.hasAccountRights(jobId) && sp.user.canEditOrder(orderId)) {
          String q = "update db_d_orders set "+
                         "job_id = "+jobId+" "+
                     "where id = "+orderId;
          Statement st = sp.connection.createStatement();
          st.executeUpdate(q);
          // The order id and ok marker are printed only after executeUpdate returns normally; an
          // SQL error skips them and goes to the outer catch.
          sp.out.println("<order_id>"+orderId+"</order_id><ok/>");
        }
            
        sp.out.println("</change_orders_job>");
      }
      
      sp.connection.close();
    } // try
    catch (Exception ex) {
      // Any exception from the block above is handed to ExceptionHandler together with the same
      // sp, so it has access to the same writer and connection.
      ExceptionHandler.process(sp,ex);
    }
    
    sp.out.close();
  }

  /** 
  * Handles the HTTP <code>GET</code> method.
  * @param request servlet request
  * @param response servlet response
  */
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    processRequest(request, response);
  }

  /** 
  * Handles the HTTP <code>POST</code> method.
  * @param request servlet request
  * @param response servlet response
  */
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    processRequest(request, response);
  }

  /** 
  * Returns a short description of the servlet.
  */
  public String getServletInfo() {
    return "Short description";
  }
}
