/*
 * Links one address to one contact group and answers with an XML element. ServletInitializer
 * builds the shared request context in sp, which provides the output writer, connection, user and
 * parameter access. The code looks up the firm that owns the address, then inserts a row into the
 * address/group link table only if every id is non-negative and the user passes all right and
 * visibility checks. The insert result is reported as ok or failed. The connection is closed
 * before the writer, and other exceptions go to ExceptionHandler.
 */
package cz.seltanex.navigo.contacts;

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

public class AddAddressToContactGroup extends HttpServlet {

	@Override
    public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	public void destroy() {
	}

	protected void processRequest(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		ServletProperties sp = null;
		try {
			sp = ServletInitializer.initialize(request, response);
			if (sp.user != null) {
				sp.out.println("<add_address_to_contact_group>");
				sp.printReceivedParameters();
				int addressId = sp.getIdParameter("address_id");
				int groupId = sp.getIdParameter("group_id");
				// Starts at -2 so that the visibility check below fails when no firm can be found.
				// For example, if address_id is -1 or the select returns no row, firmId stays -2
				// and nothing is inserted.
				int firmId = -2;
				if(addressId > -1) {
					String q = "select firm_id from db_d_addresses where id = ?";
					PreparedStatement s0 = sp.connection.prepareStatement(q);
					s0.setInt(1, addressId);
					ResultSet rs0 = s0.executeQuery();
					if (rs0.next())  firmId = rs0.getInt("firm_id");
				}
				// If any check fails, no status child is written and the element is left empty.
				if(addressId > -1 && groupId > -1 && firmId > -1 && sp.user.hasRight("can see public contacts") && sp.user.canSeeGroupOfContacts(groupId)&& sp.user.canSeeAddress(addressId)&& sp.user.canSeeFirm(firmId)) {
					String q = "insert into db_x_addresses_contact_groups " +
							"(group_id, address_id) values ( ? , ? )";
					PreparedStatement s1 = sp.connection.prepareStatement(q);
					s1.setInt(1, groupId);
					s1.setInt(2, addressId);

					// Insert errors are reported here as <failed/> instead of being passed to
					// ExceptionHandler, so the closing tag is still written.
					try {
						s1.executeUpdate();
						sp.out.println("<ok/>");
					} catch (Exception ex) {
						sp.out.println("<failed/>");
					}
				}
				sp.out.println("</add_address_to_contact_group>");
			}
			sp.connection.close();
		} catch (Exception ex) {
			ExceptionHandler.process(sp, ex);
		}
		// Runs after both the normal path and the exception path.
		sp.out.close();
	}

	@Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	@Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		processRequest(request, response);
	}

	@Override
    public String getServletInfo() {
		return "Short description";
	}
}
