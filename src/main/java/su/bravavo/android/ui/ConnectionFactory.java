package su.bravavo.android.ui;

import kotlin.jvm.functions.Function1;

import android.content.Context;

import kotlin.Unit;

// Mode 0 builds the expiry view, mode 1 the server view, any other mode does nothing.
public final class ConnectionFactory implements Function1 {

    private final int mode;

    public ConnectionFactory(int mode) {
        this.mode = mode;
    }

    @Override // functions.Function1
    public final Object invoke(Object obj) {
        // Modes 0 and 1 cast obj to Context and fail on anything else. Other modes ignore obj,
        // which lets mode 2 serve as a no-op callback.
        switch (this.mode) {
            case 0:
                return ConnectionCard.expiryView((Context) obj);
            case 1:
                return ConnectionCard.serverView((Context) obj);
            default:
                return Unit.INSTANCE;
        }
    }
}
