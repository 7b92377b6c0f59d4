/*
 * A Function from byte arrays that forwards each array, together with the captured activity, to a
 * MainActivity static method and returns its result.
 */
package de.obnevio.privatmessenger;

import java.util.function.Function;

public final class ProfilePhotoDecoder implements Function {
    public final MainActivity activity;

    public ProfilePhotoDecoder(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object apply(Object image) {
        // The argument is cast to byte[], so any other type throws ClassCastException.
        return MainActivity.decodeProfilePhoto(this.activity, (byte[]) image);
    }

    public Function andThen(Function function) {
        return Function.super.andThen(function);
    }

    /**
     * Both composition directions are delegated to Function's own defaults.
     */
    public Function compose(Function function) {
        return Function.super.compose(function);
    }
}
