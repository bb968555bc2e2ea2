package com.selvario.kou.faouzia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio617412Test {
    private final ScreenHost host = new ScreenHost();
    private ActivityController<Audio617412> controller;
    private Audio617412 screen;

    @After
    public void tearDown() {
        host.stop();
    }

    private void open() {
        long t0 = System.currentTimeMillis();
        controller = host.start(Audio617412.class);
        screen = controller.get();
        System.err.println("T start " + (System.currentTimeMillis() - t0));
        host.runUntil("the list", () -> rows().size() > 0);
        System.err.println("T list " + (System.currentTimeMillis() - t0));
    }

    private RecyclerView recycler() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private List<String> rows() {
        RecyclerView recycler = recycler();
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 10000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.audio_row_title)).getText().toString());
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    @Test
    public void showsAndPlaysItsTracks() {
        open();
        String[] titles = screen.getResources().getStringArray(R.array.Audio617412_track_titles);
        assertEquals(java.util.Arrays.asList(titles), rows());

        recycler().getChildAt(1).performClick();
        host.run();
        AudioService service = host.audioService();
        assertTrue(service.isPlaying());
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals(titles[2], text(R.id.track_title));
        click(R.id.prev);
        assertEquals(titles[1], text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.run();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }
}
