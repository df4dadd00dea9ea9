/*
 * Robolectric tests that drive the services screens against the backend from Jobs.backend(),
 * signed in as "alice" before each test and settled by Jobs.settle() after it. The helper filled
 * waits until a list has rows and lays it out so its rows can be clicked, and web builds
 * ServiceWeb from the "homeapps" row whose "get" field matches. The tests check that the home list
 * has one row per "homeapps" record and that its first row starts ServiceLocation, and that both
 * service screens stay open without their "data" extra. They also check that the places screen
 * fills its second panel after a selector tap, that web services fill their list, and that a
 * download leaves one non-empty .pdf file.
 */
package com.telrator.idspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.telrator.idspace.act.services.MesAppServices;
import com.telrator.idspace.act.services.ServiceLocation;
import com.telrator.idspace.act.services.ServiceWeb;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import backend.Backend;

/** J77 services home, J78 places and partners, J79 web service lists, J82 document download. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * Read by the tests to compare what a screen shows with the records it was built from.
     */
    private Backend backend;

    @Before
    public void signIn() throws Exception {
        backend = Jobs.backend();
        Jobs.signIn("alice");
    }

    @After
    public void settle() {
        Jobs.settle();
    }

    /**
     * Returns the RecyclerView only once its adapter is set and has at least one item, so callers
     * can rely on position 0 existing.
     */
    private static RecyclerView filled(android.app.Activity screen, int id) {
        RecyclerView list = screen.findViewById(id);
        Jobs.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // Measuring and laying out by hand makes the list bind its view holders; without it
        // findViewHolderForAdapterPosition(0) returns null and the clicks that follow fail. A spec
        // of 0 is MeasureSpec.UNSPECIFIED, and the 1080 by 4000 bounds leave room for the first
        // rows.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /**
     * Scans every "homeapps" row and keeps the last one whose "get" equals the argument, so the
     * backend must hold such a row before this is called.
     */
    private ServiceWeb web(String get) throws Exception {
        JSONObject app = null;
        JSONArray apps = backend.all("homeapps");
        for (int i = 0; i < apps.length(); i++) if (apps.getJSONObject(i).getString("get").equals(get)) app = apps.getJSONObject(i);
        // The row goes to the screen as a JSON string under the "data" extra, the same way the
        // other tests hand data to ServiceLocation.
        return Robolectric.buildActivity(ServiceWeb.class, new Intent().putExtra("data", app.toString())).setup().get();
    }

    @Test
    public void homeAppsListOpensTheServiceOfItsType() {
        MesAppServices home = Robolectric.buildActivity(MesAppServices.class).setup().get();
        RecyclerView apps = filled(home, R.id.myapplist);
        assertEquals(backend.all("homeapps").length(), apps.getAdapter().getItemCount());
        // This relies on the first "homeapps" row being of the type that ServiceLocation handles,
        // and the places test below uses that same row 0.
        apps.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ServiceLocation.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void servicesOpenedWithoutTheirDataStayEmpty() {
        // With no "data" extra the screens must still reach the resumed state without finishing.
        assertFalse(Robolectric.buildActivity(ServiceWeb.class).setup().get().isFinishing());
        assertFalse(Robolectric.buildActivity(ServiceLocation.class).setup().get().isFinishing());
    }

    @Test
    public void placesServiceListsPartnersThenNearbyPlaces() throws Exception {
        JSONObject lieu = backend.all("homeapps").getJSONObject(0);
        ServiceLocation places = Robolectric.buildActivity(ServiceLocation.class, new Intent().putExtra("data", lieu.toString())).setup().get();
        filled(places, R.id.panel_telrator);
        // Inside type_selector's first child, this takes the first group and clicks its second
        // view; that tap must make panel_gps fill, and filled waits for it.
        ViewGroup selector = (ViewGroup) ((ViewGroup) places.findViewById(R.id.type_selector)).getChildAt(0);
        ((ViewGroup) selector.getChildAt(0)).getChildAt(1).performClick();
        filled(places, R.id.panel_gps);
    }

    @Test
    public void webServicesListLocalPostsAndJobs() throws Exception {
        filled(web("post_local"), R.id.panel_telrator);
        filled(web("job"), R.id.panel_telrator);
    }

    @Test
    public void documentIsDownloadedToTheDocumentsFolder() throws Exception {
        RecyclerView docs = filled(web("documents"), R.id.panel_telrator);
        // Taps the download option of the first document row.
        docs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.option_down).performClick();
        // Downloads are expected under the public Downloads directory, in a "documents" subfolder.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "documents");
        // The download runs asynchronously, so this waits until the folder exists, holds exactly
        // one file, and that file has content.
        Jobs.waitFor(() -> folder.list() != null && folder.list().length == 1 && folder.listFiles()[0].length() > 0);
        assertTrue(folder.list()[0].endsWith(".pdf"));
    }
}
