import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * The MIDlet runs once a JVM, so its tests run in this order, Exit last.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ BootTest.class, MenuTest.class, AwardTest.class, StageTest.class, TextTest.class, WaveTest.class, ExitTest.class })
public class AllTests {
}
