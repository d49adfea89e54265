/*
 * Checks that GameConfigFile.load fetches the bacc.ini settings from the update server and writes
 * a bacc.ini copy in the working directory. It then checks that the same settings, including the
 * two listed resources, are read from that copy once the server is stopped. With neither server
 * nor copy, load is expected to return false.
 */
package gameroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;

import support.UpdateServer;

public class GameConfigFileTest {
    @Rule
    public UpdateServer server = new UpdateServer();

    @Test
    public void loadReadsAndCachesTheConfigThenUsesTheCacheWhenTheServerIsDown() throws Exception {
        server.put("app/download/bacc/bacc.ini",
            "jar=bacc.jar\nmainClass=bacc.Main\nurl=http://files.example/bacc\nlocalPath=bacc\nresCount=2\nres1=a.jar\nres2=b.jar\n");
        File cache = new File("bacc.ini");
        // Deleting any copy left by an earlier run makes the first load depend on the server.
        cache.delete();

        GameConfigFile gf = new GameConfigFile();
        assertTrue(gf.load());
        assertEquals("bacc.jar", gf.getJarFile());
        assertTrue(cache.exists());

        server.stop();
        gf = new GameConfigFile();
        assertTrue(gf.load());
        assertEquals("bacc.Main", gf.getMainClass());
        assertEquals("http://files.example/bacc", gf.getDownLoadUrl());
        assertEquals(Arrays.asList("a.jar", "b.jar"), gf.getAllDownLoadFiles());

        cache.delete();
        assertFalse(new GameConfigFile().load());
    }
}
