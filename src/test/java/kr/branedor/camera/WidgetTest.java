/*
 * Creates one widget for each of the three providers with its own layout, asks CameraWidget.update
 * to draw, and checks which of the photo and video buttons appear and what their content
 * descriptions are. Each row of shows gives, for the provider at the same index, whether the photo
 * and the video button exist; a button that should be absent must be missing from the drawn view.
 */
package kr.branedor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.robolectric.Shadows.shadowOf;

/** Each widget provider draws its layout through AppWidgetManager with its idle buttons. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    @Test public void providersDrawTheirButtons() {
        Context c = RuntimeEnvironment.getApplication();
        AppWidgetManager m = AppWidgetManager.getInstance(c);
        ShadowAppWidgetManager shadow = shadowOf(m);
        Class<?>[] providers = {CameraWidget.class, PhotoWidget.class, VideoWidget.class};
        boolean[][] shows = {{true, true}, {true, false}, {false, true}};
        for (int kind = 0; kind < 3; kind++) {
            // asSubclass checks at run time that each provider is an AppWidgetProvider, the type
            // createWidget takes.
            int id = shadow.createWidget(providers[kind].asSubclass(android.appwidget.AppWidgetProvider.class),
                    kind == 0 ? R.layout.camera_widget : kind == 1 ? R.layout.camera_widget_photo
                            : R.layout.camera_widget_video);
            CameraWidget.update(c);
            View drawn = shadow.getViewFor(id);
            View photo = drawn.findViewById(R.id.widget_photo), video = drawn.findViewById(R.id.widget_video);
            if (shows[kind][0]) assertEquals("잎사귀 · 사진 한 장 촬영", photo.getContentDescription());
            else assertNull(photo);
            if (shows[kind][1]) assertEquals("별 · 동영상 녹화 시작", video.getContentDescription());
            else assertNull(video);
        }
    }
}
