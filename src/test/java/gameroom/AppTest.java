/*
 * Checks that constructing App writes text containing inGameApp to standard output, by swapping
 * System.out for an in-memory stream and restoring it in finally.
 */
package gameroom;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AppTest {
    @Test
    public void appPrintsInGameApp() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            new App();
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString().contains("inGameApp"));
    }
}
