// Stand-in for S-BOT, the program that the updater keeps up to date: with the argument "version" it prints
// its version number (the resource /version that build.sh packs), otherwise it writes that number to the
// file "started" in its working folder.
public class Sbot {

    public static void main(String[] args) throws Exception {
        String version = new String(Sbot.class.getResourceAsStream("/version").readAllBytes()).trim();
        if (args.length > 0 && args[0].equals("version")) {
            System.out.println(version);
        } else {
            java.nio.file.Files.writeString(java.nio.file.Path.of("started"), version);
        }
    }
}
