/*
 * Keeps one shared MongoDB client and database handle in static fields, and reads and writes
 * key/value records in the config collection. connectPRD or connectDLLO must run first: each
 * builds a client with one-minute timeouts, selects its database and registers an automatic POJO
 * codec so config records map to ConfigDB objects. The config methods then use whichever database
 * the last successful connect stored.
 */
package com.valvara.sbot_update;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.ReplaceOptions;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.bson.Document;
import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.configuration.CodecRegistry;
import org.bson.codecs.pojo.PojoCodecProvider;

/**
 * Clase conexion con MongoDB
 */
public class MongoDB {

    /**
     * Set by the connect methods and null until one succeeds; a second connect call overwrites
     * both fields.
     */
    static MongoClient mongoClient = null;
    static MongoDatabase database;

    static String DB = "X-BOT";
    static String DB_DLLO = "X-BOT_DLLO";

    /**
     * Conecta con la base de datos
     */
    public static boolean connectPRD() {

        try {

            // Timeouts are in milliseconds, so 60000 is one minute.
            MongoClientOptions.Builder optionsBuilder = MongoClientOptions.builder();
            optionsBuilder.connectTimeout(60000);
            optionsBuilder.socketTimeout(60000);
            optionsBuilder.socketTimeout(60000);

            // The URI comes from the mongodb.uri system property when it is set, otherwise from
            // the built-in default; the database used is chosen by DB, not by the URI.
            mongoClient = new MongoClient(new MongoClientURI(System.getProperty("mongodb.uri", "mongodb+srv://<user>:<password>@cluster0.example/X-BOT?retryWrites=true&w=majority&appName=Cluster0"), optionsBuilder));
            database = mongoClient.getDatabase(DB);

            System.out.println("Connected to database: \"PRD\"");

            // Adding an automatic PojoCodecProvider to the driver's default codecs lets
            // getCollection with ConfigDB.class encode and decode records by their properties;
            // withCodecRegistry returns a new handle, so it must be stored back.
            CodecRegistry pojoCodecRegistry = CodecRegistries.fromRegistries(MongoClient.getDefaultCodecRegistry(), CodecRegistries.fromProviders(PojoCodecProvider.builder().automatic(true).build()));
            database = database.withCodecRegistry(pojoCodecRegistry);

            return true;
        } catch (RuntimeException e) {
            // Connection errors are logged at INFO and reported as false rather than thrown.
            Logger.getGlobal().log(Level.INFO, e.getMessage(), e);
        }

        return false;
    }

    /**
     * Same steps as connectPRD against DB_DLLO; whichever connect ran last decides the database
     * the config methods use.
     */
    public static boolean connectDLLO() {

        try {

            MongoClientOptions.Builder optionsBuilder = MongoClientOptions.builder();
            optionsBuilder.connectTimeout(60000);
            optionsBuilder.socketTimeout(60000);
            optionsBuilder.socketTimeout(60000);

            mongoClient = new MongoClient(new MongoClientURI(System.getProperty("mongodb.uri", "mongodb+srv://<user>:<password>@cluster0.example/X-BOT_DLLO?retryWrites=true&w=majority&appName=Cluster0"), optionsBuilder));
            database = mongoClient.getDatabase(DB_DLLO);

            System.out.println("Connected to database: \"DLLO\"");

            CodecRegistry pojoCodecRegistry = CodecRegistries.fromRegistries(MongoClient.getDefaultCodecRegistry(), CodecRegistries.fromProviders(PojoCodecProvider.builder().automatic(true).build()));
            database = database.withCodecRegistry(pojoCodecRegistry);

            return true;
        } catch (RuntimeException e) {
            Logger.getGlobal().log(Level.INFO, e.getMessage(), e);
        }

        return false;
    }

    /**
     * Inserta o Actualiza un registro en la coleccion Config
     *
     * @param key Clave
     * @param value Valor
     * @return True si se pudo hacer o False si hubo algun error
     */
    public static boolean insertUpdateConfigGlobal(String key, String value) {
        try {
            MongoCollection<ConfigDB> collection = database.getCollection("config", ConfigDB.class);

            ConfigDB config = new ConfigDB();
            config.setKey(key);
            config.setValue(value);

            // With upsert, replaceOne inserts a new record when no document has this key and
            // otherwise replaces the first match whole, so one call both creates and updates.
            ReplaceOptions options = new ReplaceOptions();
            options.upsert(true);
            Document filter = new Document("key", key);

            collection.replaceOne(filter, config, options);

            return true;
        } catch (Exception e) {
            Logger.getGlobal().log(Level.INFO, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Returns the value of the first config record whose key field equals key; when none matches,
     * first returns null and getValue throws a NullPointerException to the caller.
     */
    public static String getConfig(String key) {
        MongoCollection<ConfigDB> collection = database.getCollection("config", ConfigDB.class);
        ConfigDB result = collection.find(new Document("key", key)).first();
        return result.getValue();
    }

    /**
     * Connects to the DLLO database and stores the KEY_URI_CONTAINER entry that
     * SystemAzureContainer reads as its storage connection string.
     */
    public static void main(String[] args) {
        connectDLLO();
        insertUpdateConfigGlobal("KEY_URI_CONTAINER",
                "DefaultEndpointsProtocol=https;AccountName=<account-name>;AccountKey=<account-key>;EndpointSuffix=core.windows.net");
    }
}
