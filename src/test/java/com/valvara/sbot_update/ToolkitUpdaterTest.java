/*
 * Runs the updater in a separate JVM as its users would, from a temporary folder filled with the
 * compiled classes, a jre/bin/java.exe and a bin/ folder for the local S-BOT jar. Before all tests
 * it starts an in-memory server, writes the settings and uploads a build of version 1203. Each
 * test then places or blocks the local jar and launches the updater. It then reads the version
 * from the 'started' file next to the jar, or checks the dialog lines that User printed.
 */
package com.valvara.sbot_update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bwaldvogel.mongo.MongoServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * El lanzador como lo arrancan sus usuarios: en otra JVM, desde una carpeta con classes/, jre/ y bin/
 */
class ToolkitUpdaterTest {

    // Nada escucha en el puerto 1: la base de datos no responde
    static final String NO_DATABASE = "mongodb://127.0.0.1:1/?serverSelectionTimeoutMS=500";
    /**
     * Appends instead of truncating, so build.sh output from every run collects in the same file
     * that User.run also appends launcher output to.
     */
    static final ProcessBuilder.Redirect LOG = ProcessBuilder.Redirect.appendTo(new File("target/launcher.log"));
    static MongoServer server;
    @TempDir
    static Path uploads;
    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws Exception {
        server = StubSetup.mongo(0);
        StubSetup.settings("launcher" + System.currentTimeMillis());
        SystemAzureContainer.uploadBlob(build(1203, uploads.resolve("1203.jar")).toString(), "1203");
    }

    @AfterAll
    static void stop() {
        server.shutdownNow();
    }

    static Path build(int version, Path jar) throws Exception {
        Files.createDirectories(jar.getParent());
        // A non-zero exit from build.sh fails the calling test here; the script's output goes only
        // to LOG.
        assertEquals(0, new ProcessBuilder("sh", "stubs/sbot/build.sh", String.valueOf(version), jar.toString())
                .redirectErrorStream(true).redirectOutput(LOG).start().waitFor());
        return jar;
    }

    /**
     * Completa la carpeta junto a bin/ y ejecuta en ella el lanzador; devuelve lo que escribio
     */
    String launch(String uri) throws Exception {
        Path classes = Path.of("target/classes");
        try (Stream<Path> files = Files.walk(classes)) {
            // Files.walk gives each folder before its contents, starting with target/classes
            // itself, and copying a folder creates it empty, so every file's parent exists by the
            // time that file is copied.
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, dir.resolve("classes").resolve(classes.relativize(p)));
            }
        }
        Files.createDirectories(dir.resolve("jre/bin"));
        Files.copy(Path.of("stubs/jre/bin/java.exe"), dir.resolve("jre/bin/java.exe"), StandardCopyOption.COPY_ATTRIBUTES);
        return User.run(dir, uri, ToolkitUpdater.class.getName());
    }

    /**
     * Espera a que arranque S-BOT y devuelve la version que arranco
     */
    static String started(Path sbot) throws Exception {
        Path started = sbot.resolveSibling("started");
        // Checks at most 200 times, 100 ms apart, so about 20 s in all; the size check keeps
        // waiting while the file exists but is still empty. If the file never appears, readString
        // throws and the test fails.
        for (int i = 0; i < 200 && (!Files.exists(started) || Files.size(started) == 0); i++) {
            Thread.sleep(100);
        }
        return Files.readString(started);
    }

    @Test
    void newerBuildIsDownloadedIntoBinAndStarted() throws Exception {
        // The local build 1000 is older than the uploaded 1203, so the launcher is expected to
        // overwrite this file with the upload and start it.
        Path sbot = build(1000, dir.resolve("bin").resolve(MongoDB.getConfig("KEY_SBOT_NAME")));
        launch(System.getProperty("mongodb.uri"));
        assertEquals("1203", started(sbot));
        assertArrayEquals(Files.readAllBytes(uploads.resolve("1203.jar")), Files.readAllBytes(sbot));
    }

    @Test
    void localAsNewAsNewestIsStartedWithoutDownload() throws Exception {
        Path sbot = build(1203, dir.resolve("bin").resolve(MongoDB.getConfig("KEY_SBOT_NAME")));
        FileTime built = Files.getLastModifiedTime(sbot);
        launch(System.getProperty("mongodb.uri"));
        assertEquals("1203", started(sbot));
        // An unchanged modification time shows the local jar was not rewritten.
        assertEquals(built, Files.getLastModifiedTime(sbot));
    }

    @Test
    void failedDownloadIsToldOnceAndEnds() throws Exception {
        // bin/sbot.jar es una carpeta: la descarga no puede escribirlo
        Files.createDirectories(dir.resolve("bin").resolve(MongoDB.getConfig("KEY_SBOT_NAME")));
        String out = launch(System.getProperty("mongodb.uri"));
        // Splitting gives one more piece than there are matches, so 2 pieces means the download
        // was attempted exactly once.
        assertEquals(2, out.split("Download last version").length, out);
        assertTrue(out.contains("Dialog: Error: S-BOT download failed"), out);
    }

    @Test
    void missingDatabaseIsToldAndEnds() throws Exception {
        assertTrue(launch(NO_DATABASE).contains("Dialog: Error: MongoDB not available"));
    }
}
