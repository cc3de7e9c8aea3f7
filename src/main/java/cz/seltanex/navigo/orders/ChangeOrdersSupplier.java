/*
 * Sets an order's supplier and copies that supplier's current details into the order row. After
 * the user and permission checks it prepares one UPDATE with seventeen placeholders and binds the
 * supplier id and order id directly. It then reads the firm from db_d_firms, and the firm's
 * registered and mail addresses from db_d_addresses, to fill the fifteen text placeholders in
 * between. A missing firm or address row is written as empty strings, so every placeholder is
 * bound before the update runs. The outcome is reported as ok or failed inside a
 * change_orders_supplier XML element.
 */
package cz.seltanex.navigo.orders;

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

public class ChangeOrdersSupplier extends HttpServlet {
  
  
  public void init (ServletConfig config) throws ServletException {
    super.init(config);
  }

  public void destroy() {
  }

  protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    ServletProperties sp = null;
    try {
      sp = ServletInitializer.initialize(request, response);
      
      // only if user exist
      if (sp.user != null) {
        sp.out.println("<change_orders_supplier>");
        
        // send back all received parameters
        sp.printReceivedParameters();
        
        int orderId     = sp.getIdParameter("order_id");
        int supplierId  = sp.getIdParameter("supplier_id");
        
        // is this user allowed to see firm and edit the order?
        if (sp.user.canSeeFirm(supplierId) && sp.user.canEditOrder(orderId)) {
           
          // firm data
          String q = "update db_d_orders set   "+
                         "supplier_id = ? , "+
                         "supplier_name = ? , "+
                         "supplier_company_id = ? , "+
                         "supplier_vat_number = ? , "+
                         "supplier_bank_account = ? , "+
                         "supplier_registered_street = ? "+
                            ", supplier_registered_number = ? "+
                            ", supplier_registered_city = ? "+
                            ", supplier_registered_zip_code = ? "+
                            ", supplier_registered_state = ? "+
                         ", supplier_mail_street = ? "+
                            ", supplier_mail_number = ? "+
                            ", supplier_mail_city = ? "+
                            ", supplier_mail_zip_code = ? "+
                            ", supplier_mail_state = ? "+
                         ", supplier_iban = ? "+
                     "where id = ? ";
          
          // Placeholder numbering is as follows. 1 is the supplier id. 2 to 5 are the firm name,
          // company id, VAT number and bank account. 6 to 10 are the registered address, 11 to 15
          // the mail address, 16 the IBAN and 17 the order id. Any added column has to keep this
          // numbering in step with the setString calls below.
          PreparedStatement s2 = sp.connection.prepareStatement(q);
          s2.setInt(1,supplierId);
          s2.setInt(17,orderId);
          
          // Only the first row for this id is read. The firm's registered_address and mail_address
          // columns hold ids of db_d_addresses rows, and these drive the next two lookups.
          q = "select * from db_d_firms where id = ? ";
          PreparedStatement s3 = sp.connection.prepareStatement(q);
          s3.setInt(1,supplierId);
          
          ResultSet rs3 = s3.executeQuery();
          if (rs3.next()) {
            s2.setString( 2, rs3.getString("name") );
            s2.setString( 3, rs3.getString("company_id") );
            s2.setString( 4, rs3.getString("vat_number") );
            s2.setString( 5, rs3.getString("bank_account") );
            s2.setString( 16,  rs3.getString("iban") );
            
            // registered_address
            q = "select * from db_d_addresses where id = ? ";
            PreparedStatement s4 = sp.connection.prepareStatement(q);
            // The firm's registered_address column is bound as the id of the address row to fetch.
            s4.setInt(1,rs3.getInt("registered_address"));
            
            ResultSet rs4 = s4.executeQuery();
            if (rs4.next()) {
              s2.setString( 6, rs4.getString("street") );
              s2.setString( 7, rs4.getString("number") );
              s2.setString( 8, rs4.getString("city") );
              s2.setString( 9, rs4.getString("zip_code") );
              s2.setString( 10, rs4.getString("state") );
            }
            else {
              s2.setString(6,"");
              s2.setString(7,"");
              s2.setString(8,"");
              s2.setString(9,"");
              s2.setString(10,"");
            }
            
            // mail_address
            q = "select * from db_d_addresses where id = ? ";
            PreparedStatement s5 = sp.connection.prepareStatement(q);
            // Same lookup as for the registered address, but keyed by the firm's mail_address
            // column and filling placeholders 11 to 15.
            s5.setInt(1,rs3.getInt("mail_address"));
            
            ResultSet rs5 = s5.executeQuery();
            if (rs5.next()) {
              s2.setString( 11, rs5.getString("street") );
              s2.setString( 12, rs5.getString("number") );
              s2.setString( 13, rs5.getString("city") );
              s2.setString( 14, rs5.getString("zip_code") );
              s2.setString( 15, rs5.getString("state") );
            }
            else {
              s2.setString(11,"");
              s2.setString(12,"");
              s2.setString(13,"");
              s2.setString(14,"");
              s2.setString(15,"");
            }
            
          } // if firm found
          else {
            // no such supplier -> set data to empty strings
            s2.setString( 2, "" );
            s2.setString( 3, "" );
            s2.setString( 4, "" );
            s2.setString( 5, "" );
            s2.setString( 16,  "" );
            // The address placeholders 6 to 15 are blanked as well. A supplier id with no firm row
            // therefore clears all copied supplier text, while supplier_id itself still receives
            // the requested id.
            s2.setString(6,"");
              s2.setString(7,"");
              s2.setString(8,"");
              s2.setString(9,"");
              s2.setString(10,"");
              s2.setString(11,"");
              s2.setString(12,"");
              s2.setString(13,"");
              s2.setString(14,"");
              s2.setString(15,"");
          }
          
          // send it to db
          try {
            // A failed update is caught here, so the failed marker is printed and the closing
            // change_orders_supplier tag still follows. The exception is also passed to
            // ExceptionHandler.
            s2.executeUpdate();
            sp.out.println("<ok/>");
          }
          catch (Exception ex) {
            sp.out.println("<failed/>");
            ExceptionHandler.process(sp,ex);
          }
        }
        
        sp.out.println("</change_orders_supplier>");
      }
      
      // The connection is closed only after the XML element has been closed.
      sp.connection.close();
    } // try
    catch (Exception ex) {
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
