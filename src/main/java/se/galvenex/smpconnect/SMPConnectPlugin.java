/*
 * Starts the plugin in two phases. onEnable first registers placeholder handlers for both
 * commands. It then hands configuration loading and SQLite opening to the ActivityEngine worker
 * thread. Only when that future completes, back on the main server thread, does it install the
 * ConnectController, its listeners and a periodic expiration sweep. Every result coming back from
 * the worker passes through dispatch, which checks a per-enable token under the lifecycle lock.
 * onDisable clears that token first, then shuts down the controller, cancels scheduled tasks and
 * stops the engine.
 */
package se.galvenex.smpconnect;

import java.nio.file.Path;
import java.time.Clock;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

import se.galvenex.smpconnect.application.ActivityEngine;
import se.galvenex.smpconnect.application.ActivityService;
import se.galvenex.smpconnect.application.ConsoleDiagnostics;
import se.galvenex.smpconnect.domain.ActivityException;
import se.galvenex.smpconnect.domain.ActivitySettings;
import se.galvenex.smpconnect.paper.ConnectController;
import se.galvenex.smpconnect.paper.PluginConfiguration;
import se.galvenex.smpconnect.persistence.SqliteActivityStore;

public final class SMPConnectPlugin extends JavaPlugin {
    /**
     * Guards startup, which is read and written from both the main thread and worker-thread
     * callbacks.
     */
    private final Object lifecycle = new Object();
    /**
     * True while an expiration sweep is queued or running on the worker, so the timer skips a tick
     * instead of stacking sweeps in the bounded queue.
     */
    private final AtomicBoolean sweepPending = new AtomicBoolean();
    /**
     * Token of the current enable, or null once disabled; dispatch compares it by reference.
     */
    private Object startup;
    private ActivityEngine engine;
    private ConnectController playerExperience;

    @Override
    public void onEnable() {
        // A fresh token per enable lets dispatch tell callbacks of this enable apart from those of
        // an earlier one.
        Object token = new Object();
        synchronized (lifecycle) { startup = token; }
        PluginCommand command = getCommand("smpconnect");
        PluginCommand connect = getCommand("connect");
        // Both commands must be declared; without either one the plugin disables itself before any
        // engine exists.
        if (command == null || connect == null) {
            getLogger().severe("Missing smpconnect/connect command in plugin.yml.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        var scheduler = getServer().getScheduler();
        engine = new ActivityEngine();
        // The lambdas capture this engine directly, so they keep using it even after onDisable
        // nulls the field.
        var current = engine;
        command.setExecutor((sender, cmd, label, args) -> execute(sender, args, token, scheduler, current));
        command.setTabCompleter((sender, cmd, label, args) -> List.of());
        // This placeholder answers until initialization succeeds, when the ConnectController
        // replaces it as executor.
        connect.setExecutor((sender, cmd, label, args) -> {
            sender.sendMessage(Component.text("SMPConnect is initializing. Please try again shortly."));
            return true;
        });
        connect.setTabCompleter((sender, cmd, label, args) -> List.of());
        // Set on the worker thread and read in the completion callback, which runs only after the
        // initializer returned.
        var initializedSettings = new AtomicReference<ActivitySettings>();
        Path directory = getDataFolder().toPath();
        getLogger().info("Starting SMPConnect " + getPluginMeta().getVersion()
            + "; initializing activity storage.");
        // The initializer runs on the engine's worker thread and performs one expiration pass
        // before the engine reports READY.
        current.start(() -> {
                try {
                    ActivitySettings settings = PluginConfiguration.load(directory);
                    SqliteActivityStore store = new SqliteActivityStore(directory.resolve("activities.sqlite"));
                    // If building the service or the first expiration fails, the store is closed
                    // before rethrowing, so the opened database is not left open.
                    try {
                        ActivityService service = new ActivityService(store, settings, Clock.systemUTC());
                        service.expireEligible();
                        getLogger().info(store.runtimeDescription());
                        initializedSettings.set(settings);
                        return service;
                    } catch (Throwable failure) {
                        store.close();
                        throw failure;
                    }
                } catch (Exception exception) {
                    // Checked failures are wrapped because the Supplier cannot throw them; the
                    // engine passes the failure to the whenComplete below.
                    throw new IllegalStateException("Configuration or SQLite initialization failed.", exception);
                }
            }).whenComplete((unused, failure) -> dispatch(token, scheduler, () -> {
                    if (failure != null) {
                        getLogger().log(
                            Level.SEVERE,
                            "Initialization failed. Check config.yml and data-directory access; "
                                + "restart after correction.",
                            failure);
                        // Disabling runs onDisable, which stops the engine and releases the
                        // worker.
                        getServer().getPluginManager().disablePlugin(this);
                        return;
                    }
                    getLogger().info("Ready. M1 activity engine available; console: smpconnect status|smoke.");
                    playerExperience = new ConnectController(
                        this,
                        current,
                        initializedSettings.get(),
                        callback -> dispatch(token, scheduler, callback));
                    getServer().getPluginManager().registerEvents(playerExperience, this);
                    connect.setExecutor(playerExperience);
                    playerExperience.start();
                    getLogger().info("M2 player experience ready. Players: /connect.");
                    // First run and period are both 1200 server ticks, which is 60 seconds at the
                    // nominal 20 ticks per second.
                    scheduler.runTaskTimer(this, () -> {
                            if (!sweepPending.compareAndSet(false, true)) return;
                            current.submit(service -> {
                                    int expired = service.expireEligible();
                                    if (service.settings().diagnosticLogging() && expired > 0) {
                                        getLogger().info("Expired " + expired + " activities.");
                                    }
                                    return expired;
                                }).whenComplete((count, error) -> {
                                        // Cleared on success and on failure, including a submit
                                        // that fails at once with NOT_READY or OVERLOADED, so one
                                        // rejected sweep never blocks later ones.
                                        sweepPending.set(false);
                                        if (error != null) dispatch(
                                            token, scheduler,
                                            () -> getLogger().log(Level.WARNING, "Expiration sweep failed.", error));
                                    });
                        }, 1200L, 1200L);
                }));
    }

    /**
     * Console-only admin diagnostics: checks permission, console origin, arguments and engine
     * readiness, then runs the request on the worker and reports on the main thread. It always
     * returns true, so Bukkit never prints the usage text.
     */
    private boolean execute(
            CommandSender sender, String[] args, Object token,
            BukkitScheduler scheduler, ActivityEngine current) {
        if (!sender.hasPermission("smpconnect.admin")) {
            sender.sendPlainMessage("Permission denied.");
            return true;
        }
        if (!(sender instanceof ConsoleCommandSender)) {
            sender.sendPlainMessage(
                "Diagnostics require the server console. Use /connect for player activities.");
            return true;
        }
        ConsoleDiagnostics.Request request;
        try {
            request = ConsoleDiagnostics.parse(args);
        } catch (IllegalArgumentException invalid) {
            sender.sendPlainMessage(invalid.getMessage());
            return true;
        }
        // Outside READY, submit would only return a failed future, so the state is reported
        // directly.
        if (current.state() != ActivityEngine.State.READY) {
            sender.sendPlainMessage("SMPConnect state: " + current.state());
            return true;
        }
        boolean smoke = request.operation() == ConsoleDiagnostics.Operation.SMOKE;
        sender.sendPlainMessage(
            smoke ? "Running persistent M1 smoke check..."
                : "Reading activity status...");
        // The logging callback handed to ConsoleDiagnostics runs on the worker thread, not the
        // main thread.
        current.submit(service -> ConsoleDiagnostics.execute(service, request, text -> getLogger().info(text)))
            .whenComplete((messages, failure) -> dispatch(token, scheduler, () -> {
                    if (failure == null) {
                        for (String message : messages)
                            getServer().getConsoleSender().sendPlainMessage(message);
                        if (request.operation() == ConsoleDiagnostics.Operation.STATUS) {
                            getServer().getConsoleSender().sendPlainMessage(
                                "Database queue depth=" + current.queueDepth() + "/128.");
                        }
                    } else {
                        // Peels off CompletionException wrappers so that an ActivityException
                        // underneath is still recognized.
                        Throwable cause = failure;
                        while (cause instanceof CompletionException
                               && cause.getCause() != null) cause = cause.getCause();
                        // Non-storage ActivityExceptions carry a readable message and are shown
                        // plainly; storage errors and anything else are logged with a stack trace.
                        if (cause instanceof ActivityException expected
                            && expected.code()
                                != ActivityException.Code.STORAGE) {
                            getServer().getConsoleSender()
                                .sendPlainMessage(expected.getMessage());
                        } else {
                            getLogger().log(
                                Level.SEVERE,
                                "Diagnostic operation failed; no successful outcome is claimed.",
                                cause);
                        }
                    }
                }));
        return true;
    }

    /**
     * Schedules callback on the main thread only while token is still current. The check happens
     * both when scheduling and when the task runs, because onDisable can clear the token in
     * between. The lock is not held while the callback itself runs.
     */
    private void dispatch(Object token, BukkitScheduler scheduler, Runnable callback) {
        synchronized (lifecycle) {
            if (startup != token) return;
            try {
                // runTask throws IllegalPluginAccessException once the plugin is disabled, which
                // is why that exception is caught below.
                scheduler.runTask(this, () -> {
                        synchronized (lifecycle) { if (startup != token) return; }
                        callback.run();
                    });
            } catch (IllegalPluginAccessException ignored) {
                // The plugin is disabled; the callback is dropped.
            }
        }
    }

    @Override
    public void onDisable() {
        // Clearing the token first turns every pending and later dispatch into a no-op.
        synchronized (lifecycle) { startup = null; }
        if (playerExperience != null) {
            playerExperience.shutdown();
            playerExperience = null;
        }
        // Removes the sweep timer and any dispatched tasks that have not run yet.
        getServer().getScheduler().cancelTasks(this);
        if (engine != null) {
            // stop completes asynchronously on the worker thread, so these log lines come from
            // that thread.
            engine.stop().whenComplete((unused, failure) -> {
                    if (failure == null) getLogger().info("SQLite worker stopped and resources released.");
                    else getLogger().log(Level.SEVERE, "SQLite worker cleanup failed.", failure);
                });
            // A later onEnable creates a new engine, because start accepts only the NEW state.
            engine = null;
        }
        getLogger().info(
            "Shutdown requested; queued operations rejected, in-flight transaction allowed to finish.");
    }
}
