/*
 * Runs StartGame.main against the update server and checks, through the Probe class, that the game
 * jar it downloads is the one whose main class gets loaded. The first test supplies gameroom.ini
 * naming the jar, address, folder, main class and resource; the second serves no ini and sets
 * StartGame's static fields instead, expecting those values to be used.
 */
package start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;

import support.UpdateServer;

public class StartGameTest {
    @Rule
    public UpdateServer server = new UpdateServer();

    @Test
    public void launcherDownloadsGameAndResourceThenLoadsMainClassFromTheJar() throws Exception {
        File local = server.folder.newFolder("gameroom");
        File jar = server.putProbeJar("app/download/gameroom.jar");
        File res = server.put("app/download/baccClientRes.jar", UpdateServer.random(6000));
        server.put("app/download/gameroom.ini", "name=gameroom.jar\nurl=http://files.example/app/download\n"
            + "localPath=" + local + "\nmainClass=Probe\nresourse=baccClientRes.jar\n");
        // Clearing probe makes awaitProbe wait for this launch rather than return an earlier
        // test's value.
        System.clearProperty("probe");

        StartGame.main(new String[0]);

        File localJar = new File(local, "gameroom.jar");
        assertEquals(localJar.toURI().toString(), UpdateServer.awaitProbe());
        assertArrayEquals(Files.readAllBytes(jar.toPath()), Files.readAllBytes(localJar.toPath()));
        assertArrayEquals(Files.readAllBytes(res.toPath()), Files.readAllBytes(new File(local, "baccClientRes.jar").toPath()));
    }

    @Test
    public void launcherKeepsItsDefaultsWhenTheIniCannotBeRead() throws Exception {
        File local = server.folder.newFolder("gameroom");
        server.putProbeJar("app/download/game.jar");
        server.put("app/download/res.jar", UpdateServer.random(100));
        // These static fields keep their values for any later test in the same JVM.
        StartGame.fileName = "game.jar";
        StartGame.resourceName = "res.jar";
        StartGame.farFileUrl = "http://files.example/app/download";
        StartGame.localFileDir = local.getPath();
        StartGame.mainClass = "Probe";
        System.clearProperty("probe");

        StartGame.main(new String[0]);

        assertEquals(new File(local, "game.jar").toURI().toString(), UpdateServer.awaitProbe());
    }
}
