/*
 * Moves an outgoing invoice to a different consumer firm and copies that firm's current details
 * onto the invoice, so the invoice keeps its own snapshot of name, identifiers, bank data and both
 * addresses. The invoice is loaded first to check two things: the user has account rights on its
 * job or is an invoices supervisor, and the user can see both the current and the new consumer
 * firm. The 17-placeholder update is then filled from the firm row and from the two address rows
 * that firm points to. Empty strings replace any missing row. Only the final update yields ok or
 * failed, no explicit transaction is opened, and exceptions elsewhere are passed to
 * ExceptionHandler.
 */
package cz.seltanex.navigo.invoices;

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

public class ChangeConsumerOfOutgoingInvoice extends HttpServlet {

    public void init(ServletConfig config)
            throws ServletException {
        super.init(config);
    }

    public void destroy() {
    }

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        ServletProperties sp = null;
        try {
            sp = ServletInitializer.initialize(request, response);
            if (sp.user != null) {
                sp.out.println("<change_consumer_of_outgoing_invoice>");

                sp.printReceivedParameters();

                // The invoice id drives the first lookup, and consumerId is used both as the new
                // consumer_id and as the key into db_d_firms.
                int invoiceId = sp.getIdParameter("invoice_id");
                int consumerId = sp.getIdParameter("new_consumer");

                String query = "select consumer_id, job_id from db_d_outgoing_invoices where id = ? ";
                PreparedStatement invoiceStatement = sp.connection.prepareStatement(query);
                invoiceStatement.setInt(1, invoiceId);
                ResultSet invoiceResult = invoiceStatement.executeQuery();
                // If the invoice does not exist or neither right applies, nothing is updated and
                // the wrapper is returned with neither ok nor failed.
                if (invoiceResult.next() && (sp.user.hasAccountRights(invoiceResult.getInt("job_id"))
                        || sp.user.hasRight("is invoices supervisor"))) {
                    // Both firms must be visible, so a user cannot move an invoice away from, or
                    // onto, a firm hidden from them. A failed check also leaves only the empty
                    // wrapper.
                    if (sp.user.canSeeFirm(invoiceResult.getInt("consumer_id"))
                            && sp.user.canSeeFirm(consumerId)) {

                        // Placeholder layout: 1 is the consumer id, 2 to 5 are name, company id,
                        // VAT number and bank account, 6 to 10 are the registered address, 11 to
                        // 15 are the mail address, 16 is the IBAN, and 17 is the invoice id.
                        query = "update db_d_outgoing_invoices set "
                                + "consumer_id = ? , "
                                + "consumer_name = ? , "
                                + "consumer_company_id = ? , "
                                + "consumer_vat_number = ? , "
                                + "consumer_bank_account = ? , "
                                + "consumer_registered_street = ? , "
                                + "consumer_registered_number = ? , "
                                + "consumer_registered_city = ? , "
                                + "consumer_registered_zip_code = ? , "
                                + "consumer_registered_state = ? , "
                                + "consumer_mail_street = ? , "
                                + "consumer_mail_number = ? , "
                                + "consumer_mail_city = ? , "
                                + "consumer_mail_zip_code = ? , "
                                + "consumer_mail_state = ? , "
                                + "consumer_iban = ? "
                                + "where id = ? ";
                        PreparedStatement updateStatement = sp.connection.prepareStatement(query);
                        // The two keys are bound before the lookups, so every branch below only
                        // has to fill placeholders 2 to 16. All of them must be bound before
                        // executeUpdate can run.
                        updateStatement.setInt(1, consumerId);
                        updateStatement.setInt(17, invoiceId);

                        query = "select * from db_d_firms where id = ? ";
                        PreparedStatement firmStatement = sp.connection.prepareStatement(query);
                        firmStatement.setInt(1, consumerId);
                        ResultSet firmResult = firmStatement.executeQuery();
                        // When the firm exists, its scalar fields are copied straight from the
                        // row. Its registered_address and mail_address columns are then used as
                        // ids into db_d_addresses.
                        if (firmResult.next()) {
                            updateStatement.setString(2, firmResult.getString("name"));
                            updateStatement.setString(3, firmResult.getString("company_id"));
                            updateStatement.setString(4, firmResult.getString("vat_number"));
                            updateStatement.setString(5, firmResult.getString("bank_account"));
                            updateStatement.setString(16, firmResult.getString("iban"));

                            query = "select * from db_d_addresses where id = ? ";
                            PreparedStatement registeredAddressStatement = sp.connection.prepareStatement(query);
                            // A NULL registered_address reads as 0 through getInt, so the lookup
                            // searches for id 0, and when no row is found the code takes the
                            // empty-string branch.
                            registeredAddressStatement.setInt(1, firmResult.getInt("registered_address"));
                            ResultSet registeredAddressResult = registeredAddressStatement.executeQuery();
                            if (registeredAddressResult.next()) {
                                updateStatement.setString(6, registeredAddressResult.getString("street"));
                                updateStatement.setString(7, registeredAddressResult.getString("number"));
                                updateStatement.setString(8, registeredAddressResult.getString("city"));
                                updateStatement.setString(9, registeredAddressResult.getString("zip_code"));
                                updateStatement.setString(10, registeredAddressResult.getString("state"));
                            } else {
                                // A missing registered address sets all five registered fields to
                                // empty strings, so no placeholder is left unbound and no previous
                                // value survives on the invoice.
                                updateStatement.setString(6, "");
                                updateStatement.setString(7, "");
                                updateStatement.setString(8, "");
                                updateStatement.setString(9, "");
                                updateStatement.setString(10, "");
                            }

                            // The mail address is looked up separately in the same way, so an
                            // invoice can end up with one address copied and the other blank.
                            query = "select * from db_d_addresses where id = ? ";
                            PreparedStatement mailAddressStatement = sp.connection.prepareStatement(query);
                            mailAddressStatement.setInt(1, firmResult.getInt("mail_address"));
                            ResultSet mailAddressResult = mailAddressStatement.executeQuery();
                            if (mailAddressResult.next()) {
                                updateStatement.setString(11, mailAddressResult.getString("street"));
                                updateStatement.setString(12, mailAddressResult.getString("number"));
                                updateStatement.setString(13, mailAddressResult.getString("city"));
                                updateStatement.setString(14, mailAddressResult.getString("zip_code"));
                                updateStatement.setString(15, mailAddressResult.getString("state"));
                            } else {
                                updateStatement.setString(11, "");
                                updateStatement.setString(12, "");
                                updateStatement.setString(13, "");
                                updateStatement.setString(14, "");
                                updateStatement.setString(15, "");
                            }

                        } else {
                            // If the new consumer id matches no firm, the invoice still receives
                            // that consumer_id, but every copied field becomes an empty string.
                            updateStatement.setString(2, "");
                            updateStatement.setString(3, "");
                            updateStatement.setString(4, "");
                            updateStatement.setString(5, "");
                            updateStatement.setString(16, "");
                            updateStatement.setString(6, "");
                            updateStatement.setString(7, "");
                            updateStatement.setString(8, "");
                            updateStatement.setString(9, "");
                            updateStatement.setString(10, "");
                            updateStatement.setString(11, "");
                            updateStatement.setString(12, "");
                            updateStatement.setString(13, "");
                            updateStatement.setString(14, "");
                            updateStatement.setString(15, "");
                        }
                        // An update failure prints failed before the handler reports it, and the
                        // wrapper element is still closed afterwards.
                        try {
                            updateStatement.executeUpdate();
                            sp.out.println("<ok/>");
                        } catch (Exception ex) {
                            sp.out.println("<failed/>");
                            ExceptionHandler.process(sp, ex);
                        }
                    }
                }

                sp.out.println("</change_consumer_of_outgoing_invoice>");
            }
            sp.connection.close();

        } catch (Exception ex) {
            // Exceptions from the lookups or from preparing statements land here without any
            // failed marker or closing element.
            ExceptionHandler.process(sp, ex);
        }
        sp.out.close();
    }

    /**
     * GET and POST are handled identically by processRequest.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    public String getServletInfo() {
        return "Short description";
    }
}
