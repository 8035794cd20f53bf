package app.font;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/** One MIDlet serves every test: the jobs first, from the splash on, and Exit last. */
@RunWith(Suite.class)
@Suite.SuiteClasses({ JobsTest.class, RulesTest.class, ExitTest.class })
public class GameSuite {
}
