package com.valvara.sbot_update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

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
        assertEquals(0, new ProcessBuilder("sh", "stubs/sbot/build.sh", String.valueOf(version), jar.toString())
                .redirectErrorStream(true).redirectOutput(LOG).start().waitFor());
        return jar;
    }

    /**
     * Completa la carpeta junto a bin/, ejecuta el lanzador y espera a que arranque S-BOT
     */
    Path launch(Path sbot) throws Exception {
        Path classes = Path.of("target/classes");
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, dir.resolve("classes").resolve(classes.relativize(p)));
            }
        }
        Files.createDirectories(dir.resolve("jre/bin"));
        Files.copy(Path.of("stubs/jre/bin/java.exe"), dir.resolve("jre/bin/java.exe"), StandardCopyOption.COPY_ATTRIBUTES);
        Process launcher = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dmongodb.uri=" + System.getProperty("mongodb.uri"),
                "-cp", dir.resolve("classes") + File.pathSeparator + System.getProperty("java.class.path"),
                "com.valvara.sbot_update.ToolkitUpdater").redirectErrorStream(true).redirectOutput(LOG).start();
        assertEquals(0, launcher.waitFor());
        Path started = sbot.resolveSibling("started");
        for (int i = 0; i < 200 && (!Files.exists(started) || Files.size(started) == 0); i++) {
            Thread.sleep(100);
        }
        return started;
    }

    @Test
    void newerBuildIsDownloadedIntoBinAndStarted() throws Exception {
        Path sbot = build(1000, dir.resolve("bin").resolve(MongoDB.getConfig("KEY_SBOT_NAME")));
        assertEquals("1203", Files.readString(launch(sbot)));
        assertArrayEquals(Files.readAllBytes(uploads.resolve("1203.jar")), Files.readAllBytes(sbot));
    }

    @Test
    void localAsNewAsNewestIsStartedWithoutDownload() throws Exception {
        Path sbot = build(1203, dir.resolve("bin").resolve(MongoDB.getConfig("KEY_SBOT_NAME")));
        FileTime built = Files.getLastModifiedTime(sbot);
        assertEquals("1203", Files.readString(launch(sbot)));
        assertEquals(built, Files.getLastModifiedTime(sbot));
    }
}
