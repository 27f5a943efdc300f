// Stand-in for FloatingX's float config builder (not served by any registry), under the names the
// code calls: f() starts a config; a(context), a(tag), a(enableLog), a(gravity), b(top, left,
// bottom, right) margins in px, a(layoutId), e() edge adsorption, a(l, t, r, b) border margins,
// b() builds it.
package com.petterp.floatingx.assist.a;

import android.content.Context;

import com.petterp.floatingx.assist.FxGravity;

public class a_2 {
    public Context context;
    public String tag;
    public boolean enableLog;
    public FxGravity gravity = FxGravity.RIGHT_OR_TOP;
    public int marginTop, marginLeft, marginBottom, marginRight;
    public int layoutId;
    public boolean edgeAdsorb;
    public float borderLeft, borderTop, borderRight, borderBottom;

    public static a_2 f() {
        return new a_2();
    }

    public a_2 a(Context context) {
        this.context = context;
        return this;
    }

    public a_2 a(String tag) {
        this.tag = tag;
        return this;
    }

    public a_2 a(boolean enableLog) {
        this.enableLog = enableLog;
        return this;
    }

    public a_2 a(FxGravity gravity) {
        this.gravity = gravity;
        return this;
    }

    public a_2 b(int top, int left, int bottom, int right) {
        marginTop = top;
        marginLeft = left;
        marginBottom = bottom;
        marginRight = right;
        return this;
    }

    public a_2 a(int layoutId) {
        this.layoutId = layoutId;
        return this;
    }

    public a_2 e() {
        edgeAdsorb = true;
        return this;
    }

    public a_2 a(float left, float top, float right, float bottom) {
        borderLeft = left;
        borderTop = top;
        borderRight = right;
        borderBottom = bottom;
        return this;
    }

    public a_2 b() {
        return this;
    }
}
