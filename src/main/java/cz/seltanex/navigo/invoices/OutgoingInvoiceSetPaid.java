/*
 * Servlet that records settlement data on one outgoing invoice: the paid flag, a finishing
 * comment, the settlement amount and the accepted flag, all taken from request parameters. The
 * reply is an XML envelope that echoes the received parameters. Only users with the invoices
 * supervisor right get the update and the ok marker; other users get an empty envelope.
 */
package cz.seltanex.navigo.invoices;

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

public class OutgoingInvoiceSetPaid extends HttpServlet
{
	
	public void init (ServletConfig config) throws ServletException
	{
		super.init (config);
	}
	
	public void destroy ()
	{
	}
	
	protected void processRequest (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		ServletProperties sp = null;
		try
		{
			sp = ServletInitializer.initialize (request, response);
			
			if (sp.user != null)
			{
				sp.out.println ("<outgoing_invoice_set_paid>");
				// Parameters are echoed before the rights check, so a refused request still shows
				// what was sent.
				sp.printReceivedParameters ();
				
				if (sp.user.hasRight ("is invoices supervisor"))
				{
					// Each call writes all four columns at once, with the comment parameter going
					// to finishing_comment; there is no partial update.
					String q = "update db_d_outgoing_invoices set paid = ? , finishing_comment = ? , settlement = ? , accepted = ? where id = ? ";
					PreparedStatement s1 = sp.connection.prepareStatement (q);
					s1.setBoolean (1, sp.getBooleanParameter ("paid") );
					s1.setString (2, sp.getStringParameter ("comment") );
					s1.setFloat (3, sp.getFloatParameter ("settlement") );
					s1.setBoolean (4, sp.getBooleanParameter ("accepted") );
					s1.setInt (5, sp.getIdParameter ("invoice_id") );
					
					s1.executeUpdate ();
					
					// The ok marker follows any update that does not throw, whatever number of
					// rows it touched.
					sp.out.println ("<invoice_id>" + sp.getIdParameter ("invoice_id") + "</invoice_id>" + "<ok/>");
				}
				
				sp.out.println ("</outgoing_invoice_set_paid>");
			}
			// Exceptions skip the close and the closing tag and go to ExceptionHandler.
			sp.connection.close ();
		}
		catch (Exception ex) { ExceptionHandler.process (sp, ex); }
		sp.out.close ();
	}
	
	protected void doGet (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		processRequest (request, response);
	}
	protected void doPost (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		processRequest (request, response);
	}
	public String getServletInfo ()
	{
		return "Short description";
	}
}
