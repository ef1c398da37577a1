// Stand-in for the content server: serves a copy of stubs/content over HTTP on loopback. The game
// data archives are packed into that copy from the text files under mobile/cachegame/src/, and
// the full build's archive is split into four parts, as the update expects.
package standin;

import com.sun.net.httpserver.HttpServer;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;

public final class ContentServer implements AutoCloseable {
    public final Path root;
    private final HttpServer server;

    public ContentServer(Path content, int port) throws IOException {
        root = Files.createTempDirectory("content");
        try (Stream<Path> files = Files.walk(content)) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = root.resolve(content.relativize(from).toString());
                if (Files.isDirectory(from)) Files.createDirectories(to);
                else Files.copy(from, to);
            }
        }
        packArchives();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(root) && Files.isRegularFile(file);
            // Every request gets the whole file with status 200, whatever Range header it carries,
            // so a resumed download restarts from the first byte here, whereas a server that
            // honours ranges would send only the remaining bytes.
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    // The base address the launcher is pointed at.
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void packArchives() throws IOException {
        File[] dirs = root.resolve("mobile/cachegame/src").toFile().listFiles();
        for (File dir : dirs == null ? new File[0] : dirs) {
            for (File obb : dir.listFiles()) {
                File archive = root.resolve("mobile/cachegame/" + dir.getName() + "/" + obb.getName().replace(".obb", ".7z")).toFile();
                archive.getParentFile().mkdirs();
                try (SevenZOutputFile out = new SevenZOutputFile(archive)) {
                    SevenZArchiveEntry entry = out.createArchiveEntry(obb, obb.getName());
                    out.putArchiveEntry(entry);
                    out.write(Files.readAllBytes(obb.toPath()));
                    out.closeArchiveEntry();
                }
                if (dir.getName().equals("obb")) split(archive, 4);
            }
        }
    }

    private static void split(File archive, int parts) throws IOException {
        byte[] bytes = Files.readAllBytes(archive.toPath());
        int size = (bytes.length + parts - 1) / parts;
        for (int i = 0; i < parts; i++) {
            byte[] part = Arrays.copyOfRange(bytes, Math.min(i * size, bytes.length), Math.min((i + 1) * size, bytes.length));
            Files.write(Paths.get(archive.getPath() + ".00" + (i + 1)), part);
        }
        Files.delete(archive.toPath());
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        ContentServer server = new ContentServer(Paths.get(args.length > 1 ? args[1] : "stubs/content"), args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("content server at " + server.baseUrl() + " serving " + server.root);
        Thread.currentThread().join();
    }
}
