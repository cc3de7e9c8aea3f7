/*
 * Returns data for an order form as XML inside a show_order element. After the system data and the
 * echoed job_id, firm_id and order_id, it prints each section whose id parameter is above -1.
 * These are the order with its formatted number, creator, job and supplier; the job with its year
 * and number; and the firm with its registered and mail addresses. The our-company data sets are
 * printed on every call. All sections go through one ResultSetHandler writing to the same output.
 */
package cz.seltanex.navigo.orders;

import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ResultSetHandler;
import cz.seltanex.navigo.helpers.ServletInitializer;
import cz.seltanex.navigo.helpers.ServletProperties;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ShowOrder extends HttpServlet {
  
  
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
        sp.out.println("<show_order>");
        
        // send system data in XML
        sp.printSystemDataXML();
        
        // find all used parameters to send them back
        sp.out.println("<used_parameters>");
        sp.printUsedIdParameter("job_id");
        sp.printUsedIdParameter("firm_id");
        sp.printUsedIdParameter("order_id");
        sp.out.println("</used_parameters>");
        
        // get all parameters
        int orderId     = sp.getIdParameter("order_id");
        int jobId       = sp.getIdParameter("job_id");
        int firmId      = sp.getIdParameter("firm_id");
        sp.getIdParameter("supplier_id");
        
        // if order_id show order data
        ResultSetHandler rsh = new ResultSetHandler(sp,null);
        if (orderId>-1) {
          // The order is read through w_see_orders with can_see equal to the current user's id, so
          // an order the user may not see gives no row. The inner joins also need matching number,
          // creator, job, job number and firm rows. The number is the year's third and fourth
          // characters followed by the order number zero-padded to four digits: a year ending in
          // 23 with number 7 gives 230007.
          PreparedStatement s5 = sp.connection.prepareStatement("select o.*, "+
                  "(substring(n.year,3,2) "+
                  "|| substring('0000',0,5-char_length(n.number)) || n.number) as number, "+
                  " p.surname as created_by_surname, p.name as created_by_name,  "+
                  " jn.year || '/' || jn.number as job_number, j.id as job_id, j.name as job_name,  "+
                  " f.shortcut as supplier_shortcut, f.email "+
                  "from w_see_orders o, db_h_order_numbers n, db_d_persons p, db_d_jobs j, db_h_job_numbers jn, db_d_firms f "+
                  "where o.id = ? and o.can_see = ? and n.order_id = o.id and o.created_by = p.id and j.id = o.job_id and "+
                  "j.id = jn.job_id "+
                  "and f.id = o.supplier_id ");
          s5.setInt(1,orderId);
          s5.setInt(2, sp.user.getId() );
          
          ResultSet rsset = s5.executeQuery();
          rsh.setResultSet(rsset);
          rsh.printAllData("order");
        }
        
        // if job_id
        if (jobId>-1) {
          // The job's number is its year and number joined by a slash. job_id here refers to the
          // db_h_job_numbers column matched to the job by j.id = n.job_id.
          String query = "select j.*, n.year||'/'||n.number as number "+
                  "from db_d_jobs j, db_h_job_numbers n "+
                  "where j.id = n.job_id "+
                  "and job_id = "+jobId+
                  ";";
          Statement st = sp.connection.createStatement();
          ResultSet rsset = st.executeQuery(query);
          
          // Only the first matching row is printed, as a job element.
          if (rsset.next())
            rsh.printRow(rsset,"job");
        }
        
        // if firm_id
        if (firmId>-1) {
          String query = "select * from db_d_firms f "+
                         "where f.id = "+firmId;
          Statement st = sp.connection.createStatement();
          ResultSet rsset = st.executeQuery(query);
          
          // The firm row is printed as supplier. Its registered_address and mail_address ids then
          // select the two address rows, each printed under its own element name.
          if (rsset.next()) {
            rsh.printRow(rsset,"supplier");
            
            query = "select * from db_d_addresses where id = "+rsset.getString("registered_address");
            st = sp.connection.createStatement();
            rsh.printAllData(st.executeQuery(query),"registered_address");
            
            query = "select * from db_d_addresses where id = "+rsset.getString("mail_address");
            st = sp.connection.createStatement();
            rsh.printAllData(st.executeQuery(query),"mail_address");
          }
        }
        
        // send our company data
        String query = "select * from db_d_outgoing_invoices_our_data";
        Statement st = sp.connection.createStatement();
        rsh.printAllData(st.executeQuery(query),"set_of_our_data");
        
        sp.out.println("</show_order>");
      } // if user
      
      // The connection is closed after the show_order element is complete.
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
