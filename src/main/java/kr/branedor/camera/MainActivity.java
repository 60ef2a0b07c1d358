/* Placeholder: the least that compiles until its issue is done. */
package kr.branedor.camera;

import android.app.Activity;

public final class MainActivity extends Activity {}
