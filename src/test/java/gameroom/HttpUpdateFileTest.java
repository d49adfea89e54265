/*
 * Drives HttpUpdateFile downloads against the local UpdateServer and checks both the final event
 * each update reports and the bytes that land on disk. Each test puts a file under app/download,
 * points the updater at a fresh local folder, and uses the server's switches to imitate
 * range-ignoring, short or length-less answers. The update helper gathers the listener's events in
 * a blocking queue so the test can wait for one.
 */
package gameroom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

import support.UpdateServer;

public class HttpUpdateFileTest {
    /**
     * Download base passed to the updater; the proxy properties set by UpdateServer route it to
     * the local server.
     */
    private static final String FAR = "http://files.example/app/download";

    @Rule
    public UpdateServer server = new UpdateServer();

    /** 更新並返回最後的事件（updateGrow以外） */
    private static String update(HttpUpdateFile huf) throws InterruptedException {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        huf.setUpdateListener(e -> {
            // updateGrow progress events are dropped, so poll takes the earliest other event, or
            // null if none arrives within ten seconds.
            if (!e.getActionCommand().equals(HttpUpdateFile.ACTION_UPDATEGROW)) events.add(e.getActionCommand());
        });
        huf.update();
        return events.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void fileOverTheSplitSizeComesInSixRangedPartsAndIsIdentical() throws Exception {
        // 10 * 1024 + 3 = 10243 bytes, which the server is expected to receive as six Range
        // requests.
        File far = server.put("app/download/part.bin", UpdateServer.random(10 * 1024 + 3));
        File local = server.folder.newFolder("local");

        assertEquals(HttpUpdateFile.ACTION_UPDATECOMPLETE, update(new HttpUpdateFile("part.bin", FAR, local.getPath())));

        assertEquals(6, server.ranges.size());
        assertArrayEquals(Files.readAllBytes(far.toPath()), Files.readAllBytes(new File(local, "part.bin").toPath()));
    }

    @Test
    public void serverThatIgnoresRangesStillGivesAnIdenticalFile() throws Exception {
        File far = server.put("app/download/part.bin", UpdateServer.random(10 * 1024 + 3));
        File local = server.folder.newFolder("local");
        // Range headers are still logged, but the server answers with the whole file.
        server.ignoreRange = true;

        assertEquals(HttpUpdateFile.ACTION_UPDATECOMPLETE, update(new HttpUpdateFile("part.bin", FAR, local.getPath())));

        assertArrayEquals(Files.readAllBytes(far.toPath()), Files.readAllBytes(new File(local, "part.bin").toPath()));
    }

    @Test
    public void updateAgainAfterAFailedDownloadFetchesTheWholeFile() throws Exception {
        File far = server.put("app/download/part.bin", UpdateServer.random(10 * 1024 + 3));
        File local = server.folder.newFolder("local");
        // The same HttpUpdateFile object is reused for the retry, which must fetch the whole file
        // despite the failed first attempt.
        HttpUpdateFile huf = new HttpUpdateFile("part.bin", FAR, local.getPath());
        server.rangeStatus = 206;//每段只得到1000個字節就斷了
        assertEquals(HttpUpdateFile.ACTION_UPDATEERROR, update(huf));
        // A pause separates the failed attempt from the server's return to normal ranged answers.
        Thread.sleep(500);
        server.rangeStatus = 0;

        assertEquals(HttpUpdateFile.ACTION_UPDATECOMPLETE, update(huf));

        assertArrayEquals(Files.readAllBytes(far.toPath()), Files.readAllBytes(new File(local, "part.bin").toPath()));
    }

    @Test
    public void localFileWithTheServersDateIsNotFetchedAgain() throws Exception {
        File far = server.put("app/download/part.bin", UpdateServer.random(100));
        File local = server.folder.newFolder("local");
        File old = new File(local, "part.bin");
        Files.write(old.toPath(), new byte[] {1});
        // Both files get the same modification time while their contents differ, so the expected
        // outcome can only come from the date check: no Range request is made and the one-byte
        // local file stays.
        far.setLastModified(1700000000000L);
        old.setLastModified(1700000000000L);

        assertEquals(HttpUpdateFile.ACTION_UPDATECOMPLETE, update(new HttpUpdateFile("part.bin", FAR, local.getPath())));

        assertTrue(server.ranges.isEmpty());
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(old.toPath()));
    }

    @Test
    public void missingFarFileOrLengthUsesTheLocalOneOrFailsWithoutIt() throws Exception {
        File local = server.folder.newFolder("local");
        Files.write(new File(local, "old.bin").toPath(), new byte[] {1});

        // old.bin exists only locally and none.bin nowhere; with noLength the server answers any
        // path with one byte and no Content-Length, which is also expected to fail.
        assertEquals(HttpUpdateFile.ACTION_UPDATE_NOFAR_HASLOCAL, update(new HttpUpdateFile("old.bin", FAR, local.getPath())));
        assertEquals(HttpUpdateFile.ACTION_UPDATEERROR, update(new HttpUpdateFile("none.bin", FAR, local.getPath())));
        server.noLength = true;
        assertEquals(HttpUpdateFile.ACTION_UPDATEERROR, update(new HttpUpdateFile("nolength.bin", FAR, local.getPath())));
    }

    @Test
    public void mainPrintsTheEventsUntilTheSampleIsComplete() throws Exception {
        // main uses its own sample, served from download/ rather than app/download and written to
        // the working directory, so any earlier copy is deleted first.
        File far = server.put("download/Neptunesetup.exe", UpdateServer.random(100));
        new File("Neptunesetup.exe").delete();
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            HttpUpdateFile.main(new String[0]);
            // Polls the captured output up to 200 × 50 ms = 10 s for the completion event before
            // System.out is restored.
            for (int i = 0; i < 200 && !buf.toString().contains(HttpUpdateFile.ACTION_UPDATECOMPLETE); i++)
                Thread.sleep(50);
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString().contains("updateGrow 100%"));
        assertTrue(buf.toString().contains(HttpUpdateFile.ACTION_UPDATECOMPLETE));
        assertArrayEquals(Files.readAllBytes(far.toPath()), Files.readAllBytes(new File("Neptunesetup.exe").toPath()));
    }
}
