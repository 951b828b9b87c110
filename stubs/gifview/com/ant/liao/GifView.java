// Stand-in for the GifView library (com.ant.liao), which no registry serves: MainActivity only declares
// a field of this type, so a plain View is all it needs.
package com.ant.liao;

import android.content.Context;
import android.view.View;

public class GifView extends View {
	public GifView(Context context) {
		super(context);
	}
}
