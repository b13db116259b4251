/*
 * Covers the solver in three ways: stages of a solver file solved through the screens into
 * waypoints, the expression parser's operators, and variable and formula resolution on a Stage
 * directly. The value helper maps a null parse result to NaN, which JUnit's double assertEquals
 * counts as equal to NaN.
 */
package de.zenredor.cachetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import de.zenredor.support.ExpressionParser;

/**
 * Job 22: solving the stages of the solver file; the expression parser and formula resolution.
 */
public class SolverTest {

    private static double value(String expression) {
        Double d = new ExpressionParser(expression).evaluate();
        return d == null ? Double.NaN : d.doubleValue();
    }

    @Test
    public void stagesAreSolvedIntoWaypointsAndAnUnsolvableEntryKeepsTheForm() throws Exception {
        Emulator emu = Emulator.withExample("caches.gpx", "GC2BBB2.slv");
        // Gives the first cache a solver file whose only stage, Bench, already has a position. The
        // last block opens that cache.
        emu.file("GC1AAA1.slv", "[Bench]\nlat=52:31.100\nlon=13:24.200\n");
        emu.startToMenu();
        emu.openCache(1);
        emu.press("Solve");
        List stages = (List) emu.waitFor("StageListScreen");
        assertEquals("Tower", stages.getString(0));
        assertEquals("Final", stages.getString(1));
        emu.press("Select");
        Form form = (Form) emu.waitFor("SolveForm");
        assertEquals("Count the tower", form.getTitle());
        assertEquals("How many windows (A) and doors (B) has the tower?", ((StringItem) form.get(0)).getText());
        assertEquals("[B] Number of doors", form.get(2).getLabel());
        ((TextField) form.get(1)).setString("9");
        ((TextField) form.get(2)).setString("9");
        // With 9 in both fields the stage does not resolve, so Ok leaves the form open and adds no
        // waypoint.
        emu.press("Ok");
        emu.waitFor("SolveForm");
        Object cache = Emulator.invoke(emu.controller(), "getCurrentCache");
        // only the plain stage "Start" is a waypoint yet
        assertEquals(1, ((Object[]) Emulator.invoke(cache, "getWaypoints")).length);
        ((TextField) form.get(1)).setString("4");
        // Fires the B field's first item command through its listener, read from the item's
        // fields, to open the letter box. The letter b comes back as 2 in field B.
        ItemCommandListener items = (ItemCommandListener) Emulator.field(form.get(2), "commandListener");
        items.commandAction((Command) ((Vector) Emulator.field(form.get(2), "commands")).elementAt(0), form.get(2));
        TextBox letter = (TextBox) emu.waitFor("TextInputBox");
        letter.setString("b");
        emu.press("Ok");
        emu.waitFor("SolveForm");
        assertEquals("2", ((TextField) form.get(2)).getString());
        // With A=4 and B=2 the stage resolves, and Tower is added after Start at 52:31.402 and
        // 13:24.6 in degrees and minutes.
        emu.press("Ok");
        emu.waitFor("TrackMapCanvas");
        Object[] waypoints = (Object[]) Emulator.invoke(cache, "getWaypoints");
        assertEquals("Tower", Emulator.invoke(waypoints[1], "getName"));
        assertEquals(52 + 31.402 / 60, Double.parseDouble((String) Emulator.invoke(waypoints[1], "getLatitude")), 1e-9);
        assertEquals(13 + 24.6 / 60, Double.parseDouble((String) Emulator.invoke(waypoints[1], "getLongitude")), 1e-9);

        emu.press("Solve");
        emu.waitFor("StageListScreen");
        // For Final one field is filled. 100 gives a point 100 m due east of 52.52, 13.405, the
        // same arithmetic as ProjectionTest's westward step.
        stages.setSelectedIndex(1, true);
        emu.press("Select");
        emu.waitFor("SolveForm");
        ((TextField) form.get(1)).setString("100");
        emu.press("Ok");
        emu.waitFor("TrackMapCanvas");
        waypoints = (Object[]) Emulator.invoke(cache, "getWaypoints");
        assertEquals(52 + 31.2 / 60, Double.parseDouble((String) Emulator.invoke(waypoints[2], "getLatitude")), 1e-6);
        assertEquals(13.405 + 100 / (111194.93 * Math.cos(Math.toRadians(52.52))),
                Double.parseDouble((String) Emulator.invoke(waypoints[2], "getLongitude")), 2e-6);

        // a solver file of plain stages only leaves nothing to select
        emu.press("Back");
        emu.openCacheFromList(0);
        emu.press("Solve");
        assertEquals(0, ((List) emu.waitFor("StageListScreen")).size());
        emu.press("Select");
        emu.waitFor("StageListScreen");
    }

    @Test
    public void operatorsBindByPrecedenceAndEvaluateLeftToRight() {
        // Multiplication binds before addition, and equal operators group from the left: 8-2-1 is
        // 5, not 7, and 8/2/2 is 2, not 8.
        assertEquals(14, value("2+3*4"), 0);
        assertEquals(20, value("(2+3)*4"), 0);
        assertEquals(5, value("8-2-1"), 0);
        assertEquals(2, value("8/2/2"), 0);
        assertEquals(-6, value("-3*2"), 0);
        assertEquals(1, value("7%3"), 0);
        assertEquals(5, value("sqrt(16)+1"), 0);
        // Named functions work without parentheses, as a prefix (sqr, neg) or between operands
        // (max). An unclosed bracket or the unsupported ^ gives NaN.
        assertEquals(9, value("sqr3"), 0);
        assertEquals(3, value("2max3"), 0);
        assertEquals(2, value("floor(2.7)"), 0);
        assertEquals(3, value("abs(neg3)"), 0);
        assertEquals(Double.NaN, value("(2+3"), 0);
        assertEquals(Double.NaN, value("2^3"), 0);
        // a sign right after an operator belongs to its operand; & and | combine logically
        assertEquals(-6, value("2*-3"), 0);
        // & and | give 1 or 0, with any nonzero operand counting as true.
        assertEquals(1, value("2&3"), 0);
        assertEquals(0, value("0&3"), 0);
        assertEquals(1, value("0|3"), 0);
    }

    @Test
    public void variablesResolveInOrderAndFormulasSubstituteAndEvaluate() {
        Stage stage = new Stage();
        // Each variable's formula sees those resolved before it: B = 4*2+1 = 9, then C = 9-4 = 5.
        stage.addVariable("B=A*2+1", "derived");
        stage.addVariable("C=B-A", "derived");
        // A variable letter outside brackets becomes its value and a bracket becomes its result:
        // 3C turns into 35 and [A*10+B] into 49, giving 52:35.49. A bracket using ^ fails and
        // becomes ?.
        stage.setLatitude("52:3C.[A*10+B]");
        stage.setLongitude("13:[A^2]");
        Variables variables = new Variables();
        variables.setValue("A", "4");
        stage.resolveVariables(variables, null);
        assertEquals("9", variables.getValue("B"));
        assertEquals("5", variables.getValue("C"));
        assertEquals("52:35.49", stage.resolveLatitude(variables));
        assertEquals("13:?", stage.resolveLongitude(variables));
        stage.setLongitude("13:2[[A]]");
        // The bracket closes at the first ], so its content [A fails and becomes ?, and the second
        // ] stays as text.
        assertEquals("13:2?]", stage.resolveLongitude(variables));
        assertNull(variables.getValue("D"));
    }
}
