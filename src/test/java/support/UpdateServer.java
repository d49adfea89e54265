/*
 * A JUnit rule that runs a Jetty server on a free loopback port for each test, serving files
 * placed under a temporary www folder. A wrapping handler logs every Range header and, through the
 * public switches, can answer ranged requests with a fixed status and 1000 bytes, strip Range so
 * whole files come back, or reply without Content-Length. Helpers build repeatable data and a jar
 * whose Probe class reports where it was loaded from, which awaitProbe reads back.
 */
package support;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.swing.JDialog;
import javax.tools.ToolProvider;

import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * 測試用的更新服務器：Jetty的ResourceHandler提供臨時目錄下的檔案，
 * http.proxyHost/http.proxyPort把程式中寫死的下載地址都導到這裡
 */
public class UpdateServer extends ExternalResource {
    public final TemporaryFolder folder = new TemporaryFolder();
    /**
     * A copy-on-write list and volatile flags, because Jetty's threads write or read them while
     * the test thread does the other.
     */
    public final List<String> ranges = new CopyOnWriteArrayList<>();//收到的Range請求
    public volatile boolean ignoreRange;//像不支持Range的服務器那樣，總是返回整個檔案
    public volatile int rangeStatus;//不為0時，Range請求只得到這個狀態碼和1000個字節
    public volatile boolean noLength;//回應不帶Content-Length
    private Server server;

    /** 更新程式出錯時會彈出對話框，這裡替用戶關掉 */
    static {
        // Being static, one daemon thread serves the whole JVM, checks every 100 ms and does not
        // keep the JVM from exiting.
        Thread t = new Thread(() -> {
            while (true) {
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog && w.isShowing()) w.dispose();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    @Override
    protected void before() throws Throwable {
        folder.create();
        ResourceHandler files = new ResourceHandler();
        files.setBaseResource(ResourceFactory.root().newResource(folder.newFolder("www").toPath()));
        // Port 0 lets the system pick a free port, which is read back below for http.proxyPort.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        server.setHandler(new Handler.Wrapper(files) {
            @Override
            public boolean handle(Request request, Response response, Callback callback) throws Exception {
                String range = request.getHeaders().get(HttpHeader.RANGE);
                // Every Range header is logged, including when a switch below answers instead or
                // ignoreRange strips it.
                if (range != null) ranges.add(range);
                if (range != null && rangeStatus != 0) {
                    response.setStatus(rangeStatus);
                    response.write(true, ByteBuffer.wrap(new byte[1000]), callback);
                    return true;
                }
                if (noLength) {
                    response.getHeaders().put(HttpHeader.LAST_MODIFIED, "Mon, 01 Jan 2024 00:00:00 GMT");
                    // The body goes out in a non-final write followed by an empty final one, so
                    // the length is unknown when headers are sent and no Content-Length appears; a
                    // failed first write fails the callback.
                    response.write(false, ByteBuffer.wrap(new byte[] {'x'}), Callback.from(() -> response.write(true, null, callback), callback::failed));
                    return true;
                }
                if (ignoreRange)
                    request = new Request.Wrapper(request) {
                        @Override
                        public HttpFields getHeaders() {
                            return HttpFields.build(super.getHeaders()).remove(HttpHeader.RANGE);
                        }
                    };
                return super.handle(request, response, callback);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + ((ServerConnector) server.getConnectors()[0]).getLocalPort());
    }

    @Override
    protected void after() {
        stop();
        folder.delete();
    }

    /**
     * Public so a test can stop the server midway to imitate an outage; Jetty's checked exception
     * is rethrown unchecked.
     */
    public void stop() {
        try {
            server.stop();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /** 在服務器上放一個檔案，path如app/download/gameroom.ini */
    public File put(String path, byte[] data) throws IOException {
        File file = new File(folder.getRoot(), "www/" + path);
        // Parent folders are created and an existing file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    public File put(String path, String text) throws IOException {
        return put(path, text.getBytes("UTF-8"));
    }

    public static byte[] random(int length) {
        byte[] data = new byte[length];
        // Seeded with the length, so equal lengths give equal bytes on every run, e.g. random(100)
        // always returns the same 100 bytes.
        new Random(length).nextBytes(data);
        return data;
    }

    /** 放一個只含Probe類的Jar：Probe不在測試的classpath上，建立時把自己的來源記到系統屬性probe */
    public File putProbeJar(String path) throws IOException {
        File src = new File(folder.newFolder(), "Probe.java");
        Files.writeString(src.toPath(), "public class Probe{public Probe(){System.setProperty(\"probe\","
            + "\"\"+getClass().getProtectionDomain().getCodeSource().getLocation());}}");
        // Needs a JDK: the platform compiler builds it and writes Probe.class beside the source.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, src.getPath()) != 0)
            throw new IOException("cannot compile Probe");
        // The empty put only creates the path and its folders; the jar is then written over it
        // with Probe.class at its root.
        File jar = put(path, new byte[0]);
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()))) {
            out.putNextEntry(new ZipEntry("Probe.class"));
            out.write(Files.readAllBytes(new File(src.getParentFile(), "Probe.class").toPath()));
        }
        return jar;
    }

    /** 等更新程式啟動的Probe類，返回它的來源 */
    public static String awaitProbe() throws InterruptedException {
        // Polls up to 200 × 50 ms = 10 s and returns null if Probe never ran.
        for (int i = 0; i < 200 && System.getProperty("probe") == null; i++)
            Thread.sleep(50);
        return System.getProperty("probe");
    }
}
