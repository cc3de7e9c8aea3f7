/*
 * Exercises the /orders servlets. Setup creates a buyer and a second employee with the same
 * rights, a customer firm, a supplier that has a company id, and two jobs for the buyer numbered
 * 2044/1 and 2044/2. The single test creates, edits, reassigns and searches orders as the buyer,
 * then checks that the other employee can neither see nor change them.
 */
package cz.seltanex.navigo.orders;

import static cz.seltanex.navigo.Navigo.*;
import static org.junit.Assert.*;

import cz.seltanex.navigo.Navigo;
import org.junit.BeforeClass;
import org.junit.Test;

public class OrdersTest {

    static final String P = "pw";
    static String firm, supplier, job, other;

    @BeforeClass
    public static void data() throws Exception {
        start();
        int buyer = employee("orderbuyer", P, "can see public contacts", "can be account");
        employee("orderother", P, "can see public contacts", "can be account");
        firm = value("insert into db_d_firms (name, shortcut) values ('Order customer', 'OCU') returning id");
        supplier = value("insert into db_d_firms (name, shortcut, company_id) values ('Concrete Ltd', 'CON', '999') returning id");
        job = job(firm, buyer, "Silo", 2044, 1);
        other = job(firm, buyer, "Barn", 2044, 2);
    }

    /**
     * Calls an /orders servlet by name as the given login with the shared password.
     */
    static String as(String login, String servlet, String... params) throws Exception {
        return ok("/orders/" + servlet + ".xml", login, P, params);
    }

    @Test
    public void ordersAreNumberedChangedAndShownToWhoMaySeeThem() throws Exception {
        String[] order = {"job_id", job, "supplier_id", firm, "year", "2044", "text", "Concrete 10 m3", "price", "25000",
                "delivery_day", "2", "delivery_month", "5", "delivery_year", "2044"};
        // Two identical orders in 2044: the second is shown as 440002 and the first is found below
        // as 440001.
        String first = tag(as("orderbuyer", "CreateOrUpdateOrder", order), "order_id");
        String second = tag(as("orderbuyer", "CreateOrUpdateOrder", order), "order_id");
        String body = as("orderbuyer", "ShowOrder", "order_id", second);
        assertTrue(body, body.contains("<number>440002</number>") && body.contains("<job_number>2044/1</job_number>"));

        // Index 7 holds the value of the text key at index 6.
        order[7] = "Concrete 12 m3";
        assertTrue(as("orderbuyer", "CreateOrUpdateOrder", with(order, "order_id", first)).contains("<ok/>"));
        assertTrue(as("orderbuyer", "ChangeOrdersSupplier", "order_id", first, "supplier_id", supplier).contains("<ok/>"));
        assertTrue(as("orderbuyer", "ChangeOrdersJob", "order_id", first, "job_id", other).contains("<ok/>"));
        body = as("orderbuyer", "ShowOrder", "order_id", first);
        // The edited text, the new supplier's company id and the other job's number 2044/2 must
        // all show.
        assertTrue(body, body.contains("<text>Concrete 12 m3</text>") && body.contains("<supplier_company_id>999</supplier_company_id>")
                && body.contains("<job_number>2044/2</job_number>"));

        body = as("orderbuyer", "ShowOrders", "search_string", "12 m3");
        assertTrue(body, body.contains("<number>440001</number>") && !body.contains("440002"));
        // orderother is not the buyer, so it sees, edits and reassigns nothing, and the stored
        // text stays unchanged.
        assertFalse(as("orderother", "ShowOrders").contains("<order>"));
        assertFalse(as("orderother", "ShowOrder", "order_id", first).contains("<order>"));
        assertFalse(as("orderother", "CreateOrUpdateOrder", with(order, "order_id", first, "text", "Hijacked")).contains("<ok/>"));
        assertFalse(as("orderother", "ChangeOrdersSupplier", "order_id", first, "supplier_id", firm).contains("<ok/>"));
        assertEquals("Concrete 12 m3", value("select text from db_d_orders where id = " + first));

        // The search string is echoed escaped with a trailing +, and a lone dot must not produce
        // exception text.
        assertTrue(as("orderbuyer", "ShowOrders", "search_string", "a&b").contains("<search_string>a&amp;b+</search_string>"));
        assertFalse(as("orderbuyer", "ShowOrders", "search_string", ".").contains("Exception"));
    }

}
