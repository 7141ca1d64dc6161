// Stand-in for the Paper server's console and players (Paper is served by no registry here): starts the plugin in the
// stand-in host and carries out input lines, one after another, on the host's main thread.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.event.inventory.ClickType;

public final class Runner {
    static final String USAGE = "Input: console <command> | join <name> [op] [-<permission>]... | quit <name> | player <name> <command>"
        + " | click <name> <slot> [left|right|shift] | close <name> | dialog <name> <button> [field=value; ...] | wait <ms> | stop";
    private final PrintStream out;
    private final StandInServer server;

    public Runner(PrintStream out) { this.out = out; server = new StandInServer(out); }

    public StandInServer server() { return server; }

    public void start(Path dataFolder) throws Exception {
        server.load(dataFolder);
        server.settle();
    }

    /** Carries out one input line and lets the plugin's work settle; false once the host has stopped. */
    public boolean run(String line) {
        out.println("> " + line);
        if (line.isBlank() || line.strip().startsWith("#")) return true;
        String[] words = line.strip().split("\\s+", 3);
        try {
            switch (words[0]) {
                case "console" -> server.dispatch(server.getConsoleSender(), line.strip().substring(7));
                case "join" -> {
                    String[] options = words.length > 2 ? words[2].split("\\s+") : new String[0];
                    Set<String> withheld = new HashSet<>();
                    for (String option : options) if (option.startsWith("-")) withheld.add(option.substring(1));
                    server.join(words[1], Arrays.asList(options).contains("op"), withheld);
                }
                case "quit" -> server.quit(words[1]);
                case "player" -> server.dispatch(online(words[1]), words[2]);
                case "click" -> {
                    String[] rest = words[2].split("\\s+");
                    ClickType type = rest.length < 2 ? ClickType.LEFT : switch (rest[1]) {
                        case "right" -> ClickType.RIGHT;
                        case "shift" -> ClickType.SHIFT_LEFT;
                        default -> ClickType.LEFT;
                    };
                    online(words[1]).click(Integer.parseInt(rest[0]), type);
                }
                case "close" -> online(words[1]).escape();
                case "dialog" -> {
                    String[] rest = words[2].split("\\s+", 2);
                    Map<String, String> typed = new HashMap<>();
                    if (rest.length > 1) for (String field : rest[1].split(";")) {
                        int equals = field.indexOf('=');
                        if (equals > 0) typed.put(field.substring(0, equals).strip(), field.substring(equals + 1).strip());
                    }
                    online(words[1]).press(Integer.parseInt(rest[0]), typed);
                }
                case "wait" -> server.await(Long.parseLong(words[1]));
                case "stop" -> {
                    server.disablePlugin(server.plugin());
                    server.settle();
                    return false;
                }
                default -> out.println("[server] " + USAGE);
            }
        } catch (RuntimeException invalid) {
            out.println("[server] " + (invalid instanceof IllegalStateException ? invalid.getMessage() : USAGE));
            return true;
        }
        server.settle();
        return true;
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = server.player(name);
        if (player == null) throw new IllegalStateException(name + " is not online.");
        return player;
    }

    public static void main(String[] args) throws Exception {
        Runner runner = new Runner(System.out);
        runner.start(Path.of(args.length > 0 ? args[0] : "run/plugins/SMPConnect"));
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line);
            } catch (IOException ignored) {
                // The end of input stops the host like "stop" does.
            }
            input.add("stop");
        }, "input");
        reader.setDaemon(true);
        reader.start();
        // Between input lines the main thread keeps ticking, so timers and results go on arriving.
        while (true) {
            String line = input.poll(50, TimeUnit.MILLISECONDS);
            // Unlike Paper's steady twenty ticks a second, a tick runs here only when 50 ms pass
            // without an input line; after a line, run settles by ticking on its own.
            if (line == null) runner.server.tick();
            else if (!runner.run(line)) break;
        }
        System.exit(0);
    }
}
