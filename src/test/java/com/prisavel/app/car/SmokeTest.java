package com.prisavel.app.car;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import static org.junit.Assert.*;
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SmokeTest {
  @Test public void res() { assertEquals("车主助手", RuntimeEnvironment.getApplication().getString(com.solveren.enen.R.string.app_name)); }
}
