/*
 * Replaces the contents of old.jar in the working directory with the file entries of new.jar, then
 * starts old.jar in a new JVM and relays its output. main copies new.jar to a temporary file, and
 * replaceData streams entries from that copy into the rewritten target. The child is launched only
 * after replaceData has closed the rewritten archive.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Updating {
    public static void main(String[] args) {
        System.out.println("version 1");
        File jar = new File(System.getProperty("user.dir") + "/old.jar");
        File newJar = new File(System.getProperty("user.dir") + "/new.jar");
        try {
            File temp = File.createTempFile("tmp", Long.toString(System.nanoTime()));
            Files.copy(newJar.toPath(), temp.toPath(), StandardCopyOption.REPLACE_EXISTING);

            temp.deleteOnExit();

            replaceData(temp, jar);
            // The relative path resolves against the child's working directory, inherited from
            // this process, so it names the same file as the user.dir path above.
            Process process = new ProcessBuilder("java","-jar","old.jar").start();

            InputStreamReader reader = new InputStreamReader(process.getInputStream());
            BufferedReader br = new BufferedReader(reader);
            String line;
            // Blocks until the child closes its standard output; its error stream is not read.
            while ((line = br.readLine()) != null) {
                System.out.println(line);
            }
            // Exits with status 0 whatever the child's exit code.
            System.exit(0);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private static void replaceData(File source, File target) throws IOException {
        // throws if the target jar does not exist
        Files.size(target.toPath());
        ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(source)));
        // Opening this stream truncates the target at once, so a failure later leaves it partly
        // written.
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(target)));
        ZipEntry e;
        long bytesRead = 0;
        while ((e = in.getNextEntry()) != null) {
            // Directory entries are skipped; file entries keep their full paths.
            if (e.isDirectory()) {
                continue;
            }
            byte[] b = new byte[1024];
            ByteArrayOutputStream
                readBytes = new ByteArrayOutputStream();
            int len;
            // read returns -1 at the end of the current entry, so each entry is buffered whole in
            // memory.
            while ((len = in.read(b, 0, b.length)) > -1) {
                readBytes.write(b, 0, len);
            }
            byte[] bytes = readBytes.toByteArray();
            bytesRead += bytes.length;
            out.putNextEntry(e);
            out.write(bytes);
            out.closeEntry();


        }
        out.finish();
        in.close();
        out.close();
    }
}
