/*
 * Represents a logged-in employee bound to one JDBC connection and answers permission questions
 * about contacts, addresses, firms, jobs, orders and diaries by querying group-membership tables.
 * User.login creates the instance after writing the person id into a connection-scoped temporary
 * table. Profile fields and the list of right descriptions load lazily on first use and stay
 * cached; refreshData resets only the profile. Most checks start from isSuperUser or hasRight. The
 * sets of hidden jobs and firms, and per-job answers, are computed once per instance, so later
 * database changes are not seen by that object.
 */
package cz.seltanex.navigo.authentication;

import static cz.seltanex.navigo.helpers.ServletProperties.escapeXml;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class User {

    /**
     * Person id taken from db_d_employees.person_id; every group query uses it as the employee id.
     */
    private int id = 0;
    private String name = null;
    private String secondName = null;
    private String surname = null;
    private String titleBefore = null;
    private String titleAfter = null;
    private String login = null;
    /**
     * Connection passed to login; every query of this instance runs on it, so it must stay open
     * for the object's lifetime.
     */
    private Connection con = null;
    /**
     * Raw list of right description strings; it stays null until checkRights succeeds.
     */
    private List rights = null;
    /**
     * Cached result of hasRight("superuser"); null means not computed yet.
     */
    private Boolean superuser = null;

    private User(int id, Connection con) {
        this.id = id;
        this.con = con;
    }

    /**
     * True both for a job id and for -1 (the invoices-supervisor case); false only when the result
     * is -2.
     */
    public boolean canAuthoriseAmount(String jobString) throws Exception {
        if (canAuthoriseAmountGetJobId(jobString) > -2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     *
     * @param jobString
     * @return  -1 if user can authorise amount without job,
     *          jobId >= 0 if it is job and user can authorise amount
     *          -2 if user cannot authorise amount
     * @throws java.lang.Exception
     */
    public int canAuthoriseAmountGetJobId(String jobString) throws Exception {
        // Trace: "12/15" gives year 12 and number 15; if db_h_job_numbers maps them to job 42 and
        // hasAccountRights(42) holds, 42 is returned, otherwise -2 remains.
        int result = -2;

        jobString = jobString.trim();

        // indexOf > 0 requires at least one character before the slash; a leading slash or no
        // slash falls to the "R" branch. Non-numeric parts make parseInt throw, which is swallowed
        // and leaves -2.
        if (jobString.indexOf("/") > 0) {
            String yearString = jobString.substring(0, jobString.indexOf("/"));
            String numberString = jobString.substring(jobString.indexOf("/") + 1);

            String q = "select job_id from db_h_job_numbers where year = ? and number = ? ";

            try {
                int year = Integer.parseInt(yearString);
                int number = Integer.parseInt(numberString);

                PreparedStatement s1 = con.prepareStatement(q);
                s1.setInt(1, year);
                s1.setInt(2, number);
                ResultSet rs1 = s1.executeQuery();

                if (rs1.next()) {
                    // Only the first matching job row is considered.
                    if (hasAccountRights(rs1.getInt("job_id"))) {
                        result = rs1.getInt("job_id");
                    }
                }
            } catch (Exception ex) {
            }
        } else {
            if (jobString.equals("R")) {
                if (hasRight("is invoices supervisor")) {
                    result = -1;
                }
            }
        }

        return result;
    }

    public boolean isSuperUser() {
        if (superuser == null) {
            // hasRight also returns true when the list holds "SUPERUSER", so either spelling marks
            // a superuser.
            superuser = new Boolean(hasRight("superuser"));
        }
        return superuser;
    }

    /**
     * Looks up the person_id for the login, stores it in the temporary table uid on this
     * connection, and reads it back. An unknown login leaves uid empty, so rs.next() is false,
     * getInt throws, and null is returned.
     */
    public static User login(Connection con, String login) {

        try {

            // the user's id is kept in a temporary table on this connection
            try {
                // The drop fails when no uid table exists yet; that error is ignored so the create
                // below can run.
                con.createStatement().executeQuery("drop table uid;");
            } catch (Exception ex) {
            }

            PreparedStatement s = con.prepareStatement("select person_id as id into temporary table uid from db_d_employees where login= ? ");
            s.setString(1, login);
            s.executeUpdate();

            ResultSet rs = con.createStatement().executeQuery("select * from uid");
            rs.next();
            return new User(rs.getInt("id"), con);
        } catch (Exception ex) {
            System.out.println("User: exception message: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Loads the profile once, using login == null as the "not loaded" marker, which refreshData
     * resets. After a successful load, null name parts become empty strings. If the query fails,
     * the fields keep their old values and login stays null, so the next getter retries.
     */
    private void checkValues() {
        if (login == null) {
            try {
                PreparedStatement s = con.prepareStatement("select * from db_d_persons,db_d_employees "
                        + "where db_d_persons.id = db_d_employees.person_id and db_d_persons.id = ? ");
                s.setInt(1, id);
                ResultSet rs = s.executeQuery();
                rs.next();

                secondName = rs.getString("second_name");
                titleAfter = rs.getString("title_after");
                name = rs.getString("name");
                surname = rs.getString("surname");
                titleBefore = rs.getString("title_before");
                login = rs.getString("login");

                if (name == null) {
                    name = "";
                }
                if (secondName == null) {
                    secondName = "";
                }
                if (surname == null) {
                    surname = "";
                }
                if (titleBefore == null) {
                    titleBefore = "";
                }
                if (titleAfter == null) {
                    titleAfter = "";
                }
            } catch (Exception ex) {
                System.out.println("User: " + ex.getMessage());
            }
        }
    }

    /**
     * Clears only login, which makes the next getter reload every profile field; cached rights,
     * the superuser flag and the visibility caches are kept.
     */
    public void refreshData() {
        login = null;
    }

    public String getName() {
        checkValues();
        return this.name;
    }

    public String getSecondName() {
        checkValues();
        return this.secondName;
    }

    public String getSurname() {
        checkValues();
        return this.surname;
    }

    public String getTitleAfter() {
        checkValues();
        return this.titleAfter;
    }

    public String getTitleBefore() {
        checkValues();
        return this.titleBefore;
    }

    public String getLogin() {
        checkValues();
        return this.login;
    }

    /**
     * Builds the XML by string concatenation; text fields pass through escapeXml, while id is an
     * int and is inserted as is.
     */
    public String getUserDataXML() {
        checkValues();
        String o = "<user_data>\n"
                + "<id>" + id + "</id>"
                + "<name>" + escapeXml(name) + "</name>\n"
                + "<second_name>" + escapeXml(secondName) + "</second_name>\n"
                + "<surname>" + escapeXml(surname) + "</surname>\n"
                + "<title_before>" + escapeXml(titleBefore) + "</title_before>\n"
                + "<title_after>" + escapeXml(titleAfter) + "</title_after>\n"
                + "<login>" + escapeXml(login) + "</login>\n"
                + "</user_data>\n"
                + "";
        return o;
    }

    /**
     * A person in no contact group is visible. Otherwise each protected group of the person must
     * be linked to one of the user's employee groups, and the loop stops at the first protected
     * group without such a link. Example: group A unprotected plus protected group B linked to the
     * user gives true; adding protected group C with no link gives false.
     */
    public boolean canSeePerson(int personId) throws Exception {
        if (isSuperUser()) {
            return true;
        }
        String q = "select id,protected from db_d_contact_groups cg, db_x_persons_contact_groups fcg "
                + "where cg.id=fcg.group_id and fcg.person_id = ? ";
        PreparedStatement s = con.prepareStatement(q);
        s.setInt(1, personId);
        ResultSet rs = s.executeQuery();
        boolean canSee = true;

        while (canSee && rs.next()) {

            String rq = "select contact_group_id from db_x_groups_of_employees_contact_groups gg, "
                    + "db_x_employees_groups_of_employees ge "
                    + "where gg.employee_group_id = ge.group_id and ge.employee_id = ? and gg.contact_group_id = ? ";

            PreparedStatement sr = con.prepareStatement(rq);
            if (rs.getBoolean("protected")) {
                canSee = false;
                sr.setInt(1, id);
                sr.setInt(2, rs.getInt("id"));
                ResultSet rrs = sr.executeQuery();
                if (rrs.next()) {
                    canSee = true;
                }
            }
        }
        return canSee;
    }

    /**
     * Applies the rule of canSeePerson to the contact groups of an address.
     */
    public boolean canSeeAddress(int addressId) throws Exception {
        if (isSuperUser()) {
            return true;
        }
        String q = "select id,protected from db_d_contact_groups cg, db_x_addresses_contact_groups fcg "
                + "where cg.id=fcg.group_id and fcg.address_id = ? ";
        PreparedStatement s = con.prepareStatement(q);

        s.setInt(1, addressId);
        ResultSet rs = s.executeQuery();
        boolean canSee = true;

        while (canSee && rs.next()) {

            String rq = "select contact_group_id from db_x_groups_of_employees_contact_groups gg, "
                    + "db_x_employees_groups_of_employees ge "
                    + "where gg.employee_group_id = ge.group_id and ge.employee_id = ? and gg.contact_group_id = ? ";

            PreparedStatement sr = con.prepareStatement(rq);
            if (rs.getBoolean("protected")) {
                canSee = false;
                sr.setInt(1, id);
                sr.setInt(2, rs.getInt("id"));
                ResultSet rrs = sr.executeQuery();
                if (rrs.next()) {
                    canSee = true;
                }
            }
        }
        return canSee;
    }

    /**
     * Ids of firms in at least one protected contact group that is not linked to any of the user's
     * employee groups; built on the first canSeeFirm call and never refreshed.
     */
    private HashSet protectedFirms = null;
    /**
     * Unlike most other checks, this one has no superuser shortcut; membership in protectedFirms
     * alone decides, so firm ids absent from it, including unknown ones, are visible.
     */
    public boolean canSeeFirm(int firmId) throws Exception {
        if (protectedFirms == null) {
            PreparedStatement s1 = con.prepareStatement(" select distinct fcg.firm_id from db_x_firms_contact_groups fcg, db_d_contact_groups cg where fcg.group_id = cg.id and cg.protected=true and cg.id not in (select x.contact_group_id from db_x_groups_of_employees_contact_groups x, db_x_employees_groups_of_employees xx where xx.employee_id = ? and x.employee_group_id = xx.group_id)");
            s1.setInt(1, getId());
            protectedFirms = new HashSet();
            ResultSet rs1 = s1.executeQuery();
            while (rs1.next()) {
                protectedFirms.add(new Integer(rs1.getInt("firm_id")));
            }
        }

        if (protectedFirms.contains(new Integer(firmId))) {
            return false;
        } else {
            return true;
        }
    }

    /* *
     * @return returns true if the user is <b>account</b> of the job or he
     * can be (m-a rights of at least one common group or there is a group
     * who can be groups "accounts"
     */
    public boolean hasAccountRights(int jobId) throws Exception {
        // Grants access when any of these holds, checked in order: the user is a superuser; the
        // user is the job's account_id; the user and the account share a group holding the right
        // "can be account of jobs managed by this group"; a group of the user with right_id 17 is
        // a direct parent, in db_h_group_families, of a group of the account. A job with no row
        // returns false.
        if (isSuperUser()) {
            return true;
        }

        String q = "select account_id from db_d_jobs where id = ? ";
        PreparedStatement s0 = con.prepareStatement(q);
        s0.setInt(1, jobId);
        ResultSet rs0 = s0.executeQuery();
        if (rs0.next()) {
            if (getId() == rs0.getInt("account_id")) {
                return true;
            }

            q = "select m.group_id from db_x_employees_groups_of_employees m, "
                    + "db_x_employees_groups_of_employees a, "
                    + "db_x_rights_groups_of_employees r, db_c_rights_descriptions rd "
                    + "where rd.description = 'can be account of jobs managed by this group' and rd.id = r.right_id "
                    + "and r.group_id = m.group_id and m.group_id = a.group_id "
                    + "and m.employee_id = ? and a.employee_id = ? ";

            PreparedStatement s00 = con.prepareStatement(q);
            s00.setInt(1, getId());
            s00.setInt(2, rs0.getInt("account_id"));
            ResultSet rs00 = s00.executeQuery();
            if (rs00.next()) {
                return true;
            }

            q = "select f.parent from db_h_group_families f, "
                    + "db_x_rights_groups_of_employees rx, "
                    + "db_x_employees_groups_of_employees ex, "
                    + "db_x_employees_groups_of_employees ag "
                    + "where ex.employee_id = ? and rx.group_id = ex.group_id and rx.right_id = 17 and ag.employee_id = ? "
                    + "and f.parent=rx.group_id and f.child = ag.group_id";

            PreparedStatement s2 = con.prepareStatement(q);
            s2.setInt(1, getId());
            s2.setInt(2, rs0.getInt("account_id"));
            ResultSet rs2 = s2.executeQuery();

            if (rs2.next()) {
                return true;
            }
            return false;
        } else {
            System.out.println("User, debug: account_id not found for job");
            return false;
        }
    }

    /**
     * Prepared on first use and reused for every later job lookup of this instance.
     */
    private PreparedStatement jobsFirmStatement = null;
    /**
     * Maps job id to Boolean for the object's lifetime, so repeated checks skip the database.
     */
    private HashMap canSeeJobAndItsFirmResults = null;

    public boolean canSeeJobAndItsFirm(int jobId) throws Exception {
        if (isSuperUser()) {
            return true;
        }

        if (jobsFirmStatement == null) {
            String q = "select firm_id from db_d_jobs where id = ? ";
            jobsFirmStatement = con.prepareStatement(q);
        }

        if (canSeeJobAndItsFirmResults == null) {
            canSeeJobAndItsFirmResults = new HashMap();
        }

        boolean result = false;
        // A cached answer skips both lookups; the put below then stores the same value again.
        if (canSeeJobAndItsFirmResults.containsKey(new Integer(jobId))) {
            result = (Boolean)canSeeJobAndItsFirmResults.get(new Integer(jobId));
        } else {
            jobsFirmStatement.setInt(1, jobId);
            ResultSet rs1 = jobsFirmStatement.executeQuery();

            // Evaluated left to right: a job without a row gives false at once, and canSeeFirm
            // runs only when canSeeJob passes.
            if (rs1.next() && canSeeJob(jobId) && canSeeFirm(rs1.getInt("firm_id"))) {
                result = true;
            } else {
                result = false;
            }
        }
        canSeeJobAndItsFirmResults.put(new Integer(jobId), new Boolean(result));
        return result;
    }

    /**
     * Superusers and the person themself are always allowed. Anyone else needs the right plus a
     * direct parent-child link in db_h_group_families from one of the user's groups to one of the
     * person's groups.
     */
    public boolean canSeePrivateDiary(int personId) throws Exception {
        if (isSuperUser()) {
            return true;
        }

        if (getId() == personId) {
            return true;
        }

        if (hasRight("can see private notes of subalterns")) {
            String q = "select * from db_x_employees_groups_of_employees x1, "
                    + "db_x_employees_groups_of_employees x2, "
                    + "db_h_group_families f where x1.employee_id = ? and x1.group_id = f.parent and x2.group_id = f.child "
                    + "and x2.employee_id = ? ";
            PreparedStatement s1 = con.prepareStatement(q);
            s1.setInt(1, getId());
            s1.setInt(2, personId);
            ResultSet rs1 = s1.executeQuery();

            if (rs1.next()) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Ids of protected jobs not assigned to any of the user's employee groups; loaded on the first
     * canSeeJob call and never refreshed.
     */
    private HashSet protectedJobs = null;

    /**
     * Has no superuser shortcut of its own; canSeeJobAndItsFirm checks isSuperUser before calling
     * it.
     */
    public boolean canSeeJob(int jobId) throws Exception {
        if (protectedJobs == null) {
            protectedJobs = new HashSet();
            String q = "select id from db_d_jobs where protected = true and id not in (select jgoe.job_id from db_x_groups_of_employees_jobs jgoe, db_x_employees_groups_of_employees egoe where egoe.group_id = jgoe.group_id and egoe.employee_id = ? )";

            PreparedStatement s1 = con.prepareStatement(q);
            s1.setInt(1, getId());
            ResultSet rs1 = s1.executeQuery();
            while (rs1.next()) {
                protectedJobs.add(new Integer(rs1.getInt("id")));
            }
        }

        if (protectedJobs.contains(new Integer(jobId))) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Looks up a single group: an unknown group id leaves canSee true, and a protected group is
     * visible only when it is linked to one of the user's employee groups.
     */
    public boolean canSeeGroupOfContacts(int groupId) throws Exception {
        if (isSuperUser()) {
            return true;
        }
        String q = "select id,protected from db_d_contact_groups cg where cg.id = ? ";
        PreparedStatement s = con.prepareStatement(q);
        s.setInt(1, groupId);
        ResultSet rs = s.executeQuery();
        boolean canSee = true;

        while (rs.next()) {

            String rq = "select contact_group_id from db_x_groups_of_employees_contact_groups gg, "
                    + "db_x_employees_groups_of_employees ge "
                    + "where gg.employee_group_id = ge.group_id and ge.employee_id = ? and gg.contact_group_id = ? ";

            PreparedStatement sr = con.prepareStatement(rq);
            if (rs.getBoolean("protected")) {
                canSee = false;
                sr.setInt(1, id);
                sr.setInt(2, rs.getInt("id"));
                ResultSet rrs = sr.executeQuery();
                if (rrs.next()) {
                    canSee = true;
                }
            }
        }
        return canSee;
    }

    /**
     * Collects the descriptions of all rights granted through any of the user's employee groups.
     * The query runs only while rights is null, and rights is assigned only after the whole result
     * has been read.
     */
    private void checkRights() {

        List li = new ArrayList();

        if (rights == null) {
            String q = "select * from db_c_rights_descriptions where id in (select right_id from db_x_rights_groups_of_employees where group_id in (select group_id from db_x_employees_groups_of_employees where employee_id = ? ))";
            try {
                PreparedStatement s = con.prepareStatement(q);
                s.setInt(1, this.id);
                ResultSet rs = s.executeQuery();

                while (rs.next()) {
                    li.add(rs.getString("description"));
                }

                rights = li;
            } catch (Exception ex) {
                System.out.println("User, checkRights: exception message: " + ex.getMessage() + ", exception class: " + ex.getClass());
            }
        }
    }

    /**
     * Uses the subordinate test of canSeePrivateDiary, gated by a different right, and has no
     * superuser or self shortcut: the group link is always required.
     */
    public boolean canChangePersonsActions(int personId) throws Exception {
        if (hasRight("can change actions of subalterns")) {
            String q = "select * from db_x_employees_groups_of_employees x1, "
                    + "db_x_employees_groups_of_employees x2, "
                    + "db_h_group_families f where x1.employee_id = ? and x1.group_id = f.parent and x2.group_id = f.child "
                    + "and x2.employee_id = ? ";
            PreparedStatement s1 = con.prepareStatement(q);
            s1.setInt(1, getId());
            s1.setInt(2, personId);
            ResultSet rs1 = s1.executeQuery();

            if (rs1.next()) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * True when the exact description is present or the list holds "SUPERUSER"; contains compares
     * case-sensitively, so "superuser" and "SUPERUSER" are separate entries.
     */
    public boolean hasRight(String rightDescription) {
        checkRights();
        if (!rights.contains(rightDescription) && !rights.contains("SUPERUSER")) {
            return false;
        } else {
            return true;
        }
    }

    public int getId() {
        return id;
    }

    /**
     * An order is editable when the user has account rights on the order's job; any failure,
     * including a missing order, leaves false.
     */
    public boolean canEditOrder(int orderId) {
        boolean result = false;
        String q = "select job_id from db_d_orders where id = " + orderId;
        try {
            ResultSet rs = con.createStatement().executeQuery(q);
            rs.next();
            if (hasAccountRights(rs.getInt("job_id"))) {
                result = true;
            }
        } catch (Exception ex) {
        }

        return result;
    }
}
