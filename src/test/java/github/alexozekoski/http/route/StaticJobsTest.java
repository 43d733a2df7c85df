package github.alexozekoski.http.route;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import github.alexozekoski.http.HttpTestClient;
import github.alexozekoski.http.HttpTestClient.Reply;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J14 to J16: static folders, media ranges and classpath resources.
 */
class StaticJobsTest {

    @TempDir
    File dir;

    @Test
    void j14FolderServesFilesByExtensionAndNothingOutside() throws Exception {
        File www = new File(dir, "www");
        new File(www, "sub").mkdirs();
        Files.writeString(new File(www, "index.html").toPath(), "<h1>");
        Files.writeString(new File(www, "a.txt").toPath(), "plain");
        Files.writeString(new File(www, "sub/b.css").toPath(), "b{}");
        Files.writeString(new File(dir, "secret.txt").toPath(), "secret");
        RouteGroup group = new RouteGroup();
        group.addFolder("static", www);
        assertTrue(group.toString().contains("/static/index.html - GET\n"));
        assertTrue(group.toString().contains("/static/sub/b.css - GET\n"));
        try (HttpTestClient http = new HttpTestClient(group)) {
            Reply html = http.get("/static/index.html");
            assertEquals("text/html", html.headers.get("content-type"));
            assertEquals("<h1>", html.text());
            assertEquals("text/css", http.get("/static/sub/b.css").headers.get("content-type"));
            Reply txt = http.get("/static/a.txt");
            assertEquals("5", txt.headers.get("content-length"));
            assertEquals("plain", txt.text());
            assertFalse(http.get("/static/../secret.txt").text().contains("secret"));
            assertFalse(http.get("/static/%2e%2e/secret.txt").text().contains("secret"));
        }
    }

    @Test
    void j15MediaRanges() throws Exception {
        byte[] video = new byte[50];
        for (int i = 0; i < video.length; i++) {
            video[i] = (byte) i;
        }
        Files.write(new File(dir, "v.mp4").toPath(), video);
        RouteGroup group = new RouteGroup();
        group.addFolder(dir);
        try (HttpTestClient http = new HttpTestClient(group)) {
            Reply whole = http.get("/v.mp4");
            assertEquals(200, whole.status);
            assertEquals("video/mp4", whole.headers.get("content-type"));
            assertEquals(50, whole.body.length);
            Reply from = http.get("/v.mp4", "Range: bytes=10-\r\n");
            assertEquals(206, from.status);
            assertEquals("bytes 10-49/50", from.headers.get("content-range"));
            assertEquals(40, from.body.length);
            assertEquals(10, from.body[0]);
            Reply last = http.get("/v.mp4", "Range: bytes=-20\r\n");
            assertEquals("bytes 30-49/50", last.headers.get("content-range"));
            assertEquals(30, last.body[0]);
            Reply past = http.get("/v.mp4", "Range: bytes=60-\r\n");
            assertEquals(416, past.status);
            assertEquals("bytes */50", past.headers.get("content-range"));
        }
    }

    @Test
    void j16ClasspathResource() throws Exception {
        RouteGroup group = new RouteGroup();
        group.addResource(StaticJobsTest.class, "page.html");
        group.addResource(StaticJobsTest.class, "none.html");
        group.addResource(Test.class, "Test.class");
        try (HttpTestClient http = new HttpTestClient(group)) {
            Reply page = http.get("/page.html");
            assertEquals(200, page.status);
            assertEquals("<p>resource</p>\n", page.text());
            assertEquals(404, http.get("/none.html").status);
            try (InputStream inJar = Test.class.getResourceAsStream("Test.class")) {
                assertArrayEquals(inJar.readAllBytes(), http.get("/Test.class").body);
            }
        }
    }
}
