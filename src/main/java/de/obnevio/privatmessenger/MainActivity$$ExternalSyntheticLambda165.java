/*
 * A Function from byte arrays that forwards each array, together with the captured activity, to a
 * MainActivity static method and returns its result.
 */
package de.obnevio.privatmessenger;

import java.util.function.Function;

public final class MainActivity$$ExternalSyntheticLambda165 implements Function {
    public final MainActivity f$0;

    public MainActivity$$ExternalSyntheticLambda165(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    @Override
    public final Object apply(Object obj) {
        // The argument is cast to byte[], so any other type throws ClassCastException.
        return MainActivity.$r8$lambda$edG5UDDExsLeuuzvTbhXra6cLDA(this.f$0, (byte[]) obj);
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
