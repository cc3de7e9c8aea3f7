/*
 * Creates or updates a firm row from request parameters and keeps its budget commission in
 * db_d_budget_commisions current. An existing, visible, non-negative firm_id selects the update
 * path, which also upserts the commission by first querying for a row. Any other request from a
 * user holding the 'can see public contacts' right inserts a new firm and reads its id from the
 * db_d_firms sequence on the same connection. Both paths answer with firm_id and ok inside a
 * create_or_update_firm element after echoing the received parameters.
 */
package cz.seltanex.navigo.contacts;

import cz.seltanex.navigo.helpers.ExceptionHandler;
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

public class CreateOrUpdateFirm extends HttpServlet {
	
	public void init (ServletConfig config) throws ServletException{
		super.init (config);
	}

	public void destroy() {
	}
	
	protected void processRequest(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException{
		
		
		ServletProperties sp = null;
		try {
			sp = ServletInitializer.initialize(request, response);

			if (sp.user != null){
				sp.out.println("<create_or_update_firm>"); // opening main tag
				sp.printReceivedParameters();

				int firmId  = 				sp.getIdParameter("firm_id");

				// The checks short-circuit left to right. For example, firm_id -1 from a user with
				// the right fails here and reaches the insert branch, which creates a new firm.
				if (sp.user.hasRight("can see public contacts") && sp.user.canSeeFirm  (firmId) && firmId > -1){
					// update existing firm
					String sql = "update db_d_firms set name= ? , shortcut= ? , vat_number= ? , company_id= ?" +
					" , bank_account= ? , web= ? , email= ? , comment= ? , default_account= ?" +
					" , document_root= ? , iban = ? where id = ?";
					PreparedStatement updatePS = sp.connection.prepareStatement(sql);
					updatePS.setString(1, sp.getStringParameter("name"));
					updatePS.setString(2, sp.getStringParameter("shortcut"));
					updatePS.setString(3, sp.getStringParameter("vat_number"));
					updatePS.setString(4, sp.getStringParameter("company_id"));
					updatePS.setString(5, sp.getStringParameter("bank_account"));
					updatePS.setString(6, sp.getStringParameter("web"));
					updatePS.setString(7, sp.getStringParameter("email"));
					updatePS.setString(8, sp.getStringParameter("comment"));
					
					// default_account is optional: a non-negative id is bound as an integer;
					// otherwise setString with null writes SQL NULL into the column.
					if (sp.getIdParameter("default_account") > -1 ){
						updatePS.setInt(9, sp.getIdParameter("default_account"));
					}else{
						updatePS.setString(9, null);
					}
					updatePS.setString(10, sp.getStringParameter("document_root"));
					updatePS.setString(11, sp.getStringParameter("iban"));
					updatePS.setInt(12, firmId);
					updatePS.executeUpdate();

					// The select only tests whether a commission row exists for this firm; its
					// columns are never read.
					sql = "select * from db_d_budget_commisions where firm_id = ?";
					PreparedStatement getBudgetCommisionPS = sp.connection.prepareStatement(sql);
					getBudgetCommisionPS.setInt(1, firmId);
					ResultSet commisionRS = getBudgetCommisionPS.executeQuery();

					// updating budget commision if exists
					if (commisionRS.next()){
						// The update touches every row for the firm, and the insert runs only when
						// none exists, so repeated saves never add a second row. Both take the
						// value from getFloatParameter.
						sql = "update db_d_budget_commisions set commision= ? where firm_id = ?";
						PreparedStatement updateCommisionPS = sp.connection.prepareStatement(sql);
						updateCommisionPS.setFloat(1, sp.getFloatParameter("budget_commision"));
						updateCommisionPS.setInt(2, firmId);
						updateCommisionPS.executeUpdate();
					}else{
						// adding budget commision
						sql = "insert into db_d_budget_commisions (firm_id, commision) values ( ? , ? )";
						PreparedStatement newCommisionPS = sp.connection.prepareStatement(sql);
						newCommisionPS.setInt(1, firmId);
						newCommisionPS.setFloat(2, sp.getFloatParameter("budget_commision"));
						newCommisionPS.executeUpdate();

					}
					sp.out.println("<firm_id>"+ firmId +"</firm_id>");
					sp.out.println("<ok/>");
					
					
				} else if ( sp.user.hasRight("can see public contacts")) {
					//		insert new firm

					String sql = "insert into db_d_firms (name, shortcut, vat_number, company_id," +
					" bank_account, web, email, comment, default_account, document_root, iban)" +
					" values ( ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? )";
					// The insert path writes no commission row. Its eleven placeholders follow the
					// column list, and default_account is handled as in the update.
					PreparedStatement addFirmPS = sp.connection.prepareStatement(sql);
					addFirmPS.setString(1, sp.getStringParameter("name"));
					addFirmPS.setString(2, sp.getStringParameter("shortcut"));
					addFirmPS.setString(3, sp.getStringParameter("vat_number"));
					addFirmPS.setString(4, sp.getStringParameter("company_id"));
					addFirmPS.setString(5, sp.getStringParameter("bank_account"));
					addFirmPS.setString(6, sp.getStringParameter("web"));
					addFirmPS.setString(7, sp.getStringParameter("email"));
					addFirmPS.setString(8, sp.getStringParameter("comment"));
					if (sp.getIdParameter("default_account") > -1 ){
						addFirmPS.setInt(9, sp.getIdParameter("default_account"));
					}else{
						addFirmPS.setString(9, null);
					}
					addFirmPS.setString(10, sp.getStringParameter("document_root"));
					addFirmPS.setString(11, sp.getStringParameter("iban"));

					addFirmPS.executeUpdate();
					

					Statement currval = sp.connection.createStatement();
					// currval reads the id that this session's insert just drew from
					// db_d_firms_id_seq, so it must follow the insert on the same connection.
					ResultSet currvalResult = currval.executeQuery("select currval('db_d_firms_id_seq'::text)");
					currvalResult.next();
					firmId = currvalResult.getInt("currval");
					sp.out.println("<firm_id>"+ firmId +"</firm_id>");
					sp.out.println("<ok/>");
					
				}
				// The closing tag is written on both successful paths and also when the right is
				// missing, so the client gets a closed element unless an exception reached the
				// outer catch.
				sp.out.println("</create_or_update_firm>"); // closing main tag
			} // User != null
			sp.connection.close();
		} catch (Exception ex) {
			ExceptionHandler.process(sp, ex);
		}
		
		sp.out.close();
	}
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		processRequest(request, response);
	}
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		processRequest(request, response);
	}
	public String getServletInfo() {
		return "Short description";
	}

}
