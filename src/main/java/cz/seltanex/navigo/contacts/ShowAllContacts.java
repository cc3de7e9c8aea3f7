/*
 * Lists every non-deleted firm and person the user may see, as XML under show_all_contacts, with
 * firms sorted by name and persons by surname and then name. It runs two plain queries that read
 * no request parameters and filters each row through the user's canSeeFirm or canSeePerson check.
 * GET and POST both go through processRequest, which takes its connection, writer and user from
 * ServletInitializer.initialize.
 */
package cz.seltanex.navigo.contacts;

import static cz.seltanex.navigo.helpers.ServletProperties.escapeXml;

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

/**
 * No fields; each request works only with locals.
 */
public class ShowAllContacts extends HttpServlet {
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
        ServletProperties sp = null;
        try{
            sp = ServletInitializer.initialize(request, response);
            // Without a user nothing is printed and only the connection and writer are closed.
            if (sp.user != null){
                sp.out.println("<show_all_contacts>");
                sp.printSystemDataXML();
                // Without this right the response holds only the system data inside
                // show_all_contacts.
                if(sp.user.hasRight("can see public contacts")){
                    // The database does the sorting, and the visibility filter below only drops
                    // rows, so the printed firms keep the name order.
                    String dbQuery = "select id,name,shortcut from db_d_firms where deleted = false order by name asc";
                    PreparedStatement ps = sp.connection.prepareStatement(dbQuery);
                    ResultSet rs = ps.executeQuery();
                    sp.out.println("<firms>");
                    while(rs.next()){
                        // Firms hidden from the user are left out; the firms element is printed
                        // even when none remain.
                        if(sp.user.canSeeFirm(rs.getInt("id"))){
                            String inner_query="<firm>";
                            inner_query+="<name>";
                            inner_query+=escapeXml(rs.getString("name"));
                            inner_query+="</name>";
                            inner_query+="<shortcut>";
                            inner_query+=escapeXml(rs.getString("shortcut"));
                            inner_query+="</shortcut>";
                            inner_query+="<id>";
                            inner_query+=rs.getInt("id");
                            inner_query+="</id>";
                            inner_query+="</firm>";
                            inner_query+="";
                            sp.out.println(inner_query);
                        }
                    }
                    sp.out.println("</firms>");
                    // "asc" applies to name only; surname uses SQL's default order, which is also
                    // ascending.
                    dbQuery = "select id,surname,name,second_name,title_before,title_after from db_d_persons where deleted = false order by surname, name asc";
                    ps = sp.connection.prepareStatement(dbQuery);
                    // Reuses rs and ps for the person query; the firm results are no longer needed
                    // at this point.
                    rs = ps.executeQuery();
                    sp.out.println("<persons>");
                    while(rs.next()){
                        // Persons hidden from the user are omitted, and the persons element is
                        // printed even if it ends up empty.
                        if(sp.user.canSeePerson(rs.getInt("id"))){
                            String inner_query="<person>";
                            inner_query+="<id>";
                            inner_query+=rs.getInt("id");
                            inner_query+="</id>";
                            inner_query+="<name>";
                            inner_query+=escapeXml(rs.getString("name"));
                            inner_query+="</name>";
                            inner_query+="<second_name>";
                            inner_query+=escapeXml(rs.getString("second_name"));
                            inner_query+="</second_name>";
                            inner_query+="<surname>";
                            inner_query+=escapeXml(rs.getString("surname"));
                            inner_query+="</surname>";
                            inner_query+="<title_before>";
                            inner_query+=escapeXml(rs.getString("title_before"));
                            inner_query+="</title_before>";
                            inner_query+="<title_after>";
                            inner_query+=escapeXml(rs.getString("title_after"));
                            inner_query+="</title_after>";
                            inner_query+="</person>";
                            inner_query+="";
                            sp.out.println(inner_query);
                        }
                    }
                    sp.out.println("</persons>");
                }
                sp.out.println("</show_all_contacts>");
            }
            // Reached only without an exception; failures jump to the catch block.
            sp.connection.close();
        } catch(Exception ex){
            // Errors from initialization or from either query are passed to ExceptionHandler with
            // the current sp.
            ExceptionHandler.process(sp,ex);
        }
        // Closes the writer on both the normal and the exception path.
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
        // GET and POST run the same listing.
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
