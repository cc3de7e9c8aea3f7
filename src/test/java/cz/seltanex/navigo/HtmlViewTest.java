/*
 * Checks the .html side of a job against its .xml side, through the same embedded server and a
 * signed-in employee. The listing page must be a transformed HTML table holding every item the XML
 * holds, in the same order. A changing job called through .html must store its change exactly
 * once.
 */
package cz.seltanex.navigo;

import static cz.seltanex.navigo.Navigo.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class HtmlViewTest {

    @BeforeClass
    public static void data() throws Exception {
        start();
        // The "can change contact groups" right lets this employee both read the listing and
        // create a group.
        employee("htmlviewer", "pw", "can change contact groups");
        sql("insert into db_d_contact_groups (name, comment) values ('Html painters', 'walls'), ('Html plumbers', 'pipes')");
    }

    @Test
    public void listingPageHoldsTheItemsOfItsXml() throws Exception {
        Response xml = call("/system/ShowContactGroups.xml", "htmlviewer", "pw");
        Response html = call("/system/ShowContactGroups.html", "htmlviewer", "pw");
        assertEquals(200, html.status);
        // The match ignores case and allows an optional space, so either spelling the container
        // writes for the charset passes.
        assertTrue(html.header("Content-Type"), html.header("Content-Type").toLowerCase().matches("text/html; ?charset=utf-8"));
        assertTrue(html.body, html.body.startsWith("<html>") && html.body.contains("<h1>show_contact_groups</h1>"));
        for (String item : new String[] {"Html painters", "Html plumbers", "walls", "pipes"}) {
            assertTrue(xml.body.contains(item));
            assertTrue(html.body, html.body.contains("<td>" + item + "</td>"));
        }
        // (?s) lets .* cross line breaks, and the pattern requires the painters row to come before
        // the plumbers row.
        assertTrue(html.body, html.body.matches("(?s).*<th[^>]*>name</th><td>Html painters</td>.*<th[^>]*>name</th><td>Html plumbers</td>.*"));
        // The filter transforms only 200 answers, so the refused call still carries 401.
        assertEquals(401, call("/system/ShowContactGroups.html", null, null).status);
    }

    @Test
    public void changingPageMakesTheChangeOnce() throws Exception {
        Response html = call("/system/CreateOrUpdateContactGroup.html", "htmlviewer", "pw", "name", "Html roofers");
        assertEquals(200, html.status);
        assertTrue(html.body, html.body.contains("<th align=\"left\" valign=\"top\">ok</th>"));
        // A count of 1, not 2, shows the filter ran the job once while wrapping its output.
        assertEquals("1", value("select count(*) from db_d_contact_groups where name = 'Html roofers'"));
    }
}
