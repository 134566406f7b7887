/*
 * Checks for a newer S-BOT build at start-up and either launches the local copy or downloads the
 * newest build first. run connects to MongoDB, gets the highest version in storage, asks the local
 * jar for its own version by running it with the argument version, and compares the two.
 * updateSbot downloads into the bin folder and then calls runLocalSbot. The jar name, both
 * versions and the loading window are static fields these methods share, and every path through
 * run ends by exiting the process.
 */
package com.valvara.sbot_update;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;

import javax.swing.JOptionPane;

public class SystemUpdate {

    /**
     * Jar file name from the config entry KEY_SBOT_NAME; set by run and needed by runLocalSbot and
     * updateSbot.
     */
    private static String sbotName;
    /**
     * Highest version in storage; -1 means none was found or the lookup failed.
     */
    private static int versionMayor = -1;
    private static FrameLoadingUpdater dialogLoad;
    /**
     * Version reported by the local jar; -1 means it could not be read.
     */
    static int versionSbot = -1;

    public static void run() {
        dialogLoad = new FrameLoadingUpdater();
        dialogLoad.showDialog();
        dialogLoad.setText("S-BOT", "LOADING");

        try {

            // The result is not checked here; if connecting failed, getConfig throws and the outer
            // catch shows the MongoDB error.
            MongoDB.connectPRD();

            String version;
            sbotName = MongoDB.getConfig("KEY_SBOT_NAME");

            try {

                // From here on any exception goes to the inner catch, which still updates when a
                // storage version was found.
                versionMayor = SystemAzureContainer.getLastVersion();

                /* get version local sbot*/
                String jarPath = ToolkitUpdater.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
                // The managed jar lives in a bin folder beside this updater's jar, and the Java
                // runtime in a jre folder in the same place.
                File binDir = new File(new File(jarPath).getParent(), "bin");

                // Comando para ejecutar el Java de jre/bin
                ProcessBuilder processBuilder = new ProcessBuilder(new File(binDir.getParentFile(), "jre" + File.separator + "bin" + File.separator + "java.exe").getPath(), "-jar", sbotName, "version");
                // Running in bin lets the bare jar name sbotName resolve to bin's copy.
                processBuilder.directory(binDir);

                // Inicia el proceso
                Process process = processBuilder.start();
                // Obtén el flujo de salida del proceso
                InputStream inputStream = process.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                // Lee una línea como entero
                try {
                    // Only the first output line is read; output that is not an int leaves
                    // versionSbot at -1, so any stored version then counts as newer.
                    if ((version = bufferedReader.readLine()) != null) {
                        versionSbot = Integer.parseInt(version);
                    }
                } catch (Exception e) {
                    // Version ilegible: queda en -1
                } finally {
                    // Cierra la salida y destruye el proceso
                    bufferedReader.close();
                    // destroy ends the child in case it is still running after printing its
                    // version.
                    process.destroy();
                }

                if (versionMayor == -1 && versionSbot == -1) {
                    dialogLoad.hideDialog();
                    JOptionPane.showMessageDialog(null, "Version to download not founded");
                    System.exit(0);
                }
                
                /* Checker version */
                if(versionMayor> versionSbot){
                    updateSbot();
                }else{
                    runLocalSbot();
                    // runLocalSbot only starts S-BOT and does not wait for it.
                    System.exit(0);
                }
            } catch (Exception e) {

                // Reached when, for example, java.exe or the jar cannot be started: a known
                // storage version is then downloaded anyway.
                if (versionMayor != -1) {
                    updateSbot();
                } else {
                    dialogLoad.hideDialog();
                    JOptionPane.showMessageDialog(null, "Version to download not founded");
                    System.exit(0);
                }
            }
        } catch (Exception e) {
            dialogLoad.hideDialog();
            JOptionPane.showMessageDialog(null, "Error: MongoDB not available");
            System.exit(0);
        }
    }

    /**
     * Jar S-BOT latest version executor
     */
    public static void runLocalSbot() {

        try {
            // Paths are resolved from the folder holding this updater's code, with java.exe
            // expected under jre/bin there.
            String jarDirPath = new File(ToolkitUpdater.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
            File binDir = new File(jarDirPath, "bin");

            // Construir la ruta al ejecutable de Java dentro jre/bin
            String javaExecutablePath = jarDirPath + File.separator + "jre" + File.separator + "bin" + File.separator + "java.exe";
            File javaExecutable = new File(javaExecutablePath);

            // Ruta al archivo JAR dentro de bin
            File sbotJar = new File(binDir, sbotName);

            // A missing runtime or jar is reported in a dialog and nothing is launched; callers
            // still exit afterwards.
            if (!javaExecutable.exists()) {
                JOptionPane.showMessageDialog(null, "Java Runtime (JRE) not found in: " + javaExecutablePath);
                return;
            }

            if (!sbotJar.exists()) {
                JOptionPane.showMessageDialog(null, "JAR not found in: " + sbotJar.getPath());
                return;
            }

            // Construir el comando para ejecutar el JAR
            ProcessBuilder processBuilder = new ProcessBuilder(javaExecutablePath, "-jar", sbotJar.getPath());
            // Running in bin gives S-BOT that folder as its working directory.
            processBuilder.directory(binDir);

            // Iniciar el proceso
            processBuilder.start();

        } catch (URISyntaxException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Download and launch the latest version
     *
     * @throws URISyntaxException
     * @throws IOException
     */
    private static void updateSbot() throws URISyntaxException, IOException {
        // Inserts dots after the first and second digits for display: 1203 becomes 1.2.03, and
        // numbers under three digits stay as they are.
        String version = String.valueOf(versionMayor).replaceAll("(\\d)(\\d)(\\d+)", "$1.$2.$3");
        dialogLoad.showDialog();
        dialogLoad.setText("S-BOT UPDATING", "VERSION " + version);

        // Ends with a separator so path + sbotName names the file inside bin.
        String path = new File(ToolkitUpdater.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile().getAbsolutePath() + File.separator + "bin" + File.separator;

        File carpeta = new File(path);
        if (!carpeta.exists()) {
            // Crear la carpeta y sus directorios padres si no existen
            carpeta.mkdirs();
        }

        try {
            // Asks storage for the newest version again rather than reusing versionMayor, and
            // overwrites any existing jar.
            SystemAzureContainer.downloadLastVersion(path + sbotName);
        } catch (RuntimeException e) {
            e.printStackTrace();
            dialogLoad.hideDialog();
            JOptionPane.showMessageDialog(null, "Error: S-BOT download failed");
            System.exit(0);
        }

        runLocalSbot();

        System.exit(0);
    }

    /**
     * Downloads blob nameFile from container to path, showing its name in the loading window, then
     * launches the local jar and exits.
     */
    private static void downloadFile(String container, String nameFile, String path) throws URISyntaxException, IOException {

        dialogLoad.showDialog();
        dialogLoad.setText("S-BOT UPDATING", "DOWNLOAD " + nameFile);

        File carpeta = new File(path);
        if (!carpeta.exists()) {
            // Crear la carpeta y sus directorios padres si no existen
            carpeta.mkdirs();
        }

        SystemAzureContainer.downloadBlob(container, nameFile, path);

        runLocalSbot();

        System.exit(0);
    }
}
