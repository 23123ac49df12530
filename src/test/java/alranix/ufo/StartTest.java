/*
 * Runs Start through JUnitCore with System.out captured as UTF-8, then checks that the printed
 * home screen lists the Settings and Help labels in the bracket format that Start uses.
 */
package alranix.ufo;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.JUnitCore;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class StartTest {
    @Test
    public void startPrintsTheHomeScreenButtons() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            assertTrue(new JUnitCore().run(Start.class).wasSuccessful());
        } finally {
            // Restores the real output stream in finally, so a failure cannot leave it redirected.
            System.setOut(out);
        }
        String text = printed.toString("UTF-8");
        assertTrue(text, text.contains("[Settings]"));
        assertTrue(text, text.contains("[Help]"));
        assertTrue(text, text.contains("[Help (single page)]"));
    }
}
