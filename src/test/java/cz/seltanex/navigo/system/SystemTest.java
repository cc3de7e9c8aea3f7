/*
 * Drives the /system endpoints both as an administrator holding the rights they check and as an
 * employee with no rights. Each test creates records through the endpoints or direct SQL, reads
 * them back through the listing endpoints, and compares XML fragments, sometimes including the
 * exact newlines between elements. Login after a password change and after deactivation is checked
 * through HTTP status codes.
 */
package cz.seltanex.navigo.system;

import static cz.seltanex.navigo.Navigo.*;
import static org.junit.Assert.*;

import cz.seltanex.navigo.Navigo;
import org.junit.BeforeClass;
import org.junit.Test;

public class SystemTest {

    static final String A = "sysadmin", P = "pw";

    @BeforeClass
    public static void data() throws Exception {
        start();
        // These are the rights the tested endpoints check; sysnobody gets none and is used for the
        // denial test.
        employee(A, P, "can change rights", "can change contact groups", "can change outcome categories",
                "can change job types costs per unit", "is invoices supervisor");
        employee("sysnobody", P);
    }

    /**
     * Calls /system/<job>.xml as the administrator and returns the body that ok yields.
     */
    static String call(String job, String... params) throws Exception {
        return ok("/system/" + job + ".xml", A, P, params);
    }

    @Test
    public void createsEmployeeOnceAndUpdatesIt() throws Exception {
        String body = call("CreateEmployee", "login", "newbie");
        assertTrue(body, body.contains("<ok/>"));
        // tag() reads the new id from the employee_id element so the later calls can use it.
        String id = tag(body, "employee_id");
        // A second create with the same login answers <duplicate_login/> instead of <ok/>.
        assertTrue(call("CreateEmployee", "login", "newbie").contains("<duplicate_login/>"));

        String group = value("insert into db_d_groups_of_employees (name, shortcut) values ('Workers', 'WRK') returning id");
        // password and password2 match, so the password is changed; setting group_<id> to on puts
        // the employee into that group, as ShowEmployee then confirms.
        body = call("UpdateEmployee", "employee_id", id, "name", "Petr", "surname", "Dvorak", "active", "on",
                "password", "first", "password2", "first", "group_" + group, "on");
        assertTrue(body, body.contains("<password_changed/>") && body.contains("<ok/>"));

        body = call("ShowEmployee", "employee_id", id);
        assertTrue(body, body.contains("<surname>Dvorak</surname>") && body.contains("<active/>")
                && body.contains("<group_id>" + group + "</group_id>"));
        body = call("ShowEmployees", "show_active", "on", "group_id", group);
        assertTrue(body, body.contains("<surname>Dvorak</surname>"));

        // ChangePassword authenticates as the employee with the current password and refuses
        // mismatching new passwords.
        Response r = Navigo.call("/system/ChangePassword.xml", "newbie", "first", "password", "second", "password2", "other");
        assertTrue(r.body, r.body.contains("<passwords_do_not_match/>"));
        r = Navigo.call("/system/ChangePassword.xml", "newbie", "first", "password", "second", "password2", "second");
        assertTrue(r.body, r.body.contains("<ok/>"));
        // After the change the old password gets 401 and the new one gets 200.
        assertEquals(401, Navigo.call("/system/ShowEmployees.xml", "newbie", "first").status);
        assertEquals(200, Navigo.call("/system/ShowEmployees.xml", "newbie", "second").status);

        // This update omits active, and the correct password then gets 401, so the missing
        // checkbox leaves the employee inactive.
        call("UpdateEmployee", "employee_id", id, "name", "Petr", "surname", "Dvorak");
        assertEquals(401, Navigo.call("/system/ShowEmployees.xml", "newbie", "second").status);
    }

    @Test
    public void keepsActionTypesActiveAndPassive() throws Exception {
        // A comma decimal is accepted: 100,5 is stored and shown as 100.50.
        String first = tag(call("CreateOrUpdateActionType", "name", "Drilling", "unit_type", "hour", "active", "on",
                "sort", "2", "cost_per_unit", "100,5", "overhead_cost_per_unit", "10"), "type_id");
        String second = tag(call("CreateOrUpdateActionType", "name", "Survey", "unit_type", "piece", "active", "on",
                "sort", "1", "cost_per_unit", "50", "overhead_cost_per_unit", "5"), "type_id");
        // Updating by type_id without active makes the type passive, which moves it to the
        // show_passive list.
        assertTrue(call("CreateOrUpdateActionType", "type_id", second, "name", "Old survey", "unit_type", "piece",
                "sort", "1", "cost_per_unit", "50", "overhead_cost_per_unit", "5").contains("<ok/>"));

        String active = call("ShowActionTypes", "show_active", "on");
        assertTrue(active, active.contains("<id>" + first + "</id><name>Drilling</name>") && active.contains("<cost_per_unit>100.50</cost_per_unit>"));
        assertFalse(active, active.contains("Old survey"));
        String passive = call("ShowActionTypes", "show_passive", "on");
        assertTrue(passive, passive.contains("<name>Old survey</name>") && !passive.contains("Drilling"));
        // With both flags set, Old survey (sort 1) must come before Drilling (sort 2).
        assertTrue(call("ShowActionTypes", "show_active", "on", "show_passive", "on").matches("(?s).*Old survey.*Drilling.*"));
    }

    @Test
    public void createsUpdatesAndDeletesContactGroups() throws Exception {
        String parent = tag(call("CreateOrUpdateContactGroup", "name", "Partners", "comment", "all"), "group_id");
        String child = tag(call("CreateOrUpdateContactGroup", "name", "Banks", "parent_id", parent), "group_id");
        // The update sends no comment, so the listing shows it empty, and protected on appears as
        // <protected/>.
        assertTrue(call("CreateOrUpdateContactGroup", "group_id", child, "name", "Private banks", "parent_id", parent,
                "protected", "on").contains("<ok/>"));
        String body = call("ShowContactGroups");
        assertTrue(body, body.contains("<id>" + child + "</id>\n<name>Private banks</name>\n<comment></comment>\n<parent_id>" + parent
                + "</parent_id>\n<protected/>"));

        // Puts the administrator into the group so that deletion is tested on a group that still
        // has a member.
        sql("insert into db_x_persons_contact_groups (person_id, group_id) select person_id, " + child
                + " from db_d_employees where login = '" + A + "'");
        assertTrue(call("DeleteContactGroup", "group_id", child).contains("<ok/>"));
        body = call("ShowContactGroups");
        assertFalse(body, body.contains("Private banks"));
        assertTrue(body, body.contains("Partners"));
    }

    @Test
    public void renamesAddsAndDeletesOutcomeCategories() throws Exception {
        String root = value("insert into db_d_outcome_categories (name) values ('Material') returning id");
        // action_id 3 with new_name adds a child under the given category, and the link is
        // recorded in db_h_outcome_category_families.
        assertTrue(call("CreateOrUpdateOutcomeCategory", "action_id", "3", "outcome_category_id", root, "new_name", "Steel").contains("<ok/>"));
        String child = value("select id from db_d_outcome_categories where name = 'Steel'");
        assertEquals(root, value("select parent from db_h_outcome_category_families where child = " + child));

        // action_id 2 deletes a category, but one that still has children is kept.
        call("CreateOrUpdateOutcomeCategory", "action_id", "2", "outcome_category_id", root);
        assertNotNull("a category with children stays", value("select id from db_d_outcome_categories where id = " + root));
        // action_id 1 renames; the firm search then nests Iron inside Material.
        call("CreateOrUpdateOutcomeCategory", "action_id", "1", "outcome_category_id", child, "new_name", "Iron");
        String shown = Navigo.call("/contacts/SearchFirms.xml", A, P).body;
        assertTrue(shown, shown.contains("<outcome_category><id>" + root + "</id><name>Material</name><outcome_category><id>"
                + child + "</id><name>Iron</name></outcome_category></outcome_category>"));
        // Deleting the leaf removes both the category row and its family row.
        assertTrue(call("CreateOrUpdateOutcomeCategory", "action_id", "2", "outcome_category_id", child).contains("<ok/>"));
        assertNull(value("select id from db_d_outcome_categories where id = " + child));
        assertNull(value("select parent from db_h_outcome_category_families where child = " + child));
    }

    @Test
    public void pricesActionTypesPerJobType() throws Exception {
        String jobType = value("insert into db_c_job_types (name) values ('Building') returning id");
        String a = value("insert into db_c_action_types (name, sort) values ('Digging', 1) returning id");
        String b = value("insert into db_c_action_types (name, sort) values ('Carrying', 2) returning id");
        call("AddOrUpdateJobTypeCostPerUnit", "job_type_id", jobType, "type_id", a, "cost_per_unit", "10");
        // A second call for the same pair replaces the price, so 12,5 is shown as 12.50 and no
        // 10.00 entry remains.
        call("AddOrUpdateJobTypeCostPerUnit", "job_type_id", jobType, "type_id", a, "cost_per_unit", "12,5");
        call("AddOrUpdateJobTypeCostPerUnit", "job_type_id", jobType, "type_id", b, "cost_per_unit", "3");
        String body = call("ShowJobTypePrices", "job_type_id", jobType);
        assertTrue(body, body.contains("<type_id>" + a + "</type_id>\n<cost_per_unit>12.50</cost_per_unit>"));
        assertTrue(body, body.contains("<type_id>" + b + "</type_id>\n<cost_per_unit>3.00</cost_per_unit>"));
        assertFalse(body, body.contains("<cost_per_unit>10.00</cost_per_unit>\n</cost>"));

        // Deletes only type b's price and leaves type a's in place.
        assertTrue(call("DeleteJobTypeCostPerUnit", "job_type_id", jobType, "type_id", b).contains("<ok/>"));
        body = call("ShowJobTypePrices", "job_type_id", jobType);
        assertFalse(body, body.contains("<type_id>" + b + "</type_id>"));
        assertTrue(body, body.contains("<type_id>" + a + "</type_id>"));
    }

    @Test
    public void keepsOneDefaultSetOfOurData() throws Exception {
        String first = tag(call("CreateOrUpdateSetOfOurData", "name", "Main office", "iban", "CZ01", "default", "on"), "set_id");
        String second = tag(call("CreateOrUpdateSetOfOurData", "name", "Branch", "city", "Brno", "default", "on"), "set_id");
        // Updating the first set without default leaves it without <default_value/>, so its
        // element ends right after the iban.
        assertTrue(call("CreateOrUpdateSetOfOurData", "set_id", first, "name", "Head office", "iban", "CZ02").contains("<ok/>"));
        String body = call("ShowOurDataForInvoices");
        assertTrue(body, body.contains("<id>" + first + "</id>\n<name>Head office</name>"));
        assertTrue(body, body.contains("<iban>CZ02</iban>\n</our_data_set>"));
        // The Brno set, after any empty fields, carries <default_value/>.
        assertTrue(body, body.matches("(?s).*<city>Brno</city>(\n<\\w+></\\w+>)*\n<default_value/>.*"));

        assertTrue(call("DeleteSetOfOurData", "set_id", second).contains("<ok/>"));
        assertFalse(call("ShowOurDataForInvoices").contains("Branch"));
    }

    @Test
    public void deniesCallersWithoutTheRights() throws Exception {
        // Each of these endpoints must answer <access_denied/> to an employee without rights.
        String[] denied = {"ShowActionTypes", "ShowJobTypePrices", "ShowOurDataForInvoices", "DeleteJobTypeCostPerUnit",
                "AddOrUpdateJobTypeCostPerUnit"};
        for (String job : denied) {
            Response r = Navigo.call("/system/" + job + ".xml", "sysnobody", P);
            assertTrue(job + r.body, r.body.contains("<access_denied/>"));
        }
        // CreateEmployee gives no <ok/> here, and no employee with that login is stored.
        Response r = Navigo.call("/system/CreateEmployee.xml", "sysnobody", P, "login", "intruder");
        assertFalse(r.body, r.body.contains("<ok/>"));
        assertNull(value("select login from db_d_employees where login = 'intruder'"));
    }
}
