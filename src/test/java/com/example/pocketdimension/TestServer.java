package com.example.pocketdimension;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.standin.Console;
import com.example.standin.StandInPlayer;
import com.example.standin.StandInServer;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Starts the stand-in server in a folder with this plugin loaded from the class path, as the
 * server loads the jar, and lets a test act through the console's verbs and read what was printed.
 */
final class TestServer implements AutoCloseable {
    final File folder;
    final StandInServer server;
    final Console console;
    final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final Handler logCapture = new Handler() {
        @Override
        public void publish(LogRecord record) {
            output.add(record.getLevel() + ": " + record.getMessage());
        }

        @Override
        public void flush() {}

        @Override
        public void close() {}
    };

    TestServer() throws Exception {
        this(Files.createTempDirectory("tome-test").toFile());
    }

    TestServer(File folder) throws Exception {
        this.folder = folder;
        for (Handler handler : Logger.getLogger("").getHandlers()) handler.setLevel(java.util.logging.Level.WARNING);
        Logger.getLogger("").addHandler(logCapture);
        server = new StandInServer(folder);
        server.setOutput(output::add);
        server.loadPluginFromClassPath();
        server.enablePlugins();
        console = new Console(server);
    }

    File dataFolder() { return new File(folder, "plugins/TomeOfEchoes"); }

    PocketPlugin plugin() { return PocketPlugin.getInstance(); }

    /** Runs console lines, then lets one tick pass so tasks scheduled for the next tick run. */
    TestServer run(String... lines) {
        for (String line : lines) console.handle(line);
        server.tick(1);
        return this;
    }

    StandInPlayer join(String name) {
        run("join " + name);
        return (StandInPlayer) server.getPlayerExact(name);
    }

    StandInPlayer joinOp(String name) {
        run("join " + name + " op");
        return (StandInPlayer) server.getPlayerExact(name);
    }

    /** Everything printed since the last call, without colour codes, then forgets it. */
    String take() {
        synchronized (output) {
            String text = String.join("\n", output).replaceAll("\u00A7.", "");
            output.clear();
            return text;
        }
    }

    /** Runs the lines and returns only what they printed. */
    static String out(TestServer t, String... lines) {
        t.take();
        t.run(lines);
        return t.take();
    }

    static void has(String text, String... parts) {
        for (String part : parts) assertTrue(text.contains(part), () -> "missing <" + part + "> in:\n" + text);
    }

    static void lacks(String text, String... parts) {
        for (String part : parts) assertFalse(text.contains(part), () -> "unexpected <" + part + "> in:\n" + text);
    }

    /** Describes the item in a raw slot of the player's open view, without colour codes. */
    static String slot(StandInPlayer player, int raw) {
        return Console.describe(player.getOpenView().getItem(raw)).replaceAll("\u00A7.", "");
    }

    /** Edits config.yml as an admin would (regex, replacement pairs), then reloads the plugin. */
    static void config(TestServer t, String... edits) throws Exception {
        File file = new File(t.dataFolder(), "config.yml");
        String text = Files.readString(file.toPath());
        for (int i = 0; i < edits.length; i += 2) text = text.replaceFirst(edits[i], edits[i + 1]);
        Files.writeString(file.toPath(), text);
        t.run("tomeadmin reload");
    }

    @Override
    public void close() {
        server.stop();
        Logger.getLogger("").removeHandler(logCapture);
    }
}
