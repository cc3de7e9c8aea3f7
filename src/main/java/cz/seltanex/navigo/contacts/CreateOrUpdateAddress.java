/*
 * Saves one address of a firm, then keeps the firm's registered_address and mail_address pointers
 * in step with two checkbox parameters. A visible, non-negative address_id means update in place.
 * Otherwise, if the firm is visible, a new address row is inserted and its id is read back from
 * the PostgreSQL sequence on the same connection. Both paths run the same pair of pointer updates
 * after the address is written, because the id must exist before the firm can reference it.
 * Replies echo the parameters and end with firm_id, address_id and ok inside a
 * create_or_update_address element.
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

public class CreateOrUpdateAddress extends HttpServlet {
	
	public void init (ServletConfig config) throws ServletException{
		super.init (config);
	}

	public void destroy() {
	}
	
	/**
	 * All output goes through sp.out, so the echoed parameters come first and each outcome tag
	 * follows them inside the element; an exception caught by the outer handler skips the closing
	 * tag.
	 */
	protected void processRequest(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException{
		
		
		ServletProperties sp = null;
		try {
			sp = ServletInitializer.initialize(request, response);

			if (sp.user != null){
				sp.out.println("<create_or_update_address>"); // opening main tag
				sp.printReceivedParameters();

				int firm_id = 				sp.getIdParameter("firm_id");
				int address_id = 			sp.getIdParameter("address_id");

				// Update path: both ids must be non-negative and visible to a user with the right.
				// Any other case with a visible firm falls to the insert branch below; for
				// example, address_id -1 with firm_id 7 creates a new address for firm 7.
				if (sp.user.hasRight("can see public contacts") && firm_id > -1 && address_id > -1  && sp.user.canSeeAddress  (address_id) && sp.user.canSeeFirm  (firm_id)){
					
					// update existing address
					
					String sql = "update db_d_addresses set name = ? , street = ? , number = ? ," +
					" city = ? , zip_code = ? , phone = ? , other_phone = ? , fax = ? , web = ? , email = ? ," +
					" state = ?   " +
					"where firm_id = ? and id = ?";
					
					
					
					// Parameters 1-11 follow the SET list and 12-13 bind the WHERE clause, so the
					// row must match both the firm and the address id. A pair that does not match
					// updates no row, and the count returned by executeUpdate is not read.
					PreparedStatement update_address = sp.connection.prepareStatement(sql);
					update_address.setString(1, sp.getStringParameter("name"));
					update_address.setString(2, sp.getStringParameter("street"));
					update_address.setString(3, sp.getStringParameter("number"));
					update_address.setString(4, sp.getStringParameter("city"));
					update_address.setString(5, sp.getStringParameter("zip_code"));
					update_address.setString(6, sp.getStringParameter("phone"));
					update_address.setString(7, sp.getStringParameter("other_phone"));
					update_address.setString(8, sp.getStringParameter("fax"));
					update_address.setString(9, sp.getStringParameter("web"));
					update_address.setString(10, sp.getStringParameter("email"));					
					update_address.setString(11, sp.getStringParameter("state"));					
					update_address.setInt(12, firm_id);
					update_address.setInt(13, address_id);
					update_address.executeUpdate();

					if (sp.getBooleanParameter("registered_address") ){
						//registered address was checked
						sp.out.println("setting registered address");
						sql="update db_d_firms set registered_address = ? where id = ? ";
						PreparedStatement ps = sp.connection.prepareStatement(sql);
						ps.setInt(1, address_id);
						ps.setInt(2, firm_id);
						ps.executeUpdate();
					}else{
						//registered address was unchecked
						sql="update db_d_firms set registered_address = null where registered_address = ? and id = ? ";
						// Clearing applies only when the firm currently points at this address, so
						// unchecking one address never wipes a registered address that belongs to
						// another row.
						PreparedStatement ps = sp.connection.prepareStatement(sql);
						ps.setInt(1, address_id);
						ps.setInt(2, firm_id);
						ps.executeUpdate();
					}

					if (sp.getBooleanParameter("mail_address") ){
						//mail address was checked
						sp.out.println("setting mail address");
						sql="update db_d_firms set mail_address = ? where id = ? ";
						PreparedStatement ps = sp.connection.prepareStatement(sql);
						ps.setInt(1, address_id);
						ps.setInt(2, firm_id);
						ps.executeUpdate();
					}else{
						//mail address was unchecked
						sql="update db_d_firms set mail_address = null where mail_address = ? and id = ? ";
						// The same rule applies to the mail pointer: it becomes NULL only when it
						// currently equals address_id.
						PreparedStatement ps = sp.connection.prepareStatement(sql);
						ps.setInt(1, address_id);
						ps.setInt(2, firm_id);
						ps.executeUpdate();
					}


					
					// On this path both echoed ids are the ones the request sent.
					sp.out.println("<firm_id>"+ firm_id +"</firm_id><address_id>"+ address_id +"</address_id>");
					sp.out.println("<ok/>");
					
					
				} else if ( firm_id > -1  &&  sp.user.hasRight("can see public contacts")  && sp.user.canSeeFirm  (firm_id)) {
					//		insert new address

					String sql = "insert into db_d_addresses (name, street, number, city, zip_code, phone, other_phone, fax, web, email, firm_id , state )" +
					" values ( ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? ) ";
					// In the insert's column list, firm_id is at position 11 and state at 12, so
					// the indexes differ from those in the update above.
					PreparedStatement new_address = sp.connection.prepareStatement(sql);
					new_address.setString(1, sp.getStringParameter("name"));
					new_address.setString(2, sp.getStringParameter("street"));
					new_address.setString(3, sp.getStringParameter("number"));
					new_address.setString(4, sp.getStringParameter("city"));
					new_address.setString(5, sp.getStringParameter("zip_code"));
					new_address.setString(6, sp.getStringParameter("phone"));
					new_address.setString(7, sp.getStringParameter("other_phone"));
					new_address.setString(8, sp.getStringParameter("fax"));
					new_address.setString(9, sp.getStringParameter("web"));
					new_address.setString(10, sp.getStringParameter("email"));
					new_address.setInt(11, firm_id);
					new_address.setString(12, sp.getStringParameter("state"));
					
					// One try spans the insert through the ok tag, so a failure at any step prints
					// failed, leaves the wrapper open for its closing tag and reports through
					// ExceptionHandler.
					try {
						new_address.executeUpdate();
					

					// currval returns the value the sequence last issued in this database session,
					// which is the id just generated by the insert on this same connection. It
					// must follow the insert.
					sql="select currval('db_d_addresses_id_seq'::text)";
					PreparedStatement currval = sp.connection.prepareStatement(sql);
					ResultSet currvalResult = currval.executeQuery();
					currvalResult.next();
					address_id = currvalResult.getInt("currval");
					
					//all address tasks:
					sp.getBooleanParameter("registered_address");
					// These pointer updates run after address_id has been replaced by the
					// generated id, so the firm references the new row.
					if (sp.getBooleanParameter("registered_address") ){
						//registered address was checked
						sp.out.println("setting registered address");
						sql="update db_d_firms set registered_address = ? where id = ? ";
						PreparedStatement ps = sp.connection.prepareStatement(sql);
						ps.setInt(1, address_id);
						ps.setInt(2, firm_id);
						ps.executeUpdate();
					}else{
						//registered address was unchecked
						sql="update db_d_firms set registered_address = null where registered_address = ? and id = ? ";
						PreparedStatement ps = sp.connection.prepareStatement(sql);
						ps.setInt(1, address_id);
						ps.setInt(2, firm_id);
						ps.executeUpdate();
					}

					if (sp.getBooleanParameter("mail_address") ){
						//mail address was checked
						sp.out.println("setting mail address");
						sql="update db_d_firms set mail_address = ? where id = ? ";
						PreparedStatement ps = sp.connection.prepareStatement(sql);
						ps.setInt(1, address_id);
						ps.setInt(2, firm_id);
						ps.executeUpdate();
					}else{
						//mail address was unchecked
						sql="update db_d_firms set mail_address = null where mail_address = ? and id = ? ";
						PreparedStatement ps = sp.connection.prepareStatement(sql);
						ps.setInt(1, address_id);
						ps.setInt(2, firm_id);
						ps.executeUpdate();
					}


					// Here address_id is the generated id, not the value the request carried.
					sp.out.println("<firm_id>"+ firm_id +"</firm_id><address_id>"+ address_id +"</address_id>");
					sp.out.println("<ok/>");
					
					} catch	(Exception ex) {
						sp.out.println("<failed/>");
						ExceptionHandler.process(sp, ex);
					}

					Statement currval = sp.connection.createStatement();
					ResultSet currvalResult = currval.executeQuery("select currval('db_d_addresses_id_seq'::text)");
					currvalResult.next();
					address_id = currvalResult.getInt("currval");
				}
				sp.out.println("</create_or_update_address>"); // closing main tag
			} // User != null
			sp.connection.close();
		} catch (Exception ex) {
			ExceptionHandler.process(sp, ex);
		}
			

		
		sp.out.close();
	}
	
	/**
	 * GET and POST are handled identically.
	 */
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
