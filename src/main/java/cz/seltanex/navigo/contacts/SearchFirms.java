/*
 * Searches firms by text and prints them as XML under search_firms. Each firm comes with its
 * registered and mail addresses, its default-account employee and, when asked, an
 * invoice-correction flag, followed by the firm marked active in db_h_system_properties. The
 * search text is normalized as in SearchContacts, and each resulting term becomes one LIKE
 * condition on db_h_contacts_dumb_fulltext joined to db_d_firms. GET and POST both run
 * processRequest, which takes the connection, writer, user and parameters from
 * ServletInitializer.initialize.
 */
package cz.seltanex.navigo.contacts;

import static cz.seltanex.navigo.helpers.ServletProperties.escapeXml;

import cz.seltanex.navigo.helpers.CommonXMLParts;
import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ServletInitializer;
import cz.seltanex.navigo.helpers.ServletProperties;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds no fields; all per-request data are locals in processRequest.
 */
public class SearchFirms extends HttpServlet {
    /** 
     * Initializes the servlet.
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }
    /** 
     * Destroys the servlet.
     */
    @Override
    public void destroy() {
        
    }
    /** 
     * Processes requests for both HTTP <code>GET</code> and <code>POST</code> methods
     * @param request servlet request
     * @param response servlet response
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        // Kept outside the try so that the catch block and the closing of the writer can use it.
        ServletProperties sp = null;
        try{
            sp = ServletInitializer.initialize(request, response);
            // With no user, nothing is printed and only the connection and writer are closed.
            if (sp.user != null){
                sp.out.println("<search_firms>");
                sp.printSystemDataXML();
                // The possible accounts and outcome categories printed after this block lie
                // outside the check, so any logged-in user receives them.
                if(sp.user.hasRight("can see public contacts")){
                    String search_string = sp.getStringParameter("search_string");
                    // Replaces @ / : . , ( ) " ' and backslash with spaces so they separate words.
                    search_string = search_string.replaceAll("[@/\\:.,\\(\\)\"\\'\\\\]", " ");
                    // The trailing space ensures indexOf(" ", start) always finds a space, so the
                    // last word does not make substring throw.
                    search_string+=" ";
                    search_string = search_string.toLowerCase();
                    // collapse the input into words separated by single spaces, terminated by "+"
                    String searchString = "";
                    int start=0;
                    // Example: "ACME  s.r.o." becomes "acme  s r o " and collapses to "acme s r o
                    // ". After the final space is replaced it is "acme s r o+", which yields one
                    // term, "acme s r o".
                    while(start<search_string.length()){
                        String searchPart = search_string.substring(start, search_string.indexOf(" ",start));
                        searchPart = searchPart.trim();
                        if(searchPart.length()>0){
                            searchString+=searchPart+" ";
                        }
                        start = search_string.indexOf(" ", start)+1;
                    }
                    if (searchString.length()>0){
                        searchString = searchString.substring(0,searchString.length()-1)+"+";
                    } else{
                        searchString = "";
                    }
                    String output = "<used_parameters><search_string>";
                    output+=escapeXml(searchString);
                    output+="</search_string>";
                    // used_parameters is closed at once because, unlike the contact search,
                    // nothing else is echoed into it.
                    output+="</used_parameters>";
                    output+="";
                    sp.out.println(output);
                    ArrayList<String> searchStrings = new ArrayList<String>();

                    int startPosition=0;
                    // The split is on "+", so spaces stay inside a term and only a "+" the user
                    // typed creates separate conditions.
                    while(startPosition<searchString.length()){
                        String searchPart = searchString.substring(startPosition, searchString.indexOf("+",startPosition));
                        searchPart = searchPart.trim();
                        if(searchPart.length()>0){
                            searchStrings.add(searchPart);
                        }
                        startPosition = searchString.indexOf("+", startPosition)+1;
                    }
                    // "distinct d.*" lists a firm once even when several fulltext rows match it.
                    // The join on f.firm_id means only firms referenced by some fulltext row can
                    // appear. With no terms, every such non-deleted firm is listed.
                    String dbQuery = "select distinct d.* from db_h_contacts_dumb_fulltext f, db_d_firms d"
                            +" where d.deleted = false and d.id = f.firm_id ";
                    Iterator it = searchStrings.iterator();
                    while(it.hasNext()){
                        it.next();
                        // One placeholder per term, bound in the same order by the loop below.
                        dbQuery+=" and text like ? ";
                        dbQuery+=("");
                    }
                    PreparedStatement ps = sp.connection.prepareStatement(dbQuery);
                    int paramIndex = 1;
                    for(String searchPart : searchStrings){
                        // The % on both sides lets each term match anywhere in the text column.
                        ps.setString(paramIndex++, "%"+searchPart+"%");
                    }
                    ResultSet rs = ps.executeQuery();
                    while(rs.next()){
                        // The opening tag is only built here and not printed yet, so skipping an
                        // invisible firm leaves no partial element in the output.
                        String inner_query="<firm>";
                        if(!sp.user.canSeeFirm(rs.getInt("id"))){
                            continue;
                        }
                        inner_query+="<id>";
                        inner_query+=rs.getString("id");
                        inner_query+="</id>";
                        inner_query+="<name>";
                        inner_query+=escapeXml(rs.getString("name"));
                        inner_query+="</name>";
                        inner_query+="<shortcut>";
                        inner_query+=escapeXml(rs.getString("shortcut"));
                        inner_query+="</shortcut>";
                        inner_query+="<vat_number>";
                        inner_query+=escapeXml(rs.getString("vat_number"));
                        inner_query+="</vat_number>";
                        inner_query+="<company_id>";
                        inner_query+=rs.getString("company_id");
                        inner_query+="</company_id>";
                        inner_query+="<bank_account>";
                        inner_query+=escapeXml(rs.getString("bank_account"));
                        inner_query+="</bank_account>";
                        inner_query+="";
                        sp.out.println(inner_query);
                        // check_invoices is read again for each firm.
                        if(sp.getBooleanParameter("check_invoices")){
                            // count(id) always returns exactly one row, which is why next() below
                            // is called without checking its result.
                            String queryCorrectionRequested = "select count(id) as count from db_d_incomming_invoices where "
                                    +"firm_id = "+rs.getString("id")+" and correction_requested = true";
                            Statement correctionRequestedStatement = sp.connection.createStatement();
                            ResultSet correctionRequestedRS = correctionRequestedStatement.executeQuery(queryCorrectionRequested);
                            correctionRequestedRS.next();
                            // Any flagged invoice prints an empty marker element; otherwise an XML
                            // comment is printed, which XML parsers ignore.
                            if(correctionRequestedRS.getInt("count") > 0){
                                sp.out.println("<invoices_correction_requested/>");
                            } else{
                                sp.out.println("<!-- no correction requested -->");
                            }
                        }

                        // The extra firm_id condition ties the address to this firm, so an id that
                        // points to another firm's address or to a deleted address prints nothing.
                        dbQuery = "select * from db_d_addresses where id = ? and firm_id = ? and deleted = false";
                        ps = sp.connection.prepareStatement(dbQuery);
                        // JDBC getInt returns 0 for SQL NULL, so a firm without a registered
                        // address looks up id 0.
                        ps.setInt(1, rs.getInt("registered_address"));
                        ps.setInt(2, rs.getInt("id"));
                        ResultSet rs_registered_address = ps.executeQuery();
                        if(rs_registered_address.next()){
                            inner_query="<registered_address>";
                            inner_query+="<id>";
                            inner_query+=rs_registered_address.getString("id");
                            inner_query+="</id>";
                            inner_query+="<name>";
                            inner_query+=escapeXml(rs_registered_address.getString("name"));
                            inner_query+="</name>";
                            inner_query+="<street>";
                            inner_query+=escapeXml(rs_registered_address.getString("street"));
                            inner_query+="</street>";
                            inner_query+="<number>";
                            inner_query+=escapeXml(rs_registered_address.getString("number"));
                            inner_query+="</number>";
                            inner_query+="<city>";
                            inner_query+=escapeXml(rs_registered_address.getString("city"));
                            inner_query+="</city>";
                            inner_query+="<state>";
                            inner_query+=escapeXml(rs_registered_address.getString("state"));
                            inner_query+="</state>";
                            inner_query+="<zip_code>";
                            inner_query+=escapeXml(rs_registered_address.getString("zip_code"));
                            inner_query+="</zip_code>";
                            inner_query+="</registered_address>";
                            inner_query+="";
                            sp.out.println(inner_query);
                        }

                        // Same firm-bound lookup as above, this time for the firm's mail address.
                        dbQuery = "select * from db_d_addresses where id = ? and firm_id = ? and deleted = false";
                        ps = sp.connection.prepareStatement(dbQuery);
                        ps.setInt(1, rs.getInt("mail_address"));
                        ps.setInt(2, rs.getInt("id"));
                        ResultSet rs_mail_address = ps.executeQuery();
                        if(rs_mail_address.next()){
                            inner_query="<mail_address>";
                            inner_query+="<id>";
                            inner_query+=rs_mail_address.getString("id");
                            inner_query+="</id>";
                            inner_query+="<name>";
                            inner_query+=escapeXml(rs_mail_address.getString("name"));
                            inner_query+="</name>";
                            inner_query+="<street>";
                            inner_query+=escapeXml(rs_mail_address.getString("street"));
                            inner_query+="</street>";
                            inner_query+="<number>";
                            inner_query+=escapeXml(rs_mail_address.getString("number"));
                            inner_query+="</number>";
                            inner_query+="<city>";
                            inner_query+=escapeXml(rs_mail_address.getString("city"));
                            inner_query+="</city>";
                            inner_query+="<state>";
                            inner_query+=escapeXml(rs_mail_address.getString("state"));
                            inner_query+="</state>";
                            inner_query+="<zip_code>";
                            inner_query+=escapeXml(rs_mail_address.getString("zip_code"));
                            inner_query+="</zip_code>";
                            inner_query+="</mail_address>";
                            inner_query+="";
                            sp.out.println(inner_query);
                        }

                        // Since getInt gives 0 for SQL NULL, firms without a default account skip
                        // the employee block.
                        if(rs.getInt("default_account")>0){
                            sp.out.println("<default_account>");
                            sp.out.println(CommonXMLParts.employeeData(sp.connection,rs.getInt("default_account")));
                            sp.out.println("</default_account>");
                        }

                        // Closes the firm element whose opening was printed before the invoice
                        // flag, the addresses and the account data.
                        inner_query = "</firm>";
                        sp.out.println(inner_query);
                    }
                    sp.out.println("<active_firm>");
                    // The join with system properties picks the firm whose id is stored as
                    // active_firm_id. If there is no such firm, active_firm is printed empty.
                    dbQuery = "select d.* from db_d_firms d, db_h_system_properties s where s.active_firm_id = d.id ";
                    ps = sp.connection.prepareStatement(dbQuery);
                    ResultSet rs_activeFirm = ps.executeQuery();
                    // The active firm is printed with the same fields and addresses as a matched
                    // firm, without the invoice flag or the default-account block.
                    if(rs_activeFirm.next()){
                        String inner_query="";
                        inner_query+="<id>";
                        inner_query+=rs_activeFirm.getString("id");
                        inner_query+="</id>";
                        inner_query+="<name>";
                        inner_query+=escapeXml(rs_activeFirm.getString("name"));
                        inner_query+="</name>";
                        inner_query+="<shortcut>";
                        inner_query+=escapeXml(rs_activeFirm.getString("shortcut"));
                        inner_query+="</shortcut>";
                        inner_query+="<vat_number>";
                        inner_query+=escapeXml(rs_activeFirm.getString("vat_number"));
                        inner_query+="</vat_number>";
                        inner_query+="<company_id>";
                        inner_query+=rs_activeFirm.getString("company_id");
                        inner_query+="</company_id>";
                        inner_query+="<bank_account>";
                        inner_query+=escapeXml(rs_activeFirm.getString("bank_account"));
                        inner_query+="</bank_account>";
                        inner_query+="";
                        sp.out.println(inner_query);
                        // The address must belong to the active firm itself, as in the per-firm
                        // lookups above.
                        dbQuery = "select * from db_d_addresses where id = ? and firm_id = ? and deleted = false";
                        ps = sp.connection.prepareStatement(dbQuery);
                        ps.setInt(1, rs_activeFirm.getInt("registered_address"));
                        ps.setInt(2, rs_activeFirm.getInt("id"));
                        ResultSet rs_registered_address = ps.executeQuery();
                        if(rs_registered_address.next()){
                            inner_query="<registered_address>";
                            inner_query+="<id>";
                            inner_query+=rs_registered_address.getString("id");
                            inner_query+="</id>";
                            inner_query+="<name>";
                            inner_query+=escapeXml(rs_registered_address.getString("name"));
                            inner_query+="</name>";
                            inner_query+="<street>";
                            inner_query+=escapeXml(rs_registered_address.getString("street"));
                            inner_query+="</street>";
                            inner_query+="<number>";
                            inner_query+=escapeXml(rs_registered_address.getString("number"));
                            inner_query+="</number>";
                            inner_query+="<city>";
                            inner_query+=escapeXml(rs_registered_address.getString("city"));
                            inner_query+="</city>";
                            inner_query+="<state>";
                            inner_query+=escapeXml(rs_registered_address.getString("state"));
                            inner_query+="</state>";
                            inner_query+="<zip_code>";
                            inner_query+=escapeXml(rs_registered_address.getString("zip_code"));
                            inner_query+="</zip_code>";
                            inner_query+="</registered_address>";
                            inner_query+="";
                            sp.out.println(inner_query);
                        }
                        dbQuery = "select * from db_d_addresses where id = ? and firm_id = ? and deleted = false";
                        ps = sp.connection.prepareStatement(dbQuery);
                        ps.setInt(1, rs_activeFirm.getInt("mail_address"));
                        ps.setInt(2, rs_activeFirm.getInt("id"));
                        ResultSet rs_mail_address = ps.executeQuery();
                        if(rs_mail_address.next()){
                            inner_query="<mail_address>";
                            inner_query+="<id>";
                            inner_query+=rs_mail_address.getString("id");
                            inner_query+="</id>";
                            inner_query+="<name>";
                            inner_query+=escapeXml(rs_mail_address.getString("name"));
                            inner_query+="</name>";
                            inner_query+="<street>";
                            inner_query+=escapeXml(rs_mail_address.getString("street"));
                            inner_query+="</street>";
                            inner_query+="<number>";
                            inner_query+=escapeXml(rs_mail_address.getString("number"));
                            inner_query+="</number>";
                            inner_query+="<city>";
                            inner_query+=escapeXml(rs_mail_address.getString("city"));
                            inner_query+="</city>";
                            inner_query+="<state>";
                            inner_query+=escapeXml(rs_mail_address.getString("state"));
                            inner_query+="</state>";
                            inner_query+="<zip_code>";
                            inner_query+=escapeXml(rs_mail_address.getString("zip_code"));
                            inner_query+="</zip_code>";
                            inner_query+="</mail_address>";
                            inner_query+="";
                            sp.out.println(inner_query);
                        }
                    }
                    sp.out.println("</active_firm>");
                }
                sp.out.println(CommonXMLParts.possibleAccounts(sp));
                // Outcome categories come from CommonXMLParts.getOCsXML, called with -1, and are
                // wrapped in their own element.
                sp.out.println("<outcome_categories>");
                sp.out.println(CommonXMLParts.getOCsXML(sp,-1));
                sp.out.println("</outcome_categories>");
                sp.out.println("</search_firms>");
            }
            // Reached only on the normal path; an exception goes straight to the catch block.
            sp.connection.close();
        } catch(Exception e){
            // Any failure, including SQL errors, goes to ExceptionHandler with whatever sp holds
            // at that point.
            ExceptionHandler.process(sp,e);
        }
        // Runs on both paths, after the handler has written its output.
        sp.out.close();
    }
    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /** 
     * Handles the HTTP <code>GET</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        // GET and POST share processRequest, so parameters are handled identically.
        processRequest(request, response);
    }
    
    /** 
     * Handles the HTTP <code>POST</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        processRequest(request, response);
    }
    
    /** 
     * Returns a short description of the servlet.
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }
    // </editor-fold>
}
