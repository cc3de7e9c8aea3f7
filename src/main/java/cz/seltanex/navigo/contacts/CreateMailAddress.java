/*
 * Handles a GET or POST by pointing a firm's mail_address column at an existing address row,
 * replying in a small XML-like wrapper. ServletInitializer supplies the request-scoped
 * ServletProperties (user, output writer, database connection) that every step uses. A request
 * without a user gets no wrapper and no update, but the connection and writer are still closed.
 */
package cz.seltanex.navigo.contacts;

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

public class CreateMailAddress extends HttpServlet {
	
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
				sp.out.println("<create_mail_addres>"); // opening main tag
				sp.printReceivedParameters();




				int addressId = 	sp.getIdParameter("address_id");
				int firmId  = 	sp.getIdParameter("firm_id");


				// Needs a non-negative address_id, the 'can see public contacts' right and
				// visibility of both rows; firm_id is checked only through canSeeFirm. If any test
				// fails, the wrapper closes without an ok or failed tag.
				if (addressId > -1 && sp.user.hasRight("can see public contacts") && sp.user.canSeeAddress(addressId) && sp.user.canSeeFirm  (firmId) ){
					// user can do this action
					
					String sql="update db_d_firms set mail_address = ? where id = ? ";
					PreparedStatement ps = sp.connection.prepareStatement(sql);
					ps.setInt(1, addressId);
					ps.setInt(2, firmId);
					// The try covers only the update, so a database failure prints failed inside
					// the wrapper and is passed to ExceptionHandler, and the closing tag still
					// follows.
					try {
						ps.executeUpdate();
						sp.out.println("<ok/>");
					} catch	(Exception ex) {
						sp.out.println("<failed/>");
						ExceptionHandler.process(sp, ex);
					}

					
				}
				sp.out.println("</create_mail_addres>"); // closing main tag
			}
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
