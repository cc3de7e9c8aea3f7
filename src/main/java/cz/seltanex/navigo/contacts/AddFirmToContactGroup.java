/*
 * Links one firm to one contact group and answers with an XML element. After ServletInitializer
 * fills sp, the code echoes the received parameters. It inserts into the firm/group link table
 * only when both ids are non-negative, the user has the public-contacts right, and the user can
 * see both the group and the firm. A failed insert is reported as failed rather than passed to
 * ExceptionHandler. A null user gets no output element.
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

public class AddFirmToContactGroup extends HttpServlet {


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
				sp.out.println("<add_firm_to_contact_group>");
				sp.printReceivedParameters();
				int firmId = sp.getIdParameter("firm_id");
				int groupId = sp.getIdParameter("group_id");
				// A negative id from getIdParameter stops the request before the database is
				// touched. In that case only the opening and closing tags are written.
				if(firmId > -1 && groupId > -1 &&
                        sp.user.hasRight("can see public contacts") &&
                        sp.user.canSeeGroupOfContacts(groupId) &&
                        sp.user.canSeeFirm(firmId)) {

					String q = "insert into db_x_firms_contact_groups " +
							"(group_id, firm_id) values ( ? , ? )";
					PreparedStatement s1 = sp.connection.prepareStatement(q);
					s1.setInt(1, groupId);
					s1.setInt(2, firmId);

					// The try covers only the insert, so a rejected row still produces a complete
					// element with <failed/> inside.
					try {
						s1.executeUpdate();
						sp.out.println("<ok/>");
					} catch (Exception ex) {
						sp.out.println("<failed/>");
					}
				}
				sp.out.println("</add_firm_to_contact_group>");
			}
			// The connection is closed on every path that did not throw, including requests with
			// no user.
			sp.connection.close();
		} catch (Exception ex) {
			ExceptionHandler.process(sp, ex);
		}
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
