/*
 * Converts cash book data by spreading each expense over its authorised dispersion amounts, then
 * rebuilds the overhead flag on every cash book row. processRequest makes one pass over
 * db_d_cash_book. For each row it reads the matching db_d_authorised_cash_book_amounts rows and
 * either retargets the entry, shrinks it and adds split rows, or replaces it with one new row per
 * dispersion record. It then empties the dispersion table, deletes the replaced originals together
 * with their db_h_cash_book_numbers rows, and recomputes overhead from job_id and job_string.
 * Every statement runs on the single connection held in sp, and the response is wrapped in
 * change_data tags.
 */
package cz.seltanex.navigo.test;

import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ServletInitializer;
import cz.seltanex.navigo.helpers.ServletProperties;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet whose every GET or POST runs the whole conversion again on the current database
 * contents; each request has its own sp.
 */
public class CashbookDataConvertor extends HttpServlet {

  //<editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
  /** 
   * Servlet initialization
   * @param config - initialization config
   * @throws javax.servlet.ServletException - error reporting
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    // Only delegates to the container; the connection, user and output stream are obtained per
    // request by ServletInitializer inside processRequest.
    super.init(config);
  }

  /** Servlet termination. */
  public void destroy() {
  }

  /**
   * Runs the conversion when the request carries a user, and closes the output stream on every
   * path. It closes the connection itself only when no exception occurs (ConnectionCloser does it
   * at the request's end otherwise); failures are passed to ExceptionHandler with the current sp.
   */
  protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    ServletProperties sp = null;
    try {
      // initialize servlet properties
      sp = ServletInitializer.initialize(request, response);

      // Collects ids, as strings, of original entries that are fully replaced by dispersion rows;
      // they are deleted only after the whole pass, so the outer result set is never changed
      // underneath the loop.
      ArrayList deleteCashBookDocs = new ArrayList();

      // Without a user nothing is printed or changed, but the connection is still closed below.
      if (sp.user != null) {

        String q;
        
        // The closing tag is printed only if every step below succeeds, so output without it means
        // the pass stopped on an exception.
        sp.out.println("<change_data>");
        
        // get cash book entries
        q = "select * from db_d_cash_book";
        // The begin sent just before opens a database transaction that the commit at the end of the
        // pass finishes, so a pass that fails half way leaves nothing of its work behind.
        sp.connection.prepareStatement("begin").executeUpdate();
        PreparedStatement s1 = sp.connection.prepareStatement(q);
        ResultSet rs1 = s1.executeQuery();

        // Each cash book row is handled on its own, and every branch reads the original values
        // from rs1.
        while (rs1.next()) {
          // check if cash book entry is to be divided to more entries
          q = "select * from db_d_authorised_cash_book_amounts where cash_book_id = ? ";
          PreparedStatement s2 = sp.connection.prepareStatement(q, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
          s2.setInt(1, rs1.getInt("id"));
          // The dispersion rows for this entry are read with cursor moves, using last, getRow and
          // beforeFirst.
          ResultSet rs2 = s2.executeQuery();

          // When last() finds no row the entry has no dispersion and is left as it is.
          if (rs2.last()) {
            // The cursor stands on the final row, so its row number is the count; three dispersion
            // rows give rows = 3. With one row the cursor already sits on it for the reads below.
            int rows = rs2.getRow();
            if (rows == 1) {
              // if no expense, do nothing
              if (rs1.getFloat("expense") == 0) continue;
              // One dispersion record covering the whole expense retargets the original row in
              // place. The expense is overwritten with the dispersed amount, so expense 100
              // against amount 120 is stored as 120.
              if (rs1.getFloat("expense") <= rs2.getFloat("amount")) {
                // edit whole cash book amount to one selected record
                // update original record
                // get job string
                String jobString = "";
                // job_id 0 means no job, which is also what getInt returns for SQL NULL. Otherwise
                // the job string is built as year/number, so year 7 and number 15 give "7/15". It
                // stays empty if no db_h_job_numbers row matches.
                if (rs2.getInt("job_id") != 0) {
                  q = "select * from db_h_job_numbers where job_id = ?";
                  PreparedStatement sj1 = sp.connection.prepareStatement(q);
                  sj1.setInt(1, rs2.getInt("job_id"));
                  ResultSet rsj1 = sj1.executeQuery();
                  if (rsj1.next()) {
                    jobString = rsj1.getInt("year")+"/"+rsj1.getInt("number");
                  }
                }

                // edit data in original record
                q = 
                  "update db_d_cash_book "+
                  "set job_id = ? , "+
                  "  overhead = ? , "+
                  "  job_string = ? , "+
                  "  expense = ? "+
                  "where id = ? ; ";
                PreparedStatement su1 = sp.connection.prepareStatement(q);
                // A dispersion without a job marks the entry as overhead: job_id NULL, overhead
                // true and job string "R".
                if (rs2.getInt("job_id") == 0) {
                  su1.setString(1, null);
                  su1.setBoolean(2, true);
                  su1.setString(3, "R");
                }
                else {
                  su1.setInt(1, rs2.getInt("job_id"));
                  su1.setBoolean(2, false);
                  su1.setString(3, jobString);
                }
                // Parameter 5 is the original id, so only this entry is rewritten.
                su1.setFloat(4, rs2.getFloat("amount"));
                su1.setInt(5, rs1.getInt("id"));
                su1.executeUpdate();
              }
              else {
                // expense is bigger than the dispersion record: split off the dispersed amount
                // get job string
                String jobString = "";
                // Same job string lookup as above; this branch needs it for the new split row.
                if (rs2.getInt("job_id") != 0) {
                  q = "select * from db_h_job_numbers where job_id = ?";
                  PreparedStatement sj1 = sp.connection.prepareStatement(q);
                  sj1.setInt(1, rs2.getInt("job_id"));
                  ResultSet rsj1 = sj1.executeQuery();
                  if (rsj1.next()) {
                    jobString = rsj1.getInt("year")+"/"+rsj1.getInt("number");
                  }
                }

                // edit original record
                q = "update db_d_cash_book set expense = ? where id = ? ; ";
                PreparedStatement su2 = sp.connection.prepareStatement(q);
                // The original keeps the remainder and the new row below takes the dispersed
                // amount; expense 100 with amount 30 leaves 70 here and inserts 30.
                su2.setFloat(1, rs1.getFloat("expense") - rs2.getFloat("amount"));
                su2.setInt(2, rs1.getInt("id"));
                su2.executeUpdate();

                // insert new row into cash book
                q = 
                  "insert into db_d_cash_book ("+
                  "  tax_date, income, income_with_vat," +
                  "  expense, expense_with_vat, "+
                  "  job_string, supplier, text,"+
                  "  assigned_person, authorised, changed_by,"+
                  "  type, job_id, category_id,"+
                  "  overhead, accounting_date, deleted,"+
                  "  creation_date"+
                  ")"+
                  " values"+
                  " ("+
                  "  ? , ? , ? , "+ // tax date, income, income with VAT
                  "  ? , ? , "+     // expense, expense with VAT
                  "  ? , ? , ? , "+ // job string, supplier, text
                  "  ? , ? , ? , "+ // assigned person, authorised, changed_by
                  "  ? , ? , ? , "+ // type, job_id, category_id
                  "  ? , ? , ? , "+ // overhead, accounting_date, deleted
                  "  ? "+           // creation_date
                  ");";
                // The split row copies tax date, income, supplier, text, assigned person, type,
                // category, accounting date and deleted flag from the original. Expense, job,
                // changed_by and creation date come from the dispersion record; expense with VAT
                // is 0 and authorised is true.
                PreparedStatement si1 = sp.connection.prepareStatement(q);
                si1.setString(1, rs1.getString("tax_date"));
                si1.setFloat(2, rs1.getFloat("income"));
                si1.setFloat(3, rs1.getFloat("income_with_vat"));
                // The parameters are not set in column order. Index 13 is job_id, 15 is overhead
                // and 6 is job_string, matching the column list above.
                si1.setFloat(4, rs2.getFloat("amount"));
                si1.setFloat(5, 0);
                if (rs2.getInt("job_id") == 0) {
                  si1.setString(13, null);
                  si1.setBoolean(15, true);
                  si1.setString(6, "R");
                }
                else {
                  si1.setInt(13, rs2.getInt("job_id"));
                  si1.setBoolean(15, false);
                  si1.setString(6, jobString);
                }
                // A zero id read from the original is written as NULL instead of 0, and the same
                // applies to assigned_person and category_id.
                if (rs1.getInt("supplier") != 0) si1.setInt(7, rs1.getInt("supplier"));
                else si1.setString(7, null);
                si1.setString(8, rs1.getString("text"));
                if (rs1.getInt("assigned_person") != 0) si1.setInt(9, rs1.getInt("assigned_person"));
                else si1.setString(9, null);
                si1.setBoolean(10, true);
                si1.setInt(11, rs2.getInt("changed_by"));
                si1.setString(12, rs1.getString("type"));
                if (rs1.getInt("category_id") == 0) si1.setString(14, null);
                else si1.setInt(14, rs1.getInt("category_id"));
                si1.setString(16, rs1.getString("accounting_date"));
                si1.setBoolean(17, rs1.getBoolean("deleted"));
                // The creation date of the split row is the dispersion's authorisation date, not
                // the original's creation date.
                si1.setString(18, rs2.getString("date_of_authorisation"));
                si1.executeUpdate();

                // get id of the new cash book entry
                q = "select currval('db_d_cash_book_id_seq'::text);";
                // currval returns the value the sequence last produced in this database session,
                // so this must run right after the insert on the same connection to get the new
                // row's id.
                PreparedStatement s3 = sp.connection.prepareStatement(q);
                ResultSet rs3 = s3.executeQuery();
                rs3.next();
                int cash_bookId = rs3.getInt("currval");

                // get year of the original cash book entry
                q = "select year "+
                  "from db_h_cash_book_numbers "+
                  "where cash_book_id="+rs1.getInt("id")+" "+
                  ""+
                  "";
                // The year comes from the original entry's numbering record, so the new row is
                // numbered within the same year. The code expects that record to exist, because
                // rs4.next() is not checked.
                PreparedStatement s4 = sp.connection.prepareStatement(q);
                ResultSet rs4 = s4.executeQuery();
                rs4.next();
                int year = rs4.getInt("year");

                // generate number to the new cash book entry
                q = 
                  "select assign_number_to_cash_book_entry("+
                  " ? , "+
                  " ? "+
                  ");";
                // The numbering function receives the new id and the year, inside the transaction
                // opened by begin.
                PreparedStatement s5 = sp.connection.prepareStatement(q);
                s5.setInt(1, cash_bookId);
                s5.setInt(2, year);
                s5.execute();
              }
            }        // in case of only one dispersion record
            else {
              // split the cash book entry into the dispersion records
              // get whole dispersed amount
              rs2.beforeFirst();
              // Sums every dispersion amount for the entry; records of 30 and 50 give wholeAmount
              // = 80.
              float wholeAmount = 0;
              while (rs2.next()) {
                wholeAmount += rs2.getFloat("amount");
              }
              // Rewinds again so the split loops below start from the first dispersion record.
              rs2.beforeFirst();
              
              // if no expense, do nothing
              if (rs1.getFloat("expense") == 0) continue;
              // Expense within the total replaces the original with one new row per dispersion
              // record, each carrying its own amount. Expense 80 against records of 30 and 50
              // yields rows of 30 and 50, and the original id is queued for deletion once per
              // record.
              if (rs1.getFloat("expense") <= wholeAmount) {
                // replace the original record by the dispersion records
                while (rs2.next()) {

                  // create new record
                  // get job string
                  String jobString = "";
                  // The job string is looked up per dispersion record, because each new row may
                  // belong to a different job.
                  if (rs2.getInt("job_id") != 0) {
                    q = "select * from db_h_job_numbers where job_id = ?";
                    PreparedStatement sj1 = sp.connection.prepareStatement(q);
                    sj1.setInt(1, rs2.getInt("job_id"));
                    ResultSet rsj1 = sj1.executeQuery();
                    if (rsj1.next()) {
                      jobString = rsj1.getInt("year")+"/"+rsj1.getInt("number");
                    }
                  }

                  // insert new row into cash book
                  q = 
                    "insert into db_d_cash_book ("+
                    "  tax_date, income, income_with_vat," +
                    "  expense, expense_with_vat, "+
                    "  job_string, supplier, text,"+
                    "  assigned_person, authorised, changed_by,"+
                    "  type, job_id, category_id,"+
                    "  overhead, accounting_date, deleted,"+
                    "  creation_date"+
                    ")"+
                    " values"+
                    " ("+
                    "  ? , ? , ? , "+ // tax date, income, income with VAT
                    "  ? , ? , "+     // expense, expense with VAT
                    "  ? , ? , ? , "+ // job string, supplier, text
                    "  ? , ? , ? , "+ // assigned person, authorised, changed_by
                    "  ? , ? , ? , "+ // type, job_id, category_id
                    "  ? , ? , ? , "+ // overhead, accounting_date, deleted
                    "  ? "+           // creation_date
                    ");";
                  // Builds the same insert as the single-record split, filled from the current
                  // dispersion record.
                  PreparedStatement si1 = sp.connection.prepareStatement(q);
                  si1.setString(1, rs1.getString("tax_date"));
                  si1.setFloat(2, rs1.getFloat("income"));
                  si1.setFloat(3, rs1.getFloat("income_with_vat"));
                  si1.setFloat(4, rs2.getFloat("amount"));
                  si1.setFloat(5, 0);
                  if (rs2.getInt("job_id") == 0) {
                    si1.setString(13, null);
                    si1.setBoolean(15, true);
                    si1.setString(6, "R");
                  }
                  else {
                    si1.setInt(13, rs2.getInt("job_id"));
                    si1.setBoolean(15, false);
                    si1.setString(6, jobString);
                  }
                  if (rs1.getInt("supplier") != 0) si1.setInt(7, rs1.getInt("supplier"));
                  else si1.setString(7, null);
                  si1.setString(8, rs1.getString("text"));
                  if (rs1.getInt("assigned_person") != 0) si1.setInt(9, rs1.getInt("assigned_person"));
                  else si1.setString(9, null);
                  si1.setBoolean(10, true);
                  si1.setInt(11, rs2.getInt("changed_by"));
                  si1.setString(12, rs1.getString("type"));
                  if (rs1.getInt("category_id") == 0) si1.setString(14, null);
                  else si1.setInt(14, rs1.getInt("category_id"));
                  si1.setString(16, rs1.getString("accounting_date"));
                  si1.setBoolean(17, rs1.getBoolean("deleted"));
                  si1.setString(18, rs2.getString("date_of_authorisation"));
                  si1.executeUpdate();

                  // get id of the new cash book entry
                  q = "select currval('db_d_cash_book_id_seq'::text);";
                  // Captures the id just generated for this row before the next insert moves the
                  // sequence on.
                  PreparedStatement s3 = sp.connection.prepareStatement(q);
                  ResultSet rs3 = s3.executeQuery();
                  rs3.next();
                  int cash_bookId = rs3.getInt("currval");

                  // get year of the original cash book entry
                  q = "select year "+
                    "from db_h_cash_book_numbers "+
                    "where cash_book_id="+rs1.getInt("id")+" "+
                    ""+
                    "";
                  // The original's year is looked up again for every dispersion record; the
                  // original is not yet deleted, so the lookup still finds it.
                  PreparedStatement s4 = sp.connection.prepareStatement(q);
                  ResultSet rs4 = s4.executeQuery();
                  rs4.next();
                  int year = rs4.getInt("year");

                  // generate number to the new cash book entry
                  q = 
                    "select assign_number_to_cash_book_entry("+
                    " ? , "+
                    " ? "+
                    ");";
                  // Each new row gets its own number.
                  PreparedStatement s5 = sp.connection.prepareStatement(q);
                  s5.setInt(1, cash_bookId);
                  s5.setInt(2, year);
                  s5.execute();

                  // original entry is deleted later
                  deleteCashBookDocs.add(rs1.getString("id"));
                }
              }
              else {
                // edit original record
                q = "update db_d_cash_book set expense = ? where id = ? ; ";
                PreparedStatement su2 = sp.connection.prepareStatement(q);
                // Expense above the total keeps the original with the undispersed rest, for
                // example 100 minus 80 leaves 20. One new row is added per record, and the
                // original is not queued for deletion.
                su2.setFloat(1, rs1.getFloat("expense") - wholeAmount);
                su2.setInt(2, rs1.getInt("id"));
                su2.executeUpdate();
                // rs2 was rewound after summing, so this visits every dispersion record from the
                // first.
                while (rs2.next()) {

                  // create new record
                  // get job string
                  String jobString = "";
                  // Same per-record job string lookup as in the replacement branch.
                  if (rs2.getInt("job_id") != 0) {
                    q = "select * from db_h_job_numbers where job_id = ?";
                    PreparedStatement sj1 = sp.connection.prepareStatement(q);
                    sj1.setInt(1, rs2.getInt("job_id"));
                    ResultSet rsj1 = sj1.executeQuery();
                    if (rsj1.next()) {
                      jobString = rsj1.getInt("year")+"/"+rsj1.getInt("number");
                    }
                  }

                  // insert new row into cash book
                  q = 
                    "insert into db_d_cash_book ("+
                    "  tax_date, income, income_with_vat," +
                    "  expense, expense_with_vat, "+
                    "  job_string, supplier, text,"+
                    "  assigned_person, authorised, changed_by,"+
                    "  type, job_id, category_id,"+
                    "  overhead, accounting_date, deleted,"+
                    "  creation_date"+
                    ")"+
                    " values"+
                    " ("+
                    "  ? , ? , ? , "+ // tax date, income, income with VAT
                    "  ? , ? , "+     // expense, expense with VAT
                    "  ? , ? , ? , "+ // job string, supplier, text
                    "  ? , ? , ? , "+ // assigned person, authorised, changed_by
                    "  ? , ? , ? , "+ // type, job_id, category_id
                    "  ? , ? , ? , "+ // overhead, accounting_date, deleted
                    "  ? "+           // creation_date
                    ");";
                  // The insert parameters mirror the other two branches, with expense taken from
                  // the current dispersion record.
                  PreparedStatement si1 = sp.connection.prepareStatement(q);
                  si1.setString(1, rs1.getString("tax_date"));
                  si1.setFloat(2, rs1.getFloat("income"));
                  si1.setFloat(3, rs1.getFloat("income_with_vat"));
                  si1.setFloat(4, rs2.getFloat("amount"));
                  si1.setFloat(5, 0);
                  if (rs2.getInt("job_id") == 0) {
                    si1.setString(13, null);
                    si1.setBoolean(15, true);
                    si1.setString(6, "R");
                  }
                  else {
                    si1.setInt(13, rs2.getInt("job_id"));
                    si1.setBoolean(15, false);
                    si1.setString(6, jobString);
                  }
                  if (rs1.getInt("supplier") != 0) si1.setInt(7, rs1.getInt("supplier"));
                  else si1.setString(7, null);
                  si1.setString(8, rs1.getString("text"));
                  if (rs1.getInt("assigned_person") != 0) si1.setInt(9, rs1.getInt("assigned_person"));
                  else si1.setString(9, null);
                  si1.setBoolean(10, true);
                  si1.setInt(11, rs2.getInt("changed_by"));
                  si1.setString(12, rs1.getString("type"));
                  if (rs1.getInt("category_id") == 0) si1.setString(14, null);
                  else si1.setInt(14, rs1.getInt("category_id"));
                  si1.setString(16, rs1.getString("accounting_date"));
                  si1.setBoolean(17, rs1.getBoolean("deleted"));
                  si1.setString(18, rs2.getString("date_of_authorisation"));
                  si1.executeUpdate();
                                    
                  // get id of the new cash book entry
                  q = "select currval('db_d_cash_book_id_seq'::text);";
                  // Reads the id of the row inserted just above, on the same connection.
                  PreparedStatement s3 = sp.connection.prepareStatement(q);
                  ResultSet rs3 = s3.executeQuery();
                  rs3.next();
                  int cash_bookId = rs3.getInt("currval");
                            
                  // get year of the original cash book entry
                  q = "select year "+
                    "from db_h_cash_book_numbers "+
                    "where cash_book_id="+rs1.getInt("id")+" "+
                    ""+
                    "";
                  // The original row stays in this branch, so its numbering record is still
                  // present.
                  PreparedStatement s4 = sp.connection.prepareStatement(q);
                  ResultSet rs4 = s4.executeQuery();
                  rs4.next();
                  int year = rs4.getInt("year");
                            

                  // generate number to the new cash book entry
                  q = 
                    "select assign_number_to_cash_book_entry("+
                    " ? , "+
                    " ? "+
                    ");";
                  // Numbers the split row in the original's year.
                  PreparedStatement s5 = sp.connection.prepareStatement(q);
                  s5.setInt(1, cash_bookId);
                  s5.setInt(2, year);
                  s5.execute();
                }
              }
            }
          }
        }


        // clear dispersal table
        q = "delete from db_d_authorised_cash_book_amounts ";
        // Empties the whole dispersion table, including records of entries skipped for zero
        // expense, so they are not applied on a later run.
        PreparedStatement sd = sp.connection.prepareStatement(q);
        sd.executeUpdate();
        
        // delete each cash book entry and the associated record in DB table 'db_h_cash_book_numbers' too
        for (int i = 0; i < deleteCashBookDocs.size(); i++) {
          // The stored strings are parsed back to ints. When an id was queued several times, the
          // repeat deletions match no rows.
          String idString = (String)deleteCashBookDocs.get(i);
          int id = Integer.parseInt(idString);

          // delete the associated record in DB table 'db_h_cash_book_numbers' too
          q =
            "delete from db_h_cash_book_numbers "+
            "where cash_book_id="+id+" "+
            "";
          // The numbering record is removed before the cash book row it refers to.
          PreparedStatement sd1 = sp.connection.prepareStatement(q);
          sd1.executeUpdate();
          
          // delete the cash book entry
          q =
            "delete from db_d_cash_book "+
            "where id="+id+" "+
            "";
          PreparedStatement sd2 = sp.connection.prepareStatement(q);
          sd2.executeUpdate();
        }

        // set the field OVERHEAD, ...
        q = "select * from db_d_cash_book";
        // Second pass over all cash book rows, including the ones inserted above, to set overhead
        // on each.
        PreparedStatement s2 = sp.connection.prepareStatement(q);
        ResultSet rs2 = s2.executeQuery();
        while (rs2.next()) {
          // Overhead is true only when job_id reads as 0 and the job string is exactly "R"; any
          // row with a job gets false.
          boolean overhead = false;
          if (rs2.getInt("job_id") == 0) {
            if (rs2.getString("job_string").compareTo("R") == 0) overhead = true;
          }

          // edit original record
          q =
            "update db_d_cash_book set "+
            " overhead = ? "+
            "where id = ? ; ";
          PreparedStatement su2 = sp.connection.prepareStatement(q);
          su2.setBoolean(1, overhead);
          su2.setInt(2, rs2.getInt("id"));
          su2.executeUpdate();
        }



        // end of the process
        sp.connection.prepareStatement("commit").executeUpdate();
        sp.out.println("</change_data>");
      }

      // Reached only when no exception was thrown; the catch block below does not close the
      // connection.
      sp.connection.close();
    } catch (Exception ex) {
      // Any failure, whether SQL, parsing or a missing row, ends the pass at that point, undoes
      // its uncommitted work, and the closing change_data tag is not printed.
      try {
        sp.connection.prepareStatement("rollback").executeUpdate();
      } catch (Exception rollbackException) {
        ExceptionHandler.process(sp, rollbackException);
      }
      ExceptionHandler.process(sp, ex);
    }
    
    // The output stream is closed whether or not the pass succeeded.
    sp.out.close();
  }

  /** 
   * Handles the HTTP <code>GET</code> method.
   * @param request servlet request
   * @param response servlet response
   * @throws ServletException if a servlet-specific error occurs
   * @throws IOException if an I/O error occurs
   */
  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // A plain GET is enough to run the full data change.
    processRequest(request, response);
  }

  /** 
   * Handles the HTTP <code>POST</code> method.
   * @param request servlet request
   * @param response servlet response
   * @throws ServletException if a servlet-specific error occurs
   * @throws IOException if an I/O error occurs
   */
  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // POST runs the same conversion as GET; no request parameters are read.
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
  //</editor-fold>
}
