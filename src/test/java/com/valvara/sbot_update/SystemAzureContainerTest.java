/*
 * Tests SystemAzureContainer against the container named in the settings. The first test starts
 * its own in-memory server and names the container after the current time, so separate runs don't
 * share blobs. It then chains upload, version lookup, listing, download and removal, each step
 * relying on the blobs the earlier ones left. The second test runs the upload tool in another JVM
 * through User, with a database that never answers, and checks the dialog it shows.
 */
package com.valvara.sbot_update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bwaldvogel.mongo.MongoServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SystemAzureContainerTest {

    @TempDir
    Path dir;

    @Test
    void uploadListDownloadAndRemoveBuilds() throws Exception {
        MongoServer server = StubSetup.mongo(0);
        String container = "blobs" + System.currentTimeMillis();
        StubSetup.settings(container);
        Path newer = Files.write(dir.resolve("newer"), new byte[] {1, 2, 3});
        Path older = Files.write(dir.resolve("older"), new byte[] {4, 5});

        SystemAzureContainer.uploadBlob(older.toString(), "999");
        SystemAzureContainer.uploadBlob(newer.toString(), "1203");
        // 'notes' has no numeric value, yet the lookup still gives 1203; 1203 beats 999 even
        // though '999' sorts after '1203' as text.
        SystemAzureContainer.uploadBlob(older.toString(), "notes");
        assertEquals(1203, SystemAzureContainer.getLastVersion());

        // System.out is swapped to capture the listing and restored in finally, so a throwing
        // listBlobs can't leave later prints captured.
        PrintStream out = System.out;
        ByteArrayOutputStream listed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(listed, true));
        try {
            SystemAzureContainer.listBlobs();
        } finally {
            System.setOut(out);
        }
        // The listing follows the text order of the names (1203 before 999), unlike the numeric
        // order that getLastVersion uses.
        assertTrue(listed.toString().contains("1203\n999\nnotes"), listed.toString());

        SystemAzureContainer.downloadBlob(container, "999", dir.resolve("a").toString());
        assertArrayEquals(Files.readAllBytes(older), Files.readAllBytes(dir.resolve("a")));
        SystemAzureContainer.downloadLastVersion(dir.resolve("b").toString());
        assertArrayEquals(Files.readAllBytes(newer), Files.readAllBytes(dir.resolve("b")));

        SystemAzureContainer.removeBlob("1203");
        // With 1203 removed, 999 is the highest numeric name left.
        assertEquals(999, SystemAzureContainer.getLastVersion());
        server.shutdownNow();
    }

    @Test
    void uploadToolTellsAFailedUploadAndEnds() throws Exception {
        Path build = Files.write(dir.resolve("build"), new byte[] {1});
        // User answers the upload dialogs with the file path and then 1204; the expected message
        // shows 1204 as 1.2.4.
        String out = User.run(dir, ToolkitUpdaterTest.NO_DATABASE, SystemAzureContainer.class.getName(), build.toString(), "1204");
        assertTrue(out.contains("Dialog: Version 1.2.4 Upload failed"), out);
    }
}
