/*
 * Checks the state machine condition language and how SMManager runs a machine. Conditions are
 * evaluated against the public fields of an SMEventArgs subclass by name. A parsed machine reports
 * its entry, exit and transition executors through listener callbacks. The last test round-trips a
 * machine through serialize and parse.
 */
package com.zentedor.ape.sm;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StateMachineTest {
    /**
     * One field per value type the conditions compare; s is a string, so comparing it with a
     * number fails.
     */
    public static class Args extends SMEventArgs {
        public int i = 3;
        public long l = 7;
        public double d = 2.5;
        public float f = 0.1f;
        public boolean b = true;
        public String s = "x";
        public List<Integer> list = Arrays.asList(1, 2, 3);
    }

    static boolean eval(String condition) {
        return new SMCondition(condition).tryEval(new Args());
    }

    @Test
    public void conditionOperatorsTypesAndPrecedence() {
        // The empty condition holds. AND binds tighter than OR, so the two mixed forms are true
        // from their first term. b == 1 shows a boolean compares as 1, and f == 0.1 holds for the
        // float 0.1f.
        for (String holds : new String[]{"", "i == 3", "i != 4", "i >= 3", "i > 2.5", "i <= 3", "i < 4", "l == 7",
                "d == 2.5", "f == 0.1", "b == true", "b == 1", "-1 < i", "i IN list", "i == 3 OR i == 0 AND b == false",
                "i == 3 || i == 0 && b == false", "(i == 3) AND (d > 2 OR b == false)"})
            assertTrue(holds, eval(holds));
        // The grouped case fails because the parentheses make b == false decide it; l is 7, which
        // is not in [1, 2, 3].
        for (String fails : new String[]{"i != 3", "i > 3", "i < 3", "l IN list", "b == false",
                "(i == 3 OR i == 0) AND b == false",
                // what cannot be read or parsed is false
                "s == 1", "nothing == 1", "i ==", "i == 3 4", "(i == 3", "i = 3"})
            assertFalse(fails, eval(fails));
    }

    @Test
    public void firstMatchingTransitionRunsExitTransitionEntryAndAFinalStateEndsTheMachine() {
        SM sm = SMFactory.parse("<sm version=\"1.1\" initial=\"a\"><states>"
                + "<state id=\"a\"><onentry><execute id=\"in-a\"/></onentry>"
                + "<transition event=\"go\" cond=\"i == 0\" target=\"a\"/>"
                + "<transition event=\"go\" cond=\"i == 3\" target=\"b\"><execute id=\"go-b\"/></transition>"
                + "<transition event=\"go\" cond=\"\" target=\"a\"/>"
                + "<onexit><execute id=\"out-a\"/></onexit></state>"
                + "<state id=\"b\"><onentry><execute id=\"in-b\"/></onentry><onexit><execute id=\"out-b\"/></onexit></state>"
                + "</states></sm>");
        final List<String> seen = new ArrayList<>();
        SMManager.Listener listener = new SMManager.Listener() {
            public void onExecute(int smId, String state, String body) { seen.add(state); }
            public void onRemoved(int smId) { seen.add("removed " + smId); }
            public void onCurrentStateChanged(int smId, String prev, String next) { seen.add(prev + ">" + next); }
        };
        SMManager manager = SMManager.getInstance();
        manager.addListener(listener);
        manager.addStateMachine(41, sm, true);
        // No transition handles other, so onEvent returns false and nothing runs.
        assertFalse(manager.onEvent("other", new Args(), 41));
        // GO matches the go transitions regardless of case. i == 0 fails, and i == 3 holds, so a's
        // exit, then go-b, then b's entry run. The later unconditional transition is never tried.
        assertTrue(manager.onEvent("GO", new Args(), 41));
        manager.removeListener(listener);
        // The listener records onExecute's state argument, which carries the executor id as this
        // list shows. in-a comes first, before either event. out-b and removed 41 follow once b,
        // which has no transitions, is reached.
        assertEquals(Arrays.asList("in-a", "out-a", "go-b", "in-b", "out-b", "removed 41"), seen);
        assertFalse(manager.containsStateMachine(41));
    }

    @Test
    public void anExecuteWithoutContentIsSerializedAsNone() {
        SM sm = SMFactory.parse("<sm version=\"1.1\" initial=\"a\"><states><state id=\"a\"><onentry>"
                + "<execute id=\"x\"/></onentry></state></states></sm>");
        SM again = SMFactory.parse(SMFactory.serialize(sm));
        // The execute with no body comes back with null content after the round trip.
        assertNull(again.states.get("a").onEntryExecutors.get(0).content);
    }
}
