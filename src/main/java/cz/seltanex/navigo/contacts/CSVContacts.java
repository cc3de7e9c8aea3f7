/*
 * Exports person and firm contact pairs that have an email address as plain text lines, but only
 * to one configured client address. It takes its own connection from ServletInitializer, without a
 * user or the shared XML context. It reads privileged_ip from the system properties and, if the
 * caller's remote address matches, runs a join of firms, persons and their links. That join can be
 * limited to rows changed after from_time. Each qualifying row is written as six fields, cleaned
 * by prepareString and joined by a ";,;" separator. Any exception is written to standard output,
 * and the response only says that one happened.
 */
package cz.seltanex.navigo.contacts;

import cz.seltanex.navigo.helpers.ServletInitializer;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial")
public class CSVContacts extends HttpServlet {

    /**
     * Initialization of the servlet. <br>
     *
     * @throws ServletException if an error occurs
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    /**
     * Destruction of the servlet. <br>
     */
    @Override
    public void destroy() {
    }

    /**
     * Doubles every double quote, then turns LF and CR into spaces so a value never breaks a line.
     * For example, a"b followed by a line break and c becomes a""b c.
     */
    private String prepareString(String input) {
        String output = input.replaceAll("\"", "\"\"");
        output = output.replaceAll("\n", " ");
        output = output.replaceAll("\r", " ");
        return output;
    }

    protected void processRequest(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {

        // The content type is set before getWriter, so the writer encodes the output in
        // Windows-1250.
        response.setContentType("text/plain; charset=Windows-1250");
        PrintWriter out = response.getWriter();
        // -- Exception management ----------------------------------------
        try {
            // -- Get a connection to a database --------------------------
            Connection con = ServletInitializer.getConnection();


            // This default applies only when db_h_system_properties returns no row.
            String privilegedIp = "127.0.0.1";
            ResultSet rs = con.createStatement().executeQuery("select " +
                    "privileged_ip from db_h_system_properties");
            if (rs.next()) privilegedIp = rs.getString("privileged_ip");
            // This is an exact string comparison with getRemoteAddr. Any other caller gets an
            // empty body with no error text.
            if (privilegedIp.equals(request.getRemoteAddr())) {

                String q = "select "
                        + "p.name, p.surname, p.second_name, p.title_before, p.title_after, "
                        + "p.phone as private_phone, p.mobile_phone as private_mobile_phone, "
                        + "p.comment as private_comment, p.email as private_email, "
                        + "p.street as private_street, p.number as private_number, "
                        + "p.city as private_city, p.state as private_state, p.zip_code as private_zip_code, "
                        + "p.salutation, "
                        + "xf.grade, xf.department, xf.phone, xf.other_phone, xf.email, "
                        + "xf.fax, xf.mobile_phone, "
                        + "f.name as firm_name, "
                        + "f.web as firm_web, f.email as firm_email, f.comment as firm_comment, "
                        + "f.vat_number as vat_number, "
                        + "f.bank_account as bank_account, "
                        + "f.comment as firm_comment "
                        + "from db_d_firms f, db_d_persons p, db_x_persons_firms xf "
                        + "where p.id = xf.person_id and f.id = xf.firm_id ";
                // The same from_time string is bound to both placeholders, so a pair is exported
                // if either the firm or the person changed after it. The comparison itself is done
                // by the database.
                if (request.getParameter("from_time") != null)
                    q += " and ( f.time_of_change > ? or p.time_of_change > ? ) ";
                PreparedStatement s1 = con.prepareStatement(q + "");
                if (request.getParameter("from_time") != null) {
                    s1.setString(1, request.getParameter("from_time"));
                    s1.setString(2, request.getParameter("from_time"));
                }
                ResultSet rs1 = s1.executeQuery();
                while (rs1.next()) {
                    // A row is written when any of the three emails is longer than one character.
                    // private_email is measured raw, while the other two are measured after
                    // prepareString. For example, an empty private email with firm_email x@y is
                    // still written.
                    if (rs1.getString("private_email").length() > 1
                            || (prepareString(rs1.getString("firm_email"))).length() > 1
                            || (prepareString(rs1.getString("email"))).length() > 1) {
                        // The field order is name, surname, firm name, link email, firm email,
                        // private email. Every field, including the last, is followed by the
                        // separator.
                        String o = "" +
                                (prepareString(rs1.getString("name"))) + ";,;" + // 1
                                (prepareString(rs1.getString("surname"))) + ";,;" + // 2
                                (prepareString(rs1.getString("firm_name"))) + ";,;" + // 3
                                (prepareString(rs1.getString("email"))) + ";,;" + // 4
                                (prepareString(rs1.getString("firm_email"))) + ";,;" + // 5
                                (prepareString(rs1.getString("private_email"))) + ";,;" + // 6
                                "";
                        // Lines end with CR LF, and one extra empty line follows the last record.
                        out.print(o + "\r\n");
                    }
                }
                out.print("\r\n");
            }
            con.close();

        } catch (Exception ex) {
            // The message, class, cause and stack trace go to standard output; the response body
            // only says that the export failed.
            out.println("CSVContacts: Exception, see the server log");
            System.out.println("CSVContacts: Exception message: " + ex.getMessage());
            System.out.println(ex.getClass());
            System.out.println(ex.getCause());
            ex.printStackTrace(System.out);
        }
        out.close();

    }

    /**
     * The doGet method of the servlet. <br>
     * This method is called when a form has its tag value method equals to get.
     *
     * @param request the request send by the client to the server
     * @param response the response send by the server to the client
     * @throws ServletException if an error occurs
     * @throws IOException if an error occurs
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * The doPost method of the servlet. <br>
     * This method is called when a form has its tag value method equals to post.
     *
     * @param request the request send by the client to the server
     * @param response the response send by the server to the client
     * @throws ServletException if an error occurs
     * @throws IOException if an error occurs
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // POST is served exactly like GET.
        processRequest(request, response);
    }


    @Override
    public String getServletInfo() {
        return "Short description";
    }

}
