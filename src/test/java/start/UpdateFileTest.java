/*
 * Checks UpdateFile.update, which is expected to return true after a download and false when the
 * download fails or is not needed. The tests cover ranged downloads, a server that ignores ranges,
 * failing and length-less answers, an up-to-date local file, and the main sample. getInstance
 * takes the local folder before the download address, the reverse of HttpUpdateFile's constructor.
 */
package start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;

import support.UpdateServer;

public class UpdateFileTest {
    private static final String FAR = "http://files.example/app/download";

    @Rule
    public UpdateServer server = new UpdateServer();

    @Test
    public void fileOverTheSplitSizeComesInFiveRangedPartsAndIsIdentical() throws Exception {
        // 5 * 1024 + 3 = 5123 bytes, expected to arrive as five Range requests.
        File far = server.put("app/download/part.bin", UpdateServer.random(5 * 1024 + 3));
        File local = server.folder.newFolder("local");

        assertTrue(UpdateFile.getInstance("part.bin", local.getPath(), FAR).update());

        assertEquals(5, server.ranges.size());
        assertArrayEquals(Files.readAllBytes(far.toPath()), Files.readAllBytes(new File(local, "part.bin").toPath()));
    }

    @Test
    public void serverThatIgnoresRangesStillGivesAnIdenticalFile() throws Exception {
        File far = server.put("app/download/part.bin", UpdateServer.random(5 * 1024 + 3));
        File local = server.folder.newFolder("local");
        server.ignoreRange = true;

        assertTrue(UpdateFile.getInstance("part.bin", local.getPath(), FAR).update());

        assertArrayEquals(Files.readAllBytes(far.toPath()), Files.readAllBytes(new File(local, "part.bin").toPath()));
    }

    /** 下載失敗時返回false，舊檔案不被覆蓋 */
    @Test(timeout = 30000)
    public void failedDownloadKeepsTheOldFile() throws Exception {
        server.put("app/download/part.bin", UpdateServer.random(5 * 1024 + 3));
        File local = server.folder.newFolder("local");
        File old = new File(local, "part.bin");
        Files.write(old.toPath(), new byte[] {1});
        old.setLastModified(1700000000000L);

        // 404 answers to ranged requests, then short 206 answers, must both fail and leave the
        // one-byte local file untouched.
        server.rangeStatus = 404;
        assertFalse(UpdateFile.getInstance("part.bin", local.getPath(), FAR).update());
        server.rangeStatus = 206;//每段只得到1000個字節就斷了
        assertFalse(UpdateFile.getInstance("part.bin", local.getPath(), FAR).update());
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(old.toPath()));

        server.rangeStatus = 0;
        // A directory carrying the old file's date now stands where the download must be written,
        // and the update must still report false.
        old.delete();
        old.mkdir();
        old.setLastModified(1700000000000L);
        assertFalse(UpdateFile.getInstance("part.bin", local.getPath(), FAR).update());

        // With no Content-Length in the answer, the update is expected to fail.
        server.noLength = true;
        assertFalse(UpdateFile.getInstance("none.bin", local.getPath(), FAR).update());
    }

    @Test
    public void localFileWithTheServersDateIsNotFetchedAgain() throws Exception {
        File far = server.put("app/download/part.bin", UpdateServer.random(100));
        File local = server.folder.newFolder("local");
        File old = new File(local, "part.bin");
        Files.write(old.toPath(), new byte[] {1});
        far.setLastModified(1700000000000L);
        old.setLastModified(1700000000000L);

        // Same date on both sides: nothing is fetched and update returns false, where
        // HttpUpdateFile reports completion instead.
        assertFalse(UpdateFile.getInstance("part.bin", local.getPath(), FAR).update());

        assertArrayEquals(new byte[] {1}, Files.readAllBytes(old.toPath()));
    }

    @Test
    public void mainFetchesTheSampleFile() throws Exception {
        File far = server.put("app/download/gameroom.exe", UpdateServer.random(100));
        // main writes its sample to this fixed path, so any earlier copy is removed first.
        File local = new File("c:/gameroom.exe");
        local.delete();

        UpdateFile.main(new String[0]);

        assertArrayEquals(Files.readAllBytes(far.toPath()), Files.readAllBytes(local.toPath()));
    }
}
