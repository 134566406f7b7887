/*
 * Uploads, lists, downloads and deletes S-BOT builds in an Azure Blob Storage container, where
 * each build is a blob named by its version number without dots. The connection string and
 * container name are read from the MongoDB config entries KEY_URI_CONTAINER and KEY_CONTAINER_NAME
 * on every call, so MongoDB must already be connected. main connects to the PRD database and runs
 * uploadNewVersion, which asks for a file and a version, shows the loading window during the
 * upload and then ends the process. getLastVersion and downloadLastVersion serve the update check
 * in SystemUpdate.
 */
package com.valvara.sbot_update;

import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.BlobItem;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class SystemAzureContainer {

    /**
     * Loading window shown while uploadNewVersion uploads.
     */
    private static FrameLoadingUpdater dialogLoad;

    /**
     * Returns the highest blob name that parses as an int, or -1 when there is none: names 1203,
     * 1210 and notes give 1210, since non-numeric names fail parseInt and are skipped.
     */
    public static int getLastVersion() {

        int version = -1;

        BlobServiceClient blobServiceClient = new BlobServiceClientBuilder()
                .connectionString(MongoDB.getConfig("KEY_URI_CONTAINER"))
                .buildClient();

        BlobContainerClient containerClient = blobServiceClient.getBlobContainerClient(MongoDB.getConfig("KEY_CONTAINER_NAME"));
        for (BlobItem blobItem : containerClient.listBlobs()) {
            try {
                int n = Integer.parseInt(blobItem.getName());
                if (n > version) {
                    version = n;
                }
            } catch (RuntimeException r) {
            }
        }

        return version;
    }

    public static void uploadNewVersion() {

        // Start time for the elapsed-seconds message printed after a successful upload.
        long cur = System.currentTimeMillis();

        // Crear un JFileChooser para seleccionar el archivo
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("File to upload");

        // Mostrar el cuadro de diálogo para abrir archivos
        int userSelection = fileChooser.showOpenDialog(null);
        String formattedNumber="";
        // Si el usuario eligió un archivo
        if (userSelection == JFileChooser.APPROVE_OPTION) {

            File fileToUpload = fileChooser.getSelectedFile();
            // The loop asks again until the input parses as an int; cancelling the prompt ends the
            // process.
            int version = 1;
            while (true) {

                // Mostrar cuadro de diálogo para ingresar el número
                String number = JOptionPane.showInputDialog("Enter the version number without dots.");

                // Comprobar si se canceló
                if (number == null) {

                    System.out.println("No se seleccionó ningúna version.");
                    System.exit(0);
                }

                try {
                    // Convertir a número entero

                    version = Integer.parseInt(number);

                    // Splits the number into parts for display only: 1203 gives 1, 2 and 3, shown
                    // as 1.2.3. Five digits keep two in the first part, so 12345 shows as 12.3.45.
                    int firstDigit = version / 1000; // Primer dígito
                    int secondDigit = (version / 100) % 10; // Segundo dígito
                    int lastTwoDigits = version % 100; // Últimos dos dígitos

                    formattedNumber = firstDigit + "." + secondDigit + "." + lastTwoDigits;

                } catch (Exception e) {
                    // Non-numeric input throws in parseInt and the prompt is shown again.
                    continue;
                }

                // Making the window visible fires windowOpened, which starts its animation.
                dialogLoad = new FrameLoadingUpdater();
                dialogLoad.showDialog();
                dialogLoad.setText("S-BOT " + formattedNumber, "UPLOADING...");
                
                try {
                    // The blob name is the parsed number, so input 0123 is stored as blob 123.
                    uploadBlob(fileToUpload.getAbsolutePath(), String.valueOf(version));
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    dialogLoad.hideDialog();
                    JOptionPane.showMessageDialog(null, "Version " + formattedNumber + " Upload failed");
                    System.exit(0);
                }

                dialogLoad.hideDialog();
                
                JOptionPane.showMessageDialog(null, "Version " + formattedNumber + " Upload finished");
                // One successful upload ends the loop.
                break;
            }

            System.out.println("Finished, Time: " + (System.currentTimeMillis() - cur) / 1000 + " seg");

        } else {
            System.out.println("No se seleccionó ningún archivo.");
        }
        // Every path ends the process here or earlier, including a cancelled file chooser.
        System.exit(0);
    }

    /**
     * Prints the name of every blob in the configured container.
     */
    public static void listBlobs() {
        // Configura la cadena de conexión y nombre del contenedor
        String connectionString = MongoDB.getConfig("KEY_URI_CONTAINER");

        // Crea el cliente del servicio de blob
        BlobServiceClient blobServiceClient = new BlobServiceClientBuilder()
                .connectionString(connectionString)
                .buildClient();

        String containerName = MongoDB.getConfig("KEY_CONTAINER_NAME");

        // Obtén el cliente del contenedor
        BlobContainerClient containerClient = blobServiceClient.getBlobContainerClient(containerName);

        // Lista los blobs en el contenedor
        System.out.println("Lista de blobs en el contenedor '" + containerName + "':");

        containerClient.listBlobs().forEach((blobItem) -> {
            System.out.println(blobItem.getName());
        });
    }

    /**
     * Uploads the local file at path file as blob nameBlob; by default the SDK does not overwrite
     * an existing blob, so uploading an existing version number throws and uploadNewVersion
     * reports it as failed.
     */
    public static void uploadBlob(String file, String nameBlob) {

        BlobServiceClient blobServiceClient = new BlobServiceClientBuilder()
                .connectionString(MongoDB.getConfig("KEY_URI_CONTAINER"))
                .buildClient();

        BlobContainerClient containerClient = blobServiceClient.getBlobContainerClient(MongoDB.getConfig("KEY_CONTAINER_NAME"));

        BlobClient blobClient = containerClient.getBlobClient(nameBlob);

        System.out.print("\nUploading to Blob storage as blob:\t" + blobClient.getBlobUrl() + "...");

        blobClient.uploadFromFile(file);

        System.out.println("OK");
    }

    /**
     * Unlike the other methods, takes the container name from the caller; passing true to
     * downloadToFile overwrites an existing file at filePath.
     */
    public static void downloadBlob(String container, String nameBlob, String filePath) {

        System.out.print("Download " + nameBlob + "... ");

        BlobServiceClient blobServiceClient = new BlobServiceClientBuilder()
                .connectionString(MongoDB.getConfig("KEY_URI_CONTAINER"))
                .buildClient();

        BlobContainerClient containerClient = blobServiceClient.getBlobContainerClient(container);

        BlobClient blobClient = containerClient.getBlobClient(nameBlob);

        long cur = System.currentTimeMillis();

        blobClient.downloadToFile(filePath, true);

        System.out.println("time: " + (System.currentTimeMillis() - cur) / 1000 + " seg");

    }

    /**
     * Downloads the blob named by getLastVersion to filePath, replacing any existing file;
     * getLastVersion builds its own client and reads the config again.
     */
    public static void downloadLastVersion(String filePath) {

        System.out.print("Download last version sbot... ");

        BlobServiceClient blobServiceClient = new BlobServiceClientBuilder()
                .connectionString(MongoDB.getConfig("KEY_URI_CONTAINER"))
                .buildClient();

        BlobContainerClient containerClient = blobServiceClient.getBlobContainerClient(MongoDB.getConfig("KEY_CONTAINER_NAME"));

        int lastVersion = getLastVersion();

        BlobClient blobClient = containerClient.getBlobClient(String.valueOf(lastVersion));

        long cur = System.currentTimeMillis();

        blobClient.downloadToFile(filePath, true);

        // Prints elapsed time in minutes as a float, so 90000 ms shows as 1.5 min.
        System.out.println("time: " + (System.currentTimeMillis() - cur) / 60000f + " min");
    }

    /**
     * delete throws when the blob is missing, so the message below only prints after a successful
     * delete.
     */
    public static void removeBlob(String name) {

        // Configura la cadena de conexión
        String connectionString = MongoDB.getConfig("KEY_URI_CONTAINER");

        // Crea el cliente del servicio de blob
        BlobServiceClient blobServiceClient = new BlobServiceClientBuilder()
                .connectionString(connectionString)
                .buildClient();

        // Obtén el cliente del blob
        BlobClient blobClient = blobServiceClient.getBlobContainerClient(MongoDB.getConfig("KEY_CONTAINER_NAME")).getBlobClient(name);

        // Elimina el blob
        blobClient.delete();
        System.out.println("El blob '" + name + "' ha sido eliminado del contenedor '" + MongoDB.getConfig("KEY_CONTAINER_NAME") + "'.");
    }

    public static void main(String[] args) {
        // Tries the Windows look and feel and falls back to Nimbus when it cannot be loaded; if
        // both fail the default look stays.
        try {
            // Set the Windows look and feel, falling back to Nimbus
            javax.swing.UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");

        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException | javax.swing.UnsupportedLookAndFeelException ex) {
            try {
                javax.swing.UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
            } catch (ClassNotFoundException | IllegalAccessException | InstantiationException | javax.swing.UnsupportedLookAndFeelException ex1) {
            }
        }

        // The storage connection string and container name live in MongoDB, so nothing can proceed
        // without it.
        if (!MongoDB.connectPRD()) {
            JOptionPane.showMessageDialog(null, "Error: MongoDB not available");
            System.exit(0);
        }

        uploadNewVersion();
    }
}
