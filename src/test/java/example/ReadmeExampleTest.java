/*
 * Runs ReadmeExample against a temporary file and checks that its printed dump contains the
 * patient name element.
 */
package example;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReadmeExampleTest
{
    @Test
    void writesReadsAndDumpsTheFile(@TempDir Path dir) throws Exception
    {
        PrintStream console = System.out;
        ByteArrayOutputStream dump = new ByteArrayOutputStream();
        System.setOut(new PrintStream(dump, true));
        try {
            ReadmeExample.main(new String[] { dir.resolve("example.dcm").toString() });
        } finally {
            // Restored in finally so a failure in main does not leave later tests writing into the
            // buffer.
            System.setOut(console);
        }
        assertTrue(dump.toString().contains("(0010,0010) PN PatientName [Doe^John]"));
    }
}
