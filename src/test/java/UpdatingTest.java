/*
 * Runs the Updating program in a separate JVM inside a temporary folder and judges it by what it
 * prints and which files it leaves. Each test packs one compiled class into a jar with jar, then
 * calls run, which returns the child's standard output. The first test expects both versions to
 * print and old.jar to end up holding the Next class instead of Updating.class. The second expects
 * that, without old.jar, only version 1 prints and no old.jar is created.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdatingTest {
    /** The next version that new.jar holds. */
    public static class Next {
        public static void main(String[] args) {
            // The first test expects this as the second printed line.
            System.out.println("version 2");
        }
    }

    /**
     * The same fresh directory holds the jars and is the child's working directory, so the
     * relative name old.jar resolves there.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void replacesOldJarWithNewJarAndStartsIt() throws Exception {
        File old = jar("old.jar", Updating.class);
        jar("new.jar", Next.class);

        assertEquals("version 1\nversion 2\n", run("-jar", "old.jar"));
        try (JarFile updated = new JarFile(old)) {
            // A nested class's name includes its outer class, so the entry is
            // UpdatingTest$Next.class.
            assertNotNull(updated.getEntry(Next.class.getName() + ".class"));
            assertNull(updated.getEntry("Updating.class"));
        }
    }

    @Test
    public void missingOldJarStopsBeforeWriting() throws Exception {
        jar("new.jar", Next.class);

        // The test classpath is passed so that Updating loads from outside any jar.
        assertEquals("version 1\n", run("-cp", System.getProperty("java.class.path"), "Updating"));
        assertFalse(new File(folder.getRoot(), "old.jar").exists());
    }

    private File jar(String name, Class<?> main) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, main.getName());
        File file = new File(folder.getRoot(), name);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest);
                InputStream in = main.getResourceAsStream("/" + main.getName() + ".class")) {
            // The entry name has no package path, which matches these classes only because they
            // sit in the default package.
            out.putNextEntry(new ZipEntry(main.getName() + ".class"));
            in.transferTo(out);
        }
        return file;
    }

    private String run(String... args) throws Exception {
        // Example: run("-jar", "old.jar") builds {java.home + "/bin/java", "-jar", "old.jar"},
        // which has three slots.
        String[] command = new String[args.length + 1];
        command[0] = System.getProperty("java.home") + "/bin/java";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).directory(folder.getRoot())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Output is read to end of stream before waitFor, so the child cannot block on a full
        // pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }
}
