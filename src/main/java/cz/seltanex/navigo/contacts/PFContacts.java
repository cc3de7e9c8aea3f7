/*
 * Builds an HTML table of PF contacts, served for GET or POST once the request parameter tralala
 * matches the system property navigo.pf.secret, which falls back to a built-in default when unset.
 * processRequest runs four queries in a fixed order on one connection: persons whose zip_code
 * contains PF and whose firm is in contact group 1, the same for group 8, then firms in group 8
 * and in group 1 that have no such person. For each row a second query fetches one address,
 * preferring the firm's mail address, then its registered address, then any address the firm owns.
 * Each row ends with a fixed label: PF - papírová for group 1 rows and PF - elektronická for group
 * 8 rows.
 */
package cz.seltanex.navigo.contacts;

import static cz.seltanex.navigo.helpers.ServletProperties.escapeXml;

import cz.seltanex.navigo.helpers.ServletInitializer;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Keeps no fields, so nothing is shared between requests; every connection and result set lives
 * inside a single processRequest call.
 */
public class PFContacts extends HttpServlet
{


    /**
     * Only delegates to HttpServlet so that getServletConfig keeps working; nothing is opened
     * here, which is why destroy has nothing to release.
     */
    @Override
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
    }

    @Override
    public void destroy()
    {
    }

    /**
     * Fits a value into a double-quoted CSV field: each quote is doubled and each LF or CR becomes
     * a space, so a"b followed by CR LF and c gives a""b  c with two spaces. The patterns hold no
     * regex metacharacters, so replaceAll matches them literally; a null input throws
     * NullPointerException.
     */
    private String prepareString(String input)
    {
        String output;
            output = input.replaceAll("\"", "\"\"");
            output = output.replaceAll("\n", " ");
            output = output.replaceAll("\r", " ");
        return output;
    }


    /**
     * Writes the whole page in one pass; the opening and closing table tags sit outside the try,
     * so a failed parameter check or a database error still yields a complete, possibly empty,
     * table document.
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {

        // The charset must be set before getWriter is called, or the writer would not use it for
        // the Czech labels written below.
        response.setContentType("text/html; charset=Windows-1250");
        PrintWriter out = response.getWriter();

        out.println("<html><body><table border=\"1\">");

        // Declared outside the try so the finally block can close it whatever happens.
        Connection con = null;
        try
        {



            // The connection is taken before the parameter check, so it is opened and closed even
            // when the check fails.
            con = ServletInitializer.getConnection();
            // Calling equals on the property value means a missing parameter, which arrives as
            // null, fails the test instead of throwing; without a match the table body stays
            // empty.
            if (System.getProperty("navigo.pf.secret", "umcaca").equals(request.getParameter("tralala")))
            {
                String q;

                // Joins persons to firms through db_x_persons_firms, so a person linked to two
                // firms in group 1 appears twice, once per firm; the email comes from the link
                // row, and LIKE '%PF%' matches PF anywhere in zip_code.
                q = "select "
                        + "  p.salutation, "
                        + "  p.name, "
                        + "  p.surname, "
                        + "  f.name as firm_name, "
                        + "  f.registered_address, "
                        + "  f.mail_address, "
                        + "  f.id as firm_id, "
                        + "  fx.email as email "
                        + "from db_d_persons p, db_d_firms f, db_x_persons_firms fx "
                        + "where p.zip_code like '%PF%' "
                        + "  and f.id in (select firm_id from db_x_firms_contact_groups where group_id = 1) "
                        + "  and f.id = fx.firm_id "
                        + "  and fx.person_id = p.id ";



                // The query has no order by, so rows come out in whatever order the database
                // returns.
                ResultSet	rs1 = con.createStatement().executeQuery(q);
                while (rs1.next())
                {
                    // The firm cell is left open; every branch below starts with </td>, so each
                    // row ends with nine cells whichever address branch runs.
                    out.println("<tr><td>" + escapeXml(rs1.getString("salutation")) + "</td><td>" + escapeXml(rs1.getString("name")) + "</td><td>" + escapeXml(rs1.getString("surname")) + "</td>" + "<td>" + escapeXml(rs1.getString("firm_name")));
                    // getString is used for the null test because getInt turns a SQL NULL into 0;
                    // a non-null mail_address wins even when registered_address is also set.
                    if (rs1.getString("mail_address") != null)
                    {
                        // Looks the address up by its id; only the first returned row is used.
                        q = "select * from db_d_addresses where id = " + rs1.getInt("mail_address");

                        ResultSet rs2 = con.createStatement().executeQuery(q);
                        if (rs2.next())
                        {
                            out.println("</td><td>" + escapeXml(rs2.getString("street")) + "</td><td>" + escapeXml(rs2.getString("zip_code")) + "</td><td>" + escapeXml(rs2.getString("city")) + "</td><td>" + escapeXml(rs1.getString("email")) + "</td><td>PF - papírová</td></tr>");

                        }
                        else
                        {
                            // When the referenced address row is missing, email and label are
                            // still written after three empty cells, keeping the column count
                            // fixed.
                            out.println("</td><td></td><td></td><td></td><td>" + escapeXml(rs1.getString("email")) + "</td><td>PF - papírová</td></tr>");
                        }
                    }
                    else if (rs1.getString("registered_address") != null)
                    {
                        // Fallback when there is no mail address: the registered address is
                        // fetched the same way, with the same empty-cell handling.
                        q = "select * from db_d_addresses where id = " + rs1.getInt("registered_address");

                        ResultSet rs2 = con.createStatement().executeQuery(q);
                        if (rs2.next())
                        {
                            out.println("</td><td>" + escapeXml(rs2.getString("street")) + "</td><td>" + escapeXml(rs2.getString("zip_code")) + "</td><td>" + escapeXml(rs2.getString("city")) + "</td><td>" + escapeXml(rs1.getString("email")) + "</td><td>PF - papírová</td></tr>");

                        }
                        else
                        {
                            out.println("</td><td></td><td></td><td></td><td>" + escapeXml(rs1.getString("email")) + "</td><td>PF - papírová</td></tr>");
                        }
                    }
                    //main addres
                    else
                    {
                        // Last fallback: addresses are matched by owner instead of by id, so a
                        // firm with several addresses gets whichever row comes first, and one with
                        // none gets empty cells.
                        q = "select * from db_d_addresses where firm_id = " + rs1.getInt("firm_id");

                        ResultSet rs2 = con.createStatement().executeQuery(q);
                        if (rs2.next())
                        {
                            out.println("</td><td>" + escapeXml(rs2.getString("street")) + "</td><td>" + escapeXml(rs2.getString("zip_code")) + "</td><td>" + escapeXml(rs2.getString("city")) + "</td><td>" + escapeXml(rs1.getString("email")) + "</td><td>PF - papírová</td></tr>");
                        }
                        else
                        {
                            out.println("</td><td></td><td></td><td></td><td>" + escapeXml(rs1.getString("email")) + "</td><td>PF - papírová</td></tr>");
                        }
                    }
                }

                // Same query as the first block but for contact group 8; a person whose firm is in
                // both groups is listed once in each block, with different labels.
                q = "select "
                        + "  p.salutation, "
                        + "  p.name, "
                        + "  p.surname, "
                        + "  f.name as firm_name, "
                        + "  f.registered_address, "
                        + "  f.mail_address, "
                        + "  f.id as firm_id, "
                        + "  fx.email as email "
                        + "from db_d_persons p, db_d_firms f, db_x_persons_firms fx "
                        + "where p.zip_code like '%PF%' "
                        + "  and f.id in (select firm_id from db_x_firms_contact_groups where group_id = 8) "
                        + "  and f.id = fx.firm_id "
                        + "  and fx.person_id = p.id ";



                ResultSet	rs3 = con.createStatement().executeQuery(q);
                while (rs3.next())
                {
                    out.println("<tr><td>" + escapeXml(rs3.getString("salutation")) + "</td><td>" + escapeXml(rs3.getString("name")) + "</td><td>" + escapeXml(rs3.getString("surname")) + "</td>" + "<td>" + escapeXml(rs3.getString("firm_name")));
                    if (rs3.getString("mail_address") != null)
                    {
                        q = "select * from db_d_addresses where id = " + rs3.getInt("mail_address");

                        ResultSet rs4 = con.createStatement().executeQuery(q);
                        if (rs4.next())
                        {
                            // Group 8 rows carry the PF - elektronická label; the address choice
                            // is the same as in the group 1 block.
                            out.println("</td><td>" + escapeXml(rs4.getString("street")) + "</td><td>" + escapeXml(rs4.getString("zip_code")) + "</td><td>" + escapeXml(rs4.getString("city")) + "</td><td>" + escapeXml(rs3.getString("email")) + "</td><td>PF - elektronická</td></tr>");

                        }
                        else
                        {
                            out.println("</td><td></td><td></td><td></td><td>" + escapeXml(rs3.getString("email")) + "</td><td>PF - elektronická</td></tr>");
                        }
                    }
                    else if (rs3.getString("registered_address") != null)
                    {
                        q = "select * from db_d_addresses where id = " + rs3.getInt("registered_address");

                        ResultSet rs4 = con.createStatement().executeQuery(q);
                        if (rs4.next())
                        {
                            out.println("</td><td>" + escapeXml(rs4.getString("street")) + "</td><td>" + escapeXml(rs4.getString("zip_code")) + "</td><td>" + escapeXml(rs4.getString("city")) + "</td><td>" + escapeXml(rs3.getString("email")) + "</td><td>PF - elektronická</td></tr>");

                        }
                        else
                        {
                            out.println("</td><td></td><td></td><td></td><td>" + escapeXml(rs3.getString("email")) + "</td><td>PF - elektronická</td></tr>");
                        }
                    }
                    //main addres
                    else
                    {
                        q = "select * from db_d_addresses where firm_id = " + rs3.getInt("firm_id");

                        ResultSet rs4 = con.createStatement().executeQuery(q);
                        if (rs4.next())
                        {
                            out.println("</td><td>" + escapeXml(rs4.getString("street")) + "</td><td>" + escapeXml(rs4.getString("zip_code")) + "</td><td>" + escapeXml(rs4.getString("city")) + "</td><td>" + escapeXml(rs3.getString("email")) + "</td><td>PF - elektronická</td></tr>");
                        }
                        else
                        {
                            out.println("</td><td></td><td></td><td></td><td>" + escapeXml(rs3.getString("email")) + "</td><td>PF - elektronická</td></tr>");
                        }
                    }
                }
                // Firms in group 8 with no linked PF person; the constant columns keep the same
                // names as the person queries so the row code is unchanged, and the email is the
                // firm's own instead of a link row's.
                q = "select "
                        + "  '' as salutation, "
                        + "  '' as name, "
                        + "  '' as surname, "
                        + "  f.name as firm_name, "
                        + "  f.registered_address, "
                        + "  f.mail_address, "
                        + "  f.id as firm_id, "
                        + "  f.email as email "
                        + "from db_d_firms f "
                        + "where (select count(id) from db_d_persons where zip_code like '%PF%' and id in (select person_id from db_x_persons_firms where firm_id = f.id)) = 0 "
                        + "  and f.id in (select firm_id from db_x_firms_contact_groups where group_id = 8) ";



                // A firm with two linked persons, neither having PF in zip_code, gets a count of 0
                // and is listed here; if one of them has PF the count is 1 and the firm appears
                // only through that person in the block above.
                ResultSet	rs5 = con.createStatement().executeQuery(q);
                while (rs5.next())
                {
                    out.println("<tr><td>" + escapeXml(rs5.getString("salutation")) + "</td><td>" + escapeXml(rs5.getString("name")) + "</td><td>" + escapeXml(rs5.getString("surname")) + "</td>" + "<td>" + escapeXml(rs5.getString("firm_name")));
                    if (rs5.getString("mail_address") != null)
                    {
                        q = "select * from db_d_addresses where id = " + rs5.getInt("mail_address");

                        ResultSet rs6 = con.createStatement().executeQuery(q);
                        if (rs6.next())
                        {
                            out.println("</td><td>" + escapeXml(rs6.getString("street")) + "</td><td>" + escapeXml(rs6.getString("zip_code")) + "</td><td>" + escapeXml(rs6.getString("city")) + "</td><td>" + escapeXml(rs5.getString("email")) + "</td><td>PF - elektronická</td></tr>");

                        }
                        else
                        {
                            out.println("</td><td></td><td></td><td></td><td>" + escapeXml(rs5.getString("email")) + "</td><td>PF - elektronická</td></tr>");
                        }
                    }
                    else if (rs5.getString("registered_address") != null)
                    {
                        q = "select * from db_d_addresses where id = " + rs5.getInt("registered_address");

                        ResultSet rs6 = con.createStatement().executeQuery(q);
                        if (rs6.next())
                        {
                            out.println("</td><td>" + escapeXml(rs6.getString("street")) + "</td><td>" + escapeXml(rs6.getString("zip_code")) + "</td><td>" + escapeXml(rs6.getString("city")) + "</td><td>" + escapeXml(rs5.getString("email")) + "</td><td>PF - elektronická</td></tr>");

                        }
                        else
                        {
                            out.println("</td><td></td><td></td><td></td><td>" + escapeXml(rs5.getString("email")) + "</td><td>PF - elektronická</td></tr>");
                        }
                    }
                    //main addres
                    else
                    {
                        q = "select * from db_d_addresses where firm_id = " + rs5.getInt("firm_id");

                        ResultSet rs6 = con.createStatement().executeQuery(q);
                        if (rs6.next())
                        {
                            out.println("</td><td>" + escapeXml(rs6.getString("street")) + "</td><td>" + escapeXml(rs6.getString("zip_code")) + "</td><td>" + escapeXml(rs6.getString("city")) + "</td><td>" + escapeXml(rs5.getString("email")) + "</td><td>PF - elektronická</td></tr>");
                        }
                        else
                        {
                            out.println("</td><td></td><td></td><td></td><td>" + escapeXml(rs5.getString("email")) + "</td><td>PF - elektronická</td></tr>");
                        }
                    }
                }
                // Firms in group 1 without a PF person, handled like the group 8 firm block but
                // labelled PF - papírová; this block runs last, so these rows follow the group 8
                // firms.
                q = "select "
                        + "  '' as salutation, "
                        + "  '' as name, "
                        + "  '' as surname, "
                        + "  f.name as firm_name, "
                        + "  f.registered_address, "
                        + "  f.mail_address, "
                        + "  f.id as firm_id, "
                        + "  f.email as email "
                        + "from db_d_firms f "
                        + "where (select count(id) from db_d_persons where zip_code like '%PF%' and id in (select person_id from db_x_persons_firms where firm_id = f.id)) = 0 "
                        + "  and f.id in (select firm_id from db_x_firms_contact_groups where group_id = 1) ";



                ResultSet	rs7 = con.createStatement().executeQuery(q);
                while (rs7.next())
                {
                    out.println("<tr><td>" + escapeXml(rs7.getString("salutation")) + "</td><td>" + escapeXml(rs7.getString("name")) + "</td><td>" + escapeXml(rs7.getString("surname")) + "</td>" + "<td>" + escapeXml(rs7.getString("firm_name")));
                    if (rs7.getString("mail_address") != null)
                    {
                        q = "select * from db_d_addresses where id = " + rs7.getInt("mail_address");

                        ResultSet rs8 = con.createStatement().executeQuery(q);
                        if (rs8.next())
                        {
                            out.println("</td><td>" + escapeXml(rs8.getString("street")) + "</td><td>" + escapeXml(rs8.getString("zip_code")) + "</td><td>" + escapeXml(rs8.getString("city")) + "</td><td>" + escapeXml(rs7.getString("email")) + "</td><td>PF - papírová</td></tr>");

                        }
                        else
                        {
                            out.println("</td><td></td><td></td><td></td><td>" + escapeXml(rs7.getString("email")) + "</td><td>PF - papírová</td></tr>");
                        }
                    }
                    else if (rs7.getString("registered_address") != null)
                    {
                        q = "select * from db_d_addresses where id = " + rs7.getInt("registered_address");

                        ResultSet rs8 = con.createStatement().executeQuery(q);
                        if (rs8.next())
                        {
                            out.println("</td><td>" + escapeXml(rs8.getString("street")) + "</td><td>" + escapeXml(rs8.getString("zip_code")) + "</td><td>" + escapeXml(rs8.getString("city")) + "</td><td>" + escapeXml(rs7.getString("email")) + "</td><td>PF - papírová</td></tr>");

                        }
                        else
                        {
                            out.println("</td><td></td><td></td><td></td><td>" + escapeXml(rs7.getString("email")) + "</td><td>PF - papírová</td></tr>");
                        }
                    }
                    //main addres
                    else
                    {
                        q = "select * from db_d_addresses where firm_id = " + rs7.getInt("firm_id");

                        ResultSet rs8 = con.createStatement().executeQuery(q);
                        if (rs8.next())
                        {
                            out.println("</td><td>" + escapeXml(rs8.getString("street")) + "</td><td>" + escapeXml(rs8.getString("zip_code")) + "</td><td>" + escapeXml(rs8.getString("city")) + "</td><td>" + escapeXml(rs7.getString("email")) + "</td><td>PF - papírová</td></tr>");
                        }
                        else
                        {
                            out.println("</td><td></td><td></td><td></td><td>" + escapeXml(rs7.getString("email")) + "</td><td>PF - papírová</td></tr>");
                        }
                    }
                }
            }

        }
        catch (Exception ex)
        {
            // A failure part-way through a block leaves the rows already written in place and adds
            // this text inside the table; details go to standard output only.
            out.println("CSVContacts: Exception, see the server log");

            System.out.println("CSVContacts: Exception message: " + ex.getMessage());
            System.out.println(ex.getClass());
            System.out.println(ex.getCause());
            ex.printStackTrace(System.out);

        }
        finally
        {
            // Errors while closing are swallowed so they cannot replace an exception already
            // handled or stop the closing tags below from being written.
            try { if (con != null) con.close(); } catch (Exception e) { }
        }

        // Written after the try in every case, so the document is closed even after an error or a
        // failed parameter check.
        out.println("</table></body></html>");
        out.close();
    }



    /**
     * GET and POST share processRequest, so the tralala parameter may come from the query string
     * or a form body.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        processRequest(request, response);
    }


    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        processRequest(request, response);
    }


    @Override
    public String getServletInfo()
    {
        return "Short description";
    }

}
