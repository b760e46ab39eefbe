package milero.activity;
import org.junit.Test; import org.junit.runner.RunWith; import org.robolectric.RobolectricTestRunner; import org.robolectric.RuntimeEnvironment;
import static org.junit.Assert.*;
@RunWith(RobolectricTestRunner.class) @org.robolectric.annotation.Config(application = android.app.Application.class)
public class ProbeTest { @Test public void t() { assertEquals("MileRo Camera", RuntimeEnvironment.getApplication().getString(R.string.app_name)); } }
