import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The demo on a Spanish phone: the menus speak Spanish, and Exit shows the demo-over screen, whose
 * buy key quits.
 */
public class DemoExitTest {
    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("microedition.locale", "es-ES");
        Game.startToMenu("target/test-classes/demo.jad");
    }

    @Test
    public void exitShowsTheDemoOverScreen() {
        assertEquals("Opciones", Game.item(2));
        Game.choose("Salir");
        Game.waitFor(() -> Game.form() != null && Game.form().mode == 15);
        assertTrue(Game.item(0).startsWith("La demo ha terminado."));
        Game.press(Game.SOFT_LEFT);
        assertNull(Game.value(AppHost.class, "loop"));
    }
}
