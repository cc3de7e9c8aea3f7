/*
 * Removes one address from a contact group for a signed-in user and answers with a small XML
 * element. processRequest gets the user, writer and connection from ServletInitializer, reads both
 * ids, looks up the firm that owns the address, and deletes the link row only when the ids are
 * usable and every visibility check passes. The reply holds <ok/> once the delete runs, <failed/>
 * if it throws, and neither when a check fails.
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

public class RemoveAddressFromContactGroup extends HttpServlet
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
	    // Without a user this servlet writes nothing, though the connection is still closed below.
	    if (sp.user != null) 
	    {
		sp.out.println("<remove_address_from_contact_group>");
		sp.printReceivedParameters();

		int addressId = sp.getIdParameter("address_id");
		int groupId = sp.getIdParameter("group_id");
		
		// -2 marks an unknown owner: an invalid address id or a missing address row leaves firmId
		// below zero, so the check below refuses the delete. A NULL firm_id reads as 0 through
		// getInt and passes the range test, leaving the decision to canSeeFirm(0).
		int firmId = -2;
		if (addressId > -1)
		{
		    String q = "select firm_id from db_d_addresses where id = ?";
		    PreparedStatement s0 = sp.connection.prepareStatement(q);
		    s0.setInt(1, addressId);
		    ResultSet rs0 = s0.executeQuery();
		    if (rs0.next())
		    {
			firmId = rs0.getInt("firm_id");
		    }
		}

		// && stops at the first false term, so the rights checks never run for a negative id.
		if (addressId > -1 && groupId > -1 && firmId > -1  &&
		    sp.user.hasRight("can see public contacts") && 
		    sp.user.canSeeGroupOfContacts(groupId) && 
		    sp.user.canSeeAddress(addressId) &&
		    sp.user.canSeeFirm(firmId)
		    )
		{
		    String q = "delete from db_x_addresses_contact_groups where group_id = ? and address_id = ? ";
		    PreparedStatement s1 =
			sp.connection.prepareStatement(q);
			
		    s1.setInt(1, groupId);
		    s1.setInt(2, addressId);
		    
		    try
		    {
			// The update count is ignored, so removing a link that does not exist still prints
			// <ok/>.
			s1.executeUpdate();
			sp.out.println("<ok/>");
		    }
		    catch (Exception ex)
		    {
			sp.out.println("<failed/>");
		    }
		}
		
		
		sp.out.println("</remove_address_from_contact_group>");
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
