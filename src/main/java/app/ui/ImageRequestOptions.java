package app.ui;

import c.b.a.s.a_2;

// Request options that return this type from every builder method.
@SuppressWarnings({"unused", "WeakerAccess"})
public final class ImageRequestOptions
        extends c.b.a.s.e
        implements Cloneable {

    public ImageRequestOptions applyOptions(a_2<?> options) {
        return (ImageRequestOptions) super.a(options);
    }

    @Override
    public  a_2 a(a_2 options) {
        return (ImageRequestOptions) super.a(options);
    }

    @Override
    public  a_2 b() {
        return (ImageRequestOptions) super.b();
    }

    @Override
    public  a_2 c_5() {
        return (ImageRequestOptions) super.c_5();
    }

    @Override
    public  a_2 e(c.b.a.o.m.k strategy) {
        return (ImageRequestOptions) super.e(strategy);
    }

    @Override
    public  a_2 f() {
        // Sets the option at c.b.a.o.o.f.i.b to TRUE through t, so the result stays this type.
        return (ImageRequestOptions) t(c.b.a.o.o.f.i.b, Boolean.TRUE);
    }

    @Override
    public  a_2 g() {
        return (ImageRequestOptions) super.g();
    }

    @Override
    public  a_2 h(c.b.a.o.o.b.j downsampleStrategy) {
        return (ImageRequestOptions) super.h(downsampleStrategy);
    }

    @Override
    public  a_2 i(int value) {
        return (ImageRequestOptions) super.i(value);
    }

    @Override
    public  a_2 k() {
        // Sets the flag directly and returns this instead of calling super.
        u = true;
        return this;
    }

    @Override
    public  a_2 p(int value) {
        // A single size is applied as a square, the same value for width and height.
        return (ImageRequestOptions) q(value, value);
    }

    @Override
    public  a_2 q(int width, int height) {
        return (ImageRequestOptions) super.q(width, height);
    }

    @Override
    public  a_2 r(c.b.a.h priority) {
        return (ImageRequestOptions) super.r(priority);
    }

    @Override
    public  a_2 t(c.b.a.o.g option, Object value) {
        return (ImageRequestOptions) super.t(option, value);
    }

    @Override
    public  a_2 u(c.b.a.o.f key) {
        return (ImageRequestOptions) super.u(key);
    }

    @Override
    public  a_2 v(boolean value) {
        return (ImageRequestOptions) super.v(value);
    }

    @Override
    public  a_2 y(boolean isTransformationRequired) {
        return (ImageRequestOptions) super.y(isTransformationRequired);
    }

    @Override
    public a_2 d(
            Class resourceClass) {
        return (ImageRequestOptions) super.d(resourceClass);
    }

    @Override
    public Object clone() {
        // Cloning goes through c_5 so the copy keeps this type.
        return (ImageRequestOptions) super.c_5();
    }

}
