/*
 * Checks the task workflow through the /tasks endpoints with three employees: a chief who assigns
 * tasks, a worker, and a colleague who is put into the worker's group. A task moves from created
 * to accepted to finished. Each step is tried by the employee allowed to take it and by one who
 * must be refused, and the result is checked in the list each of them sees.
 */
package cz.seltanex.navigo.tasks;

import static cz.seltanex.navigo.Navigo.*;
import static org.junit.Assert.*;

import cz.seltanex.navigo.Navigo;
import org.junit.BeforeClass;
import org.junit.Test;

public class TasksTest {

    static final String P = "pw";
    static int chief, worker, colleague;
    /**
     * The group the worker belongs to after employee(); the colleague is added to it so that group
     * tasks reach both of them.
     */
    static String workers;

    @BeforeClass
    public static void data() throws Exception {
        start();
        chief = employee("taskchief", P);
        worker = employee("taskworker", P);
        colleague = employee("taskcolleague", P);
        workers = value("select group_id from db_x_employees_groups_of_employees where employee_id = " + worker);
        sql("insert into db_x_employees_groups_of_employees (employee_id, group_id) values (" + colleague + ", " + workers + ")");
    }

    /**
     * Calls /tasks/<job>.xml as the given login with the shared password and returns the body that
     * ok yields.
     */
    static String as(String login, String job, String... params) throws Exception {
        return ok("/tasks/" + job + ".xml", login, P, params);
    }

    @Test
    public void taskIsAcceptedAndThenFinished() throws Exception {
        // Creation returns task_id, and the deadline is sent as separate day, month and year
        // fields.
        String task = tag(as("taskchief", "CreateOrUpdateTask", "name", "Paint the fence", "assigned_person", "" + worker,
                "priority", "2", "deadline_day", "20", "deadline_month", "12", "deadline_year", "2040"), "task_id");
        // Passing task_id turns the same endpoint into an update of the name and priority.
        assertTrue(as("taskchief", "CreateOrUpdateTask", "task_id", task, "name", "Paint the gate", "assigned_person", "" + worker,
                "priority", "3").contains("<ok/>"));

        String body = as("taskworker", "ShowPersonsTasks", "assigned_to_user", "on");
        assertTrue(body, body.contains("<name>Paint the gate</name>") && body.contains("<can_be_accepted/>"));
        // Only the assignee may accept, and a second acceptance by the assignee is refused as
        // well.
        assertFalse(as("taskcolleague", "AcceptTask", "task_id", task).contains("<ok/>"));
        assertTrue(as("taskworker", "AcceptTask", "task_id", task).contains("<ok/>"));
        assertFalse(as("taskworker", "AcceptTask", "task_id", task).contains("<ok/>"));
        body = as("taskworker", "ShowPersonsTasks", "assigned_to_user", "on");
        assertTrue(body, body.contains("<accepted/>") && !body.contains("<can_be_accepted/>"));

        // The colleague cannot finish the worker's task; the worker then finishes it as
        // successful.
        assertFalse(as("taskcolleague", "FinishTask", "task_id", task).contains("<ok/>"));
        assertTrue(as("taskworker", "FinishTask", "task_id", task, "finished_succesfully", "on").contains("<ok/>"));
        // A finished task drops out of the assignee's list, but the chief still sees it with
        // show_finished.
        assertFalse(as("taskworker", "ShowPersonsTasks", "assigned_to_user", "on").contains("Paint the gate"));
        body = as("taskchief", "ShowTasks", "assigned_by_user", "on", "show_finished", "on");
        assertTrue(body, body.contains("<name>Paint the gate</name>") && body.contains("<finished_succesfully/>")
                && body.contains("<finished/>"));
    }

    @Test
    public void groupTaskIsSeenByTheGroupAndTakenByWhoAcceptsIt() throws Exception {
        // A task assigned to the group appears to both members and under the group in the chief's
        // view.
        String task = tag(as("taskchief", "CreateOrUpdateTask", "name", "Sweep the yard", "assigned_group", workers), "task_id");
        assertTrue(as("taskworker", "ShowPersonsTasks", "assigned_to_user", "on").contains("Sweep the yard"));
        assertTrue(as("taskcolleague", "ShowPersonsTasks", "assigned_to_user", "on").contains("Sweep the yard"));
        assertTrue(as("taskchief", "ShowTasks", "group_id", workers).contains("Sweep the yard"));

        // Once the colleague accepts it, the task leaves the worker's list and is listed under the
        // colleague.
        assertTrue(as("taskcolleague", "AcceptTask", "task_id", task).contains("<ok/>"));
        assertFalse(as("taskworker", "ShowPersonsTasks", "assigned_to_user", "on").contains("Sweep the yard"));
        assertTrue(as("taskchief", "ShowTasks", "user_id", "" + colleague, "assigned_by_user", "on").contains("Sweep the yard"));
    }

    @Test
    public void markupInATaskStaysText() throws Exception {
        // Markup in the name and comment must come back escaped as &lt;, &gt; and &amp;.
        as("taskchief", "CreateOrUpdateTask", "name", "Fix <pipes> & taps", "comment", "a < b", "assigned_person", "" + chief);
        String body = as("taskchief", "ShowPersonsTasks", "assigned_to_user", "on");
        assertTrue(body, body.contains("<name>Fix &lt;pipes&gt; &amp; taps</name>") && body.contains("a &lt; b"));
    }
}
