/*
 * Links one person to one contact group and answers with an XML element. After ServletInitializer
 * fills sp and the parameters are echoed, the code inserts into the person/group link table. This
 * happens only when both ids are non-negative, the user has the public-contacts right, and the
 * user can see both the group and the person. The insert outcome is reported as ok or failed, and
 * other exceptions go to ExceptionHandler.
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

public class AddPersonToContactGroup extends HttpServlet {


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
				sp.out.println("<add_person_to_contact_group>");
				sp.printReceivedParameters();
				int personId = sp.getIdParameter("person_id");
				int groupId = sp.getIdParameter("group_id");
				// Ids are checked before the rights, so a negative id never reaches
				// canSeeGroupOfContacts or canSeePerson.
				if(personId > -1 && groupId > -1 &&
                        sp.user.hasRight("can see public contacts") &&
                        sp.user.canSeeGroupOfContacts(groupId) &&
                        sp.user.canSeePerson(personId)) {
					String q = "insert into db_x_persons_contact_groups " +
							"(group_id, person_id) values ( ? , ? )";
					PreparedStatement s1 = sp.connection.prepareStatement(q);
					s1.setInt(1, groupId);
					s1.setInt(2, personId);

					// Only the insert is guarded here, so a rejected row yields <failed/> inside a
					// complete element.
					try {
						s1.executeUpdate();
						sp.out.println("<ok/>");
					} catch (Exception ex) {
						sp.out.println("<failed/>");
					}
				}
				sp.out.println("</add_person_to_contact_group>");
			}
			sp.connection.close();
		} catch (Exception ex) {
			ExceptionHandler.process(sp, ex);
		}
		// The writer is closed on both the normal path and the exception path.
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
