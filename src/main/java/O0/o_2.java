/*
 * Lets one class stand for several bound view model method references. The base class holds the
 * receiver, name and signature and supplies equality, and invoke picks the method by kind.
 */
package O0;

import app.vpn.ui.SubscriptionViewModel;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.reflect.KFunction;

/**
 * Bound one-argument references to the view model's methods; kind picks the method (3
 * setSmartRoutingEnabled, 4 onLinkChanged). Equal when receiver, name and signature are.
 */
public final class o_2 extends FunctionReferenceImpl implements Function1, KFunction {
    private final int kind;

    public o_2(int arity, Object receiver, Class owner, String name, String signature, int flags, int kind) {
        super(arity, receiver, owner, name, signature, flags);
        this.kind = kind;
    }

    @Override
    public Object invoke(Object value) {
        SubscriptionViewModel viewModel = (SubscriptionViewModel) getBoundReceiver();
        // Any kind other than 3 calls onLinkChanged, so value must then be a String; for kind 3 it
        // must be a Boolean.
        if (kind == 3) {
            viewModel.setSmartRoutingEnabled((Boolean) value);
        } else {
            viewModel.onLinkChanged((String) value);
        }
        return Unit.INSTANCE;
    }
}
