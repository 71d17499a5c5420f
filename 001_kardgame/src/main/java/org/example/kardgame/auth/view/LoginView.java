/*
 * Shows the login and register screen and hands the signed-in account to a callback. show builds
 * the panel once, storing its widgets in fields, installs the scene and then sets login mode.
 * applyMode swaps the title, button and link texts for the chosen mode. submit reads both fields
 * and calls AuthController.register or login depending on the mode. A success plays a sound and
 * passes the account to onSuccess, while any IOException or RuntimeException plays a denial sound
 * and shows the message in the hidden error label.
 */
package org.example.kardgame.auth.view;

import java.io.IOException;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.example.kardgame.ScreenSwitcher;
import org.example.kardgame.auth.controller.AuthController;
import org.example.kardgame.auth.model.UserAccount;
import org.example.kardgame.ui.ForgeTheme;
import org.example.kardgame.ui.GameFont;
import org.example.kardgame.ui.UiSfx;
import org.example.kardgame.ui.UiSkin;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Login / register screen. Single panel that toggles between the two modes by swapping
 * the title and button text in place — no second screen, no second copy of the form.
 */
@Component
public class LoginView {

    private static final double WINDOW_WIDTH = 1280;
    private static final double WINDOW_HEIGHT = 800;

    // Palette — medieval / forge: stone panels, iron frames, candle gold.
    private static final String COLOR_BORDER = "#4a3520";
    private static final String COLOR_GOLD = "#f0c060";
    private static final String COLOR_DIM = "#9a8870";
    private static final String COLOR_ERROR = "#e07060";

    private final AuthController auth;

    private Stage stage;
    /**
     * May be null, in which case a successful sign-in only plays the sound.
     */
    private Consumer<UserAccount> onSuccess;

    /**
     * These widgets are created by buildPanel during show. applyMode and submit use them, so
     * neither can run before show.
     */
    private TextField usernameField;
    private PasswordField passwordField;
    private Label titleLabel;
    private Label errorLabel;
    private Button primaryButton;
    private Hyperlink toggleLink;
    private Label toggleHint;

    /**
     * Decides whether submit registers or logs in. It is changed only through applyMode.
     */
    private Mode mode = Mode.LOGIN;

    @Autowired
    public LoginView(AuthController auth) {
        this.auth = auth;
    }

    /** Show the login screen. {@code onSuccess} fires with the signed-in account. */
    public void show(Stage stage, Consumer<UserAccount> onSuccess) {
        this.stage = stage;
        this.onSuccess = onSuccess;

        Node panel = buildPanel();
        StackPane.setAlignment(panel, Pos.CENTER);

        StackPane holder = new StackPane(panel);
        holder.setPadding(new Insets(40));

        StackPane root =
                ForgeTheme.skin(ForgeTheme.backdrop(UiSkin.Wallpaper.THRONE_GATE, holder, false));

        Scene scene = new Scene(root);
        ScreenSwitcher.show(stage, scene);
        stage.setTitle("Cards of Magic");
        stage.show();

        // Runs after the panel exists, because it writes into its labels. Every call to show
        // therefore starts in login mode, with the title and link texts filled in here rather than
        // in buildPanel.
        applyMode(Mode.LOGIN);
        // Deferred to a later FX pulse, after the stage has been shown, so the username field gets
        // focus once the window is up.
        Platform.runLater(() -> usernameField.requestFocus());
    }

    private Node buildPanel() {
        // ── Branding ────────────────────────────────────────────────────────
        Label brand = new Label("CARDS OF MAGIC");
        brand.setStyle(
                "-fx-text-fill: " + COLOR_GOLD + ";" + GameFont.CSS
                + "-fx-font-size: 36px;"
                + "-fx-font-weight: bold;");

        titleLabel = new Label();
        titleLabel.setStyle(
                "-fx-text-fill: " + COLOR_DIM + ";"
                + "-fx-font-size: 14px;"
                + "-fx-font-style: italic;");

        // ── Fields ──────────────────────────────────────────────────────────
        usernameField = themedTextField("Username");
        passwordField = themedPasswordField("Password");

        VBox usernameRow = labelledRow("Username", usernameField);
        VBox passwordRow = labelledRow("Password", passwordField);

        // ── Error ───────────────────────────────────────────────────────────
        errorLabel = new Label();
        errorLabel.setWrapText(true);
        errorLabel.setMaxWidth(Double.MAX_VALUE);
        errorLabel.setStyle(
                "-fx-text-fill: " + COLOR_ERROR + ";"
                + "-fx-font-size: 12px;");
        // Hidden and unmanaged, so the empty error label takes no space in the panel. showError
        // and clearError always flip both flags together.
        errorLabel.setVisible(false);
        errorLabel.setManaged(false);

        // ── Primary button (LOG IN ↔ CREATE ACCOUNT) ───────────────────────
        primaryButton = new Button("LOG IN");
        primaryButton.setMaxWidth(Double.MAX_VALUE);
        primaryButton.getStyleClass().add("forge-button");
        primaryButton.setStyle(
                "-fx-font-size: 15px; -fx-padding: 6 16 6 16;");
        // Clicking the button and pressing Enter in either field (see below) all go through
        // submit.
        primaryButton.setOnAction(e -> submit());
        UiSfx.attach(primaryButton, null);

        // ── Toggle hint + link ──────────────────────────────────────────────
        toggleHint = new Label();
        toggleHint.setStyle("-fx-text-fill: " + COLOR_DIM + "; -fx-font-size: 12px;");
        toggleLink = new Hyperlink();
        toggleLink.setStyle(
                "-fx-text-fill: " + COLOR_GOLD + ";"
                + "-fx-font-size: 12px;"
                + "-fx-border-color: transparent;"
                + "-fx-padding: 0 0 0 4;"
                + "-fx-cursor: hand;");
        // Flips between the two modes. applyMode also clears any error and the typed password.
        toggleLink.setOnAction(e ->
                applyMode(mode == Mode.LOGIN ? Mode.REGISTER : Mode.LOGIN));
        UiSfx.attach(toggleLink, "ui_tab");

        HBox toggleRow = new HBox(toggleHint, toggleLink);
        toggleRow.setAlignment(Pos.CENTER);

        // ── Submit on Enter ─────────────────────────────────────────────────
        usernameField.setOnAction(e -> submit());
        passwordField.setOnAction(e -> submit());

        // ── Panel assembly ──────────────────────────────────────────────────
        VBox panel = new VBox(14,
                brand,
                titleLabel,
                spacer(8),
                usernameRow,
                passwordRow,
                errorLabel,
                spacer(4),
                primaryButton,
                toggleRow);
        panel.setAlignment(Pos.CENTER);
        panel.setPadding(new Insets(30, 34, 26, 34));

        // The ornate forged frame around the panel.
        VBox window = ForgeTheme.styled(new VBox(panel), "forge-window");
        StackPane framed = ForgeTheme.ornate(window, false);
        // Limits the framed panel to 380 pixels wide and its preferred height, so it stays centred
        // instead of filling the StackPane.
        framed.setMaxSize(380, Region.USE_PREF_SIZE);
        return framed;
    }

    private VBox labelledRow(String labelText, Region field) {
        Label l = new Label(labelText);
        l.setStyle("-fx-text-fill: " + COLOR_DIM + ";"
                + "-fx-font-size: 11px;"
                + "-fx-font-weight: bold;");
        VBox row = new VBox(4, l, field);
        // Keeps the field at its preferred height inside its labelled row.
        VBox.setVgrow(field, Priority.NEVER);
        return row;
    }

    private static TextField themedTextField(String prompt) {
        TextField f = new TextField();
        f.setPromptText(prompt);
        styleField(f);
        return f;
    }

    private static PasswordField themedPasswordField(String prompt) {
        PasswordField f = new PasswordField();
        f.setPromptText(prompt);
        styleField(f);
        return f;
    }

    /**
     * Takes a TextField, so PasswordField, as a subclass, gets the same styling.
     */
    private static void styleField(TextField f) {
        f.setStyle(
                "-fx-background-color: #1a1410;"
                + "-fx-text-fill: #f0e8d8;"
                + "-fx-prompt-text-fill: #6b5e4a;"
                + "-fx-border-color: " + COLOR_BORDER + ";"
                + "-fx-border-width: 1;"
                + "-fx-background-radius: 3;"
                + "-fx-border-radius: 3;"
                + "-fx-padding: 8 10 8 10;"
                + "-fx-font-size: 13px;");
    }

    private static Region spacer(double h) {
        Region r = new Region();
        r.setPrefHeight(h);
        return r;
    }

    /**
     * Clears the password but keeps the username, so a name typed before switching modes is still
     * there afterwards.
     */
    private void applyMode(Mode next) {
        this.mode = next;
        clearError();
        boolean register = (next == Mode.REGISTER);
        if (register) {
            titleLabel.setText("— Create your account —");
            primaryButton.setText("CREATE ACCOUNT");
            toggleHint.setText("Already have an account?");
            toggleLink.setText("Log in");
        } else {
            titleLabel.setText("— Sign in to play —");
            primaryButton.setText("LOG IN");
            toggleHint.setText("Need an account?");
            toggleLink.setText("Sign up");
        }
        passwordField.clear();
        usernameField.requestFocus();
    }

    /**
     * Called straight from the event handlers, with no background task. Any error from the
     * previous attempt is cleared first.
     */
    private void submit() {
        clearError();
        // The username and password go to the controller as typed, with no trimming or empty check
        // here. A refused or empty entry comes back only as an exception.
        String username = usernameField.getText();
        String password = passwordField.getText();
        try {
            UserAccount account;
            if (mode == Mode.REGISTER) {
                account = auth.register(username, password);
            } else {
                account = auth.login(username, password);
            }
            // The success sound plays once the account is accepted, before the hand-off.
            UiSfx.play("login_click");
            if (onSuccess != null) {
                onSuccess.accept(account);
            }
        } catch (IOException ex) {
            // Unreachable server, or a login/register the server refused.
            UiSfx.play("ui_denied");
            // Shows the IOException's own message, for example the reason given for a refused
            // sign-in.
            showError(ex.getMessage());
        } catch (RuntimeException ex) {
            // Anything unexpected shows as an error too: the message, or the exception
            // type if it has none.
            String msg = ex.getMessage();
            UiSfx.play("ui_denied");
            // A RuntimeException with no message, such as a bare NullPointerException, shows as
            // "Something went wrong: NullPointerException".
            showError("Something went wrong: "
                    + (msg != null && !msg.isEmpty() ? msg : ex.getClass().getSimpleName()));
        }
    }

    private void showError(String message) {
        errorLabel.setText(message);
        errorLabel.setVisible(true);
        errorLabel.setManaged(true);
    }

    private void clearError() {
        errorLabel.setText("");
        errorLabel.setVisible(false);
        errorLabel.setManaged(false);
    }

    /**
     * The two modes of the single form. applyMode is the only place that switches between them.
     */
    private enum Mode { LOGIN, REGISTER }
}
