package com.telrator.idspace;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J2: the launcher routes to Login without a stored account and to Index with one. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private String routed() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void emptyConfigOpensLogin() {
        assertEquals(com.telrator.idspace.act.user.Login.class.getName(), routed());
    }

    @Test
    public void storedNameOpensIndex() {
        All app = (All) RuntimeEnvironment.getApplication();
        app.getDb().updateKey("nom", "Awa");
        assertEquals(Index.class.getName(), routed());
    }
}
