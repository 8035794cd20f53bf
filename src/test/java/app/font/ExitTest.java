package app.font;

import static app.font.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Exit ends the MIDlet, so it runs last. */
public class ExitTest {

    @Test
    public void job20Exit() {
        menu();
        // Item 6 is Exit, which must leave MainMidlet.instance null.
        choose(6);
        assertNull(MainMidlet.instance);
    }
}
