/*
 * Checks that the program, started as its own process in a temporary folder, reads the
 * configuration written there and holds the folder lock until it ends. The test waits for the
 * version and name in out.log and for a msg file. Then it runs this class's main in the same
 * folder as a further JVM to try the lock. That probe must print locked=false while the program
 * runs and locked=true once it is destroyed and has exited.
 */
package gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gateway.application.ApplicationLock;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    /** Run in a folder as a process of its own: prints whether it could take the folder's lock. */
    public static void main(String[] args) {
        System.out.println("locked=" + new ApplicationLock().lockUserDirectory());
    }

    private static String probeLock(Path dir) throws Exception {
        Process probe = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), StartTest.class.getName())
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // Reading to the end waits until the probe closes its output, so waitFor only collects the
        // ended process.
        String out = new String(probe.getInputStream().readAllBytes());
        probe.waitFor(30, TimeUnit.SECONDS);
        return out.trim();
    }

    @Test
    void startReadsTheConfigurationAndHoldsTheLockUntilItEnds(@TempDir Path dir) throws Exception {
        TestApp.writeConf(dir, "english");
        Process gateway = TestApp.startProcess(dir);
        try {
            String out = TestApp.awaitOutput(dir, "Version: 1.0");
            assertTrue(out.contains("Application: Modbus Gateway"), out);
            for (int i = 0; i < 100 && !Files.exists(dir.resolve("msg")); i++) {
                Thread.sleep(100);
            }
            assertTrue(Files.exists(dir.resolve("msg")));
            assertEquals("locked=false", probeLock(dir));
        } finally {
            gateway.destroy();
            gateway.waitFor(30, TimeUnit.SECONDS);
        }
        assertEquals("locked=true", probeLock(dir));
    }
}
