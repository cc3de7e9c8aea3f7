/*
 * Saves an order from form parameters, either updating an existing row or inserting a new one. An
 * order_id above -1 selects the update path, guarded by canEditOrder. That path overwrites the
 * our-company and supplier text fields, delivery date, creator, text, price and both IBANs, and
 * resets the creation date to now. Otherwise the create path, guarded by account rights to job_id,
 * runs an explicit transaction: it inserts the row, reads the new id from the order id sequence,
 * calls assign_number_to_order with that id and the year parameter, and commits. Responses are XML
 * inside a create_or_update_order element.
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

public class CreateOrUpdateOrder extends HttpServlet {
  
  
  public void init (ServletConfig config) throws ServletException {
    super.init(config);
  }

  public void destroy() {
  }
  
  protected void processRequest ( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
    ServletProperties sp = null;
    try {
      sp = ServletInitializer.initialize(request, response);
      
      // only if user exist
      if (sp.user != null) {
        sp.out.println("<create_or_update_order>");
        
        // send back all received parameters
        sp.printReceivedParameters();
        
        // A value above -1 is treated as an existing order to update; -1 or below means a new
        // order is created.
        int orderId = sp.getIdParameter("order_id");
        
        if (orderId > -1) { // UPDATE
          if( sp.user.canEditOrder(orderId) ) {
            // Placeholder numbering runs as follows. 1 to 10 are our company data, 11 to 15 the
            // supplier mail address, 16 to 20 the supplier registered address, 21 to 24 the
            // supplier identity, 25 the delivery date, 26 created_by, 27 the text, 28 the price,
            // 29 and 30 the IBANs, and 31 the order id. creation_date is the literal 'now', so it
            // takes no placeholder. supplier_id and job_id are absent and keep their stored
            // values.
            String q = "update db_d_orders set   "+
                            "our_company_id = ? , "+
                            "our_vat_number = ? , "+
                            "our_bank_account = ? , "+
                            "our_name = ? , "+
                            "our_info = ? , "+
                            "our_street = ? , "+
                            "our_number = ? , "+
                            "our_zip_code = ? , "+
                            "our_city = ? , "+
                            "our_state = ? , "+
                            "supplier_mail_street = ? , "+
                            "supplier_mail_number = ? , "+
                            "supplier_mail_city = ? , "+
                            "supplier_mail_zip_code = ? , "+
                            "supplier_mail_state = ? , "+
                            "supplier_registered_street = ? , "+
                            "supplier_registered_number = ? , "+
                            "supplier_registered_city = ? , "+
                            "supplier_registered_zip_code = ? , "+
                            "supplier_registered_state = ? ,"+
                            "supplier_name = ? , "+
                            "supplier_company_id = ? , "+
                            "supplier_vat_number = ? , "+
                            "supplier_bank_account = ? , "+
                            "creation_date = 'now' , "+
                            "delivery_date = ? , "+
                            "created_by = ? , "+
                            "text = ? , "+
                            "price = ? , "+
                            "our_iban = ? , "+
                            "supplier_iban = ? "+
                        "where "+
                            "id = ? ";
            
            PreparedStatement s3 = sp.connection.prepareStatement(q);
            // Every supplier field comes from the form as sent; this path never rereads
            // db_d_firms, so the text may differ from the firm's current record.
            s3.setString( 1, sp.getStringParameter("our_company_id") );
            s3.setString( 2, sp.getStringParameter("our_vat_number"));
            s3.setString( 3, sp.getStringParameter("our_bank_account"));
            s3.setString( 4, sp.getStringParameter("our_name"));
            s3.setString( 5, sp.getStringParameter("our_info"));
            s3.setString( 6, sp.getStringParameter("our_street"));
            s3.setString( 7, sp.getStringParameter("our_number"));
            s3.setString( 8, sp.getStringParameter("our_zip_code"));
            s3.setString( 9, sp.getStringParameter("our_city"));
            s3.setString( 10, sp.getStringParameter("our_state"));
            s3.setString( 11, sp.getStringParameter("supplier_mail_street"));
            s3.setString( 12, sp.getStringParameter("supplier_mail_number"));
            s3.setString( 13, sp.getStringParameter("supplier_mail_city"));
            s3.setString( 14, sp.getStringParameter("supplier_mail_zip_code"));
            s3.setString( 15, sp.getStringParameter("supplier_mail_state"));
            s3.setString( 16, sp.getStringParameter("supplier_registered_street"));
            s3.setString( 17, sp.getStringParameter("supplier_registered_number"));
            s3.setString( 18, sp.getStringParameter("supplier_registered_city"));
            s3.setString( 19, sp.getStringParameter("supplier_registered_zip_code"));
            s3.setString( 20, sp.getStringParameter("supplier_registered_state"));
            s3.setString( 21, sp.getStringParameter("supplier_name"));
            s3.setString( 22, sp.getStringParameter("supplier_company_id"));
            s3.setString( 23, sp.getStringParameter("supplier_vat_number"));
            s3.setString( 24, sp.getStringParameter("supplier_bank_account"));
            
            // The delivery date is built by getDateString from three separate parameters: day,
            // month and year.
            s3.setString( 25, sp.getDateString("delivery_day","delivery_month","delivery_year") );
            // created_by is set to the current user on every update, so the last editor replaces
            // the original creator.
            s3.setInt( 26, sp.user.getId() );
            
            s3.setString( 27, sp.getStringParameter("text"));
            // Price is bound as a float parsed from the price parameter.
            s3.setFloat( 28, sp.getFloatParameter("price"));
            
            s3.setString(29, sp.getStringParameter("our_iban") );
            s3.setString(30, sp.getStringParameter("supplier_iban") );
            
            s3.setInt( 31, orderId );
            
            // The update's failure is caught locally so the failed marker is printed and the
            // closing element still follows. The order id and ok appear only after success.
            try {
              s3.executeUpdate();
              sp.out.println("<order_id>"+orderId+"</order_id><ok/>");
            }
            catch (Exception ex) {
              sp.out.println("<failed/>");
              ExceptionHandler.process(sp,ex);
            }
            
          } // if user can edit this order
          else {
            // Printed when canEditOrder refuses the order; no statement is prepared or run.
            sp.out.println("<failed/><!-- user does not have the right to edit this order -->");
          }
        } // order_id > -1
        else { // CREATE NEW ORDER
          // A new order must belong to a job the user has account rights to. The same job id is
          // stored in the new row's job_id.
          int jobId = sp.getIdParameter("job_id");
          if (sp.user.hasAccountRights(jobId)) {
            // The statement text begins a transaction. The insert, the sequence read, the
            // numbering call and the commit must all run on this same connection, in this order,
            // for the commit in the later statement to close this transaction.
            String q = "begin;" +
                    "insert into db_d_orders ( "+
                            "our_company_id , "+
                            "our_vat_number , "+
                            "our_bank_account , "+
                            "our_name , "+
                            "our_info , "+
                            "our_street , "+
                            "our_number , "+
                            "our_zip_code , "+
                            "our_city , "+
                            "our_state , "+
                            "supplier_mail_street , "+
                            "supplier_mail_number , "+
                            "supplier_mail_city , "+
                            "supplier_mail_zip_code , "+
                            "supplier_mail_state , "+
                            "supplier_registered_street , "+
                            "supplier_registered_number , "+
                            "supplier_registered_city , "+
                            "supplier_registered_zip_code , "+
                            "supplier_registered_state , "+
                            "supplier_name , "+
                            "supplier_company_id , "+
                            "supplier_vat_number , "+
                            "supplier_bank_account , "+
                            "supplier_id , "+
                            "delivery_date , "+
                            
                            "created_by , "+
                            "job_id , "+
                            "text , "+
                            "price  "+
                            
                            ", creation_date" +
                            ",our_iban" +
                            ",supplier_iban" +
                    " ) values (" +            
                            " ? , "+
                            " ? , "+
                            " ? , "+
                            " ? , "+
                            " ? , "+
                            " ? , "+
                            " ? , "+
                            " ? , "+
                            " ? , "+
                            " ? , "+
                            " ? , "+
                            " ? , "+
                            " ? , "+
                            " ? , "+
                            " ? , "+
                            " ? , "+
                            " ? , "+
                            " ? , "+
                            " ? , "+
                            " ? , "+
                            " ? , "+
                            " ? , "+
                            " ? , "+
                            " ? , "+
                            " ? , "+
                            " ? , "+
                            " ? , "+ // user here
                            " ? , "+ // job here
                            " ? , "+ // text
                            " ? , "+
                            
                            "'now', "+
                            "? , "+
                            "? "+
                            "); ";
                // Numbering matches the update for 1 to 24. Then supplier_id takes 25, which
                // shifts the delivery date to 26, the creator to 27 and adds job_id at 28; text
                // takes 29 and price 30. After the literal 'now', the IBANs take 31 and 32.
                PreparedStatement s3 = sp.connection.prepareStatement(q);
                s3.setString( 1, sp.getStringParameter("our_company_id") );
                s3.setString( 2, sp.getStringParameter("our_vat_number"));
                s3.setString( 3, sp.getStringParameter("our_bank_account"));
                s3.setString( 4, sp.getStringParameter("our_name"));
                s3.setString( 5, sp.getStringParameter("our_info"));
                s3.setString( 6, sp.getStringParameter("our_street"));
                s3.setString( 7, sp.getStringParameter("our_number"));
                s3.setString( 8, sp.getStringParameter("our_zip_code"));
                s3.setString( 9, sp.getStringParameter("our_city"));
                s3.setString( 10, sp.getStringParameter("our_state"));
                s3.setString( 11, sp.getStringParameter("supplier_mail_street"));
                s3.setString( 12, sp.getStringParameter("supplier_mail_number"));
                s3.setString( 13, sp.getStringParameter("supplier_mail_city"));
                s3.setString( 14, sp.getStringParameter("supplier_mail_zip_code"));
                s3.setString( 15, sp.getStringParameter("supplier_mail_state"));
                s3.setString( 16, sp.getStringParameter("supplier_registered_street"));
                s3.setString( 17, sp.getStringParameter("supplier_registered_number"));
                s3.setString( 18, sp.getStringParameter("supplier_registered_city"));
                s3.setString( 19, sp.getStringParameter("supplier_registered_zip_code"));
                s3.setString( 20, sp.getStringParameter("supplier_registered_state"));
                s3.setString( 21, sp.getStringParameter("supplier_name"));
                s3.setString( 22, sp.getStringParameter("supplier_company_id"));
                s3.setString( 23, sp.getStringParameter("supplier_vat_number"));
                s3.setString( 24, sp.getStringParameter("supplier_bank_account"));
                // The supplier id comes straight from the supplier_id parameter, independent of
                // the supplier text fields bound above.
                s3.setInt( 25, sp.getIdParameter("supplier_id"));

                s3.setString(26, sp.getDateString("delivery_day","delivery_month","delivery_year") );
                s3.setInt( 27, sp.user.getId() );//user here 
                s3.setInt( 28, jobId );
                s3.setString( 29, sp.getStringParameter("text") );//text
                s3.setFloat( 30, sp.getFloatParameter("price") );
                
                s3.setString(31, sp.getStringParameter("our_iban") );
                s3.setString(32, sp.getStringParameter("supplier_iban") );
                
                try {
                  s3.executeUpdate();
                  
                  // find out id of newly createn order and assign it new number
                  q = "select currval('db_d_orders_id_seq'::text);";
                  PreparedStatement s4 = sp.connection.prepareStatement(q);
                  ResultSet currval = s4.executeQuery();
                  // currval returns exactly one row, so the cursor is simply advanced onto it.
                  currval.next();
                  
                  orderId = currval.getInt("currval");
                  
                  // assign_number_to_order is a database function called with the new order id and
                  // the year parameter. The following update sets id to itself on that row before
                  // commit ends the transaction.
                  q = "select assign_number_to_order( ? , ? ); "+
                      "update db_d_orders set id=id where id = "+currval.getInt("currval")+"; "+
                      "commit;"+
                      "";
                  PreparedStatement s5 = sp.connection.prepareStatement(q);
                  s5.setInt(1,orderId);
                  // The year is read through getIdParameter, so it is parsed the same way as the
                  // id parameters.
                  s5.setInt(2,sp.getIdParameter("year"));
                  s5.execute();
                  
                  // The reported id is the sequence value read as text, the same number held in
                  // orderId.
                  sp.out.println("<order_id>"+currval.getString("currval")+"</order_id><ok/>");
                }
                catch (Exception ex) {
                  // Any error after the transaction began rolls back the insert, so the new order
                  // row is discarded. This path prints no failed marker; only ExceptionHandler
                  // reports the error.
                  sp.connection.createStatement().executeUpdate("rollback;");
                  ExceptionHandler.process(sp,ex);
                }
            
          } // user has account rights to the job
          else {
            // Reached when the user lacks account rights to the given job_id; no insert is
            // attempted.
            sp.out.println("<failed/><!-- job_id not specified correctly... -->");
          }
        }
        
        sp.out.println("</create_or_update_order>");
      } // if user
      
      // The connection is closed only after the whole XML element has been written.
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
