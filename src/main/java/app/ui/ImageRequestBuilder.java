package app.ui;

import android.content.Context;

import c.b.a.s.a_2;

/**
 * Request builder that returns this type from its builder methods.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class ImageRequestBuilder<TranscodeType>
        extends c.b.a.j
        implements Cloneable {

    public ImageRequestBuilder(
            c.b.a.e glide,
            c.b.a.k requestManager,
            Class transcodeClass,
            Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    public ImageRequestBuilder<TranscodeType> applyOptions(a_2<?> requestOptions) {
        // Casts back to this type so chained calls keep the subtype.
        return (ImageRequestBuilder<TranscodeType>) super.A_2(requestOptions);
    }

    @Override
    public c.b.a.j z(c.b.a.s.d_2 targetListener) {
        super.z(targetListener);
        return this;
    }

    @Override
    public c.b.a.j E(Object o) {
        // Stores the model and marks it as set, returning this without calling super.
        G = o;
        J = true;
        return this;
    }

    @Override
    public c.b.a.j A_2(a_2 requestOptions2) {
        return (ImageRequestBuilder<TranscodeType>) super.A_2(requestOptions2);
    }

    @Override
    public a_2 a(a_2 requestOptions) {
        return (ImageRequestBuilder<TranscodeType>) super.A_2(requestOptions);
    }

    @Override
    public a_2 d(
            Class resourceClass) {
        return (ImageRequestBuilder<TranscodeType>)super.d(resourceClass);
    }

    @Override
    public a_2 e(
            c.b.a.o.m.k strategy) {
        return (ImageRequestBuilder<TranscodeType>)super.e(strategy);
    }

    @Override
    public a_2 g() {
        return (ImageRequestBuilder<TranscodeType>)super.g();
    }

    @Override
    public a_2 h(
            c.b.a.o.o.b.j downsampleStrategy) {
        return (ImageRequestBuilder<TranscodeType>)super.h(downsampleStrategy);
    }

    @Override
    public a_2 l() {
        return (ImageRequestBuilder<TranscodeType>)super.l();
    }

    @Override
    public a_2 m() {
        return (ImageRequestBuilder<TranscodeType>)super.m();
    }

    @Override
    public a_2 n() {
        return (ImageRequestBuilder<TranscodeType>)super.n();
    }

    @Override
    public a_2 q(int width, int height) {
        return (ImageRequestBuilder<TranscodeType>)super.q(width, height);
    }

    @Override
    public a_2 r(
            c.b.a.h priority) {
        return (ImageRequestBuilder<TranscodeType>)super.r(priority);
    }

    @Override
    public a_2 t(
            c.b.a.o.g option, Object value) {
        return (ImageRequestBuilder<TranscodeType>)super.t(option, value);
    }

    @Override
    public a_2 u(
            c.b.a.o.f key) {
        return (ImageRequestBuilder<TranscodeType>)super.u(key);
    }

    @Override
    public a_2 v(boolean value) {
        return (ImageRequestBuilder<TranscodeType>)super.v(value);
    }

    @Override
    public a_2 y(boolean isTransformationRequired) {
        return (ImageRequestBuilder<TranscodeType>)super.y(isTransformationRequired);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> c_5() {
        return (ImageRequestBuilder<TranscodeType>)super.c_5();
    }


    @Override
    public ImageRequestBuilder<TranscodeType> i(int overrideWidth) {
        return (ImageRequestBuilder<TranscodeType>)super.i(overrideWidth);
    }

    @Override
    public Object clone() {
        // Clone delegates to c_5 so the copy is this builder type.
        return c_5();
    }

}
