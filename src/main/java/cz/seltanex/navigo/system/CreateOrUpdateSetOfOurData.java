/*
 * Writes one row of db_d_outgoing_invoices_our_data, updating an existing row when a non-negative
 * set_id arrives and inserting a new one otherwise, then answers with an XML envelope that echoes
 * the received parameters. Only users holding "is invoices supervisor" or "can change rights"
 * reach the SQL, and others get just the opening and closing tags. After a successful write, the
 * optional default flag moves the table's default_value marker to this row. The row id reported in
 * set_id comes from the request on update and from the table's id sequence on insert.
 */
package cz.seltanex.navigo.system;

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
 * @input 
 *  - "set_id" - id of set to be updated. If not present, new set will be created.
 *  - "name"
 *  - "company_id" - company ID number
 *  - "vat_number" - TIN number
 *  - "bank_account"
 *  - "info" - zobrazene info
 *  - "street"
 *  - "number"
 *  - "city"
 *  - "zip_code"
 *  - "state"
 *  - "default" - will replace other default value
 *  - "comment" - neviditelny uzivateli
 *  - "iban"
 * @output
 *  <create_or_update_set_of_our_data>
 *      THE INPUT DATA
 *      <set_id> - identification of created or updated set
 *      <ok/>
 *      <failed/>
 *  </create_or_update_set_of_our_data>
 */
public class CreateOrUpdateSetOfOurData extends HttpServlet {

    /**
     * Initializes the servlet. 
     * Nothing happens here.
     */
    
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    /** 
     * Destroys the servlet.
     */
    
    @Override
    public void destroy(){
    }
    
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        ServletProperties sp = null;
        try{
            sp = ServletInitializer.initialize(request, response);
            // An anonymous caller gets an empty response body, but the connection is still closed
            // below.
            if (sp.user != null){ // user logged in
            
                PreparedStatement s1;
                String q;
                
                sp.out.println("<create_or_update_set_of_our_data>");
                sp.printReceivedParameters();

                // Without either right no SQL runs and no access_denied or failed element is
                // written, so the client sees only the envelope and the echoed parameters.
                if (sp.user.hasRight("is invoices supervisor") || sp.user.hasRight("can change rights")){
                    // Any value of 0 or more selects the update branch and -1 or lower selects the
                    // insert branch, so set_id=7 updates row 7.
                    int setId = sp.getIdParameter("set_id");
                    if (setId > -1){
                        // update
                        q = "update db_d_outgoing_invoices_our_data set name = ? , company_id = ? , vat_number = ? , bank_account = ? , info = ? , street = ? , number = ? , city = ? , zip_code = ? , state = ? , comment = ? , iban = ? where id = ? ";
                        // The twelve data columns are bound in the same order in both branches,
                        // with the id as the thirteenth placeholder here. Updating an id that
                        // matches no row still reports ok, because the update count is never
                        // checked.
                        s1 = sp.connection.prepareStatement(q);
                        s1.setString(1, sp.getStringParameter("name"));
                        s1.setString(2, sp.getStringParameter("company_id"));
                        s1.setString(3, sp.getStringParameter("vat_number"));
                        s1.setString(4, sp.getStringParameter("bank_account"));
                        s1.setString(5, sp.getStringParameter("info"));
                        s1.setString(6, sp.getStringParameter("street"));
                        s1.setString(7, sp.getStringParameter("number"));
                        s1.setString(8, sp.getStringParameter("city"));
                        s1.setString(9, sp.getStringParameter("zip_code"));
                        s1.setString(10, sp.getStringParameter("state"));
                        s1.setString(11, sp.getStringParameter("comment"));
                        s1.setString(12, sp.getStringParameter("iban"));
                        s1.setInt(13, setId);
                        try{
                            // Default handling runs only after the row write succeeds. A failure
                            // in either step lands in the same catch, which prints failed in place
                            // of set_id and ok.
                            s1.executeUpdate();
                            // handle the default value
                            if (sp.getBooleanParameter("default")){
                                // Both statements travel in one prepared string. The first clears
                                // default_value on every row and the second sets it on this id, so
                                // afterwards only this row is marked; in the reverse order the new
                                // default would be cleared again.
                                q = "update db_d_outgoing_invoices_our_data set default_value = false;update db_d_outgoing_invoices_our_data set default_value = true where id = ? ;";
                                PreparedStatement s01 = sp.connection.prepareStatement(q);
                                s01.setInt(1, setId);
                                s01.executeUpdate();
                            }
                            sp.out.println("<set_id>" + setId + "</set_id><ok/>");
                        } catch (Exception ex){
                            sp.out.println("<failed/>");
                            ExceptionHandler.process(sp, ex);
                        }
                    } else {
                        // insert
                        q = "insert into db_d_outgoing_invoices_our_data (name, company_id, vat_number, bank_account, info, street, number, city, zip_code, state, comment, iban) values ( ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? )";
                        s1 = sp.connection.prepareStatement(q);
                        s1.setString(1, sp.getStringParameter("name"));
                        s1.setString(2, sp.getStringParameter("company_id"));
                        s1.setString(3, sp.getStringParameter("vat_number"));
                        s1.setString(4, sp.getStringParameter("bank_account"));
                        s1.setString(5, sp.getStringParameter("info"));
                        s1.setString(6, sp.getStringParameter("street"));
                        s1.setString(7, sp.getStringParameter("number"));
                        s1.setString(8, sp.getStringParameter("city"));
                        s1.setString(9, sp.getStringParameter("zip_code"));
                        s1.setString(10, sp.getStringParameter("state"));
                        s1.setString(11, sp.getStringParameter("comment"));
                        s1.setString(12, sp.getStringParameter("iban"));
                        try {
                            s1.executeUpdate();
                            // In PostgreSQL, currval returns the value this sequence last produced
                            // in the current session. Since id is left out of the insert, that
                            // value is the id this insert just drew, and inserts running in other
                            // sessions do not change it.
                            q = "select currval('db_d_outgoing_invoices_our_data_id_seq'::text)";
                            PreparedStatement s3 = sp.connection.prepareStatement(q);
                            ResultSet rs3 = s3.executeQuery();
                            rs3.next();
                            setId = rs3.getInt("currval");
                            if (sp.getBooleanParameter("default")){
                                q = "update db_d_outgoing_invoices_our_data set default_value = false ;update db_d_outgoing_invoices_our_data set default_value = true where id = ? ;";
                                PreparedStatement s02 = sp.connection.prepareStatement(q);
                                s02.setInt(1, setId);
                                s02.executeUpdate();
                            }
                            // The insert branch writes set_id and ok on separate lines while the
                            // update branch writes them on one line; the XML content is the same.
                            sp.out.println("<set_id>" + setId + "</set_id>");
                            sp.out.println("<ok/>");
                        } catch (Exception ex){
                            sp.out.println("<failed/>");
                            ExceptionHandler.process(sp, ex);
                        }
                    }
                }
                sp.out.println("</create_or_update_set_of_our_data>");
            }
            // Reached both for anonymous callers and after the envelope is closed. An exception
            // thrown earlier skips this line and goes straight to ExceptionHandler.
            sp.connection.close();
        } catch (Exception ex) {
            ExceptionHandler.process(sp, ex);
        }
        // The writer is closed on every path out of the try, including after an exception has been
        // handled.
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
        // GET and POST share processRequest, so the same parameters work with either method.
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
    }// </editor-fold>
}
