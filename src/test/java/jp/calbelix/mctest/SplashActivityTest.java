package jp.calbelix.mctest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

public class SplashActivityTest extends AppTestBase {

    @Test
    public void launchLoadsAppJsonAndBooksThenOpensTheTabs() throws Exception {
        Activity main = launch();

        assertTrue(main instanceof TabActivity);
        assertEquals(5, ((TabActivity) main).getSupportActionBar().getTabCount());
        assertTrue(ApiManager.getInstance().getEtag().startsWith("\""));
        assertNotNull(ApiManager.getInstance().getBookJson("book1"));
        assertNotNull(ApiManager.getInstance().getBookJson("book2"));
    }
}
