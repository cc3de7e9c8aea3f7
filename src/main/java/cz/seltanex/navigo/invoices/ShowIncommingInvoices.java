package cz.seltanex.navigo.invoices;

import static cz.seltanex.navigo.helpers.ServletProperties.escapeXml;

import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ResultSetHandler;
import cz.seltanex.navigo.helpers.ServletInitializer;
import cz.seltanex.navigo.helpers.ServletProperties;
import cz.seltanex.navigo.jobsandactions.JobsAndActionsXMLFactory;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ShowIncommingInvoices extends HttpServlet {
  
  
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
  
  
  protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    ServletProperties sp = null;
    try{
      sp = ServletInitializer.initialize(request, response);
      if(sp.user != null){
        sp.out.println("<show_incomming_invoice>");
        sp.printSystemDataXML();
        
        sp.out.println("<used_parameters>");
        sp.printUsedIdParameter("job_id");
        sp.printUsedParameterDayMonthYear("from_day", "from_month", "from_year");
        sp.printUsedParameterDayMonthYear("to_day", "to_month", "to_year");
        
        int job_id = sp.getIdParameter("job_id");
        String query = null;
        ResultSet rs = null;
        ResultSetHandler rsh = null;
        
        String from = sp.getDateString("from_day", "from_month", "from_year");
        String to = sp.getDateString("to_day", "to_month", "to_year");
        query = "select i.* from db_h_incomming_invoices i, db_h_incomming_invoices_dumb_fulltext f where f.invoice_id = i.id ";
        
        String searched_string = sp.getStringParameter("search_string");
        searched_string = searched_string.replaceAll("[@/\\:.,\\(\\)\"\\'\\\\]", " ") + " ";
        searched_string = searched_string.toLowerCase();
        
        int i = 0;
        String searched_string_edited = "";
        while(i < searched_string.length()){
          String temp = searched_string.substring(i,(searched_string.indexOf(" ", i)));
          temp = temp.trim();
          if(temp.length()>0) {
            searched_string_edited += temp+" ";
          }
          i = searched_string.indexOf(" ", i)+1;
        }
        
        // replace the trailing space with "+"
        if(searched_string_edited.length()>0){
          searched_string_edited = searched_string_edited.substring(0, searched_string_edited.length()-1) + "+";
        }
        else{
          searched_string_edited = "";
        }
        
        String xml_tag_to_store = "<search_string>"+escapeXml(searched_string_edited)+"</search_string>";
        
        sp.out.println(xml_tag_to_store);
        
        ArrayList words = new ArrayList();
        i = 0;
        while(i < searched_string_edited.length()){
          String temp = searched_string_edited.substring(i,(searched_string_edited.indexOf("+", i)));
          temp = temp.trim();
          if(temp.length()>0) {
            words.add(temp);
          }
          i = searched_string_edited.indexOf("+", i)+1;
        }
        
        Iterator it = words.iterator();
        while (it.hasNext()) {
          it.next();
          
          query = query + " and f.text like ? ";
        }
        
        sp.out.println("</used_parameters>");
        
        if(from != null)
          query+=    " and i.date >= "+from;
        if(to != null)
          query+=    " and i.date <= "+to;
        
        // filter per job
        if(job_id > -1){
          query+= " and i.job_id = "+job_id;
        }
        else{
          query+= " and i.job_id is null";
        }
        
        PreparedStatement ps = sp.connection.prepareStatement(query);
        int param_index = 1;
        it = words.iterator();
        while (it.hasNext()) {
          String single_text = (String) it.next();
          ps.setString(param_index++, "%"+single_text+"%");
        }
        rs = ps.executeQuery();
        rsh = new ResultSetHandler(sp,rs);
        
        while(rs.next()){
          // new incomming invoice entry
          sp.out.println("<incomming_invoice_entry>");
          rsh.printNode("id");
          rsh.printNode("money_id");
          rsh.printNode("supplier");
          rsh.printNode("description");
          rsh.printNode("amount");
          rsh.printNode("job_id");
          rsh.printNode("date");
          
          sp.out.println("</incomming_invoice_entry>");
        }
        
        // print main job data
        if(job_id > -1){
          JobsAndActionsXMLFactory.printMainJobData(sp, job_id);
        }
        
        
        sp.out.println("</show_incomming_invoice>");
      }
      // Close the connection
      sp.connection.close();
    }
    catch(Exception e){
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
