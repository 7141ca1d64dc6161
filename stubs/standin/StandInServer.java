// Stand-in for the Paper server (Paper is served by no registry here): a main thread's ticks and tasks, events, commands,
// permissions from plugin.yml, the console and players, printing what each of them would see.
package standin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, BukkitScheduler, PluginManager {
    final PrintStream out;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<String, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, StandInPlayer> known = new HashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private final List<Listening> handlers = new ArrayList<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override public boolean hasPermission(String name) { return true; }
        @Override public void sendMessage(Component message) { out.println("[console] " + plain(message)); }
    };
    private JavaPlugin plugin;
    private String pluginName;
    private long tick;

    private record Listening(Plugin plugin, Listener listener, Method method) {}

    private static final class Task implements BukkitTask {
        final Plugin plugin; final Runnable work; final long period; long due; volatile boolean cancelled;
        Task(Plugin plugin, Runnable work, long due, long period) { this.plugin = plugin; this.work = work; this.due = due; this.period = period; }
        @Override public void cancel() { cancelled = true; }
    }

    /** A chest whose title the host prints when it is opened. */
    record Chest(InventoryHolder holder, ItemStack[] items, Component title) implements Inventory {
        @Override public int getSize() { return items.length; }
        @Override public ItemStack getItem(int slot) { return items[slot]; }
        @Override public void setItem(int slot, ItemStack item) { items[slot] = item; }
        @Override public InventoryHolder getHolder() { return holder; }
    }

    public StandInServer(PrintStream out) { this.out = out; }

    /** Plays the plugin loader: reads plugin.yml from the classpath, creates the main class and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(Path dataFolder) throws Exception {
        Map<String, Object> description;
        try (InputStream in = StandInServer.class.getResourceAsStream("/plugin.yml")) { description = new Yaml().load(in); }
        pluginName = String.valueOf(description.get("name"));
        String version = String.valueOf(description.get("version"));
        ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet().forEach(name -> commands.put(name, new PluginCommand(name)));
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of()))
            .forEach((name, permission) -> permissionDefaults.put(name, String.valueOf(permission.get("default"))));
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                synchronized (out) {
                    out.println("[" + pluginName + "] " + record.getLevel() + ": " + record.getMessage());
                    if (record.getThrown() != null) record.getThrown().printStackTrace(out);
                }
            }
            @Override public void flush() { out.flush(); }
            @Override public void close() {}
        });
        plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main"))).getDeclaredConstructor().newInstance();
        PluginMeta meta = () -> version;
        plugin.init(this, meta, dataFolder.toFile(), logger, Map.copyOf(commands));
        out.println("[server] Enabling " + pluginName + " v" + version);
        plugin.setEnabled(true);
        return plugin;
    }

    public JavaPlugin plugin() { return plugin; }

    /** One tick of the main thread: runs the tasks that are due; returns how many ran. */
    public int tick() {
        List<Task> due;
        synchronized (tasks) {
            tick++;
            due = tasks.stream().filter(task -> task.due <= tick).toList();
            for (Task task : due) if (task.period > 0) task.due = tick + task.period; else tasks.remove(task);
        }
        for (Task task : due) {
            if (task.cancelled) continue;
            try { task.work.run(); } catch (RuntimeException failure) { report("Task threw an exception", failure); }
        }
        return due.size();
    }

    /** Ticks, 20 times a second, until no task ran and no thread of the plugin's was busy for 300 ms (20 s at most). */
    public void settle() {
        for (int quiet = 0, ticks = 0; quiet < 6 && ticks < 400; ticks++) {
            boolean busy = tick() > 0 || Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().startsWith(pluginName) && thread.getState() == Thread.State.RUNNABLE);
            quiet = busy ? 0 : quiet + 1;
            pause(50);
        }
    }

    /** Ticks for about the given time, as a running server would. */
    public void await(long millis) { for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; pause(50)) tick(); }

    private static void pause(long millis) {
        try { Thread.sleep(millis); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
    }

    private void report(String what, Throwable failure) {
        synchronized (out) { out.println("[server] SEVERE: " + what); failure.printStackTrace(out); }
    }

    static String plain(Component component) { return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component); }

    @Override public BukkitTask runTask(Plugin owner, Runnable task) { return schedule(owner, task, 0, 0); }
    /**
     * A period of 0 runs the task once here, while Bukkit's scheduler treats a period of 0 as
     * every tick.
     */
    @Override public BukkitTask runTaskTimer(Plugin owner, Runnable task, long delay, long period) { return schedule(owner, task, delay, period); }

    private BukkitTask schedule(Plugin owner, Runnable work, long delay, long period) {
        if (!owner.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register a task while disabled");
        synchronized (tasks) {
            Task task = new Task(owner, work, tick + Math.max(1, delay), period);
            tasks.add(task);
            return task;
        }
    }

    @Override public void cancelTasks(Plugin owner) {
        synchronized (tasks) {
            for (Task task : tasks) if (task.plugin == owner) task.cancelled = true;
            tasks.removeIf(task -> task.plugin == owner);
        }
    }

    @Override public void registerEvents(Listener listener, Plugin owner) {
        // Only methods declared on the listener's own class are found, while Bukkit also takes
        // inherited public handlers; there is no priority either, so handlers run in registration
        // order.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Listening(owner, listener, method));
            }
        }
    }

    /**
     * No thread check: Paper refuses a synchronous event fired off the main thread, but here
     * handlers run on whichever thread calls.
     */
    @Override public void callEvent(Event event) {
        for (Listening handler : List.copyOf(handlers)) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            try { handler.method().invoke(handler.listener(), event); }
            catch (InvocationTargetException failure) { report("Could not pass " + event.getClass().getSimpleName(), failure.getCause()); }
            catch (IllegalAccessException failure) { report("Could not pass " + event.getClass().getSimpleName(), failure); }
        }
    }

    /** As Paper does: marks the plugin disabled, calls onDisable, then drops its tasks and listeners. */
    @Override public void disablePlugin(Plugin owner) {
        if (!owner.isEnabled()) return;
        out.println("[server] Disabling " + pluginName);
        ((JavaPlugin) owner).setEnabled(false);
        cancelTasks(owner);
        handlers.removeIf(handler -> handler.plugin() == owner);
    }

    /** Runs a command line for a sender, through the executor the plugin set; a disabled plugin's commands do not run. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.strip().split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        // Only the plugin's own commands exist here, so anything else, vanilla commands included,
        // gets Unknown command.
        if (command == null || command.getExecutor() == null) { sender.sendPlainMessage("Unknown command."); return; }
        if (!plugin.isEnabled()) { sender.sendPlainMessage("Cannot execute command '" + words[0] + "': " + pluginName + " is disabled."); return; }
        // Unlike Bukkit, the command's plugin.yml permission and aliases are not used, and a false
        // return sends no usage message.
        try { command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length)); }
        catch (RuntimeException failure) { report("Unhandled exception executing command '" + words[0] + "'", failure); }
    }

    /** Permissions default as plugin.yml declares them; undeclared ones belong to operators. */
    boolean permitted(StandInPlayer player, String permission) {
        if (player.withheld.contains(permission)) return false;
        // Only the exact values true, false and not op are read; Bukkit's other spellings such as
        // notop or !op fall to the op rule here, and child permissions are ignored.
        return switch (permissionDefaults.getOrDefault(permission, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !player.op;
            default -> player.op;
        };
    }

    /** A name-based UUID, so a player who joins again is the same player. */
    public StandInPlayer join(String name, boolean op, Set<String> withheld) {
        if (online.containsKey(name)) { out.println("[server] " + name + " is already online."); return online.get(name); }
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StandInPlayer player = new StandInPlayer(this, name, id, op, withheld);
        online.put(name, player);
        known.put(id, player);
        out.println("[server] " + name + " joined; uuid=" + id + (op ? "; op" : "") + (withheld.isEmpty() ? "" : "; withheld " + withheld));
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(String name) {
        StandInPlayer player = online.get(name);
        if (player == null) { out.println("[server] " + name + " is not online."); return; }
        player.closeInventory();
        player.closeDialog();
        callEvent(new PlayerQuitEvent(player));
        online.remove(name);
        out.println("[server] " + name + " left.");
    }

    public StandInPlayer player(String name) { return online.get(name); }

    @Override public BukkitScheduler getScheduler() { return this; }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }
    @Override public Inventory createInventory(InventoryHolder owner, int size, Component title) { return new Chest(owner, new ItemStack[size], title); }

    @Override public OfflinePlayer getOfflinePlayer(UUID id) {
        OfflinePlayer player = known.get(id);
        return player != null ? player : new OfflinePlayer() {
            @Override public String getName() { return null; }
            @Override public UUID getUniqueId() { return id; }
        };
    }
}
