// Stands in for the phone's system setup: the test Application that installs the MediaStore stand-in for every test.
package host;

import android.app.Application;

import org.robolectric.Robolectric;

public class HostApp extends Application {
    @Override public void onCreate() {
        super.onCreate();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }
}
