/*
 * Checks that constructing EnterGame reads the bacc.ini settings from the update server, caches
 * them in the working directory, downloads the jar and both listed resources into the local
 * folder, and starts the main class from the downloaded jar. Probe's recorded code source must
 * equal the local jar's URI, which shows the class was loaded from that file rather than from the
 * classpath.
 */
package gameroom.entergame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;

import support.UpdateServer;

public class EnterGameTest {
    @Rule
    public UpdateServer server = new UpdateServer();

    @Test
    public void enterGameUpdatesJarAndResourcesThenStartsMainClass() throws Exception {
        File local = server.folder.newFolder("bacc");
        File jar = server.putProbeJar("app/download/bacc.jar");
        File res1 = server.put("app/download/res1.bin", UpdateServer.random(12000));
        File res2 = server.put("app/download/res2.bin", UpdateServer.random(10));
        server.put("app/download/bacc/bacc.ini", "jar=bacc.jar\nmainClass=Probe\nurl=http://files.example/app/download\n"
            + "localPath=" + local + "\nresCount=2\nres1=res1.bin\nres2=res2.bin\n");
        // The cache and the probe property are cleared so leftovers from earlier tests cannot
        // satisfy the checks.
        new File("bacc.ini").delete();
        System.clearProperty("probe");

        EnterGame eg = new EnterGame();

        File localJar = new File(local, "bacc.jar");
        assertEquals(localJar.toURI().toString(), UpdateServer.awaitProbe());
        assertTrue(new File("bacc.ini").exists());
        assertArrayEquals(Files.readAllBytes(jar.toPath()), Files.readAllBytes(localJar.toPath()));
        assertArrayEquals(Files.readAllBytes(res1.toPath()), Files.readAllBytes(new File(local, "res1.bin").toPath()));
        assertArrayEquals(Files.readAllBytes(res2.toPath()), Files.readAllBytes(new File(local, "res2.bin").toPath()));
        eg.dispose();
    }
}
