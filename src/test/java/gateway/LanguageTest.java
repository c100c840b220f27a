/*
 * Checks that the user interface language follows the configuration file, or the JVM locale when
 * the file names none, and that every text bundle has complete Portuguese and Spanish versions.
 * The locale cases start the program in a separate process through main, because the language is
 * fixed at startup, and read the single "ui=" line it prints. The settings case drives the running
 * program's language combo box and rereads conf/gateway_configuration.xml after each choice. The
 * bundle case walks src/main/resources and compares each English file with its _pt_BR and _es_ES
 * siblings key by key, including printf-style placeholders.
 */
package gateway;

import static gateway.TestApp.awaitWindow;
import static gateway.TestApp.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gateway.application.xml.GatewayConfigurationFile;
import gateway.gui.ModbusTCPSettings;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class LanguageTest {

    /** Run as a process of its own: starts the program, then prints texts of its menu, tray menu and a dialog. */
    public static void main(String[] args) throws Exception {
        // The child process gets its language from the gateway_configuration.xml written in its
        // working directory and from the -Duser.language option it was launched with.
        DesktopApplicationGateway.main(args);
        // launch() queues the start on the event thread: once this runs, startup is over.
        EventQueue.invokeAndWait(() -> {
            DesktopApplicationGateway app = DesktopApplicationGateway.getApplication();
            // Menu 0's title, the quit action's name and the settings dialog title, joined by '|',
            // give one line per run, for example "ui=File|Exit|Settings".
            System.out.println("ui=" + app.getDesktopApplicationGatewayView().getMenuBar().getMenu(0).getText()
                    + "|" + app.getContext().getActionMap().get("quit").getValue(Action.NAME)
                    + "|" + app.getContext().getResourceMap(ModbusTCPSettings.class).getString("title"));
        });
    }

    /**
     * JUnit turns an empty unquoted CSV value into null, so the last three rows write no language
     * and the locale decides: pt and es are translated, while fr falls back to English.
     */
    @ParameterizedTest
    @CsvSource({
        "english,    pt, File|Exit|Settings",
        "portuguese, es, Arquivo|Sair|Configurações",
        "spanish,    pt, Archivo|Salir|Configuración",
        ",           pt, Arquivo|Sair|Configurações",
        ",           es, Archivo|Salir|Configuración",
        ",           fr, File|Exit|Settings"
    })
    void theConfiguredLanguageOrElseTheLocalePicksTheTexts(String language, String jvmLanguage, String texts,
            @TempDir Path dir) throws Exception {
        TestApp.writeConf(dir, language);
        Process gateway = TestApp.startProcess(dir, List.of("-Duser.language=" + jvmLanguage),
                LanguageTest.class);
        try {
            String out = TestApp.awaitOutput(dir, "ui=");
            // Keeps only the rest of the line after "ui=", so log output printed before or after
            // it does not affect the comparison.
            String line = out.substring(out.indexOf("ui=") + 3).lines().findFirst().orElse("");
            // On failure the whole captured output is shown as the message.
            assertEquals(texts, line, out);
        } finally {
            // The child runs until destroyed, so it is stopped here even when the assertion fails.
            gateway.destroy();
            gateway.waitFor(30, TimeUnit.SECONDS);
        }
    }

    @Test
    void choosingALanguageInSettingsSavesItAndShowsTheMessage() throws Exception {
        DesktopApplicationGateway app = TestApp.start();
        // Queued with invokeLater, not invokeAndWait, so this thread is free to wait for the
        // dialog while it opens.
        EventQueue.invokeLater(app::showModbusTCPSettings);
        ModbusTCPSettings settings = (ModbusTCPSettings) awaitWindow(w -> w instanceof ModbusTCPSettings);
        try {
            JComboBox<?> combo = (JComboBox<?>) find(settings, c -> "languageCombo".equals(c.getName()));
            // Fetched once before any choice; every one of the three choices must show this same
            // text.
            String message = app.getContext().getResourceMap(ModbusTCPSettings.class).getString("languageCombo.message");
            // Index 1 is Portuguese, 2 is Spanish and 0 is English; each choice must change the
            // running program and be written to the configuration file at once.
            assertEquals(message, choose(combo, 1));
            assertEquals("portuguese", app.getLanguage());
            assertEquals("portuguese", GatewayConfigurationFile.loadFile("conf/gateway_configuration.xml").getLanguage());
            assertEquals(message, choose(combo, 2));
            assertEquals("spanish", GatewayConfigurationFile.loadFile("conf/gateway_configuration.xml").getLanguage());
            assertEquals(message, choose(combo, 0));
            assertEquals("english", GatewayConfigurationFile.loadFile("conf/gateway_configuration.xml").getLanguage());
        } finally {
            EventQueue.invokeAndWait(settings::dispose);
            // Puts the shared program and its configuration file back to English, so tests that
            // follow see the usual texts.
            app.setLanguage(DesktopApplicationGateway.ENGLISH_LANGUAGE);
            GatewayConfigurationFile.writeFile("conf/gateway_configuration.xml", app.getModbusTcpServerList(), "english");
        }
    }

    /** Selects an item as the user would and closes the message it shows; returns that message. */
    private static Object choose(JComboBox<?> combo, int index) throws Exception {
        // invokeLater is needed because the selection opens a message dialog that would block an
        // invokeAndWait until someone closes it.
        EventQueue.invokeLater(() -> combo.setSelectedIndex(index));
        // Only a window owned by the combo box's own window and holding a JOptionPane is taken to
        // be the message.
        Window dialog = awaitWindow(w -> w.getOwner() == combo.getTopLevelAncestor() && find(w, JOptionPane.class::isInstance) != null);
        JOptionPane pane = (JOptionPane) find(dialog, JOptionPane.class::isInstance);
        Object message = pane.getMessage();
        // Setting the pane's value is how a JOptionPane dialog gets closed, just as pressing OK
        // would.
        EventQueue.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
        // Waits up to 100 × 50 ms = 5 s for the dialog to go away, so the next choice cannot find
        // it again.
        for (int i = 0; i < 100 && dialog.isShowing(); i++) {
            Thread.sleep(50);
        }
        return message;
    }

    /**
     * Matches java.util.Formatter specifiers with an optional argument index, flags, width and
     * precision: "Port %1$d of %s" yields ["%1$d", "%s"], and "%%" counts as well.
     */
    private static final Pattern FORMAT = Pattern.compile("%(\\d+\\$)?[-#+ 0,(]*\\d*(\\.\\d+)?[a-zA-Z%]");

    @Test
    void everyBundleHasPortugueseAndSpanishTwinsWithTheSameKeysAndFormats() throws IOException {
        // The basedir system property, if set, gives the project root; otherwise the path is
        // resolved relative to the working directory.
        Path resources = Path.of(System.getProperty("basedir", "../.."), "src", "main", "resources");
        List<Path> bases;
        try (Stream<Path> files = Files.walk(resources)) {
            bases = files.filter(p -> p.toString().endsWith(".properties"))
                    .filter(p -> !p.getFileName().toString().matches(".*_(pt_BR|es_ES)\\.properties")).toList();
        }
        assertTrue(!bases.isEmpty(), bases.toString());
        for (Path base : bases) {
            Properties english = load(base);
            for (String twin : new String[] {"_pt_BR", "_es_ES"}) {
                // "Messages.properties" becomes "Messages_pt_BR.properties" and then
                // "Messages_es_ES.properties" in the same folder.
                Path other = base.resolveSibling(base.getFileName().toString().replace(".properties", twin + ".properties"));
                assertTrue(Files.exists(other), other + " is missing");
                Properties translated = load(other);
                assertEquals(english.keySet(), translated.keySet(), other.toString());
                for (String key : english.stringPropertyNames()) {
                    // The lists are compared in order, so a translation must keep the same
                    // specifiers in the same sequence, not just the same set.
                    assertEquals(formats(english.getProperty(key)), formats(translated.getProperty(key)), other + ": " + key);
                }
            }
        }
    }

    private static Properties load(Path file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    private static List<String> formats(String text) {
        List<String> found = new ArrayList<>();
        Matcher m = FORMAT.matcher(text);
        while (m.find()) {
            found.add(m.group());
        }
        return found;
    }
}
