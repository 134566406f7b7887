/*
 * Tests the settings calls of MongoDB against one in-memory server that StubSetup.mongo binds to a
 * free port and connects before the first test. Both tests share that server and its data, and it
 * is shut down after the last test. One test writes a key twice; the other runs MongoDB.main and
 * checks which database it leaves selected and that the container URI can then be read.
 */
package com.valvara.sbot_update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bwaldvogel.mongo.MongoServer;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MongoDBTest {

    static MongoServer server;

    @BeforeAll
    static void start() {
        server = StubSetup.mongo(0);
    }

    @AfterAll
    static void stop() {
        server.shutdownNow();
    }

    @Test
    void settingIsReadBackAndReplacedInOneDocument() {
        assertTrue(MongoDB.insertUpdateConfigGlobal("KEY_TEST", "uno"));
        assertEquals("uno", MongoDB.getConfig("KEY_TEST"));
        assertTrue(MongoDB.insertUpdateConfigGlobal("KEY_TEST", "dos"));
        assertEquals("dos", MongoDB.getConfig("KEY_TEST"));
        // Counting by key shows that the second write replaced the value in place instead of
        // adding a second document.
        assertEquals(1, MongoDB.database.getCollection("config").countDocuments(new Document("key", "KEY_TEST")));
    }

    @Test
    void settingsToolWritesUriContainerInDllo() {
        MongoDB.main(new String[0]);
        assertEquals("X-BOT_DLLO", MongoDB.database.getName());
        assertNotNull(MongoDB.getConfig("KEY_URI_CONTAINER"));
    }
}
