/*
 * Drives the real client from tests. launch runs HelloApplication.launchWith on a daemon thread,
 * with a Spring context built from the same arguments, and the shared STAGE future hands the shown
 * main stage back to the test thread. The press, pressIcon, key and click helpers all follow one
 * pattern: await polls find every 100 ms until a matching node shows in an open window, then fx
 * runs the action on the JavaFX thread and blocks for its result. bean builds a separate context
 * for tests that open a single screen, starting the toolkit itself if needed.
 */
package org.example.kardgame;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.example.kardgame.api.Apis;
import org.example.kardgame.net.RemoteApis;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Test helper: starts the program as its users do — the application's own Spring context, then
 * JavaFX through {@link HelloApplication#launchWith} — headless, once a JVM (each test class runs in
 * a JVM of its own), and looks things up in its windows on the JavaFX thread.
 */
public final class App {
    /**
     * This is completed once and never reset, so a later launch in the same JVM gets the first
     * stage straight back.
     */
    private static final CompletableFuture<Stage> STAGE = new CompletableFuture<>();
    /**
     * bean creates this lazily and reuses it on every later call; bean being synchronized guards
     * it.
     */
    private static ConfigurableApplicationContext beans;

    private App() {}

    /** Starts the client with these command-line arguments and returns its main stage. */
    public static Stage launch(String... args) throws Exception {
        Thread t = new Thread(() -> HelloApplication.launchWith(
                new SpringBeans(new SpringApplicationBuilder(HelloApplication.class).run(args)),
                stage -> {
                    // Headless Monocle can only go full screen on a window that already has the
                    // focus, so the main stage is shown before the program sets it full screen.
                    stage.show();
                    STAGE.complete(stage);
                }, args), "client");
        // As a daemon, the client thread does not keep the JVM alive after the tests finish.
        t.setDaemon(true);
        t.start();
        // The wait is bounded: a client that never shows its stage ends in a TimeoutException
        // after 120 seconds.
        return STAGE.get(120, TimeUnit.SECONDS);
    }

    /** Starts the client against the in-process stand-in and creates an account on its login screen. */
    public static Stage signUpThroughLogin(String username) throws Exception {
        // Starting the server also points ServerSession at it, and the arguments then give the
        // client the same HTTP and game ports.
        var server = StandIn.server();
        Stage stage = launch("--kardgame.server-url=http://127.0.0.1:" + server.port(),
                "--kardgame.game-port=" + server.gamePort());
        // Each control is awaited in turn because the sign-up form only shows once the link's
        // action has run.
        Hyperlink signUp = await(Hyperlink.class, h -> "Sign up".equals(h.getText()));
        fx(() -> { signUp.fire(); return null; });
        TextField user = await(TextField.class, f -> "Username".equals(f.getPromptText()));
        // The test accepts any password field, so it relies on the form showing only one.
        PasswordField password = await(PasswordField.class, f -> true);
        Button create = await(Button.class, b -> "CREATE ACCOUNT".equals(b.getText()));
        // All three steps run in one JavaFX task, so the button fires with both fields already
        // filled.
        fx(() -> { user.setText(username); password.setText("secret"); create.fire(); return null; });
        return stage;
    }

    /**
     * The program's own bean of that type, from its Spring context wired to the remote services
     * as its start does, with JavaFX running headless; for opening one screen as its caller does.
     */
    public static synchronized <T> T bean(Class<T> type) {
        if (beans == null) {
            try {
                // Platform.startup throws IllegalStateException when the toolkit is already
                // running in this JVM, for example after launch; that case is ignored.
                Platform.startup(() -> {});
            } catch (IllegalStateException alreadyRunning) {
                // the toolkit is up
            }
            // This is assigned before run(), so any bean that reads it while the context starts
            // already sees RemoteApis::proxy.
            Apis.lookup = RemoteApis::proxy;
            beans = new SpringApplicationBuilder(HelloApplication.class).run();
        }
        return beans.getBean(type);
    }

    /** A new window as large as the headless screen, like the program's full-screen stage. */
    public static Stage window() throws Exception {
        return fx(() -> {
            Stage stage = new Stage();
            stage.setWidth(Screen.getPrimary().getBounds().getWidth());
            stage.setHeight(Screen.getPrimary().getBounds().getHeight());
            return stage;
        });
    }

    /** Clicks a node with the primary button, as the mouse does; the click bubbles to its parents. */
    public static void click(Node n) throws Exception {
        fx(() -> {
            // The event is a single click at local (0, 0), fired directly at the node instead of
            // picked from the scene.
            Event.fireEvent(n, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, false, false, false, false, false, true, null));
            return null;
        });
    }

    /** Signs up a playtest account and starts a bot duel from its menu's Grimoire. */
    public static Stage startBotDuel(String username) throws Exception {
        // The property names the accounts the server treats as playtesters. It is set before
        // sign-up so that this account lands on the playtest menu.
        System.setProperty("standin.playtesters", username);
        Stage stage = signUpThroughLogin(username);
        // The buttons are pressed in the order the menu needs: Strongest fills the deck to a
        // playable size before Play, and Easy picks the opponent.
        for (String b : new String[] {"Grimoire", "Strongest", "Play", "Easy"}) press(b);
        // Returning only after End Turn shows means the duel board is up.
        await(Button.class, b -> "End Turn".equals(b.getText()));
        return stage;
    }

    /** Waits for a button whose accessible text (an icon button's tip) starts so, and presses it. */
    public static void pressIcon(String tip) throws Exception {
        ButtonBase b = await(ButtonBase.class, x -> x.getAccessibleText() != null
                && x.getAccessibleText().startsWith(tip));
        fx(() -> { b.fire(); return null; });
    }

    /** Waits for a button with that text or accessible text, and presses it. */
    public static void press(String text) throws Exception {
        ButtonBase b = await(ButtonBase.class, x -> text.equals(x.getText())
                || x.getAccessibleText() != null && x.getAccessibleText().startsWith(text + "."));
        fx(() -> { b.fire(); return null; });
    }

    /**
     * Presses a key as the stage's scene delivers it, to its focused node, once the focus has
     * settled on a node on screen (it moves on at a pulse after the focused node leaves).
     */
    public static void key(Stage stage, KeyCode code) throws Exception {
        // This polls until some node in the stage's scene is its focus owner, so a key is never
        // sent while the focus is between nodes.
        Node focused = await(Node.class, n -> n.getScene() == stage.getScene() && n.getScene().getFocusOwner() == n);
        fx(() -> {
            Event.fireEvent(focused, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false));
            return null;
        });
    }

    /** Runs on the JavaFX thread and waits for the answer. */
    public static <T> T fx(Callable<T> c) throws Exception {
        FutureTask<T> task = new FutureTask<>(c);
        Platform.runLater(task);
        // Each task gets at most sixty seconds. An exception thrown by c comes back wrapped in an
        // ExecutionException.
        return task.get(60, TimeUnit.SECONDS);
    }

    /** Every node of that type showing in any open window that passes the test. */
    public static <T extends Node> List<T> find(Class<T> type, Predicate<T> test) throws Exception {
        return fx(() -> {
            List<T> out = new ArrayList<>();
            for (Window w : Window.getWindows())
                if (w.getScene() != null) collect(w.getScene().getRoot(), type, test, out);
            return out;
        });
    }

    /** Waits until such a node shows, and returns the first. */
    public static <T extends Node> T await(Class<T> type, Predicate<T> test) throws Exception {
        // The deadline is checked once per round, and each round's find can itself wait up to 60
        // seconds on the JavaFX thread.
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            List<T> found = find(type, test);
            if (!found.isEmpty()) return found.get(0);
            Thread.sleep(100);
        }
        throw new AssertionError("No " + type.getSimpleName() + " showed up");
    }

    private static <T extends Node> void collect(Node n, Class<T> type, Predicate<T> test, List<T> out) {
        // The search is depth-first with parents before children, window by window, so await
        // returns the first match in that order.
        if (type.isInstance(n) && test.test(type.cast(n))) out.add(type.cast(n));
        if (n instanceof Parent p) for (Node c : p.getChildrenUnmodifiable()) collect(c, type, test, out);
    }
}
