/*
 * Answers GET and POST with an XML document listing outgoing invoices filtered by request
 * parameters. processRequest gets a ServletProperties from ServletInitializer, echoes the used
 * parameters and builds one SQL query by appending a filter clause for each parameter that is set.
 * For each row the user may see, it prints the invoice header, paid and overdue markers, the
 * converted entries and computed totals. After the list it adds account choices, the selected firm
 * and the invoice types, then closes the connection and output. Any exception goes to
 * ExceptionHandler.
 */
package cz.seltanex.navigo.invoices;

import static cz.seltanex.navigo.helpers.ServletProperties.escapeXml;

import cz.seltanex.navigo.helpers.CommonXMLParts;
import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ServletInitializer;
import cz.seltanex.navigo.helpers.ServletProperties;
import cz.seltanex.navigo.jobsandactions.JobsAndActionsXMLFactory;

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

public class ShowOutgoingInvoices extends HttpServlet {

    
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }
    
    @Override
    public void destroy() {

    }
    
    /**
     * All output is produced only when initialization yields a user; the connection is closed on
     * the normal path whether or not a user was found.
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        ServletProperties sp = null;
        try {
            
            sp = ServletInitializer.initialize(request, response);
            
            if (sp.user != null) {
                // == XML START ==========
                sp.out.println("<show_outgoing_invoices>");

                // Removes the search_string key when its value is null.
                if(sp.parameters.get("search_string") == null)
                     sp.parameters.remove("search_string");

                sp.printSystemDataXML();

                // ==========================
                // getting parameters
                // ==========================
                sp.out.println("<used_parameters>");
                // basics
                sp.printUsedParameter   ("account_id");
                sp.printUsedParameterDayMonthYear   ("from_day", "from_month", "from_year");
                sp.printUsedParameterDayMonthYear   ("to_day", "to_month", "to_year");
                sp.printUsedParameter   ("with_paid");
                sp.printUsedIdParameter   ("job_id");
                sp.printUsedIdParameter   ("consumer_id");
                // extended
                sp.printUsedIntegerParameter   ("max_price");
                sp.printUsedIntegerParameter   ("min_price");

                // timetopay is the seconds elapsed since the due date, so it is positive once the
                // due date has passed. Every filter appended below starts with " and", so the
                // clauses can be added in any order.
                String q = "select extract('epoch' from now()-i.due_date) as timetopay, n.number, n.year, i.*, j.account_id from db_h_outgoing_invoice_numbers n, db_d_outgoing_invoices i , db_d_jobs j where "
                        + "j.id = i.job_id and n.invoice_id = i.id ";

                String fromString = sp.getDateString   ("from_day", "from_month", "from_year");
                String toString = sp.getDateString   ("to_day", "to_month", "to_year");
                // Both date bounds are inclusive and each is added only when getDateString returns
                // non-null, so either end of the range can stay open.
                if(fromString != null) {
                    q += " and i.tax_date >= " + fromString + "";
                }

                if(toString != null) {
                    q += " and i.tax_date <= " + toString + "";
                }

                // Paid invoices are left out unless with_paid is true.
                if(sp.getBooleanParameter("with_paid") == false) {
                    q += " and i.paid = false " + "";
                }

                // Only non-negative ids add a filter; the same rule applies to job_id and
                // consumer_id below.
                if(sp.getIdParameter("account_id") > -1) {
                    q += " and j.account_id = " + sp.getIdParameter("account_id") + "";
                }

                int jobId = sp.getIdParameter   ("job_id");
                int consumerId = sp.getIdParameter   ("consumer_id");
                if(jobId > -1) {
                    q += " and i.job_id = " + jobId + " ";
                }
                if(consumerId > -1) {
                    q += " and consumer_id = " + consumerId + " ";
                }

                Integer maxPrice = sp.getIntegerParameter   ("max_price");
                if(maxPrice != null) {
                    // The invoice total is computed in SQL as the sum of entry prices with VAT,
                    // times the invoice's conversion factor. For example, an entry priced 1000
                    // with vat 21 gives 1210, times conversion 1, which is then compared to
                    // max_price. Both price bounds are inclusive.
                    q += " and (select sum( (price * (100+vat))/100 ) * i.conversion from db_d_outgoing_invoice_entries where invoice_id = i.id) <= " + maxPrice + " ";
                }
                Integer minPrice = sp.getIntegerParameter   ("min_price");
                if(minPrice != null) {
                    q += " and (select sum( (price * (100+vat))/100 ) * i.conversion from db_d_outgoing_invoice_entries where invoice_id = i.id) >= " + minPrice + " ";
                }

                String sq = "";
                ArrayList strings = new ArrayList();
                String searchString = sp.getStringParameter("search_string"); // tady berem original case stringu
                // Listed punctuation becomes spaces, and a trailing space is appended so every
                // word, the last one included, is followed by a space.
                if( searchString.length()>0) {
                    searchString = searchString.replaceAll("[@/\\:.,\\(\\)\"\\'\\\\]", " ") + " ";
                    searchString = searchString.toLowerCase();
                    String search = "";
                    // i jumps just past the next space each time; the appended trailing space
                    // guarantees indexOf finds one, and empty words from runs of spaces are
                    // dropped. For example, "Foo, bar" becomes "foo  bar ", which gives search
                    // "foo bar", then "foo bar+".
                    for (int i = 0; i < searchString.length(); i = searchString.indexOf(" ",i) + 1) {
                        String word = searchString.substring(i, searchString.indexOf(" ",i));
                        word = word.trim();
                        if(word.length()> 0) {
                            search += word + " ";
                        }
                    }
                    // + označuje konec našeho searchstringu
                    if (search.length() > 0) search = search.substring(0,search.length() - 1)  + "+";
                    String o = "<search_string>" + escapeXml(search) + "</search_string>" + "";
                    sp.out.println(o);

                    // Splits on '+' rather than on spaces, so "foo bar" stays one phrase while a
                    // '+' typed by the user separates phrases; the '+' appended above ends the
                    // last phrase.
                    for (int i = 0; i < search.length(); i = search.indexOf("+",i) + 1) {
                        String word = search.substring(i, search.indexOf("+",i));
                        word = word.trim();
                        if(word.length() > 0) {
                            strings.add(word);
                        }
                    }

                    // Requires every phrase to occur in the invoice's fulltext text. One "like ?"
                    // is appended per phrase, in the same order as strings, so the placeholders
                    // line up with the setString calls below. "where true" keeps the subquery
                    // valid before the first "and".
                    sq = "and i.id in (select invoice_id from db_h_outgoing_invoices_dumb_fulltext " + "where true ";
                    Iterator it = strings.iterator();
                    while(it.hasNext()) {
                        it.next();
                        sq += " and text like ? " + "";
                    }
                    sq += " ) ";
                }

                q += sq + " ";
                q += " order by i.creation_date desc " + "";

                // == USED PARAMETERS ENDING ==========
                sp.out.println("</used_parameters>");

                PreparedStatement s1 = sp.connection.prepareStatement(q);
                for (int i = 0; i < strings.size(); i++) {
                    // Placeholders are 1-based, and wrapping each phrase in % makes it a substring
                    // match.
                    s1.setString(i + 1, "%" + strings.get(i) + "%");
                }
                ResultSet rs1 = s1.executeQuery();

                // get rights
                boolean canSee = sp.user.hasRight("can see money in jobs") || sp.user.hasRight("is invoices supervisor");
                boolean hidePrices = ! ( sp.user.hasRight("is invoices supervisor") );

                // alert if invoice not paid after the configured shift
                ResultSet acrs = sp.connection.createStatement().executeQuery("select outgoing_invoices_alert_shift from db_h_system_properties");
                // Reads the first row of the system properties; the value is compared directly
                // against timetopay further down.
                acrs.next();
                int alertConstant = acrs.getInt("outgoing_invoices_alert_shift");

                // The job's data is printed before the invoice list when the list is filtered by a
                // job.
                if(jobId > -1) {
                    JobsAndActionsXMLFactory.printMainJobData(sp, jobId);
                }

                while(rs1.next()) {
                    // A row is skipped unless the user has one of the broad rights or account
                    // rights for that invoice's job.
                    if( canSee || sp.user.hasAccountRights(rs1.getInt("job_id"))) {
                        // číslo faktury ve tvaru YYNNNN, rok ořezaný na 2 cifry
                        String number = "0000".substring(rs1.getString("number").length());
                        number = rs1.getString("year").substring(2) + number + rs1.getString("number") + "";

                        // The invoice element is left open; flags, entries and totals are printed
                        // before it is closed further down.
                        String o = "<invoice>" +
                                "<id>" + rs1.getString         ("id") + "</id>" +
                                "<language_id>" + rs1.getString("language_id") + "</language_id>" +
                                "<number>" + number + "</number>" +
                                "<due_date>" + rs1.getString   ("due_date") + "</due_date>" +
                                "<creation_date>" + rs1.getString   ("creation_date") + "</creation_date>" +
                                "<tax_date>" + rs1.getString   ("tax_date") + "</tax_date>" +
                                "<comment>" + escapeXml(rs1.getString    ("comment")) + "</comment>" +
                                "<ending_comment>" + escapeXml(rs1.getString("ending_comment")) + "</ending_comment>" +
                                "<finishing_comment>" + escapeXml(rs1.getString("finishing_comment")) + "</finishing_comment>" +
                                "<consumer>" + CommonXMLParts.shortFirmData(sp.connection, rs1.getInt("consumer_id")) + "</consumer>" +
                                "<account>" + CommonXMLParts.employeeData(sp.connection, rs1.getInt("account_id")) + "</account>" +
                                "<settlement>" + escapeXml(rs1.getString ("settlement")) + "</settlement>" +
                                "" ;
                        sp.out.println(o);
                        // Paid invoices get only <paid/>. An unpaid one is marked overdue once its
                        // due date has passed, and alerted once timetopay exceeds alertConstant.
                        if(rs1.getBoolean("paid")) {
                            sp.out.println("<paid/>");
                        } else {
                            float timeToPay = rs1.getFloat("timetopay");
                            if(timeToPay > 0) {
                                sp.out.println("<due_date_in_the_past/>");
                            }
                            if(timeToPay > alertConstant) {
                                sp.out.println("<due_date_alert/>");
                            }
                        }
                        if(rs1.getBoolean("accepted")) {
                            sp.out.println("<accepted/>");
                        }

                        // Entry prices are multiplied by the invoice's conversion factor in SQL,
                        // so the entries and totals below are in converted units.
                        q = "select description, vat, " +
                                "(price * "+ rs1.getString("conversion") +") as price " +
                                "from db_d_outgoing_invoice_entries where invoice_id = ? " + "";
                        PreparedStatement s2 = sp.connection.prepareStatement(q);
                        s2.setInt(1, rs1.getInt("id"));
                        ResultSet rs2 = s2.executeQuery();

                        float totalPrice = 0;
                        float totalPriceWithVat = 0;

                        while(rs2.next()) {
                            o = "<entry>" +
                                    "<description>" + escapeXml(rs2.getString    ("description")) + "</description>" +
                                    "<price>" + escapeXml(rs2.getString          ("price")) + "</price>" +
                                    "<vat>" + escapeXml(rs2.getString            ("vat")) + "</vat>" +
                                    "</entry>" + "";
                            // Each entry adds its price to the net total and price*(1+vat/100) to
                            // the gross total. For example, price 100 with vat 21 adds 100 and
                            // 121.
                            totalPrice += rs2.getFloat("price");
                            totalPriceWithVat += rs2.getFloat("price") + (rs2.getFloat("price") * ( rs2.getFloat("vat")/100 ) );

                            sp.out.println( o );
                        }

                        // zálohy odečítáme přímo od total pricu
                        if(rs1.getString("deposit_description") != null) {
                            // A deposit counts only when its description is present. The gross
                            // amount adds deposit_vat percent, using float division so vat 21
                            // gives a factor of 1.21.
                            totalPrice -= rs1.getFloat("deposit_amount");
                            totalPriceWithVat -= rs1.getFloat("deposit_amount") * ( rs1.getInt("deposit_vat") / 100.0F + 1 );
                        }
                        if(rs1.getString("paid_deposit") != null) {
                            // A paid deposit is subtracted by the same amount from both totals,
                            // with no VAT added.
                            totalPrice -= rs1.getFloat("paid_deposit");
                            totalPriceWithVat -= rs1.getFloat("paid_deposit");
                        }

                        o = "<total_price>" + totalPrice + "</total_price>" +
                                "<total_price_with_vat>" + totalPriceWithVat + "</total_price_with_vat>" +
                                "</invoice>" + "" ;
                        sp.out.println( o );
                    }
                }

                // The account list is printed only when the list is not filtered by a job.
                if(sp.getIdParameter("job_id") < 0) {
                    sp.out.println(CommonXMLParts.possibleAccounts(sp));
                }

                // consumer data
                if(sp.getIdParameter("consumer_id") > -1) {
                    sp.out.println("<selected_firm>");
                    sp.out.println           (CommonXMLParts.shortFirmData(sp.connection, sp.getIdParameter("consumer_id")));
                    sp.out.println("</selected_firm>");
                }

                // Vypsat možné typy faktur
                sp.out.println(CommonXMLParts.outgoingInvoiceTypes(sp));

                // == XML END ==========
                sp.out.println("</show_outgoing_invoices>");

            }

            sp.connection.close();
        } catch (Exception ex) {
            ExceptionHandler.process(sp,ex);
        }
        sp.out.close();
    }
    
    /**
     * GET and POST are handled identically through processRequest.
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
