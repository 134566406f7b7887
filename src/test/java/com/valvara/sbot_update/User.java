/*
 * Drives the program under test in place of a person. run starts a new JVM whose main class is
 * User itself, passing it the target class and the answers. It waits up to 30 s and returns the
 * combined output, after appending it to target/launcher.log. In that JVM, main starts a Swing
 * timer that every 200 ms answers the open dialogs from a queue, then calls the target's main.
 */
package com.valvara.sbot_update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * Hace de usuario en las pruebas: ejecuta el main de la clase args[0] y contesta sus dialogos con el resto de args
 * (el archivo elegido, el texto escrito) y Aceptar; escribe el mensaje de cada dialogo
 */
public class User {

    /**
     * Ejecuta User con args en otra JVM desde dir (sus clases en dir/classes primero), con la base de datos uri y sin
     * java en el PATH, solo el de JAVA_HOME; espera a que termine y devuelve lo que escribio
     */
    static String run(Path dir, String uri, String... args) throws Exception {
        Path out = dir.resolve("out.log");
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dmongodb.uri=" + uri, "-cp", dir.resolve("classes") + File.pathSeparator + System.getProperty("java.class.path"),
                User.class.getName()).redirectErrorStream(true).redirectOutput(out.toFile());
        builder.command().addAll(Arrays.asList(args));
        builder.environment().put("PATH", dir.toString());
        builder.environment().put("JAVA_HOME", System.getProperty("java.home"));
        Process process = builder.start();
        boolean ended = process.waitFor(30, TimeUnit.SECONDS);
        // Kills the JVM if it outlived the 30 s wait; a process that has already ended is left as
        // is.
        process.destroyForcibly();
        String log = Files.readString(out);
        Files.writeString(Path.of("target/launcher.log"), log, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        // The checks come after the log is saved, so even a hang or crash leaves its output in
        // launcher.log. ended is asserted before exitValue, which throws while the process is
        // still alive.
        assertTrue(ended, "Still running after 30 s:\n" + log);
        assertEquals(0, process.exitValue(), log);
        return log;
    }

    public static void main(String[] args) throws Exception {
        // Answers are used left to right; pop throws if the dialogs ask for more answers than were
        // given.
        Deque<String> answers = new ArrayDeque<>(Arrays.asList(args).subList(1, args.length));
        // Contesta un dialogo ya visto en la vuelta anterior: cerrado mientras se abre, su show() no vuelve nunca
        Set<Window> shown = new HashSet<>();
        new Timer(200, (e) -> {
            for (Window w : Window.getWindows()) {
                // add returns true the first time a window is seen, so c stays null on that tick;
                // only on a later tick is the dialog's first content component examined.
                Object c = w.isShowing() && w instanceof JDialog && !shown.add(w) ? ((JDialog) w).getContentPane().getComponent(0) : null;
                if (c instanceof JFileChooser) {
                    ((JFileChooser) c).setSelectedFile(new File(answers.pop()));
                    ((JFileChooser) c).approveSelection();
                } else if (c instanceof JOptionPane) {
                    JOptionPane pane = (JOptionPane) c;
                    // These printed lines are what the tests search for, such as 'Dialog: Error:
                    // MongoDB not available'.
                    System.out.println("Dialog: " + pane.getMessage());
                    if (pane.getWantsInput()) {
                        pane.setInputValue(answers.pop());
                    }
                    // Setting the value closes a dialog built by JOptionPane and makes it report
                    // OK.
                    pane.setValue(JOptionPane.OK_OPTION);
                }
            }
        }).start();
        // Runs the target's main by reflection with no arguments on this thread. An exception from
        // it arrives wrapped and ends this JVM with a non-zero status, which run then asserts
        // against.
        Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
    }
}
