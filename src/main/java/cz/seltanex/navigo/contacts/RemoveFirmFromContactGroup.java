/*
 * Removes a firm from a contact group and reports the outcome as an XML element. After
 * ServletInitializer supplies the user, writer and connection, the firm and group ids are read,
 * and the delete on db_x_firms_contact_groups runs only for non-negative ids and a user who holds
 * the right can see public contacts and may see both the group and the firm.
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

public class RemoveFirmFromContactGroup extends HttpServlet
{

    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
    }

    public void destroy()
    {

    }

	
    protected void processRequest(HttpServletRequest request, 
				  HttpServletResponse response)
        throws ServletException, IOException
    {
	ServletProperties sp = null;
	try
	{
	    sp = ServletInitializer.initialize(request, response);
	    if (sp.user != null) 
	    {
		sp.out.println("<remove_firm_from_contact_group>");
		sp.printReceivedParameters();

		int firmId = sp.getIdParameter("firm_id");
		int groupId = sp.getIdParameter("group_id");
		
		// The firm id is taken directly from the request, so no owner lookup is needed; if any
		// check fails the element holds neither <ok/> nor <failed/>.
		if (groupId > -1 && firmId > -1  &&
		    sp.user.hasRight("can see public contacts") && 
		    sp.user.canSeeGroupOfContacts(groupId) && 
		    sp.user.canSeeFirm(firmId)
		    )
		{
		    String q = "delete from db_x_firms_contact_groups where group_id = ? and firm_id = ? ";
		    PreparedStatement s1 =
			sp.connection.prepareStatement(q);
			
		    s1.setInt(1, groupId);
		    s1.setInt(2, firmId);
		    try
		    {
			// A delete that matches no row still counts as success, since the returned count is
			// not checked; an SQL error is caught here so the closing tag is still printed.
			s1.executeUpdate();
			sp.out.println("<ok/>");
		    }
		    catch (Exception ex)
		    {
			sp.out.println("<failed/>");
		    }
		}
		
		
		sp.out.println("</remove_firm_from_contact_group>");
	    }

	    sp.connection.close();
	}
	catch (Exception ex)
	{
	    ExceptionHandler.process(sp, ex);
	}

	sp.out.close();
    }


    protected void doGet(HttpServletRequest request,
			 HttpServletResponse response)
	throws ServletException, IOException
    {
	processRequest(request, response);
    }

	
    protected void doPost(HttpServletRequest request, 
			  HttpServletResponse response)
	throws ServletException, IOException
    {
	processRequest(request, response);
    }

  
   public String getServletInfo()
    {
	return "Short description";
    }
}
