package com.valvara.sbot_update;

import com.azure.storage.blob.BlobServiceClientBuilder;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Stand-in setup: arranca mongo-java-server en lugar del cluster MongoDB, escribe los ajustes que lee el
 * programa y crea el contenedor en Azurite, como haria el administrador de la nube.
 */
public class StubSetup {

    // Cadena de conexion de desarrollo de Azurite (cuenta devstoreaccount1 en 127.0.0.1:10000)
    static final String AZURITE = "DefaultEndpointsProtocol=http;AccountName=devstoreaccount1;"
            + "AccountKey=Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==;"
            + "BlobEndpoint=http://127.0.0.1:10000/devstoreaccount1;";

    /**
     * Arranca mongo-java-server en 127.0.0.1 (puerto 0: uno libre), apunta mongodb.uri a el y conecta
     */
    public static MongoServer mongo(int port) {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        System.setProperty("mongodb.uri", "mongodb://127.0.0.1:" + server.getLocalAddress().getPort());
        MongoDB.connectPRD();
        return server;
    }

    /**
     * Escribe los ajustes en X-BOT y crea el contenedor
     */
    public static void settings(String container) {
        MongoDB.insertUpdateConfigGlobal("KEY_URI_CONTAINER", AZURITE);
        MongoDB.insertUpdateConfigGlobal("KEY_CONTAINER_NAME", container);
        MongoDB.insertUpdateConfigGlobal("KEY_SBOT_NAME", "sbot.jar");
        new BlobServiceClientBuilder().connectionString(AZURITE).buildClient().createBlobContainerIfNotExists(container);
    }

    public static void main(String[] args) {
        mongo(27017);
        settings("sbot");
        System.out.println("MongoDB stand-in on 127.0.0.1:27017, settings and container \"sbot\" written");
    }
}
