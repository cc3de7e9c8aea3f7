/*
 * Checks the diary servlets: who may see public, sensitive and private notes, who may rewrite
 * them, and the block that describes the selected firm. Setup starts the application, creates
 * three employees who differ only in the sensitive-notes right, and inserts one firm by SQL. as()
 * sends /diary/<job>.xml requests for a given login.
 */
package cz.seltanex.navigo.diary;

import static cz.seltanex.navigo.Navigo.*;
import static org.junit.Assert.*;

import cz.seltanex.navigo.Navigo;
import org.junit.BeforeClass;
import org.junit.Test;

public class DiaryTest {

    static final String P = "pw";
    /**
     * Id of the firm inserted in setup. The first test writes all its notes against it.
     */
    static String firm;

    @BeforeClass
    public static void data() throws Exception {
        start();
        employee("diarist", P, "can see public contacts");
        employee("diaryreader", P, "can see public contacts");
        employee("diarysensitive", P, "can see public contacts", "can see sensitive notes");
        firm = value("insert into db_d_firms (name, shortcut) values ('Diary firm', 'DF') returning id");
    }

    static String as(String login, String job, String... params) throws Exception {
        return ok("/diary/" + job + ".xml", login, P, params);
    }

    @Test
    public void notesAreKeptAndSensitiveOnesShownOnlyWithTheRight() throws Exception {
        // A note without confidence is public. The answer of the next listing marks confidence 1
        // as sensitive and 2 as private.
        String note = tag(as("diarist", "CreateOrUpdateNote", "firm_id", firm, "text", "Called them", "day", "3", "month", "4", "year", "2030"), "note_id");
        String sensitive = tag(as("diarist", "CreateOrUpdateNote", "firm_id", firm, "text", "Salary talk", "confidence", "1", "day", "4", "month", "4", "year", "2030"), "note_id");
        as("diarist", "CreateOrUpdateNote", "firm_id", firm, "text", "My own plan", "confidence", "2", "day", "5", "month", "4", "year", "2030");
        assertTrue(as("diarist", "CreateOrUpdateNote", "note_id", note, "firm_id", firm, "text", "Called them twice",
                "day", "3", "month", "4", "year", "2030").contains("<ok/>"));

        String body = as("diarist", "ShowDiaryNotes", "firm_id", firm);
        // The notes come newest first, each followed by its private or sensitive flag.
        assertTrue(body, body.matches("(?s).*<text>My own plan</text>\n<private/>.*<text>Salary talk</text>\n<sensitive/>.*<text>Called them twice</text>.*"));
        assertTrue(body, body.contains("<date>2030-04-03 00:00:00</date>"));
        body = as("diaryreader", "ShowDiaryNotes", "firm_id", firm);
        // Without the sensitive right, diaryreader sees only the public note. Even diarysensitive
        // does not see the private note that diarist wrote.
        assertTrue(body, body.contains("Called them twice") && !body.contains("Salary talk") && !body.contains("My own plan"));
        body = as("diarysensitive", "ShowDiaryNotes", "firm_id", firm);
        assertTrue(body, body.contains("Salary talk") && !body.contains("My own plan"));
        // A reader without the sensitive right cannot overwrite the sensitive note.
        assertFalse(as("diaryreader", "CreateOrUpdateNote", "note_id", sensitive, "firm_id", firm, "text", "Rewritten",
                "day", "3", "month", "4", "year", "2030").contains("<ok/>"));
    }

    @Test
    public void theSelectedFirmComesOnceAndOnlyToWhoMaySeeIt() throws Exception {
        String quiet = value("insert into db_d_firms (name, shortcut) values ('Quiet firm', 'QF') returning id");
        assertTrue(as("diarist", "ShowDiaryNotes", "firm_id", quiet).contains("<selected_firm><id>" + quiet + "</id><name>Quiet firm</name>"));
        as("diarist", "CreateOrUpdateNote", "firm_id", quiet, "text", "One", "day", "1", "month", "1", "year", "2031");
        as("diarist", "CreateOrUpdateNote", "firm_id", quiet, "text", "Two", "day", "2", "month", "1", "year", "2031");
        String body = as("diarist", "ShowDiaryNotes", "firm_id", quiet);
        // Splitting on the tag gives two parts only if the tag occurs once, so two notes must
        // still yield a single selected_firm block.
        assertEquals(body, 2, body.split("<selected_firm>").length);
        // Bare true or false lines would be raw flags leaking into the XML.
        assertFalse(body, body.contains("\ntrue\n") || body.contains("\nfalse\n"));
        String secret = value("insert into db_d_contact_groups (name, protected) values ('Diary secret', true) returning id");
        // The firm goes into a protected group that diaryreader has no access to, so its name must
        // vanish from that reader's diary.
        sql("insert into db_x_firms_contact_groups (firm_id, group_id) values (" + quiet + ", " + secret + ")");
        assertFalse(as("diaryreader", "ShowDiaryNotes", "firm_id", quiet).contains("Quiet firm"));
    }
}
