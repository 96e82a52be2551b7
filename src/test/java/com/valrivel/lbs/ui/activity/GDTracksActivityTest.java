package com.valrivel.lbs.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;
import com.google.gson.Gson;
import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.standin.SchoolServer;
import com.valrivel.lbs.datafactory.bean.TracksBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The track of a day: picking a day in the calendar asks the card's track (/lbs/v1/location/history
 * for a card of type 2) and puts each point of it on the map; the next day picked replaces them and starts the
 * counter again.
 */
@RunWith(RobolectricTestRunner.class)
public class GDTracksActivityTest {

	private AppRunner app;

	@Before
	public void setUp() {
		app = new AppRunner(false);
	}

	@After
	public void tearDown() {
		app.close();
	}

	@Test
	public void drawsTheTrackOfThePickedDay() throws Exception {
		app.signedInOnMain(AppRunner.SEED_ACCOUNT, AppRunner.SEED_PASSWORD);
		GDTracksActivity tracks = (GDTracksActivity) LbsCards.reach(app, "nav_track");
		Date yesterday = new Date(System.currentTimeMillis() - 24L * 3600 * 1000);
		tracks.dateSelectedListener.onSelectDate(yesterday, null);
		SchoolServer.Posted ask = app.awaitPosted("/lbs/v1/location/history", 15000);
		assertNotNull("track not asked", ask);
		assertEquals("29000001", ask.params.get("cardId"));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(yesterday), ask.params.get("date"));
		app.settle(300);
		// a whole past day: a point every quarter hour from 7:00 to 18:00
		assertEquals(45, tracks.markers.size());
		for (int i = 0; i < 9; i++) {
			app.press("point_next");
		}
		assertEquals("10/45", ((TextView) app.view("track_progress")).getText().toString());
		// the day before: stepping through the track goes over that day's points only
		tracks.dateSelectedListener.onSelectDate(new Date(yesterday.getTime() - 24L * 3600 * 1000), null);
		for (int i = 0; i < 300 && AppRunner.server().posted("/lbs/v1/location/history").size() < 2; i++) {
			app.settle(50);
		}
		app.settle(500);
		// the counter starts again for the new day
		assertEquals("", ((TextView) app.view("track_progress")).getText().toString());
		app.press("point_next");
		assertEquals("2/45", ((TextView) app.view("track_progress")).getText().toString());
	}

	@Test
	public void aDayWithoutTrackTakesThePreviousDayOffTheMap() throws Exception {
		app.signedInOnMain(AppRunner.SEED_ACCOUNT, AppRunner.SEED_PASSWORD);
		GDTracksActivity tracks = (GDTracksActivity) LbsCards.reach(app, "nav_track");
		long day = 24L * 3600 * 1000;
		tracks.dateSelectedListener.onSelectDate(new Date(System.currentTimeMillis() - day), null);
		assertNotNull(app.awaitPosted("/lbs/v1/location/history", 15000));
		app.settle(300);
		assertEquals(45, tracks.markers.size());
		// tomorrow has no track yet: the map no longer shows yesterday's points under yesterday's date
		tracks.dateSelectedListener.onSelectDate(new Date(System.currentTimeMillis() + day), null);
		for (int i = 0; i < 300 && AppRunner.server().posted("/lbs/v1/location/history").size() < 2; i++) {
			app.settle(50);
		}
		app.settle(500);
		assertEquals(0, tracks.markers.size());
		assertEquals(app.string("tracks"), ((TextView) app.view("title")).getText().toString());
	}

	@Test
	public void gpsPointsOfATrackAreDrawnAtTheirMapPosition() throws Exception {
		app.signedInOnMain(AppRunner.SEED_ACCOUNT, AppRunner.SEED_PASSWORD);
		GDTracksActivity tracks = (GDTracksActivity) LbsCards.reach(app, "nav_track");
		// two GPS fixes (dataType 1, WGS-84) on the way to school
		TracksBean day = new Gson().fromJson("{\"count\":2,\"points\":["
				+ "{\"lat\":39.9137,\"lon\":116.4085,\"dataType\":1,\"time\":\"2024-05-06 07:35:00\"},"
				+ "{\"lat\":39.9087,\"lon\":116.3975,\"dataType\":1,\"time\":\"2024-05-06 07:50:00\"}]}",
				TracksBean.class);
		tracks.drawTrack(day.getPoints());
		LatLng start = new CoordinateConverter(tracks).from(CoordinateConverter.CoordType.GPS)
				.coord(new LatLng(39.9137, 116.4085)).convert();
		assertEquals(start.latitude, tracks.markers.get(0).getPosition().latitude, 1e-9);
		assertEquals(start.longitude, tracks.markers.get(0).getPosition().longitude, 1e-9);
	}
}
