/*
 * Creates or updates one cash book entry from request parameters and writes an XML-style reply.
 * GET and POST both go to processRequest. A request with a cash_book_doc_id above -1 rewrites that
 * row and clears its authorised amounts. Any other request inserts a new row, reads its id from
 * the sequence and assigns it a number for the given year. Either write happens only for a
 * logged-in user with the "is invoices supervisor" right, when both dates are present and at least
 * one of the four amounts is positive.
 */
package cz.seltanex.navigo.cashbook;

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
 * Holds no fields, so every call keeps its state in the local ServletProperties that
 * processRequest creates.
 */
public class CreateOrUpdateCashBookDoc  extends HttpServlet {

  public void init(ServletConfig config) throws ServletException {
    super.init(config);
  }

  public void destroy() {}

  /** Processes requests both HTTP <code>GET</code> and <code>POST</code> methods.
   * @param request servlet request
   * @param response servlet response
   */
  protected void processRequest(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException {
    // Declared outside the try so the catch block and the final close can still reach it.
    ServletProperties sp = null;
    try {
      sp = ServletInitializer.initialize(request,response);
      // With no user, the reply holds neither the wrapper tags nor an ok marker, but the
      // connection is still closed below.
      if (sp.user != null) {
        sp.out  .println("<create_or_update_cash_book_doc>");
                
                sp.printReceivedParameters();
                
                // Decides the branch below: values above -1 select the update path, and anything
                // lower falls through to the insert path.
                int cashBookDocId = sp.getIdParameter("cash_book_doc_id");
                // Each date is built from separate day, month and year fields; a null result
                // blocks both writes.
                String taxDateStr = sp.getDateString("tax_date_day","tax_date_month","tax_date_year");
                String accountingDateStr = sp.getDateString("accounting_date_day","accounting_date_month","accounting_date_year");
                
                String jobString = sp.getStringParameter("job_string");
                
                // The resolved id drives the three-way job choice in both branches: -1 means a
                // budget position, a value above -1 means a real job, and anything lower keeps
                // only the typed string.
                int jobId = sp.commonDataHelper.getIdFromJobString( jobString );
                
                // The amount test needs just one positive value. For example, income 0 with
                // expense 150 passes, but all four at zero or below writes nothing and returns
                // only the wrapper tags.
                if( cashBookDocId > -1
                  && accountingDateStr != null
                  && taxDateStr != null
                  && ( sp.getFloatParameter("income") > 0 || sp.getFloatParameter("expense") > 0 || sp.getFloatParameter("income_with_vat") > 0 || sp.getFloatParameter("expense_with_vat") > 0 ) )
                {
                  // Without this right the request succeeds silently: no row changes and no ok tag
                  // is written.
                  if( sp.user.hasRight("is invoices supervisor") ) {
                    
                    // Runs as one statement string wrapped in begin and commit, so the amount
                    // deletion and the row update commit together. The placeholders are numbered
                    // in SET-list order: tax_date is 1, and so on through job_id 16 and the id in
                    // the WHERE clause 17.
                    String delete_amounts_sql = 
                      "begin;"
                      +   "delete from db_d_authorised_cash_book_amounts where cash_book_id = " + cashBookDocId + "; "
                      +   "update db_d_cash_book set "
                      +     "  tax_date = ? , "
                      +     "  deleted = ? , "
                      +     "  income = ? , " 
                      +     "  income_with_vat = ? , " 
                      +     "  expense = ? , " 
                      +     "  expense_with_vat = ? , " 
                      +     "  job_string = ? , "
                      +     "  supplier = ? , "
                      +     "  text = ? , "
                      +     "  assigned_person = ?, "
                      +     "  authorised = ? ," 
                      +     "  type = ? , "
                      +     "  category_id = ? , "
                      +     "  overhead = ? , "
                      +     "  accounting_date = ? , "
                      +     "  job_id = ? "
                      +   "  where id = ? ; " 
                      +   "commit;";
        
                    // Parameters are bound out of order below; only the index decides which column
                    // gets each value.
                    PreparedStatement ps = sp.connection.prepareStatement( delete_amounts_sql );
                    ps.setString( 1, taxDateStr );
                    ps.setBoolean( 2, sp.getBooleanParameter("deleted") );
                    ps.setFloat( 3,  sp.getFloatParameter("income") );
                    ps.setFloat( 4,  sp.getFloatParameter("income_with_vat") );
                    ps.setFloat( 5,  sp.getFloatParameter("expense") );
                    ps.setFloat( 6,  sp.getFloatParameter("expense_with_vat") );
                    
                    // A supplier id of 0 or less is stored as SQL NULL rather than as a number.
                    if (sp.getIdParameter("supplier") > 0){
                      ps.setInt( 8, sp.getIdParameter("supplier") );
                    } else {
                      ps.setString( 8, null );
                    }
                    
                    ps.setString( 9, sp.getStringParameter("text") );
                    
                    // Same rule as supplier: only a positive person id is stored, otherwise NULL.
                    if (sp.getIntParameter("assigned_person") > 0){
                      ps.setInt( 10, sp.getIntParameter("assigned_person") );
                    } else {
                      ps.setString( 10, null );
                    }
                    
                    // Every entry saved here is marked authorised, whatever the request holds.
                    ps.setBoolean( 11, true ); //authorised
                    ps.setString( 12, sp.getStringParameter("type") );
                    
                    // An outcome_category of -1 clears category_id, while any other value,
                    // including 0, is stored as given.
                    if ( sp.getIntParameter("outcome_category") == -1 ) { 
                      ps.setString( 13, null );
                    } else {
                      ps.setInt( 13, sp.getIntParameter("outcome_category") ); //category_id
                    }
                    
                    // Index 7 is job_string, 16 is job_id and 14 is overhead in this statement.
                    if ( jobId == -1 ) //budget position selected
                    { 
                      ps.setString( 7, "R" ); //job string
                      ps.setString( 16, null ); //job id
                      
                      ps.setBoolean( 14, true ); //overhead
                    } else if ( jobId > -1 ) { //classic job
                      ps.setString( 7, jobString ); //job string
                      ps.setInt( 16, jobId ); 
                      ps.setBoolean( 14, false ); //overhead
                    } else { 
                      ps.setString( 7, jobString ); //job string
                      ps.setString( 16, null ); //job id
                      
                      ps.setBoolean( 14, false ); //overhead
                    }
                    
                    ps.setString( 15, accountingDateStr ); //accounting date
                    // Binds the WHERE id placeholder, so only the row with this id is rewritten.
                    ps.setInt( 17, cashBookDocId );
                    ps.executeUpdate();
                    
                    // The ok marker is written only after executeUpdate returns without an
                    // exception.
                    sp.out.println( "<cash_book_doc_id>" + cashBookDocId + "</cash_book_doc_id><ok/>" );
                  }
                } else if ( accountingDateStr != null && taxDateStr != null && ( sp.getFloatParameter("income") > 0 || sp.getFloatParameter("expense") > 0 || sp.getFloatParameter("income_with_vat") > 0 || sp.getFloatParameter("expense_with_vat") > 0 ) ) {
                  if( sp.user.hasRight("is invoices supervisor") ) {
                    // The transaction opened here is committed only by the statement that assigns
                    // the number further down. Deleted is fixed to false and creation_date to
                    // 'now' in SQL, so there are 16 placeholders, not 18.
                    PreparedStatement ps = sp.connection.prepareStatement(
                                                    "begin; insert into db_d_cash_book ("
                                                    + "  tax_date, deleted, income, income_with_vat, expense, expense_with_vat, job_string, supplier, text, assigned_person, authorised, changed_by, creation_date, type, job_id, category_id, overhead, accounting_date "
                                                    + ") values ( ? , false , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , 'now' , ? , ? , ? , ? , ? "
                                                    + ");"
                                              );
                    // Index order differs from the update: here 6 is job_string, 13 job_id, 14
                    // category_id, 15 overhead and 16 accounting_date.
                    ps.setString( 1, taxDateStr );
                    
                    // negative amounts are stored as zero
                    if ( sp.getFloatParameter("income") < 0) {
                      ps.setFloat( 2,  0 );
                    } else {
                      ps.setFloat( 2,  sp.getFloatParameter("income") );
                    }
                    if ( sp.getFloatParameter("income_with_vat") < 0) {
                      ps.setFloat( 3,  0 );
                    } else {
                      ps.setFloat( 3,  sp.getFloatParameter("income_with_vat") );
                    }
                    if ( sp.getFloatParameter("expense") < 0) {
                      ps.setFloat( 4,  0 );
                    } else {
                      ps.setFloat( 4,  sp.getFloatParameter("expense") );
                    }
                    if ( sp.getFloatParameter("expense_with_vat") < 0 ) {
                      ps.setFloat( 5,  0 );
                    } else {
                      ps.setFloat( 5,  sp.getFloatParameter("expense_with_vat") );
                    }
                    
                    // Index 7 here is supplier, not job_string as in the update statement.
                    if (sp.getIdParameter("supplier") > 0){
                      ps.setInt( 7, sp.getIdParameter("supplier") );
                    } else {
                      ps.setString( 7, null );
                    }
                    ps.setString( 8, sp.getStringParameter("text") );
                    
                    if (sp.getIntParameter("assigned_person") > 0){
                      ps.setInt( 9, sp.getIntParameter("assigned_person") );
                    } else {
                      ps.setString( 9, null );
                    }
                    ps.setBoolean( 10, true ); //authorised
                    // The changed_by column is filled only on insert.
                    ps.setInt( 11, sp.getIdParameter("changed_by") );
                    ps.setString( 12, sp.getStringParameter("type") );
                    
                    // Same job rules as the update, with indices 6, 13 and 15 instead.
                    if ( jobId == -1 ) //budget position selected
                    { 
                      ps.setString( 6, "R" ); //job string
                      ps.setString( 13, null ); //job id
                      
                      ps.setBoolean( 15, true ); //overhead
                    } else if ( jobId > -1 ) { //classic job
                      ps.setString( 6, jobString ); //job string
                      ps.setInt( 13, jobId ); 
                      ps.setBoolean( 15, false ); //overhead
                    } else { 
                      ps.setString( 6, jobString ); //job string
                      ps.setString( 13, null ); //job id
                      
                      ps.setBoolean( 15, false ); //overhead
                    }
                    
                    // Same rule as in the update: -1 leaves category_id empty.
                    if ( sp.getIntParameter("outcome_category") == -1 ) { 
                      ps.setString( 14, null );
                    } else {
                      ps.setInt( 14, sp.getIntParameter("outcome_category") ); //category_id
                    }
                    
                    ps.setString( 16, accountingDateStr );
                    
                    ps.executeUpdate();
                    
                    // In PostgreSQL, currval returns the value this session last drew from the
                    // sequence, so it must run on the same connection right after the insert to
                    // get the new row's id.
                    ResultSet lastIdRes = sp.connection.prepareStatement("select currval('db_d_cash_book_id_seq'::text);").executeQuery();
                    lastIdRes.next();
                    // The column is read by the name "currval", which PostgreSQL gives the
                    // function result when no alias is set.
                    int newlyInsertedCashBookDocId = lastIdRes.getInt("currval");
                    
                    // Runs inside the transaction the insert opened and ends with commit. The
                    // insert, the id lookup and the numbering therefore become visible together.
                    PreparedStatement assignPs = sp.connection.prepareStatement("select assign_number_to_cash_book_entry( ? ,  ? );commit;");
                    assignPs.setInt( 1, newlyInsertedCashBookDocId );
                    assignPs.setInt( 2, sp.getIdParameter("year") );
                    assignPs.execute();
                    
                    // Returns the new id so the client can refer to the entry it just created.
                    sp.out.println( "<cash_book_doc_id>" + newlyInsertedCashBookDocId + "</cash_book_doc_id><ok/>" );
                  }
                }
                // Written even when the right check or the input test blocked both writes, so the
                // reply is always wrapped.
                sp.out  .println("</create_or_update_cash_book_doc>");
              
            }
      
      // Reached only when no exception was thrown above.
      sp.connection.close();
    } catch(Exception e) {
      // Any failure from initialization, parameter reading or SQL goes to the shared handler
      // together with sp, rather than propagating to the container.
      ExceptionHandler.process(sp,e);
    }
    // Runs after both the normal path and the handled failure, closing the reply stream.
    sp.out.close();
  }

  /** Handles the HTTP <code>GET</code> method.
   * @param request servlet request
   * @param response servlet response
   */
  protected void doGet(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException {
    // GET is handled exactly like POST, so the same parameters can be sent in the query string.
    processRequest(request, response);
  }

  /** Handles the HTTP <code>POST</code> method.
   * @param request servlet request
   * @param response servlet response
   */
  protected void doPost(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException {
    // POST shares the single processRequest path with GET.
    processRequest(request, response);
  }

  /** Returns a short description of the servlet.
   */
  public String getServletInfo() {
    return "Short description";
  }
}
