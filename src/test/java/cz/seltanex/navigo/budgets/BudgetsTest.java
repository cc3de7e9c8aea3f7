package cz.seltanex.navigo.budgets;

import static cz.seltanex.navigo.Navigo.*;
import static org.junit.Assert.*;

import cz.seltanex.navigo.Navigo;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Exercises the budget jobs of one firm as a planner and as a stranger. It checks writing,
 * listing, copying and deleting budgets. A budget must be reachable only through its own job by an
 * account of that job. A failed update must leave the budget unchanged. Names are escaped in the
 * XML.
 */
public class BudgetsTest {

    static final String P = "pw";
    /**
     * job and other both belong to the planner's account; strangers belongs to the stranger's
     * account. This lets tests separate a wrong job from a wrong account.
     */
    static String job, other, strangers;

    @BeforeClass
    public static void data() throws Exception {
        start();
        // Both employees hold the same right, so the refusals below can come only from which jobs
        // their accounts own.
        int planner = employee("budgetplanner", P, "can be account");
        int stranger = employee("budgetstranger", P, "can be account");
        String firm = value("insert into db_d_firms (name, shortcut) values ('Budget client', 'BC') returning id");
        // The firm's commission of 15 reappears as <firm_commision>15.0</firm_commision> when a
        // budget is shown.
        sql("insert into db_d_budget_commisions (firm_id, commision) values (" + firm + ", 15)");
        // Each job gets its own number under year 2046, so the three jobs are distinct.
        job = job(firm, planner, "Campaign", 2046, 1);
        other = job(firm, planner, "Other", 2046, 2);
        strangers = job(firm, stranger, "Strangers", 2046, 3);
    }

    /**
     * Posts to /budgets/<servlet>.xml through ok, so any answer other than 200 fails the test at
     * once. A refusal must therefore show as a missing <ok/> inside a 200 answer.
     */
    static String as(String login, String servlet, String... params) throws Exception {
        return ok("/budgets/" + servlet + ".xml", login, P, params);
    }

    /**
     * One intern table (Studio) and one extern table (Print shop), each with two rows. Row fields
     * are keyed by row number followed by Studio1 or Tbl1, and some extern values are written with
     * a comma. The Studio selling prices add to 1500 + 600 = 2100.
     */
    static final String[] BUDGET = {"budget_name", "Spring plan", "budget_comment", "first", "creation_date_day", "1",
            "creation_date_month", "2", "creation_date_year", "2046", "intern_tables", "1", "intern_table_desc1", "Studio",
            "chckBoxInTbl1", "on", "inTbl1rows", "2", "sel1Studio1", "1", "description1Studio1", "Design", "amountUnits1Studio1", "10",
            "unitPrice1Studio1", "100", "sellingPrice1Studio1", "1500", "sel2Studio1", "1", "description2Studio1", "Drawing",
            "amountUnits2Studio1", "5", "unitPrice2Studio1", "100", "sellingPrice2Studio1", "600", "extern_tables", "1",
            "extern_table_desc1", "Print shop", "chckBoxTbl1", "on", "standard_commision1", "1,2", "tbl1rows", "2",
            "description1Tbl1", "Posters", "chck1Tbl1", "on", "piecePrice1Tbl1", "10", "piecesAmount1Tbl1", "100", "provize1Tbl1", "0",
            "description2Tbl1", "Flyers", "chck2Tbl1", "on", "piecePrice2Tbl1", "2", "piecesAmount2Tbl1", "100", "provize2Tbl1", "1,5"};

    static String[] budget(String... more) {
        // with keeps BUDGET's key order and replaces the value of any key repeated in more, so
        // budget("budget_name", "Guarded") renames only.
        return with(BUDGET, more);
    }

    @Test
    public void budgetsAreWrittenCopiedAndDeleted() throws Exception {
        // tag returns the first budget_id in the answer, which is the new budget's id.
        String first = tag(as("budgetplanner", "CreateOrUpdateBudget", budget("job_id", job)), "budget_id");
        String body = as("budgetplanner", "ShowBudgets", "job_id", job);
        // intern 2100.0 is the sum of the two Studio selling prices.
        assertTrue(body, body.contains("<name>Spring plan</name>") && body.contains("<intern>2100.0</intern>")
                && body.contains("<extern>1500.0</extern>"));

        body = as("budgetplanner", "MakeBudgetCopy", "job_id", job, "budget_id", first, "budget_copy_name", "Spring copy");
        // tag would return the first budget_id in the answer. The regex instead takes the id
        // directly followed by <ok/>, which is the copy's.
        java.util.regex.Matcher copied = java.util.regex.Pattern.compile("<budget_id>(\\d+)</budget_id><ok/>").matcher(body);
        assertTrue(body, copied.find());
        String copy = copied.group(1);
        body = as("budgetplanner", "NewBudget", "job_id", job, "budget_id", copy);
        // The copy carries every row of the original, the intern and extern rows alike, plus the
        // firm's commission.
        assertTrue(body, body.contains("<name>Spring copy</name>") && body.contains("<description>Design</description>")
                && body.contains("<description>Drawing</description>") && body.contains("<description>Flyers</description>")
                && body.contains("<firm_commision>15.0</firm_commision>"));

        // Zero intern and extern tables in an update remove the copy's rows, as the missing Flyers
        // at 525 confirms.
        assertTrue(as("budgetplanner", "CreateOrUpdateBudget", "job_id", job, "budget_id", copy, "budget_name", "Summer plan",
                "creation_date_day", "1", "creation_date_month", "6", "creation_date_year", "2046", "intern_tables", "0",
                "extern_tables", "0").contains("<ok/>"));
        body = as("budgetplanner", "ShowBudgets", "job_id", job);
        // Renaming the copy must leave the original's name as it was.
        assertTrue(body, body.contains("<name>Summer plan</name>") && body.contains("<name>Spring plan</name>"));
        assertFalse(as("budgetplanner", "NewBudget", "job_id", job, "budget_id", copy).contains("Flyers"));

        // Deleting the original must leave its copy in place.
        assertTrue(as("budgetplanner", "DeleteBudget", "job_id", job, "budget_id", first).contains("<ok/>"));
        body = as("budgetplanner", "ShowBudgets", "job_id", job);
        assertTrue(body, body.contains("Summer plan") && !body.contains("Spring plan"));
    }

    @Test
    public void budgetsStayWithTheirJobAndItsAccounts() throws Exception {
        String budget = tag(as("budgetplanner", "CreateOrUpdateBudget", budget("job_id", job, "budget_name", "Guarded")), "budget_id");
        // The same planner owns both jobs, yet naming the wrong job refuses the delete.
        assertFalse(as("budgetplanner", "DeleteBudget", "job_id", other, "budget_id", budget).contains("<ok/>"));
        assertFalse(as("budgetstranger", "DeleteBudget", "job_id", job, "budget_id", budget).contains("<ok/>"));
        // An update by an employee who is not the job's account must not rename the budget; the
        // check at 539 reads the database directly.
        assertFalse(as("budgetstranger", "CreateOrUpdateBudget", budget("job_id", job, "budget_id", budget, "budget_name", "Taken"))
                .contains("<ok/>"));
        assertEquals("Guarded", value("select name from db_d_budgets where id = " + budget));
    }

    @Test
    public void aBudgetIsCopiedOnlyWithinItsOwnJob() throws Exception {
        String budget = tag(as("budgetplanner", "CreateOrUpdateBudget", budget("job_id", job, "budget_name", "Kept home")), "budget_id");
        // The stranger names a job of their own, but the budget belongs to a different job, so no
        // copy may appear.
        assertFalse(as("budgetstranger", "MakeBudgetCopy", "job_id", strangers, "budget_id", budget, "budget_copy_name", "Carried off")
                .contains("<ok/>"));
        assertNull(value("select id from db_d_budgets where name = 'Carried off'"));
    }

    @Test
    public void aFailingUpdateKeepsTheBudgetAsItWas() throws Exception {
        String budget = tag(as("budgetplanner", "CreateOrUpdateBudget", budget("job_id", job, "budget_name", "Steady")), "budget_id");
        // A selling price of 10000000000000 makes the update fail partway. The rename to Shaken
        // must then be undone too.
        assertFalse(as("budgetplanner", "CreateOrUpdateBudget", budget("job_id", job, "budget_id", budget, "budget_name", "Shaken",
                "sellingPrice2Studio1", "10000000000000")).contains("<ok/>"));
        // "Steady 2" requires the old name and both intern rows together, so the whole update was
        // rolled back.
        assertEquals("Steady 2", value("select b.name || ' ' || count(r.id) from db_d_budgets b, db_d_budget_internals i, db_d_budget_internal_rows r "
                + "where b.id = " + budget + " and i.budget_id = b.id and r.internals_id = i.id group by b.name"));
    }

    @Test
    public void markupInBudgetNamesStaysTextAndANewBudgetNeedsNoJob() throws Exception {
        // The job other is used here, so the escaped name is the only one listed for it.
        String budget = tag(as("budgetplanner", "CreateOrUpdateBudget", budget("job_id", other, "budget_name", "Plan & <draft>")), "budget_id");
        assertTrue(as("budgetplanner", "ShowBudgets", "job_id", other).contains("<name>Plan &amp; &lt;draft&gt;</name>"));
        assertTrue(as("budgetplanner", "NewBudget", "job_id", other, "budget_id", budget).contains("<name>Plan &amp; &lt;draft&gt;</name>"));
        // Called with no job or budget, NewBudget must still return a complete <budget> element
        // rather than an error.
        String body = as("budgetplanner", "NewBudget");
        assertTrue(body, body.trim().endsWith("</budget>") && !body.contains("Exception"));
    }
}
