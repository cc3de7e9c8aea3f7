/*
 * Builds an XML page describing one firm: the full contact group tree with markers for the groups
 * the firm belongs to, the firm's own fields, its budget commission, addresses, linked persons
 * with their contact groups and addresses, and its default account. processRequest reads firm_id,
 * gates everything on the public-contacts right, then writes the tree through
 * printContactGroupTree and printChildContactGroupsTree, which recurse over parent_id. Firm
 * details follow only when the user can see the firm, while the account list, tasks and diary are
 * appended for any user with the right. Output, connection, parameters and user all come from the
 * ServletProperties built per request, and exceptions go to ExceptionHandler.
 */
package cz.seltanex.navigo.contacts;

import cz.seltanex.navigo.diary.DiaryXMLFactory;
import cz.seltanex.navigo.helpers.CommonXMLParts;
import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ParametersChecker;
import cz.seltanex.navigo.helpers.ServletInitializer;
import cz.seltanex.navigo.helpers.ServletProperties;
import cz.seltanex.navigo.tasks.TasksXMLFactory;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ShowFirmDetails extends HttpServlet
{

  /**
   * Escapes element text by replacing & before <, > and ", so that the entities added by the later
   * replacements stay intact. Null is returned as is.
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

  /**
   * Writes each direct child of group_id as an open contact_group element, recurses into it so
   * that grandchildren nest inside it, then closes it; the recursion stops at groups with no
   * children. lst holds the ids of the groups the firm is linked to, and because Integer.equals
   * compares values, contains finds them even though new Integer objects are created.
   */
  private void printChildContactGroupsTree(int group_id, ServletProperties sp, List lst) throws Exception{
		PreparedStatement s = sp.connection.prepareStatement("select * from db_d_contact_groups where parent_id = ? ");
		s.setInt(1, group_id);
		ResultSet rs = s.executeQuery();
		while(rs.next()){
			String o = "<contact_group><id>" + rs.getString("id") + "</id>"
			+ "<name>" + escapeXml(rs.getString("name")) + "</name>"
			+ "<comment>" + escapeXml(rs.getString("comment")) + "</comment>"
			+ "";
			// Groups the user may not see are still listed with name and comment; they only carry
			// a protected marker.
			if ( ! sp.user.canSeeGroupOfContacts(rs.getInt("id")) ){
				o += "<protected/>" + "";
			}
			if ( lst.contains(new Integer( rs.getInt("id") )) ){
				o+= "<contains_this_firm/>" + "";
			}
			sp.out.println(o);
			printChildContactGroupsTree(rs.getInt("id"), sp, lst);
			sp.out.println("</contact_group>");
		}
	}
  
  /**
   * Entry point for one root group: prints the group with the given id and hands its children to
   * printChildContactGroupsTree, so the closing tag written here wraps the whole subtree. If no
   * row has that id, nothing is printed.
   */
  private void printContactGroupTree(int group_id, ServletProperties sp, List lst) throws Exception{
		PreparedStatement s = sp.connection.prepareStatement("select * from db_d_contact_groups where id = ? ");
		s.setInt(1, group_id);
		ResultSet rs = s.executeQuery();
		if ( rs.next() ){
			String o = "<contact_group><id>" + rs.getString("id") + "</id>"
			+ "<name>" + escapeXml(rs.getString("name")) + "</name>"
			+ "<comment>" + escapeXml(rs.getString("comment")) + "</comment>"
			+ "";
			if ( ! sp.user.canSeeGroupOfContacts(group_id) ){
				o += "<protected/>" + "";
			}
			if ( lst.contains(new Integer(group_id)) ){
				o+= "<contains_this_firm/>" + "";
			}
			sp.out.println(o);
			printChildContactGroupsTree(group_id, sp, lst);
			sp.out.println("</contact_group>");
		}
	}   
  
  protected void processRequest(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
		ServletProperties sp = null;
		try
		{
			sp = ServletInitializer.initialize(request, response);
    	if (sp.user != null) {

    	sp.out.println("<firm_details>");

    	sp.out.println(sp.getSystemDataXML());

    	// Stays -1 when firm_id is absent and becomes -2 when it is not an integer, such as 12a.
    	// Either value is still passed to the queries, checks and printers below.
    	int firm_id = -1;
    	if ( sp.parameters.get("firm_id") != null ){
    		try { 
    			firm_id = Integer.parseInt( (String) sp.parameters.get("firm_id") ); 
    		}catch ( NumberFormatException e){
    			firm_id = -2;
    		}
    	}
   
    	sp.out.println( "<used_parameters>" + sp.getUsedParameter("firm_id") + "</used_parameters>" );
    	
		if ( sp.user.hasRight("can see public contacts") ){
			// Collects the ids of every group the firm is linked to, so the tree printer can mark
			// them with contains_this_firm.
			PreparedStatement s = sp.connection.prepareStatement("select group_id from db_x_firms_contact_groups where firm_id = ?");
			s.setInt(1, firm_id );
			List contains_lst = new ArrayList();
			ResultSet rs = s.executeQuery();
			while (rs.next()){
				contains_lst.add( new Integer(rs.getInt("group_id")) ); 
			}
	    	
			// Root groups are the ones with no parent; each root starts its own recursive walk.
			rs = sp.connection.prepareStatement("select id from db_d_contact_groups where parent_id is null").executeQuery();
	    	
			sp.out.println("<contact_groups>");
			while (rs.next()){
				printContactGroupTree(rs.getInt("id"), sp, contains_lst);
			}
			sp.out.println("</contact_groups>");

			// Only the firm details are gated by this check. The account list, tasks and diary
			// printed after it appear for any user holding the contacts right.
			if ( sp.user.canSeeFirm(firm_id) ){

	    	/* details */
	    	PreparedStatement ps = sp.connection.prepareStatement("select * from db_d_firms where id = ? and deleted = false");
	    	ps.setInt(1, firm_id);
	    	ResultSet rrs = ps.executeQuery();

	    	PreparedStatement b_ps = sp.connection.prepareStatement("select * from db_d_budget_commisions where firm_id = ? ");
	    	b_ps.setInt(1, firm_id);
	    	ResultSet b_rs = b_ps.executeQuery();

	    	// A firm that is missing or deleted yields no row, so its details, addresses, persons
	    	// and default account are all skipped.
	    	if ( rrs.next() ){
	    		String data = "<id>" + rrs.getString("id") + "</id>"
	    			+ "<name>" + escapeXml(rrs.getString("name")) + "</name>"
	    			+ "<shortcut>" + escapeXml(rrs.getString("shortcut")) + "</shortcut>"
	    			+ "<company_id>" + escapeXml(rrs.getString("company_id")) + "</company_id>"
	    			+ "<vat_number>" + escapeXml(rrs.getString("vat_number")) + "</vat_number>"
	    			+ "<bank_account>" + escapeXml(rrs.getString("bank_account")) + "</bank_account>"
	    			+ "<web>" + escapeXml(rrs.getString("web")) + "</web>"
	    			+ "<email>" + escapeXml(rrs.getString("email")) + "</email>"
	    			+ "<comment>" + escapeXml(rrs.getString("comment")) + "</comment>"
	    			+ "<document_root>" + escapeXml(rrs.getString("document_root")) + "</document_root>"
	    			+ "<iban>" + escapeXml(rrs.getString("iban")) + "</iban>"
	    			+ "";
    	
	    		sp.out.println(data);

	    		// Only the first commission row is used; a firm without one is reported with 0.
	    		if ( b_rs.next() ){
	    			sp.out.println( "<budget_commision>" + b_rs.getFloat("commision") + "</budget_commision>" );
	    		}else{
	    			sp.out.println( "<budget_commision>0</budget_commision>" );
	    		}

    			// Sorting on the concatenation of city, street and name orders the addresses by
    			// city first, then street, then name.
    			PreparedStatement a_s = sp.connection.prepareStatement("select * from db_d_addresses where firm_id = ? and deleted = false order by city||street||name asc");
    			a_s.setInt(1, rrs.getInt("id"));
    			ResultSet a_rs = a_s.executeQuery();
    			
    			while ( a_rs.next() ){
    				if (!sp.user.canSeeAddress(a_rs.getInt("id"))) continue;
    				/* <address> */
    				String address_data = "<address><id>" + a_rs.getString("id") + "</id>"
    					+ "<name>" + escapeXml(a_rs.getString("name")) + "</name>"
    					+ "<street>" + escapeXml(a_rs.getString("street")) + "</street>"
    					+ "<number>" + escapeXml(a_rs.getString("number")) + "</number>"
    					+ "<city>" + escapeXml(a_rs.getString("city")) + "</city>"
    					+ "<state>" + escapeXml(a_rs.getString("state")) + "</state>"
    					+ "<zip_code>" + escapeXml(a_rs.getString("zip_code")) + "</zip_code>"
    					+ "<phone>" + escapeXml(a_rs.getString("phone")) + "</phone>"
    					+ "<other_phone>" + escapeXml(a_rs.getString("other_phone")) + "</other_phone>"
    					+ "<fax>" + escapeXml(a_rs.getString("fax")) + "</fax>"
    					+ "<web>" + escapeXml(a_rs.getString("web")) + "</web>"
    					+ "<email>" + escapeXml(a_rs.getString("email")) + "</email>"
    					+ "";
    				sp.out.println(address_data);
    				// registered_address and mail_address are compared as strings with the address
    				// id, and the null check avoids calling equals on a missing value. Both
    				// markers can appear on the same address.
    				if ( rrs.getString("registered_address") != null ){
    					if ( rrs.getString("registered_address").equals(a_rs.getString("id")) ){
    						sp.out.println("<registered_address/>");
    					}
    				}
    				if ( rrs.getString("mail_address") != null ){
    					if ( rrs.getString("mail_address").equals(a_rs.getString("id")) ){
    						sp.out.println("<mail_address/>");
    					}
    				}

    				/* contact groups of this address */
    				PreparedStatement b_cg_s = sp.connection.prepareStatement(
    					"select * from db_d_contact_groups d, db_x_addresses_contact_groups x where x.group_id = d.id and x.address_id = ?");
    				b_cg_s.setInt(1, a_rs.getInt("id"));
    				ResultSet b_cg_rs = b_cg_s.executeQuery();
    				sp.out.println( "<contact_groups>" );
    				while ( b_cg_rs.next() ){
    					String contact_group_data = "<contact_group><id>" + b_cg_rs.getString("id") + "</id>"
    						+ "<name>" + escapeXml(b_cg_rs.getString("name")) + "</name>"
    						+ "<comment>" + escapeXml(b_cg_rs.getString("comment")) + "</comment>"
    						+ "</contact_group>"
    						+ "";
    					sp.out.println(contact_group_data);
    				}
    				sp.out.println( "</contact_groups>" );
    				/* end of contact groups of this address */

    				sp.out.println("</address>");
    				/* </address> */
    			} 

    			// The link table's phone, mobile, other phone, fax and email columns are aliased
    			// with an f prefix because p.* brings columns of the same names from the person
    			// row. The aliased set goes into the person element, and the person's own values
    			// go into personal_data.
    			PreparedStatement p = sp.connection.prepareStatement("select f.grade as grade, f.department as department, f.phone as fphone, f.mobile_phone as fmobile_phone, f.other_phone as fother_phone, f.fax as ffax, f.email as femail, p.* from db_x_persons_firms f, db_d_persons p where f.firm_id = ? and f.person_id = p.id and p.deleted = false order by surname, name asc");
    			p.setInt(1, rrs.getInt("id"));
    			ResultSet rrrs = p.executeQuery();
    			// Persons the user cannot see are skipped before anything of theirs is written.
    			while ( rrrs.next()  ){
    				/* <person> */
    				if (!sp.user.canSeePerson(rrrs.getInt("id"))) continue;
    				String firm_person_data = "<person><id>" + rrrs.getInt("id") + "</id>"
    					+ "<phone>" + escapeXml(rrrs.getString("fphone")) + "</phone>"
    					+ "<email>" + escapeXml(rrrs.getString("femail")) + "</email>"
    					+ "<grade>" + escapeXml(rrrs.getString("grade")) + "</grade>"
    					+ "<department>" + escapeXml(rrrs.getString("department")) + "</department>"
    					+ "<mobile_phone>" + escapeXml(rrrs.getString("fmobile_phone")) + "</mobile_phone>"
    					+ "<other_phone>" + escapeXml(rrrs.getString("fother_phone")) + "</other_phone>"
    					+ "<fax>" + escapeXml(rrrs.getString("ffax")) + "</fax>"
    					+ "";
    				sp.out.println(firm_person_data);

    				// Name day and date of birth pass through ParametersChecker.checkNull before
    				// escaping, unlike the other fields here.
    				String person_data = "<personal_data><id>" + rrrs.getString("id") + "</id>"
    					+ "<salutation>" + escapeXml(rrrs.getString("salutation")) + "</salutation>"
    					+ "<name>" + escapeXml(rrrs.getString("name")) + "</name>"
    					+ "<second_name>" + escapeXml(rrrs.getString("second_name")) + "</second_name>"
    					+ "<surname>" + escapeXml(rrrs.getString("surname")) + "</surname>"
    					+ "<title_before>" + escapeXml(rrrs.getString("title_before")) + "</title_before>"
    					+ "<title_after>" + escapeXml(rrrs.getString("title_after")) + "</title_after>"
    					+ "<name_day_day>" + escapeXml(ParametersChecker.checkNull(rrrs.getString("name_day_day"))) + "</name_day_day>"
    					+ "<name_day_month>" + escapeXml(ParametersChecker.checkNull(rrrs.getString("name_day_month"))) + "</name_day_month>"
    					+ "<date_of_birth>" + escapeXml(ParametersChecker.checkNull(rrrs.getString("date_of_birth"))) + "</date_of_birth>"
    					+ "<phone>" + escapeXml(rrrs.getString("phone")) + "</phone>"
    					+ "<mobile_phone>" + escapeXml(rrrs.getString("mobile_phone")) + "</mobile_phone>"
    					+ "<comment>" + escapeXml(rrrs.getString("comment")) + "</comment>"
    					+ "<email>" + escapeXml(rrrs.getString("email")) + "</email>"
    					+ "<street>" + escapeXml(rrrs.getString("street")) + "</street>"
    					+ "<city>" + escapeXml(rrrs.getString("city")) + "</city>"
    					+ "<number>" + escapeXml(rrrs.getString("number")) + "</number>"
    					+ "<state>" + escapeXml(rrrs.getString("state")) + "</state>"
    					+ "<zip_code>" + escapeXml(rrrs.getString("zip_code")) + "</zip_code>"
    					+ "</personal_data>"
    					+ "";
    				sp.out.println(person_data);

    				/* relevant addresses of this person */
    				PreparedStatement addr_stmt = sp.connection.prepareStatement("select * from db_x_persons_addresses pa, db_d_addresses a where a.id = pa.address_id and pa.person_id = ? order by a.name ");
    				// This query runs here but is read only after the contact groups have been
    				// written, so in the output the person's groups come before
    				// relevant_addresses.
    				addr_stmt.setInt(1, rrrs.getInt("id"));
    				ResultSet addr_rs = addr_stmt.executeQuery();

    				/* contact groups of this person */
    				PreparedStatement b_cg_s1 = sp.connection.prepareStatement(
    					"select * from db_d_contact_groups d, db_x_persons_contact_groups x where x.group_id = d.id and x.person_id = ?");
    				b_cg_s1.setInt(1, rrrs.getInt("id"));
    				ResultSet b_cg_rs1 = b_cg_s1.executeQuery();
    				sp.out.println( "<contact_groups>" );
    				while ( b_cg_rs1.next() ){
    					String contact_group_data = "<contact_group><id>" + b_cg_rs1.getString("id") + "</id>"
    						+ "<name>" + escapeXml(b_cg_rs1.getString("name")) + "</name>"
    						+ "<comment>" + escapeXml(b_cg_rs1.getString("comment")) + "</comment>"
    						+ "</contact_group>"
    						+ "";
    					sp.out.println(contact_group_data);
    				}
    				sp.out.println( "</contact_groups>" );
    				/* end of contact groups of this person */

    				sp.out.println("<relevant_addresses>");
    				while ( addr_rs.next() ){
    					// Linked addresses the user cannot see are left out of relevant_addresses.
    					if (!sp.user.canSeeAddress(addr_rs.getInt("id"))) continue;
    					String address_data = "<address><id>" + addr_rs.getString("id") + "</id>"
    						+ "<name>" + escapeXml(addr_rs.getString("name")) + "</name>"
    						+ "</address>"
    						+ "";
    					sp.out.println(address_data);
    				}
    				sp.out.println("</relevant_addresses>");
    				/* end of relevant addresses of this person */

    				sp.out.println("</person>");
    				/* </person> */
    			}
    	
	    			// rrs is still on the firm row after the address and person loops, because
	    			// those loops use their own result sets. A default_account above 0 adds that
	    			// employee's data.
	    			if ( rrs.getInt("default_account") > 0 ){
	    				sp.out.println("<default_account>");
	    				sp.out.println( CommonXMLParts.employeeData(sp.connection, rrs.getInt("default_account")) );
	    				sp.out.println("</default_account>");
	    			}
	    		} //rrs
			} //can see firm
			sp.out.println(CommonXMLParts.possibleAccounts(sp));
			// Tasks and diary are printed for the parsed firm_id, which is -1 or -2 when the
			// parameter was missing or not a number.
			TasksXMLFactory.printTasksForFirm(sp, firm_id);
			DiaryXMLFactory.printDiaryForFirm(sp, firm_id);
    	} //can see contacts
    	sp.out.println("</firm_details>");
		} //main if
		// Reached on the normal path, including when there is no logged-in user.
		sp.connection.close();
		}catch(Exception e){
			ExceptionHandler.process(sp, e);
		}
		// The writer is closed both after success and after a handled exception.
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
