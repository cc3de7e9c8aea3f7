/*
 * Answers GET and POST with an XML document listing the firms, persons and addresses that belong
 * to one contact group. Both HTTP methods go to processRequest, which gets a ServletProperties
 * from ServletInitializer. That object holds the output writer, the database connection, the
 * request parameters and the logged-in user, and all output goes through it. Each list is filtered
 * row by row through the user's visibility checks, and text values pass through escapeXml before
 * being placed between tags. Any exception is handed to ExceptionHandler with the same
 * ServletProperties, and the writer is closed at the end in both cases.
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

public class ShowContactGroup extends HttpServlet
{


	/**
	 * Escapes &, <, > and " for use in element text. The ampersand is replaced first so that
	 * entities created by the later replacements are not escaped again: a<b becomes a&lt;b rather
	 * than a&amp;lt;b. Null is returned unchanged.
	 */
	private static String escapeXml(String s)
	{
		if (s == null) return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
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
    	// Without a logged-in user nothing is written, but the connection is still closed below.
    	if (sp.user != null) {

	
	sp.out.println("<show_contact_group>");

	sp.printSystemDataXML();
	// Only a non-negative id leads to the lists; for a lower value the element holds just the
	// system data.
	int groupId = sp.getIdParameter("group_id"); 
	if ( groupId > -1 ){
		// Without this right the element is closed with no firm, person or address lists.
		if ( sp.user.hasRight("can see public contacts") ){
			String q = "select id,name,shortcut from db_d_firms f, db_x_firms_contact_groups x where f.deleted = false and x.group_id = ? and x.firm_id = f.id order by name asc";
			PreparedStatement s1 = sp.connection.prepareStatement(q);
			s1.setInt(1,groupId);
			ResultSet rs1 = s1.executeQuery();
			sp.out.println("<firms>");
			while ( rs1.next() ){
				// Visibility is checked per firm after the query, so hidden firms are dropped
				// while the output is written rather than excluded in SQL.
				if (!sp.user.canSeeFirm(rs1.getInt("id"))) continue;
				String o = "<firm>"
					+ "<name>" + escapeXml(rs1.getString("name")) + "</name>"
					+ "<shortcut>" + escapeXml(rs1.getString("shortcut")) + "</shortcut>"
					+ "<id>" + rs1.getInt("id") + "</id>"
					+ "</firm>"
					+ "";
				sp.out.println(o);
			}
			sp.out.println("</firms>");

			q = "select id,surname,name,second_name,title_before,title_after from db_d_persons p, db_x_persons_contact_groups x where x.group_id = ? and p.deleted = false and p.id = x.person_id order by surname, name asc";
			PreparedStatement s2 = sp.connection.prepareStatement(q);
			s2.setInt(1,groupId);
			ResultSet rs2 = s2.executeQuery();
			sp.out.println("<persons>");
			while ( rs2.next() ){				
				// The same per-row check applies to persons; a skipped row writes nothing, not
				// even an empty person element.
				if (!sp.user.canSeePerson(rs2.getInt("id"))) continue;
				String o = "<person>"
					+ "<id>" + rs2.getInt("id") + "</id>"
					+ "<name>" + escapeXml(rs2.getString("name")) + "</name>"
					+ "<second_name>" + escapeXml(rs2.getString("second_name")) + "</second_name>"
					+ "<surname>" + escapeXml(rs2.getString("surname")) + "</surname>"
					+ "<title_before>" + escapeXml(rs2.getString("title_before")) + "</title_before>"
					+ "<title_after>" + escapeXml(rs2.getString("title_after")) + "</title_after>"
					+ "</person>"
					+ "";
				sp.out.println(o);
			}
			sp.out.println("</persons>");

			q = "select a.id as id,a.name,a.city,f.shortcut,f.id as fid from db_d_firms f, db_d_addresses a, db_x_addresses_contact_groups x where a.deleted = false and f.deleted = false and f.id = a.firm_id and x.group_id = ? and x.address_id = a.id order by name asc ";
			PreparedStatement s3 = sp.connection.prepareStatement(q);
			s3.setInt(1,groupId);
			ResultSet rs3 = s3.executeQuery();
			sp.out.println("<addresses>");
			while ( rs3.next() ){				
				// An address is shown only when both its owning firm and the address itself pass
				// the user's checks.
				if (!sp.user.canSeeFirm(rs3.getInt("fid"))) continue;
				if (!sp.user.canSeeAddress(rs3.getInt("id"))) continue;
				String o = "<address><id>" + rs3.getString("id") + "</id>"
					+ "<name>" + escapeXml(rs3.getString("name")) + "</name>"
					+ "<city>" + escapeXml(rs3.getString("city")) + "</city>"
					+ "<firm><shortcut>" + escapeXml(rs3.getString("shortcut")) + "</shortcut>"
					+ "<id>" + rs3.getString("fid") + "</id></firm></address>"
					+ "";
				sp.out.println(o);
			}
			sp.out.println("</addresses>");
		}
	}
	
	sp.out.println("</show_contact_group>");

	}
	sp.connection.close();
	}catch(Exception ex){
		// Any exception, including one from closing the connection, is passed with the
		// ServletProperties to ExceptionHandler; in that case the close call above is not reached.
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
