/*
 * Checks the login path in one test. With the gateway stopped, a login fails with the connection
 * alert. Once the gateway is back on the same ports, Connect reuses the kept login and its wrong
 * password and is refused. Master Login then shows the kept login, and the right password leads to
 * Go Online without a Login command.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

// job 2: Connect, Master Login, Login; the login is kept and reused by the next Connect
public class LoginTest extends MidletCase {
    @Test
    public void failsWithoutGatewayThenReusesTheKeptLoginAndRefusesAWrongPassword() throws Exception {
        // The ports are saved so the gateway can restart on the ones the proxy setting already
        // names.
        int port = gateway.httpPort(), cir = gateway.cirPort();
        gateway.stop();
        command("Connect");
        screen("Master Login");
        type("Login", "alice");
        type("Password", "wrong");
        command("Login");
        await("the no-gateway alert", () -> current() instanceof Alert);
        assertEquals("Failed to connect, please check your GPRS settings", ((Alert) current()).getString());
        dismiss();

        gateway.start(port, cir);
        screen("Welcome");
        // Connect is picked without typing anything, so the refusal comes from the kept login and
        // its wrong password.
        command("Connect");
        screen("Pocket Chat Alert");
        assertShows("Invalid username or password");
        command("Dismiss");
        screen("Master Login");
        assertEquals("alice", ((javax.microedition.lcdui.TextField) item("Login")).getString());
        type("Password", "secret");
        command("Login");
        screen("Go Online");
        // Once logged in, Go Online no longer offers Login.
        assertFalse(hasCommand("Login"));
    }
}
