/*
 * Answers a contact search with an XML document built under search_contacts. The request's search
 * text is normalized into LIKE terms and run against db_h_contacts_dumb_fulltext, optionally
 * narrowed to firms with a given default account and to the contact groups ticked in the request.
 * Each matching fulltext row points at a person, an address or a firm. processRequest looks that
 * record up, checks the user's visibility rights and prints it as a found_contact element. GET and
 * POST both go through processRequest, which takes its writer, connection, user and parameters
 * from the ServletProperties returned by ServletInitializer.initialize.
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
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet declares no fields, so everything a request needs lives in locals of processRequest
 * and nothing is shared between concurrent requests.
 */
public class SearchContacts extends HttpServlet {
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
        // Declared outside the try so that the catch block and the final writer close can still
        // reach it.
        ServletProperties sp = null;
        try{
            sp = ServletInitializer.initialize(request, response);
            // When initialize yields no user, no XML is printed and only the connection and writer
            // are closed.
            if (sp.user != null){
                sp.out.println("<search_contacts>");
                // A get that returns null means the key is absent or mapped to null, and the key
                // is removed before the system data is printed.
                if(sp.parameters.get("search_string")==null){
                    sp.parameters.remove("search_string");
                }
                sp.printSystemDataXML();
                // Without this right the response holds only the system data inside an empty
                // search_contacts element.
                if(sp.user.hasRight("can see public contacts")){
                    String search_string = sp.getStringParameter("search_string");
                    // The characters @ / : . , ( ) " ' and backslash become spaces, so they act as
                    // word breaks; for example "Novak, Jan" becomes "Novak  Jan".
                    search_string = search_string.replaceAll("[@/\\:.,\\(\\)\"\\'\\\\]", " ");
                    // The appended space guarantees that indexOf(" ", start) finds a space on
                    // every pass of the loop below; without it the last word would give substring
                    // an end index of -1 and throw.
                    search_string+=" ";
                    search_string = search_string.toLowerCase();
                    // collapse the input into words separated by single spaces, terminated by "+"
                    String searchString = "";
                    // Walks the text one space-delimited chunk at a time and drops the empty
                    // chunks left by repeated spaces: "novak  jan " yields "novak", "" and "jan",
                    // giving "novak jan ".
                    int start=0;
                    while(start<search_string.length()){
                        String searchPart = search_string.substring(start, search_string.indexOf(" ",start));
                        searchPart = searchPart.trim();
                        if(searchPart.length()>0){
                            searchString+=searchPart+" ";
                        }
                        start = search_string.indexOf(" ", start)+1;
                    }
                    if (searchString.length()>0){
                        // Swaps the final space for "+", so "novak jan " becomes "novak jan+".
                        searchString = searchString.substring(0,searchString.length()-1)+"+";
                    } else{
                        // No words leaves an empty string, which the result loop later treats as
                        // "no text criterion".
                        searchString = "";
                    }
                    // used_parameters stays open here because the selected group ids are echoed
                    // inside it before it is closed further down.
                    String output = "<used_parameters><search_string>";
                    output+=escapeXml(searchString);
                    output+="</search_string>";
                    output+="";
                    sp.out.println(output);
                    ArrayList<String> searchStrings = new ArrayList<String>();

                    // This split is on "+", not on spaces, so "novak jan+" yields the single term
                    // "novak jan", matched as one contiguous substring. A "+" typed by the user
                    // survives the character filter, so the input "a+b" becomes "a+b+" and gives
                    // two terms, "a" and "b", each a separate condition.
                    int startPosition=0;
                    while(startPosition<searchString.length()){
                        String searchPart = searchString.substring(startPosition, searchString.indexOf("+",startPosition));
                        searchPart = searchPart.trim();
                        if(searchPart.length()>0){
                            searchStrings.add(searchPart);
                        }
                        startPosition = searchString.indexOf("+", startPosition)+1;
                    }
                    int account_id = sp.getIdParameter("account_id");

                    String dbQuery = "";
                    // A non-negative account id switches to a join with db_d_firms and keeps only
                    // fulltext rows whose firm has that default account.
                    if(account_id>-1){
                        dbQuery = "select distinct s.*, f.default_account from db_h_contacts_dumb_fulltext s, db_d_firms f where "
                        + " f.id = s.firm_id and f.default_account = "+account_id+" ";
                        dbQuery+=("");
                    } else{
                        // "where true" lets every later condition be appended uniformly with a
                        // leading "and".
                        dbQuery = "select distinct * from db_h_contacts_dumb_fulltext where true ";
                    }
                    Iterator it = searchStrings.iterator();
                    while(it.hasNext()){
                        it.next();
                        // Adds one placeholder per term in list order. The binding loop below
                        // fills them in the same order, so the count and the positions must stay
                        // in step.
                        dbQuery+=" and text like ? ";
                        dbQuery+=("");
                    }
                    // Each ticked group adds an "or" to this clause. With groups 2 and 5 it
                    // becomes "where false or group_id = 2 or group_id = 5". With none ticked it
                    // stays "where false", which matches nothing, so the clause is applied only
                    // when num_groups is above zero.
                    String searchGroups = "where false ";
                    PreparedStatement ps_select_groups  = sp.connection.prepareStatement("select * from db_d_contact_groups");
                    ResultSet rs_contactGrupsDefinitions = ps_select_groups.executeQuery();
                    int num_groups = 0;
                    if(rs_contactGrupsDefinitions.isAfterLast()){
                        searchGroups+=" or true )";
                    } else {
                        while(rs_contactGrupsDefinitions.next()){
                            // Each group is switched on by a request flag named "group_" plus its
                            // id, for example group_5.
                            boolean param = sp.getBooleanParameter("group_"+rs_contactGrupsDefinitions.getInt("id"));
                            if(param==true){
                                // Echoes the selected group inside used_parameters, which is why
                                // the closing tag is printed only after this loop.
                                sp.out.println("<group>"+rs_contactGrupsDefinitions.getInt("id")+"</group>");
                                searchGroups+=" or group_id = "+rs_contactGrupsDefinitions.getInt("id")+" ";
                                num_groups++;
                            }
                        }
                    }
                    // Each filter extends the previous string, so firm_filter holds all three
                    // conditions. A row passes only if its person, its address and its firm are
                    // each either null or linked to a selected group.
                    String person_filter = dbQuery+" and (person_id in (select person_id from db_x_persons_contact_groups "
                    +searchGroups+" ) or person_id is null) ";
                    String address_filter = person_filter+" and (address_id in (select address_id from db_x_addresses_contact_groups "
                    +searchGroups+" ) or address_id is null) ";
                    String firm_filter = address_filter+" and (firm_id in (select firm_id from db_x_firms_contact_groups "
                    +searchGroups+" ) or firm_id is null) ";
                    // Without selected groups, dbQuery keeps only the text and account conditions.
                    if(num_groups>0){
                        dbQuery = firm_filter+"";
                    }
                    sp.out.println("</used_parameters>");
                    PreparedStatement ps = sp.connection.prepareStatement(dbQuery);
                    int paramIndex = 1;
                    for(String searchPart : searchStrings){
                        // Wrapping each term in % makes LIKE match it anywhere in the text column.
                        ps.setString(paramIndex++, "%"+searchPart+"%");
                    }
                    ResultSet rs = ps.executeQuery();
                    // With no term, no account and no group selected, the loop ends after the
                    // first next() and no contact is listed. An empty form therefore prints
                    // nothing instead of every fulltext row.
                    while(rs.next() && (searchString.length()>0 || account_id>-1 || num_groups>0) ){
                        String inner_query ="";
                        // The kind of contact is chosen by which id column is non-null: person
                        // first, then address, otherwise firm.
                        if(rs.getString("person_id") != null){
                            // Joining db_x_persons_firms gives one row per firm the person is
                            // linked to, so a person with two firm links can produce two
                            // found_contact elements; deleted persons give no rows.
                            dbQuery = "select x.*, p.* from db_d_persons p, db_x_persons_firms x where p.id = ? and p.id=x.person_id and p.deleted=false ";
                            ps = sp.connection.prepareStatement(dbQuery);
                            ps.setInt(1,rs.getInt("person_id"));
                            ResultSet rs_persons = ps.executeQuery();
                            while(rs_persons.next()){
                                // A link is skipped if either the person or that firm is hidden
                                // from the user, while the same person's other visible links are
                                // still printed.
                                if(!sp.user.canSeePerson(rs_persons.getInt("id")) || !sp.user.canSeeFirm(rs_persons.getInt("firm_id"))) continue;
                                inner_query="<found_contact><person>";
                                inner_query+="<id>";
                                inner_query+=rs_persons.getString("id");
                                inner_query+="</id>";
                                inner_query+="<title_before>";
                                inner_query+=escapeXml(rs_persons.getString("title_before"));
                                inner_query+="</title_before>";
                                inner_query+="<title_after>";
                                inner_query+=escapeXml(rs_persons.getString("title_after"));
                                inner_query+="</title_after>";
                                inner_query+="<name>";
                                inner_query+=escapeXml(rs_persons.getString("name"));
                                inner_query+="</name>";
                                inner_query+="<second_name>";
                                inner_query+=escapeXml(rs_persons.getString("second_name"));
                                inner_query+="</second_name>";
                                inner_query+="<surname>";
                                inner_query+=escapeXml(rs_persons.getString("surname"));
                                inner_query+="</surname>";
                                inner_query+="</person>";
                                inner_query+="<phone>";
                                inner_query+=escapeXml(rs_persons.getString("phone"));
                                inner_query+="</phone>";
                                inner_query+="<other_phone>";
                                inner_query+=escapeXml(rs_persons.getString("other_phone"));
                                inner_query+="</other_phone>";
                                inner_query+="<mobile_phone>";
                                inner_query+=escapeXml(rs_persons.getString("mobile_phone"));
                                inner_query+="</mobile_phone>";
                                inner_query+="<email>";
                                inner_query+=escapeXml(rs_persons.getString("email"));
                                inner_query+="</email>";
                                inner_query+="<firm>";
                                inner_query+="";
                                inner_query+="";
                                // The firm element is left open here, shortFirmData's output is
                                // printed inside it, and the next lines close it together with
                                // found_contact.
                                sp.out.println(inner_query);
                                sp.out.println(CommonXMLParts.shortFirmData(sp.connection, rs_persons.getInt("firm_id")));
                                inner_query = "</firm></found_contact>";
                                inner_query+="";
                                sp.out.println(inner_query);
                            }
                        } else{
                            if(rs.getString("address_id")!= null){
                                // Deleted addresses return no row, so nothing is printed for them.
                                dbQuery = "select * from db_d_addresses where id = ? and deleted = false";
                                ps = sp.connection.prepareStatement(dbQuery);
                                ps.setInt(1,rs.getInt("address_id"));
                                ResultSet rs_addresses = ps.executeQuery();
                                if(rs_addresses.next()){
                                    // Both the address and the firm that owns it must be visible
                                    // to the user.
                                    if(sp.user.canSeeAddress(rs_addresses.getInt("id"))&& sp.user.canSeeFirm(rs_addresses.getInt("firm_id")) ){
                                        inner_query="<found_contact><address>";
                                        inner_query+="<id>";
                                        inner_query+=rs_addresses.getString("id");
                                        inner_query+="</id>";
                                        inner_query+="<name>";
                                        inner_query+=escapeXml(rs_addresses.getString("name"));
                                        inner_query+="</name>";
                                        inner_query+="<city>";
                                        inner_query+=escapeXml(rs_addresses.getString("city"));
                                        inner_query+="</city>";
                                        inner_query+="</address>";
                                        inner_query+="<phone>";
                                        inner_query+=escapeXml(rs_addresses.getString("phone"));
                                        inner_query+="</phone>";
                                        inner_query+="<other_phone>";
                                        inner_query+=escapeXml(rs_addresses.getString("other_phone"));
                                        inner_query+="</other_phone>";
                                        inner_query+="<email>";
                                        inner_query+=escapeXml(rs_addresses.getString("email"));
                                        inner_query+="</email>";
                                        inner_query+="<firm>";
                                        inner_query+="";
                                        inner_query+="";
                                        sp.out.println(inner_query);
                                        sp.out.println(CommonXMLParts.shortFirmData(sp.connection, rs_addresses.getInt("firm_id")));
                                        inner_query = "</firm></found_contact>";
                                        inner_query+="";
                                        sp.out.println(inner_query);
                                    }
                                }
                            } else{
                                // A firm row is printed only when the firm is not deleted and is
                                // visible, and only with name, shortcut and email, without nested
                                // firm data.
                                dbQuery = "select id, name, shortcut, email from db_d_firms where id = ? and deleted = false";
                                ps = sp.connection.prepareStatement(dbQuery);
                                ps.setInt(1,rs.getInt("firm_id"));
                                ResultSet rs_firms = ps.executeQuery();
                                if(rs_firms.next()){
                                    if(sp.user.canSeeFirm(rs_firms.getInt("id"))){
                                        inner_query="<found_contact><firm>";
                                        inner_query+="<id>";
                                        inner_query+=rs_firms.getString("id");
                                        inner_query+="</id>";
                                        inner_query+="<name>";
                                        inner_query+=escapeXml(rs_firms.getString("name"));
                                        inner_query+="</name>";
                                        inner_query+="<shortcut>";
                                        inner_query+=escapeXml(rs_firms.getString("shortcut"));
                                        inner_query+="</shortcut>";
                                        inner_query+="</firm>";
                                        inner_query+="<email>";
                                        inner_query+=escapeXml(rs_firms.getString("email"));
                                        inner_query+="</email>";
                                        inner_query+="</found_contact>";
                                        inner_query+="";
                                        sp.out.println(inner_query);
                                    }
                                }
                            }
                        }
                    }

                    // Contact groups and possible accounts follow all results, still inside
                    // search_contacts.
                    sp.out.println(CommonXMLParts.contactGroups(sp));
                    sp.out.println(CommonXMLParts.possibleAccounts(sp));
                }
                sp.out.println("</search_contacts>");
            }
            // Reached only when no exception occurred; any exception jumps to the catch block
            // first.
            sp.connection.close();
        } catch(Exception ex){
            // Failures from any step, including the SQL calls, are passed to ExceptionHandler
            // together with whatever sp holds at that point.
            ExceptionHandler.process(sp,ex);
        }
        // Runs on both the normal and the exception path, after the handler has had its chance to
        // write.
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
        // GET and POST share one code path, so the same parameters are read either way.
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
