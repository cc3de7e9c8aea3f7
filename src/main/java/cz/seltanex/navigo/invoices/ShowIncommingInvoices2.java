/*
 * Writes an XML document listing incoming invoices, filtered by request parameters, for a
 * logged-in user. processRequest gets sp from ServletInitializer and echoes the used parameters.
 * Only for users with the "can be account" right does it append filter conditions to one SQL
 * query, then print each matching invoice with its assigned jobs, followed by the employee list.
 * It then prints the selected supplier and the outcome categories. doGet and doPost both delegate
 * to processRequest.
 */
package cz.seltanex.navigo.invoices;

import cz.seltanex.navigo.helpers.CommonXMLParts;
import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ResultSetHandler;
import cz.seltanex.navigo.helpers.ServletInitializer;
import cz.seltanex.navigo.helpers.ServletProperties;

import java.io.IOException;
import java.sql.ResultSet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ShowIncommingInvoices2 extends HttpServlet {
  
  
  /**
    * Initialization of the servlet. <br>
    *
    * @throws ServletException if an error occure
    */
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
  }
  
  /**
    * Destruction of the servlet. <br>
    */
  public void destroy() {
    //nothing to do here
  }
  
  
  /**
   * The root element is opened and closed only when sp.user is non-null. Otherwise nothing is
   * printed, and only the connection and out are closed.
   */
  protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    ServletProperties sp = null;
    try{
      sp = ServletInitializer.initialize(request, response);
      if(sp.user != null){
        sp.out.println("<show_incomming_invoices2>");
        sp.printSystemDataXML();
        
        sp.out.println("<used_parameters>");        
        
        sp.printUsedParameter("authorised");
        sp.printUsedParameter("not_authorised");
        
        sp.printUsedParameter("firm_id");
        sp.printUsedParameterDayMonthYear("from_day","from_month","from_year");
        sp.printUsedParameterDayMonthYear("to_day","to_month","to_year");
        sp.printUsedParameter("show_R_only");
        sp.printUsedParameter("show_paid");
        sp.printUsedParameter("show_not_paid");
        sp.printUsedParameter("supplier_id");
        sp.printUsedParameter("possible_account_id"); // assigned to account with ID
        
        sp.printUsedIntegerParameter("min_price");
        sp.printUsedIntegerParameter("max_price");
        
        sp.printUsedParameter("outcome_category");
        
        sp.out.println("</used_parameters>");
        
        String query = null;
        ResultSet rs = null;
        ResultSetHandler rsh = null;
        
        // Users without this right get no invoice or employee sections, but still receive the used
        // parameters, supplier and outcome categories. In the query, the unconditional join gives
        // every row outgoing_invoices_alert_shift from db_h_system_properties. The case
        // expressions turn a missing authorised sum into 0, and report 0 paid amount for paid
        // invoices. The number pads to four digits; for year '2023' and number '7',
        // substring('0000',0,4) yields '000', giving '230007'. "where true" lets each filter start
        // with " and".
        if(sp.user.hasRight("can be account")){
          // get all invoices
          query = 
"select "+
"  s.outgoing_invoices_alert_shift, "+
"  extract('epoch' from now()-i.due_date) as timetopay, "+
"  i.*, "+
"  f.shortcut, "+
"  f.bank_account, "+
"  "+
"  case when ((select sum(price) from db_d_incomming_invoice_entries where invoice_id = i.id and authorised = true) is null) then "+
"    0 "+
"  else "+
"   (select sum(price) from db_d_incomming_invoice_entries where invoice_id = i.id and authorised = true) "+
"  end as authorised_amount, "+
"  "+
"  case when paid=true then "+
"    0 "+
"  else "+
"   paid_amount "+
"  end as paid_amount_not_paid, "+
"  "+
"  (select sum(price_with_vat) from db_d_incomming_invoice_entries e where e.invoice_id = i.id) as sum_price_with_vat, "+
"  (select sum(price_with_vat) from db_d_incomming_invoice_entries e where e.invoice_id = i.id and i.paid=false) as sum_price_with_vat_not_paid, "+
"  (select sum(price) from db_d_incomming_invoice_entries e where e.invoice_id = i.id) as sum_price, "+
"  (substring(n.year,3,2) || substring('0000',0,5-char_length(n.number)) || n.number) as number "+
" from "+
"  db_h_system_properties s, "+
"  db_d_incomming_invoices i "+
"  join db_h_incomming_invoice_numbers n on (n.invoice_id = i.id) "+
"  left outer join db_d_firms f on (f.id = i.firm_id) "+
"  left outer join db_d_jobs j on (j.id = i.job_id) "+
" where  true ";

          // add supplier ID
          if(sp.getIdParameter("supplier_id") > -1){
            // Added only for ids above -1, so an absent or negative supplier_id leaves all firms
            // in.
            query +=
" and i.firm_id = "+sp.getIdParameter("supplier_id")+" ";
          }
          
          // possible accounts
          if(sp.getIdParameter("possible_account_id") > -1){
            // Keeps invoices having at least one entry whose job's account_id equals the
            // parameter.
            query +=
" and i.id in (select ie.invoice_id from db_d_incomming_invoice_entries ie, db_d_jobs j where j.id = ie.job_id and j.account_id = "+sp.getIdParameter("possible_account_id")+") ";
          }          
          
          // filter per from and to (due date)
          String from = sp.getDateString("from_day","from_month","from_year");
          // Bounds apply to due_date, inclusive. A null date skips its bound, and the string is
          // appended as returned.
          String to = sp.getDateString("to_day","to_month","to_year");
          if(from != null)
            query+=    " and due_date >= "+from+"";
          if(to != null)
            query+=    " and due_date <= "+to+"";
          
          // R only
          if(sp.getBooleanParameter("show_R_only")){
            // Exact match on job_string, so only invoices whose value is exactly 'R' remain.
            query += " and job_string ='R' ";
          }
          
          boolean show_paid = sp.getBooleanParameter("show_paid");
          boolean show_not_paid = sp.getBooleanParameter("show_not_paid");
          
          // With both flags false, " and false " makes the query return no rows. With both true
          // nothing is added, so paid and unpaid invoices are listed together.
          if(!show_paid && !show_not_paid){
            query += " and false ";
          }
          if(show_paid && !show_not_paid){
            query += " and i.paid = true ";
          }
          if(show_not_paid && !show_paid){
            query += " and i.paid = false ";
          }
          
          boolean authorised = sp.getBooleanParameter("authorised");
          boolean not_authorised = sp.getBooleanParameter("not_authorised");
          
          // Same four-way rule as the paid flags, applied to i.authorised.
          if(!authorised && !not_authorised){
            query += " and false ";
          }
          if(authorised && !not_authorised){
            query += " and i.authorised = true ";
          }
          if(not_authorised && !authorised){
            query += " and i.authorised = false ";
          }
          
          
          // Bounds compare the sum of entry prices without VAT, inclusively; min 100 and max 500
          // keep sums from 100 to 500. An invoice with no entries has a null sum, so either bound
          // excludes it.
          Integer max_price = sp.getIntegerParameter("max_price");
          Integer min_price = sp.getIntegerParameter("min_price");
          if(max_price != null){
            query += " and (select sum(price) from db_d_incomming_invoice_entries e where e.invoice_id = i.id) <= "+max_price+" ";
          }
          if(min_price != null){
            query += " and (select sum(price) from db_d_incomming_invoice_entries e where e.invoice_id = i.id) >= "+min_price+" ";
          }          
          
          rs = sp.connection.createStatement().executeQuery(query);
          rsh = new ResultSetHandler(sp,rs);
          // Selection is applied in Java after the query. With selected_only set, invoice 42 is
          // printed only if invoice_42_checked is true.
          boolean selected_only = sp.getBooleanParameter("selected_only");
          
          while(rs.next()){
            if(!selected_only || sp.getBooleanParameter("invoice_"+rs.getString("id")+"_checked") == true){
              sp.out.println("<incomming_invoice>");
              rsh.printRow();

              // Runs once per printed invoice and returns one row per entry that has a job, so an
              // account can repeat when several entries share it. Rows are ordered by surname
              // concatenated with name.
              query = 
"select "+
"  p.id as account_id, "+
"  p.name,"+
"  p.surname, "+
"  (select n.year || '/' || substring('0000',0,5-char_length(n.number)) || n.number) as number, "+
"  n.job_id as id "+
"from "+
"  db_d_persons p, "+
"  db_d_jobs j, "+
"  db_h_job_numbers n, "+
"  db_d_incomming_invoice_entries e "+
"where "+
"  p.id = j.account_id and "+
"  j.id = e.job_id and "+
"  e.job_id = n.job_id and "+
"  e.invoice_id = "+rs.getString("id")+" "+
"order by p.surname||p.name "+
"";
              // A separate statement is used so that rs stays open for the outer loop.
              ResultSet rs2 = sp.connection.createStatement().executeQuery(query);
              ResultSetHandler rsh2 = new ResultSetHandler(sp,rs2);
              rsh2.printAllData("assigned_job");

              sp.out.println("</incomming_invoice>");
            }
          }

          // Lists persons who have an employee record, ordered by surname, as candidates for
          // possible_account_id.
          query = 
"select "+ 
"  p.id, "+
"  p.name, "+
"  p.surname  "+
"from  "+
"  db_d_persons p, "+
"  db_d_employees e "+
"where  "+
"  p.id = e.person_id "+
"order by surname "+
"";
          rs = sp.connection.createStatement().executeQuery(query);
          rsh = new ResultSetHandler(sp,rs);
          
          sp.out.println("<possible_accounts>");
          rsh.printAllData("employee");
          sp.out.println("</possible_accounts>");
          
        }
        
        // firm ID
        if(sp.getIdParameter("supplier_id") > -1){
          // Runs regardless of the account right, printing the supplier's shortcut under
          // selected_supplier.
          query = 
"select "+
"  shortcut  "+
"from  "+
"  db_d_firms "+
"where  "+
"  id = "+sp.getIdParameter("supplier_id")+" "+
"";
          rs = sp.connection.createStatement().executeQuery(query);
          rsh = new ResultSetHandler(sp,rs);
          rsh.printAllData("selected_supplier");
        }
        
        
        
        /* ***********
         *
         * OUTCOME CATEGORIES
         */        
        
        sp.out.println("<outcome_categories>");
        sp.out.println(CommonXMLParts.getOCsXML(sp,-1));
        sp.out.println("</outcome_categories>");
        
        sp.out.println("</show_incomming_invoices2>");
      }
      // Close the connection
      sp.connection.close();
    }
    catch(Exception e){
      // Any exception from initialization, parameter reading or SQL lands here and is passed with
      // sp to ExceptionHandler.process; out is still closed below.
      ExceptionHandler.process(sp, e);
    }
    
    // close the out object
    sp.out.close();
  }

  
  /**
    * The doGet method of the servlet. <br>
    *
    * @param request the request send by the client to the server
    * @param response the response send by the server to the client
    * @throws ServletException if an error occured
    * @throws IOException if an error occured
    */
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // GET and POST share processRequest, so both accept the same parameters.
    processRequest(request, response);
  }
  
  /**
    * The doPost method of the servlet. <br>
    *
    * This method is called when a form has its tag value method equals to post.
    * 
    * @param request the request send by the client to the server
    * @param response the response send by the server to the client
    * @throws ServletException if an error occurred
    * @throws IOException if an error occurred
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
