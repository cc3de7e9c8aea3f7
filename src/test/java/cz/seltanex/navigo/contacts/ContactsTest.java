/*
 * Drives the contacts servlets over HTTP as seeded employees and checks their XML answers for
 * firms, addresses, persons, contact groups, search, per-firm prices, exports and refusals. Class
 * setup starts the application once and creates three employees whose rights shrink from full to
 * none. call() and as() turn a job name into a /contacts/<job>.xml request, and firm() builds on
 * call() to create a firm and return its id. Each test creates rows under its own names and checks
 * them with contains or matches, so it does not rely on the exact rows other tests leave behind.
 * Some groups and access links are written with plain SQL because no servlet here creates them.
 */
package cz.seltanex.navigo.contacts;

import static cz.seltanex.navigo.Navigo.*;
import static org.junit.Assert.*;

import cz.seltanex.navigo.Navigo;
import org.junit.BeforeClass;
import org.junit.Test;

public class ContactsTest {

    /**
     * A is the login that call() uses for every request. P is the one password given to all three
     * employees, so as() can pass it for any login.
     */
    static final String A = "contacts", P = "pw";

    @BeforeClass
    public static void data() throws Exception {
        start();
        // A holds both rights the tests need. contactsout can only see public contacts, so
        // protected groups hide data from it. contactsnone has no right at all and is used only by
        // the refusal test.
        employee(A, P, "can see public contacts", "can change firms costs per unit");
        employee("contactsout", P, "can see public contacts");
        employee("contactsnone", P);
    }

    /**
     * Every call made through here runs as A, the fully entitled employee.
     */
    static String call(String job, String... params) throws Exception {
        return as(A, job, params);
    }

    /**
     * The job name becomes the servlet path; for example, job "ShowAllContacts" is sent to
     * /contacts/ShowAllContacts.xml with this login, P and the name/value pairs.
     */
    static String as(String login, String job, String... params) throws Exception {
        return ok("/contacts/" + job + ".xml", login, P, params);
    }

    /**
     * Puts the pair "name", name in front of the caller's pairs so names and values stay aligned.
     * For example, firm("Beta", "shortcut", "BET") sends name, Beta, shortcut, BET.
     */
    static String firm(String name, String... params) throws Exception {
        // The array is two slots longer than params, and arraycopy fills it from index 2 so the
        // name pair stays in front.
        String[] all = new String[params.length + 2];
        all[0] = "name";
        all[1] = name;
        System.arraycopy(params, 0, all, 2, params.length);
        // The firm_id element of the answer is returned as the new firm's id for later calls.
        return tag(call("CreateOrUpdateFirm", all), "firm_id");
    }

    @Test
    public void createsFirmsWithAddressesAndPersons() throws Exception {
        String firm = firm("Acme", "shortcut", "ACM", "vat_number", "CZ123", "email", "info@acme.cz");
        firm("Other", "shortcut", "OTH");
        // Passing firm_id makes this an update of the same firm. The decimal comma in "12,5" is
        // expected to come back as 12.5 in the details.
        assertTrue(call("CreateOrUpdateFirm", "firm_id", firm, "name", "Acme Ltd", "shortcut", "ACM",
                "budget_commision", "12,5").contains("<ok/>"));

        // "on" is the value a ticked HTML checkbox sends, so this address starts as the registered
        // address.
        String seat = tag(call("CreateOrUpdateAddress", "firm_id", firm, "name", "Seat", "street", "Main",
                "city", "Praha", "registered_address", "on"), "address_id");
        String store = tag(call("CreateOrUpdateAddress", "firm_id", firm, "name", "Store", "city", "Brno"), "address_id");
        // The store is marked as the mail address first. The update below then sends mail_address
        // on again, and the details still show the flag.
        assertTrue(call("CreateMailAddress", "firm_id", firm, "address_id", store).contains("<ok/>"));
        assertTrue(call("CreateOrUpdateAddress", "firm_id", firm, "address_id", store, "name", "Big store",
                "city", "Brno", "mail_address", "on").contains("<ok/>"));

        String person = tag(call("CreateOrUpdatePerson", "firm_id", firm, "name", "Jana", "surname", "Kralova",
                "grade", "director", "firm_email", "jana@acme.cz", "name_day_day", "24", "name_day_month", "5"), "person_id");
        // This updates the person just created with a new surname and grade. The details must then
        // lack the old grade "director", which shows the update replaces the stored values. The
        // separate day, month and year fields are expected back as one year-month-day value.
        assertTrue(call("CreateOrUpdatePerson", "person_id", person, "firm_id", firm, "name", "Jana", "surname", "Novakova",
                "grade", "owner", "name_day_day", "24", "name_day_month", "5", "date_of_birth_day", "1", "date_of_birth_month", "2", "date_of_birth_year", "1980").contains("<ok/>"));

        String body = call("ShowFirmDetails", "firm_id", firm);
        assertTrue(body, body.contains("<name>Acme Ltd</name>") && body.contains("<budget_commision>12.5</budget_commision>"));
        // (?s) lets . cross line breaks, so the name and the flag after it may sit on different
        // lines of the XML.
        assertTrue(body, body.matches("(?s).*<name>Seat</name>.*<registered_address/>.*"));
        assertTrue(body, body.matches("(?s).*<name>Big store</name>.*<mail_address/>.*"));
        assertTrue(body, body.contains("<grade>owner</grade>") && body.contains("<surname>Novakova</surname>")
                && body.contains("<date_of_birth>1980-02-01</date_of_birth>") && body.contains("<name_day_day>24</name_day_day>"));
        assertFalse(body, body.contains("director"));

        // The registered address moves from Seat to the store, and the next details call must show
        // the flag next to Big store.
        assertTrue(call("CreateRegisteredAddress", "firm_id", firm, "address_id", store).contains("<ok/>"));
        assertTrue(call("ShowFirmDetails", "firm_id", firm).matches("(?s).*<name>Big store</name>.*<registered_address/>.*"));

        body = call("ShowAllContacts");
        // The pattern also fixes the order: Acme Ltd must come before Other, and Other before the
        // person's surname.
        assertTrue(body, body.matches("(?s).*<name>Acme Ltd</name>.*<name>Other</name>.*<surname>Novakova</surname>.*"));

        // Removing the person from the firm takes the person out of the firm's details.
        assertTrue(call("RemovePersonFromFirm", "firm_id", firm, "person_id", person).contains("<ok/>"));
        assertFalse(call("ShowFirmDetails", "firm_id", firm).contains("Novakova"));
    }

    @Test
    public void putsContactsIntoGroupsAndTakesThemOut() throws Exception {
        // The groups have no creating servlet here, so they are inserted directly. value() returns
        // the id from "returning id".
        String group = value("insert into db_d_contact_groups (name) values ('Clients') returning id");
        String other = value("insert into db_d_contact_groups (name) values ('Suppliers') returning id");
        String firm = firm("Beta", "shortcut", "BET");
        String address = tag(call("CreateOrUpdateAddress", "firm_id", firm, "name", "Beta seat", "city", "Plzen"), "address_id");
        // This person is created with no firm_id and belongs to no firm.
        String person = tag(call("CreateOrUpdatePerson", "name", "Karel", "surname", "Bily"), "person_id");

        assertTrue(call("AddFirmToContactGroup", "firm_id", firm, "group_id", group).contains("<ok/>"));
        assertTrue(call("AddPersonToContactGroup", "person_id", person, "group_id", group).contains("<ok/>"));
        assertTrue(call("AddAddressToContactGroup", "address_id", address, "group_id", group).contains("<ok/>"));
        String body = call("ShowContactGroup", "group_id", group);
        assertTrue(body, body.contains("<name>Beta</name>") && body.contains("<surname>Bily</surname>") && body.contains("<name>Beta seat</name>"));

        // Each kind of member is removed separately, and afterwards the group lists neither the
        // firm nor the person.
        assertTrue(call("RemoveFirmFromContactGroup", "firm_id", firm, "group_id", group).contains("<ok/>"));
        assertTrue(call("RemovePersonFromContactGroup", "person_id", person, "group_id", group).contains("<ok/>"));
        assertTrue(call("RemoveAddressFromContactGroup", "address_id", address, "group_id", group).contains("<ok/>"));
        body = call("ShowContactGroup", "group_id", group);
        assertFalse(body, body.contains("Beta") || body.contains("Bily"));

        // The ChangeContactGroupsOf* jobs take one group_checked_<id>=on pair for each ticked
        // group. The firm ticks both groups, while the person and the address tick only the
        // second.
        call("ChangeContactGroupsOfFirm", "firm_id", firm, "group_checked_" + group, "on", "group_checked_" + other, "on");
        call("ChangeContactGroupsOfPerson", "person_id", person, "group_checked_" + other, "on");
        call("ChangeContactGroupsOfAddress", "address_id", address, "group_checked_" + other, "on");
        body = call("ShowContactGroup", "group_id", other);
        assertTrue(body, body.contains("<name>Beta</name>") && body.contains("<surname>Bily</surname>") && body.contains("<name>Beta seat</name>"));
        body = call("ShowContactGroup", "group_id", group);
        // The first group then lists the firm it was ticked into, but not the person, who was
        // never put back in.
        assertTrue(body, body.contains("<name>Beta</name>") && !body.contains("Bily"));
        // The firm details list every group with a contains_this_firm flag. A group with no
        // comment shows the literal text null.
        assertTrue(call("ShowFirmDetails", "firm_id", firm).matches("(?s).*<name>Suppliers</name><comment>null</comment><contains_this_firm/>.*"));
    }

    @Test
    public void protectedGroupHidesItsFirmFromOthers() throws Exception {
        String secret = value("insert into db_d_contact_groups (name, protected) values ('Secret', true) returning id");
        // The secret group is linked to every employee group that A belongs to, found through the
        // membership table joined to the employee by login. contactsout is not linked.
        sql("insert into db_x_groups_of_employees_contact_groups (employee_group_id, contact_group_id) select group_id, "
                + secret + " from db_x_employees_groups_of_employees x, db_d_employees e where x.employee_id = e.person_id and e.login = '" + A + "'");
        String firm = firm("Hidden works");
        call("AddFirmToContactGroup", "firm_id", firm, "group_id", secret);

        assertTrue(call("ShowAllContacts").contains("Hidden works"));
        assertTrue(call("ShowFirmDetails", "firm_id", firm).contains("<name>Hidden works</name>"));
        // contactsout loses the firm in the full list, in the details and in search alike.
        assertFalse(as("contactsout", "ShowAllContacts").contains("Hidden works"));
        assertFalse(as("contactsout", "ShowFirmDetails", "firm_id", firm).contains("<name>Hidden works</name>"));
        assertFalse(as("contactsout", "SearchFirms", "search_string", "hidden").contains("Hidden works"));
        // contactsout still sees the protected group itself, with a protected flag, even though
        // the firm's own name is hidden.
        assertTrue(as("contactsout", "ShowFirmDetails", "firm_id", firm).contains("<name>Secret</name><comment>null</comment><protected/>"));
    }

    @Test
    public void accessToAnotherGroupOpensNoProtectedGroup() throws Exception {
        String open = value("insert into db_d_contact_groups (name) values ('Open') returning id");
        String vault = value("insert into db_d_contact_groups (name, protected) values ('Vault', true) returning id");
        // contactsout gets access only to the open group and A only to the vault. This checks that
        // access to any group does not open a protected one.
        for (String[] access : new String[][] {{open, "contactsout"}, {vault, A}})
            sql("insert into db_x_groups_of_employees_contact_groups (employee_group_id, contact_group_id) select group_id, " + access[0]
                    + " from db_x_employees_groups_of_employees x, db_d_employees e where x.employee_id = e.person_id and e.login = '" + access[1] + "'");
        String firm = firm("Vaulted");
        String address = tag(call("CreateOrUpdateAddress", "firm_id", firm, "name", "Vault store", "city", "Kladno"), "address_id");
        String person = tag(call("CreateOrUpdatePerson", "firm_id", firm, "name", "Vera", "surname", "Skryta"), "person_id");
        // Only the address and the person join the vault, not the firm. contactsout may still see
        // the firm but must not see those two.
        call("AddAddressToContactGroup", "firm_id", firm, "address_id", address, "group_id", vault);
        call("AddPersonToContactGroup", "person_id", person, "group_id", vault);

        assertTrue(call("ShowAllContacts").contains("Skryta"));
        assertFalse(as("contactsout", "ShowAllContacts").contains("Skryta"));
        String body = as("contactsout", "ShowFirmDetails", "firm_id", firm);
        assertFalse(body, body.contains("Vault store") || body.contains("Skryta"));
        assertTrue(body, body.contains("<name>Vault</name><comment>null</comment><protected/>"));
    }

    @Test
    public void searchesFirmsAndContactsByWords() throws Exception {
        String firm = firm("Gamma Stavby", "shortcut", "GAM", "vat_number", "CZ777");
        call("CreateOrUpdateAddress", "firm_id", firm, "name", "Gamma yard", "city", "Olomouc", "registered_address", "on");
        call("CreateOrUpdatePerson", "firm_id", firm, "name", "Olga", "surname", "Zelena");
        firm("Delta Stavby");

        // The answer echoes the words as "gamma stavby+": lowercased, with the comma dropped and a
        // trailing +. Delta Stavby is left out while "stavby" alone finds it, so every word must
        // match.
        String body = call("SearchFirms", "search_string", "Gamma, STAVBY");
        assertTrue(body, body.contains("<search_string>gamma stavby+</search_string>"));
        assertTrue(body, body.contains("<name>Gamma Stavby</name>") && body.contains("<city>Olomouc</city>"));
        assertFalse(body, body.contains("Delta"));
        assertTrue(call("SearchFirms", "search_string", "stavby").contains("Delta Stavby"));

        // Hits are wrapped by kind in found_contact/person or found_contact/address, and a person
        // hit carries the name of its firm.
        body = call("SearchContacts", "search_string", "zelena");
        assertTrue(body, body.contains("<found_contact><person>") && body.contains("<surname>Zelena</surname>")
                && body.contains("<name>Gamma Stavby</name>"));
        body = call("SearchContacts", "search_string", "olomouc");
        assertTrue(body, body.contains("<found_contact><address>") && body.contains("<name>Gamma yard</name>"));
        assertFalse(call("SearchContacts", "search_string", "nothing-like-this").contains("<found_contact>"));
    }

    @Test
    public void markupInNamesAndSearchWordsStaysText() throws Exception {
        String firm = firm("Smith & <Sons>", "shortcut", "S&S");
        call("CreateOrUpdatePerson", "firm_id", firm, "name", "Ann", "surname", "O'Neil & Co");
        String body = call("ShowAllContacts");
        // The text is escaped in the answer: & becomes &amp;, < and > become &lt; and &gt;, and
        // the apostrophe becomes &apos;.
        assertTrue(body, body.contains("<name>Smith &amp; &lt;Sons&gt;</name>") && body.contains("<surname>O&apos;Neil &amp; Co</surname>"));
        // The search words echoed back are escaped the same way, so user input cannot add markup
        // to the answer.
        assertTrue(call("SearchFirms", "search_string", "smith & <sons>").contains("<search_string>smith &amp; &lt;sons&gt;+</search_string>"));
        body = call("SearchContacts", "search_string", "neil & co");
        assertTrue(body, body.contains("<search_string>neil &amp; co+</search_string>") && body.contains("<surname>O&apos;Neil &amp; Co</surname>")
                && body.contains("<name>Smith &amp; &lt;Sons&gt;</name>"));
    }

    @Test
    public void pricesActionTypesPerFirm() throws Exception {
        String firm = firm("Priced");
        // The action type is inserted directly, and its id is used as type_id.
        String type = value("insert into db_c_action_types (name, sort) values ('Welding', 1) returning id");
        assertTrue(call("AddOrUpdateFirmCostPerUnit", "firm_id", firm, "type_id", type, "cost_per_unit", "40").contains("<ok/>"));
        // A second call for the same firm and type replaces the price. The decimal comma "45,5"
        // comes back as 45.50 with two decimals, and 40.00 is gone.
        call("AddOrUpdateFirmCostPerUnit", "firm_id", firm, "type_id", type, "cost_per_unit", "45,5");
        String body = call("ShowFirmPrices", "firm_id", firm);
        assertTrue(body, body.contains("<type_id>" + type + "</type_id>\n<cost_per_unit>45.50</cost_per_unit>") && !body.contains("40.00"));
        call("AddOrUpdateFirmCostPerUnit", "firm_id", firm, "type_id", type, "cost_per_unit", "");
        assertFalse(call("ShowFirmPrices", "firm_id", firm).contains("<cost>"));
    }

    @Test
    public void exportsContactsWithMail() throws Exception {
        // "on conflict do nothing" keeps the insert from failing when a group with id 1 already
        // exists. setval then moves the id sequence to the highest id, so later inserts without an
        // explicit id do not collide with 1.
        sql("insert into db_d_contact_groups (id, name) values (1, 'Paper greetings') on conflict do nothing;"
                + "select setval('db_d_contact_groups_id_seq', (select max(id) from db_d_contact_groups))");
        // The accented firm name checks that the export keeps non-ASCII letters in its declared
        // charset.
        String firm = firm("Žluťoučký kůň", "email", "kun@example.cz");
        call("CreateOrUpdatePerson", "firm_id", firm, "name", "Petr", "surname", "Černý",
                "zip_code", "PF 2027", "firm_email", "petr@example.cz");
        // The firm is linked to group 1 directly through the link table, and the person of this
        // firm is expected in both exports below.
        sql("insert into db_x_firms_contact_groups (firm_id, group_id) values (" + firm + ", 1)");

        // null login and password send the request without an employee. Response exposes the
        // headers and the body.
        Response r = Navigo.call("/contacts/CSVContacts", null, null);
        assertTrue(r.header("Content-Type"), r.header("Content-Type").toLowerCase().contains("windows-1250"));
        // Each CSV field is followed by ";,;" and each row ends with CRLF. The fields are first
        // name, surname, firm, person email, firm email, then one empty field.
        assertTrue(r.body, r.body.contains("Petr;,;Černý;,;Žluťoučký kůň;,;petr@example.cz;,;kun@example.cz;,;;,;\r\n"));

        // Whether PFContacts lists anyone depends on the tralala parameter. The first value is
        // accepted and the second is not while navigo.pf.secret is unset.
        r = Navigo.call("/contacts/PFContacts", null, null, "tralala", "umcaca");
        assertTrue(r.body, r.body.contains("<td>Petr</td><td>Černý</td><td>Žluťoučký kůň"));
        r = Navigo.call("/contacts/PFContacts", null, null, "tralala", "other");
        assertFalse(r.body, r.body.contains("Petr"));
        // Once the property is set, its value is the accepted one and the earlier value stops
        // working.
        System.setProperty("navigo.pf.secret", "other");
        try {
            assertTrue(Navigo.call("/contacts/PFContacts", null, null, "tralala", "other").body.contains("<td>Petr</td>"));
            assertFalse(Navigo.call("/contacts/PFContacts", null, null, "tralala", "umcaca").body.contains("Petr"));
        } finally {
            System.clearProperty("navigo.pf.secret");
        }
    }

    @Test
    public void refusesCallersWithoutRightOrWithUnknownIds() throws Exception {
        String firm = firm("Guarded");
        // With no right, listing and search leave the firm out, while prices answer with an
        // explicit access_denied element.
        assertFalse(as("contactsnone", "ShowAllContacts").contains("Guarded"));
        assertFalse(as("contactsnone", "SearchFirms", "search_string", "guarded").contains("Guarded"));
        assertTrue(as("contactsnone", "ShowFirmPrices", "firm_id", firm).contains("<access_denied/>"));
        assertFalse(as("contactsnone", "CreateOrUpdateFirm", "name", "Sneaky").contains("<ok/>"));
        // The missing group_id, the address without a firm and the unknown address id must each
        // fail rather than answer ok.
        assertFalse(call("AddFirmToContactGroup", "firm_id", firm).contains("<ok/>"));
        assertFalse(call("CreateOrUpdateAddress", "name", "Nowhere").contains("<ok/>"));
        assertFalse(call("AddAddressToContactGroup", "address_id", "999999", "group_id", "1").contains("<ok/>"));
        // value() is expected to return null when the query finds no row, which proves the refused
        // create stored nothing.
        assertNull(value("select id from db_d_firms where name = 'Sneaky'"));
    }
}
