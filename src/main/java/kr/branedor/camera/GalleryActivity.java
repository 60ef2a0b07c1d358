/* Placeholder: the least that compiles until its issue is done. */
package kr.branedor.camera;

import android.os.Bundle;

public final class GalleryActivity extends ProtectedAlbumActivity {
    @Override protected void onAlbumCreate(Bundle saved) {}
}
