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

public class ShowIncommingInvoice2 extends HttpServlet {   
  
  
  /**
    * Initialization of the servlet. <br>
    *
    * @throws ServletException if an error occure
    */
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
  }
  
  public void destroy() {}
  
  
  protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    ServletProperties sp = null;
    try{
      sp = ServletInitializer.initialize(request, response);
      if(sp.user != null){
        sp.out.println("<show_incomming_invoice2>");
        sp.printSystemDataXML();
        
        sp.out.println("<used_parameters>");
        sp.printUsedIdParameter("invoice_id");
        sp.out.println("</used_parameters>");
        
        int invoice_id = sp.getIdParameter("invoice_id");
        String query = null;
        ResultSet rs = null;
        ResultSetHandler rsh = null;
        
        if(sp.user.hasRight("can be account") && invoice_id > -1){
          query = 
"select "+
"  i.*, "+
"  f.shortcut, "+
"  (substring(n.year,3,2) || substring('0000',0,5-char_length(n.number)) || n.number) as number"+
" from "+
"  db_d_incomming_invoices i,"+
"  db_h_incomming_invoice_numbers n, "+
"  db_d_firms f "+
" where "+
"  i.id = n.invoice_id and "+
"  f.id = i.firm_id and "+
"  i.id = "+invoice_id+" "+
"";
          rs = sp.connection.createStatement().executeQuery(query);
          rsh = new ResultSetHandler(sp,rs);
          rsh.printAllData("invoice_data");
          
          query = 
"select "+
"  (select n.year || '/' || substring('0000',0,5-char_length(n.number)) || n.number) as number "+
"from  "+
" db_h_job_numbers n, "+
" db_h_incomming_invoice_jobs ij "+
"where  "+
" ij.job_id = n.job_id and "+
" ij.invoice_id = "+invoice_id+" "+
"";             
          rs = sp.connection.createStatement().executeQuery(query);
          rsh.printAllData(rs,"assigned_job");
          
          query = 
"select "+
"  a.*, "+
"  p.surname as authorised_by_surname, "+
"  p.name as authorised_by_name, "+
"  case "+
"    when a.job_id is null then 'R' "+
"    else "+
"     (select n.year || '/' || substring('0000',0,5-char_length(n.number)) || n.number from db_h_job_numbers n where n.job_id = a.job_id) "+
"  end as job_number  "+ 
"from  "+
"  db_d_authorised_invoice_amounts a, "+
"  db_d_persons p "+
"where "+
"  p.id = a.authorised_by and "+
"  invoice_id = "+invoice_id+"";
          rs = sp.connection.createStatement().executeQuery(query);
          rsh.setResultSet(rs);
          rsh.printAllData("authorised_amount");

          query = 
"select "+ 
"  e.*, "+
"  a.name as authorised_by_name, "+
"  a.surname as authorised_by_surname  "+
"from  "+
"  db_d_incomming_invoice_entries e left outer join db_d_persons a on (e.authorised_by = a.id) "+
"where  "+
"  e.invoice_id = "+invoice_id+"; "+
"";
          rs = sp.connection.createStatement().executeQuery(query);
          rsh.printAllData(rs,"entry");
          
        }
        sp.out.println("<outcome_categories>");
        sp.out.println(CommonXMLParts.getOCsXML(sp,-1));
        sp.out.println("</outcome_categories>");
        
        if(sp.user.hasRight("can split incomming invoice entry")){
          sp.out.println("<can_split_right/>");
        }
        
        sp.out.println("</show_incomming_invoice2>");
      }
      sp.connection.close();
    }
    catch(Exception e){
      ExceptionHandler.process(sp, e);
    }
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
