/*
 * Launches the whole program against port 9 on the loopback address, which the test expects
 * nothing to answer. It fills the login form on the JavaFX thread and fires LOG IN, then waits for
 * a visible error label whose text names that exact server address.
 */
package org.example.kardgame.auth.view;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

import org.example.kardgame.App;
import org.junit.jupiter.api.Test;

/** The program starts to its login screen, and a sign-in with no game server says so there. */
class LoginViewTest {

    @Test
    void startsToLoginAndReportsAnUnreachableServer() throws Exception {
        App.launch("--kardgame.server-url=http://127.0.0.1:9");
        // PasswordField is itself a TextField, so it is excluded here to keep the prompt check on
        // the username field.
        TextField user = App.await(TextField.class, f -> !(f instanceof PasswordField) && "Username".equals(f.getPromptText()));
        PasswordField password = App.await(PasswordField.class, f -> true);
        Button logIn = App.await(Button.class, b -> "LOG IN".equals(b.getText()));
        // Text is set and the button fired in one App.fx call, so the controls change on the
        // JavaFX thread.
        App.fx(() -> { user.setText("nobody"); password.setText("secret"); logIn.fire(); return null; });
        Label error = App.await(Label.class, l -> l.isVisible() && l.getText() != null && l.getText().contains("is not answering"));
        assertTrue(error.getText().startsWith("The game server at http://127.0.0.1:9"));
    }
}
