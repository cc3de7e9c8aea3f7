/*
 * Unlinks a person from a firm by deleting their row in db_x_persons_firms and answers in XML.
 * ServletInitializer supplies the user, writer and connection; the ids must be non-negative and
 * the user must see the firm and the person and hold the right can see public contacts before the
 * delete runs.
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

public class RemovePersonFromFirm extends HttpServlet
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
	    
	    if(sp.user != null)
	    {
		sp.out.println("<remove_person_from_firm>");
		sp.printReceivedParameters();
		
		int firmId = sp.getIdParameter("firm_id");
		int personId = sp.getIdParameter("person_id");
		
		// The visibility calls come before the right check here, but && still skips all of them
		// when either id is negative.
		if(personId > -1 && firmId > -1 && sp.user.canSeeFirm(firmId) && sp.user.canSeePerson(personId) && sp.user.hasRight("can see public contacts"))
		{
		    
		    String q = "delete from db_x_persons_firms where person_id = ? and firm_id = ?";
		    PreparedStatement s1 = sp.connection.prepareStatement(q);
		    s1.setInt(1, personId);
		    s1.setInt(2, firmId);
		    // There is no local try, so a failing delete goes to the outer catch: neither <ok/>
		    // nor the closing tag is printed and ExceptionHandler reports the error. A delete
		    // matching no row still prints <ok/>.
		    s1.executeUpdate();
		    sp.out.println("<ok/>");
		    
		}
		
		sp.out.println("</remove_person_from_firm>");
	    }
	    // Reached only when nothing above threw.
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
