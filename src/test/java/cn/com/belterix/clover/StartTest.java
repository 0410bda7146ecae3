package cn.com.belterix.clover;

import static org.junit.Assert.*;

import org.junit.Test;
import org.robolectric.Robolectric;

import cn.com.belterix.clover.view.IntroduceView;
import cn.com.belterix.clover.view.Main;

public class StartTest extends JobTestBase {

    @Test
    public void firstRunShowsTheIntro() {
        AppStart start = Robolectric.buildActivity(AppStart.class).setup().get();
        IntroduceView intro = follow(start, IntroduceView.class);
        assertTrue(intro.getIntent().getBooleanExtra("key_welcome_back", false));
        assertEquals("1.0", AppContext.getSharedPreferenceUtils().getString("key_version"));
    }

    @Test
    public void storedAccountReachesMain() {
        Main main = startAs("teacher", "teacher123");
        assertEquals("1001", AppContext.getSharedPreferenceUtils().getString("key_user_id"));
        assertNotNull(main.findViewById(com.melvirix.R.id.view_main_real_tab_content));
    }
}
