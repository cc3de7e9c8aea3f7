/*
 * Answers both GET and POST by writing one XML document about an outgoing invoice, together with
 * the lookup lists needed to view or edit one. processRequest gets a ServletProperties bundle from
 * ServletInitializer and uses its user, database connection and output writer throughout. When a
 * user is present, it prints languages and currencies first. Next come the invoice itself, or a
 * placeholder when only a job is given, with its type, creator, consumer, entries, job and type
 * translations. Invoice types, entry types, our company data sets, the job firm's addresses,
 * active VAT values and the due-date difference follow whether or not an invoice was found. Any
 * exception goes to ExceptionHandler.
 */
package cz.seltanex.navigo.invoices;

import static cz.seltanex.navigo.helpers.ServletProperties.escapeXml;

import cz.seltanex.navigo.helpers.CommonXMLParts;
import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ResultSetHandler;
import cz.seltanex.navigo.helpers.ServletInitializer;
import cz.seltanex.navigo.helpers.ServletProperties;
import cz.seltanex.navigo.jobsandactions.JobsAndActionsXMLFactory;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Keeps no fields, so every piece of request data lives in the local ServletProperties built
 * inside processRequest.
 */
public class ShowOutgoingInvoice extends HttpServlet {

   public void init(ServletConfig config) throws ServletException {
      super.init(config);
   }

   /**
    * Releases nothing, because the database connection is closed within processRequest on each
    * request.
    */
   public void destroy() {
   }

   /** Processes requests for both HTTP <code>GET</code> and <code>POST</code> methods.
    * @param request servlet request
    * @param response servlet response
    */
   protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      // Declared outside the try so that the catch block can pass it to ExceptionHandler and the
      // writer can be closed afterwards.
      ServletProperties sp = null;
      try {
         // Supplies the user, connection and output writer that every later step writes or queries
         // through.
         sp = ServletInitializer.initialize(request, response);
         // Without a user, no XML is printed at all, and the method goes straight to closing the
         // connection.
         if (sp.user != null) {

            // Root element; it is closed only at the end of this branch, after every section
            // below.
            sp.out.println("<show_outgoing_invoice>");
            sp.printSystemDataXML();
            sp.printReceivedParameters();

            String query;
            int invoiceId;
            int jobId;

            // --------------------------------------------------------------------
            // languages

            ResultSetHandler result;
            query = "select * from db_h_outgoing_invoice_languages order by id asc;";
            // This handler is created once and reused for the currencies with a different result
            // set.
            result = new ResultSetHandler(sp, sp.connection.createStatement().executeQuery(query));
            // Each language row is printed as a language element in id order.
            result.printAllData("language");

            // --------------------------------------------------------------------
            // currencies

            query = "select * from db_h_outgoing_invoice_currencies order by id asc;";
            // Passes the currency result set straight to the same handler, so no second handler
            // object is needed.
            result.printAllData(sp.connection.createStatement().executeQuery(query), "currency");

            // ================================================================================
            // basic checks

            jobId = sp.getIdParameter("job_id");

            // A negative value from getIdParameter is treated by the checks below as a parameter
            // that was not given.
            invoiceId = sp.getIdParameter("invoice_id");

            // Only a job id and no invoice id means no invoice exists yet, so an invoice element
            // is printed that carries a no_invoice_found marker and the job's main data. This
            // happens only if the user may see the job and its firm.
            if (invoiceId < 0 && jobId > -1 && sp.user.canSeeJobAndItsFirm(jobId)) {
               sp.out.println("<invoice><no_invoice_found/><job>");
               JobsAndActionsXMLFactory.printMainJobData(sp, jobId);
               sp.out.println("</job></invoice>");
            }
            // ================================================================================


            // --------------------------------------------------------------------
            // invoice

            String sNumber;
            String formatedNumber;

            // The join also needs a matching row in the numbers table, so an invoice without one
            // yields no row and prints nothing.
            query = "select i.*, n.number, n.year from db_d_outgoing_invoices i, db_h_outgoing_invoice_numbers n where id = ? and n.invoice_id = i.id";

            // Echoes both id parameters as this request actually used them.
            sp.out.println("<used_parameters>");
            sp.printUsedIdParameter("invoice_id");
            sp.printUsedIdParameter("job_id");
            sp.out.println("</used_parameters>");

            PreparedStatement invoiceStatement = sp.connection.prepareStatement(query);
            // Reads the parameter again; a negative id matches no invoice, so the loop below never
            // runs.
            invoiceStatement.setInt(1, sp.getIdParameter("invoice_id"));
            ResultSet invoice = invoiceStatement.executeQuery();
            // Because && evaluates next() first, rights are tested only once a row exists. The
            // invoice is shown if the user can see its job and firm and has the money right, or is
            // an invoices supervisor. A failed test ends the loop, so nothing of the invoice is
            // printed.
            while (invoice.next() && ((sp.user.canSeeJobAndItsFirm(invoice.getInt("job_id")) && sp.user.hasRight("can see money in jobs")) || sp.user.hasRight("is invoices supervisor"))) {

               // zero-pad the number to four digits and prefix it with the two-digit year
               sNumber = "0000".substring(invoice.getString("number").length());
               // substring(2) keeps the year from its third character on. Example: year "2024" and
               // number "57" give sNumber "00" and a formatted number of "24" + "00" + "57" =
               // "240057".
               formatedNumber = invoice.getString("year").substring(2) + sNumber + invoice.getString("number") + "";
               String invoiceString = "<invoice>"
                       + "<id>" + invoice.getString("id") + "</id>"
                       + "<number>" + formatedNumber + "</number>"
                       + "<year>" + invoice.getString("year") + "</year>"
                       + "<our_name>" + escapeXml(invoice.getString("our_name")) + "</our_name>"
                       + "<our_company_id>" + invoice.getString("our_company_id") + "</our_company_id>"
                       + "<our_vat_number>" + escapeXml(invoice.getString("our_vat_number")) + "</our_vat_number>"
                       + "<our_bank_account>" + escapeXml(invoice.getString("our_bank_account")) + "</our_bank_account>"
                       + "<our_info>" + escapeXml(invoice.getString("our_info")) + "</our_info>"
                       + "<our_street>" + escapeXml(invoice.getString("our_street")) + "</our_street>"
                       + "<our_number>" + escapeXml(invoice.getString("our_number")) + "</our_number>"
                       + "<our_zip_code>" + escapeXml(invoice.getString("our_zip_code")) + "</our_zip_code>"
                       + "<our_city>" + escapeXml(invoice.getString("our_city")) + "</our_city>"
                       + "<our_state>" + escapeXml(invoice.getString("our_state")) + "</our_state>"
                       + "<consumer_registered_street>" + escapeXml(invoice.getString("consumer_registered_street")) + "</consumer_registered_street>"
                       + "<consumer_registered_number>" + escapeXml(invoice.getString("consumer_registered_number")) + "</consumer_registered_number>"
                       + "<consumer_registered_city>" + escapeXml(invoice.getString("consumer_registered_city")) + "</consumer_registered_city>"
                       + "<consumer_registered_zip_code>" + escapeXml(invoice.getString("consumer_registered_zip_code")) + "</consumer_registered_zip_code>"
                       + "<consumer_registered_state>" + escapeXml(invoice.getString("consumer_registered_state")) + "</consumer_registered_state>"
                       + "<consumer_mail_street>" + escapeXml(invoice.getString("consumer_mail_street")) + "</consumer_mail_street>"
                       + "<consumer_mail_number>" + escapeXml(invoice.getString("consumer_mail_number")) + "</consumer_mail_number>"
                       + "<consumer_mail_city>" + escapeXml(invoice.getString("consumer_mail_city")) + "</consumer_mail_city>"
                       + "<consumer_mail_zip_code>" + escapeXml(invoice.getString("consumer_mail_zip_code")) + "</consumer_mail_zip_code>"
                       + "<consumer_mail_state>" + escapeXml(invoice.getString("consumer_mail_state")) + "</consumer_mail_state>"
                       + "<consumer_name>" + escapeXml(invoice.getString("consumer_name")) + "</consumer_name>"
                       + "<consumer_company_id>" + invoice.getString("consumer_company_id") + "</consumer_company_id>"
                       + "<consumer_vat_number>" + escapeXml(invoice.getString("consumer_vat_number")) + "</consumer_vat_number>"
                       + "<consumer_bank_account>" + escapeXml(invoice.getString("consumer_bank_account")) + "</consumer_bank_account>"
                       + "<consumer_id>" + invoice.getString("consumer_id") + "</consumer_id>"
                       + "<due_date>" + invoice.getString("due_date") + "</due_date>"
                       + "<tax_date>" + invoice.getString("tax_date") + "</tax_date>"
                       + "<creation_date>" + invoice.getString("creation_date") + "</creation_date>"
                       + "<comment>" + escapeXml(invoice.getString("comment")) + "</comment>"
                       + "<paid>" + escapeXml(invoice.getString("paid")) + "</paid>"
                       + "<finishing_comment>" + escapeXml(invoice.getString("finishing_comment")) + "</finishing_comment>"
                       + "<ending_comment>" + escapeXml(invoice.getString("ending_comment")) + "</ending_comment>"
                       + "<deposit_description>" + escapeXml(invoice.getString("deposit_description")) + "</deposit_description>"
                       + "<our_iban>" + escapeXml(invoice.getString("our_iban")) + "</our_iban>"
                       + "<consumer_iban>" + escapeXml(invoice.getString("consumer_iban")) + "</consumer_iban>"
                       + "<payed_with_cash>" + escapeXml(invoice.getString("payed_with_cash")) + "</payed_with_cash>"
                       + "<currency_id>" + invoice.getString("currency_id") + "</currency_id>"
                       + "<conversion>" + invoice.getFloat("conversion") + "</conversion>"
                       + "<language_id>" + invoice.getString("language_id") + "</language_id>"
                       + "";
               sp.out.println(invoiceString);
               // Deposit fields are optional, and each element appears only when its column is not
               // null.
               if (invoice.getString("paid_deposit") != null) {
                  sp.out.println("<paid_deposit>" + escapeXml(invoice.getString("paid_deposit")) + "</paid_deposit>");
               }
               if (invoice.getString("deposit_amount") != null) {
                  // deposit_vat is printed together with deposit_amount, and only when the amount
                  // is present.
                  sp.out.println("<deposit_amount>" + escapeXml(invoice.getString("deposit_amount")) + "</deposit_amount>");
		  sp.out.println("<deposit_vat>" + escapeXml(invoice.getString("deposit_vat")) + "</deposit_vat>");
               }

               // When no job_id was passed, the invoice's own job is adopted if the user can see
               // it, so the edit-rights check below has a job to test.
               if (jobId < 0 && sp.user.canSeeJobAndItsFirm(invoice.getInt("job_id"))) {
                  jobId = invoice.getInt("job_id");
               }

               // The invoice is editable when the user has account rights on the job or is an
               // invoices supervisor. If jobId is still negative here, hasAccountRights receives
               // that negative id.
               boolean onlyView = !sp.user.hasAccountRights(jobId) && !sp.user.hasRight("is invoices supervisor");

               // The can_be_changed marker is the only output of the editability check.
               if (!onlyView) {
                  sp.out.println("<can_be_changed/>");
               }

               // Looks up the invoice's own type by type_id, and prints nothing when no type row
               // matches.
               PreparedStatement firstTypeStatement = sp.connection.prepareStatement("select * from db_c_outgoing_invoice_types where id = ? ");
               firstTypeStatement.setInt(1, invoice.getInt("type_id"));
               ResultSet firstInvoiceType = firstTypeStatement.executeQuery();
               if (firstInvoiceType.next()) {
                  String invoiceTypeString = "<type>"
                          + "<id>" + firstInvoiceType.getString("id") + "</id>"
                          + "<name>" + escapeXml(firstInvoiceType.getString("name")) + "</name>"
                          + "<comment>" + escapeXml(firstInvoiceType.getString("comment")) + "</comment>"
                          + "";
                  sp.out.println(invoiceTypeString);
                  // The with_vat column is printed as an empty flag element, present only when the
                  // column is true.
                  if (firstInvoiceType.getBoolean("with_vat")) {
                     sp.out.println("<with_vat/>");
                  }
                  sp.out.println("</type>");
               }

               // created by
               sp.out.println("<created_by>");
               // employeeData returns a ready XML fragment, which is wrapped in created_by.
               sp.out.println(CommonXMLParts.employeeData(sp.connection, invoice.getInt("created_by")));
               sp.out.println("</created_by>");


               // consumer firm
               if (sp.user.canSeeFirm(invoice.getInt("consumer_id"))) {
                  // The consumer firm block appears only for firms the user may see, while the
                  // consumer fields inside the invoice element are printed regardless.
                  sp.out.println("<consumer>");
                  sp.out.println(CommonXMLParts.shortFirmData(sp.connection, invoice.getInt("consumer_id")));
                  sp.out.println("</consumer>");
               }


               // ================================================================================
               //  invoice entries
               // --------------------------------------------------------------------------------

               PreparedStatement invoiceEntryStatement = sp.connection.prepareStatement("select * from db_d_outgoing_invoice_entries where invoice_id = ? order by order_number asc ");
               invoiceEntryStatement.setInt(1, invoiceId);
               ResultSet invoiceEntry = invoiceEntryStatement.executeQuery();

               while (invoiceEntry.next()) {
                  // total is computed in float as price * (100 + vat) / 100. For example, price
                  // 200 and vat 21 give 200 * 121 / 100 = 242.0, and float rounding can add stray
                  // digits. The entry element stays open until its type is printed.
                  String invoiceEntryString = "<entry>"
                          + "<description>" + escapeXml(invoiceEntry.getString("description")) + "</description>"
                          + "<price>" + escapeXml(invoiceEntry.getString("price")) + "</price>"
                          + "<vat>" + escapeXml(invoiceEntry.getString("vat")) + "</vat>"
                          + "<total>" + invoiceEntry.getFloat("price") * (100 + invoiceEntry.getFloat("vat")) / 100 + "</total>"
                          + "";
                  sp.out.println(invoiceEntryString);

                  // One type lookup is made per entry, using that entry's type_id.
                  PreparedStatement entryTypeStatement = sp.connection.prepareStatement("select * from db_c_outgoing_invoice_entry_types where id = ? ");
                  entryTypeStatement.setInt(1, invoiceEntry.getInt("type_id"));
                  ResultSet entryType = entryTypeStatement.executeQuery();
                  if (entryType.next()) {
                     String entryTypeString = "<type>"
                             + "<id>" + entryType.getString("id") + "</id>"
                             + "<number>" + escapeXml(entryType.getString("number")) + "</number>"
                             + "<name>" + escapeXml(entryType.getString("name")) + "</name>"
                             + "<vat>" + escapeXml(entryType.getString("vat")) + "</vat>"
                             + "</type>"
                             + "";
                     // The entry type is printed only if its row exists, and it carries its own
                     // vat beside the entry's vat.
                     sp.out.println(entryTypeString);
                  }
                  sp.out.println("</entry>");
               }
               // ================================================================================
               //    job
               // --------------------------------------------------------------------------------


               sp.out.println("<job>");

               // The job printed here comes from the invoice's job_id column, not from jobId.
               JobsAndActionsXMLFactory.printMainJobData(sp, invoice.getInt("job_id"));

               sp.out.println("</job>");

               sp.out.println("</invoice>");

               // Type translations are filtered by the invoice's language and printed as a sibling
               // after the closed invoice element.
               query = "select * from db_h_outgoing_invoice_type_translations where language_id = " + invoice.getString("language_id");
               sp.out.println("<type_translations>");
               new ResultSetHandler(sp, sp.connection.createStatement().executeQuery(query)).printAllData("type");
               sp.out.println("</type_translations>");

            }

            // --------------------------------------------------------------------
            // types

            ResultSet invoiceType = sp.connection.prepareStatement("select * from db_c_outgoing_invoice_types order by name asc").executeQuery();
            // This list and all the sections after it are printed whether or not an invoice was
            // found. Types are sorted by name, and the default type is flagged.
            sp.out.println("<invoice_types>");
            while (invoiceType.next()) {
               String invoiceTypeString = "<type>"
                       + "<id>" + invoiceType.getString("id") + "</id>"
                       + "<name>" + escapeXml(invoiceType.getString("name")) + "</name>"
                       + "<comment>" + escapeXml(invoiceType.getString("comment")) + "</comment>"
                       + "";
               sp.out.println(invoiceTypeString);
               if (invoiceType.getBoolean("default_value")) {
                  sp.out.println("<default/>");
               }
               sp.out.println("</type>");
            }
            sp.out.println("</invoice_types>");

            // --------------------------------------------------------------------
            // entry types

            ResultSet entryType = sp.connection.prepareStatement("select * from db_c_outgoing_invoice_entry_types order by number asc ").executeQuery();
            // Entry types are sorted by their number column and printed in the same shape as the
            // types nested in entries.
            sp.out.println("<entry_types>");

            while (entryType.next()) {
               String entryTypeString = "<type>"
                       + "<id>" + entryType.getString("id") + "</id>"
                       + "<number>" + escapeXml(entryType.getString("number")) + "</number>"
                       + "<name>" + escapeXml(entryType.getString("name")) + "</name>"
                       + "<vat>" + escapeXml(entryType.getString("vat")) + "</vat>"
                       + "</type>"
                       + "";
               sp.out.println(entryTypeString);
            }
            sp.out.println("</entry_types>");

            // ================================================================================
            //    our data
            // --------------------------------------------------------------------------------

            ResultSet ourData = sp.connection.prepareStatement("select * from db_d_outgoing_invoices_our_data").executeQuery();

            // Every stored set of our company data is listed, each with its default flag, so one
            // can be chosen for a new invoice.
            while (ourData.next()) {
               String ourDataString = "<set_of_our_data>"
                       + "<id>" + ourData.getString("id") + "</id>"
                       + "<name>" + escapeXml(ourData.getString("name")) + "</name>"
                       + "<street>" + escapeXml(ourData.getString("street")) + "</street>"
                       + "<number>" + escapeXml(ourData.getString("number")) + "</number>"
                       + "<city>" + escapeXml(ourData.getString("city")) + "</city>"
                       + "<zip_code>" + escapeXml(ourData.getString("zip_code")) + "</zip_code>"
                       + "<state>" + escapeXml(ourData.getString("state")) + "</state>"
                       + "<company_id>" + ourData.getString("company_id") + "</company_id>"
                       + "<vat_number>" + escapeXml(ourData.getString("vat_number")) + "</vat_number>"
                       + "<bank_account>" + escapeXml(ourData.getString("bank_account")) + "</bank_account>"
                       + "<info>" + escapeXml(ourData.getString("info")) + "</info>"
                       + "<comment>" + escapeXml(ourData.getString("comment")) + "</comment>"
                       + "<iban>" + escapeXml(ourData.getString("iban")) + "</iban>"
                       + "";
               sp.out.println(ourDataString);
               if (ourData.getBoolean("default_value")) {
                  sp.out.println("<default/>");
               }
               sp.out.println("</set_of_our_data>");

            }

            // ================================================================================
            //    consumer data
            // --------------------------------------------------------------------------------

            PreparedStatement addressIdsStatement = sp.connection.prepareStatement("select f.registered_address, f.mail_address from db_d_firms f, db_d_jobs j where j.id = ? and j.firm_id = f.id ");
            // Reads the job_id request parameter again rather than jobId, so these addresses
            // appear only when job_id was passed explicitly.
            addressIdsStatement.setInt(1, sp.getIdParameter("job_id"));
            ResultSet addressIds = addressIdsStatement.executeQuery();

            // The address ids come from the firm of the given job, and they are printed only when
            // that job exists and the user may see it and its firm.
            if (addressIds.next() && sp.user.canSeeJobAndItsFirm(sp.getIdParameter("job_id"))) {

               sp.out.println("<addresses_for_given_job>");
               // Rows flagged as deleted are excluded, and this one statement is rebound for the
               // mail address below.
               PreparedStatement addressStatement = sp.connection.prepareStatement("select * from db_d_addresses where id = ? and deleted = false");
               addressStatement.setInt(1, addressIds.getInt("registered_address"));
               ResultSet address = addressStatement.executeQuery();
               ResultSetHandler addressHandler = new ResultSetHandler(sp, address);

               // printNode is called only after next() has placed the cursor on the address row.
               if (address.next()) {
                  sp.out.println("<registered_address>");
                  addressHandler.printNode("id");
                  addressHandler.printNode("name");
                  addressHandler.printNode("street");
                  addressHandler.printNode("number");
                  addressHandler.printNode("city");
                  addressHandler.printNode("zip_code");
                  sp.out.println("</registered_address>");
               }

               // Rebinding the parameter and running the statement again gives a new result set,
               // which newResultSet hands to the existing handler.
               addressStatement.setInt(1, addressIds.getInt("mail_address"));
               address = addressStatement.executeQuery();
               addressHandler.newResultSet(address);

               // A missing or deleted mail address simply omits its element, while the wrapper
               // element is still closed.
               if (address.next()) {
                  sp.out.println("<mail_address>");
                  addressHandler.printNode("id");
                  addressHandler.printNode("name");
                  addressHandler.printNode("street");
                  addressHandler.printNode("number");
                  addressHandler.printNode("city");
                  addressHandler.printNode("zip_code");
                  sp.out.println("</mail_address>");
               }
               sp.out.println("</addresses_for_given_job>");
            }

            // ================================================================================
            //    vat values
            // --------------------------------------------------------------------------------

            ResultSet vatValues = sp.connection.createStatement().executeQuery("select * from db_h_active_vat_values");
            // Each active VAT value is printed, with the default one flagged for the entry form.
            sp.out.println("<active_vat_values>");
            while (vatValues.next()) {
               String value = "<vat>"
                       + "<value>" + escapeXml(vatValues.getString("value")) + "</value>"
                       + "";
               sp.out.println(value);
               if (vatValues.getBoolean("default_value")) {
                  sp.out.println("<default/>");
               }
               sp.out.println("</vat>");
            }
            sp.out.println("</active_vat_values>");

            // Only the first row of system properties is read, and the element is omitted when the
            // table is empty.
            ResultSet systemProperties = sp.connection.createStatement().executeQuery("select invoices_due_date_difference from db_h_system_properties");
            if (systemProperties.next()) {
               sp.out.println("<invoices_due_date_difference>" + systemProperties.getString("invoices_due_date_difference") + "</invoices_due_date_difference>");
            }

            sp.out.println("</show_outgoing_invoice>");
         }
         // Closed at the end of the try; on any exception, control jumps straight to the handler
         // instead.
         sp.connection.close();
      } catch (Exception e) {
         // An exception from any step, including SQL errors, is handed to ExceptionHandler.process
         // together with the current sp.
         ExceptionHandler.process(sp, e);
      }
      // Closing the writer ends the response on both the normal and the exception path.
      sp.out.close();
   }

   // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
   /** Handles the HTTP <code>GET</code> method.
    * @param request servlet request
    * @param response servlet response
    */
   protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      // Delegates so that GET and POST requests produce the same output.
      processRequest(request, response);
   }

   /** Handles the HTTP <code>POST</code> method.
    * @param request servlet request
    * @param response servlet response
    */
   protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      // Same delegation as doGet, so the request parameters are read the same way on POST.
      processRequest(request, response);
   }

   /** Returns a short description of the servlet.
    */
   public String getServletInfo() {
      return "Short description";
   }
   // </editor-fold>
}
