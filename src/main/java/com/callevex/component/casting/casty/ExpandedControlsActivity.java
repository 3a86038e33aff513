package com.callevex.component.casting.casty;

import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;

/**
 * The Cast framework's expanded controller, named in CastOptionsProvider and the manifest.
 */
public class ExpandedControlsActivity extends ExpandedControllerActivity {
}
