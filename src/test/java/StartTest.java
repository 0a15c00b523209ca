import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start("target/racer.jad");
    }

    @Test
    public void soundQuestionThenSplashThenMainMenu() {
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(() -> AppHost.current() instanceof LoadScreen);
        Game.waitFor(() -> Game.isForm(81));
        assertFalse(Sound.isSoundOn());
        assertEquals("Play", Game.form().getItem(0).screen.lines[0]);
    }
}
