/*
 * Updates an existing person or creates a new one in db_d_persons. When a visible firm is given,
 * it also links that person to the firm in db_x_persons_firms. GET and POST both reach
 * processRequest, which gets a ServletProperties from ServletInitializer holding the user, request
 * parameters, database connection and output writer. A positive person_id selects the update
 * branch; otherwise the create branch runs, and both reply in XML with <ok/> and the person id.
 * Any exception goes to ExceptionHandler, and the writer is then closed.
 */
package cz.seltanex.navigo.contacts;

import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ServletInitializer;
import cz.seltanex.navigo.helpers.ServletProperties;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CreateOrUpdatePerson extends HttpServlet {

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    @Override
    public void destroy() {
    }

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, java.io.IOException {
        ServletProperties sp = null;

        try {

            sp = ServletInitializer.initialize(request, response);

            // Without a user, nothing is written here and the code goes straight to closing the
            // connection.
            if (sp.user != null) {
                sp.out.println("<create_or_update_person>");
                sp.printReceivedParameters();
                // update person
                if (sp.getIdParameter("person_id") > 0) {
                    // parse id
                    int personId = -1;
                    // getIdParameter only chooses the branch. The raw person_id text is parsed
                    // again here, and an unparsable value becomes -2 so that the permission check
                    // below rejects it.
                    try {
                        personId = Integer.parseInt((String) sp.parameters.get("person_id"));
                    } catch (NumberFormatException ex) {
                        personId = -2;
                    }
                    // security check
                    if (personId > -1 && sp.user.canSeePerson(personId)
                            && sp.user.hasRight("can see public contacts")) {

                        // name day
                        String nameDayString = ", name_day_day = null, name_day_month = null ";
                        // The update needs an id of at least zero, permission to see that person
                        // and the public-contacts right. By default the name day clears both
                        // columns. When the day/month pair passes the check, the values are
                        // written into the SQL text, e.g. day 14 and month 5 give ",
                        // name_day_month = 5, name_day_day = 14 ".
                        if (sp.checkDayMonthParameters("name_day_day", "name_day_month")) {
                            nameDayString = ", name_day_month = " + sp.getStringParameter("name_day_month") + ", "
                                    + "name_day_day = " + sp.getStringParameter("name_day_day") + " ";
                        }
                        // birthday
                        String birthdayString = ", date_of_birth = null ";
                        // The date of birth is set only when all three parts pass the check, e.g.
                        // year 1980, month 5, day 14 give date_of_birth = '1980-5-14'; otherwise
                        // the column is set to null.
                        if (sp.checkDayMonthYearParameters("date_of_birth_day", "date_of_birth_month", "date_of_birth_year")) {
                            birthdayString = ", date_of_birth = '" + sp.getStringParameter("date_of_birth_year") + "-"
                                    + sp.getStringParameter("date_of_birth_month") + "-"
                                    + sp.getStringParameter("date_of_birth_day") + "' ";
                        }

                        // update person
                        String q = "update db_d_persons set "
                                + " name = ? , " // 1
                                + " second_name = ? , "
                                + " surname = ? , " // 3
                                + " title_before = ? , "
                                + " title_after = ? , " // 5
                                + " phone = ? , "
                                + " mobile_phone = ? , "
                                + " comment = ? , " // 8
                                + " email = ? , "
                                + " street = ? , " // 10
                                + " number = ? , "
                                + " city = ? , "
                                + " zip_code = ? , " // 13
                                + " salutation = ? , "
                                + " state = ? " // 15
                                + " " + nameDayString + "" + birthdayString
                                + " where id = ? ";
                        // The name-day and birthday fragments contain no placeholders. The 15 text
                        // fields therefore stay at positions 1 to 15, and the person id is always
                        // parameter 16.
                        PreparedStatement s1 = sp.connection.prepareStatement(q);
                        s1.setString(1, sp.getStringParameter("name"));
                        s1.setString(2, sp.getStringParameter("second_name"));
                        s1.setString(3, sp.getStringParameter("surname"));
                        s1.setString(4, sp.getStringParameter("title_before"));
                        s1.setString(5, sp.getStringParameter("title_after"));
                        s1.setString(6, sp.getStringParameter("phone"));
                        s1.setString(7, sp.getStringParameter("mobile_phone"));
                        s1.setString(8, sp.getStringParameter("comment"));
                        s1.setString(9, sp.getStringParameter("email"));
                        s1.setString(10, sp.getStringParameter("street"));
                        s1.setString(11, sp.getStringParameter("number"));
                        s1.setString(12, sp.getStringParameter("city"));
                        s1.setString(13, sp.getStringParameter("zip_code"));
                        s1.setString(14, sp.getStringParameter("salutation"));
                        s1.setString(15, sp.getStringParameter("state"));
                        s1.setInt(16, personId);
                        s1.executeUpdate(); // update person attributes!

                        // relation to firm
                        int firmId = -1;
                        try {
                            // A firm_id that parseInt rejects becomes -2. It fails the check
                            // below, so the person's firm links are left untouched.
                            firmId = Integer.parseInt((String) sp.parameters.get("firm_id"));
                        } catch (NumberFormatException ex) {
                            firmId = -2;
                        }
                        if (firmId > -1 && sp.user.canSeeFirm(firmId)) {
                            // Runs as one transaction: any existing link between this firm and
                            // this person is deleted before the new row is inserted. Resubmitting
                            // therefore replaces the link rather than adding a second one. Links
                            // to other firms stay in place.
                            q = "begin;"
                                    + "delete from db_x_persons_firms where firm_id = ? and person_id = ? ;"
                                    + "insert into db_x_persons_firms (firm_id, person_id, grade, department, phone, mobile_phone, other_phone, fax, email) "
                                    + "values ( ? , ? , ? , ? , ? , ? , ? , ? , ? );"
                                    + "commit;";
                            PreparedStatement s4 = sp.connection.prepareStatement(q);
                            // Parameters 1-2 fill the delete, 3-4 repeat the same ids for the
                            // insert, and 5-11 carry the contact details the person has at that
                            // firm.
                            s4.setInt(1, firmId);
                            s4.setInt(2, personId);
                            s4.setInt(3, firmId);
                            s4.setInt(4, personId);
                            s4.setString(5, sp.getStringParameter("grade"));
                            s4.setString(6, sp.getStringParameter("department"));
                            s4.setString(7,
                                    sp.getStringParameter("firm_phone"));
                            s4.setString(8, sp.getStringParameter("firm_mobile_phone"));
                            s4.setString(9, sp.getStringParameter("firm_other_phone"));
                            s4.setString(10, sp.getStringParameter("firm_fax"));
                            s4.setString(11, sp.getStringParameter("firm_email"));
                            s4.executeUpdate(); // update relationship link
                        }
                        // The reply names the person that was updated, so the caller can use one
                        // response shape for both branches.
                        sp.out.println("<ok/>");
                        sp.out.println("<person_id>" + personId + "</person_id>");
                        sp.out.println("</create_or_update_person>");
                    }

                } // create person
                else if (sp.user.hasRight("can see public contacts")) {
                    // name day, in the column order name_day_month, name_day_day
                    String nameDayValues = ", null, null";
                    // Here the fragments supply values rather than assignments. Their order must
                    // match the column list: name_day_month, then name_day_day, then
                    // date_of_birth. For example, month 5 and day 14 give ", 5, 14 ".
                    if (sp.checkDayMonthParameters("name_day_day", "name_day_month")) {
                        nameDayValues = ", " + sp.getStringParameter("name_day_month") + ", "
                                + sp.getStringParameter("name_day_day") + " ";
                    }
                    // birthday
                    String birthdayValues = ", null";
                    if (sp.checkDayMonthYearParameters("date_of_birth_day", "date_of_birth_month", "date_of_birth_year")) {
                        birthdayValues = ", '" + sp.getStringParameter("date_of_birth_year") + "-"
                                + sp.getStringParameter("date_of_birth_month") + "-"
                                + sp.getStringParameter("date_of_birth_day") + "' ";
                    }

                    // add new person
                    String q = "insert into db_d_persons (name,second_name,surname,title_before,title_after,phone,"
                            + "mobile_phone,comment,email,street,number,city,zip_code, salutation, state, "
                            + "name_day_month, name_day_day , date_of_birth ) values "
                            + "( ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? "
                            + nameDayValues + birthdayValues + ")";
                    // Only the first 15 columns are bound. The last three take the literal values
                    // appended above.
                    PreparedStatement s2 = sp.connection.prepareStatement(q);
                    s2.setString(1, sp.getStringParameter("name"));
                    s2.setString(2, sp.getStringParameter("second_name"));
                    s2.setString(3, sp.getStringParameter("surname"));
                    s2.setString(4, sp.getStringParameter("title_before"));
                    s2.setString(5, sp.getStringParameter("title_after"));
                    s2.setString(6, sp.getStringParameter("phone"));
                    s2.setString(7, sp.getStringParameter("mobile_phone"));
                    s2.setString(8, sp.getStringParameter("comment"));
                    s2.setString(9, sp.getStringParameter("email"));
                    s2.setString(10, sp.getStringParameter("street"));
                    s2.setString(11, sp.getStringParameter("number"));
                    s2.setString(12, sp.getStringParameter("city"));
                    s2.setString(13, sp.getStringParameter("zip_code"));
                    s2.setString(14, sp.getStringParameter("salutation"));
                    s2.setString(15, sp.getStringParameter("state"));
                    s2.executeUpdate(); // create person attributes!
                    // select currval for person` attributes
                    Statement s3 = sp.connection.createStatement();
                    // PostgreSQL's currval gives the value this session last drew from
                    // db_d_persons_id_seq. It is read straight after the insert on the same
                    // connection and used as the new person's id.
                    ResultSet rs3 = s3.executeQuery("select currval('db_d_persons_id_seq'::text)");
                    rs3.next();
                    int personId = rs3.getInt("currval");

                    // relation to firm
                    int firmId = -1;
                    try {
                        firmId = Integer.parseInt((String) sp.parameters.get("firm_id"));
                    } catch (NumberFormatException ex) {
                        firmId = -2;
                    }
                    // A new person has no links yet, so a plain insert is enough, without the
                    // delete used when updating.
                    if (firmId > -1 && sp.user.canSeeFirm(firmId)) {
                        q = "insert into db_x_persons_firms (firm_id, person_id, grade, department, phone, "
                                + "mobile_phone, other_phone, fax, email) values "
                                + "( ? , ? , ? , ? , ? , ? , ? , ? , ? )";
                        PreparedStatement s4 = sp.connection.prepareStatement(q);
                        s4.setInt(1, firmId);
                        s4.setInt(2, personId);
                        s4.setString(3, sp.getStringParameter("grade"));
                        s4.setString(4, sp.getStringParameter("department"));
                        s4.setString(5, sp.getStringParameter("firm_phone"));
                        s4.setString(6, sp.getStringParameter("firm_mobile_phone"));
                        s4.setString(7, sp.getStringParameter("firm_other_phone"));
                        s4.setString(8, sp.getStringParameter("firm_fax"));
                        s4.setString(9, sp.getStringParameter("firm_email"));
                        s4.executeUpdate(); // create link
                    }
                    sp.out.println("<ok/>");
                    sp.out.println("<person_id>" + personId + "</person_id>");
                    sp.out.println("</create_or_update_person>");
                } // not autorized
            }
            // Reached only on the normal path. If an exception is thrown earlier, ExceptionHandler
            // receives sp instead.
            sp.connection.close();
        } catch (Exception ex) {
            ExceptionHandler.process(sp, ex);
        }
        // Runs after both the normal and the exception path, so the writer is closed once
        // ExceptionHandler has written its output.
        sp.out.close();
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, java.io.IOException {
        // GET and POST are handled identically.
        processRequest(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, java.io.IOException {
        processRequest(request, response);
    }

    @Override
    public String getServletInfo() {
        return "Short description";
    }
}
