/*
 * Sends an XML listing of one firm's per-unit costs, together with every action type and job type,
 * to users who hold the right to change firm costs. processRequest gets the output, connection,
 * parameters and user from ServletInitializer and echoes the firm_id parameter. It then runs three
 * queries whose rows a single ResultSetHandler turns into child elements. Users without the right
 * get an access_denied element instead.
 */
package cz.seltanex.navigo.contacts;

import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ResultSetHandler;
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

public class ShowFirmPrices extends HttpServlet
{

  public void init(ServletConfig config) throws ServletException
  {
    super.init(config);
  }

  public void destroy()
  {
  }

  protected void processRequest(HttpServletRequest request, HttpServletResponse response)
  throws ServletException, IOException{
	ServletProperties sp = null;
	try
	{
		sp = ServletInitializer.initialize(request, response);
    	if (sp.user != null) {


	sp.out.println("<show_firm_prices>");
	
	sp.printSystemDataXML();
	sp.out.println("<used_parameters>");
	// The used parameter is echoed before the rights check, so even a refused request reports
	// which firm was asked for.
	sp.printUsedIdParameter("firm_id");
	sp.out.println("</used_parameters>");
	if ( sp.user.hasRight("can change firms costs per unit") ){
		String q = "select * from db_d_firms_costs_per_unit where firm_id = ? ";
		PreparedStatement s1 = sp.connection.prepareStatement(q);
		s1.setInt(1, sp.getIdParameter("firm_id"));
		ResultSet rs1 = s1.executeQuery();
		// One handler serves all three lists. newResultSet rebinds it before each later loop, so
		// printNode reads from the result set currently being iterated.
		ResultSetHandler rsh = new ResultSetHandler(sp, rs1);
		while ( rs1.next() ){
			sp.out.println("<cost>");
			rsh.printNode("type_id");
			rsh.printNode("cost_per_unit");
			sp.out.println("</cost>");
		}
		
		// Action types and job types take no parameters, so plain statements are used. Only action
		// types are ordered, by their sort column.
		q = "select * from db_c_action_types order by sort ";
		ResultSet rs2 = sp.connection.createStatement().executeQuery(q);
		rsh.newResultSet(rs2);
		while ( rs2.next() ){
			sp.out.println("<action_type>");
			rsh.printNode("id");
			rsh.printNode("name");
			rsh.printNode("description");
			rsh.printNode("parent_id");
			rsh.printNode("unit_type");
			rsh.printNode("active");
			rsh.printNode("sort");
			rsh.printNode("cost_per_unit");
			rsh.printNode("overhead_cost_per_unit");			
			sp.out.println("</action_type>");
		}

		q = "select * from db_c_job_types ";
		ResultSet rs3 = sp.connection.createStatement().executeQuery(q);
		rsh.newResultSet(rs3);
		while ( rs3.next() ){
			sp.out.println("<job_type>");
			rsh.printNode("id");
			rsh.printNode("name");
			rsh.printNode("comment");
			rsh.printNode("active");
			sp.out.println("</job_type>");
		}

	}else{
		sp.out.println("<access_denied/>");
	}
	sp.out.println("</show_firm_prices>");

	}
	sp.connection.close();
	}catch(Exception ex){
		// Exceptions are reported through the same ServletProperties; the connection close above
		// is then not reached, but the writer is still closed below.
		ExceptionHandler.process(sp, ex);
	}
	sp.out.close();
}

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

    /** Returns a short description of the servlet.
    */
  public String getServletInfo()
  {
    return "Short description";
  }
}
