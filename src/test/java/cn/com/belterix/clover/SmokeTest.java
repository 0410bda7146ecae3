package cn.com.belterix.clover;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void start() {
        AppStart a = Robolectric.buildActivity(AppStart.class).setup().get();
        Intent next = shadowOf(a).getNextStartedActivity();
        System.out.println("NEXT " + next);
        assertNotNull(next);
    }
}
