package app.res.ids;

import app.res.R;

/** Ids of the float views' layouts. */
public final class FloatIds {
    /** The FrameLayout of view_float_xftb that hosts the icon ad. */
    public static final int container = R.id.container;
}
